/*
 * Keeps the app's local SQLite copy of ads, categories, ad features, media, contact details,
 * brands, preset features and download timestamps, and turns rows into model objects and back. One
 * shared instance holds a single connection, which openRaw() opens and closeRaw() closes. The
 * open() and close() calls inside each method have empty bodies, so every query runs on whatever
 * connection openRaw() left in place. Reading an ad fills an AdItem from its ads or localads row,
 * then loads its media, feature and contact rows by adid. Writing an ad replaces that row and
 * rewrites the child rows by deleting them and inserting them again. Exceptions are caught and
 * printed, and each method returns whatever it had built so far.
 */
package com.gardelor.buysellxch.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertPhoto;
import com.gardelor.buysellxch.models.Brand;
import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.models.PresetFeature;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Each public read and write goes through the one SQLiteDatabase in db, so openRaw() must run
 * before any of them and closeRaw() only after the last.
 */
public class DB {

	/**
	 * The file name is joined under filesDir/databases by openRaw(), not under the platform's
	 * default database directory.
	 */
	public static final String DATABASE_NAME = "mrudeals_v1.sqlite";
	public static final int DATABASE_VERSION = 100;

	/**
	 * Lazily created singleton, so every caller of getInstance shares one connection and one
	 * isOpen flag.
	 */
	private static DB database = null;
	/**
	 * Stays null until the first openRaw(); closeRaw() dereferences it, so it must not run first.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Tracks whether this class thinks the connection is open, apart from db.isOpen(); openRaw()
	 * and closeRaw() use the two together to decide what to do.
	 */
	public boolean isOpen = false;

	
	/**
	 * The context is stored only on the first call and later arguments are ignored; it must be the
	 * app's Application object, because openRaw() and closeRaw() cast it to Application.
	 */
	public static DB getInstance(Context c){
		if(database == null){
			database = new DB(c);
		}
		return database;
	}

	/**
	 * Used for getFilesDir() when building the database path and, after a cast to Application, for
	 * the in-progress flag.
	 */
	private final Context context;

	private DB(Context ctx) {

		this.context = ctx;

	}

