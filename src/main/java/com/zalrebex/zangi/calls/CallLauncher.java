package com.zalrebex.zangi.calls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.media.MediaObject;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.services.ScreenService;

/**
 * Places the audio calls that the dialer, contacts, recents and chats ask for: it creates the
 * outgoing session and opens the call screen on it, which then sends the call. It keeps whether a
 * call is being placed, which the call screens clear when they close, so a second call is not
 * started meanwhile.
 */
public final class CallLauncher {

    private static final String TAG = CallLauncher.class.getCanonicalName();

    private static volatile boolean callInProgress;
    private static volatile boolean videoActive;

    private CallLauncher() {
    }

    public static void setCallInProgress(boolean inProgress) {
        callInProgress = inProgress;
    }

    public static void setVideoActive(boolean active) {
        videoActive = active;
    }

    /**
     * With check set, a call being placed or an active session refuses (false); otherwise a call is
     * marked as being placed.
     */
    public static boolean prepareCall(boolean check) {
        if (check && (callInProgress || AvSession.hasActiveSession())) {
            return false;
        }
        callInProgress = true;
        return true;
    }

    /**
     * Calls number unless another call is on, which is told with a toast. Returns whether the call
     * was placed.
     */
    public static boolean startCall(Context context, String number, String displayName) {
        if (!prepareCall(true)) {
            Toast.makeText(context, R.string.is_on_anoter_call, Toast.LENGTH_SHORT).show();
            return false;
        }
        return makeCall(context, number, displayName);
    }

    /**
     * A call to a phone number outside the network: the call screen learns it from CALL_OUT_ACTION.
     */
    public static boolean makeOutCall(Context context, String number, String fullNumber, String displayName, boolean check) {
        if (!prepareCall(check)) {
            Toast.makeText(context, R.string.is_on_anoter_call, Toast.LENGTH_SHORT).show();
            return false;
        }
        NotificationHelper.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", true, true);
        return makeCall(context, fullNumber, displayName);
    }

    /**
     * Creates the outgoing session (the number goes to the engine without its "+") and opens the
     * outgoing call screen on it. When the engine can't prepare the call, a toast tells so.
     */
    public static boolean makeCall(Context context, String number, String displayName) {
        String callNumber = number.startsWith("+") ? number.substring(1) : number;
        // No timeout of its own: like an incoming session, its suicide timer runs 50 s.
        AvSession session = AvSession.createOutgoingSession(MediaObject.Audio, callNumber, 0, displayName, false);
        if (session == null) {
            Logger.error(TAG, "makeCall: the call to " + callNumber + " can't be prepared");
            callInProgress = false;
            Toast.makeText(context, R.string.not_connected_system_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        session.setRemoteNumber("+" + callNumber);
        AvSession.currentSessionId = session.getSessionId();
        ScreenService screenService = NotificationHelper.getInstance().getAudioPlayer();
        // 1 is the outgoing call screen
        screenService.getArguments().putInt(AppConstants.callScreenAction, 1);
        screenService.showCallScreen();
        return true;
    }

    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
