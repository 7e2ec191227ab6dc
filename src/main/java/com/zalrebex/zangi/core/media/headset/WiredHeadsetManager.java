/*
 * Watches the system headset-plug broadcast, turns it into plugged and unplugged calls on
 * registered listeners, and keeps the last known state for isPlugged(). start() registers the
 * inner receiver and stop() unregisters it; the registered flag turns repeated calls into no-ops.
 * The receiver maps the broadcast's state extra onto the two notify methods, which update plugged
 * before calling the listeners.
 */
package com.zalrebex.zangi.core.media.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WiredHeadsetManager implements HeadsetState {

    private static final String TAG = WiredHeadsetManager.class.getSimpleName();

    private Context context;
    private BroadcastReceiver headsetPlugReceiver = new HeadsetPlugReceiver();

    private boolean registered = false;
    /**
     * False until the first plug broadcast arrives; stop() does not reset it, so after stop() it
     * holds the last state seen.
     */
    private boolean plugged = false;

    /**
     * Copy-on-write set, so listeners may add or remove listeners while a notification loop runs.
     */
    private Set<HeadsetPlugListener> listeners = new CopyOnWriteArraySet<HeadsetPlugListener>();

    public WiredHeadsetManager(Context context) {
        this.context = context;
    }

    /**
     * Notify all plug listeners headset is connected.
     */
    private void notifyHeadsetPlugged() {
        plugged = true;
        for (HeadsetPlugListener listener : listeners) {
            listener.onHeadsetPlugged();
        }
    }

    /**
     * Notify all plug listeners headset is disconnected.
     */
    private void notifyHeadsetUnplugged() {
        plugged = false;
        for (HeadsetPlugListener listener : listeners) {
            listener.onHeadsetUnplugged();
        }
    }

    public void stop() {
        if (!registered) {
            return;
        }
        // The registered check matters here, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(headsetPlugReceiver);
        registered = false;
    }

    @Override
    public boolean isPlugged() {
        return plugged;
    }

    public void start() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // This broadcast is sticky, so registering normally delivers the current plug state at
        // once, and plugged catches up without waiting for a change.
        context.registerReceiver(headsetPlugReceiver, filter);
        registered = true;
    }

    @Override
    public void addListener(HeadsetPlugListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(HeadsetPlugListener listener) {
        listeners.remove(listener);
    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged and 1 means plugged; a missing extra gives -1, which
                // falls to the default case and leaves plugged unchanged. The name and microphone
                // extras are only logged.
                int state = intent.getIntExtra("state", -1);
                String name = intent.getStringExtra("name");
                int microphone = intent.getIntExtra("microphone", -1);
                Logger.info(TAG, "name = " + name + ": microphone" + microphone);
                switch (state) {
                    case 0:
                        Logger.info(TAG, "Headset is unplugged");
                        notifyHeadsetUnplugged();
                        break;
                    case 1:
                        Logger.info(TAG, "Headset is plugged");
                        notifyHeadsetPlugged();
                        break;
                    default:
                        Logger.info(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

}
