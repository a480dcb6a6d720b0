/*
 * Receives legacy GCM broadcasts and turns their payloads into one system notification, or clears
 * the stored registration ID when the broadcast comes from the instance-ID sender. onReceive
 * passes RECEIVE broadcasts to onHandleIntent only when preferences say FCM is not the current
 * channel. handlePush then pulls the payload string out of the extras. handleContent checks that
 * push is enabled, parses the JSON and drops repeats of the last shown message ID. It also skips
 * display while playback runs or the app is in the foreground. Otherwise showPushNotification
 * posts what createPushNotification builds, always under one fixed ID. The notification manager is
 * cached per receiver instance.
 */
package com.sollavo.core.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    //==========================================================================
    //                               Constants
    //==========================================================================

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Payload key that, when true, makes tapping the notification open the store listing instead
     * of the app.
     */
    private static final String UPDATE_APP_KEY = "new_version_available";
    private static final String CHANNEL_ID = "push_notification_channel";

    /**
     * Value of the "from" extra that makes onReceive clear the registration ID instead of handling
     * a message.
     */
    private static final String GCM_REMOVE_ID = "google.com/iid";

    /**
     * All notifications share this ID, so a new push replaces the one still shown instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 18652;

    //==========================================================================
    //                              variables
    //==========================================================================

    private NotificationManager notificationManager;

    // ==========================================================================
    //                              private methods
    // ==========================================================================

    private JSONObject generateDeepObject(JSONObject json) throws JSONException {
        // optString yields "" for missing keys, so "page" and "station" are always present,
        // possibly empty, while the other four are added only when non-empty; e.g.
        // {"page":"home","link":""} becomes {"page":"home","station":""}.
        String page = json.optString("page");
        String link = json.optString("link");
        String clickUrl = json.optString("clickurl");
        String showId = json.optString("showid");
        String station = json.optString("station");
        String source = json.optString("source");

        JSONObject deepObject = new JSONObject();
        deepObject.put("page", page);
        deepObject.put("station", station);

        if (!TextUtils.isEmpty(link)) {
            deepObject.put("link", link);
        }
        if (!TextUtils.isEmpty(clickUrl)) {
            deepObject.put("clickurl", clickUrl);
        }
        if (!TextUtils.isEmpty(showId)) {
            deepObject.put("showid", showId);
        }
        if (!TextUtils.isEmpty(source)) {
            deepObject.put("source", source);
        }

        return deepObject;
    }

    private void handleContent(Context context, String content) {
        try {
            PageFeatureModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();

            // Push counts as enabled only when the user preference is on and the client features
            // are absent or enable push; e.g. no features and preference on gives true.
            boolean enabled = ((clientFeatures == null || clientFeatures
                    .isPushEnabled()) && PreferenceSettings.getInstance().isPushEnabled());

            if (!enabled) {
                // This recomputation only feeds the log line; the method returns whatever its
                // value.
                enabled = clientFeatures != null && clientFeatures
                        .isPushEnabled();
                Log.d(TAG, "enabled=" + enabled);
                Log.d(TAG, "User is null");
                return;
            } else {
                Log.d(TAG, "enabled= " + enabled);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            String msgID = jsonObject.optString("msgID");
            String topicID = jsonObject.optString("topicID");
            String title = jsonObject.optString("title");
            String text = jsonObject.optString("text");
            boolean updateApp = jsonObject.optBoolean(UPDATE_APP_KEY, false);

            JSONObject deepObject = generateDeepObject(jsonObject);
            // A payload without msgID compares as the empty string. The stored ID is the receiver
            // of equals, so a null from PushUtils would throw and be caught below.
            String previousMessageId = PushUtils.getLastMessageId(context);

            if (previousMessageId.equals(msgID)) {
                Log.d(TAG, "Message repeat of: " + previousMessageId);
                return;
            }

            // Suppressed messages are still reported with newPushIdRequest but are not stored as
            // the last ID, so a later copy with the same msgID can still be shown.
            if (shouldNotShowNotification(context)) {
                Log.d(TAG, "GCM message ignored");
                RecordEventRequest.newPushIdRequest(msgID, 1).send();
                return;
            }

            showPushNotification(context, title, text, deepObject, updateApp);

            // The ID is stored only after the notification was posted; if posting throws, the
            // message is not marked as seen.
            PushUtils.setLastMessageId(context, msgID);
        } catch (Exception e) {
            Log.d(TAG, "EX: " + e);
        }
    }

    private void handlePush(Context context, Bundle data) {
        String messageBundle = data.toString();
        Log.d(TAG, "Received bundle: " + messageBundle);

        // "message" takes precedence and "default" is the fallback; if both are empty or missing,
        // nothing happens.
        String message = data.getString("message");
        if (TextUtils.isEmpty(message))
            message = data.getString("default");

        if (!TextUtils.isEmpty(message))
            handleContent(context, message);
    }

    private void initChannels(Context context) {
        // Notification channels exist only from Android O, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Push messages notification",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notification displays, when push comes");

        // Runs every time a notification is built, deleting and then recreating the channel with
        // this ID.
        if (getNotificationManager(context) != null) {
            getNotificationManager(context).deleteNotificationChannel(CHANNEL_ID);
            getNotificationManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * Prefers a market: URI pinned to the Play Store activity; when no activity from that package
     * resolves, it falls back to the web listing URL.
     */
    private Intent openAppRating(Context context) {
        String packageName = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(rateIntent, 0);
        boolean marketFound = false;

        // find market app
        for (ResolveInfo resolveInfo : resolveInfos) {
            // The first resolved activity from the Play Store package wins and the loop stops.
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                marketFound = true;
                break;
            }
        }

        if (!marketFound) {
            // The fallback is a fresh intent, so the task flags set above apply only to the market
            // intent.
            rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }

        return rateIntent;
    }

    /**
     * True when playback is running or checkAppInForeground reports true.
     */
    private boolean shouldNotShowNotification(Context context) {
        // The null check guards isPlaying when the playback service has no instance.
        boolean isPlaying =
                PlaybackService.getInstance() != null &&
                        PlaybackService.getInstance().isPlaying();

        boolean inForeground = GcmRegisterUtils.checkAppInForeground(context);

        Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  -" + " " + inForeground);

        // Only when the app is in the background and nothing is playing does this return false,
        // letting the notification show.
        if (!inForeground && !isPlaying) {
            return false;
        }

        return true;
    }


    // ==========================================================================
    //                              public methods
    // ==========================================================================

    public Notification createPushNotification(Context context, String title, String text,
                                               JSONObject deepObject, boolean updateApp) {
        // Deep linking
        PackageManager pm = context.getPackageManager();
        // Uses the package's launcher intent and falls back to SplashActivity when the package has
        // none.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null)
            launchIntent = new Intent(context, SplashActivity.class);

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The deep-link JSON travels as a string under this fixed extra key for the launched
        // activity to read.
        launchIntent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", deepObject.toString());

        PendingIntent pIntent;
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification with an equal intent
        // overwrites the extras held by an earlier PendingIntent.
        if (!updateApp) {
            pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getActivity(context, 0, openAppRating(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The channel must exist before a notification on CHANNEL_ID is posted on Android O and
        // later.
        initChannels(context);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID);
        notification
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        return notification.build();
    }

    /**
     * Looks up the system service once and reuses it for later calls on the same receiver.
     */
    public NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null)
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager;
    }

    protected void onHandleIntent(Context context, @Nullable Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleIntent. Intent argument is null. Can't continue.");
        } else {
            Bundle extras = intent.getExtras();
            // The GoogleCloudMessaging instance is used here only to classify the intent's message
            // type.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            Log.d(TAG, "Message type received: " + messageType);
            if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
                /**
                 * Filter messages based on message type. Send errors, deleted
                 * messages and unrecognized message types are ignored.
                 * */
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // If it's a regular GCM message, do some work.
                    AnalyticsHelper.pushReceived();
                    // Only regular messages with non-empty extras are counted for analytics and
                    // handled.
                    handlePush(context, extras);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent inIntent) {
        // inIntent is dereferenced directly here.
        String action = inIntent.getAction();

        Log.d(TAG, "New push came with action " + action);

        String from = inIntent.getStringExtra("from");
        Log.d(TAG, "new gcm message received from:" + from);

        // The sender check runs before the action check, so an instance-ID broadcast clears the
        // registration ID whatever its action and leaves the result code untouched.
        if (GCM_REMOVE_ID.equals(from)) {
            GcmRegisterUtils.clearRegId(context);
        } else if (ACTION_RECEIVE.equals(action)) {
            PreferenceSettings settings = PreferenceSettings.getInstance();
            if (!settings.isFCM()) {
                Log.d(TAG, "GCM message received and GCM is a current push receiver");
                onHandleIntent(context, inIntent);
            } else {
                Log.d(TAG, "GCM message received,but FCM is a current push receiver. Ignore this section");
            }

            // RESULT_OK is set for every RECEIVE broadcast, including those ignored because FCM is
            // current.
            setResultCode(Activity.RESULT_OK);

        }
    }

    public void showPushNotification(Context context, String title, String text,
                                     JSONObject deepObject, boolean updateApp) {
        Notification notification = createPushNotification(context, title, text, deepObject, updateApp);
        // Posting under the fixed NOTIFICATION_ID replaces any earlier push notification still
        // shown.
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
    }
}
