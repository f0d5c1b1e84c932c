package cardservice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The in-memory store of the card service stand-in and its 22 operations. It is loaded from the
 * data file at start (sites, news, terms, privacy policy, surveys, cards, sales and shifts) and
 * changed only in memory. Every operation answers the result elements the app's model classes
 * parse; refusals carry the error codes the app compares.
 */
public final class Store {

    /** Thrown for requests that get a SOAP fault instead of an answer. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;

        Fault(String message) {
            super(message);
        }
    }

    /** A refusal with an error code; the answer is the operation's result element with that code. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    static final class Site {
        String guid, prefix;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<String[]> articles = new ArrayList<>(); // no, price, name
        final List<String[]> images = new ArrayList<>();   // url, logo

        String name() {
            return fields.getOrDefault("Name1", prefix);
        }

        BigDecimal price(String article) {
            for (String[] a : articles) {
                if (a[2].equals(article)) {
                    return new BigDecimal(a[1]);
                }
            }
            return null;
        }
    }

    static final class News {
        int id;
        String site, image, text;
        LocalDateTime from, to;
    }

    static final class Survey {
        String id, site;
        final Map<String, String> questions = new LinkedHashMap<>();
    }

    static final class Payment {
        LocalDateTime at;
        BigDecimal amount, fee;
        String method;
    }

    static final class Sale {
        Site site;
        LocalDateTime at;
        String article;
        BigDecimal price;
        Card card;
    }

    static final class Shift {
        Site site;
        String employee;
        LocalDateTime from, to;
    }

    static final class Card {
        String no, password, site, device, pushToken, acceptedPolicy;
        LocalDateTime created;
        boolean manager, disabled;
        final Map<String, String> contact = new LinkedHashMap<>();
        final List<Payment> payments = new ArrayList<>();
        final Map<String, Map<String, String>> answers = new LinkedHashMap<>(); // survey -> question -> rating
    }

    private static final DateTimeFormatter TEXT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter XML_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final String[] CONTACT_FIELDS = {"Salutation", "Name1", "Name2", "BirthDay", "Street", "ZIP", "City",
            "Email", "Phone", "Mobile", "NumberPlate"};

    private final Path outbox;
    private final Random random = new SecureRandom();
    private String chainName, mailFrom, sitesLastUpdate, newsLastUpdate;
    private final List<Site> sites = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final Map<String, String> terms = new LinkedHashMap<>();      // version -> text
    private final Map<String, String[]> policies = new LinkedHashMap<>(); // version -> general, special
    private final List<Survey> surveys = new ArrayList<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final List<Sale> sales = new ArrayList<>();
    private final List<Shift> shifts = new ArrayList<>();

    Store(Path dataFile, Path outbox) throws IOException {
        this.outbox = outbox;
        try {
            load(dataFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public Path outbox() {
        return outbox;
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    private void load(Path dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        chainName = root.getAttribute("name");
        mailFrom = root.getAttribute("mailFrom");
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
                case "sites":
                    sitesLastUpdate = TEXT_DATE.format(date(e.getAttribute("lastUpdate"), now));
                    for (Element s : children(e, "site")) {
                        Site site = new Site();
                        site.prefix = s.getAttribute("prefix");
                        for (Element f : children(s, null)) {
                            if (f.getTagName().equals("article")) {
                                site.articles.add(new String[]{f.getAttribute("no"), f.getAttribute("price"), f.getTextContent().trim()});
                            } else if (f.getTagName().equals("image")) {
                                site.images.add(new String[]{f.getTextContent().trim(), f.getAttribute("logo")});
                            } else {
                                site.fields.put(f.getTagName(), f.getTextContent().trim());
                            }
                        }
                        site.guid = site.fields.get("ID");
                        sites.add(site);
                    }
                    break;
                case "newsList":
                    newsLastUpdate = TEXT_DATE.format(date(e.getAttribute("lastUpdate"), now));
                    for (Element n : children(e, "news")) {
                        News item = new News();
                        item.id = Integer.parseInt(n.getAttribute("id"));
                        item.site = n.getAttribute("site");
                        item.from = date(n.getAttribute("from"), now);
                        item.to = date(n.getAttribute("to"), now);
                        item.image = n.getAttribute("image");
                        item.text = n.getTextContent().trim();
                        news.add(item);
                    }
                    break;
                case "terms":
                    for (Element t : children(e, "tos")) {
                        terms.put(t.getAttribute("version"), t.getTextContent().trim());
                    }
                    break;
                case "privacy":
                    for (Element p : children(e, "policy")) {
                        policies.put(p.getAttribute("version"), new String[]{
                                children(p, "general").get(0).getTextContent().trim(),
                                children(p, "special").get(0).getTextContent().trim()});
                    }
                    break;
                case "survey":
                    Survey survey = new Survey();
                    survey.id = e.getAttribute("id");
                    survey.site = e.getAttribute("site");
                    for (Element q : children(e, "question")) {
                        survey.questions.put(q.getAttribute("id"), q.getTextContent().trim());
                    }
                    surveys.add(survey);
                    break;
                case "card":
                    Card card = new Card();
                    card.no = e.getAttribute("no");
                    card.password = e.getAttribute("password");
                    card.site = site(e.getAttribute("site")).guid;
                    card.created = date(e.getAttribute("created"), now);
                    card.manager = Boolean.parseBoolean(e.getAttribute("manager"));
                    card.disabled = Boolean.parseBoolean(e.getAttribute("disabled"));
                    for (String field : CONTACT_FIELDS) {
                        card.contact.put(field, "");
                    }
                    for (Element c : children(e, "contact")) {
                        String[] attributes = {"salutation", "name1", "name2", "birthday", "street", "zip", "city",
                                "email", "phone", "mobile", "numberPlate"};
                        for (int i = 0; i < attributes.length; i++) {
                            card.contact.put(CONTACT_FIELDS[i], c.getAttribute(attributes[i]));
                        }
                    }
                    for (Element p : children(e, "payment")) {
                        card.payments.add(payment(date(p.getAttribute("at"), now), new BigDecimal(p.getAttribute("amount")),
                                new BigDecimal(p.getAttribute("fee").isEmpty() ? "0" : p.getAttribute("fee")), p.getAttribute("method")));
                    }
                    cards.put(card.no, card);
                    break;
                case "sale":
                    Sale sale = new Sale();
                    sale.site = site(e.getAttribute("site"));
                    sale.at = date(e.getAttribute("at"), now);
                    sale.article = e.getAttribute("article");
                    sale.price = e.hasAttribute("price") ? new BigDecimal(e.getAttribute("price")) : sale.site.price(sale.article);
                    if (sale.price == null) {
                        throw new IllegalArgumentException("no price for " + sale.article + " at " + sale.site.name());
                    }
                    if (!e.getAttribute("card").isEmpty()) {
                        sale.card = cards.get(e.getAttribute("card"));
                        if (sale.card == null) {
                            throw new IllegalArgumentException("sale for unknown card " + e.getAttribute("card"));
                        }
                    }
                    sales.add(sale);
                    break;
                case "shift":
                    Shift shift = new Shift();
                    shift.site = site(e.getAttribute("site"));
                    shift.employee = e.getAttribute("employee");
                    shift.from = date(e.getAttribute("from"), now);
                    shift.to = e.getAttribute("to").isEmpty() ? null : date(e.getAttribute("to"), now);
                    shifts.add(shift);
                    break;
                default:
                    throw new IllegalArgumentException("unknown element " + e.getTagName());
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private Site site(String prefixOrGuid) {
        for (Site s : sites) {
            if (s.prefix.equals(prefixOrGuid) || s.guid.equalsIgnoreCase(prefixOrGuid)) {
                return s;
            }
        }
        throw new IllegalArgumentException("unknown site " + prefixOrGuid);
    }

    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static final Pattern NOW = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");

    /** Absolute "yyyy-MM-dd[ HH:mm[:ss]]", or relative to now: "today[+-N][ HH:mm[:ss]]", "now[+-N(d|h|m)]". */
    static LocalDateTime date(String text, LocalDateTime now) {
        String s = text.trim();
        Matcher m = TODAY.matcher(s);
        if (m.matches()) {
            LocalDate day = now.toLocalDate().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
            return day.atTime(time);
        }
        m = NOW.matcher(s);
        if (m.matches()) {
            if (m.group(1) == null) {
                return now;
            }
            long n = Long.parseLong(m.group(1));
            return m.group(2).equals("d") ? now.plusDays(n) : m.group(2).equals("h") ? now.plusHours(n) : now.plusMinutes(n);
        }
        if (s.length() == 10) {
            s += " 00:00:00";
        } else if (s.length() == 16) {
            s += ":00";
        }
        return LocalDateTime.parse(s, TEXT_DATE);
    }

