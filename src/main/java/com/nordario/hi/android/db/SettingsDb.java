/*
 * Keeps one row of user settings in a local SQLite table named settings, and every read and write
 * selects that row by _id 1. onCreate builds the table and inserts that row with defaults, so
 * saveSettings only updates it and loadSettings only reads it. Callers must call open before
 * saveSettings or loadSettings; until then they return 0 and null and touch nothing. close only
 * closes a handle that open produced and that is still open.
 */
package com.nordario.hi.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDb extends SQLiteOpenHelper {

    /**
     * Null until open runs; saveSettings and loadSettings check it before any database call.
     */
    private SQLiteDatabase database = null;

    public SettingsDb(Context context) {
        // Database name "nordario", default cursor factory, schema version 1; onUpgrade is empty,
        // so raising the version changes no table.
        super(context, "nordario", null, 1);
    }

    /**
     * Overwrites the single row with the given values and stamps date_updated, leaving
     * date_created as inserted. Returns the row count from SQLiteDatabase.update: 1 after a normal
     * write, 0 when open was not called or row 1 is missing.
     */
    public int saveSettings(String userKey, String userKeyHash, String nick, int gender, int posX, int posY,
            String userStatus, boolean showAvatar, String avatar, String featureImageUrl) {
        int result = 0;
        if (database == null) {
            return result;
        }
        long currentTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // Null strings become empty strings because these columns are declared NOT NULL, and a
        // null would make the update fail.
        values.put("user_key", userKey != null ? userKey : "");
        values.put("user_key_hash", userKeyHash != null ? userKeyHash : "");
        values.put("nick", nick != null ? nick : "");
        // Only 0 and 1 are kept; any other value, such as 5 or -1, is stored as 2, the same value
        // the table uses as its default.
        values.put("gender", gender == 1 || gender == 0 ? gender : 2);
        values.put("position_x", posX);
        values.put("position_y", posY);
        values.put("user_status", userStatus != null ? userStatus : "");
        // Stored as 1 for true and 0 for false in an INTEGER column.
        values.put("show_avatar", showAvatar ? 1 : 0);
        values.put("avatar", avatar != null ? avatar : "");
        values.put("feature_image_url", featureImageUrl != null ? featureImageUrl : "");
        values.put("date_updated", currentTime);
        result = database.update("settings", values, "_id=?", new String[] { "1" });
        return result;
    }

    public void open() {
        // getReadableDatabase normally returns the same writable handle as getWritableDatabase,
        // which the update in saveSettings needs.
        database = getReadableDatabase();
    }

    public Cursor loadSettings() {
        if (database != null) {
            // Reads row 1 with the same ten columns saveSettings writes, without _id and the date
            // columns; the caller owns the returned Cursor and must close it.
            return database.query("settings", new String[] { "user_key", "user_key_hash", "nick", "gender",
                "position_x", "position_y", "user_status", "show_avatar", "avatar", "feature_image_url" }, "_id=?",
                new String[] { "1" }, null, null, null);
        }
        return null;
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Runs once, when the database file is first created; it both defines the schema and seeds the
     * only row.
     */
    public void onCreate(SQLiteDatabase db) {
        // Create settings table.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE settings (");
        sb.append("_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY,");
        sb.append("user_key TEXT NOT NULL,");
        sb.append("user_key_hash TEXT NOT NULL,");
        sb.append("nick TEXT NOT NULL,");
        sb.append("gender INTEGER DEFAULT '2' NOT NULL,");
        sb.append("position_x INTEGER DEFAULT '0' NOT NULL,");
        sb.append("position_y INTEGER DEFAULT '0' NOT NULL,");
        sb.append("user_status TEXT DEFAULT '' NOT NULL,");
        sb.append("show_avatar INTEGER DEFAULT '1' NOT NULL,");
        sb.append("avatar TEXT DEFAULT '' NOT NULL,");
        sb.append("feature_image_url TEXT DEFAULT '' NOT NULL,");
        sb.append("date_created INTEGER DEFAULT '0'," + "date_updated INTEGER DEFAULT '0'" + ")");
        db.execSQL(sb.toString());
        // Insert default settings.
        long dateCreated = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The explicit _id 1 is the key that the update and query select on.
        values.put("_id", 1);
        values.put("user_key", "");
        values.put("user_key_hash", "");
        values.put("nick", "");
        values.put("gender", 2);
        values.put("position_x", 0);
        values.put("position_y", 0);
        values.put("user_status", "");
        values.put("show_avatar", 1);
        values.put("avatar", "");
        values.put("feature_image_url", "");
        values.put("date_created", dateCreated);
        values.put("date_updated", dateCreated);
        db.insert("settings", null, values);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do.
    }

}
