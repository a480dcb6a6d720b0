/*
 * Runs a login screen that offers Facebook, Google and Twitter sign-in, an optional skip, and an
 * email form in a bottom sheet that switches between sign-in and sign-up layouts. onCreate
 * inflates the layout, sets up the sheet, builds the view model from RegistrationManager and the
 * client features, and registers LiveData observers. Only after that does it attach click
 * listeners, localize texts and ask the view model for button visibility and social setup. Clicks
 * pass user actions to the view model, and the observers turn its LiveData into visibility
 * changes, field errors, toasts and the final result. Each place here that calls finish first sets
 * a result intent carrying packageName under "appPaCkaGe".
 */
package com.sollavo.v2.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.RegistrationViewModel
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.nobexinc.v2.rc.R

import kotlinx.android.synthetic.main.registration_activity.*

/**
 * Main screen to provide login functionality.
 */
class RegistrationActivity : TrackableActivity(), View.OnClickListener {

    // Behavior of the email sheet, assigned in setupBottomSheet during onCreate. Its expanded or
    // collapsed state decides what the close button does, and collapsing resets the email mode to
    // SIGN_IN.
    private lateinit var bottomEmailLogin: BottomSheetBehavior<ConstraintLayout>
    // Assigned only in setupRegistrationViewModel. Any observer, click or lifecycle callback that
    // reads it earlier throws UninitializedPropertyAccessException, which is why onCreate creates
    // it before registering observers or listeners.
    private lateinit var registrationViewModel: RegistrationViewModel

    // RC_SIGN_IN tags the Google sign-in launch, and IS_SKIP_AVAILABLE is the key a caller puts
    // into the launching Intent.
    companion object {
        const val TAG = "RegistrationActivity"
        private const val RC_SIGN_IN = 158
        const val IS_SKIP_AVAILABLE = "IS_SKIP_AVAILABLE"
        private const val MAX_EMAIL_LENGTH = 254
    }

    // Loads the resource through AppCompatResources, wraps it with DrawableCompat so tinting works
    // on every API level, and tints it with the given ARGB color. The !! throws if the resource
    // cannot be loaded.
    private fun changeImageColor(@DrawableRes image: Int, color: Int): Drawable {
        val wrappedDrawable = DrawableCompat.wrap(
            AppCompatResources.getDrawable(this, image)!!
        )
        DrawableCompat.setTint(wrappedDrawable, color)
        return wrappedDrawable
    }

    // Empties all five inputs and clears the errors on their parent layouts, so a reopened sheet
    // starts blank and shows no stale validation messages.
    private fun clearEmailFields() {
        registrationName.setText("")
        registrationSeName.setText("")
        registrationEmail.setText("")
        registrationPassword.setText("")
        registrationPassword2.setText("")

        nameParent.error = null
        seNameParent.error = null
        emailParent.error = null
        passwordParent.error = null
        password2Parent.error = null

    }

    // Most views are translated by passing their current text through LocaleUtils.getString, so
    // whatever the layout set acts as the lookup key. A second call would feed the
    // already-translated text back in as the key.
    private fun localizeTexts() {
        registrationHeader.text = LocaleUtils
            .getInstance()
            .getString(registrationHeader.text)

        registrationDescription.text = LocaleUtils
            .getInstance()
            .getString(registrationDescription.text)

        facebookCustomLogin.text = LocaleUtils
            .getInstance()
            .getString(facebookCustomLogin.text)

        googleCustomLogin.text = LocaleUtils
            .getInstance()
            .getString(googleCustomLogin.text)

        twitterCustomLogin.text = LocaleUtils
            .getInstance()
            .getString(twitterCustomLogin.text)

        emailCustomLogin.text = LocaleUtils
            .getInstance()
            .getString(emailCustomLogin.text)

        skipLogin.text = LocaleUtils
            .getInstance()
            .getString(skipLogin.text)

        avatarDescription.text = LocaleUtils
            .getInstance()
            .getString(avatarDescription.text)

        // These three hints are looked up by resource id rather than from the current hint.
        nameParent.hint = LocaleUtils.getInstance().getString(R.string.registration_fist_name)
        seNameParent.hint = LocaleUtils.getInstance().getString(R.string.registration_last_name)
        emailParent.hint = LocaleUtils.getInstance().getString(emailParent.hint)
        passwordParent.hint = LocaleUtils.getInstance().getString(passwordParent.hint)
        password2Parent.hint = LocaleUtils.getInstance().getString(R.string.repeat_password_hint)

        // setEmailLoginControlVisibility later replaces this text with sign_in or sign_up each
        // time it runs with isAuthorization false.
        signButton.text = LocaleUtils
            .getInstance()
            .getString(signButton.text)
        noAccountButton.text = LocaleUtils
            .getInstance()
            .getString(noAccountButton.text)
    }

