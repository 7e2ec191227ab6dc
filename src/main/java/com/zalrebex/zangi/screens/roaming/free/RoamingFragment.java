package com.zalrebex.zangi.screens.roaming.free;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Free roaming. Hosted by BaseFragmentActivity, which titles it.
 */
public class RoamingFragment extends BaseScreenFragment {
}
