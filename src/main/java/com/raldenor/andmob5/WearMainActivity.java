/*
 * Shows the stored tokens on the watch and refreshes them when a new list arrives over the Data
 * Layer. onCreate publishes the activity in a static field, which TokenStore and SyncUtils read as
 * their Context. It then builds a snap-paging vertical list from TokenStore's cached list. While
 * resumed, the activity listens for data changes and requests a sync. A "/tokens" item is parsed
 * from JSON, saved through TokenStore and pushed into the adapter.
 */
package com.raldenor.andmob5;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.raldenor.andmob5.dao.TokenStore;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.utils.JsonUtils;
import com.raldenor.andmob5.utils.SyncUtils;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class WearMainActivity extends WearableActivity implements DataClient.OnDataChangedListener{

    public static final String TAG = "MobileID";

    /**
     * Set in onCreate and read by TokenStore and SyncUtils as their Context.
     */
    @SuppressLint("StaticFieldLeak")
    public static WearMainActivity context;

    private TokensAdapter tokensAdapter;
    private TextView noTokenTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This must come before onCreateTokensList, whose TokenStore.get call reads
        // SharedPreferences through this field.
        context = this;
        onCreateTokensList();

        // Enables Always-on
        setAmbientEnabled();
    }

    private void onCreateTokensList() {

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Specify a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Makes scrolling settle with one row in view at a time.
        new PagerSnapHelper().attachToRecyclerView(mRecyclerView);

        // Specify an adapter
        List<Token> tokens = TokenStore.get();

        noTokenTextView = (TextView) findViewById(R.id.no_token);
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        noTokenTextView.setVisibility(tokens.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        // The adapter receives TokenStore's cache object itself, so later TokenStore.set calls
        // also change the adapter's list.
        tokensAdapter = new TokensAdapter(tokens);
        mRecyclerView.setAdapter(tokensAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Wearable.getDataClient(this).addListener(this);
        // The listener is added before the sync request, so changes reported after the request
        // reach onDataChanged.
        SyncUtils.syncTokenFromMobile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getDataClient(this).removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles every row, which stops the rows' timers.
        ((RecyclerView) findViewById(R.id.my_recycler_view)).setAdapter(null);
    }

    @Override
    public void onDataChanged(DataEventBuffer buffer) {
        Log.d(TAG, "onDataChanged(): " + buffer);
        for (DataEvent event : buffer) {
            DataItem dataItem = event.getDataItem();
            // Only items on the "/tokens" path are handled. Items on any other path are skipped.
            if(dataItem.getUri().getPath().compareTo("/tokens") == 0){
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                String tokensString = dataMap.getString("tokens");

                List<Token> current = JsonUtils.fromJson(tokensString, new TypeToken<List<Token>>() { }.getType());
                noTokenTextView.setVisibility(current.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                // set refills the shared cache first. replaceAllItems then clears that same list,
                // refills it from current and redraws.
                TokenStore.set(current);
                tokensAdapter.replaceAllItems(current);
            }
        }
    }
}
