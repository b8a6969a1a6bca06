/*
 * Displays the about screen: a scrollable text view filled with the license text from a bundled
 * asset, a version label, and the activity's shared toolbar retitled with a back arrow and its
 * menu hidden. onCreateView inflates the layout and fills both views, then calls initToolbar,
 * which works on the activity's toolbar rather than on this fragment's own view.
 */
package com.raldenor.andmob5.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AboutFragment extends Fragment {

    public static final String TAG = "AboutFragment";

    private TextView tvLicenseAndAgreement;

    private TextView tvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        tvLicenseAndAgreement = (TextView) v.findViewById(R.id.tv_license_agreement_id);
        // A ScrollingMovementMethod lets the text view scroll its own content, so a long license
        // can be read inside the fixed layout.
        tvLicenseAndAgreement.setMovementMethod(new ScrollingMovementMethod());
        tvLicenseAndAgreement.setText(getLicenseAndAgreement());

        tvVersion = (TextView) v.findViewById(R.id.tv_version);
        tvVersion.setText("6.0.17");
        initToolbar();
        return v;
    }

    /**
     * Reads the asset line by line as UTF-8 and rejoins the lines with "\n" only between them, so
     * the result has no trailing newline and an empty asset gives an empty string. Any read error
     * returns a fixed error message instead of partial text.
     */
    public String getLicenseAndAgreement() {
        StringBuilder licenseAndAgreement = new StringBuilder();

        try (InputStream buff = getContext().getResources().getAssets().open("license_and_agreement.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(buff, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (licenseAndAgreement.length() > 0) {
                    licenseAndAgreement.append("\n");
                }
                licenseAndAgreement.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "Read 'licence_and_agreement.txt' File Error.";

        } catch (IOException e) {
            e.printStackTrace();
            return "Read 'licence_and_agreement.txt' File Error.";
        }


        return licenseAndAgreement.toString();
    }

    /**
     * Retitles the activity-wide toolbar and makes its back arrow call
     * MainActivity.context.onBackPressed. It then hides every menu item, and the loop runs only
     * when at least one item is visible.
     */
    private void initToolbar() {
        // get the reference of Toolbar
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // set Toolbar title
        mToolbar.setTitle(getString(R.string.about_title));
        // set navigation icon
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.context.onBackPressed();
            }
        });
        //hide top menu items
        Menu menu = mToolbar.getMenu();
        if (menu.hasVisibleItems())
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                mi.setVisible(false);
            }
    }
}
