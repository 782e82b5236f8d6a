/*
 * Streams a URL into a file on AsyncTask's background thread, publishing progress in percent when
 * the server states a length, and returns whether the whole body was written. AsyncTask then
 * passes progress and the final outcome to the delegate, tagged with the constructor's key. A
 * non-2xx status or any exception ends in onDownloadFail.
 */
package com.normera.snapp.ar.jilin.Activity.FileHandler;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a local path: execute(url, localPath). Reports progress in percent, then
 * finished or fail.
 */
public class FileDownload extends AsyncTask<String, Integer, Boolean> {
	private final String TAG = "FileDownload";

	private FileDownloadDelegate delegate;
	private String key;

	public FileDownload(FileDownloadDelegate delegate, String key) {
		this.delegate = delegate;
		this.key = key;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(args[0]).openConnection();
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				Log.i(TAG, args[0] + ": " + code);
				return false;
			}
			// -1 when the server sends no length, in which case no progress is published at all.
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(args[1]);
			byte[] buffer = new byte[4096];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked after each read, so a cancelled task stops without writing the chunk it
				// just read.
				if (isCancelled()) {
					break;
				}
				out.write(buffer, 0, read);
				total += read;
				if (length > 0) {
					// Multiplying before dividing in long keeps the precision, e.g. 3000 of 12000
					// bytes gives 300000 / 12000 = 25 percent.
					publishProgress((int) (total * 100 / length));
				}
			}
			out.close();
			in.close();
			// false when the task was cancelled during the loop, even if every byte had already
			// been written.
			return !isCancelled();
		} catch (Exception e) {
			Log.i(TAG, args[0] + ": " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		delegate.onDownloadProgressing(key, progress);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		// Unboxing is sound here because doInBackground returns only true or false, never null.
		if (done) {
			delegate.onDownloadFinished(key);
		} else {
			delegate.onDownloadFail(key);
		}
	}
}
