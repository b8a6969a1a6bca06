/*
 * Builds the previous app's SQLite file by hand, then checks that the first start unlocks it with
 * the old PIN and moves its PIN, lockout settings and token into the new store. writeOldStore must
 * run before start so that the start finds a file to migrate; afterwards OldDao.needMigrate
 * reports false. The token is encrypted with the PIN hash, so only the right PIN lets the
 * migration recover its seed.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.raldenor.andmob5.database.OldDao;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.database.SQLiteHelper;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.model.TokenRegistration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Scanner;

/** A start moves the old store's PIN, lockout and tokens into the new store and removes it. */
public class MigrationTest extends AppTest {

    static final String SEED = "040000198765432107";

    /** The old app's store: plain SQLite, its tokens encrypted with the PIN hash of the default device id. */
    static void writeOldStore(String pin) throws Exception {
        // The database is created at the path the migration reads, with the schema from the
        // sqlite.sql asset.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("andmob5_2.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The \A delimiter reads the whole asset as one string, which is split into statements on
        // semicolons; blank pieces, such as the one after the last semicolon, are skipped.
        for (String sql : new Scanner(RuntimeEnvironment.getApplication().getAssets().open("sqlite.sql")).useDelimiter("\\A").next().split(";"))
            if (!sql.trim().isEmpty()) db.execSQL(sql);
        // One hash goes into the pin row and also serves as the token key, so the migration can
        // check the PIN and decrypt with the same value.
        byte[] hash = SQLiteHelper.createPinHash(pin, SQLiteHelper.DEFAULT_DEVICE_ID);
        ContentValues v = new ContentValues();
        v.put("status", 1);
        v.put("pinhash", hash);
        db.insert("pin", null, v);
        v = new ContentValues();
        v.put("is_enabled", 1);
        v.put("max_retry", 5);
        v.put("lockout_len", 2);
        db.insert("lockout", null, v);
        Token t = new Token(new TokenRegistration(MainActivity.METHOD_INSTALL, "Old", "7654321", SEED, ""));
        // The row below is written from the token after encrypt, so it holds the encrypted values.
        t.encrypt(hash);
        v = new ContentValues();
        v.put("t_name", t.getName());
        v.put("t_id", t.getId());
        v.put("t_serial_n", t.getSerialN());
        v.put("t_type", t.getType());
        v.put("t_seed", t.getSeed());
        v.put("t_client_key", t.getClientKey());
        v.put("t_server_key", t.getServerKey());
        db.insert("token", null, v);
        db.close();
    }

    @Test
    public void theOldPinOpensAndMovesTheOldStore() throws Exception {
        writeOldStore("2468");
        MainActivity a = start();
        enterPin("1357");
        // A wrong PIN fails against the old hash.
        assertEquals("Incorrect PIN", ((TextView) view(R.id.tv_pin_error_message)).getText().toString());
        enterPin("2468"); // the old pin table's PIN: the new store has none yet
        assertFalse(OldDao.needMigrate(a));
        assertTrue(PinStore.isPinEnabled(a));
        assertTrue(PinStore.validate(a, "2468"));
        assertTrue(PinStore.isLockoutEnabled(a));
        assertEquals(5, PinStore.getMaxRetry(a));
        assertEquals(2, PinStore.getLockoutLen(a));
        Token t = a.getTokens().get(0);
        assertEquals("7654321", t.getSerialN());
        // The seed and client key match a fresh token from the same registration, which shows that
        // decryption succeeded.
        assertEquals(SEED, t.getSeed());
        assertArrayEquals(new Token(new TokenRegistration(MainActivity.METHOD_INSTALL, "Old", "7654321", SEED, "")).getClientKey(), t.getClientKey());
    }
}
