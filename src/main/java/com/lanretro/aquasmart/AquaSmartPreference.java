/*
 * Stores and reads the app's persistent settings for one device setup (theme, registration and
 * buyer details, tank names, volumes and water levels, pump and configuration flags, Wi-Fi
 * station-mode details, firmware and sensor values) in a single private SharedPreferences file
 * named Aqua_smart_sp. Every accessor is a thin wrapper that pairs a fixed key string with the
 * inherited getString, getInt, getBoolean or matching setter, so callers never handle keys
 * directly. Each getter passes the caller's default through to the inherited getter as the
 * fallback. Callers obtain the one shared instance through getInstance before any read or write.
 */
package com.lanretro.aquasmart;

import android.content.Context;

import com.lanretro.aquasmart.utility.SharedPreferenceUtil;

public class AquaSmartPreference extends SharedPreferenceUtil {

    /**
     * The quoted text, not the constant's name, is the key stored on disk. Several differ from
     * their names: Tank1Status is saved as pump1Status and Sensors_Position as Sensors_Postion.
     * Editing any text leaves values written under the old text unreachable.
     */
    private static final String THEME_NUMBER = "theme_number";
    private static final String UUID = "uuid";
    private static final String IS_ALREADY_UPLOADED = "isAppInstalledFirstTime";
    private static final String SER_AUTH = "ser_auth";
    private static final String SERIAL_NO = "serial_no";
    private static final String LICENCE_NO = "license_no";
    private static final String BUYER_NAME = "buyer_name";
    private static final String BUYER_PHONE = "buyer_phone";
    private static final String BUYER_EMAIL = "buyer_email";
    private static final String BUYER_PASSWORD = "buyer_password";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_PHONE = "device_phone";
    private static final String CONFIGURATION_SETTING = "configuration_setting";
    private static final String TANK_CONFIGURATION_PKT = "tank_configuration";
    /**
     * Tank figures from here down are kept as strings rather than numbers, so a volume saved as
     * "500" comes back as the text "500", and any arithmetic on it needs a parse by the caller.
     */
    private static final String Tank1Volume = "tank1volume";
    private static final String Tank1Name = "tank1name";
    private static final String Tank2Volume = "tank2volume";
    private static final String CurrentTank1Volume = "current1volume";
    private static final String CurrentTank2Volume = "current2volume";
    private static final String Tank2Name = "tank2name";
    private static final String NoOfTank = "nooftank";
    private static final String Tank1WaterLevel = "tank1waterlevel";
    private static final String Tank2WaterLevel = "tank2waterlevel";
    private static final String TankConsolidatedWaterLevel = "TankConsolidatedWaterLevel";
    private static final String Tank1Status = "pump1Status";
    private static final String Tank2Status = "pump2Status";
    private static final String ADMIN_PASSWORD = "admin_password";
    private static final String IS_REGISTERED_CLOUD_SERVER = "is_registered_on_cloud";
    private static final String CLOUD_SERVER_IP = "cloud_ip";
    private static final String stationModeIp = "stationModeIp";
    private static final String stationModeSsid = "stationModeSsid";
    private static final String Local_IP = "local_ip";
    private static final String Du_IP = "du_ip";
    private static final String USER_NAME = "user_name";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String STATION_MODE_PASSWORD = "station_mode_password";
    private static final String IS_CONFIG_CANCELLED = "is_config_cancelled";
    private static final String NOTIFICATION_FEEDBACK = "noti_feedback";
    private static final String BOX_IP = "box_ip";
    private static final String CURRENT_FIRMWARE_VERSION = "current_firmware_version";
    private static final String LATEST_FIRMWARE_VERSION = "latest_firmware_version";
    private static final String DeviceRegTime = "Device_Reg";
    private static final String ACTION_FEEDBACK = "action_feedback";
    private static final String IotFirmwareVersion = "IOT_Firmware_Version";
    /**
     * Holds the single instance built by getInstance. It is static, so it lives for the whole
     * process and keeps the preferences handle from whichever context created it first.
     */
    private static AquaSmartPreference mInstance;
    private static final String Starting_Sensor = "Starting_Sensor";
    private static final String End_Sensor = "End_Sensor";
    private static final String Sensors_Position = "Sensors_Postion";
    private static final String SSID = "SSID";
    private static final String WIRELESSMACID = "wireless_mac_id";

