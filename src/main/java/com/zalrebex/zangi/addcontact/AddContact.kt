/*
 * Drives a screen that creates or edits a device contact from a first name, a last name, rows of
 * phone numbers and emails, and an optional avatar. Callers stage existing data with
 * setEditContactData before launching. configureUi copies that data once into numberItems and
 * emailItems, which back the two row adapters, and then clears it. The confirm menu item checks
 * the first name, asks about contacts with the same name, checks permissions and ends in
 * _addNewContact, which hands the lists and the avatar bytes to ContactFields.saveContact. The
 * avatar comes from the camera or the gallery, goes through a crop request and is kept in bitmap,
 * with hashcode marking that one is set.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.Toast

import com.atomcall.atom.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberItem
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.settings.more.settings.NumbersAdapter
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.DestinationType
import com.zalrebex.zangi.utils.ThumbnailCache
import com.zalrebex.zangi.utils.PhotoCaptureHelper
import com.zalrebex.zangi.utils.PhoneNumberFormatter
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.AlertView
import com.zalrebex.zangi.items.ContactInfoItem
import com.soundcloud.android.crop.Crop

import java.io.ByteArrayOutputStream
import java.io.File

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.imageResource

/**
 * Serves as the callback target for both row adapters (label taps and delete buttons) and for
 * keypad requests through AddContactCallbacks.
 */
class AddContact : AppModeNotifierActivity(), AddContactCallbacks {

    val TAG = "AddContact"
    private lateinit var ui: AddContactUI
    private var firstName: String? = null
    private var lastName: String? = null
    private var validNumber: String? = null
    private var mCurrentPhotoPath: String? = null
    private var photoUri: Uri? = null
    /**
     * These request codes route onActivityResult for the gallery pick, the crop and the camera
     * capture; the gallery and camera paths both end in a crop with avatarCropRequestCode.
     */
    private val avatarRequestCode = 101
    private val avatarCropRequestCode = 102
    private val profilePickerRequestCodeFromCamera = 1995
    /**
     * Id of the matching device contact, or -1 when none was found; it is copied into the
     * ZangiContact built after saving and is the target of deleteContact.
     */
    private var extId: Long = -1
    private var mNumbersAdapter: NumbersAdapter? = null
    private var mEmailsAdapter: EmailsAdapter? = null
    private var numberItems = ArrayList<NumberItem>()
    private var emailItems = ArrayList<ContactEmail>()
    private var mNumber: String? = null
    /**
     * Never changed in this class, so the email section and its adapter are always built; it is
     * also passed to AddContactUI.
     */
    private var hasEmail = true
    /**
     * Time of the last accepted menu tap in SystemClock.elapsedRealtime milliseconds, used by the
     * one-second tap guard in onOptionsItemSelected.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set from the "Screen_flag" intent extra, which is false when absent; when true, a successful
     * save opens the contact info screen instead of just finishing.
     */
    private var screenContactFlag: Boolean? = null
    private var newPhotoUri: String? = null
    private var bitmap: Bitmap? = null
    /**
     * Set to the bitmap's hash when an avatar is loaded or cropped, and emptied when the photo is
     * deleted or a capture yields nothing. Only its emptiness is read, to decide whether the photo
     * dialog offers the delete entry.
     */
    private var hashcode = ""

    private val numberLabels by lazy {
        ContactFields.getNumberLabels()
    }

    private val emailLabels by lazy {
        ContactFields.getEmailLabels()
    }

    companion object {
        /**
         * Hand-off slot shared between the launching screen and this activity. configureUi reads
         * it once and sets it back to null, so a recreated activity starts with empty fields
         * unless the caller stores data again.
         */
        private var contactInfoItem: ContactInfoItem? = null

        fun getEditContactData(): ContactInfoItem? {
            return contactInfoItem
        }

        fun setEditContactData(data: ContactInfoItem?) {
            contactInfoItem = data
        }
    }

