/*
 * Shows the device contact list in a recycler view, filters it by search text or by a saved
 * Zangi/all choice, and in chat screen types lets the user collect numbers into a selection. Input
 * comes from intent extras, the static pendingChatMembers hand-off and the contact cache:
 * onCreateView builds the adapter and loadContacts fills it. A selection travels from
 * onItemLongClick or contactActionListener through onContactChosen to toggleNumber, which edits
 * selectedMembers and the avatar chip strip, and then through updateAddGroupState, which updates
 * the adapter's check marks. The confirm menu item then starts a single chat, opens group setup,
 * or joins the chosen members to an existing group. setScreenType and pendingChatMembers must be
 * set before onCreateView runs, because the adapter, isChatMode and the filter are fixed there.
 */
package com.zalrebex.zangi.screens.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.ContactsScreenMode;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.RoomModel;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ProfileInfo;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.cache.ContactCache;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.PairCallback;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationToolBar;
import com.zalrebex.zangi.screens.GroupChatRoundAvatar;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.TabsHolder;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.TextMeasureUtils;
import com.zalrebex.zangi.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.jsoup.helper.StringUtil;

public class ContactsFragment extends BaseScreenFragment implements ItemClickListener, RoomModel {

	/**
	 * Serves both as this screen's tag and as the tag for every log line written here.
	 */
	private static String TAG = ContactsFragment.class.getCanonicalName();
	/**
	 * Static hand-off of existing chat members. onCreateView consumes it once and resets it to
	 * null, so only the next instance created picks these members up as its starting selection.
	 */
	public static List<ChatMember> pendingChatMembers;
	private RecyclerView contactsRecyclerView;
	private ContactsAdapter contactsAdapter;
	/**
	 * Members already in the chat. A contact whose Zangi number matches one of them cannot be
	 * selected again, and in GROUP_INFO they are removed from the selection before joining; the
	 * confirm action then sets this to null.
	 */
	private List<ChatMember> chatMembers;

	/**
	 * True for SINGLE_CHAT, GROUP_CHAT, GROUP_INFO and FORWARD_SCREEN. It forces the ZANGI filter,
	 * selects sorted wrappers in loadContacts and enables the adapter's not-found entries.
	 */
	private boolean isChatMode;
	private LinearLayoutManager layoutManager;
	private AsyncTask loadTask;

	/**
	 * Internal two-way state read only by updateLoadingState; loadContacts derives it from
	 * numberFilter, giving all for NON_ZANGI and zangi for every other value.
	 */
	private enum ContactsFilterType {

		all,
		zangi,
		favorite,
		search
	}

	private ContactsFilterType filterType = ContactsFilterType.zangi;

	/**
	 * Registers the screen tag and marks this fragment as the contacts tab screen before any
	 * lifecycle callback runs.
	 */
	public ContactsFragment() {
		setScreenTag(TAG);
		setCurrentScreen(ScreenName.TAB_CONTACTS);
	}

	/**
	 * cancel(false) lets an AsyncTask's running background step finish without interruption, but
	 * onPostExecute is then not delivered.
	 */
	private void cancelLoadTask() {

		if (loadTask != null && !loadTask.isCancelled())
			loadTask.cancel(false);
	}

	/**
	 * Makes the list the visible content pane by hiding the permission, invite, not-found and
	 * no-contact panes.
	 */
	private void showContactsList() {
		contactsRecyclerView.setVisibility(View.VISIBLE);
		contactsPermissionLayout.setVisibility(View.GONE);
		inviteLayout.setVisibility(View.GONE);
		noFoundView.setVisibility(View.GONE);
		noContactView.setVisibility(View.GONE);
	}

	private void hideMembersScroll() {
		membersScrollView.setVisibility(View.GONE);
	}

	/**
	 * Selects click handling, menu items and toolbar text. It comes from setScreenType or from the
	 * FOR_WHICH_SCREEN intent extra, and the extra wins because it is read later.
	 */
	public enum ContactsScreenType {
		CONTACTS_TAB,
		FORWARD_SCREEN,
		SINGLE_CHAT,
		GROUP_CHAT,
		GROUP_INFO,
	}

	private ContactsToolbarCallback contactsToolbarCallback;

	/**
	 * When a host sets this callback, the title and the selection count go to the host rather than
	 * the activity toolbar. onSearchFocusChanged receives true when the query field loses focus
	 * while search stays expanded.
	 */
	public interface ContactsToolbarCallback {
		void setTitle(String title);
		void onSearchFocusChanged(boolean hasFocus);
		void setStatus(ConversationToolBar.StatusState state, Object object);
	}

	public interface ContactActionListener {
		void onContactClick(ZangiContact contact);
		void onContactLongClick(ZangiContact contact);
	}

	private ContactsScreenType screenType = ContactsScreenType.CONTACTS_TAB;
	/**
	 * Holds a Conversation in GROUP_INFO; the confirm action and infoChanged cast or test it as
	 * one.
	 */
	private Object screenData = null;
	/**
	 * Persisted under the "lastSelectedMenuOption" setting and read again whenever the menu is
	 * prepared.
	 */
	private ContactFilterType numberFilter = ContactFilterType.ALL;


	/**
	 * Selected numbers keyed by ids from memberIdCounter. Each key is also the view id of that
	 * number's chip in groupMembersLayout, so one key removes both the entry and its chip. The
	 * size is capped at maxGroupMembers.
	 */
	private Map<Integer, ZangiNumber> selectedMembers = new HashMap<Integer, ZangiNumber>();
	/**
	 * Filled only by addZangiNumbers. When not empty, the multi-number choice in onContactChosen
	 * leaves these numbers out of the dialog.
	 */
	private List<ZangiNumber> zangiNumbers = new ArrayList<>();
	/**
	 * selectedNumber, selectedEmail and selectedExtId come from intent extras and pre-select a
	 * member shortly after the view is built; -1 means no ext id was given.
	 */
	private String selectedNumber = null;
	private String selectedEmail = null;
	private Long selectedExtId = -1L;

	private LinearLayout loaderBar;
	private LinearLayout groupMembersLayout;
	private HorizontalScrollView membersScrollView;
	private ScrollView contactsPermissionLayout;
	private LinearLayout progressLayout;
	private LinearLayout inviteLayout;
	private TextView zangiContactPlaceView;
	private TextView inviteTitleView;
	private TextView inviteTextView;
	private TextView noFoundView;
	private TextView noContactView;
	private com.zalrebex.zangi.screens.utils.AvatarLoader avatarLoader;
	private TextView abcLetterView;
	private boolean hasZangiContacts;
	/**
	 * E.164 numbers of the pending chat members. In GROUP_INFO, tapping one of these selected
	 * numbers shows an "already a member" dialog instead of removing it.
	 */
	private List<ZangiNumber> selectedZangiNumbers;
	private Toolbar toolbar;

	private BroadcastReceiver loaderReceiver;
	private BroadcastReceiver failedReceiver;
	/**
	 * Set only after onResume registers both receivers. onPause checks it, so a resume that
	 * returned early during an active call session is not followed by an unregister.
	 */
	private boolean receiversRegistered;


	/**
	 * Cleared by the confirm action in single and group chat. The next onPrepareOptionsMenu then
	 * makes the search text field non-focusable.
	 */
	private boolean searchFocusable = true;

	/**
	 * Assigned in onPrepareOptionsMenu. Until the menu is first prepared it is null, and every
	 * search helper checks for that.
	 */
	private MenuItem searchMenuItem;

	/**
	 * When set, a tab click reports the contact's ext id, and a single-member confirm reports the
	 * number and email, instead of opening contact info or starting a chat.
	 */
	PairCallback selectionListener; // will serve to notify when zangi select in list

	private BroadcastReceiver avatarUpdateReceiver;

	/**
	 * Built in onViewCreated and attached to the confirm item in onPrepareOptionsMenu, so the menu
	 * has to be prepared after the view is created to receive a listener.
	 */
	MenuItem.OnMenuItemClickListener confirmItemClickListener;

	/**
	 * Exposed through getContactActionListener. In the three chat-like screen types a click goes
	 * to the selection logic; otherwise it reports the ext id to selectionListener or opens
	 * contact info. A long click always offers to remove the favorite.
	 */
	ContactActionListener contactActionListener = new ContactActionListener() {
		@Override
		public void onContactClick(ZangiContact contact) {
			switch (screenType) {
				case SINGLE_CHAT:
				case GROUP_CHAT:
				case GROUP_INFO:
					onContactChosen(contact);
					return;
				default:
					Long extId = contact.getExtId();
					// The listener is read once into a local, so the null check and the call see
					// the same object.
					PairCallback tempListener = selectionListener;
					if (tempListener != null) {
						tempListener.onResult(extId, null);
					} else {
						openContactInfo(contact);
					}
					return;
			}
		}

		@Override
		public void onContactLongClick(ZangiContact contact) {
			showRemoveFavoriteDialog(contact);
		}
	};

