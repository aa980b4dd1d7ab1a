/*
 * Wraps one SQLite database that holds a single settings row, a product catalogue, buyer and
 * seller keyword lists, and inbox and sent messages. Callers construct the adapter with a Context,
 * call open to get a writable handle in mDb, run any of the insert, update, delete or fetch
 * methods, then call close. Every fetch method returns a Cursor already moved to its first row,
 * which the caller reads and closes. The settings methods all address userAccTable by row id, and
 * onCreate seeds the one row they expect.
 */
package com.cyviria.CyviRia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CyviRiaDbAdapter {

	/**
	 * Column names shared by the CREATE statements and the ContentValues keys; changing one here
	 * without the matching SQL breaks inserts and queries on that column.
	 */
	public static final String EXTRA1 = "extra1";
	public static final String EXTRA2 = "extra2";
	public static final String EXTRA3 = "extra3";

	public static final String CURRENT_LAT = "lat";
	public static final String CURRENT_LON = "lon";
	public static final String SEARCH_RANGE = "range";
	public static final String SEARCH_TOP = "top";

	public static final String PRODUCT_ISEDIT = "is_edit";
	public static final String PRODUCT_ID = "product_id";
	public static final String PRODUCT_KEYWORDS = "keywords";
	/**
	 * PRODUCT_LAT and PRODUCT_LON name text columns, separate from the double-typed columns named
	 * by CURRENT_LAT and CURRENT_LON.
	 */
	public static final String PRODUCT_LAT = "lati";
	public static final String PRODUCT_LON = "longi";
	public static final String ISPAYMENT_SUCCESS = "ispay_success";
	public static final String PAYMENT_RESULT = "result";

	public static final String SENDER = "sender";
	public static final String RECEIVER = "receiver";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE = "message";
	public static final String DATE = "date";
	public static final String ISREAD = "is_read";

	public static final String EMAIL = "email";
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_IMAGE = "image";
	public static final String PRODUCT_PRICE = "price";
	public static final String PRODUCT_COMMENT = "comment";

	/**
	 * _id is the autoincrement key of every table; all row-id lookups, updates and deletes compare
	 * against it.
	 */
	public static final String ROWID = "_id";

	/**
	 * Null until open runs; every data method uses it, so any call before open throws
	 * NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	/**
	 * Any change to this number makes SQLiteOpenHelper run onUpgrade on existing installs the next
	 * time the database is opened.
	 */
	private static final int DATABASE_VERSION = 76;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "CyviRiaDatabase", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// userAccTable holds settings and in-progress product state in one wide row; the
			// methods below read and write only the row whose id they are given.
			db.execSQL("create table userAccTable (_id integer primary key autoincrement,email text,lat double, lon double,range text, top text,product_id text, keywords text, lati text,longi text,is_edit text,ispay_success text,result text,extra1 text,extra2 text,extra3 text)");

			db.execSQL("create table productTable (_id integer primary key autoincrement,email text,product_name text,image text,price text,comment text,keywords text,lati text,longi text,extra1 text,extra2 text)");

			db.execSQL("create table buyerKeywordTable (_id integer primary key autoincrement,email text,keywords text)");

			db.execSQL("create table sellerKeywordTable (_id integer primary key autoincrement,email text,keywords text)");
			
			
			db.execSQL("create table inboxMsgTable (_id integer primary key autoincrement,receiver text,sender text,subject text,message text,date text,product_id text,product_name text,is_read text)");

			db.execSQL("create table sentMsgTable (_id integer primary key autoincrement,receiver text,sender text,subject text,message text,date text,product_id text,product_name text)");

			// Seeds the one settings row with zero location, range '500', top '10' and both flags
			// 'NO'. In a fresh table SQLite assigns it _id 1, and the userAccTable methods only
			// update, so without this row they would change nothing and return false.
			db.execSQL("Insert Into userAccTable (email,lat, lon,range, top,product_id, keywords, lati, longi, is_edit, ispay_success, result, extra1, extra2, extra3) Values ('',0,0,'500','10','','','','','NO','NO','','','','')");
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Drops every table, so any version change discards all stored messages, products,
			// keywords and settings; onCreate then rebuilds the schema and reseeds the settings
			// row.
			db.execSQL("DROP TABLE IF EXISTS userAccTable");
			db.execSQL("DROP TABLE IF EXISTS productTable");
			db.execSQL("DROP TABLE IF EXISTS sellerKeywordTable");
			db.execSQL("DROP TABLE IF EXISTS buyerKeywordTable");
			db.execSQL("DROP TABLE IF EXISTS inboxMsgTable");
			db.execSQL("DROP TABLE IF EXISTS sentMsgTable");

			onCreate(db);
		}
	}

	/**
	 * Only keeps the Context; no database work happens until open.
	 */
	public CyviRiaDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Asking for a writable database runs onCreate or onUpgrade first when needed; returning this
	 * lets construction and open be chained.
	 */
	public CyviRiaDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and its database; open must have been called first, since mDbHelper is
	 * null otherwise.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Stores the read flag as given, so its value format is up to the caller. Returns the new row
	 * id, or -1 if SQLite rejects the insert.
	 */
	public Long createInbox(String receiver, String sender, String subject,
			String message, String date, String product_id,
			String product_name, String read) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(RECEIVER, receiver);
		initialValues.put(SENDER, sender);
		initialValues.put(SUBJECT, subject);
		initialValues.put(MESSAGE, message);
		initialValues.put(DATE, date);
		initialValues.put(PRODUCT_ID, product_id);
		initialValues.put(PRODUCT_NAME, product_name);
		initialValues.put(ISREAD, read);

		return mDb.insert("inboxMsgTable", null, initialValues);
	}

	/**
	 * Same layout as createInbox minus the read flag, which sentMsgTable has no column for.
	 */
	public Long createSent(String receiver, String sender, String subject,
			String message, String date, String product_id, String product_name) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(RECEIVER, receiver);
		initialValues.put(SENDER, sender);
		initialValues.put(SUBJECT, subject);
		initialValues.put(MESSAGE, message);
		initialValues.put(DATE, date);
		initialValues.put(PRODUCT_ID, product_id);
		initialValues.put(PRODUCT_NAME, product_name);

		return mDb.insert("sentMsgTable", null, initialValues);
	}

	/**
	 * Returns true only when a row with that id exists and was updated; an unknown id yields
	 * false.
	 */
	public boolean updateMessageInbox(long rowId, String isread) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(ISREAD, isread);

		return mDb.update("inboxMsgTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Distinct query over all inbox rows; since _id is in the projection every row is already
	 * unique. moveToFirst returns false on an empty table, so callers should check getCount before
	 * reading.
	 */
	public Cursor fetchAllMsgInbox() throws SQLException {

		Cursor mCursor = mDb.query(true, "inboxMsgTable", new String[] { ROWID,
				SENDER, SUBJECT, DATE, ISREAD }, null, null, null, null, null,
				null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Selects every column of matching rows, with the address bound as an argument rather than
	 * spliced into the SQL. String.valueOf turns a null argument into the text null, so null
	 * matches rows holding that string instead of throwing.
	 */
	public Cursor fetchAllMsgInboxFromReceiver(String receiver_mail) throws SQLException {

		Cursor mCursor = mDb.rawQuery("select * from inboxMsgTable where " + RECEIVER
				+ " = ?", new String[] { String.valueOf(receiver_mail) });
		
		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Distinct query over every sent row, projecting receiver where the inbox version projects
	 * sender.
	 */
	public Cursor fetchAllMsgSent() throws SQLException {

		Cursor mCursor = mDb.query(true, "sentMsgTable", new String[] { ROWID,
				RECEIVER, SUBJECT, DATE }, null, null, null, null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}
	
	/**
	 * Mirror of fetchAllMsgInboxFromReceiver for sentMsgTable, matching on the sender column.
	 */
	public Cursor fetchAllMsgSentFromSender(String snederMail) throws SQLException {

		Cursor mCursor = mDb.rawQuery("select * from sentMsgTable where " + SENDER
				+ " = ?", new String[] { String.valueOf(snederMail) });
		
		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}
	
	/**
	 * Returns at most one row, since _id is unique; a missing id gives an empty cursor rather than
	 * null.
	 */
	public Cursor fetchMsgInbox(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "inboxMsgTable", new String[] { ROWID,
				RECEIVER, SENDER, SUBJECT, MESSAGE, DATE, PRODUCT_ID,
				PRODUCT_NAME, ISREAD }, ROWID + "=" + rowId, null, null, null,
				null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Removes every inbox row; returns false when the table was already empty.
	 */
	public boolean deleteAllMailInbox() {

		return mDb.delete("inboxMsgTable", null, null) > 0;
	}

	public boolean deleteAllMailSent() {
		return mDb.delete("sentMsgTable", null, null) > 0;
	}

	public Cursor fetchMsgSent(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "sentMsgTable", new String[] { ROWID,
				RECEIVER, SENDER, SUBJECT, MESSAGE, DATE, PRODUCT_ID,
				PRODUCT_NAME }, ROWID + "=" + rowId, null, null, null, null,
				null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	public Long createBuyerKeyword(String keyword, String mail) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(PRODUCT_KEYWORDS, keyword);
		initialValues.put(EMAIL, mail);

		return mDb.insert("buyerKeywordTable", null, initialValues);
	}

	/**
	 * Matches the keyword across all emails, since no email filter is applied; callers test
	 * getCount to see whether any row exists. The projection holds only the keywords column.
	 */
	public Cursor checkBuyerKeywordAlreadyPresent(String keyword)
			throws SQLException {

		Cursor mCursor = mDb.rawQuery("select " + PRODUCT_KEYWORDS
				+ " from buyerKeywordTable" + " where " + PRODUCT_KEYWORDS
				+ " = ?", new String[] { String.valueOf(keyword) });

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;

	}

	public Long createSellerKeyword(String keyword, String mail) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(PRODUCT_KEYWORDS, keyword);
		initialValues.put(EMAIL, mail);

		return mDb.insert("sellerKeywordTable", null, initialValues);
	}

	/**
	 * Unlike the buyer check, returns all columns of matching rows, so _id and email are readable
	 * from the cursor.
	 */
	public Cursor checkSellerKeywordAlreadyPresent(String keyword)
			throws SQLException {

		Cursor mCursor = mDb.rawQuery("select * from sellerKeywordTable"
				+ " where " + PRODUCT_KEYWORDS + " = ?",
				new String[] { String.valueOf(keyword) });

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;

	}

	/**
	 * Returns all keyword rows saved for one email; an empty cursor means none.
	 */
	public Cursor fetchBuyerKeywordData(String email) throws SQLException {

		Cursor mCursor = mDb.rawQuery("select * from buyerKeywordTable where "
				+ EMAIL + " = ?", new String[] { String.valueOf(email) });

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Clears the buyer keyword table for every email at once.
	 */
	public boolean deleteAllBuyerPushTags() {
		return mDb.delete("buyerKeywordTable", null, null) > 0;
	}

	public boolean deleteAllSellerPushTags() {
		return mDb.delete("sellerKeywordTable", null, null) > 0;
	}

	public Cursor fetchSellerKeywordData(String email) throws SQLException {

		Cursor mCursor = mDb
				.rawQuery("select * from sellerKeywordTable where " + EMAIL
						+ " = ?", new String[] { String.valueOf(email) });

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Deletes one keyword row by id and returns whether a row was removed.
	 */
	public boolean deleteBuyerKeyword(long rowId) {
		return mDb.delete("buyerKeywordTable", ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteSellerKeyword(long rowId) {
		return mDb.delete("sellerKeywordTable", ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Reads the double-typed lat and lon columns of the settings row.
	 */
	public Cursor fetchCurLocData(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "userAccTable", new String[] { ROWID,
				CURRENT_LAT, CURRENT_LON }, ROWID + "=" + rowId, null, null,
				null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Boxed Doubles are stored as given; a null argument writes SQL NULL into that column.
	 */
	public boolean updateCurLoc(long rowId, Double lat, Double lon) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(CURRENT_LAT, lat);
		initialValues.put(CURRENT_LON, lon);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Reads the product draft fields, the edit flag and the payment outcome, all written by the
	 * updateTemp methods below.
	 */
	public Cursor fetchTempData(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "userAccTable", new String[] { ROWID,
				PRODUCT_ID, PRODUCT_KEYWORDS, PRODUCT_LAT, PRODUCT_LON,
				PRODUCT_ISEDIT, ISPAYMENT_SUCCESS, PAYMENT_RESULT }, ROWID
				+ "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Overwrites only the four product draft columns; is_edit and the payment columns keep their
	 * values.
	 */
	public boolean updateTemp(long rowId, String prodID, String key,
			String lati, String longi) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(PRODUCT_ID, prodID);
		initialValues.put(PRODUCT_KEYWORDS, key);
		initialValues.put(PRODUCT_LAT, lati);
		initialValues.put(PRODUCT_LON, longi);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Writes the edit flag alone; onCreate seeds it as 'NO'.
	 */
	public boolean updateTempIsEdit(long rowId, String isedit) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(PRODUCT_ISEDIT, isedit);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Writes the payment flag and its result in one update so the pair changes together.
	 */
	public boolean updateTempIsPaySuccess(long rowId, String paysuccess,
			String result) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(ISPAYMENT_SUCCESS, paysuccess);
		initialValues.put(PAYMENT_RESULT, result);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Reads the email stored in the settings row, which stays empty text until updateUserAcc
	 * writes one.
	 */
	public Cursor fetchUserAccData(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "userAccTable", new String[] { ROWID,
				EMAIL }, ROWID + "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * range and top are text columns seeded as '500' and '10', so callers parse them if they need
	 * numbers.
	 */
	public Cursor fetchSearchSetting(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "userAccTable", new String[] { ROWID,
				SEARCH_RANGE, SEARCH_TOP }, ROWID + "=" + rowId, null, null,
				null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	public boolean updateSearchSetting(long rowId, String range, String top) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(SEARCH_RANGE, range);
		initialValues.put(SEARCH_TOP, top);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	public boolean updateUserAcc(long rowId, String email) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(EMAIL, email);

		return mDb.update("userAccTable", initialValues, ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Inserts a product with extra1 and extra2 left NULL. Returns the new id, or -1 on failure.
	 */
	public Long createProduct(String email, String product_name,
			String image, String price, String comment, String keyword,
			String lati, String longi) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(EMAIL, email);
		initialValues.put(PRODUCT_NAME, product_name);
		initialValues.put(PRODUCT_IMAGE, image);
		initialValues.put(PRODUCT_PRICE, price);
		initialValues.put(PRODUCT_COMMENT, comment);
		initialValues.put(PRODUCT_KEYWORDS, keyword);
		initialValues.put(PRODUCT_LAT, lati);
		initialValues.put(PRODUCT_LON, longi);

		return mDb.insert("productTable", null, initialValues);
	}

	/**
	 * Lighter projection than fetchAllProduct: only id, name and image.
	 */
	public Cursor fetchForAllProduct() throws SQLException {

		Cursor mCursor = mDb.query(true, "productTable", new String[] { ROWID,
				PRODUCT_NAME, PRODUCT_IMAGE }, null, null, null, null, null,
				null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Returns every product with all columns except extra1 and extra2.
	 */
	public Cursor fetchAllProduct() throws SQLException {

		Cursor mCursor = mDb.query(true, "productTable", new String[] { ROWID,
				EMAIL, PRODUCT_NAME, PRODUCT_IMAGE, PRODUCT_PRICE,
				PRODUCT_COMMENT, PRODUCT_KEYWORDS, PRODUCT_LAT,
				PRODUCT_LON }, null, null, null, null, null, null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	public Cursor fetchProduct(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, "productTable", new String[] { ROWID,
				EMAIL, PRODUCT_NAME, PRODUCT_IMAGE, PRODUCT_PRICE,
				PRODUCT_COMMENT, PRODUCT_KEYWORDS, PRODUCT_LAT,
				PRODUCT_LON }, ROWID + "=" + rowId, null, null, null, null,
				null);

		if (mCursor != null) {

			mCursor.moveToFirst();

		}

		return mCursor;
	}

	/**
	 * Deletes one product by id and returns false if no row had it.
	 */
	public boolean deleteProduct(long rowId) {

		return mDb.delete("productTable", ROWID + "=" + rowId, null) > 0;
	}

}
