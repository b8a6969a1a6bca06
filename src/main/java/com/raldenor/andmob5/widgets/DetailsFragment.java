/*
 * Shows the attributes of the static MainActivity.activeToken as two-line list rows, with a label
 * on top and a value below. onCreateView builds the rows, binds them through a SimpleAdapter and
 * sets up the activity toolbar. Tapping a row in EDITABLE_POS opens TokenAttributeEditDialog.
 * refreshData rebuilds the same list and notifies the adapter.
 */
package com.raldenor.andmob5.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.crud.TokenAttributeEditDialog;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.UtilsYang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DetailsFragment extends ListFragment {

    /**
     * The adapter holds this same list instance, which is why buildData clears and refills it
     * rather than replacing it.
     */
    private ArrayList<Map<String, String>> list;

    public static final String TAG = "DetailsFragment";

    /**
     * Row positions that can be edited; position 0 is the Name row because buildData adds it
     * first. The raw Set is checked with an autoboxed int.
     */
    private static final Set EDITABLE_POS = new HashSet<Integer>(Arrays.asList(0));

    SimpleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        list = new ArrayList<Map<String, String>>();
        buildData();

        // The keys must match the ones written in putData.
        String[] from = {"name", "purpose"};

        adapter = new SimpleAdapter(getActivity(), list,
                android.R.layout.two_line_list_item, from,
                new int[]{android.R.id.text1, android.R.id.text2});

        setListAdapter(adapter);

        // Sets up the hosting activity's toolbar rather than a view of this fragment.
        initToolbar();

        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    /**
     * Fill the list with the attributes of the active token
     */
    private void buildData() {
        // Clearing first means refreshData rebuilds the rows instead of adding duplicates.
        list.clear();
        Context context = getContext();

        // The order of these adds sets row positions, which onListItemClick compares against
        // EDITABLE_POS.
        list.add(putData("Name", MainActivity.activeToken.getName()));
        list.add(putData("Serial Number", MainActivity.activeToken.getSerialN()));
        list.add(putData("OATH Algorithm", MainActivity.activeToken.getAlgo()));
        list.add(putData("Orca Suite", MainActivity.activeToken.getOrcaSuite()));
        list.add(putData("Username", MainActivity.activeToken.getUsername()));
        list.add(putData("Service URL", MainActivity.activeToken.getServiceUrl()));

        // company can be null
        if (MainActivity.activeToken.getCompany() != null){
            list.add(putData("Company Name", MainActivity.activeToken.getCompany().getCompanyName()));
        } else {
            list.add(putData("Company Name", "Unknown"));
        }

        // Always shows the text "Unknown".
        String updateUrl = "Unknown";
        list.add(putData("Update URL", updateUrl));

        String createdVia = "unknown";

        // Any obtain method not listed falls to the default and shows R.string.unknown.
        switch(MainActivity.activeToken.getObtain_method()) {
            case MainActivity.METHOD_INSTALL:
                createdVia = UtilsYang.giveMeString(context, R.string.install);
                break;
            case MainActivity.METHOD_DOWNLOAD:
                createdVia = UtilsYang.giveMeString(context, R.string.download);
                break;
            case MainActivity.METHOD_SCAN:
                createdVia = UtilsYang.giveMeString(context, R.string.scan);
                break;
            case MainActivity.METHOD_SCAN_OOB:
                createdVia = UtilsYang.giveMeString(context, R.string.scan_oob);
                break;
            default:
                createdVia = UtilsYang.giveMeString(context, R.string.unknown);
        }
        list.add(putData("Created via", createdVia));

        String oobaStatus = "unknown";
        // There is no default branch, so an unlisted status shows the literal "unknown" instead of
        // a resource string.
        switch(MainActivity.activeToken.getStatus_in_app()) {
            case Token.REGISTERED:
                oobaStatus = UtilsYang.giveMeString(context, R.string.registered);
                break;
            case Token.UNREGISTERING:
                oobaStatus = UtilsYang.giveMeString(context, R.string.unregistering);
                break;
            case Token.UNREGISTERED:
                oobaStatus = UtilsYang.giveMeString(context, R.string.unregistered);
                break;
            case Token.DELETING:
                oobaStatus = UtilsYang.giveMeString(context, R.string.deleting);
                break;
        }
        list.add(putData("OOBA Status", oobaStatus));


        // getExpDate is read as epoch milliseconds; Date.toString formats it in the device's
        // default time zone.
        String expireDate = (new Date(MainActivity.activeToken.getExpDate())).toString();
        list.add(putData("Expire Data", expireDate));

    }

    public void refreshData() {
        buildData();
        // Called after a change to the token; notifying is needed because the adapter's list was
        // changed in place.
        adapter.notifyDataSetChanged();
    }

    //create a method called putData filling the listItem
    private HashMap<String, String> putData(String name, String purpose) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("name", name);
        item.put("purpose", purpose);
        return item;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // For example, tapping Serial Number at position 1 returns without opening a dialog.
        if (!EDITABLE_POS.contains(position)) {
            return;
        }

        // The dialog gets this fragment and the tapped position.
        TokenAttributeEditDialog dlg = new TokenAttributeEditDialog(this, position);
        dlg.show();
    }
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.token_detail_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back through the static MainActivity.context rather than through
                // getActivity.
                MainActivity.context.onBackPressed();
            }
        });
    }

}