    private static Payment payment(LocalDateTime at, BigDecimal amount, BigDecimal fee, String method) {
        Payment p = new Payment();
        p.at = at;
        p.amount = amount;
        p.fee = fee;
        p.method = method;
        return p;
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------

    /** Runs one operation and returns its result elements (never an empty list). */
    synchronized List<Xml> call(String operation, Map<String, String> p) throws Fault {
        String element = resultElement(operation);
        try {
            switch (operation) {
                case "GetContactBalance": return one(balance(card(p)));
                case "GetContactInfoNEW": return one(contact(card(p)));
                case "SetContactInfoNEW": return one(setContact(card(p), p));
                case "SetContactPassword": return one(setPassword(card(p), p));
                case "SetContactPasswordRequest": return one(passwordRequest(card(p), p));
                case "SetContactSendOverview": return one(sendOverview(card(p)));
                case "SetContactPayment": return one(payment(card(p), p));
                case "GetContactHistory": return history(card(p));
                case "SetPushToken": return one(pushToken(card(p), p));
                case "SetRegisterCard": return one(register(p));
                case "GetReregisterApp": return one(reregister(p));
                case "GetSiteInfoUpToDate": return one(upToDate(p, sitesLastUpdate));
                case "GetSiteNewsUpToDate": return one(upToDate(p, newsLastUpdate));
                case "GetSiteInfo": return siteInfo(p);
                case "GetSiteNews": return siteNews(p);
                case "getNewestTOS": return one(newestTos(p));
                case "getNewestPP": return one(newestPolicy(p));
                case "GetSurveyData": return surveyData(card(p), p);
                case "SetSurveyResults": return one(surveyResults(card(p), p));
                case "IsSalesOverviewPermitted": return one(ok(element).add("IsPermitted", card(p).manager ? 1 : 0));
                case "SalesOverview": return salesOverview(manager(p));
                case "EmployeeOverview": return employeeOverview(manager(p));
                default: throw new Fault("Unknown operation " + operation);
            }
        } catch (Refusal r) {
            Xml answer = new Xml(element);
            if (operation.equals("GetReregisterApp")) {
                answer.add("Status", "ERROR");
            }
            answer.add("ErrorCode", r.code);
            if (operation.equals("IsSalesOverviewPermitted")) {
                answer.add("IsPermitted", 0);
            }
            if (operation.equals("EmployeeOverview")) {
                answer.add("Site", "").add("Employee", "").add("DateSpan", "").add("WorkingTime", "").add("isActive", "NO");
            }
            if (operation.equals("GetContactInfoNEW") && r.code.equals("ERROR_CARD_DISABLED")) {
                answer.add("CardDisabled", 1);
            }
            return one(answer);
        }
    }

    private static String resultElement(String operation) {
        switch (operation) {
            case "GetContactBalance": return "CardBalanceInfo";
            case "GetContactInfoNEW": return "CardContactInfo";
            case "SetContactPayment": return "ContactPaymentResult";
            case "GetContactHistory": return "CardHistoryInfo";
            case "SetPushToken": case "SetSurveyResults": return "DefaultResult";
            case "SetRegisterCard": return "RegisterCardInfo";
            case "GetReregisterApp": return "ReregisterInfo";
            case "GetSiteInfoUpToDate": case "GetSiteNewsUpToDate": return "UpToDateCheck";
            case "GetSiteInfo": return "SiteInfo";
            case "GetSiteNews": return "SiteInfoNews";
            case "getNewestTOS": return "TOSInfo";
            case "getNewestPP": return "PPInfo";
            case "GetSurveyData": return "SurveyInfo";
            case "IsSalesOverviewPermitted": return "IsSalesOverviewPermittedResult";
            case "SalesOverview": return "SalesOverviewResult";
            case "EmployeeOverview": return "EmployeeInfo";
            default: return "CardInfoResult";
        }
    }

    private static List<Xml> one(Xml item) {
        List<Xml> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Xml ok(String element) {
        return new Xml(element).add("ErrorCode", "OK");
    }

    /**
     * The card named by CardNo, checked for DeviceID: a disabled card is refused, a free card is
     * bound to the first device that uses it, and any other device then gets
     * ERROR_CARD_ALREADY_IN_USE.
     */
    private Card card(Map<String, String> p) throws Refusal {
        Card card = findCard(p.get("CardNo"));
        if (card == null) {
            throw new Refusal("ERROR_CARD_NOT_FOUND");
        }
        if (card.disabled) {
            throw new Refusal("ERROR_CARD_DISABLED");
        }
        String device = p.getOrDefault("DeviceID", "").trim();
        if (device.isEmpty()) {
            throw new Refusal("ERROR_DEVICE_ID_MISSING");
        }
        if (card.device == null) {
            card.device = device;
        } else if (!card.device.equals(device)) {
            throw new Refusal("ERROR_CARD_ALREADY_IN_USE");
        }
        return card;
    }

    private Card manager(Map<String, String> p) throws Refusal {
        Card card = card(p);
        if (!card.manager) {
            throw new Refusal("ERROR_NOT_PERMITTED");
        }
        return card;
    }

    private Card findCard(String no) {
        return no == null ? null : cards.get(no.trim().toUpperCase(Locale.ROOT));
    }

    private Site findSite(String guid) throws Refusal {
        for (Site s : sites) {
            if (guid != null && s.guid.equalsIgnoreCase(guid.trim())) {
                return s;
            }
        }
        throw new Refusal("ERROR_SITE_NOT_FOUND");
    }

    // ---------------------------------------------------------------------------------------
    // Card operations
    // ---------------------------------------------------------------------------------------

    private List<Sale> purchases(Card card, LocalDateTime now) {
        List<Sale> list = new ArrayList<>();
        for (Sale s : sales) {
            if (s.card == card && !s.at.isAfter(now)) {
                list.add(s);
            }
        }
        return list;
    }

    private Xml balance(Card card) {
        LocalDateTime now = LocalDateTime.now();
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal spent = BigDecimal.ZERO;
        LocalDateTime last = card.created;
        for (Payment p : card.payments) {
            if (!p.at.isAfter(now)) {
                balance = balance.add(p.amount);
                last = p.at.isAfter(last) ? p.at : last;
            }
        }
        for (Sale s : purchases(card, now)) {
            spent = spent.add(s.price);
            last = s.at.isAfter(last) ? s.at : last;
        }
        return ok("CardBalanceInfo")
                .add("Balance", money(balance.subtract(spent)))
                .add("BalanceDate", XML_DATE.format(last))
                .add("Points", spent.setScale(0, RoundingMode.DOWN).toPlainString());
    }

    private Xml contact(Card card) {
        Xml x = ok("CardContactInfo").add("CardNo", card.no);
        card.contact.forEach(x::add);
        return x.add("CardDisabled", card.disabled ? 1 : 0);
    }

    private Xml setContact(Card card, Map<String, String> p) throws Refusal {
        String email = p.getOrDefault("Email", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("ERROR_INVALID_EMAIL");
        }
        String birthday = p.getOrDefault("BirthDay", "").trim();
        if (!birthday.isEmpty()) {
            try {
                LocalDate.parse(birthday);
            } catch (Exception e) {
                throw new Refusal("ERROR_INVALID_BIRTHDAY");
            }
        }
        for (String field : CONTACT_FIELDS) {
            if (p.containsKey(field)) {
                card.contact.put(field, p.get(field).trim());
            }
        }
        // Contact data is saved only behind the privacy policy dialog: record the accepted version.
        card.acceptedPolicy = newestVersion(policies.keySet());
        return ok("CardInfoResult");
    }

    private Xml setPassword(Card card, Map<String, String> p) throws Refusal {
        if (!card.password.equals(p.getOrDefault("OldPassword", ""))) {
            throw new Refusal("ERROR_CURRENT_PASSWORD_INCORRECT");
        }
        String newPassword = p.getOrDefault("NewPassword", "");
        if (newPassword.trim().length() < 4) {
            throw new Refusal("ERROR_NEW_PASSWORD_INVALID");
        }
        card.password = newPassword;
        return ok("CardInfoResult");
    }

    /**
     * Sends a new password to the card's e-mail address (ConnectionType EMAIL/MAIL) or mobile
     * number (SMS/MOBILE/PHONE); Connection must match what is stored for the card.
     */
    private Xml passwordRequest(Card card, Map<String, String> p) throws Refusal {
        String type = p.getOrDefault("ConnectionType", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        String connection = p.getOrDefault("Connection", "").trim();
        boolean byMail = type.equals("EMAIL") || type.equals("MAIL");
        boolean bySms = type.equals("SMS") || type.equals("MOBILE") || type.equals("PHONE") || type.equals("HANDY");
        if (!byMail && !bySms) {
            throw new Refusal("ERROR_CONNECTION_TYPE_UNKNOWN");
        }
        String stored = card.contact.get(byMail ? "Email" : "Mobile");
        boolean matches = byMail ? !stored.isEmpty() && stored.equalsIgnoreCase(connection)
                : !digits(stored).isEmpty() && digits(stored).equals(digits(connection));
        if (!matches) {
            throw new Refusal("ERROR_CONNECTION_NOT_MATCHING");
        }
        card.password = newPassword();
        mail(byMail ? stored : "SMS " + stored, "Ihr neues Passwort für die Kundenkarte",
                greeting(card) + "für Ihre Kundenkarte " + card.no + " wurde ein neues Passwort vergeben: "
                        + card.password + "\n\nIhre " + chainName);
        return ok("CardInfoResult").add("Result", "Das neue Passwort wurde an " + connection + " gesendet.")
                .add("Connection", connection).add("ConnectionType", p.getOrDefault("ConnectionType", ""));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private Xml sendOverview(Card card) throws Refusal {
        String email = card.contact.get("Email");
        if (email.isEmpty()) {
            throw new Refusal("ERROR_NO_EMAIL_ADDRESS");
        }
        Xml balance = balance(card);
        StringBuilder body = new StringBuilder(greeting(card)).append("hier Ihre Kontoübersicht der Kundenkarte ")
                .append(card.no).append(" vom ").append(SHOWN_DATE.format(LocalDateTime.now())).append(":\n\n");
        for (Xml entry : historyEntries(card)) {
            body.append(SHOWN_DATE.format(LocalDateTime.parse(entry.value("Date"), TEXT_DATE))).append("  ").append(entry.value("Article")).append('\n');
        }
        body.append("\nGuthaben: ").append(euro(new BigDecimal(balance.value("Balance"))))
                .append("\nBonuspunkte: ").append(balance.value("Points")).append("\n\nIhre ").append(chainName);
        mail(email, "Ihre Kontoübersicht", body.toString());
        return ok("CardInfoResult");
    }

    private Xml payment(Card card, Map<String, String> p) throws Refusal {
        BigDecimal amount;
        BigDecimal fee;
        try {
            amount = new BigDecimal(p.getOrDefault("Amount", "").trim().replace(',', '.'));
            String feeText = p.getOrDefault("TaxAmount", "").trim().replace(',', '.');
            fee = feeText.isEmpty() ? BigDecimal.ZERO : new BigDecimal(feeText);
        } catch (NumberFormatException e) {
            throw new Refusal("ERROR_INVALID_AMOUNT");
        }
        if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("500")) > 0 || fee.signum() < 0) {
            throw new Refusal("ERROR_INVALID_AMOUNT");
        }
        String method = p.getOrDefault("Method", "").trim();
        card.payments.add(payment(LocalDateTime.now().withNano(0), amount, fee, method.isEmpty() ? "PayPal" : method));
        return ok("ContactPaymentResult");
    }

    /** Purchases and top-ups of the card, newest first, as CardHistoryInfo elements. */
    private List<Xml> historyEntries(Card card) {
        LocalDateTime now = LocalDateTime.now();
        TreeMap<String, Xml> byDate = new TreeMap<>(Comparator.reverseOrder());
        int n = 0;
        for (Sale s : purchases(card, now)) {
            byDate.put(TEXT_DATE.format(s.at) + n++, ok("CardHistoryInfo").add("Article", s.article + ", " + s.site.name()
                    + " (" + euro(s.price) + ")").add("Date", TEXT_DATE.format(s.at)));
        }
        for (Payment p : card.payments) {
            if (!p.at.isAfter(now)) {
                byDate.put(TEXT_DATE.format(p.at) + n++, ok("CardHistoryInfo").add("Article", "Aufladung " + p.method
                        + " (+" + euro(p.amount) + ")").add("Date", TEXT_DATE.format(p.at)));
            }
        }
        return new ArrayList<>(byDate.values());
    }

    private List<Xml> history(Card card) {
        List<Xml> list = historyEntries(card);
        // No history yet: one empty entry, which the app shows as "none".
        return list.isEmpty() ? one(ok("CardHistoryInfo").add("Article", "").add("Date", "")) : list;
    }

    private Xml pushToken(Card card, Map<String, String> p) throws Refusal {
        String token = p.getOrDefault("PushToken", "").trim();
        if (token.isEmpty()) {
            throw new Refusal("ERROR_PUSH_ID_MISSING");
        }
        card.pushToken = token;
        return ok("DefaultResult");
    }

    private Xml register(Map<String, String> p) throws Refusal {
        Site site = findSite(p.get("SiteID"));
        String device = p.getOrDefault("DeviceID", "").trim();
        if (device.isEmpty()) {
            throw new Refusal("ERROR_DEVICE_ID_MISSING");
        }
        Card card = new Card();
        card.no = newCardNo(site);
        card.password = newPassword();
        card.site = site.guid;
        card.device = device;
        card.created = LocalDateTime.now().withNano(0);
        for (String field : CONTACT_FIELDS) {
            card.contact.put(field, "");
        }
        cards.put(card.no, card);
        return ok("RegisterCardInfo").add("CardNo", card.no).add("Password", card.password);
    }

    /**
     * 11 characters: the site's prefix and random digits. The number never contains another site's
     * prefix, because the app picks the site of a card by "number contains prefix".
     */
    private String newCardNo(Site site) {
        while (true) {
            StringBuilder sb = new StringBuilder(site.prefix);
            while (sb.length() < 11) {
                sb.append(random.nextInt(10));
            }
            String no = sb.toString();
            boolean clash = cards.containsKey(no);
            for (Site other : sites) {
                clash |= other != site && no.contains(other.prefix);
            }
            if (!clash) {
                return no;
            }
        }
    }

    private String newPassword() {
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** Checks number and password; on success the card is freed for the next device that uses it. */
    private Xml reregister(Map<String, String> p) throws Refusal {
        String no = p.getOrDefault("cardNumber", "").trim();
        String password = p.getOrDefault("password", "");
        if (no.isEmpty() || password.isEmpty()) {
            throw new Refusal("INCONCLUSIVE_DATA");
        }
        Card card = findCard(no);
        if (card == null) {
            throw new Refusal("NO_CARD_FOUND");
        }
        if (!card.password.equals(password)) {
            throw new Refusal("WRONG_PASSWORD");
        }
        card.device = null;
        return new Xml("ReregisterInfo").add("Status", "OK").add("ErrorCode", "OK");
    }

    // ---------------------------------------------------------------------------------------
    // Site data, news, terms, surveys
    // ---------------------------------------------------------------------------------------

    private Xml upToDate(Map<String, String> p, String lastUpdate) throws Refusal {
        findSite(p.get("ID"));
        return ok("UpToDateCheck").add("LastUpdate", lastUpdate);
    }

    /** All sites of the chain; an unknown ID gets a fault so the app keeps its stored sites. */
    private List<Xml> siteInfo(Map<String, String> p) throws Fault {
        siteOrFault(p.get("ID"));
        List<Xml> list = new ArrayList<>();
        for (Site s : sites) {
            Xml x = new Xml("SiteInfo");
            s.fields.forEach(x::add);
            Xml articles = new Xml("ArticleList");
            for (String[] a : s.articles) {
                articles.add(new Xml("SiteArticleInfo").add("Article", a[2]).add("SalesPrice", a[1]).add("OrderNo", a[0]));
            }
            Xml images = new Xml("ImageList");
            for (String[] i : s.images) {
                images.add(new Xml("SiteImageInfo").add("Image", i[0]).add("IsLogo", i[1]));
            }
            list.add(x.add(articles).add(images).add("LastUpdate", sitesLastUpdate));
        }
        return list;
    }

    /** All news of the chain and of the asked site, past and future ones too (the app filters by date). */
    private List<Xml> siteNews(Map<String, String> p) throws Fault {
        Site site = siteOrFault(p.get("ID"));
        List<Xml> list = new ArrayList<>();
        for (News n : news) {
            if (n.site.isEmpty() || n.site.equals("*") || site(n.site) == site) {
                list.add(new Xml("SiteInfoNews").add("ID", n.id).add("ImageUrl", n.image).add("Text", n.text)
                        .add("DateFrom", TEXT_DATE.format(n.from)).add("DateTo", TEXT_DATE.format(n.to))
                        .add("Site", n.site.equals("*") || n.site.isEmpty() ? "" : site(n.site).guid));
            }
        }
        return list;
    }

    private Site siteOrFault(String guid) throws Fault {
        try {
            return findSite(guid);
        } catch (Refusal r) {
            throw new Fault("Unknown site ID " + guid);
        }
    }

    private static String newestVersion(Iterable<String> versions) {
        String newest = null;
        for (String v : versions) {
            if (newest == null || compareVersions(v, newest) > 0) {
                newest = v;
            }
        }
        return newest;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private Xml newestTos(Map<String, String> p) throws Refusal {
        findSite(p.get("Site"));
        String version = newestVersion(terms.keySet());
        return ok("TOSInfo").add("Version", version).add("TOS", terms.get(version));
    }

    private Xml newestPolicy(Map<String, String> p) throws Refusal {
        findSite(p.get("Site"));
        String version = newestVersion(policies.keySet());
        Card card = findCard(p.get("CardNo"));
        boolean accepted = card != null && version.equals(card.acceptedPolicy);
        return new Xml("PPInfo").add("PolicyGen", policies.get(version)[0]).add("PolicySpec", policies.get(version)[1])
                .add("Version", version).add("IsOkay", accepted ? "True" : "False").add("ErrorCode", "OK");
    }

    /** The questions of the first survey of the site that this card has not answered completely. */
    private List<Xml> surveyData(Card card, Map<String, String> p) throws Refusal {
        Site site = findSite(p.get("Site"));
        for (Survey survey : surveys) {
            if (!survey.site.equals("*") && site(survey.site) != site) {
                continue;
            }
            Map<String, String> answered = card.answers.getOrDefault(survey.id, Map.of());
            List<Xml> open = new ArrayList<>();
            survey.questions.forEach((id, text) -> {
                if (!answered.containsKey(id)) {
                    open.add(new Xml("SurveyInfo").add("SurveyID", survey.id).add("QuestionID", id)
                            .add("QuestionText", text).add("ErrorCode", "OK"));
                }
            });
            if (!open.isEmpty()) {
                return open;
            }
        }
        return one(new Xml("SurveyInfo").add("ErrorCode", "NO_SURVEY_AVAILABLE"));
    }

    /** Question and Rating are lists ending in ';' ("1;2;" and "4.0;2;"), one rating per question. */
    private Xml surveyResults(Card card, Map<String, String> p) throws Refusal {
        Survey survey = null;
        for (Survey s : surveys) {
            survey = s.id.equals(p.get("Survey")) ? s : survey;
        }
        if (survey == null) {
            throw new Refusal("ERROR_SURVEY_NOT_FOUND");
        }
        String[] questions = p.getOrDefault("Question", "").split(";");
        String[] ratings = p.getOrDefault("Rating", "").split(";");
        if (questions.length != ratings.length || questions[0].isEmpty()) {
            throw new Refusal("ERROR_INVALID_RATING");
        }
        Map<String, String> answers = new LinkedHashMap<>();
        for (int i = 0; i < questions.length; i++) {
            if (!survey.questions.containsKey(questions[i].trim())) {
                throw new Refusal("ERROR_QUESTION_NOT_FOUND");
            }
            try {
                double rating = Double.parseDouble(ratings[i].trim());
                if (rating < 0 || rating > 5) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new Refusal("ERROR_INVALID_RATING");
            }
            answers.put(questions[i].trim(), ratings[i].trim());
        }
        card.answers.computeIfAbsent(survey.id, k -> new LinkedHashMap<>()).putAll(answers);
        return ok("DefaultResult");
    }

    // ---------------------------------------------------------------------------------------
    // Manager overviews (the last 24 hours)
    // ---------------------------------------------------------------------------------------

    /**
     * Sales of the last 24 hours: first the group "ALL" over every site, then each site. Each
     * group starts with its "TOTAL" line (number of sales, sum, average price), followed by one
     * line per article, largest sum first. SalesPrice is the sum, AveragePrice sum / amount.
     */
    private List<Xml> salesOverview(Card manager) {
        LocalDateTime now = LocalDateTime.now();
        List<Xml> list = new ArrayList<>();
        List<Sale> recent = new ArrayList<>();
        for (Sale s : sales) {
            if (s.at.isAfter(now.minusHours(24)) && !s.at.isAfter(now)) {
                recent.add(s);
            }
        }
        salesGroup("ALL", recent, list);
        for (Site site : sites) {
            List<Sale> ofSite = new ArrayList<>();
            for (Sale s : recent) {
                if (s.site == site) {
                    ofSite.add(s);
                }
            }
            salesGroup(site.name(), ofSite, list);
        }
        return list;
    }

    private static void salesGroup(String siteName, List<Sale> sales, List<Xml> out) {
        Map<String, BigDecimal[]> byArticle = new LinkedHashMap<>(); // article -> count, sum
        BigDecimal count = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        for (Sale s : sales) {
            BigDecimal[] a = byArticle.computeIfAbsent(s.article, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            a[0] = a[0].add(BigDecimal.ONE);
            a[1] = a[1].add(s.price);
            count = count.add(BigDecimal.ONE);
            sum = sum.add(s.price);
        }
        out.add(salesLine(siteName, "TOTAL", count, sum));
        List<Map.Entry<String, BigDecimal[]>> articles = new ArrayList<>(byArticle.entrySet());
        articles.sort((x, y) -> y.getValue()[1].compareTo(x.getValue()[1]) != 0 ? y.getValue()[1].compareTo(x.getValue()[1])
                : x.getKey().compareTo(y.getKey()));
        for (Map.Entry<String, BigDecimal[]> a : articles) {
            out.add(salesLine(siteName, a.getKey(), a.getValue()[0], a.getValue()[1]));
        }
    }

    private static Xml salesLine(String siteName, String article, BigDecimal count, BigDecimal sum) {
        BigDecimal average = count.signum() == 0 ? BigDecimal.ZERO : sum.divide(count, 2, RoundingMode.HALF_UP);
        return ok("SalesOverviewResult").add("SiteName", siteName).add("ArticleName", article)
                .add("Amount", count.toPlainString()).add("SalesPrice", money(sum)).add("AveragePrice", money(average));
    }

    /**
     * Shifts of the last 24 hours and running ones, grouped by site in data order: employee, date
     * span, working time (until now for a running shift) and isActive YES/NO.
     */
    private List<Xml> employeeOverview(Card manager) {
        LocalDateTime now = LocalDateTime.now();
        List<Xml> list = new ArrayList<>();
        for (Site site : sites) {
            List<Shift> ofSite = new ArrayList<>();
            for (Shift s : shifts) {
                if (s.site == site && !s.from.isAfter(now) && (s.to == null || s.to.isAfter(now.minusHours(24)))) {
                    ofSite.add(s);
                }
            }
            ofSite.sort(Comparator.comparing((Shift s) -> s.from));
            for (Shift s : ofSite) {
                boolean active = s.to == null || s.to.isAfter(now);
                LocalDateTime end = active ? now : s.to;
                long minutes = Math.max(0, Duration.between(s.from, end).toMinutes());
                list.add(ok("EmployeeInfo").add("Site", site.name()).add("Employee", s.employee)
                        .add("DateSpan", DateTimeFormatter.ofPattern("dd.MM. HH:mm").format(s.from) + " - " + (active ? "jetzt" : DateTimeFormatter.ofPattern("HH:mm").format(s.to)))
                        .add("WorkingTime", String.format("%d:%02d h", minutes / 60, minutes % 60))
                        .add("isActive", active ? "YES" : "NO"));
            }
        }
        if (list.isEmpty()) {
            list.add(ok("EmployeeInfo").add("Site", chainName).add("Employee", "Keine Anwesenheiten")
                    .add("DateSpan", "").add("WorkingTime", "0:00 h").add("isActive", "NO"));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String euro(BigDecimal value) {
        return String.format(Locale.GERMANY, "%.2f €", value);
    }

    private static String greeting(Card card) {
        String name = (card.contact.get("Name1") + " " + card.contact.get("Name2")).trim();
        return name.isEmpty() ? "Guten Tag,\n\n" : "Guten Tag " + name + ",\n\n";
    }

    /** Appends a mail (or SMS) to the outbox file instead of sending it. */
    private void mail(String to, String subject, String body) {
        String text = "=== " + TEXT_DATE.format(LocalDateTime.now()) + " ===\nVon: " + mailFrom + "\nAn: " + to
                + "\nBetreff: " + subject + "\n\n" + body + "\n\n";
        try {
            if (outbox.toAbsolutePath().getParent() != null) {
                Files.createDirectories(outbox.toAbsolutePath().getParent());
            }
            Files.write(outbox, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write outbox " + outbox, e);
        }
    }
}
