/*
 * Stores tokens and the companies they belong to in a SQLCipher database. The database key is a
 * random UUID that is kept in preferences only after being encrypted with the PIN and device id.
 * openDatabase must succeed before any other call, because every query goes through the shared
 * database field. The open, openForRead and close wrappers do nothing, so the handle stays open
 * for the instance's life. addToken finds an existing row by serial number and either merges into
 * it or inserts a new row linked to a company row through filterCompanyFirst. getToken reads one
 * row, attaches its company and decrypts it with a hash of the PIN PinStore holds, while getTokens
 * returns every row with companies attached but not decrypted.
 */
package com.raldenor.andmob5.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.raldenor.andmob5.model.Company;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.InstanceId;
import com.raldenor.andmob5.util.UtilsYang;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Each instance owns one database handle, set by open or createDatabase and never released here.
 * The public methods other than openDatabase, isOpen and existsDatabase dereference it, so calling
 * them before a successful openDatabase ends in a NullPointerException. The synchronized methods
 * lock on this instance.
 */
public class Dao{


    /**
     * Outcomes of addToken: OK when a new row was inserted, UPDATE when a row with the same serial
     * and equal keys was merged, FAIL_UNREG_REQUIRED when that matching row is registered but the
     * incoming token is not, and FAIL when the insert returned -1.
     */
    public static enum ADD_TOKEN_RESULT {
        ADD_TOKEN_OK,
        ADD_TOKEN_FAIL_UNREG_REQUIRED,
        ADD_TOKEN_UPDATE,
        ADD_TOKEN_FAIL,
    }

    /**
     * Resolved through Context.getDatabasePath, so existsDatabase, open and createDatabase all
     * look at the same file in the app's database directory.
     */
    private static final String FILENAME_DB = "andmob8_3.db";

    private Context context;
    private SQLiteDatabase database = null;
    /**
     * Passed with the PIN both when the master key is encrypted in createDatabase and when it is
     * decrypted in getMasterKey, so it must match the value used when the database was created.
     */
    private String deviceId;
    /**
     * Column names of the token table; _ID is also the row id column of the company table, and
     * cursor2Token and token2ContentValues map these names to Token fields one by one.
     */
    private static final String _ID = "_id";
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
    private static final String _T_OCRA_SUITE = "t_ocra_suite";
    private static final String _T_SEED = "t_seed";
    private static final String _T_VERSION = "t_version";
    private static final String _T_LAST_GENERATE_DATE_TIME = "t_last_generate_date_time";
    private static final String _T_COMPANY__ID = "t_company__id";
    private static final String _T_PROJECT_NUMBER = "t_project_number";
    private static final String _T_PROJECT_ID = "t_project_id";
    private static final String _T_REG_ID = "t_reg_id";
    private static final String _T_OBTAIN_METHOD = "t_obtain_method";
    private static final String _T_STATUS_IN_APP ="t_status_in_app";
    private static final String _T_DPS_URL = "t_dps_url";

    /**
     * Company columns and the three table names; company rows are matched on company_id in
     * addCompany, and on company_id or company_name in updateCompany.
     */
    private static final String _C_COMPANY_ID = "company_id";
    private static final String _C_COMPANY_NAME = "company_name";
    private static final String _TINDEX = "tindex";
    private static final String _TOKEN = "token";
    private static final String _COMPANY = "company";
    private static final String _PIN = "pin";
    /**
     * Passed to token2ContentValues: insert mode also writes the checksum, two-way and
     * lock-to-device flags, while update mode leaves those columns as stored.
     */
    private static final int INSERT_TOKEN_MODE = 1;
    private static final int UPDATE_TOKEN_MODE = 2;


    /**
     * Only keeps the activity as context and the device identifier; no file is touched until
     * openDatabase.
     */
    public Dao(Activity activity, String deviceIdentifier) {
        context = activity;
        deviceId = deviceIdentifier;
    }

    /**
     * Static so a caller can decide, before building a Dao, whether the PIN will open an existing
     * database or create a new one.
     */
    public static boolean existsDatabase(Context context){
        File file = context.getDatabasePath(FILENAME_DB);
        return file.exists();
    }

