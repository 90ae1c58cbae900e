/*
 * UI listener callbacks for three button clicks, the third receiving a string.
 */
package com.lanretro.aquasmart.listener;

public interface AquasmartDialogListener extends BaseUIListener{
	void onButtonOneClick();
	void onButtonTwoClick();
	void onButtonThreeClick(String pass);

}
