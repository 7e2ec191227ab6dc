/*
 * Shows a custom "connecting" toast near the bottom of the screen and keeps it visible by
 * re-showing it every 100 ms from a countdown timer, until a close request or a successful
 * registration stops it. The static initializer creates one instance when the class loads. That
 * constructor registers a broadcast receiver for toast events on the application context and
 * subscribes to registration events on the event bus. The receiver, the event observer and any
 * direct caller all go through the static showConnectingToast, which shares the static toast and
 * timer fields; the timer's finish step resets both to null.
 */
package com.zalrebex.zangi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import kotlin.Unit;

public class ConnectingToastManager {

    private static String TAG = ConnectingToastManager.class.getCanonicalName();
    private ToastEventReceiver receiver = new ToastEventReceiver();
    /**
     * Shared by every caller. A null toast together with a null timer means nothing is showing,
     * which is the only state in which a new toast is built.
     */
    private static android.widget.Toast toast;
    private static CountDownTimer countDownTimer;

    private ConnectingToastManager() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ZangiToastEventArgs.ACTION);
        // The application context is used, so the receiver stays registered independently of any
        // activity.
        MainApplication.Companion.getContext().registerReceiver(receiver, filter);
        subscribeRegistrationEvents();
    }

    static {
        // Runs once when the class is loaded, so the first reference to the class, such as a call
        // to showConnectingToast, also sets up both listeners.
        new ConnectingToastManager();
    }

    private static final class ToastEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ZangiToastEventArgs.ACTION.equals(action)) {
                // The arguments are read under the extra key defined on ZangiUIEventArgs, not on
                // ZangiToastEventArgs.
                ZangiToastEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);

                Logger.log(TAG, "event args");

                if (args == null) {
                    Logger.log(TAG, "Invalid event args");
                    return;
                }

                // Types other than the two handled here are ignored.
                switch (args.getType()) {
                    case OPEN_CONNECTING_TOAST: {
                        showConnectingToast(true);
                        break;
                    }
                    case CLOSE_CONNECTING_TOAST: {
                        showConnectingToast(false);
                        break;
                    }
                }
            }
        }

    }

    private void subscribeRegistrationEvents() {
        // The observer is registered under this instance, which is the key removeObserver(this)
        // uses to drop it.
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT, e -> {
            RegistrationEventArgs args = (RegistrationEventArgs) e;
            switch (args.getEventType()) {
                case REGISTRATION_OK: {
                    showConnectingToast(false);
                    break;
                }
            }
            // The callback is a Kotlin function, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    private void unsubscribeRegistrationEvents() {
        NotificationCenter.eventBus.removeObserver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unsubscribeRegistrationEvents();
    }

    public static void showConnectingToast(boolean isConnecting) {

        Context context = MainApplication.Companion.getContext();

        // A toast is built only when opening and neither a toast nor a timer exists, so repeated
        // open requests reuse the toast already on screen.
        if ((isConnecting & toast == null & countDownTimer == null)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            TextView text = layout.findViewById(R.id.toast_layout_text);
            text.setText(R.string.connecting);

            toast = android.widget.Toast.makeText(MainApplication.Companion.getContext(), R.string.connecting, android.widget.Toast.LENGTH_SHORT);
            toast.setView(layout);
            // The toast is offset 80 dp up from the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, ScreenUtils.dpToPx(80));
            toast.show();
        }
        // Every open request restarts the timer, cancelling any running one first so that only one
        // timer ever ticks.
        if (isConnecting) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Keeps re-showing the toast so it stays visible while connecting
                countDownTimer = new CountDownTimer(2 * 60 * 60 * 1000, 100) {

                    // The timer runs for 7,200,000 ms (2 × 60 × 60 × 1000) and ticks every 100 ms,
                    // so it re-shows the toast up to about 72,000 times.
                    public void onTick(long millisUntilFinished) {
                        if (toast != null) {
                            toast.show();
                        }
                    }

                    // Clearing both fields lets the next open request build a fresh toast.
                    public void onFinish() {
                        countDownTimer = null;
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    }
                }.start();
            } else if (countDownTimer != null) {
                countDownTimer.cancel();
                // A cancelled CountDownTimer does not call onFinish by itself, so it is called
                // here to hide and drop the toast. A close request when no timer is running does
                // nothing.
                countDownTimer.onFinish();
                countDownTimer = null;
            }
    }
}
