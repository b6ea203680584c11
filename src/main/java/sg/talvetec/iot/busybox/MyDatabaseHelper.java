/*
 * Creates and opens the app's SQLite database with an alarm table and a key-value table, and
 * offers upsert and lookup on the key-value table.
 */
package sg.talvetec.iot.busybox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    public static String KeyValueTable = "keyvalue";
    private static final String TAG = "MyDatabaseHelper";
    public static int EntriesOneTime = 1000;
    public static String AlarmTable = "alarm";
    private Context myContent;

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        myContent = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate runs only when the database does not yet exist. Because key is the primary key
        // of the key-value table, keyValueSet's insert fallback cannot create duplicates.
        String alarm_sql = String.format("CREATE TABLE %s (id integer PRIMARY KEY, devType integer, msgType text, time text, sn text, detail text)", AlarmTable);
        sqLiteDatabase.execSQL(alarm_sql);

        String keyValue_sql = String.format("CREATE TABLE %s (key text PRIMARY KEY, value text)", KeyValueTable);
        sqLiteDatabase.execSQL(keyValue_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVerison, int newVerison) {

    }

    /**
     * Upsert: it updates the row for key first and inserts only when no row changed, adding the
     * key column to the same values at that point. A failed insert is logged and the method
     * returns without throwing.
     */
    public void keyValueSet(String key, String value){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("value", value);

        int count = db.update(KeyValueTable, values, "key=?", new String[]{key});
        if (count <= 0) {
            values.put("key", key);
            long result = db.insert(KeyValueTable, null, values);
            if (result < 0) {
                Log.e(TAG, "keyValueSet failed for " + key + " -> " + value);
                return;
            }
        }
        Log.i(TAG, "keyValueSet " + key + " -> " + value);
    }

    public String keyValueGet(String key){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(KeyValueTable, new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
        // Returns an empty string when the key is absent, so callers must test for empty as well
        // as null. A stored SQL NULL still comes back as null.
        String value = "";
        if(cursor.moveToNext()){
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }
}
