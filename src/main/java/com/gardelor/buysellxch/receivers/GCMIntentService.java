/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. onHandleIntent sorts
 * each intent by message type: a send error posts a fixed "error" notification, deleted-message
 * notices are dropped, and regular messages go to processMessage. processMessage reads a "type"
 * extra and a JSON "content" extra, then shows a notification, starts a sync through the
 * application's DataUpdater, or does nothing. Every notification opens Launcher, and the wakeful
 * receiver's wake lock is released after every intent.
 */
package com.gardelor.buysellxch.receivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardelor.buysellxch.Application;
import com.gardelor.buysellxch.Launcher;
import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.threads.DataUpdater;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
    /**
     * All notifications posted here share this one id, so each notify call replaces the
     * notification already shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = R.drawable.ic_launcher;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("SVS", "GCMIntentService onHandleIntent");
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips every branch and only has its wake lock released.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
             * Filter messages based on message type and ignore any message
			 * types that are not handled here.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType))
            {
                Log.e("SVS", "GCMIntentService error type");
                Intent notification = new Intent(this, Launcher.class);
                notification.setAction("com.gardelor.buysellxch.gcm");
                notification.addCategory(Intent.CATEGORY_LAUNCHER);
                notification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sendNotification(notification, "error");
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType))
            {
                // messages deleted on the server are ignored
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType))
            {
                Log.i("SVS", extras.toString());

                try {
                    // Bad JSON content or a non-numeric adid is caught and logged below, so one
                    // bad message still reaches the wake lock release.
                    processMessage(extras);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }




    private void sendNotification(Intent notification, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 1003 with FLAG_CANCEL_CURRENT cancels any earlier pending intent under that
        // code and makes a new one, so a tap opens Launcher with this notification's extras rather
        // than an older message's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1003,
                notification, PendingIntent.FLAG_CANCEL_CURRENT);


        // Auto-cancel removes the notification once it is tapped; the big text style shows the
        // whole message when expanded, and the content text is the collapsed line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setAutoCancel(true)
                .setSound(
                        RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Mauritius Buy.Sell.Xch")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);


        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Reads the "type" extra and a JSON "content" extra and acts on the type. A missing or unknown
     * type does nothing. A content string that is not valid JSON throws JSONException, and an ad
     * message's non-numeric adid NumberFormatException, to the caller, which logs it.
     */
    private void processMessage(Bundle extras) throws JSONException {
        // Empty defaults mean a missing type falls to the default branch, and a missing display
        // text suppresses display-only notifications.
        String type = "";
        String display = "";
        JSONObject content = new JSONObject();

        Intent notification = new Intent(this, Launcher.class);
        notification.setAction("com.gardelor.buysellxch.gcm");
        notification.addCategory(Intent.CATEGORY_LAUNCHER);
        // The whole GCM payload, type and content included, goes to Launcher as extras of the
        // intent it opens with.
        notification.putExtras(extras);
        notification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // unwrap the extras

        if (extras.containsKey("type"))
            type = extras.getString("type");
        if (extras.containsKey("content")) {
            // The content extra is a JSON string; for example {"display":"New ad"} gives display
            // "New ad", and content without a display key leaves it empty.
            content = new JSONObject(extras.getString("content"));
            if (content.has("display"))
                display = content.getString("display");
        }

        switch (type) {
            case "notif_displayonly":
                Log.i("SVS", "We just need to display this");
                if (!display.isEmpty())
                    sendNotification(notification, display);
                break;
            case "notif_sync":
                Log.i("SVS", "Auto-Sync requested");
                // A sync request posts no notification; it only asks the application's shared
                // DataUpdater to sync now.
                DataUpdater du = ((Application) getApplication())
                        .getDataUpdater();
                du.syncDataNow();
                break;
            case "notif_aditem":
                // An ad message without adid is ignored; with one, the notification is posted even
                // when display is empty, once the id passes the numeric parse.
                if (content.has("adid")) {
                    // the ad id must be numeric
                    Long.parseLong(content.getString("adid"));
                    sendNotification(notification, display);
                }
                break;
            default:
                break;
        }

    }


}
