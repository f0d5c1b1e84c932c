package de.alvitix.codebase.utils;

import android.content.Context;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.R;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.api.SiteArticleInfo;
import de.alvitix.codebase.model.api.SiteImageInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.xml.XmlObject;
import de.alvitix.codebase.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hilfsklasse für generelle Funktionen und Prüfungen.
 * 
 */
public class DicoUtils {
	/**
	 * Seconds per day: 24 * 60 * 60 = 86400.
	 */
	private static final int DATE_DIFFERENCE_THRESHOLD = 86400;

	/**
	 * Überprüft ob der Inhalt der übergebenen Kartennummer mit dem der übergebenen Datumszeile zusammenpasst.
	 * 
	 * @param barcode
	 *            Eine QR Code Kartennummer
	 * @return Kartennummer oder leeren String
	 */
	public static String getValidCardNo(String barcode) {
		if (barcode == null || barcode.isEmpty()) {
			return "";
		}

		barcode = barcode.trim();
		// Index layout after trimming, as getQrCodeInformation builds it: 0-2 day of year, 3-13 card
		// number (11 chars), 14 tens digit of the year, 15-16 hour, 17-18 minute, 19 units digit.
		if (barcode.length() != 20) {
			return "";
		}

		String day = barcode.substring(0, 3);
		String cardNo = barcode.substring(3, 14);
		String decade = barcode.substring(14, 15);
		String hour = barcode.substring(15, 17);
		String minute = barcode.substring(17, 19);
		String year = barcode.substring(19, 20);

		int iDay = 0;
		try {
			iDay = Integer.parseInt(day);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		int iDecade = 0;
		try {
			iDecade = Integer.parseInt(decade) * 10;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		int iHour = 0;
		try {
			iHour = Integer.parseInt(hour);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		int iMinute = 0;
		try {
			iMinute = Integer.parseInt(minute);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		int iYear = 0;
		try {
			iYear = Integer.parseInt(year);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}

		// Only day of year, hour and minute are set. Year, seconds and milliseconds come from the
		// current time.
		Calendar qrCal = Calendar.getInstance();
		qrCal.set(Calendar.DAY_OF_YEAR, iDay);
		qrCal.set(Calendar.HOUR_OF_DAY, iHour);
		qrCal.set(Calendar.MINUTE, iMinute);
		Calendar curCal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.GERMAN);
		String curYearStr = sdf.format(curCal.getTime());
		// Example: "2" at index 14 and "4" at index 19 give 2*10 + 4 = 24, compared with the
		// current two-digit year "24".
		int qrCodeYear = iDecade + iYear;

		// wenn current year <> qrcode year, dann abbrechen
		if (!curYearStr.equals(String.valueOf(qrCodeYear))) {
			return "";
		}

		long curTime = curCal.getTimeInMillis();
		long qrCodeTime = qrCal.getTimeInMillis();
		// Difference in seconds. Codes dated in the future or more than 86400 s old are rejected.
		long diff = (curTime - qrCodeTime) / 1000;

		// dif kleiner als 0 oder grösser als ein Tag = ungueltig
		if (diff < 0 || diff > DATE_DIFFERENCE_THRESHOLD) {
			return "";
		}

		return cardNo;
	}

	/**
	 * Erzeugt den QRCode-Inhalt.
	 * 
	 * @return QR Code
	 */
	public static String getQrCodeInformation() {
		// All fields are read in the device's default time zone.
		Calendar cal = Calendar.getInstance();
		int curDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int curYear = cal.get(Calendar.YEAR);
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		String cardNo = SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_CARD_NO);
		// For a four-digit year, index 2 is the tens digit and index 3 the units digit, e.g. 2024
		// gives "2" and "4".
		String qrDecadeContent = String.valueOf(curYear).substring(2, 3);
		String qrYearContent = String.valueOf(curYear).substring(3, 4);
		String qrDayOfYearContent = String.format("%03d", curDayOfYear);
		String qrHourContent = String.format("%02d", curHour);
		String qrMinuteContent = String.format("%02d", curMinute);
		// Example: 3 Feb 2024 14:05 with card number C gives "034" + C + "2" + "14" + "05" + "4".
		return qrDayOfYearContent + cardNo + qrDecadeContent + qrHourContent + qrMinuteContent + qrYearContent;
	}

	/**
	 * Erzeugt den Security Token für die API.
	 * 
	 * @param date
	 *            Zeitpunkt, mit dem die notwendigen Parameter bestimmt werden
	 * @return Den Security Token
	 */
	public static String getApiSecurityToken(Date date) {
		// Fields are read in the device's default time zone, so the same Date yields a different
		// token under another zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		Context context = AppContext.getContext();
		String secret = context.getString(R.string.api_app_secret);

		int curDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int curYear = cal.get(Calendar.YEAR);
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		int curSecond = cal.get(Calendar.SECOND);
		String apiDecadeContent = String.valueOf(curYear).substring(2, 3);
		String apiYearContent = String.valueOf(curYear).substring(3, 4);
		String apiDayOfYearContent = String.format("%03d", curDayOfYear);
		String apiHourContent = String.format("%02d", curHour);
		String apiMinuteContent = String.format("%02d", curMinute);
		String apiSecondContent = String.format("%02d", curSecond);
		// Hashed string: 3-digit day of year, the secret, tens digit of the year, then hour,
		// minute and second with 2 digits each, then the units digit of the year. Example: 3 Feb
		// 2024 14:05:09 gives "034" + secret + "2" + "140509" + "4". The receiver must build the
		// same string.
		return getMd5Hash(apiDayOfYearContent + secret + apiDecadeContent + apiHourContent
				+ apiMinuteContent + apiSecondContent + apiYearContent);
	}

	/**
	 * Ermittelt den MD5 Hash eines Strings.
	 * 
	 * @param text
	 *            Der String der gehashed werden soll
	 * @return Der MD5 Hash des übergebenen Strings
	 */
	private static String getMd5Hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the hash of non-ASCII input depends
			// on it.
			byte[] array = md.digest(text.getBytes());
			// BigInteger drops leading zeros, so a digest starting with byte 0x0a prints as "a…"
			// and needs padding.
			String hash = new BigInteger(1, array).toString(16);
			while (hash.length() < 32) {
				hash = "0" + hash; // make sure we get a full md5 always
			}
			return hash;
		} catch (NoSuchAlgorithmException e) {
			L.e(e);
		}

		// Reached only when MD5 is unavailable.
		return "";
	}

