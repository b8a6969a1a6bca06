/*
 * Maps each company id to its logo URL in a private SharedPreferences file named "COMPANY". create
 * writes an entry and logo reads one back, giving null for an id that was never stored.
 */
package com.raldenor.andmob5.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldenor.andmob5.model.Company;

/**
 * Keeps each company's logo URL under its company id, for the OOBA request page.
 */
public class CompanyStore {

    private static final String NAME = "COMPANY";

    public static void create(Context context, Company company) {
        // A null company or id is skipped without error. A null logo URL passed to putString
        // removes that id's entry.
        if (company == null || company.getCompanyId() == null) return;
        sp(context).edit().putString(company.getCompanyId(), company.getCompanyLogoUrl()).apply();
    }

    public static String logo(Context context, String companyId) {
        return sp(context).getString(companyId, null);
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
