/*
 * Shows a single padded TextView with the intent's notification message and extra on two lines; a
 * missing extra prints as the word null, since string concatenation turns null into that text.
 */
package com.normera.snapp.ar.jilin.Activity.JPushHandler;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a tapped notification: its message and its extra.
 */
public class ReceiverActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setPadding(24, 24, 24, 24);
		textView.setText(getIntent().getStringExtra("notification_msg") + "\n"
				+ getIntent().getStringExtra("notification_extra"));
		setContentView(textView);
	}
}
