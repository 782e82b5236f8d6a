/*
 * Exercises Database3Helper on a Robolectric SQLite file. It covers inserting or updating rows
 * keyed by a target and action pair, setting thumbnails, removing rows, building the grouped
 * history list and upgrading older table layouts. Before each test, open() makes a fresh writable
 * database and hands it to the helper with setDatabase. The tests then read stored values back
 * with raw SQL through column(), so they check what the helper actually wrote.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Database3HelperTest {
    /**
     * The table name passed to every helper call; column() queries the same table by its literal
     * name.
     */
    private static final String TABLE = "image_target";
    private Database3Helper helper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        helper = new Database3Helper(RuntimeEnvironment.getApplication(), "history.db");
        db = helper.getWritableDatabase();
        // Gives the helper the same open connection, so its writes and the raw queries in column()
        // see one database.
        helper.setDatabase(db);
    }

    /**
     * Reads one column from the first row matching the target and action pair, with both ids bound
     * as query arguments.
     */
    private String column(String column, String targetID, String actionID) {
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM image_target WHERE target_id = ? AND action_id = ?",
                new String[]{targetID, actionID});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void aTargetActionPairIsInsertedThenUpdatedAndItsThumbnailKeepsTheRest() {
        // Both calls return 1 for the same pair (1, 11). The second one updates the row in place,
        // as the single list entry and the new title below show.
        assertEquals(1, helper.insertOrUpdateImageData(TABLE, "Poster", "1", "11", "Act", "Video", "/v.mp4", ""));
        assertEquals(1, helper.insertOrUpdateImageData(TABLE, "Poster 2", "1", "11", "Act", "Video", "/w.mp4", ""));
        // One row after two calls for the pair shows the second call did not add a row.
        assertEquals(1, helper.getHistoryListDetail(-1, -1).size());
        assertEquals("Poster 2", column("target_title", "1", "11"));

        // Returns 1 for the one row it touched, and changes image_path and action_title while
        // leaving target_handle from the earlier insert.
        assertEquals(1, helper.updateImageThumbnail(TABLE, "1", "11", "Act 2", "/thumb.png"));
        assertEquals("/thumb.png", column("image_path", "1", "11"));
        assertEquals("/w.mp4", column("target_handle", "1", "11"));
        assertEquals("Act 2", column("action_title", "1", "11"));
        // a thumbnail of a pair not played yet makes a row without handle, which no list shows
        helper.updateImageThumbnail(TABLE, "1", "12", "New", "/thumb.png");
        assertEquals("/thumb.png", column("image_path", "1", "12"));
        assertEquals(1, helper.getHistoryListDetail(1, -1).size());
    }

    @Test
    public void removingWithoutActionRemovesTheWholeTarget() {
        helper.insertOrUpdateImageData(TABLE, "A", "1", "11", "a", "Video", "/a", "");
        helper.insertOrUpdateImageData(TABLE, "A", "1", "12", "b", "Video", "/b", "");
        helper.insertOrUpdateImageData(TABLE, "B", "2", "21", "c", "Video", "/c", "");
        helper.insertOrUpdateImageData(TABLE, "B", "2", "22", "d", "Video", "/d", "");
        // An empty action id removes every row of target 1, while action 21 removes only that row
        // of target 2, so only action 22 survives.
        helper.removeImageData(TABLE, "1", "");
        helper.removeImageData(TABLE, "2", "21");
        ArrayList<HashMap<String, Object>> left = helper.getHistoryListDetail(-1, -1);
        assertEquals(1, left.size());
        assertEquals("22", left.get(0).get("action_id"));
    }

    @Test
    public void theListHasOneNewestRowPerTargetNewestTargetFirst() {
        helper.insertOrUpdateImageData(TABLE, "A", "1", "11", "old", "Video", "/a", "");
        helper.insertOrUpdateImageData(TABLE, "A", "1", "12", "new", "Video", "/b", "");
        helper.insertOrUpdateImageData(TABLE, "B", "2", "21", "mid", "Video", "/c", "");
        // Target 3 is stored with an empty handle.
        helper.insertOrUpdateImageData(TABLE, "C", "3", "31", "empty", "Video", "", "");
        // Each pair sets modify_date for one action, so by date action 31 is newest, then 12, then
        // 21, then 11.
        String[][] dates = {{"2020-01-01 00:00:00", "11"}, {"2020-03-01 00:00:00", "12"}, {"2020-02-01 00:00:00", "21"},
                {"2020-04-01 00:00:00", "31"}};
        for (String[] date : dates) {
            db.execSQL("UPDATE image_target SET modify_date = ? WHERE action_id = ?", date);
        }
        // Target 1 comes first with its newer action 12, titled "new", and target 2 comes second.
        // Target 3 is absent even though its date is the latest, because its handle is empty.
        ArrayList<HashMap<String, Object>> list = helper.getHistoryListArray();
        assertEquals(2, list.size());
        assertEquals("new", list.get(0).get("action_title"));
        assertEquals("2", list.get(1).get("target_id"));
    }

    @Test
    public void anOldSchemaIsUpgraded() {
        // Rebuilds the table as it was at versions 1 and 2. Version 1 lacks action_title, version
        // 2 has it, and neither has target_extra.
        for (int version = 1; version <= 2; version++) {
            db.execSQL("DROP TABLE image_target");
            db.execSQL("CREATE TABLE image_target (ID INTEGER PRIMARY KEY AUTOINCREMENT, target_title VARCHAR, "
                    + "target_id VARCHAR, target_type VARCHAR, image_path VARCHAR, target_handle VARCHAR, "
                    + "action_id VARCHAR, modify_date DATETIME" + (version == 2 ? ", action_title TEXT" : "") + ")");
            // The insert and reads below succeed only if upgrading to 4 has added target_extra,
            // and action_title where it was missing.
            helper.onUpgrade(db, version, 4);
            helper.insertOrUpdateImageData(TABLE, "A", "1", "11", "a", "Slideshow", "/a", "cap");
            assertEquals("cap", column("target_extra", "1", "11"));
            assertEquals("a", column("action_title", "1", "11"));
        }
    }
}
