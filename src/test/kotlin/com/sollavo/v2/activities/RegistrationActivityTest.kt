/*
 * Drives the registration screen through the window the way a user would, against a local
 * BackendServer, and checks what it leaves behind: the result code, the server's stored accounts,
 * toasts and shared preferences. Each test builds fresh activities with launch, opens the email
 * sheet, fills its fields with submit and then waits on the main looper with waitFor until a
 * condition holds. Replies from the server arrive off the main thread, so every check after a
 * request goes through waitFor rather than a single idle. The backend URL must point at the server
 * before any activity is built.
 */
package com.sollavo.v2.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * Fixes the screen size, so the views are laid out with real sizes and the coordinates that tap
 * works out from them stay the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RegistrationActivityTest {

    /**
     * A new server is started for each test on a free port (port 0) and stopped after it.
     */
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        // The config singleton is the only link to the server, so this has to run before launch
        // builds an activity.
        AppConfigDataStore.getInstance().backendUrl = server.url()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() takes the activity through create, start and resume, so it is laid out and can be
     * tapped.
     */
    private fun launch(skip: Boolean = false): RegistrationActivity = Robolectric.buildActivity(
        RegistrationActivity::class.java,
        Intent(app, RegistrationActivity::class.java).putExtra(RegistrationActivity.IS_SKIP_AVAILABLE, skip)
    ).setup().get()

    /**
     * Each round moves the looper's clock 50 ms forward and then sleeps 20 ms of real time, so a
     * reply from the server thread can arrive. That bounds the wait at 250 rounds, about 5 s of
     * sleep, before the test fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun Activity.tap(id: Int) { // as a finger does: down and up on the view's centre, through the window
        // Runs posted layout and animation work first, so the view's position is final before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val view = findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // The touch goes to whichever view is on top at that point, so a view covered by the sheet
        // cannot take it.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun Activity.sheet() = BottomSheetBehavior.from(findViewById<View>(R.id.bottomEmailAuthorization))

    private fun Activity.openSheet() {
        // Taps only when the sheet is not already open, then waits for its animation to settle on
        // expanded.
        if (sheet().state != BottomSheetBehavior.STATE_EXPANDED) tap(R.id.emailCustomLogin)
        waitFor { sheet().state == BottomSheetBehavior.STATE_EXPANDED }
    }

    /**
     * Fields are zipped with the ids in order, so four texts leave the second password untouched.
     * A hidden field, such as the name in sign-in mode, still gets its text but is not tapped.
     */
    private fun Activity.submit(vararg fields: String) { // in the email sheet, each shown field tapped first
        openSheet()
        listOf(R.id.registrationName, R.id.registrationSeName, R.id.registrationEmail, R.id.registrationPassword,
            R.id.registrationPassword2).zip(fields).forEach { (id, text) ->
            val field = findViewById<EditText>(id)
            if (field.isShown) tap(id).also { assertTrue(field.isFocused) }
            field.setText(text)
        }
        tap(R.id.signButton)
        assertNull(shadowOf(this).nextStartedActivity) // no social sign-in under the sheet took a tap
    }

    private fun assertClosedWith(activity: Activity, result: Int) {
        waitFor { activity.isFinishing }
        assertEquals(result, shadowOf(activity).resultCode)
    }

    @Test
    fun unknownUserSwitchesToSignUpThenSignUpAndSignIn() {
        val first = launch()
        first.submit("", "", "new@radio.test", "secret1")
        waitFor { first.visibility(R.id.nameParent) == View.VISIBLE }
        assertEquals(View.GONE, first.visibility(R.id.loginInProcess))
        assertEquals(app.getString(R.string.registration_unknown_user), ShadowToast.getTextOfLatestToast())

        first.submit("Ann", "Lee", "new@radio.test", "secret1", "secret1")
        assertClosedWith(first, Activity.RESULT_OK)
        assertEquals("Ann", server.accounts["new@radio.test"]!!["name"])

        val empty = launch().apply { openSheet(); tap(R.id.noAccountButton) }
        // Four empty fields each show an error on their layout.
        empty.submit("", "", "", "", "")
        listOf(R.id.nameParent, R.id.seNameParent, R.id.emailParent, R.id.passwordParent)
            .forEach { assertNotNull(empty.findViewById<TextInputLayout>(it).error) }

        val wrong = launch()
        wrong.submit("", "", "new@radio.test", "wrong12")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connection_error_message) }
        assertFalse(wrong.isFinishing)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.loginInProcess, R.id.nameParent).map { wrong.visibility(it) })
        wrong.submit("", "", "new@radio.test", "secret1") // the sign-in form is back for a retry
        assertClosedWith(wrong, Activity.RESULT_OK)
        assertEquals("new@radio.test", app.getSharedPreferences("sollavo_account", 0).getString("email", null))
    }

    @Test
    fun socialButtonsPerSwitchesAndGoogleSignIn() {
        SollavoDataStore.getInstance().setClientFeatures(ClientFeaturesModel(
            JSONObject("""{"facebook_login":false,"google_login":true,"twitter_login":false}""")))
        val activity = launch()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.facebookCustomLogin,
            R.id.googleCustomLogin, R.id.twitterCustomLogin).map { activity.visibility(it) })

        activity.tap(R.id.googleCustomLogin)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code is checked as it stands, so a change to it on the activity's side fails
        // this test.
        assertEquals(158, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()))
        assertClosedWith(activity, Activity.RESULT_OK)
        assertTrue(server.accounts.values.any { it["provider"] == "google" })
    }

    private fun Activity.answerPermission(result: Int) { // as the system's permission screen does
        // The permission request arrives as an activity started for result. The reply carries the
        // permission names and grant results in these extras.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(160, request.requestCode)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun avatarAsksPermissionAgainThenShowsPick() {
        val activity = launch()
        activity.openSheet()
        activity.tap(R.id.noAccountButton) // sign-up shows the avatar
        activity.tap(R.id.registrationAvatar)
        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        activity.answerPermission(PackageManager.PERMISSION_GRANTED) // asked again after the denial
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(159, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        // A 4×4 PNG is served as the picked image's content, so the avatar's bitmap width of 4
        // shows the image was decoded and set.
        val image = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image.toByteArray()))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, (activity.findViewById<ImageView>(R.id.registrationAvatar).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun skipCloseAndBackCancel() {
        val skipping = launch(skip = true)
        skipping.tap(R.id.skipLogin)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertClosedWith(skipping, Activity.RESULT_CANCELED)
        assertTrue(app.getSharedPreferences("sollavo_settings", 0).getBoolean("authorization_skipped", false))

        val activity = launch()
        activity.openSheet()
        activity.tap(R.id.exitRegistration)
        // The exit button only collapses the sheet. Back then closes the screen, also cancelled.
        waitFor { activity.sheet().state == BottomSheetBehavior.STATE_COLLAPSED }
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertClosedWith(activity, Activity.RESULT_CANCELED)
    }
}
