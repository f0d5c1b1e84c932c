/*
 * Checks three app rules against the running service and the platform. A Check token from
 * DicoUtils.getApiSecurityToken is only accepted with the QueryDate it was made for. An endpoint
 * without a port resolves to port 80 through CustomSOAPRequester's scheme registry. The L logger
 * accepts any message.
 */
package de.alvitix.codebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.sync.CustomSOAPRequester;
import de.alvitix.codebase.utils.DicoUtils;

import static de.alvitix.codebase.AppHost.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Check token that every service request carries (DicoUtils.getApiSecurityToken), the transport and the logger. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Parses the fixed date and formats the QueryDate sent in the request, so both use the same
     * pattern.
     */
    private static final SimpleDateFormat QUERY_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

    @Test
    public void serviceAcceptsTheAppsCheckTokenAndFaultsAnotherOne() throws Exception {
        AppHost.prepare();
        // One date with padded day of year and hour, and now.
        Date padded = QUERY_DATE.parse("2024-02-03 04:05:09");
        // Both the fixed date and the current time must give a token the service answers with 200
        // and a LastUpdate element.
        for (Date date : new Date[]{padded, new Date()}) {
            String answer = post(date, DicoUtils.getApiSecurityToken(date));
            assertTrue(answer, answer.startsWith("200") && answer.contains("<LastUpdate>"));
        }
        Date now = new Date();
        // A token made for one second after the QueryDate must be refused with a SOAP fault naming
        // Check, so the token depends on the seconds.
        String answer = post(now, DicoUtils.getApiSecurityToken(new Date(now.getTime() + 1000)));
        assertTrue(answer, answer.startsWith("500") && answer.contains("soap:Fault") && answer.contains("Check"));
    }

    @Test
    public void endpointWithoutPortIsReachedOnItsStandardPort() throws Exception {
        AppHost.prepare();
        SharedPreference.getInstance().savePreference(SharedPreference.WS_ENDPOINT, "http://127.0.0.1/Service.asmx");
        // The anonymous subclass exposes the scheme registry so the resolved default port of http
        // can be read.
        assertEquals(80, new CustomSOAPRequester() {
            int httpPort() {
                return getSchemeRegistry().getScheme("http").getDefaultPort();
            }
        }.httpPort());
    }

    @Test
    public void errorsAreLoggedWhateverTheMessage() {
        // No asserts: the test passes as long as L.e throws for none of a non-String, a lone
        // percent sign and a format with arguments.
        L.e(new StringBuilder("kein String"));
        L.e("Rabatt 10%");
        L.e("Karte %s", "10100004711");
    }

    /** Posts GetSiteInfoUpToDate with the given QueryDate and Check; returns status and body. */
    private static String post(Date queryDate, String check) throws Exception {
        String[] site = site(0);
        String ns = RuntimeEnvironment.getApplication().getString(R.string.ws_namespace);
        String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<GetSiteInfoUpToDate xmlns=\"" + ns + "\"><ID>" + site[2] + "</ID><Check>" + check + "</Check><QueryDate>"
                + QUERY_DATE.format(queryDate)
                + "</QueryDate></GetSiteInfoUpToDate></soap:Body></soap:Envelope>";
        // site[1] is the site's endpoint URL and site[2] its ID, the same values the app stores as
        // WS_ENDPOINT and WS_GUID.
        HttpURLConnection http = (HttpURLConnection) new URL(site[1]).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", ns + "GetSiteInfoUpToDate");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        // HttpURLConnection throws from getInputStream on error statuses, so a fault's body is
        // read from getErrorStream instead.
        try (InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream()) {
            // The status comes first, so callers can check it with startsWith.
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
