/*
 * Routes the audio of this app's calls among the headset route (neither speaker nor SCO), the
 * speaker and Bluetooth SCO, and plays ringtone, vibration, hold, busy, ringback, end, keypad and
 * chat sounds. onRouteOutgoing or onRouteIncoming sets callActive and picks a route,
 * onRouteTerminated undoes it, and the headset managers' events start or drop SCO in between. A
 * phone state listener on its own thread saves the route when a GSM call rings and restores it
 * when that call ends. It shares pendingHeadsetRoute and the was* flags with onAudioConnected and
 * the SCO retry timer. Mode changes go through one executor thread.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.atomcall.atom.R;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.call.CallMediaController;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.headset.BluetoothController;
import com.zalrebex.zangi.core.media.headset.BluetoothHeadsetManager;
import com.zalrebex.zangi.core.media.headset.BluetoothStateListener;
import com.zalrebex.zangi.core.media.headset.HeadsetEventDispatcher;
import com.zalrebex.zangi.core.media.headset.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.headset.HeadsetState;
import com.zalrebex.zangi.core.media.headset.WiredHeadsetManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.SafeTimer;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallAudioManager implements CallMediaController,BluetoothStateListener, HeadsetPlugListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = CallAudioManager.class.getCanonicalName();
	
	/**
	 * Set by onHeadsetConnected and cleared by onHeadsetDisconnected. When true, a call start or
	 * the end of a GSM call tries SCO before choosing a route, and the ringtone plays on
	 * STREAM_VOICE_CALL.
	 */
	private boolean headsetConnected = false;	
	private boolean ringtoneEnabled = false;
	private MediaPlayer ringtonePlayer;
	private Uri ringtoneUri;
	private MediaPlayer ringbackPlayer;
	private MediaPlayer disconnectPlayer;
	private Uri ringbackUri;
	private Uri disconnectToneUri;
	private Uri inCallRingtoneUri;
	private BluetoothHeadsetManager bluetoothHeadsetManager;
	private WiredHeadsetManager headsetManager;
	private HeadsetEventDispatcher audioRouter ;
	/**
	 * Read in onAudioConnected just before setBluetoothOn; tryToStopBluetoothSco and
	 * onHeadsetDisconnected restore it. Before any read it holds 0, the value of MODE_NORMAL.
	 */
	private int audioModeBeforeCall;
	private boolean inGsmCall;
	private boolean callActive;
	/**
	 * Set when a GSM call rings; at OFFHOOK it decides whether inGsmCall becomes true and whether
	 * the app's call is put on hold.
	 */
	private boolean wasRinging;
	private boolean savedEndCallFlag;
	/**
	 * Set true in onAudioConnected and false when resumeAfterGsmCall starts a restore, so only the
	 * first SCO connection of a restore can bring back the Bluetooth route.
	 */
	private boolean scoConnected = false;
	/**
	 * True from a GSM ring until the saved route is restored. While true, onAudioConnected and the
	 * SCO timer's onFinish choose the route from the was* snapshot instead of plain Bluetooth.
	 */
	private boolean pendingHeadsetRoute = false;
	/**
	 * The three route flags; every route setter that runs leaves exactly one of them true.
	 */
	private boolean bluetoothRouteOn = false;
	private boolean headsetRouteOn = false;
	private boolean speakerRouteOn = false;
	/**
	 * Copies of the route flags taken when a GSM call rings and read when that call ends.
	 */
	private boolean wasBluetoothRoute = false;
	private boolean wasHeadsetRoute = false;
	private boolean wasSpeakerRoute = false;
	private boolean endCallSoundRequested = false;
	private CountDownTimer scoTimeoutTimer = null;
	private Vibrator vibrator;
	private ToneGenerator toneGenerator;
	private ToneGenerator ringbackTone;
    private SafeTimer busyToneTimer;
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;

	private boolean bluetoothAudioConnected;
	/**
	 * True while the SCO retry timer runs; every cancel of the timer in this class is guarded by
	 * it and clears it.
	 */
	private boolean scoStartPending;
	
	protected boolean audioFocusGranted;

	private static class SingletonHolder {
		/**
		 * Volatile, so the double-checked locking in getInstance never hands out a partly
		 * constructed object.
		 */
		private static volatile CallAudioManager instance;
	}
	
	/**
	 * Builds the Bluetooth and wired headset managers but registers no listeners; start does that.
	 */
	public CallAudioManager() {

		bluetoothHeadsetManager = new BluetoothHeadsetManager(MainApplication.Companion.getContext());
		headsetManager = new WiredHeadsetManager(MainApplication.Companion.getContext());
		audioRouter = new HeadsetEventDispatcher();
		audioManager = SystemServiceManager.INSTANCE.getAudioManager();
		
		telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		// The phone state listener needs a looper of its own
		final Thread s = new Thread(() -> {
			Looper.prepare();
            // The listener is created after Looper.prepare, so its callbacks arrive on this
            // thread's looper, and Looper.loop keeps the thread alive for them. A wait inside a
            // callback therefore stalls only this thread.
            telephonyManager.listen(createPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
            Looper.loop();
        });
		
		s.start();
		
		vibrator = (Vibrator) MainApplication.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

    /**
     * Scheduled by playBusyTone 4000 ms after the tone starts: it stops the tone and then, if no
     * call is active, stops SCO.
     */
    private TimerTask createBusyToneTask() {
        return new TimerTask() {
            @Override
            public void run() {
               Logger.debug(TAG, "busyToneTimer run");
               stopBusyTone();
			   stopHeadsetIfNoCall();
            }
        };
    }

	/**
	 * Built once on first use and reused for every later ring during a GSM call.
	 */
	private Uri getInCallRingtoneUri() {
		if (inCallRingtoneUri == null) {
			inCallRingtoneUri = Uri.parse("android.resource://com.zalrebex.zangi/" + R.raw.in_call_ringtone);
		}
		return inCallRingtoneUri;
	}

	/**
	 * Lock-free after the first creation; the recheck inside the lock keeps two threads that both
	 * saw null from building two instances.
	 */
	public static CallAudioManager getInstance() {
		if (CallAudioManager.SingletonHolder.instance == null) {
			synchronized (CallAudioManager.class) {
				if (CallAudioManager.SingletonHolder.instance == null) {
					CallAudioManager.SingletonHolder.instance = new CallAudioManager();
				}
			}
		}
		return CallAudioManager.SingletonHolder.instance;
	}

	private PhoneStateListener createPhoneStateListener() {
		return new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
			    // Outside a call only the end of a GSM call is tracked, so route snapshots are
			    // only taken during a call.
			    if(!callActive) {
			        if (state == TelephonyManager.CALL_STATE_IDLE) {
			            setInGsmCall(false);
			            wasRinging = false;
			        }
			        return;
                }
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
                        Logger.debug(TAG, "TelephonyManager.CALL_STATE_IDLE");
                        setInGsmCall(false);
						// resumeAfterGsmCall may block this thread for up to 5 seconds before
						// rerouting.
						resumeAfterGsmCall();
						wasRinging = false;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						Logger.debug(TAG, "TelephonyManager.CALL_STATE_RINGING");
						// The route in use before the GSM call takes the audio is saved;
						// pendingHeadsetRoute marks that a restore is owed.
						pendingHeadsetRoute = true;
						wasBluetoothRoute = bluetoothRouteOn;
						wasSpeakerRoute = speakerRouteOn;
						wasHeadsetRoute = headsetRouteOn;
						savedEndCallFlag = endCallSoundRequested;
						// Speaker and SCO are released so the GSM call gets the default audio
						// path.
						audioManager.setSpeakerphoneOn(false);
						if(bluetoothAudioConnected) {
							tryToStopBluetoothSco();
							Logger.debug(TAG, "Stop Bluetooth SCO");
						}
						wasRinging = true;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Logger.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
						// OFFHOOK after a ring means a GSM call was answered; OFFHOOK with no ring
						// before it leaves inGsmCall false.
						if (wasRinging) {
							inGsmCall = true;
						} else {
							inGsmCall = false;
						}
						pendingHeadsetRoute = false;
						// A running SCO retry is cancelled so its onFinish cannot reroute during
						// the GSM call.
						if(scoStartPending) {
							scoStartPending = false;
							getScoTimeoutTimer().cancel();
						}

                        AvSession mAVSession = AvSession.findSessionWhere(new Predicate<AvSession>() {
                            @Override
                            public boolean test(AvSession mutableGameSession) {
                                return mutableGameSession != null && mutableGameSession.isActive();
                            }
                        });

						// An active app call already in IN_CALL is held only when the GSM call was
						// answered after ringing; an app call not yet in IN_CALL is hung up.
						if (mAVSession != null) {
							Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
							if (mAVSession.getState() == BaseCallSession.State.IN_CALL) {
								Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
								if (!mAVSession.isLocalHeld()) {
									if (wasRinging) {
										Logger.debug(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
										mAVSession.holdCall();
									}
								}
							} else {
								Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
								mAVSession.hangUp();
							}
						}

                        // Left true so a later OFFHOOK before IDLE still counts as a GSM call;
                        // IDLE clears it.
                        wasRinging = true;
						break;

				}
			}
		};

	}
	
	/**
	 * Created once and reused. Started by startScoDelayed, it calls startBluetoothSco about once a
	 * second for 10 seconds, and onAudioConnected cancels it once SCO audio is up. If time runs
	 * out, onFinish restores the GSM snapshot (speaker if that was the route, else headset) or
	 * falls back to the headset route.
	 */
	private CountDownTimer getScoTimeoutTimer() {
		if(scoTimeoutTimer == null) {
			scoTimeoutTimer = new CountDownTimer(10000, 1000) {
		    @Override
		    public void onTick(long millisUntilFinished) {
		    	Logger.debug(TAG, "onTick");
			    audioManager.startBluetoothSco();
		    	
		     }

		     @Override
		     public void onFinish() {
		    	 scoStartPending = false;
		    	 if (pendingHeadsetRoute) {
				    if(wasSpeakerRoute) {
					  setSpeakerPhoneOn();
				    } else {
				      setHeadsetOn();
				    }
				      pendingHeadsetRoute = false;
				    } else {
				      setHeadsetOn();
				    } 
		    	 
				Logger.debug(TAG, "onFinish fail to connect to headset audio");
		     }
			};
		}
		return scoTimeoutTimer;
	}
	
	/**
	 * Blocks up to 5 seconds while an app call is active, then releases speaker and SCO and brings
	 * back the route saved at the GSM ring. With a headset connected during a call, the choice is
	 * left to onAudioConnected or the SCO timer, which read pendingHeadsetRoute and the snapshot.
	 * Otherwise the route is applied here.
	 */
	private void resumeAfterGsmCall() {
		Logger.debug(TAG, "resumeAfterGSMCall");

		if (callActive) {
			synchronized (this) {
				try {
					wait(5000);
				} catch (Exception e) {
				}
			}
		}
		audioManager.setSpeakerphoneOn(false);
		if (bluetoothAudioConnected) {
			audioManager.setBluetoothScoOn(false);
		}
		Logger.debug(TAG, "Temporary start headset");
		pendingHeadsetRoute = true;
		scoConnected = false;
		if (headsetConnected && callActive) {
			startScoDelayed();
		} else {
			if(wasSpeakerRoute) {
				// The speaker switch is posted to the main thread, while the headset cases below
				// run on the listener thread.
				MainApplication.Companion.getMainHandler().post(() -> {
					setSpeakerPhoneOn();
					pendingHeadsetRoute = false;
				});
			} else if(wasHeadsetRoute) {
			    setHeadsetOn();
			    pendingHeadsetRoute = false;
			} else {
				pendingHeadsetRoute = false;
				setHeadsetOn();
			}

		}
	}

	private void startCallAudio() {
		// Shared by incoming and outgoing calls; callActive is set before routing because the
		// listener callbacks and SCO paths check it.
		callActive = true;

		// The result of the focus request is only logged; audioFocusGranted is set by
		// onAudioFocusChange.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Logger.debug(TAG, "AUDIO FOCUS REQUEST GRANTED");
		}

		// Cancelling keeps a busy tone's 4-second task from running stopBusyTone and
		// stopHeadsetIfNoCall after this call has begun.
		if(busyToneTimer != null) {
            busyToneTimer.cancel();
            busyToneTimer = null;
        }

		if(scoStartPending) {
			scoStartPending = false;
			getScoTimeoutTimer().cancel();
		}

		// SCO audio already up means Bluetooth at once. A connected headset without SCO audio
		// starts the delayed SCO retry; otherwise the headset route is used.
		if (bluetoothAudioConnected) {
			setBluetoothOn();
	     } else if (headsetConnected) {
	        startScoDelayed();
	     } else {
	        setHeadsetOn();
	     }
	}

	/**
	 * Vibrates only when the phone has no GSM call and the preference, default true, allows it.
	 * The pattern waits 0 ms, vibrates 700 ms, pauses 1500 ms and repeats from the start, a 2200
	 * ms cycle, until stopVibration. During a GSM call any vibration is cancelled instead.
	 */
	public void startVibration() {
		String vibrate_ringtone = "com.atomcall.atom.CALL_VIBRATE";
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			boolean call_vibrate_on = PreferenceUtils.getBoolean(vibrate_ringtone, true);
			if (call_vibrate_on) {
				vibrator.vibrate(new long[] { 0, 700, 1500 }, 0);
			}
		} else {
			vibrator.cancel();
		}
	}
	
	/**
	 * Run by the busy-tone task; SCO stays up if a call became active meanwhile.
	 */
	private synchronized void stopHeadsetIfNoCall() {
    
		if (!callActive) {
			if (headsetConnected) {
				Logger.debug(TAG, "cant init end call sound");
				tryToStopBluetoothSco();
			}
    	}
    }

	public void stopVibration() {
		vibrator.cancel();
	}
	
	/**
	 * Blocks the calling thread up to 700 ms before marking a retry pending. The timer is started
	 * from the main looper rather than from the caller's thread.
	 */
	private void startScoDelayed() {
		synchronized (this) {
			try {
					wait(700);
			} catch (Exception e) {

			}
			scoStartPending = true;
			new Handler(Looper.getMainLooper()).post(() -> {
				getScoTimeoutTimer().start();
			});
		}
		
	}

	/**
	 * The saved mode is queued before SCO is turned off; SCO is stopped only while its audio is
	 * connected.
	 */
	private void tryToStopBluetoothSco() {
		setAudioMode(audioModeBeforeCall);
		Logger.debug(TAG,"tryToStopBluetoothSco() bluetoothAudioConnected="+bluetoothAudioConnected);		
		if(bluetoothAudioConnected) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}
	
	/**
	 * Each setAudioMode call runs setMode off the caller's thread, so the caller does not block;
	 * calls apply in the order they were made.
	 */
	public class AudioModeThread extends Thread {
		
		/**
		 * The executor calls run directly on its single worker, so this Thread is never started
		 * and serves only as a Runnable. super.run does nothing because no target is set.
		 */
		int mode  = 0;
		
		public AudioModeThread(int _mode) {
			mode = _mode;
		}

		@Override
		public void run() {
			super.run();
			audioManager.setMode(mode);
		}		
	}
	
	/**
	 * Wired plug events change nothing here; getAudioRoute asks headsetManager.isPlugged directly.
	 */
	@Override
	public void onHeadsetPlugged() {
		
	}

	@Override
	public void onHeadsetUnplugged() {

	}

	@Override
	public void onAudioDisconnected() {
		Logger.debug(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		bluetoothAudioConnected = false;
		bluetoothRouteOn = false;
		Logger.debug(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		// The headset route is reported only for an active call outside a GSM call, never while the
		// speaker is the route.
		if (callActive && !inGsmCall && !isSpeakerRouteOn()) {
			audioRouter.notifyRoutedToHeadset();
		}
	}

	/**
	 * Cancels a pending SCO retry so its onFinish cannot reroute. It then restores the saved mode
	 * if an app session is still active, else MODE_NORMAL, and turns SCO off whatever
	 * bluetoothAudioConnected says.
	 */
	@Override
	public void onHeadsetDisconnected() {
		Logger.debug(TAG, "onHeadsetDisconnected");
		headsetConnected = false;
		if (scoStartPending) {
			scoStartPending = false;
			getScoTimeoutTimer().cancel();
		}

        if(AvSession.hasActiveSession()) {
			setAudioMode(audioModeBeforeCall);
		} else {
			setAudioMode(AudioManager.MODE_NORMAL);
		}
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	/**
	 * A headset that connects during an app call, outside a GSM call, gets SCO tried through the
	 * delayed retry.
	 */
	@Override
	public void onHeadsetConnected() {
		Logger.debug(TAG, "onHeadsetConnected");
		headsetConnected = true;
		if (callActive && !inGsmCall) {
			startScoDelayed();
		}
	}

	@Override
	public void onAudioConnected() {
		Logger.debug(TAG, "onScoAudioConnected: inGSMCall = " + inGsmCall);
		Logger.debug(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		bluetoothAudioConnected = true;
		Logger.debug(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		if (!callActive)
			return;

		if (!inGsmCall) {
			if(scoStartPending) {
				scoStartPending = false;
				getScoTimeoutTimer().cancel();
			}
			// callActive is already true here, so Bluetooth is chosen in two cases: when no
			// restore is pending, or when one is pending, Bluetooth was the route at the GSM ring
			// and SCO has not connected since. Example: after resumeAfterGsmCall with
			// wasBluetoothRoute true and scoConnected false this gives Bluetooth. With
			// wasSpeakerRoute true instead it gives the speaker.
			if ((callActive && !pendingHeadsetRoute) || (callActive && pendingHeadsetRoute && wasBluetoothRoute && !scoConnected)) {
				// The mode is saved before setBluetoothOn switches to MODE_IN_COMMUNICATION, so
				// tryToStopBluetoothSco can restore it.
				audioModeBeforeCall = audioManager.getMode();
			    setBluetoothOn();
			} else {
				if(wasSpeakerRoute) {
					setSpeakerPhoneOn();
				} else {
					setHeadsetOn();
				}
			}
		}
		scoConnected = true;
		pendingHeadsetRoute = false;		
	}

	@Override
	public boolean start() {
		Logger.debug(TAG, "start");
		bluetoothHeadsetManager.addListener(this);
		bluetoothHeadsetManager.start();
		headsetManager.addListener(this);
		headsetManager.start();
		return true;
	}

	@Override
	public boolean stop() {
		Logger.debug(TAG, "stop");
		bluetoothHeadsetManager.removeListener(this);
		bluetoothHeadsetManager.stop();
		if(scoStartPending) {
			scoStartPending = false;
			getScoTimeoutTimer().cancel();
		}
		headsetManager.removeListener(this);
		headsetManager.stop();
		return true;
	}

	@Override
	public BluetoothController getBluetoothController() {
		return bluetoothHeadsetManager;
	}

	@Override
	public boolean isRinging() {
		return ringtoneEnabled;
	}

	@Override
	public AudioRoute getAudioRoute() {
		// Built from the three route flags and the wired headset's plug state; AudioRoute.resolve
		// sets the precedence.
		return AudioRoute.resolve(isBluetoothRouteOn(), isSpeakerRouteOn(), isHeadsetRouteActive(), headsetManager.isPlugged());
	}

	@Override
	public  void setBluetoothOn() {
		if(!inGsmCall) {
			Logger.debug(TAG, "setBluetoothOn");
			setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
			audioManager.setBluetoothScoOn(true);

            bluetoothRouteOn = true;
            headsetRouteOn = false;
            speakerRouteOn = false;

			audioRouter.notifyRoutedToBluetooth();
		}
	}

	@Override
	public void setHeadsetOn() {
		if(!inGsmCall) {
			Logger.debug(TAG, "setHeadsetOn");
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}
			if (bluetoothRouteOn) {
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}

            bluetoothRouteOn = false;
            headsetRouteOn = true;
            speakerRouteOn = false;

			audioRouter.notifyRoutedToHeadset();
		}
	}
	
	@Override
	public void setSpeakerPhoneOn() {
		if(!inGsmCall) {
			Logger.debug(TAG, "setSpeakerPhoneOn");
			if (bluetoothRouteOn)
				audioManager.setBluetoothScoOn(false);

            audioManager.setSpeakerphoneOn(true);

            bluetoothRouteOn = false;
            headsetRouteOn = false;
            speakerRouteOn = true;

			audioRouter.notifyRoutedToSpeakerPhone();
		}
	}


	@Override
	public boolean isSpeakerRouteOn() {
		return speakerRouteOn;
	}

	@Override
	public boolean isBluetoothRouteOn() {
		return bluetoothRouteOn;
	}

	@Override
	public  boolean isHeadsetRouteActive() {
		if (headsetRouteOn || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn())) {
			return true;
		}
		return false;
	}

	@Override
	public HeadsetEventDispatcher getAudioRouteNotifier() {
		return audioRouter;
	}

	@Override
	public HeadsetState getHeadsetManager() {
		return headsetManager;
	}

	@Override
	protected void finalize() throws Throwable {
        if(audioFocusGranted) {
            audioManager.abandonAudioFocus(this);
        }
		super.finalize();
	}

	@Override
	public synchronized void startRingtone() {
		ringtoneEnabled = true;
		int ringerMode = audioManager.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
			startVibration();
		}
		
		ringtonePlayer = new MediaPlayer();
		try {
			Context context = MainApplication.Companion.getContext();
			

			String incomin_call = "com.atomcall.atom.CALL_SOUND";

			boolean call_sound_on = PreferenceUtils.getBoolean(incomin_call, true);
			if (call_sound_on) {
				if (context != null) {
					// If the permission is granted later, the callback restarts the same player
					// with the selected ringtone.
					boolean flag = PermissionUtils.checkPermission(context, 1007, true, (permissions, result) -> {
						// Holding the same monitor as startRingtone and stopRingtone keeps this
						// from racing them, and the null check skips a ring already stopped. It
						// always uses ringtoneUri, even during a GSM call.
						synchronized (CallAudioManager.this) {
							if(result && ringtonePlayer != null) {
								try {
									ringtonePlayer.reset();
									ringtonePlayer.setDataSource(context, ringtoneUri);
									ringtonePlayer.setAudioStreamType(headsetConnected ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
									ringtonePlayer.setLooping(true);
									ringtonePlayer.prepare();
									ringtonePlayer.start();
								} catch (IOException | RuntimeException e) {
									Logger.error(TAG,"ERROR MESSAGE = " + e.getMessage());
								}
							}
						}
					});

					// With no GSM call the chosen ringtone plays on STREAM_VOICE_CALL if a headset
					// is connected, else on STREAM_RING. During a GSM call the in-call ringtone
					// plays with no stream type set here.
					if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

						if(flag) {
							ringtonePlayer.setDataSource(context, ringtoneUri);
						}

						if (!headsetConnected) {
							ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
						} else {
							ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						}
					} else {
						if(flag) {
							ringtonePlayer.setDataSource(context, getInCallRingtoneUri());
						}
					}

					// The mode is queued on the executor, so it may apply after playback starts.
					if (!headsetConnected) {
						setAudioMode(AudioManager.MODE_RINGTONE);
					} else {
						setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
					}

					// Without the permission the bundled ringtone is played
					if(!flag) {
						Uri webRingtoneUri = Uri.parse("android.resource://com.zalrebex.zangi/raw/rington");
						ringtonePlayer.setDataSource(context, webRingtoneUri);
					}

					ringtonePlayer.setLooping(true);
					ringtonePlayer.prepare();
					ringtonePlayer.start();

				}
			}
		} catch (Exception e) {
			Logger.error(TAG,e.getMessage());
		}
	}

	@Override
	public synchronized void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
			stopVibration();
		}
		ringtoneEnabled = false;
	}

	/**
	 * After the ringer mode changed: a ring in progress starts again under the new mode. -1
	 * keeps the ringtone chosen; another resource id chooses that one.
	 */
	public synchronized void resetTone(int ringtoneResource) {
		if (ringtoneResource != -1) {
			setRingtone(ringtoneResource);
		}
		if (ringtoneEnabled) {
			stopRingtone();
			startRingtone();
		}
	}

	/**
	 * A ring in silent mode does not vibrate.
	 */
	public synchronized void updateRingerMode() {
		if (ringtoneEnabled && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			stopVibration();
		}
	}

	@Override
	public synchronized void setRingtone(int mainRingtoneResource) {
		String incoming_call = "com.atomcall.atom.CALL_SOUND_TYPE";
		boolean call_sound_type_on = PreferenceUtils.getBoolean(incoming_call, true);
		if (call_sound_type_on && Settings.System.DEFAULT_RINGTONE_URI != null) {
			ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
		} else {
			ringtoneUri = Uri.parse("android.resource://com.zalrebex.zangi/" + mainRingtoneResource);
		}
	}

	@Override
	public synchronized void setEndTone(int disconnectToneRsourceId) {
		if(disconnectToneUri == null) {
		    disconnectToneUri = Uri.parse("android.resource://com.zalrebex.zangi/" + disconnectToneRsourceId);
		}
	}
	
	/**
	 * Each pair holds the sound started last and the one before it; only the one before can be
	 * stopped.
	 */
	private MediaPlayer incomingSound;
	private MediaPlayer previousIncomingSound;
	private MediaPlayer outgoingSound;
	private MediaPlayer previousOutgoingSound;

	/**
	 * Plays a chat sound (a message received) once; the one playing before keeps playing until
	 * stopIncomingSound.
	 */
	public synchronized void playSound(int resId) {
		previousIncomingSound = incomingSound;
		incomingSound = startShortSound(resId);
	}

	public synchronized void stopIncomingSound() {
		releaseShortSound(previousIncomingSound);
		previousIncomingSound = null;
	}

	/**
	 * Plays the sound of a message sent, as playSound does for a received one.
	 */
	public synchronized void playSendSound(int resId) {
		previousOutgoingSound = outgoingSound;
		outgoingSound = startShortSound(resId);
	}

	public synchronized void stopOutgoingSound() {
		releaseShortSound(previousOutgoingSound);
		previousOutgoingSound = null;
	}

	/**
	 * Plays once on STREAM_NOTIFICATION and releases itself on completion. On failure it logs and
	 * returns null, which releaseShortSound accepts.
	 */
	private MediaPlayer startShortSound(int resId) {
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(MainApplication.Companion.getContext(), Uri.parse("android.resource://com.zalrebex.zangi/" + resId));
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.setOnCompletionListener(MediaPlayer::release);
			player.prepare();
			player.start();
			return player;
		} catch (IOException | RuntimeException e) {
			Logger.debug(TAG, "cant play sound " + resId);
			return null;
		}
	}

	private void releaseShortSound(MediaPlayer player) {
		if (player == null) return;
		try {
			player.stop();
		} catch (IllegalStateException ignore) {
			// Already completed and released.
		}
		player.release();
	}

	@Override
	public synchronized void playEndTone() {
		disconnectPlayer = new MediaPlayer();
		try {
		    disconnectPlayer.setDataSource(MainApplication.Companion.getContext(), disconnectToneUri);
            disconnectPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			disconnectPlayer.setOnCompletionListener(MediaPlayer::release);
			disconnectPlayer.prepare();
			disconnectPlayer.start();

			disconnectPlayer = null;
		} catch (IOException e) {
			Logger.debug(TAG, "cant init end call sound");
			disconnectPlayer.release();
			disconnectPlayer = null;
		}
	}
	
	@Override
	public synchronized void startHoldTone() {
		endCallSoundRequested = true;
		if (inGsmCall) {
			return;
		}
		if (ringbackPlayer != null) {
			return;
		} else {
			ringbackPlayer = new MediaPlayer();
			try {
			    ringbackPlayer.setDataSource(MainApplication.Companion.getContext(), ringbackUri);
                ringbackPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				ringbackPlayer.setLooping(true);
				ringbackPlayer.prepare();
				ringbackPlayer.start();

			} catch (IOException e) {
				Logger.debug(TAG, "cant start end call sound");
			}

		}
	}

	@Override
	public synchronized void stopHoldTone() {
		
		if (ringbackPlayer != null) {
			ringbackPlayer.stop();
			ringbackPlayer.release();
			ringbackPlayer = null;
		}
		endCallSoundRequested = false;
	}

	@Override
	public synchronized void setHoldTone(int resourceId) {
		if(ringbackUri == null) {
		    ringbackUri = Uri.parse("android.resource://com.zalrebex.zangi/" + resourceId);
		}
	}

	@Override
	public boolean isInGsmCall() {
		return inGsmCall;
	}

	@Override
	public void setInGsmCall(boolean _inGsmCall) {
		inGsmCall = _inGsmCall;
	}

	@Override
	public boolean isOnCall() {
		return callActive;
	}

	@Override
	public void onRouteOutgoing() {
		Logger.debug(TAG, "routOutgoing");
		startCallAudio();
	}

	@Override
	public Boolean tryBluetoothRoute() {
		if(!inGsmCall) {
			if(bluetoothHeadsetManager.isHeadsetConnected()) {
		    	audioManager.startBluetoothSco();
		    	setBluetoothOn();
		     	return true;
			}
		}
		return false;
	}

	@Override
	public void onRouteIncoming() {
		Logger.debug(TAG, "routIncoming");
		startCallAudio();
	}

	@Override
	public void onRouteTerminated() {
		Logger.debug(TAG,"routTerminated");
		callActive = false;
		audioManager.abandonAudioFocus(this);
		if (scoStartPending) {
			scoStartPending = false;
			getScoTimeoutTimer().cancel();
		}
		if (headsetConnected) {
			synchronized (this) {
	             try {
					wait(1000);
				} catch (Exception e) {
				}
	         }
			tryToStopBluetoothSco();
		}
		setHeadsetOn();
		setAudioMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(focusChange == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGranted = true;
        } else {
            audioFocusGranted = false;
        }
	}

	@Override
	public synchronized void playBusyTone() {
		Logger.debug(TAG,"startBusyTone");
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);
		} catch (RuntimeException e) {
			Logger.warn(TAG, "Exception caught while creating local tone generator: " + e);
		}
        busyToneTimer = new SafeTimer("Suggestion Timer");
        busyToneTimer.schedule(createBusyToneTask(), 4000);
	}

	@Override
	public synchronized void stopBusyTone() {
		Logger.debug(TAG,"stopBusyTone");
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
			callActive = false;
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this executor exists despite
	 * its place in the file. Its one thread applies modes in the order queued.
	 */
	private final ExecutorService audioModeExecutor = Executors.newSingleThreadExecutor();

	public void setAudioMode(int mode) {
		audioModeExecutor.execute(new AudioModeThread(mode));
	}

	public void setInCallMode() {
		setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void resetAudioMode() {
		// The microphone is unmuted at once while the mode change may still be queued.
		setAudioMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
	}

	/**
	 * The device microphone follows the mute of the call.
	 */
	public void onMuteChanged(boolean mute) {
		audioManager.setMicrophoneMute(mute);
	}

	/**
	 * The ringback of an outgoing call is the system's ring tone, played until stopRingback or
	 * until the remote side's own audio arrives.
	 */
	public synchronized void startRingback() {
		// Only one ringback plays, and none during a GSM call. A generator that fails to build
		// leaves the field null, so a later call can try again.
		if (ringbackTone != null || inGsmCall) {
			return;
		}
		try {
			ringbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
			ringbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			Logger.warn(TAG, "Exception caught while creating ringback tone generator: " + e);
		}
	}

	public synchronized void stopRingback() {
		if (ringbackTone != null) {
			ringbackTone.stopTone();
			ringbackTone.release();
			ringbackTone = null;
		}
	}

	public void onAudioReceived() {
		stopRingback();
	}

	/**
	 * A call of this app or a GSM call holds the audio.
	 */
	public boolean isBusy() {
		return callActive || inGsmCall;
	}

	private ToneGenerator keypadTone;

	/**
	 * The dialer's key tone: 0 to 9 are the digits, 10 is * and 11 is #. It plays for 150 ms.
	 */
	public synchronized void playDigitTone(int digit) {
		// TONE_DTMF_0 to TONE_DTMF_9 are consecutive constants, so digit 7 gives TONE_DTMF_7.
		int tone = digit == 10 ? ToneGenerator.TONE_DTMF_S : digit == 11 ? ToneGenerator.TONE_DTMF_P : ToneGenerator.TONE_DTMF_0 + digit;
		try {
			// The generator is created on the first key and reused for every later one.
			if (keypadTone == null) {
				keypadTone = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			}
			keypadTone.startTone(tone, 150);
		} catch (RuntimeException e) {
			Logger.warn(TAG, "keypad tone: " + e);
		}
	}

	/**
	 * A delete on the dialer cuts the key tone that is still playing.
	 */
	public synchronized void onDeletePressed() {
		if (keypadTone != null) {
			keypadTone.stopTone();
		}
	}
}
