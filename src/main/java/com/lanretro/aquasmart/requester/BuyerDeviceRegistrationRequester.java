/*
 * Registers buyer device information with a server and records how the attempt went. It follows
 * the same flow as the app registration requester: wait, log the payload, call
 * HTTPOperationController.requestBuyerDeviceInfoRegistration, and map the response. The result
 * goes into the "isSent" preference in "Aqua_Logs" and the registered-on-internet-server flag in
 * AquaSmartPreference. A notification is posted on every failure. It differs in that run() first
 * pauses two seconds and uses a different HTTP call.
 */
package com.lanretro.aquasmart.requester;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.ws.HTTPOperationController;
import com.lanretro.aquasmart.ws.JsonResponse;

import java.text.DateFormat;
import java.util.Date;

public class BuyerDeviceRegistrationRequester implements Runnable {

    private MultiJsonModel requestMacSIgnup;

    private String url;
    /**
     * Held for the whole life of the runnable, because run() and showNotification both need it for
     * preferences, resources and system services.
     */
    Context context;


    public BuyerDeviceRegistrationRequester(MultiJsonModel signUpNormalUsersDetail, String url, Context context) {
        this.requestMacSIgnup = signUpNormalUsersDetail;
        this.url = url;
        this.context = context;

        // Logs the model when the requester is built, so a null model fails at construction, not
        // inside run().
        Log.i("requestMacSIgnup", requestMacSIgnup.toString());
    }

    public void run() {


        // Blocks the running thread for 2000 ms before any work. If the thread is interrupted, the
        // stack trace is printed and the request goes ahead at once.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPref =
                context.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The leading newline puts the payload on its own line in the log file, below the class
        // name and timestamp.
        Logger.wrtOnFil(this.getClass().getName(), "\n" + requestMacSIgnup.toMapString(), DateFormat.getDateTimeInstance().format(new Date()));

        JsonResponse res = HTTPOperationController.getInstance().requestBuyerDeviceInfoRegistration(requestMacSIgnup, url);
        // A null response means no connection; the flags are cleared and the user is alerted.
        if (res == null) {
            Logger.d(this.getClass().getName(), "No internet");
            Logger.wrtOnFil(this.getClass().getName(), "No internet", DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);
            editor.putBoolean("isSent", false);
            editor.commit();
            showNotification();

        } else if (res.getResponseCode() == 401) {
            Logger.d(this.getClass().getName(), "UnAuthorized");
            Logger.wrtOnFil(this.getClass().getName(), "UnAuthorized", DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);

            editor.putBoolean("isSent", false);
            editor.commit();
            showNotification();
        } else if (res.getResponseCode() != 200) {
            // Covers every status except 200 and 401; for example, 503 lands here and is logged
            // with the generic unknown_error text.
            String message = context.getResources().getString(R.string.unknown_error);
            Logger.d(this.getClass().getName(), message);
            Logger.wrtOnFil(this.getClass().getName(), message, DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);

            editor.putBoolean("isSent", false);
            editor.commit();
            message = message + "\n" + " STATUS CODE= " + res.getResponseCode();
            showNotification();
        } else {
            // Success needs exactly status 200; the server's response body is written to both the
            // debug log and the log file.
            Logger.d(this.getClass().getName(), "FOR CLOUD respnse : " + res.getResponseString());
            Logger.wrtOnFil(this.getClass().getName(), "FOR CLOUD respnse : " + res.getResponseString(), DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(true);

            editor.putBoolean("isSent", true);
            editor.commit();
        }
    }

    public void showNotification() {

        Resources r = context.getResources();

        // Builds the same alert as the app requester, with the same title, text and system icon.
        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(r.getString(R.string.notification_title))
                .setSmallIcon(android.R.drawable.ic_menu_report_image)
                .setContentTitle(r.getString(R.string.notification_title))
                .setContentText(r.getString(R.string.notification_text))
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared with AppRegistrationRequester, so repeated failures from either class
        // replace a single notification.
        notificationManager.notify(0, notification);
    }
}
