/*
 * Runs the screen for a single voice or video call and shows one content fragment at a time
 * (incoming, outgoing, in-call, video, busy, not-found or closing), swapping it as call events
 * arrive. The screen kind comes from the integer stored under AppConstants.callScreenAction in the
 * audio player's arguments, which callers write before showing or refreshing this activity.
 * NotificationCenter observers and broadcast receivers feed events in, and most of them end up
 * passed to the fragment held in currentUIProccessor. A set of SafeTimers decides when an
 * unanswered, unregistered or silent call is shut down. Every shutdown goes through closeCall,
 * which cancels every timer, ends the session and then finishes the activity; a static weak
 * instance lets other code reach the live screen.
 */
package com.zalrebex.zangi.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.CallEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.wrapper.StatisticsObserver;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.screens.phone.OutgoingCallFragment;
import com.zalrebex.zangi.screens.phone.PhoneFragmentBusy;
import com.zalrebex.zangi.screens.phone.PhoneFragmentClosing;
import com.zalrebex.zangi.screens.phone.PhoneFragmentIncoming;
import com.zalrebex.zangi.screens.phone.PhoneFragmentInCall;
import com.zalrebex.zangi.screens.phone.PhoneFragmentNotFound;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.phone.CallListeners.CallActivityListener;
import com.zalrebex.zangi.screens.phone.CallListeners.CallInfoListener;
import com.zalrebex.zangi.screens.phone.CallListeners.CallStateListener;
import com.zalrebex.zangi.screens.phone.CallListeners.HeadsetListener;
import com.zalrebex.zangi.screens.phone.CallListeners.VideoCallProcessor;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ChatFragment;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * Besides being the screen, this activity is the call-event sink for its fragments and a
 * statistics listener; most listener callbacks pass straight through to whichever fragment is
 * shown at that moment.
 */
public class CallingFragmentActivity extends AppModeNotifierActivity implements CallInfoListener, StatisticsObserver, CallActivityListener, CallStateListener, VideoCallProcessor {
    private static String TAG = CallingFragmentActivity.class.getCanonicalName();
    /**
     * The STATE_ values are the integers read from and written under
     * AppConstants.callScreenAction; prepareNewCallState maps each one to a fragment, and a
     * missing value reads as 0, so an absent argument shows the incoming screen.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;

    /**
     * Delays given to SafeTimer.schedule before closeCall runs: SUICIDE_TIME after a terminate,
     * no-audio or outgoing request time-out event, SUICIDE_LONG_TIME after CLOSE_CALL_RESULT, and
     * SUICIDE_NOT_CONNECTED_TIME after a registration failure that no REGISTRATION_OK cancels in
     * time.
     */
    public static final int SUICIDE_TIME = 100;
    public static final int SUICIDE_LONG_TIME = 500;
    public static final int SUICIDE_NOT_CONNECTED_TIME = 25000;

    /**
     * onCreate hands this static intent to setIntent when it is non-null. The BECOME_BACKGROUND
     * observer starts an activity with the same field while a ringing session is not yet active.
     */
    public static Intent intent = null;

    /**
     * Static flag set true once video handling begins, in processVideoCall and after the video
     * branch of InCallStateTask; closeActivity and onDestroy reset it to false.
     */
    public static boolean chatScreenButtonsState = false;

    /**
     * Weak, so the static holder never keeps a destroyed activity reachable; setInstance swaps in
     * a new reference and onDestroy stores null.
     */
    private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<>(null);
    /**
     * These three fields point at the shown fragment in its three roles, and each screen swap
     * rewrites them together. Being weak, they can read null after the fragment goes away, so
     * every use checks get(). currentVideoCallProcessor is set only for a video fragment and is
     * cleared when the screen leaves video.
     */
    protected WeakReference<HeadsetListener> currentUIProccessor = null;
    protected WeakReference<PhoneFragmentBaseHolder> currentFragment = null;
    protected WeakReference<CallInfoListener> currentVideoCallProcessor = null;
    /**
     * Both handlers are built along with the activity, so they bind to the thread that constructs
     * it; queued screen swaps from processVideoCall and processInCall run there.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();
    /**
     * Captured once in onCreate from the engine before any screen is built; closeActivity reads it
     * to decide whether to send the task to the back.
     */
    private boolean mStartedFromBackground;
    /**
     * Remote number of the session that was active at creation, with any "+" removed; closeCall
     * asks the contact service to cache it.
     */
    private String callNumber = null;
    private BroadcastReceiver profileBroadcastReceiver;
    private BroadcastReceiver mScreenOffReceiver;
    private BroadcastReceiver closeConnectingReciver;

    /**
     * Each timer is paired with its task. mTimerTaskSuicideNotCon being null means no
     * registration-failure countdown is running, and actionRegistrationEvent checks this before
     * starting one.
     */
    private TimerTask mTimerTaskSuicide = null;
    private SafeTimer mTimerSuicide;

    private SafeTimer mTimerSuicideNotCon = null;
    private TimerTask mTimerTaskSuicideNotCon = null;

    /**
     * Set through setOpenChat; when true, closeActivity leaves the task in front even if the call
     * began in the background.
     */
    private boolean openChat = false;

    /**
     * Filled only by createCallIfBundleExist from AvSession.currentSessionId. Its muted flag also
     * serves as the marker that the outgoing call was already sent.
     */
    private AvSession mAVSession;
    /**
     * The last session UI carried by an ACTION_UI_EVENT, stored before the session-ID check, so it
     * can belong to any session; terminateSession reads it to find the session and the call
     * duration.
     */
    private ZangiAVSessionUI mAVSessionUI;

