/*
 * Runs the in-call video screen. onCreateView takes the current AvSession and attaches the local
 * camera preview and the remote GL renderer to it, then wires the camera, microphone, audio-route
 * and hang-up controls. SafeTimer tasks drive the call clock, a delayed "answering" title,
 * auto-hiding of the controls, keyboard resizing and a delayed renderer reset, and each task posts
 * its view changes through runOnUiThread. In portrait, a swipe, the toolbar home button or a
 * broadcast switches to a split mode: the remote video shrinks to a strip at the top and the chat
 * with the remote number opens below it, with isVideoExpanded and isChatExpanded tracking that
 * mode. Headset, Bluetooth and route callbacks keep the route icons and speakerphone state in step
 * with the sound service.
 */
package com.zalrebex.zangi.screens.phone;

import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.CameraUtils;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.headset.BluetoothStateListener;
import com.zalrebex.zangi.core.media.headset.HeadsetEventListener;
import com.zalrebex.zangi.core.media.headset.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.wrapper.StatisticsObserver;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.PhoneFragmentBaseHolder;
import com.zalrebex.zangi.screens.phone.CallListeners.CallActivityListener;
import com.zalrebex.zangi.screens.phone.CallListeners.CallInfoListener;
import com.zalrebex.zangi.screens.phone.CallListeners.HeadsetListener;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Implements several listener interfaces so the call engine, the statistics feed and the sound
 * service's headset, Bluetooth and route notifiers can call back into this screen. The statistics
 * listener is added in onCreate and removed in onDestroy. The three sound listeners and the
 * show-chat receiver are added in onAttach and removed in onDetach, so those calls must stay
 * paired.
 */
