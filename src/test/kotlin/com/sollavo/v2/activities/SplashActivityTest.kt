/*
 * Checks that the settings are already loaded when the app starts, before any activity is built:
 * the backend URL, client and app features, and a FirebaseApp. Then it checks that the splash
 * screen opens registration with skipping allowed and finishes.
 */
package com.sollavo.v2.activities

import com.google.firebase.FirebaseApp
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun appStartLoadsSettingsSetsUpPushAndOpensRegistration() {
        val app = RuntimeEnvironment.getApplication()
        // These values are the ones the settings file in the test assets is expected to hold.
        assertEquals("http://localhost:8080/", AppConfigDataStore.getInstance().backendUrl)
        assertTrue(SollavoDataStore.getInstance().clientFeatures.googleLogin)
        assertEquals(2, SollavoDataStore.getInstance().featuresModel.numOfColumns)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(RegistrationActivity.IS_SKIP_AVAILABLE, false))
        assertTrue(splash.isFinishing)
        // Building the started intent shows that registration can open from the splash screen's
        // intent.
        Robolectric.buildActivity(RegistrationActivity::class.java, started).setup()
    }
}
