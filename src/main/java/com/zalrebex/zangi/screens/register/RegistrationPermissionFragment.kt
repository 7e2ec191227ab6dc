/*
 * Shows one step of the registration flow: a title, image and description picked by the StackEnum
 * value in the fragment arguments, plus a continue button. onCreateView builds the
 * RegistrationPermissionFragmentUI, caches its child views and fills them through
 * showPermissionInfo. The click listener reads the same permissionId to decide which permission to
 * request or check, and which screen the RegistrationActivity host shows next. The steps chain
 * from AUTO_PIN_SUCCESS_SCREEN to CONTACTS_PERMISSION_SCREEN (skipped when the check passes), then
 * STORAGE_PERMISSION_SCREEN, then ADD_PROFILE_SCREEN.
 */
package com.zalrebex.zangi.screens.register

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.ViewUtils
import java.util.ArrayList

class RegistrationPermissionFragment : BaseScreenFragment() {

    private var fragmentUi: RegistrationPermissionFragmentUI? = null
    /**
     * Set only from the arguments in onCreateView; it stays null when no arguments were passed,
     * and then the click listener falls through to its empty else branch.
     */
    private var permissionId: RegistrationActivity.StackEnum? = null
    private var titleView: TextView? = null
    private var imageView: ImageView? = null
    private var descriptionView: TextView? = null
    private var continueButton: TextView? = null

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    fun getRegistrationHost(): RegistrationHost? {
        return activity as RegistrationActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // context is null when the fragment is not attached, so the UI is then built with the
        // context from MainApplication.
        fragmentUi = context?.let { RegistrationPermissionFragmentUI(it) } ?: RegistrationPermissionFragmentUI(MainApplication.getMainContext())

        val fragmentUi = fragmentUi
        getRegistrationHost()?.setToolbarVisibility(true)
        getRegistrationHost()?.setBackIconVisibility(false)

        continueButton = fragmentUi?.continueBtn
        titleView = fragmentUi?.titleTextView
        descriptionView = fragmentUi?.permissionDesc
        imageView = fragmentUi?.imageView
        continueButton?.setOnClickListener(clickListener)
        ViewUtils.setButtonColors(continueButton, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)

        val arguments = arguments
        if (arguments != null) {
            // The value under this key picks which of the three title, image and description sets
            // is shown; any other StackEnum leaves the views as the UI created them.
            permissionId = arguments.getSerializable("reg_permisison_id") as RegistrationActivity.StackEnum
            permissionId?.let {
                when (it) {
                    CONTACTS_PERMISSION_SCREEN -> {
                        val title: String = resources.getString(R.string.permission_contact_title)
                        val description: String = resources.getString(R.string.permission_contact)
                        val image = R.drawable.ic_contacts_permission
                        showPermissionInfo(title, image, description)
                    }

                    STORAGE_PERMISSION_SCREEN -> {
                        val title: String = resources.getString(R.string.permission_storage_title)
                        val description: String = resources.getString(R.string.permission_storage)
                        val image = R.drawable.ic_storage_permission
                        showPermissionInfo(title, image, description)
                    }
                    AUTO_PIN_SUCCESS_SCREEN -> {
                        val title: String = resources.getString(R.string.reg_congratulations_title)
                        val description: String = resources.getString(R.string.reg_congratulations_text)
                        val image = R.drawable.congratulations
                        showPermissionInfo(title, image, description)
                    }

                    else -> {
                    }
                }
            }
        }
        return fragmentUi
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every layout change of the root, so the vertical offset is applied again
        // whenever the view is laid out.
        fragmentUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                                        oldRight: Int, oldBottom: Int) {
                fragmentUi?.y = fragmentUi?.heightView!!.toFloat()
            }

        })
    }


    /**
     * As a property it is created when the fragment is constructed, so it is already non-null when
     * onCreateView attaches it to the button.
     */
    private val clickListener = View.OnClickListener {
        when (permissionId) {
            CONTACTS_PERMISSION_SCREEN -> {
                // A true return moves the host to the storage step directly below. The callback
                // moves to that same step whether or not the permissions were granted, but it
                // registers the contact observer only when all of them were.
                val alreadyGranted = PermissionUtils.requestPermissions(context, 1006, object : PermissionUtils.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted) {
                            ZangiEngine.getInstance().getContactService().registerContactObserver()
                        }
                        (activity as RegistrationActivity?)?.show(STORAGE_PERMISSION_SCREEN)
                    }
                })
                if (alreadyGranted) {
                    val host = getRegistrationHost()
                    host?.show(STORAGE_PERMISSION_SCREEN)
                }
            }

            STORAGE_PERMISSION_SCREEN -> {
                // As in the contacts step, both a true return and the callback lead to
                // ADD_PROFILE_SCREEN; the callback ignores whether storage access was granted.
                val storageGranted = PermissionUtils.requestPermissions(context, 1007, object : PermissionUtils.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        (activity as RegistrationActivity?)?.show(ADD_PROFILE_SCREEN)
                    }
                })
                if (storageGranted) {
                    val host = getRegistrationHost()
                    host?.show(ADD_PROFILE_SCREEN)
                }
            }

            AUTO_PIN_SUCCESS_SCREEN -> {
                // Checks without requesting, using the same code 1006 as the contacts step; a true
                // result skips both permission screens.
                val autoGranted = PermissionUtils.checkPermissions(activity, 1006, false, null)
                if (autoGranted) {
                    ZangiEngine.getInstance().getContactService().registerContactObserver()

                    // Contacts permission already granted: go directly to profile setup
                    val host = getRegistrationHost()
                    host?.show(ADD_PROFILE_SCREEN)
                    return@OnClickListener
                }
                val host = getRegistrationHost()
                // Otherwise the flow goes on to the contacts screen, which then leads to storage.
                host?.show(CONTACTS_PERMISSION_SCREEN)
            }

            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Only writes into the cached views; if called before onCreateView has stored them, the
     * null-safe calls do nothing.
     */
    fun showPermissionInfo(title: String, image: Int, description: String) {
        titleView?.text = title
        imageView?.setImageResource(image)
        descriptionView?.text = description

    }
}
