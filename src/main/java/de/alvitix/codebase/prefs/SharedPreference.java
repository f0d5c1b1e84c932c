package de.alvitix.codebase.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.utils.DateUtils;

import java.util.Date;

/**
 * Unterstützt das Errechnen und Lesen/Speichern von Preferences.
 *
 */
public class SharedPreference {

	/**
	 * Created lazily by getInstance(); because getInstance is synchronized, all callers share this
	 * one instance and its single preferences file.
	 */
	private static SharedPreference instance = null;

	/**
	 * Stays null if getting the context or the preferences file throws in initialize(); that error
	 * is only logged and the instance is still created.
	 */
	private SharedPreferences settings = null;

	// Strings für das Lesen und Schreiben der Shared Preferences
	private static final String PREFERENCE_NAME = "de.alvitix.codebase.";
	public static final String CURRENT_TOS_VERSION = "1.0";
	public static final String TEMP_CARD_NO = ".temp";
	public static final String PREFERENCE_APP_IS_INITIALIZED = ".isinitialized";
	public static final String PREFERENCE_DEVICE_ID = ".deviceid";

	public static final String PREFERENCE_CARD_NO = ".cardno";
	public static final String PREFERENCE_CARD_IS_DISABLED = ".carddisabled";
	public static final String PREFERENCE_ACCOUNT_BALANCE = ".balance";
	public static final String PREFERENCE_ACCOUNT_BALANCE_DATE = ".balancedate";
	public static final String PREFERENCE_CARD_ALREADY_IN_USE = ".cardalreadyinuse";
	public static final String OVERVIEW_PERMITTED = "";

	public static final String PREFERENCE_API_LAST_SITEINFO_REQUEST_DATE = ".lastsiteinforequestdate";

	public static final String NEED_TOS_CHECK = "1";
	public static final String LAST_CHECK_TOS = ".empty";

	public static final String WS_GUID = ".wsguid";
	public static final String WS_ENDPOINT = ".wsendpoint";
	public static final String CURRENT_TOS = "xxx";
	public static final String TOS_OK_VERSION = "xxx";
	public static final String PP_SPEC = "xxx";
	public static final String PP_GEN = "xxx";
	public static final String LAST_OK_PP = "xxx";
	public static final String PP_VERSION = "1.0";
	public static final String PAYMENT_SAVED = ".savedforlater";

	/**
	 * Gibt die einzige Instanz des Singletons SharedPreference zurück.
	 *
	 * @return Die Instanz von SharedPreference
	 */
	public static synchronized SharedPreference getInstance() {
		if (instance == null) {
			instance = new SharedPreference();
		}
		return instance;
	}

	private SharedPreference() {
		initialize();
	}

	private void initialize() {
		try {
			Context context = AppContext.getContext();
			settings = context.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			// getPreference returns "" for a key that was never written, so "" counts as unset too.
			String deviceId = getPreference(PREFERENCE_DEVICE_ID);

			if (deviceId.equals(PREFERENCE_DEVICE_ID) || deviceId.equals("")) {
				Date date = new Date();
				DateUtils du = DateUtils.getInstance();
				String stringDate = du.getDateString(date, "yyyyMMdd");
				// The device id is the creation day as yyyyMMdd, e.g. "20240203".
				savePreference(PREFERENCE_DEVICE_ID, stringDate);
			}
		} catch (Exception ex) {
			L.e(ex.getMessage());
		}
	}

	/**
	 * Löscht alle kunden abhängigen Einstellungen der SharedPreferences.
	 */
	public void resetCustomerData() {

		// Clearing writes "" instead of removing the key; getPreference also returns "" for absent
		// keys, so readers cannot tell the two apart.
		savePreference(PREFERENCE_CARD_IS_DISABLED, "");
		savePreference(PREFERENCE_CARD_ALREADY_IN_USE, "");
		savePreference(PREFERENCE_CARD_NO, "");
		savePreference(PREFERENCE_ACCOUNT_BALANCE, "");
		savePreference(PREFERENCE_ACCOUNT_BALANCE_DATE, "");
		savePreference(OVERVIEW_PERMITTED, "");
	}

	/**
	 * Speichert eine Einstellung als Key-Value-Paar ab.
	 *
	 * @param key
	 *            Der Schlüssel der Preference
	 * @param value
	 *            Der Wert der Preference
	 */
	public void savePreference(String key, String value) {
		SharedPreferences.Editor editor = settings.edit();
		// Every key gets the PREFERENCE_NAME prefix. The constants already start with a dot, so
		// ".cardno" is stored as "de.alvitix.codebase..cardno". Reads must go through getPreference
		// to use the same prefix.
		editor.putString(PREFERENCE_NAME + key, value);
		// commit() writes synchronously on the calling thread.
		editor.commit();	}

	/**
	 * Gibt einen Preference-Eintrag zurück.
	 *
	 * @param key
	 *            Der Schlüssel der Preference
	 * @return Der Wert der Preference
	 */
	public String getPreference(String key) {
		// Missing keys yield "", never null.
		return settings.getString(PREFERENCE_NAME + key, "");
	}
}
