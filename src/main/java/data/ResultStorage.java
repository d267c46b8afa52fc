/*
 * Keeps measurement results as rows of a SQLite table named results in results.db, schema version
 * 1, reached through one shared instance built on the application context. saveResult stores a
 * MeasurementResult as one row with its date as epoch milliseconds, getResults reads every row
 * back into new objects with the highest id first, and clearAll deletes all rows. getCurrentTarget
 * reads the myMeasurementMode preference, defaulting to 0.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import preference.PreferenceHelper;

/**
 * The stored measurement results, in one table of the app's private database.
 */
public class ResultStorage extends SQLiteOpenHelper {

    private static ResultStorage instance;

    private final Context context;

    private ResultStorage(Context context) {
        super(context, "results.db", null, 1);
        this.context = context;
    }

    /**
     * One storage per application.
     */
    public static synchronized ResultStorage getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new instance is made when none exists yet or the application context has changed;
        // holding the application context means no activity is kept alive.
        if (instance == null || instance.context != application) {
            instance = new ResultStorage(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when results.db does not exist yet. AUTOINCREMENT ids keep growing, which lets
        // the id DESC order in getResults put the newest rows first.
        db.execSQL("CREATE TABLE results (id INTEGER PRIMARY KEY AUTOINCREMENT, target INTEGER, "
                + "date INTEGER, value INTEGER, status_color INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveResult(MeasurementResult result) {
        ContentValues values = new ContentValues();
        values.put("target", result.target);
        // The date is stored as milliseconds since the epoch, and getResults turns it back into a
        // Date.
        values.put("date", result.date.getTime());
        values.put("value", result.value);
        values.put("status_color", result.statusColor);
        getWritableDatabase().insert("results", null, values);
    }

    public void clearAll() {
        getWritableDatabase().delete("results", null, null);
    }

    /**
     * @return the stored results, newest first
     */
    public List<MeasurementResult> getResults() {
        List<MeasurementResult> results = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = getReadableDatabase().query("results",
                new String[]{"target", "date", "value", "status_color"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                // Indexes 0 to 3 follow the projection's column order, not the table's.
                MeasurementResult result = new MeasurementResult(cursor.getInt(0), new Date(cursor.getLong(1)), cursor.getInt(2));
                result.setStatusColor(cursor.getInt(3));
                results.add(result);
            }
        }
        return results;
    }

    /**
     * @return the stored measurement mode, kept with each new result
     */
    public int getCurrentTarget() {
        return PreferenceHelper.getPreferences(context).getInt("myMeasurementMode", 0);
    }
}
