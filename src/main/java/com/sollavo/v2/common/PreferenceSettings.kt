/*
 * Wraps the "sollavo_settings" shared preferences: the authorization-skipped flag, the push
 * channel and switch, and the Firebase keys. getInstance builds a new wrapper on each call over
 * the same file, so instances share state through the file, not through fields. getInstance needs
 * SollavoApplication's context to be set already.
 */
package com.sollavo.v2.common

import android.content.Context
import android.content.SharedPreferences
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.push.FirebaseKeys
import com.sollavo.core.utils.SollavoApplication

/**
 * The user's settings and what the app keeps between starts.
 */
class PreferenceSettings private constructor(private val preferences: SharedPreferences) {

    fun setAuthorizationSkipped(skipped: Boolean) {
        preferences.edit().putBoolean(AUTHORIZATION_SKIPPED, skipped).apply()
    }

    /** The push channel: FCM, else GCM. Its default comes from the settings file. */
    fun isFCM() = preferences.getBoolean(IS_FCM, AppConfigDataStore.getInstance().isFcmDefault)

    /**
     * Push stays on until a value has been stored.
     */
    fun isPushEnabled() = preferences.getBoolean(PUSH_ENABLED, true)

    fun getFirebaseKeys(): FirebaseKeys? {
        // The app id shows whether keys are stored: without it the result is null, and the other
        // two values fall back to empty strings.
        val appId = preferences.getString(FIREBASE_APP_ID, null) ?: return null
        return FirebaseKeys(appId, preferences.getString(FIREBASE_API_KEY, "")!!,
            preferences.getString(FIREBASE_DATABASE_URL, "")!!)
    }

    fun setFirebaseKeys(keys: FirebaseKeys) {
        // All three values are written in one edit, so they are applied together.
        preferences.edit()
            .putString(FIREBASE_APP_ID, keys.firebaseAppId)
            .putString(FIREBASE_API_KEY, keys.firebaseApiKey)
            .putString(FIREBASE_DATABASE_URL, keys.databaseUrl)
            .apply()
    }

    companion object {
        const val PREFERENCES_NAME = "sollavo_settings"
        const val AUTHORIZATION_SKIPPED = "authorization_skipped"
        const val IS_FCM = "is_fcm"
        const val PUSH_ENABLED = "push_enabled"
        private const val FIREBASE_APP_ID = "firebase_app_id"
        private const val FIREBASE_API_KEY = "firebase_api_key"
        private const val FIREBASE_DATABASE_URL = "firebase_database_url"

        @JvmStatic
        fun getInstance() = PreferenceSettings(
            SollavoApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        )
    }
}
