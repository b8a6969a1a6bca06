/*
 * Reads tokens, their companies and the PIN and lockout settings from the SQLite file
 * andmob5_2.db, which it only ever opens read-only. An instance opens the file in its constructor
 * and keeps that handle for isOpenDatabase, getTokens and the private token queries until
 * removeDatabaseFile closes and deletes it, so that call must be the last one on an instance. Each
 * token row is mapped column by column into a Token, then joined to its Company row through the
 * stored company key. The static helpers each open and close their own short-lived handle to read
 * the pin and lockout tables, independent of any instance.
 */
package com.raldenor.andmob5.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldenor.andmob5.model.Company;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.CryptoYang;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OldDao {
    //tables
    private static final String _TOKEN = "token";
    /**
     * Table of company rows, looked up by _id from a token's t_company__id value.
     */
    private static final String _COMPANY = "company";

    //company column names
    private static final String _ID = "_id";

    //token column names
    private static final String _T_NAME = "t_name";
    private static final String _T_ID = "t_id";
    private static final String _T_SERIAL_N = "t_serial_n";
    private static final String _T_TYPE = "t_type";
    private static final String _T_DESCRIPTION = "t_description";
    private static final String _T_USERNAME = "user_name";
    private static final String _T_STATUS = "t_status";
    private static final String _T_DIGITS = "t_digits";
    private static final String _T_CHECKSUM = "t_checksum";
    private static final String _T_TWO_WAY = "t_two_way";
    private static final String _T_LOCK_TO_DEVICE = "t_lock_to_device";
    private static final String _T_SYNC_SIZE = "t_sync_size";
    private static final String _T_COUNTER = "t_counter";
    private static final String _T_TIMER = "t_timer";
    private static final String _T_SLEEP = "t_sleep";
    private static final String _T_EXP_DATE = "t_exp_date";
    private static final String _T_CLIENT_KEY_LENGTH = "t_client_key_length";
    private static final String _T_SERVER_KEY_LENGTH = "t_server_key_length";
    private static final String _T_SERVICE_URL = "t_service_url";
    private static final String _T_SERVER_KEY = "t_server_key";
    private static final String _T_CLIENT_KEY = "t_client_key";
    private static final String _T_VERSION = "t_version";
    private static final String _T_SEED = "t_seed";
    private static final String _T_OCRA_SUITE = "t_ocra_suite";
    private static final String _T_LAST_GENERATE_DATE_TIME = "t_last_generate_date_time";
    /**
     * Holds the _id of a company row; getOldTokens skips the company lookup when this reads as -1.
     */
    private static final String _T_COMPANY__ID = "t_company__id";

    private static final String _T_PROJECT_NUMBER = "t_project_number";
    private static final String _T_PROJECT_ID = "t_project_id";
    private static final String _T_REG_ID = "t_reg_id";
    private static final String _T_OBTAIN_METHOD = "t_obtain_method";
    private static final String _T_STATUS_IN_APP = "t_status_in_app";
    private static final String _T_DPS_URL = "t_dps_url";

    private Activity context;
    /**
     * Shared by every instance query; closed only by removeDatabaseFile.
     */
    private SQLiteDatabase database;
    private File databaseFile;
    /**
     * Used only by isOpenDatabase to derive the PIN hash; getTokens takes its device id as a
     * parameter instead.
     */
    private String deviceId;

    /**
     * SQLiteDatabase.openDatabase throws if the file cannot be opened, so construction fails when
     * andmob5_2.db is absent; needMigrate reports whether it exists.
     */
    public OldDao(Activity context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        databaseFile = context.getDatabasePath("andmob5_2.db");
        database = SQLiteDatabase.openDatabase(databaseFile.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY);
    }

    public static boolean needMigrate(Context context) {
        return context.getDatabasePath("andmob5_2.db").exists();
    }

    /**
     * Tests the PIN against the first valid token only: with no valid tokens, or when that token
     * is not encrypted, any PIN is accepted; otherwise the token id is RC4-decrypted with a hash
     * of the PIN and the instance device id. A first token with a null id raises
     * IllegalStateException instead of returning.
     */
    public boolean isOpenDatabase(String pin) {
        List<Token> tokens = getAllValidTokens();
        if (tokens == null) {
            return true;
        }
        if (tokens.size() != 0) {
            Token token = tokens.get(0);
            if (token.getId() != null) {
                if (!token.isEncrypted()) {
                    return true;
                } else {
                    byte[] pinHash = SQLiteHelper.createPinHash(pin, deviceId);
                    String decryptedId = CryptoYang.decryptUsingRC4ToStr(token.getId(), pinHash);
                    // A matching key turns the stored id back into text starting with "ID:", while
                    // any other key yields other bytes, so this prefix is the only test of the
                    // PIN.
                    return decryptedId.startsWith("ID:");
                }
            }
            throw new IllegalStateException("Token id cannot be null.");
        }
        return true;
    }

    /**
     * Decrypts each valid token in place and returns the same list, so the Token objects are
     * modified rather than copied; an empty table gives an empty list.
     */
    public List<Token> getTokens(String pin, String deviceId) {
        List<Token> tokens = getAllValidTokens();
        for (Token token : tokens) {
            decryptToken(token, pin, deviceId);
        }
        return tokens;
    }

    /**
     * The hash is recomputed for every token from the same pin and device id, so all tokens share
     * one key.
     */
    private void decryptToken(Token token, String pin, String deviceId) {
        byte[] hash = SQLiteHelper.createPinHash(pin, deviceId);
        token.decrypt(hash);
    }

    /**
     * Drops rows whose t_status_in_app is 3; under SQL rules a NULL status also fails "!=3", so
     * such rows are left out as well. A null column list selects every column.
     */
    private synchronized List<Token> getAllValidTokens() {
        return getOldTokens(null, "t_status_in_app!=3");
    }


    /**
     * Always returns a new list, empty when no row matches; the where text is passed to SQLite as
     * is, with no bound arguments.
     */
    private synchronized List<Token> getOldTokens(String[] selectedColumns, String where) {
        List<Token> tokens = new ArrayList<>();
        Cursor c = database.query(_TOKEN, selectedColumns, where, null, null, null, null);
        if (c.moveToFirst())
            do {
                Token t = cursor2Token(c);
                // A company id of -1 means no company, so no lookup is made; when the lookup finds
                // no row the token simply keeps no company.
                if (t.getCompanyId() != -1) {
                    Company company = getCompany(database, t.getCompanyId());
                    if (company != null) t.setCompany(company);
                }
                tokens.add(t);
            } while (c.moveToNext());
        // The cursor is closed only after every row, and every company lookup, has been read.
        c.close();
        return tokens;
    }

    /**
     * The handle is closed before the file is deleted, and the instance cannot query again
     * afterwards since the constructor is the only place that opens it.
     */
    public void removeDatabaseFile() {
        database.close();
        databaseFile.delete();
    }

    /**
     * Builds the filter by concatenating the numeric id; if several rows match, the last one read
     * wins, and null comes back when none match.
     */
    private Company getCompany(SQLiteDatabase db, long companyId) {
        Company c = null;
        Cursor cursor = db.query(_COMPANY, null, _ID + "=" + companyId, null, null, null, null);
        if (cursor.moveToFirst())
            do {
                c = cursor2Company(cursor);
            } while (cursor.moveToNext());
        cursor.close();
        return c;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, so each field is set only when its
     * column is present and otherwise keeps the Company default.
     */
    private Company cursor2Company(Cursor c) {
        Company company = new Company();
        int index;
        index = c.getColumnIndex(_ID);
        if (index != -1) company.set_id(c.getLong(index));
        index = c.getColumnIndex("company_id");
        if (index != -1) company.setCompanyId(c.getString(index));
        index = c.getColumnIndex("company_name");
        if (index != -1) company.setCompanyName(c.getString(index));
        index = c.getColumnIndex("company_logo_name");
        if (index != -1) company.setCompanyLogoName(c.getString(index));
        index = c.getColumnIndex("company_logo_url");
        if (index != -1) company.setCompanyLogoUrl(c.getString(index));
        index = c.getColumnIndex("company_update_url");
        if (index != -1) company.setCompanyUpdateUrl(c.getString(index));
        return company;
    }

    /**
     * Every field follows the same rule as cursor2Company: it is read only when its column exists,
     * so a partial column list still produces a Token, with the unread fields left at their
     * defaults.
     */
    private Token cursor2Token(Cursor c) {
        Token t = new Token();
        int index;
        index = c.getColumnIndex(_ID);
        if (index != -1) {
            t.set_id(c.getLong(index));
        }
        index = c.getColumnIndex(_T_NAME);
        if (index != -1) {
            t.setName(c.getString(index));
        }
        index = c.getColumnIndex(_T_ID);
        if (index != -1) {
            t.setId(c.getString(index));
        }
        index = c.getColumnIndex(_T_SERIAL_N);
        if (index != -1) {
            t.setSerialN(c.getString(index));
        }
        index = c.getColumnIndex(_T_TYPE);
        if (index != -1) {
            t.setType(c.getInt(index));
        }
        index = c.getColumnIndex(_T_DESCRIPTION);
        if (index != -1) {
            t.setDescription(c.getString(index));
        }
        index = c.getColumnIndex(_T_USERNAME);
        if (index != -1) {
            t.setUsername(c.getString(index));
        }
        index = c.getColumnIndex(_T_STATUS);
        if (index != -1) {
            t.setStatus(c.getInt(index));
        }
        index = c.getColumnIndex(_T_DIGITS);
        if (index != -1) {
            t.setDigits(c.getInt(index));
        }
        index = c.getColumnIndex(_T_CHECKSUM);
        if (index != -1) {
            // Stored integers become booleans by comparing with zero, so a value of 1, or 2, reads
            // as true and only 0 reads as false.
            t.setChecksum(c.getInt(index) != 0);
        }
        index = c.getColumnIndex(_T_TWO_WAY);
        if (index != -1) {
            t.setTwoWay(c.getInt(index) != 0);
        }
        index = c.getColumnIndex(_T_LOCK_TO_DEVICE);
        if (index != -1) {
            t.setLockToDevice(c.getInt(index) != 0);
        }
        index = c.getColumnIndex(_T_SYNC_SIZE);
        if (index != -1) {
            t.setSyncSize(c.getInt(index));
        }
        index = c.getColumnIndex(_T_COUNTER);
        if (index != -1) {
            t.setCounter(c.getInt(index));
        }
        index = c.getColumnIndex(_T_TIMER);
        if (index != -1) {
            t.setTimer(c.getInt(index));
        }
        index = c.getColumnIndex(_T_SLEEP);
        if (index != -1) {
            t.setSleep(c.getInt(index));
        }
        index = c.getColumnIndex(_T_EXP_DATE);
        if (index != -1) {
            t.setExpDate(c.getLong(index));
        }
        index = c.getColumnIndex(_T_CLIENT_KEY_LENGTH);
        if (index != -1) {
            t.setClientKeyLength(c.getInt(index));
        }
        index = c.getColumnIndex(_T_SERVER_KEY_LENGTH);
        if (index != -1) {
            t.setServerKeyLength(c.getInt(index));
        }
        index = c.getColumnIndex(_T_SERVICE_URL);
        if (index != -1) {
            t.setServiceUrl(c.getString(index));
        }
        index = c.getColumnIndex(_T_SERVER_KEY);
        if (index != -1) {
            // The server and client keys are read as raw blobs, not text.
            t.setServerKey(c.getBlob(index));
        }
        index = c.getColumnIndex(_T_CLIENT_KEY);
        if (index != -1) {
            t.setClientKey(c.getBlob(index));
        }
        index = c.getColumnIndex(_T_OCRA_SUITE);
        if (index != -1) {
            t.setOrcaSuite(c.getString(index));
        }
        index = c.getColumnIndex(_T_SEED);
        if (index != -1) {
            t.setSeed(c.getString(index));
        }
        index = c.getColumnIndex(_T_VERSION);
        if (index != -1) {
            t.setVersion(c.getInt(index));
        }
        index = c.getColumnIndex(_T_LAST_GENERATE_DATE_TIME);
        if (index != -1) {
            t.setLastGenerateDateTime(c.getInt(index));
        }
        index = c.getColumnIndex(_T_COMPANY__ID);
        if (index != -1) {
            t.setCompanyId(c.getInt(index));
        }

        index = c.getColumnIndex(_T_PROJECT_NUMBER);
        if (index != -1) {
            t.setProjectNumber(c.getString(index));
        }

        index = c.getColumnIndex(_T_PROJECT_ID);
        if (index != -1) {
            t.setProjectID(c.getString(index));
        }

        index = c.getColumnIndex(_T_REG_ID);
        if (index != -1) {
            t.setRegID(c.getString(index));
        }

        index = c.getColumnIndex(_T_OBTAIN_METHOD);
        if (index != -1) {
            t.setObtain_method(c.getInt(index));
        }

        index = c.getColumnIndex(_T_STATUS_IN_APP);
        if (index != -1) {
            t.setStatus_in_app(c.getInt(index));
        }

        index = c.getColumnIndex(_T_DPS_URL);
        if (index != -1) {
            t.setDps_url(c.getString(index));
        }

        return t;
    }

    /**
     * Opens its own handle, reads the pinhash of the first row of the pin table, and compares it
     * byte for byte with a hash of the given PIN built with SQLiteHelper.DEFAULT_DEVICE_ID rather
     * than any instance device id.
     */
    public static Boolean validatePin(String pin, Context context) {
        File databaseFile = context.getDatabasePath("andmob5_2.db");
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY);

        //validate pin
        Cursor c = database.query(
                "pin",
                new String[]{"pinhash"},
                null,
                null,
                null,
                null,
                null,
                "1");

        if (c == null) {
            return false;
        }

        c.moveToFirst();

        // getColumnIndexOrThrow throws IllegalArgumentException if the query result has no pinhash
        // column.
        byte[] pinhash = c.getBlob(c.getColumnIndexOrThrow("pinhash"));
        c.close();
        database.close();


        return Arrays.equals(pinhash,
                SQLiteHelper.createPinHash(pin, SQLiteHelper.DEFAULT_DEVICE_ID));

    }

    /**
     * Returns false when the file does not exist; otherwise only a status of exactly 1 in the pin
     * table counts as enabled, and an empty table leaves -1, so it returns false.
     */
    public static boolean isPinEnabledInOldVersion(Context context) {
        File databaseFile = context.getDatabasePath("andmob5_2.db");
        if (!databaseFile.exists()) {
            return false;  // no old database file
        }

        SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY);
        //read pin status
        Cursor c = database.query(
                "pin",
                new String[]{"status"},
                null,
                null,
                null,
                null,
                null,
                "1");

        if (c == null) {
            return false;
        }

        int status = -1;
        // With a limit of 1 this loop reads at most one row.
        if (c.moveToFirst())
            do {
                status = c.getInt(c.getColumnIndexOrThrow("status"));
            } while (c.moveToNext());

        Boolean res = status == 1;
        c.close();
        database.close();

        return res;
    }

    /**
     * Returns null, not a handle, when andmob5_2.db does not exist; callers get a new read-only
     * handle that they must close themselves.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        File databaseFile = context.getDatabasePath("andmob5_2.db");
        if (!databaseFile.exists()) {
            return null;  // no old database file
        }

        return SQLiteDatabase.openDatabase(databaseFile.getPath(),
                null,
                SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Only is_enabled equal to 1 gives true; an empty lockout table leaves -1, so the result is
     * false.
     */
    public static Boolean isLockoutEnabled(Context context) {
        SQLiteDatabase database = getDatabase(context);
        Cursor c = database.query(
                "lockout",
                new String[]{"is_enabled"},
                null,
                null,
                null,
                null,
                null,
                "1");

        if (c == null) {
            return false;
        }

        int is_enabled = -1;
        if (c.moveToFirst())
            do {
                is_enabled = c.getInt(c.getColumnIndexOrThrow("is_enabled"));
            } while (c.moveToNext());

        Boolean res = is_enabled == 1;
        c.close();
        database.close();

        return res;
    }

    /**
     * Returns max_retry from the first lockout row, -1 when the table is empty, and 3 only when
     * the query returns no cursor at all.
     */
    public static int getMaxRetry(Context context) {
        SQLiteDatabase database = getDatabase(context);
        Cursor c = database.query(
                "lockout",
                new String[]{"max_retry"},
                null,
                null,
                null,
                null,
                null,
                "1");

        if (c == null) {
            return 3;
        }

        int res = -1;
        if (c.moveToFirst())
            do {
                res = c.getInt(c.getColumnIndexOrThrow("max_retry"));
            } while (c.moveToNext());

        c.close();
        database.close();

        return res;
    }

    /**
     * Same pattern as getMaxRetry for lockout_len: the stored value, -1 for an empty table, or 3
     * when no cursor is returned.
     */
    public static int getLockoutLen(Context context) {
        SQLiteDatabase database = getDatabase(context);
        Cursor c = database.query(
                "lockout",
                new String[]{"lockout_len"},
                null,
                null,
                null,
                null,
                null,
                "1");

        if (c == null) {
            return 3;
        }

        int res = -1;
        if (c.moveToFirst())
            do {
                res = c.getInt(c.getColumnIndexOrThrow("lockout_len"));
            } while (c.moveToNext());

        c.close();
        database.close();
        return res;
    }

}
