package com.example.wifi.Utils;

/**
 * Both fields start empty and are plain mutable statics shared across the process.
 */
public class ConstantUtil {

    // Station Mode IP of IOT Device
    public static String stationModeIP = "";
    public static String Mac_id = "";
}