	/**
	 * Opens the database file, or reuses the existing connection, and returns this so calls can be
	 * chained.
	 */
	public DB openRaw() throws SQLException {
		// With no connection yet the file is opened read-write without a create flag, so
		// SQLiteDatabase.openDatabase throws if the file is missing.
		if (db == null) {

			File dbFile = new File(context.getFilesDir().getPath(),
					"databases");
			db = SQLiteDatabase.openDatabase(new File(dbFile, DATABASE_NAME)
					.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			isOpen = true;

		} else {
			// The branches are checked in order: a connection in use by a running operation is
			// kept as it is; an open connection only has its flag brought back in line; a closed
			// one is reopened.
			if (((Application) context).isDBInProgress() && db.isOpen()) {
				// in use by a running operation, leave it as it is
			} else if (db.isOpen() && isOpen) {
				// already open, nothing to do
			} else if (db.isOpen() && !isOpen) {
				// The connection is still open but was marked closed, so only the flag needs
				// correcting.
				isOpen = true;
			} else if (!db.isOpen() && isOpen) {

				// Marked open but actually closed, so a fresh connection replaces the dead one.
				File dbFile = new File(context.getFilesDir().getPath(),
						"databases");
				db = SQLiteDatabase.openDatabase(new File(dbFile, DATABASE_NAME)
						.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				isOpen = true;
			} else {

				// Closed and marked closed, so the file is reopened.
				File dbFile = new File(context.getFilesDir().getPath(),
						"databases");
				db = SQLiteDatabase.openDatabase(new File(dbFile, DATABASE_NAME)
						.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				isOpen = true;
			}
		}
		return this;
	}

	/**
	 * Closes the shared connection unless the Application reports a database operation in
	 * progress; in that case the call does nothing and the connection stays open.
	 */
	public void closeRaw() {
		// While the in-progress flag is set, neither db nor isOpen is touched, so the connection
		// outlives this call.
		if (!((Application) context).isDBInProgress()) {
			// When the connection is already closed, only a stale true flag is corrected, and that
			// case is logged.
			if(db.isOpen()) {
				isOpen = false;
				db.close();
			} else
			if(isOpen) {
				Log.e("SVS", "DB was closed but boolean was true");
				isOpen = false;
			}
		}
	}

	// The connection is managed by openRaw() and closeRaw().
	public void open() {
	}

	/**
	 * Empty like open(); no method in the class releases the connection through it.
	 */
	public void close() {
	}

	/**
	 * Formats milliseconds in the default locale and time zone as year-month-day
	 * hour:minute:second, dropping the milliseconds, in the same pattern that
	 * getLastDownloadedTimestamp parses.
	 */
	private String getFormattedDate(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(new Date(timestamp));
	}

	/***
	 * This method saves the timestamp to the database
	 * 
	 * @param category
	 * @param timestamp
	 * @param downloadedSize
	 */
	public void setLastDownloadedTimestamp(int category, Date timestamp,
			String url, long downloadedSize) {

		// Upserts one tbl_timestamps row keyed by the category and url pair: it looks up the row's
		// id and updates that row, or inserts a new one when no row matches.
		open();

		long timestart = System.currentTimeMillis();
		try {

			String select = "SELECT * FROM tbl_timestamps where category=? AND url=?";

			Cursor c = db.rawQuery(select,
					new String[] { String.valueOf(category), url });
			// When several rows share this category and url, only the first one returned is
			// updated.
			if (c.getCount() > 0) {

				c.moveToFirst();
				String id = String.valueOf(c.getLong(c.getColumnIndex("id")));
				c.close();

				ContentValues v = new ContentValues();

				v.put("category", category);
				v.put("lastfetched", getFormattedDate(timestamp.getTime()));
				v.put("size", downloadedSize);
				v.put("url", url);

				db.update("tbl_timestamps", v, "id=?",
						new String[] { id });

			} else {
				c.close();

				ContentValues v = new ContentValues();

				v.put("category", category);
				v.put("lastfetched", getFormattedDate(timestamp.getTime()));
				v.put("size", downloadedSize);
				v.put("url", url);

				db.insert("tbl_timestamps", null, v);
			}

			// Any exception from the query, update or insert is printed and swallowed, so the
			// caller cannot tell whether the timestamp was stored.
			Log.i("SVS", "Timestamp was " + getFormattedDate(timestamp.getTime()));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		long timeend = System.currentTimeMillis();
		long diff = timeend - timestart;

		Log.i("SVS", "It took " + diff + " ms to save 1 invoice");

		close();
	}

	/**
	 * This method gets the last downloaded timestamp from the database
	 * 
	 * @param category
	 * @return
	 */
	public Date getLastDownloadedTimestamp(int category, String url) {

		// Returns null when no row matches the category and url, or when the stored text does not
		// parse.
		open();

		Date date = null;

		try {

			String select = "SELECT * FROM tbl_timestamps where category=? AND url=?";

			Cursor c = db.rawQuery(select,
					new String[] { String.valueOf(category), url });
			if (c.getCount() > 0) {

				c.moveToFirst();
				// Parses with the same pattern getFormattedDate writes, so a stored value reads
				// back truncated to whole seconds.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				try {
					date = sdf.parse(c.getString(c
							.getColumnIndex("lastfetched")));

					Log.i("SVS", "LastFetched was "
							+ c.getString(c.getColumnIndex("lastfetched")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return date;
	}

	/**
	 * Returns the largest lastupdated value in the named table; the table name is joined into the
	 * SQL text, so it must be a real table name.
	 */
	public String getLastUpdated(String tableName) {

		String lastupdated = "";

		try {

			// MAX over text compares strings; for values in the getFormattedDate pattern, text
			// order matches time order.
			String select = "SELECT MAX(lastupdated) as lastupdated FROM "
					+ tableName;

			Cursor c = db.rawQuery(select, null);
			// An aggregate query yields one row even on an empty table, where MAX is NULL and
			// getString returns null; the initial empty string is returned only when the query
			// throws.
			if (c.getCount() > 0) {

				c.moveToFirst();

				lastupdated = c.getString(c.getColumnIndex("lastupdated"));

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lastupdated;
	}

	/**
	 * Top-level entry; the false flag tells the recursive overload that it is the outermost call.
	 */
	public void saveCategoryItems(ArrayList<CategoryItem> categoryItems) {
		saveCategoryItems(categoryItems, false);
	}

	/**
	 * The isOpen parameter shadows the field of the same name, so within this method it means
	 * "called from the recursion" and not the connection state.
	 */
	public void saveCategoryItems(ArrayList<CategoryItem> categoryItems,
			boolean isOpen) {

		if (!isOpen) {
			open();
		}

		try {
			for (CategoryItem item : categoryItems) {

				ContentValues v = new ContentValues();

				v.put("categoryid", item.getId());
				v.put("parentid", item.getParentid());
				v.put("title", item.getTitle());
				// The boolean is stored as 1 or 0, which getCategoryItems reads back with a
				// greater-than-zero test.
				v.put("endnode", item.isEndNode());
				v.put("lastupdated", getFormattedDate(item.getLastupdated()
						.getTime()));

				// db.replace is INSERT OR REPLACE, so a row that clashes on the table's unique key
				// is removed and the new one written; parents are written before their children.
				long rowID = db.replace("categories", null, v);

				Log.i("SVS", "Last saved RowID: " + rowID);

				// Depth-first recursion passes true so nested levels skip open() and close().
				// Because the try wraps the whole loop, an exception on one item stops every item
				// after it at that level.
				if (item.getCategoryItems() != null
						&& item.getCategoryItems().size() > 0) {
					saveCategoryItems(item.getCategoryItems(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}
	}

	/**
	 * Reads only the direct children of the given parent id, sorted by title.
	 */
	public ArrayList<CategoryItem> getCategoryItems(String parentcategoryid) {
		return getCategoryItems(false, parentcategoryid);
	}

	// TODO add ability to read nested data
	public ArrayList<CategoryItem> getCategoryItems(boolean isOpen,
			String parentid) {

		if (!isOpen) {
			open();
		}

		ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();

		try {

			String select = "SELECT * FROM categories WHERE parentid=? order by title asc";

			Cursor c = db.rawQuery(select, new String[] { parentid });

			if (c.getCount() > 0) {
				// The cursor starts before the first row, so moveToNext visits every row,
				// including the first.
				while (c.moveToNext()) {

					CategoryItem item = new CategoryItem();

					item.setId(c.getInt(c.getColumnIndex("categoryid")));
					item.setParentid(c.getInt(c.getColumnIndex("parentid")));
					item.setTitle(c.getString(c.getColumnIndex("title")));
					item.setEndNode(c.getInt(c.getColumnIndex("endnode")) > 0);
					item.setLastupdated(c.getString(c
							.getColumnIndex("lastupdated")));

					items.add(item);
				}
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}

		Log.i("SVS", "TopTipSectionItems count " + items.size());

		return items;
	}

	/**
	 * Loads an ad's feature rows into a TreeSet, whose order and duplicate test come from
	 * AdFeature's natural ordering.
	 */
	private SortedSet<AdFeature> retrieveAdFeatures(String adid, boolean isOpen) {

		if (!isOpen) {
			open();
		}

		SortedSet<AdFeature> items = new TreeSet<AdFeature>();

		try {

			String select = "SELECT * FROM adfeatures WHERE adid=?";

			Cursor c = db.rawQuery(select, new String[] { adid });
			if (c.getCount() > 0) {

				while (c.moveToNext()) {

					AdFeature item = new AdFeature();

					// Numbers are read as text and parsed, so a NULL or non-numeric value throws;
					// the catch then returns the features read so far.
					item.setOrder(Integer.parseInt(c.getString(c
							.getColumnIndex("featureorder"))));
					item.setFeatureid(Integer.parseInt(c.getString(c
							.getColumnIndex("featureid"))));
					item.setKey(c.getString(c.getColumnIndex("featurekey")));
					item.setValue(c.getString(c.getColumnIndex("featureval")));

					items.add(item);
				}

			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}

		return items;
	}

	/**
	 * Loads an ad's media rows in query order; as with features, a NULL or non-numeric id or size
	 * ends reading, and the items read so far are returned.
	 */
	private ArrayList<MediaItem> retrieveAdMediaItem(String adid,
			boolean isOpen) {

		if (!isOpen) {
			open();
		}

		ArrayList<MediaItem> items = new ArrayList<MediaItem>();

		try {

			String select = "SELECT * FROM admedia WHERE adid=?";

			Cursor c = db.rawQuery(select, new String[] { adid });
			if (c.getCount() > 0) {

				while (c.moveToNext()) {

					MediaItem item = new MediaItem();

					item.setMediaID(Integer.parseInt(c.getString(c
							.getColumnIndex("mediaid"))));
					item.setWidth(Integer.parseInt(c.getString(c
							.getColumnIndex("width"))));
					item.setHeight(Integer.parseInt(c.getString(c
							.getColumnIndex("height"))));
					item.setMediaType(c.getString(c.getColumnIndex("mime")));
					item.setMediaUrl(c.getString(c.getColumnIndex("mediaurl")));
					item.setDescription(c.getString(c
							.getColumnIndex("description")));

					items.add(item);
				}

			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}

		return items;
	}

	/**
	 * Rebuilds a ContactInfo from key/value rows. The result is never null: with no rows, every
	 * field is simply left unset.
	 */
	private ContactInfo retrieveContactInfo(String adid, boolean isOpen) {

		if (!isOpen) {
			open();
		}

		ContactInfo contactInfo = new ContactInfo();

		try {

			String select = "SELECT * FROM contactinfo WHERE adid=?";

			Cursor c = db.rawQuery(select, new String[] { adid });
			if (c.getCount() > 0) {

				while (c.moveToNext()) {

					String key = c.getString(c.getColumnIndex("contactkey"));
					String val = c.getString(c.getColumnIndex("contactval"));

					// Keys are matched ignoring case; unknown keys are skipped, and a later row
					// with the same key overwrites an earlier one.
					if (key.equalsIgnoreCase("phone")) {
						contactInfo.setPhone(val);
					} else if (key.equalsIgnoreCase("mobile")) {
						contactInfo.setMobile(val);
					} else if (key.equalsIgnoreCase("sms")) {
						contactInfo.setSms(val);
					} else if (key.equalsIgnoreCase("skype")) {
						contactInfo.setSkype(val);
					} else if (key.equalsIgnoreCase("email")) {
						contactInfo.setEmail(val);
					} else if (key.equalsIgnoreCase("web")) {
						contactInfo.setWeb(val);
					}
				}

			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}

		return contactInfo;
	}

	/**
	 * Returns null when no ads row has this id; otherwise the ad with its media, features and
	 * contact info attached.
	 */
	public AdItem getAdItem(String adid) {
		open();
		AdItem item = new AdItem();

		try {
			String select = "SELECT * FROM ads WHERE adid=? ";

			Cursor c = db.rawQuery(select, new String[] { adid });

			// This early return is the only null result; after an exception, the partly filled
			// item is returned.
			if (c.getCount() == 0) {
				Log.e("SVS", "Count is zero");

				c.close();

				return null;
			}

			c.moveToFirst();
			// Child rows are looked up by the id parsed back from the row, not by the adid
			// argument directly.
			item = fillAdItem(item, c);

			ArrayList<MediaItem> mediaItems = retrieveAdMediaItem(
					String.valueOf(item.getId()), true);

			item.setMediaItems(mediaItems);

			SortedSet<AdFeature> features = retrieveAdFeatures(
					String.valueOf(item.getId()), true);

			item.setFeatures(features);

			ContactInfo contactInfo = retrieveContactInfo(
					String.valueOf(item.getId()), true);

			item.setContactInfo(contactInfo);

			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return item;
	}

	/**
	 * Same as getAdItem but reads localads and loads no media; local photos are stored separately
	 * through saveLocalMediaItems.
	 */
	public AdItem getLocalAd(String adid) {
		open();
		AdItem item = new AdItem();

		try {
			String select = "SELECT * FROM localads WHERE adid=? ";

			Cursor c = db.rawQuery(select, new String[] { adid });

			if (c.getCount() == 0) {
				Log.e("SVS", "Count is zero");

				c.close();

				return null;
			}

			c.moveToFirst();
			item = fillAdItem(item, c);

			// Features and contact rows are keyed by adid alone, so ads and localads rows with the
			// same id read the same child rows.
			SortedSet<AdFeature> features = retrieveAdFeatures(
					String.valueOf(item.getId()), true);

			item.setFeatures(features);

			ContactInfo contactInfo = retrieveContactInfo(
					String.valueOf(item.getId()), true);

			item.setContactInfo(contactInfo);

			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return item;
	}

	/**
	 * Returns one page of a category's ads, newest first, each with its child rows loaded by three
	 * further queries.
	 */
	public ArrayList<AdItem> getAdItems(int startIndex, int endIndex,
			String categoryid) {

		open();

		ArrayList<AdItem> items = new ArrayList<AdItem>();

		try {

			String select = "SELECT * FROM ads WHERE categoryid=? order by datecreated desc LIMIT ?,?";

			// SQLite's LIMIT a,b skips a rows and returns at most b, so endIndex acts as a row
			// count; for example, 20 and 10 give rows 21 to 30.
			Cursor c = db.rawQuery(select, new String[] { categoryid,
					String.valueOf(startIndex), String.valueOf(endIndex) });
			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					AdItem item = new AdItem();
					item = fillAdItem(item, c);

					ArrayList<MediaItem> mediaItems = retrieveAdMediaItem(
							String.valueOf(item.getId()), true);

					item.setMediaItems(mediaItems);

					SortedSet<AdFeature> features = retrieveAdFeatures(
							String.valueOf(item.getId()), true);

					item.setFeatures(features);

					ContactInfo contactInfo = retrieveContactInfo(
							String.valueOf(item.getId()), true);

					item.setContactInfo(contactInfo);

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Same paging as the category overload, across all ads.
	 */
	public ArrayList<AdItem> getAdItems(int startIndex, int endIndex) {

		open();

		ArrayList<AdItem> items = new ArrayList<>();

		try {

			String select = "SELECT * FROM ads order by datecreated desc LIMIT ?,?";

			Cursor c = db.rawQuery(
					select,
					new String[] { String.valueOf(startIndex),
							String.valueOf(endIndex) });

			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					AdItem item = new AdItem();
					item = fillAdItem(item, c);

					ArrayList<MediaItem> mediaItems = retrieveAdMediaItem(
							String.valueOf(item.getId()), true);

					item.setMediaItems(mediaItems);

					SortedSet<AdFeature> features = retrieveAdFeatures(
							String.valueOf(item.getId()), true);
					item.setFeatures(features);

					ContactInfo contactInfo = retrieveContactInfo(
							String.valueOf(item.getId()), true);
					item.setContactInfo(contactInfo);

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Removes only the ads row, leaving its admedia, adfeatures and contactinfo rows in place. It
	 * does not call open(), so it needs a live connection from openRaw().
	 */
	public boolean deleteAdItem(long adid) {

		// delete returns the number of rows removed; true means at least one row matched.
		int result = db.delete("ads", "adid=?",
				new String[] { String.valueOf(adid) });

		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pages through localads, newest first, with features and contact info but no media.
	 */
	public ArrayList<AdItem> getLocalAdItems(int startIndex, int endIndex) {

		open();

		ArrayList<AdItem> items = new ArrayList<>();

		try {

			String select = "SELECT * FROM localads order by datecreated desc LIMIT ?,?";

			Cursor c = db.rawQuery(
					select,
					new String[] { String.valueOf(startIndex),
							String.valueOf(endIndex) });

			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					AdItem item = new AdItem();
					item = fillAdItem(item, c);

					SortedSet<AdFeature> features = retrieveAdFeatures(
							String.valueOf(item.getId()), true);
					item.setFeatures(features);

					ContactInfo contactInfo = retrieveContactInfo(
							String.valueOf(item.getId()), true);
					item.setContactInfo(contactInfo);

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Starred flags are written as 1 by the boolean puts, so binding "1" picks out starred ads.
	 */
	public ArrayList<AdItem> getStarredAdItems(int startIndex, int endIndex) {

		open();

		ArrayList<AdItem> items = new ArrayList<>();

		try {

			String select = "SELECT * FROM ads WHERE starred=? order by datecreated desc LIMIT ?,?";

			Cursor c = db.rawQuery(
					select,
					new String[] { "1", String.valueOf(startIndex),
							String.valueOf(endIndex) });

			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					AdItem item = new AdItem();
					item = fillAdItem(item, c);

					ArrayList<MediaItem> mediaItems = retrieveAdMediaItem(
							String.valueOf(item.getId()), true);

					item.setMediaItems(mediaItems);

					SortedSet<AdFeature> features = retrieveAdFeatures(
							String.valueOf(item.getId()), true);
					item.setFeatures(features);

					ContactInfo contactInfo = retrieveContactInfo(
							String.valueOf(item.getId()), true);
					item.setContactInfo(contactInfo);

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Same paging, limited to ads whose onmenu flag is set.
	 */
	public ArrayList<AdItem> getFeaturedMenuAds(int startIndex, int endIndex) {

		open();

		ArrayList<AdItem> items = new ArrayList<>();

		try {

			String select = "SELECT * FROM ads where onmenu=?order by datecreated desc LIMIT ?,?";

			Cursor c = db.rawQuery(
					select,
					new String[] { "1", String.valueOf(startIndex),
							String.valueOf(endIndex) });

			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					AdItem item = new AdItem();
					item = fillAdItem(item, c);

					ArrayList<MediaItem> mediaItems = retrieveAdMediaItem(
							String.valueOf(item.getId()), true);
					item.setMediaItems(mediaItems);

					SortedSet<AdFeature> features = retrieveAdFeatures(
							String.valueOf(item.getId()), true);
					item.setFeatures(features);

					ContactInfo contactInfo = retrieveContactInfo(
							String.valueOf(item.getId()), true);
					item.setContactInfo(contactInfo);

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Copies the cursor's current row into item; the caller must have already moved the cursor
	 * onto a row.
	 */
	private AdItem fillAdItem(AdItem item, Cursor c) {
		// Integer columns are read as strings and parsed, so a NULL value throws
		// NumberFormatException into the caller's catch.
		item.setId(Integer.parseInt(c.getString(c.getColumnIndex("adid"))));
		item.setCategoryid(Integer.parseInt(c.getString(c
				.getColumnIndex("categoryid"))));
		item.setTitle(c.getString(c.getColumnIndex("title")));
		item.setDescription(c.getString(c.getColumnIndex("description")));
		item.setLocation(c.getString(c.getColumnIndex("location")));
		item.setDatePublished(c.getString(c.getColumnIndex("datecreated")));
		item.setEndDate(c.getString(c.getColumnIndex("dateend")));
		// Flags are true for any value above zero, so 1 and 2 both read as true.
		item.setFeatured(Integer.parseInt(c.getString(c
				.getColumnIndex("featured"))) > 0);
		item.setVisibleOnMenu(Integer.parseInt(c.getString(c
				.getColumnIndex("onmenu"))) > 0);
		item.setUrgent(Integer
				.parseInt(c.getString(c.getColumnIndex("urgent"))) > 0);

		item.setStarred(Integer.parseInt(c
				.getString(c.getColumnIndex("starred"))) > 0);
		item.setPublisher(c.getString(c.getColumnIndex("publisher")));
		item.setStatus(Integer.parseInt(c.getString(c.getColumnIndex("status"))));

		// The price is formatted with a decimal point in every locale, so 12.5 becomes "12.50",
		// which reads back as a number when updateAdItem() writes it into the price column.
		double p = c.getDouble(c.getColumnIndex("price"));
		item.setDisplayPrice(String.format(Locale.US, "%.2f", p));

		item.setLastupdated(c.getString(c.getColumnIndex("lastupdated")));

		return item;
	}

	/**
	 * Overwrites an existing ads row in place and never inserts; an id with no row changes
	 * nothing.
	 */
	public void updateAdItem(AdItem aditem) {
		open();
		try {
			ContentValues v = new ContentValues();

			v.put("adid", aditem.getId());
			v.put("categoryid", aditem.getCategoryid());
			v.put("title", aditem.getTitle());
			v.put("description", aditem.getDescription());
			v.put("location", aditem.getLocation());
			v.put("datecreated", aditem.getDatePublished());
			v.put("dateend", aditem.getEndDate());

			v.put("featured", aditem.isFeatured());
			v.put("urgent", aditem.isUrgent());
			v.put("onmenu", aditem.isVisibleOnMenu());

			v.put("status", aditem.getStatus());

			v.put("price", aditem.getDisplayPrice());
			v.put("lastupdated", aditem.getLastupdated());
			v.put("starred", aditem.isStarred());
			v.put("publisher", aditem.getPublisher());

			// update returns the number of rows changed, not a row id; zero means no ad with this
			// id exists.
			long rowID = db.update("ads", v, "adid=?",
					new String[] { String.valueOf(aditem.getId()) });

			Log.i("SVS", "table ads Last saved RowID: " + rowID);

			// Children are rewritten only when the ad row existed, so an unknown id leaves the
			// child tables untouched.
			if (rowID > 0) {
				saveAdMediaItems(String.valueOf(aditem.getId()),
						aditem.getMediaItems(), true);

				saveAdFeatures(String.valueOf(aditem.getId()),
						aditem.getFeatures(), true);

				saveContactInfo(String.valueOf(aditem.getId()),
						aditem.getContactInfo(), true);
			}

		} catch (Exception e) {
			Log.i("SVS", "unable to update aditem " + aditem.getTitle());
			e.printStackTrace();
		}
		close();
	}

	/**
	 * Updates a localads row, but it writes features and contact info even when no row matched,
	 * since the update count is not checked.
	 */
	public void updateLocalAdItems(AdItem aditem) {
		open();
		try {
			ContentValues v = new ContentValues();

			v.put("adid", aditem.getId());
			v.put("categoryid", aditem.getCategoryid());
			v.put("title", aditem.getTitle());
			v.put("description", aditem.getDescription());
			v.put("location", aditem.getLocation());
			v.put("datecreated", aditem.getDatePublished());
			v.put("dateend", aditem.getEndDate());

			v.put("featured", aditem.isFeatured());
			v.put("urgent", aditem.isUrgent());
			v.put("onmenu", aditem.isVisibleOnMenu());

			v.put("status", aditem.getStatus());

			v.put("price", aditem.getDisplayPrice());
			v.put("lastupdated", aditem.getLastupdated());
			v.put("starred", aditem.isStarred());
			v.put("publisher", aditem.getPublisher());

			// Booleans go in as 1 or 0 and price as the display string, for example "12.50".
			long rowID = db.update("localads", v, "adid=?",
					new String[] { String.valueOf(aditem.getId()) });

			Log.i("SVS", "table ads Last saved RowID: " + rowID);

			saveAdFeatures(String.valueOf(aditem.getId()),
					aditem.getFeatures(), true);

			saveContactInfo(String.valueOf(aditem.getId()),
					aditem.getContactInfo(), true);

		} catch (Exception e) {
			Log.i("SVS", "unable to update aditem " + aditem.getTitle());
			e.printStackTrace();
		}
		close();
	}

	/**
	 * Upserts each ad and rewrites its children, all on the one connection. The getAdItem lookup's
	 * own open() and close() do nothing, so the connection stays up for the whole loop.
	 */
	public void saveAdItems(SortedSet<AdItem> adItems) {
		open();

		try {
			for (AdItem aditem : adItems) {

				ContentValues v = new ContentValues();

				// keep the user's starred flag from the stored copy, if any
				AdItem oldItem = getAdItem(String.valueOf(aditem.getId()));

				v.put("adid", aditem.getId());
				v.put("categoryid", aditem.getCategoryid());
				v.put("title", aditem.getTitle());
				v.put("description", aditem.getDescription());
				v.put("location", aditem.getLocation());
				v.put("datecreated", aditem.getDatePublished());
				v.put("dateend", aditem.getEndDate());

				v.put("featured", aditem.isFeatured());
				v.put("urgent", aditem.isUrgent());
				v.put("onmenu", aditem.isVisibleOnMenu());

				v.put("status", aditem.getStatus());

				v.put("price", aditem.getDisplayPrice());
				v.put("lastupdated", aditem.getLastupdated());
				// An ad already stored keeps its local starred value. For example, stored true and
				// incoming false stays true; a new ad takes the incoming flag.
				v.put("starred",
						oldItem == null ? aditem.isStarred()
								: oldItem.isStarred());

				v.put("publisher", aditem.getPublisher());

				// replace returns the new row id, or -1 on failure, so child rows are written only
				// after the ad row was stored.
				long rowID = db.replace("ads", null, v);

				Log.i("SVS", "table ads Last saved RowID: " + rowID);

				// The try wraps the whole loop, so an exception on one ad skips every ad after it.
				if (rowID > 0) {
					saveAdMediaItems(String.valueOf(aditem.getId()),
							aditem.getMediaItems(), true);

					saveAdFeatures(String.valueOf(aditem.getId()),
							aditem.getFeatures(), true);

					saveContactInfo(String.valueOf(aditem.getId()),
							aditem.getContactInfo(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();
	}

	/**
	 * Upserts local ads with their features and contact info; media is saved separately through
	 * saveLocalMediaItems.
	 */
	public void saveLocalAdItems(SortedSet<AdItem> adItems) {
		open();
		try {
			for (AdItem aditem : adItems) {
				// An id of -1 is skipped, so such items are never written to localads.
				if(aditem.getId()!=-1){
					
				
				ContentValues v = new ContentValues();

				v.put("adid", aditem.getId());
				v.put("categoryid", aditem.getCategoryid());
				v.put("title", aditem.getTitle());
				v.put("description", aditem.getDescription());
				v.put("location", aditem.getLocation());
				v.put("datecreated", aditem.getDatePublished());
				v.put("dateend", aditem.getEndDate());

				v.put("featured", aditem.isFeatured());
				v.put("urgent", aditem.isUrgent());
				v.put("onmenu", aditem.isVisibleOnMenu());

				v.put("status", aditem.getStatus());

				v.put("price", aditem.getDisplayPrice());
				v.put("lastupdated", aditem.getLastupdated());
				v.put("starred", aditem.isStarred());

				v.put("publisher", aditem.getPublisher());

				// The replace result is not checked, so child rows are written even when the ad
				// row was not stored.
				db.replace("localads", null, v);

				saveAdFeatures(String.valueOf(aditem.getId()),
						aditem.getFeatures(), true);

				saveContactInfo(String.valueOf(aditem.getId()),
						aditem.getContactInfo(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();
	}

	/**
	 * Replaces the complete feature list for an ad: it deletes the old rows first, then inserts
	 * each feature.
	 */
	private void saveAdFeatures(String adid, SortedSet<AdFeature> features,
			boolean isOpen) {

		if (!isOpen) {
			open();
		}

		try {

			// No transaction wraps the delete and the inserts, so a failure part-way leaves only
			// the rows written so far. A null set throws right after the delete, leaving the ad
			// with no features.
			db.delete("adfeatures", "adid=?", new String[] { adid });

			for (AdFeature adFeature : features) {

				ContentValues v = new ContentValues();

				v.put("adid", adid);
				v.put("featureid", adFeature.getFeatureid());
				v.put("featureorder", adFeature.getOrder());
				v.put("featurekey", adFeature.getKey());
				v.put("featureval", adFeature.getValue());

				// The earlier delete already cleared this adid, so replace only matters if the set
				// holds entries that clash on the table's key.
				db.replace("adfeatures", null, v);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}
	}

	/**
	 * Replaces an ad's media rows; the isOpen parameter only controls the no-op open() and
	 * close().
	 */
	private void saveAdMediaItems(String adid,
			ArrayList<MediaItem> mediaItems, boolean isOpen) {

		if (!isOpen) {
			open();
		}

		// A null list leaves the stored media as it is, while an empty list deletes it all.
		if (mediaItems != null) {
			try {

				db.delete("admedia", "adid=?", new String[] { adid });

				for (MediaItem mediaItem : mediaItems) {

					ContentValues v = new ContentValues();

					v.put("adid", adid);
					v.put("mediaid", mediaItem.getMediaID());
					v.put("mediaurl", mediaItem.getMediaUrl());
					v.put("mime", mediaItem.getMediaType());
					v.put("width", mediaItem.getWidth());
					v.put("height", mediaItem.getHeight());
					v.put("description", mediaItem.getDescription());

					Log.i("SVS", "Saved mediaItemid " + mediaItem.getMediaID());

					db.replace("admedia", null, v);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!isOpen) {
			close();
		}
	}

	/**
	 * Replaces the local photo rows for an ad; a null list leaves existing rows untouched.
	 */
	public void saveLocalMediaItems(String adid,
			ArrayList<AdvertPhoto> mediaItems) {

		open();

		if (mediaItems != null) {
			try {

				db.delete("localmedia", "adid=?", new String[] { adid });

				for (AdvertPhoto mediaItem : mediaItems) {

					// Photos without a file path are skipped, so the stored list can be shorter
					// than the one passed in.
					if (mediaItem.getFilePath() != null) {

						ContentValues v = new ContentValues();

						v.put("adid", adid);
						v.put("filepath", mediaItem.getFilePath());
						v.put("morder", mediaItem.getOrder());

						db.replace("localmedia", null, v);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		close();
	}

	/**
	 * Returns photos in the order SQLite yields them; morder is copied onto each photo but not
	 * used for sorting.
	 */
	public ArrayList<AdvertPhoto> retrieveLocalMediaItem(String adid) {

		open();

		ArrayList<AdvertPhoto> items = new ArrayList<AdvertPhoto>();

		try {

			String select = "SELECT * FROM localmedia WHERE adid=?";

			Cursor c = db.rawQuery(select, new String[] { adid });
			if (c.getCount() > 0) {

				while (c.moveToNext()) {

					AdvertPhoto item = new AdvertPhoto();

					// A NULL or non-numeric morder throws; the catch returns the photos read so
					// far.
					item.setOrder(Integer.parseInt(c.getString(c
							.getColumnIndex("morder"))));

					item.setFilePath(c.getString(c.getColumnIndex("filepath")));

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Rewrites the contact rows for an ad as exactly six key/value rows, including keys whose
	 * value is null.
	 */
	private void saveContactInfo(String adid, ContactInfo c, boolean isOpen) {

		if (!isOpen) {
			open();
		}

		try {

			// The old rows are deleted first, so a null ContactInfo throws after the delete and
			// leaves no contact rows.
			db.delete("contactinfo", "adid=?", new String[] { adid });

			// one row per contact field
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("phone", c.getPhone());
			map.put("mobile", c.getMobile());
			map.put("sms", c.getSms());
			map.put("email", c.getEmail());
			map.put("skype", c.getSkype());
			map.put("web", c.getWeb());

			// HashMap iteration order is unspecified, which is harmless here because each key
			// becomes its own row.
			for (String key : map.keySet()) {

				ContentValues v = new ContentValues();

				v.put("adid", adid);
				v.put("contactkey", key);
				v.put("contactval", map.get(key));

				db.replace("contactinfo", null, v);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isOpen) {
			close();
		}
	}

	/**
	 * Upserts each brand without deleting any, so brands missing from the list stay stored.
	 */
	public void saveBrandItems(ArrayList<Brand> brands) {
		open();
		try {
			for (Brand brand : brands) {

				ContentValues v = new ContentValues();

				v.put("brandid", brand.getBrandid());
				v.put("displayname", brand.getTitle());
				v.put("dataurl", brand.getDataUrl());
				v.put("iconurl", brand.getIconUrl());
				v.put("lastupdated", brand.getLastupdated());

				db.replace("brands", null, v);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		close();
	}

	/**
	 * Upserts preset features without clearing old ones, so stale rows for a category remain.
	 */
	public void savePresetFeatures(TreeSet<PresetFeature> items) {
		open();

		try {

			for (PresetFeature p : items) {
				ContentValues v = new ContentValues();

				v.put("categoryid", p.getCategoryid());
				v.put("featurekey", p.getFeaturekey());
				v.put("featureorder", p.getOrder());

				db.replace("presetfeatures", null, v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();
	}

	/**
	 * Loads a category's preset features into a TreeSet ordered by PresetFeature's natural
	 * ordering.
	 */
	public SortedSet<PresetFeature> getPresetFeatures(String categoryid) {

		open();

		TreeSet<PresetFeature> items = new TreeSet<PresetFeature>();

		try {

			String select = "SELECT * FROM presetfeatures WHERE categoryid=?";

			Cursor c = db.rawQuery(select, new String[] { categoryid });
			if (c.getCount() > 0) {

				while (c.moveToNext()) {

					PresetFeature item = new PresetFeature();

					item.setOrder(Integer.parseInt(c.getString(c
							.getColumnIndex("featureorder"))));
					// The category id is parsed on each row, so a non-numeric argument throws on
					// the first row and the set comes back empty.
					item.setCategoryid(Long.parseLong(categoryid));
					item.setFeaturekey(c.getString(c
							.getColumnIndex("featurekey")));

					items.add(item);
				}

				c.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return items;
	}

	/**
	 * Returns the category title, null when no row matches, or an empty string if the query
	 * throws.
	 */
	public String getCategoryName(long categoryid) {

		open();
		String name = "";

		try {
			String select = "SELECT * FROM categories WHERE categoryid=? ";

			Cursor c = db.rawQuery(select,
					new String[] { String.valueOf(categoryid) });

			if (c.getCount() == 0) {
				Log.e("SVS", "Count is zero");

				c.close();

				return null;
			}

			c.moveToFirst();
			name = c.getString(c.getColumnIndex("title"));
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		close();

		return name;
	}

	/**
	 * openRaw() and closeRaw() read isDBInProgress by casting the context to Application, not
	 * through this interface; this class calls neither of the other two methods.
	 */
	public interface IDBListener {
		public boolean isDBInProgress();

		public void setDBInProgress();

		public void DBProgressComplete();
	}

}
