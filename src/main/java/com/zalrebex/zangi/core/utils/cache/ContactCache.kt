/*
 * Keeps a process-wide in-memory index of contacts loaded from the storage service. Contacts sit
 * in a list, in a map by extId, and in maps from number keys and e-mail full numbers to contacts
 * and to one shared ZangiNumber per key. Each contact also gets a ContactWrapper and a
 * letter-section wrapper in TreeSets, and favorites get their own wrappers. The wrapper sets stay
 * private: reload, updateContacts, mergeContact and the favorite methods change them and then call
 * refreshVisibleLists, which publishes fresh ArrayList copies. Only some of these writes run
 * inside synchronized(lock).
 */
package com.zalrebex.zangi.core.utils.cache

import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import java.util.Collections
import java.util.TreeSet

object ContactCache {

    /**
     * Held by addContact, mergeContact, the removal loop of removeFavorites and the
     * contacts.clear() in reload; the other writes to these collections run outside it.
     */
    val lock = Any()

    /**
     * Every cached contact in insertion order; contactCount and findContactById read it.
     */
    val contacts = ArrayList<ZangiContact>()

    /**
     * A contact is appended once per Zangi number it carries, so it can appear here more than
     * once, while the TreeSet below keeps entries as its ordering decides.
     */
    private val zangiContacts = ArrayList<ZangiContact>()

    private val sortedZangiContacts = TreeSet<ZangiContact>()

    val contactsById = HashMap<Long, ZangiContact>()

    /**
     * Maps a number key, or an e-mail number's fullNumber, to the contacts carrying it;
     * removeContactByNumber drops the entry once its list is empty.
     */
    private val contactsByNumber = HashMap<String, ArrayList<ZangiContact>>()

    /**
     * One ZangiNumber per key, so contacts sharing a number share one object and its
     * conversations.
     */
    val numbersByKey = HashMap<String, ZangiNumber>()

    /**
     * Holds contact wrappers, their letter-section wrappers, favorite wrappers and the three
     * marker wrappers that reload adds.
     */
    private val allWrappers = TreeSet<ContactWrapper>()

    /**
     * Gets only Zangi contact wrappers with their section wrappers, Zangi favorites and the reload
     * markers.
     */
    private val sortedWrappers = TreeSet<ContactWrapper>()

    private val zangiWrappers = TreeSet<ContactWrapper>()

    private val favoriteContacts = HashSet<ZangiContact>()

    /**
     * Replaced, not changed in place, by refreshVisibleLists, so a caller holding an older list
     * keeps reading that older copy.
     */
    var visibleWrappers: ArrayList<ContactWrapper> = ArrayList()
        private set

    var visibleSortedWrappers: ArrayList<ContactWrapper> = ArrayList()
        private set

    var visibleZangiWrappers: ArrayList<ContactWrapper> = ArrayList()
        private set

    /**
     * False while init runs reload, so applyFavorite then uses the passed contact as is instead of
     * looking it up by extId.
     */
    private var loaded = false

    fun getContactList(): List<ZangiContact> = ArrayList(sortedZangiContacts)

    val contactCount: Int
        get() = contacts.size

    /**
     * Loads from storage only when the boolean setting "continue" is true (default false); loaded
     * becomes true either way.
     */
    init {
        Collections.synchronizedCollection(visibleWrappers)
        if (ZangiEngine.getInstance().configurationService.getBoolean("continue", false)) {
            reload()
        }
        loaded = true
    }

