/*
 * Supplies spinner or list rows for Token items, showing each token's name in a TextView built in
 * code rather than inflated from a layout. getView draws the closed item in white text, and
 * getDropDownView draws the open list rows with a white background, padding and larger text.
 */
package com.raldenor.andmob5.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldenor.andmob5.model.Token;

import java.util.List;

public class TokenAdapter extends ArrayAdapter<Token> {
    private Context mContext;

    public TokenAdapter(@NonNull Context context, List<Token> tokens) {
        // Resource id 0 is passed because neither view method inflates a layout; both build a new
        // TextView on every call.
        super(context, 0, tokens);

        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Token token = getItem(position);
        String name = token.getName();

        TextView textView = new TextView(mContext);
        textView.setText(name);
        textView.setTextColor(Color.WHITE);

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        Token token = getItem(position);
        String name = token.getName();

        TextView textView = new TextView(mContext);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(20, 10, 10, 10);
        textView.setText(name);
        textView.setTextSize(18);

        return textView;
    }
}
