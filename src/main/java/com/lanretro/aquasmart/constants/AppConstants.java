/*
 * Gathers the app's string keys, intent action names, request codes, two code-to-text tables and a
 * few mutable static fields that serve as process-wide state. Most constants are final strings
 * whose text matches their own field name, though some differ in case. Both tables are built
 * during class initialization by helper methods, in declaration order, and they map decimal code
 * strings to text. Because the tables use the raw Hashtable type, callers get an Object back from
 * get and must cast it to String.
 */
package com.lanretro.aquasmart.constants;

import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * Application level constants used locally.
 */
public class AppConstants {

	/**
	 * Not final, so this is shared mutable state rather than a constant: any assignment is seen by
	 * every later reader of the field in the process.
	 */
	public static String ROUTER_BASE_SSID="";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REFRESH_TOKEN = "refresh_token";

	public static final String REGISTRATION_KEY = "registration_key";
	/**
	 * The key text differs in case from the field name, and string lookups are case-sensitive, so
	 * "serial_key" would not match this key.
	 */
	public static final String SERIAL_KEY = "Serial_key";

	/**
	 * Mutable like ROUTER_BASE_SSID, so it holds whatever value was last assigned, not a fixed
	 * value.
	 */
	public static String BLACK_BOX_BASE_URL = "";
	public static final String OAUTH_URL = "https://203.0.113.4:8080/service/oauth/token";
	public static final String SERVER_API_URL = "https://203.0.113.4:8080/service/api/mobile";



	public static final String BASE_URL = "base_url";

	public static final String EVENT_INDEX = "EVENT_INDEX";

	public static final String NOTIFICATION_INDEX = "NOTIFICATION_INDEX";
	public static final String Last_Event_Time = "Last_Event_Time";

	public static final String BUZZER_NAME = "BUZZER_NAME";

	public static final String Last_Notification_Time = "Last_Notification_Time";

	public static final String IS_PUMP1_ON = "IS_PUMP1_ON";
	public static final String IS_PUMP2_ON = "IS_PUMP2_ON";

	public static final String IS_TANK_SETTING_COMPLETED = "IS_TANK_SETTING_COMPLETED";

	public static final String TANK_1_NAME = "TANK_1_NAME";
	public static final String TANK_1_CAPACITY = "TANK_1_CAPACITY";

	public static final String TANK_1_PERCENT = "TANK_1_PERCENT";
	public static final String TANK_2_PERCENT = "TANK_2_PERCENT";

	public static final String TANK_2_NAME = "TANK_2_NAME";
	public static final String TANK_2_CAPACITY = "TANK_2_CAPACITY";

	public static final String START_SENSOR_1 = "START_SENSOR_1";
	public static final String END_SENSOR_1 = "END_SENSOR_1";

	public static final String START_SENSOR_2 = "START_SENSOR_2";
	public static final String END_SENSOR_2 = "END_SENSOR_2";

	/**
	 * Each start key pairs with the end key that has the same trailing number, for example
	 * OHT_START_TIME2 with OHT_END_TIME2, giving three slots per group.
	 */
	public static final String OHT_START_TIME1 = "OHT_START_TIME1";
	public static final String OHT_START_TIME2 = "OHT_START_TIME2";
	public static final String OHT_START_TIME3 = "OHT_START_TIME3";
	public static final String OHT_END_TIME1 = "OHT_END_TIME1";
	public static final String OHT_END_TIME2 = "OHT_END_TIME2";
	public static final String OHT_END_TIME3 = "OHT_END_TIME3";

	public static final String UGT_START_TIME1 = "UGT_START_TIME1";
	public static final String UGT_START_TIME2 = "UGT_START_TIME2";
	public static final String UGT_START_TIME3 = "UGT_START_TIME3";
	public static final String UGT_END_TIME1 = "UGT_END_TIME1";
	public static final String UGT_END_TIME2 = "UGT_END_TIME2";
	public static final String UGT_END_TIME3 = "UGT_END_TIME3";

	public static final String BUZZER_START_TIME1 = "BUZZER_START_TIME1";
	public static final String BUZZER_START_TIME2 = "BUZZER_START_TIME2";
	public static final String BUZZER_START_TIME3 = "BUZZER_START_TIME3";
	public static final String BUZZER_END_TIME1 = "BUZZER_END_TIME1";
	public static final String BUZZER_END_TIME2 = "BUZZER_END_TIME2";
	public static final String BUZZER_END_TIME3 = "BUZZER_END_TIME3";

