/*
 * Sends an app registration payload to the given URL on whatever thread runs it, then records how
 * the attempt went. The constructor stores the model, URL and context, and run() reads all three
 * later. run() logs the payload and passes it to
 * HTTPOperationController.requestAppInfoRegistration. It then writes the outcome in two places:
 * the "isSent" flag in the "Aqua_Logs" shared preferences and the registered-on-internet-server
 * flag in AquaSmartPreference. Every failure branch also calls showNotification to post a
 * status-bar alert.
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

public class AppRegistrationRequester implements Runnable

{
    private MultiJsonModel requestMacSIgnup;

    private String url;
    /**
     * Used both to open shared preferences and resources in run() and to reach the notification
     * service in showNotification.
     */
    Context context;

    public AppRegistrationRequester(MultiJsonModel signUpNormalUsersDetail, String url, Context context) {
        this.requestMacSIgnup = signUpNormalUsersDetail;
        this.url = url;
        this.context = context;

        // Calls toString on the model right away, so a null model throws here rather than later in
        // run().
        Log.i("requestMacSIgnup", requestMacSIgnup.toString());
    }

    @Override
    public void run() {

        // Every branch below puts "isSent" and commits it synchronously, so the flag always
        // reflects the latest attempt.
        SharedPreferences sharedPref =
                context.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Logger.wrtOnFil(this.getClass().getName(), requestMacSIgnup.toMapString(), DateFormat.getDateTimeInstance().format(new Date()));
        JsonResponse res = HTTPOperationController.getInstance().requestAppInfoRegistration(requestMacSIgnup, url);
        // A null response is treated as a missing connection, not as a server reply.
        if (res == null) {
            Logger.d(this.getClass().getName(), "No internet");
            Logger.wrtOnFil(this.getClass().getName(), "No internet", DateFormat.getDateTimeInstance().format(new Date()));
            editor.putBoolean("isSent", false);

            editor.commit();
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);
            showNotification();

        } else if (res.getResponseCode() == 401) {
            Logger.d(this.getClass().getName(), "UnAuthorized");
            Logger.wrtOnFil(this.getClass().getName(), "UnAuthorized", DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);

            editor.putBoolean("isSent", false);
            editor.commit();
            showNotification();
        } else if (res.getResponseCode() != 200) {
            // Reached for any status other than 200 and 401, for example 500 or 404; the text
            // comes from the unknown_error string resource.
            String message = context.getResources().getString(R.string.unknown_error);
            Logger.d(this.getClass().getName(), message);
            Logger.wrtOnFil(this.getClass().getName(), message, DateFormat.getDateTimeInstance().format(new Date()));
            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(false);

            editor.putBoolean("isSent", false);
            editor.commit();
            message = message + "\n" + " STATUS CODE= " + res.getResponseCode();
            showNotification();
        } else {

            // Only status 200 counts as success and is the one path that sets both flags to true
            // and posts no notification.
            Logger.d(this.getClass().getName(), "FOR CLOUD respnse : " + res.getResponseString());
            Logger.wrtOnFil(this.getClass().getName(), "FOR CLOUD respnse : " + res.getResponseString(), DateFormat.getDateTimeInstance().format(new Date()));

            AquaSmartPreference.getInstance(context).setRegisteredOnInternetServer(true);

            editor.putBoolean("isSent", true);
            editor.commit();

        }
    }

    public void showNotification() {

        Resources r = context.getResources();

        // Auto-cancel removes the notification once the user taps it; the ticker and title share
        // one string resource.
        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(r.getString(R.string.notification_title))
                .setSmallIcon(android.R.drawable.ic_menu_report_image)
                .setContentTitle(r.getString(R.string.notification_title))
                .setContentText(r.getString(R.string.notification_text))
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses notification id 0, which is the same id BuyerDeviceRegistrationRequester uses, so a
        // later failure from either class replaces any earlier alert rather than stacking a new
        // one.
        notificationManager.notify(0, notification);
    }
}
