/*
 * Makes a VideoView with a MediaController the whole screen and starts playing the intent's path
 * at once.
 */
package com.normera.snapp.ar.jilin.Activity.DisplayHandler;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the file or URL of extra "videoPath" with playback controls.
 */
public class VideoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);

		// start right after setVideoPath asks for playback before the media is prepared; VideoView
		// begins playing once preparation finishes.
		videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
		videoView.start();
	}
}
