/*
 * Keeps a SQLite history of scanned targets and their actions, with one row per target_id and
 * action_id pair. Each write first queries for that pair, then updates the existing row or inserts
 * a new one. HistoryHandler opens the database through getWritableDatabase and passes it back with
 * setDatabase before each call. Every data method returns -1, nothing or an empty list while db is
 * null. Both read methods build their query with getSelectTargetSQL and map its eight leading
 * columns by position into string-keyed maps.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Sqlite operation Class
 *
 */
@SuppressLint("SimpleDateFormat")
public class Database3Helper extends SQLiteOpenHelper  {
	
	final String TAG = "Database3Helper";
	/**
	 * Used by the two-argument constructor, so SQLiteOpenHelper calls onUpgrade when it opens a
	 * file stored with an older version.
	 */
	private static final int VERSION = 4;
	private String DATABASE_UPDATE_TABLE;
	/**
	 * Set only through setDatabase, not by getWritableDatabase, so it stays null until a caller
	 * hands the open database in.
	 */
	SQLiteDatabase db;

    public Database3Helper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
    
    public Database3Helper(Context context, String name) {
        this(context, name, null, VERSION);
    }
    
    //	Constructor
    public Database3Helper(Context context, String name, int version) {
        this(context, name, null, version);
    }
    
    public void setDatabase(SQLiteDatabase mDatabase){
    	db = mDatabase;
    }

	/**
	 * The table name comes from the HistoryHandler singleton. Text columns default to '' so rows
	 * written by only one of the write methods still hold empty strings rather than NULL.
	 * modify_date is written as "yyyy-MM-dd HH:mm:ss" text, so sorting the strings follows time
	 * order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create table
        String DATABASE_CREATE_TABLE = "create table "
            	+ HistoryHandler.getInstance().table_name + " ("
            	+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            	+ "target_title VARCHAR DEFAULT '', "
            	+ "target_id VARCHAR DEFAULT '', "
            	+ "target_type VARCHAR DEFAULT '', "
            	+ "image_path VARCHAR DEFAULT '', "
            	+ "target_handle VARCHAR DEFAULT '', "
        		+ "target_extra VARCHAR DEFAULT '', "
            	+ "action_id VARCHAR DEFAULT '', "
            	+ "action_title VARCHAR DEFAULT '', "
            	+ "modify_date DATETIME"
            	+ ")";
        // 执行创建表的SQL语句
        db.execSQL(DATABASE_CREATE_TABLE);
	}

    /**
     * Returns the number of updated rows when the pair exists, otherwise the new row id from
     * insert, or -1 when db is null. An inserted row sets only the ids, action_title, image_path
     * and modify_date, so target_handle stays ''. getSelectTargetSQL filters such a row out until
     * insertOrUpdateImageData fills the handle.
     */
    public long updateImageThumbnail(String tableName, String id, String actionID, String actionTitle, String thumbnailPath) {
    	long result  = -1;
		Log.i(TAG, "updateImageThumbnail: " + thumbnailPath);

    	if (db == null){
    		return result;
    	}

    	Cursor cursor;
        String sql = "select target_id from " + tableName + " WHERE target_id = ? and action_id = ?";
		cursor = db.rawQuery(sql, new String[]{ String.valueOf(id), String.valueOf(actionID) });

		Date curDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The row count alone decides between update and insert; the cursor's position is never
		// read.
		int rows_num = cursor.getCount();
		cursor.moveToFirst();
		if (rows_num > 0) {
			ContentValues cv = new ContentValues();
    		cv.put("image_path", thumbnailPath);
			cv.put("action_title", actionTitle);
			cv.put("modify_date", format.format(curDate));
			String[] args = { String.valueOf(id), String.valueOf(actionID) };
			result = db.update(tableName, cv, "target_id=? and action_id=?", args);
    	} else {
    		ContentValues cv = new ContentValues();
			cv.put("target_id", id);
			cv.put("action_id", actionID);
			cv.put("action_title", actionTitle);
			cv.put("image_path", thumbnailPath);
			cv.put("modify_date", format.format(curDate));
			result = db.insert(tableName, "", cv);
    	}

    	cursor.close();

    	return result;
    }
    
