package com.zalrebex.zangi.screens.settings.free.minutes;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The user's free minutes. Hosted by BaseFragmentActivity, which titles it.
 */
public class MyMinutesFragment extends BaseScreenFragment {
}
