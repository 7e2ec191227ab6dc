/*
 * Models one row of the contacts list and decides where it sorts. The row's kind lives in
 * itemViewType, and each setter for a contact, favorite, not-found text or special row overwrites
 * it, so the last setter called wins. compareTo first ranks rows by their part of the list through
 * part(). Inside the favorites part it then orders by name and extId. Inside the letters part it
 * orders by first letter, then header first, then name and extId.
 */
package com.zalrebex.zangi.core.model.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the contacts list: a contact, a favorite, a letter header holding the contacts of its
 * letter, the favorites header, the add-to-favorites and invite rows, or a not-found row. Rows
 * order themselves as the list shows them: the favorites part first, then letter by letter, each
 * header before its contacts.
 */
public class ContactWrapper implements Comparable<ContactWrapper> {

    public static final int TYPE_CONTACT = 0;
    public static final int TYPE_FAVORITE = 1;
    public static final int TYPE_LETTER = 2;
    public static final int TYPE_NOT_FOUND = 5;
    public static final int TYPE_FAVORITES_HEADER = 6;
    public static final int TYPE_INVITE = 7;
    public static final int TYPE_ADD_FAVORITES = 8;

    /**
     * Defaults to a letter header, so a row on which no setter is called sorts and shows as one.
     */
    private int itemViewType = TYPE_LETTER;
    private ZangiContact contactObj;
    private ZangiContact favoriteObj;
    private ContactWrapper letterContactWrapper;
    private final List<ContactWrapper> contactWrappers = new ArrayList<>();
    private String sectionType = "";
    private String notFinded;

    public int getItemViewType() {
        return itemViewType;
    }

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public void setContactObj(ZangiContact contactObj) {
        this.contactObj = contactObj;
        itemViewType = TYPE_CONTACT;
    }

    public ZangiContact getFavoriteObj() {
        return favoriteObj;
    }

    public void setFavoriteObj(ZangiContact favoriteObj) {
        this.favoriteObj = favoriteObj;
        itemViewType = TYPE_FAVORITE;
    }

    public void setSubListFavorite() {
        itemViewType = TYPE_FAVORITES_HEADER;
    }

    public void setFavoriteDivider() {
        itemViewType = TYPE_ADD_FAVORITES;
    }

    public void setSubListInvite() {
        itemViewType = TYPE_INVITE;
    }

    public String getNotFinded() {
        return notFinded;
    }

    public void setNotFinded(String notFinded) {
        this.notFinded = notFinded;
        itemViewType = TYPE_NOT_FOUND;
    }

    public ContactWrapper getLetterContactWrapper() {
        return letterContactWrapper;
    }

    public void setLetterContactWrapper(ContactWrapper letterContactWrapper) {
        this.letterContactWrapper = letterContactWrapper;
    }

    /**
     * The contacts under this letter header.
     */
    public List<ContactWrapper> getContactWrappers() {
        return contactWrappers;
    }

    /**
     * How many contacts under this header have an app number.
     */
    public int getInternalContactWrappersSize() {
        int size = 0;
        for (ContactWrapper wrapper : contactWrappers) {
            if (wrapper.contactObj != null && wrapper.contactObj.isZangi()) size++;
        }
        return size;
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setSectionType(String sectionType) {
        // Null becomes empty, so getRealName and letter() never return null for a row without a
        // contact.
        this.sectionType = sectionType != null ? sectionType : "";
    }

    /**
     * The contact's name, or the letter of a header.
     */
    public String getRealName() {
        ZangiContact contact = contactObj != null ? contactObj : favoriteObj;
        if (contact != null) {
            return contact.getName() != null ? contact.getName() : "";
        }
        return sectionType;
    }

    public String getName() {
        return getRealName();
    }

    /**
     * The contact's extId; -1, which no contact has, for a row that holds none.
     */
    public Long getExtId() {
        ZangiContact contact = contactObj != null ? contactObj : favoriteObj;
        return contact != null ? contact.getExtId() : Long.valueOf(-1);
    }

    /**
     * Ranks the list's parts in display order: favorites header 0, favorites 1, add-to-favorites
     * 2, invite 3. Contacts, letter headers and not-found rows share 4.
     */
    private int part() {
        switch (itemViewType) {
            case TYPE_FAVORITES_HEADER:
                return 0;
            case TYPE_FAVORITE:
                return 1;
            case TYPE_ADD_FAVORITES:
                return 2;
            case TYPE_INVITE:
                return 3;
            default:
                return 4;
        }
    }

    private String letter() {
        if (itemViewType == TYPE_LETTER) return sectionType;
        String name = getRealName();
        // A row whose name is empty gets the empty letter, which sorts before every other letter.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public int compareTo(ContactWrapper other) {
        int result = Integer.compare(part(), other.part());
        // Rows in different parts are settled by the part alone; two rows that are both in part 0,
        // 2 or 3 count as equal.
        if (result != 0 || part() < 1 || part() > 1 && part() < 4) return result;
        if (part() == 4) {
            result = letter().compareTo(other.letter());
            if (result != 0) return result;
            // Within a letter the header goes first, because false sorts before true. For example,
            // header B against contact bob: both letters are B, the header gives false against
            // true, so the result is -1. Two headers of one letter are equal. A header lines up
            // with its contacts only when its sectionType is their uppercased initial.
            result = Boolean.compare(itemViewType != TYPE_LETTER, other.itemViewType != TYPE_LETTER);
            if (result != 0 || itemViewType == TYPE_LETTER) return result;
        }
        result = getRealName().compareToIgnoreCase(other.getRealName());
        if (result != 0) return result;
        // Ties on name fall to extId, where a row without a contact has -1 and a null extId counts
        // as 0.
        Long id = getExtId();
        Long otherId = other.getExtId();
        return Long.compare(id != null ? id : 0, otherId != null ? otherId : 0);
    }
}
