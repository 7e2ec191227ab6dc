/*
 * Abstract base for call screens that turns the display off while the phone is held against the
 * ear. The fragment listens to the proximity sensor. When a reading changes from far to near,
 * onSensorChanged acquires a proximity screen-off wake lock, and it releases the lock on the
 * change back. The lock is also released when audio goes to the speaker, Bluetooth or a plugged
 * headset, when the app's proximity sensor setting is off, on setProximityMode(true) and in
 * onDestroyView. The sensor manager, sensor, window, content view and wake lock are all set up in
 * onCreate, so the other methods rely on it having run first.
 */
package com.zalrebex.zangi.screens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.phone.CallListeners.HeadsetListener;

public abstract class   ProximityBaseScreen extends BaseScreenFragment implements SensorEventListener, HeadsetListener, PhoneFragmentBaseHolder {

    protected final static String TAG = ProximityBaseScreen.class.getCanonicalName();
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private SensorManager sensorManager;
    /**
     * Last near/far state seen; onSensorChanged compares against it so the lock is only acquired
     * or released on a transition, not on every repeated reading.
     */
    private boolean isNear;
    private Window window;
    private Sensor proximitySensor;
    /**
     * Level passed to newWakeLock in onCreate; a lock of this level lets the platform switch the
     * screen off while the sensor reports something near.
     */
    private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * Root content view taken from the window's decor view in onCreate; setProximityMode(true) and
     * onDestroy use it to make the content visible again.
     */
    private View contentView;


    public void setProximityMode(boolean active) {
        // Passing true stops proximity handling: the listener is removed, any held lock is dropped
        // and isNear is reset, so the screen stays lit. Passing false registers the listener
        // again.
        if (active) {
            sensorManager.unregisterListener(this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Reset so that, once the listener is back, the first near reading counts as a
            // transition and acquires the lock.
            isNear = false;
            if (getActivity() == null) {
                return;
            }
            Logger.debug(TAG, "setKeepScreenOn in proximity base screen");
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            contentView.setKeepScreenOn(true);
            if (contentView.getKeepScreenOn()) {
                contentView.setKeepScreenOn(true);
                // Clears the fullscreen bit in the window attributes, shows the content and keeps
                // the screen on, returning the window to a normal lit state.
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
        } else {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        window = getActivity().getWindow();
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context
                .TELEPHONY_SERVICE);
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The class name serves as the wake lock tag, so each subclass gets its own tag.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, getClass().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered before the activity check, so the listener is removed even when the
        // fragment is already detached.
        sensorManager.unregisterListener(this);

        if (getActivity() == null) {
            return;
        }
        Logger.debug(TAG, "setKeepScreenOn in proximity base screen on destroy");

        WindowManager.LayoutParams params = (getActivity().getWindow().getAttributes());

        contentView.setKeepScreenOn(true);
        if (contentView.getKeepScreenOn()) {
            contentView.setKeepScreenOn(true);
            // Same window restoration as in setProximityMode(true), done once more as the screen
            // is destroyed.
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.VISIBLE);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        }
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sensorManager.unregisterListener(this);
        // Released with the view so a screen-off lock does not outlive the screen; onViewCreated
        // registers the listener again when a new view is made.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // Proximity handling is skipped while the sound does not go to the earpiece
            if (getContext() != null) {
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // Parsed as (audioManager != null && speaker) || external. External audio
                // (Bluetooth or a plugged headset) suppresses handling even when audioManager is
                // null, and so does a call screen that turned the sensor off.
                if (audioManager != null && audioManager.isSpeakerphoneOn() || getAppComponent().getSoundService().isBluetoothRouteOn()
                        || getAppComponent().getSoundService().getHeadsetManager().isPlugged() || !getAppComponent().getProximitySensor().isEnabled()) {
                    // The lock is dropped so the screen comes back on while the earpiece is not in
                    // use, and isNear is reset so a later near reading acquires it again.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    isNear = false;
                    return;
                }
            }

            // Near means the reading is below the smaller of the sensor's maximum range and 3.
            // With a maximum range of 5, the threshold is 3: a reading of 0 is near and 5 is far.
            // With a range of 1, the threshold is 1, so 0 is near and 1 is far.
            boolean newIsNear = event.values[0] < Math.min(event.sensor.getMaximumRange(), 3);
            if (newIsNear != isNear) {
                isNear = newIsNear;
                try {
                    if (isNear) {
                        // The timeout is 20 × 60 × 1000 = 1,200,000 ms (20 minutes), so the lock
                        // ends on its own even if no far reading arrives.
                        wakeLock.acquire(20 * 60 * 1000);
                    } else {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                } catch (Exception e) {
                    // A failure to acquire or release is logged and swallowed; isNear has already
                    // changed, so the next transition works from the new state.
                    Logger.error(TAG, "onSensorChanged CRASHH");
                }
            }

        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * A call screen ends the call as the call screen activity does: its timers, tones, audio route
     * and session go with it.
     */
    @Override
    public void closeCall() {
        if (getActivity() instanceof CallingFragmentActivity) {
            ((CallingFragmentActivity) getActivity()).closeCall();
        } else {
            super.closeCall();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
