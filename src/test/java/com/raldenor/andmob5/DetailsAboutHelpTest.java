/*
 * Drives the navigation drawer to three pages, the token list with its rename dialog, About and
 * Help, and checks what each shows or which intent it starts. Rename is checked in the saved
 * token, the list and the spinner, since all three must show the new name.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Details and rename, About, Help. */
public class DetailsAboutHelpTest extends AppTest {

    @Test
    public void renameInDetailsIsSavedAndShownInListAndSpinner() throws Exception {
        MainActivity a = start(link("Bank", "20240001", "060004412345678905", ""));
        drawer(a, R.id.token_view);
        ListView list = a.findViewById(android.R.id.list);
        // Row 1 of the list holds the serial under the purpose key; row 0, clicked next, holds the
        // name.
        assertEquals("20240001", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("purpose"));
        list.performItemClick(null, 0, 0);
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("Savings");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the save reach the list and the spinner before they are read.
        idle();

        assertEquals("Savings", a.getTokens().get(0).getName());
        assertEquals("Savings", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("purpose"));
        assertEquals("Savings", ((TextView) spinner(a).getSelectedView()).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndLicence() {
        MainActivity a = start();
        drawer(a, R.id.nav_about);
        assertEquals("6.0.17", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tv_license_agreement_id)).getText().toString()
                .startsWith("Mobile ID - Licence and Agreement\n"));
    }

    @Test
    public void helpOpensItsPage() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.wiki_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://wiki.example", help.getDataString());
        // the page is left to the browser; only token links open the app
        assertTrue(a.getPackageManager().queryIntentActivities(help, 0).isEmpty());
        Intent token = new Intent(Intent.ACTION_VIEW, Uri.parse(link("Bank", "20240001", "060004412345678905", "")));
        assertEquals(MainActivity.class.getName(), a.getPackageManager().resolveActivity(token, 0).activityInfo.name);
    }
}
