package com.sollavo.v2.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
import kotlinx.android.synthetic.main.registration_activity.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {

    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        AppConfigDataStore.getInstance().backendUrl = server.url()
    }

    @After
    fun tearDown() = server.stop()

    private fun launch(skip: Boolean = false): RegistrationActivity = Robolectric.buildActivity(
        RegistrationActivity::class.java,
        Intent(app, RegistrationActivity::class.java).putExtra(RegistrationActivity.IS_SKIP_AVAILABLE, skip)
    ).setup().get()

    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun RegistrationActivity.submit(vararg fields: String) {
        listOf(registrationName, registrationSeName, registrationEmail, registrationPassword, registrationPassword2)
            .zip(fields).forEach { (view, text) -> view.setText(text) }
        signButton.performClick()
    }

    private fun assertClosedWith(activity: Activity, result: Int) {
        waitFor { activity.isFinishing }
        assertEquals(result, shadowOf(activity).resultCode)
    }

    @Test
    fun emailSignInSwitchesToSignUpForUnknownUserThenSignsUpAndIn() {
        val first = launch()
        first.submit("", "", "new@radio.test", "secret1")
        waitFor { first.nameParent.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.registration_unknown_user), ShadowToast.getTextOfLatestToast())

        first.submit("", "", "", "", "")
        listOf(first.nameParent, first.seNameParent, first.emailParent, first.passwordParent)
            .forEach { assertNotNull(it.error) }
        first.submit("Ann", "Lee", "new@radio.test", "secret1", "secret1")
        assertClosedWith(first, Activity.RESULT_OK)
        assertEquals("Ann", server.accounts["new@radio.test"]!!["name"])

        val wrong = launch()
        wrong.submit("", "", "new@radio.test", "wrong12")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connection_error_message) }
        assertFalse(wrong.isFinishing)
        val second = launch()
        second.submit("", "", "new@radio.test", "secret1")
        assertClosedWith(second, Activity.RESULT_OK)
        val account = app.getSharedPreferences("sollavo_account", Context.MODE_PRIVATE)
        assertEquals("new@radio.test", account.getString("email", null))
    }

    @Test
    fun socialButtonsFollowSwitchesAndGoogleTokenIsRegistered() {
        SollavoDataStore.getInstance().setClientFeatures(ClientFeaturesModel(
            JSONObject("""{"facebook_login":false,"google_login":true,"twitter_login":false}""")))
        val activity = launch()
        assertEquals(View.GONE, activity.facebookCustomLogin.visibility)
        assertEquals(View.GONE, activity.twitterCustomLogin.visibility)
        assertEquals(View.VISIBLE, activity.googleCustomLogin.visibility)

        activity.googleCustomLogin.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(158, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()))
        assertClosedWith(activity, Activity.RESULT_OK)
        assertTrue(server.accounts.values.any { it["provider"] == "google" })
    }

    @Test
    fun avatarAsksPermissionAgainWhenDeniedThenPicksImage() {
        val activity = launch()
        activity.emailCustomLogin.performClick()
        activity.noAccountButton.performClick()
        activity.registrationAvatar.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(160, asked.requestCode)
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(160, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)

        activity.onRequestPermissionsResult(160, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(159, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image)
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image.toByteArray()))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, (activity.registrationAvatar.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun skipCloseAndBackCancel() {
        val skipping = launch(skip = true)
        skipping.skipLogin.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertClosedWith(skipping, Activity.RESULT_CANCELED)
        assertTrue(app.getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE)
            .getBoolean("authorization_skipped", false))

        val activity = launch()
        val sheet = BottomSheetBehavior.from(activity.bottomEmailAuthorization)
        activity.emailCustomLogin.performClick()
        waitFor { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        activity.exitRegistration.performClick()
        waitFor { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertClosedWith(activity, Activity.RESULT_CANCELED)
    }
}
