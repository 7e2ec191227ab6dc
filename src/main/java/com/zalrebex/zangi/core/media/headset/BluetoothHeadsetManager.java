/*
 * Tracks whether a Bluetooth headset is connected and whether its audio link is up, and reports
 * each change to registered listeners. start() asks the adapter for the headset profile proxy,
 * which arrives later in profileListener. That callback records the first connected device and
 * only then registers stateReceiver for connection and audio-state broadcasts. Those broadcasts,
 * and loss of the profile service, pass through the notify methods, which set a flag before
 * calling the listeners. stop() closes the proxy and unregisters the receiver, and the started
 * flag coordinates start, stop and a proxy that arrives late.
 */
package com.zalrebex.zangi.core.media.headset;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BluetoothHeadsetManager implements BluetoothController {

	private static final String TAG = BluetoothHeadsetManager.class.getSimpleName();

	/**
	 * Context.
	 */
	private Context context;
	/**
	 * Bluetooth adapter.
	 */
	private BluetoothAdapter adapter;
	/**
	 * Bluetooth headset.
	 */
	private BluetoothHeadset headset;
	/**
	 * Audio manager.
	 */
	private AudioManager audioManager;

	/**
	 * Connected bluetooth headset device.
	 */
	private BluetoothDevice device;

	/**
	 * Indicate the headset is connected (audio not necessary connected).
	 */
	private boolean headsetConnected;
	/**
	 * Indicate audio, streams on the headset is connected.
	 */
	private boolean audioConnected;

	/**
	 * Copy-on-write set: each notify loop walks a snapshot, so a listener may add or remove
	 * listeners inside a callback, and adding the same listener twice keeps one entry.
	 */
	private Set<BluetoothStateListener> listeners = new CopyOnWriteArraySet<BluetoothStateListener>();

	// API >= 11
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

		@TargetApi(11)
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			Logger.debug(TAG, "Profile listener onServiceConnected");
			// The proxy can arrive after stop() or after a failed start; it is handed straight
			// back then, so no receiver gets registered that stopBluetooth would never unregister.
			if (!started) {
				adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
				return;
			}
			// Assigned before the receivers are registered, so stopBluetooth can take headset !=
			// null to mean the receiver needs unregistering.
			headset = (BluetoothHeadset) proxy;
			List<BluetoothDevice> deviceList = headset.getConnectedDevices();
			Logger.info(TAG, String.valueOf(deviceList.size()));
	        // With several connected devices only the first is kept; with none, headsetConnected
	        // keeps its value until a connection broadcast arrives.
	        if (deviceList.size()> 0)
	        {
	            device = deviceList.get(0);
				notifyHeadsetConnected();
				Logger.debug(TAG, "Start count down bluetooth");
	        }
	        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
	        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
		}

		@Override
		public void onServiceDisconnected(int profile) {
			Logger.debug(TAG, "Profile listener onServiceDisconnected");
			// Only the audio flag is cleared here; headsetConnected and device keep their last
			// values.
			notifyAudioDisconnected();
		}

	};


	// API >= 11
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@TargetApi(11)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only two actions are registered, so any action other than a connection change is
			// treated as an audio-state change.
			if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// A missing state extra counts as disconnected; connecting and disconnecting
				// states match neither branch and are ignored.
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
				Logger.debug(TAG,"Action = " + action+ "State = " + state);
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					notifyHeadsetConnected();
					Logger.debug(TAG, "Start count down");
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					device = null;
					notifyHeadsetDisconnected();
					Logger.debug(TAG, "Headset disconnected");
				}
			} else {
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					notifyAudioConnected();
					Logger.debug(TAG, "Headset audio connected");
				} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					notifyAudioDisconnected();
					Logger.debug(TAG, "Headset audio disconnected");
				}
			}
		}

	};

	public BluetoothHeadsetManager(Context context) {
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}


	/**
	 * Each notify method sets its flag before looping, so a listener that calls isHeadsetConnected
	 * or isAudioConnected during the callback already sees the new value.
	 */
	private void notifyHeadsetDisconnected() {
		headsetConnected = false;
		for (BluetoothStateListener listener : listeners) {
			listener.onHeadsetDisconnected();
		}
	}

	private void notifyAudioConnected() {
		audioConnected = true;
		for (BluetoothStateListener listener : listeners) {
			listener.onAudioConnected();
		}
	}

	private void notifyAudioDisconnected() {
		audioConnected = false;
		for (BluetoothStateListener listener : listeners) {
			listener.onAudioDisconnected();
		}
	}

	@TargetApi(11)
	private boolean startBluetoothProfile() {
		Logger.debug(TAG, "startBluetooth");

        // Fails when there is no adapter, when the platform reports SCO unusable outside a call,
        // or when the proxy request is refused; success only means the request was accepted, and
        // the proxy is delivered later to profileListener.
        if (adapter == null || !audioManager.isBluetoothScoAvailableOffCall()
				|| !adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)) {
			Logger.debug(TAG, "Fail startBluetooth");
			return false;
		}
		return true;
	}

	private void notifyHeadsetConnected() {
		headsetConnected = true;
		for (BluetoothStateListener listener : listeners) {
			listener.onHeadsetConnected();
		}
	}

	public boolean isHeadsetConnected() {
		return headsetConnected;
	}

	/**
	 * True from the start of start() until stop() or a failed profile request; profileListener
	 * reads it to decide whether a late proxy is still wanted.
	 */
	private boolean started;

	public boolean start() {
		// Set before the request so that a proxy delivered during or after it is kept; a second
		// call returns true without asking again.
		if (!started) {
			started = true;
		} else {
			return started;
		}
		// A failed request resets this to false, so a later start() tries again.
		started = startBluetoothProfile();
		return started;
	}

	public void stop() {
		if (started) {
			// Cleared before teardown so that a proxy arriving afterwards is closed by
			// profileListener.
			started = false;
			try {
				stopBluetooth();
			} catch (Exception e) {
				Logger.error(TAG, "Can't stop bluetooth");
			}
		}
	}

	@TargetApi(11)
	protected void stopBluetooth() {
		Logger.debug(TAG, "stopBluetooth");
		// Without a proxy the receiver was never registered, so nothing is unregistered; listeners
		// are not notified and both flags keep their values.
		if (headset != null) {
			context.unregisterReceiver(stateReceiver);
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			headset = null;
		}
	}

	@Override
	public void removeListener(BluetoothStateListener listener) {
		listeners.remove(listener);
	}


	@Override
	public boolean isAudioConnected() {
		return audioConnected;
	}


	@Override
	public void addListener(BluetoothStateListener listener) {
		listeners.add(listener);
	}
}
