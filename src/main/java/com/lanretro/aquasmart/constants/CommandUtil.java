/*
 * Keeps command codes as decimal strings, so they must be compared with equals rather than ==. The
 * final fields are compile-time constants and can serve as switch case labels. Some names hold the
 * same code, so matching by value treats them as one command.
 */
package com.lanretro.aquasmart.constants;

public class CommandUtil {

	// Registration
	public static final String client_registration = "8200";
	public static final String authentication = "8208";

	public static final String buyer_registration = "8228";
	/**
	 * Holds the same text as buyer_registration, so a comparison by value cannot tell these two
	 * apart.
	 */
	public static final String server_authentication = "8228";

	public static final String cmd_get_wireless_mac_id = "8275";

	public static final String cmd_get_mac_id = "8219";
	public static final String cmd_get_serial_number = "8217";

	public static final String cmd_get_liscence_number = "8215";
	public static final String cmd_get_fw_version = "8004";

	public static final String cmd_get_hw_version = "";
	/*
	 * Pump Response
	 */

	public static final String cmd_pump_On = "2000";
	public static final String cmd_pump_Off = "2001";
	public static final String cmd_pump_status_response = "2003";

	public static final String cmd_pump_status_response2003 = "2003";

	public static final String cmd_password_veryfication = "8212";



	public static final String cmd_view_registered_devices = "8210";

	public static final String cmd_Delete_registered_devices = "8211";
	public static final String cmd_forget_password = "8213";

	public static final String cmd_fw_update = "8003";

	/**
	 * Unlike cmd_Delete_registered_devices, which holds the same code, this field is not final: it
	 * can be reassigned, and it cannot be used as a switch case label.
	 */
	public static String cmd_remove_registered_device = "8211";

	public static final String cmd_get_device_Time = "8103";

	public static final String cmd_get_sensor_rerun_configuration = "8533";

	public static final String cmd_set_sensor_rerun_configuration = "8532";

	public static final String cmd_get_Setting_configuration = "8502";
	public static final String cmd_set_tank_pump_setting = "8501";



	public static final String cmd_set_time_sync = "8102";

	public static final String cmd_change_password = "8204";

	public static final String cmd_pump_status_error_response8510 = "8510";

	public static final String Cmd_Get_Pending_Notifications = "8511";

	public static final String cmd_get_water_level = "8520";

	public static final String cmd_get_water_level_consolidated = "8519";

	public static final String cmd_create_or_save_schedule = "7004";

	public static final String cmd_get_tank_schedulers = "7009";

	public static final String cmd_get_network_setting_configuration = "8020";
	/**
	 * Not final, so it is not a compile-time constant; any reassignment changes the value that
	 * every reader sees.
	 */
	public static String COMMAND_SAVE_NETWORK_SETTING = "8019";

	public static final String cmd_get_auto_mode = "8541";

	public static final String cmd_set_auto_mode = "8540";

	public static final String cmd_set_submersible_pump_status = "8542";

	public static final String cmd_get_submersible_pump_status = "8543";

	public static final String cmd_get_pump_configuration = "8531";

	public static final String cmd_pump_configuration = "8530";





}
