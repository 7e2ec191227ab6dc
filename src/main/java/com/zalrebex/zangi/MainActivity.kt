/*
 * Entry activity that localizes its context, turns view intents into an action bundle and routes
 * that action, or the engine and login state, to a screen through the navigator and the
 * notification helper's audioPlayer. In onCreate it closes itself when a home or main activity
 * already exists and there is nothing to act on; otherwise it registers itself as the engine's
 * main activity before routing. It then registers a ringer-mode receiver, starts a background
 * thread for the image cache and chat preloading, and observes login requests. onDestroy undoes
 * the receiver, the main-activity registration and the observer, while onNewIntent and onResume
 * route later intents and returns from a call screen.
 */
package com.zalrebex.zangi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import com.atomcall.atom.R
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.actions.ActionType
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.managers.AuthManager
import com.zalrebex.zangi.managers.ScreenRefresher
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment
import com.zalrebex.zangi.screens.utils.BaseImageLoader

class MainActivity : AppCompatActivity() {
    private val TAG = MainActivity::class.java.canonicalName
    /**
     * Never reassigned in the shown code, so it stays 0 and onActivityResult treats any OK result
     * with request code 0 as the splash result, which is only logged.
     */
    private var RC_SPLASH: Int = 0

    /**
     * Created in onCreate and unregistered then nulled in onDestroy; the null check keeps
     * onDestroy from unregistering a receiver that was never registered.
     */
    private var mRingToneStateReceiver: BroadcastReceiver? = null
    /**
     * Set by getDeepLinkFromIntent when a network or services link matches, and read in onCreate
     * after routing, where it makes the activity finish instead of staying on the stack.
     */
    private var isFinishActivityOnResum = false
    /**
     * Set when a missed-call or default action finds a call screen open; onResume then shows home
     * once that call screen is gone and clears the flag so it happens once.
     */
    private var fromPush = false

    init {
        Logger.info(TAG, "MainAppActivity Constructor!!!!!")
    }

    /**
     * Returns extras unchanged unless the intent is ACTION_VIEW with data. For a matching link it
     * writes the action ordinal and an id, creating a bundle when extras were null. The two checks
     * are independent, so a URI matching both ends with the services action and id.
     */
    private fun getDeepLinkFromIntent(intent: Intent?, extras: Bundle?): Bundle? {
        var bundle: Bundle? = extras

        // A null action or any action other than VIEW returns the extras as they are, which may be
        // null.
        if (intent?.action == null || intent.action != Intent.ACTION_VIEW)
            return bundle

        val data = intent.data
        if (data != null) {
            // The https form must be a prefix, while the custom-scheme form may appear anywhere in
            // the URI text.
            if (data.toString().startsWith("https://brand.example/network") || data.toString().contains("brand://resolve?network")) {
                if (bundle == null) {
                    bundle = Bundle()
                }

                val actionNumber = ActionType.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal
                bundle.putInt("action", actionNumber)
                // Without a path segment the id is taken from the query after '='
                val networkId = data.lastPathSegment?: data.toString().substring(data.toString().indexOf('=') + 1, data.toString().length)
                bundle.putString("id", networkId)
                isFinishActivityOnResum = true
            }

            // Same extraction as the network case, but it selects the services screen action.
            if (data.toString().contains("brand://resolve?services") || data.toString().contains("https://vendor.example/services")) {
                if (bundle == null) {
                    bundle = Bundle()
                }

                val actionNumber = ActionType.ACTION_SHOW_SERVICES_SCREEN.ordinal
                bundle.putInt("action", actionNumber)
                val serviceId = data.lastPathSegment?: data.toString().substring(data.toString().indexOf('=') + 1, data.toString().length)
                bundle.putString("id", serviceId)
                isFinishActivityOnResum = true
            }
        }

        return bundle
    }

