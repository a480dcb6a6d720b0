package com.sollavo.core.utils

import android.app.Activity
import com.facebook.FacebookSdk
import com.nobexinc.v2.rc.R

/**
 * Sets up the sign-in SDKs that need it before their use: Facebook, with the app id and client
 * token from the resources. Google's sign-in needs no setup; Twitter's is a stand-in.
 */
object SocialNetworksHelper {

    @JvmStatic
    fun init(activity: Activity) {
        if (FacebookSdk.isInitialized()) return
        FacebookSdk.setApplicationId(activity.getString(R.string.facebook_app_id))
        FacebookSdk.setClientToken(activity.getString(R.string.facebook_client_token))
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(activity.applicationContext)
    }
}
