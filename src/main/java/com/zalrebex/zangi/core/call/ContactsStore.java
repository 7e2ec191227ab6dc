package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.cache.ContactCache;

import java.util.List;

/**
 * Lookups come keyed by id, external id, number, name, key and jid. Each key type has its own
 * method.
 */
public interface ContactsStore extends ServiceCallback {

    List<ZangiContact> getContactsList();

    void clearContacts();

    List<ZangiContact> getVisibleContacts();

    /**
     * id is a boxed Long, so a null can be passed.
     */
    ZangiContact getContactById(Long id);

    /**
     * max_results caps the number of results, and onlyfavorite narrows the search to favourites.
     */
    List<ZangiContact> searchContacts(String term, int max_results, boolean onlyfavorite);

    void setFavorite(ZangiContact contact, boolean favorite);

    void refreshContacts();

    void removeNumbers(List<String> messages);

    ContactCache getContactCache();

    ZangiContact getContactByNumber(String number);

	List<ZangiContact> getFavorites();

	ZangiContact getContactByName(String name);

	void reloadContacts();

	void removeContact(String string);

	ZangiContact getContactByExtId(Long id);

	ZangiContact getFavoriteContact(String number);

	void putContactByNumber(String number, ZangiContact contact);

	ZangiContact getContactByKey(String address);

	ZangiContact getContactByJid(String address);

}
