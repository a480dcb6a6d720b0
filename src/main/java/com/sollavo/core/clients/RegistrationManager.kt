/*
 * Sends sign-up, sign-in and social sign-in requests to the backend, and on success stores the
 * returned user's id, email and session in private preferences before it tells the listener. All
 * three public calls go through send, which wraps the listener in a ModelRequest.ResponseHandler.
 * The listener gets null only after the preferences edit has been applied. One instance is cached,
 * keyed by the application context.
 */
package com.sollavo.core.clients

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.sollavo.core.models.Model
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.SignInRequest
import com.sollavo.core.requests.SignUpRequest
import com.sollavo.core.requests.SocialSignInRequest
import java.io.ByteArrayOutputStream

/**
 * The account client on the backend. A signed-in user (id, email, session) is kept in the
 * "sollavo_account" preferences. Each call answers its listener on the main thread with null on
 * success, else the request's error.
 */
class RegistrationManager private constructor(private val context: Context) {

    /**
     * getInstance always passes the application context, so every instance reads and writes the
     * same preferences file.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun signUp(name: String, surname: String, email: String, password: String, avatar: Bitmap?, listener: (Throwable?) -> Unit) {
        // A null avatar gives a null encoded value, and SignUpRequest then leaves the avatar param
        // out of the form.
        val encoded = avatar?.let {
            val bytes = ByteArrayOutputStream()
            // The avatar is sent as JPEG at quality 90, and NO_WRAP keeps line breaks out of the
            // base64 form value.
            it.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        }
        send(SignUpRequest(name, surname, email, password, encoded), listener)
    }

    fun signIn(email: String, password: String, listener: (Throwable?) -> Unit) =
        send(SignInRequest(email, password), listener)

    fun socialSignIn(provider: String, token: String, listener: (Throwable?) -> Unit) =
        send(SocialSignInRequest(provider, token), listener)

    private fun send(request: ModelRequest, listener: (Throwable?) -> Unit) {
        request.send(object : ModelRequest.ResponseHandler {
            override fun onSuccess(request: ModelRequest, model: Model) {
                // The response must carry a "user" object; a missing id, email or session field is
                // stored as an empty string, since optString returns that.
                val user = model.json.getJSONObject("user")
                preferences.edit()
                    .putString("id", user.optString("id"))
                    .putString("email", user.optString("email"))
                    .putString("session", user.optString("session"))
                    .apply()
                listener(null)
            }

            // The raw response body is dropped, so only the error reaches the listener, for
            // example a ModelRequest.HttpError for a non-2xx code.
            override fun onFailure(request: ModelRequest, error: Throwable, response: String) = listener(error)
        })
    }

    companion object {
        const val PREFERENCES_NAME = "sollavo_account"
        private var instance: RegistrationManager? = null

        /**
         * Returns the cached instance when it was built for the same application context;
         * otherwise it builds a new one and caches that.
         */
        @JvmStatic
        fun getInstance(context: Context): RegistrationManager =
            instance?.takeIf { it.context == context.applicationContext }
                ?: RegistrationManager(context.applicationContext).also { instance = it }
    }
}
