/*
 * Opens the app's SQLite database at schema version 11 through Android's open helper and defines
 * its tables: chats, calls, contact logs, pending actions, contact list, vpho contacts and
 * phonebook contacts. A fresh install runs onCreate, which only builds the tables. A version bump
 * runs onUpgrade, which first rebuilds or drops some tables and then reuses the same creation
 * step, so every CREATE statement uses IF NOT EXISTS. The static count query does not use this
 * helper; it reads through a database handle supplied by NativeLib.
 */
package com.altetia.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altetia.NativeLib;
import com.altetia.util.Log;

public class VPHODatabaseManager extends SQLiteOpenHelper {
	/**
	 * Set to true at the end of onUpgrade and never reset here, so other code can tell that this
	 * process ran a schema upgrade.
	 */
	public static boolean isUpgrade = false;
	
	private static final String LOG_TAG = "VPHO:VPHOdb";
	
	private static final String DB_NAME = "vpho_database.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open for any older stored
	 * version.
	 */
	private static final int DB_VERSION = 11;
	
	/**
	 * Table names are public so queries elsewhere use the same names as the CREATE statements
	 * below.
	 */
	public static final String CHAT_TABLE = "chats";
	public static final String CALL_TABLE = "calls";
	
	public static final String CONTACT_LOGS_TABLE = "contactlogs";
	public static final String CONTACT_LIST = "contactlist";
	public static final String PHONEBOOK_CONTACT ="phonebookcontact";
	public static final String VPHO_CONTACT = "vphocontact";
	
	public static final String PENDING_ACTIONS_TABLE = "pendingactions";	
	
