/*
 * Shows incoming chat messages in a compact dialog screen, one at a time, and lets the user page
 * through the chat's messages and reply by text, emoji or a hold-to-record voice note, start a
 * call, or open the full chat. onCreateView loads the message whose id arrives in the host
 * activity's intent and fills messages with that chat's history. displayMessage renders whichever
 * message is current and restarts a 10-second auto-close timer, and addIncomingMessage merges new
 * arrivals into the list. Most user actions go through markMessageSeen, which cancels that timer
 * and sends the seen receipt, and then either re-render or finish the host activity. Broadcast
 * receivers live from onResume to onPause, and download progress listeners are kept in a map keyed
 * by message id.
 */
package com.zalrebex.zangi.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NavigationManagerActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.CenteredImageSpan;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.zangi.items.SmileyItem;
import com.zalrebex.zangi.media.impl.MediaPlaybackState;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.utils.AvatarInitialLoader;
import com.zalrebex.zangi.screens.utils.AvatarLoader;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.screens.utils.StickerCache;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.ClockUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.JsonUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.SmileDataProvider;
import com.zalrebex.zangi.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatFragment extends BaseScreenFragment {

    private static final String TAG = QuickChatFragment.class.getCanonicalName();
    /**
     * Created anew by registerReceivers in every onResume and unregistered in onPause, so each
     * registration is paired with exactly one unregistration.
     */
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceReceiver;
    private RelativeLayout groupLayout;
    private TextView groupNameText;
    private TextView groupContactNameText;
    private TextView contactNameText;
    private ImageView contactAvatar;
    /**
     * Used for one-to-one chats and keyed by the sender's number; groupAvatarLoader is used
     * instead when the conversation is a group.
     */
    private AvatarInitialLoader contactAvatarLoader = null;
    private AvatarLoader groupAvatarLoader = null;
    private TextView recordTimerText;
    /**
     * Null whenever no blink is running; startBlinkAnimation cancels any existing animator first,
     * so only one animator drives the mic icon's alpha at a time.
     */
    private ObjectAnimator blinkAnimator = null;
    /**
     * Drives the recording clock; it is null while no recording UI is active.
     */
    private CountDownTimer recordCountDownTimer = null;
    private TextView textMessage;
    private ImageView mapImage;
    private RelativeLayout fileMessageLayout;
    private ImageView fileMessageImage;
    private RelativeLayout incomingMessageLayout;
    private ImageView voicePlayButton;
    private TextView incomingVoiceDuration;
    private TextView messageDate;
    private ImageView playQuickMessageButton;
    private ImageView stickerImage;
    /**
     * The chat's messages in display order. currentIndex points into this list and the prev and
     * next buttons move along it. onCreateView replaces it with the repository's list, and
     * addIncomingMessage rebuilds it from messageIds.
     */
    private List<ZangiMessage> messages;
    /**
     * Package-visible because the typing watcher reads its sender. It is null until onCreateView
     * finds the message named in the intent.
     */
    ZangiMessage currentMessage;
    /**
     * These package-visible views are also read and changed by the typing watcher.
     */
    EditText messageInput;
    ImageView sendButton;
    private ImageView callButton;
    private ImageView prevButton;
    private ImageView nextButton;
    ImageView sendVoiceButton;
    LinearLayout voiceRecordingLayout;
    private GridView smileGrid;
    private LinearLayout editTextLayout;
    private StickerCache stickerImageLoader;
    private StickerCache animatedStickerLoader;
    private VisualizerView visualizerView;
    private RelativeLayout visualizerBackground;
    private BaseImageLoader imageLoader;
    private QuickChatSmileAdapter smileAdapter;
    /**
     * Auto-close timer. While it is non-null, displayMessage reschedules it on every render. Once
     * cancelAutoCloseTimer sets it to null it stays null, and displayMessage then ignores messages
     * from other senders.
     */
    private SafeTimer timer;
    /**
     * May be null. displayMessage then stops before filling the header, and openChatListener does
     * nothing.
     */
    Conversation conversation;
    private View rootView;
    /**
     * Index of the shown message in messages. It is set to the last element whenever the list is
     * (re)built.
     */
    private int currentIndex;
    /**
     * Every message id this screen has seen. A set, so an id that arrives twice is stored once.
     */
    private Set<String> messageIds = new HashSet<>();
    /**
     * Set by markMessageSeen and cleared by openNotificationChat.
     */
    boolean seenUpdatePending = false;
    /**
     * Main-looper handler; startRecordingTimer posts the blink animation through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Registers the screen tag and screen name with the base class, and starts with an empty list
     * so that size checks on messages work before onCreateView.
     */
    public QuickChatFragment() {
        System.currentTimeMillis();
        setScreenTag(TAG);
        setCurrentScreen(BaseScreenFragment.ScreenName.ZNAGI_MESSAGE_DIALOG);
        messages = new ArrayList<>();
    }

    /**
     * Does nothing when the recorder has no current file. Otherwise it passes that path so the
     * recorder discards the partial recording.
     */
    private void cancelCurrentRecording() {
        if (getVoiceRecorder().getCurrentFilePath() != null) {
            getVoiceRecorder().cancelRecording(getVoiceRecorder().getCurrentFilePath());
        }
    }

    /**
     * Cancels any recording first so no half-written voice file is left behind, marks the shown
     * message seen, then closes.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelCurrentRecording();
            markMessageSeen();
            finishActivity();
        }
    };

    /**
     * Returns the file widget to its re-download state: the progress bar is hidden and its
     * animation stopped, the reload button is shown, and the cancel and play buttons are hidden.
     * It is used when a download fails or is cancelled.
     */
    private void resetFileProgressViews() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * Prefers bytes cached by ChatMessageService under the message id, decoded and cropped to a
     * rounded square. It falls back to the message's own thumbnail when nothing is cached.
     */
    private Bitmap loadThumbnail() {
        byte[] bytes = ChatMessageService.getInstance().getCachedBytes(currentMessage.getMsgId());
        return bytes == null ? currentMessage.getThumbnail(MainApplication.Companion.getInstance())
                : MediaUtils.toRoundedSquare(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /**
     * Builds a notification describing the current chat and opens the full chat screen with it.
     * Groups use the group's name, known contacts their contact name, and unknown senders their
     * bare number.
     */
    private View.OnClickListener openChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String from;
            // The special sender string is used as the address unchanged; any other sender has its
            // phone number extracted first.
            if (currentMessage.getFrom().equalsIgnoreCase("atom call")) {
                from = currentMessage.getFrom();
            } else {
                from = PhoneUtils.extractNumber(currentMessage.getFrom());
            }

            ZangiContact cont = getContactImporter().findContact(from);
            MsgNotification msg = new MsgNotification();
            msg.setJid(currentMessage.getChat());
            // With no conversation loaded, the click has no effect.
            if (conversation != null) {
                if (conversation.isGroup()) {
                    msg.setDisplayName(conversation.getZangiGroup().getFiledName());
                    msg.setDisplayNumber(from);
                    openNotificationChat(msg);
                } else {
                    if (cont != null) {
                        msg.setDisplayName(cont.getName());
                        msg.setDisplayNumber(from);
                    } else {
                        msg.setDisplayName(from);
                        msg.setDisplayNumber(from);
                    }
                    openNotificationChat(msg);
                }
            }
        }
    };

    /**
     * Sends the trimmed input as a reply to the current chat, then marks the message seen and
     * closes.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInput == null || messageInput.getText() == null) return;
            String text = messageInput.getText().toString().trim();
            // Empty or whitespace-only input is ignored and the dialog stays open.
            if (text.length() > 0) {
                // If the signalling link is down, handleNetworkChange is called before the message
                // is created.
                if (!ZangiEngine.getInstance().getSignallingService().isConnected()) {
                    ZangiEngine.getInstance().getSignallingService().handleNetworkChange();
                }
                getMessagingService().createOutgoingMessage(currentMessage.getChat(), text, UserSettings.NetworkStateHolder.getEmail(), currentMessage.isGroup(), null, null, false);
                markMessageSeen();
                finishActivity();
            }
        }
    };

    /**
     * Called from the timer's background thread as well as from UI callbacks, so the finish call
     * is moved onto the UI thread.
     */
    private void finishActivity() {
        Logger.debug(TAG, "finishActivity");
        final Activity ac = getActivity();
        if (ac == null) return;
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getActivity is read again inside the runnable because the fragment may detach
                // between posting and running.
                Activity ac = getActivity();
                if (ac == null) return;
                ac.finish();
            }
        });
    }

    /**
     * Runs on the SafeTimer's thread once the 10 seconds pass, hiding the keyboard and closing the
     * dialog. A new task is built for each schedule, since a java.util.TimerTask can be scheduled
     * only once.
     */
    private TimerTask createTimeoutTask() {
        return new TimerTask() {
            @Override
            public void run() {
                hideKeyboardForView(messageInput);
                finishActivity();
            }
        };
    }

    private TextWatcher typingWatcher = new QuickChatTypingWatcher(this);

    private void registerReceivers() {
        // Re-renders the current message when a download-complete broadcast names its id.
        // Broadcasts for other ids, or with an empty id, are ignored.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean downloadComplete = intent.getBooleanExtra("download_complite", false);
                if (downloadComplete) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0) {
                        if (currentMessage.getMsgId().equals(messageId)) {
                            displayMessage(currentMessage);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        // Mirrors the recorder's play state on the voice button and refreshes the duration label
        // from the recorder's time text.
        voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                // A broadcast without the extra is treated as playing and shows the pause icon.
                boolean isplay = intent.getBooleanExtra("com.atomcall.atom.VOICE_MSG_PLAY_STATE", true);
                if (isplay) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
                incomingVoiceDuration.setText(getVoiceRecorder().getTimeText());
            }
        };
        getActivity().registerReceiver(voiceReceiver, new IntentFilter("com.atomcall.atom.VOICE_MSG_UPDATE"));
    }

    /**
     * Records this chat as the quick-chat jid and adds the new id. It then reloads every known id
     * from the repository in String sort order, dropping ids the repository no longer returns, and
     * shows the new message.
     */
    public void addIncomingMessage(ZangiMessage message) {
        getSettingsStore().putString(AppConstants.currentJidFromQuickChatAction, message.getChat());
        messageIds.add(message.getMsgId());
        List<String> ids = new ArrayList<>(messageIds);
        Collections.sort(ids);
        messages.clear();
        for (int i = 0; i < ids.size(); i++) {
            ZangiMessage currentMsg = getContactRepository().getMessageById(ids.get(i));
            if (currentMsg != null) {
                messages.add(currentMsg);
            }
        }
        // Points at the last loaded message, so prev is offered and next is hidden.
        currentIndex = messages.size() - 1;
        displayMessage(message);
    }

    /**
     * Requires currentMessage to be non-null; conversation may be null. Safe to repeat: the receipt goes
     * out at most once per message, guarded by isSeenDelivered, and only when SHOW_SEEN is on (on
     * by default).
     */
    private void markMessageSeen() {
        currentMessage.setUnread(false);
        Logger.debug(TAG, "!!!!!stopSuicideTimer()" + currentMessage.getChat());
        // Once the user acts, the auto-close timer is dropped for good, which also switches
        // displayMessage to same-sender filtering.
        cancelAutoCloseTimer();
        if (!currentMessage.isSeenDelivered()) {
            currentMessage.setSeenDelivered(true);
            if (getContactRepository().getBoolean("SHOW_SEEN", Boolean.valueOf(true))) {
                getMessagingService().sendSeen(currentMessage.getFrom(), currentMessage.getMsgId());
            }
        }
        // (The chat-open flag the signalling service kept has no reader here; nothing to clear.)
        seenUpdatePending = true;
        // Persists the cleared unread flag and the seen-delivered flag.
        NotificationHelper.getInstance().getStorageService().updateMessage(currentMessage);
        AudioRouter.INSTANCE.refresh();
        if (conversation != null) {
            AudioRouter.INSTANCE.clearChat(conversation.getConversationJid());
        }
    }

    /**
     * Waveform view for the incoming voice message; the recorder also draws playback progress on
     * it.
     */
    private AudioWaveView audioWaveView;

    /**
     * Fades the mic icon from 1 to 0 over 500 ms and back, repeating without end. It does nothing
     * before the icon is bound.
     */
    private void startBlinkAnimation() {
        if (recordMicIcon == null) return;
        if (blinkAnimator != null) {
            cancelBlinkAnimation();
        }
        blinkAnimator = ViewUtils.animateAlpha(recordMicIcon,
                1f,
                0f,
                500L);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.start();
    }

    /**
     * Shows the visualizer and starts a fresh countdown used as an elapsed-time clock. Each 50 ms
     * tick updates the visualizer and the time label together. It is synchronized with
     * stopRecordingTimer so that start and stop cannot interleave on the timer field.
     */
    private synchronized void startRecordingTimer() {
        stopRecordingTimer();
        visualizerView.recreate();
        visualizerBackground.setVisibility(View.VISIBLE);
        // 2 × 60 × 60 × 1000 = 7,200,000 ms. After two hours the clock stops ticking, because
        // onFinish does nothing.
        final long timerMax = 2 * 60 * 60 * 1000;
        recordCountDownTimer = new CountDownTimer(timerMax, 50) {
            public void onTick(long millisUntilFinished) {
                // Example: with 7,199,950 ms remaining, elapsed is 50 ms.
                long elapsed = timerMax - millisUntilFinished;
                String text = ClockUtils.formatElapsed(elapsed);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks that arrive after the recorder is released leave the label and
                        // visualizer unchanged.
                        if (getVoiceRecorder().getRecorder() != null) {
                            int max_Amplitude = getVoiceRecorder().getRecorder().getMaxAmplitude();
                            visualizerView.update(max_Amplitude);
                            recordTimerText.setText(text);
                        }
                    }
                });
            }

            public void onFinish() {
            }
        }.start();
        // Posted to the main looper so the animator starts on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startBlinkAnimation();
            }
        });
    }

    /**
     * Safe to call when nothing is blinking. A cancelled ObjectAnimator leaves the icon at
     * whatever alpha it had reached.
     */
    private void cancelBlinkAnimation() {
        if (blinkAnimator == null) return;
        blinkAnimator.cancel();
        blinkAnimator = null;
    }

    /**
     * Hides the visualizer and cancels the clock.
     */
    private synchronized void stopRecordingTimer() {
        visualizerBackground.setVisibility(View.GONE);
        if (recordCountDownTimer != null) {
            recordCountDownTimer.cancel();
            recordCountDownTimer = null;
        }
        if (recordTimerText != null) {
            // The reset to zero and the blink stop are posted, so they run after any tick updates
            // already queued on the UI thread. A queued tick therefore cannot overwrite the zero.
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    String text = ClockUtils.formatElapsed(0);
                    recordTimerText.setText(text);
                    cancelBlinkAnimation();
                }
            });
        }
    }

    /**
     * Idempotent; calling it when no timer exists does nothing.
     */
    private void cancelAutoCloseTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Press-and-hold voice recording. DOWN starts recording unless storage is full. MOVE lets the
     * user slide left to cancel. UP either discards the clip or sends it and closes the dialog.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (MediaUtils.isStorageFull()) {
                        showStorageFullDialog();
                    } else {
                        isRecording = true;
                        markMessageSeen();
                        // A second DOWN while already recording does not start another recording.
                        if (!getVoiceRecorder().getState().equals(MediaPlaybackState.MediaPlayState.RECORDING)) {
                            checkRecordPermissionAndStart(v);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    if (isRecording) {
                        isRecording = false;
                        if (isSwiping) {
                            animateSwipeBack(v);
                        } else {
                            setRecordingUi(false);
                        }
                        long endTime = System.currentTimeMillis();
                        // The stop listener is cleared before the duration is read and the clip is
                        // handled here.
                        getVoiceRecorder().setOnStopListener(null);
                        int sec = ScreenUtils.msToSeconds(getVoiceRecorder().getDuration(getVoiceRecorder().getCurrentFilePath()));
                        // Clips that msToSeconds turns into less than one second are discarded,
                        // and so is any clip the swipe marked as cancelled.
                        if (sec < 1 || isCanceled) {
                            cancelCurrentRecording();
                        } else {
                            if (fileExists(getVoiceRecorder().getCurrentFilePath())) {
                                // The timestamp becomes the id suffix, and sendVoiceMessage adds
                                // the prefix.
                                sendVoiceMessage(getVoiceRecorder().getCurrentFilePath(), sec, "" + System.currentTimeMillis());
                                finishActivity();
                            }
                        }
                        recordStartTime = 0;
                        stopRecordingTimer();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    onRecordSwipe(v, event);
                    break;
                }
            }
            // Consuming every event keeps MOVE and UP events coming to this view for the whole
            // gesture.
            return true;
        }
    };

    public ImageView playMusicButton;
    public CircularProgressBar musicProgressBar;
    private ImageView cancelMusicButton;
    public View filePlaceHolder;
    public LinearLayout outgoingMessageLayout;
    private ImageView recordMicIcon;
    public SeekBar filePlayerSeekBar;
    public ImageView outgoingFileStatusImage;
    public TextView fileExtension;
    public TextView docFileName;
    public TextView audioFileName;
    public ImageView reloadMusicButton;
    private View gridContainer;
    private View bottomRecordContainer;
    /**
     * Plays the stored voice file, named after the message id with an .m4a extension, and draws
     * progress on audioWaveView. I/O errors are only logged.
     */
    private View.OnClickListener playVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelAutoCloseTimer();
            markMessageSeen();
            File voiceFile = new File(CoreServiceImpl.callFilesDir + currentMessage.getMsgId() + ".m4a");
            try {
                getVoiceRecorder().play(voiceFile.getAbsolutePath(), currentMessage.getMsgId(), audioWaveView);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    };

    /**
     * Stops playback and marks the message being left as seen, then moves one step back. At index
     * 0 it stays put and re-renders the same message. Finally it marks the newly shown message
     * seen.
     */
    private View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getVoiceRecorder().stop();
            cancelAutoCloseTimer();
            markMessageSeen();
            if (currentIndex == 0) {
            } else {
                currentIndex--;
            }
            displayMessage(messages.get(currentIndex));
            markMessageSeen();
        }
    };

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getVoiceRecorder().stop();
            cancelAutoCloseTimer();
            markMessageSeen();
            // There is no upper bound check here. displayMessage makes the next button INVISIBLE
            // at the last index, and invisible views receive no clicks.
            currentIndex++;
            displayMessage(messages.get(currentIndex));
            markMessageSeen();
        }
    };

    /**
     * Returning false lets the EditText's own long-press handling, such as text selection, still
     * run.
     */
    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            cancelAutoCloseTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    /**
     * Tapping the input hides the voice-recording panel and restores the mic icon.
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelAutoCloseTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Dials "+" followed by the number taken from the sender's jid, passing the sender's email,
     * and closes the dialog whether or not the call started.
     */
    private View.OnClickListener callClickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markMessageSeen();
            boolean isCallStarted = CallLauncher.startCall(getActivity(), "+" + PhoneUtils.getNumberFromJid(currentMessage.getFrom()), currentMessage.getEmail());
            if (!isCallStarted) {
                cancelAutoCloseTimer();
            }
            finishActivity();
        }
    });

    /**
     * Inserts the tapped smiley as its text with a centred image span, so the input keeps the
     * smiley's text while showing the picture.
     */
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cancelAutoCloseTimer();
            markMessageSeen();
            EditText text = messageInput;
            SmileyItem item = (SmileyItem) smileAdapter.getItem(position);
            SpannableString smile = new SpannableString(item.getText());
            Drawable d = getResources().getDrawable(item.getResId());
            // The size is scaled to two thirds with integer division done first. For example, 50
            // px gives (50 / 3) × 2 = 32 px.
            d.setBounds(0, 0, (d.getIntrinsicWidth() / 3) * 2, (d.getIntrinsicHeight() / 3) * 2);
            smile.setSpan(
                    new CenteredImageSpan(d, item.getText()),
                    0,
                    item.getText().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int sel_start = text.getSelectionStart();
            int sel_end = text.getSelectionEnd();

            // A negative selection start means there is no cursor, so the smiley is appended to
            // the end.
            if (sel_start < 0) {
                text.append(smile);
            } else {
                // min and max are used because the selection start can lie after the end when text
                // is selected backwards; the selected range is replaced by the smiley.
                text.getText().replace(Math.min(sel_start, sel_end), Math.max(sel_start, sel_end), smile, 0, smile.length());
            }
        }
    };

    /**
     * True between an accepted DOWN and the matching UP of recordTouchListener.
     */
    boolean isRecording = false;
    /**
     * Half the button's measured width, so that the button's centre follows the finger while
     * swiping.
     */
    private float touchOffsetX;
    private float initialTranslationX;
    /**
     * Leftward travel in pixels, set to 150 dp, at which the recording is cancelled.
     */
    private float swipeThreshold;
    public long recordStartTime;
    private boolean swipeTriggered;
    /**
     * Scale saved before the grow animation, so the reset animation can return to it.
     */
    private float initialScaleX;
    /**
     * One download listener per message id. Displaying a message again replaces its listener,
     * because put overwrites the old entry.
     */
    private Map<String, DownloadProgressListener> downloadListeners = new HashMap<>();
    /**
     * Created by the typing watcher on the first text change and cancelled in onDetach.
     */
    SafeTimer typingTimer;
    /**
     * Builds an outgoing voice message to the current chat, keeping the current chat's group flag.
     * The duration in seconds is stored as the message text, and a 50-sample waveform is stored
     * both as raw bytes and as JSON in the message info. The id is "msgId" plus the given suffix,
     * and the message is handed to the messaging service's sendFile.
     */
    private void sendVoiceMessage(String filePath, int sec, String msgId) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(currentMessage.getChat());
        message.setChat(currentMessage.getChat());
        message.setIncoming(false);
        message.setGroup(currentMessage.isGroup());
        message.setFilePath(filePath);
        message.setTime(System.currentTimeMillis());
        message.setMsg(String.valueOf(sec));
        byte[] byte_data = getVoiceRecorder().getWaveform(50);
        String byteData = JsonUtils.toJson(byte_data);
        message.setByteData(byte_data);
        message.setMsgInfo(byteData);
        message.setMsgId("msgId" + msgId);
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE);
        this.getMessagingService().sendFile(message, null);
    }

    private void startVoiceRecording(View v) {
        // Swipe state and the recording UI are set up before the recorder starts.
        prepareSwipe(v);
        cancelAutoCloseTimer();
        markMessageSeen();
        getVoiceRecorder().startRecording();
    }

    /**
     * Binds the file widget's views, which live inside filePlaceHolder. It must run before any
     * displayMessage, because setupFileViews and the download callbacks use these fields.
     */
    private void bindFileViews(View rootView) {
        filePlaceHolder = rootView.findViewById(R.id.file_place_holder);

        visualizerView = (VisualizerView) rootView.findViewById(R.id.visualizer_view);
        visualizerBackground = (RelativeLayout) rootView.findViewById(R.id.visualizer_view_background);

        outgoingMessageLayout = (LinearLayout) filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = (SeekBar) filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = (CircularProgressBar) filePlaceHolder.findViewById(R.id.music_progress_bar);
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.cancel_music_button);
        FrameLayout playerButtons = (FrameLayout) filePlaceHolder.findViewById(R.id.music_buttons);
        playMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = (ImageView) filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtension = (TextView) filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) filePlaceHolder.findViewById(R.id.audio_file_name);
        ViewUtils.enableMarquee(docFileName);
        ViewUtils.enableMarquee(audioFileName);
        TextView messageDate = (TextView) filePlaceHolder.findViewById(R.id.message_date);

        reloadMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.reload_music_button);
        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);
    }

    /**
     * Animates from the current alpha, so a fade that was interrupted continues smoothly. The
     * view's visibility is not changed.
     */
    private void fadeIn(View view) {
        if (view == null) return;
        ValueAnimator animFade =
                ViewUtils.animateAlpha(view, view.getAlpha(), 1f, 200L);
        animFade.start();
    }

    /**
     * Fades to alpha 0 over 200 ms without changing the view's visibility.
     */
    private void fadeOut(View view) {
        if (view == null) return;
        ValueAnimator animFade =
                ViewUtils.animateAlpha(view, view.getAlpha(), 0.0f, 200L);
        animFade.start();
    }

    /**
     * Shrinks the button from 1.2× back to its saved scale in 100 ms, then restores the text-input
     * UI when the animation ends.
     */
    private void animateRecordButtonReset(View view) {
        ObjectAnimator animScale = ViewUtils.animateScale(view,
                1.2f,
                initialScaleX,
                100L);
        animScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setRecordingUi(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animScale.start();
    }

    private void addDownloadListener(String messageId, DownloadProgressListener listener) {
        downloadListeners.put(messageId, listener);
    }

    private DownloadProgressListener getDownloadListener(String messageId) {
        return downloadListeners.get(messageId);
    }

    /**
     * Removing an id that has no listener does nothing.
     */
    private void removeDownloadListener(String messageId) {
        if (downloadListeners.containsKey(messageId)) {
            downloadListeners.remove(messageId);
        }
    }

    /**
     * The parent stops clipping its children so the button, enlarged to 1.2×, can draw past the
     * parent's bounds. The recording UI appears when the animation starts and is reverted if it is
     * cancelled.
     */
    private void animateRecordButtonGrow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.setClipChildren(false);
        initialScaleX = view.getScaleX();
        ObjectAnimator animScale = ViewUtils.animateScale(view,
                view.getScaleX(),
                1.2f,
                100L);
        animScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecordingTimer();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                stopRecordingTimer();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animScale.start();
    }

    /**
     * When permission is already granted, checkPermission returns true and recording starts at
     * once. Otherwise the request uses code 1001, and the callback starts recording only if the
     * user grants it.
     */
    private void checkRecordPermissionAndStart(final View v) {
        boolean answer = PermissionUtils.checkPermission(getActivity(), 1001, true, (list, granted) -> {
            if (granted) {
                startVoiceRecording(v);
            }
        });
        if (answer) {
            startVoiceRecording(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The file views are bound right after inflation, because displayMessage further down
        // relies on them.
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        bindFileViews(rootView);
        final String messageId = getActivity().getIntent().getStringExtra("com.atomcall.atom.QUICK_SMS_VALUE");

        groupLayout = (RelativeLayout) rootView.findViewById(R.id.quick_chat_group_layout);
        groupNameText = (TextView) rootView.findViewById(R.id.group_name_text);
        groupContactNameText = (TextView) rootView.findViewById(R.id.group_contact_name_text);
        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);
        ViewUtils.enableMarquee(contactNameText);
        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        callButton = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);
        smileGrid = (GridView) rootView.findViewById(R.id.grid_view);
        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);
        audioWaveView = (AudioWaveView) rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        mapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = (TextView) rootView.findViewById(R.id.message_date);
        playQuickMessageButton = (ImageView) rootView.findViewById(R.id.play_button_quick_message);
        stickerImage = (ImageView) rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        gridContainer = rootView.findViewById(R.id.grid_view);

        ((ImageView) rootView.findViewById(R.id.full_screen_dialog)).setOnClickListener(openChatListener);
        closeButton.setOnClickListener(closeListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnTouchListener(recordTouchListener);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);
        messageInput.setOnClickListener(inputClickListener);
        callButton.setOnClickListener(callClickListener);
        fileMessageLayout.setOnClickListener(openChatListener);
        mapImage.setOnClickListener(openChatListener);
        textMessage.setOnClickListener(openChatListener);
        stickerImage.setOnClickListener(openChatListener);
        prevButton.setOnClickListener(prevListener);
        nextButton.setOnClickListener(nextListener);
        messageInput.setOnLongClickListener(inputLongClickListener);
        messageInput.addTextChangedListener(typingWatcher);
        // The call button is hidden whenever CallingFragmentActivity reports its chat-screen
        // buttons flag as set.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }
        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmileDataProvider());
        smileGrid.setAdapter(smileAdapter);
        smileGrid.setOnItemClickListener(smileItemClickListener);

        // Decodes images, such as map previews, downsampled so that neither side exceeds the
        // maximum texture size.
        imageLoader = new BaseImageLoader(getActivity(), 30) {
            @Override
            protected Bitmap processBitmap(Object object) {
                String imagePath = (String) object;
                File file = new File(imagePath);
                Uri imageUri = Uri.fromFile(file);
                BitmapFactory.Options localOptions;
                try {
                    localOptions = MediaUtils.getBitmapBounds(QuickChatFragment.this.getContext(), imageUri);
                    localOptions.inSampleSize = MediaUtils.calculateInSampleSize(localOptions.outWidth, localOptions.outHeight, MediaUtils.maxTextureSize, MediaUtils.maxTextureSize);
                } catch (IOException e) {
                    // If the image bounds cannot be read, the default options are used and the
                    // image is decoded at full size.
                    localOptions = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(imagePath, localOptions);
            }
        };

        BaseImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.05f);
        stickerImageLoader = new StickerCache(getActivity());
        animatedStickerLoader = new StickerCache(getActivity());
        contactAvatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        groupAvatarLoader = new AvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);
        currentMessage = getContactRepository().getMessageById(messageId);
        // A missing or deleted message closes the dialog before any rendering or timer setup.
        if (currentMessage == null) {
            finishActivity();
        } else if (currentMessage.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG)) {
            finishActivity();
        } else {
            // Loads the conversation and the chat's full history, and marks every id as known so
            // later arrivals are added without duplicates.
            conversation = getContactRepository().getConversationById(Long.valueOf(currentMessage.getConvId()));
            messages = getContactRepository().getMessagesForChat(currentMessage.getChat());
            for (int i = 0; i < messages.size(); i++) {
                messageIds.add(messages.get(i).getMsgId());
            }
            currentIndex = messages.size() - 1;
            getSettingsStore().putString(AppConstants.currentJidFromQuickChatAction, currentMessage.getChat());
            displayMessage(currentMessage);
            // For the special sender, the input, smiley grid and call button are hidden, and a
            // fixed name and the app icon are shown instead.
            if (currentMessage.getFrom().equalsIgnoreCase("atom call")) {
                contactNameText.setText("Sample Messenger");
                editTextLayout.setVisibility(View.GONE);
                smileGrid.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap mi = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(mi);
            }
            // Scheduled after the first displayMessage. That call saw timer as null, so it neither
            // filtered the message nor scheduled a timer of its own.
            timer = new SafeTimer("QUICK CHAT FRAGMENT");
            timer.schedule(createTimeoutTask(), 10 * 1000);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops both timers and clears ChatMessageService's file cache once the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelAutoCloseTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (conversation != null) {
            conversation.isGroup();
        }
        ChatMessageService.getInstance().clearFileCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume and stops any voice playback.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceReceiver);
        getVoiceRecorder().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    /**
     * Runs when a download completes. It drives the progress bar to 100 and, when that animation
     * ends, hides the bar and cancel button and shows the play button for audio files.
     */
    private void updateFileProgress(final ZangiMessage message) {
        if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
            reloadMusicButton.setVisibility(View.GONE);
            // The listener is attached only when the bar has none, so repeated completions do not
            // stack listeners. The listener removes itself once the animation ends.
            if (musicProgressBar.getListeners().size() == 0) {
                musicProgressBar.setProgress(100f);
                musicProgressBar.addListener(new CircularProgressListener() {
                    @Override
                    public void onAnimationEnd(float value) {
                        super.onAnimationEnd(value);
                        musicProgressBar.removeListener(this);
                        musicProgressBar.setVisibility(View.GONE);
                        cancelMusicButton.setVisibility(View.GONE);
                        if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                            if (MediaUtils.getFileExtensionType(message.getZangiFileInfo().getFileType()).equals(FileExtensionType.AUDIO)) {
                                if (playMusicButton != null) {
                                    playMusicButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (playMusicButton != null) {
                            playMusicButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Leaves the wave view untouched unless the message has both message info and waveform bytes.
     * It draws 2 dp chunks from those bytes.
     */
    private void setupVoicePlayback(ZangiMessage msg, AudioWaveView waveView, ImageView button) {
        if (msg.getZangiMessageInfo() == null || msg.getByteData() == null)
            return;

        if (msg.getByteData() != null) waveView.setRawData(msg.getByteData());

        waveView.setMinChunkHeight(ScreenUtils.dpToPx(2));
        waveView.setChunkWidth(ScreenUtils.dpToPx(2));

        waveView.setOnProgressListener(new com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener() {
            @Override
            public void onSeek(float progress, boolean fromUser) {
            }

            @Override
            public void onProgress(float progress) {
                button.setImageResource(R.drawable.voice_play);
            }

            @Override
            public void onFinish(float progress) {
                // Restarts playback from the wave view's current progress.
                getVoiceRecorder().play(msg.getFilePath(), msg.getMsgId(), waveView, (int) waveView.getProgress());
            }
        });

        // When the recorder already holds a playback position for this message, the wave is reset
        // to 0.
        if (getVoiceRecorder().getPlaybackPosition(msg.getMsgId()) != -1)
            waveView.setProgress(0);
    }

    private boolean fileExists(String filePath) {
        File mFile = new File(filePath);
        return mFile.exists();
    }

    /**
     * Renders one message. It stops any playback, applies the same-sender filter, restarts the
     * auto-close timer, and makes the message current. It then hides every body view and shows the
     * one for the message type, updates the navigation buttons and header, and sets up download
     * tracking for file messages.
     */
    private void displayMessage(ZangiMessage message) {
        MediaPlaybackState.MediaPlayState currentState = getVoiceRecorder().getPlayState();
        if (currentState.equals(MediaPlaybackState.MediaPlayState.IN_PLAY)) {
            getVoiceRecorder().stop();
        }

        // Once the auto-close timer has been cancelled, messages from a different sender are
        // dropped. currentMessage, and with it the reply and call target, therefore keeps the same
        // sender.
        if (timer == null) {
            if (message.getFrom().equals(currentMessage.getFrom())) {
            } else {
                return;
            }
        }

        // Each render restarts the full 10 seconds with a fresh task.
        if (timer != null) {
            cancelAutoCloseTimer();
            timer = new SafeTimer("QUICK CHAT FRAGMENT");
            timer.schedule(createTimeoutTask(), 10 * 1000);
        }

        currentMessage = message;
        // Every body view is hidden first, so only the view chosen by the switch below is left
        // visible.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playQuickMessageButton.setVisibility(View.GONE);
        mapImage.setVisibility(View.GONE);
        stickerImage.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        filePlaceHolder.setVisibility(View.GONE);
        switch (message.getMsgTypeOrdinal()) {
            case 0: { // text with emojis
                textMessage.setVisibility(View.VISIBLE);
                String text = SmileGetterItem.Companion.parseEmojis(message.getMsg());
                textMessage.setText(text == null ? StringUtils.empty()
                        : Html.fromHtml(text, new SmileGetterItem(MainApplication.Companion.getInstance().getResources(), false), null));
                break;
            }
            // Thumbnail message kinds. Cases 2 and 20 below also show the play overlay.
            case 1:
            case 19: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadThumbnail();
                if (bitmap != null) {
                    bitmap = MediaUtils.toRoundedSquare(bitmap);
                    fileMessageImage.setImageBitmap(bitmap);
                }
                break;
            }
            case 2:
            case 20: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                playQuickMessageButton.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadThumbnail();
                if (bitmap != null) {
                    bitmap = MediaUtils.toRoundedSquare(bitmap);
                    fileMessageImage.setImageBitmap(bitmap);
                }
                break;
            }
            case 3: // map
                mapImage.setVisibility(View.VISIBLE);
                imageLoader.loadImage(CoreServiceImpl.tempDir + message.getMsgId() + ".png", mapImage, R.drawable.map);
                break;
            case 4: // voice
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);
                if (getVoiceRecorder().getPlayState().equals(MediaPlaybackState.MediaPlayState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
                // The play button is enabled only while the recorder is READY. Failed or
                // not-uploaded messages show an enabled resend icon instead, and not-sent messages
                // are disabled.
                setButtonEnabled(voicePlayButton, getVoiceRecorder().getState().equals(MediaPlaybackState.MediaPlayState.READY));
                if (currentMessage.getMsgStatus() == ZangiMessage.STATUS_FAILED || currentMessage.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED) {
                    setButtonEnabled(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (currentMessage.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                    setButtonEnabled(voicePlayButton, false);
                } else {
                    setButtonEnabled(voicePlayButton, getVoiceRecorder().getState().equals(MediaPlaybackState.MediaPlayState.READY));
                }
                // The message text holds the duration in seconds, as written by sendVoiceMessage.
                ViewUtils.setDurationText(currentMessage.getMsg(), incomingVoiceDuration);
                if (currentMessage != null && currentMessage.getTime() != null) {
                    String msgDate = ClockUtils.formatTime(currentMessage.getTime(), MainApplication.Companion.getInstance());
                    messageDate.setText(msgDate);
                }
                voicePlayButton.setOnClickListener(playVoiceListener);
                incomingMessageLayout.setOnClickListener(openChatListener);
                if (currentMessage != null) {
                    setupVoicePlayback(currentMessage, audioWaveView, voicePlayButton);
                }
                break;
            case 5: { // sticker
                stickerImage.setVisibility(View.VISIBLE);
                // size actually holds the sticker's numeric id. Ids of 2000 and above use the
                // animated loader. Ids from 1000 to 1999 use the static loader with a computed
                // height. For example, id 1500 takes the static path.
                int size = 0;
                try {
                    size = Integer.valueOf(getStickerService().getStickerFileInfo(message.getMsgInfo()).getId());
                } catch (Exception e) {
                }
                if (size >= 2000) {
                    animatedStickerLoader.loadImage(message, stickerImage, R.drawable.sticker_loading);
                } else if (size >= 1000) {
                    int stickerHeight = stickerImageLoader.getStickerHeight(message.getMsgInfo());
                    stickerImage.getLayoutParams().height = stickerHeight;
                    stickerImageLoader.loadImage(message.getMsgInfo(), stickerImage, 0);
                } else {
                    // 0 means the id was missing or failed to parse. Only then is the message info
                    // looked up in the sticker map, and nothing is shown if it is not found.
                    if (size == 0) {
                        String id = message.getMsgInfo();
                        if (stickerImageLoader.getStickerMap().containsKey(id)) {
                            id = stickerImageLoader.getStickerMap().get(id);
                            int stickerHeight = stickerImageLoader.getStickerHeight(id);
                            stickerImage.getLayoutParams().height = stickerHeight;
                            stickerImageLoader.loadImage(id, stickerImage, 0);
                        }
                    }
                }
                break;
            }
            case 6: // file
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);
                filePlaceHolder.setVisibility(View.VISIBLE);
                setupFileViews(message);
                break;
            case 7:
            case 35: {
                // Falls back to the sender when no text can be built, and to an empty string when
                // there is no sender. The chosen text is written back into the message.
                String text = ChatMessageUtils.getMessageText(getContext(), message);
                if (text == null || text.isEmpty()) {
                    text = (message.getFrom() != null && !message.getFrom().isEmpty()) ? message.getFrom() : "";
                }
                message.setMsg(text);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(text);
                break;
            }
            case 8:
            case 13:
                // If the current user is no longer a member of the group, input and smileys are
                // hidden. The text is still shown by the cases below.
                if (!getContactRepository().getConversation(message.getChat()).getZangiGroup().containsMember(getIdentityUsername())) {
                    smileGrid.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                }
                // falls through to show the text like the other service messages
            case 9:
            case 11:
            case 12:
                textMessage.setVisibility(View.VISIBLE);
                ChatMessageUtils.setMessageText(getContext(), textMessage, message);
                break;
            default: { //text
                String text = message.getMsg();
                if (text != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(text);
                }
                break;
            }
        }

        final String displayNumber = PhoneUtils.extractNumber(message.getFrom());
        ZangiContact contact = getContactImporter().getContactByNumber(displayNumber);
        // INVISIBLE rather than GONE keeps the layout from shifting when paging reaches either
        // end.
        if (currentIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (currentIndex < messages.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
        // Without a conversation the header, download tracking and invalidate are skipped.
        if (conversation == null) {
            return;
        }
        if (conversation.isGroup()) {
            groupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);
            String displayName = conversation.getZangiGroup().getFiledName();
            groupAvatarLoader.load(conversation.getZangiGroup().getFiledUid(), contactAvatar, R.drawable.group_chat_default_avatar);
            // Group chats hide the call button and show the group name plus the sender's name.
            callButton.setVisibility(View.INVISIBLE);
            groupNameText.setText(displayName);
            String contactName = ChatMessageUtils.getContactName(message.getFrom(), message.getEmail());
            groupContactNameText.setText(contactName);
        } else {
            String displayName;
            if (contact == null) {
                // For unknown senders, the number is normalized for the default region and the
                // profile's display name is used, or the number itself when there is no name.
                String from = PhoneUtils.normalizeNumber(displayNumber, PhoneUtils.getDefaultRegion(), false);
                displayName = ProfileServiceImpl.getDisplayNameOrDefault(NotificationHelper.getInstance().getProfileService().getProfile(from), from);
            } else {
                displayName = contact.getName();
            }
            contactAvatarLoader.load(displayNumber, contactAvatar, R.drawable.ic_default_contact_avatar);

            groupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(displayName);
        }
        if (message.isFileMessage()) {
            // Only file messages with a transfer id above zero that are still not downloaded get a
            // download listener. The listener is attached to the transfer before sendMessage is
            // called. For any other file message, a stale listener is removed.
            if (message.getFileTransferId() > 0 && message.getMsgStatus() == ZangiMessage.STATUS_NOT_DOWNLOADED) {
                addDownloadListener(message.getMsgId(), new DownloadProgressListener() {
                    @Override
                    public void onProgress(final int transferId, final long progress) {
                        // Callbacks are posted to the main thread, and each is skipped once
                        // getNavigator returns null.
                        if (getNavigator() != null) {
                            MainApplication.Companion.getMainHandler().post(() -> updateUploadProgress(message, progress));
                        }
                    }

                    @Override
                    public void onComplete(final int transferId, final String fileName) {
                        if (getNavigator() != null) {
                            MainApplication.Companion.getMainHandler().post(() -> {
                                updateFileProgress(message);
                                // The message is re-rendered only if it is still the one on
                                // screen. Its copy in messages is found by transfer id, updated
                                // and displayed.
                                if (currentMessage.getFileTransferId() == transferId) {
                                    ZangiMessage msg = null;
                                    for (int i = 0; i < messages.size(); i++) {
                                        if (messages.get(i).getFileTransferId() == transferId) {
                                            msg = messages.get(i);
                                            msg.setStatus(2);
                                        }
                                    }
                                    if (msg != null) {
                                        displayMessage(msg);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onStart(final int transferId) {
                    }

                    @Override
                    public void onFailed(final int transferId) {
                        if (getNavigator() != null) {
                            MainApplication.Companion.getMainHandler().post(() -> resetFileProgressViews());
                        }
                    }
                });
                ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, getDownloadListener(message.getMsgId()));
                ZangiEngine.getInstance().getMessagingService().sendMessage(message);
            } else {
                removeDownloadListener(message.getMsgId());
            }
        }
        // Requests a redraw of the whole dialog after the visibility changes above.
        rootView.invalidate();
    }

    /**
     * When entering recording, the record bar is shown at alpha 0 and faded in while the input and
     * grid fade out. When leaving, the bar is hidden at once and the input and grid fade back in.
     */
    private void setRecordingUi(boolean recording) {
        if (recording) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(gridContainer);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(gridContainer);
        }
    }

    /**
     * Saves the button's starting translation, sets the 150 dp cancel distance and the touch
     * offset, then switches to the recording UI. For example, a 120 px wide button gives an offset
     * of 60.
     */
    private void prepareSwipe(View v) {
        isSwiping = true;
        isCanceled = false;
        initialTranslationX = v.getTranslationX();
        swipeThreshold = ScreenUtils.dpToPx(150);
        touchOffsetX = v.getMeasuredWidth() / 2;
        setRecordingUi(true);
        animateRecordButtonGrow(sendVoiceButton);
    }

    private boolean isSwiping;

    /**
     * Follows the finger leftward only. The new translation is the current translation minus the
     * offset plus the touch x. For example, translation 0, offset 60 and x 20 give -40, which is
     * applied because it is below 0 and more than 1 px.
     */
    private void onRecordSwipe(View v, MotionEvent event) {
        if (!isSwiping) return;
        swipeTriggered = true;
        float trans = v.getTranslationX();
        trans -= touchOffsetX;
        trans = trans + event.getX();
        if (trans < initialTranslationX && Math.abs(trans) > 1f) {
            v.setTranslationX(trans);
        }
        // Once the leftward travel reaches the threshold, the recording is marked cancelled and
        // the button animates back. At 2 px per dp that threshold is 300 px.
        float dX = initialTranslationX - v.getTranslationX();
        if (Math.abs(dX) >= swipeThreshold) {
            isCanceled = true;
            animateSwipeBack(v);
            v.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, 0));
        }
    }

    private boolean isCanceled = false;

    /**
     * Clearing isSwiping makes later MOVE events ignored. The button slides back to its start in
     * 100 ms with deceleration, and the scale reset then restores the input UI.
     */
    private void animateSwipeBack(View v) {
        isSwiping = false;
        swipeTriggered = true;
        if (swipeTriggered) {
            ObjectAnimator animTranslation =
                    ViewUtils.animateTranslationX(v, v.getTranslationX(), initialTranslationX, 100L);
            animTranslation.setInterpolator(
                    new DecelerateInterpolator());
            animTranslation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateRecordButtonReset(v);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animTranslation.start();
        }
    }

    /**
     * Disabled buttons are drawn at half alpha as well as ignoring clicks.
     */
    private void setButtonEnabled(View button, boolean enabled) {
        if (enabled) {
            button.setAlpha(1f);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
    }

    /**
     * Fills the file widget for a file message and wires its buttons. It does nothing if the
     * fragment is not attached.
     */
    private void setupFileViews(ZangiMessage msg) {
        if (!isAdded()) return;
        FileExtensionType fileExtensionType = MediaUtils.getFileExtensionType(msg.getZangiFileInfo().getFileType());
        // Audio shows the play button and the file name. Unsupported and unknown types show the
        // extension label and use the message text as the name. Every other type shows just the
        // file name.
        switch (fileExtensionType) {
            case AUDIO:
                if (getVoiceRecorder().getPlaybackPosition(msg.getMsgId()) != -1) {
                    filePlayerSeekBar.setProgress(0);
                }
                if (msg.getZangiFileInfo() != null)
                    docFileName.setText(msg.getZangiFileInfo().getFileName());
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN:
                if (msg.getMsg() != null) docFileName.setText(msg.getMsg());
                fileExtension.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            default: {
                if (msg.getZangiFileInfo() != null)
                    docFileName.setText(msg.getZangiFileInfo().getFileName());
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            }
        }
        final ZangiMessage message = msg;
        String size = MediaUtils.formatFileSize(msg.getFileSize(), false);
        audioFileName.setText(size);
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens callFilesDir + file name with its extension, as the file is stored.
                MediaUtils.openFile(CoreServiceImpl.callFilesDir + message.getZangiFileInfo().getFullFileName(), message.getZangiFileInfo().getFileType(), getActivity());
            }
        });
        outgoingMessageLayout.setOnClickListener(openChatListener);
        // Files that failed, were not uploaded or are not yet downloaded cannot be opened or
        // played.
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED ||
                message.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED ||
                message.getMsgStatus() == ZangiMessage.STATUS_NOT_DOWNLOADED) {
            setButtonEnabled(playMusicButton, false);
            setButtonEnabled(outgoingFileStatusImage, false);
        } else {
            setButtonEnabled(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            setButtonEnabled(playMusicButton, getVoiceRecorder().getState().equals(MediaPlaybackState.MediaPlayState.READY));
            // The pause icon is shown only when the recorder is playing this same message.
            if (getVoiceRecorder().getCurrentMessageId().equals(message.getMsgId()) && getVoiceRecorder().getPlayState().equals(MediaPlaybackState.MediaPlayState.IN_PLAY)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }
        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(v -> {
                try {
                    String filePath = CoreServiceImpl.callFilesDir + msg.getZangiFileInfo().getFileName() + "." + msg.getZangiFileInfo().getFileType();
                    getVoiceRecorder().play(filePath, msg.getMsgId(), filePlayerSeekBar);
                    // After the play call, the recorder's paused state decides whether the seek
                    // bar or the file name is shown.
                    if (!getVoiceRecorder().isPaused()) {
                        playMusicButton.setImageResource(R.drawable.music_pause);
                        docFileName.setVisibility(View.GONE);
                        filePlayerSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        playMusicButton.setImageResource(R.drawable.music_play);
                        docFileName.setVisibility(View.VISIBLE);
                        filePlayerSeekBar.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                }
            });
        }
        // Acts on currentMessage at click time. Only if the transfer was reset is the message
        // marked failed, saved and its widget returned to re-download.
        cancelMusicButton.setOnClickListener(v -> {
            if (NotificationHelper.getInstance().getMessagingService().resetFileTransferId(currentMessage)) {
                currentMessage.setStatus(ZangiMessage.STATUS_FAILED);
                NotificationHelper.getInstance().getStorageService().saveMessage(currentMessage);
                resetFileProgressViews();
            }
        });
        // Releasing the seek bar restarts playback at the chosen position.
        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getVoiceRecorder().play(message.getFilePath(), message.getMsgId(), seekBar, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        ViewUtils.setFileIcon(MainApplication.Companion.getInstance(), outgoingFileStatusImage, fileExtensionType);
    }

    /**
     * Shows the progress bar and cancel button during a transfer. Values of 5 or below are raised
     * to 5 so a visible arc remains: 2 shows as 5, while 40 shows as 40.
     */
    private void updateUploadProgress(ZangiMessage message, long progress) {
        if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);
            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);
            if (progress > 5) {
                musicProgressBar.setProgress(progress);
            } else {
                musicProgressBar.setProgress(5);
            }
        }
    }

    /**
     * Shown on the UI thread. The confirm button opens the system storage settings, and the other
     * button only closes the dialog.
     */
    private void showStorageFullDialog() {
        getActivity().runOnUiThread(() -> {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivityForResult(intent, 0);
            };
            DialogUtils.showConfirmDialog(getContext(),
                    R.string.titel_zangi,
                    R.string.full_memory_text,
                    R.string.close,
                    R.string.storage_settings_text,
                    null, listener, true);
        });
    }

    private void openNotificationChat(MsgNotification notification) {
        seenUpdatePending = false;
        Intent messageIntent = new Intent(MainApplication.Companion.getInstance(), NavigationManagerActivity.class);
        // The activity is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
        // because there is no calling activity's task to join.
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messageIntent.putExtra(AppConstants.zangiAction, 4);
        messageIntent.putExtra(AppConstants.unreadMsgAction, notification);
        MainApplication.Companion.getInstance().startActivity(messageIntent);
    }
}