    /**
     * The screen flag is read before the UI is built. configureUi must run before clickListeners
     * because the listeners attach to the adapters configureUi creates; in the other order the ?.
     * calls would find null adapters and attach nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent != null) {
            screenContactFlag = intent.getBooleanExtra("Screen_flag", false)
        }
        ui = AddContactUI(this, hasEmail)
        setContentView(ui)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        configureUi(this)
        clickListeners()
    }

    /**
     * Fills the form from the staged ContactInfoItem when one is present, then makes sure both
     * adapters exist so clickListeners has something to attach to.
     */
    private fun configureUi(context: Context) {
        if (contactInfoItem != null) {
            firstName = contactInfoItem!!.firstName
            lastName = contactInfoItem!!.lastName
            ui.firstName?.setText(firstName)
            ui.lastName?.setText(lastName)

            // Entries with an empty email are phone rows and the rest are email rows; each phone
            // number is formatted for display and also used to find the device contact id.
            if (contactInfoItem?.numbers != null && !contactInfoItem?.numbers!!.isEmpty()) {
                for (item in contactInfoItem?.numbers!!) {
                    if (TextUtils.isEmpty(item.email)) {
                        mNumber = item.number
                        var countryCode = PhoneNumberFormatter.getInstance().getCountryCode(mNumber)
                        // A country code of "-1" means none was recognised, so the number is
                        // normalized and looked up again before formatting; if formatting returns
                        // null, the raw number is shown.
                        if (countryCode == "-1") {
                            mNumber = PhoneUtils.normalizeNumber(mNumber)
                            countryCode = PhoneNumberFormatter.getInstance().getCountryCode(mNumber)
                        }
                        mNumber = PhoneUtils.formatNumber(mNumber, countryCode, false)
                        if (mNumber == null) mNumber = item.number
                        // The formatted form is tried first and the raw form second, and whichever
                        // matches supplies extId and validNumber. The row always shows the
                        // formatted mNumber. A number that matches neither form sets the title to
                        // add contact.
                        if (ScreenUtils.getContactExtIdByNumber(mNumber, this) >= 0) {
                            extId = ScreenUtils.getContactExtIdByNumber(mNumber, this)
                            validNumber = mNumber
                        } else if (ScreenUtils.getContactExtIdByNumber(item.number, this) >= 0) {
                            extId = ScreenUtils.getContactExtIdByNumber(item.number, this)
                            validNumber = item.number
                        } else {
                            supportActionBar!!.title = context.resources.getString(R.string.add_contact)
                        }

                        val label = ContactFields.getLocalizedLabel(item.label, this)!!
                        val numberItem: NumberItem
                        numberItem = NumberItem(mNumber!!, label, item.isZangi)

                        numberItems.add(numberItem)
                    } else {
                        mNumber = item.email

                        // An email row counts as unmatched when no contact is found for it or the
                        // contact's extId is negative; this likewise sets the add contact title.
                        val contact = ContactsManager.getContactByNumber(mNumber)
                        if (contact == null || contact.extId < 0) {
                            supportActionBar!!.title = context.resources.getString(R.string.add_contact)
                        }

                        val label = ContactFields.getLocalizedLabel(item.label, this)!!
                        val emailItem = ContactEmail(mNumber!!, label, item.isZangi)
                        emailItems.add(emailItem)
                    }
                }
            } else if (contactInfoItem?.extId != null) {
                extId = contactInfoItem?.extId!!
                supportActionBar!!.title = context.resources.getString(R.string.edit_contact)
            } else {
                supportActionBar!!.title = context.resources.getString(R.string.add_contact)
            }

            mNumbersAdapter = NumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter

            if (hasEmail) {
                // A non-null emails list replaces emailItems outright, including any rows the loop
                // above built from entries carrying an email.
                if (contactInfoItem?.emails != null)
                    emailItems = contactInfoItem?.emails!!
                mEmailsAdapter = EmailsAdapter(emailItems, this, false)
                ui.emailsRecyclerView?.adapter = mEmailsAdapter
            }
            if (contactInfoItem?.bitmap != null) {
                bitmap = contactInfoItem?.bitmap
                // bitmap was just checked to be non-null, so this always takes the hash branch.
                hashcode = if (bitmap != null) {
                    bitmap!!.hashCode().toString()
                } else {
                    ""
                }
                ui.avatar?.setImageBitmap(MediaUtils.getRoundedBitmap(bitmap, 0))
            }
            // Cleared so the staged data is used only once.
            contactInfoItem = null
        }

        showKeyPad(ui.firstName, true)
        // The adapters are still null here only when nothing was staged; the empty lists still let
        // the user add rows.
        if (mNumbersAdapter == null) {
            mNumbersAdapter = NumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter
        }
        if (hasEmail && mEmailsAdapter == null) {
            mEmailsAdapter = EmailsAdapter(emailItems, this, false)
            ui.emailsRecyclerView?.adapter = mEmailsAdapter
        }
    }

