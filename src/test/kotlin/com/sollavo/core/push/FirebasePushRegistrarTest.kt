/*
 * Covers two parts of FirebasePushRegistrar. A Firebase app is created from the client's firebase
 * keys only when they are complete: a blank API key makes setup fail, and no app is created. The
 * push token reaches the backend only while the IS_FCM preference is true. The token test points
 * the backend URL at a local BackendServer and waits for its requests.
 */
package com.sollavo.core.push

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.google.firebase.FirebaseApp
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.common.PreferenceSettings
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebasePushRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val registrar = FirebasePushRegistrar.getInstance()

    /**
     * Runs before each test and clears any Firebase apps, so setup starts with none.
     */
    @Before
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun firebaseIsSetUpOnlyWithAllKeys() {
        // The test relies on the client features in the data store containing firebase keys.
        val keys = SollavoDataStore.getInstance().clientFeatures!!.firebaseKeys!!
        assertTrue(registrar.configureFirebase(app))
        assertEquals(keys.firebaseApiKey, FirebaseApp.getInstance().options.apiKey)

        // Clears the default app so the second attempt cannot find one already set up.
        FirebaseApp.clearInstancesForTest()
        // A copy of the keys that differs only by a blank API key.
        assertFalse(registrar.initFirebaseApp(app, keys.copy(firebaseApiKey = "")))
        assertTrue(FirebaseApp.getApps(app).isEmpty())
    }

    @Test
    fun tokenGoesToTheBackendOnlyWhileFcmIsTheChannel() {
        val server = BackendServer.start(0)
        // Points requests at the local test server.
        AppConfigDataStore.getInstance().backendUrl = server.url()
        val settings = app.getSharedPreferences(PreferenceSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
        // commit writes synchronously, so the flag is already set when the next call reads it.
        settings.edit().putBoolean(PreferenceSettings.IS_FCM, false).commit()
        registrar.sendTokenToServer("gcm-token")
        settings.edit().putBoolean(PreferenceSettings.IS_FCM, true).commit()
        registrar.sendTokenToServer("fcm-token")
        // Polls for up to about 5 seconds (250 checks, 20 ms apart) for a request to reach the
        // server.
        repeat(250) { if (server.pushTokens.isEmpty()) Thread.sleep(20) }
        // Runs any work queued on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the token sent while IS_FCM was true arrives, with its fcm value sent as "true".
        assertEquals(listOf("fcm-token" to "true"), server.pushTokens.map { it["token"] to it["fcm"] })
        server.stop()
    }
}