    /**
     * With an existing file the result is that of open with the decrypted key, and getMasterKey
     * throws IllegalArgumentException instead when no encrypted key is stored. Without a file a
     * new database is created with passwordInput as the PIN and true is returned, even when the
     * schema script failed, since that failure is only printed.
     */
    public boolean openDatabase(String passwordInput) {
        if (existsDatabase(context))
            return open(getMasterKey(passwordInput));
        else
            createDatabase(passwordInput);
        return true;
    }

    /**
     * True from the first successful open or create onward; because close is empty, it never turns
     * false again for this instance.
     */
    public boolean isOpen(){
        return database == null ? false : true;
    }

    /**
     * Decrypts the stored SQL password with the given PIN to obtain the database master key.
     */
    private String getMasterKey(String pin) {
        String sqlPin = PinStore.getSQLPassword(context);
        if (sqlPin == null || sqlPin.isEmpty())
            throw new IllegalArgumentException("Failed to get SQL Password from SharedPreference.");
        // The PIN and deviceId play the same roles here as in encryptSQLPassword in
        // createDatabase, and the result is handed straight to SQLCipher as the key.
        return SQLiteHelper.decryptSQLPassword(pin, deviceId, sqlPin);
    }

    public boolean add(List<Token> listTokens) {
        // True only when every token is stored; CompanyStore.create runs for the stored ones.
        boolean result = true;
        // Each token is tried on its own, so one failure does not stop the rest. With three tokens
        // where the second returns ADD_TOKEN_FAIL_UNREG_REQUIRED, the first and third are stored,
        // their companies go to CompanyStore, and the method returns false.
        for (Token token: listTokens) {
            ADD_TOKEN_RESULT added = addToken(token);
            if (added == ADD_TOKEN_RESULT.ADD_TOKEN_OK || added == ADD_TOKEN_RESULT.ADD_TOKEN_UPDATE) {
                CompanyStore.create(context, token.getCompany());
            } else {
                result = false;
            }
        }
        return result;
    }



