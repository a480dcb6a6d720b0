/*
 * Collects an email and a problem description, then sends them as a report through
 * ReportProblemViewModel. A button click only asks the model to validate the email. The result
 * comes back through emailLiveData, and only a VALID result triggers sending. While the send runs,
 * the model's timer drives timeLiveData, which animates dots on the disabled button.
 * responseLiveData then stops the timer and restores the button, and closes the screen on success.
 * setContentView must run before setupUI, because setupUI reads the synthetic view references
 * straight away.
 */
package com.sollavo.v2.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.models.ReportProblemViewModel
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import com.nobexinc.v2.rc.R

import kotlinx.android.synthetic.main.activity_report_problem.*

/**
 * Activity where user can provide additional details about the problem encountered
 * Such as the email and description of the problem.
 */
class ReportProblemActivity : TrackableActivity() {

    companion object {
        const val TAG = "REPORT_PROBLEM"
    }

    // Built directly with the activity as the repository argument, so each activity instance gets
    // its own model and its own LiveData.
    private val reportModel: ReportProblemViewModel =
        ReportProblemViewModel(ReportProblemRepository(this))

    /**
     * Hides the keyboard
     * If the email field is focused hide the keyboard from the email.
     * Otherwise hide it from the report description field.
     */
    private fun hideKeyboard() {
        // Uses the focused field's window token when it is the email field, and the description
        // field in every other case, including when neither has focus.
        val editText: EditText =
            if (email.isFocused) email
            else reportMessage

        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with a forced request.
        imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Sets up the observers of the view model.
     */
    private fun setupObserver() {
        reportModel.emailLiveData.observe(
            this,
            object : Observer<ReportProblemViewModel.MatchEmailResult> {
                override fun onChanged(t: ReportProblemViewModel.MatchEmailResult?) {
                    // A null result is ignored; inside apply, this is the enum value, while email
                    // and reportMessage still refer to the views.
                    t?.apply {
                        if (this == ReportProblemViewModel.MatchEmailResult.VALID) {
                            // Reads both fields before the keyboard and button change, and sends
                            // exactly the text present at validation time.
                            val email = email.text.toString()
                            val message = reportMessage.text.toString()
                            Logger.logD("$TAG: Email valid. Send report to server")
                            emailLayout.error = null
                            hideKeyboard()
                            // Starting the timer and disabling the button together mean no second
                            // send can start until responseLiveData re-enables it.
                            reportModel.startTimer()
                            sendButton.text =
                                LocaleUtils.getInstance().getString(R.string.send_report_in_process)
                            sendButton.isEnabled = false
                            reportModel.sendReport(email, message)
                        } else {
                            // Only INVALID and EMPTY set an error text; any other value returns
                            // and leaves the current error as it was.
                            val errorMessage = when (this) {
                                ReportProblemViewModel.MatchEmailResult.INVALID -> {
                                    Logger.logD("$TAG: Email invalid")
                                    LocaleUtils.getInstance().getString(R.string.email_not_valid)
                                }
                                ReportProblemViewModel.MatchEmailResult.EMPTY -> {
                                    Logger.logD("$TAG: Email Empty")
                                    LocaleUtils.getInstance().getString(R.string.email_cant_be_empty)
                                }
                                else -> return
                            }
                            emailLayout.error = errorMessage
                        }
                    }
                }
            })

        reportModel.responseLiveData.observe(
            this,
            object : Observer<Boolean> {
                override fun onChanged(t: Boolean) {
                    // Runs for both outcomes, so the timer stops and the button returns to its
                    // idle label whether or not the send worked.
                    reportModel.stopTimer()
                    sendButton.isEnabled = true
                    sendButton.text =
                        LocaleUtils.getInstance().getString(R.string.report_problem)
                    if (t) {
                        Logger.logD("$TAG: Logs sent")
                        val message = LocaleUtils.getInstance()
                            .getString(R.string.reported_error_notification)
                        Toast.makeText(
                            this@ReportProblemActivity,
                            message,
                            Toast.LENGTH_LONG
                        ).show()
                        // The screen closes only on success; on failure the form stays filled in
                        // for a retry, and the user gets no message, only a log line.
                        finish()
                    } else
                        Logger.logD("$TAG: Error sending the logs")
                }
            })


        reportModel.timeLiveData.observe(
            this,
            object : Observer<Long> {
                override fun onChanged(t: Long) {
                    // Loading dots.
                    val loadingText =
                        LocaleUtils.getInstance().getString(R.string.send_report_in_process)

                    // Cycles the dots by tick count, for example t = 3 gives ".", t = 4 gives ".."
                    // and t = 5 gives "...".
                    val dots = when (t % 3) {
                        1L -> ".."
                        2L -> "..."
                        else -> "."
                    }

                    var formattedText = loadingText + " " + dots
                    // In right-to-left locales the dots are placed before the text, so they sit at
                    // the reading end of the label.
                    if (LocaleUtils.getInstance().isRtlLocale()) {
                        formattedText = dots + " " + loadingText
                    }
                    sendButton.text = formattedText
                }
            }
        )
    }

    private fun setupUI() {
        // Sets localized string
        email.hint =
            LocaleUtils.getInstance().getString(R.string.report_email_placeholder)
        reportMessage.hint =
            LocaleUtils.getInstance().getString(R.string.report_description_field)
        sendButton.text =
            LocaleUtils.getInstance().getString(R.string.report_problem)

        // The click sends nothing by itself; sending follows from the VALID result that the email
        // observer receives.
        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Logger.logD("$TAG: Send Report button clicked. Validate email")
                reportModel.validateEmail(email.text.toString())
            }
        })
    }

    // Returns null because this screen has no list to report as its scroll view.
    override fun getScrollView(): RecyclerView? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the view.
        setContentView(R.layout.activity_report_problem)

        // Sets up the UI.
        setupUI()

        // Setup observers.
        setupObserver()
    }
}
