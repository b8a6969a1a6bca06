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

    public TokenAdapter(@NonNull Context context, List<Token> imageList) {
        super(context, 0, imageList);

        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Token tk = getItem(position);
        String name = tk.getName();

        TextView customKs = new TextView(mContext);
        customKs.setText(name);
        customKs.setTextColor(Color.WHITE);

        return customKs;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        Token tk = getItem(position);
        String name = tk.getName();

        TextView customKs = new TextView(mContext);
        customKs.setBackgroundColor(Color.WHITE);
        customKs.setPadding(20, 10, 10, 10);
        customKs.setText(name);
        customKs.setTextSize(18);

        return customKs;
    }
}
