package com.raldenor.andmob5.database;

import android.content.Context;

import java.io.IOException;
import java.util.Scanner;

import net.sqlcipher.database.SQLiteDatabase;

public class DbUtils {

    /**
     * Runs each statement of the asset's script, separated by ';'. Without a transaction, the
     * statements before a failing one stay applied.
     */
    public static void executeSqlScript(Context context, SQLiteDatabase db, String assetFilename,
                                        boolean transactional) throws IOException {
        Scanner scanner = new Scanner(context.getAssets().open(assetFilename), "UTF-8").useDelimiter(";");
        if (transactional) db.beginTransaction();
        try {
            while (scanner.hasNext()) {
                String statement = scanner.next().trim();
                if (statement.length() > 0) db.execSQL(statement);
            }
            if (transactional) db.setTransactionSuccessful();
        } finally {
            if (transactional) db.endTransaction();
            scanner.close();
        }
    }
}
