package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.model.data.CountryRecord;

import java.util.List;

/**
 * Reads return CountryRecord objects, while session metadata travels separately as SessionInfo.
 */
public interface ChatListStore extends ZangiService {

    List<CountryRecord> getAllCountries();

    /**
     * The countries with this calling code.
     */
    List<CountryRecord> getCountriesByCode(int code);

    List<CountryRecord> getCountriesByNumber(String phoneNumber);

    SessionInfo getSessionInfo(String userId);

    void saveSessionInfo(SessionInfo sessionInfo);

    CountryRecord getCountry(String isoOrName);

    CountryRecord findCountryByName(String name);
}
