package de.alvitix.codebase.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.alvitix.codebase.logging.L;

import java.util.Locale;

/**
 * Hilfsklasse für das Formatieren von Telefonnummern.
 * 
 */
public class PhoneNumberUtils {
	
	/**
	 * Erzeugt aus einer Telefonnummer eine Telefonnummer, die für die Sprache des Geräts passt (Deutsch = nationale
	 * Vorwahl, sonst internationale Vorwahl).
	 * 
	 * @param numberToFormat
	 *            Die zu formatierende Nummer
	 * @return Die formatierte Nummer, bzw. die Ausgangsnummer, wenn dabei ein Fehler auftritt
	 */
	public static String getFormattedPhoneNumber(String numberToFormat) {
		if ((numberToFormat == null) || numberToFormat.isEmpty()) {
			return "";
		}
		PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
		// Bei deutscher Sprache national formatieren, sonst international
		PhoneNumberUtil.PhoneNumberFormat formatingType = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
		// This depends only on the device language, not on the number's country. A German-language
		// device shows foreign numbers in national form too.
		if (Locale.getDefault().getLanguage().equals("de")) {
			formatingType = PhoneNumberUtil.PhoneNumberFormat.NATIONAL;
		}
		Phonenumber.PhoneNumber number = null;
		try {
			// With an empty default region, the number must be in international form starting with
			// '+'. Otherwise parsing fails and the input is returned unchanged.
			number = numberUtil.parse(numberToFormat, "");
			return numberUtil.format(number, formatingType);
		} catch (NumberParseException e) {
			L.e(e);
			return numberToFormat;
		}
	}

}
