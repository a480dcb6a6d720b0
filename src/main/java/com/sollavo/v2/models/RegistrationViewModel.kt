/*
 * A thin view-model layer over RegistrationRepository for the registration screen. Some repository
 * calls return a result at once: button visibility, read permission, permission results, email
 * type and form validation. Each such result is pushed into a private MutableLiveData and shown to
 * callers as read-only LiveData. The registration outcome, user errors and the picked image are
 * LiveData owned by the repository and are passed through directly. Social sign-in and activity
 * results are delegated with no state kept here, and destroy releases the repository.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.repository.RegistrationRepository

class RegistrationViewModel(private val registrationRepository: RegistrationRepository) {

    private val _emailTypeLiveData = MutableLiveData<RegistrationRepository.EmailType>()

    private val _skipLiveData = MutableLiveData<Boolean>()

    private val _permissionLiveData = MutableLiveData<Boolean?>()

    private val _socialVisibilityLiveData = MutableLiveData<Map<RegistrationRepository.LoginType, Boolean?>>()

    private val _validationLiveData =
        MutableLiveData<Map<RegistrationRepository.ValidationResponse, String?>>()

    /**
     * The getter reads the property again on each access, so observers attach to the repository's
     * own LiveData.
     */
    val registrationLiveData: LiveData<Boolean>
        get() = registrationRepository.registrationLiveData

    val errorUserLiveData: LiveData<String>
        get() = registrationRepository.errorUserLiveData

    val permissionLiveData: LiveData<Boolean?>
        get() = _permissionLiveData

    val socialVisibilityLiveData: LiveData<Map<RegistrationRepository.LoginType, Boolean?>>
        get() = _socialVisibilityLiveData

    val validationLiveData: LiveData<Map<RegistrationRepository.ValidationResponse, String?>>
        get() = _validationLiveData

    val emailTypeLiveData: LiveData<RegistrationRepository.EmailType>
        get() = _emailTypeLiveData

    val skipLiveData: LiveData<Boolean>
        get() = _skipLiveData

    fun destroy() {
        registrationRepository.destroy()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        registrationRepository.onActivityResult(requestCode, resultCode, data)
    }

    fun imageLiveData(): LiveData<Bitmap> {
        return registrationRepository.imagePathHolder
    }

    fun setSkipAvailable(isAvailable: Boolean) {
        registrationRepository.setSkipAvailable(isAvailable)
        // The value is also kept here so the UI can observe skip availability. LiveData.setValue
        // must run on the main thread.
        _skipLiveData.value = isAvailable
    }

    fun checkForButtonsVisibility() {
        _socialVisibilityLiveData.value = registrationRepository.checkForButtonsVisibility()
    }

    fun checkForReadPermission() {
        _permissionLiveData.value = registrationRepository.checkForReadPermission()
    }

    fun setupSocialNetworks(context: Context) {
        registrationRepository.setupSocialNetworks(context)
    }

    /**
     * Returns null when the repository's Google sign-in client is null, so callers must handle a
     * missing intent.
     */
    fun getGoogleIntent(): Intent? {
        return registrationRepository.mGoogleSignInClient?.getSignInIntent()
    }

    fun handleFacebookClick(activity: Activity) {
        registrationRepository.handleFacebookClick(activity)
    }

    fun handleTwitterClick(activity: Activity) {
        registrationRepository.handleTwitterClick(activity)
    }

    /**
     * The repository's result, which may be null, replaces the value set by
     * checkForReadPermission, so observers see the latest permission state.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        _permissionLiveData.value =
            registrationRepository.handlePermissionsResult(requestCode, grantResults)
    }

    fun makeEmailAuthorization() {
        registrationRepository.makeEmailAuthorization()
    }

    fun changeEmailType(newType: RegistrationRepository.EmailType) {
        _emailTypeLiveData.value = registrationRepository.setEmailLoginTypeChanged(newType)
    }

    fun makeValidation(
        name: String,
        seName: String,
        email: String,
        password: String,
        repeatPassword: String
    ) {
        // Validation gives one map from response type to an optional message. It is published as
        // one value, so the UI can update every field at once.
        _validationLiveData.value = registrationRepository.makeValidation(
            name, seName, email, password, repeatPassword
        )
    }
}
