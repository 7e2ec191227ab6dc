package com.zalrebex.zangi;

/*
 * The one engine. NotificationHelper extends it and is the instance the program creates and
 * registers (NotificationHelper.getInstance()). Engine, AppEngine, CoreEngine and
 * core.utils.Engine are this class.
 *
 * One getter per service; callers that use another name are pointed at these (Kotlin: the
 * property form, e.g. configurationService):
 *   getConfigurationService()  SettingsService (SettingsStore). Not: configService, settings,
 *                              settingsService, preferences, settingsStore, userSettings.
 *   getStorageService()        CoreServiceImpl (DataManager). Not: dataManager, chatStorage,
 *                              messageStorage, messageStore, conversationService as storage.
 *   getContactService()        ContactSyncService (ContactsStore). Not: contactManager,
 *                              contactsStore, contactsManager, contactStore.
 *   getProfileService()        ProfileServiceImpl (ProfileManager). Not: profileManager,
 *                              userProfileService, zangiProfileService, profileStore.
 *   getMessagingService()      ChatMessageService (MessagingService). Not: messaging,
 *                              chatService, messagingController, groupService (leaveGroup ...).
 *                              Stored messages and conversations are the storage service's:
 *                              conversationService, messageService, messageManager,
 *                              messageSender, messageStore point there.
 *   getSignallingService()     SignallingService (SignallingServiceContract). Not:
 *                              signalingService, signalingManager, sessionManager,
 *                              connectionService, connectionManager, connection,
 *                              registrationManager.
 *   getAccountService()        AccountService (login, verification, credit: the stubs'
 *                              implementation). Not: registrationService (screens),
 *                              contactsManager (BaseScreenFragment), requestService.
 *   getRecentService()         RecentServiceImpl (RecentsManager). Not: recentsManager.
 *   getMuteService()           MuteServiceImpl (MuteManager).
 *   getStickerService()        StickerServiceImpl (StickerManager). Not: stickerManager,
 *                              zangiStickerService.
 *   getSoundService()          CallAudioManager (CallMediaController), the call audio manager.
 *                              Not: audioService, audioRouteManager, ringtonePlayer,
 *                              callService.
 *   getNetworkService()        NetworkServiceImpl (StatusProvider). Not: networkManager.
 *   getBackgroundService()     BackgroundDownloadManager (ZangiBackgroundService). Not:
 *                              zangiBackgroundService.
 *   getBlockService()          BlockServiceImpl (BlockNumberCallback). Not:
 *                              blockedNumbersService, blockContactService.
 * The screen service (services.ScreenService) is NotificationHelper.getAudioPlayer(), made by
 * the program's engine. Not: screenService, navigator, uiManager, navigationService.
 * The ISignalingManager (managers.SignalingManager) that signalling hands its events to:
 *   getSignallingService().getSignalingManager(). Not: getServiceManager().getEventHandler().
 * MainApplication.commonStorageService is the common store (ChatStoreService, ChatListStore).
 */

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import com.zalrebex.zangi.core.services.impl.AccountServiceImpl;
import com.zalrebex.zangi.core.services.impl.BackgroundDownloadManager;
import com.zalrebex.zangi.core.services.impl.BlockServiceImpl;
import com.zalrebex.zangi.core.services.impl.CallAudioManager;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.MuteServiceImpl;
import com.zalrebex.zangi.core.services.impl.NetworkServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.services.impl.SignallingService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;