    /**
     * If the extId is already cached, both contacts get the union of their numbers. For example,
     * old A,B and new B,C both become A,B,C, with duplicates collapsed by ZangiNumber equality and
     * order following the HashSet. The old contact is then unindexed before the new one is
     * indexed.
     */
    private fun addContact(zangiContact: ZangiContact) {
        synchronized(lock) {
            val existingContact = contactsById[zangiContact.extId]
            if (existingContact != null) {
                val allNumbers = HashSet<ZangiNumber?>()
                if (zangiContact.numbers != null) {
                    allNumbers.addAll(zangiContact.numbers!!)
                }
                if (existingContact.numbers != null) {
                    allNumbers.addAll(existingContact.numbers!!)
                }
                val mergedNumbers = ArrayList(allNumbers)
                existingContact.numbers = mergedNumbers
                zangiContact.numbers = mergedNumbers
                // removeContact walks existingContact.numbers, which is now the merged list, so
                // index entries for every merged number are dropped before indexContactNumbers
                // adds them back.
                removeContact(existingContact)
            }
            // Defaults ppUriSuffix to the first number's fullNumber when none is set.
            if (zangiContact.ppUriSuffix == null) {
                if (zangiContact.numbers != null && zangiContact.numbers.size > 0) {
                    zangiContact.ppUriSuffix = zangiContact.numbers[0].fullNumber
                }
            }
            contacts.add(zangiContact)
            contactsById[zangiContact.extId] = zangiContact
            indexContactNumbers(zangiContact)
            val wrapper = createWrapper(zangiContact)
            if (zangiContact.isZangi) {
                addZangiWrapper(wrapper)
            }
            if (zangiContact.isFavorite) {
                addFavoriteContact(zangiContact)
            }
        }
    }

    /**
     * Adds a contact wrapper and a new section wrapper to allWrappers and links the two. The
     * section type is the uppercased first letter of realName, or empty when realName is empty.
     */
    private fun createWrapper(contact: ZangiContact): ContactWrapper {
        val wrapper = ContactWrapper()
        wrapper.contactObj = contact
        allWrappers.add(wrapper)

        val firstLetter = if (!TextUtils.isEmpty(wrapper.realName)) {
            wrapper.realName[0].toString().toLowerCase()
        } else {
            ""
        }

        val letterWrapper = ContactWrapper()
        letterWrapper.sectionType = firstLetter.toUpperCase()
        wrapper.letterContactWrapper = letterWrapper
        letterWrapper.contactWrappers.add(wrapper)
        allWrappers.add(letterWrapper)

        return wrapper
    }

    /**
     * findContactByExtId also checks storage, so a contact found only in storage goes to
     * mergeContact, not addContact.
     */
    private fun upsertContact(contact: ZangiContact) {
        val existingContact = findContactByExtId(contact.extId)
        if (existingContact == null) {
            addContact(contact)
        } else {
            mergeContact(contact, existingContact)
        }
    }

