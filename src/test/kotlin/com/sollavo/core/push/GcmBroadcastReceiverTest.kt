/*
 * Drives the GCM receiver through real ordered broadcasts of the RECEIVE action under Robolectric.
 * Each test starts with a fresh local backend, the GCM channel selected and the app in the
 * background. The tests check the notification texts and deep link, that a repeated message id is
 * not shown again, that update messages open the store page, and that nothing is shown when push
 * is disabled or FCM is the channel. They also check that a broadcast from the iid sender removes
 * the stored registration id, and that a push in the foreground is only recorded as an event.
 */
package com.sollavo.core.push

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.v2.common.PreferenceSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GcmBroadcastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences(PreferenceSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each read sees the notifications currently shown, including after cancelAll.
     */
    private val shown get() = shadowOf(notificationManager).allNotifications
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, stopped in
     * stop().
     */
    private val server = BackendServer.start(0)
    private val message = """{"msgID":"m1","title":"Live","text":"On air","page":"show","station":"s1","link":"sollavo://show/7"}"""

    @Before
    fun gcmChannel() {
        AppConfigDataStore.getInstance().backendUrl = server.url()
        settings.edit().putBoolean(PreferenceSettings.IS_FCM, false).commit()
        // Background by default, because a push that arrives in the foreground is not shown.
        inForeground(false)
    }

    @After
    fun stop() = server.stop()

    /**
     * Fakes the running-process list with one entry for this process, at foreground or cached
     * importance.
     */
    private fun inForeground(foreground: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }))

    /** Sends a GCM RECEIVE broadcast; returns its final result code. */
    private fun push(content: String?, from: String? = null): Int {
        // Stays 0 if the final receiver never runs.
        var result = 0
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", content).putExtra("from", from)
        // The final receiver runs after every other receiver of the broadcast, so it reads the
        // result code they left.
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { result = resultCode }
        }, null, 0, null, null)
        // Delivers the broadcast by draining the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun messageShowsOnceWithItsDeepLink() {
        // The initial code is 0, which is not RESULT_OK, so RESULT_OK here means the receiver set
        // it.
        assertEquals(Activity.RESULT_OK, push(message))
        val notification = shown.single()
        assertEquals("Live", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On air", notification.extras.getString(Notification.EXTRA_TEXT))
        // The deep-link parameters travel as a JSON string in an extra of the intent saved in the
        // content intent.
        val deepLink = JSONObject(shadowOf(notification.contentIntent).savedIntent
            .getStringExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS")!!)
        assertEquals("show|s1|sollavo://show/7", "${deepLink["page"]}|${deepLink["station"]}|${deepLink["link"]}")

        // After clearing, the same msgID must not produce a second notification.
        notificationManager.cancelAll()
        push(message)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun updateMessageOpensTheStorePage() {
        push("""{"msgID":"u1","title":"Update","text":"New version","new_version_available":true}""")
        // The store link is built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}",
            shadowOf(shown.single().contentIntent).savedIntent.dataString)
    }

    @Test
    fun disabledPushAndFcmModeShowNothing() {
        settings.edit().putBoolean(PreferenceSettings.PUSH_ENABLED, false).commit()
        push(message)
        // Push is enabled again, but with FCM as the channel the receiver still answers OK and
        // shows nothing.
        settings.edit().putBoolean(PreferenceSettings.PUSH_ENABLED, true).putBoolean(PreferenceSettings.IS_FCM, true).commit()
        assertEquals(Activity.RESULT_OK, push(message))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun removeIdBroadcastClearsTheRegistrationId() {
        // Stores a registration id. The next broadcast has no message and comes from the iid
        // sender.
        PushUtils.preferences(app).edit().putString(GcmRegisterUtils.PROPERTY_REG_ID, "reg-1").commit()
        push(null, "google.com/iid")
        assertFalse(PushUtils.preferences(app).contains(GcmRegisterUtils.PROPERTY_REG_ID))
    }

    @Test
    fun pushInTheForegroundRecordsTheIgnoredPushEventAndShowsNothing() {
        // A push with a different id in the background, before switching to the foreground.
        push(message.replace("m1", "background"))
        notificationManager.cancelAll()
        inForeground(true)
        push(message)
        assertTrue(shown.isEmpty())
        // Waits up to about 5 seconds for the event for m1. The exact list also shows that the
        // background push recorded no event.
        repeat(250) { if (server.events.none { it["msg_id"] == "m1" }) Thread.sleep(20) }
        assertEquals(listOf("push_id|m1|1"), server.events.map { "${it["event"]}|${it["msg_id"]}|${it["value"]}" })
    }
}
