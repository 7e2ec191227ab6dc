/*
 * Repeating task that returns the typing watcher to idle, setting lastTypingTime to -1, after 5
 * seconds pass without text changes.
 */
package com.zalrebex.zangi.screens.sms;

import java.util.TimerTask;

class TypingCheckTask extends TimerTask {
    final QuickChatTypingWatcher watcher;

    TypingCheckTask(QuickChatTypingWatcher quickChatTypingWatcher) {
        super();
        watcher = quickChatTypingWatcher;
    }

    @Override
    public void run() {
        // resets the typing state once no text change was seen for 5 seconds
        if (watcher.lastTypingTime > 0) {
            long time = System.currentTimeMillis();
            // Example: with lastTypingTime at 10,000 ms, a run at 14,000 leaves it alone and a run
            // at 15,000 resets it.
            if (time - watcher.lastTypingTime >= 5000) {
                watcher.fragment.conversation.isGroup();
                watcher.lastTypingTime = -1;
            }
        }
    }

}
