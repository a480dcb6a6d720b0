/*
 * Holds the state and steps of the registration screen: field validation, email sign-in or
 * sign-up, and Facebook, Google and Twitter sign-in, each of which ends in a call to
 * RegistrationManager. Results reach the screen through LiveData. registrationLiveData gets true
 * or false, errorUserLiveData gets a message for an unknown email user, and imagePathHolder gets
 * the picked avatar. setupSocialNetworks must run before the social clicks and onActivityResult
 * can reach the SDKs, and destroy undoes it. makeValidation stores the field values that
 * makeEmailAuthorization sends later, so it must run first.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.SollavoApplication
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

/**
 * Sign-in and sign-up by email or a social network, on the backend through the RegistrationManager.
 * registrationLiveData tells whether an authorization succeeded; errorUserLiveData tells of an
 * email sign-in with an unknown user.
 */
class RegistrationRepository(
    private val registrationManager: RegistrationManager,
    private val clientFeatures: ClientFeaturesModel?
) {

    enum class EmailType { SIGN_IN, SIGN_UP }

    enum class LoginType { FACEBOOK, GOOGLE, TWITTER }

    /**
     * These name the form field an error belongs to; makeValidation keys its messages by them.
     */
    enum class ValidationResponse { USER_NAME, USER_SENAME, USER_EMAIL, USER_PASSWORD, USER_REPEAT_PASS }

    /**
     * Set to true after a successful authorization and to false after a failed or cancelled one; a
     * sign-in 404 leaves it unchanged.
     */
    val registrationLiveData = MutableLiveData<Boolean>()
    val errorUserLiveData = MutableLiveData<String>()
    /**
     * The avatar picked through RC_PICK_IMAGE; sign-up sends its current value, or null when no
     * image was picked.
     */
    val imagePathHolder = MutableLiveData<Bitmap>()

    /**
     * Null before setupSocialNetworks runs and again after destroy; it can be set only inside this
     * class.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null
        private set
    private var callbackManager: CallbackManager? = null
    private var twitterAuthClient: TwitterAuthClient? = null

    private var isSkipAvailable = false
    private var emailType = EmailType.SIGN_IN
    /**
     * makeValidation fills these fields, and makeEmailAuthorization sends them.
     */
    private var name = ""
    private var seName = ""
    private var email = ""
    private var password = ""

    fun destroy() {
        // Unregisters the Facebook callback from the process-wide LoginManager, so it no longer
        // calls into this object.
        callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
        callbackManager = null
        twitterAuthClient = null
        mGoogleSignInClient = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RC_GOOGLE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account = if (task.isSuccessful) task.result else null
                // The token is the id token, else the account id, else the email; a failed task or
                // missing account gives false.
                val token = account?.run { idToken ?: id ?: email }
                if (token != null) socialAuthorization("google", token) else registrationLiveData.value = false
            }
            // Only RESULT_OK is handled. A multi-select result uses its first item, else the
            // single data URI is used, and with no URI the method returns without a change.
            RC_PICK_IMAGE -> if (resultCode == Activity.RESULT_OK) {
                val uri = data?.clipData?.getItemAt(0)?.uri ?: data?.data ?: return
                SollavoApplication.getAppContext().contentResolver.openInputStream(uri)?.use {
                    // decodeStream gives null for data that is not an image, and that null then
                    // clears the avatar.
                    imagePathHolder.value = BitmapFactory.decodeStream(it)
                }
            }
            else -> {
                // Any other code goes to both the Facebook and the Twitter client; a client that
                // is null is skipped.
                callbackManager?.onActivityResult(requestCode, resultCode, data)
                twitterAuthClient?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    fun setSkipAvailable(isAvailable: Boolean) {
        isSkipAvailable = isAvailable
    }

    /**
     * A button shows only when the client features turn it on, so null features hide all three.
     */
    fun checkForButtonsVisibility(): Map<LoginType, Boolean> = mapOf(
        LoginType.FACEBOOK to (clientFeatures?.facebookLogin == true),
        LoginType.GOOGLE to (clientFeatures?.googleLogin == true),
        LoginType.TWITTER to (clientFeatures?.twitterLogin == true)
    )

    fun checkForReadPermission() = ContextCompat.checkSelfPermission(
        SollavoApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    fun setupSocialNetworks(context: Context) {
        // requestEmail makes the email available as the last fallback for the Google token.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, options)

        callbackManager = CallbackManager.Factory.create()
        // A Facebook success sends its access token to the backend; a cancel or an error sets
        // false.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = socialAuthorization("facebook", result.accessToken.token)
            override fun onCancel() = registrationLiveData.setValue(false)
            override fun onError(error: FacebookException) = registrationLiveData.setValue(false)
        })

        // Kept in a field so handleTwitterClick and onActivityResult use the same client.
        twitterAuthClient = TwitterAuthClient()
    }

    fun handleFacebookClick(activity: Activity) {
        // The result comes back through onActivityResult to the callback registered in
        // setupSocialNetworks.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    fun handleTwitterClick(activity: Activity) {
        // Does nothing until setupSocialNetworks has created the client.
        twitterAuthClient?.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) =
                socialAuthorization("twitter", result.data.authToken.token)

            override fun failure(exception: TwitterException) = registrationLiveData.setValue(false)
        })
    }

    /**
     * For RC_READ_PERMISSION this is true only if the first grant result is granted, so an empty
     * array gives false; any other code gives null.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean? =
        if (requestCode == RC_READ_PERMISSION) {
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        } else {
            null
        }

    /** Signs in or up, by the current email type, with the values of the last validation. */
    fun makeEmailAuthorization() {
        // Uses the name, surname, email and password stored by the last makeValidation.
        if (emailType == EmailType.SIGN_UP) {
            registrationManager.signUp(name, seName, email, password, imagePathHolder.value) { error ->
                registrationLiveData.value = error == null
            }
        } else {
            registrationManager.signIn(email, password) { error ->
                if ((error as? ModelRequest.HttpError)?.code == 404) {
                    errorUserLiveData.value = LocaleUtils.getInstance().getString(R.string.registration_unknown_user)
                } else {
                    registrationLiveData.value = error == null
                }
            }
        }
    }

    /**
     * Returns the type it stored, so the caller can update its view from the returned value.
     */
    fun setEmailLoginTypeChanged(type: EmailType): EmailType {
        emailType = type
        return emailType
    }

    /** Field errors, localized; empty when valid. Sign-in checks only the email and password. */
    fun makeValidation(
        name: String,
        seName: String,
        email: String,
        password: String,
        repeatPassword: String
    ): Map<ValidationResponse, String> {
        // The values are stored even when invalid; makeEmailAuthorization sends whatever was
        // validated last.
        this.name = name
        this.seName = seName
        this.email = email
        this.password = password

        val errors = mutableMapOf<ValidationResponse, Int>()
        // For example, a sign-up with name "", surname "S", email "user@", password "12345" and
        // the same repeat gives errors for USER_NAME, USER_EMAIL and USER_PASSWORD.
        if (emailType == EmailType.SIGN_UP) {
            if (name.isBlank()) errors[ValidationResponse.USER_NAME] = R.string.registration_name_error
            if (seName.isBlank()) errors[ValidationResponse.USER_SENAME] = R.string.registration_last_name_error
            // Compared only on sign-up, so sign-in ignores repeatPassword.
            if (repeatPassword != password) errors[ValidationResponse.USER_REPEAT_PASS] = R.string.registration_repeat_password_error
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) errors[ValidationResponse.USER_EMAIL] = R.string.registration_email_error
        // Fewer than 6 characters fails, so exactly 6 passes.
        if (password.length < MIN_PASSWORD_LENGTH) errors[ValidationResponse.USER_PASSWORD] = R.string.registration_password_error
        // Resource ids turn into localized text only here; an empty map means the form is valid.
        return errors.mapValues { LocaleUtils.getInstance().getString(it.value) }
    }

    /**
     * Shared by all three providers; the provider name goes to the backend together with the
     * token.
     */
    private fun socialAuthorization(provider: String, token: String) {
        registrationManager.socialSignIn(provider, token) { error -> registrationLiveData.value = error == null }
    }

    companion object {
        /**
         * onActivityResult and handlePermissionsResult route by these request codes; any other
         * code goes to the SDKs.
         */
        private const val RC_GOOGLE_SIGN_IN = 158
        const val RC_PICK_IMAGE = 159
        const val RC_READ_PERMISSION = 160
        private const val MIN_PASSWORD_LENGTH = 6
    }
}