    /**
     * Follows the same lookup as updateImageThumbnail but writes every descriptive column. On
     * update, image_path is left out, so a thumbnail stored earlier for the same pair survives.
     */
    public long insertOrUpdateImageData(String tableName, String title, String id, String actionID, String actionTitle,
                                        String type, String target_handle, String target_extra) {
		long result = -1;

		if (db == null){
			return result;
		}

		Cursor cursor;
		String sql = "select target_id from " + tableName + " WHERE target_id = ? and action_id = ?";
		cursor = db.rawQuery(sql, new String[]{ String.valueOf(id), String.valueOf(actionID) });

		Date curDate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int rows_num = cursor.getCount();
		cursor.moveToFirst();
		if (rows_num == 0) {
			ContentValues cv = new ContentValues();
			cv.put("target_title", title);
			cv.put("target_id", id);
			cv.put("action_id", actionID);
			cv.put("action_title", actionTitle);
			cv.put("target_type", type);
			cv.put("target_handle", target_handle);
			cv.put("target_extra", target_extra);
			cv.put("modify_date", format.format(curDate));
			result = db.insert(tableName, "", cv);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("target_title", title);
			cv.put("target_type", type);
			cv.put("target_handle", target_handle);
			cv.put("target_extra", target_extra);
			cv.put("action_title", actionTitle);
			cv.put("modify_date", format.format(curDate));
			String[] args = { String.valueOf(id), String.valueOf(actionID) };
			result = db.update(tableName, cv, "target_id=? and action_id =?", args);
		}

		cursor.close();

		return result;
	}

	/**
	 * An empty actionID deletes every action row of the target. Any other value deletes only the
	 * matching pair. actionID must be non-null because equals is called on it.
	 */
	public void removeImageData(String tableName, String id, String actionID) {
		if (db == null){
			return;
		}

		if (actionID.equals("")) {
			String[] args = {String.valueOf(id)};
			db.delete(tableName, "target_id=?", args);
		} else {
			String[] args = {String.valueOf(id), String.valueOf(actionID)};
			db.delete(tableName, "target_id=? and action_id=?", args);
		}
	}
    