    /**
     * True for the PhoneFragmentBusy screen, which also serves incomplete-address and failed
     * calls, and for the not-found screen; false when no fragment is set or the weak reference has
     * cleared.
     */
    public boolean isBusyScreen() {
        if (currentFragment != null) {
            if (currentFragment.get() instanceof PhoneFragmentBusy || currentFragment.get() instanceof PhoneFragmentNotFound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from timer tasks, the executor and receivers, so it moves the work onto the UI
     * thread. Only the incoming, outgoing and in-call screens show the status; any other screen
     * ignores it. Callers pass true on REGISTRATION_OK, RESULT_CALL and the close-connecting
     * broadcast, and false when a wait runs out.
     */
    private void connectionStatusChanged(final boolean status, final boolean shouldRemoveNotification) {
        runOnUiThread(() -> {
            if (currentFragment != null && currentFragment.get() != null) {
                if (currentFragment.get() instanceof PhoneFragmentIncoming) {
                    ((PhoneFragmentIncoming) currentFragment.get()).onConnectionStatusChanged(status, shouldRemoveNotification);
                } else if (currentFragment.get() instanceof OutgoingCallFragment) {
                    ((OutgoingCallFragment) currentFragment.get()).onConnectionStatusChanged(status, shouldRemoveNotification);
                } else if (currentFragment.get() instanceof PhoneFragmentInCall) {
                    ((PhoneFragmentInCall) currentFragment.get()).onConnectionStatusChanged(status, shouldRemoveNotification);
                }
            }
        });
    }

    /**
     * Sends the pending outgoing call for AvSession.currentSessionId, or starts a fake call and
     * waits for registration. onCreate runs it on the executor, and onNewIntent runs it again when
     * the new intent has extras. Without a current session ID it does nothing.
     */
    private void createCallIfBundleExist() {
        if (AvSession.currentSessionId != null) {
            Logger.debug(TAG, "PING-PONG createCallIfBundleExist -> " + AvSession.currentSessionId);
            mAVSession = AvSession.findSession(AvSession.currentSessionId);

            if (mAVSession == null) {
                Logger.debug(TAG, "PING-PONG createCallIfBundleExist -> mAVSession == null");
            }

            // An incoming session has no call to send; its screen waits for the answer.
            if (mAVSession == null || !mAVSession.isActive() || mAVSession.isIncoming()) {
                return;
            }
            // muted is set true right before sendCall both here and in the REGISTRATION_OK branch.
            // Whichever path gets there first sends the call, and the other path, or a later
            // onNewIntent, returns here.
            if (mAVSession.muted) {
                return;
            }

            Logger.debug(TAG, "PING-PONG createCallIfBundleExist -> try to Send Call");
            // Registered means the signalling service can carry the call now, so the real call
            // goes out at once.
            if (NotificationHelper.getInstance().getSignallingService().isRegistered()) {
                Logger.debug(TAG, "PING-PONG createCallIfBundleExist -> sendCall");
                mAVSession.muted = true;
                sendCall(0);
            } else {
                // Not registered: a fake call is started instead, and two timers bound the wait
                // for REGISTRATION_OK, which cancels both and sends the real call.
                Logger.debug(TAG, "PING-PONG createCallIfBundleExist -> start fake call");
                mAVSession.startFakeCall();

                // In the check phase the disconnected status waits for getCheckPhaseDuration;
                // outside it, the status shows at once. For example, with a duration of 3000 and a
                // timeout of 10000, the status turns disconnected at 3000 and closeFakeCall runs
                // at 10000 unless registration succeeds in between.
                if (getSignallingService().isInCheckPhase()) {
                    messageTimer = new SafeTimer("Message Timer");
                    messageTimeTask = getMessageTimerTask();
                    messageTimer.schedule(messageTimeTask, getSignallingService().getCheckPhaseDuration());

                    Logger.debug(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getCheckPhaseDuration());
                } else {
                    connectionStatusChanged(false, false);
                }

                mRegistrationTimer = new SafeTimer("Registration timer");
                mRegistrationTimerTask = getRegistrationTimerTask();
                mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getCheckPhaseTimeout());

                Logger.debug(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getCheckPhaseTimeout());
                Logger.debug(TAG, "PING-PONG FakeCallCreated");
            }
        }
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return mAVSessionUI;
    }

    private void setAVSessionUI(ZangiAVSessionUI mAVSessionUI) {
        this.mAVSessionUI = mAVSessionUI;
    }

    /**
     * Each call builds a new task, because a java.util.TimerTask that has been scheduled or
     * cancelled cannot be scheduled again; every suicide timer therefore asks for a fresh one.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    /**
     * Fires after getCheckPhaseTimeout when registration never came, and hangs up the fake call
     * through closeFakeCall.
     */
    private TimerTask getRegistrationTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getRegistrationTimerTask()");
                closeFakeCall();
            }
        };
    }

    private TimerTask messageTimeTask = null;
    /**
     * Fires after getCheckPhaseDuration during the check phase and shows the connection as lost,
     * while the fake call stays up until the registration timer fires.
     */
    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getMessageTimerTask()()");
                connectionStatusChanged(false, false);
            }
        };
    }

    /**
     * Each timer is paired with the task it runs; both are nulled once cancelled, so a null timer
     * means nothing is pending. callResultMessageTimer is wrapped in an AtomicReference that the
     * call-result task builds anew each time it fires.
     */
    private SafeTimer messageTimer;
    private TimerTask mRegistrationTimerTask;
    private SafeTimer mRegistrationTimer;
    private SafeTimer audioTimer;
    private TimerTask audioTimerTask;
    private TimerTask callResultTimerTask;
    private SafeTimer callResultTimer;
    private TimerTask callResultMessageTimerTask;
    private AtomicReference<SafeTimer> callResultMessageTimer;

    /**
     * Scheduled on CONNECTED for calls that are not audio-only, with a delay of 12000 + 1500 =
     * 13500. When it fires, the answering call is hung up unless video was requested; an AUDIO
     * event cancels it before then.
     */
    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = AvSession.getCurrentSession();
                if (session != null && !session.isVideoRequested()) {
                    session.hangUpAnsweringCall();
                }
            }
        };
    }

    /**
     * Scheduled by sendCall with CALL_RESULT_WAITING_TIMEOUT. It does nothing without a current
     * session or while a secondary session exists. Otherwise it shows the disconnected status and
     * starts a second wait of 5000, so hangupCallResult comes 7000 + 5000 = 12000 after sending,
     * unless RESULT_CALL, AUDIO, BUSY or REPLACE_CALL_ID cancels the chain first.
     */
    private TimerTask getCallResultTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = AvSession.getCurrentSession();
                if (session == null || AvSession.secondarySessionId != null) {
                    return;
                }
                connectionStatusChanged(false, false);
                Logger.debug(TAG, "CHECK_PHASE getCallResultTimerTask()");
                callResultMessageTimer = new AtomicReference<>();
                callResultMessageTimer.set(new SafeTimer("Call Result Message Timer"));
                callResultMessageTimerTask = getCallResultMessageTimerTask();
                callResultMessageTimer.get().schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
            }
        };
    }

    /**
     * Last step of the call-result chain: with the same session checks as the first step, it ends
     * the current session through hangupCallResult.
     */
    private TimerTask getCallResultMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = AvSession.getCurrentSession();
                Logger.debug(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if (session == null || AvSession.secondarySessionId != null) {
                    return;
                }
                session.hangupCallResult();
            }
        };
    }

    /**
     * Does nothing when no timer is pending. Otherwise it cancels and purges the timer, cancels
     * the task and nulls both. It relies on sendCall setting the timer and the task together.
     */
    private void invalidateCallResultTimer() {
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
    }

    /**
     * Same pattern for the audio timer, which the CONNECTED case sets together with its task.
     */
    private void invalidateAudioTimer() {
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            audioTimerTask.cancel();
            audioTimerTask = null;
        }
    }

    /**
     * Checks both the wrapper and the timer inside it, then drops the whole wrapper; the next
     * call-result firing builds a new one.
     */
    private void invalidateCallResultMessageTimer() {
        if (callResultMessageTimer != null && callResultMessageTimer.get() != null) {
            callResultMessageTimer.get().cancel();
            callResultMessageTimer.get().purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }
    }

    /**
     * Written by terminateSession, which stores -1 when no session UI is known, and read by
     * closeActivity for the rate prompt. closeCall runs terminateSession first, so the value
     * belongs to the call just ended.
     */
    private long callDuration = 0;
    /**
     * Resets the shared call flags before finishing, so that other screens no longer see a call in
     * progress or an outgoing-call action.
     */
    protected void closeActivity() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallLauncher.setCallInProgress(false);
        NotificationHelper.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
        chatScreenButtonsState = false;
        VideoCallFragment.isScreenVisible = false;

        // A call that began while the app was in the background returns the task to the back
        // instead of showing the app's other screens, unless a chat is being opened.
        if (isStartedFromBackground() && !openChat) {
            this.moveTaskToBack(true);
        }
        finish();
        Logger.debug(TAG, "!!!!!Activity finish");
        Logger.debug(TAG, "closeActivity() Call_Duration = " + callDuration);

        // The rate prompt needs the feature flag, a duration of at least 5 × 60000 = 300000, a
        // stored count from 0 to 2 and at least 86400000 ms (one day) since the stored time. The
        // stored time defaults to "0", so the one-day test passes until a time is saved.
        if (isRateShareInvite && (callDuration >= (60000 * 5))) {
            int numberOfCalls = Integer.valueOf(NotificationHelper.getInstance().getConfigurationService().getString(AppConstants.missedCallDisplayNumberAction, "0"));
            long lastPressedTime = Long.parseLong(NotificationHelper.getInstance().getConfigurationService().getString(AppConstants.rateShareInviteLastTime, "0"));

            if (numberOfCalls >= 0 && numberOfCalls <= 2) {
                if (System.currentTimeMillis() - lastPressedTime >= (1000 * 60 * 60 * 24)) {
                    Intent startIntent = new Intent(CallingFragmentActivity.this, RateShareInviteActivity.class);
                    startActivity(startIntent);
                    Logger.debug(TAG, "startActivity()  RateShareInviteActivity");
                }
            }
        }
    }

    /**
     * Full shutdown, run by the suicide tasks and open to outside callers. It caches the caller,
     * cancels all ten timer and task fields, stops any ringtone and releases the audio route, and
     * only then ends the session and finishes.
     */
    public void closeCall() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

        if (this.callNumber != null) {
            ZangiEngine.getInstance().getContactService().cacheContactByKey(this.callNumber);
        }

        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }

        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }

        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }

        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        invalidateAudioTimer();

        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();

        if (NotificationHelper.getInstance().getSoundService().isRinging()) {
            NotificationHelper.getInstance().getSoundService().stopRingtone();
        }
        // The call has ended: the sound leaves the call's audio route.
        NotificationHelper.getInstance().getSoundService().onRouteTerminated();

        // terminateSession must come before closeActivity, because it sets callDuration, which the
        // rate prompt reads.
        terminateSession();
        closeActivity();
    }

    /**
     * Stops only the two check-phase timers and hangs up the fake call if the current session is
     * active; the suicide timers keep running and the activity is not finished here.
     */
    public void closeFakeCall() {
        Logger.debug(TAG, "PING-PONG closeFakeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        if (AvSession.getCurrentSession() != null && AvSession.getCurrentSession().isActive()) {
            AvSession.getCurrentSession().hangUpFakeCall();
        }
    }

    /**
     * Returns true only when a ringtone was playing and got stopped; processKeyDown passes this on
     * as its key-handled result.
     */
    private boolean stopRingTone() {
        boolean result = false;
        if (NotificationHelper.getInstance().getSoundService().isRinging()) {
            NotificationHelper.getInstance().getSoundService().stopRingtone();
            result = true;
        }
        return result;
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Both accessors are synchronized on the class, so threads that read the instance see the
     * latest reference set by onCreate or onDestroy.
     */
    public static synchronized CallingFragmentActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(CallingFragmentActivity cfActivity) {
        thisWeak = new WeakReference<>(cfActivity);
    }

    /**
     * Runs on the shared executor. It normalizes the number with the device's country code and
     * caches the contact under the normalized key, and it skips the caching when normalization
     * returns null.
     */
    private static void getUserProfileIfnotContact(String number) {
        MainApplication.Companion.getExecutor().execute(() -> {
            String normalizedNumber = PhoneUtils.normalizeNumber(number, PhoneUtils.getCountryCode(), true);
            if (normalizedNumber != null) {
                NotificationHelper.getInstance().getContactService().cacheContactByKey(normalizedNumber);
            }
        });
    }

    /**
     * Only builds the receiver; onResume registers it for the two profile actions and onPause
     * unregisters it. A broadcast refreshes the shown screen only when its number equals the
     * current session's remote number, and each screen kind has its own refresh method.
     */
    private void initProfileReceiver() {
        profileBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userNumber = intent.getStringExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER");
                AvSession session = AvSession.getCurrentSession();
                if (session != null && userNumber != null && userNumber.equals(session.getRemoteNumber())) {
                    if (currentFragment != null && currentFragment.get() != null) {
                        if (currentFragment.get() instanceof PhoneFragmentIncoming) {
                            ((PhoneFragmentIncoming) currentFragment.get()).updateUserInfo("");
                        } else if (currentFragment.get() instanceof OutgoingCallFragment) {
                            ((OutgoingCallFragment) currentFragment.get()).updateCallerInfo();
                        } else if (currentFragment.get() instanceof PhoneFragmentInCall) {
                            ((PhoneFragmentInCall) currentFragment.get()).updateCallerAvatar();
                        }
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the screen from the stored callScreenAction value and records it in currentState
     * before any branch can return. Called from onCreate and onNewIntent.
     */
    private void prepareNewCallState() {
        int callState = NotificationHelper.getInstance().getAudioPlayer().getArguments().getInt(AppConstants.callScreenAction, 0);
        currentState = callState;
        switch (callState) {
            case STATE_INCOMING:
                Fragment incomingCallFragment;
                // If an "INCOMING" entry is on the back stack, popping it brings it back; if the
                // fragment is already attached under that tag, it stays. Either way no duplicate
                // is added, and the reference fields keep their old values.
                if (getSupportFragmentManager().popBackStackImmediate("INCOMING", 0) || getSupportFragmentManager().findFragmentByTag("INCOMING") != null) {
                    return;
                }
                incomingCallFragment = new PhoneFragmentIncoming();
                currentUIProccessor = new WeakReference<HeadsetListener>((HeadsetListener) incomingCallFragment);
                currentFragment = new WeakReference<>((PhoneFragmentBaseHolder) incomingCallFragment);
                // commitAllowingStateLoss lets the swap happen even after the activity state was
                // saved, and executePendingTransactions attaches the fragment at once, so events
                // that follow find it in place. Every screen swap in this class uses the same
                // pair.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout_general, incomingCallFragment, "INCOMING")
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            case STATE_OUTGOING:
                OutgoingCallFragment fragmentO = new OutgoingCallFragment();
                currentUIProccessor = new WeakReference<HeadsetListener>(fragmentO);
                currentFragment = new WeakReference<>(fragmentO);
                // The reference fields are already set when the session check runs; without a
                // current session the activity finishes and the transaction is not committed.
                AvSession session = AvSession.getCurrentSession();
                if (session == null) {
                    finish();
                    return;
                }
                // The session UI is attached before the commit, so the fragment has it when it is
                // created.
                fragmentO.setCallSessionUi(session.buildSessionUI());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout_general, fragmentO)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                getUserProfileIfnotContact(session.getRemoteNumber());
                break;
            case STATE_INCALL:
                PhoneFragmentInCall inCallFragment = (PhoneFragmentInCall) Fragment.instantiate(this,
                        PhoneFragmentInCall.class.getName());
                currentUIProccessor = new WeakReference<HeadsetListener>(inCallFragment);
                currentFragment = new WeakReference<>(inCallFragment);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            // With video calling off, the previous screen stays, although currentState already
            // reads STATE_VIDEOCALL.
            case STATE_VIDEOCALL:
                if (!isVideoCallEnable) {
                    return;
                }
                // Video needs opaque system bars: clearing the translucent flags and setting
                // SYSTEM_UI_FLAG_VISIBLE undo the full-screen layout flags that onCreate applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                VideoCallFragment videoFragment = (VideoCallFragment) Fragment.instantiate(this,
                        VideoCallFragment.class.getName());
                currentUIProccessor = new WeakReference<HeadsetListener>(videoFragment);
                currentFragment = new WeakReference<>(videoFragment);
                currentVideoCallProcessor = new WeakReference<>(videoFragment);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
        }
    }


    /**
     * -1 until prepareNewCallState runs; onStart and onStop compare it with STATE_INCOMING.
     */
    private int currentState = -1;

    @Override
    protected void onStart() {
        // The shared inst counter counts this activity as started only while it shows an incoming
        // call; onStop makes the matching decrement under the same test.
        if (currentState == STATE_INCOMING) {
            AppModeNotifierActivity.inst++;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (currentState == STATE_INCOMING) {
            AppModeNotifierActivity.inst--;
        }
        super.onStop();
    }
    
    /**
     * Set by setUserInterated; nothing in this class clears it.
     */
    public boolean userIntaracted = false;
    
    public void setUserInterated() {
        userIntaracted = true;
        userIsOnline();
    }

    /**
     * The user acted on the call screen, so the server learns that the app is in use.
     */
    private void userIsOnline() {
        getSignallingService().setAppState(true);
    }

    /**
     * Delays for the audio and call-result waits. The audio timer uses the sum of the first two
     * (13500), and the call-result chain uses 7000 followed by 5000.
     */
    public static final long AUDIO_WAITING_TIMEOUT = 12000;
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 1000 * 5;
    /**
     * Switches the audio route to the call, starts the call with the stored account email, and
     * then starts the call-result wait. The outgoing argument goes to startCall; both callers here
     * pass 0.
     */
    private void sendCall(int outgoing) {
        Logger.debug(TAG, "CHECK_PHASE sendCall() = ");

        // The call goes out: the sound takes the call's audio route.
        NotificationHelper.getInstance().getSoundService().onRouteOutgoing();
        mAVSession.startCall(outgoing, UserSettings.networkStateHolder.getEmail());

        // A current session that has a linkedSessionId gets no call-result wait, so no timer can
        // hang it up.
        if (AvSession.getCurrentSession() != null && AvSession.getCurrentSession().linkedSessionId != null) {
            return;
        }

        callResultTimer = new SafeTimer("Call Result Timer");
		callResultTimerTask = getCallResultTimerTask();
		callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    /**
     * Runs on the UI thread, posted there by the REGISTRATION_EVENT observer. Success clears every
     * not-connected and check-phase timer and sends a pending call; each failure or in-progress
     * state starts the not-connected countdown.
     */
    public void actionRegistrationEvent(RegistrationEventArgs eventArgs) {
        switch (eventArgs.getEventType()) {
            case REGISTRATION_OK:
                Logger.info(TAG, " REGISTRATION_OK");
                connectionStatusChanged(true, true);

                if (mTimerTaskSuicideNotCon != null) {
                    mTimerTaskSuicideNotCon.cancel();
                    mTimerTaskSuicideNotCon = null;
                }
                if (mTimerSuicideNotCon != null) {
                    mTimerSuicideNotCon.cancel();
                    mTimerSuicideNotCon.purge();
                    mTimerSuicideNotCon = null;
                }

                if (messageTimeTask != null) {
                    messageTimeTask.cancel();
                    messageTimeTask = null;
                }

                if (messageTimer != null) {
                    messageTimer.cancel();
                    messageTimer.purge();
                    messageTimer = null;
                }

                if (mRegistrationTimer != null) {
                    mRegistrationTimer.cancel();
                    mRegistrationTimer.purge();
                    mRegistrationTimer = null;
                }

                if (mRegistrationTimerTask != null) {
                    mRegistrationTimerTask.cancel();
                    mRegistrationTimerTask = null;
                }

                // Sends the call that createCallIfBundleExist held back as a fake call: it must be
                // active, outgoing and not yet sent, and muted marks it as sent.
                if (mAVSession != null && mAVSession.isActive() && !mAVSession.isIncoming() && !mAVSession.muted) {
                    mAVSession.muted = true;
                    sendCall(0);
                }

                break;
            case UNREGISTRATION_OK:
            case REGISTRATION_NOK:
            case CONNECTION_NOK:
            case UNREGISTRATION_NOK:
            case REGISTRATION_INPROGRESS:
            case UNREGISTRATION_INPROGRESS:
                Logger.debug(TAG, " REGISTRATION_NOK");
                // The countdown starts only when none is running, so repeated failure events do
                // not push it back. For example, a failure at 0 and another at 10000 still close
                // the call at SUICIDE_NOT_CONNECTED_TIME unless REGISTRATION_OK arrives first.
                if (mTimerTaskSuicideNotCon == null) {
                    Logger.debug(TAG, "init mTimerTaskSuicideNotCon");
                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                    mTimerSuicideNotCon = new SafeTimer("REGISTRATION_NOK suicide timer");
                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                }
                break;
			default:
				break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A static intent stored by other code replaces the launch intent before anything reads
        // it.
        if (intent != null) {
            setIntent(intent);
        }

        // requestWindowFeature has to run before content is set, so it comes before super.onCreate
        // and setContentView. The flags let the call screen appear over the lock screen, wake the
        // display, keep it on and ignore cheek presses.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in_call, R.anim.fade_out_short);

        CallingFragmentActivity.setInstance(this);
        ZangiWrapper.addStatisticListener(this);
        Logger.debug(TAG, "PING-PONG onCreate");

        if (AvSession.findActiveSession() != null) {
            // For example, a remote number "+123" is stored as "123".
            callNumber = AvSession.findActiveSession().getCallNumber();
            if (callNumber != null) {
                if (callNumber.contains("+")) {
                    callNumber = callNumber.replace("+", "");
                }
            }
        }

        setContentView(R.layout.base_fragment_activity);

        // From Lollipop the window draws its own transparent bars and lays out behind them; on
        // KitKat translucent bars give the same full-screen layout. The video branch of
        // prepareNewCallState reverses this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        View view = findViewById(R.id.layout_top);
        view.setVisibility(View.GONE);

        // The background state is read before the first screen is built, so later swaps do not
        // affect what closeActivity decides.
        mStartedFromBackground = getEngine().isInBackground();
        // The screen is built before the UI-event observer is added, so the first routed event
        // finds a fragment to receive it.
        prepareNewCallState();

        registerSignalingEvent();
        // Sending runs off the main thread; its status updates come back through
        // connectionStatusChanged, which posts to the UI thread.
        MainApplication.Companion.getExecutor().submit(() -> {
            createCallIfBundleExist();
        });

        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG, "mScreenOffReceiver");

                    if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // intent action - screen_off
                        stopRingTone();
                    }
                }
            };
        }        
        
        // Any broadcast with the action "close connecting" marks the connection as restored and
        // asks for the notification to be removed.
        if (closeConnectingReciver == null) {
            closeConnectingReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    connectionStatusChanged(true, true);
                }
            };
        }

        // Permission checks with empty result callbacks; the second one runs only for a video
        // session.
        PermissionUtils.checkPermission(CallingFragmentActivity.this, 1001, true, (permission, isGranted) -> {

        });

        AvSession session = AvSession.findActiveSession();
        if (session != null && session.isVideoCall()) {
            PermissionUtils.checkPermission(CallingFragmentActivity.this, 1011, true, (permission, isGranted) -> {

            });
        }

        // The screen-off receiver stays registered until onDestroy, unlike the profile and
        // close-connecting receivers, which are bound to onResume and onPause.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        initProfileReceiver();

        // When the app goes to the background while a session exists, is not yet active and is
        // still ringing, the screen is started again with the static intent so that the call stays
        // visible.
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.BECOME_BACKGROUND, obj -> {
            if (AvSession.findActiveSession() != null &&
                    !AvSession.findActiveSession().isActive() &&
                    ZangiEngine.getInstance().getSoundService().isRinging()) {
                startActivity(intent);
            }

            return Unit.INSTANCE;
        });

        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT, obj -> {
            RegistrationEventArgs eventArgs = (RegistrationEventArgs) obj;
            runOnUiThread(() -> actionRegistrationEvent(eventArgs));
            return Unit.INSTANCE;
        });

        // A replaced call ID stops the call-result chain, so it cannot hang up the call under its
        // new ID.
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.REPLACE_CALL_ID, obj -> {
            invalidateCallResultTimer();
            invalidateCallResultMessageTimer();
            return Unit.INSTANCE;
        });
    }

    /**
     * Undoes what onCreate set up: the static instance, the statistics listener, every timer, the
     * screen-off receiver and all NotificationCenter observers of this activity; it then clears
     * idle-call notifications.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallingFragmentActivity.setInstance(null);
        ZangiWrapper.removeStatisticListener(this);
        Logger.debug(TAG, "PING-PONG onDestroy");

        CallingFragmentActivity.chatScreenButtonsState = false;

        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }

        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }

        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }

        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }

        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();

        invalidateAudioTimer();

        // Removing every observer of this activity drops the BECOME_BACKGROUND,
        // REGISTRATION_EVENT, REPLACE_CALL_ID and ACTION_UI_EVENT handlers together.
        NotificationCenter.eventBus.removeObserver(this);

		long onDestroyTime = System.currentTimeMillis();
		Logger.debug(TAG, "!!!!!On destroy time = " + onDestroyTime);
		NotificationHelper.getInstance().cancelIdleCallNotifications();

        Logger.debug(TAG, "PING-PONG onDestroy sInstance=null");
		Logger.debug(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis() - onDestroyTime));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is ignored when no current session exists, so a stale launch cannot replace
        // the screen.
        if (AvSession.currentSessionId == null) {
            return;
        }
        AvSession session = AvSession.findSession(AvSession.currentSessionId);
        if (session == null) {
            return;
        }
        prepareNewCallState();

        // Only an intent with extras tries to send a call; one without extras just refreshes the
        // screen.
        if (intent.getExtras() == null) {
            return;
        }

        createCallIfBundleExist();
        Logger.debug(TAG, "PING-PONG onNewIntent");
    }

    /**
     * The home button first goes to a visible chat fragment and counts as handled only if the chat
     * takes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (ChatNavigator.Navigator.getChatFragmentReference() != null) {
                    final ChatFragment fragment = (ChatFragment) ChatNavigator.Navigator.getChatFragmentReference().get();

                    if (fragment != null && fragment.isVisible() && fragment.handleBackPress(this)) {
                        return true;
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The receivers and the connection-status observer registered in onResume are removed here, so
     * status changes reach the screen only while it is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
        NotificationCenter.eventBus.removeObserver(this, NotificationCenter.EventType.CONNECTION_STATUS_CHANGED);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Without a current session the activity finishes, yet the registrations below still run,
        // and onPause undoes them.
        if (AvSession.getCurrentSession() == null) {
            finish();
        }

        // The event payload is a Boolean connection status, passed on with notification removal
        // set.
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.CONNECTION_STATUS_CHANGED, obj -> {
            connectionStatusChanged((Boolean) obj, true);
            return Unit.INSTANCE;
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.atomcall.atom.PROFILE_PICTURE_INTENT");
        intentFilter.addAction("com.atomcall.atom.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        registerReceiver(profileBroadcastReceiver, intentFilter);
        registerReceiver(closeConnectingReciver, new IntentFilter("close connecting"));
    }

    /**
     * Transfer and jitter statistics are received but not used here.
     */
    @Override
    public void updateStatistic(int bytesSent, int byteReceived, double currentJitter, double averageJitterMSec, double currentLost, int averageLost, int videoBitRate) {

    }

    /**
     * Only the bc value is kept, saved as the BC_COUNT integer in the configuration service.
     */
    @Override
    public void updateBCStatistic(int bc, int allBcTraffic, int hoursLeft) {
        Logger.debug("statisticsBCHandler", "CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", bc);
    }

    @Override
    public void updateP2PStatistic(String info, boolean isP2P) {
        Logger.debug("updateP2PStatistic", "CallingFragmentActivity " + info);
    }

    /**
     * Volume keys silence the ringtone; back first closes a visible chat.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return stopRingTone();
            case KeyEvent.KEYCODE_VOLUME_UP:
                return stopRingTone();
            // Back goes to the chat only when its view has a visible area on screen; otherwise the
            // base handling runs and the result is whether a ringtone was stopped.
            case KeyEvent.KEYCODE_BACK:
                if (ChatNavigator.Navigator.getChatFragmentReference() != null) {
                    final ChatFragment fragment = (ChatFragment) ChatNavigator.Navigator.getChatFragmentReference().get();

                    if (fragment != null && fragment.isVisible()) {
                        View view = fragment.getView();
                        if (view != null) {
                            Rect rect = new Rect();
                            if (view.getGlobalVisibleRect(rect)) {
                                fragment.handleBackPress(this);
                                return true;
                            }
                        }
                    }
                }
                super.processKeyDown(keyCode, event);
                return stopRingTone();
            default:
                return false;
        }

    }

    /**
     * Reads the call duration from the stored session UI, closes the matching session and removes
     * it from the session list. Without a session UI the duration becomes -1, which keeps the rate
     * prompt away.
     */
    protected void terminateSession() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        final ZangiAVSessionUI sessionUI = getAVSessionUI();
        if (sessionUI == null) {
            callDuration = -1;
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }

        final String sessionId = sessionUI.getSessionId();
        callDuration = sessionUI.getDuration();
        Logger.debug(TAG,"Call_Duration = " + callDuration);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        final AvSession session = AvSession.findSession(sessionId);
        if (session == null) {
            Logger.debug(TAG, "Session is already closed");
            return;
        }

        // A real call is closed through the session, while a fake call skips this step. The
        // isActive check below then closes any session that is still active, fake or not.
        if (!session.isInFakeCall()) {
            Logger.debug(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            session.closeCall();
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }

        if (session.isActive()) {
            session.closeCall();
        }

        AvSession.removeSession(session);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    /**
     * Handles a media-update phrase: "true" in any case switches to or opens video, and any other
     * phrase, while the video screen is visible, drops back to the in-call screen once the active
     * session no longer has video.
     */
    @Override
    public void processVideoCall(final String phrase) {
        Logger.debug(TAG, "PING-PONG processVideoCall MEDIA_UPDATED");
        CallingFragmentActivity.chatScreenButtonsState = true;
        if ("true".equalsIgnoreCase(phrase)) {
            if (!VideoCallFragment.isScreenVisible) {
                if (currentUIProccessor != null && currentUIProccessor.get() != null) {
                    if (!(currentUIProccessor.get() instanceof VideoCallFragment)) {
                        // The switch is posted to videoCallHandler, so it happens after this
                        // method returns. The forward at the end of this method therefore reaches
                        // only a video processor that was already set.
                        videoCallHandler.post(new VideoCallSwitchTask(this));
                    }
                }
                
                // When the app is in the background or no video fragment is shown, and the stored
                // session is not a video call, STATE_VIDEOCALL is written to the arguments and the
                // call screen is shown again.
                if (SystemServiceManager.INSTANCE.isAppInBackground()
                        || currentUIProccessor == null || currentUIProccessor.get() == null
                        || !(currentUIProccessor.get() instanceof VideoCallFragment)) {
                    if (mAVSession == null || !mAVSession.isVideoCall()) {
                        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                        Logger.debug(TAG,"PING-PONG processVideoCall showCallScreen !!!!!");
                        NotificationHelper.getInstance().getAudioPlayer().showCallScreen();
                    }
                }
            }
        } else if (VideoCallFragment.isScreenVisible){
            // Leaving video: the video processor is cleared, so the phrase is not forwarded below,
            // and an active speakerphone is switched back to the headset.
            if (AvSession.findActiveSession() != null) {
                boolean isVideo = AvSession.findActiveSession().isVideoEnabled();
                if (!isVideo) {
                    Logger.debug(TAG,"PING-PONG processVideoCall SCREEN IN CALL !!!!!");
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
                    PhoneFragmentInCall inCallFragment = (PhoneFragmentInCall) Fragment.instantiate(this,
                            PhoneFragmentInCall.class.getName());
                    currentUIProccessor = new WeakReference<>(inCallFragment);
                    currentFragment = new WeakReference<>(inCallFragment);

                    currentVideoCallProcessor = null;

                    if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine.getInstance().getSoundService().setHeadsetOn();
                        AvSession activeSession = AvSession.findActiveSession();
                        if (activeSession != null) {
                            activeSession.setSpeakerphone(false);
                        }
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }
        
        if (currentVideoCallProcessor != null && currentVideoCallProcessor.get() != null) {
                currentVideoCallProcessor.get().processVideoCall(phrase);
            }
    }
    
    /**
     * Poor-connection notices are only for the video screen; with no video processor they are
     * dropped.
     */
    @Override
    public void processVideoCallConnection(String phrase) {
        if (currentVideoCallProcessor != null && currentVideoCallProcessor.get() != null) {
            currentVideoCallProcessor.get().processVideoCallConnection(phrase);
        }
    }
    
    /**
     * The screen swap is posted to inCallHandler, so it runs after the current event handler
     * finishes.
     */
    @Override
    public void processInCall(boolean speakerOn) {
        inCallHandler.post(new InCallStateTask(this, speakerOn));
    }
    
    /**
     * Shows a fresh outgoing screen. Unlike the outgoing branch of prepareNewCallState, it
     * attaches no session UI and needs no current session.
     */
    public void processOutgoingCall() {
        OutgoingCallFragment fragmentO = new OutgoingCallFragment();
        currentUIProccessor = new WeakReference<HeadsetListener>(fragmentO);
        currentFragment = new WeakReference<>(fragmentO);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout_general, fragmentO)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Subscribes to ACTION_UI_EVENT, whose payload is an Intent carrying ZangiUIEventArgs. Events
     * with no args, no session ID or no session UI are dropped, and only events for
     * AvSession.currentSessionId change the screen or timers.
     */
    private void registerSignalingEvent() {
        Logger.debug(TAG, "PING-PONG onCreate registerSignalingEvent");
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.ACTION_UI_EVENT, obj -> {
            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive");
            final ZangiUIEventArgs args = ((Intent)obj).getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
            Logger.error(TAG, "event args");
            if (args == null) {
                Logger.error(TAG, "Invalid event args");
                return Unit.INSTANCE;
            }
            String sessionId = args.getSessionId();
            if (sessionId == null) {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
                return Unit.INSTANCE;
            }

            ZangiAVSessionUI sessionUI = args.getSessionUI();
            if (sessionUI == null) {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null");
                return Unit.INSTANCE;
            }

            // The session UI is kept before the session check, so an event for another session
            // still replaces what terminateSession will read.
            setAVSessionUI(sessionUI);
            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=" + AvSession.currentSessionId);
            if (AvSession.currentSessionId != null && AvSession.currentSessionId.equals(sessionId)) {
                Logger.debug(TAG, "EventType = " + args.getEventType());
                switch (args.getEventType()) {
                    // Terminate events close the call after SUICIDE_TIME rather than at once,
                    // which gives the current fragment time to receive the event through
                    // processUiEvent below.
                    case TERMWAIT:
                    case TERMINATED:
                        Logger.debug(TAG, "!!!!!Terminated call");
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    // A busy answer shows the busy screen and stops the call-result chain, so that
                    // chain cannot hang up the call again.
                    case BUSY:
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive BUSY sessionId=" + sessionId);
                        PhoneFragmentBusy fragmentBusy = new PhoneFragmentBusy();
                        fragmentBusy.setCallSessionUi(sessionUI);
                        currentUIProccessor = new WeakReference<HeadsetListener>(fragmentBusy);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(fragmentBusy);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, fragmentBusy)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        break;
                    case INCOMPLETEADDRESS:
                        PhoneFragmentBusy fragmentBusyIncomplete = new PhoneFragmentBusy();
                        fragmentBusyIncomplete.setCallSessionUi(sessionUI);
                        currentUIProccessor = new WeakReference<HeadsetListener>(fragmentBusyIncomplete);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(fragmentBusyIncomplete);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, fragmentBusyIncomplete)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    // A failure changes the screen only when the session UI asks for an error to
                    // be shown.
                    case FAILED:
                        if (sessionUI.shouldShowError()) {
                            PhoneFragmentBusy fragmentFailed = new PhoneFragmentBusy();
                            fragmentFailed.setCallSessionUi(sessionUI);
                            currentUIProccessor = new WeakReference<HeadsetListener>(fragmentFailed);
                            currentFragment = new WeakReference<PhoneFragmentBaseHolder>(fragmentFailed);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, fragmentFailed)
                                    .commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        break;
                    // An outgoing request time-out closes the call after SUICIDE_TIME.
                    case REQUEST_TIME_OUT:
                        if (sessionUI.isOutgoing()) {
                            mTimerTaskSuicide = getTimerTaskSuicide();
                            mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                            mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                            break;
                        }
                        // an incoming request time-out shows the unavailable screen
                    case UNAVAILABLE:
                        PhoneFragmentNotFound notFoundFragment = new PhoneFragmentNotFound();
                        notFoundFragment.setCallSessionUi(sessionUI);
                        currentUIProccessor = new WeakReference<HeadsetListener>(notFoundFragment);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(notFoundFragment);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, notFoundFragment)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    // A call-result close waits SUICIDE_LONG_TIME instead of SUICIDE_TIME, so the
                    // closing state stays on screen longer.
                    case CLOSE_CALL_RESULT:
                        Logger.debug(TAG, "!!!!!Terminated call");
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_LONG_TIME);
                        break;
                    case INCOMING:
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");
                        Fragment incomingCallFragment;

                        boolean isBackStack = false;
                        // popBackStackImmediate throws IllegalStateException when the state is
                        // already saved; the catch keeps the lookup by tag below as a fallback.
                        try {
                            isBackStack = getSupportFragmentManager().popBackStackImmediate("INCOMING", 0);
                        } catch (IllegalStateException e) {
                            Logger.error(TAG, e.getMessage());
                        }

                        if (!isBackStack && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                            incomingCallFragment = new PhoneFragmentIncoming();
                            currentUIProccessor = new WeakReference<HeadsetListener>((HeadsetListener) incomingCallFragment);
                            currentFragment = new WeakReference<PhoneFragmentBaseHolder>((PhoneFragmentBaseHolder) incomingCallFragment);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, incomingCallFragment, "INCOMING")
                                    .commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                        // An incoming call clears the launcher's call-in-progress flag.
                        CallLauncher.setCallInProgress(false);

                        getUserProfileIfnotContact(sessionUI.getNumber());
                        break;
                    case NOT_FOUND:
                        PhoneFragmentNotFound fragment = new PhoneFragmentNotFound();
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                        fragment.setCallSessionUi(sessionUI);
                        fragment.setCallEvent(CallEvent.NOT_FOUND);
                        currentUIProccessor = new WeakReference<HeadsetListener>(fragment);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(fragment);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, fragment)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    // Audio has arrived, so the no-audio wait and the call-result chain both stop.
                    case AUDIO:
                        invalidateAudioTimer();
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        break;
                    case NO_AUDIO:
                        Logger.debug(TAG, "!!!!!Terminated call");
                        mTimerTaskSuicide = getTimerTaskSuicide();
                        mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                        mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    // A call result proves the link works: the wait chain stops, the status shows
                    // connected and the session starts its extended suicide timer.
                    case RESULT_CALL:
                        Logger.debug(TAG, "RESULT_CALL");
                        invalidateCallResultTimer();
                        invalidateCallResultMessageTimer();
                        connectionStatusChanged(true, true);
                        if (mAVSession != null) {
                            mAVSession.startExtendedSuicideTimer();
                        }
                        break;
                    // The audio wait starts only for calls that are not audio-only;
                    // processInCall(false) then swaps in the in-call or video screen without
                    // touching the speaker.
                    case CONNECTED:
                        if (!sessionUI.isAudioOnly()) {
                            audioTimer = new SafeTimer("Audio Timer");

                            audioTimerTask = getAudioTimerTask();
                            audioTimer.schedule(audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                        }
                        processInCall(false);
                        break;
                    case CLOSE_ANSWERING_OUTGOING:
                        PhoneFragmentClosing frmClose = new PhoneFragmentClosing();
                        frmClose.setCallSessionUi(sessionUI);
                        currentUIProccessor = new WeakReference<HeadsetListener>(frmClose);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(frmClose);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, frmClose)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    case CLOSE_ANSWERING_INCOMING:
                        Logger.debug(TAG, "!!!!!Terminated call");
                        PhoneFragmentClosing frmCloseIncoming = new PhoneFragmentClosing();
                        frmCloseIncoming.setCallSessionUi(sessionUI);
                        currentUIProccessor = new WeakReference<HeadsetListener>(frmCloseIncoming);
                        currentFragment = new WeakReference<PhoneFragmentBaseHolder>(frmCloseIncoming);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, frmCloseIncoming)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                        break;
                    // Media and connection phrases are handled only when video calling is enabled.
                    case MEDIA_UPDATED:
                        if (AppConstants.isVideoCallEnabled) {
                            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                            final String phrase = args.getPhrase();
                            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + phrase);
                            processVideoCall(phrase);
                        }
                        break;
                    case POOR_CONNECTION:
                        if (AppConstants.isVideoCallEnabled) {
                            final String phrase = args.getPhrase();
                            processVideoCallConnection(phrase);
                            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + phrase);
                        }
                        break;
                }
                // After any swap above, currentUIProccessor already points at the new fragment, so
                // the screen that an event created also receives that event.
                if (currentUIProccessor != null && currentUIProccessor.get() != null) {
                    Logger.error(TAG, "currentInviteProcessor processInviteEvent(args) called");
                    currentUIProccessor.get().processUiEvent(args);
                }
            } else {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

    /**
     * Both flags are copied from AppConstants when the activity is constructed, so later changes
     * to the constants do not affect this instance.
     */
    public final boolean isVideoCallEnable = AppConstants.isVideoCallEnabled;
    private boolean isRateShareInvite = AppConstants.isRateShareInviteEnabled;

    /**
     * Static with a weak activity reference, so a queued switch does not keep a finished activity
     * alive and does nothing once it is gone. Errors during the swap are logged rather than
     * thrown.
     */
    private static final class VideoCallSwitchTask implements Runnable {
        private final WeakReference<CallingFragmentActivity> activityRef;

        VideoCallSwitchTask(CallingFragmentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                VideoCallFragment videoFragment = new VideoCallFragment();
                activity.currentUIProccessor = new WeakReference<HeadsetListener>(videoFragment);
                activity.currentFragment = new WeakReference<PhoneFragmentBaseHolder>(videoFragment);
                activity.currentVideoCallProcessor = new WeakReference<CallInfoListener>(videoFragment);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout_general, videoFragment)
                        .commitAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Picks the in-call or video screen once a call connects; like VideoCallSwitchTask, it holds
     * the activity weakly.
     */
    private static final class InCallStateTask implements Runnable {
        private final WeakReference<CallingFragmentActivity> activityRef;
        private boolean speakerOnStart;

        InCallStateTask(CallingFragmentActivity activity, boolean speaker) {
            activityRef = new WeakReference<>(activity);
            speakerOnStart = speaker;
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                SharedPreferences sharedPreferences = activity.getSharedPreferences(AppConstants.sharedPrefsName, MODE_PRIVATE);
                AvSession session = AvSession.findActiveSession();
                // Video wins when the active session is a video call or when the shared preference
                // callVideoKey is true; otherwise the audio screen is shown with local video off.
                if (!((session != null && session.isVideoCall()) || sharedPreferences.getBoolean(AppConstants.callVideoKey, false))) {
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
                    NotificationHelper.getInstance().getAudioPlayer().getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, false);
                    PhoneFragmentInCall inCallFragment = new PhoneFragmentInCall();
                    activity.currentUIProccessor = new WeakReference<HeadsetListener>(inCallFragment);
                    activity.currentFragment = new WeakReference<PhoneFragmentBaseHolder>(inCallFragment);

                    // The speaker is moved back to the headset only when the caller asked for it
                    // and the speakerphone is on; the CONNECTED path passes false, so it leaves
                    // the speaker alone.
                    if (speakerOnStart && SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine.getInstance().getSoundService().setHeadsetOn();
                        AvSession activeSession = AvSession.findActiveSession();
                        if (activeSession != null) {
                            activeSession.setSpeakerphone(false);
                        }
                    }
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_layout_general, inCallFragment)
                            .commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                    return;
                }

                // The video arguments are written before processVideoCall("true"), so a screen
                // shown from there opens as video with local video on.
                NotificationHelper.getInstance().getAudioPlayer().getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, true);
                NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                activity.processVideoCall("true");
                CallingFragmentActivity.chatScreenButtonsState = true;
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            }
        }
    }
}
