/*
 * Fills the report-problem form, taps send and checks both the form's state and what the local
 * BackendServer received as reports. The three cases cover an email that fails the check, a report
 * the server accepts, and a server that cannot be reached. The report helper sets the backend URL
 * before it builds each activity.
 */
package com.sollavo.v2.activities

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import backend.BackendServer
import com.google.android.material.textfield.TextInputLayout
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ReportProblemActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port.
     */
    private val server = BackendServer.start(0)

    @After
    fun stop() = server.stop()

    private fun report(email: String, url: String = server.url()): ReportProblemActivity {
        AppConfigDataStore.getInstance().backendUrl = url
        val activity = Robolectric.buildActivity(ReportProblemActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.email).text = email
        activity.findViewById<TextView>(R.id.reportMessage).text = "No sound"
        activity.findViewById<Button>(R.id.sendButton).performClick()
        return activity
    }

    /**
     * Unlike a clock-advancing wait, this runs only what is already queued on the looper, then
     * sleeps 20 ms for the reply's thread. It gives up after 250 rounds.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun emptyOrInvalidEmailShowsItsErrorAndSendsNothing() {
        // An empty email and "ann@mail" each show their own error, and the button stays enabled
        // for another try.
        for ((email, error) in listOf("" to R.string.email_cant_be_empty, "ann@mail" to R.string.email_not_valid)) {
            val activity = report(email)
            assertEquals(activity.getString(error), activity.findViewById<TextInputLayout>(R.id.emailLayout).error)
            assertTrue(activity.findViewById<Button>(R.id.sendButton).isEnabled)
        }
        // Gives any stray request 200 ms to reach the server before the test checks that none
        // arrived.
        Thread.sleep(200)
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun validEmailSendsTheReportThenToastsAndCloses() {
        val activity = report("ann@mail.com")
        idleUntil { activity.isFinishing }
        assertEquals("No sound", server.reports.single()["message"])
        assertEquals("ann@mail.com", server.reports.single()["email"])
        assertEquals(activity.getString(R.string.reported_error_notification), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableBackendKeepsTheForm() {
        // The socket is closed as soon as its port is read, so nothing listens there and the
        // connection fails.
        val activity = report("ann@mail.com", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val button = activity.findViewById<Button>(R.id.sendButton)
        // While sending, the button's text starts with the in-process string. After the failure
        // the button is enabled again with its first text, and the screen stays open.
        assertTrue(button.text.startsWith(activity.getString(R.string.send_report_in_process)))
        idleUntil { button.isEnabled }
        assertEquals(activity.getString(R.string.report_problem), button.text.toString())
        assertFalse(activity.isFinishing)
    }
}
