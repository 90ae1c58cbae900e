/*
 * Builds the request strings the app sends to the controller, one static method per command. Each
 * method fills either a SingleJsonModel with one data value or a MultiJsonModel with an ordered
 * map of two-digit keys, and returns it serialized by toStringWithoutBAD or toStringWithoutData.
 * Every model gets the shared SID first and, in most methods, a command constant from CommandUtil.
 * No state is kept between calls; only deviceAuthentication and clientRegistration read from
 * AquaSmartPreference, so the methods can be called in any order. Free-text fields such as names
 * and passwords first go through ConstantUtil.getAutoFillString with a per-field width and fill
 * character.
 */
package com.lanretro.aquasmart.constants;

import android.content.Context;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.model.SingleJsonModel;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class PacketsUrl {

    /**
     * Passed as the first argument to every model built in this class, so changing it changes
     * every outgoing packet.
     */
    final static String SID = "9000";


    /**
     * Sends the UUID stored in AquaSmartPreference as the single data value of the authentication
     * command; nothing is padded.
     */
    public static String deviceAuthentication(Context context) {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.authentication, AquaSmartPreference.getInstance(context).getUUid(""));
        return singleJsonModel.toStringWithoutBAD();
    }

    public static String serverAuthentication(String serialno, String licenseno) {
        // LinkedHashMap keeps insertion order, so the fields are serialized as 01, 02, 03 in that
        // order, which a plain HashMap would not guarantee. Key 01 is the literal "1", and the
        // serial and license numbers follow as given.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", "1");
        data.put("02", serialno);
        data.put("03", licenseno);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.server_authentication, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String buyerRegistration(String name, String mob, String email, String pwd) {
        // Name, email and password are widened with space fill to 30, 40 and 12 characters before
        // they go into the map; the mobile number is sent unchanged.
        String autoFillNameString = ConstantUtil.getAutoFillString(name, 30, " ");
        String autoFillEmailString = ConstantUtil.getAutoFillString(email, 40, " ");
        String autoFillPasswordString = ConstantUtil.getAutoFillString(pwd, 12, " ");
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", "2");
        data.put("02", autoFillPasswordString);
        // Key 03 is a literal of twelve zeros, the same width as the password field under 02.
        data.put("03", "000000000000");
        data.put("04", autoFillNameString);
        data.put("05", mob);
        data.put("06", autoFillEmailString);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.buyer_registration, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String clientRegistration(Context mContext, String name, String mob, String regType) {
        String autoFillNameString = ConstantUtil.getAutoFillString(name, 30, " ");
        // A stored UUID of four characters or fewer makes this call ConstantUtil.getDeviceUuid
        // before the packet is built.
        if (AquaSmartPreference.getInstance(mContext).getUUid("").length() <= 4) {
            ConstantUtil.getDeviceUuid(mContext);
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        // String concatenation turns a null regType into the text "null" instead of throwing.
        data.put("01", regType + "");
        // The preference is read again here rather than reusing the value from the length check,
        // so any UUID stored by getDeviceUuid in between is the one that gets sent.
        data.put("02", AquaSmartPreference.getInstance(mContext).getUUid(""));
        data.put("03", autoFillNameString);
        data.put("04", mob);

        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.client_registration, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String getTankPumpSetting() {
        // A query with an empty data string, serialized with toStringWithoutData like the other
        // empty-payload reads below.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_Setting_configuration, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String verifyingAdminPassword(String password) {
        // The password is widened to 12 characters with spaces, the same width that
        // changeAdminPassword and forgetAdminPassword use.
        String autoFillString = ConstantUtil.getAutoFillString(password, 12, " ");
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_password_veryfication, autoFillString);
        return singleJsonModel.toStringWithoutBAD();
    }

    /**
     * Keys 01 to 10 describe the first tank and are always sent; keys 11 to 18 are appended only
     * when noOfTanks is exactly 2. The volume-enabled flag and the capacities are literals, 1 and
     * 10, rather than values taken from the arguments.
     */
    public static String SetTankSetting(int noOfTanks, boolean isEnableVolume, String tank1Name, String tank1Volume, String tank2Name, String tank2Volume, String startingSensor, String no_ofSensor, String suctionSensor, String sensorPosition) {

        Map<String, String> data = new LinkedHashMap<String, String>();
        int isVolumeEnabled = 1;
        String isTank1Enable = "1";
        int tank1Capacity = 10;

        data.put("01", "1");

        data.put("02", isTank1Enable);
        data.put("03", ConstantUtil.getAutoFillString(tank1Name, 10, " "));
        // A blank or all-space volume is sent as "0", otherwise the trimmed text, so " 250 "
        // becomes "250"; a null volume throws from trim().
        data.put("04", (tank1Volume.trim().length() == 0 ? "0" : tank1Volume.trim()));
        data.put("05", isVolumeEnabled + "");
        data.put("06", tank1Capacity + "");
        data.put("07", startingSensor);
        data.put("08", no_ofSensor);
        data.put("09", "0");
        data.put("10", sensorPosition);

        // Any count other than 2, such as 1 or 3, leaves the map at ten entries and builds a
        // one-tank packet.
        if (noOfTanks == 2) {
            int tank2Capacity = 10;
            String isTank2Enable = "2";
            // The second tank's sensor values under keys 16 to 18 are fixed literals, not caller
            // input.
            int suction2Sensor = 3;
            int startingSensor2Position = 4;
            String sensorPosition2 = "0";
            isTank1Enable = "1";

            data.put("11", isTank1Enable);
            data.put("12", ConstantUtil.getAutoFillString(tank2Name, 10, " "));
            // Same blank-to-"0" rule as key 04.
            data.put("13", (tank2Volume.trim().length() == 0 ? "0" : tank2Volume.trim()));
            data.put("14", isVolumeEnabled + "");
            data.put("15", tank2Capacity + "");
            data.put("16", suction2Sensor + "");
            data.put("17", startingSensor2Position + "");
            data.put("18", sensorPosition2);
        }

        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_set_tank_pump_setting, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    /**
     * Both passwords are widened to 12 characters with spaces and sent old then new under 01 and
     * 02.
     */
    public static String changeAdminPassword(String adminPassword, String newpass) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        String oldPass = ConstantUtil.getAutoFillString(adminPassword, 12, " ");
        String newPass = ConstantUtil.getAutoFillString(newpass, 12, " ");
        data.put("01", oldPass);
        data.put("02", newPass);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_change_password, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String forgetAdminPassword(String license, String newpass) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        // Only the new password is widened; the license number under 01 is sent exactly as passed
        // in.
        String newPass = ConstantUtil.getAutoFillString(newpass, 12, " ");
        data.put("01", license);
        data.put("02", newPass);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_forget_password, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String getWaterlevel() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_water_level, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String getWaterlevelConsolidated() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_water_level_consolidated, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String getPumpOnOff(boolean on_of) {
        // The flag only picks between the two command constants; the data value "1" is the same
        // for on and off.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", on_of ? CommandUtil.cmd_pump_On : CommandUtil.cmd_pump_Off, "1");//set pump on and off
        return singleJsonModel.toStringWithoutBAD();
    }

    public static String getViewRegisteredDevices() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_view_registered_devices, "1");
        return singleJsonModel.toStringWithoutBAD();
    }

    /**
     * The raw value is logged before conversion.
     */
    public static String setTimeSyncSetter(String datetime) {
        Logger.d("", "Date Time : " + datetime);
        // Colons and spaces both become hyphens, so "10:15:30 12" becomes "10-15-30-12"; a null
        // datetime throws here.
        datetime = datetime.replace(':', '-').replace(' ', '-');
        // The time zone field is always the literal "GMT+0530" widened to 30 characters with
        // spaces; the phone's own time zone is not read.
        String timeZone = ConstantUtil.getAutoFillString("GMT+0530", 30, " ");


        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", datetime);
        data.put("02", timeZone);

        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_set_time_sync, data);
        return multiJsonModel.toStringWithoutBAD();

    }

    public static String getTimeSyncGetter() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_device_Time, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String getMacId() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_mac_id, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String getWirelessMacId() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_wireless_mac_id, "");// Wireless
        return singleJsonModel.toStringWithoutData();
    }


    public static String hardwareVersion() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", "", "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String firmwareVersion() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_fw_version, "");
        return singleJsonModel.toStringWithoutData();
    }

    public static String getTankSchedulerList() {
        // Unlike the empty-payload queries, this one sends "1" as data and serializes with
        // toStringWithoutBAD.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_tank_schedulers, "1");
        return singleJsonModel.toStringWithoutBAD();
    }


    /**
     * The CRC and version number are sent exactly as given, with no padding or checks.
     */
    public static String firmwareUpdate(String crc, String versionNumber) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", crc);
        data.put("02", versionNumber);

        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_fw_update, data);
        return multiJsonModel.toStringWithoutBAD();
    }


    /**
     * All seven fields pass through unchanged under keys 01 to 07, so callers must already format
     * the start and end minutes and the day digits.
     */
    public static String createOrSaveSchedule(String type, String id, String state, String exceptionFlag, String startMinutes, String endMinutes, String dayDigits) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", type);
        data.put("02", id);
        data.put("03", state);
        data.put("04", exceptionFlag);
        data.put("05", startMinutes);
        data.put("06", endMinutes);
        data.put("07", dayDigits);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_create_or_save_schedule, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    /**
     * Sends the same command as createOrSaveSchedule but with only three keys, and key 01 fixed to
     * "1"; only the id and status vary.
     */
    public static String deleteOrDisableSchedule(String id, String status) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", "1");
        data.put("02", id);
        data.put("03", status);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_create_or_save_schedule, data);
        return multiJsonModel.toStringWithoutBAD();
    }


    /**
     * The device name is sent as the single data value without padding.
     */
    public static String getUrlRemoveRegisteredDevice(String deviceName) {

        // Passes "001" where the other packets pass "x".
        SingleJsonModel singleJasonModel = new SingleJsonModel(SID, "0100", "001", CommandUtil.cmd_remove_registered_device, deviceName);

        return singleJasonModel.toStringWithoutBAD();
    }

    public static String getPendingNotification(String pending) {
        // The caller's pending value is sent unchanged as the data value.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.Cmd_Get_Pending_Notifications, pending);
        return singleJsonModel.toStringWithoutBAD();
    }

    /**
     * Carries up to three access-point entries in one packet under keys 02-06, 07-11 and 12-16.
     * For each entry the name and password are widened to 30 characters, while the encryption type
     * and the two length fields pass through unchanged. Key 01 holds the connectivity mode, and 17
     * and 18 the activation flags.
     */
    public static String setNetWorkSettingPacketE3(String connectivityMode, String hostName, String hostPassword,
                                                   String encryptType, String ssidlength, String passwordlength,
                                                   String accesspointHost2, String host2Password,
                                                   String encryptType2, String ssidlength2, String passwordlength2,
                                                   String accesspointHost3, String host3Password,
                                                   String encryptType3, String ssidlength3, String passwordlength3,
                                                   String hostActivated, String routerActivated) {

        Map<String, String> data = new LinkedHashMap<String, String>();
        // The fill character here is '#', unlike the space fill used for names and passwords
        // elsewhere in this class.
        hostName = ConstantUtil.getAutoFillString(hostName, 30, "#");
        hostPassword = ConstantUtil.getAutoFillString(hostPassword, 30, "#");

        accesspointHost2 = ConstantUtil.getAutoFillString(accesspointHost2, 30, "#");
        host2Password = ConstantUtil.getAutoFillString(host2Password, 30, "#");

        accesspointHost3 = ConstantUtil.getAutoFillString(accesspointHost3, 30, "#");
        host3Password = ConstantUtil.getAutoFillString(host3Password, 30, "#");


        data.put("01", connectivityMode);
        data.put("02", hostName);
        data.put("03", hostPassword);
        data.put("04", encryptType);
        data.put("05", ssidlength);
        data.put("06", passwordlength);

        data.put("07", accesspointHost2);
        data.put("08", host2Password);
        data.put("09", encryptType2);
        data.put("10", ssidlength2);
        data.put("11", passwordlength2);

        data.put("12", accesspointHost3);
        data.put("13", host3Password);
        data.put("14", encryptType3);
        data.put("15", ssidlength3);
        data.put("16", passwordlength3);

        data.put("17", hostActivated);
        data.put("18", routerActivated);

        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.COMMAND_SAVE_NETWORK_SETTING, data);
        return multiJsonModel.toStringWithoutBAD();
    }


    /**
     * Single-network form of the same save command: five keys, with host name and password
     * '#'-filled to 30 characters.
     */
    public static String setNetWorkSettingPacket(String hostName, String accessPointPassword,
                                                 String mode, String encryptType, String passwordSize) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        hostName = ConstantUtil.getAutoFillString(hostName, 30, "#");
        accessPointPassword = ConstantUtil.getAutoFillString(accessPointPassword, 30, "#");
        data.put("01", mode);
        data.put("02", hostName);
        data.put("03", accessPointPassword);
        data.put("04", encryptType);
        data.put("05", passwordSize);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.COMMAND_SAVE_NETWORK_SETTING, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    /**
     * Both timings are sent as given; no range check is done before they reach the packet.
     */
    public static String setPumpConfiguration(String dryRunTime, String rerunTime) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", dryRunTime);
        data.put("02", rerunTime);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_pump_configuration, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String getPumpConfiguration() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_pump_configuration, "1");
        return singleJsonModel.toStringWithoutBAD();
    }


    public static String setSensorRerunConfiguration(String suction_sensor_position, String presence_sensor_position) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("01", suction_sensor_position);
        data.put("02", presence_sensor_position);
        MultiJsonModel multiJsonModel = new MultiJsonModel(SID, "0100", "x", CommandUtil.cmd_set_sensor_rerun_configuration, data);
        return multiJsonModel.toStringWithoutBAD();
    }

    public static String getSensorRerunConfiguration() {
        // No data argument is passed, yet toStringWithoutBAD is used, as in
        // getNetworkSettingsConfiguration.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_sensor_rerun_configuration);
        return singleJsonModel.toStringWithoutBAD();
    }


    public static String getSubmersiblePumpStatus() {
        // Passes an empty second argument where most packets pass "0100"; the submersible,
        // auto-mode, serial and license packets all do this.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_get_submersible_pump_status);
        return singleJsonModel.toStringWithoutData();
    }

    public static String setSubmersiblePumpStatus(String dataStatus) {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_set_submersible_pump_status, dataStatus);
        return singleJsonModel.toStringWithoutBAD();
    }

    public static String getAutoMode() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_get_auto_mode);
        return singleJsonModel.toStringWithoutData();
    }

    public static String setAutoMode(String autoModeStatus) {
        // The status string passes through unchanged as the data value.
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_set_auto_mode, autoModeStatus);
        return singleJsonModel.toStringWithoutBAD();
    }


    public static String getNetworkSettingsConfiguration() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "0100", "x", CommandUtil.cmd_get_network_setting_configuration);
        return singleJsonModel.toStringWithoutBAD();
    }

    public static String getSerialNumber() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_get_serial_number);
        return singleJsonModel.toStringWithoutData();
    }

    public static String getLiscenseNumber() {
        SingleJsonModel singleJsonModel = new SingleJsonModel(SID, "", "x", CommandUtil.cmd_get_liscence_number);
        return singleJsonModel.toStringWithoutData();
    }
}
