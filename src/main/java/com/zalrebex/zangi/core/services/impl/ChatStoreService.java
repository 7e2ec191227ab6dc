/*
 * Serves country lookups and stored session records by passing each call straight to a country DAO
 * or a user DAO. Both DAOs are built with the service context in the constructor. The only logic
 * of its own is in saveSessionInfo, which looks the title up first and then chooses between insert
 * and update.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.call.ChatListStore;
import com.zalrebex.zangi.core.dataaccess.dao.CountryDao;
import com.zalrebex.zangi.core.dataaccess.dao.UserDao;
import com.zalrebex.zangi.core.database.CommonDatabaseHelper;
import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.core.cache.SessionInfo;

import java.util.List;

/**
 * Country and session persistence, delegating country records to CountryDao and session info to UserDao.
 */
public class ChatStoreService extends ZangiServiceBase implements ChatListStore {

    private CountryDao countryDao;
    private UserDao userDao;

    /**
     * Both DAOs receive the context at construction time, before start is ever called.
     */
    public ChatStoreService() {
        countryDao = new CountryDao(getContext());
        userDao = new UserDao(getContext());
    }

    @Override
    public boolean start() {
        // Only obtains the shared database helper for the context and does not keep the returned
        // object; start always reports success.
        CommonDatabaseHelper.getInstance(getContext());
        return true;

    }

    @Override
    public SessionInfo getSessionInfo(String title) {
        SessionInfo sessionInfo = userDao.getUser(title);
        return sessionInfo;
    }

    @Override
    public List<CountryRecord> getAllCountries() {
        return countryDao.getAllRecords();
    }

    @Override
    public List<CountryRecord> getCountriesByNumber(String phoneNumber) {
        return countryDao.getRecords(phoneNumber);
    }

    @Override
    public synchronized void saveSessionInfo(SessionInfo sessionInfo) {
        // This is an upsert keyed by title: a null lookup means insert, otherwise update replaces
        // the stored record. Synchronization keeps two saves on this instance from both seeing
        // null and both inserting.
        if (getSessionInfo(sessionInfo.getTitle()) == null) {
            userDao.insertUser(sessionInfo);
        } else {
            userDao.updateUser(sessionInfo);
        }
    }

    @Override
    public List<CountryRecord> getCountriesByCode(int code) {
        return countryDao.getRecords(code);
    }

    @Override
    public CountryRecord getCountry(String isoOrName) {
        return countryDao.getRecord(isoOrName);
    }

    @Override
    public CountryRecord findCountryByName(String name) {
        return countryDao.findRecord(name);
    }
}
