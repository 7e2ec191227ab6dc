/*
 * Keeps the app's stored contacts in step with the phone's address book and with the server. A
 * content observer on the system contacts table waits until changes have stopped for two seconds
 * and then calls scheduleSync, which runs syncContacts on the app executor unless the app is in
 * the background or a sync is marked as running. While syncDoneKey is false a sync imports every
 * phone contact and replaces the store. After that, a sync compares the phone map with the cache
 * by external id and sends added, updated and deleted contacts to ContactsApi, writing the answers
 * to storage and cache. The persisted syncingKey flag is read by both scheduleSync and
 * checkContactsDiff to skip starting a job, and the lookup methods merge live phone data with
 * stored Zangi flags, images and numbers, caching results by key until the next change clears
 * them.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.ContactsStore;
import com.zalrebex.zangi.core.call.ProfileManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.cache.ContactCache;
import com.zalrebex.zangi.utils.ThumbnailCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * There is one instance, reached through getInstance. Other code reads and changes contacts
 * through the ContactsStore methods.
 */
public class ContactSyncService extends ZangiServiceBase implements ContactsStore {

    private static final String TAG = ContactSyncService.class.getSimpleName();
    /**
     * This flag is static, so it is shared and guards against registering the observer twice. It
     * is set only after registerContentObserver returns.
     */
    private static boolean observerRegistered;
    private boolean syncing = false;
    /**
     * start sets this and stop clears it. applyContactsDiff checks it after each server contact
     * and stops early once the service has been stopped.
     */
    private boolean started = false;
    /**
     * The observer's timer task sets this to true, and scheduleSync resets it before it queues a
     * job. Here it is read only for logging.
     */
    private boolean hasChanges = false;
    private boolean fullCheck = true;
    /**
     * Each change event replaces this timer. A cancelled Timer cannot schedule again, so a new one
     * is created every time, and cancelling drops the task that was still waiting.
     */
    private Timer changeTimer = new Timer();

    /**
     * The observer is registered on ContactsContract.Contacts.CONTENT_URI by
     * registerContactObserver.
     */
    ContactObserver contactObserver = new ContactObserver();
    /**
     * The keys are the lookup strings given to cacheContactByKey and cacheContact, such as phone
     * numbers. Every access holds contactMapLock, and clearContactMap empties the map whenever
     * contacts change.
     */
    private Map<String, ZangiContact> contactMap = new HashMap<String, ZangiContact>();
    private final Object contactMapLock = new Object();

    private ContactCache contactCache;
    /**
     * This lock makes searchContacts calls run one at a time, so two searches never build their
     * lists at once.
     */
    private final Object searchLock = new Object();
    /**
     * The holder class creates the single instance on the first getInstance call. The JVM's class
     * initialisation makes that creation happen only once, even across threads.
     */
    private static class InstanceHolder {
        private static final ContactSyncService instance = new ContactSyncService();
    }

    public static ContactSyncService getInstance() {
        return InstanceHolder.instance;
    }