	/**
	 * Exception slots use the same 1 to 3 numbering but are separate keys, so writing an exception
	 * slot leaves the regular slot with the same number unchanged.
	 */
	public static final String OHT_EXCEPTION_START_TIME1 = "OHT_EXCEPTION_START_TIME1";
	public static final String OHT_EXCEPTION_END_TIME1 = "OHT_EXCEPTION_END_TIME1";

	public static final String OHT_EXCEPTION_START_TIME2 = "OHT_EXCEPTION_START_TIME2";
	public static final String OHT_EXCEPTION_END_TIME2 = "OHT_EXCEPTION_END_TIME2";

	public static final String OHT_EXCEPTION_START_TIME3 = "OHT_EXCEPTION_START_TIME3";
	public static final String OHT_EXCEPTION_END_TIME3 = "OHT_EXCEPTION_END_TIME3";


	public static final String UGT_EXCEPTION_START_TIME1 = "UGT_EXCEPTION_START_TIME1";
	public static final String UGT_EXCEPTION_END_TIME1 = "UGT_EXCEPTION_END_TIME1";

	public static final String UGT_EXCEPTION_START_TIME2 = "UGT_EXCEPTION_START_TIME2";
	public static final String UGT_EXCEPTION_END_TIME2 = "UGT_EXCEPTION_END_TIME2";

	public static final String UGT_EXCEPTION_START_TIME3 = "UGT_EXCEPTION_START_TIME3";
	public static final String UGT_EXCEPTION_END_TIME3 = "UGT_EXCEPTION_END_TIME3";


	public static final String BUZZER_EXCEPTION_START_TIME1 = "BUZZER_EXCEPTION_START_TIME1";
	public static final String BUZZER_EXCEPTION_END_TIME1 = "BUZZER_EXCEPTION_END_TIME1";

	public static final String BUZZER_EXCEPTION_START_TIME2 = "BUZZER_EXCEPTION_START_TIME2";
	public static final String BUZZER_EXCEPTION_END_TIME2 = "BUZZER_EXCEPTION_END_TIME2";

	public static final String BUZZER_EXCEPTION_START_TIME3 = "BUZZER_EXCEPTION_START_TIME3";
	public static final String BUZZER_EXCEPTION_END_TIME3 = "BUZZER_EXCEPTION_END_TIME3";

	public static final String EXCEPTION_SCHEDULE = "exception_schedule";

	/**
	 * A plain static long that starts at 0 and goes back to 0 whenever the class is loaded again
	 * in a new process, so it does not survive a restart.
	 */
	public static long LOGIN_TIME = 0;

	public static final String EVENTS_UPDATE = "EVENTS_UPDATE";

	public static final String TANK_N_SENSOR_DATA = "TANK_N_SENSOR_DATA";
	public static final String WMS_SP_NAME1 = "ireowmssharedpref1";

	public static final String SENSOR_2_BOTTOM = "SENSOR_2_BOTTOM";
	public static final String SENSOR_1_BOTTOM = "SENSOR_1_BOTTOM";

	public static final String NEW_BOX = "NEW_BOX";

	public static final String PASSWORD = "password";
	public static final String IS_PUMP1_CONNECTED = "IS_PUMP1_CONNECTED";
	public static final String IS_PUMP2_CONNECTED = "IS_PUMP2_CONNECTED";
	public static final String TANK_2_ENABLED = "TANK_2_ENABLED";
	public static final String FLOW_RATE_1 = "flow_rate_1";
	public static final String FLOW_RATE_2 = "flow_rate_2";

	public static final String BOX_API_URL = "box_api_url";
	/**
	 * Holds null until some code assigns it, so calling a method on it before then throws
	 * NullPointerException.
	 */
	public static SharedPreferences APP_PREF;
	public static final String BOXMACID = "BOXMACID";
	public static final String WMS_SP_NAME = "ireowmssharedpref";


	// Pump state reason codes mapped to their names
	public static final Hashtable PUMPSTATEREASON = getPumpStateReason();
	/**
	 * Builds a new table on each call, so calling this directly returns a map separate from
	 * PUMPSTATEREASON, and changes to one never show in the other. Keys are the decimal strings
	 * "1" to "6".
	 */
	public static Hashtable getPumpStateReason() {
		Hashtable<String, String> hashtable_pumpState = new Hashtable<String, String>();
		// Keys are Strings, so get("3") returns MOTOR_TRIGGER_FROM_SCHEDULE, while get(3) with an
		// Integer key returns null.
		hashtable_pumpState.put("1", "MOTOR_TRIGGER_FROM_SWITCH");
		hashtable_pumpState.put("2", "MOTOR_TRIGGER_FROM_GUI");
		hashtable_pumpState.put("3", "MOTOR_TRIGGER_FROM_SCHEDULE");
		hashtable_pumpState.put("4", "MOTOR_TRIGGER_FROM_DRY_RUN");
		hashtable_pumpState.put("5", "MOTOR_TRIGGER_FROM_AUTO_TASK");
		hashtable_pumpState.put("6", "MOTOR_TRIGGER_POWER_FAILURE");
		return hashtable_pumpState;

	}