public class VideoCallFragment extends BaseScreenFragment implements HeadsetListener,
		CallInfoListener, StatisticsObserver, BluetoothStateListener, HeadsetPlugListener, HeadsetEventListener, PhoneFragmentBaseHolder {

	private static final String LOG_TAG = VideoCallFragment.class.getCanonicalName();

	/**
	 * True while the split layout (small video strip above the chat) is shown. It decides which
	 * branch toggleControls takes, whether thumbnail dragging is allowed and how video-state
	 * events relayout the preview. Because it is static, it is reset in both onDestroy and
	 * onDetach so a later screen does not start out split.
	 */
	public static boolean isVideoExpanded = false;
	/**
	 * Set true when the view is built and when the chat is toggled from the toolbar, and false in
	 * onDetach.
	 */
	public static boolean isScreenVisible = false;

	private RelativeLayout speakerOptions;
	private ImageView microphoneButton;
	private TextView timerText;
	private ImageView chooseCameraButton;
	private LinearLayout endCallButton;
	private ImageView speakerOpt;
	private MyProxyVideoProducerPreview localVideoPreview;
	private RelativeLayout localVideoLayout;
	private NativeGL20RendererYUV remoteVideoRenderer;
	private ImageView selectedImage;
	private RelativeLayout bluetoothLayout;
	private RelativeLayout headsetLayout;
	private RelativeLayout speakerLayout;
	private TextView bcCountText;
	private TextView p2pCountText;
	private TextView videoP2pCountText;
	private FrameLayout remoteFrameLayout;
	private ImageView turnOnCameraImage;

	/**
	 * Taken from AvSession.getCurrentSession() in onCreateView. When it is null, onCreateView and
	 * onResume finish the activity, and most handlers either check it or are only reachable after
	 * that check.
	 */
	private AvSession callSession;
	/**
	 * Milliseconds since the session's start time, recomputed on every clock tick and used only to
	 * format the toolbar title.
	 */
	private long callDuration;
	/**
	 * Set only by startConversation to the normalized number. While it is null, toggleChatSize
	 * shows an invalid-number toast instead of opening the chat.
	 */
	private String remoteNumber;

	/**
	 * Fires the one-shot answering task 1.5 s after the view is built when the session did not
	 * request video.
	 */
	private SafeTimer audioWaitingTimer;
	/**
	 * Auto-hides the controls 12 s after toggleControls shows them. Its tasks cancel it and set it
	 * to null, so a null value means no hide is pending.
	 */
	private SafeTimer hideOptionsTimer;
	/**
	 * One-shot one-second delay after the remote side reports video off, before the renderer is
	 * reset.
	 */
	private SafeTimer videoOffTimer;
	/**
	 * Ticks once per second while the call clock runs; callTimerTask tells whether it is active.
	 */
	private SafeTimer callTimer;
	/**
	 * Set in onCreateView and cleared in onDestroy. Being a weak reference, it does not keep a
	 * destroyed fragment alive.
	 */
	public static WeakReference<VideoCallFragment> instance;

	private LinearLayout layoutOptions;
	private LinearLayout layoutOptionsNested;
	private ImageView maximizeView;
	/**
	 * Pixel sizes read from the settings store in onCreateView. The split-mode geometry
	 * (half-width strips, chatMaxHeight, thumbnail size) is derived from these values, not from
	 * the live display.
	 */
	private int screenHeight;
	private int screenWidth;
	private RelativeLayout slidingLayout;
	private RelativeLayout dragView;
	private AbsoluteLayout remoteAbsLayout;
	private ImageView toggleCameraImage;
	private FrameLayout poorConnectionLayout;
	private LinearLayout lowDataInfoLayout;
	private Toolbar toolbar;

	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, which can be after route callbacks
	 * have already fired. That is why setAudioIcon, setCameraIcon and startStopVideo check them
	 * for null.
	 */
	private MenuItem speakerMenuItem;
	private MenuItem switchCameraMenuItem;
	private ImageView bluetoothIcon;
	private ImageView headsetIcon;
	/**
	 * Created when the keyboard hides with a leftover layout delta, so the chat height is restored
	 * 200 ms later. It is cancelled when the chat collapses and in onDetach.
	 */
	private SafeTimer keyboardTimer;
	private ImageView videoUnderline;
	private View videoDivider;
	private TextView lowDataText;

	/**
	 * Turning video off stops capture and sets the camera icon to unselected. If no remote video
	 * is rendering either, it also marks video inactive in CallLauncher, turns the speakerphone
	 * off and calls the activity's processInCall(true). Turning video on restarts capture,
	 * reattaches the drag listener to the preview container and unpauses sending.
	 */
	private void toggleVideo() {
		if (callSession.isVideoEnabled()) {
			startStopVideo(false);
			hideSpeakerOptions();
			chooseCameraButton.setImageResource(R.drawable.video_unselect);
			// Only when neither side has video does the call fall back to audio handling; while
			// the remote stream still renders, the screen stays as it is.
			if (!callSession.isVideoRendering()) {
				CallLauncher.setVideoActive(false);
				if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) callSession.setSpeakerphone(false);
				if (getActivity() != null) ((CallActivityListener) getActivity()).processInCall(true);
			}
		} else {
			startStopVideo(true);
			localVideoLayout.setOnTouchListener(touchListener);
			setVideoSending(true);
			chooseCameraButton.setImageResource(R.drawable.video_select);
		}
	}

	private void layoutPreviewBottom() {
		int width = ScreenUtils.dpToPx(32);
		int height = ScreenUtils.dpToPx(32);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(width, height);
		viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		viewParams.setMargins(0, 0, 0, 10);
	}

	private void layoutPreviewTopLeft() {
		int width = ScreenUtils.dpToPx(32);
		int height = ScreenUtils.dpToPx(32);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(width, height);
		viewParams.setMargins(20, 20, 0, 0);
	}

	/**
	 * Re-lays out the preview whenever the event bus posts CAMERA_ROTATED, then tells the preview
	 * its surface size changed; the null texture and zero sizes only trigger that callback. The
	 * lambda returns Unit.INSTANCE because the observer is a Kotlin function type. onDestroy
	 * removes every observer this fragment added.
	 */
	private void registerCameraRotation() {
		NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CAMERA_ROTATED, (object) -> {
			updatePreviewLayout();
			localVideoPreview.onSurfaceTextureSizeChanged(null, 0, 0);
			return Unit.INSTANCE;
		});
	}

	/**
	 * Pending answering-title task. It is cancelled by the AUDIO event (which then starts the
	 * clock), by NO_AUDIO, TERMINATED and CLOSE_ANSWERING_INCOMING, and by the end-call button.
	 */
	private TimerTask audioWaitingTask = null;
	/**
	 * Starts true, so the first clock tick of a connected, unheld call runs enableAudioWhileCall
	 * once. After that, the flag makes the disable and enable calls happen only on a change of
	 * state.
	 */
	private boolean isAudioDisabled = true;

	/**
	 * Called from the clock when the local side is on hold during a GSM call. It disables the
	 * speaker menu item, camera button and microphone button and dims the camera and mic
	 * backgrounds to alpha 125 of 255.
	 */
	private void disableAudioWhileCall() {
		speakerMenuItem.setEnabled(false);
		chooseCameraButton.setEnabled(false);
		microphoneButton.setEnabled(false);

		chooseCameraButton.getBackground().setAlpha(125);
		microphoneButton.getBackground().setAlpha(125);
		isAudioDisabled = true;
		Logger.debug(LOG_TAG, "disableAudioWhileCall from video call");
	}

	/**
	 * Returns early until the menu and buttons exist. isAudioDisabled then stays true, so the next
	 * clock tick tries again. On success it restores the dimmed icons to alpha 250.
	 */
	private void enableAudioWhileCall() {
		if (speakerMenuItem == null || chooseCameraButton == null || microphoneButton == null) return;
		speakerMenuItem.setEnabled(true);
		chooseCameraButton.setEnabled(true);
		microphoneButton.setEnabled(true);

		microphoneButton.getBackground().setAlpha(250);
		headsetIcon.getBackground().setAlpha(250);
		bluetoothIcon.getBackground().setAlpha(250);
		speakerOpt.getBackground().setAlpha(250);
		Logger.debug(LOG_TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
		isAudioDisabled = false;
	}

	/**
	 * Non-null exactly while the call clock is scheduled. startCallTimer refuses to start a second
	 * clock while it is set, and every stop path sets it back to null.
	 */
	private TimerTask callTimerTask = null;

	/**
	 * One-shot task run on the timer thread. If the session still has not requested video when it
	 * fires, the toolbar title changes to "answering" on the UI thread; otherwise it does nothing.
	 */
	private TimerTask createAnsweringTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if ((!callSession.isVideoRequested()) && getActivity() != null) {
					getActivity().runOnUiThread(() -> toolbar.setTitle(R.string.answering));
				}
			}
		};
	}

	/**
	 * Returns {width, height} of the whole physical display, including system bars. From API 17 it
	 * uses getRealMetrics. On API 14–16 it calls the getRawWidth and getRawHeight methods by
	 * reflection and falls back to the app area on any exception. Older releases get the app area
	 * directly.
	 */
	private int[] getRealDisplaySize() {
		int x, y;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int[] info = new int[2];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// new pleasant way to get real metrics
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			info[0] = realMetrics.widthPixels;
			info[1] = realMetrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// reflection for this weird in-between time
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				x = (Integer) mGetRawW.invoke(display);
				y = (Integer) mGetRawH.invoke(display);
				info[0] = x;
				info[1] = y;
			} catch (Exception e) {
				x = display.getWidth();
				y = display.getHeight();
				info[0] = x;
				info[1] = y;
				Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		} else {
			x = display.getWidth();
			y = display.getHeight();
			info[0] = x;
			info[1] = y;
		}
		return info;
	}

	/**
	 * Returns {width, height} of the area available to the app, which excludes decor such as a
	 * navigation bar. Comparing it with getRealDisplaySize shows how much the bars take.
	 */
	private int[] getDisplaySize() {
		int x, y;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int[] info = new int[2];
		Point size = new Point();
		display.getSize(size);
		x = size.x;
		y = size.y;
		info[0] = x;
		info[1] = y;

		return info;
	}

	/**
	 * Hide task for the split-mode controls: it hides the route popup, the clock text, and the
	 * camera and maximize icons. It then cancels and clears hideOptionsTimer so a later
	 * toggleControls sees no pending hide.
	 */
	private TimerTask createHideOptionsTask() {
		return new TimerTask() {
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(() -> {
					hideSpeakerOptions();
					timerText.setVisibility(View.GONE);
					turnOnCameraImage.setVisibility(View.GONE);
					maximizeView.setVisibility(View.GONE);
					if (hideOptionsTimer != null) {
						hideOptionsTimer.cancel();
						hideOptionsTimer = null;
					}
				});
			}
		};
	}

	/**
	 * Root layout that reports soft-keyboard show and hide and exposes how far the layout shrank
	 * as delta.
	 */
	private SoftKeyboardHandledLinearLayout rootView;
	/**
	 * Height of the chat panel in split mode, set in onCreateView. The remote video strip above it
	 * is screenWidth/2 tall.
	 */
	int chatMaxHeight = 0;
	boolean isChatExpanded = false;

	/**
	 * Deferred keyboard-hidden handling: once the layout has settled, the chat panel returns to
	 * chatMaxHeight, and the task clears keyboardTimer.
	 */
	private TimerTask createKeyboardTask() {
		return new TimerTask() {
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(() -> {
					setPreviewHeight(chatMaxHeight);
					if (keyboardTimer != null) {
						keyboardTimer.cancel();
						keyboardTimer = null;
					}
				});
			}
		};
	}

	/**
	 * Hide task for full-screen mode. It hides the clock, toolbar, bottom controls and route
	 * popup, plays a 200 ms slide of 100 px downward on the controls, and clears hideOptionsTimer.
	 */
	private TimerTask createHideOptionsAnimTask() {
		return new TimerTask() {
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(() -> {
					hideSpeakerOptions();
					timerText.setVisibility(View.GONE);
					layoutOptionsNested.setVisibility(View.GONE);
					toolbar.setVisibility(View.GONE);
					speakerOptions.setVisibility(View.GONE);
					Animation a = new TranslateAnimation(0, 0, 0, 100);
					a.setDuration(200);
					layoutOptionsNested.startAnimation(a);
					if (hideOptionsTimer != null) {
						hideOptionsTimer.cancel();
						hideOptionsTimer = null;
					}
				});
			}
		};
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the popup keeps its space, and leaves it alone when it
	 * is already hidden.
	 */
	private void hideSpeakerOptions() {
		if (speakerOptions.getVisibility() == View.VISIBLE) speakerOptions.setVisibility(View.INVISIBLE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void updatePreviewLayout() {
		Activity activity = getActivity();
		if (activity == null || callSession == null) return;
		if (!callSession.isVideoEnabled()) return;
		int[] displaySize = getRealDisplaySize();
		int[] appDisplaySize = getDisplaySize();
		int displayRealWidth = displaySize[0];
		int displayRealHeight = displaySize[1];

		int displayWidth = appDisplaySize[0];
		int displayHeight = appDisplaySize[1];

		Logger.debug("VIDEO CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth +
				"displayRealHeight ======= " + displayRealHeight);

		boolean isPortraitMode = (displayRealWidth < displayRealHeight);
		getResources().getDisplayMetrics();
		int previewWidth = callSession.getVideoHeight();
		int previewHeight = callSession.getVideoWidth();

		Logger.debug("VIDEO CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth +
				"previewHeight ======= " + previewHeight);

		// Both branches give the long side over the short side, so aspectRatio is at least 1. For
		// a 640×480 frame it is 640/480 ≈ 1.333 in either orientation.
		double aspectRatio;
		if (isPortraitMode) {
			aspectRatio = previewHeight > previewWidth ? (previewHeight * 1.) / previewWidth : (previewWidth * 1.) / previewHeight;
		} else {
			aspectRatio = previewWidth > previewHeight ? (previewWidth * 1.) / previewHeight : (previewHeight * 1.) / previewWidth;
		}

		// While remote video renders, the local preview becomes a thumbnail a quarter of the
		// screen width wide. With screenWidth 1080 it is 270 wide and h = 270 × 1.333 = 360.
		// Portrait keeps 270×360; landscape swaps the sides to 360×270 so the thumbnail is wider
		// than tall.
		if (callSession.isVideoRendering()) {
			int viewWidthSmall = screenWidth / 4;
			int h = (int) (viewWidthSmall * aspectRatio);

			int vWidth = viewWidthSmall;
			int viewHeight = h;
			if (isPortraitMode) {
				if (viewWidthSmall > h) {
					vWidth = viewHeight;
					viewHeight = viewWidthSmall;
				}
			} else {
				if (viewWidthSmall < h) {
					vWidth = viewHeight;
					viewHeight = viewWidthSmall;
				}
			}
			applyPreviewTransform(vWidth, viewHeight, previewHeight, previewWidth);
			layoutPreviewBottom();
		} else {
			// Without remote video, the local preview fills the app window. In portrait the frame
			// sides are swapped back so the transform receives them in screen orientation.
			if (isPortraitMode) {
				int tmp = previewHeight;
				previewHeight = previewWidth;
				previewWidth = tmp;
			}

			Logger.debug("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth +
					"displayHeight ==== " + displayHeight +
					"previewWidth ==== " + previewWidth +
					"previewHeight ==== " + previewHeight);

			applyPreviewTransform(displayWidth, displayHeight, previewWidth, previewHeight);
			layoutPreviewTopLeft();
		}
	}

	/**
	 * Toolbar home action: closes the route popup and flips the chat between expanded and
	 * collapsed.
	 */
	private void onSendMessageClick() {
		if (speakerOptions.getVisibility() == View.VISIBLE) speakerOptions.setVisibility(View.INVISIBLE);
		Logger.debug(LOG_TAG, "sendMessageClickListener");
		toggleChatSize(!isChatExpanded);
		isScreenVisible = true;
	}

	/**
	 * checkPermissions returns true when the permissions are already held, and the video is then
	 * toggled at once. Otherwise the callback toggles it only after the user grants them (request
	 * code 1009).
	 */
	private OnClickListener chooseCameraClickListener = view -> {
		if (PermissionUtils.checkPermissions(getActivity(), 1009, true, (permissions, granted) -> {
			if (granted) toggleVideo();
		})) {
			toggleVideo();
		}
	};

	/**
	 * Each route handler follows the same pattern: switch the sound service's route, update the
	 * menu and popup icons, set the session's speakerphone to match, close the popup and hide the
	 * row of the route just chosen while showing the other two.
	 */
	private OnClickListener bluetoothClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			NotificationHelper.getInstance().getSoundService().tryBluetoothRoute();
			setAudioIcon(R.drawable.bluetooth);
			callSession.setSpeakerphone(false);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
		}
	};

	private OnClickListener headsetClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			NotificationHelper.getInstance().getSoundService().setHeadsetOn();
			setAudioIcon(R.drawable.headset);
			callSession.setSpeakerphone(false);
			bluetoothLayout.setVisibility(View.VISIBLE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.GONE);
			speakerLayout.setVisibility(View.VISIBLE);
		}
	};

	private OnClickListener speakerClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			NotificationHelper.getInstance().getSoundService().setSpeakerPhoneOn();
			setAudioIcon(R.drawable.speaker);
			callSession.setSpeakerphone(true);
			bluetoothLayout.setVisibility(View.VISIBLE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
		}
	};

	private OnClickListener micClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (speakerOptions.getVisibility() == View.VISIBLE) speakerOptions.setVisibility(View.INVISIBLE);
			toggleMicrophone(microphoneButton);
		}
	};

	/**
	 * Handles showChatInVideoCallAction broadcasts, which are ignored in landscape. If the
	 * intent's chat is already open, split mode marks it read, cancels its single grouped
	 * notification and refreshes the audio router; otherwise the chat expands when "show" is set.
	 * If a different chat is named and "show" is set, that chat opens from the intent into the
	 * conversation container and the panel expands.
	 */
	private BroadcastReceiver showChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			boolean showExpanded = intent.getBooleanExtra("show", false);
			if (dp.getHeight() < dp.getWidth()) return;
			Logger.debug("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + showExpanded);
			if (ChatNavigator.Navigator.isOpenedChat(intent.getStringExtra("com.atomcall.atom.c_jid"))) {
				if (isVideoExpanded) {
					BaseScreenFragment.getContactRepository().markChatAsRead(ChatNavigator.Navigator.getOpenedChatJid());
					getAppComponent().cancelGroupSummaryIfSingle(ChatNavigator.Navigator.getOpenedChatJid());
					if (getActivity() != null) AudioRouter.INSTANCE.refresh();
				} else {
					if (showExpanded) toggleChatSize(true);
				}
			} else if (showExpanded) {
				ChatNavigator.Navigator.setOpenedFromVideoCall(true);
				ChatNavigator.Navigator.openChat(intent, getActivity(), R.id.conversation_list_layout);
				if (!isVideoExpanded) {
					if (showExpanded) toggleChatSize(true);
				}
			}
		}
	};

	/**
	 * The button is disabled while teardown runs. Both timers are stopped before hangUpCall so no
	 * later tick rewrites the title or restarts the clock; the button is enabled again afterwards.
	 */
	private OnClickListener endCallClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			endCallButton.setEnabled(false);

			if (callTimerTask != null) {
				callTimer.cancel();
				callTimer.purge();
				callTimerTask.cancel();
				callTimerTask = null;
			}
			if (audioWaitingTask != null) {
				audioWaitingTask.cancel();
				audioWaitingTask = null;

				audioWaitingTimer.cancel();
				audioWaitingTimer.purge();
			}
			hangUpCall();
			endCallButton.setEnabled(true);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getAppComponent().getSoundService().getBluetoothController().addListener(this);
		getAppComponent().getSoundService().getHeadsetManager().addListener(this);
		getAppComponent().getSoundService().getAudioRouteNotifier().addListener(this);
		isBluetoothConnected = getAppComponent().getSoundService().getBluetoothController().isAudioConnected();
		isHeadsetConnected = getAppComponent().getSoundService().getHeadsetManager().isPlugged();
		getActivity().registerReceiver(showChatReceiver, new IntentFilter(AppConstants.showChatInVideoCallAction));
		Logger.debug(LOG_TAG, "!!!!!onAttach");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (callSession != null) {
			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getRotation();
			if (display.getHeight() > display.getWidth()) {
				videoUnderline.setVisibility(View.VISIBLE);
			} else {
				videoUnderline.setVisibility(View.GONE);
			}
			
			switch (rotation) {
			case Surface.ROTATION_90:
				callSession.getCameraOrientation(true);
				updatePreviewLayout();
				break;
			case Surface.ROTATION_180:
				callSession.getCameraOrientation(true);
				updatePreviewLayout();
				break;
			case Surface.ROTATION_270:
				callSession.getCameraOrientation(true);
				updatePreviewLayout();
				break;
			case Surface.ROTATION_0:
			default:
				callSession.getCameraOrientation(true);
				updatePreviewLayout();
				break;
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZangiWrapper.addStatisticListener(this);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.video_call_menu, menu);
		switchCameraMenuItem = menu.findItem(R.id.switch_camera_button);
		speakerMenuItem = menu.findItem(R.id.speaker_button);

		setAudioIcon(audioIconRes);
		setCameraIcon(cameraIconRes);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * usesLowBandwidth is final, so it is fixed for the whole call: the Wi-Fi low-bandwidth
	 * setting applies only to connection type 1, and the cellular setting to types 0 and 9.
	 */
	public VideoCallFragment() {
		super();
		onRegistrationChanged(LOG_TAG);
		setCurrentScreen(ScreenName.VIDEO_CALL);

		boolean turnOnLowBandwidthModeWiWi = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeWiWiUri, false);
		boolean turnOnLowBandwidthModeCellular = BaseScreenFragment.getContactRepository().getBoolean(AppConstants.turnOnLowBandwidthModeCellularUri, false);
		int connectionType = ZangiEngine.getInstance().getNetworkService().getConnectionType();

		usesLowBandwidth = (turnOnLowBandwidthModeWiWi && connectionType == 1) ||
				(turnOnLowBandwidthModeCellular && connectionType == 0) ||
				(turnOnLowBandwidthModeCellular && connectionType == 9);
		Logger.info(LOG_TAG, "usageIsBundWidth:   " + usesLowBandwidth);
	}

	/**
	 * Last resources passed to setAudioIcon and setCameraIcon, replayed when the menu is created.
	 */
	int audioIconRes;
	int cameraIconRes;

	@Override
	public View onCreateView(LayoutInflater lInflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(LOG_TAG, "!!!!!onCreateView");

		instance = new WeakReference<>(this);
		// Keeps the display on during the call, through both the window flag and the root view.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootView = (SoftKeyboardHandledLinearLayout) lInflater.inflate(R.layout.view_call_incall_video, container, false);
		
		Bundle data = new Bundle();
		data.putBoolean("ankap", true);

		// set toolbar
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
		((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);

		if (!rootView.getKeepScreenOn()) rootView.setKeepScreenOn(true);

		callSession = AvSession.getCurrentSession();
		screenHeight = BaseScreenFragment.getSettingsStore().getScreenHeight();
		screenWidth = BaseScreenFragment.getSettingsStore().getScreenWidth();
		// Chat height is the screen minus the video strip (half the screen width) and the bars.
		// With 1920×1080, no counted navigation bar and a 72 px status bar: 1920 − 540 − 0 − 72 =
		// 1308.
		int viewHeight = screenHeight - screenWidth / 2 - getNavigationBarHeight(MainApplication.Companion.getMainContext(), Configuration.ORIENTATION_PORTRAIT)	- getStatusBarHeight();
		chatMaxHeight = viewHeight;

		// delta is how far the keyboard shrank the layout. A delta between 100 and 200 is reset to
		// 0 and not treated as a keyboard. The chat height becomes the smaller of its current
		// height and chatMaxHeight, minus delta: with 1308 and a delta of 700 the panel becomes
		// 608.
		rootView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.OnSoftKeyboardVisibilityChangeListener() {
			int savedDelta = 0;
			@Override
			public void onKeyboardShown() {
				if (rootView.delta > 100 && rootView.delta < 200) rootView.delta = 0;
				if (rootView.delta > 300) rootView.delta -= savedDelta;
				setPreviewHeight(Math.min(dragView.getHeight(), chatMaxHeight) - rootView.delta);
			}

			// If the layout is still shrunk when the keyboard hides, the restore waits 200 ms in
			// keyboardTimer; otherwise the panel returns to chatMaxHeight at once.
			@Override
			public void onKeyboardHidden() {
				savedDelta = 0;
				if (rootView.delta > 0) {
					keyboardTimer = new SafeTimer("keyboard_timer");
					keyboardTimer.schedule(createKeyboardTask(), 200);
				} else {
					setPreviewHeight(chatMaxHeight);
				}
			}
		});
		
		dragView = (RelativeLayout) rootView.findViewById(R.id.dragView);
		frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);
		remoteAbsLayout = (AbsoluteLayout) rootView.findViewById(R.id.remote_abs_layout);
		slidingLayout = (RelativeLayout) rootView.findViewById(R.id.sliding_layout);
		localVideoLayout = (RelativeLayout) rootView.findViewById(R.id.local_video_relative_layout);
		poorConnectionLayout = (FrameLayout) rootView.findViewById(R.id.poor_connection_layout);
		toggleCameraImage = (ImageView) rootView.findViewById(R.id.toggle_camera_image_view);
		videoDivider = rootView.findViewById(R.id.video_vertical_divider_line);
		turnOnCameraImage = (ImageView) rootView.findViewById(R.id.turn_on_camera_in_swipe);
		maximizeView = (ImageView) rootView.findViewById(R.id.maximize_view);
		videoUnderline = (ImageView) rootView.findViewById(R.id.video_call_underline);
		// Resets the thumbnail drag offset, so the first drag starts from the top-left corner.
		lastX = 0;
		lastY = 0;
		layoutOptions = (LinearLayout) rootView.findViewById(R.id.layout_options);

		lowDataText = (TextView) rootView.findViewById(R.id.low_data_tv);
		final TextView lowDataBubble = (TextView) rootView.findViewById(R.id.low_data_bubble);
		// Tapping the low-data label shows or hides its explanatory bubble.
		lowDataText.setOnClickListener(view -> {
			if (lowDataBubble.getVisibility() == View.VISIBLE) lowDataBubble.setVisibility(View.GONE);
			else lowDataBubble.setVisibility(View.VISIBLE);
		});

		layoutOptionsNested = (LinearLayout) rootView.findViewById(R.id.layout_options_nested);
		lowDataInfoLayout = (LinearLayout) rootView.findViewById(R.id.layout_low_data_info);
		// The low-data notice is shown only in full-screen mode; toggleChatSize hides it while the
		// chat is expanded.
		if (usesLowBandwidth) lowDataInfoLayout.setVisibility(View.VISIBLE);
		frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);

		timerText = (TextView) rootView.findViewById(R.id.timer_text_view);
		chooseCameraButton = (ImageView) rootView.findViewById(R.id.choose_camera_button);
		speakerOptions = (RelativeLayout) rootView.findViewById(R.id.speaker_options);
		speakerOpt = (ImageView) rootView.findViewById(R.id.speaker_opt);
		endCallButton = (LinearLayout) rootView.findViewById(R.id.end_call_button);
		microphoneButton = (ImageView) rootView.findViewById(R.id.microphone_button);
		localVideoPreview = (MyProxyVideoProducerPreview) rootView.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		remoteVideoRenderer = (NativeGL20RendererYUV) rootView.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
		remoteFrameLayout = (FrameLayout) rootView.findViewById(R.id.remote_frame_layout);
		bluetoothLayout = (RelativeLayout) rootView.findViewById(R.id.bluetooth_layout);
		headsetLayout = (RelativeLayout) rootView.findViewById(R.id.headset_layout);
		headsetIcon = (ImageView) rootView.findViewById(R.id.headset_opt);
		bluetoothIcon = (ImageView) rootView.findViewById(R.id.bluetooth_tm);
		speakerLayout = (RelativeLayout) rootView.findViewById(R.id.speaker_layout);
		selectedImage = (ImageView) rootView.findViewById(R.id.selected_img);

		RelativeLayout videoSettingsLayout = (RelativeLayout) rootView.findViewById(R.id.video_settings_layout);
		bcCountText = (TextView) rootView.findViewById(R.id.bc_count);
		p2pCountText = (TextView) rootView.findViewById(R.id.p2p_count);
		videoP2pCountText = (TextView) rootView.findViewById(R.id.video_p2p_count);
		p2pCountText.setVisibility(View.GONE);
		videoP2pCountText.setVisibility(View.GONE);

		TextView rxTextView = (TextView) rootView.findViewById(R.id.rx_text_view);
		TextView txTextView = (TextView) rootView.findViewById(R.id.tx_text_view);
		TextView avTextView = (TextView) rootView.findViewById(R.id.av_text_view);

		chooseCameraButton.setOnClickListener(chooseCameraClickListener);
		endCallButton.setOnClickListener(endCallClickListener);
		microphoneButton.setOnClickListener(micClickListener);
		bluetoothLayout.setOnClickListener(bluetoothClickListener);
		headsetLayout.setOnClickListener(headsetClickListener);
		speakerLayout.setOnClickListener(speakerClickListener);
		localVideoLayout.setOnTouchListener(touchListener);
		videoSettingsLayout.setVisibility(View.GONE);

		// Whether the caller asked to start with local video comes from the activity arguments;
		// without the flag the camera icon starts unselected.
		Bundle bundle = getActivityArgs();
		boolean turnOnLocalVideo = bundle.getBoolean(AppConstants.turnOnLocalVideoAction, false);

		if (turnOnLocalVideo) {
			startStopVideo(true);
			chooseCameraButton.setImageResource(R.drawable.video_select);
		} else {
			chooseCameraButton.setImageResource(R.drawable.video_unselect);
		}

		// Any touch on the remote video toggles the controls for the current mode. Returning false
		// leaves the event unconsumed, so this view gets no further events of that gesture.
		remoteVideoRenderer.setOnTouchListener((v, event) -> {
			Logger.debug("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
			toggleControls(isVideoExpanded);
			return false;
		});

		rootView.setKeepScreenOn(true);

		isScreenVisible = true;

		// Touches on the frame layout are consumed and fed to the swipe detector, which opens or
		// closes the chat.
		frameLayout.setOnTouchListener((v, event) -> {
			handleTouchEvent(event);
			return true;
		});
		turnOnCameraImage.setOnClickListener(cameraSwitchClickListener);
		maximizeView.setOnClickListener(maximizeClickListener);

		// Shows the last stored BC_COUNT (6 when none is stored); updateBCStatistic writes new
		// values and hides this label.
		bcCountText.setText(String.format("bc: %d", BaseScreenFragment.getSettingsStore().getInt("BC_COUNT", 6)));

		setupVideoRenderer(true);
		// One-shot callback run when the preview surface becomes available. In split mode it
		// places the preview in the half-width slot, otherwise it does the normal layout, then it
		// clears itself so it runs only once.
		localVideoPreview.prevAvail = () -> {
			if (localVideoPreview == null) return;

			if (isVideoExpanded) {
				positionPreview(screenWidth / 2, screenWidth / 2);
			} else {
				updatePreviewLayout();
			}

			localVideoPreview.prevAvail = null;
		};

		// The proximity sensor stays on in full-screen mode; toggleFullScreenChat turns it off
		// while the chat is shown.
		NotificationHelper.getInstance().getProximitySensor().setEnabled(true);
		setCameraIcon(R.drawable.switch_camera); 

		// A call that did not request video waits 1.5 s before showing "answering", and the AUDIO
		// event later starts the clock. A video call starts the clock at once, which does nothing
		// until the session is connected.
		if (callSession != null) {
			if (!callSession.isVideoRequested()) {
				audioWaitingTimer = new SafeTimer("Audio Waiting Timer");
				audioWaitingTask = createAnsweringTask();
				audioWaitingTimer.schedule(audioWaitingTask, 1500);
			} else {
				startCallTimer();
			}

			if (callSession != null && callSession.isAudioPaused()) {
				callSession.setAudioPaused(true);
				microphoneButton.setImageResource(R.drawable.mic_select);
			}

			// A muted session keeps audio paused and shows the selected mic icon; otherwise audio
			// is unpaused and the normal mic icon is shown.
			if (callSession != null && callSession.isAudioMuted()) {
				callSession.setAudioPaused(true);
				microphoneButton.setImageResource(R.drawable.mic_select);
			} else if (callSession != null) {
				callSession.setAudioPaused(false);
				microphoneButton.setImageResource(R.drawable.mic_video);
			} else {
				getActivity().finish();
			}
			// Resolves and stores the remote number that the chat actions need.
			ZangiContact contact = BaseScreenFragment.getContactImporter().findContact(callSession.getRemoteNumber());
			startConversation(callSession.getRemoteNumber(), contact);
		} else {
			getActivity().finish();
		}

		registerCameraRotation();

		return rootView;
	}

	/**
	 * Builds the preview's texture transform. For rotation 1 or 3 the view rectangle is mapped
	 * onto a centred buffer rectangle with the frame sides swapped, scaled up to cover the view,
	 * then rotated by 90 × (rotation − 2): −90° for 1 and +90° for 3. Rotation 2 turns the image
	 * 180°. For a 1920×1080 view and a 640×480 frame the scale is max(1080/480, 1920/640) = 3.
	 * Finally the preview and its container are resized to the view.
	 */
	private void applyPreviewTransform(int viewWidth, int viewHeight, float previewWidth, float previewHeight) {
		int visibleRotation = CameraUtils.getVisibleRotation();

		Matrix matrix = new Matrix();

		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		RectF bufferRect = new RectF(0, 0, previewHeight, previewWidth);
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		if (1 == visibleRotation || 3 == visibleRotation) {
			// Rotate buffer pic to fit view
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			float scale = Math.max((float) viewHeight / previewHeight, (float) viewWidth / previewWidth);
			matrix.postScale(scale, scale, centerX, centerY);
			matrix.postRotate(90 * (visibleRotation - 2), centerX, centerY);
		} else if (2 == visibleRotation) {
			matrix.postRotate(180, centerX, centerY);
		}

		float sx = 1;
		float sy = 1;

		matrix.postScale(sx, sy, centerX, centerY);

		localVideoPreview.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));
		localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
		localVideoPreview.setTransform(matrix);
		localVideoPreview.invalidate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (callSession != null) {
			callSession.stopVideo();
			if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) callSession.setSpeakerphone(false);
		}
		isVideoExpanded = false;
		instance = null;
		hideKeyboardForView(rootView);
		Logger.debug(LOG_TAG, "!!!!!onDestroy");
		ZangiWrapper.removeStatisticListener(this);
		NotificationCenter.EventBus.removeObserver(this);
	}

	@Override
	public void onDetach() {
		hideKeyboardForView(rootView);

		Logger.debug(LOG_TAG, "!!!!!onDetach");

		CallingFragmentActivity.chatScreenButtonsState = false;

		if (callTimer != null) callTimer.cancel();

		if (keyboardTimer != null) {
			keyboardTimer.cancel();
			keyboardTimer = null;
		}

		isScreenVisible = false;

		if (callSession != null) {
			callSession.stopVideo();
			if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) callSession.setSpeakerphone(false);
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getAppComponent().getSoundService().getBluetoothController().removeListener(this);
		getAppComponent().getSoundService().getHeadsetManager().removeListener(this);
		getAppComponent().getSoundService().getAudioRouteNotifier().removeListener(this);

		getActivity().unregisterReceiver(showChatReceiver);

		hideKeyboardForView(rootView);

		CallLauncher.setVideoActive(false);
		isVideoExpanded = false;

		NotificationHelper.getInstance().getProximitySensor().setEnabled(true);
		// The chat fragment reference is cleared only when that fragment lives in this activity. A
		// failed remove is logged and does not stop the detach.
		if (ChatNavigator.Navigator.getChatFragmentReference() != null && ChatNavigator.Navigator.getChatFragmentReference().get() != null) {
			if (getActivity() == ChatNavigator.Navigator.getChatFragmentReference().get().getActivity()) {
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(ChatNavigator.Navigator.getChatFragmentReference().get()).commit();
				} catch (Exception e) {
					Logger.error(LOG_TAG, "error -> " + e);
				}
				ChatNavigator.Navigator.setChatFragmentReference(null);
			}
		}
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onSendMessageClick();
				break;
			}
			case R.id.speaker_button: {
				toggleSpeakerOptions();
				break;
			}
			case R.id.switch_camera_button: {
				toggleCamera();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (callSession != null) {
			callSession.stopVideo();
		}

		if (hideOptionsTimer != null) {
			hideOptionsTimer.cancel();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (callSession != null && callSession.isVideoEnabled()) {
			switchCameraMenuItem.setVisible(true);
		} else {
			switchCameraMenuItem.setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(LOG_TAG, "!!!!!onResume");


		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		getActivityArgs().putInt(AppConstants.callScreenAction, 3);
		updateAudioRoute();
		
		// The shared image cache is made again if it was released while the screen was away.
		BaseImageLoader.getInstance();

		if (callSession != null) {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
				if (Surface.ROTATION_270 == rotation) callSession.getCameraOrientation(true);
				if (Surface.ROTATION_0 == rotation) callSession.getCameraOrientation(true);
				if (Surface.ROTATION_90 == rotation) callSession.getCameraOrientation(true);
			}
		} else {
			getActivity().finish();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.debug(LOG_TAG, "!!!!!onViewCreated");
		Logger.debug("VIDEO CALL SCREEN", "!!!!!onViewCreated");

		if (callSession != null && callSession.isVideoEnabled()) {
			startStopVideo(true);
			if (callSession.isVideoPaused()) {
				chooseCameraButton.setImageResource(R.drawable.video_select);
			} else {
				setVideoSending(true);
				chooseCameraButton.setImageResource(R.drawable.video_select);
			}
		}
	}

	@Override
	public void processVideoCall(final String videoOn) {
		if (videoOn != null) {
			poorConnectionLayout.setVisibility(View.GONE);
			if (videoOn.equals("true")) {
				remoteVideoRenderer.setBackgroundResource(0);
			}

			if (videoOn.equals("false") && isVideoExpanded) {
				remoteVideoRenderer.setBackgroundColor(Color.BLACK);
			}

			if (isVideoExpanded) {
				positionPreview(screenWidth / 2, screenWidth / 2);
			} else {
				updatePreviewLayout();
			}
		}
	}

	@Override
	public void processVideoCallConnection(String videoConnectionOn) {
		if (videoConnectionOn != null) {
			if (videoConnectionOn.equals("true")) poorConnectionLayout.setVisibility(View.VISIBLE);
			if (videoConnectionOn.equals("false")) poorConnectionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateBCStatistic(final int counter, int frameHeight, int frameWidth) {
		Logger.debug("statisticsBCHandler", "ScreenVideoCall");

		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> bcCountText.setVisibility(View.GONE));
		}
		BaseScreenFragment.getSettingsStore().putInt("BC_COUNT", counter);
	}

	@Override
	public void updateP2PStatistic(final String msg, boolean gone) {
		Logger.debug("updateP2PStatistic", "ScreenVideoCall_ " + msg);
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
			});
		}

	}

	@Override
	public void updateStatistic(final int rx, final int tx, final double audioDroppedRemote, final double audioJB,
			final double videoDroppedRemote, final int videoFrameHeight, final int videoFrameWidth) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void setupVideoRenderer(boolean enable) {
		if (remoteVideoRenderer == null) return;
		if (enable) {
			WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Point screenSize = new Point();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				manager.getDefaultDisplay().getSize(screenSize);
			}
			if (callSession != null && !callSession.isRemoteHeld() && !callSession.isLocalHeld()) {
				callSession.attachRenderer(MainApplication.Companion.getMainContext(), remoteVideoRenderer);
			}
		}
	}

	/**
	 * Starts or stops local video; a missing session finishes the activity. Capture runs only when
	 * showing and the remote side is not holding. Showing attaches the preview, raises it and
	 * records the video-on flag in the audio player's arguments, then lays out the preview. Hiding
	 * marks video inactive, records the flag as off and removes the preview view.
	 */
	private void startStopVideo(boolean show) {
		Logger.verbose(LOG_TAG, "startStopVideo =" + show);
		if (callSession == null) {
			if (getActivity() != null)
				getActivity().finish();
			return;
		}

		Logger.verbose(LOG_TAG, "isRemoteHeld =" + callSession.isRemoteHeld());
		callSession.setCameraCapture(show && !callSession.isRemoteHeld());

		if (localVideoPreview == null) return;
		if (show) {
			if (switchCameraMenuItem != null) switchCameraMenuItem.setVisible(true);
			callSession.attachPreview(localVideoPreview);
			localVideoPreview.bringToFront();
			videoDivider.bringToFront();
			// Two children means the preview was removed by an earlier hide. All three views are
			// re-added in this order so the toggle image and divider sit above the preview.
			if (localVideoLayout.getChildCount() == 2) {
				localVideoLayout.removeAllViews();
				localVideoLayout.addView(localVideoPreview);
				localVideoLayout.addView(toggleCameraImage);
				localVideoLayout.addView(videoDivider);
			}
			updatePreviewLayout();
			NotificationHelper.getInstance().getAudioPlayer().getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, true);
		} else {
			CallLauncher.setVideoActive(false);
			if (switchCameraMenuItem != null) switchCameraMenuItem.setVisible(false);
			NotificationHelper.getInstance().getAudioPlayer().getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, false);
			localVideoLayout.removeView(localVideoPreview);
		}
		localVideoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sending is the inverse of the session's video-paused flag.
	 */
	private void setVideoSending(boolean enable) {
		callSession.setVideoPaused(!enable);
	}

	/**
	 * show = false is full-screen mode: a tap hides the bottom controls and toolbar if they are
	 * showing, or else slides them in from 200 px below over 100 ms and schedules the 12 s
	 * auto-hide. show = true is split mode: any visible bottom controls are hidden, and the
	 * maximize and camera icons toggle, also with a 12 s auto-hide.
	 */
	private void toggleControls(boolean show) {
		if (!show) { // toggle the video call navigation bar
			maximizeView.setVisibility(View.GONE);
			turnOnCameraImage.setVisibility(View.GONE);
			if (layoutOptionsNested.isShown()) {
				timerText.setVisibility(View.GONE);
				hideSpeakerOptions();
				if (hideOptionsTimer != null) {
					hideOptionsTimer.cancel();
					hideOptionsTimer = null;
				}

				layoutOptionsNested.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
				speakerOptions.setVisibility(View.GONE);

			} else {
				timerText.setVisibility(View.VISIBLE);
				layoutOptionsNested.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
				Animation a = new TranslateAnimation(0, 0, 200, 0);
				a.setDuration(100);
				layoutOptions.startAnimation(a);

				hideOptionsTimer = new SafeTimer("Video call Timer");
				hideOptionsTimer.schedule(createHideOptionsAnimTask(), 12000);
			}
		} else {
			if (layoutOptionsNested.isShown()) {
				hideSpeakerOptions();
				timerText.setVisibility(View.GONE);
				if (hideOptionsTimer != null) {
					hideOptionsTimer.cancel();
					hideOptionsTimer = null;
				}
				layoutOptionsNested.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
				speakerOptions.setVisibility(View.GONE);
			}
			
			if (maximizeView.isShown()) {
				if (hideOptionsTimer != null) {
					hideOptionsTimer.cancel();
					hideOptionsTimer = null;
				}
				timerText.setVisibility(View.GONE);
				maximizeView.setVisibility(View.GONE);
				turnOnCameraImage.setVisibility(View.GONE);
			} else {
				timerText.setVisibility(View.VISIBLE);
				maximizeView.setVisibility(View.VISIBLE);
				turnOnCameraImage.setVisibility(View.VISIBLE);
				hideOptionsTimer = new SafeTimer("Video call Timer");
				hideOptionsTimer.schedule(createHideOptionsTask(), 12000);
			}
		}
	}

	/**
	 * Only acts in split mode and when the height actually changes; the panel stays anchored to
	 * the bottom.
	 */
	private void setPreviewHeight(int height) {
		if (dragView.getHeight() == height || !isVideoExpanded) return;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		dragView.setLayoutParams(lp);
	}

	/**
	 * Does nothing without a session, while a clock already runs, or before the session is
	 * connected. The task starts immediately and repeats every 1000 ms. The title shows a hold
	 * message when either side holds, else mm:ss of the call. For 125000 ms this is 2 minutes and
	 * 125 − 120 = 5 seconds, "02:05"; minutes go past 59, so 3725000 ms shows "62:05".
	 */
	private void startCallTimer() {
		final Activity activity = getActivity();
		if (callSession == null || callTimerTask != null || !callSession.isConnected()) return;
		callTimer = new SafeTimer("Timer In Call");
		callTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (callSession == null) return;
				final String text;
				if (callSession.isLocalHeld()) {
					text = getString(R.string.call_on_hold);
					activity.runOnUiThread(() -> {
						// Controls are disabled while the local side is on hold during a GSM call,
						// and only once because of isAudioDisabled.
						if (getAppComponent().getSoundService().isInGsmCall() && !isAudioDisabled) disableAudioWhileCall();
					});
				} else if (callSession.isRemoteHeld()) {
					text = getString(R.string.is_on_anoter_call_hold);
				} else {
					if (timerText != null) {
						callDuration = SystemClock.elapsedRealtime() - callSession.getStartTime();
						text = String.format("%02d:%02d",
								TimeUnit.MILLISECONDS.toMinutes(callDuration), TimeUnit.MILLISECONDS.toSeconds(callDuration) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)));
						activity.runOnUiThread(() -> {
							// Back in an active call, the controls are re-enabled if they were
							// disabled.
							if (isAudioDisabled) enableAudioWhileCall();
						});
					} else {
						text = "";
					}
				}
				if (activity != null) {
					activity.runOnUiThread(() -> {
						if (text != null) toolbar.setTitle(text);
					});
				}
			}
		};
		callTimer.schedule(callTimerTask, 0, 1000);
	}

	/**
	 * Top-left offset of the dragged thumbnail inside its frame. It carries over between drags, so
	 * each drag continues from where the last one ended.
	 */
	float lastX;
	float lastY;
	private float lastSwipeY;

	private FrameLayout frameLayout;
	float deltaX;
	float deltaY;
	float dragX;
	float dragY;
	float touchStartX;
	float touchStartY;

	/**
	 * Collapses the chat back to full-screen video.
	 */
	private OnClickListener maximizeClickListener = view -> {
		toggleChatSize(false);
	};

	/**
	 * In split mode the camera icon pauses or resumes sending when video is on; otherwise it
	 * starts local video and places the preview in the half-width slot.
	 */
	private OnClickListener cameraSwitchClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (callSession.isVideoEnabled()) {
				if (!callSession.isVideoPaused()) {
					setVideoSending(false);
				} else {
					setVideoSending(true);
				}

			} else {
				startStopVideo(true);
				positionPreview(screenWidth / 2, screenWidth / 2);
				turnOnCameraImage.setBackgroundResource(R.drawable.switch_camera);
				turnOnCameraImage.bringToFront();
			}
		}
	};

	/**
	 * Looks up the platform's status_bar_height dimension and returns 0 when the resource id is
	 * not found.
	 */
	public int getStatusBarHeight() {
		Resources resources = MainApplication.Companion.getMainContext().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * While remote video renders in full-screen mode, the local thumbnail can be dragged. A move
	 * is applied only if the new offset keeps the thumbnail strictly inside slidingLayout. For
	 * example, with last offset (20, 30) and a finger moved by (15, −40), the offset would be (35,
	 * −10), which is rejected because it is not above zero. In every other state, a lift toggles
	 * the controls and all events go to the swipe detector.
	 */
	private OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			event.getX();
			if (callSession.isVideoRendering() && !isVideoExpanded) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					touchStartY = (int) event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					deltaX = event.getX() - touchStartX;
					deltaY = event.getY() - touchStartY;
					dragX = lastX + deltaX;
					dragY = lastY + deltaY;
					if (dragX > 0 && dragY > 0 && dragX + v.getWidth() < slidingLayout.getWidth()
							&& dragY + v.getHeight() < slidingLayout.getHeight()) {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(v.getMeasuredWidth(),
								v.getMeasuredHeight());
						lp.setMargins((int) dragX, (int) dragY, 0, 0);
						v.setLayoutParams(lp);
						lastX = dragX;
						lastY = dragY;
					}
					break;
				default:
					break;
				}

			} else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Logger.debug("VIDEO_CALL_SCREEN", "p_event.getAction()");

					toggleControls(isVideoExpanded);
				}
				handleTouchEvent(event);
			}
			return true;
		}
	};

	/**
	 * Lays out split mode. The remote area is half the screen wide and half the screen tall,
	 * offset horizontally by left (on the right edge in RTL layouts), and the local preview is
	 * fitted into a half-width square. topMargin centres the half-screen-tall remote frame in its
	 * half-width-tall strip: with 1920×1080 it is −(960 − 540)/2 = −210. The icons are updated to
	 * match whether local video is on.
	 */
	public void positionPreview(int left, int top) {
		int topMargin = -(screenHeight / 2 - screenWidth / 2) / 2;
		if (!callSession.isVideoEnabled()) {
			turnOnCameraImage.setBackgroundResource(R.drawable.video);
		} else {
			turnOnCameraImage.setBackgroundResource(R.drawable.switch_camera);
		}

		int previewWidth = callSession.getVideoWidth();
		int previewHeight = callSession.getVideoHeight();

		double scalex = ((double) left * 1) / previewWidth;
		double scaley = ((double) top * 1) / previewHeight;

		Logger.debug(LOG_TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);
		int currentPreviewWidth;
		if (scalex > scaley) {
			Logger.debug(LOG_TAG, "scalex > scaley " + scalex + " " + scaley);
			top = (int) (scalex * previewHeight);
			currentPreviewWidth = left;
		} else {
			Logger.debug(LOG_TAG, "scalex < scaley or scalex == scaley  " + scalex + " " + scaley);
			currentPreviewWidth = (int) (scaley * previewWidth);
		}

		int halfScreenWidth = screenWidth / 2;

		if (currentPreviewWidth > top) {
			applyPreviewScale(halfScreenWidth, halfScreenWidth, previewWidth, previewHeight);
		} else {
			applyPreviewScale(halfScreenWidth, halfScreenWidth, previewWidth, previewHeight);
		}
		layoutPreviewBottom();
		turnOnCameraImage.bringToFront();

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
		if (getContext() != null && getContext().getResources() != null) {
			if (LayoutDirectionManager.Companion.isRtl()) layoutParams.setMargins(0, 0, left, 0);
			else layoutParams.setMargins(left, 0, 0, 0);
		}
		remoteAbsLayout.setLayoutParams(layoutParams);
		remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, topMargin));

		if (callSession.isVideoEnabled()) chooseCameraButton.setImageResource(R.drawable.video_select);
		else chooseCameraButton.setImageResource(R.drawable.video_unselect);
	}

	/**
	 * scaledPreviewHeight is viewHeight times the long-over-short ratio of the
	 * preview. With a 540 view and a 640×480 preview it is 540 × 640/480 = 720. The negative top
	 * margin of −(720 − 540)/2 = −90 keeps it centred.
	 */
	private void applyPreviewScale(int viewWidth, int viewHeight, float previewWidth, float previewHeight) {
		int scaledPreviewHeight;
		if (previewHeight > previewWidth) {
			scaledPreviewHeight = (int) (viewHeight * ((previewHeight * 1) / previewWidth));
		} else {
			scaledPreviewHeight = (int) (viewHeight * ((previewWidth * 1) / previewHeight));
		}

		float sx = 1;
		float sy = 1;
		if (previewWidth > viewWidth && previewHeight > scaledPreviewHeight) {
			sx = 1;
			sy = (float) 1;
		} else if (previewHeight < scaledPreviewHeight && previewWidth < viewWidth) {
			sx = scaledPreviewHeight / previewHeight;
			sy = viewWidth / previewWidth;
		} else if (previewHeight < scaledPreviewHeight) {
			sx = scaledPreviewHeight / previewHeight;
			sy = 1;
		} else if (previewWidth < viewWidth) {
			sy = viewWidth / previewWidth;
			sx = 1;
		}

		int cx = viewWidth / 2;
		int cy = scaledPreviewHeight / 2;
		int topMargin = -((scaledPreviewHeight - viewHeight) / 2);

		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy, cx, cy);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, scaledPreviewHeight);
		lp.setMargins(0, topMargin, 0, 0);
		localVideoPreview.setLayoutParams(lp);
		localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, scaledPreviewHeight));
		localVideoPreview.setTransform(matrix);
		localVideoPreview.invalidate();
	}

	private boolean isBluetoothConnected;
	private boolean isHeadsetConnected;

	/**
	 * Opening the popup enables only the rows for connected devices, with full opacity (250) for
	 * connected ones and dimmed (125) for the rest.
	 */
	private void toggleSpeakerOptions() {
		if (speakerOptions.isShown()) {
			speakerOptions.setVisibility(View.GONE);
		} else {

			if (isHeadsetConnected) {
				headsetIcon.getBackground().setAlpha(250);
				headsetLayout.setEnabled(true);
			} else {
				headsetIcon.getBackground().setAlpha(125);
				headsetLayout.setEnabled(false);
			}

			if (isBluetoothConnected) {
				bluetoothIcon.getBackground().setAlpha(250);
				bluetoothLayout.setEnabled(true);
			} else {
				bluetoothIcon.getBackground().setAlpha(125);
				bluetoothLayout.setEnabled(false);
			}

			speakerOptions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirrors the sound service's current route in the UI, checking Bluetooth first, then headset,
	 * then speaker. When the headset route is active but no headset is plugged, it switches to
	 * speaker and turns the speakerphone on. If none of the routes is active, the UI is left
	 * unchanged.
	 */
	private void updateAudioRoute() {
		if (getAppComponent().getSoundService().isBluetoothRouteOn()) {
			setAudioIcon(R.drawable.bluetooth);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
			if (callSession != null) callSession.setSpeakerphone(false);
		} else if (getAppComponent().getSoundService().isHeadsetRouteActive()) {
			if (isHeadsetConnected) {
				setAudioIcon(R.drawable.headset);
				bluetoothLayout.setVisibility(View.VISIBLE);
				speakerOptions.setVisibility(View.INVISIBLE);
				headsetLayout.setVisibility(View.GONE);
				speakerLayout.setVisibility(View.VISIBLE);
				if (callSession != null) callSession.setSpeakerphone(false);
			} else {
				setAudioIcon(R.drawable.speaker);
				bluetoothLayout.setVisibility(View.VISIBLE);
				headsetLayout.setVisibility(View.VISIBLE);
				speakerLayout.setVisibility(View.GONE);
				if (callSession != null) {
					callSession.setSpeakerphone(true);
					getAppComponent().getSoundService().setSpeakerPhoneOn();
				}
			}
		} else if (getAppComponent().getSoundService().isSpeakerRouteOn()) {
			setAudioIcon(R.drawable.speaker);
			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
			if (callSession != null) callSession.setSpeakerphone(true);
		}
	}

	/**
	 * Menu counterpart of the in-split camera icon: it pauses or resumes sending when video is on,
	 * else starts video in the split slot.
	 */
	private void toggleCamera() {
		if (callSession.isVideoEnabled()) {
			if (!callSession.isVideoPaused()) {
				setVideoSending(false);
			} else {
				setVideoSending(true);
			}
		} else {
			startStopVideo(true);
			positionPreview(screenWidth / 2, screenWidth / 2);
			turnOnCameraImage.setBackgroundResource(R.drawable.switch_camera);
			turnOnCameraImage.bringToFront();
		}
	}

	/**
	 * Updates the menu icon and the highlighted image in the route popup, and remembers the
	 * resource so a menu created later shows it. Resources other than the three route icons only
	 * change the menu icon.
	 */
	private void setAudioIcon(int res) {
		if (speakerMenuItem != null) {
			speakerMenuItem.setIcon(res);
		}
		switch (res) {
			case R.drawable.bluetooth:
				selectedImage.setBackgroundResource(R.drawable.bluetooth_video_choose);
				break;
			case R.drawable.headset:
				selectedImage.setBackgroundResource(R.drawable.headset_video_choose);
				break;
			case R.drawable.speaker:
				selectedImage.setBackgroundResource(R.drawable.speaker_video_choose);
				break;
		}
		audioIconRes = res;
	}

	private void setCameraIcon(int res) {
		if (switchCameraMenuItem != null) {
			switchCameraMenuItem.setIcon(res);
		}
		cameraIconRes = res;
	}

	@Override
	public void onHeadsetUnplugged() {
		isHeadsetConnected = false;
		if (getAppComponent().getSoundService().isHeadsetRouteActive()) {
			setAudioIcon(R.drawable.speaker);
			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
			if (callSession != null) {
				callSession.setSpeakerphone(true);
				getAppComponent().getSoundService().setSpeakerPhoneOn();
			}
		}
	}

	@Override
	public void onAudioDisconnected() {
		isBluetoothConnected = false;
		if (getAppComponent().getSoundService().isBluetoothRouteOn()) {
			setAudioIcon(R.drawable.speaker);
			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
			if (callSession != null) {
				callSession.setSpeakerphone(true);
				getAppComponent().getSoundService().setSpeakerPhoneOn();
			}
		}
	}

	@Override
	public void onAudioConnected() {
		isBluetoothConnected = true;
		if (getAppComponent().getSoundService().isBluetoothRouteOn()) {
			setAudioIcon(R.drawable.bluetooth);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
			callSession.setSpeakerphone(false);
		}
	}

	@Override
	public void onHeadsetPlugged() {
		isHeadsetConnected = true;
		NotificationHelper.getInstance().getSoundService().setHeadsetOn();
		setAudioIcon(R.drawable.headset);
		callSession.setSpeakerphone(false);
		bluetoothLayout.setVisibility(View.VISIBLE);
		speakerOptions.setVisibility(View.INVISIBLE);
		headsetLayout.setVisibility(View.GONE);
		speakerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onHeadsetDisconnected() {
	}

	/**
	 * Only "false" acts: the renderer reset is delayed by one second in videoOffTimer. Any other
	 * value does nothing here.
	 */
	public void onVideoStateChanged(String videoState) {
		if (videoState.equals("false")) {
			videoOffTimer = new SafeTimer("Video off tomer");
			videoOffTimer.schedule(createVideoOffTask(), 1000);
		}
	}

	/**
	 * On the UI thread it resets the remote renderer. It then paints the background black in split
	 * mode or re-lays out the preview otherwise, and clears videoOffTimer.
	 */
	private TimerTask createVideoOffTask() {
		return new TimerTask() {
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						if (callSession != null) callSession.resetRenderer();
						if (isVideoExpanded) {
							remoteVideoRenderer.setBackgroundColor(Color.BLACK);
						} else {
							updatePreviewLayout();
						}
					});
				}

				if (videoOffTimer != null) {
					videoOffTimer.cancel();
					videoOffTimer = null;
				}
			}
		};
	}
	
	/**
	 * Switches the layout between split and full screen and does nothing if the chat is already in
	 * the requested state. Entering shrinks the video frame to a screenWidth × screenWidth/2
	 * strip, locks portrait, turns the proximity sensor off, shows black placeholders where video
	 * is missing and marks the chat read. Leaving restores full-screen frames and the sensor, and
	 * unlocks portrait.
	 */
	private void toggleFullScreenChat(boolean state) {
		if (isChatExpanded == state) return;

		if (state) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2);
			frameLayout.setLayoutParams(lp);
			positionPreview(screenWidth / 2, screenWidth / 2);

			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoUnderline.setVisibility(View.GONE);

			isChatExpanded = true;
			isVideoExpanded = true;

			NotificationHelper.getInstance().getProximitySensor().setEnabled(false);
			if (!callSession.isVideoRendering()) {
				remoteVideoRenderer.setBackgroundColor(Color.BLACK);
			}
			if (!callSession.isVideoEnabled()) {
				localVideoLayout.setVisibility(View.VISIBLE);
				localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
				localVideoLayout.setBackgroundColor(Color.BLACK);
			}

			Logger.debug("VIDEO_CALL_SCREEN", "START ANIMATION");
			toggleControls(isVideoExpanded);

			BaseScreenFragment.getContactRepository().markChatAsRead(ChatNavigator.Navigator.getOpenedChatJid());
			getAppComponent().cancelGroupSummaryIfSingle(ChatNavigator.Navigator.getOpenedChatJid());
			if (getActivity() != null) AudioRouter.INSTANCE.refresh();

		} else {
			if (!callSession.isVideoRendering()) remoteVideoRenderer.setBackgroundResource(0);
			if (!callSession.isVideoEnabled()) localVideoLayout.setVisibility(View.GONE);
			if (keyboardTimer != null) {
				keyboardTimer.cancel();
				keyboardTimer = null;
			}

			hideKeyboardForView(rootView);

			isVideoExpanded = false;
			NotificationHelper.getInstance().getProximitySensor().setEnabled(true);

			Logger.debug("VIDEO_CALL_SCREEN", "STOP ANIMATION)");

			toggleControls(isVideoExpanded);

			videoUnderline.setVisibility(View.VISIBLE);

			if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			updatePreviewLayout();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			layoutParams.setMargins(0, 0, 0, 0);
			remoteAbsLayout.setLayoutParams(layoutParams);
			remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, 0, 0));

			// If another chat was opened meanwhile, the call's own chat is opened again and the
			// expanded flag is set back.
			if (!remoteNumber.equals(ChatNavigator.Navigator.getOpenedChatJid())) {
				ChatNavigator.Navigator.openChat(remoteNumber, getActivity(), false, null, null, R.id.conversation_list_layout, true);
				isVideoExpanded = true;
				if (ChatNavigator.Navigator.getChatFragmentReference() != null && ChatNavigator.Navigator.getChatFragmentReference().get() != null) {
					ChatNavigator.Navigator.getChatFragmentReference().get().onShownInVideoCall();
				}
			}
		}

		isChatExpanded = state;
	}

	/**
	 * Works only in portrait and needs remoteNumber. Expanding first gives the panel
	 * chatMaxHeight, slides it up over 300 ms, and when the slide ends opens the chat and enters
	 * split mode. Collapsing leaves split mode at once, slides the panel down by chatMaxHeight and
	 * sets its height to 0 at the end. The divider hides when a collapse starts and reappears when
	 * an expand ends.
	 */
	private void toggleChatSize(boolean expand) {
		if (remoteNumber == null) {
			showToastRes(R.string.invalid_number);
			return;
		}

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		if (dp.getHeight() > dp.getWidth()) {
			int viewHeight = 0;
			if (expand) viewHeight = chatMaxHeight;

			if (!expand) {
				if (usesLowBandwidth) lowDataInfoLayout.setVisibility(View.VISIBLE);
				toggleFullScreenChat(expand);

			} else {
				if (usesLowBandwidth) lowDataInfoLayout.setVisibility(View.GONE);
				Logger.debug(LOG_TAG, "!!!!!animate chatFragmentMaxSize=" + viewHeight);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
				lp.addRule(ALIGN_PARENT_BOTTOM);
				dragView.setLayoutParams(lp);
			}

			int fromY = expand ? chatMaxHeight : 0;
			int toY = expand ? 0 : chatMaxHeight;
			Animation a = new TranslateAnimation(0, 0, fromY, toY);
			a.setDuration(300);
			dragView.startAnimation(a);

			final int viewHeightFinal = viewHeight;
			final boolean expandFinal = expand;
			a.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation anim) {
					if (!expandFinal) videoDivider.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation anim) {
				}

				public void onAnimationEnd(Animation anim) {
					final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							viewHeightFinal);
					lp.addRule(ALIGN_PARENT_BOTTOM);
					dragView.setLayoutParams(lp);
					if (expandFinal) {
						ChatNavigator.Navigator.setOpenedFromVideoCall(true);
						ChatNavigator.Navigator.openChat(remoteNumber, getActivity(), false, null, null, R.id.conversation_list_layout, true);
						isVideoExpanded = true;

						if (ChatNavigator.Navigator.getChatFragmentReference() != null && ChatNavigator.Navigator.getChatFragmentReference().get() != null) {
							ChatNavigator.Navigator.getChatFragmentReference().get().onShownInVideoCall();
						}
					}

					toggleFullScreenChat(expandFinal);
					if (expandFinal) videoDivider.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Unmuting only clears the muted state; muting also pauses audio. The icon shows the new
	 * state.
	 */
	private void toggleMicrophone(ImageView view) {
		if (callSession.isAudioMuted()) {
			callSession.setAudioMutedState(false);
			view.setImageResource(R.drawable.mic_video);
		} else {
			callSession.setAudioMutedState(true);
			callSession.setAudioPaused(true);
			view.setImageResource(R.drawable.mic_select);
		} 
	}
	
	/**
	 * Fixed once in the constructor from the low-bandwidth settings and the connection type.
	 */
	private final boolean usesLowBandwidth;

	/**
	 * Returns the platform navigation-bar dimension for the given orientation, or 0 when the
	 * resource id is not found. With a real height of 1920 and an app height of 1794 the gap is
	 * 126, so the bar is counted.
	 */
	private int getNavigationBarHeight(Context context, int orientation) {
		// only counted when the screen height exceeds the display height noticeably
		if (getRealDisplaySize()[1] - getDisplaySize()[1] > 90) {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
					: "navigation_bar_height_landscape", "dimen", "android");
			if (resourceId > 0) {
				return resources.getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	/**
	 * Swipe detector. A lift at least 300 px above the touch-down point, which itself was above
	 * the bottom 100 px, expands the chat: with screenHeight 1920, a swipe from 1500 to 1100 moves
	 * 400 px and 1500 < 1820, so it expands. With the chat open, a lift more than 100 px below the
	 * touch-down point collapses it.
	 */
	private void handleTouchEvent(MotionEvent event) {
		int currY = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = currY;
				Logger.debug(LOG_TAG, "!!!!!m_lastTouchY =" + touchStartY);

				break;
			case MotionEvent.ACTION_UP:
				if (!isChatExpanded) {
					if (touchStartY - currY > 300 && touchStartY < screenHeight - 100) {
						toggleChatSize(true);
						return;
					}
				}
				if (isChatExpanded && currY - touchStartY > 100) {
					toggleChatSize(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				lastSwipeY = currY;
				break;
		}
	}

	@Override
	public void audioRoutedToSpeakerPhone() {
	}

	@Override
	public void audioRoutedToHeadset() {
	}

	@Override
	public void audioRoutedToBluetooth() {
	}

	/**
	 * Normalizes the number with the device country code and stops with a toast if that fails,
	 * leaving remoteNumber unset. The contact falls back to a lookup by the normalized number. A
	 * single-chat Conversation is built when the repository has none.
	 */
	private void startConversation(String number, ZangiContact contact) {
		String normal_number = PhoneUtils.normalizeNumber(number, PhoneUtils.getCountryCode(), false);
		Logger.debug(LOG_TAG, "!!!!!Start conversation with " + normal_number);

		if (normal_number == null) {
			showToastRes(R.string.invalid_number);
			return;
		}

		if (contact == null) {
			contact = BaseScreenFragment.getContactRepository().getContactByNumber(normal_number);
		}

		remoteNumber = normal_number;

		Conversation c = BaseScreenFragment.getContactRepository().getConversation(remoteNumber);
		if (c == null) {
			c = new Conversation();
			c.setGroup(false);
			if (contact != null) {
				c.createSingleChatWithContact(contact, normal_number);
				c.addMember(contact);
			} else {
				c.createSingleChat(normal_number);
			}
		}
	}

	@Override
	public void processUiEvent(ZangiUIEventArgs p_args) {
		switch (p_args.getEventType()) {
			case NO_AUDIO: {
				Logger.debug(LOG_TAG, "PING-PONG processUIEvent NO_AUDIO");

				if (endCallButton != null) endCallButton.setEnabled(false);

				if (callTimerTask != null) {
					callTimer.cancel();
					callTimer.purge();
					callTimerTask.cancel();
					callTimerTask = null;
				}
				if (audioWaitingTask != null) {
					audioWaitingTask.cancel();
					audioWaitingTask = null;

					audioWaitingTimer.cancel();
					audioWaitingTimer.purge();
				}
				if (callSession != null && !callSession.isVideoPaused()) setVideoSending(false);

				break;
			} case AUDIO: {
				// The pending task is the marker that the clock has not yet started, so a repeated
				// AUDIO event cannot start a second clock.
				if (audioWaitingTask != null) {
					audioWaitingTask.cancel();
					audioWaitingTask = null;

					audioWaitingTimer.cancel();
					audioWaitingTimer.purge();

					startCallTimer();
				}
				break;
			} case TERMINATED: {
				Logger.error(LOG_TAG, "ScreenVideoCall TERMINATED called");

				if (getActivity() != null) getActivity().setVolumeControlStream(AudioManager.STREAM_RING);

				if (endCallButton != null) endCallButton.setEnabled(false);

				if (callTimerTask != null) {
					callTimer.cancel();
					callTimer.purge();
					callTimerTask.cancel();
					callTimerTask = null;
				}

				if (audioWaitingTask != null) {
					audioWaitingTask.cancel();
					audioWaitingTask = null;

					audioWaitingTimer.cancel();
					audioWaitingTimer.purge();
				}

				if (timerText != null) toolbar.setTitle(R.string.call_end);

				if (callSession != null && !callSession.isVideoPaused()) setVideoSending(false);

				break;
			} case REMOTE_RESUME: {
				if (SystemServiceManager.INSTANCE.isAppInBackground()) {
					getNavigator().showCallScreen();
				}
				break;
			} case CLOSE_ANSWERING_INCOMING: {
				Logger.debug(LOG_TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");

				if (callTimerTask != null) {
					callTimer.cancel();
					callTimer.purge();
					callTimerTask.cancel();
					callTimerTask = null;
				}

				if (audioWaitingTask != null) {
					audioWaitingTask.cancel();
					audioWaitingTask = null;

					audioWaitingTimer.cancel();
					audioWaitingTimer.purge();
				}
				break;
			} case VIDEO_ON: {
				String videoOn = p_args.getPhrase();
				Logger.debug(LOG_TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
				onVideoStateChanged(videoOn);
				
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onHeadsetConnected() {
	}
}
