/*
 * Handles the answer and decline actions sent from the incoming-call notification. Answering stops
 * the ringtone and accepts the current session, with local video on only for video calls. Only
 * when the accept succeeds does it post an event and open the call screen. Declining hangs up the
 * active session and removes the foreground notification.
 */
package com.zalrebex.zangi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.core.signal.AvSession as CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.managers.SignalingManager
import com.zalrebex.zangi.screens.CallingFragmentActivity

class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val acceptCall = intent?.getBooleanExtra("action_answer", false)
        val declineCall = intent?.getBooleanExtra("action_decline", false)
        // Answer is checked first, so an intent carrying both extras answers; a null intent, or
        // one with neither extra, does nothing.
        if (acceptCall == true) {
            // Answering ends the ringing
            ZangiEngine.getInstance().soundService.stopRingtone()
            if (CallSession.getCurrentSession() != null) {
                // Video calls are answered with local video turned on
                if (CallSession.getCurrentSession()!!.isVideoCall()) {
                    if (acceptCall(true)) answerButtonClickInCallNotification(intent)
                    // Returning here keeps a failed video accept from being retried below as an
                    // audio-only accept.
                    return
                }
            }
            if (acceptCall(false)) answerButtonClickInCallNotification(intent)
        } else if (declineCall == true) {
            declineButtonClickInCallNotification()
        }
    }

    /**
     * The local-video choice is written to the shared arguments before accepting; the result is
     * false when no session is current.
     */
    private fun acceptCall(turnOnLocalVideo: Boolean): Boolean {
        val engine = NotificationHelper.getInstance()
        engine.audioPlayer.arguments.putBoolean(AppConstants.turnOnLocalVideoAction, turnOnLocalVideo)
        val session = CallSession.getCurrentSession()
        val accepted = session != null && session.acceptCall()
        // The call comes in: the sound takes the call's audio route
        if (accepted) engine.soundService.onRouteIncoming()
        return accepted
    }

    private fun answerButtonClickInCallNotification(intent: Intent?) {
        NotificationCenter.EventBus.post(NotificationCenter.EventType.CALL_FORGROUND_NOTIFICATION, intent)
        var engine = NotificationHelper.getInstance()
        engine.audioPlayer.arguments.putInt(AppConstants.callScreenAction, 2)
        goToCallScreen()

    }

    private fun declineButtonClickInCallNotification() {
        // The missed-call notice is suppressed on the current session first, because the hang-up
        // below looks the session up separately.
        run {
            val session = CallSession.getCurrentSession()
            if (session != null) {
                session.suppressMissedNotify = true
            }
        }
        val session = CallSession.findActiveSession()
        if (session != null) {
            if (session.isFakeCallStarted) {
                session.hangUpFakeCall()
            } else {
                session.hangUp()
            }
        }
        // The foreground notification is stopped even when no active session was found.
        SignalingManager.stopForegroundNotification()
    }

    private fun goToCallScreen() {
        val incomingCallIntent = Intent(MainApplication.getContext(), CallingFragmentActivity::class.java)
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP removes
        // any activities above an existing call screen instance.
        incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        MainApplication.getContext().startActivity(incomingCallIntent)
    }
}
