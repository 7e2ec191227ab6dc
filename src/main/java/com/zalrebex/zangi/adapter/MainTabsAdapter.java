/*
 * Supplies the four main screen fragments to a ViewPager by position and keeps a reference to
 * each, so callers can reach the live instance through getFragment. getItem builds a new fragment
 * only when the pager has none for that position. instantiateItem records whichever instance the
 * pager actually returns, including one the FragmentManager restored from saved state without
 * calling getItem. Positions map to chat, recent, contacts and more, in that order.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.sms.SmsTabScreen;

public class MainTabsAdapter extends FragmentStatePagerAdapter {

    private int tabCount;
    private Fragment chatFragment;
    private Fragment recentFragment;
    private Fragment contactsFragment;
    private Fragment moreFragment;

    /**
     * tabCount becomes the page count; getItem builds fragments only for positions 0 to 3.
     */
    public MainTabsAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    /**
     * Returns null for a tab the pager hasn't instantiated yet, or for any position outside 0 to
     * 3.
     */
    public Fragment getFragment(int position) {
        switch (position) {
            case 0:
                return chatFragment;
            case 1:
                return recentFragment;
            case 2:
                return contactsFragment;
            case 3:
                return moreFragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        BaseScreenFragment rootFragment = null;
        switch (position) {
            case 0:
                rootFragment = new SmsTabScreen();
                chatFragment = rootFragment;
                break;
            case 1:
                rootFragment = new ScreenTabRecent();
                recentFragment = rootFragment;
                break;
            case 2:
                rootFragment = new ContactsFragment();
                contactsFragment = rootFragment;
                break;
            case 3:
                rootFragment = new ScreenTabMore();
                moreFragment = rootFragment;
                break;
        }
        return rootFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a restored fragment instead of calling getItem, so the
        // stored reference is refreshed here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                chatFragment = fragment;
                break;
            case 1:
                recentFragment = fragment;
                break;
            case 2:
                contactsFragment = fragment;
                break;
            case 3:
                moreFragment = fragment;
                break;
        }
        return fragment;

    }
}
