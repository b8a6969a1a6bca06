/*
 * Edits the active token at one row of the details list through an alert dialog whose text box
 * starts with the token's name. On OK the trimmed text is written to the token when the row is 0,
 * the token is saved through the hosting MainActivity's DAO, and then the fragment and the
 * activity both refresh. MainActivity.activeToken must be set, and the fragment must be attached
 * to a MainActivity.
 */
package com.raldenor.andmob5.crud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.widgets.DetailsFragment;

/**
 * Edits the active token's attribute at a row of the details list (row 0: its name) and saves it.
 */
public class TokenAttributeEditDialog {

    private final DetailsFragment fragment;
    /**
     * Only row 0 changes the token; any other row still saves the token and refreshes both
     * screens.
     */
    private final int position;

    public TokenAttributeEditDialog(DetailsFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public void show() {
        // The cast needs the fragment's host to be a MainActivity, because getDao and refreshData
        // are MainActivity methods.
        final MainActivity activity = (MainActivity) fragment.getActivity();
        final EditText input = new EditText(activity);
        input.setText(MainActivity.activeToken.getName());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tokenName)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes a blank entry such as "   " count as empty.
                        String value = input.getText().toString().trim();
                        // An empty name is not saved
                        if (value.length() == 0) return;
                        if (position == 0) MainActivity.activeToken.setName(value);
                        activity.getDao().updateToken(MainActivity.activeToken);
                        // The fragment's list refreshes first, then the activity's own views, so
                        // both show the saved value.
                        fragment.refreshData();
                        activity.refreshData();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
