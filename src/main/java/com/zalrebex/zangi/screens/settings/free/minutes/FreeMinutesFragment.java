package com.zalrebex.zangi.screens.settings.free.minutes;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The free minutes offer; opened from a "minutes" link in a chat while free minutes are enabled.
 * Hosted by BaseFragmentActivity, which titles it.
 */
public class FreeMinutesFragment extends BaseScreenFragment {
}
