/*
 * Defines the schema of a local SQLite store for convo and community groups, posts and members,
 * contacts, aliases, call logs, rate plans and synced addresses, and migrates older files up to
 * version 13. SQLiteOpenHelper calls onCreate when no database file exists, and onCreate builds
 * all eleven tables from the CREATE strings below. It calls onUpgrade when the stored version is
 * lower, and onUpgrade runs, in ascending order, every step whose threshold is above the old
 * version. The table-name constants are package-visible, and the two post table names are public.
 */
package com.lorlavel.tplib.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TextPlusDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "textPlus.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so a new step there
	 * needs a matching threshold; for version 14 that is oldVersion < 14.
	 */
	private static final int DATABASE_VERSION = 13;

	static final String CONVO_GROUPS_TABLE_NAME = "convo_groups";
	static final String COMMUNITY_GROUPS_TABLE_NAME = "community_groups";
	public static final String CONVO_POSTS_TABLE_NAME = "convo_posts";
	public static final String COMMUNITY_POSTS_TABLE_NAME = "community_posts";
	static final String CONVO_MEMBERS_TABLE_NAME = "convo_members";
	static final String COMMUNITY_MEMBERS_TABLE_NAME = "community_members";
	static final String SYNCED_INFO_TABLE_NAME = "synced_info";
	static final String CONTACTS_TABLE_NAME = "contacts";
	/**
	 * This table exists only while the version 13 step runs: contacts is renamed to it and it is
	 * dropped at the end.
	 */
	static final String CONTACTS_TEMP_TABLE_NAME = "contacts_temp";
	static final String ALIASES_TABLE_NAME = "aliases";
	static final String CALL_LOGS_TABLE_NAME = "call_log";
	static final String RATE_PLAN_TABLE_NAME = "rate_plan";
	// Column definitions shared by the convo and community group tables
	private static final String TABLE_CONVO_GROUPS_FIELDS = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type TEXT,"
			+ "convoId TEXT,"
			+ "date INTEGER,"
			+ "from_field TEXT,"
			+ "handle TEXT,"
			+ "message TEXT,"
			+ "memberCount INTEGER,"
			+ "pendingCount INTEGER,"
			+ "postCount INTEGER,"
			+ "memberId TEXT,"
			+ "username TEXT,"
			+ "nickname TEXT,"
			+ "avatarURL TEXT,"
			+ "isOwner INTEGER,"
			+ "lastUpdate INTEGER";

	/**
	 * IF NOT EXISTS lets onUpgrade reuse these CREATE strings without failing when a table is
	 * already present.
	 */
	private static final String TABLE_CONVO_GROUPS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CONVO_GROUPS_TABLE_NAME + " (" + TABLE_CONVO_GROUPS_FIELDS + ");";
	// Column definitions shared by the convo and community post tables
	private static final String TABLE_CONVO_POSTS_FIELDS = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "convoId TEXT,"
			+ "ordinal INTEGER,"
			+ "type TEXT,"
			+ "date INTEGER,"
			+ "message TEXT,"
			+ "mediaType TEXT,"
			+ "thumbnailUrl TEXT,"
			+ "memberId TEXT,"
			+ "username TEXT,"
			+ "nickname TEXT,"
			+ "fromPhoneNumber TEXT,"
			+ "toPhoneNumber TEXT,"
			+ "avatarURL TEXT,"
			+ "status INTEGER,"
			+ "myPost INTEGER";

	private static final String TABLE_CONVO_POSTS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CONVO_POSTS_TABLE_NAME + " (" + TABLE_CONVO_POSTS_FIELDS + ");";

	/**
	 * Both convo_members and community_members use this column list, so the two tables always have
	 * the same shape.
	 */
	private static final String TABLE_CHAT_MEMBERS_FIELDS = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "convoId TEXT,"
			+ "memberId TEXT,"
			+ "username TEXT,"
			+ "nickname TEXT,"
			+ "avatarURL TEXT,"
			+ "phone TEXT,"
			+ "status TEXT";

	private static final String TABLE_CONVO_CHAT_MEMBERS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CONVO_MEMBERS_TABLE_NAME + " (" + TABLE_CHAT_MEMBERS_FIELDS + ");";

	private static final String TABLE_COMMUNITY_CHAT_MEMBERS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ COMMUNITY_MEMBERS_TABLE_NAME
			+ " ("
			+ TABLE_CHAT_MEMBERS_FIELDS + ");";

	private static final String TABLE_COMMUNITY_GROUPS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ COMMUNITY_GROUPS_TABLE_NAME
			+ " ("
			+ TABLE_CONVO_GROUPS_FIELDS + ");";

	private static final String TABLE_COMMUNITY_POSTS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ COMMUNITY_POSTS_TABLE_NAME + " (" + TABLE_CONVO_POSTS_FIELDS
			+ ");";

	/**
	 * ON CONFLICT REPLACE deletes the existing row before the insert, so re-inserting a known
	 * address succeeds but gives the row a new _id.
	 */
	private static final String TABLE_SYNCED_INFO_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SYNCED_INFO_TABLE_NAME
			+ " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "address TEXT,"
			+ "UNIQUE (address) ON CONFLICT REPLACE);";

	/**
	 * Used only by the version 13 copy, where it must name columns present in both the old and the
	 * new contacts table. _id is left out, so copied rows get fresh ids.
	 */
	private static final String CONTACTS_TABLE_COLUMNS = "memberId, username, nickname, phone, avatarUrl, tptn, "
			+ "email, age, gender, zip, country, city, aboutMe, hasText, hasVoice, "
			+ "blocked, completeness, contactId, lookup, display_name, new";

	/**
	 * A contact saved with an existing memberId replaces the stored row instead of failing.
	 */
	private static final String TABLE_CONTACTS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CONTACTS_TABLE_NAME
			+ " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "memberId TEXT,"
			+ "username TEXT,"
			+ "nickname TEXT,"
			+ "phone TEXT,"
			+ "avatarUrl TEXT,"
			+ "tptn TEXT,"
			+ "email TEXT,"
			+ "age INTEGER,"
			+ "gender TEXT,"
			+ "zip TEXT,"
			+ "country TEXT,"
			+ "city TEXT,"
			+ "aboutMe TEXT,"
			+ "hasText INTEGER,"
			+ "hasVoice INTEGER,"
			+ "blocked INTEGER,"
			+ "completeness TEXT,"
			+ "contactId INTEGER,"
			+ "lookup TEXT,"
			+ "display_name TEXT,"
			+ "new INTEGER,"
			+ "UNIQUE (memberId) ON CONFLICT REPLACE);";

	/**
	 * Each alias belongs to at most one row, so inserting an alias again with another memberId
	 * moves it to that member.
	 */
	private static final String TABLE_ALIASES_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ALIASES_TABLE_NAME
			+ " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "memberId TEXT,"
			+ "aliasType TEXT,"
			+ "alias TEXT,"
			+ "UNIQUE (alias) ON CONFLICT REPLACE);";

	private static final String TABLE_CALL_LOGS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CALL_LOGS_TABLE_NAME + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type INTEGER,"
			+ "number TEXT,"
			+ "date INTEGER,"
			+ "duration INTEGER,"
			+ "new INTEGER,"
			+ "name TEXT,"
			+ "numberlabel TEXT,"
			+ "numbertype INTEGER,"
			+ "memberid TEXT,"
			+ "username TEXT,"
			+ "avatarUrl TEXT,"
			+ "servercallid TEXT,"
			+ "syncstatus INTEGER,"
			+ "vmUrl TEXT,"
			+ "isVmPlayed INTEGER);";

	/**
	 * Writing a ratePlanId that is already stored replaces the whole row.
	 */
	private static final String TABLE_RATE_PLAN_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ RATE_PLAN_TABLE_NAME
			+ " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "ratePlanId TEXT,"
			+ "origination TEXT,"
			+ "termination TEXT,"
			+ "termCode TEXT,"
			+ "termPrefix TEXT,"
			+ "consumptionType TEXT,"
			+ "tpParty TEXT,"
			+ "label TEXT,"
			+ "amount REAL,"
			+ "UNIQUE (ratePlanId) ON CONFLICT REPLACE);";

	/**
	 * Passing DATABASE_VERSION here is what makes the helper compare it with the version stored in
	 * the file.
	 */
	public TextPlusDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install gets the version 13 schema directly and onUpgrade never runs, so these
		// CREATE strings must always describe the latest schema.
		db.execSQL(TABLE_CONVO_GROUPS_CREATE);
		db.execSQL(TABLE_COMMUNITY_GROUPS_CREATE);
		db.execSQL(TABLE_CONVO_POSTS_CREATE);
		db.execSQL(TABLE_COMMUNITY_POSTS_CREATE);
		db.execSQL(TABLE_CONVO_CHAT_MEMBERS_CREATE);
		db.execSQL(TABLE_COMMUNITY_CHAT_MEMBERS_CREATE);
		db.execSQL(TABLE_CONTACTS_CREATE);
		db.execSQL(TABLE_ALIASES_CREATE);
		db.execSQL(TABLE_CALL_LOGS_CREATE);
		db.execSQL(TABLE_RATE_PLAN_CREATE);
		db.execSQL(TABLE_SYNCED_INFO_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: a version 1 file runs every block, while a version 10 file runs
		// only the blocks for 11, 12 and 13.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + CONVO_POSTS_TABLE_NAME + " ADD toPhoneNumber TEXT");
			db.execSQL("ALTER TABLE " + COMMUNITY_POSTS_TABLE_NAME + " ADD toPhoneNumber TEXT");
		}

		if (oldVersion < 3) {
			db.execSQL(TABLE_CONVO_CHAT_MEMBERS_CREATE);
			db.execSQL(TABLE_COMMUNITY_CHAT_MEMBERS_CREATE);
		}

		// Existing convo and community posts are discarded here. The recreated tables use the
		// current field list, which already includes the toPhoneNumber column added in step 2.
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE " + CONVO_POSTS_TABLE_NAME);
			db.execSQL("DROP TABLE " + COMMUNITY_POSTS_TABLE_NAME);

			db.execSQL(TABLE_CONVO_POSTS_CREATE);
			db.execSQL(TABLE_COMMUNITY_POSTS_CREATE);
		}

		if (oldVersion < 5) {
			// Plain ALTER TABLE expects call_log to exist already.
			db.execSQL("ALTER TABLE " + CALL_LOGS_TABLE_NAME + " ADD vmUrl TEXT");
			db.execSQL("ALTER TABLE " + CALL_LOGS_TABLE_NAME + " ADD isVmPlayed INTEGER");
		}

		// DROP TABLE IF EXISTS lets this step work whether or not the file already had a rate plan
		// table, and any stored plans are lost.
		if (oldVersion < 8) {
			// drop, if it exists, and recreate
			db.execSQL("DROP TABLE IF EXISTS " + RATE_PLAN_TABLE_NAME);
			db.execSQL(TABLE_RATE_PLAN_CREATE);
		}

		if (oldVersion < 9) {
			db.execSQL(TABLE_ALIASES_CREATE);
		}

		if (oldVersion < 11) {
			db.execSQL(TABLE_SYNCED_INFO_CREATE);
		}

		// For a file older than 12 this creates contacts with the current schema. The version 13
		// step below still runs on it and copies zero rows.
		if (oldVersion < 12) {
			// create new table
			db.execSQL(TABLE_CONTACTS_CREATE);
		}

		// The contacts table is rebuilt because SQLite's ALTER TABLE cannot add a UNIQUE
		// constraint. The filter lookup!='' also drops rows whose lookup is NULL, since NULL!=''
		// does not evaluate to true. When copied rows share a memberId, the REPLACE constraint
		// leaves only one of them.
		if (oldVersion < 13) {
			// rename existing  contacts table to contacts_temp
			db.execSQL("ALTER TABLE " + CONTACTS_TABLE_NAME + " RENAME TO " + CONTACTS_TEMP_TABLE_NAME);

			// create new table with new unique index
			db.execSQL(TABLE_CONTACTS_CREATE);

			// insert old records in new table, except we discard rows with empty lookup
			db.execSQL("INSERT INTO " + CONTACTS_TABLE_NAME + "(" + CONTACTS_TABLE_COLUMNS + ") SELECT " + CONTACTS_TABLE_COLUMNS +
					" FROM " + CONTACTS_TEMP_TABLE_NAME + " WHERE lookup!=''");

			// get rid of temp table
			db.execSQL("DROP TABLE " + CONTACTS_TEMP_TABLE_NAME);
		}
	}
}
