package com.zalrebex.zangi.screens.roaming.free;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The user's free roaming numbers. Hosted by BaseFragmentActivity, which titles it.
 */
public class MyFreeRoamingsFragment extends BaseScreenFragment {
}
