package com.zalrebex.zangi.screens.contacts;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.List;

/**
 * Told on the main thread that a typed number or email is not an app user: says so and offers to
 * invite friends.
 */
class ZangiLookupRunnable implements Runnable {

    private final ContactsFragment fragment;
    private final List<String> emails;

    ZangiLookupRunnable(ContactsFragment fragment, List<String> emails) {
        this.fragment = fragment;
        this.emails = emails;
    }

    @Override
    public void run() {
        if (fragment.getActivity() == null) {
            return;
        }
        BaseScreenFragment.showToastById(fragment.getActivity(), emails.isEmpty() ? R.string.titel_not_zangi_number : R.string.invalid_email);
        fragment.inviteFriends();
    }
}
