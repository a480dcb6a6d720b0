package com.sollavo.core.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Push state kept in the app's push preferences.
 */
object PushUtils {

    private const val PREFERENCES = "sollavo_push"
    private const val LAST_MESSAGE_ID = "last_message_id"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** The id of the last push shown, "" when none. */
    @JvmStatic
    fun getLastMessageId(context: Context): String =
        preferences(context).getString(LAST_MESSAGE_ID, "") ?: ""

    @JvmStatic
    fun setLastMessageId(context: Context, messageId: String) {
        preferences(context).edit().putString(LAST_MESSAGE_ID, messageId).apply()
    }
}
