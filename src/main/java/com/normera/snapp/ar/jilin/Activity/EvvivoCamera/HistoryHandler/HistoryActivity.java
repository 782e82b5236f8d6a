/*
 * Loads the played history once in onCreate from HistoryHandler's database, shows it through a
 * SimpleAdapter that maps three row keys onto the row layout's title and thumbnail views, and
 * replays an entry when its row is tapped. The shared HistoryHandler's database is opened right
 * before and closed right after each use, both for loading and for replaying, and the replay also
 * receives whether the device is online.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the played actions, newest target first; a tap on a row plays it again.
 */
public class HistoryActivity extends ListActivity {

	/**
	 * Row maps as read from the database; a row's list position is its index here, which
	 * onListItemClick depends on.
	 */
	private ArrayList<HashMap<String, Object>> historyList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);

		HistoryHandler handler = HistoryHandler.getInstance();
		handler.startDatabase(getApplicationContext());
		// The list is fetched before deinitDB closes the database, so it must not need the
		// database afterwards.
		historyList = handler.getHistoryListArray();
		handler.deinitDB();

		setListAdapter(new SimpleAdapter(this, historyList, R.layout.history_row,
				new String[]{"target_title", "action_title", "image_path"},
				new int[]{R.id.historyTargetTitle, R.id.historyActionTitle, R.id.historyThumb}));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, Object> history = historyList.get(position);
		HistoryHandler handler = HistoryHandler.getInstance();
		handler.startDatabase(getApplicationContext());
		// The IDs are kept as strings in the row map and parsed here; a non-numeric value throws
		// NumberFormatException.
		handler.playAction(this, Integer.parseInt((String) history.get("target_id")),
				Integer.parseInt((String) history.get("action_id")),
				EvvivoAppControl.getInstance().isOnline(getBaseContext()));
		handler.deinitDB();
	}
}
