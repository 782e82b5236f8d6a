/*
 * Fills the whole screen with a ViewPager whose pages come from an ImageAdapter given the
 * display's pixel size and the two string lists from the launching intent.
 */
package com.normera.snapp.ar.jilin.Activity.DisplayHandler;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import com.normera.snapp.ar.jilin.Modules.ImageAdapter;

/**
 * Pages through the images of extra "imagePath" with the captions of extra "imageCaption".
 */
public class SlideshowActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ImageAdapter adapter = new ImageAdapter(this, metrics.widthPixels, metrics.heightPixels);
		// getStringArrayListExtra gives null when the intent lacks that extra, and the adapter
		// receives it as it is.
		adapter.setImageData(getIntent().getStringArrayListExtra("imagePath"),
				getIntent().getStringArrayListExtra("imageCaption"));

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(adapter);
		setContentView(pager);
	}
}
