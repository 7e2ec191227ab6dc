/*
 * Supplies the contacts screen's list. ContactFilter, returned by getFilter, builds the rows to
 * show: an empty query reloads the list from the contact cache through setContacts, and a
 * non-empty one matches names, numbers and emails. publishResults then swaps that result into
 * visibleContacts and refreshes the view. The loaded list and the shown list are kept under
 * separate locks. Binding picks each row's look from its wrapper's view type, and taps are
 * forwarded to ContactsFragment by that same type. Checkbox state comes from mode together with
 * either the numbers map or checkedMap.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    private static final String TAG = ContactsAdapter.class.getName();

    /**
     * The full list last loaded from the cache; it is written under contactsLock.
     */
    private List<ContactWrapper> contacts = new ArrayList<>();
    private final Object contactsLock = new Object();
    /**
     * The list the RecyclerView currently shows. publishResults replaces it, and every read goes
     * through getVisibleContacts.
     */
    private List<ContactWrapper> visibleContacts = new ArrayList<>();
    private final Object visibleLock = new Object();
    private ContactsFragment contactsScreen;
    private ContactsFragment.ContactsScreenType mode;

    private final Context context;
    /**
     * The lowercased query from the last filter run. When empty, binders show plain names; when
     * set, they switch to the highlighted search text view.
     */
    private String searchText;
    private ContactFilterType filterType = ContactFilterType.ALL;
    /**
     * elapsedRealtime of the last accepted tap. It is shared by all rows, so the half-second guard
     * spans the whole list.
     */
    private Long lastClickTime = (long) 0;
    /**
     * Selected numbers; in GROUP_INFO mode a contact's checkbox is ticked if any of its numbers is
     * among these values.
     */
    private Map<Integer, ZangiNumber> numbers = new HashMap<>();
    /**
     * Contact id to checked state, used outside GROUP_INFO; it may stay null, which leaves boxes
     * unchecked.
     */
    private HashMap<Long, Boolean> checkedMap;
    /**
     * One name per row, from the last setContacts or non-empty filter run, returned by
     * getSections.
     */
    private String[] sections;
    /**
     * When true, an empty query loads the sorted wrappers, and a search with no match adds a
     * single not-found row.
     */
    private boolean notFoundEnabled = false;

    public ContactsAdapter(ContactsFragment contactsScreen, Context context, ContactsFragment.ContactsScreenType mode) {
        this.context = context;
        this.contactsScreen = contactsScreen;
        this.mode = mode;
    }

    public Filter getFilter() {
        return new ContactFilter();
    }

    /**
     * sections holds one entry per row, so a section index is used directly as the position.
     */
    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null query is treated as empty, so it takes the reload branch.
            if (constraint == null) {
                constraint = "";
            }
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<ContactWrapper> filteredList = new ArrayList<>();
            // An empty query reloads the whole list instead of matching.
            if (constraint.equals("")) {
                // Without this permission the loaded list is replaced by an empty one, so nothing
                // is shown.
                if(PermissionUtils.checkPermission(context, 1006, false, null)) {
                    // Sorted visible wrappers when the not-found row is enabled; otherwise all
                    // visible wrappers under ALL, or only the Zangi ones for other filter types.
                    if(notFoundEnabled) {
                        setContacts(NotificationHelper.getInstance().getContactService().getContactCache().getVisibleSortedWrappers());
                    } else {
                        if (filterType == ContactFilterType.ALL) {
                            setContacts(NotificationHelper.getInstance().getContactService().getContactCache().getVisibleWrappers());
                        } else {
                            setContacts(NotificationHelper.getInstance().getContactService().getContactCache().getVisibleZangiWrappers());
                        }
                    }

                    searchText = filterString;
                    // The result is the contacts list itself, so the shown list and the loaded
                    // list are the same object after this run.
                    results.values = contacts;
                    results.count = contacts.size();
                } else {
                    contacts = new ArrayList<>();
                    searchText = filterString;
                    results.values = contacts;
                    results.count = contacts.size();
                }
            } else {
                // Matching holds contactsLock so it does not overlap with setContacts replacing
                // the loaded list.
                synchronized (contactsLock) {
                    List<ContactWrapper> originalList;
                    originalList =  NotificationHelper.getInstance().getContactService().getContactCache().getVisibleWrappers();
                    ContactWrapper contactwrapper;
                    for (int i = 0, l = originalList.size(); i < l; i++) {
                        contactwrapper = originalList.get(i);
                       ZangiContact contact = contactwrapper.getContactObj();
                        // Type 2 rows are letter headers, so they are left out of search results.
                        if (contactwrapper.getItemViewType() == 2) {
                            continue;
                        }
                        List<ZangiNumber> numbers;
                        if (contact != null) {
                            // A name match is case-insensitive. Under a non-ALL filter, only
                            // contacts flagged Zangi match by name. For example, the query "an"
                            // matches "Anna" under ALL.
                            if (contact.getName() != null && contact.getName().toLowerCase().contains(filterString)
                                    && (filterType == ContactFilterType.ALL || contact.isZangi())) {
                                filteredList.add(contactwrapper);
                            } else if (contact.getNumbers() != null && contact.getNumbers().size() > 0) {
                                numbers = contact.getNumbers();
                                for (ZangiNumber contactsNumber : numbers) {
                                    if ((contactsNumber.getNumber() != null && contactsNumber.getNumber().contains(filterString) && !contactsNumber.isHaveEmail()) || (contactsNumber.getEmail() != null && contactsNumber.getEmail().contains(filterString))) {
                                        if (filterType == ContactFilterType.ALL || contactsNumber.isZangi()) {
                                            filteredList.add(contactwrapper);
                                            // The break adds a contact once, even when several of
                                            // its numbers match.
                                            break;
                                        }
                                    }

                                }
                            }
                        } else {
                            if (filterString.isEmpty()) {
                                if (contactwrapper.getItemViewType() == 6) {
                                    filteredList.size();
                                }
                                else {
                                        filteredList.add(contactwrapper);
                                }
                            }
                        }
                    }
                }
                // A non-empty query that matched nothing gets one synthetic row carrying the
                // query, which the type 5 binder shows.
                if(notFoundEnabled && filteredList.isEmpty() && !filterString.isEmpty()) {
                    ContactWrapper contactWrapper = new ContactWrapper();
                    contactWrapper.setNotFinded(filterString);
                    filteredList.add(contactWrapper);
                }
                searchText = filterString;
                results.values = filteredList;
                results.count = filteredList.size();
                    // sections is rebuilt to line up with the filtered rows.
                    sections = new String[filteredList.size()];
                    for (int i = 0; i < filteredList.size(); i++) {
                        sections[i] = filteredList.get(i).getName();
                    }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null results fall back to an empty list, so the view is cleared rather than left
            // stale.
            if (results != null && results.values != null) {
                setVisibleContacts((ArrayList<ContactWrapper>) results.values);
            } else {
                setVisibleContacts(new ArrayList<ContactWrapper>());
            }
            // A full refresh, since the whole list object was replaced.
            notifyDataSetChanged();
        }
    }

    /**
     * An out-of-range position yields null and is logged instead of throwing.
     */
    public Object getItem(int position) {
        if (getVisibleContacts() == null) {
            return null;
        }
        Object o;
        try {
            o = getVisibleContacts().get(position);
        } catch (IndexOutOfBoundsException ex) {
            o = null;
            Logger.error(TAG, ex.getMessage() + ex.getCause());
        }
        return o;
    }

    @Override
    public int getItemCount() {
        return getVisibleContacts() == null ? 0 : getVisibleContacts().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a filter run reorders the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
            // The view type comes from the wrapper; onBindViewHolder and the click handler both
            // branch on it.
            return getVisibleContacts().get(position).getItemViewType();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item;
        // The position is checked against the current list, which a filter run may have swapped
        // since layout; out-of-range binds only log the size.
        if (getItemCount()>0 && position <= getItemCount()-1) {
            item = getVisibleContacts().get(position);
            int itemViewType = holder.getItemViewType();

            // Every type uses a ContactTabAdapterItem. Shared state is reset first, because a
            // recycled view may carry the last row's look.
            ContactTabAdapterItem myitem = (ContactTabAdapterItem) holder.itemView;
            myitem.setSingleLetter(false);
            myitem.setViewType(itemViewType);
            if (myitem.get_tvTapToSelect() != null) {
                myitem.get_tvTapToSelect().setVisibility(View.GONE);
            }
            // Types: 0 contact, 1 favorite, 2 letter header, 6 favorites header, 8
            // add-to-favorites, 7 invite, 5 not-found. Any other type gets only the reset above.
            switch (itemViewType) {
                case 0:
                    bindContact((ContactWrapper) item, myitem);
                    break;
                case 1:
                    bindFavorite((ContactWrapper) item, (ContactViewHolder) holder);
                    break;
                case 2:
                    ContactWrapper wrapper = (ContactWrapper) item;
                    myitem.getLetterTextView().setText(wrapper.getRealName());
                    myitem.setSingleLetter(true);
                    // Header rows drop the background and clicks so they act as plain labels.
                    myitem.setBackgroundDrawable(null);
                    myitem.setClickable(false);
                    break;
                case 6:
                    myitem.getLetterTextView().setText(context.getString(R.string.favorites));
                    myitem.setSingleLetter(true);
                    myitem.setBackgroundDrawable(null);
                    myitem.setClickable(false);
                    break;
                case 8:
                    myitem.configureItem(context.getString(R.string.add_to_favorites),
                            ChatDrawables.INSTANCE.getFavoriteDrawable(),
                            false);
                    break;
                case 7:
                    myitem.setIsInviteFreand();
                    myitem.configureItem(context.getString(R.string.title_invite_to_zangi),
                            ChatDrawables.INSTANCE.getInviteFriendDrawable(),
                            false);
                    break;
                case 5:
                    bindNotFound((ContactWrapper) item, myitem);
                    break;
            }
        } else {
            Logger.error(TAG, "size  ===== " + getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // All view types share one item class; its type is set later, when it is bound.
        final ContactTabAdapterItem myitem = new ContactTabAdapterItem(context, mode);
        ContactViewHolder holder = new ContactViewHolder(myitem);

        if(myitem.getViewType() == 0) {
            myitem.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }

        myitem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // ignore repeated taps within half a second
                if (SystemClock.elapsedRealtime() - lastClickTime < 500l) {
                    return;
                }
                // The timestamp moves only on accepted taps, so a burst of taps is cut off after
                // the first.
                lastClickTime = SystemClock.elapsedRealtime();

                ContactTabAdapterItem contactTabAdapterItem = (ContactTabAdapterItem) view;
                // The branch uses the type set at bind time, since the view is reused across rows
                // of different types.
                switch (contactTabAdapterItem.getViewType()) {
                    case 0:
                        // Contact and not-found taps both go to onItemLongClick with the row's
                        // adapter position.
                        contactsScreen.onItemLongClick(view, holder.getAdapterPosition());
                        break;
                    case 1:
                        List<ContactWrapper> currentList = getVisibleContacts();
                        int position = holder.getAdapterPosition();
                        // The position can be NO_POSITION, or beyond a list a filter just
                        // shortened, so it is checked before indexing.
                        if (position != RecyclerView.NO_POSITION && position < currentList.size()) {
                            ContactWrapper clickedContact = currentList.get(position);
                            contactsScreen.getContactActionListener().onContactClick(clickedContact.getFavoriteObj());
                        }
                        break;
                    case 8:
                        contactsScreen.openAddToFavorites();
                        break;
                    case 5:
                        contactsScreen.onItemLongClick(view, holder.getAdapterPosition());
                        break;
                    case 7:
                        // An invite tap only hides the keyboard in this handler.
                        contactsScreen.hideKeyboardForView(view);
                        break;
                }
            }
        });
        myitem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContactTabAdapterItem item = (ContactTabAdapterItem)v;
                if (item.getViewType() == 1) {
                    List<ContactWrapper> currentList = getVisibleContacts();
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && position < currentList.size()) {
                        ContactWrapper contactWrapper = currentList.get(position);
                        contactsScreen.getContactActionListener().onContactLongClick(contactWrapper.getFavoriteObj());
                    }
                }

                // Returning true for every type consumes the long press, so no click follows it.
                return true;
            }
        });
        return holder;
    }
    /**
     * Only the reference is swapped under the lock; the list itself is shared with the filter
     * result.
     */
    private void setVisibleContacts(List<ContactWrapper> contacts) {
        synchronized (visibleLock) {
            this.visibleContacts = contacts;
        }
    }

    /**
     * searchText is cleared even when contacts is null, and a null list leaves the loaded contacts
     * unchanged. sections is rebuilt from the new list, which the filter then publishes.
     */
    public void setContacts(List<ContactWrapper> contacts) {
        this.searchText = "";
        if (contacts == null) {
            return;
        }
        synchronized (contactsLock) {
            this.contacts = contacts;
        }
        // sections is built from the argument outside the lock, after contacts already points to
        // it.
        sections = new String[contacts.size()];
        for (int i = 0; i < contacts.size(); i++) {
            sections[i] = contacts.get(i).getName();
        }
    }

    /**
     * The shared list is returned, and callers iterate over it without holding the lock.
     */
    private List<ContactWrapper> getVisibleContacts() {
        synchronized (visibleLock) {
            return visibleContacts;
        }
    }

    public void setNumbers(Map<Integer, ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    public void setNotFoundEnabled(boolean notFoundEnabled) {
        this.notFoundEnabled = notFoundEnabled;
    }

    public void setCheckedMap(HashMap<Long, Boolean> checkedMap) {
        this.checkedMap = checkedMap;
    }

    /**
     * Takes effect on the next filter run; the rows already shown are not refiltered.
     */
    public void setFilterType(ContactFilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * Linear search by extId that returns -1 when nothing matches. equals is called on each row's
     * extId up to the match, so those rows need one.
     */
    public int indexOfContact(Long contId) {
        if (getVisibleContacts().size() > 0) {
            for (int i = 0; i < getVisibleContacts().size(); i++) {
                if (getVisibleContacts().get(i).getExtId().equals(contId))
                    return i;
            }
        }
        return -1;
    }
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        public ContactViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows the query saved on the synthetic row with the default avatar; the action label is
     * hidden.
     */
    private void bindNotFound(ContactWrapper item, ContactTabAdapterItem myitem) {
        myitem.configureItem(item.getNotFinded(), ChatDrawables.INSTANCE.getDefaultAvatarDrawable(), true);
        if (myitem.get_labelTextView() != null) {
            myitem.getLabelTextView().setVisibility(View.GONE);
        }
    }

    private void bindFavorite(final ContactWrapper item, final ContactViewHolder holder) {
        ContactTabAdapterItem myitem = (ContactTabAdapterItem) holder.itemView;
        myitem.setViewType(1);
        myitem.setSingleLetter(false);
        ZangiContact contact = item.getFavoriteObj();
        String name = null;
        if (contact != null) {
            name = contact.getName();
            myitem.imageView.loadAvatar(contact.getExtId());
            // In the three chat and group picker modes, the number-chooser label is not offered.
            // Outside them, it appears only for non-Zangi favorites.
            Boolean showNumbers = mode.ordinal() == ContactsFragment.ContactsScreenType.SINGLE_CHAT.ordinal() || mode.ordinal() == ContactsFragment.ContactsScreenType.GROUP_CHAT.ordinal() || mode.ordinal() == ContactsFragment.ContactsScreenType.GROUP_INFO.ordinal();
            if (!showNumbers && item.getFavoriteObj() != null && !item.getFavoriteObj().isZangi()) {
                myitem.getLabelTextView().setVisibility(View.VISIBLE);
                myitem.getLabelTextView().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        contactsScreen.showNumbersChooser(item.getFavoriteObj());
                    }
                });
            } else {
                if (myitem.get_labelTextView() != null) {
                    myitem.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            myitem.getLabelTextView().setVisibility(View.GONE);
        }
        // With no query the plain name shows; otherwise the query is highlighted inside the name
        // in the search view.
        if (searchText == null || searchText.equals("")) {
            if (myitem.get_searchTextView() != null) {
                myitem.getSearchTextView().setVisibility(View.GONE);
            }
            myitem.textView.setVisibility(View.VISIBLE);
            myitem.textView.setText(name);

        } else {
            myitem.textView.setVisibility(View.GONE);
            ScreenUtils.highlightText(myitem.getSearchTextView(), name, searchText, TextView.BufferType.SPANNABLE);
        }
    }

    private void bindContact(final ContactWrapper item, ContactTabAdapterItem myitem) {
        if(item.getContactObj() != null && item.getContactObj().getExtId() != null) {
            ZangiContact contact = item.getContactObj();
            myitem.imageView.loadAvatar(contact.getExtId());
        }

        Boolean showNumbers = mode.ordinal() == ContactsFragment.ContactsScreenType.SINGLE_CHAT.ordinal() || mode.ordinal() == ContactsFragment.ContactsScreenType.GROUP_CHAT.ordinal() || mode.ordinal() == ContactsFragment.ContactsScreenType.GROUP_INFO.ordinal();
        // Outside picker modes, a contact with no Zangi number gets a label that opens the number
        // chooser.
        if(!showNumbers && item.getContactObj() != null && !hasZangiNumber(item.getContactObj().getNumbers())) {
            myitem.getLabelTextView().setVisibility(View.VISIBLE);
            myitem.getLabelTextView().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        contactsScreen.showNumbersChooser(item.getContactObj());
                    }
            });
        } else {
            if (myitem.get_labelTextView() != null) {
                myitem.getLabelTextView().setVisibility(View.GONE);
            }
        }

        if (myitem.getCheckBox() != null && item.getContactObj() != null) {
            // GROUP_INFO ticks the box from the numbers map. Other modes use checkedMap by contact
            // id, and anything else is unchecked.
            if (mode.ordinal() == ContactsFragment.ContactsScreenType.GROUP_INFO.ordinal()) {
                myitem.getCheckBox().setCheked(hasSelectedNumber(item.getContactObj()));
            } else if (checkedMap != null && checkedMap.get(item.getContactObj().getId()) != null) {
                myitem.getCheckBox().setCheked(checkedMap.get(item.getContactObj().getId()));
            } else  {
                myitem.getCheckBox().setCheked(false);
            }
        }
        if (myitem.get_letterTextView() != null) {
            myitem.getLetterTextView().setVisibility(View.GONE);
        }
        if (myitem.get_seperatorLineView() != null) {
            myitem.getSeperatorLineView().setVisibility(View.GONE);
        }
        if (searchText == null || searchText.equals("")) {
            if (myitem.get_searchTextView() != null) {
                myitem.getSearchTextView().setVisibility(View.GONE);
            }
            myitem.textView.setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                myitem.textView.setText(item.getContactObj().getDisplayName());
            }
        } else {
            myitem.textView.setVisibility(View.GONE);
            // The search view is made visible here so that the highlighted display name is what
            // shows.
            myitem.getSearchTextView().setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                myitem.textView.setText(item.getContactObj().getDisplayName());
            }
            ScreenUtils.highlightText(myitem.getSearchTextView(), item.getContactObj().getDisplayName(), searchText, TextView.BufferType.SPANNABLE);
        }

        // Contacts flagged isAddGroup show the selected mark; the mark is hidden otherwise, so
        // recycled views do not keep it.
        if(item.getContactObj() != null && item.getContactObj().isAddGroup()) {
            myitem.getSelectedImageView().setVisibility(View.VISIBLE);
        } else if (myitem.get_selectedImageView() != null) {
            myitem.getSelectedImageView().setVisibility(View.GONE);
        }
    }

    /**
     * True if any of the contact's numbers equals a value in numbers. For example, numbers {0: n1}
     * and a contact holding [n2, n1] gives true. An empty map always gives false.
     */
    private Boolean hasSelectedNumber(ZangiContact contact) {
        Boolean hasNumber = false;
        if (numbers.size() > 0 && contact != null) {
            for (ZangiNumber number : contact.numbers) {
                if (numbers.values().contains(number)) {
                    hasNumber = true;
                    break;
                }
            }
        }
        return hasNumber;
    }

    /**
     * True if at least one number is flagged Zangi; a null or empty list gives false.
     */
    public boolean hasZangiNumber(List<ZangiNumber> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return false;
        }
        List<ZangiNumber> zangiNumberList = new ArrayList<>(numbers.size());
        boolean hasZangiNumber = false;
        for (ZangiNumber contactsNumber : numbers) {
            if (contactsNumber.isZangi()) {
                zangiNumberList.add(contactsNumber);
                hasZangiNumber = true;
            }
        }
        return hasZangiNumber;
    }
}
