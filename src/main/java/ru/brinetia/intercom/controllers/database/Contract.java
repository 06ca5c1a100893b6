/*
 * Defines the names that the provider and its callers share: the authority, URI paths, match
 * codes, table names, column names and MIME types. Each public nested class pairs a table with
 * BaseColumns, whose _ID names the _id primary key the provider creates, and with a private column
 * interface whose constants it inherits, so they read as Contract.Devices.IP and so on. Changing a
 * column string changes the SQL the provider issues, while existing databases keep the old column
 * name.
 */
package ru.brinetia.intercom.controllers.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Contract {

	/**
	 * Private, but its constants are inherited by the public Contacts class and reached through
	 * it.
	 */
	private interface ContactsColumns {
		String NUMBER = "number";
		String DELAY = "delay";
		String STATUS = "status";
		String DEVICE_ID = "device_id";
	}

	/**
	 * Devices shares "position" and "name" with Doors and "status" with Contacts; these live in
	 * different tables, so they do not collide.
	 */
	private interface DevicesColumns {
		String IP = "ip";
		String MAC = "mac";
		String DATA_PORT = "dataPort";
		String WEB_PORT = "webPort";
		String RTSP_PORT = "rtspPort";
		String STREAM = "stream";
		String TYPE = "type";
		String USER = "user";
		String PASS = "pass";
		String MODEL = "model";
		String FACE_RECOGNITION = "face_recognition";
		String SOFTWARE_VERSION = "SOFTWARE_VERSION";
		String CAM_DRIVE_VALUE = "CAM_DRIVE_VALUE";
		String CAM_DRIVE_ENABLED = "CAM_DRIVE_ENABLED";
		String SD_CARD = "SD_CARD";
		String PUSH_ON = "PUSH_ON";
		String PUSH_SERVER = "PUSH_SERVER";
		String CLOUD_PROXY = "CLOUD_PROXY";
		String IS_CLOUD_ON = "IS_CLOUD_ON";
		String PUSH_SUPPORT = "PUSH_SUPPORT";
		String NAME = "name";
		String URL = "url";
		String DEVICE_TYPE = "device_type";
		/**
		 * The provider's update compares against this same literal to decide whether to skip the
		 * device notification.
		 */
		String POSITION = "position";
		String MUTE = "mute";
		String STATUS = "status";
	}

	private interface LogColumns {
		String TYPE = "log_type";
		String COMMENT = "log_comment";
		String DATE = "log_date";
		String COLOR = "log_color";
	}

	private interface ScheduleColumns {
		String ACTIVE = "is_activ";
		String TIME_START = "time_start";
		String TIME_FINISH = "time_finish";
		String MONDAY = "monday";
		String TUESDAY = "tuesday";
		String WEDNESDAY = "wednesday";
		String THURSDAY = "thursday";
		String FRIDAY = "friday";
		String SATURDAY = "saturday";
		String SUNDAY = "sunday";
	}

	public static final class Contacts implements BaseColumns, ContactsColumns {
		public static final String CONTENT_PATH = "contacts";
		/**
		 * CODE values 0..4 must stay distinct, because the UriMatcher registration and the
		 * provider's switches rely on each code picking exactly one table.
		 */
		public static final int CODE = 4;
		public static final String TABLE = "contacts";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, CONTENT_PATH);
		/**
		 * Built as the dir cursor base type, then /vnd., the authority, a dot and the path; for
		 * Logs it ends in .logs.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ AUTHORITY
				+ "."
				+ CONTENT_PATH;
	}

	public static final class Devices implements BaseColumns, DevicesColumns {
		public static final String CONTENT_PATH = "camera_directory";
		public static final int CODE = 3;
		public static final String TABLE = "CAMERA_DIRECTORY";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, CONTENT_PATH);
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ AUTHORITY
				+ "."
				+ CONTENT_PATH;
	}

	public static final class Logs implements BaseColumns, LogColumns {
		public static final String CONTENT_PATH = "logs";
		public static final int CODE = 1;
		public static final String TABLE = "LOGS";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, CONTENT_PATH);
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ AUTHORITY
				+ "."
				+ CONTENT_PATH;
	}

	public static final class Doors implements BaseColumns, DoorsColumns {
		public static final String CONTENT_PATH = "doors";
		public static final int CODE = 0;
		public static final String TABLE = "doors";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, CONTENT_PATH);
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ AUTHORITY
				+ "."
				+ CONTENT_PATH;
	}

	public static final class Schedule implements BaseColumns, ScheduleColumns {
		public static final String CONTENT_PATH = "schedule_setting";
		public static final int CODE = 2;
		public static final String TABLE = "SCHEDULE_SETTINGS";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ AUTHORITY
				+ "."
				+ CONTENT_PATH;
	}

	private interface DoorsColumns {
		String NAME = "name";
		String ICON = "icon";
		String POSITION = "position";
		String CAMERA_ID = "camera_id";
		String ENABLE = "enable";
	}

	public static final String AUTHORITY = "pl.safe.intercom.provider";
	/**
	 * Declared after the nested classes, yet each nested class initializes only when first used,
	 * after Contract's own statics, so this is already set when they read it.
	 */
	private static final Uri AUTHORITY_URI = Uri.parse("content://"
			+ AUTHORITY);
}
