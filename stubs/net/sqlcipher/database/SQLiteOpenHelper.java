// Stand-in for SQLCipher's SQLiteOpenHelper: SQLCipher's native code can't load on the JVM. Only
// what the app's SQLiteHelper uses: the constructor and the onCreate/onUpgrade callbacks.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
