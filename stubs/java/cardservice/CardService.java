package cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the card web service that the loyalty-card app talks to: a small SOAP 1.1 server
 * on 127.0.0.1 (JDK only, com.sun.net.httpserver) that answers the 22 operations the app calls,
 * working on an in-memory store loaded from a plain data file (stubs/cardservice/data.xml).
 *
 * <p>Each request's body element {@code <ns:Operation>} (ns = the app's string ws_namespace,
 * default "http://tempuri.org/") carries one child per parameter plus Check and QueryDate. Check
 * is recomputed from QueryDate with the app secret exactly as the app builds it (MD5 over 3-digit
 * day of year + secret + tens digit of the year + HHmmss + units digit of the year); a mismatch
 * gets a SOAP fault. Answers are {@code <OperationResponse>} holding one element per result item,
 * named like the app's model classes parse them (CardBalanceInfo, SiteInfo, SurveyInfo, ...).
 * Mails the service "sends" are appended to an outbox file. Images in stubs/cardservice/images are
 * served under /images/.
 *
 * <p>Start: {@code java cardservice.CardService [port] [dataFile]}, or from tests
 * {@link #start()} / {@link #stop()}. System properties: cardservice.port (8880),
 * cardservice.data (stubs/cardservice/data.xml), cardservice.secret (dico-demo-secret),
 * cardservice.namespace (http://tempuri.org/), cardservice.outbox (target/cardservice-outbox.txt).
 */
public final class CardService {

    public static final int DEFAULT_PORT = 8880;
    public static final String DEFAULT_DATA = "stubs/cardservice/data.xml";
    public static final String DEFAULT_SECRET = "dico-demo-secret";
    public static final String DEFAULT_NAMESPACE = "http://tempuri.org/";
    public static final String DEFAULT_OUTBOX = "target/cardservice-outbox.txt";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static CardService running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Path imageDir;
    private final String namespace;
    private final String secret;

    private CardService(int port, Path dataFile) throws IOException {
        namespace = System.getProperty("cardservice.namespace", DEFAULT_NAMESPACE);
        secret = System.getProperty("cardservice.secret", DEFAULT_SECRET);
        Path outbox = Paths.get(System.getProperty("cardservice.outbox", DEFAULT_OUTBOX));
        store = new Store(dataFile, outbox);
        Path parent = dataFile.toAbsolutePath().getParent();
        imageDir = parent.resolve("images");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cardservice");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service with the port and data file from the system properties (or defaults). */
    public static synchronized CardService start() throws IOException {
        return start(Integer.getInteger("cardservice.port", DEFAULT_PORT),
                System.getProperty("cardservice.data", DEFAULT_DATA));
    }

    /** Starts the service; a running one is stopped first. The store is loaded fresh from dataFile. */
    public static synchronized CardService start(int port, String dataFile) throws IOException {
        stop();
        running = new CardService(port, Paths.get(dataFile));
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public static synchronized CardService running() {
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** An endpoint for the app's site_array; SOAP requests are answered on any path. */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/CardService.asmx";
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cardservice.port", DEFAULT_PORT);
        String data = args.length > 1 ? args[1] : System.getProperty("cardservice.data", DEFAULT_DATA);
        CardService service = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(CardService::stop));
        System.out.println("Card service stand-in listening on http://127.0.0.1:" + service.port()
                + "/ (SOAP 1.1 on any path, e.g. " + service.endpoint() + "; namespace "
                + service.namespace + ", data " + Paths.get(data).toAbsolutePath().normalize()
                + ", outbox " + service.store.outbox().toAbsolutePath().normalize() + ")");
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                soap(exchange);
            } else if (path.startsWith("/images/") && path.substring(8).matches("[A-Za-z0-9._-]+")) {
                Path file = imageDir.resolve(path.substring(8));
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 200, "text/plain; charset=utf-8", ("Stand-in for the card web service. POST SOAP 1.1 requests"
                        + " in namespace " + namespace + " to " + endpoint() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFault(exchange, "soap:Server", "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void soap(HttpExchange exchange) throws Exception {
        Element operation;
        try {
            operation = operationElement(exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            sendFault(exchange, "soap:Client", "Not a SOAP 1.1 request: " + e.getMessage());
            return;
        }
        String name = operation.getLocalName();
        if (!namespace.equals(operation.getNamespaceURI())) {
            sendFault(exchange, "soap:Client", "Operation " + name + " is not in namespace " + namespace);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(n.getLocalName(), n.getTextContent().trim());
            }
        }
        String expected = token(params.get("QueryDate"), secret);
        if (expected == null || !expected.equalsIgnoreCase(params.getOrDefault("Check", ""))) {
            log(name, params, "FAULT (Check does not match QueryDate)");
            sendFault(exchange, "soap:Client", "Check does not match QueryDate");
            return;
        }
        List<Xml> items;
        try {
            items = store.call(name, params);
        } catch (Store.Fault f) {
            log(name, params, "FAULT (" + f.getMessage() + ")");
            sendFault(exchange, "soap:Client", f.getMessage());
            return;
        }
        log(name, params, items.size() + " x " + (items.isEmpty() ? "-" : items.get(0).name + " " + items.get(0).value("ErrorCode")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
                .append('<').append(name).append("Response xmlns=\"").append(Xml.escape(namespace)).append("\">");
        for (Xml item : items) {
            item.write(sb);
        }
        sb.append("</").append(name).append("Response></soap:Body></soap:Envelope>");
        send(exchange, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Element operationElement(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element envelope = doc.getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI())) {
            throw new IllegalArgumentException("no SOAP 1.1 Envelope");
        }
        Element soapBody = firstChild(envelope, "Body");
        Element operation = soapBody == null ? null : firstChild(soapBody, null);
        if (operation == null) {
            throw new IllegalArgumentException("empty Body");
        }
        return operation;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The Check token for a QueryDate "yyyy-MM-dd HH:mm:ss", built like the app's
     * DicoUtils.getApiSecurityToken: MD5 (lower-case hex, 32 digits) of day of year (3 digits),
     * secret, tens digit of the year, HHmmss, units digit of the year. Null for an unreadable date.
     */
    public static String token(String queryDate, String secret) {
        LocalDateTime t;
        try {
            t = LocalDateTime.parse(queryDate == null ? "" : queryDate.trim(), QUERY_DATE);
        } catch (Exception e) {
            return null;
        }
        String year = String.valueOf(t.getYear());
        String plain = String.format("%03d", t.getDayOfYear()) + secret + year.charAt(2)
                + String.format("%02d%02d%02d", t.getHour(), t.getMinute(), t.getSecond()) + year.charAt(3);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFault(HttpExchange exchange, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + Xml.escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        send(exchange, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String operation, Map<String, String> params, String outcome) {
        StringBuilder sb = new StringBuilder(LocalTime.now().withNano(0).toString()).append(' ').append(operation);
        params.forEach((k, v) -> {
            if (!k.equals("Check") && !k.equals("QueryDate")) {
                sb.append(' ').append(k).append('=').append(k.toLowerCase().contains("password") ? "***" : v);
            }
        });
        System.out.println(sb.append(" -> ").append(outcome));
    }
}
