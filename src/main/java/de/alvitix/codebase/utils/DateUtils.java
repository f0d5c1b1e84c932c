package de.alvitix.codebase.utils;

import de.alvitix.codebase.logging.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hilfsklasse für das Umwandeln von Datumswerten in Strings und zurück.
 * 
 */
public class DateUtils {

	private static DateUtils instance = null;

	/**
	 * Gibt die einzige Instanz des Singletons DateUtils zurück.
	 * 
	 * @return Die Instanz von DateUtils
	 */
	public static synchronized DateUtils getInstance() {
		if (instance == null) {
			instance = new DateUtils();
		}
		return instance;
	}

	private DateUtils() {
	}

	/**
	 * Formatiert ein Datum mit dem übergebenen Muster.
	 * 
	 * @param date
	 *            Das Datum
	 * @param pattern
	 *            Das Muster im Format von SimpleDateFormat, z.B. "yyyy-MM-dd HH:mm:ss"
	 * @return Das formatierte Datum oder ein leerer String, wenn kein Datum übergeben wurde
	 */
	public String getDateString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// SimpleDateFormat ist nicht threadsicher, daher für jeden Aufruf eine eigene Instanz.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.GERMAN);
		return sdf.format(date);
	}

	/**
	 * Liest ein Datum aus einem String mit dem übergebenen Muster.
	 * 
	 * @param dateString
	 *            Der String mit dem Datum
	 * @param pattern
	 *            Das Muster im Format von SimpleDateFormat, z.B. "yyyy-MM-dd HH:mm:ss"
	 * @return Das Datum oder null, wenn der String leer ist oder nicht zum Muster passt
	 */
	public Date getDate(String dateString, String pattern) {
		if ((dateString == null) || dateString.trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.GERMAN);
		try {
			return sdf.parse(dateString.trim());
		} catch (ParseException e) {
			L.e(e);
			return null;
		}
	}
}
