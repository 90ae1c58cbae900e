/*
 * Integer command codes written in hex; for registration and authentication each one equals the
 * decimal text that CommandUtil keeps, such as 0x2008 and "8200".
 */
package com.lanretro.aquasmart.constants;

/**
 * Command related constants.
 */
public interface Command {

	public static final int REGISTERATION = 0x2008; // 8200
	public static final int AUTHENTICATE_CLIENT = 0x2010; // 8208
	public static final int UPDATE_REG_LIST = 0x2011; // 8209
	/******************************* Tank Setting ************************************/
	public static final int SHOW_TANK_SETTINGS  = 0xBD7;//3031
	public static final int SHOW_TANK_INFO  	= 0xBD8;//3032

}
