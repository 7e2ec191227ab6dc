package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.cache.ContactCache;

import java.util.List;

/**
 * Lookups come keyed by id, external id, number, e-mail, cache key and chat id. Each key type has
 * its own method.
 */
public interface ContactsStore extends ZangiService {

    List<ZangiContact> getSortedPhoneContacts();

    void checkContactsDiff();

    List<ZangiContact> getPhoneContactsNotInDb();

    /**
     * id is a boxed Long, so a null can be passed.
     */
    ZangiContact getContactById(Long id);

    /**
     * isZangiContact 1 narrows the search to Zangi contacts.
     */
    List<ZangiContact> searchContacts(String term, int isZangiContact, boolean email);

    void saveContact(ZangiContact contact, boolean flag);

    void scheduleSync();

    void syncZangiNumbers(List<String> phoneList);

    ContactCache getContactCache();

    ZangiContact getContactByNumber(String number);

	List<ZangiContact> getZangiContacts();

	ZangiContact getContactByEmail(String email);

	void reloadContacts();

	void cacheContactByKey(String key);

	ZangiContact getContactByExtId(Long id);

	ZangiContact getPhoneContactInfo(String number);

	void cacheContact(String key, ZangiContact contact);

	ZangiContact getCachedContact(String key);

	ZangiContact findContact(String chatId);

}