    /**
     * Removes index and list entries and favorite wrappers but not the contact's own wrappers;
     * removeFavorites calls removeContactWrappers afterwards.
     */
    private fun removeContact(contact: ZangiContact) {
        val existingContact = findContactByExtId(contact.extId)
        if (existingContact != null) {

            // Drops this contact from the key entry and, for e-mail numbers, the fullNumber entry,
            // matching what indexContactNumbers adds. A number entry goes once no contact carries it.
            for (number in existingContact.numbers) {
                val key = number.key
                if (key != null) {
                    removeContactByNumber(key, existingContact)
                    if (!contactsByNumber.containsKey(key)) {
                        numbersByKey.remove(key)
                    }
                }
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    removeContactByNumber(number.fullNumber, existingContact)
                    if (!contactsByNumber.containsKey(number.fullNumber)) {
                        numbersByKey.remove(number.fullNumber)
                    }
                }
                // Clears the conversations linked to each number and detaches the contact from the
                // shared number object.
                number.conversations.clear()
                number.removeContact(contact)
            }

            contacts.remove(existingContact)
            zangiContacts.remove(existingContact)
            sortedZangiContacts.remove(existingContact)
            contactsById.remove(existingContact.extId)

            // Searches the last published visibleWrappers copy, not allWrappers.
            removeFavoriteWrapper(existingContact)

            // Unfavorites without notifying or saving; since contactsById no longer holds the
            // extId, when loaded the lookup inside goes to storage.
            applyFavorite(existingContact, false, false, false)
        }
    }

    /**
     * Handles only the first wrapper whose contact extId matches. The break right after the
     * removals stops iteration before the modified TreeSet's iterator advances.
     */
    private fun removeContactWrappers(contact: ZangiContact) {
        for (wrapper in allWrappers) {
            if (wrapper.contactObj?.extId == contact.extId) {
                allWrappers.remove(wrapper)
                sortedWrappers.remove(wrapper)
                zangiWrappers.remove(wrapper)

                wrapper.letterContactWrapper?.contactWrappers?.remove(wrapper)
                // The section leaves sortedWrappers and zangiWrappers when its internal count is
                // zero, and leaves allWrappers when its contactWrappers list is empty.
                if (wrapper.letterContactWrapper?.internalContactWrappersSize == 0) {
                    sortedWrappers.remove(wrapper.letterContactWrapper!!)
                    zangiWrappers.remove(wrapper.letterContactWrapper!!)
                }
                if (wrapper.letterContactWrapper?.contactWrappers?.size == 0) {
                    allWrappers.remove(wrapper.letterContactWrapper!!)
                }
                break
            }
        }
    }

    private fun removeFavoriteWrapper(contact: ZangiContact) {
        for (wrapper in visibleWrappers) {
            if (wrapper.favoriteObj == contact) {
                allWrappers.remove(wrapper)
                sortedWrappers.remove(wrapper)
                favoriteContacts.remove(contact)
                break
            }
        }
    }

    private fun refreshContactWrappers(contact: ZangiContact) {
        removeContactWrappers(contact)
        val wrapper = createWrapper(contact)
        if (contact.isZangi) {
            addZangiWrapper(wrapper)
        }
    }

    /**
     * Returns null for a null extId. It checks the cache first and then storage, and a contact
     * found in storage is not added to the cache.
     */
    fun findContactByExtId(extId: Long?): ZangiContact? {
        if (extId == null) {
            return null
        }
        var cont = contactsById[extId]
        if (cont == null) {
            cont = ZangiEngine.getInstance().storageService.getContactByExtId(extId)
        }
        return cont
    }

    /**
     * Swaps each number for the shared object already mapped to its key, writing it back at index
     * i. For example, if key k already maps to N1, then numbers[i] becomes N1, N1 gains this
     * contact, and contactsByNumber[k] gains it too.
     */
    fun indexContactNumbers(contact: ZangiContact) {
        if (contact.name == "A71") {
            Logger.log("fgdfg", "sdfjjsdfof")
        }
        if (contact.numbers != null) {
            var i = 0
            for (number in contact.numbers) {
                var newNum = number!!
                val key = number.key
                // A null key finds nothing, because every put is guarded against null; such a
                // number is not indexed, but the Zangi check below still runs.
                val alreadyIn = numbersByKey[key]
                if (alreadyIn != null) {
                    // try put already in, so that they share the same object for state management
                    contact.numbers[i] = alreadyIn
                    newNum = alreadyIn
                }
                if (key != null) {
                    newNum.addContact(contact)
                    addContactByNumber(key, contact)
                    numbersByKey[key] = newNum
                }
                // Runs once per Zangi number, so a contact with two Zangi numbers is added to
                // zangiContacts twice.
                if (newNum.isZangi) {
                    zangiContacts.add(contact)
                    sortedZangiContacts.add(contact)
                }
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    val fullNumber = number.fullNumber
                    // the e-mail entry keeps the number already mapped to it, else this contact's own number
                    val nInMap = numbersByKey[fullNumber] ?: newNum
                    if (fullNumber != null) {
                        addContactByNumber(fullNumber, contact)
                        numbersByKey[fullNumber] = nInMap
                    }
                }
                i++
            }
        }
    }

    /**
     * Appends without checking for duplicates, so repeated calls list the same contact several
     * times under one key.
     */
    private fun addContactByNumber(key: String?, contact: ZangiContact) {
        if (key == null) return
        var list = contactsByNumber[key]
        if (list == null) list = ArrayList()
        list.add(contact)
        contactsByNumber[key] = list
    }

    /**
     * Relies on letterContactWrapper being set, which createWrapper always does.
     */
    private fun addZangiWrapper(wrapper: ContactWrapper) {
        sortedWrappers.add(wrapper)
        zangiWrappers.add(wrapper)
        sortedWrappers.add(wrapper.letterContactWrapper!!)
    }

    /**
     * Unindexes the old numbers and collects their conversations, then copies the new fields and
     * number list onto oldContact and reindexes them. Each collected conversation is then
     * reattached to the first new number whose fullNumber equals its conversationJid. Unmatched
     * conversations keep a null contactNumber and a null conversationName.
     */
    fun mergeContact(contact: ZangiContact, oldContact: ZangiContact) {
        synchronized(lock) {
            val cs = ArrayList<Conversation>()
            for (number in oldContact.numbers) {
                val key = number.key
                if (key != null) {
                    // Unlike removeContact, this drops the shared number entry even when other
                    // contacts still carry the key; the loop below puts a fresh one.
                    numbersByKey.remove(key)
                    removeContactByNumber(key, oldContact)
                }
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    numbersByKey.remove(number.fullNumber)
                    removeContactByNumber(number.fullNumber, oldContact)
                }
                if (number.conversations != null && number.conversations.size > 0) {
                    for (c in number.conversations!!) {
                        c.conversationName = null
                        cs.add(c)
                        c.contactNumber = null
                    }
                }
                number.conversations.clear()
                number.removeContact(oldContact)
            }

            oldContact.firstName = contact.firstName
            oldContact.lastName = contact.lastName
            oldContact.group = contact.group
            oldContact.status = contact.status
            oldContact.version = contact.version
            oldContact.imageUri = contact.imageUri
            oldContact.displayNumber = contact.displayNumber
            oldContact.name = contact.name
            oldContact.isNumberSearch = contact.isNumberSearch
            oldContact.isFavorite = contact.isFavorite
            oldContact.isAddGroup = contact.isAddGroup
            oldContact.isDummy = contact.isDummy
            oldContact.group = contact.group
            oldContact.modifiedDate = contact.modifiedDate
            oldContact.middleName = contact.middleName
            oldContact.suffix = contact.suffix
            oldContact.prefix = contact.prefix
            oldContact.isZangi = contact.isZangi
            // Both contacts now share one list, so the index-i replacements below also change
            // oldContact.numbers.
            oldContact.numbers = contact.numbers

            if (contact.numbers != null) {
                var i = 0
                for (number in contact.numbers) {
                    if (number.fullNumber != null) {
                        // After the loop, ppUriSuffix holds the last number with a non-null
                        // fullNumber.
                        oldContact.ppUriSuffix = number.fullNumber
                    }
                    var newNum = number
                    val key = number.key
                    var nInMap = numbersByKey[key]
                    if (nInMap != null) {
                        contact.numbers[i] = nInMap
                        newNum = nInMap
                    }
                    if (key != null) {
                        newNum.addContact(oldContact)
                        addContactByNumber(key, oldContact)
                        numbersByKey[key] = newNum
                    }
                    if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                        addContactByNumber(number.fullNumber, oldContact)
                        // Unlike indexContactNumbers, this overwrites an existing e-mail entry
                        // with this number.
                        numbersByKey[number.fullNumber] = newNum
                    }
                    if (newNum.isZangi) {
                        zangiContacts.add(oldContact)
                        sortedZangiContacts.add(oldContact)
                    }
                    i++
                }
            }

            for (c in cs) {
                for (n in oldContact.numbers) {
                    if (c.conversationJid == n.fullNumber) {
                        c.contactNumber = n
                        n.conversations.add(c)
                        break
                    }
                }
            }

            refreshContactWrappers(oldContact)

            applyFavorite(oldContact, oldContact.isFavorite, false, false)
        }
    }

    /**
     * Removes only the first entry with a matching extId.
     */
    private fun removeContactByNumber(key: String?, contact: ZangiContact) {
        if (key == null) return
        val list = contactsByNumber[key]
        if (list != null) {
            for (c in list) {
                if (c.extId == contact.extId) {
                    list.remove(c)
                    break
                }
            }
            if (list.size == 0) {
                contactsByNumber.remove(key)
            } else {
                contactsByNumber[key] = list
            }
        }
    }

    /**
     * Scans by id, not extId, in linear time.
     */
    fun findContactById(contactId: Long): ZangiContact? {
        for (contact in contacts) {
            val id = contact.id
            if (id != null && id == contactId) {
                return contact
            }
        }
        return null
    }

    /**
     * Looks up the number first and takes the first listed contact, falling back to the e-mail
     * entry. For a contact found by e-mail when a number is given, matching e-mail numbers with an
     * empty fullNumber get that number and are marked Zangi. The number is then indexed to the
     * contact, and both are persisted; numbersByKey is not updated.
     */
    fun findContactByNumbers(number: String?, email: String?): ZangiContact? {
        var contact: ZangiContact? = null

        val list = if (number != null && number != "") contactsByNumber[number] else null

        if (list != null && list.size > 0) {
            contact = list[0]
        }

        if (contact == null && email != null && email != "") {
            val lst = contactsByNumber[email]
            if (lst != null && lst.size > 0) {
                contact = lst[0]
            }
            if (contact != null && number != null && number != "") {
                for (n in contact.numbers) {
                    if (n.email == email) {
                        if (n.fullNumber == null || n.fullNumber == "") {
                            n.fullNumber = number
                            n.isZangi = true
                            ZangiEngine.getInstance().storageService.updateNumber(n)
                        }
                    }
                }
                addContactByNumber(number, contact)
                ZangiEngine.getInstance().contactService.saveContact(contact, false)
            }
        }

        return contact
    }

    /**
     * Each add or merge takes the lock separately, and the visible lists are rebuilt once after
     * all of them.
     */
    fun updateContacts(contacts: List<ZangiContact>) {
        for (contact in contacts) {
            upsertContact(contact)
        }
        refreshVisibleLists()
    }

    /**
     * Removes each given contact and its wrappers from the cache entirely, not just its favorite
     * flag.
     */
    fun removeFavorites(contacts: List<ZangiContact>) {
        if (contacts.isEmpty()) {
            return
        }
        synchronized(lock) {
            for (contact in contacts) {
                removeContact(contact)
                removeContactWrappers(contact)
            }
        }
        refreshVisibleLists()
    }

    /**
     * The given list becomes the whole favorite set. For example, with favorites {A,B} and input
     * [B,C], A is unstarred and B and C are starred, each saved with its own event, followed by
     * one ADD_FAVORITE event carrying the ids of B and C.
     */
    fun updateFavorites(contacts: List<ZangiContact>) {
        // remove un stared
        favoriteContacts.removeAll(contacts)
        val unStared = ArrayList(favoriteContacts)
        for (contact in unStared) {
            applyFavorite(contact, false, true, true)
        }
        favoriteContacts.clear()
        // add stared
        val addedIds = ArrayList<Int>()
        for (contact in contacts) {
            applyFavorite(contact, true, true, true)
            addedIds.add(contact.extId.toInt())
        }
        // refresh visible wrappers
        refreshVisibleLists()
        // notify of changes
        NotificationCenter.EventBus.postNotification(NotificationCenter.EventType.ADD_FAVORITE, addedIds)
    }

    /**
     * Zangi favorites get a second, separate wrapper in sortedWrappers; non-Zangi favorites appear
     * only in allWrappers.
     */
    fun addFavoriteContact(contact: ZangiContact) {
        val wrapper = ContactWrapper()
        wrapper.favoriteObj = contact
        allWrappers.add(wrapper)
        favoriteContacts.add(contact)
        if (contact.isZangi) {
            val wrapperSorted = ContactWrapper()
            wrapperSorted.favoriteObj = contact
            sortedWrappers.add(wrapperSorted)
        }
    }

    /**
     * With notify set, applyFavorite already posts ADD_FAVORITE for a found contact, so this posts
     * a second event with the same id.
     */
    fun setFavorite(contact: ZangiContact, favorite: Boolean) {
        val contacts = ArrayList<Int>()
        applyFavorite(contact, favorite, true, true)
        contacts.add(contact.extId.toInt())
        refreshVisibleLists()
        NotificationCenter.EventBus.postNotification(NotificationCenter.EventType.ADD_FAVORITE, contacts)
    }

    /**
     * Once loaded, the contact is resolved by extId so the favorite wrapper holds the cached
     * instance, and it returns silently if none is found; before that, contact must be non-null.
     * Any existing favorite wrapper is removed before one is added again.
     */
    private fun applyFavorite(contact: ZangiContact?, favorite: Boolean, notify: Boolean, save: Boolean) {
        // let favorite wrapper contain the same object
        // do not create favorite within another favorite
        var favContact: ZangiContact? = contact
        if (loaded) {
            favContact = findContactByExtId(contact!!.extId)
            if (favContact == null) {
                return
            }
        }
        favContact!!.isFavorite = favorite
        for (wrapper in allWrappers) {
            if (wrapper.favoriteObj == favContact) {
                allWrappers.remove(wrapper)
                sortedWrappers.remove(wrapper)
                break
            }
        }
        favoriteContacts.remove(favContact)
        if (favorite) {
            addFavoriteContact(favContact)
        }
        if (save) {
            ZangiEngine.getInstance().storageService.updateContactFavorite(favContact, if (favorite) 1 else 0)
        }
        if (notify) {
            val list = ArrayList<Int>()
            list.add(favContact.extId.toInt())
            NotificationCenter.EventBus.postNotification(NotificationCenter.EventType.ADD_FAVORITE, list)
        }
    }

    /**
     * Clears every index, rebuilds it from storage, and adds the favorite sublist, favorite
     * divider and invite markers to allWrappers and sortedWrappers but not zangiWrappers.
     */
    fun reload() {
        synchronized(lock) { contacts.clear() }
        zangiContacts.clear()
        sortedZangiContacts.clear()
        contactsById.clear()
        contactsByNumber.clear()
        numbersByKey.clear()
        allWrappers.clear()
        sortedWrappers.clear()
        zangiWrappers.clear()
        favoriteContacts.clear()
        val storageService = ZangiEngine.getInstance().storageService
        val storedContacts = storageService.allContacts
        if (storedContacts != null) {
            for (contact in storedContacts) {
                addContact(contact)
            }
        }
        val favorite = ContactWrapper()
        favorite.setSubListFavorite()
        allWrappers.add(favorite)
        val favoriteDivider = ContactWrapper()
        favoriteDivider.setFavoriteDivider()
        allWrappers.add(favoriteDivider)
        sortedWrappers.add(favorite)
        sortedWrappers.add(favoriteDivider)
        val invite = ContactWrapper()
        invite.setSubListInvite()
        allWrappers.add(invite)
        sortedWrappers.add(invite)
        refreshVisibleLists()
    }

    /**
     * Copies each set in its iteration order into new lists, so callers must re-read these
     * properties after a refresh to see changes.
     */
    fun refreshVisibleLists() {
        val allsrt = ArrayList(allWrappers)
        visibleWrappers = allsrt
        val sorted = ArrayList(sortedWrappers)
        visibleSortedWrappers = sorted
        visibleZangiWrappers = ArrayList(zangiWrappers)
    }
}
