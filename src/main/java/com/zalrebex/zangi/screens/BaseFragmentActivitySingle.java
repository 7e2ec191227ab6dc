/*
 * Adds its own static sInstance on top of BaseFragmentActivity, set once the parent's onCreate has
 * finished and cleared after the parent's onDestroy, with info logs at both steps.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;

import com.zalrebex.zangi.core.utils.Logger;

public class BaseFragmentActivitySingle extends BaseFragmentActivity {
    private final String TAG = BaseFragmentActivitySingle.class.getCanonicalName();
    /**
     * Hides the parent's sInstance field; both end up pointing at this activity.
     */
    public static BaseFragmentActivitySingle sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
        Logger.info(TAG, "onDestroy");
    }
}
