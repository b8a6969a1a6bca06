// Stand-in for SQLCipher's SQLiteDatabase: its native code is built for Android devices and can't
// load on the JVM. It wraps android.database.sqlite and keeps the key: a SHA-256 hash of the key
// made on first open is kept in a small table of the file, and another key fails to open it.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    private static final String KEY_TABLE = "stand_in_key";
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String key) {
        this.db = db;
        // Real SQLCipher encrypts the whole file; here the file stays plain SQLite and gains this
        // extra table, which real SQLCipher databases lack and which a listing of the schema will
        // show.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (hash TEXT NOT NULL)");
        String hash = hash(key);
        try (Cursor c = db.rawQuery("SELECT hash FROM " + KEY_TABLE, null)) {
            if (!c.moveToFirst()) {
                ContentValues v = new ContentValues();
                v.put("hash", hash);
                db.insertOrThrow(KEY_TABLE, null, v);
            } else if (!hash.equals(c.getString(0))) {
                db.close();
                // Real SQLCipher throws its own net.sqlcipher.database.SQLiteException for a wrong
                // key; this stub throws Android's SQLiteException instead, so a catch of the
                // SQLCipher type misses it.
                throw new SQLiteException("file is not a database (wrong key)");
            }
        }
    }

    private static String hash(String key) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)))
                s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Nothing native to load here. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String key, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags), key);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String key, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory), key);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
