/*
 * Stores and reads locally cached site records, their article and image rows, and dated news items
 * in one SQLite file opened through a process-wide singleton. getInstance creates the instance on
 * first use, which opens or creates the database through the nested helper. All later calls share
 * that one writable handle. Writers such as saveSiteInfo insert a parent siteinfo row and then
 * child rows keyed by the new row id. getSiteInfos reads the parents and gathers each one's
 * children with extra queries. News rows are filtered by comparing their date text against the
 * current time formatted the same way.
 */
package de.alvitix.codebase.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.R;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.api.SiteArticleInfo;
import de.alvitix.codebase.model.api.SiteImageInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.model.api.SiteInfoNews;
import de.alvitix.codebase.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SqlManager {
	/**
	 * File name handed to the helper; changing it makes the app open a new, empty database, and
	 * onCreate runs again for it.
	 */
	private static String databaseName = "data.sqlite";
	/**
	 * Schema version given to SQLiteOpenHelper; raising it calls onUpgrade, which is empty, so new
	 * tables or columns would not reach existing installs.
	 */
	private static int DATABASE_VERSION = 1;

	private static SqlManager instance = null;
	/**
	 * Writable handle opened once in the constructor and used by every query and write below; it
	 * is not closed anywhere in this class.
	 */
	private SQLiteDatabase mDB;
	private static DatabaseHelper dbHelper = null;

	/**
	 * Runs only from getInstance; getWritableDatabase opens the file and calls the helper's
	 * onCreate the first time the file does not exist.
	 */
	private SqlManager() {
		// create database and get handle
		dbHelper = new DatabaseHelper(AppContext.getContext(), databaseName);
		mDB = dbHelper.getWritableDatabase();
	}

	/**
	 * Synchronized on the class so two threads calling at once cannot both build an instance and
	 * open the database twice.
	 */
	public synchronized static SqlManager getInstance() {
		if (instance == null) {
			instance = new SqlManager();
		}
		return instance;
	}

	/**
	 * Inserts each entry through its own call; the results are ignored and there is no
	 * transaction, so earlier entries stay stored if a later one fails.
	 */
	public synchronized void saveSiteInfoList(List<SiteInfo> list) {
		for (SiteInfo siteInfo : list) {
			saveSiteInfo(siteInfo);
		}
	}

	/**
	 * The SQL is built by joining the arguments as text, so where must be a complete SQL condition
	 * with any values already quoted. Returns the first row's value of the column, or "" when no
	 * row matches.
	 */
	public synchronized String selectSingleValue(String tableName, String selectedColumnName, String where) {
		String result = "";
		Cursor mCursor = mDB.rawQuery("select " + selectedColumnName + " from  " + tableName + "  where " + where, null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				result = mCursor.getString(mCursor.getColumnIndex(selectedColumnName));
			}
			mCursor.close();
		}
		return result;
	}

	// generic update, delete and insert

	public synchronized boolean executeUpdate(String tableName, ContentValues contentValues, String where) {
		// update returns the number of changed rows; a null where updates every row.
		int uCount = mDB.update(tableName, contentValues, where, null);
		// Both branches return true, so the result does not show whether a row matched; a zero
		// count is only logged at debug level.
		if (uCount > 0) {
			return true;
		} else {
			L.d("No rows affected by updating table " + tableName);
			return true;
		}
	}

	public synchronized boolean executeInsert(String tableName, ContentValues contentValues) {
		try {
			// insertOrThrow returns the new row id or throws SQLException; the exception is logged
			// and control falls through to the final log and false.
			long iCount = mDB.insertOrThrow(tableName, null, contentValues);
			if (iCount > 0) {
				return true;
			}
		} catch (SQLException se) {
			L.e(se);
		}
		L.e("Could not insert into table " + tableName);
		return false;
	}

	public synchronized boolean executeDelete(String tableName, String where, String[] args) {
		// A null where with null args removes every row, which deleteAllSiteInfo and
		// deleteAllSiteInfoNews rely on. Returns true even when nothing was deleted.
		int dCount = mDB.delete(tableName, where, args);
		if (dCount > 0) {
			return true;
		} else {
			L.d("No rows affected by deleting from table " + tableName);
			return true;
		}
	}

	/**
	 * Joins all site cities in ascending order into one readable list. For Berlin, Hamburg, Munich
	 * the loop first builds "Berlin, Hamburg, ", then on the last row cuts the trailing ", " and
	 * appends the R.string.and text and "Munich". One city gives just that name; no rows give "".
	 * Not synchronized, unlike the write methods.
	 */
	public String getFacilityLocationsText(Context context) {

		Cursor mCursor = mDB.query("siteinfo", new String[] { "city" }, null, null, null, null, "city asc", null);
		if (mCursor == null) {
			return "";
		}
		String retValue = "";
		if (mCursor.moveToFirst()) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				String city = mCursor.getString(mCursor.getColumnIndex("city"));
				if (mCursor.isLast()) {
					if (i > 0) {
						// Strips the ", " the previous row appended; skipped when the first row is
						// also the last (i == 0).
						retValue = retValue.substring(0, retValue.length() - 2);
						retValue += " " + context.getString(R.string.and) + " ";
					}
					retValue += city;
				} else {
					retValue += city;
					retValue += ", ";
				}
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return retValue;
	}

	/**
	 * insert returns -1 on failure instead of throwing, hence the check. Stored date text must use
	 * the "yyyy-MM-dd HH:mm:ss" form for the readers' text comparisons to order correctly.
	 */
	public synchronized boolean saveSiteInfoNews(SiteInfoNews siteInfoNews) {
		if (siteInfoNews == null) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put("imageurl", siteInfoNews.getImageUrl());
		cv.put("newstext", siteInfoNews.getText());
		cv.put("datefrom", siteInfoNews.getDateFrom());
		cv.put("dateto", siteInfoNews.getDateTo());
		cv.put("readingstate", siteInfoNews.getReadingState());

		long insertId = mDB.insert("siteinfonews", null, cv);
		return (insertId != -1);
	}

	public List<SiteInfoNews> getSiteInfoNews() {
		List<SiteInfoNews> resultList = new ArrayList<SiteInfoNews>();
		// Keeps rows whose period contains the current time. Both bounds are compared as text
		// against now formatted "yyyy-MM-dd HH:mm:ss", which sorts the same as time because every
		// field is zero-padded and the largest unit comes first. Results come out with the soonest
		// end date first.
		Cursor mCursor = mDB.query("siteinfonews", new String[] { "_id", "imageurl", "newstext", "datefrom", "dateto",
				"readingstate" }, "dateto >=  ? and datefrom <= ? ",
				new String[] { DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"),
						DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss") }, null, null,
						"dateto asc", null);

		if (mCursor == null) {
			return resultList;
		}

		if (mCursor.moveToFirst()) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
				String imageurl = mCursor.getString(mCursor.getColumnIndex("imageurl"));
				String newstext = mCursor.getString(mCursor.getColumnIndex("newstext"));
				String datefrom = mCursor.getString(mCursor.getColumnIndex("datefrom"));
				String dateto = mCursor.getString(mCursor.getColumnIndex("dateto"));
				int readingsstate = mCursor.getInt(mCursor.getColumnIndex("readingstate"));
				// The sixth constructor argument is passed as "" here.
				resultList.add(new SiteInfoNews(id, imageurl, newstext, datefrom, dateto, "", readingsstate));
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return resultList;
	}

	/**
	 * Counts unread news inside the same date window as getSiteInfoNews, so the count matches the
	 * unread entries of that list. Only _id is selected because just getCount is used.
	 */
	public int getNumberOfUnreadSiteInfoNews() {
		int numberOfUnreadSiteInfoNews = 0;

		// readingstate column: 0 = unread
		Cursor mCursor = mDB.query("siteinfonews", new String[] { "_id" },
				"readingstate = ? and dateto >= ? and datefrom <= ?",
				new String[] { "0", DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"),
						DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss") }, null, null, null,
						null);

		if (mCursor != null) {
			numberOfUnreadSiteInfoNews = mCursor.getCount();
			mCursor.close();
		}

		return numberOfUnreadSiteInfoNews;
	}

	public synchronized void deletePastSiteInfoNews() {

		// getSiteInfoNews returns only news that has not ended yet, so the ended rows are deleted by
		// their "yyyy-MM-dd HH:mm:ss" end date, compared as text like there.
		executeDelete("siteinfonews", "dateto <= ?",
				new String[] { DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss") });
	}

	public synchronized void deleteAllSiteInfoNews() {
		executeDelete("siteinfonews", null, null);
	}

	/**
	 * Inserts the siteinfo row first and uses its returned row id as siteinfoid for the children;
	 * that id equals _id because _id is the INTEGER PRIMARY KEY. Nothing runs in a transaction and
	 * the child results are not checked, so true means only that the parent row was stored.
	 */
	public synchronized boolean saveSiteInfo(SiteInfo siteInfo) {
		// Check if input data is valid
		if (siteInfo == null) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put("guid", siteInfo.getId());
		cv.put("name1", siteInfo.getName1());
		cv.put("name2", siteInfo.getName2());
		cv.put("street", siteInfo.getStreet());
		cv.put("zip", siteInfo.getZipCode());
		cv.put("city", siteInfo.getCity());
		cv.put("email", siteInfo.getEmail());
		cv.put("phone", siteInfo.getPhone());
		cv.put("mobile", siteInfo.getMobile());
		cv.put("taxno", siteInfo.getTaxNo());
		cv.put("homepage", siteInfo.getHomepage());
		cv.put("description", siteInfo.getDescription());
		cv.put("aboutus", siteInfo.getAboutUs());
		cv.put("latitude", siteInfo.getLatitude());
		cv.put("longitude", siteInfo.getLongitude());

		long siteInfoId = mDB.insert("siteinfo", null, cv);
		if (siteInfoId != -1) {
			if (siteInfo.getArticleList() != null) {
				// Insert Article info
				List<SiteArticleInfo> articleInfoList = siteInfo.getArticleList();
				for (SiteArticleInfo articleInfo : articleInfoList) {
					// Skips articles with an empty name or price; both getters must return
					// non-null, since equals is called on them.
					if (articleInfo.getArticle().equals("") || articleInfo.getSalesPrice().equals("")) {
						continue;
					}

					saveSiteArticleInfo(siteInfoId, articleInfo);
				}
			}
			if (siteInfo.getImageList() != null) {
				// Insert image info
				List<SiteImageInfo> imageInfoList = siteInfo.getImageList();
				for (SiteImageInfo imageInfo : imageInfoList) {
					// Same filter for images: an entry with an empty image or islogo value is not
					// stored.
					if (imageInfo.getImage().equals("") || imageInfo.getIsLogo().equals("")) {
						continue;
					}

					saveSiteImageInfo(siteInfoId, imageInfo);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * siteInfoId links the row to its parent; it is not checked against siteinfo, as the schema
	 * declares no foreign key.
	 */
	public synchronized boolean saveSiteArticleInfo(long siteInfoId, SiteArticleInfo siteArticleInfo) {
		// Check if input data is valid
		if (siteArticleInfo == null) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put("siteinfoid", siteInfoId);
		cv.put("article", siteArticleInfo.getArticle());
		cv.put("salesprice", siteArticleInfo.getSalesPrice());
		cv.put("orderno", siteArticleInfo.getOrderNo());

		long insertId = mDB.insert("siteinfoarticle", null, cv);
		return (insertId != -1);
	}

	public synchronized boolean saveSiteImageInfo(long siteInfoId, SiteImageInfo siteImageInfo) {
		// Check if input data is valid
		if (siteImageInfo == null) {
			return false;
		}

		ContentValues cv = new ContentValues();
		cv.put("siteinfoid", siteInfoId);
		cv.put("image", siteImageInfo.getImage());
		cv.put("islogo", siteImageInfo.getIsLogo());

		long insertId = mDB.insert("siteinfoimage", null, cv);
		return (insertId != -1);
	}

	/**
	 * Clears the child tables first, then the parent rows, so a following saveSiteInfo run refills
	 * all three from scratch.
	 */
	public synchronized void deleteAllSiteInfo() {
		executeDelete("siteinfoimage", null, null);
		executeDelete("siteinfoarticle", null, null);
		executeDelete("siteinfo", null, null);
	}

	/**
	 * Reads every site with no ORDER BY, so the order follows SQLite's scan. For each row it runs
	 * two more queries for images and articles, so the cost grows with the number of sites. The
	 * database _id serves only to find the children and is not put into the SiteInfo.
	 */
	public List<SiteInfo> getSiteInfos() {

		List<SiteInfo> resultList = new ArrayList<SiteInfo>();

		Cursor mCursor = mDB.query("siteinfo", new String[] { "_id", "guid", "name1", "name2", "street", "zip", "city",
				"email", "phone", "mobile", "taxno", "homepage", "description", "aboutus", "latitude", "longitude" },
				null, null, null, null, null, null);

		if (mCursor == null) {
			return resultList;
		}

		if (mCursor.moveToFirst()) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				int siteInfoId = mCursor.getInt(mCursor.getColumnIndex("_id"));
				String guid = mCursor.getString(mCursor.getColumnIndex("guid"));
				String name1 = mCursor.getString(mCursor.getColumnIndex("name1"));
				String name2 = mCursor.getString(mCursor.getColumnIndex("name2"));
				String street = mCursor.getString(mCursor.getColumnIndex("street"));
				String zipCode = mCursor.getString(mCursor.getColumnIndex("zip"));
				String city = mCursor.getString(mCursor.getColumnIndex("city"));
				String email = mCursor.getString(mCursor.getColumnIndex("email"));
				String phone = mCursor.getString(mCursor.getColumnIndex("phone"));
				String mobile = mCursor.getString(mCursor.getColumnIndex("mobile"));
				String taxNo = mCursor.getString(mCursor.getColumnIndex("taxno"));
				String homepage = mCursor.getString(mCursor.getColumnIndex("homepage"));
				String description = mCursor.getString(mCursor.getColumnIndex("description"));
				String aboutUs = mCursor.getString(mCursor.getColumnIndex("aboutus"));
				String latitude = mCursor.getString(mCursor.getColumnIndex("latitude"));
				String longitude = mCursor.getString(mCursor.getColumnIndex("longitude"));

				// Get site images connected with current siteInfoId
				List<SiteImageInfo> imageInfoList = getSiteImageInfoList(siteInfoId);
				// Get site articles connected with current siteInfoId
				List<SiteArticleInfo> articleInfoList = getSiteArticleInfoList(siteInfoId);

				// The argument order differs from the column order: articles and images come
				// before latitude and longitude, and the last argument is "".
				resultList.add(new SiteInfo(guid, name1, name2, street, zipCode, city, email, phone, mobile, taxNo,
						homepage, description, aboutUs, articleInfoList, imageInfoList, latitude, longitude, ""));
				mCursor.moveToNext();
			}
		}
		mCursor.close();

		return resultList;
	}

	private List<SiteImageInfo> getSiteImageInfoList(int siteInfoId) {

		List<SiteImageInfo> resultList = new ArrayList<SiteImageInfo>();

		// islogo is TEXT, so sorting it descending puts images with the larger flag text first.
		Cursor mCursor = mDB.query("siteinfoimage", new String[] { "image", "islogo" }, "siteinfoid = ?",
				new String[] { String.valueOf(siteInfoId) }, null, null, "islogo desc", null);

		if (mCursor == null) {
			return resultList;
		}

		if (mCursor.moveToFirst()) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				String image = mCursor.getString(mCursor.getColumnIndex("image"));
				String islogo = mCursor.getString(mCursor.getColumnIndex("islogo"));

				resultList.add(new SiteImageInfo(image, islogo));
				mCursor.moveToNext();
			}
		}
		mCursor.close();

		return resultList;
	}

	private List<SiteArticleInfo> getSiteArticleInfoList(int siteInfoId) {

		List<SiteArticleInfo> resultList = new ArrayList<SiteArticleInfo>();

		// Fetched alphabetically and then re-sorted by order below; Collections.sort is stable, so
		// articles with equal order values stay alphabetical.
		Cursor mCursor = mDB.query("siteinfoarticle", new String[] { "article", "salesprice", "orderno" },
				"siteinfoid = ?", new String[] { String.valueOf(siteInfoId) }, null, null, "article asc", null);

		if (mCursor == null) {
			return resultList;
		}

		if (mCursor.moveToFirst()) {
			for (int i = 0; i < mCursor.getCount(); i++) {
				String articleName = mCursor.getString(mCursor.getColumnIndex("article"));
				String articlePrice = mCursor.getString(mCursor.getColumnIndex("salesprice"));
				String orderno = mCursor.getString(mCursor.getColumnIndex("orderno"));

				resultList.add(new SiteArticleInfo(articleName, articlePrice, orderno));
				mCursor.moveToNext();
			}

		}
		mCursor.close();

		Collections.sort(resultList, new SiteArticleInfoComparator());

		return resultList;
	}

	private class SiteArticleInfoComparator implements Comparator<SiteArticleInfo> {

		@Override
		public int compare(SiteArticleInfo first, SiteArticleInfo second) {
			// Compares the order values of both articles as Integer objects, giving ascending
			// order.
			return Integer.valueOf(first.getOrder()).compareTo(Integer.valueOf(second.getOrder()));
		}
	}

	/**
	 * SQLiteOpenHelper subclass that creates the schema; being static, it holds no reference to a
	 * SqlManager instance.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context aContext, String aDBName) {
			super(aContext, aDBName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each CREATE TABLE has its own try, so a failure on one table is logged and the
			// remaining tables are still created.
			try {
				db.execSQL("CREATE TABLE siteinfonews (_id INTEGER PRIMARY KEY AUTOINCREMENT, imageurl TEXT, newstext TEXT, datefrom TEXT, dateto TEXT, readingstate INT)");
			} catch (SQLException es) {
				L.e(es);
			}
			try {
				db.execSQL("CREATE TABLE siteinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, name1 TEXT, name2 TEXT, street TEXT,"
						+ "zip TEXT, city TEXT, email TEXT, phone TEXT,"
						+ "mobile TEXT, taxno TEXT, homepage TEXT, description TEXT,"
						+ "aboutus TEXT, latitude TEXT, longitude TEXT)");
			} catch (SQLException es) {
				L.e(es);
			}
			try {
				db.execSQL("CREATE TABLE siteinfoarticle (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteinfoid INTEGER, article TEXT, salesprice TEXT, orderno TEXT)");
			} catch (SQLException es) {
				L.e(es);
			}
			try {
				db.execSQL("CREATE TABLE siteinfoimage (_id INTEGER PRIMARY KEY AUTOINCREMENT, siteinfoid INTEGER, image TEXT, islogo TEXT)");
			} catch (SQLException es) {
				L.e(es);
			}
		}

		/**
		 * Empty, so after a DATABASE_VERSION increase an existing file keeps its old schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// nothing to do here
		}
	}
}
