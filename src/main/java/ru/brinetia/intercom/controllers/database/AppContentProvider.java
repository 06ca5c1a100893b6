/*
 * Exposes a SQLite database of five tables (doors, logs, schedule, devices, contacts) through
 * content URIs. Each operation maps the URI to a match code with the static UriMatcher, turns the
 * code into a table name via getTable, runs the SQL, then notifies observers of that URI so that
 * cursors from query, which registered for it, see the change. A nested SQLiteOpenHelper creates
 * the current schema on first open and migrates older databases column by column. Inserts into
 * logs also trim that table to its newest 1000 rows.
 */
package ru.brinetia.intercom.controllers.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AppContentProvider extends ContentProvider {
	private static final String DB_NAME = "brinetia.db";
	/**
	 * Raising this runs onUpgrade on existing installs; each new version needs a matching case
	 * there and the same column in the create statements.
	 */
	private static final int DB_VERSION = 39;
	/**
	 * Unmatched URIs yield -1, which getTable rejects with IllegalArgumentException and getType
	 * maps to null. Only bare collection paths are registered, so a URI with an appended row id
	 * matches nothing.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(-1);

	static {
		uriMatcher.addURI(Contract.AUTHORITY, Contract.Doors.CONTENT_PATH,
				Contract.Doors.CODE);
		uriMatcher.addURI(Contract.AUTHORITY, Contract.Logs.CONTENT_PATH,
				Contract.Logs.CODE);
		uriMatcher.addURI(Contract.AUTHORITY, Contract.Schedule.CONTENT_PATH,
				Contract.Schedule.CODE);
		uriMatcher.addURI(Contract.AUTHORITY, Contract.Devices.CONTENT_PATH,
				Contract.Devices.CODE);
		uriMatcher.addURI(Contract.AUTHORITY, Contract.Contacts.CONTENT_PATH,
				Contract.Contacts.CODE);
	}

	private DBHelper dbHelper;

	/**
	 * The helper opens the database only on the first get*Database call, so creation or upgrade
	 * happens then, not here.
	 */
	public boolean onCreate() {
		this.dbHelper = new DBHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Stays null when either the database or the context is null.
		Cursor cursor = null;
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();
		Context context = getContext();
		if (database != null && context != null) {
			// An unknown URI throws from getTable before any query runs.
			cursor = database.query(getTable(AppContentProvider.uriMatcher.match(uri), uri),
					projection, selection, selectionArgs, null, null, sortOrder);
			// Registering the URI lets a later notifyChange on it from insert, delete or update
			// mark this cursor's data as changed.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	public Uri insert(Uri uri, ContentValues contentValues) {
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		Context context = getContext();
		if (database != null && context != null) {
			int i = AppContentProvider.uriMatcher.match(uri);
			// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1
			// instead of a row id.
			uri = ContentUris.withAppendedId(uri,
					database.insert(getTable(i, uri), null, contentValues));
			// Observers get the id-appended URI, and they get it before the trim below.
			getContext().getContentResolver().notifyChange(uri, null);
			// Runs after every log insert; the trim goes straight to the database, so it sends no
			// notification of its own and its row count is discarded.
			if (i == Contract.Logs.CODE) {
				// keep only the newest 1000 log entries
				database.delete(Contract.Logs.TABLE,
						"_id NOT IN (SELECT _id from " + Contract.Logs.TABLE
								+ " ORDER BY " + Contract.Logs.DATE
								+ " DESC LIMIT 1000)", null);
			}
		}
		// When the database or context is null, the caller gets back its own URI unchanged.
		return uri;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delete = 0;
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		Context context = getContext();
		if (database != null && context != null) {
			delete = database.delete(getTable(AppContentProvider.uriMatcher.match(uri), uri),
					selection, selectionArgs);
			// Notifies even when no rows matched.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return delete;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int update = 0;
		SQLiteDatabase database = this.dbHelper.getWritableDatabase();
		Context context = getContext();
		if (database != null && context != null) {
			int i = AppContentProvider.uriMatcher.match(uri);
			update = database.update(getTable(i, uri), values, selection,
					selectionArgs);
			// For devices, a change that sets only position is saved without notifying:
			// {position=3} skips the notification, while {position=3, name=x} sends it.
			if (i == Contract.Devices.CODE) {
				// The literal matches Contract.Devices.POSITION, so renaming that column means
				// changing this string too.
				if (values.size() > 1 || !values.containsKey("position")) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			} else{
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return update;
	}

	/**
	 * Shared by query, insert, delete and update; each registered code maps to one table, and any
	 * other code, including -1, throws.
	 */
	private String getTable(int uriCode, Uri uri) {
		switch (uriCode) {
		case Contract.Doors.CODE:
			return Contract.Doors.TABLE;
		case Contract.Logs.CODE:
			return Contract.Logs.TABLE;
		case Contract.Schedule.CODE:
			return Contract.Schedule.TABLE;
		case Contract.Devices.CODE:
			return Contract.Devices.TABLE;
		case Contract.Contacts.CODE:
			return Contract.Contacts.TABLE;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}

	/**
	 * Each registered path reports a directory cursor type; unknown URIs get null instead of an
	 * exception.
	 */
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case Contract.Doors.CODE:
			return Contract.Doors.CONTENT_TYPE;
		case Contract.Logs.CODE:
			return Contract.Logs.CONTENT_TYPE;
		case Contract.Schedule.CODE:
			return Contract.Schedule.CONTENT_TYPE;
		case Contract.Devices.CODE:
			return Contract.Devices.CONTENT_TYPE;
		case Contract.Contacts.CODE:
			return Contract.Contacts.CONTENT_TYPE;
		default:
			break;
		}
		return null;
	}

	/**
	 * Inner class, opened lazily through the get*Database calls in the provider methods.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs only for a fresh database and creates all five tables at the current version, so
		 * any column added in onUpgrade must also appear here for new installs to match.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table "
					+ Contract.Doors.TABLE
					+ "(_id integer primary key autoincrement, "
					+ Contract.Doors.NAME + " text, " + Contract.Doors.ICON
					+ " integer, " + Contract.Doors.POSITION + " integer, "
					+ Contract.Doors.CAMERA_ID + " integer, "
					+ Contract.Doors.ENABLE + " integer" + ");");
			db.execSQL("create table "
					+ Contract.Logs.TABLE
					+ "(_id integer primary key autoincrement, "
					+ Contract.Logs.TYPE + " text, " + Contract.Logs.COMMENT
					+ " text, " + Contract.Logs.DATE + " integer,"
					+ Contract.Logs.COLOR + " integer" + ");");
			db.execSQL("create table "
					+ Contract.Schedule.TABLE
					+ "(_id integer primary key autoincrement, "
					+ Contract.Schedule.ACTIVE + " text, "
					+ Contract.Schedule.TIME_START + " text, "
					+ Contract.Schedule.TIME_FINISH + " text, "
					+ Contract.Schedule.MONDAY + " text, "
					+ Contract.Schedule.TUESDAY + " text, "
					+ Contract.Schedule.WEDNESDAY + " text, "
					+ Contract.Schedule.THURSDAY + " text, "
					+ Contract.Schedule.FRIDAY + " text, "
					+ Contract.Schedule.SATURDAY + " text, "
					+ Contract.Schedule.SUNDAY + " text" + ");");
			db.execSQL("create table "
					+ Contract.Devices.TABLE
					+ "(_id integer primary key autoincrement, "
					+ Contract.Devices.IP + " text, " + Contract.Devices.MAC
					+ " text, " + Contract.Devices.DATA_PORT + " text, "
					+ Contract.Devices.WEB_PORT + " text, "
					+ Contract.Devices.RTSP_PORT + " text, "
					+ Contract.Devices.STREAM + " integer, "
					+ Contract.Devices.TYPE + " integer, "
					+ Contract.Devices.USER + " text, " + Contract.Devices.PASS
					+ " text, " + Contract.Devices.MODEL + " text, "
					+ Contract.Devices.FACE_RECOGNITION + " integer, "
					+ Contract.Devices.CAM_DRIVE_VALUE + " integer, "
					+ Contract.Devices.CAM_DRIVE_ENABLED + " integer, "
					+ Contract.Devices.SD_CARD + " integer, "
					+ Contract.Devices.SOFTWARE_VERSION + " text, "
					+ Contract.Devices.PUSH_ON + " integer, "
					+ Contract.Devices.IS_CLOUD_ON + " integer, "
					+ Contract.Devices.PUSH_SUPPORT + " integer, "
					+ Contract.Devices.PUSH_SERVER + " text, "
					+ Contract.Devices.CLOUD_PROXY + " text, "
					+ Contract.Devices.NAME + " text, " + Contract.Devices.URL
					+ " text, " + Contract.Devices.DEVICE_TYPE + " integer, "
					+ Contract.Devices.POSITION + " integer, "
					+ Contract.Devices.MUTE + " integer, "
					+ Contract.Devices.STATUS + " integer" + ");");
			db.execSQL("create table "
					+ Contract.Contacts.TABLE
					+ "(_id integer primary key autoincrement, "
					+ Contract.Contacts.NUMBER + " integer, "
					+ Contract.Contacts.DELAY + " integer, "
					+ Contract.Contacts.STATUS + " integer, "
					+ Contract.Contacts.DEVICE_ID + " integer" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Cases fall through on purpose, so an old database runs every later step in order.
			// Versions below 26 match no case and get no changes.
			switch (oldVersion) {
			case 26:
			case 27:
			case 28:
				// Each ALTER sits in its own try with an empty catch, so a column that is already
				// present, which makes SQLite throw, does not stop the later steps.
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.MODEL
							+ " TEXT DEFAULT 0");
				} catch (SQLException e) {
				}
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.URL + " TEXT");
				} catch (SQLException e) {
				}
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.DEVICE_TYPE
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			case 29:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.POSITION
							+ " INTEGER");
				} catch (SQLException e) {
				}
				// Fails if the contacts table already exists; the error is printed and the later
				// steps still run.
				try {
					db.execSQL("create table " + Contract.Contacts.TABLE
							+ "(_id integer primary key autoincrement, "
							+ Contract.Contacts.NUMBER + " integer, "
							+ Contract.Contacts.DELAY + " integer, "
							+ Contract.Contacts.STATUS + " integer, "
							+ Contract.Contacts.DEVICE_ID + " integer" + ");");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			case 30:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.MUTE
							+ " INTEGER DEFAULT 1");
				} catch (SQLException e) {
				}
			case 31:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.STATUS
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			case 32:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.FACE_RECOGNITION
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			case 33:
				try {
					db.execSQL("ALTER TABLE " + Contract.Logs.TABLE
							+ " ADD COLUMN " + Contract.Logs.COLOR
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			case 34:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.SOFTWARE_VERSION
							+ " TEXT");
				} catch (SQLException e) {
				}
			case 35:
				try {
					// Both columns share one try, so if adding PUSH_ON throws, PUSH_SERVER is not
					// attempted.
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.PUSH_ON
							+ " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.PUSH_SERVER
							+ " TEXT");
				} catch (SQLException e) {
				}
			case 36:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.PUSH_SUPPORT
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			case 37:
				try {
					// Four columns share one try, so a failure on an earlier one skips the rest of
					// this step.
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.SD_CARD
							+ " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.IS_CLOUD_ON
							+ " INTEGER DEFAULT 0");
					// Existing rows get -1 here rather than 0.
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.CAM_DRIVE_VALUE
							+ " INTEGER DEFAULT -1");
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.CLOUD_PROXY + " TEXT");
				} catch (SQLException e) {
				}
			case 38:
				try {
					db.execSQL("ALTER TABLE " + Contract.Devices.TABLE
							+ " ADD COLUMN " + Contract.Devices.CAM_DRIVE_ENABLED
							+ " INTEGER DEFAULT 0");
				} catch (SQLException e) {
				}
			// Every listed case falls through to here; any other old version also lands here and
			// changes nothing.
			default:
				break;
			}
		}
	}
}