    private class ContactObserver extends ContentObserver {
        public ContactObserver() {
            // No Handler is passed, so onChange callbacks are delivered directly on the notifying
            // thread rather than posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback forwards with a null uri, so both callbacks share the same delay
            // logic.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Logger.info(TAG, "!!!!!Contact externally changed =" + selfChange);
            Logger.info("CONTACT ", "extId: " + String.valueOf(uri));
            // restart the delay so that bursts of changes trigger a single sync
            changeTimer.cancel();
            changeTimer = new Timer();
            // Each event restarts the two-second wait. For example, changes at 0, 500 and 1200 ms
            // leave only the last task, which runs at 3200 ms and triggers one sync.
            changeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hasChanges = true;
                    fullCheck = false;
                    // This runs on the timer thread. scheduleSync does nothing while the app is in
                    // the background, so changes made then are picked up only by a later
                    // scheduleSync or reloadContacts call.
                    scheduleSync();
                }
            }, 2000);
        }
    }

    /**
     * The method is synchronized, so two queued jobs cannot run it at the same time even if both
     * passed the syncingKey check. syncDoneKey picks the path: a full import when it is false, a
     * compare when it is true.
     */
    private synchronized void syncContacts() {
        final boolean sync_done = getConfigurationService().getBoolean(AppConstants.syncDoneKey, false);

        Logger.info(TAG, "syncing contacts: syncing = " + syncing + ", sync_done = " + sync_done + ", changes = " + hasChanges);
        // The flag is saved as true before the work and as false after it. start resets it to
        // false, so a flag left set by a run that never finished does not block syncs after a
        // restart.
        getConfigurationService().putBoolean(AppConstants.syncingKey, true, true);

        if (sync_done) {
            // This returns the external ids of contacts that were added, updated or deleted.
            // Notification happens only when the list is not empty, because notifyContactsChanged
            // reads its first element.
            ArrayList<Integer> changedextIds = compareContacts();
            if (changedextIds.size() > 0) {
                notifyContactsChanged(true, changedextIds);
            }
        } else {
            importContacts();
        }
        getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
    }

    /**
     * There are three outcomes. On success with a body it returns the server's list. On FAILED
     * with a message containing "invalid" or "contact" in any case it returns an empty list, which
     * compareContacts treats as a reason to delete those contacts locally. Otherwise it returns
     * null (I/O error, other status, null body) and the caller leaves storage untouched.
     */
    private List<ZangiContact> checkContactsOnServer(List<ZangiContact> contacts) {
        List<ZangiContact> checkedContacts = null;
        ServiceResult<List<ZangiContact>> serviceResult = null;
        try {
            serviceResult = ContactsApi.getInstance().updateContacts(contacts);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                checkedContacts = serviceResult.getBody();
                if (checkedContacts != null) {
                    Logger.info(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                    return checkedContacts;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    return new ArrayList<ZangiContact>();
                }
            }
        }
        return null;
    }

    /**
     * Each id in contactsToAdd must be a key of phoneMap, or setStatus fails on null.
     * compareContacts meets this by taking the ids from the keys of the same map. The method
     * returns the server body on success and null otherwise, with no empty-list case.
     */
    private List<ZangiContact> fetchServerContacts(List<Long> contactsToAdd, HashMap<Long, ZangiContact> phoneMap) {
        List<ZangiContact> checkedContacts = null;
        ServiceResult<List<ZangiContact>> serviceResult = null;
        List<ZangiContact> contacts = new ArrayList<ZangiContact>();

        // Status is reset to 0 on each phone contact before the whole batch is sent in one
        // addContacts call.
        for (Long extId : contactsToAdd) {
            ZangiContact contact = phoneMap.get(extId);
            contact.setStatus(0);
            contacts.add(contact);
        }

        try {
            serviceResult = ContactsApi.getInstance().addContacts(contacts);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                checkedContacts = serviceResult.getBody();
                if (checkedContacts != null) {
                    Logger.info(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                    return checkedContacts;
                }
            }
        }

        if (serviceResult != null) {
            Logger.info(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return null;
    }

    /**
     * The method turns external ids into server ids by scanning the stored contacts. It returns 0
     * on success with a body, -2 on FAILED with an "invalid" or "contact" message, and -1
     * otherwise. compareContacts deletes locally only on 0 or -2.
     */
    private int deleteContactsOnServer(List<Long> contactsToDelete, List<ZangiContact> contacts) {
        List<Long> ids = new ArrayList<Long>();
        List<ZangiContact> deletedContacts = new ArrayList<ZangiContact>();
        ServiceResult<Boolean> serviceResult = null;
        for (Long extId : contactsToDelete) {
            // This is a nested scan over deleted ids and all stored contacts. Every stored contact
            // with a matching external id adds its server id.
            for (ZangiContact contact : contacts) {
                if (extId.equals(contact.getExtId())) {
                    ids.add(contact.getId());
                    deletedContacts.add(contact);
                }
            }
        }

        // Favourites are dropped from the cache before the server call, whatever the server
        // answers.
        getContactCache().removeFavorites(deletedContacts);

        try {
            serviceResult = ContactsApi.getInstance().deleteContacts(ids, false);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                Boolean checkedContacts = serviceResult.getBody();
                if (checkedContacts != null) {
                    return 0;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    return -2;
                }
            }
        }

        if (serviceResult != null) {
            Logger.info(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return -1;
    }

    /**
     * Both maps are keyed by the phone's contact id (the external id). Phone entries without a
     * stored match become added, matches that changed become updated, and stored entries missing
     * from the phone become deleted. Each bucket is then sent to the server in turn.
     */
    private ArrayList<Integer> compareContacts() {
        ArrayList<Integer> changedextIds = new ArrayList<Integer>();
        Logger.info(TAG, "Trying to COMPARE contacts");
        HashMap<Long, ZangiContact> db = getContactCache().getContactsById();
        HashMap<Long, ZangiContact> phones = ContactUtils.getPhoneContactsMap(getContext(), false);
        List<Long> added = new ArrayList<Long>();
        List<ZangiContact> updated = new ArrayList<ZangiContact>();
        List<Long> deleted = new ArrayList<Long>();

        for (Map.Entry<Long, ZangiContact> phone : phones.entrySet()) {
            ZangiContact phoneContact = phone.getValue();
            long phoneextId = phone.getKey();
            ZangiContact dbContact = db.get(phoneextId);
            if (dbContact != null) {
                boolean changed = false;

                // From API 18 the phone's last-modified timestamp is compared, and older systems
                // compare the version counter instead. For example, a phone time of 1500 against a
                // stored 1200 marks the contact changed with status 1.
                if (Build.VERSION.SDK_INT >= 18) {
                    changed = phoneContact.getModifiedDate() > dbContact.getModifiedDate() ? true : false;
                } else {
                    changed = phoneContact.getVersion() > dbContact.getVersion() ? true : false;
                }
                if (changed) {
                    phoneContact.setStatus(1);
                    dbContact.setStatus(1);
                    phoneContact.setId(dbContact.getId());

                }

                // Because of this test, a stored contact whose status is already 1 is sent again
                // even when its timestamp has not moved. The phone copy takes over the server id
                // and status before it is queued.
                if (dbContact.getStatus() == 1) {
                    phoneContact.setId(dbContact.getId());
                    phoneContact.setStatus(dbContact.getStatus());
                    updated.add(phoneContact);
                    // The external id is narrowed to int here, and notifyContactsChanged widens it
                    // back to long.
                    changedextIds.add(phoneContact.getExtId().intValue());
                }
            } else {
                added.add(phoneextId);
                changedextIds.add((int) phoneextId);
            }
        }

        // This second pass finds stored contacts whose external id no longer appears on the phone.
        for (Map.Entry<Long, ZangiContact> dbEntry : db.entrySet()) {
            ZangiContact dbContact = dbEntry.getValue();
            long dbextId = dbContact.getExtId();
            ZangiContact phoneContact = phones.get(dbextId);
            if (phoneContact == null) {
                deleted.add(dbextId); // deleted
                changedextIds.add((int) dbextId); // deleted
            }
        }

        if (added.size() > 0) {
            Logger.info(TAG, "added contacts count = " + String.valueOf(added.size()));
            // Only the contacts the server returns are saved. Their modified dates are first
            // copied from the phone, so the next compare sees them as unchanged.
            List<ZangiContact> serverContacts = fetchServerContacts(added, phones);
            if (serverContacts != null) {
                ZangiEngine.getInstance().getProfileService().updateProfilesFromServer(serverContacts);
                // This clears both the number-keyed contact map and the profile service's cached
                // profile before new data is saved.
                clearContactMap();

                if (Build.VERSION.SDK_INT >=18) updateModifiedDates(phones, serverContacts);
                getStorageService().saveContacts(serverContacts, false);

                getContactCache().updateContacts(serverContacts);
            }
        } else {
            Logger.info(TAG, "NO ADDED CONTACTS");
        }

        if (updated.size() > 0) {
            Logger.info(TAG, "updated contacts count = " + String.valueOf(updated.size()));
            List<ZangiContact> serverContacts = checkContactsOnServer(updated);
            if (serverContacts != null) {
                ZangiEngine.getInstance().getProfileService().updateProfilesFromServer(serverContacts);
                clearContactMap();
                // An empty list is the FAILED case from checkContactsOnServer. Each updated
                // contact is then deleted from storage by its external id.
                if (serverContacts.size() == 0) {
                    for (ZangiContact contact : updated) {
                        deleteContact(contact);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >=18) updateModifiedDates(phones, serverContacts);
                    for (ZangiContact contact : serverContacts) {
                        // Status goes back to 0 on save, so a later compare resends the contact
                        // only if its phone timestamp moves again.
                        contact.setStatus(0);
                        getStorageService().saveContact(contact);
                    }
                }
                // The cache gets the server list in both branches, including when it is empty.
                getContactCache().updateContacts(serverContacts);
            }
        } else {
            Logger.info(TAG, "NO UPDATED CONTACTS");
        }

        if (deleted.size() > 0) {
            // The full stored list is needed to map external ids to server ids.
            List<ZangiContact> contacts = getStorageService().getAllContacts();
            Logger.info(TAG, "deleted contacts count = " + String.valueOf(deleted.size()));
            int res = deleteContactsOnServer(deleted, contacts);
            // On -1 nothing is removed locally, so the same contacts are found missing again on
            // the next compare and sent again.
            if (res == 0 || res == -2) {
                for (Long extid : deleted) {
                    getStorageService().deleteContact(extid);
                }
            }
        } else {
            Logger.info(TAG, "NO DELETED CONTACTS");
        }

        return changedextIds;
    }

    /**
     * For each server contact this copies the modified date of the phone contact with the same
     * external id. A server contact with no phone match keeps its own value.
     */
    private void updateModifiedDates(HashMap<Long, ZangiContact> phones, List<ZangiContact> scontacts) {
        for (ZangiContact scontact : scontacts) {
            ZangiContact phone = phones.get(scontact.getExtId());
            if (phone != null) scontact.setModifiedDate(phone.getModifiedDate());
        }
    }


    /**
     * This is the first full import. It returns early when the phone has no contacts, leaving
     * syncDoneKey false so the next sync tries the import again.
     */
    private void importContacts() {
        List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(getContext(), false);

        if (phoneContacts.size() <= 0) {
            Logger.info(TAG, "phone contacts size = 0");
            return;
        }


        try {
            Logger.info(TAG, "trying to import contacts");
            // The returned set carries the contacts to store and the sync time used as the
            // baseline for later diffs.
            final ZangiContactsSet set = ContactUtils.importContacts(phoneContacts);

            long startTime = System.currentTimeMillis();
            Logger.info(TAG, "Duration import startTime");
            if (set != null) {
                List<ZangiContact> contacts = set.getContacts();
                if (contacts != null) {
                    // Phone timestamps are copied by matching external ids, so the first
                    // compareContacts after the import does not flag every contact as changed.
                    if (Build.VERSION.SDK_INT >=18) {
                        for (ZangiContact phone : phoneContacts) {
                            for (ZangiContact zangi : contacts) {
                                if (phone.getExtId().equals(zangi.getExtId())) {
                                    zangi.setModifiedDate(phone.getModifiedDate());
                                    break;
                                }
                            }
                        }
                    }
                    ZangiEngine.getInstance().getProfileService().updateProfilesFromServer(contacts);
                    // The store is cleared and then refilled, so the imported list replaces
                    // whatever was stored before.
                    getStorageService().clearContacts();
                    getStorageService().saveContacts(contacts, true);

                    // Setting syncDoneKey switches later syncs to compareContacts. The saved sync
                    // time is what applyContactsDiff sends as lastSyncTime.
                    getConfigurationService().putBoolean(AppConstants.syncDoneKey, true, true);
                    getConfigurationService().putLong(AppConstants.lastSyncTimeKey, set.getSyncTyme(), true);

                    Logger.info(TAG, "Duration import = " + (System.currentTimeMillis() - startTime));

                    // Every imported external id is reported as changed, so thumbnails are dropped
                    // and listeners refresh once the cache is reloaded.
                    ArrayList<Integer> changedextIds = new ArrayList<Integer>();
                    for (ZangiContact contact : contacts) {
                        changedextIds.add((int) contact.getExtId().longValue());
                    }
                    ContactCache cache = getContactCache();
                    cache.reload();
                    if (changedextIds.size() > 0) {
                        notifyContactsChanged(true, changedextIds);
                    }
                    Logger.info(TAG, "c");
                }
            }
        } catch(Exception e) {
            // Any failure, including one from the server import, resets syncDoneKey to false so
            // the next sync runs a full import again.
            Logger.error(TAG, "contacts NOT imported: " + e.getMessage());
            getConfigurationService().putBoolean(AppConstants.syncDoneKey, false, true);
        }
    }

    @Override
    public void reloadContacts() {
        Logger.info(TAG, "check contacts without changes");
        scheduleSync();
    }

    @Override
    public List<ZangiContact> getSortedPhoneContacts() {
        List<ZangiContact> dbContacts = getStorageService().getAllContacts();
        List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(getContext(), false);

        if (dbContacts.size() > 0) {
            for (ZangiContact dbc : dbContacts) {
                for (ZangiContact phc : phoneContacts) {
                    if (phc.getExtId().equals(dbc.getExtId())) {
                        phc.setZangi(true);
                        phc.setFavorite(dbc.isFavorite());
                        ContactUtils.setProfileImage(phc, ContactUtils.getDisplayName(phc), dbc.getPpUriSuffix());
                        ContactUtils.fillContactInfo(MainApplication.Companion.getContext(), phc);
                        copyNumberInfo(dbc, phc);
                    }
                }
            }
        }

        Collections.sort(phoneContacts);
        return phoneContacts;
    }

    @Override
    public List<ZangiContact> getPhoneContactsNotInDb() {
        List<ZangiContact> dbContacts = getStorageService().getAllContacts();
        List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(getContext(), false);
        List<ZangiContact> copyPhoneContacts = new ArrayList<ZangiContact>();

        if (dbContacts.size() > 0) {
            Iterator<ZangiContact> iterator = phoneContacts.iterator();

            while (iterator.hasNext()) {
                ZangiContact pt = iterator.next();
                for(int i =0; i < dbContacts.size(); i++)
                {
                    ZangiContact dbc = dbContacts.get(i);
                    if (pt.getExtId().equals(dbc.getExtId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        } else {
            copyPhoneContacts.addAll(phoneContacts);
        }

        return phoneContacts;
    }

    @Override
    public void scheduleSync() {
        Logger.info(TAG, "!!!!BackgroundMode=" + ZangiEngine.getInstance().isInBackground());
        boolean isBackgroundMode = SystemServiceManager.INSTANCE.isAppInBackground();
        boolean isSyncing =  getConfigurationService().getBoolean(AppConstants.syncingKey, false);
        if (isBackgroundMode) {
            return;
        }

        if (!fullCheck) {
            fullCheck = true;
        }

        if (isSyncing)
            return;

        // hasChanges is cleared before submitting, so a change that arrives during this run sets
        // it again through the observer.
        hasChanges = false;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                syncContacts();
            }
        };
        MainApplication.Companion.getExecutor().submit(run);
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        Set<ZangiContact> dbContacts = getStorageService().getContactSet(1);
        List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(getContext(), true);
        List<ZangiContact> newList = new ArrayList<ZangiContact>();

        if (dbContacts.size() > 0) {
            for (ZangiContact dbc : dbContacts) {
                for (ZangiContact phc : phoneContacts) {
                    if (phc.getExtId().equals(dbc.getExtId())) {
                        phc.setZangi(true);
                        phc.setFavorite(dbc.isFavorite());
                        ContactUtils.setProfileImage(phc, ContactUtils.getDisplayName(phc), dbc.getPpUriSuffix());
                        ContactUtils.fillContactInfo(MainApplication.Companion.getContext(), phc);
                        newList.add(phc);
                    }
                }
            }
        }

        Collections.sort(newList);
        return newList;
    }


    @Override
    public void checkContactsDiff() {
        Logger.info(TAG, "contacts diff only");
        final boolean isSyncing = getConfigurationService().getBoolean(AppConstants.syncingKey, false);
        boolean isRegistered = ZangiEngine.getInstance().getSignallingService().isRegistered();
        boolean sync_done = getConfigurationService().getBoolean(AppConstants.syncDoneKey, false);
        if (!isRegistered)
            return;
        if (!isSyncing && sync_done) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    getConfigurationService().putBoolean(AppConstants.syncingKey, true, true);
                    applyContactsDiff();
                    getConfigurationService().putBoolean(AppConstants.syncingKey, false, true);
                }
            };
            MainApplication.Companion.getExecutor().submit(run);
        }
    }

    @Override
    public ContactCache getContactCache() {
        if (contactCache == null) {
            contactCache = ContactCache.INSTANCE;
        }
        return contactCache;
    }

    @Override
    public ZangiContact getContactById(Long _id) {
        if (_id == null || _id == 0) return null;

        long t1 = System.currentTimeMillis();
        Logger.debug(TAG, "TECT 1 = " + t1);
        ZangiContact pContact = ContactUtils.getPhoneContact(getContext(), _id);
        long t2 = System.currentTimeMillis();
        Logger.debug(TAG, "TECT 2 = " + (t2 - t1));

        ZangiContact dbContact = getContactByExtId(_id);
        long t3 = System.currentTimeMillis();
        Logger.debug(TAG, "TECT 3 = " + (t3 - t2));

        if ((pContact != null) && (dbContact != null)) {
            ContactUtils.setProfileImage(pContact, ContactUtils.getDisplayName(pContact), dbContact.getPpUriSuffix());

            for (ZangiNumber n : pContact.getNumbers()) {
                for (ZangiNumber dn : dbContact.getNumbers()) {
                    if (dn.compareTo(n) == 0) {
                        n.setZangi(dn.isZangi());
                        // Mail update
                        if (!TextUtils.isEmpty(dn.getEmail()) && dn.getEmail().equals(n.getEmail())) {
                            n.setFullNumber(dn.getFullNumber());
                            n.setNumber(dn.getFullNumber());
                        }
                    }
                }
            }
        }
        long t4 = System.currentTimeMillis();
        Logger.debug(TAG, "TECT 4 = " + (t4 - t3));

        return pContact;
    }

    @Override
    public ZangiContact getContactByEmail(String email) {
        if (TextUtils.isEmpty(email)) return null;
        ZangiContact cont = null;
        long t1 = System.currentTimeMillis();
        long id = ContactUtils.getContactIdByEmail(getContext().getContentResolver(), email);
        if (id > 0) {
            cont = getContactById(id);
            ZangiContact dbC = getContactByExtId(id);
            if ((cont != null) && (dbC != null)) {
                for (ZangiNumber pc : cont.numbers) {
                    if (!TextUtils.isEmpty(pc.getEmail())) {
                        for (ZangiNumber dbn : dbC.numbers) {
                            if (!TextUtils.isEmpty(dbn.getEmail()) && dbn.getEmail().equals(pc.getEmail())) {
                                pc.setZangi(dbn.isZangi());
                                pc.setFullNumber(dbn.getFullNumber());
                                pc.setNumber(dbn.getFullNumber());
                            }
                        }
                    }
                }
            }
        }
        long dur = System.currentTimeMillis() - t1;
        Logger.debug(TAG, "getContactByNumber Duration = " + dur);
        return cont;
    }

    @Override
    public ZangiContact getContactByNumber(String num) {
        long t1 = System.currentTimeMillis();
        String rawNum = PhoneUtils.normalizeNumber(num);
        ZangiContact cont = ZangiEngine.getInstance().getContactService().getContactCache().findContactByNumbers(rawNum.replace("+",""), null);
        if (cont == null) {
            long id = ContactUtils.getContactIdByNumber(getContext().getContentResolver(), rawNum);
            if (id > 0) {
                cont = getContactById(id);
            }
            long dur = System.currentTimeMillis() - t1;
            Logger.debug(TAG, "getContactByNumber Duration = " + dur);
        }
        return cont;
    }

    /**
     * This fetches server changes since lastSyncTime, using 0 if none was saved. Each server
     * contact is matched to a local one by server id in storage, then by id in the cache, then by
     * external id in the cache. Numbers that share a number or an email copy over the profile,
     * Zangi flag and number, then are passed to the profile manager and saved.
     */
    public void applyContactsDiff() {
        long lastSyncTime = getConfigurationService().getLong(AppConstants.lastSyncTimeKey, 0L);

        long startTime = System.currentTimeMillis();
        try {
            ServiceResult<ZangiContactsSet> serviceResult = ContactsApi.getInstance().getContactsDiff(lastSyncTime, false);
            if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {

                ZangiContactsSet set = serviceResult.getBody();
                List<ZangiContact> contacts = set.getContacts();
                if (contacts != null && contacts.size() > 0) {

                    ProfileManager profileManager = ZangiEngine.getInstance().getProfileService();

                    for (ZangiContact contact : contacts) {
                        ZangiContact dbC = getContactFromDb(contact.getId());

                        if (dbC == null) {
                            dbC = getContactCache().findContactById(contact.getId());
                        }

                        if (dbC == null) {
                            if (contact.getExtId() != null) {
                                dbC = getContactCache().findContactByExtId(contact.getExtId());
                            }
                        }


                        if (dbC != null) {
                            Long extId = dbC.getExtId();
                            for (ZangiNumber dbN : dbC.getNumbers()) {
                                for (ZangiNumber sN : contact.getNumbers()) {
                                    boolean isEqualMail = dbN.isHaveEmail() && sN.isHaveEmail() && dbN.getEmail().equals(sN.getEmail());
                                    if ((dbN.getNumber() != null && dbN.getNumber().equals(sN.getNumber())) || isEqualMail) {
                                        dbN.setProfile(sN.getProfile());
                                        dbN.setZangi(sN.isZangi());
                                        dbN.setNumber(sN.getNumber());
                                        profileManager.updateNumberProfile(dbN, extId);
                                    }
                                }
                            }

                            saveContact(dbC, false);
                        }

                        // If stop ran meanwhile, the method returns before updating the cache and
                        // lastSyncTime, so the next diff asks for the same changes again.
                        if (!started) {
                            Logger.info(TAG, "!!!!isStarted 3 " + started);
                            return;
                        }
                    }

                    ContactCache cache = getContactCache();
                    cache.updateContacts(contacts);
                }
                // The new sync time is saved even when the diff held no contacts, which moves the
                // baseline forward.
                getConfigurationService().putLong(AppConstants.lastSyncTimeKey, set.getSyncTyme(), true);
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
        }
    }

    /**
     * The map is cleared under its lock, while the profile service's cached profile is cleared
     * outside it, even when the map was already empty.
     */
    private void clearContactMap() {

        synchronized (contactMapLock) {
            if (contactMap.size() > 0) {
                Logger.debug(TAG, "PROF_ILE clearContactMap");
                contactMap.clear();
            }

        }
        ZangiEngine.getInstance().getProfileService().clearProfile();
    }

    @Override
    public void cacheContactByKey(String key) {
        synchronized (contactMapLock) {
            ZangiContact contact = getInstance().getContactByNumber(key);
            if (contactMap.containsKey(key)) {
                contactMap.remove(key);
            }
            if (contact != null) {
                contactMap.put(key, contact);
            }
        }
    }

    @Override
    public ZangiContact getPhoneContactInfo(String phoneNumber) {
        long startTime = System.currentTimeMillis();
        ZangiContact contact = ContactUtils.getContactByNumber(getContext().getContentResolver(), phoneNumber);
        if ((contact != null) && (contact.getExtId() != null)) {
            ContactUtils.loadContactDetails(contact);
        }

        Logger.debug(TAG, "getPhoneContactInfo Duration = " + (System.currentTimeMillis() - startTime));
        return contact;
    }

    /**
     * Passing false for notifyForDescendants means only notifications for Contacts.CONTENT_URI
     * itself reach the observer. The static flag stops a second registration.
     */
    public void registerContactObserver() {
        if (!observerRegistered) {
            Logger.info(TAG, "!!!!!REGISTER CONTENT OBSERVER");
            MainApplication.Companion.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
            observerRegistered = true;
        }
    }

    /**
     * Unregistering happens only when the static flag says the observer is registered, and the
     * flag is then cleared so a later start can register again.
     */
    public void unregisterContactObserver() {
        Logger.info(TAG, "!!!!!Stop monitoring");
        if (observerRegistered) {
            MainApplication.Companion.getContext().getContentResolver().unregisterContentObserver(contactObserver);
            observerRegistered = false;
        }
    }

    @Override
    public ZangiContact getCachedContact(String key) {
        ZangiContact contact = null;
        synchronized (contactMapLock) {
            if (contactMap.containsKey(key)) {
                contact = contactMap.get(key);
            }
        }
        return contact;
    }

    @Override
    public boolean start() {
        if (started)
            return true;

        Logger.info(TAG, "!!!!!Start");
        started = true;
        getConfigurationService().putBoolean(AppConstants.syncingKey, false);

        boolean contactPermission = false;
        try {
            contactPermission = ContextCompat.checkSelfPermission(MainApplication.Companion.getContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
            if (contactPermission)
                registerContactObserver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "Stop");
        started = false;
        unregisterContactObserver();
        return true;
    }

    /**
     * The contact is removed from storage by its external id, and a null contact is ignored.
     */
    public void deleteContact(ZangiContact contact) {
        if (contact != null) {
            getStorageService().deleteContact(contact.getExtId());
        }
    }

    public ZangiContact getContactFromDb(Long id) {
        return getStorageService().getContactById(id);
    }

    @Override
    public void cacheContact(String key, ZangiContact contact) {
        synchronized (contactMapLock) {
            if (!contactMap.containsKey(key)) {
                contactMap.put(key, contact);
            }
        }
    }

    @Override
    public void syncZangiNumbers(List<String> phoneList) {
        if (phoneList != null && !phoneList.isEmpty()) {
            final List<String> allZangiNumbers = new ArrayList<String>(phoneList);

            ServiceResult<List<String>> serviceResult = ContactsApi.getInstance().checkZangiNumbers(allZangiNumbers, false);
            if (serviceResult != null && serviceResult.isOk()) {
                List<String> zangiPhones = serviceResult.getBody();
                if (zangiPhones != null && !zangiPhones.isEmpty()) {
                    for (String phone : zangiPhones) {
                        ZangiNumber num = getStorageService().getZangiNumber(phone);
                        if (num == null) {
                            ZangiNumber number = new ZangiNumber();
                            number.setContactExtId(0l);
                            number.setZangi(true);
                            number.setName(phone);
                            number.setNumber(phone);
                            number.setFullNumber(phone);
                            getStorageService().saveNumber(number);
                        } else {
                            num.setZangi(true);
                            getStorageService().updateNumber(num);
                        }
                        // Each number the server confirmed is taken out of the copy, so only the
                        // unconfirmed ones reach the loop below.
                        allZangiNumbers.remove(phone);
                    }
                    // The list-changed notification is posted only when at least one number was
                    // confirmed.
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.CONTACT_LIST_CHANGED, new Intent());
                }
                // numbers the server did not report are not Zangi numbers
                for (String phone : allZangiNumbers) {
                    ZangiNumber num = getStorageService().getZangiNumber(phone);
                    if (num != null) {
                        num.setZangi(false);
                        getStorageService().updateNumber(num);
                    }
                }
            }
        }
    }

    @Override
    public ZangiContact findContact(String chatId) {
        // The chat id is looked up as a phone number.
        return getContactByNumber(chatId);
    }

    /**
     * The first message of a chat carried the own profile and was delivered, so later messages to
     * the number go without it.
     */
    public void onChatStarted(String number, String email) {
        // The record is looked up by number only. Nothing happens when no record is stored for it.
        ZangiNumber zangiNumber = getStorageService().getZangiNumber(number);
        if (zangiNumber != null) {
            zangiNumber.setSyncProfile(true);
            getStorageService().updateNumber(zangiNumber);
        }
    }

    /**
     * The same for a group: its members have the own profile once a message reached the group.
     */
    public void onGroupChatStarted(String groupId) {
        Conversation conversation = getStorageService().getConversation(groupId);
        // Nothing happens when there is no stored conversation or it has no group.
        if (conversation != null && conversation.getZangiGroup() != null) {
            conversation.getZangiGroup().setSyncProfile(true);
            getStorageService().updateGroup(conversation.getZangiGroup());
        }
    }

    @Override
    public void saveContact(ZangiContact contact, boolean flag) {
        // A null contact is ignored, and the boolean argument does not change what is saved.
        if (contact != null) {
            getStorageService().saveContact(contact);
        }
    }

    @Override
    public ZangiContact getContactByExtId(Long id) {
        return getStorageService().getContactByExtId(id);
    }

    /**
     * Only phone numbers with an email are touched. Each stored number with the same email
     * overwrites the number, full number and Zangi flag, so the last match wins.
     */
    private void copyNumberInfo(ZangiContact dbc, ZangiContact phc) {
        for (ZangiNumber phNumber : phc.numbers) {
            if (!TextUtils.isEmpty(phNumber.getEmail())) {
                for (ZangiNumber dbNumber : dbc.numbers) {
                    if (!TextUtils.isEmpty(dbNumber.getEmail()) && dbNumber.getEmail().equals(phNumber.getEmail())) {
                        phNumber.setNumber(dbNumber.getNumber());
                        phNumber.setFullNumber(dbNumber.getFullNumber());
                        phNumber.setZangi(dbNumber.isZangi());
                    }
                }
            }
        }
    }

    @Override
    public List<ZangiContact> searchContacts(String name, int isZangiContact, boolean email) {
        synchronized (searchLock) {
            if ((name == null) || (name != null && name.isEmpty())) {
                if (isZangiContact == 1) {
                    return getZangiContacts();
                }
                return getSortedPhoneContacts();
            } else {
                List<ZangiContact> contactList = new ArrayList<ZangiContact>();
                List<ZangiContact> pContacts = ContactUtils.searchPhoneContacts(name, email);
                Map<Long, Profile> searchedProfiles = getStorageService().searchProfiles(name, false);

                if (pContacts.size() > 0) {
                    if (isZangiContact == 1) {
                        for (ZangiContact dbc : getStorageService().getContactSet(1)) {
                            for (ZangiContact phc : pContacts) {
                                if (dbc.getExtId().equals(phc.getExtId())) {
                                    if (searchedProfiles != null) {
                                        try {
                                            searchedProfiles.remove(phc.getExtId());
                                        } catch (UnsupportedOperationException supor) {
                                            // If the profile map cannot be changed, the error is
                                            // logged and that profile stays in the map for the
                                            // pass below.
                                            Logger.error(TAG, supor.getMessage());
                                        }
                                    }

                                    if (dbc.isZangi()) {
                                        phc.setZangi(true);
                                        ContactUtils.setProfileImage(phc, ContactUtils.getDisplayName(phc), dbc.getPpUriSuffix());
                                        contactList.add(phc);
                                    }
                                }
                            }
                        }
                    } else {
                        Set<ZangiContact> dbList = getStorageService().getContactSet(1);
                        for (ZangiContact phc : pContacts) {
                            for (ZangiContact dbc : dbList) {
                                if (dbc.getExtId().equals(phc.getExtId())) {
                                    if (searchedProfiles != null) {
                                        try {
                                            searchedProfiles.remove(phc.getExtId());
                                        } catch (UnsupportedOperationException supor) {
                                            Logger.error(TAG, supor.getMessage());
                                        }
                                    }
                                    if (dbc.isZangi()) {
                                        phc.setZangi(true);
                                        ContactUtils.setProfileImage(phc, ContactUtils.getDisplayName(phc), dbc.getPpUriSuffix());
                                    }
                                }
                            }
                            contactList.add(phc);
                        }
                    }
                }

                // Profiles still left matched the name but not a stored Zangi phone hit. Each is
                // matched by external id against the full phone list, and the phone contact is
                // added with the profile's image and the Zangi flag.
                if (searchedProfiles != null && searchedProfiles.size() > 0) {
                    long startTime = System.currentTimeMillis();
                    Logger.debug(TAG, "COMPAREING SEARCH start");
                    List<ZangiContact> newConnsList = ContactUtils.getPhoneContacts(getContext(), false);
                    for (Map.Entry<Long, Profile> entry : searchedProfiles.entrySet()) {
                        Long key = entry.getKey();
                        Profile searchedProf = entry.getValue();
                        for (ZangiContact phContact : newConnsList) {
                            if (key.equals(phContact.getExtId())) {
                                String name1 = ContactUtils.getDisplayName(phContact);
                                ContactUtils.setProfileImage(phContact, name1, searchedProf.getKey());
                                phContact.setZangi(true);
                                contactList.add(phContact);
                            }
                        }
                    }
                    Logger.debug(TAG, "COMPAREING SEARCH end dur = " + (System.currentTimeMillis() - startTime));
                }
                long startTime = System.currentTimeMillis();
                Logger.debug(TAG, "SORTING start");
                Collections.sort(contactList);
                Logger.debug(TAG, "SORTING end dur = " + (System.currentTimeMillis() - startTime));
                return contactList;
            }
        }
    }

    /**
     * changedExtIds must not be empty, because its first element is read for the "deleteUser"
     * extra. Thumbnails keyed by each external id are dropped and the contact map is cleared
     * before any listener is told. After the list-changed events, one CONTACT_CHANGED event is
     * posted per id.
     */
    private void notifyContactsChanged(boolean isImageCache, ArrayList<Integer> changedExtIds) {
        if (ThumbnailCache.INSTANCE != null) {
            for (Integer i : changedExtIds) {
                long extId = i.intValue();
                ThumbnailCache.INSTANCE.removeBitmap(String.valueOf(extId));
            }
        }
        Logger.debug(TAG, "invalidateContactsCache() + _isImageCache = " + isImageCache);
        clearContactMap();
        Intent inten = new Intent();
        inten.putExtra("deleteUser", changedExtIds.get(0).longValue());
        Long extId = Long.valueOf(-1L);
        getContext().sendBroadcast(inten);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.CONTACT_LIST_CHANGED, inten);
        if (isImageCache) {
            // The image-cache broadcast is sent only when isImageCache is true.
            getContext().sendBroadcast(new Intent("com.atomcall.atom.updateImageCache"));
        }

        for (Integer i : changedExtIds) {
            long extId1 = i.intValue();
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.EventType.CONTACT_CHANGED, Long.valueOf(extId1));
        }
    }
}
