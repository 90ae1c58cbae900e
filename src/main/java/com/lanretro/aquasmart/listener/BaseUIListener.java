package com.lanretro.aquasmart.listener;

/**
 * This is a base UI listener interface, which is extended by the UI listener interfaces.
 */
public interface BaseUIListener {
}
