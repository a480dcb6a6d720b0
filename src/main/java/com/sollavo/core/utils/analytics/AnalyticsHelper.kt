package com.sollavo.core.utils.analytics

import com.sollavo.core.utils.Logger

/**
 * The app's analytics events. No analytics service is set up, so events are logged.
 */
object AnalyticsHelper {

    @JvmStatic
    fun pushReceived() {
        Logger.logD("Analytics event: push_received")
    }
}
