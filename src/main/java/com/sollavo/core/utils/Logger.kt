/*
 * Writes debug and error messages to Logcat under the single tag "Sollavo".
 */
package com.sollavo.core.utils

import android.util.Log

object Logger {
    private const val TAG = "Sollavo"

    @JvmStatic
    fun logD(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun logE(message: String) {
        Log.e(TAG, message)
    }
}
