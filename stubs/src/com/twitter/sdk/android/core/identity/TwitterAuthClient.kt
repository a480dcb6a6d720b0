// Stand-in for Twitter Kit's TwitterAuthClient, not the real SDK: it starts a sign-in activity
// (action SIGN_IN, answered by whatever the host provides; under Robolectric, the test) for a
// result and reads the session's token from the result's extra "tk".
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession

class TwitterAuthClient {

    private var callback: Callback<TwitterSession>? = null

    fun authorize(activity: Activity, callback: Callback<TwitterSession>) {
        this.callback = callback
        try {
            activity.startActivityForResult(Intent(ACTION_SIGN_IN), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            this.callback = null
            callback.failure(TwitterException("No Twitter sign-in activity"))
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val callback = callback ?: return
        this.callback = null
        val token = data?.getStringExtra("tk")
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.success(Result(TwitterSession(TwitterAuthToken(token))))
        } else {
            callback.failure(TwitterException("Twitter sign-in canceled or failed"))
        }
    }

    companion object {
        const val REQUEST_CODE = 140
        const val ACTION_SIGN_IN = "com.twitter.sdk.android.SIGN_IN"
    }
}
