/*
 * Shared tag strings, each set to a component name; CLIENT_REGISTRATION holds
 * "ClientRegistrationFragment", not its field name.
 */
package com.lanretro.aquasmart.constants;

public class TAGS {
    public static final String WifiBroadcastReceiver = "WifiBroadcastReceiver";
    public static final String USBBroadcastReceiver = "USBBroadcastReceiver";
    public static final String CLIENT_REGISTRATION = "ClientRegistrationFragment";
    public static final String SplashActivity = "SplashActivity";
}
