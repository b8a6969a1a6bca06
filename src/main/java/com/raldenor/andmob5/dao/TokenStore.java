/*
 * Keeps the token list in a static in-memory cache backed by one JSON string in private
 * SharedPreferences. get fills the cache from storage only while the cache is empty, and it
 * returns the cache itself, so all callers share one mutable list. set replaces both the cache and
 * the stored JSON, or removes the key when given nothing. All storage access goes through
 * WearMainActivity.context, which must be set first.
 */
package com.raldenor.andmob5.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldenor.andmob5.WearMainActivity;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TokenStore {

    private static final String KEY = "TOKEN_KEY";
    private static final String SP_NAME = "TOKEN";

    private static final List<Token> cache = new ArrayList<>();

    public static List<Token> get() {

        // An empty cache looks the same as one that was never loaded. So when there are no tokens,
        // every call rereads the preferences.
        if(cache.isEmpty()) {
            String json = sp().getString(KEY, null);
            if(json != null) {
                List<Token> list = JsonUtils.fromJson(json, new TypeToken<List<Token>>() { }.getType());
                cache.addAll(list);
            }
        }

        return cache;
    }

    public static void set(List<Token> list) {
        list = list == null ? null : new ArrayList<>(list); // the caller may pass the cache itself
        cache.clear();
        if(list == null || list.isEmpty()) {
            // Once the key is removed, get finds null and leaves the cache empty.
            editor().remove(KEY).apply();
        } else {
            cache.addAll(list);
            editor().putString(KEY, JsonUtils.toJson(list)).apply();
        }
    }

    private static SharedPreferences.Editor editor() {
        return editor(SP_NAME);
    }

    private static SharedPreferences.Editor editor(String name) {
        return sp(name).edit();
    }

    private static SharedPreferences sp() {
        return sp(SP_NAME);
    }

    private static SharedPreferences sp(String name) {
        return WearMainActivity.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
