/*
 * At process start, stores the application context for static access, then initializes Fresco,
 * loads the settings file and configures Firebase, in that order.
 */
package com.sollavo.core.utils

import android.app.Application
import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.push.FirebasePushRegistrar

class SollavoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This is set first because load reaches PreferenceSettings.getInstance, which reads this
        // context.
        appContext = applicationContext
        Fresco.initialize(this)
        // load throws when the settings file is missing or malformed; it stores the client
        // features' Firebase keys before configureFirebase runs.
        SollavoDataStore.getInstance().load(this)
        FirebasePushRegistrar.getInstance().configureFirebase(this)
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
