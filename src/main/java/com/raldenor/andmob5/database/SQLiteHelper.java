/*
 * Opens the app's SQLCipher database and, when the file is first created, builds the schema from
 * the "sqlite.sql" script and inserts one default row each into the pin, lockout and idle tables.
 * The static helpers serve the PIN side. createPinHash hashes the device id followed by the PIN.
 * The SQL password is kept encrypted under a key made of that same device id plus PIN, so
 * encryptSQLPassword and decryptSQLPassword round-trip only when both get the same pin and
 * deviceId.
 */
package com.raldenor.andmob5.database;

import android.content.ContentValues;
import android.content.Context;

import com.raldenor.andmob5.util.CryptoYang;
import com.raldenor.andmob5.util.UtilsYang;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "andmob5_2.db";
	private static final int DATABASE_VERSION = 1;
	
    private Context myContext;

	public static final String DEFAULT_DEVICE_ID = "EF08E4B6-4437-4330-8DD5-8A4AB993CD46";
	
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
	}

	/**
	 * Runs only when the database file does not exist yet. The script must run first because the
	 * three inserts need its tables. Any exception goes to UtilsYang.print and is not rethrown, so
	 * a failing step skips the steps after it and leaves whatever was already created.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			createNewDatabase(database);
			initDefaultPin(database);
			initDefaultLockout(database);
			initDefaultIdle(database);
		} catch (Exception e) {
			UtilsYang.print(e);
		}
		
	}

	/**
	 * Empty: DATABASE_VERSION is 1, and raising it would call this method without changing any
	 * table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void createNewDatabase(SQLiteDatabase database) throws Exception{
		DbUtils.executeSqlScript(myContext, database, "sqlite.sql", false);
	}
	
	/* initial Values*/
	private void initDefaultLockout(SQLiteDatabase database){
		// Lockout starts disabled and unlocked, with a zero fail count, no lock date and 3 allowed
		// retries.
		ContentValues values = new ContentValues();
		values.put("is_enabled", 0);
		values.put("is_locked", 0);
		values.put("max_retry", 3);
		values.put("fail_count", 0);
		values.put("lockout_len", 3);
		values.put("lock_date", 0);
		database.insert("lockout", null, values);
	}
	
	private void initDefaultIdle(SQLiteDatabase database){ 
		// Idle handling starts disabled, with max_idle 5.
		ContentValues values = new ContentValues();
		values.put("is_enabled", 0);
		values.put("max_idle", 5);
		database.insert("idle", null, values);
	}
	
	private void initDefaultPin(SQLiteDatabase database){
        
		byte[] encryptedDeviceId = null;
		// If encrypting the device id fails, the error is only logged and master_key is inserted
		// as null.
		try {
			encryptedDeviceId = CryptoYang.encryptDeviceID(myContext);
		} catch (Exception e) {
			UtilsYang.print(e);
		}
				
		//Set default token password
		final String pin = "Alex Sample";
		
		// The hash uses the fixed DEFAULT_DEVICE_ID, not this device's id, so a PIN check against
		// this row must hash with the same constant.
		final String deviceId = SQLiteHelper.DEFAULT_DEVICE_ID;
		
		//Convert plain text to pinHash
		byte[] pinHash = SQLiteHelper.createPinHash(pin, deviceId);
		
		// insert status, retry counters, encrypted device id and pinHash into the pin table
		try {			
			ContentValues values = new ContentValues();
			values.put("status", 0);
			values.put("retry", 0);
			values.put("max_retry", 3);
			values.put("master_key", encryptedDeviceId);
			values.put("pinhash", pinHash);
			database.insert("pin", null, values);
		} catch (Exception e) {
			UtilsYang.print(e);
		}
	}
					
	/**
	 * Method that creates a PIN hash out of the Device Information and PIN parameters
	 *  pinHash is a 20byte SHA1 Hash of the deviceId + plaintextPin.
	 * 
	 * @param plaintextPin
	 * @param deviceId may not be null or empty.
	 * @return pinHash 20 byte hash of the device id + pin. return null if SHA1 is not available. 
	 */
	public static byte[] createPinHash(String plaintextPin, String deviceId)
	{
		// An empty or null deviceId throws. A null plaintextPin is not rejected and is
		// concatenated as the text "null".
		if (deviceId == null || "".equals(deviceId)) {
			throw new IllegalArgumentException("DeviceId cannot be null");
		}	
		MessageDigest hashFunction;
		try {
			String shaString = deviceId + plaintextPin;
			hashFunction = MessageDigest.getInstance("SHA1");
			hashFunction.reset();
			// getBytes() without arguments uses the platform default charset, so non-ASCII PINs
			// hash according to that charset.
			hashFunction.update(shaString.getBytes());
			byte[] pinHash = hashFunction.digest();
			return pinHash;
		} catch (NoSuchAlgorithmException e) {
			// Callers get null, not an exception, when SHA1 is unavailable.
			return null;
		}
	}

	/**
	 * Reads the stored ciphertext from PinStore and decrypts it with the deviceId+pin key. It
	 * throws IllegalArgumentException when nothing is stored.
	 */
	public static String getSQLPassword(Context ctx, String pin, String deviceId) {
		String encryptedPassword = PinStore.getSQLPassword(ctx);
		
		if (encryptedPassword == null) {
			throw new IllegalArgumentException("Cannot get SQLPassword from sharedPreference");
		}
		return decryptSQLPassword(pin, deviceId, encryptedPassword);
	}
	
	/**
	 * The key is deviceId followed by pin, e.g. "D" + "1234" gives "D1234", turned into bytes with
	 * the default charset. decryptSQLPassword builds the same key.
	 */
	public static String encryptSQLPassword(String pin, String deviceId, String passcode) {
		final String key = deviceId + pin;
		return CryptoYang.encryptUsingRC4ToStr(passcode, key.getBytes());		
	}
	
	public static String decryptSQLPassword(String pin, String deviceId, String ciphercode) {
		final String key = deviceId + pin;
		return CryptoYang.decryptUsingRC4ToStr(ciphercode, key.getBytes());	
	}
}
