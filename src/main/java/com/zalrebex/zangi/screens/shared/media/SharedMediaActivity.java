/*
 * Hosts three tabs (media, documents, links) in a ViewPager and keeps one list of selected message
 * ids per tab, supplied by the tab fragments through setMediaList, setDocumentList and
 * setLinkList. Each setter recomputes selectedItemsCount, writes it into the ExtendedBar, and
 * shows the bar when the count is above zero or hides it otherwise. Bar buttons arrive in
 * buttonsClick. Delete removes the selected messages from storage, posts a conversation-changed
 * event and reloads every tab. Forward opens ForwardMessageFragment with the ids. Code 0 only
 * clears. Each of these three actions ends by clearing selection in all tabs and hiding the bar.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.listeners.ViewStateListener;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SharedMediaActivity extends AppModeNotifierActivity implements ExtendedBar.ExtendedBarDelegate {
    /**
     * These values are matched against TabInfo positions in getItem and instantiateItem to pick
     * the fragment class for a page.
     */
    public static final int MEDIA_TYPE_POSITION = 0;
    public static final int FILE_TYPE_POSITION = 1;
    public static final int LINK_TYPE_POSITION = 2;
    RelativeLayout toolBarLayout;
    RelativeLayout containerToolBar;
    ViewPager viewPager;
    TabLayout tabLayout;
    private final String TAG = SharedMediaActivity.class.getCanonicalName();
    /**
     * Points at the running activity from onCreate until onDestroy resets it to null.
     */
    public static SharedMediaActivity sInstance = null;
    /**
     * Package-visible so DocumentListFragment.openItem can read it to choose between opening a
     * file and toggling selection.
     */
    int selectedItemsCount = 0;
    private List<String> mediaList = new ArrayList<>();
    private List<String> documentList = new ArrayList<>();
    private List<String> linkList = new ArrayList<>();
    private ExtendedBar extendedBar;
    /**
     * Recorded by the pager adapter and cast to ViewStateListener in clearButtonClick and
     * removeAllSelects, so all three must be set before a bar button is pressed.
     */
    private Fragment tab1Freagment;
    private Fragment tab2Freagment;
    private Fragment tab3Freagment;

    public enum ButtonType {
        /**
         * These codes are the values buttonsClick switches on; code 0 is handled there as well but
         * has no constant here.
         */
        DELETE_BUTTON(1),
        FORWARD_BUTTON(2);

        public final int code;

        ButtonType(int code) {
            this.code = code;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.shared_media_activity);
        viewPager = (ViewPager) findViewById(R.id.pager);
        toolBarLayout = (RelativeLayout) findViewById(R.id.tool_bar_layout);

        containerToolBar = (RelativeLayout) findViewById(R.id.container_extend_bar);

        createSharedMediaToolBar();

        // LinkedHashMap keeps insertion order, so forward comes before delete when ExtendedBar
        // iterates the map.
        LinkedHashMap<Integer, Integer> buttons = new LinkedHashMap<>();
        buttons.put(ButtonType.FORWARD_BUTTON.code, R.drawable.ic_action_forward);
        buttons.put(ButtonType.DELETE_BUTTON.code, R.drawable.ic_action_delete);

        extendedBar = new ExtendedBar(this, buttons);
        extendedBar.setDelegate(this);
        containerToolBar.addView(extendedBar);

        if (getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(true);

        // The bar starts hidden and appears only once setSelectedCount sees at least one selected
        // item.
        hideExtandedBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    private void createSharedMediaToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.shared_media_text);

        // Relies on viewPager having been looked up in onCreate before this method runs; otherwise
        // setupTabs logs an error and returns without tabs.
        setupTabs(tabLayout, viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    class TabInfo {
        String title;
        int position;

        TabInfo(MediaFilterType type, String title, int i) {
            setType(type);
            setTitle(title);
            setPosition(i);
        }

        void setType(MediaFilterType type) {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        List<TabInfo> tabs;

        TabPagerAdapter(FragmentManager fm, List<TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            // The page index is mapped through TabInfo; with the list built in setupTabs, indices
            // 0, 1 and 2 map to themselves.
            position = tabs.get(position).getPosition();
            Fragment fragment = null;
            switch (position) {
                case MEDIA_TYPE_POSITION:
                    fragment = tab1Freagment = new MediaFragment();
                    break;
                case FILE_TYPE_POSITION:
                    fragment = tab2Freagment = new DocumentListFragment();
                    break;
                case LINK_TYPE_POSITION:
                    fragment = tab3Freagment = new LinkMediaFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also records the fragment here, because a FragmentStatePagerAdapter can hand back a
            // restored fragment without calling getItem, which would leave the field unset.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (tabs.get(position).getPosition()) {
                case MEDIA_TYPE_POSITION:
                    tab1Freagment = fragment;
                    break;
                case FILE_TYPE_POSITION:
                    tab2Freagment = fragment;
                    break;
                case LINK_TYPE_POSITION:
                    tab3Freagment = fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }
    }

    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) {
            Logger.error(TAG, "tabLayout || viewPager is NULL");
            return;
        }
        List<TabInfo> tabs = new ArrayList<>();

        String tab1 = getString(R.string.shared_media_tab_media);
        String tab2 = getString(R.string.shared_media_tab_documents);
        String tab3 = getString(R.string.shared_media_tab_links);
        tabLayout.addTab(tabLayout.newTab().setText(tab1).setTag(MediaFilterType.MEDIA), 0);
        tabLayout.addTab(tabLayout.newTab().setText(tab2).setTag(MediaFilterType.FILE), 1);
        tabLayout.addTab(tabLayout.newTab().setText(tab3).setTag(MediaFilterType.LINK), 2);
        tabs.add(new TabInfo(MediaFilterType.MEDIA, tab1, 0));
        tabs.add(new TabInfo(MediaFilterType.FILE, tab2, 1));
        tabs.add(new TabInfo(MediaFilterType.LINK, tab3, 2));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(adapter);
        // A limit of 3 covers every page, so all three tab fragments are instantiated and kept
        // alive.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setMediaList(List<String> messageList) {
        this.mediaList = messageList;
        setSelectedCount();
    }

    /**
     * The reference is replaced rather than copied, then the total is recounted.
     */
    public void setDocumentList(List<String> messageList) {
        this.documentList = messageList;
        setSelectedCount();
    }

    public void setLinkList(List<String> messageList) {
        this.linkList = messageList;
        setSelectedCount();
    }

    @Override
    public void buttonsClick(int menuId) {
        switch (menuId) {
            case 1:
                clearButtonClick();   //delete
                // After deletion the chat navigator is told its data needs refreshing.
                ChatNavigator.Navigator.setNeedsRefresh(true);
                break;
            case 2:
                forwardButtonClick(); //forward
                break;
            case 0:
                removeAllSelects();
                hideExtandedBar();
                break;
        }
    }

    private void clearButtonClick() {
        List<String> list = getAllSelectedMessages();
        for (int i = 0; i < list.size(); i++) {
            // Each selected id is deleted one at a time, whichever tab it came from.
            getStorageService().deleteMessage(list.get(i));
        }

        // The event is posted only when a current conversation with a jid exists. It carries that
        // jid and the update-position flag.
        if (ChatNavigator.Navigator.getCurrentConversation() != null && ChatNavigator.Navigator.getCurrentConversation().getConversationJid() != null) {
            Intent modelIntent = new Intent();
            modelIntent.putExtra("com.atomcall.atom.c_jid", ChatNavigator.Navigator.getCurrentConversation().getConversationJid());
            modelIntent.putExtra("com.atomcall.atom.c_update_position", true);
            NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.CONVERSATION_CHANGED, modelIntent);
        }

        ((ViewStateListener) tab1Freagment).onShow();
        ((ViewStateListener) tab2Freagment).onShow();
        ((ViewStateListener) tab3Freagment).onShow();
        // Runs after the onShow reloads, so the tabs rebuild their lists and then drop selection
        // state.
        removeAllSelects();
        hideExtandedBar();
    }

    private void removeAllSelects() {
        ((ViewStateListener) tab1Freagment).onHide();
        ((ViewStateListener) tab2Freagment).onHide();
        ((ViewStateListener) tab3Freagment).onHide();
        // New lists are assigned rather than clearing the old ones, so list objects previously
        // handed in by fragments are not changed.
        mediaList = new ArrayList<>();
        documentList = new ArrayList<>();
        linkList = new ArrayList<>();
        // Set directly rather than through setSelectedCount, so the count text is not rewritten;
        // callers hide the bar next.
        selectedItemsCount = 0;
    }

    private void forwardButtonClick() {
        // The cast holds because getAllSelectedMessages builds an ArrayList, which
        // putStringArrayListExtra requires.
        ArrayList<String> messageList = (ArrayList<String>) getAllSelectedMessages();
        Intent intent = new Intent();

        intent.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListAction, messageList);
        // The title is passed as a string resource id, not as text.
        intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        getScreenService().showFragment(ForwardMessageFragment.class, intent, null, false);

        removeAllSelects();
        hideExtandedBar();
    }

    private List<String> getAllSelectedMessages() {
        // Concatenates media, then documents, then links, keeping duplicates. For example, media
        // [m1], documents [d1, d2] and links [] give [m1, d1, d2].
        List<String> responseList = new ArrayList<>();
        responseList.addAll(mediaList);
        responseList.addAll(documentList);
        responseList.addAll(linkList);
        return responseList;
    }

    private void setSelectedCount() {
        // With the example lists above, the count is 1 + 2 + 0 = 3, so "3" is shown and the bar
        // becomes visible.
        selectedItemsCount = mediaList.size() + documentList.size() + linkList.size();
        // The text is updated only when the bar provides a count view.
        if (extendedBar.getCountOfSelectionTextView() != null) {
            extendedBar.getCountOfSelectionTextView().setText(String.valueOf(selectedItemsCount));
        }

        if (selectedItemsCount <= 0) {
            hideExtandedBar();
        } else {
            showExtandedBar();
        }
    }

    private void hideExtandedBar() {
        // The home icon is enabled while the bar is hidden; showExtandedBar disables it while the
        // bar is visible.
        if (getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(true);

        containerToolBar.setVisibility(View.GONE);
        extendedBar.setVisibility(View.GONE);
    }

    private void showExtandedBar() {
        if (getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(false);

        containerToolBar.setVisibility(View.VISIBLE);
        extendedBar.setVisibility(View.VISIBLE);
    }
}
