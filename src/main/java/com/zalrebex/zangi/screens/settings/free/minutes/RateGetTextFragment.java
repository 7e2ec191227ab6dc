package com.zalrebex.zangi.screens.settings.free.minutes;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Rating the app to get free minutes. Hosted by BaseFragmentActivity, which titles it.
 */
public class RateGetTextFragment extends BaseScreenFragment {
}
