/*
 * show() starts the popup in its own task, kept out of recents, carrying the message id. onCreate
 * lets the window appear over the lock screen and turn the screen on, then builds a bare
 * FrameLayout with the container id. It adds the fragment only on a fresh start. A later intent to
 * the running instance stores the new intent first and then swaps in a new fragment.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.atomcall.atom.R;

/**
 * The quick reply popup over whatever is on screen: it shows the message named by the extra
 * QUICK_SMS_VALUE (and the others of its chat) with a field to answer it.
 */
public class QuickChatActivity extends AppModeNotifierActivity {

    public static final String EXTRA_MESSAGE_ID = "com.atomcall.atom.QUICK_SMS_VALUE";

    public static void show(Context context, String msgId) {
        Intent intent = new Intent(context, QuickChatActivity.class);
        intent.putExtra(EXTRA_MESSAGE_ID, msgId);
        // NEW_TASK is required when the context is not an Activity, such as a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.quick_chat_container);
        setContentView(container);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.quick_chat_container, new QuickChatFragment()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updated before the replace, so getIntent() returns the new message id to whatever reads
        // it afterwards.
        setIntent(intent);
        getSupportFragmentManager().beginTransaction().replace(R.id.quick_chat_container, new QuickChatFragment()).commit();
    }
}