    /**
     * Chooses the migration from oldVersion alone. From 1, both action_title and target_extra are
     * added and the break stops there. From 2, only target_extra is added and control falls into
     * the empty default. From 3, nothing changes.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch(oldVersion) {
		case 1:
			Log.d("AR SDK", "VERSION 2 Update");
			DATABASE_UPDATE_TABLE = "ALTER TABLE "
	            	+ HistoryHandler.getInstance().table_name
	            	+ " ADD COLUMN action_title TEXT DEFAULT ''";
			db.execSQL(DATABASE_UPDATE_TABLE);
			DATABASE_UPDATE_TABLE = "ALTER TABLE "
					+ HistoryHandler.getInstance().table_name
					+ " ADD COLUMN target_extra TEXT DEFAULT ''";
			db.execSQL(DATABASE_UPDATE_TABLE);
			break;
		case 2:
			Log.d("AR SDK", "VERSION 3 Update");
			DATABASE_UPDATE_TABLE = "ALTER TABLE "
					+ HistoryHandler.getInstance().table_name
					+ " ADD COLUMN target_extra TEXT DEFAULT ''";
			db.execSQL(DATABASE_UPDATE_TABLE);
		default:
		}
    }
	
	/**
	 * Groups by target and orders by newest modify_date. Example: target 5 has action 1 at 10:00
	 * and action 2 at 11:00. SQLite fills the bare columns from the row holding MAX(modify_date),
	 * so the list gets one map for target 5 with action_id 2. The extra ninth MAX column is not
	 * read.
	 */
	public ArrayList<HashMap<String, Object>> getHistoryListArray(){
		ArrayList<HashMap<String, Object>> historyImageTargetList = new ArrayList<HashMap<String, Object>>();

		if (db == null){
			return historyImageTargetList;
		}

		String sql = getSelectTargetSQL(-1, -1, true, true);

		Cursor cursor = db.rawQuery(sql, null);

		int rows_num = cursor.getCount();
		if (rows_num > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < rows_num; i++) {
				HashMap<String, Object> historyObj = new HashMap<String, Object>();
				historyObj.put("target_id", cursor.getString(0));
				historyObj.put("action_id", cursor.getString(1));
				historyObj.put("target_title", cursor.getString(2));
				historyObj.put("action_title", cursor.getString(3));
				historyObj.put("target_type", cursor.getString(4));
				historyObj.put("image_path", cursor.getString(5));
				historyObj.put("target_handle", cursor.getString(6));
				historyObj.put("target_extra", cursor.getString(7));
				historyImageTargetList.add(historyObj);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return historyImageTargetList;
	}
    
    /**
     * Negative ids turn off their filter. HistoryHandler passes -1 as action_id to list every
     * action of a target, and playAction passes both ids to get a single row.
     */
    public ArrayList<HashMap<String, Object>> getHistoryListDetail(int target_id, int action_id){
    	ArrayList<HashMap<String, Object>> historyImageTargetList = new ArrayList<HashMap<String, Object>>();

		if (db == null){
			return historyImageTargetList;
		}

		String sql = getSelectTargetSQL(target_id, action_id, false, false);

		Cursor cursor = db.rawQuery(sql, null);

		int rows_num = cursor.getCount();
		if (rows_num > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < rows_num; i++) {
				HashMap<String, Object> historyObj = new HashMap<String, Object>();
				historyObj.put("target_id", cursor.getString(0));
				historyObj.put("action_id", cursor.getString(1));
				historyObj.put("target_title", cursor.getString(2));
				historyObj.put("action_title", cursor.getString(3));
				historyObj.put("target_type", cursor.getString(4));
				historyObj.put("image_path", cursor.getString(5));
				historyObj.put("target_handle", cursor.getString(6));
				historyObj.put("target_extra", cursor.getString(7));
				historyImageTargetList.add(historyObj);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return historyImageTargetList;
    }
    
    /**
     * Queries the literal table image_target, not a table argument. The ids are ints, so they are
     * concatenated directly. Example: (7, -1, false, false) gives "... WHERE (target_handle!='')
     * AND (target_id=7) ORDER BY target_id ASC, action_id ASC". With groupByTarget set,
     * MAX(modify_date) and GROUP BY target_id are added together, since the aggregate is what
     * picks each group's row.
     */
    private String getSelectTargetSQL(int target_id, int action_id, boolean groupByTarget, boolean orderByDate){
    	String sql = "SELECT target_id, action_id, target_title, action_title, target_type, image_path, target_handle, target_extra";
    	if (groupByTarget)
    		sql += " ,MAX(modify_date)";
		sql += " FROM image_target WHERE (target_handle!='')";
    	if (target_id >= 0)
    		sql += " AND (target_id="+target_id+")";
    	if (action_id >= 0)
    		sql += " AND (action_id="+action_id+")";
    	if (groupByTarget)
    		sql += " GROUP BY target_id";
    	if (orderByDate)
    		sql += " ORDER BY modify_date DESC";
    	else
    		sql += " ORDER BY target_id ASC, action_id ASC";
    	Log.i(TAG, sql);
    	return sql;
    }

    /**
     * Only delegates to SQLiteOpenHelper.close, adding nothing beyond the synchronized modifier.
     */
    @Override
    public synchronized void close(){
    	super.close();
    }
    
    @Override
    public void onOpen(SQLiteDatabase db){
    	super.onOpen(db);
    }
}
