package com.sollavo.core.clients

import org.json.JSONObject

/**
 * The app's own configuration from the settings file: which app this build is, the station logo
 * URL, the backend's base URL and the default push channel.
 */
class AppConfigDataStore private constructor() {

    var isGalatzApp = false
    var isFullSollavoRadioApp = false
    var stationLogoUrl: String? = null
    var backendUrl = ""
    var isFcmDefault = true

    fun load(config: JSONObject) {
        isGalatzApp = config.optBoolean("galatz_app")
        isFullSollavoRadioApp = config.optBoolean("full_radio_app")
        stationLogoUrl = config.optString("station_logo_url")
        backendUrl = config.getString("backend_url")
        isFcmDefault = config.optBoolean("fcm", true)
    }

    companion object {
        private val instance = AppConfigDataStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
