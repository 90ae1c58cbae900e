/*
 * UI listener callback that receives the new title string.
 */
package com.lanretro.aquasmart.listener;

public interface TitleListner extends BaseUIListener {
    public void onTitleChanged(String title);
}