    /**
     * Returns false and leaves database unchanged when opening throws for any reason; a missing
     * file is reported by IllegalArgumentException instead.
     */
    private boolean open(String masterKey){
        // SQLCipher's native libraries must be loaded before any database call; createDatabase
        // does the same.
        SQLiteDatabase.loadLibs(context);
        File databaseFile = context.getDatabasePath(FILENAME_DB);
        if (!databaseFile.exists()) {
            throw new IllegalArgumentException("Cannot open database.");
        }
        try {
            database = SQLiteDatabase.openDatabase(databaseFile.getPath(), masterKey, null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reached from openDatabase only when existsDatabase reported no file. It throws if the file
     * has appeared since, so an existing database is never replaced under a new key.
     */
    private void createDatabase(String pin) {
        SQLiteDatabase.loadLibs(context);
        File databaseFile = context.getDatabasePath(FILENAME_DB);
        if (databaseFile.exists()) {
            throw new IllegalArgumentException("Database has been created before");
        }
        // mkdirs creates the file path itself as a directory together with its parents, and delete
        // then removes that empty leaf, leaving the parent directory for openOrCreateDatabase to
        // create the file in.
        databaseFile.mkdirs();
        databaseFile.delete();

        // Generate a master key
        String masterKey = UUID.randomUUID().toString();

        // Encrypt the master key and save in shared preferences
        String encryptedMasterKey = SQLiteHelper.encryptSQLPassword(pin, deviceId, masterKey);
        // The encrypted key is saved before the database exists so that a later openDatabase can
        // read it back through getMasterKey; every create makes a new random key.
        PinStore.setSQLPassword(context, encryptedMasterKey);

        // Create a database with master key
        database = SQLiteDatabase.openOrCreateDatabase(databaseFile, masterKey, null);

        // Builds the schema from the sqlite.sql script; an exception is printed and the handle
        // stays open, so later queries run against whatever tables were created.
        try {
            DbUtils.executeSqlScript(context, database, "sqlite.sql", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // No-op: the database stays open once openDatabase has succeeded
    private synchronized void open() throws SQLException {
    }

    // No-op: the database stays open once openDatabase has succeeded
    private synchronized void openForRead() throws SQLException {
    }

    // No-op: the database is kept open
    private synchronized void close() {
    }


    /**
     * Synchronized so that the duplicate lookup, company linking and insert run as one step for
     * callers sharing this Dao. getToken receives -1 when no row has this serial and then returns
     * null, so a first token always takes the insert path.
     */
    public synchronized ADD_TOKEN_RESULT addToken(Token token) {
        // duplication checking
        //get token by serial number
        Token foundToken = getToken(isTokenDuplicateReturnTokenId(token.getSerialN()));
        // A row with the same serial but a different server or client key is not merged. Control
        // falls through and a second row with that serial is inserted, and later lookups pick the
        // last such row the query returns.
        if (foundToken != null)
        {
            // The stored token has already been through decryptToken in getToken before its keys
            // are compared here; both byte arrays must match, and two nulls count as equal.
            boolean serverKeysMatch = Arrays.equals(foundToken.getServerKey(), token.getServerKey());
            boolean clientKeysMatch = Arrays.equals(foundToken.getClientKey(), token.getClientKey());
            if(serverKeysMatch&&clientKeysMatch){ // the token is the same as the existed token
                // A matching row that is registered is left untouched when the incoming copy is
                // not registered, and the caller gets FAIL_UNREG_REQUIRED.
                if (foundToken.getStatus_in_app() == Token.REGISTERED && token.getStatus_in_app() != Token.REGISTERED){
                    return ADD_TOKEN_RESULT.ADD_TOKEN_FAIL_UNREG_REQUIRED;
                }
                // The merge keeps foundToken's row id, so updateToken rewrites the existing row
                // rather than adding one.
                foundToken.supplement(token);
                // need to also take care of the company FK
                filterCompanyFirst(foundToken);

                // ADD_TOKEN_UPDATE is returned whatever updateToken reports, and updateTokenIndex
                // is not called on this path.
                updateToken(foundToken);
                return ADD_TOKEN_RESULT.ADD_TOKEN_UPDATE;
            }

        }

        //add token
        filterCompanyFirst(token);

        // Add Project Number, project ID and Reg ID from SharePreference to local DB additionally
        String projectNumber = Constants.readStringPref(context, Constants.OOBA_ProjectNumber);
        String projectID = Constants.readStringPref(context, Constants.OOBA_ProjectID);
        String regID = Constants.readStringPref(context, Constants.REG_ID);
        // Each preference value replaces the token's own only when UtilsYang.exists accepts it, so
        // a token keeps its project number, project ID and reg ID when the preference is missing.
        if(UtilsYang.exists(projectNumber))
            token.setProjectNumber(projectNumber);
        if(UtilsYang.exists(projectID))
            token.setProjectID(projectID);
        if(UtilsYang.exists(regID))
            token.setRegID(regID);
        // -1 marks an unset status; new rows are stored as UNREGISTERED, giving the registered
        // check in the merge path a value to compare.
        if(token.getStatus_in_app() == -1)
            token.setStatus_in_app(Token.UNREGISTERED);

        open();
        ContentValues args = token2ContentValues(token, INSERT_TOKEN_MODE);
        // The insert result is assigned even when it is -1, so a failed insert leaves the token
        // with _id -1.
        long tokenId = database.insert(_TOKEN, null, args);
        token.set_id(tokenId);
        // On success the new row id becomes the single index position. An attached company object
        // then has its row rewritten through updateCompany, matched by its row id or, without one,
        // by company_id and company_name.
        if (tokenId != -1) {
            //update token index
            updateTokenIndex(tokenId);
            //if company exists, update company

            if(token.getCompany() != null) {
                updateCompany(token.getCompany());
            }

            close();
            //everything is correct
            return ADD_TOKEN_RESULT.ADD_TOKEN_OK;
        }

        close();
        return ADD_TOKEN_RESULT.ADD_TOKEN_FAIL;
    }

    /**
     * Runs before any token write so that token2ContentValues can store t_company__id. With
     * neither a company id nor an object, a Company is built from the token's own fields; with
     * only an object, that object is completed and added; with both, the company row is rewritten.
     * A company id without an object changes nothing.
     */
    private void filterCompanyFirst(Token token) {
        //Token has no company information
        if (token.getCompanyId() == -1 && token.getCompany() == null)
        {
            // This Company is never attached to the token, so addToken's later updateCompany step
            // is skipped for it; only its row id reaches the token.
            Company c = new Company();

            c.supplement(token);// Populate the Company ID and Company name
            long companyVID = addCompany(c);
            c.set_id(companyVID);
            token.setCompanyId(companyVID);
        } //Token has a company object but no company record id
        else if (token.getCompany() != null && token.getCompanyId() == -1)
        {

            Company c = token.getCompany();
            c.supplement(token);
            // addCompany returns the existing row id when a row with the same company_id exists,
            // and -1 when the insert fails, in which case companyId stays -1 and no company column
            // is written.
            long companyVID = addCompany(c);
            c.set_id(companyVID);
            token.setCompanyId(companyVID);

        } //This token contain full information about the company...
        else if (token.getCompany() != null && token.getCompanyId() != -1)
        {
            updateCompany(token.getCompany());
        }

    }

    /**
     * Deletes the company row first when this token is the only one pointing at it. With two
     * tokens sharing a company, deleting the first keeps the company and deleting the second
     * removes it. Any exception in that step is printed, and the token row is still deleted.
     */
    public synchronized boolean deleteToken(Token token) {
        try {
            Company company = token.getCompany();
            // Without an attached object the company is read by the stored row id; getCompany
            // gives null when that row is gone, and then no company is deleted.
            if(company == null && token.getCompanyId() != -1){
                company = getCompany(token.getCompanyId());
            }


            if(company != null) {
                long currentCompanyId = company.get_id();


                // Row ids of -1 and 0 are both treated as no company row.
                if (currentCompanyId != -1 && currentCompanyId != 0) {
                    // The count includes the token being deleted, so 1 means no other token uses
                    // the company. When no token row references it, getTokensByCompanyId returns
                    // null and the resulting exception is caught below.
                    if (getTokensByCompanyId(company.get_id()).size() == 1) {
                        //need to delete the company
                        deleteCompany(company);
                    }
                }
            }
        } catch (Exception e) {
            UtilsYang.print(e);
        }
        //delete token
        open();
        // Deletes by row id and is true only when at least one row was removed, so a token with
        // _id -1 yields false.
        boolean result = database.delete(_TOKEN, _ID + "=" + token.get_id(), null) <= 0 ? false: true;
        close();
        return result;
    }

    /**
     * Deletes by row id and reports whether a row was removed; deleteToken does not look at the
     * result.
     */
    private synchronized boolean deleteCompany(Company c) {
        open();
        boolean result = database.delete(_COMPANY, _ID + "=" + c.get_id(), null) > 0 ? true : false;
        close();
        return result;
    }

    /**
     * Returns raw rows without decryption or an attached company, and returns null rather than an
     * empty list when no token references the company.
     */
    private List<Token> getTokensByCompanyId(long company_id) {
        List<Token> tokens = null;
        openForRead();
        // get all the tokens where company _id = this _id
        Cursor cursor = database.query(_TOKEN, null, _T_COMPANY__ID + "=" + company_id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                tokens = new ArrayList<>();
                do {
                    Token t = cursor2Token(cursor);
                    tokens.add(t);
                } while (cursor.moveToNext()) ;
            }
            cursor.close();
            close();
        }
        return tokens;
    }

    /**
     * Needs the token's row id and an open database. The update-mode mapping leaves the three
     * boolean flags and every unset field as stored but always writes both keys. Returns true when
     * the row id matched a row.
     */
    public synchronized boolean updateToken(Token token) {
        ContentValues args = token2ContentValues(token, UPDATE_TOKEN_MODE);
        return database.update(_TOKEN, args, _ID + "=" + token.get_id(), null) > 0;
    }

    /**
     * A numeric field holding -1, or a string that UtilsYang.isEmpty accepts, counts as unset and
     * its column is left out. On insert the table's default applies, and on update the stored
     * value stays. For example, an update with digits -1 and an empty name changes neither
     * t_digits nor t_name.
     */
    private static ContentValues token2ContentValues(Token token, int mode) {
        ContentValues values = new ContentValues();
        if (!UtilsYang.isEmpty(token.getName())) {
            values.put(_T_NAME, token.getName());
        }
        if (!UtilsYang.isEmpty(token.getId())) {
            values.put(_T_ID, token.getId());
        }
        if (!UtilsYang.isEmpty(token.getSerialN())) {
            values.put(_T_SERIAL_N, token.getSerialN());
        }
        if (token.getType() != -1) {
            values.put(_T_TYPE, token.getType());
        }
        if (!UtilsYang.isEmpty(token.getDescription())) {
            values.put(_T_DESCRIPTION, token.getDescription());
        }
        if (!UtilsYang.isEmpty(token.getUsername())) {
            values.put(_T_USERNAME, token.getUsername());
        }
        if (token.getStatus() != -1) {
            values.put(_T_STATUS, token.getStatus());
        }
        if (token.getDigits() != -1){
            values.put(_T_DIGITS, token.getDigits());
        }
        // Booleans have no unset value, so they are written only when a row is created; an update
        // never changes these three flags.
        if (mode == INSERT_TOKEN_MODE) {
            values.put(_T_CHECKSUM, token.isChecksum());
            values.put(_T_TWO_WAY, token.isTwoWay());
            values.put(_T_LOCK_TO_DEVICE, token.isLockToDevice());
        }
        if (token.getSyncSize() != -1) {
            values.put(_T_SYNC_SIZE, token.getSyncSize());
        }
        if (token.getCounter() != -1){
            values.put(_T_COUNTER, token.getCounter());
        }
        if (token.getTimer() != -1)
        {
            values.put(_T_TIMER, token.getTimer());
        }

        if (token.getSleep() != -1) {
            values.put(_T_SLEEP, token.getSleep());
        }
        if (token.getExpDate() != -1) {
            values.put(_T_EXP_DATE, token.getExpDate());
        }
        if (token.getClientKeyLength() != -1) {
            values.put(_T_CLIENT_KEY_LENGTH, token.getClientKeyLength());
        }
        if (token.getServerKeyLength() != -1) {
            values.put(_T_SERVER_KEY_LENGTH, token.getServerKeyLength());
        }
        if (!UtilsYang.isEmpty(token.getServiceUrl())) {
            values.put(_T_SERVICE_URL, token.getServiceUrl());
        }
        // Both modes write both keys unconditionally, so after any write the stored keys equal the
        // token's current arrays.
        if (mode == INSERT_TOKEN_MODE) {
            values.put(_T_SERVER_KEY, token.getServerKey());
            values.put(_T_CLIENT_KEY, token.getClientKey());
        } else {
            values.put(_T_SERVER_KEY, token.getServerKey());
            values.put(_T_CLIENT_KEY, token.getClientKey());
        }
        if (!UtilsYang.isEmpty(token.getOrcaSuite())) {
            values.put(_T_OCRA_SUITE, token.getOrcaSuite());
        }
        if (!UtilsYang.isEmpty(token.getSeed())) {
            values.put(_T_SEED, token.getSeed());
        }
        if (token.getVersion() != -1) {
            values.put(_T_VERSION, token.getVersion());
        }

        if (token.getLastGenerateDateTime() != -1)
        {
            values.put(_T_LAST_GENERATE_DATE_TIME, token.getLastGenerateDateTime());
        }

        if (token.getCompanyId() != -1) {
            values.put(_T_COMPANY__ID, token.getCompanyId());
        }

        if (!UtilsYang.isEmpty(token.getProjectNumber())) {
            values.put(_T_PROJECT_NUMBER, token.getProjectNumber());
        }
        if (!UtilsYang.isEmpty(token.getProjectID())) {
            values.put(_T_PROJECT_ID, token.getProjectID());
        }
        if (!UtilsYang.isEmpty(token.getRegID())) {
            values.put(_T_REG_ID, token.getRegID());
        }
        if (token.getObtain_method() != -1) {
            values.put(_T_OBTAIN_METHOD, token.getObtain_method());
        }
        if (token.getStatus_in_app() != -1) {
            values.put(_T_STATUS_IN_APP, token.getStatus_in_app());
        }
        if (!UtilsYang.isEmpty(token.getDps_url())) {
            values.put(_T_DPS_URL, token.getDps_url());
        }


        return values;
    }

    /**
     * Reads every row in query order and attaches each token's company with one getCompany query
     * per token. Unlike getToken it does not call decryptToken. An empty table yields an empty
     * list.
     */
    public synchronized ArrayList<Token> getTokens() {
        openForRead();
        ArrayList<Token> tokens = new ArrayList<>();
        Cursor cursor = database.query(_TOKEN, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Token t = cursor2Token(cursor);
                if (t.getCompanyId() != -1) {
                    //get the company by id from database, if any.
                    Company c = getCompany(t.getCompanyId());
                    if (c != null) {
                        t.setCompany(c);
                    }
                }
                tokens.add(t);

            } while (cursor.moveToNext());
        }

        cursor.close();
        close();
        return tokens;
    }

    private synchronized Token getToken(long id) {
        openForRead();
        //get token object.
        Cursor cursor;
        // A negative id means that no token was found, so there is none to return.
        if (id < 0) {
            return null;
        } else {
            cursor = database.query(_TOKEN, null, _ID + "=" + id, null, null, null, null);
        }

        Token token = null;
        if (cursor.moveToFirst()) {
            token = cursor2Token(cursor);
        }
        cursor.close();
        close();
        //get the company if any
        if (token != null && token.getCompanyId() != -1) {
            // setCompany receives null when the referenced company row no longer exists.
            token.setCompany(getCompany(token.getCompanyId()));
        }

        if (token != null)
            try { decryptToken(token); } catch (Exception e){ UtilsYang.print(e); }
        return token;
    }

    private void decryptToken(Token t) {
        String pin = getCurrentPinInMemory();
        decryptToken(t, pin);
    }

    /**
     * The hash combines the PIN with InstanceId.get(), not with the deviceId given to the
     * constructor, and Token.decrypt applies it to the token.
     */
    private void decryptToken(Token t, String pin) {
        byte[] pinHash = SQLiteHelper.createPinHash(pin, InstanceId.get());
        t.decrypt(pinHash);
    }

    /**
     * Builds a Token from the cursor's current row; a column missing from the cursor is skipped,
     * so the token keeps the default of new Token() for it.
     */
    private Token cursor2Token(Cursor cursor) {
        Token token = new Token();
        int indexOfColumn = 0;
        indexOfColumn = cursor.getColumnIndex(_ID);
        if (indexOfColumn != -1) token.set_id(cursor.getLong(indexOfColumn));
        indexOfColumn = cursor.getColumnIndex(_T_NAME);
        if (indexOfColumn != -1) token.setName(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_ID);
        if (indexOfColumn != -1) token.setId(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SERIAL_N);
        if (indexOfColumn != -1) token.setSerialN(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_TYPE);
        if (indexOfColumn != -1) token.setType(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_DESCRIPTION);
        if (indexOfColumn != -1) token.setDescription(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_USERNAME);
        if (indexOfColumn != -1) token.setUsername(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_STATUS);
        if (indexOfColumn != -1) token.setStatus(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_DIGITS);
        if (indexOfColumn != -1) token.setDigits(cursor.getInt(indexOfColumn));

        // Flags are stored as integers and any nonzero value reads as true, so 1 gives true and 0
        // gives false.
        indexOfColumn = cursor.getColumnIndex(_T_CHECKSUM);
        if (indexOfColumn != -1) token.setChecksum(cursor.getInt(indexOfColumn) == 0 ? false : true);

        indexOfColumn = cursor.getColumnIndex(_T_TWO_WAY);
        if (indexOfColumn != -1) token.setTwoWay(cursor.getInt(indexOfColumn) == 0 ? false : true);

        indexOfColumn = cursor.getColumnIndex(_T_LOCK_TO_DEVICE);
        if (indexOfColumn != -1) token.setLockToDevice(cursor.getInt(indexOfColumn) == 0 ? false : true);

        indexOfColumn = cursor.getColumnIndex(_T_SYNC_SIZE);
        if (indexOfColumn != -1) token.setSyncSize(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_COUNTER);
        if (indexOfColumn != -1) token.setCounter(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_TIMER);
        if (indexOfColumn != -1) token.setTimer(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SLEEP);
        if (indexOfColumn != -1) token.setSleep(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_EXP_DATE);
        if (indexOfColumn != -1) token.setExpDate(cursor.getLong(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_CLIENT_KEY_LENGTH);
        if (indexOfColumn != -1) token.setClientKeyLength(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SERVER_KEY_LENGTH);
        if (indexOfColumn != -1) token.setServerKeyLength(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SERVICE_URL);
        if (indexOfColumn != -1) token.setServiceUrl(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SERVER_KEY);
        if (indexOfColumn != -1) token.setServerKey((cursor.getBlob(indexOfColumn)));

        indexOfColumn = cursor.getColumnIndex(_T_CLIENT_KEY);
        if (indexOfColumn != -1) token.setClientKey(cursor.getBlob(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_OCRA_SUITE);
        if (indexOfColumn != -1) token.setOrcaSuite(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_SEED);
        if (indexOfColumn != -1) token.setSeed(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_VERSION);
        if (indexOfColumn != -1) token.setVersion(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_LAST_GENERATE_DATE_TIME);
        if (indexOfColumn != -1) token.setLastGenerateDateTime(cursor.getInt(indexOfColumn));

        //mapping company id to company _id
        indexOfColumn = cursor.getColumnIndex(_T_COMPANY__ID);
        if (indexOfColumn != -1) {
            token.setCompanyId(cursor.getInt(indexOfColumn));
        }

        indexOfColumn = cursor.getColumnIndex(_T_PROJECT_NUMBER);
        if (indexOfColumn != -1) token.setProjectNumber(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_PROJECT_ID);
        if (indexOfColumn != -1) token.setProjectID(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_REG_ID);
        if (indexOfColumn != -1) token.setRegID(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_OBTAIN_METHOD);
        if (indexOfColumn != -1) token.setObtain_method(cursor.getInt(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_T_STATUS_IN_APP);
        if (indexOfColumn != -1) token.setStatus_in_app(cursor.getInt(indexOfColumn));


        indexOfColumn = cursor.getColumnIndex(_T_DPS_URL);
        if (indexOfColumn != -1) token.setDps_url(cursor.getString(indexOfColumn));

        return token;
    }

    /**
     * Stores the given token row id as the single position record in the index table.
     */
    private boolean updateTokenIndex(long position) {
        // The index table is kept to a single position, and the query fetches only its first row.
        open();
        ContentValues values = new ContentValues();
        values.put("position", position);
        Cursor c = database.query(_TINDEX, new String[]{"position"}, null, null, null, null, null, "1");
        if (c != null)
            c.moveToFirst();
        boolean result = false;
        // An empty table gets the position inserted; a stored position equal to the new one counts
        // as success with no write.
        if (c.getCount() == 0) {
            result = database.insert(_TINDEX, null, values) > 0;
        } else {
            if (position == c.getLong(c.getColumnIndexOrThrow("position"))) {
                result = true;
            } else {
                // The update has no selection, so every row in the table gets the new position:
                // with 5 stored and new row id 7, all rows then hold 7.
                result = database.update(_TINDEX, values, null, null) > 0;
            }
        }
        c.close();
        close();
        return result;
    }


    /**
     * Returns the row id of the last row the query yields with this serial, or -1 when none
     * matches or the query throws SQLiteException. String.valueOf turns a null serial into the
     * text "null", so such a token matches only rows whose serial is that text.
     */
    private long isTokenDuplicateReturnTokenId(String serial_n) {
        long id = -1;
        openForRead();
        try {
            String selection = giveMeSerialSelection();

            Cursor cursor = database.query(_TOKEN, new String[]{_ID}, selection,
                    new String[]{String.valueOf(serial_n)}, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToLast()) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
                }
                close();
            } else {
                //no result is found
                close();
            }
            cursor.close();

        } catch (SQLiteException e) {
            e.printStackTrace();

        }
        return id;
    }

    /**
     * The serial is bound as a selection argument rather than joined into the SQL text.
     */
    private String giveMeSerialSelection() {
        return _T_SERIAL_N + " = ?";
    }


    /**
     * Returns true when the last update it ran changed at least one row. With a row id it targets
     * that row. Without one it tries company_id and then company_name, running both when both
     * exist, and the result is that of the name update. With neither value and no row id nothing
     * runs and false is returned.
     */
    private boolean updateCompany(Company company) {
        int result = 0;

        if (company.get_id() != -1) {
            //search by _id

            open();
            ContentValues values = c2ContentValues(company);

            result = database.update(_COMPANY, values, _ID + "=" + company.get_id(), null);
            close();


        } else {
            //search by company id, then by company name

            if (UtilsYang.exists(company.getCompanyId())) {
                open();
                ContentValues values = c2ContentValues(company);
                result = database.update(_COMPANY, values, _C_COMPANY_ID + " = ?",
                        new String[]{company.getCompanyId()});
                close();
            }
            if (UtilsYang.exists(company.getCompanyName())) {

                open();
                ContentValues values = c2ContentValues(company);
                result = database.update(_COMPANY, values, _C_COMPANY_NAME + " = ?",
                        new String[]{company.getCompanyName()});
                close();
            }

        }

        return result > 0 ? true : false;

    }

    /**
     * It will add the company object and return the company record ID, it will return (-1)
     * if the company object wasn't added
     */
    private synchronized long addCompany(Company companyObj) {
        // Duplicates are found by company_id alone; a match returns its row id without rewriting
        // the stored fields.
        int duplicate = isCompanyDuplicateReturnCompanyRowId(companyObj.getCompanyId());
        if (duplicate == -1) {
            open();
            ContentValues values = c2ContentValues(companyObj);
            long id = database.insert(_COMPANY, null, values);
            close();
            return id;
        }
        return duplicate;
    }

    /**
     * All five fields are written, nulls included, so updateCompany replaces stored values with
     * null wherever the object has none.
     */
    private ContentValues c2ContentValues(Company companyObj) {
        ContentValues values = new ContentValues();
        values.put(_C_COMPANY_ID, companyObj.getCompanyId());
        values.put(_C_COMPANY_NAME, companyObj.getCompanyName());
        values.put("company_logo_name", companyObj.getCompanyLogoName());
        values.put("company_logo_url", companyObj.getCompanyLogoUrl());
        values.put("company_update_url", companyObj.getCompanyUpdateUrl());
        return values;
    }

    /**
     * Returns null when no row has this id; should several rows match, the loop keeps the last.
     */
    private Company getCompany(long id) {
        openForRead();
        Cursor cursor = database.query(_COMPANY, null, _ID + "=" + id, null, null, null, null);
        Company c = null;
        if (cursor.moveToFirst()) {
            do {
                c = cursor2Company(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        close();
        return c;
    }

    /**
     * Follows the same rule as cursor2Token: columns absent from the cursor leave the new
     * Company's defaults.
     */
    private Company cursor2Company(Cursor cursor) {
        Company c = new Company();
        int indexOfColumn = cursor.getColumnIndex(_ID);
        if (indexOfColumn != -1) c.set_id(cursor.getLong(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_C_COMPANY_ID);
        if (indexOfColumn != -1) c.setCompanyId(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex(_C_COMPANY_NAME);
        if (indexOfColumn != -1) c.setCompanyName(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex("company_logo_name");
        if (indexOfColumn != -1) c.setCompanyLogoName(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex("company_logo_url");
        if (indexOfColumn != -1) c.setCompanyLogoUrl(cursor.getString(indexOfColumn));

        indexOfColumn = cursor.getColumnIndex("company_update_url");
        if (indexOfColumn != -1) c.setCompanyUpdateUrl(cursor.getString(indexOfColumn));

        return c;
    }

    /**
     * This is the PIN PinStore holds in memory, not the one passed to openDatabase.
     */
    private String getCurrentPinInMemory() {
        return PinStore.getPin();
    }

    /**
     * if rowId = -1 no duplication
     * else it will return the rowId of the duplicated record
     */
    private int isCompanyDuplicateReturnCompanyRowId(String company_id) {
        // Returns the first matching row's id, read as an int, or -1 when none matches; a null
        // company_id is bound as the text "null".
        int rowId = -1;
        openForRead();

        String selection = _C_COMPANY_ID + " = ?";
        Cursor cursor = database.query(_COMPANY, null, selection,
                new String[]{String.valueOf(company_id)}, null, null, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(cursor.getColumnIndexOrThrow(_ID));
            }
            close();
        } else {

            //no result is found
            close();
        }
        cursor.close();
        return rowId;
    }

}