    private fun clickListeners() {
        ui.addPhoneLayout?.setOnClickListener { addNewPhoneNumber() }
        ui.addEmailLayout?.setOnClickListener { addNewEmail() }
        ui.avatarContainer?.setOnClickListener { editPhotoClickFunctional() }
        mNumbersAdapter?.setOnItemClickListener(this)
        mEmailsAdapter?.setListener(this)
    }

    /**
     * Offers camera, gallery and, when an avatar is set, delete. The which index follows the order
     * of the items array, so 2 can arrive only when the three-entry array was shown.
     */
    private fun editPhotoClickFunctional() {
        val dialogBuilder = DialogUtils.createBuilder(this)
        dialogBuilder.setTitle(R.string.profile_photo_alert_titile)
        val items: Array<CharSequence> = if (hashcode.isNotEmpty()) {
            arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        dialogBuilder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    val imageName = CoreServiceImpl.tempDir + "contactdefimage"
                    openCamera(imageName)
                }
                1 -> chooseAvatar()
                // Deleting clears bitmap, so a later save sends no photo bytes, and empties
                // hashcode, so the next dialog leaves out the delete entry.
                2 -> {
                    hashcode = ""
                    bitmap = null
                    ui.avatar?.setImageBitmap(null)
                    ui.avatar?.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.add_contact_background)
                    ui.avatar?.imageResource = R.drawable.ic_group_avatar_2
                }
            }
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        val window = alertDialog.window
        // The window is resized after show to the shared dialog width, with a height that fits the
        // content.
        window?.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleDialog(alertDialog)
    }

    override fun openKeyPad(view: View) {
        showKeyPad(view, false)
    }

    /**
     * Any result other than OK ends here; for a cancelled camera capture, the temp photo file
     * named by PhotoCaptureHelper is deleted first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == profilePickerRequestCodeFromCamera) {
                PhotoCaptureHelper.getCurrentPhotoPath()?.let { File(it).delete() }
            }
            return
        }
        when (requestCode) {
            avatarRequestCode -> avatarRequestActions(data)
            avatarCropRequestCode -> avatarCropRequestAction(data, resultCode)
            // A captured photo is sent to cropping with avatarCropRequestCode, so its outcome
            // comes back here through avatarCropRequestAction. With no current photo path,
            // hashcode is cleared instead.
            profilePickerRequestCodeFromCamera -> {
                if (PhotoCaptureHelper.getCurrentPhotoPath() != null) {
                    val f = File(PhotoCaptureHelper.getCurrentPhotoPath())
                    val contentUri = Uri.fromFile(f)
                    if (resultCode != Activity.RESULT_OK) {
                        if (f.exists()) {
                            hashcode = ""
                            f.delete()
                        }
                        return
                    }
                    PhotoCaptureHelper.startCrop(contentUri, avatarCropRequestCode, this)
                } else {
                    hashcode = ""
                }
            }
        }
    }

    /**
     * Asks for the soft keyboard at once and again after 200 ms through ShowKeyboardRunnable,
     * which can also take focus first.
     */
    private fun showKeyPad(view: View?, focus: Boolean) {
        if (view == null) return
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed(ShowKeyboardRunnable(focus, view, inputMethodManager), 200)
        inputMethodManager.showSoftInput(view, 0)
    }

    private fun hideKeyPad(view: View?) {
        if (view == null) return
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private inner class ShowKeyboardRunnable(
            private val focus: Boolean,
            private val view: View,
            private val manager: InputMethodManager
    ) : Runnable {

        /**
         * The cursor goes after any existing text, so editing a pre-filled name continues at its
         * end; flag 1 is InputMethodManager.SHOW_IMPLICIT.
         */
        override fun run() {
            if (focus) {
                view.requestFocus()
            }
            if (view is EditText) {
                view.setSelection(view.text.length)
            }
            manager.showSoftInput(view, 1)
        }
    }

    /**
     * Taps are routed by view id. Label views open the label popup with flag 0 for numbers and 1
     * for emails, and delete buttons remove the row at position.
     */
    override fun onClick(position: Int, view: View) {
        when (view.id) {
            R.id.number_adapter_tv_label -> {
                showPopUp(view, position, numberLabels, 0)
            }
            R.id.email_adapter_tv_label -> showPopUp(view, position, emailLabels, 1)
            R.id.number_adapter_delete_button -> {
                mNumbersAdapter?.removeItem(position)
            }
            R.id.email_adapter_delete_button -> {
                mEmailsAdapter?.removeItem(position)
            }
        }
    }

    /**
     * The gallery returns the chosen file path in the result extra that avatarRequestActions
     * reads.
     */
    private fun chooseAvatar() {
            getScreenService().openGalleryForResult(this
                    , DestinationType.SELECT_IMAGE_FOR_PROFILE, avatarRequestCode, null )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    /**
     * Lists the given labels under the tapped label view. position is the row index captured at
     * tap time, pos is the picked entry, and flag picks the adapter that receives the label parsed
     * by LabelType.fromLabel. For example, flag 0 with position 2 updates the third number row.
     */
    @SuppressLint("RestrictedApi")
    private fun showPopUp(button: View, position: Int, list: Array<String>, flag: Int) {
        val popup: ListPopupWindow?
        popup = ListPopupWindow(this)
        popup.setAdapter(ArrayAdapter(
                this,R.layout.popaup_item, list.toList()
        ))
        popup.anchorView = button
        popup.width = ScreenUtils.dpToPx(100)
        popup.height = org.jetbrains.anko.wrapContent
        popup.setOnItemClickListener { _, _, pos, _ ->
            when (flag) {
                0 -> mNumbersAdapter?.updateLabel(position, ContactFields.LabelType.fromLabel(list.toList()[pos]))
                1 -> mEmailsAdapter?.setLabel(position, ContactFields.LabelType.fromLabel(list.toList()[pos]))
            }
            popup.dismiss()
        }
        popup.show()
    }

    /**
     * Only the confirm and home items are handled. A tap within 1000 ms of the last accepted one
     * returns false: a tap 600 ms after the previous one is dropped, while one at 1200 ms goes
     * ahead.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Prevent from more than one clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (item.itemId == R.id.confirm_contact) {
            // A blank or whitespace-only first name stops the save with a toast.
            if (ui.firstName == null || ui.firstName!!.text.trim().isEmpty()) {
                val toast = Toast.makeText(this, R.string.empty_first_name, Toast.LENGTH_LONG)
                toast.show()
                return true
            }

            if (ui.lastName == null || ui.lastName!!.equals("")) {
                return true
            }

            // The full name, first and last joined by a space, is used to find existing contacts
            // with the same name, and their ids go to saveContact.
            val contactName = ui.firstName!!.text.toString() + " " + ui.lastName!!.text.toString()
            val zangiContacts = ContactUtils.getContactIdsByName(MainApplication.getContext(), contactName)

            // Below API 23 (Android 6.0), the same-name dialog is skipped and the save always uses
            // mode 2.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                addNewContact(contactName, zangiContacts, 2)
                return true
            }

            // When same-name matches exist, the user picks: dialog entry 0 saves with mode 2 and
            // entry 1 with mode 1, and any other index saves nothing. With no matches, mode 1 is
            // used.
            if (zangiContacts.size > 0) {
                DialogUtils.showListDialog(this, Any(), AlertView.AlertType.SAME_CONTACT, object : AlertView.AlertListener {
                    override fun onItemSelected(index: Int) {
                        if (index == 0) {
                            addNewContact(contactName, zangiContacts, 2)
                        } else if (index == 1) {
                            addNewContact(contactName, zangiContacts, 1)
                        }
                    }
                })
            } else {
                  addNewContact(contactName, zangiContacts,1)
            }
        } else if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return true
    }

    /**
     * Appends a blank row labelled mobile to numberItems, the list given to the numbers adapter,
     * then refreshes the adapter so the new row appears.
     */
    private fun addNewPhoneNumber() {
        val label = this.getString(R.string.title_mobile)
        val numberItem: NumberItem
        numberItem = NumberItem("", label, false)

        numberItems.add(numberItem)
        mNumbersAdapter?.notifyDataSetChanged()
    }

    /**
     * Does the same for emails, using the home label.
     */
    private fun addNewEmail() {
        val label = getString(R.string.title_home)
        val email = ContactEmail("", label, false)

        emailItems.add(email)
        mEmailsAdapter?.notifyDataSetChanged()
    }

    /**
     * Performs the save once permissions are settled; it is public because AddNewContactCallback
     * calls it after a deferred permission result. Any avatar is sent as PNG bytes.
     */
    fun _addNewContact(contactName: String, list: ArrayList<Int>, isEdit: Int) {
        if (ContactFields.saveContact(MainApplication.getContext(), contactName
                        , numberItems, emailItems
                        , if (bitmap != null) getImageAsByteArray(bitmap!!) else null
                        , list, isEdit)) {

            // When the screen was opened with the screen flag, a successful save builds a
            // ZangiContact from the form and opens its info screen; otherwise the activity just
            // finishes. If the save fails, the activity stays open.
            if (screenContactFlag == true) {
                ChatNavigator.refresh()

                val contact = ZangiContact()
                contact.firstName = ui.firstName!!.text.toString()
                contact.lastName = ui.lastName!!.text.toString()


                val zangiNumbers = ArrayList<ZangiNumber>()
                // Blank number rows are left out, and each email goes into its own ZangiNumber
                // with only email set.
                for (i in numberItems.indices) {
                    val zangiNumber = ZangiNumber()
                    if (!numberItems[i].number.isNullOrEmpty()) {
                        zangiNumber.number = numberItems[i].number
                        zangiNumbers.add(zangiNumber)
                    }
                }
                if (!emailItems.isNullOrEmpty()) {
                    for (i in emailItems.indices) {
                        val emailNumber = ZangiNumber()
                        if (!emailItems[i].email.isNullOrEmpty()) {
                            emailNumber.email = emailItems[i].email
                            zangiNumbers.add(emailNumber)
                        }
                    }
                }
                contact.numbers = zangiNumbers

                contact.name = contactName
                contact.extId = extId
                bitmap?.let { ContactsManager.setSelectedContactAvatar(it) }
                ContactsManager.setSelectedContact(contact)
                AbstractZangiActivity.startContactInfoACtivity(this, false)
                finish()
            }else{
                finish() }

        }
        // Runs whether or not the save succeeded, posting a request to drop the cached bitmap
        // keyed by each row's number, blank rows included.
        for (item in numberItems) {
            NotificationCenter.postNotification(NotificationCenter.EventType.REMOVE_BITMAP_FROM_CACHE, item.number)
        }
    }

    /**
     * Uses request code 1010. When checkPermissions returns true, the save runs now; otherwise
     * AddNewContactCallback carries the name, ids and mode and runs the save from its own result.
     */
    private fun addNewContact(contactName: String, list: ArrayList<Int>, isEdit: Int) {
        if (PermissionUtils.checkPermissions(this, 1010, true, AddNewContactCallback(this, contactName, list, isEdit))) {
            _addNewContact(contactName, list, isEdit) }
    }

    /**
     * Asks for confirmation, then deletes the device contact with id extId. On success it removes
     * the cached thumbnail for validNumber and closes the activity; otherwise a toast reports the
     * failure and the screen stays open.
     */
    private fun deleteContact() {
        val builder = DialogUtils.createBuilder(this)
        builder.setTitle(getString(R.string.delete_contact_dialog_title))
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.delete).toUpperCase()
        ) { _, _ ->
            if (ContactFields.deleteContact(this@AddContact, extId)) {

                validNumber?.let { ThumbnailCache.removeBitmap(it) }

                ChatNavigator.refresh()
                finish()


            } else {
                val toast = Toast.makeText(this@AddContact, "Can not delete contact", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        builder.setNegativeButton(getString(R.string.cancel).toUpperCase()) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()
        DialogUtils.styleDialog(dialog)
    }

    /**
     * Looks up the contact row with the given _ID and, if it is found, opens the system contact
     * editor on it with finishActivityOnSaveCompleted set. This activity finishes whether or not a
     * row was found.
     */
    private fun editInNative(id: Long) {
        val where = ContactsContract.Contacts._ID + "=" + id
        val cursor: Cursor? = MainApplication.getContext()?.contentResolver?.query(ContactsContract.Contacts.CONTENT_URI, null, where, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val idLookup = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                val contactId = cursor.getLong(idLookup)
                val intent = Intent(Intent.ACTION_EDIT)
                val contactUri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId)
                intent.data = contactUri
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            cursor.close()
        }
        finish()
    }

    /**
     * data must be non-null. The gallery result carries a file path in the
     * "com.atomcall.atom.PHOTO_URI" extra; if that file does not exist, nothing is cropped.
     */
    private fun avatarRequestActions(data: Intent?) {
        Logger.d(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        val scaledImagePath = data!!.getStringExtra("com.atomcall.atom.PHOTO_URI")
        val f = File(scaledImagePath)
        if (f.exists()) {
            val contentUri = Uri.fromFile(f)

            PhotoCaptureHelper.startCrop(contentUri, avatarCropRequestCode, this)
        }
    }

    /**
     * A null crop result intent is ignored.
     */
    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Logger.d(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        if (data != null) {
            handleCrop(resultCode, data)
        }
    }

    /**
     * Loads the cropped file as the avatar; if decoding fails, bitmap is null and hashcode is
     * cleared. The camera's temp file is then deleted if it exists.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            newPhotoUri = Crop.getOutput(result).getPath()
            bitmap = makeAvatar(newPhotoUri!!)
            if (bitmap != null) {
                hashcode = bitmap!!.hashCode().toString()
                    ui.avatar!!.setImageBitmap(MediaUtils.getRoundedBitmap(bitmap, 0))
            } else {
                hashcode = ""
            }

            if (PhotoCaptureHelper.getCurrentPhotoPath() != null && File(PhotoCaptureHelper.getCurrentPhotoPath()).exists()) {
                File(PhotoCaptureHelper.getCurrentPhotoPath()).delete()
            }
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the bytes.
     */
    private fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Decodes the file through MediaUtils.decodeScaledBitmap at 250 x 250, rotates it by the
     * stored orientation, then centre-crops it to exactly 250 x 250, recycling the rotated bitmap.
     * The orientation string must parse as an integer, or parseInt throws NumberFormatException. A
     * failed decode returns null.
     */
    private fun makeAvatar(path: String): Bitmap? {
        val decoded = MediaUtils.decodeScaledBitmap(path, 250, 250)
        val orientation = java.lang.Integer.parseInt(ProfileServiceImpl.getImageOrientation(path))
        if (decoded != null) {
            val result = ProfileServiceImpl.rotateBitmap(decoded, orientation)
            val targetSize = 250
            return ThumbnailUtils.extractThumbnail(result, targetSize, targetSize,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }
        return null

    }

    /**
     * Uses request code 1011. The photo is taken at once when checkPermissions returns true, or
     * later from the callback when its flag is true; the capture result returns through
     * profilePickerRequestCodeFromCamera.
     */
    private fun openCamera(fullPath: String) {

        if (PermissionUtils.checkPermissions(this, 1011, true, object : PermissionUtils.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, showRationale: Boolean) {
                        if (showRationale) {
                            val helper = PhotoCaptureHelper(this@AddContact)
                            helper.takePhoto(profilePickerRequestCodeFromCamera, fullPath,"avatar")
                        }
                    }
                })){
            val helper = PhotoCaptureHelper(this@AddContact)
            helper.takePhoto(profilePickerRequestCodeFromCamera, fullPath,"avatar")
        }

    }

}