	/**
	 * This key and REGISTERED_NAME have different text, so they are two separate entries.
	 */
	public static final String REGISTRATION_NAME = "registration_name";
	public static final String REGISTERED_NAME = "REGISTERED_NAME";

	/**
	 * Actions are matched by exact string, and each value is the same as its field name.
	 */
	public static final String INTENT_ACTION_NO_CONNECTION = "INTENT_ACTION_NO_CONNECTION";
	public static final String INTENT_ACTION_RESET_TIMEOUT = "INTENT_ACTION_RESET_TIMEOUT";
	public static final String INTENT_ACTION_BOX_NOT_REACHABLE = "INTENT_ACTION_BOX_NOT_REACHABLE";
	public static final String INTENT_ACTION_LOGIN_RECEIVED = "INTENT_ACTION_LOGIN_RECEIVED";
	public static final String INTENT_ACTION_WATER_MONITOR = "INTENT_ACTION_WATER_MONITOR";
	public static final String INTENT_ACTION_HOME_WIFI_CONNECTED = "INTENT_ACTION_HOME_WIFI_CONNECTED";
	public static final String INTENT_ACTION_HOME_WIFI_NOT_CONNECTED = "INTENT_ACTION_HOME_WIFI_NOT_CONNECTED";
	public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = "INTENT_ACTION_NOTIFICATION_RECEIVED";
	public static final String INTENT_ACTION_SHOW_BUZZER = "INTENT_ACTION_SHOW_BUZZER";

	/**
	 * The three request codes here are distinct values, so a handler that compares them can tell
	 * the three requests apart.
	 */
	public static final int REQUEST_LOCATION_SETTINGS = 111;

	public static final int REQUEST_Coarse_Location = 1041;

	public static final int Request_External_Storage = 1042;

	/**
	 * Set during class initialization, after PUMPSTATEREASON. Final fixes only the reference, so
	 * entries can still be changed through put. Hashtable throws NullPointerException on
	 * get(null).
	 */
	public static final Hashtable NOTIFICATIONS = getNotifications();

	// Notification codes mapped to their display messages
	private static Hashtable getNotifications() {

		// Keys run without gaps from "1" to "25". Any other code, such as "26", makes get return
		// null, so code that shows the text must handle null.
		Hashtable<String, String> hashtable_Notification = new Hashtable<String, String>();
		hashtable_Notification.put("1", "sensor malfunctioning");
		hashtable_Notification.put("2", "sensor hit more than 6 times in a minute");

		hashtable_Notification.put("3",
				"pump state change more than 4 times in a minute");
		hashtable_Notification.put("4", "pump wire disconnected");

		hashtable_Notification.put("5", "pump wire connected");
		hashtable_Notification.put("6", "pump can't be start due to wire disconnected");
		hashtable_Notification.put("7", "pump can’t be start due to ac mains off");

		// For codes 8 to 16, the task number is the code minus 7: for example, "10" maps to task
		// number 3.
		hashtable_Notification.put("8", "automated task number 1 executed.");
		hashtable_Notification.put("9", "automated task number 2 executed.");
		hashtable_Notification.put("10", "automated task number 3 executed.");
		hashtable_Notification.put("11", "automated task number 4 executed.");
		hashtable_Notification.put("12", "automated task number 5 executed.");
		hashtable_Notification.put("13", "automated task number 6 executed.");
		hashtable_Notification.put("14", "automated task number 7 executed.");
		hashtable_Notification.put("15", "automated task number 8 executed.");
		hashtable_Notification.put("16", "automated task number 9 executed.");

		hashtable_Notification.put("17", "Schedule can't be run");
		hashtable_Notification.put("18", "system on battery");
		hashtable_Notification.put("19", "system on mains");

		hashtable_Notification.put("20", "New firmware successfully upgrade");
		hashtable_Notification.put("21", "New firmware upgrade failure");
		hashtable_Notification.put("22", "Aquasmart not connected with server");
		hashtable_Notification.put("23", "Aquasmart connected with server");

		hashtable_Notification.put("24", "Primary image running");
		hashtable_Notification.put("25", "Secondary image running. Please again Download firmware file and upload it again");

		return hashtable_Notification;
	}
}