    /**
     * Private so that instances come only from getInstance. The file is opened with MODE_PRIVATE,
     * which limits access to this app, and every key in this class lives in that one file.
     */
    private AquaSmartPreference(Context context) {
        super(context.getSharedPreferences("Aqua_smart_sp", Context.MODE_PRIVATE));
    }

    /**
     * Returns the shared instance, creating it on the first call. The outer null test skips
     * locking once the instance exists. The inner test, made inside the class lock, stops two
     * threads that both saw null from each building an instance. The context is used only on that
     * first call; later calls ignore theirs.
     */
    public static AquaSmartPreference getInstance(Context context) {
        if (mInstance == null) {

            synchronized (AquaSmartPreference.class) {
                if (mInstance == null) {
                    mInstance = new AquaSmartPreference(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The theme is the only value kept as an int; defaultTheme is handed to getInt as the
     * fallback.
     */
    public int getTheme(int defaultTheme) {
        return getInt(THEME_NUMBER, defaultTheme);
    }

    public void setTheme(int themeNumber) {
        setInt(THEME_NUMBER, themeNumber);
    }

    public String getUUid(String defaultUuid) {
        return getString(UUID, defaultUuid);
    }

    public void setUUid(String uuid) {
        setString(UUID, uuid);
    }

    public String getServerAuthPkt(String defaultPacket) {
        return getString(SER_AUTH, defaultPacket);
    }

    public void setServerAuthPkt(String ser_auth) {
        setString(SER_AUTH, ser_auth);
    }

    public String getSerialNo(String defaultSerialNo) {
        return getString(SERIAL_NO, defaultSerialNo);
    }

    public void setSerialNo(String SerialNo) {
        setString(SERIAL_NO, SerialNo);
    }

    public String getLicenseNo(String defaultLicenseNo) {
        return getString(LICENCE_NO, defaultLicenseNo);
    }

    public void setLicenseNo(String licenseNo) {
        setString(LICENCE_NO, licenseNo);
    }

    public String getBuyerName(String defaultBuyerName) {
        return getString(BUYER_NAME, defaultBuyerName);
    }

    public void setBuyerName(String buyerName) {
        setString(BUYER_NAME, buyerName);
    }

    public String getBuyerPhone(String defaultBuyerPhone) {
        return getString(BUYER_PHONE, defaultBuyerPhone);
    }

    public void setBuyerPhone(String buyerPhone) {
        setString(BUYER_PHONE, buyerPhone);
    }

    public String getBuyerEmail(String defaultBuyerEmail) {
        return getString(BUYER_EMAIL, defaultBuyerEmail);
    }

    public void setBuyerEmail(String buyerEmail) {
        setString(BUYER_EMAIL, buyerEmail);
    }

    /**
     * Buyer, admin and station-mode passwords are stored as given, in the same file as every other
     * setting.
     */
    public String getBuyerPass(String defaultBuyerPass) {
        return getString(BUYER_PASSWORD, defaultBuyerPass);
    }

    public void setBuyerPass(String buyerPass) {
        setString(BUYER_PASSWORD, buyerPass);
    }

    public String getDeviceName(String defaultDeviceName) {
        return getString(DEVICE_NAME, defaultDeviceName);
    }

    public void setDeviceName(String deviceName) {
        setString(DEVICE_NAME, deviceName);
    }

    public String getDevicePhone(String defaultDevicePhone) {
        return getString(DEVICE_PHONE, defaultDevicePhone);
    }

    public void setDevicePhone(String devicePhone) {
        setString(DEVICE_PHONE, devicePhone);
    }

    /**
     * One of four boolean flags, alongside pump status, cloud registration and config-cancelled.
     * Apart from the theme, every other value is a string.
     */
    public boolean getSettingConfiguration(boolean defaultValue) {
        return getBoolean(CONFIGURATION_SETTING, defaultValue);
    }

    public void setSettingConfiguration(boolean status) {
        setBoolean(CONFIGURATION_SETTING, status);
    }

    /**
     * Holds a whole tank configuration packet as one string, alongside the separate per-tank
     * fields. Writing one does not update the others, so nothing here keeps the two in step.
     */
    public String getTankConfigurePacket(String defaultValue) {
        return getString(TANK_CONFIGURATION_PKT, defaultValue);
    }

    public void setTankConfigurePacket(String tankPkt, Context context) {
        setString(TANK_CONFIGURATION_PKT, tankPkt);
    }

    public String getTank1Volume(String defaultValue) {
        return getString(Tank1Volume, defaultValue);
    }

    public void setTank1Volume(String tank1Volume) {
        setString(Tank1Volume, tank1Volume);
    }

    public String getTank1Name(String defaultValue) {
        return getString(Tank1Name, defaultValue);
    }

    public void setTank1Name(String tank1Name) {
        setString(Tank1Name, tank1Name);
    }

    public String getTank2Volume(String defaultValue) {
        return getString(Tank2Volume, defaultValue);
    }

    public void setTank2Volume(String tank2Volume) {
        setString(Tank2Volume, tank2Volume);
    }

    public String getCurrentTank1Volume(String defaultValue) {
        return getString(CurrentTank1Volume, defaultValue);
    }

    public void setCurrentTank1Volume(String tank1Volume) {
        setString(CurrentTank1Volume, tank1Volume);
    }

    public String getCurrentTank2Volume(String defaultValue) {
        return getString(CurrentTank2Volume, defaultValue);
    }

    public void setCurrentTank2Volume(String tank2Volume) {
        setString(CurrentTank2Volume, tank2Volume);
    }

    public String getTank2Name(String defaultValue) {
        return getString(Tank2Name, defaultValue);
    }

    public void setTank2Name(String tank2Name) {
        setString(Tank2Name, tank2Name);
    }

    /**
     * The tank count is saved as text, so comparing it with a number needs a parse first.
     */
    public String getNoOfTank(String defaultValue) {
        return getString(NoOfTank, defaultValue);
    }

    public void setNoOfTank(String noOfTank) {
        setString(NoOfTank, noOfTank);
    }

    public String getTank1WaterLevel(String defaultValue) {
        return getString(Tank1WaterLevel, defaultValue);
    }

    public void setTank1WaterLevel(String tankWaterLevel) {
        setString(Tank1WaterLevel, tankWaterLevel);
    }

    public String getTank2WaterLevel(String defaultValue) {
        return getString(Tank2WaterLevel, defaultValue);
    }

    /**
     * The consolidated level has its own key, so it is not derived here from the two per-tank
     * levels.
     */
    public String getTankConsolidatedWaterLevel(String defaultValue) {
        return getString(TankConsolidatedWaterLevel, defaultValue);
    }

    public void setTankConsolidatedWaterLevel(String tankConsolidatedWaterLevel) {
        setString(TankConsolidatedWaterLevel, tankConsolidatedWaterLevel);
    }

    public void setTank2WaterLevel(String tank2WaterLevel) {
        setString(Tank2WaterLevel, tank2WaterLevel);
    }

    /**
     * Despite the generic name, this pair reads and writes only the first tank's pump flag, stored
     * under the key pump1Status.
     */
    public boolean getTankPumpStatus(boolean defaultValue) {
        return getBoolean(Tank1Status, defaultValue);
    }

    public void setTankPumpStatus(boolean status) {
        setBoolean(Tank1Status, status);
    }

    public String getAdminPassword(String defaultAdminPassword) {
        return getString(ADMIN_PASSWORD, defaultAdminPassword);
    }

    public void setAdminPassword(String adminPassword) {
        setString(ADMIN_PASSWORD, adminPassword);
    }

    /**
     * The cloud-registration flag is read back with the caller's default until
     * setRegisteredOnInternetServer has written it.
     */
    public boolean getRegisteredOnInternetServer(boolean defaultValue) {
        return getBoolean(IS_REGISTERED_CLOUD_SERVER, defaultValue);
    }

    public void setRegisteredOnInternetServer(boolean status) {
        setBoolean(IS_REGISTERED_CLOUD_SERVER, status);
    }

    public void setConfigCancelled(boolean b) {
        setBoolean(IS_CONFIG_CANCELLED, b);
    }

    /**
     * The argument is the fallback value, not a value to set; setConfigCancelled is the writer.
     */
    public boolean isConfigCancelled(boolean b) {
        return getBoolean(IS_CONFIG_CANCELLED, b);
    }

    /**
     * The station-mode IP, SSID and password are kept under three separate keys. A caller
     * switching networks must update each one, since nothing here groups them.
     */
    public String getstaionModeIp(String defaultIp) {
        return getString(stationModeIp, defaultIp);
    }

    public void setstaionModeIp(String ip) {
        setString(stationModeIp, ip);
    }

    public String getstaionModeSsid(String defaultSsid) {
        return getString(stationModeSsid, defaultSsid);
    }

    public void setstaionModeSsid(String ssid) {
        setString(stationModeSsid, ssid);
    }

    public String getStationModePass(String defaultVal) {
        return getString(STATION_MODE_PASSWORD, defaultVal);
    }

    public void setStationModePass(String val) {
        setString(STATION_MODE_PASSWORD, val);
    }

    public String getDeviceRegistrationTime(String defaultVal) {
        return getString(DeviceRegTime, defaultVal);
    }

    public void setDeviceRegistrationTime(String val) {
        setString(DeviceRegTime, val);
    }

    /**
     * Upper-case names, but the same pattern: reads the IoT firmware version string stored under
     * IOT_Firmware_Version.
     */
    public String GET_IOT_FIRMWARE_VERSION(String defaultVersion) {
        return getString(IotFirmwareVersion, defaultVersion);
    }

    public void SET_IOT_FIRMWARE_VERSION(String IotVersion) {
        setString(IotFirmwareVersion, IotVersion);
    }

    /**
     * The start, end and position sensor values are three independent strings, and no ordering
     * between start and end is checked here.
     */
    public String getStarting_Sensor(String defaultSensor) {
        return getString(Starting_Sensor, defaultSensor);
    }

    public void setStarting_Sensor(String Sensor) {
        setString(Starting_Sensor, Sensor);
    }

    public String getEnd_Sensor(String defaultSensor) {
        return getString(End_Sensor, defaultSensor);
    }

    public void setEnd_Sensor(String Sensor) {
        setString(End_Sensor, Sensor);
    }

    public String getSensors_Position(String defaultSensor) {
        return getString(Sensors_Position, defaultSensor);
    }

    public void setSensors_Position(String Sensor) {
        setString(Sensors_Position, Sensor);
    }

    /**
     * SSID and wireless MAC id use their own keys, separate from the station-mode SSID above, so
     * the two SSIDs can hold different values.
     */
    public String getSSID(String defaultSsid) {
        return getString(SSID, defaultSsid);
    }

    public void setSSID(String ssid) {
        setString(SSID, ssid);
    }

    public String getWirelessMacId(String defaultWirelessMacId) {
        return getString(WIRELESSMACID, defaultWirelessMacId);
    }

    public void setWirelessMacId(String wirelessmacid) {
        setString(WIRELESSMACID, wirelessmacid);
    }
}