	/**
	 * Parsed ein XML von der API und gibt den Zeitpunkt zurück, bis zu dem die Daten aktuell sind bzw. den Zeitpunkt der
	 * letzten Synchronisation.
	 * 
	 * @param xml
	 *            Der XML String, welcher vom API Manager retourniert wird
	 * @return Der Zeitpunkt, bis zu dem die Daten aktuell sind bzw. der Zeitpunkt der letzten Synchronisation
	 */
	public static String getSiteInfoUpToDate(String xml) {
		if ((xml != null) && !xml.equals("")) {
			try {
				InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				XmlObject xmlObject = XmlParser.parseXml(is);
				List<XmlObject> siteInfoList = xmlObject.getChilds();
				// Only direct children of the root are searched, and the first one named
				// "LastUpdate" wins. A missing element or a parse error yields "".
				for (XmlObject siteInfo : siteInfoList) {
					if (siteInfo.getName().equals("LastUpdate")) {
						return siteInfo.getValue();
					}
				}
			} catch (Exception ex) {
				L.e(ex);
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * Parsed ein XML von der API und erstellt für jedes Element eine SiteInfo Instanz.
	 * 
	 * @param xml
	 *            Der XML String, welcher vom API Manager retourniert wird
	 * @return Der Liste von SiteInfo Instanzen
	 */
	public static List<SiteInfo> getSiteInfoList(String xml) {
		List<SiteInfo> siteInfoList = new ArrayList<SiteInfo>();
		if ((xml != null) && !xml.equals("")) {
			try {
				InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				XmlObject xmlObject = XmlParser.parseXml(is);
				List<XmlObject> childsList = xmlObject.getChilds();
				// Each direct child of the root becomes one SiteInfo, and children without
				// subelements are skipped. An exception is logged and the entries collected so far
				// are returned.
				for (XmlObject siteInfoElement : childsList) {
					SiteInfo siteInfo = getSiteInfo(siteInfoElement);
					if (siteInfo != null) {
						siteInfoList.add(siteInfo);
					}
				}
			} catch (Exception ex) {
				L.e(ex);
			}
			return siteInfoList;
		} else {
			return siteInfoList;
		}
	}

	/**
	 * Erstellt für das übergene XmlObject eine SiteInfo Instanz.
	 * 
	 * @param siteInfoElement
	 *            Das XmlObject eines SiteInfo-Elements
	 * @return Die SiteInfo Instanz (kann null sein)
	 */
	private static SiteInfo getSiteInfo(XmlObject siteInfoElement) {
		if (siteInfoElement.getChilds() == null) {
			return null;
		}
		SiteInfo siteInfo = new SiteInfo();
		// Unknown element names are ignored, and a repeated name keeps its last value. Absent
		// elements leave the field unset.
		for (XmlObject xmlObject : siteInfoElement.getChilds()) {
			if (xmlObject.getName().equals("ID")) {
				siteInfo.setId(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Name1")) {
				siteInfo.setName1(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Name2")) {
				siteInfo.setName2(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Street")) {
				siteInfo.setStreet(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("ZIP")) {
				siteInfo.setZipCode(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("City")) {
				siteInfo.setCity(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Email")) {
				siteInfo.setEmail(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Phone")) {
				siteInfo.setPhone(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Mobile")) {
				siteInfo.setMobile(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("TaxNo")) {
				siteInfo.setTaxNo(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Homepage")) {
				siteInfo.setHomepage(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Description")) {
				siteInfo.setDescription(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("AboutUs")) {
				siteInfo.setAboutUs(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("ArticleList")) {
				siteInfo.setArticleList(getSiteArticleInfoList(xmlObject));
			}
			if (xmlObject.getName().equals("ImageList")) {
				siteInfo.setImageList(getSiteImageInfoList(xmlObject));
			}
			if (xmlObject.getName().equals("Latitude")) {
				siteInfo.setLatitude(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("Longitude")) {
				siteInfo.setLongitude(xmlObject.getValue());
			}
		}
		return siteInfo;
	}

	/**
	 * Erstellt für das übergene XmlObject eine Liste von SiteArticleInfo Instanzen.
	 * 
	 * @param articleList Das XmlObject der Artikelliste
	 * @return Die Liste der SiteArticleInfo Instanzen
	 */
	private static List<SiteArticleInfo> getSiteArticleInfoList(XmlObject articleList) {
		List<SiteArticleInfo> siteArticleInfoList = new ArrayList<SiteArticleInfo>();
		if (articleList.getChilds() == null) {
			return siteArticleInfoList;
		}
		// Entries without children are dropped. An empty list is returned, never null.
		for (XmlObject siteArticleInfoXml : articleList.getChilds()) {
			SiteArticleInfo siteArticleInfo = getSiteArticleInfo(siteArticleInfoXml);
			if (siteArticleInfo != null) {
				siteArticleInfoList.add(siteArticleInfo);
			}
		}
		return siteArticleInfoList;
	}

	/**
	 * Erstellt für das übergene XmlObject eine SiteArticleInfo Instanz.
	 * 
	 * @param siteArticleInfoXml
	 *            Das XmlObject eines Artikel-Elements
	 * @return Die SiteArticleInfo Instanz (kann null sein)
	 */
	private static SiteArticleInfo getSiteArticleInfo(XmlObject siteArticleInfoXml) {
		if (siteArticleInfoXml.getChilds() == null) {
			return null;
		}
		SiteArticleInfo siteArticleInfo = new SiteArticleInfo();
		for (XmlObject xmlObject : siteArticleInfoXml.getChilds()) {
			if (xmlObject.getName().equals("Article")) {
				siteArticleInfo.setArticle(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("SalesPrice")) {
				siteArticleInfo.setSalesPrice(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("OrderNo")) {
				siteArticleInfo.setOrderNo(xmlObject.getValue());
			}
		}
		return siteArticleInfo;
	}

	/**
	 * Erstellt für das übergene XmlObject eine Liste von SiteImageInfo Instanzen.
	 * 
	 * @param imageList Das XmlObject der Bilderliste
	 * @return Die Liste der SiteImageInfo Instanzen
	 */
	private static List<SiteImageInfo> getSiteImageInfoList(XmlObject imageList) {
		List<SiteImageInfo> siteImageInfoList = new ArrayList<SiteImageInfo>();
		if (imageList.getChilds() == null) {
			return siteImageInfoList;
		}
		for (XmlObject siteImageInfoXml : imageList.getChilds()) {
			SiteImageInfo siteImageInfo = getSiteImageInfo(siteImageInfoXml);
			if (siteImageInfo != null) {

				siteImageInfoList.add(siteImageInfo);
			}
		}
		return siteImageInfoList;
	}

	/**
	 * Erstellt für das übergene XmlObject eine SiteImageInfo Instanz.
	 * 
	 * @param siteImageInfoXml
	 *            Das XmlObject eines Bild-Elements
	 * @return Die SiteImageInfo Instanz (kann null sein)
	 */
	private static SiteImageInfo getSiteImageInfo(XmlObject siteImageInfoXml) {
		if (siteImageInfoXml.getChilds() == null) {
			return null;
		}
		SiteImageInfo siteImageInfo = new SiteImageInfo();
		for (XmlObject xmlObject : siteImageInfoXml.getChilds()) {
			if (xmlObject.getName().equals("Image")) {
				siteImageInfo.setImage(xmlObject.getValue());
			}
			if (xmlObject.getName().equals("IsLogo")) {
				siteImageInfo.setIsLogo(xmlObject.getValue());
			}
		}
		return siteImageInfo;
	}
}