	public VPHODatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(LOG_TAG, "Database init :Create tables");
		CreateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LOG_TAG, "Database init :Upgrade tables");
		upgradeTables(db, oldVersion, newVersion);
		// Runs after upgradeTables so the calls and phonebookcontact tables it dropped come back
		// empty with the current columns. Tables that already exist keep their old schema, because
		// creation skips them.
		CreateTables(db);
		isUpgrade = true;
	}	
	
	/**
	 * Runs the same steps whatever oldVersion and newVersion are: chats is rebuilt with its rows
	 * kept, while calls and phonebookcontact lose all their rows.
	 */
	private void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion){
		
		// Renaming first lets the new chats table be created under the real name while the old
		// rows are still readable from chats_TEMP.
		String strQueries = "ALTER TABLE " + CHAT_TABLE + " RENAME TO " + CHAT_TABLE +"_TEMP";
		db.execSQL(strQueries);
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + CHAT_TABLE + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "vname			VARCHAR(20) NOT NULL,"
				+ "vnumber		VARCHAR(10) NOT NULL,"
				+ "type			INTEGER NOT NULL,"
				+ "status			INTEGER NOT NULL,"
				+ "last			TIMESTAMP,"
				+ "end			TIMESTAMP,"
				+ "seen			INTEGER DEFAULT 0,"
				+ "message		TEXT" + ");";
		db.execSQL(strQueries);
		
		// Columns are listed on both sides so the copy works by name, and copying id keeps each
		// chat's row id unchanged.
		strQueries = "INSERT INTO " + CHAT_TABLE +"(id, vname, vnumber, type, status, last, end, seen, message) SELECT id, vname, vnumber, type, status, last, end, seen, message FROM "+ CHAT_TABLE +"_TEMP";
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE " + CHAT_TABLE +"_TEMP";
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE IF EXISTS " + CALL_TABLE;
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE IF EXISTS " + PHONEBOOK_CONTACT;
		db.execSQL(strQueries);
		
		
	}
	
	/**
	 * Drops only chats, calls, contactlogs and pendingactions; contactlist, vphocontact and
	 * phonebookcontact stay, and nothing is recreated here.
	 */
	public void dropTables(SQLiteDatabase db) {

		String strQueries = "DROP TABLE IF EXISTS " + CHAT_TABLE;
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE IF EXISTS " + CALL_TABLE;
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE IF EXISTS " + CONTACT_LOGS_TABLE;
		db.execSQL(strQueries);
		
		strQueries = "DROP TABLE IF EXISTS " + PENDING_ACTIONS_TABLE;
		db.execSQL(strQueries);
	}
	
	/**
	 * Counts contact-log rows for one vname and log type whose seen column is 1, and returns 0
	 * when NativeLib supplies no database. For example, three matching rows give 3.
	 */
	public static int checkContactNotificationCount(String contactName, int logsType)
	{
		int count = 0;
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db != null)
		{
			// logsType is an int, so concatenating it adds only digits to the SQL, while the name
			// goes through the ? binding.
			String queryString = "SELECT * FROM " + CONTACT_LOGS_TABLE + " WHERE vname=? AND type=" + logsType + " AND seen=1";
			// String.valueOf turns a null name into the text "null", which is then matched
			// literally.
			Cursor cursor = db.rawQuery(queryString, new String[] { String.valueOf(contactName) }); 			
			// The count equals the number of matching rows, even though SELECT * still fetches
			// every column.
			count = cursor.getCount();
			cursor.close();
		}
		return count;
		
	}
		
	/**
	 * Every statement uses IF NOT EXISTS, so this can run on a fresh database and also after
	 * upgradeTables without failing on tables that remain.
	 */
	private void CreateTables(SQLiteDatabase db) {

		String strQueries = "CREATE TABLE IF NOT EXISTS " + CHAT_TABLE + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "vname			VARCHAR(20) NOT NULL,"
				+ "vnumber		VARCHAR(10) NOT NULL,"
				+ "type			INTEGER NOT NULL,"
				+ "status			INTEGER NOT NULL,"
				+ "last			TIMESTAMP,"
				+ "end			TIMESTAMP,"
				+ "seen			INTEGER DEFAULT 0,"
				+ "message		TEXT" + ");";
		db.execSQL(strQueries);
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + CALL_TABLE + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "remotename		TEXT,"
				+ "remotevnumber	TEXT,"
				+ "type			INTEGER NOT NULL,"
				+ "status			INTEGER NOT NULL,"
				+ "start			TIMESTAMP,"
				+ "end			TIMESTAMP,"
				+ "seen			INTEGER DEFAULT 0,"
				+ "callmethod		INTEGER NOT NULL,"
				+ "callcost		INTEGER NOT NULL"
				+");";
		db.execSQL(strQueries);
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + CONTACT_LOGS_TABLE + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "vname			VARCHAR(20) NOT NULL,"
				+ "vnumber		VARCHAR(10) NOT NULL,"
				+ "type			INTEGER NOT NULL,"
				+ "status			INTEGER NOT NULL,"
				+ "last			TIMESTAMP,"
				+ "end			TIMESTAMP,"
				+ "seen			INTEGER DEFAULT 0,"
				+ "message		TEXT" + ");";
		db.execSQL(strQueries);	
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + PENDING_ACTIONS_TABLE + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "vname			VARCHAR(20) NOT NULL,"
				+ "type			INTEGER NOT NULL,"
				+ "status			INTEGER NOT NULL"
				+ ");";
		db.execSQL(strQueries);
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + CONTACT_LIST + " ("
				+ "id					INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "vname				VARCHAR(20) NOT NULL,"
				+ "localfirstname 	VARCHAR(50),"
				+ "locallastname 		VARCHAR(50)"+ ");";
		db.execSQL(strQueries);		
		
		// vname is the primary key here, so each name has at most one vphocontact row, unlike the
		// other tables, which use an autoincrement id.
		strQueries = "CREATE TABLE IF NOT EXISTS " + VPHO_CONTACT + " ("
				+ "vname					VARCHAR(20) PRIMARY KEY NOT NULL,"
				+ "owner					INTEGER,"
				+ "vnumber 				VARCHAR(10) NOT NULL,"
				+ "firstname 				VARCHAR(30) NOT NULL,"
				+ "lastname				VARCHAR(30) NOT NULL,"
				
				+ "localfirstname			VARCHAR(50),"
				+ "locallastname			VARCHAR(50),"
				+ "email					VARCHAR(30),"
				+ "country				VARCHAR(2),"	
				+ "state					VARCHAR(30),"
				
				+ "city					VARCHAR(30),"
				+ "birthday				INTEGER,"
				+ "gender					INTEGER,"
				+ "homephone				VARCHAR(20),"
				+ "officephone			VARCHAR(20),"
				
				+ "mobilephone			VARCHAR(20),"
				+ "picturetime			VARCHAR(20),"
				+ "flags					INTEGER,"
				+ "facebookid				VARCHAR(50),"
				+ "twitterid				VARCHAR(50),"
				
				+ "gmailid				VARCHAR(50),"
				+ "dateadded				VARCHAR(30),"
				+ "favourite				INTEGER"
				+ ");";
		db.execSQL(strQueries);
		
		strQueries = "CREATE TABLE IF NOT EXISTS " + PHONEBOOK_CONTACT + " ("
				+ "id				INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "phonebookid	VARCHAR(50),"
				+ "number			VARCHAR(30),"
				+ "numbertype		VARCHAR(30),"
				+ "vpho			INTEGER,"
				+ "vname			VARCHAR(20),"
				+ "main			INTEGER,"
				+ "firstname 		VARCHAR(30) NOT NULL,"
				+ "lastname		VARCHAR(30) NOT NULL,"
				+ "active			INTEGER,"
				+ "picturetime	VARCHAR(20)"
				+ ")";
		db.execSQL(strQueries);		
		
		
	}

	
}
