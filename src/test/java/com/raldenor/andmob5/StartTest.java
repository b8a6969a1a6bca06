/*
 * Starts MainActivity twice through AppTest. A first start must open a new database, generate the
 * key pair and show the OTP tab empty, with generation disabled. A start with a link adds a token
 * that a later plain start reads back as the active token.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import com.raldenor.andmob5.database.Dao;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.CryptoYang;

import org.junit.Test;

/** The start creates the store and the RSA key pair and shows the OTP tab; a second start reopens it. */
public class StartTest extends AppTest {

    @Test
    public void firstStartCreatesStoreAndKeysThenSecondStartReopensIt() throws Exception {
        MainActivity a = start();
        assertTrue(a.getDao().isOpen());
        assertTrue(Dao.existsDatabase(a));
        assertTrue(CryptoYang.isKeyGenerated(a));
        assertEquals(a.getString(R.string.one_time_password), ((TextView) a.findViewById(R.id.tv_otp_title)).getText().toString());
        assertFalse(((Button) a.findViewById(R.id.bt_otp_generate_otp)).isEnabled());
        assertTrue(a.getTokens().isEmpty());
        // Each activity is destroyed before the next start, so only one holds the store at a time.
        controller.pause().stop().destroy();

        // link builds the start that registers a token. A plain start afterwards must find it.
        start(link("Bank", "20240001", "060004412345678905", ""));
        controller.pause().stop().destroy();
        a = start();
        assertEquals("060004412345678905", a.getTokens().get(0).getSeed());
        // activeToken is static on MainActivity and is set on start to the stored token.
        assertEquals("20240001", MainActivity.activeToken.getSerialN());
        assertTrue(a.findViewById(R.id.bt_otp_generate_otp).isEnabled());
    }
}
