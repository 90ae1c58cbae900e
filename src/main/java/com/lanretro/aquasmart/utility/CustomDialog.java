/*
 * Builds every app dialog from one layout through a single private show method, whose arguments
 * choose the title, message, password field and one or two buttons. The public methods only differ
 * in which texts they pass and whether the password field and the configuration flag are used.
 * Each dialog cannot be cancelled by back or outside touch, so it closes only through a button,
 * and each button dismisses it before calling the listener.
 */
package com.lanretro.aquasmart.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.AquasmartDialogListener;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;

/**
 * The app's dialogs. The positive button calls onButtonOneClick and the negative one
 * onButtonTwoClick; in the two admin-password dialogs OK sends the password (8212) after
 * onButtonOneClick, and Cancel calls onButtonThreeClick with the text typed.
 */
public class CustomDialog {

    /**
     * Created eagerly, so getInstance always returns the same object; only showYesNoAlert needs
     * it, the rest are static.
     */
    private static final CustomDialog instance = new CustomDialog();
    public static String du_pkt;

    public static CustomDialog getInstance() {
        return instance;
    }

    public static void showDialogOk(Context context, String title, String message, String okText, AquasmartDialogListener listener) {
        show(context, title, message, null, okText, null, false, listener);
    }

    public static void showDialogInfoOk(Context context, String title, String message, String okText, AquasmartDialogListener listener) {
        show(context, title, message, null, okText, null, false, listener);
    }

    public void showYesNoAlert(Context context, String title, String message, String yesText, String noText, AquasmartDialogListener listener) {
        // The yes text goes on button one and the no text on button two, so yes calls
        // onButtonOneClick.
        show(context, title, message, noText, yesText, null, false, listener);
    }

    public static void showDialog(Context context, String title, String message, String cancelText, String okText, AquasmartDialogListener listener) {
        show(context, title, message, cancelText, okText, null, false, listener);
    }

    public static void showDialogEditText(Context context, String title, String message, String cancelText, String okText, AquasmartDialogListener listener, RelativeLayout baseLayout) {
        // The hint "" is not null, so this dialog shows the password field and goes down the
        // password paths of both buttons.
        show(context, title, message, cancelText, okText, "", false, listener);
    }

    /**
     * Cancel here also marks the configuration as cancelled, so the prompt is not shown again.
     */
    public static void showDialogConfigureSettings(Context context, String message, String hint, String cancelText, String okText, AquasmartDialogListener listener, RelativeLayout baseLayout) {
        // The message is placed in the title view, and the empty message view is hidden by
        // setText.
        show(context, message, "", cancelText, okText, hint, true, listener);
    }

    /**
     * A null passwordHint shows no password field; a null buttonTwoText shows one button.
     */
    private static void show(final Context context, String title, String message, String buttonTwoText, String buttonOneText,
                             final String passwordHint, final boolean configure, final AquasmartDialogListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        // Without this, back or an outside touch could close the dialog with no listener call.
        dialog.setCancelable(false);
        setText((TextView) dialog.findViewById(R.id.tv_dialog_title), title);
        setText((TextView) dialog.findViewById(R.id.tv_dialog_message), message);
        final EditText password = dialog.findViewById(R.id.et_dialog_password);
        if (passwordHint != null) {
            password.setVisibility(View.VISIBLE);
            password.setHint(passwordHint);
        }
        Button buttonOne = dialog.findViewById(R.id.btn_dialog_one);
        buttonOne.setText(buttonOneText);
        buttonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is gone even if the listener throws.
                dialog.dismiss();
                listener.onButtonOneClick();
                if (passwordHint != null) {
                    // Read after onButtonOneClick returns, whatever the listener did; the text is
                    // sent as typed, including empty.
                    USBBroadcastReceiver.write(PacketsUrl.verifyingAdminPassword(password.getText().toString()));
                }
            }
        });
        Button buttonTwo = dialog.findViewById(R.id.btn_dialog_two);
        // An empty text hides the button as well as a null one.
        setText(buttonTwo, buttonTwoText);
        buttonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Plain dialogs end here, so configure only matters for password dialogs.
                if (passwordHint == null) {
                    listener.onButtonTwoClick();
                    return;
                }
                if (configure) {
                    // Set before the listener runs, so the listener already sees the flag stored.
                    AquaSmartPreference.getInstance(context).setConfigCancelled(true);
                }
                // The typed text is passed even though the dialog was cancelled.
                listener.onButtonThreeClick(password.getText().toString());
            }
        });
        dialog.show();
    }

    private static void setText(TextView view, String text) {
        if (text == null || text.length() == 0) {
            // GONE rather than INVISIBLE, so a hidden title or button leaves no empty space.
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
