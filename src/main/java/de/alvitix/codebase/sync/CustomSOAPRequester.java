package de.alvitix.codebase.sync;

import com.alexgilleran.icesoap.request.impl.ApacheSOAPRequester;

import de.alvitix.codebase.prefs.SharedPreference;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Klasse, die SOAP-Requests via HTTP(S) durchführt.
 * 
 */
public class CustomSOAPRequester extends ApacheSOAPRequester {
	private int httpPort;

	/**
	 * Erzeugt ein CustomSOAPRequester-Objekt mit einer Connection-Timeout-
	 * Zeit von 15 Sekunden.
	 * 
	 */
	public CustomSOAPRequester() {
		super();

		// Milliseconds: 15000 ms = 15 s.
		setConnectionTimeout(15000);
	}

	/**
	 * Erzeugt ein SchemeRegistry-Objekt, das abhängig vom Port der URL das
	 * passende Protokoll http oder https enthält.
	 * 
	 * @see com.alexgilleran.icesoap.request.impl.ApacheSOAPRequester#getSchemeRegistry()
	 */
	@Override
	protected SchemeRegistry getSchemeRegistry() {
		// Only the listed ports register a scheme: 80, 8880 and 8881 as http, the four others as
		// https. Any other port leaves the registry empty.
		int port = this.getHttpPort();

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// http schemes
		if (port == 80 || port == 8880 || port == 8881) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
		} 
		// https schemes
		if(port == 443 || port == 44300 || port ==44301 || port == 61001) {
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
		}

		return schemeRegistry;
	}
	
	/**
	 * Liest den HttpPort aus der URL
	 */
	private int getHttpPort() {
		// 80 remains only when the stored endpoint cannot be parsed as a URL, e.g. when it is
		// empty.
		this.httpPort = 80;

		try {
			URL url = new URL(SharedPreference.getInstance().getPreference(SharedPreference.WS_ENDPOINT));
			// An endpoint without an explicit port uses its protocol's standard port (80 or 443).
			this.httpPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return this.httpPort;
	}

	/**
	 * Gibt die aktuelle Basis-URL für die Webservices zurück; derzeit immer leer.
	 * 
	 * @return Die aktuelle Basis-URL
	 */
	private String getCurrentWSPoint() {
		String currentWSPoint = "";

		return currentWSPoint;
	}
}
