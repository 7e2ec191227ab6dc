/*
 * Keeps one shared SQLite database with a countries table, seeded from CountryList, and a users
 * table. getInstance lazily builds the single helper. The framework calls onCreate for a new
 * database file and onUpgrade for an older schema version, and both reuse the same create and
 * insert steps.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.core.utils.Logger;

public class CommonDatabaseHelper extends SQLiteOpenHelper {
    private static volatile CommonDatabaseHelper instance;
    private static volatile Object lock = new Object();

    public CommonDatabaseHelper(Context context) {
        // Version 3 is compared with the stored version to decide whether onUpgrade runs, so
        // raising it needs a matching step there.
        super(context, "zangi_common", null, 3);
    }

    public static CommonDatabaseHelper getInstance(Context context) {
        // The outer check skips locking once the helper exists, and the inner check stops two
        // threads that both saw null from building two helpers.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommonDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createCountriesTable(database);
        // Seeding happens in the same onCreate call, so a new database starts with its countries
        // filled in.
        insertCountries(database);
        createUsersTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Version 2 rebuilt the countries table
        if (oldVersion < 2) {
            // From version 1 both blocks run, rebuilding countries and then creating users; from
            // version 2 only users is created.
            dropCountriesTable(database);
            createCountriesTable(database);
            insertCountries(database);
        }

        // Version 3 added the users table
        if (oldVersion < 3) {
            createUsersTable(database);
        }
    }

    private void createCountriesTable(SQLiteDatabase database) {
        String sql = "CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);";
        database.execSQL(sql);
    }

    private void createUsersTable(SQLiteDatabase database) {
        String sql = "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_password TEXT, user_country TEXT, is_generated_password INT);";
        Logger.log("COMMON_DB", "createUsersDB");
        database.execSQL(sql);
    }

    private void insertCountries(SQLiteDatabase database) {
        for (CountryRecord countryRecord : CountryList.countries) {
            String sql = "Insert into countries (iso, title, code) Values (? , ?, ? );";
            // Values bind by position in iso, title, code order, with one insert per record.
            database.execSQL(sql, new Object[]{countryRecord.getIso(), countryRecord.getName(), countryRecord.getCode()});
        }
    }

    private void dropCountriesTable(SQLiteDatabase database) {
        // IF EXISTS lets the drop succeed even when no countries table exists.
        database.execSQL("DROP TABLE IF EXISTS countries");
    }
}
