/*
 * Sends one report per sendReport call and turns its outcome into a Boolean on responseLiveData:
 * true when the request's handler reports success, false on failure. Each call installs its own
 * handler, so with overlapping calls the last one to finish decides the value observers see.
 */
package com.sollavo.v2.presenters.repository

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.ReportRequest

/**
 * Sends a problem report to the server; responseLiveData tells whether it was received.
 */
class ReportProblemRepository(activity: Activity) {

    /**
     * Only this class writes the value; outside code observes it through the read-only
     * responseLiveData.
     */
    private val _responseLiveData = MutableLiveData<Boolean>()

    val responseLiveData: LiveData<Boolean>
        get() = _responseLiveData

    fun sendReport(email: String, message: String) {
        ReportRequest(email, message).send(object : ModelRequest.ResponseHandler {
            override fun onSuccess(request: ModelRequest, model: Model) {
                // Assigning value rather than posting it must happen on the main thread.
                _responseLiveData.value = true
            }

            override fun onFailure(request: ModelRequest, error: Throwable, response: String) {
                _responseLiveData.value = false
            }
        })
    }
}
