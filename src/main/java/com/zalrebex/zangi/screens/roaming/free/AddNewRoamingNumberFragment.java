package com.zalrebex.zangi.screens.roaming.free;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Adding a free roaming number. Hosted by BaseFragmentActivity, which titles it.
 */
public class AddNewRoamingNumberFragment extends BaseScreenFragment {
}
