/*
 * Holds string constants for a web service: a base server URL, a full logs URL, endpoint names,
 * and camelCase keys for app and device fields. Because they sit in an interface, all fields are
 * implicitly public, static and final.
 */
package com.lanretro.aquasmart.ws;

public interface URLConstants {
    /**
     * The base ends with a slash, so adding an endpoint name such as addLogs yields exactly
     * URL_ADD_LOGS.
     */
    String URL_SERVER = "http://203.0.113.10:8080/neotech/buyerInfo/";
    String URL_ADD_LOGS = "http://203.0.113.10:8080/neotech/buyerInfo/addLogs";
    /*-------------------------App Information------------------------*/
    public static final String URL_APP_INFO = "addAppInfo";
    public static final String PRODUCT_APP_VERSION = "productAppVersion";
    public static final String APP_NAME = "AquaSmart";
    /*-------------------------Device Information------------------------*/
    public static final String URL_DEVICE_INFO = "addDeviceInfo";
    public static final String IMEI_Number = "imeiNumber";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String MAC_ID = "macId";
    public static final String OS_NAME = "osName";
    public static final String OS_VERSION = "osVersion";
    public static final String FW_VERSION = "fwVersion";
    public static final String HW_VERSION = "hwVersion";
    public static final String PRODUCT_NAME = "productName";
    public static final String PRODUCT_MODEL = "productModel";
    public static final String MOBILE_NUMBER = "mobileNumber";
    public static final String NAME = "name";
    /**
     * The value is shortened to licNumber, so it does not match the constant name word for word.
     */
    public static final String LICENSE_NUMBER = "licNumber";
    public static final String GEO_LOCATION = "geoLocation";
    public static final String DATE_TIME = "dateTime";
}