	/**
	 * Acts only when the query is not empty. With an empty query the panes are left as they are,
	 * so clearing the search does not produce a "not found" state.
	 */
	private void showSearchEmpty() {
		if (!(getSearchText().length() == 0)) {
			noFoundView.setVisibility(View.VISIBLE);
			noContactView.setVisibility(View.GONE);
			inviteLayout.setVisibility(View.GONE);
			zangiContactPlaceView.setVisibility(View.GONE);
			inviteTitleView.setVisibility(View.GONE);
			inviteTextView.setVisibility(View.GONE);
			contactsRecyclerView.setVisibility(View.GONE);
			contactsPermissionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches to ADJUST_RESIZE after one second. The activity is checked again inside the posted
	 * block because the fragment can detach during the delay.
	 */
	private void setSoftInputAdjustResizeDelayed(){
		if (getActivity() != null) {
			MainApplication.Companion.getMainHandler().postDelayed(() -> {
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}, 1000);
		}
	}

	/**
	 * Applied at once so the layout does not resize while the keyboard is open for the search
	 * field.
	 */
	private void setSoftInputAdjustNothing(){
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	/**
	 * Returns when detached because getResources and getString need an attached fragment. The
	 * status text is "selected / limit members": 3 selected with the limit of 50 gives "3 / 50 "
	 * followed by the localized word for members.
	 */
	private void updateToolbarTitle() {
		if (!isAdded()) {
			return;
		}
		String fullMembersCount = maxGroupMembers + " " + getResources().getString(R.string.members_lowercase_text);
		String count = String.format("%s / %s", selectedMembers.size(), fullMembersCount);

		String title = getString(R.string.new_chat);

		if (contactsToolbarCallback != null) {
			contactsToolbarCallback.setTitle(title);
			contactsToolbarCallback.setStatus(ConversationToolBar.StatusState.GROUP, count);
		} else {
			if (toolbar != null) {
				toolbar.setTitle(title);
				toolbar.setSubtitle(count);
			}
		}
	}

	/**
	 * Set to 50 in onCreateView. toggleNumber refuses a new number once selectedMembers.size()
	 * equals it.
	 */
	int maxGroupMembers;

	/**
	 * Looks up the conversation by the id held in screenData and asks its group whether the
	 * current user is a member. Any exception along that chain, such as screenData not being a
	 * Conversation, returns false, so the user is then treated as a member.
	 */
	private boolean isNotGroupMember() {
		boolean containsMember;
		try {
			containsMember = getContactRepository().getConversationById(Long.valueOf(((Conversation) screenData).getConversationFildId())).getZangiGroup().containsMember(getUsername());
		} catch (Exception e) {
			return false;
		}
		return !containsMember;
	}

	/**
	 * Does nothing unless the contacts permission check passes. It then shows the invite pane and
	 * hides its title and text lines, and shows the no-contact text only when the contact cache
	 * was empty at the last loadContacts.
	 */
	private void showGroupMembersLayout() {

		if (getActivity() == null)
			return;

		if (PermissionUtils.checkPermission(getActivity(), 1006, false, null)) {
			inviteLayout.setVisibility(View.VISIBLE);
			zangiContactPlaceView.setVisibility(View.GONE);
			inviteTitleView.setVisibility(View.GONE);
			inviteTextView.setVisibility(View.GONE);
			noFoundView.setVisibility(View.GONE);
			contactsPermissionLayout.setVisibility(View.GONE);

			if (hasZangiContacts)
				noContactView.setVisibility(View.GONE);
			else
				noContactView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The visibility changes are posted with runOnUiThread, so this may be called from any thread
	 * while the fragment is attached.
	 */
	private void showNoPermission() {

		if (getActivity() == null)
			return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                contactsPermissionLayout.setVisibility(View.VISIBLE);
                contactsRecyclerView.setVisibility(View.GONE);
                inviteLayout.setVisibility(View.GONE);
                noFoundView.setVisibility(View.GONE);
                noContactView.setVisibility(View.GONE);
            }
        });
	}

	private void showMembersScroll() {
		membersScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Without contact permission and with nothing selected, the permission pane is shown and no
	 * count is taken. Otherwise the contact count is read on a new thread and posted to the main
	 * looper for updateLoadingState. Each call starts its own thread, and the last posted result
	 * decides the pane.
	 */
	@SuppressLint("StaticFieldLeak")
	private void reloadContacts() {
		if (!PermissionUtils.checkPermission(getActivity(), 1006, false, null) && selectedMembers.size() < 1) {
			showNoPermission();
			return;
		}

		new Thread(() -> {
			final int size = getContactRepository().getContactCount();

			new Handler(Looper.getMainLooper()).post(() -> {
				updateLoadingState(size);
			});
		}).start();

	}

	/**
	 * Returns true whenever the menu item exists, whether or not search was expanded.
	 */
	public boolean collapseSearchView() {
		MenuItem item = searchMenuItem;
		if (item != null) {
			MenuItemCompat.collapseActionView(item);
			return true;
		}
		return false;
	}

	/**
	 * False before the menu has been prepared or when the item refuses to expand.
	 */
	public boolean expandSearchView() {
		MenuItem item = searchMenuItem;
		return item != null && MenuItemCompat.expandActionView(item);
	}

	public ContactActionListener getContactActionListener() {
		return contactActionListener;
	}

	public boolean isSearchExpanded() {
		MenuItem item = searchMenuItem;
		return item != null && MenuItemCompat.isActionViewExpanded(item);
	}

	public void openAddToFavorites() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.CONTACTS_SCREEN_MODE, numberFilter == ContactFilterType.ZANGI ? ContactsScreenMode.ADD_TO_FAVORITES_ZANGI : ContactsScreenMode.ADD_TO_FAVORITES_All);
		NotificationHelper.getInstance().getAudioPlayer().showFragment(MultiSelectContactsFragment.class, intent, null, false);
	}

	public void inviteFriends() {
		showInviteFriends(getActivity());
	}

	/**
	 * Yields "" before the menu exists or when the action view is not a SearchView.
	 * showSearchEmpty relies on this to stay silent.
	 */
	public String getSearchText() {
		MenuItem item = searchMenuItem;
		return item != null && item.getActionView() != null && searchMenuItem.getActionView() instanceof SearchView
				? ((SearchView) searchMenuItem.getActionView()).getQuery().toString() : "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any touch on the list hides the keyboard. Returning false leaves the event to the
		// RecyclerView, so scrolling and clicks still work.
		contactsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				hideKeyboard(v);
				return false;
			}
		});

		contactsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Avatar loading pauses only while a fling settles; dragging or idle resumes it,
				// and onPause also resumes it so the loader is not left paused.
				if (newState == RecyclerView.SCROLL_STATE_SETTLING) {

					avatarLoader.setPaused(true);
				} else {
					avatarLoader.setPaused(false);
				}
			}

			// Shows the name of the first visible contact in the letter view. Items without a
			// contact object, blank names and a single-space name are skipped, and nothing is
			// updated while the member chip strip is visible.
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				ContactWrapper item = (ContactWrapper) contactsAdapter.getItem(firstVisibleItem);
				if (item != null) {
					if (item.getContactObj() != null) {
						String name = item.getName();
						if (!(name.isEmpty() || (name.equals(" "))) && membersScrollView.getVisibility() != View.VISIBLE) {
							abcLetterView.setText(name);
						}
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "OnCreateView");
		// Without this call onPrepareOptionsMenu is not invoked, and the search and confirm items
		// would never be set up.
		setHasOptionsMenu(true);
		Activity act = getActivity();
		if (act instanceof BaseFragmentActivity) {
			toolbar = ((BaseFragmentActivity) act).toolbar;
		}

		View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);

		//initialisations
		loaderBar = (LinearLayout) view.findViewById(R.id.loader_bar);
		contactsRecyclerView = (RecyclerView) view.findViewById(R.id.rv_contacts);
		contactsRecyclerView.setHasFixedSize(true);

		abcLetterView = (TextView) view.findViewById(R.id.abc_letter);
		inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout);

		contactsPermissionLayout = (ScrollView) view.findViewById(R.id.contacts_permission_layout);
		Button permissionSettingsButton = (Button) view.findViewById(R.id.permission_settings_button);
		groupMembersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
		membersScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
		progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		zangiContactPlaceView = (TextView) view.findViewById(R.id.zangi_contact_place);
		inviteTitleView = (TextView) view.findViewById(R.id.zangi_contact_invite_title);
		inviteTextView = (TextView) view.findViewById(R.id.zangi_contact_invite_text);
		noFoundView = (TextView) view.findViewById(R.id.tv_no_found);
		noContactView = (TextView) view.findViewById(R.id.tv_no_contact);

		// Asks for the contacts permission again with its request dialog. The result callback is
		// empty, so the panes only change on the next reloadContacts.
		permissionSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionUtils.checkPermission(v.getContext(), 1006, true, (permissionList, isAllAccept) -> {
				});
			}
		});

		int contactImageSize = ViewUtils.getContactImageSize(getActivity());

		avatarLoader = com.zalrebex.zangi.screens.utils.AvatarLoader.create(getActivity(), contactImageSize, R.drawable.ic_default_contact_avatar);

		// Group selection limit that toggleNumber and the toolbar count both read.
		maxGroupMembers = 50;

		//obtaining data from intent
		Intent intent = getActivity().getIntent();
		// Intent extras are read after any setScreenType call, so FOR_WHICH_SCREEN overrides the
		// screen type set by the caller.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("FOR_WHICH_SCREEN")) {
					screenType = (ContactsScreenType) extras.get("FOR_WHICH_SCREEN");
				}
				if (extras.containsKey("KEY_SELECTED_NUMBER")) {
					selectedNumber = extras.getString("KEY_SELECTED_NUMBER", null);
				}
				if (extras.containsKey("KEY_SELECTED_EMAIL")) {
					selectedEmail = extras.getString("KEY_SELECTED_EMAIL", null);
				}
				if (extras.containsKey("com.atomcall.atom.selectedcontactextid")) {
					selectedExtId = extras.getLong("com.atomcall.atom.selectedcontactextid", -1L);
				}
			}
		}

		// Pre-selects the pending members. Each member jid becomes an E.164 number and a
		// ZangiNumber with the member's email; it is toggled into the selection only when the
		// number can be formatted. The chip shows the contact found by jid, or the profile when
		// there is none.
		if (pendingChatMembers != null) {
			chatMembers = pendingChatMembers;
			pendingChatMembers = null;
			String number;
			selectedZangiNumbers = new ArrayList<>();
			for (int i = 0; i < chatMembers.size(); i++) {

				String memberJid = chatMembers.get(i).getMemberJid();
				number = PhoneUtils.toE164(memberJid);
				ZangiNumber zangiNumber = TextMeasureUtils.createZangiNumber(number, chatMembers.get(i).getMemberEmail());
				selectedZangiNumbers.add(zangiNumber);
				ContactWrapper contactWrapper = new ContactWrapper();
				// A not-found wrapper carrying the bare number; it is the wrapper handed to
				// toggleNumber and kept by the chip's click handler.
				contactWrapper.setNotFinded(number);

				ZangiContact contact = getContactImporter().getContactByNumber(memberJid);
				String e164Number = PhoneUtils.formatNumber(zangiNumber.getNumber(), PhoneUtils.getCountryCode(), false);
				if (e164Number != null) {
					toggleNumber(contactWrapper, contact, zangiNumber);
				}
			}
		}

		// The adapter receives this fragment as its ItemClickListener and the selectedMembers map,
		// then is attached with a fresh layout manager and an emptied recycled-view pool.
		contactsAdapter = new ContactsAdapter(this, getActivity(), screenType);
		contactsAdapter.setNumbers(selectedMembers);
		layoutManager = new LinearLayoutManager(getContext());
		contactsRecyclerView.setLayoutManager(layoutManager);
		contactsRecyclerView.getRecycledViewPool().clear();
		contactsRecyclerView.setAdapter(contactsAdapter);
		contactsRecyclerView.setItemAnimator(new DefaultItemAnimator());

		isChatMode = screenType.ordinal() == ContactsScreenType.SINGLE_CHAT.ordinal() || screenType.ordinal() == ContactsScreenType.GROUP_CHAT.ordinal() || screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() || screenType.ordinal() == ContactsScreenType.FORWARD_SCREEN.ordinal();

		// Only GROUP_INFO registers as a room model, which lets infoChanged close the screen when
		// adding members becomes admin-only; onDestroy removes it.
		if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
			RoomManager.INSTANCE.addModel(this);
		}

		// The saved filter is restored first. Chat modes then force ZANGI and save it, so the
		// contacts tab also opens with ZANGI after a chat picker was shown.
		numberFilter = ContactFilterType.fromValue(SettingsService.getInstance().getInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue()));

		if (isChatMode) {
			numberFilter = ContactFilterType.ZANGI;
			SettingsService.getInstance().putInt("lastSelectedMenuOption", numberFilter.getValue());
		}
		loadContacts(true);

		// The chip strip is shown for GROUP_INFO and hidden for the tab and forward screens;
		// single and group chat keep the layout's own visibility.
		switch (screenType) {
			case SINGLE_CHAT:
			case GROUP_CHAT:
				break;
			case GROUP_INFO:
				groupMembersLayout.setVisibility(View.VISIBLE);
				break;
			default:
				groupMembersLayout.setVisibility(View.GONE);
				break;
		}

		// Pre-selects one passed number after a delay so the views are laid out. With an ext id,
		// the matching number of the local contact is toggled after 500 ms. With an email, a Zangi
		// number is built from the extras. Otherwise, after 1000 ms, the number goes through
		// onContactChosen as a not-found entry, which checks it with the server.
		if (selectedNumber != null) {
			String countryCode = PhoneUtils.getCountryCode();
			String num = PhoneUtils.formatNumber(selectedNumber, countryCode, false);
			if (selectedExtId != -1) {

				ZangiContact contact = ContactsManager.INSTANCE.getContactByNumber(selectedNumber);
				ZangiNumber zangiNum = null;
				if (num != null && contact != null) {

					// Both sides are formatted with the same country code before comparing, so a
					// local and an international form of one number still match.
					for (ZangiNumber zn : contact.getNumbers()) {
						String n = PhoneUtils.formatNumber(zn.getNumber(), countryCode, false);
						if (num.equals(n)) {
							zangiNum = zn;
							break;
						}
					}
				}

				if (zangiNum != null) {

					final ZangiContact finalContact = contact;
					final ZangiNumber finalZangiNum = zangiNum;
					view.postDelayed(new Runnable() {
						@Override
						public void run() {

							final ContactWrapper wrapper = new ContactWrapper();
							wrapper.setContactObj(finalContact);
							updateAddGroupState(wrapper, toggleNumber(wrapper, finalContact, finalZangiNum));
						}
					}, 500);
				}
			} else if (!TextUtils.isEmpty(selectedEmail)) {
				final ZangiNumber finalZangiNum = new ZangiNumber();
				finalZangiNum.setNumber(selectedNumber);
				finalZangiNum.setEmail(selectedEmail);
				finalZangiNum.setZangi(true);
				finalZangiNum.setFullNumber(num);
				final ContactWrapper finalContactWrapper = new ContactWrapper();
				finalContactWrapper.setNotFinded(selectedNumber);

				view.postDelayed(new Runnable() {
					@Override
					public void run() {

						updateAddGroupState(finalContactWrapper, toggleNumber(finalContactWrapper, null, finalZangiNum));
					}
				}, 500);

			} else if (num != null) {

				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						ContactWrapper contactWrapper = new ContactWrapper();
						contactWrapper.setNotFinded(selectedNumber);
						onContactChosen(contactWrapper);
					}
				}, 1000);
			}
		}
		return view;
	}

	/**
	 * Undoes what the lifecycle set up: it removes the NotificationCenter observers added in
	 * onViewCreated, unregisters the avatar receiver registered there, and drops the room model
	 * registration.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadTask();
		NotificationCenter.INSTANCE.removeObserver(this);
		getActivity().unregisterReceiver(avatarUpdateReceiver);
		RoomManager.INSTANCE.removeModel(this);
	}

	/**
	 * The filter item switches between ALL and ZANGI, saves the new value and refilters. Its title
	 * always names the other choice: after switching to ZANGI it reads "all contacts".
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.invite_friends:
				inviteFriends();
				break;
			case R.id.zangi_all:

				if (numberFilter == ContactFilterType.ALL) {

					SettingsService.getInstance().putInt("lastSelectedMenuOption", ContactFilterType.ZANGI.getValue());
					item.setTitle(R.string.all_contacts);
					numberFilter = ContactFilterType.ZANGI;

					setContactsFilter(numberFilter);
				} else if (numberFilter == ContactFilterType.ZANGI) {

					SettingsService.getInstance().putInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue());
					item.setTitle(R.string.zangi_contacts);
					numberFilter = ContactFilterType.ALL;

					setContactsFilter(numberFilter);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unregisters both receivers only when onResume registered them, then clears the flag so a
	 * second pause does not unregister twice.
	 */
	@Override
	public void onPause() {
		super.onPause();
		avatarLoader.setPaused(false);
		Logger.debug(TAG, "!!! onPause");
		Activity activity = getActivity();
		if (receiversRegistered && failedReceiver != null && activity != null) {
			activity.unregisterReceiver(failedReceiver);
		}
		if (receiversRegistered && loaderReceiver != null && activity != null) {
			activity.unregisterReceiver(loaderReceiver);
		}
		receiversRegistered = false;
	}

	/**
	 * The whole menu is cleared and inflated again on each call, so items and listeners are not
	 * duplicated; searchMenuItem is reassigned each time.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (menu == null || getActivity() == null)
			return;

		menu.clear();

		getActivity().getMenuInflater().inflate(R.menu.tab_contact_menu, menu);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		// Without an unlimited max width the expanded SearchView would not fill the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);

		SearchView.SearchAutoComplete searchAutocompleteView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		// Focus lost while search stays expanded schedules ADJUST_RESIZE and tells the host true;
		// any other change sets ADJUST_NOTHING at once and tells the host false. The soft input
		// mode is applied again below whether or not a host callback is set.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (contactsToolbarCallback != null) {
					if (!hasFocus && isSearchExpanded()) {
						contactsToolbarCallback.onSearchFocusChanged(true);
						setSoftInputAdjustResizeDelayed();
					} else {
						contactsToolbarCallback.onSearchFocusChanged(false);
						setSoftInputAdjustNothing();
					}
				}

				if (!hasFocus && isSearchExpanded()) {
					setSoftInputAdjustResizeDelayed();
				} else {
					setSoftInputAdjustNothing();
				}

			}
		});

		// Zeroes the left and right margins of the edit frame while keeping its top and bottom
		// margins, and applies them to the text field.
		LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
		if (searchEditFrame != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
			params.setMargins(0, params.topMargin, 0, params.bottomMargin);
			searchAutocompleteView.setLayoutParams(params);
		}
		searchAutocompleteView.setPadding(0, searchAutocompleteView.getPaddingTop(), 0, searchAutocompleteView.getPaddingBottom());
		searchAutocompleteView.setTextColor(getResources().getColor(R.color.color_white));
		searchAutocompleteView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));

		// searchFocusable is cleared after a chat confirm, so a menu rebuilt after that keeps the
		// field from taking focus.
		if(!searchFocusable){
			searchAutocompleteView.setFocusable(false);
		}

		// This hint color replaces the one set a few lines above, because it is applied later.
		searchAutocompleteView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
		searchAutocompleteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String newText) {

				// An empty query restores the saved filter, while any text searches ALL contacts.
				// With ZANGI selected, typing "an" can therefore match non-Zangi contacts too.
				if (newText == null || newText.isEmpty()) {
					contactsAdapter.setFilterType(numberFilter);
				} else {
					contactsAdapter.setFilterType(ContactFilterType.ALL);
				}

				// When filtering completes, a count above zero shows the list; zero shows the
				// not-found pane, which only appears if the query is not empty.
				contactsAdapter.getFilter().filter(newText, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						if (count > 0) {
							showContactsList();
						} else {
							showSearchEmpty();
						}
					}
				});

				// Returning false leaves the SearchView's own handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				contactsAdapter.getFilter().filter(query);
				return false;
			}
		});

		// Both handlers return true so that expanding and collapsing are allowed to happen.
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) { // cancel search
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
		});

		final MenuItem confirmItem = menu.findItem(R.id.confirm_button);
		confirmItem.setOnMenuItemClickListener(confirmItemClickListener);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		MenuItem filter = menu.findItem(R.id.zangi_all);

		// The filter is read again from settings, so the item title follows the saved value even
		// if another instance changed it.
		numberFilter = ContactFilterType.fromValue(SettingsService.getInstance().getInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue()));

		if (numberFilter == ContactFilterType.ALL)
			filter.setTitle(R.string.zangi_contacts);
		else
			filter.setTitle(R.string.all_contacts);

		MenuItem invite = menu.findItem(R.id.invite_friends);

		// Group screens expand search at once, single chat does not; all three chat modes hide the
		// filter and invite items. Forward hides the filter and confirm items, and the tab hides
		// only confirm.
		switch (screenType) {

			case SINGLE_CHAT:
			case GROUP_CHAT:
			case GROUP_INFO:
				searchAutocompleteView.setHint(R.string.enter_name_or_num_or_email_text);
				updateToolbarTitle();
				if (screenType.ordinal() != ContactsScreenType.SINGLE_CHAT.ordinal()) {
					expandSearchView();
				}
				filter.setVisible(false);
				invite.setVisible(false);
				break;
			case FORWARD_SCREEN:
				filter.setVisible(false);
				confirmItem.setVisible(false);
				searchAutocompleteView.setHint(R.string.search);
				break;
			default:
				confirmItem.setVisible(false);
				searchAutocompleteView.setHint(R.string.search);
				break;
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * While a call session is active, the method returns before registering receivers, scheduling
	 * a sync or reloading, and receiversRegistered stays false. Otherwise it registers the failure
	 * and loader receivers, schedules a contact sync and reloads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AvSession.hasActiveSession()) {
			return;
		}
		Logger.debug(TAG, "!!!!!onResume");
		getActivity().registerReceiver(failedReceiver, new IntentFilter("com.atomcall.atom.info_contact_load_failed"));
		getActivity().registerReceiver(loaderReceiver, new IntentFilter("com.atomcall.atom.contact_show_loader"));
		receiversRegistered = true;
		ContactSyncService.getInstance().scheduleSync();
		reloadContacts();
	}

	/**
	 * Creates the receivers that onResume registers and adds the observers that onDestroy removes;
	 * it runs before onResume, so the receivers exist when registration happens.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.debug(TAG, "!!!!!onViewCreated");
		contactsRecyclerView.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= 21) {
			contactsRecyclerView.setNestedScrollingEnabled(true);
		}

		failedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.debug(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
				reloadContacts();
			}
		};

		// A new favorite triggers a refilter with an empty query, which rebuilds the visible list.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.ADD_FAVORITE, obj -> {
			contactsAdapter.getFilter().filter("");
			return Unit.INSTANCE;
		});

		loaderReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaderBar.setVisibility(View.VISIBLE);
			}
		};

		// created but never registered
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Long extId = intent.getLongExtra("com.atomcall.atom.updatedcontactextid", -1L);
				ArrayList<Integer> extIds = intent.getIntegerArrayListExtra("com.atomcall.atom.updateContactListUI_EXTID");
				if (extIds != null && extIds.size() > 0) {
					contactsRecyclerView.getRecycledViewPool().clear();
					new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), contactsAdapter, extIds, numberFilter);
				}
				Logger.debug(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + extId);
				if (extId > -1L) {
					refreshContactItem(extId);
				}
				reloadContacts();
				loaderBar.setVisibility(View.GONE);
			}
		};

		// The event carries an Intent. An ext id above -1 refreshes that row; a deleted user id
		// other than -1 removes that contact's numbers from the selection; then the list is
		// reloaded without re-applying the filter type, and the loader bar is hidden.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.CONTACT_LIST_CHANGED, obj -> {
			Intent changeIntent = (Intent) obj;
			Long extId = changeIntent.getLongExtra("com.atomcall.atom.updatedcontactextid", -1L);
			Long deletedUser = changeIntent.getLongExtra("deleteUser", -1L);
			Logger.debug(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + extId);
			Logger.debug(TAG, "!!!!!////////////// " + deletedUser);
			if (extId > -1L) {
				refreshContactItem(extId);
			}
			reloadContacts();
			// Passed as a String because onUserDeleted compares it with String.valueOf of each
			// number's contact ext id.
			if (deletedUser.longValue() != -1L) {
				onUserDeleted(String.valueOf(deletedUser));
			}
			loadContacts(false);
			loaderBar.setVisibility(View.GONE);
			return Unit.INSTANCE;
		});

		// If the view is created again, the receiver from the earlier view is unregistered before
		// a new one replaces it, so two receivers are not left registered.
		if (avatarUpdateReceiver != null) {
			getActivity().unregisterReceiver(avatarUpdateReceiver);
		}
		avatarUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				contactsAdapter.notifyDataSetChanged();
			}
		};

		// Every path returns false, which leaves the item click to normal menu handling.
		confirmItemClickListener = item -> {

			String email = null;
			switch (screenType) {
				case SINGLE_CHAT:
				case GROUP_CHAT:
					searchFocusable = false;
					hideKeyboard(searchMenuItem.getActionView());
					// A single selection starts a one-to-one chat. Outside license builds, a full
					// number containing the user's own number is refused; otherwise the number and
					// email go to selectionListener when set, or a conversation is started and a
					// BaseFragmentActivity host is finished.
					if (selectedMembers.size() == 1) { // checking selected number device number

						ZangiNumber numToCheck = selectedMembers.values().iterator().next();

						if (!AppConstants.IS_LICENSE_VERSION && numToCheck.getFullNumber().contains(PhoneUtils.getMyNumber())) {
							showToastRes(R.string.same_number_as_registered_chat);
							return false;
						}

						String number = numToCheck.getNumber();
						if (!TextUtils.isEmpty(numToCheck.getEmail())) {
							email = numToCheck.getEmail();
						}

						PairCallback tempListener = selectionListener;
						if (tempListener != null && number != null) {
							tempListener.onResult(number, email);
							break;
						}
						// no listener -> usual one by one chat
						startConversationWithOptions(number, null, null, false, false);
						if (getActivity() instanceof BaseFragmentActivity) {
							getActivity().finish();
						}
						break;
					}

					// Two or more selections open GroupMembersActivity with the numbers, and
					// finish the activity of a contact info screen that is still held by its
					// reference.
					if (selectedMembers.size() > 1) {
						ArrayList<ZangiNumber> groupChatMembers = new ArrayList<ZangiNumber>();
						for (ZangiNumber value : selectedMembers.values()) {
							groupChatMembers.add(value);
						}

						Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
						intent.putExtra("com.atomcall.atom.GET_GROUP_CHAT_NUMBERS", groupChatMembers);
						intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
						startActivity(intent);

						if (ContactInfoFragmentView.instanceRef != null && ContactInfoFragmentView.instanceRef.get() != null
								&& ContactInfoFragmentView.instanceRef.get().getActivity() != null) {
							FragmentActivity infoActivity = ContactInfoFragmentView.instanceRef.get().getActivity();
							infoActivity.finish();
						}
						break;
					}

					// Reached only when nothing is selected.
					showToastRes(R.string.enter_contact_number);
					break;
				// GROUP_INFO adds members to an existing group. It goes back without joining when
				// the user is not a member or the conversation is not a group; otherwise it drops
				// numbers already in the group, sends a join request for each remaining number
				// that formats, shows a toast for each that does not, and then goes back.
				case GROUP_INFO:

					if (screenData != null) {
						if (isNotGroupMember()) {
							goBack();
							return false;
						}
						Conversation conversation = (Conversation) screenData;

						if (!conversation.isGroup()) {
							goBack();
							return false;
						}

						ZangiGroup zangiGroup = conversation.getZangiGroup();
						if (chatMembers != null) {
							for (ChatMember member : chatMembers) {
								String n = PhoneUtils.toE164(member.getMemberJid());
								for (ZangiNumber value : selectedMembers.values()) {
									if (n.equals(value.getE164Number())) {
										// Keys are handed out from 1 upward, so the 0 returned for
										// an absent value matches no entry, and remove(0) changes
										// nothing.
										int key = findMemberKey(selectedMembers, value);
										selectedMembers.remove(key);
										// The break stops iterating values right after the
										// removal, which avoids modifying the map during
										// iteration, and removes at most one selected entry per
										// existing member.
										break;
									}
								}
							}
						}

						// Cleared before joining, so later selections are no longer checked
						// against the old member list.
						chatMembers = null;
						for (ZangiNumber value : selectedMembers.values()) {
							String number = PhoneUtils.formatNumber(value.getNumber(), PhoneUtils.getCountryCode(), false);
							if (number != null) {
								ChatMember chatMember = new ChatMember(number, MemberRole.MEMBER);
								chatMember.setGroupUid(zangiGroup.getFiledUid());
								chatMember.setGroupId(zangiGroup.getFiledId());
								ZangiEngine.getInstance().getMessagingService().joinGroup(conversation, chatMember);
								// Skips the invalid-number toast for a number that formatted and
								// was sent to joinGroup.
								continue;
							}
							showToastRes(R.string.invalid_number);
						}
						goBack();
					}
					break;
				default:
					break;
			}

			return false;
		};

		getActivity().registerReceiver(avatarUpdateReceiver, new IntentFilter("com.atomcall.atom.UPDATE_SINGLE_CONTACT_AVATAR"));
	}

	/**
	 * Records the contact and its ext id in ContactsManager and marks it as not opened from a
	 * chat, then starts the contact info activity; a null contact does nothing.
	 */
	private void openContactInfo(ZangiContact contact) {

		if (contact == null) {
			return;
		}
		ContactsManager.INSTANCE.setCurrentContact(contact);
		ContactsManager.INSTANCE.setCurrentContactExtId(contact.getExtId());
		ContactsManager.INSTANCE.setOpenedFromChat(false);
		AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
	}

	/**
	 * Reached from onItemLongClick. Chat modes pass the wrapper to onContactChosen. Otherwise the
	 * id is taken from the contact, then the favorite, then the not-found string, and is sent to
	 * selectionListener; without a listener, only a Long id opens contact info, so a not-found
	 * number opens nothing.
	 */
	private void onContactItemClicked(int position) {
		ContactWrapper contactWrapper = (ContactWrapper) contactsAdapter.getItem(position);

		switch (screenType) {
			case SINGLE_CHAT:
			case GROUP_CHAT:
			case GROUP_INFO:
				onContactChosen(contactWrapper);
				break;
			default:
				if (contactWrapper != null) {
					ZangiContact contact = null;
					Object extId = null;
					if (contactWrapper.getContactObj() != null) {
						contact = contactWrapper.getContactObj();
						extId = contactWrapper.getContactObj().getExtId();
					} else if (contactWrapper.getFavoriteObj() != null) {
						contact = contactWrapper.getFavoriteObj();
						extId = contactWrapper.getFavoriteObj().getExtId();
					} else if (contactWrapper.getNotFinded() != null) {
						extId = contactWrapper.getNotFinded();
					}

					final PairCallback tempListener = selectionListener;
					if (tempListener != null) {
						selectionListener.onResult(extId, null);
					} else {
						if (extId instanceof Long) {
							openContactInfo(contact);
						}
					}
				}
				break;
		}
	}

	/**
	 * A contact deleted from the device leaves the selection with all its numbers.
	 */
	private void onUserDeleted(String extId) {
		// Iterates over a copy of the entries so removing from the map inside the loop is allowed;
		// each entry's key also finds its chip view to remove.
		for (Map.Entry<Integer, ZangiNumber> entry : new ArrayList<>(selectedMembers.entrySet())) {
			if (String.valueOf(entry.getValue().getContactExtId()).equals(extId)) {
				groupMembersLayout.removeView(groupMembersLayout.findViewById(entry.getKey()));
				selectedMembers.remove(entry.getKey());
			}
		}
		// Hides the chip strip once the deletion leaves no selection.
		if (selectedMembers.isEmpty()) {
			hideMembersScroll();
		}
		updateToolbarTitle();
	}

	public boolean isListLoaded() {
		return contactsAdapter != null && contactsAdapter.getItemCount() > 0;
	}

	/**
	 * Scrolls a list that is not at its top back to the top; false when it already is there.
	 */
	public boolean scrollToTop() {
		// A list that is empty reports NO_POSITION (-1) and counts as already at the top, so
		// nothing scrolls.
		if (layoutManager == null || layoutManager.findFirstCompletelyVisibleItemPosition() <= 0) {
			return false;
		}
		contactsRecyclerView.smoothScrollToPosition(0);
		return true;
	}

	/**
	 * Shows the invite pane only when the count is 0 and the filter state is zangi; a count of 0
	 * under NON_ZANGI still shows the list. The non-short-circuit & evaluates both sides, which
	 * here has no side effects.
	 */
	private void updateLoadingState(int contactsCount) {
		boolean showGroupMembersLayout = (contactsCount == 0) & (filterType == ContactsFilterType.zangi);
		if (showGroupMembersLayout) {
			showGroupMembersLayout();

		} else {
			showContactsList();
		}
	}

	/**
	 * Appends only numbers flagged as Zangi. Earlier entries are kept and duplicates are not
	 * checked; a null or empty list adds nothing.
	 */
	public void addZangiNumbers(List<ZangiNumber> numbers) {

		if (numbers != null && numbers.size() != 0) {
			for (ZangiNumber number : numbers) {

				if (number.isZangi()) {
					zangiNumbers.add(number);
				}
			}
		}
	}

	/**
	 * Clears the recycled-view pool so the row is rebound, then notifies the index that
	 * indexOfContact gives for the id.
	 */
	public void refreshContactItem(Long contactId) {
		contactsRecyclerView.getRecycledViewPool().clear();
		contactsAdapter.notifyItemChanged(contactsAdapter.indexOfContact(contactId));
	}

	/**
	 * Turns a chosen favorite number or contact wrapper into a selection change; null and other
	 * types do nothing. Each successful path ends in updateAddGroupState with toggleNumber's
	 * result.
	 */
	private void onContactChosen(Object chosenItem) {

		if (chosenItem == null) {
			return;
		}

		// A favorite number counts only if it is Zangi, and only when its contact can still be
		// found by ext id.
		if (chosenItem instanceof ZangiFavoriteNumber) {

			ZangiFavoriteNumber item = (ZangiFavoriteNumber) chosenItem;

			if (item.isZangi()) {

				ZangiContact contact = getContactImporter().getContactById(Long.valueOf(item.getContactExtId()));

				if (contact != null) {
					updateAddGroupState(null, toggleNumber(null, contact, item));
				}
			}

		} else if (chosenItem instanceof ContactWrapper) {

			final ContactWrapper wrapper = (ContactWrapper) chosenItem;
			ZangiContact contact = wrapper.getContactObj();
			if (contact != null) {
				contact = wrapper.getContactObj();

				final List<ZangiNumber> onlyZangiNumbersList = contact.getOnlyZangiNumbersList();
				// The user's own contact is refused with a toast.
				if (contact.isMe()) {
					BaseScreenFragment.showToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
					return;
				}
				// If any Zangi number of the contact equals the E.164 form of an existing chat
				// member, the click is ignored without a message.
				if (onlyZangiNumbersList != null) {
					List<ChatMember> chatMemberList = chatMembers;
					if (chatMemberList != null) {
						for (ChatMember chatMember : chatMemberList) {
							String enumber = PhoneUtils.toE164(chatMember.getMemberJid());
							for (ZangiNumber zangiNumber : onlyZangiNumbersList) {
								if (zangiNumber.getFullNumber().equals(enumber)) {
									return;
								}
							}
						}
					}
				}

				// One Zangi number toggles at once; more than one opens a chooser dialog, and a
				// contact with none does nothing on this branch.
				if (onlyZangiNumbersList != null && onlyZangiNumbersList.size() == 1) {
					updateAddGroupState(wrapper, toggleNumber(wrapper, contact, onlyZangiNumbersList.get(0)));

				} else if (onlyZangiNumbersList != null && onlyZangiNumbersList.size() > 1) {

					AledtDialogAdapter dialogAdapter = null;
					List<ZangiNumber> unitedZangiNumbers;
					List<ZangiNumber> shownNumbers;

					// When zangiNumbers is filled, numbers already in it or already selected are
					// left out of the chooser. If exactly one remains it is toggled directly.
					if (zangiNumbers != null && !zangiNumbers.isEmpty()) {

						unitedZangiNumbers = new ArrayList<>();

						for (ZangiNumber cnumber : onlyZangiNumbersList) {
							if (!(zangiNumbers.contains(cnumber) || selectedMembers.values().contains(cnumber))) {
								unitedZangiNumbers.add(cnumber);
							}
						}

						if (unitedZangiNumbers.size() == 1) {
							updateAddGroupState(wrapper, toggleNumber(wrapper, contact, unitedZangiNumbers.get(0)));
							return;
						} else if (unitedZangiNumbers.size() == 0) {
							// If none remain, every Zangi number of the contact is toggled, so the
							// selected ones are removed and the others added.
							for (ZangiNumber number : contact.getOnlyZangiNumbersList()) {
								updateAddGroupState(wrapper, toggleNumber(wrapper, contact, number));
							}
							return;
						}
						dialogAdapter = new AledtDialogAdapter(getActivity(), unitedZangiNumbers);
						shownNumbers = unitedZangiNumbers;
					} else {
						dialogAdapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberDisplayMode.ZANGI_CONTACTS);
						shownNumbers = onlyZangiNumbersList;
					}

					AlertDialog.Builder alertDialog = DialogUtils.createBuilder(getActivity());
					alertDialog.setTitle(R.string.choose_number);

					final AledtDialogAdapter finalDialogAdapter = dialogAdapter;
					final ZangiContact finalContact = contact;
					// The click index points into the same list the adapter was built from, so
					// position 2 in the dialog toggles dialogNumbers.get(2).
					final List<ZangiNumber> dialogNumbers = shownNumbers;
					alertDialog.setAdapter(finalDialogAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							updateAddGroupState(wrapper, toggleNumber(wrapper, finalContact, dialogNumbers.get(which)));
						}
					});

					AlertDialog dialog = alertDialog.create();
					// Tapping outside closes the dialog without changing the selection.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					// Fixed 310 dp width; the height wraps the content.
					dialog.getWindow().setLayout(ScreenUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
					DialogUtils.styleDialog(dialog);
				}

			} else if (wrapper.getFavoriteObj() != null) {

				ZangiContact favoriteContact = wrapper.getFavoriteObj();

				// Applies to a Zangi favorite with at least one number. Each number is toggled in
				// order until one returns false, and only the last result reaches
				// updateAddGroupState.
				if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getNumbers() != null && favoriteContact.getNumbers().size() > 0) {
					boolean res = false;
					for (ZangiNumber number : favoriteContact.getNumbers()) {
						res = toggleNumber(wrapper, favoriteContact, number);
						if (!res) {
							break;
						}
					}

					updateAddGroupState(wrapper, res);
					return;
				}

			} else if (wrapper.getNotFinded() != null) {
				// A not-found entry holds raw typed text that is either a phone number or an email
				// address.
				String number = wrapper.getNotFinded();

				if (number != null && number.contains("@") && number.contains(" ")) {
					number = number.replace(" ", "");
				}

				final String phoneNumber = number;
				// The local repository is tried first; a known number skips the server check and
				// is toggled directly if it is Zangi.
				ZangiNumber zangiNumber = getContactRepository().getZangiNumber(phoneNumber);

				if (zangiNumber == null) {
					final String finalNumber = PhoneUtils.formatNumber(phoneNumber, PhoneUtils.getCountryCode(), false);
					// The user's own identity from configuration; a formatted number containing it
					// is refused with a toast.
					final String myNumber = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
					if (finalNumber != null && finalNumber.contains(myNumber)) {
						BaseScreenFragment.showToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
						return;

					} else if (finalNumber == null && (TextUtils.isEmpty(phoneNumber) || !phoneNumber.contains("@"))) {
						// Text that neither formats as a phone number nor contains "@" is
						// rejected: all-digit text gets the invalid-number toast, anything else,
						// including empty text, the invalid-email toast.
						if (StringUtil.isNumeric(phoneNumber)) {
							showToastRes(R.string.invalid_number);
						} else {
							showToastRes(R.string.invalid_email);
						}
					} else {
						// The server check runs on a new thread while the progress layout is
						// shown, and the progress layout is hidden again on the UI thread once a
						// reply arrives.
						progressLayout.setVisibility(View.VISIBLE);
						new Thread(()-> {
                            List<String> phones = new ArrayList<>();
                            List<String> emails = new ArrayList<>();
                            String from;
                            boolean isEmail;

                            // A formatted number is sent as a phone; otherwise the raw text is
                            // sent as an email. from keeps the value used in the block-list check.
                            if (finalNumber != null) {
                                phones.add(finalNumber);
                                from = finalNumber;
                                isEmail = false;
                            } else {
                                emails.add(phoneNumber);
                                from = phoneNumber;
                                isEmail = true;
                            }

                            ServiceResult<List<ResultBody>> result = ContactsApi.getInstance().checkNumbers(emails, phones, false);
                            if (getActivity() != null && getActivity() != null)
                                getActivity().runOnUiThread(() -> progressLayout.setVisibility(View.GONE));

                            if (result != null && result.isOk()) {

                                // && binds before ||, so the branch runs when the first body entry
                                // has profile info, or when the activity is already gone.
                                // Otherwise ZangiLookupRunnable is posted to the UI thread with
                                // the email list.
                                if (!result.getBody().isEmpty() && result.getBody().get(0).getProfileInfo() != null || getActivity() == null || getActivity() == null) {
                                    // Any non-empty body counts as a Zangi user.
                                    boolean isZangi = result.getBody().size() > 0;

                                    if (isZangi) {

                                        // The number returned by the server is compared with the
                                        // user's own, so an email that belongs to the current user
                                        // is refused too.
                                        if (result.getBody().get(0).getNumber() != null && result.getBody().get(0).getNumber().contains(myNumber)) {
                                            getActivity().runOnUiThread(() -> showToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat)));
                                            return;
                                        }
                                        if (NotificationHelper.getInstance().getBlockService().getBlockNumber(from) != null && getActivity() != null && getActivity() != null) {
                                            getActivity().runOnUiThread(() -> showToastById(getActivity(), R.string.could_not_add_blocked_num));
                                            return;
                                        }

                                        final ZangiNumber zNumber = new ZangiNumber();

                                        // For an email, both the number and the full number come
                                        // from the server's answer; for a phone, the typed text
                                        // and its formatted form are kept.
                                        if (isEmail) {
                                            zNumber.setNumber(result.getBody().get(0).getNumber());
                                            zNumber.setEmail(phoneNumber);
                                            zNumber.setFullNumber(result.getBody().get(0).getNumber());
                                        } else {
                                            zNumber.setNumber(phoneNumber);
                                            zNumber.setFullNumber(finalNumber);
                                        }

                                        zNumber.setZangi(true);

                                        // The server profile is merged into storage. An unknown
                                        // number saves the profile with state 2 and downloads the
                                        // avatar. A known one updates the names only when first or
                                        // last name differ, and downloads the image only when the
                                        // hash changed.
                                        if (result.getBody().get(0).getProfileInfo() != null) {
                                            ProfileInfo profileInfo = result.getBody().get(0).getProfileInfo();
                                            Profile profile = new Profile();
                                            profile.setFirstName(profileInfo.getFirstName());
                                            profile.setLastName(profileInfo.getLastName());
                                            profile.setImg(profileInfo.getImageHash());

                                            Profile dbProfile = getContactRepository().getProfile(zNumber.getFullNumber());
                                            if (dbProfile == null) {
                                                profile.setState(2);
                                                ZangiEngine.getInstance().getProfileService().saveUserProfileValues(profile, zNumber.getFullNumber());
                                                ProfileServiceImpl.getInstance().downloadProfileImage(profile, zNumber.getFullNumber(), "avatar");
                                            } else {
                                                if (!TextUtils.equals(profile.getFirstName(), dbProfile.getFirstName()) || !TextUtils.equals(profile.getLastName(), dbProfile.getLastName())) {
                                                    profile.setState(2);
                                                    getContactRepository().updateProfile(profile, zNumber.getFullNumber());
                                                }

                                                // A stored null image is read as "" so that any
                                                // non-null hash from the server counts as a change
                                                // and triggers the download.
                                                if (dbProfile.getImg() == null) {
                                                    dbProfile.setImg("");
                                                }

                                                if (profile.getImg() != null && !profile.getImg().equals(dbProfile.getImg())) {
                                                    ProfileServiceImpl.getInstance().downloadProfileImage(profile, zNumber.getFullNumber(), "avatar");
                                                }
                                            }
                                            zNumber.setProfile(profile);
                                        }
                                        // toggleNumber touches views, so the selection change is
                                        // posted to the UI thread.
                                        if (getActivity() != null && getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                Boolean b = toggleNumber(wrapper, null, zNumber);
                                                updateAddGroupState(wrapper, b);
                                            });
                                        }
                                        // After the selection, the number is passed to the
                                        // importer's Zangi number sync.
                                        List<String> numbers = new ArrayList<String>();
                                        numbers.add(zNumber.getFullNumber());
                                        getContactImporter().syncZangiNumbers(numbers);
                                    } else {
                                        if (getActivity() != null && getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                showToastRes(R.string.titel_not_zangi_number);
                                            });
                                        }
                                    }
                                } else {
                                    getActivity().runOnUiThread(new ZangiLookupRunnable(this, emails));
                                }
                            } else {
                                if (getActivity() != null && getActivity() != null)
                                    getActivity().runOnUiThread(() -> showToastRes(R.string.not_connected_system_error));
                            }
                        }).start();
					}
				} else if (zangiNumber.isZangi()){
					updateAddGroupState(wrapper, toggleNumber(wrapper, null, zangiNumber));
				}
			}
		}
	}

	/**
	 * A plain click does nothing here; selection through the adapter uses onItemLongClick.
	 */
	@Override
	public void onItemClick(View view, int position) {
	}

	@Override
	public void onItemLongClick(View view, int position) {

        onContactItemClicked(position);
	}

    /**
     * Static so it holds no reference to the fragment. Its arguments are the adapter, a list of
     * ext ids and the filter type. The background step broadcasts updates for those ids and
     * returns true, and the result step re-applies the filter and refilters with an empty query.
     */
    private static class UpdateContactsTask extends AsyncTask<Object, Void, Boolean> {
		ContactsAdapter adapterRef;
		ContactFilterType filterTypeRef;
		ArrayList<Long> extIds = null;
		@Override
		protected void onPostExecute( Boolean ok ) {
			super.onPostExecute(ok);
			if (ok) {
				adapterRef.setFilterType(filterTypeRef);
				adapterRef.getFilter().filter("");
			}
		}

		@Override
		protected Boolean doInBackground(Object ... o) {
			// A failed cast is only logged, leaving the affected field null.
			adapterRef = (ContactsAdapter) o[0];
			try {
				extIds = (ArrayList<Long>) o[1];
				filterTypeRef = (ContactFilterType)o[2];
			} catch (Exception e) {
				Logger.warn(TAG, "UpdateItemListAsync cast exception = "+e.getMessage());
			}
			ContactsFragment.broadcastContactUpdates(extIds);
			return true;
		}
	}

	/**
	 * The flag is read once at load time by showGroupMembersLayout. Chat modes use the sorted
	 * wrappers and the tab the unsorted ones. The reload argument decides whether the filter type
	 * and the not-found entries are applied to the adapter again; the refilter with an empty query
	 * happens on every call.
	 */
	private void loadContacts(Boolean reload) {

		hasZangiContacts = NotificationHelper.getInstance().getContactService().getContactCache().getContactCount() != 0;

		ContactCache contactCache = ZangiEngine.getInstance().getContactService().getContactCache();

		TabsHolder.INSTANCE.refresh();

		ArrayList<ContactWrapper> contacts = null;

		if (isChatMode) {
			contactsRecyclerView.setPadding(0, 0, 0, 0);
			contacts = contactCache.getVisibleSortedWrappers();
		} else {
			contactsRecyclerView.setPadding(0, 0, 0, 0);
			contacts = contactCache.getVisibleWrappers();
		}

		reloadContacts();

		contactsAdapter.setContacts(contacts);

		// Only NON_ZANGI maps to all; ALL and ZANGI both map to zangi.
		filterType = (numberFilter == ContactFilterType.NON_ZANGI) ? ContactsFilterType.all : ContactsFilterType.zangi;

		if (reload == true) {

			contactsAdapter.setFilterType(numberFilter);
			contactsAdapter.setNotFoundEnabled(isChatMode);
		}

		contactsAdapter.getFilter().filter("");
		contactsRecyclerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends an invitation. A single entry uses its email when present, otherwise its E.164 number.
	 * With several, entries lacking both are dropped and the contact's numbers list is replaced by
	 * the rest; one left is invited directly, and more open a bottom sheet. If none are left,
	 * nothing is shown.
	 */
	public void showNumbersChooser(final ZangiContact contact) {

		if (contact == null || contact.numbers == null) {
			return;
		}

		if (contact.numbers.size() == 1) { // if contact contains 1 number
			if (!TextUtils.isEmpty((contact).numbers.get(0).getEmail())) {
				sendEmailInvitation(contact.numbers.get(0).getEmail(), this.getContext());
			} else {
				sendInvitationEmail(contact.numbers.get(0).getE164Number());
			}
		} else if (contact.numbers.size() > 1) { // if contact contains more than 1 number

			List<ZangiNumber> numbers = new ArrayList<>();// list to populate with valid nums

			for (int i = 0; i < contact.numbers.size(); i++) {
				if (!TextUtils.isEmpty((contact).numbers.get(i).getEmail()) || !TextUtils.isEmpty((contact).numbers.get(i).getNumber())) {
					numbers.add(contact.numbers.get(i));
				}
			}
			// Replaces the list on the passed contact object itself, so the dropped entries are
			// gone for later readers of that object too.
			contact.numbers = numbers;

			if (contact.numbers.size() == 1) {
				if (!TextUtils.isEmpty((contact).numbers.get(0).getEmail())) {
					sendEmailInvitation(contact.numbers.get(0).getEmail(), this.getContext());
				} else {
					sendInvitationEmail(contact.numbers.get(0).getE164Number());
				}
			} else if (contact.numbers.size() > 1) {
				FragmentActivity context = getActivity();
				if (context != null) {
					AledtDialogAdapter adapter = new AledtDialogAdapter(context, contact, AledtDialogAdapter.NumberDisplayMode.ALL);
					showNumbersSheet(adapter, context);
				}
			}
		}
	}

	/**
	 * Confirming marks the contact as not favorite in the cache at once, then sends the change to
	 * the server on a named thread and broadcasts success when the result is ok. A background task
	 * then refreshes the row for this contact's ext id.
	 */
	public void showRemoveFavoriteDialog(ZangiContact contact) {

		AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
		builder.setTitle(R.string.favorites);
		builder.setMessage(R.string.favorite_long_click_text);
		builder.setCancelable(true);

		final ZangiContact contactObj = contact;
		builder.setPositiveButton(getActivity().getString(R.string.remove).toUpperCase(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				if (contactObj == null) {
					return;
				} else {
					NotificationHelper.getInstance().getContactService().getContactCache().setFavorite(contactObj, false);

					new Thread("ContactFavorite") {
						public void run() {
							try {
								ServiceResult<String> result = ContactsApi.getInstance().updateFavorite(contactObj, false);
								if (result != null && result.isOk()) {

									MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.atomcall.atom.info_contact_delete_favorite_success"));
								}
							} catch (IOException e) {
								Logger.error(TAG, e.getMessage(), e);
							}
						}
					}.start();

					reloadContacts();
				}
				// Runs even after the null-contact return branch is skipped, so the pool is
				// cleared before the background refresh for this contact.
				contactsRecyclerView.getRecycledViewPool().clear();
				new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), contactsAdapter, new ArrayList<>(Collections.singletonList(contact.getExtId())), numberFilter);
			}
		});
		builder.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setLayout(ScreenUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
		DialogUtils.styleDialog(dialog);
	}

	/**
	 * Holds the contact cache lock for the whole loop. When the cache has no contacts nothing is
	 * sent. Otherwise each id found gets an update broadcast with its profile picture suffix,
	 * followed by one list-update broadcast.
	 */
	private static void broadcastContactUpdates(ArrayList<Long> extIds) {

		synchronized (NotificationHelper.getInstance().getContactService().getContactCache().getLock()) {
			if (!ZangiEngine.getInstance().getContactService().getContactCache().getContacts().isEmpty()) {
				for (Long id : extIds) {
					final ZangiContact contact = getContactImporter().getContactById(id);
					if (contact != null) {
						String pp = contact.getPpUriSuffix();
						Intent contactUpdated = new Intent("com.atomcall.atom.updateContactAfterNativeChange");
						contactUpdated.putExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER", pp);
						MainApplication.Companion.getMainContext().sendBroadcast(contactUpdated);
					}
				}
				Intent contactUpdated = new Intent("com.atomcall.atom.updateContactList");
				MainApplication.Companion.getMainContext().sendBroadcast(contactUpdated);
			}
		}
	}

	/**
	 * Must be called before onCreateView; after that the adapter and isChatMode have been built
	 * from the old type.
	 */
	public void setScreenType(ContactsScreenType scrnType, Object scrnData) {
		screenType = scrnType;
		screenData = scrnData;
	}

	/**
	 * Saves the filter, re-checks which pane should be visible and refilters the adapter with an
	 * empty query.
	 */
	public void setContactsFilter(ContactFilterType filterType) {

		numberFilter = filterType;

		reloadContacts();
		SettingsService.getInstance().putInt("lastSelectedMenuOption", filterType.getValue());
		contactsAdapter.setFilterType(filterType);
		contactsAdapter.getFilter().filter("");
	}

	public void setSelectionListener(PairCallback listener) {
		selectionListener = listener;
	}

	/**
	 * Linear scan of the map by value equality; it returns the first matching key, or 0 when the
	 * value is absent.
	 */
	private static int findMemberKey(final Map<Integer, ZangiNumber> map, ZangiNumber value) {
		for (Map.Entry<Integer, ZangiNumber> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}

		return 0;
	}

	/**
	 * Produces chip ids and map keys. The first is 1, and removed ids are not handed out again:
	 * after adding three and removing the second, the keys are 1 and 3 and the next is 4.
	 */
	private AtomicInteger memberIdCounter = new AtomicInteger();

	/**
	 * Adds the number when it is not selected, or removes it, except in GROUP_INFO for numbers
	 * that were already members. It returns true if the number was added, or if any of the
	 * contact's numbers is still selected afterwards; a refused or blocked number returns false.
	 */
	private Boolean toggleNumber(final ContactWrapper contactWrapper, final ZangiContact contact, final ZangiNumber zangiNumber) {

		// Validation runs only when the full number is set. A blocked number is refused except in
		// GROUP_INFO, and a number that cannot be formatted is refused.
		if (zangiNumber.getFullNumber() != null) {
			String plainNumber = zangiNumber.getNumber();
			if (plainNumber != null) {
				if (NotificationHelper.getInstance().getBlockService().getBlockNumber(plainNumber) != null && screenType.ordinal() != ContactsScreenType.GROUP_INFO.ordinal()) {
					showToastById(getActivity(), R.string.could_not_add_blocked_num);
					return false;
				}
				if (PhoneUtils.formatNumber(plainNumber, PhoneUtils.getCountryCode(), false) == null) {
					showToastById(getActivity(), R.string.invalid_number_for_message);
					return false;
				}
			}
		}

		boolean operationRes = false;

		int numSizeBeforeAdd = selectedMembers.size();
		// Uses ZangiNumber.equals, so an equal number built elsewhere, such as one returned by the
		// server, also counts as selected.
		if (selectedMembers.values().contains(zangiNumber)) {
			if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() && selectedZangiNumbers.contains(zangiNumber)) {

				AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
				builder.setMessage(R.string.number_is_member_of_group);
				builder.setCancelable(true);
				builder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
				DialogUtils.styleDialog(dialog);

			} else {

				int key = findMemberKey(selectedMembers, zangiNumber);
				groupMembersLayout.removeView(groupMembersLayout.findViewById(key));
				selectedMembers.remove(key);
			}
		} else {
			// Checked only when adding; with the limit of 50, the 51st pick shows the limit toast.
			if (selectedMembers.size() == maxGroupMembers) {
				showToastById(getContext(), R.string.group_members_limit);
				return false;
			}
			String e164Number = PhoneUtils.formatNumber(zangiNumber.getNumber(), PhoneUtils.getCountryCode(), false);
			if (e164Number == null) {
				return false;
			}

			// get() reads the id just assigned by addAndGet, which becomes the new chip's view id
			// for later removal.
			selectedMembers.put(memberIdCounter.addAndGet(1), zangiNumber);

			if (getActivity() != null) {
				LinearLayout linearLayout = createMemberAvatar(contactWrapper, contact, zangiNumber, memberIdCounter.get());
				groupMembersLayout.addView(linearLayout);
				membersScrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						membersScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 100L);
			}
			operationRes = true;
		}

		// The strip appears on the change from 0 to 1 selected and hides on the change from 1 to
		// 0; other sizes leave it as it is.
		if (selectedMembers.size() == 0 && numSizeBeforeAdd == 1) {
			hideMembersScroll();
		} else if (selectedMembers.size() == 1 && numSizeBeforeAdd == 0) {
			showMembersScroll();
		}
		updateToolbarTitle();

		// Scans the contact's own numbers, so a contact with two selected numbers stays checked
		// after one of them is removed.
		boolean zangiExist = false;

		if (contact != null && contact.numbers != null) {
			for (ZangiNumber number : contact.numbers) {
				if (selectedMembers.containsValue(number)) {
					zangiExist = true;
					break;
				}
			}
		}
		return operationRes || zangiExist;
	}

	/**
	 * Builds the chip for one selected number, with its view id set to the member id so
	 * toggleNumber can find it. The name comes from the contact when given, else from a stored
	 * profile, else from the number or email, and the avatar is loaded with the same key.
	 */
	private LinearLayout createMemberAvatar(ContactWrapper contactWrapper, ZangiContact contact, final ZangiNumber number, int memberId) {

		GroupChatRoundAvatar linearLayout = new GroupChatRoundAvatar(getContext());
		linearLayout.setId(memberId);
		linearLayout.setClickable(true);

		final AvatarImageView avatarImageView = linearLayout.avatarImageView;

		final ImageView deleteImage = linearLayout.deleteImage;

		TextView contactName = linearLayout.contactName;
		contactName.setTextColor(Color.BLACK);

		// GROUP_INFO looks the profile up by the plain number; other screens use the full number
		// and fall back to the profile attached to the ZangiNumber by the server check.
		if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {

			Profile profile = getStorageService().getProfile(number.getNumber());

			if (contact != null) {
				if (!TextUtils.isEmpty(contact.getFirstName())) {
					contactName.setText(contact.getFirstName());
				} else {
					contactName.setText(contact.getName());
				}
				avatarImageView.loadAvatar(number.getFullNumber(), false);
			} else {
				if (profile != null) {

					if (!TextUtils.isEmpty(profile.getFirstName())) {
						contactName.setText(profile.getFirstName());
					} else if (!TextUtils.isEmpty(profile.getDisplayName())) {
						contactName.setText(profile.getDisplayName());
					} else {
						contactName.setText(profile.getKey());
					}
					avatarImageView.loadAvatar(profile.getKey(), false);

				} else {

					String n;
					if (TextUtils.isEmpty((number).getEmail())) {
						contactName.setText(number.getNumber());
						n = number.getNumber();
					} else {
						contactName.setText((number).getEmail());
						n = (number).getEmail();
					}
					avatarImageView.loadAvatar(n, false);
				}
			}
		} else {

			Profile profile = getStorageService().getProfile(number.getFullNumber());

			if (profile == null) {
				profile = number.getProfile();
			}
			if (contact != null) {

				if (!TextUtils.isEmpty(contact.getFirstName())) {
					contactName.setText(contact.getFirstName());
				} else {
					contactName.setText(contact.getName());
				}

				avatarImageView.loadAvatar(number.getFullNumber(), false);
			} else {
				// Outside GROUP_INFO a profile is used only when its display name is not empty,
				// even if a first name is set.
				if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {

					if (!TextUtils.isEmpty(profile.getFirstName())) {
						contactName.setText(profile.getFirstName());
					} else if (!TextUtils.isEmpty(profile.getDisplayName())) {
						contactName.setText(profile.getDisplayName());
					} else {
						contactName.setText(profile.getKey());
					}
					avatarImageView.loadAvatar(profile.getKey(), false);

				} else {

					String n;
					if (TextUtils.isEmpty((number).getEmail())) {
						contactName.setText(number.getNumber());
						n = number.getNumber();
					} else {
						contactName.setText((number).getEmail());
						n = (number).getEmail();
					}
					avatarImageView.loadAvatar(n, false);
				}
			}
		}

		final ContactWrapper finalContactWrapper = contactWrapper;
		final ZangiContact finalContact = contact;
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a chip removes its number through toggleNumber, unless the number is
				// already a member of the chat, which is ignored. While the delete icon is shown
				// the tap only sets it visible.
				if (deleteImage.isShown()) {
					deleteImage.setVisibility(View.VISIBLE);
				} else {
					if (number != null && number.getNumber() != null && chatMembers != null) {
						for (ChatMember chatMember : chatMembers) {
							String n = PhoneUtils.toE164(chatMember.getMemberJid());
							if (number.getNumber().equals(n)) {
								return;
							}
						}
					}

					updateAddGroupState(finalContactWrapper, toggleNumber(finalContactWrapper, finalContact, number));
				}
			}
		});
		return linearLayout;
	}

	/**
	 * Check state per contact id, created on first use and handed to the adapter in full each
	 * time.
	 */
	private HashMap<Long, Boolean> addGroupStates;

	/**
	 * Clears the search query (and submits it) so the full list returns after a pick. A null
	 * result stops there. Only wrappers with a contact object update the check map and their row;
	 * in GROUP_INFO the contact's add-group flag is set too.
	 */
	private void updateAddGroupState(ContactWrapper wrapper, Boolean enableAddGroup) {

		if (isSearchExpanded()) {
			((SearchView) searchMenuItem.getActionView()).setQuery("", true);
		}
		if (enableAddGroup == null) {
			return;
		}
		if (wrapper != null && wrapper.getContactObj() != null) {
			if (addGroupStates == null) {
				addGroupStates = new HashMap<Long, Boolean>();
			}
			addGroupStates.put(wrapper.getContactObj().getId(), enableAddGroup);
			contactsAdapter.setCheckedMap(addGroupStates);
			if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
				wrapper.getContactObj().setAddGroup(enableAddGroup);
			}
			int indexOfContact = contactsAdapter.indexOfContact(wrapper.getExtId());
			contactsRecyclerView.getRecycledViewPool().clear();
			contactsAdapter.notifyItemChanged(indexOfContact);
		}
	}

	public void setContactsToolbarCallback(ContactsToolbarCallback callback) {
		this.contactsToolbarCallback = callback;
	}

	/**
	 * The sheet's click position indexes the adapter's own number list, so the chosen entry is the
	 * one displayed at that position.
	 */
	private void showNumbersSheet(final AledtDialogAdapter adapter, final FragmentActivity context) {
		ActionSheetDialog dialog = new ActionSheetDialog();
		dialog.setItemClickListener(position -> onNumberChosen(adapter.zangiNumbers.get(position)));
		dialog.setAdapter(adapter);
		dialog.show(context.getSupportFragmentManager(), "Numbers Bottom Sheet");
	}

	/**
	 * An email takes priority; only entries without one are invited by their E.164 number.
	 */
	private void onNumberChosen(final ZangiNumber clickNumber) {
		if (!TextUtils.isEmpty((clickNumber).getEmail())) {
			sendEmailInvitation((clickNumber).getEmail(), getContext());
		} else {
			sendInvitationEmail(clickNumber.getE164Number());
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Runs on the main handler. When the shown conversation has the same jid, adding members is
	 * now admin-only, and the user is a plain member, back is pressed twice to leave the picker
	 * and the screen beneath it.
	 */
	@Override
	public void infoChanged(final Conversation conversation) {
		MainApplication.Companion.getMainHandler().post(() -> {
			if (screenData instanceof Conversation) {
				Conversation shownConversation = (Conversation) screenData;
				if (shownConversation.getConversationJid() != null && shownConversation.getConversationJid().equals(conversation.getConversationJid()) && conversation.getAddMemberState() == MemberConfigeState.ONLY_ADMINS && conversation.getMe() != null && conversation.getMe().getMemberType() == MemberRole.MEMBER) {
					if (getActivity() != null) {
						getActivity().onBackPressed();
						getActivity().onBackPressed();
					}
				}
			}
		});
	}

	/**
	 * The remaining room callbacks are empty; only infoChanged reacts to group updates here.
	 */
	@Override
	public void rollChanged(String jid) {

	}

	@Override
	public void onMembersChanged() {

	}

	@Override
	public void requestResponce(GroupCommand command, Conversation result, String number) {

	}

	@Override
	public void requestFaild(GroupCommand command, String jid, String reason) {

	}
}