import com.zalrebex.zangi.core.interfaces.ContactAvatarListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZangiEngine {

    private static final String TAG = ZangiEngine.class.getCanonicalName();

    protected static ZangiEngine instance;

    private static volatile long registerTime;
    private static volatile long timeOffset;

    protected boolean appActive;
    protected Activity homeScreen;
    private volatile boolean inBackground = true;
    private volatile boolean coreStarted;
    private volatile boolean started;
    private Activity mainActivity;
    private final List<ContactAvatarListener> contactAvatarListeners = new CopyOnWriteArrayList<>();
    private volatile boolean deleteEnabled;

    protected ZangiEngine() {
    }

    /**
     * The registered engine: the program registers its one (NotificationHelper) at start. Asked
     * before that, a plain engine (the services without the notifications) is made and registered.
     */
    public static synchronized ZangiEngine getInstance() {
        if (instance == null) {
            registerInstance(new ZangiEngine());
        }
        return instance;
    }

    public static synchronized void registerInstance(ZangiEngine engine) {
        instance = engine;
    }

    /**
     * The emoji panel's delete key: on while it deletes from the message being typed.
     */
    public void setDeleteEnabled(boolean enabled) {
        deleteEnabled = enabled;
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    /**
     * Copies the bundled assets into dir, where the native engine reads them as files.
     */
    public static void loadAssets(String dir, AssetManager assetManager) {
        copyAssets(assetManager, "", new File(dir));
    }

    private static void copyAssets(AssetManager assetManager, String path, File dir) {
        try {
            String[] names = assetManager.list(path);
            if (names == null || names.length == 0) {
                if (path.length() > 0) {
                    dir.getParentFile().mkdirs();
                    try (InputStream in = assetManager.open(path); OutputStream out = new FileOutputStream(dir)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                return;
            }
            for (String name : names) {
                copyAssets(assetManager, path.length() == 0 ? name : path + "/" + name, new File(dir, name));
            }
        } catch (IOException e) {
            Logger.error(TAG, "loadAssets " + path + ": " + e);
        }
    }

    /**
     * The server's clock minus this device's, known once registration reported the server time.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setRegisterTime(long time) {
        registerTime = time;
    }

    public static void onRegisterTimeSet() {
        if (registerTime > 0) {
            timeOffset = registerTime - System.currentTimeMillis();
        }
    }

    /**
     * Low data usage is set apart for Wi-Fi and for the cellular network; the current network
     * decides which setting applies.
     */
    public static boolean isLowDataUsageEnabled() {
        String key = NetUtils.getNetworkType() == NetUtils.NetworkType.TBIReachableViaWiFi
                ? AppConstants.turnOnLowBandwidthModeWiWiUri : AppConstants.turnOnLowBandwidthModeCellularUri;
        return getInstance().getStorageService().getBoolean(key, false);
    }

    public Context getContext() {
        return MainApplication.getContext();
    }

    public SettingsService getConfigurationService() {
        return SettingsService.getInstance();
    }

    public CoreServiceImpl getStorageService() {
        return CoreServiceImpl.getInstance();
    }

    public ContactSyncService getContactService() {
        return ContactSyncService.getInstance();
    }

    public ProfileServiceImpl getProfileService() {
        return ProfileServiceImpl.getInstance();
    }

    public ChatMessageService getMessagingService() {
        return ChatMessageService.getInstance();
    }

    public SignallingService getSignallingService() {
        return SignallingService.INSTANCE;
    }

    public RecentServiceImpl getRecentService() {
        return RecentServiceImpl.getInstance();
    }

    public MuteServiceImpl getMuteService() {
        return MuteServiceImpl.getInstance();
    }

    public StickerServiceImpl getStickerService() {
        return StickerServiceImpl.getInstance();
    }

    public CallAudioManager getSoundService() {
        return CallAudioManager.getInstance();
    }

    public NetworkServiceImpl getNetworkService() {
        return NetworkServiceImpl.getInstance();
    }

    public BackgroundDownloadManager getBackgroundService() {
        return BackgroundDownloadManager.Companion.getInstance();
    }

    /**
     * The caches of contact avatars: told to drop a contact's pictures when they change.
     */
    public void addContactAvatarListener(ContactAvatarListener listener) {
        contactAvatarListeners.add(listener);
    }

    public void deleteContactAvatars(String key) {
        for (ContactAvatarListener listener : contactAvatarListeners) {
            listener.deleteContactAvatars(key);
        }
    }

    public BlockServiceImpl getBlockService() {
        return BlockServiceImpl.getInstance();
    }

    public AccountServiceImpl getAccountService() {
        return AccountServiceImpl.getInstance();
    }

    /**
     * The services the stored user's data needs: settings, storage, network, contacts, profiles,
     * recents and mutes. The signalling service gets the manager its events go to.
     */
    public synchronized boolean startCore() {
        if (coreStarted) {
            return true;
        }
        Logger.info(TAG, "startCore()");
        getConfigurationService().start();
        getStorageService().start();
        getNetworkService().start();
        getContactService().start();
        getProfileService().start();
        getRecentService().start();
        getMuteService().start();
        coreStarted = true;
        return true;
    }

    /**
     * The rest of the engine for a logged-in user: call audio, stickers, messaging, and
     * signalling, which connects and registers.
     */
    public synchronized boolean startFullEngine() {
        if (started) {
            return true;
        }
        Logger.info(TAG, "startFullEngine()");
        getSoundService().start();
        getStickerService().start();
        getMessagingService().start();
        getSignallingService().start();
        started = true;
        return true;
    }

    /**
     * The start after a registration finished: the core, then the full engine.
     */
    public boolean start() {
        return startCore() && startFullEngine();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Logs in again with the stored identity: registration runs only when one is stored.
     */
    public void sendLogin() {
        if (started) {
            RegistrationService.INSTANCE.startRegistration();
        }
    }

    /**
     * Drops the connection and stops signalling, after a sign-out or a refused login.
     */
    public synchronized void unregister() {
        Logger.info(TAG, "unregister()");
        getSignallingService().stop();
        started = false;
    }

    /**
     * Tells the home screen, which waits for it after a login.
     */
    public void onRegistrationSuccess() {
        Context context = getContext();
        context.sendBroadcast(new Intent("com.atomcall.atom.LOGIN_SUCCESS"));
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        setAppActive(!inBackground);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public synchronized void setAppActive(boolean appActive) {
        this.appActive = appActive;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public void setCurrentActivity(Activity activity) {
        homeScreen = activity;
    }
}
