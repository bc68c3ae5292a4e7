package lorvilia.opencart.mobikul.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the last reply of each API method, so screens can show it offline.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mobikulCache.db";
    private static final String TABLE_CACHE = "response_cache";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (method TEXT NOT NULL, response TEXT, extra TEXT, PRIMARY KEY (method, extra))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }

    /**
     * Stores the reply of a method, replacing the one kept before; extra tells apart the replies of
     * one method for different inputs (null when there is one reply).
     */
    public void insertData(String method, String response, String extra) {
        ContentValues values = new ContentValues();
        values.put("method", method);
        values.put("response", response);
        values.put("extra", extra == null ? "" : extra);
        getWritableDatabase().insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the kept reply (column 0) and its method (column 1), or null when none is kept.
     */
    public Cursor fetchData(String method, String extra) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT response, method FROM " + TABLE_CACHE + " WHERE method = ? AND extra = ?",
                new String[]{method, extra == null ? "" : extra});
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
