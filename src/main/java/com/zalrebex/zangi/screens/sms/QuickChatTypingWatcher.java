/*
 * Watches the quick chat's input. On every change it swaps between the send and mic buttons, and
 * while typing notices are enabled it records the last typing time. On the first such change it
 * starts the fragment's typingTimer, which runs TypingCheckTask every 5 seconds to return the
 * watcher to idle.
 */
package com.zalrebex.zangi.screens.sms;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.screens.BaseScreenFragment;

class QuickChatTypingWatcher implements TextWatcher {
    /**
     * -1 means idle: no text change since the last reset. TypingCheckTask sets it back to -1 after
     * 5 quiet seconds.
     */
    long lastTypingTime;
    final QuickChatFragment fragment;

    @Override
    public void afterTextChanged(Editable e) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    QuickChatTypingWatcher(QuickChatFragment quickChatFragment) {
        fragment = quickChatFragment;
        lastTypingTime = -1L;
    }

    @Override
    public void onTextChanged(CharSequence val, int start, int before, int count) {
        if (fragment.voiceRecordingLayout.getVisibility() == View.VISIBLE) {
            fragment.voiceRecordingLayout.setVisibility(View.GONE);
            fragment.sendVoiceButton.setImageResource(R.drawable.mic_icon);
        }
        if (val.length() > 0) {
            fragment.sendButton.setVisibility(View.VISIBLE);
            fragment.sendVoiceButton.setVisibility(View.GONE);
        } else {
            // With empty input, the mic button returns only when no AV session is active;
            // otherwise the buttons are left as they are.
            if (!AvSession.hasActiveSession()) {
                fragment.sendButton.setVisibility(View.GONE);
                fragment.sendVoiceButton.setVisibility(View.VISIBLE);
            }
        }
        // Typing tracking runs only while SHOW_TYPING is on, which defaults to true.
        if (BaseScreenFragment.getContactRepository().getBoolean("SHOW_TYPING", Boolean.valueOf(true))) {
            if (fragment.messageInput.getText().toString().length() > 0) {
                if (lastTypingTime < 0) {
                    String from = PhoneUtils.extractNumber(fragment.currentMessage.getFrom());
                    String phone = PhoneUtils.normalizeNumber(from, PhoneUtils.getDefaultRegion(), false);
                    if (NotificationHelper.getInstance().getContactService().getContactByNumber(phone) == null) {
                        fragment.conversation.isGroup();
                    }
                }
                lastTypingTime = System.currentTimeMillis();
            }
            // One timer per fragment; the fragment cancels it in onDetach.
            if (fragment.typingTimer == null ) {
                fragment.typingTimer = new SafeTimer("Typing timer");
                TypingCheckTask task = new TypingCheckTask(this);
                fragment.typingTimer.schedule(task, 5000, 5000);
            }
        }
    }
}
