package com.zalrebex.zangi.screens.settings.free.minutes;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The list of free-minutes offers. Hosted by BaseFragmentActivity, which titles it.
 */
public class FreeMinutesListFragment extends BaseScreenFragment {
}
