package com.zalrebex.zangi.screens.settings.more.settings;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * A settings page hosted by BaseFragmentActivity, which titles it "Settings".
 */
public class SettingsBaseFragment extends BaseScreenFragment {
}
