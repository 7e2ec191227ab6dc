/*
 * Builds an AddProfileUi and runs in one of two modes, read from the arguments each time they are
 * needed. From registration it sets up the host's toolbar and returns the bare UI. Otherwise it
 * prefills the names and avatar from the profile service and wraps the UI in a column with a
 * set-password row. Picking a photo copies it into the service's temp directory and hands it to
 * the service, whose PROFILE_CHANGED notice supplies the hash. Saving then uploads the photo or
 * edits the names, and either moves registration to its finish step or closes the activity.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationHost
import com.zalrebex.zangi.screens.ui.AddProfileUi
import java.io.File
import java.io.FileOutputStream

/**
 * The user's own profile: first and last name and photo. Registration shows it as its last step
 * (argument "is_from_registration"), where it may be skipped; in the settings it edits the stored
 * profile and sets the account's password (registration in its password mode).
 */
class ScreenMyAccount : BaseScreenFragment() {

    private var profileUi: AddProfileUi? = null
    /**
     * Set only after a picked picture has been copied. A non-null value sends the save down the
     * photo-upload path.
     */
    private var photoPath: String? = null
    /**
     * Filled from the PROFILE_CHANGED notice. It is still null if that notice has not arrived by
     * the time of saving.
     */
    private var photoHash: String? = null

    /**
     * Missing arguments or a missing key count as false, which means settings mode.
     */
    private val isFromRegistration: Boolean
        get() = arguments?.getBoolean("is_from_registration", false) == true

    private val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            updateContinueText()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ui = AddProfileUi(context ?: MainApplication.getMainContext())
        profileUi = ui
        if (isFromRegistration) {
            val host = activity as RegistrationHost?
            host?.setTitle(R.string.title_account)
            host?.setToolbarVisibility(true)
            host?.setBackIconVisibility(false)
        } else {
            val profile = ZangiEngine.getInstance().profileService.myProfile
            ui.editFirstName?.setText(profile?.firstName)
            ui.editLastName?.setText(profile?.lastName)
            val avatar = ZangiEngine.getInstance().profileService.getAvatarPath(PhoneUtils.getCurrentNumber())
            // Without a stored avatar file, the default icon stays.
            if (File(avatar).exists()) {
                ui.iconImage?.setImageBitmap(BitmapFactory.decodeFile(avatar))
            }
        }
        // Sets the button text once before any typing; for example, it reads skip in registration
        // with empty fields.
        updateContinueText()
        ui.editFirstName?.addTextChangedListener(nameWatcher)
        ui.editLastName?.addTextChangedListener(nameWatcher)
        ui.editPhoto?.setOnClickListener {
            // Any image type may be picked. The result comes back to onActivityResult with this
            // request code.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO_REQUEST_CODE)
        }
        ui.continueBtn?.setOnClickListener { saveAndClose() }
        // The profile service announces the hash of the avatar it saved from the picked picture.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.PROFILE_CHANGED) {
            (it as? Intent)?.getStringExtra("com.atomcall.atom.PROFILE_PICTURE_HASH")?.let { hash -> photoHash = hash }
        }
        if (isFromRegistration) {
            return ui
        }
        val account = LinearLayout(ui.context)
        account.orientation = LinearLayout.VERTICAL
        // Weight 1 with zero height lets the profile UI take all the space above the password row.
        account.addView(ui, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val setPassword = TextView(ui.context)
        setPassword.setText(R.string.set_password)
        // The padding is given in raw pixels, not dp.
        setPassword.setPadding(48, 48, 48, 48)
        setPassword.setOnClickListener {
            // Opens registration directly at its reset-password step, in manual password mode.
            startActivity(Intent(activity, RegistrationActivity::class.java)
                    .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, RegistrationActivity.StackEnum.RESET_PASSWORD)
                    .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, true))
        }
        account.addView(setPassword)
        return account
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout pass, the UI is moved down by its heightView value. heightView must be
        // non-null at that point, or this throws.
        profileUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            profileUi?.y = profileUi?.heightView!!.toFloat()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addObserver call in onCreateView.
        NotificationCenter.removeObserver(this)
    }

    /**
     * The picked picture is copied where the profile service takes its photo from.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a different request, or a result without a URI changes nothing.
        if (requestCode != PICK_PHOTO_REQUEST_CODE || resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        val profileService = ZangiEngine.getInstance().profileService
        // Each pick overwrites the same file, named picked.
        val file = File(profileService.tempDir, "picked")
        file.parentFile?.mkdirs()
        // With no context or a null stream, the pick is dropped.
        val input = context?.contentResolver?.openInputStream(uri) ?: return
        // Both streams are closed by use, even when the copy fails.
        input.use { FileOutputStream(file).use { output -> input.copyTo(output) } }
        photoPath = file.path
        profileService.saveImageFromStorage(file.path)
        profileUi?.iconImage?.setImageBitmap(BitmapFactory.decodeFile(file.path))
        updateContinueText()
    }

    /**
     * In registration the button skips the step until a name or photo is given.
     */
    private fun updateContinueText() {
        val ui = profileUi ?: return
        // Blank means empty or only whitespace; for example, a first name of spaces with no photo
        // still counts as empty.
        val empty = ui.editFirstName?.text.isNullOrBlank() && ui.editLastName?.text.isNullOrBlank() && photoPath == null
        // Outside registration the button always reads continue.
        ui.continueBtn?.setText(if (isFromRegistration && empty) R.string.skip else R.string.continue_txt)
    }

    private fun saveAndClose() {
        val ui = profileUi ?: return
        val firstName = ui.editFirstName?.text?.toString()?.trim() ?: ""
        val lastName = ui.editLastName?.text?.toString()?.trim() ?: ""
        val profileService = ZangiEngine.getInstance().profileService
        if (photoPath != null) {
            // The photo goes up first; its upload then sends the names, as a picture from a
            // social network does.
            val number = PhoneUtils.getCurrentNumber()
            val profile = Profile(number)
            profile.firstName = firstName
            profile.lastName = lastName
            profile.img = photoHash
            profile.state = 3
            profileService.saveMyProfile(profile)
            // Uploads from the service's temp image path, not from photoPath itself.
            profileService.uploadProfileImage(profile, profileService.tempImagePath, number, "image")
        } else if (firstName.isNotEmpty() || lastName.isNotEmpty() || !isFromRegistration) {
            profileService.editOrAddProfile(firstName, lastName, profileService.myProfile?.img, isFromRegistration)
        }
        // Hides the keyboard before leaving the screen.
        hideKeyboard(ui.editFirstName)
        // Registration moves on to its finish step through the host, while settings simply close
        // the activity.
        if (isFromRegistration) {
            (activity as RegistrationHost?)?.show(RegistrationActivity.StackEnum.FINISH_ACTIVITY_WITH_RESULT)
        } else {
            activity?.finish()
        }
    }

    companion object {
        private const val PICK_PHOTO_REQUEST_CODE = 1201
    }
}
