/*
 * Supports a problem-report screen. It sorts the entered email into one of three outcomes and
 * forwards the report to the repository, whose response LiveData is passed through. It also runs a
 * background tick counter. startTimer and stopTimer must be paired, because the timer runs on its
 * own thread and keeps posting counts until it is cancelled.
 */
package com.sollavo.v2.models

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ReportProblemViewModel(private val reportRepository: ReportProblemRepository) {

    private var timer: Timer? = null
    private var timerCount: Long = 0
    private val _emailLiveData =
        MutableLiveData<MatchEmailResult>()
    private val _timeLiveData = MutableLiveData<Long>()

    val emailLiveData: LiveData<MatchEmailResult>
        get() = _emailLiveData

    val timeLiveData: LiveData<Long>
        get() = _timeLiveData

    val responseLiveData: LiveData<Boolean>
        get() = reportRepository.responseLiveData

    fun startTimer() {
        timer = Timer()

        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the timer thread, so postValue is needed. The first count, 0, is
                // posted with no delay, and the count rises by one every 500 ms, so a value of 6
                // means about 3 seconds have passed.
                _timeLiveData.postValue(timerCount)
                timerCount++
            }
        }, 0, 500)
    }

    fun stopTimer() {
        timer?.let {
            it.purge()
            it.cancel()
        }
    }

    fun sendReport(email: String, message: String) {
        reportRepository.sendReport(email, message)
    }

    fun validateEmail(email: String) {
        when {
            TextUtils.isEmpty(email) -> _emailLiveData.value = MatchEmailResult.EMPTY
            Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matcher(email).matches() ->
                _emailLiveData.value = MatchEmailResult.VALID
            else -> _emailLiveData.value = MatchEmailResult.INVALID
        }
    }

    enum class MatchEmailResult {
        VALID, INVALID, EMPTY
    }

}