    /**
     * Reads the action ordinal, defaulting to ACTION_NONE, and dispatches on it. ACTION_NONE and
     * unknown values reach the final else branch, which behaves like the missed-call branch.
     */
    private fun handleAction(bundle: Bundle) {
        Logger.info(TAG, "!!!!!Bundle" + bundle)
        val action = bundle.getInt("action", ActionType.ACTION_NONE.ordinal)
        // Restores the screen named at navigator index 0, unless a call activity instance is live,
        // in which case the call screen wins. The !! requires getScreenName(0) to be non-null
        // here.
        if (action == ActionType.ACTION_RESTORE_LAST_STATE.ordinal) {
            bundle.getString("screen-id")
            val name = NotificationHelper.getInstance().audioPlayer.getScreenName(0)
            Logger.debug(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + name!!)
            val current = CallingFragmentActivity.getInstance()
            if (current != null) {
                BaseScreenFragment.getNavigator().showCallScreen()
            } else {
                BaseScreenFragment.getNavigator().restoreScreen(name)
            }
        } else if (action == ActionType.ACTION_SHOW_SMS.ordinal) {
            // The notification parcelable stored under unreadMsgAction supplies the chat jid,
            // group flag and display fields used to open the chat.
            val message = bundle.getParcelable<Parcelable>(AppConstants.unreadMsgAction) as MsgNotification
            if (message != null) {
                ChatNavigator.openChat(message.jid, null, message.isGroup, message.displayNumber, message.displayName, null)
            }
            Logger.info(TAG, "Run from notification!!!!!")
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.setFromNotification(true)
        } else if (action == ActionType.ACTION_SHOW_MISSED_CALL.ordinal) {
            // With a live call screen it shows that screen and sets fromPush so onResume can
            // return to home later; otherwise it sends the badge broadcast and opens home on tab
            // 1.
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            val current = CallingFragmentActivity.getInstance()
            if (current != null) {
                BaseScreenFragment.getNavigator().showCallScreen()
                fromPush = true
                return
            }
            MainApplication.getContext().sendBroadcast(Intent("com.atomcall.atom.ScreenRecent.badge"))
            val screenService = NotificationHelper.getInstance().audioPlayer
            // The tab position goes into the shared arguments first, then showHomeScreen is
            // called.
            screenService.getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 1)
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()

        } else if (action == ActionType.ACTION_SHOW_AVSCREEN.ordinal) {
            Logger.debug(TAG, "Main.ACTION_SHOW_AVSCREEN")
            BaseScreenFragment.getNavigator().showCallScreen()
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.setFromNotification(true)
        } else if (action == ActionType.ACTION_SHOW_CONTSHARE_SCREEN.ordinal) {
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 2)
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
        } else if (action == ActionType.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal) {
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0)
            screenService.getArguments().putString("id", bundle.getString("id"))
            screenService.getArguments().putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true)
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
        } else if (action == ActionType.ACTION_SHOW_SERVICES_SCREEN.ordinal) {
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0)
            screenService.getArguments().putString("id", bundle.getString("id"))
            screenService.getArguments().putBoolean("IS_SHOW_SERVICES_VIEW", true)
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
        } else {
            Logger.info(TAG, "MainActivity handleAction default: case")
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            val current = CallingFragmentActivity.getInstance()
            if (current != null) {
                BaseScreenFragment.getNavigator().showCallScreen()
                fromPush = true
                return
            }
            MainApplication.getContext().sendBroadcast(Intent("com.atomcall.atom.ScreenRecent.badge"))
            val screenService = NotificationHelper.getInstance().audioPlayer
            screenService.getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 1)
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
        }
    }

    /**
     * Builds a non-cancelable dialog whose key listener returns true for every key, so back cannot
     * dismiss it; the only way out is the positive button, which signs out.
     */
    private fun showAlertWithMessage(messageResourceId: Int) {
        val builder = android.support.v7.app.AlertDialog.Builder(this, R.style.AppDialogTheme)
        builder.setTitle(R.string.titel_zangi)
        builder.setMessage(messageResourceId)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.verify_txt, { paramDialogInterface, paramInt -> signOutClickHandler() })
        val lDialog = builder.create()
        lDialog.setOnKeyListener { dialog, keyCode, event ->
            Logger.debug(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode)
            true
        }
        lDialog.show()
    }

    private fun signOutClickHandler() {
        AuthManager.signOut(this)
    }

    /**
     * The stored language code "default" means follow the system language; otherwise the stored
     * code is applied. Wrapping happens before super.attachBaseContext so the activity's resources
     * use that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        var newBase = newBase
        val lang = ZangiEngine.getInstance().getConfigurationService().getString(AppConstants.languageCodeAction, "default")
        if (lang != "default") {
            newBase = SystemServiceManager.setLocale(newBase, lang)
        } else {
            val systemLang = Resources.getSystem().configuration.locale.language
            newBase = SystemServiceManager.setLocale(newBase, systemLang)
        }
        super.attachBaseContext(newBase)
    }

    /**
     * Only RESULT_OK is handled. A registration result carries an ActivityNavigation extra, and
     * only SHOW_HOME_SCREEN leads to any navigation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Logger.debug(TAG, "onActivityResult($requestCode,$resultCode)")

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SPLASH) {
                Logger.debug(TAG, "Result from splash screen")
            } else if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE) {
                if (data != null && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                    val navigation = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                    Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + navigation.name)
                    when (navigation) {
                        ActivityNavigation.SHOW_HOME_SCREEN -> NotificationHelper.getInstance().audioPlayer.showHomeScreen()
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the transparent theme applies to the window as it is
        // created.
        setTheme(R.style.Transparent)
        super.onCreate(savedInstanceState)
        Logger.info(TAG, "MainActivity onCreate!!!!!")

        MainApplication.setMainContext(applicationContext)
        // The language-change flag is cleared and persisted, then the language chooser is shown,
        // so the chooser appears once per change.
        val isLanguageChanged = ZangiEngine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeAction, false)
        if (isLanguageChanged) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeAction, false, true)
        }
        if (isLanguageChanged) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeAction, false, true)
            NotificationHelper.getInstance().audioPlayer.showFragment(ChooseLanguageFragment::class.java, null, null, false)
        }
        val bundle = getDeepLinkFromIntent(intent, intent.extras)
        val lActivity = HomeActivity.getInstance()
        // An existing home activity or registered main activity keeps handling navigation, so this
        // instance closes without registering itself when it has no bundle to act on.
        if ((lActivity != null || ZangiEngine.getInstance().getMainActivity() != null) && bundle == null) {
            finish()
            return
        }

        // Registered before routing so the engine sees this activity as main while the routed
        // screens open.
        ZangiEngine.getInstance().setMainActivity(this)
        // Routing order: an explicit action first, then a started engine goes home, else assets
        // are initialised and a logged-in user goes home. Everyone else goes to registration at
        // ENTER_USER_ID, marked as started. Extras without an action key fall through to this
        // state-based routing.
        if (bundle != null && bundle.get("action") != null) {
            handleAction(bundle)
        } else if (ZangiEngine.getInstance().isStarted()) {
            Logger.verbose(TAG, "!!!!!!!!!!!!ENGINE STARTED")
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
        } else {
            NotificationHelper.getInstance().initAssets(applicationContext.assets)
            if (AuthManager.isLoggedIn) {
                Logger.verbose(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE")
                NotificationHelper.getInstance().audioPlayer.showHomeScreen()
            } else {
                Logger.verbose(TAG, "!!!!!!!!!!!!CONTINUE STATE" + ZangiEngine.getInstance().getConfigurationService().getString(PreferenceKeys.GCM_REGISTRATION_ID, "!!!!!NO GCM REG ID"))
                NotificationHelper.getInstance().audioPlayer.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
                AuthManager.setRegistrationStarted(true)
            }
        }

        // Link launches finish here, after handleAction has already started the target screen.
        if (isFinishActivityOnResum) {
            finish()
        }

        // On ringer-mode changes the tone is reset with -1 and the ringer mode reread, both on the
        // application's main executor.
        mRingToneStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Ringer mode changed: reset the tone off the main thread
                MainApplication.mainExecutor.execute {
                    ZangiEngine.getInstance().getSoundService().resetTone(-1)
                    ZangiEngine.getInstance().getSoundService().updateRingerMode()
                }
            }
        }
        this@MainActivity.registerReceiver(mRingToneStateReceiver, IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION))

        // Image cache setup and chat preloading run on a background thread
        // so onCreate returns without waiting for them.
        Thread(Runnable {
            BaseImageLoader.addImageCache(this@MainActivity.supportFragmentManager, 0.05f)
            ChatNavigator.prepare()
            // Volume keys control the ring stream while this activity is in front.
            this@MainActivity.setVolumeControlStream(AudioManager.STREAM_RING)

            // Runs after the image cache and chat preparation on the same thread, so the refresh
            // and chat preload start only once those calls have returned.
            ScreenRefresher.refresh()
            ChatNavigator.preload()
        }).start()

        // Registered with this activity as the key; onDestroy removes it with
        // removeObserver(this), so login requests are forwarded to the engine only while this
        // instance lives.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.SEND_LOGIN_ACTION) {
            ZangiEngine.getInstance().sendLogin()
        }
    }

    override fun onDestroy() {
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver)
            mRingToneStateReceiver = null
        }
        super.onDestroy()
        Logger.info(TAG, "!!!!! onDestroy")
        // Cleared only if the engine still points at this instance, so a newer registered main
        // activity is left in place.
        if (this == ZangiEngine.getInstance().getMainActivity()) {
            ZangiEngine.getInstance().setMainActivity(null)
        }
        NotificationCenter.removeObserver(this)
    }

    /**
     * Routes a later intent. A bundle whose FragmentName extra is the HomeActivity class opens
     * home directly, and any other bundle goes through handleAction. Without a bundle, a launcher
     * intent restores the screen at navigator index 0 unless it is null or home. Every other
     * intent opens home.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.info(TAG, "MAIN NEW INTENT!!!!!$intent")
        // A stopped engine is only logged; routing continues regardless.
        if (!ZangiEngine.getInstance().isStarted()) {
            Logger.info(TAG, "Engine was stopped!!!!!")
        }

        val bundle = getDeepLinkFromIntent(intent, intent?.extras)
        if (bundle != null) {
            val fragmentClass = intent?.getSerializableExtra("com.atomcall.atom.FragmentName") as Class<*>?
            if (fragmentClass != null && fragmentClass == HomeActivity::class.java) {
                NotificationHelper.getInstance().audioPlayer.showHomeScreen()
                Logger.verbose(TAG, "FROM BUNDLE !!!!!")
            } else {
                handleAction(bundle)
            }
        } else {
            if (intent != null && intent.categories != null && intent.categories.contains(Intent.CATEGORY_LAUNCHER)) {
                val name = BaseScreenFragment.getNavigator().getScreenName(0)
                if (name == null || HomeActivity::class.java.canonicalName == name) {
                    NotificationHelper.getInstance().audioPlayer.showHomeScreen()
                    Logger.verbose(TAG, "FROM BUNDLE 2222222!!!!!")
                    return
                }
                BaseScreenFragment.getNavigator().restoreScreen(name)
            } else {
                NotificationHelper.getInstance().audioPlayer.showHomeScreen()
                Logger.verbose(TAG, "FROM BUNDLE 3333333333!!!!!")
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Registered as the engine's current activity on every resume, not only on creation.
        ZangiEngine.getInstance().setCurrentActivity(this)
        // Completes the deferred push navigation: once no call screen remains, home is shown and
        // fromPush is cleared.
        if (fromPush && CallingFragmentActivity.getInstance() == null) {
            NotificationHelper.getInstance().audioPlayer.showHomeScreen()
            fromPush = false
        }
    }
}
