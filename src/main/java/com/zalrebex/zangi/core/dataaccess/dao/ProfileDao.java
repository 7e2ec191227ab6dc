/*
 * Keeps contact profiles in the "user_profile" table, with a string key that is stored as the
 * numeric id column. Every read projects the columns array and turns rows into Profile objects
 * through readProfile, returning a single profile, a list, or a TreeMap keyed by contExtId.
 * insertProfiles writes many profiles in one transaction with a compiled statement, and for each
 * one calls findProfileById to decide whether updateProfile should run instead. Failures are
 * logged rather than thrown, so callers see null, 0 or an unchanged table.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProfileDao {

    private final String logTag = ProfileDao.class.getSimpleName();
    private Context context;
	/**
	 * Projection shared by every query here; readProfile expects each of these columns to be
	 * present in the cursor.
	 */
	public final String[] columns = { 
			"id"
			, "first_name"
			, "last_name"
			, "photo_hash"
			, "profile_state"
			, "cont_extid"
			, "TABLE_USER_PROFILE_PATH"
	};

	public ProfileDao(Context context) {
		this.context = context;
	}


    /**
     * The cursor must already be positioned on a row; indexes are looked up by name, so the order
     * of the projection does not matter.
     */
    private Profile readProfile(Cursor cursor) {
        final int colIdId = cursor.getColumnIndex("id");
        final int colFirstName = cursor.getColumnIndex("first_name");
        final int colLastName = cursor.getColumnIndex("last_name");
        final int colImgHash = cursor.getColumnIndex("photo_hash");
        final int colState = cursor.getColumnIndex("profile_state");
        final int colExtId = cursor.getColumnIndex("cont_extid");
        final int colPath = cursor.getColumnIndex("TABLE_USER_PROFILE_PATH");

        Profile p = new Profile(cursor.getString(colIdId));
        p.setFirstName(cursor.getString(colFirstName));
        p.setLastName(cursor.getString(colLastName));
        p.setImg(cursor.getString(colImgHash));
        p.setState(cursor.getInt(colState));
        p.setContExtId(cursor.getLong(colExtId));
        p.setPath(cursor.getString(colPath));
        return p;
    }

    /**
     * The key becomes the id through toContentValues, so a non-numeric key throws
     * NumberFormatException there, which is logged and leaves the table unchanged.
     */
    public void insertProfile(Profile profile, String key) {
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);
            ContentValues values = toContentValues(profile, key);
            sqlDB.insert("user_profile", null, values);
        } catch (Exception exc) {
            Logger.error(logTag, "PROF_ILE " + exc.getMessage());
        }
    }


    /**
     * The id column is not in the values, so the row keeps its key; if no row has id equal to key,
     * nothing changes and no error is reported.
     */
    public void updateProfile(Profile profile, String key) {
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);

            ContentValues values = new ContentValues();
            values.put("first_name", profile.getFirstName());
            values.put("last_name", profile.getLastName());
            values.put("photo_hash", profile.getImg());
            values.put("profile_state", profile.getState());
            values.put("cont_extid", profile.getContExtId());
            values.put("TABLE_USER_PROFILE_PATH", profile.getPath());

            sqlDB.update("user_profile", values, "id=?", new String[]{String.valueOf(key)});


        } catch (Exception exc) {
            Logger.error(logTag, "PROF_ILE " + exc.getMessage());
        }
    }


    /**
     * Inserts the given profiles in one transaction; profiles that already exist are updated instead.
     */
    public void insertProfiles(Collection<Profile> profiles) {
        // Null or empty input is only logged, and no database is opened.
        if (profiles == null || profiles.isEmpty()) {
            Logger.error(logTag, "PROF_ILE multiInsert on empty list");
            return;
        }

        final String INSERT_SQL =
                "INSERT INTO user_profile (id,first_name,last_name,photo_hash,profile_state,cont_extid,TABLE_USER_PROFILE_PATH) VALUES (?,?,?,?,?,?,?)";
        // Obtained outside the try, so an exception while opening the database reaches the caller
        // instead of being logged.
        SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);
        SQLiteStatement statement = null;
        try {
            statement = sqlDB.compileStatement(INSERT_SQL);

            // When the database is not open nothing is written, and the compiled statement is
            // still closed in the outer finally.
            if (sqlDB.isOpen()) {
                sqlDB.beginTransaction();
                try {
                for (Profile coreProfie : profiles) {
                    if (coreProfie != null && coreProfie.getKey() != null) {
                        // The existence check runs findProfileById, which passes the key through
                        // PhoneUtils.normalizeNumber, while updateProfile matches the key exactly
                        // as given.
                        if (findProfileById(coreProfie.getKey()) != null) {
                            updateProfile(coreProfie, coreProfie.getKey());
                        } else {
                            // Clears the values bound for the previous profile so none of them
                            // carry over into this insert.
                            statement.clearBindings();
                            if (coreProfie.getKey() != null) {
                                // A key that is not a decimal number throws here; the loop stops,
                                // setTransactionSuccessful is skipped, and endTransaction rolls
                                // back the whole batch before the outer catch logs it.
                                statement.bindLong(1, Long.parseLong(coreProfie.getKey()));
                            } else {
                                statement.bindNull(1);
                            }
                            if (coreProfie.getFirstName() != null) {
                                statement.bindString(2, coreProfie.getFirstName());
                            } else {
                                statement.bindNull(2);
                            }
                            if (coreProfie.getLastName() != null) {
                                statement.bindString(3, coreProfie.getLastName());
                            } else {
                                statement.bindNull(3);
                            }
                            if (coreProfie.getImg() != null) {
                                statement.bindString(4, coreProfie.getImg());
                            } else {
                                statement.bindNull(4);
                            }
                            // State is a primitive and is always bound, unlike the nullable
                            // columns around it.
                            statement.bindLong(5, coreProfie.getState());

                            if (coreProfie.getContExtId() != null) {
                                statement.bindLong(6, coreProfie.getContExtId());
                            } else {
                                statement.bindNull(6);
                            }
                            if (coreProfie.getPath() != null) {
                                statement.bindString(7, coreProfie.getPath());
                            } else {
                                statement.bindNull(7);
                            }
                            statement.executeInsert();
                        }
                    }
                }
                // Reached only when every profile went through without an exception, so
                // endTransaction commits either all of the batch or none of it.
                sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
            }
        } catch (Exception exc) {
            Logger.error(logTag, "PROF_ILE " + exc.getMessage(), exc);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Only the first matching row is read; null means no match, no readable database or a logged
     * error.
     */
    public Profile findProfileById(String key) {
        // The key is normalized before the lookup, so the id compared is PhoneUtils' form of the
        // key rather than the raw string.
        String prefix = PhoneUtils.normalizeNumber(key);
        String WHERE = "(id = ?)";
        Cursor c = null;
        Profile coreProfie = null;
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getReadableDatabase(context);
            if (sqlDB == null) return null;

            c = sqlDB.query("user_profile", columns, WHERE, new String[]{String.valueOf(prefix)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    coreProfie = readProfile(c);
                }
            }
        } catch (Exception exc) {
            Logger.error(logTag, exc.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return coreProfie;
    }


    /**
     * Long.valueOf requires a decimal key, for example "12345" becomes id 12345; any other text
     * throws NumberFormatException to the caller.
     */
    private ContentValues toContentValues(Profile coreProfie, String key) {
        ContentValues values = new ContentValues();
        values.put("id", Long.valueOf(key));
        values.put("first_name", coreProfie.getFirstName());
        values.put("last_name", coreProfie.getLastName());
        values.put("photo_hash", coreProfie.getImg());
        values.put("profile_state", coreProfie.getState());
        values.put("cont_extid", coreProfie.getContExtId());
        values.put("TABLE_USER_PROFILE_PATH", coreProfie.getPath());
        return values;
    }
    /**
     * Unlike findProfileById, the number is matched without normalization. The result is null,
     * never an empty list, when nothing matches.
     */
    public List<Profile> searchProfileByNumber(String number) {
        Cursor cr = null;
        List<Profile> profileList = null;
        try{
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if(database == null)return null;
            String where = "(id = ? )";
            cr = database.query("user_profile", columns, where, new String[]{String.valueOf(number)}, null, null, null);
            profileList = cursorToProfiles(cr);
        } catch (Exception e) {
            Logger.error(logTag, "searchProfileByNumber _number = " + number + " Exception = "+e.toString());
        } finally {
            if (cr != null)
                cr.close();
        }
        return profileList;

    }

    /**
     * Builds a TreeMap keyed by contExtId, so entries come out in ascending contExtId order, and
     * two rows with the same contExtId leave only the later row. Returns null when the cursor is
     * null or empty.
     */
    private Map<Long, Profile> cursorToProfileMap(Cursor cr) {
        Map<Long, Profile> profilesMap = null;
        if (cr != null && cr.moveToFirst()) {
            profilesMap = new TreeMap<Long, Profile>();
            while (!cr.isAfterLast()) {
                Profile profile = readProfile(cr);
                profilesMap.put(profile.getContExtId(), profile);
                cr.moveToNext();
            }
        }
        return profilesMap;
    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows, so callers
     * must check for null.
     */
    private List<Profile> cursorToProfiles(Cursor cr) {
        List<Profile> profileList = null;
        if (cr != null && cr.moveToFirst()) {
            profileList = new ArrayList<Profile>();
            while (!cr.isAfterLast()) {
                Profile profile = readProfile(cr);
                profileList.add(profile);
                cr.moveToNext();
            }
        }
        return profileList;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row matched, the database was null or
     * an exception was logged.
     */
    public int deleteProfile(String key) {
        int result = 0;
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getWritableDatabase(context);
            if(sqlDB!=null){
                String where = "(id = ?)";
                result = sqlDB.delete("user_profile", where, new String[]{String.valueOf(key)});
            }
        } catch (Exception exc) {
            Logger.error(logTag, "PROF_ILE " + exc.getMessage());
        }
        return result;
    }


    /**
     * Returns null both when no row qualifies and when the query fails.
     */
    public List<Profile> getAllProfiles() {
        Cursor cr = null;
        List<Profile> profileList = null;
        try{
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if(database == null)return null;
            String where = "(profile_state <>  + 2 OR profile_state <>  + 2)";
            cr = database.query("user_profile", columns, where, null, null, null, null);
            profileList = cursorToProfiles(cr);
        } catch (Exception e) {
            Logger.error(logTag, "filed to get all profiles" + e.getMessage());
        }finally {
            if (cr != null)
                cr.close();
        }
        return profileList;
    }

    public Map<Long, Profile> searchProfiles(String query, boolean extIdIncluded) {
        Cursor cr = null;
        Map<Long, Profile> profilesMap = null;
        try{
            SQLiteDatabase database = DatabaseManager.getReadableDatabase(context);
            if(database == null)return null;
            // Only a trailing wildcard is added, so this is a prefix match; the query "an" becomes
            // "an%" and matches "Anna" as a first name or "Andersen" as a last name.
            String pattern = query + "%";
            // The first condition matches the full name, so "anna s" finds first name "Anna" with
            // last name "Smith"; when extIdIncluded is true the id is also matched by the same
            // prefix.
            String where = extIdIncluded ? "(first_name|| ' ' ||last_name like ? "
                    + " or id like ? "
                    + " or first_name like ? "
                    + " or last_name like ? )"
                    : "(first_name|| ' ' ||last_name like ? "
                    + " or first_name like ? "
                    + " or last_name like ? )";
            // The argument count must equal the number of placeholders in the chosen WHERE, four
            // with the id condition and three without.
            String[] whereArgs = extIdIncluded
                    ? new String[]{pattern, pattern, pattern, pattern}
                    : new String[]{pattern, pattern, pattern};
            cr = database.query("user_profile", columns, where, whereArgs, null, null, null);
            profilesMap = cursorToProfileMap(cr);
        } catch (Exception e) {
            Logger.error(logTag, "filed to get all profiles by extId" + e.getMessage());
        }finally {
            if (cr != null)
                cr.close();
        }
        return profilesMap;
    }

}
