package de.alvitix.codebase.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.prefs.SharedPreference;

import java.util.Locale;

/**
 * Hilfsklasse für Geräte- und App-Informationen sowie für das Starten von anderen Apps (E-Mail,
 * Karte, Browser).
 * 
 */
public class DeviceUtils {

	private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Gibt die Geräte-ID zurück, die bei jeder Anfrage an den Webservice mitgeschickt wird. Sie ist
	 * in der Preference ".deviceid" gespeichert, die SharedPreference beim ersten Start schreibt.
	 * 
	 * @return Die Geräte-ID
	 */
	public static String getDeviceId() {
		return SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_DEVICE_ID);
	}

	/**
	 * Gibt den Namen der App zurück (das Label aus dem Manifest).
	 * 
	 * @return Der Name der App
	 */
	public static String getAppName() {
		Context context = AppContext.getContext();
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : "";
	}

	/**
	 * Gibt die Versionsbezeichnung der App zurück (versionName aus dem Manifest).
	 * 
	 * @return Die Versionsbezeichnung oder ein leerer String, wenn sie nicht ermittelt werden kann
	 */
	public static String getAppVersionName() {
		Context context = AppContext.getContext();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (packageInfo.versionName != null) {
				return packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			L.e(e);
		}
		return "";
	}

	/**
	 * Gibt den Link auf die App im Google Play Store zurück.
	 * 
	 * @return Die URL der App im Play Store
	 */
	public static String getGooglePlayUrl() {
		return GOOGLE_PLAY_URL + AppContext.getContext().getPackageName();
	}

	/**
	 * Prüft, ob eine Netzwerkverbindung besteht.
	 * 
	 * @return true, wenn das aktive Netzwerk verbunden ist
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}

	/**
	 * Öffnet die E-Mail-App mit einer vorbereiteten E-Mail.
	 * 
	 * @param context
	 *            Der Kontext, aus dem die E-Mail-App gestartet wird
	 * @param to
	 *            Der Empfänger (kann leer sein, dann wählt der Benutzer den Empfänger)
	 * @param subject
	 *            Der Betreff
	 * @param body
	 *            Der Text der E-Mail
	 */
	public static void startMailComposer(Context context, String to, String subject, String body) {
		String recipient = (to == null) ? "" : to.trim();
		// ACTION_SENDTO mit "mailto:" bietet nur E-Mail-Apps an.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
		if (!recipient.isEmpty()) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
		startActivity(context, intent);
	}

	/**
	 * Zeigt einen Ort in der Karten-App an, z.B. "geo:0,0?q=52.5,13.4(Name)".
	 * 
	 * @param activity
	 *            Die Activity, aus der die Karten-App gestartet wird
	 * @param uri
	 *            Die geo-URI des Ortes
	 */
	public static void showMap(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(activity, intent);
	}

	/**
	 * Öffnet eine Webseite im Browser. Fehlt das Schema, wird "http://" vorangestellt.
	 * 
	 * @param activity
	 *            Die Activity, aus der der Browser gestartet wird
	 * @param url
	 *            Die Adresse der Webseite, z.B. "www.example.de"
	 */
	public static void openUrl(Activity activity, String url) {
		if ((url == null) || url.trim().isEmpty()) {
			return;
		}
		String address = url.trim();
		String lowerAddress = address.toLowerCase(Locale.ROOT);
		if (!lowerAddress.startsWith("http://") && !lowerAddress.startsWith("https://")) {
			address = "http://" + address;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		startActivity(activity, intent);
	}

	/**
	 * Startet eine Activity und fängt den Fall ab, dass keine passende App installiert ist.
	 */
	private static void startActivity(Context context, Intent intent) {
		if (context == null) {
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			L.e(e);
		}
	}
}