    // Every observer uses this activity as its lifecycle owner. Updates therefore arrive only
    // while the activity is started, and the observers are removed on destroy.
    private fun registerObservers() {
        registrationViewModel.skipLiveData.observe(this,
            Observer<Boolean> { t ->
                skipLogin.visibility = if (t) View.VISIBLE else View.GONE
            })

        // False means the email authorization failed and true means it succeeded. LiveData
        // delivers observer callbacks on the main thread, so runOnUiThread runs the block
        // immediately.
        registrationViewModel.registrationLiveData.observe(this,
            Observer<Boolean> { t ->
                runOnUiThread {
                    if (!t) {
                        // The form comes back for a retry, in the current sign-in or sign-up mode.
                        loginInProcess.visibility = View.GONE
                        // A null emailTypeLiveData value counts as not SIGN_UP, so the sign-in
                        // layout comes back.
                        setEmailLoginControlVisibility(
                            registrationViewModel.emailTypeLiveData.value == RegistrationRepository.EmailType.SIGN_UP
                        )
                        // The same localized connection error is shown whatever caused the
                        // failure. It uses the application context, so the toast does not depend
                        // on this activity.
                        Toast.makeText(
                            SollavoApplication.getAppContext(), LocaleUtils.getInstance()
                                .getString(R.string.connection_error_message), Toast.LENGTH_LONG
                        ).show()
                    } else {
                        loginInProcess.visibility = View.GONE
                        loginDone.visibility = View.VISIBLE

                        // The 1000 ms delay keeps loginDone on screen before the activity returns
                        // RESULT_OK and closes.
                        Handler().postDelayed({
                                                  val intent =
                                                      Intent().putExtra("appPaCkaGe", packageName)
                                                  setResult(Activity.RESULT_OK, intent)
                                                  finish()
                                                  overridePendingTransition(R.anim.hold, R.anim.push_down)
                                              }, 1000)
                    }
                }
            })

        // The map must be non-null because of the !!. getValue throws NoSuchElementException if
        // any of the three keys is missing. Only a true value shows a button; null or false hides
        // it. For example, {FACEBOOK=true, GOOGLE=null, TWITTER=false} leaves only the Facebook
        // button visible.
        registrationViewModel.socialVisibilityLiveData.observe(this,
            Observer<Map<RegistrationRepository.LoginType, Boolean?>?> { t ->
                val facebookVisibility = t!!.getValue(RegistrationRepository.LoginType.FACEBOOK).let {
                    if (it == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                val googleVisibility = t.getValue(RegistrationRepository.LoginType.GOOGLE).let {
                    if (it == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                val twitterVisibility = t.getValue(RegistrationRepository.LoginType.TWITTER).let {
                    if (it == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                facebookCustomLogin.visibility = facebookVisibility
                googleCustomLogin.visibility = googleVisibility
                twitterCustomLogin.visibility = twitterVisibility
            })

        // A non-null message stops the spinner and toasts the text. It then performs a click on
        // noAccountButton, which runs the noAccountButton branch of onClick and switches the form
        // to sign-up. A null value is ignored.
        registrationViewModel.errorUserLiveData.observe(this,
            Observer<String?> { t ->
                if (t != null) {
                    loginInProcess.visibility = View.GONE
                    Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
                    noAccountButton.callOnClick()
                }
            })

        // Passes isAuthorization false, so the form layout is rebuilt. SIGN_UP shows the avatar,
        // name and repeat-password fields and anchors the sheet below the close button. SIGN_IN or
        // null hides those fields and anchors the sheet below the header.
        registrationViewModel.emailTypeLiveData.observe(this,
            Observer<RegistrationRepository.EmailType?> { t ->
                setEmailLoginControlVisibility(
                    t == RegistrationRepository.EmailType.SIGN_UP,
                    false
                )
            })

        // An empty map means every field passed validation. The whole form is then hidden through
        // the isAuthorization path, the spinner is shown, and the authorization request starts. A
        // non-empty map sets an error on each field whose key it contains with a non-null message.
        // Fields missing from the map keep whatever error they already had, because nothing is
        // cleared here. The map itself must be non-null.
        registrationViewModel.validationLiveData.observe(this,
            Observer<Map<RegistrationRepository.ValidationResponse, String?>?> { map ->

                if (map!!.isEmpty()) {
                    setEmailLoginControlVisibility(isVisible = false, isAuthorization = true)
                    loginInProcess.visibility = View.VISIBLE
                    registrationViewModel.makeEmailAuthorization()
                } else {
                    map[RegistrationRepository.ValidationResponse.USER_NAME]?.let { error ->
                        nameParent.error = error
                    }
                    map[RegistrationRepository.ValidationResponse.USER_SENAME]?.let { error ->
                        seNameParent.error = error
                    }
                    map[RegistrationRepository.ValidationResponse.USER_EMAIL]?.let { error ->
                        emailParent.error = error
                    }
                    map[RegistrationRepository.ValidationResponse.USER_PASSWORD]?.let { error ->
                        passwordParent.error = error
                    }
                    map[RegistrationRepository.ValidationResponse.USER_REPEAT_PASS]?.let { error ->
                        password2Parent.error = error
                    }
                }
            })

        // True opens a system image picker. False asks for READ_EXTERNAL_STORAGE on API 23 and
        // later, and does nothing below API 23. A null value throws at the !!.
        registrationViewModel.permissionLiveData.observe(this,
            Observer<Boolean?> { isPermissionGranted ->
                if (isPermissionGranted!!) {
                    intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/jpg, image/png, image/jpeg"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent.type = "image/*"
                        val mimeTypes = arrayOf("image/jpg", "image/jpeg", "image/png")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                    // From API 18 on, the picker may return several images; what happens to them
                    // is decided by the view model when it handles RC_PICK_IMAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    // The view model receives every activity result (see onActivityResult), so it
                    // has to recognize RC_PICK_IMAGE.
                    startActivityForResult(intent, RegistrationRepository.RC_PICK_IMAGE)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The explanation dialog appears only when the system asks for a rationale;
                    // otherwise the request goes out directly. Both paths use RC_READ_PERMISSION.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // The dialog has only a positive button. Closing it any other way, such as
                        // with back or an outside tap, sends no permission request.
                        val dialog = AlertDialog.Builder(this)
                            .setMessage(
                                LocaleUtils.getInstance()
                                    .getString(R.string.registration_photo_dialog_message)
                            )

                            .setPositiveButton(
                                LocaleUtils.getInstance()
                                    .getString(R.string.done_button_title)
                            ) { dialogInterface, _ ->
                                requestPermissions(
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                    RegistrationRepository.RC_READ_PERMISSION
                                )
                                dialogInterface.dismiss()
                            }
                        dialog.show()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            RegistrationRepository.RC_READ_PERMISSION
                        )
                    }
                }
            })

        // imageLiveData is called as a function here. A null bitmap is skipped, so the avatar
        // keeps its previous image.
        registrationViewModel.imageLiveData().observe(this,
            Observer<Bitmap?> { bitmap ->
                bitmap?.let {
                    registrationAvatar.setImageBitmap(bitmap)
                }
            })
    }

    // The activity is the listener for all ten views, and onClick tells them apart by view id.
    private fun setClickListeners() {
        facebookCustomLogin.setOnClickListener(this)
        googleCustomLogin.setOnClickListener(this)
        twitterCustomLogin.setOnClickListener(this)
        skipLogin.setOnClickListener(this)
        emailCustomLogin.setOnClickListener(this)
        noAccountButton.setOnClickListener(this)
        signButton.setOnClickListener(this)
        exitRegistration.setOnClickListener(this)
        registrationAvatar.setOnClickListener(this)
        avatarDescription.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            // Both the avatar and its caption start the permission check. Its outcome comes back
            // through permissionLiveData.
            R.id.registrationAvatar,
            R.id.avatarDescription -> registrationViewModel.checkForReadPermission()

            R.id.skipLogin -> {
                Logger.logD("$TAG: SKIP LOGIN button pressed")
                showCancelDialog()
            }

            // The close button is handled in a fixed order. An expanded sheet is collapsed and
            // cleared, which makes onStateChanged reset the mode to SIGN_IN. Otherwise, if
            // skipping is allowed, the skip dialog opens; if not, the screen closes with
            // RESULT_CANCELED. skipLiveData.value!! throws if that LiveData has never received a
            // value.
            R.id.exitRegistration -> {
                Logger.logD("$TAG: CLOSE LOGIN button pressed")
                if (bottomEmailLogin.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomEmailLogin.state = BottomSheetBehavior.STATE_COLLAPSED
                    clearEmailFields()
                } else if (registrationViewModel.skipLiveData.value!!) {
                    showCancelDialog()
                } else {
                    val intent =
                        Intent().putExtra("appPaCkaGe", packageName)
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                }

            }

            // Expanding triggers onStateChanged with STATE_EXPANDED, which recolors the header.
            // The email mode stays whatever emailTypeLiveData currently holds.
            R.id.emailCustomLogin -> {
                bottomEmailLogin.state = BottomSheetBehavior.STATE_EXPANDED
            }

            // This only starts validation, passing the raw field texts. Authorization begins
            // later, and only if validationLiveData then emits an empty map.
            R.id.signButton ->

                registrationViewModel.makeValidation(
                    registrationName.text.toString(),
                    registrationSeName.text.toString(),
                    registrationEmail.text.toString(),
                    registrationPassword.text.toString(),
                    registrationPassword2.text.toString()
                )

            // Setting SIGN_UP makes the emailType observer show the sign-up fields. The first-name
            // field then takes focus, and the email and password errors are cleared.
            // errorUserLiveData reaches this branch through callOnClick.
            R.id.noAccountButton -> {
                registrationViewModel.changeEmailType(RegistrationRepository.EmailType.SIGN_UP)

                nameParent.requestFocus()

                emailParent.error = null
                passwordParent.error = null
                registrationEmail.hint = null
            }

            // Facebook and Twitter receive the activity itself and start their own flows. Only the
            // Google flow is launched here, with RC_SIGN_IN.
            R.id.facebookCustomLogin -> {
                Logger.logD("$TAG: FACEBOOK LOGIN button pressed")
                registrationViewModel.handleFacebookClick(this)
            }

            R.id.googleCustomLogin -> {
                Logger.logD("$TAG: GOOGLE LOGIN button pressed")
                startActivityForResult(registrationViewModel.getGoogleIntent(), RC_SIGN_IN)
            }

            R.id.twitterCustomLogin -> {
                Logger.logD("$TAG: TWITTER LOGIN button pressed")
                registrationViewModel.handleTwitterClick(this)
            }
        }
    }

    // Works in two modes. With isAuthorization false, it switches between the sign-in and sign-up
    // layouts: the avatar, name and repeat-password fields follow isVisible, noAccountButton does
    // the opposite, and email, password and the sign button are always shown. With isAuthorization
    // true, every form control follows isVisible and the constraints are left alone. For example,
    // (true, false) gives the sign-up layout, while (false, true) hides everything during a
    // request. A later call with isAuthorization false shows email, password and the sign button
    // again.
    private fun setEmailLoginControlVisibility(isVisible: Boolean, isAuthorization: Boolean = false) {
        val visibility = if (isVisible) View.VISIBLE else View.GONE

        if (!isAuthorization) {
            registrationAvatar.visibility = visibility
            avatarDescription.visibility = visibility

            nameParent.visibility = visibility
            seNameParent.visibility = visibility
            password2Parent.visibility = visibility

            noAccountButton.visibility = if (isVisible) View.GONE else View.VISIBLE
            signButton.visibility = View.VISIBLE

            emailParent.visibility = View.VISIBLE
            passwordParent.visibility = View.VISIBLE

            // Cloning the root's current constraints and then changing one connection keeps every
            // other constraint exactly as the layout defined it.
            val constraintSet = ConstraintSet()
            constraintSet.clone(rootRegistrationView)

            if (isVisible) {
                signButton.text = LocaleUtils.getInstance().getString(R.string.sign_up)
                constraintSet.connect(
                    R.id.emailCoordinator,
                    ConstraintSet.TOP,
                    R.id.exitRegistration,
                    ConstraintSet.BOTTOM
                )
            } else {
                signButton.text = LocaleUtils.getInstance().getString(R.string.sign_in)
                constraintSet.connect(
                    R.id.emailCoordinator,
                    ConstraintSet.TOP,
                    R.id.registrationHeader,
                    ConstraintSet.BOTTOM
                )
            }

            constraintSet.applyTo(rootRegistrationView)
        } else {
            registrationAvatar.visibility = visibility
            avatarDescription.visibility = visibility

            nameParent.visibility = visibility
            seNameParent.visibility = visibility
            emailParent.visibility = visibility
            passwordParent.visibility = visibility
            password2Parent.visibility = visibility

            noAccountButton.visibility = visibility
            signButton.visibility = visibility

        }
    }

    // If the launching Intent has no IS_SKIP_AVAILABLE extra, getBooleanExtra returns false.
    private fun setSkipAvailable() {
        registrationViewModel.setSkipAvailable(intent.getBooleanExtra(IS_SKIP_AVAILABLE, false))
    }

//  Setup "color changing" of the header between 2 modes (email transparent and with color)
    private fun setupBottomSheet() {
        // bottomEmailAuthorization must carry a BottomSheetBehavior in its layout params,
        // otherwise from() throws. With isFitToContents false, the sheet gets a half-expanded
        // state and can expand to the full parent height.
        bottomEmailLogin = BottomSheetBehavior.from(bottomEmailAuthorization)
        bottomEmailLogin.isFitToContents = false

        bottomEmailLogin.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // The offset runs from 0 when collapsed to 1 when expanded. It blends the backgrounds
            // from white to accent and the text from black to white. At 0.5, for example, each
            // ARGB channel lies halfway between its two colors. The close icon is reloaded and
            // tinted on every slide callback.
            override fun onSlide(sheet: View, offset: Float) {
                val colorFrom = ContextCompat.getColor(this@RegistrationActivity, R.color.white)
                val colorTo = ContextCompat.getColor(this@RegistrationActivity, R.color.accent)
                val color = ColorUtils.blendARGB(colorFrom, colorTo, offset)

                registrationHeader.background = ColorDrawable(color)
                rootRegistrationView.background = ColorDrawable(color)

                val textColorFrom = ContextCompat.getColor(this@RegistrationActivity, R.color.black)
                val textColorTo = ContextCompat.getColor(this@RegistrationActivity, R.color.white)
                val textColor = ColorUtils.blendARGB(textColorFrom, textColorTo, offset)

                registrationHeader.setTextColor(textColor)

                exitRegistration.setImageDrawable(
                    changeImageColor(
                        R.drawable.ic_dialog_close_light,
                        textColor
                    )
                )
            }

            // The end states set fixed colors. When collapsed, the root uses app_bg instead of the
            // white that onSlide starts from. Collapsing also resets the mode to SIGN_IN, so
            // reopening the sheet starts in sign-in. The expanded state does not change the close
            // icon tint, so it keeps the last tint from onSlide. Dragging, settling and other
            // states are only logged.
            override fun onStateChanged(sheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        registrationHeader.background =
                            ColorDrawable(ContextCompat.getColor(this@RegistrationActivity, R.color.white))
                        registrationHeader.setTextColor(
                            ContextCompat.getColor(
                                this@RegistrationActivity,
                                R.color.black
                            )
                        )
                        rootRegistrationView.background =
                            ColorDrawable(ContextCompat.getColor(this@RegistrationActivity, R.color.app_bg))

                        registrationViewModel.changeEmailType(RegistrationRepository.EmailType.SIGN_IN)
                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {
                        registrationHeader.background = ColorDrawable(
                            ContextCompat.getColor(
                                this@RegistrationActivity,
                                R.color.accent
                            )
                        )
                        rootRegistrationView.background =
                            ColorDrawable(ContextCompat.getColor(this@RegistrationActivity, R.color.accent))
                        registrationHeader.setTextColor(
                            ContextCompat.getColor(
                                this@RegistrationActivity,
                                R.color.white
                            )
                        )
                    }

                    else -> Logger.logD("RegistrationActivity : Some BottomSheet state came. Ignore it")
                }
            }
        })
    }

    //   Tints the email button icon on API 20 and below
    private fun setupEmailButton() {
        // Uses the accent color for the tint.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            emailCustomLogin.icon =
                changeImageColor(R.drawable.ic_email, ContextCompat.getColor(this, R.color.accent))
        }
    }

    // The view model is built directly rather than through a ViewModelProvider. Each activity
    // instance, including a recreated one, therefore gets a fresh view model, which is released in
    // onDestroy.
    private fun setupRegistrationViewModel() {
        val registrationManager = RegistrationManager.getInstance(this)
        val clientFeatures = SollavoDataStore.getInstance().getClientFeatures()

        val registrationRepository = RegistrationRepository(registrationManager, clientFeatures)
        registrationViewModel = RegistrationViewModel(registrationRepository)

        setSkipAvailable()
    }

//    Marks authorization as skipped and shows the skip dialog; confirming closes the screen
    private fun showCancelDialog() {
        PreferenceSettings.getInstance().setAuthorizationSkipped(true)

        // The dialog has only a positive button. Dismissing it with back or an outside tap leaves
        // the screen open.
        AlertDialog.Builder(this)
            .setMessage(LocaleUtils.getInstance().getString(R.string.registration_skip_message))
            .setPositiveButton(
                LocaleUtils.getInstance()
                    .getString(R.string.rationale_dialog_positive_button)
            ) { dialog, _ ->
                dialog.dismiss()
                val intent =
                    Intent().putExtra("appPaCkaGe", packageName)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
            .show()
    }

    // Every finish, including those from dialogs and the delayed success path, plays the
    // hold/push_down exit animation. It is the reverse of the push_up/hold entry in onCreate.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold, R.anim.push_down)
    }

//    Forward activity results to the view model
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // All results, including Google sign-in (RC_SIGN_IN) and the image picker (RC_PICK_IMAGE),
        // are handled by the view model.
        registrationViewModel.onActivityResult(requestCode, resultCode, intent)
    }

    // The view model was created by this activity, so it is released here after the superclass
    // cleanup.
    override fun onDestroy() {
        super.onDestroy()
        registrationViewModel.destroy()
    }

    // Tells TrackableActivity that this screen has no RecyclerView to offer.
    override fun getScrollView(): RecyclerView? {
        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results, including RC_READ_PERMISSION, are handled by the view model.
        registrationViewModel.handlePermissionsResult(requestCode, grantResults)

    }

    // setContentView must come before any synthetic view access. setupBottomSheet and
    // setupRegistrationViewModel must run before the listeners are attached, because clicks read
    // bottomEmailLogin and the view model. SocialNetworksHelper is initialized before
    // setupSocialNetworks is called.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SocialNetworksHelper.init(this)
        setContentView(R.layout.registration_activity)
        // Plays the push_up entry animation while the calling screen holds still.
        overridePendingTransition(R.anim.push_up, R.anim.hold)

        setupBottomSheet()
        setupRegistrationViewModel()
        registerObservers()

        setClickListeners()
        localizeTexts()
        setupEmailButton()

        registrationViewModel.checkForButtonsVisibility()
        registrationViewModel.setupSocialNetworks(this)

    }

    // Back closes the screen at once with RESULT_CANCELED. Unlike the close button, it does not
    // check the sheet state or skip availability first. Returning true consumes the key, so the
    // default back handling does not also run.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent =
                Intent().putExtra("appPaCkaGe", packageName)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            overridePendingTransition(R.anim.hold, R.anim.push_down)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
