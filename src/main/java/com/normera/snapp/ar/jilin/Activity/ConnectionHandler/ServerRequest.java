/*
 * Runs HTTP GET, POST and DELETE calls and hands each outcome to a ServerRequestDelegate, tagged
 * with the key given at construction. Every public method builds its body and content type, then
 * goes through perform, which runs call on AsyncTask's thread pool and picks the delegate method
 * by whether call returned text. call opens the connection, writes any body as UTF-8, returns null
 * for a status outside 200..299 or any exception, and otherwise reads the whole answer as UTF-8.
 * One instance may be used for several calls; each reports with the same key.
 */
package com.normera.snapp.ar.jilin.Activity.ConnectionHandler;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP call made off the main thread. A 2xx answer calls onServerRequestSuccess with the body;
 * any other answer or an I/O error calls onServerRequestFailed. Both run on the main thread.
 */
public class ServerRequest {
	private final String TAG = "ServerRequest";

	private ServerRequestDelegate delegate;
	/**
	 * Opaque tag handed back unchanged to the delegate, which lets one delegate tell its requests
	 * apart.
	 */
	private String key;

	public ServerRequest(ServerRequestDelegate delegate, String key) {
		this.delegate = delegate;
		this.key = key;
	}

	public void performGetCall(String url, int timeout) {
		perform("GET", url, timeout, null, null);
	}

	/**
	 * Sends the parameters form-encoded.
	 */
	public void performPostCall(String url, int timeout, HashMap<String, Object> params) {
		StringBuilder body = new StringBuilder();
		try {
			// Pairs are joined in the map's iteration order, which a HashMap does not fix; e.g.
			// {a=1, b=x y} gives a=1&b=x+y. A null value becomes the text null through
			// String.valueOf.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		perform("POST", url, timeout, body.toString(), "application/x-www-form-urlencoded");
	}

	/**
	 * Sends the body as it is.
	 */
	public void performPostCall(String url, int timeout, String body) {
		perform("POST", url, timeout, body, "text/xml; charset=UTF-8");
	}

	public void performDeleteCall(String url, int timeout) {
		perform("DELETE", url, timeout, null, null);
	}

	private void perform(final String method, final String url, final int timeout, final String body, final String contentType) {
		// executeOnExecutor with the thread pool lets several requests run in parallel instead of
		// queuing on AsyncTask's serial default executor.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				return call(method, url, timeout, body, contentType);
			}

			@Override
			protected void onPostExecute(String response) {
				// null stands for both a bad status and an exception, so the delegate cannot tell
				// them apart; an empty 2xx body still counts as success.
				if (response != null) {
					delegate.onServerRequestSuccess(response, key);
				} else {
					delegate.onServerRequestFailed(key);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the body of a 2xx answer, otherwise null.
	 */
	private String call(String method, String url, int timeout, String body, String contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Only the POST methods pass a body; GET and DELETE send none and set no Content-Type.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits, bounded by the connect and read
			// timeouts in milliseconds; a timeout throws and ends in the catch block.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				Log.i(TAG, method + " " + url + ": " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();
			// Bytes are decoded only after all of them are read, so a multi-byte UTF-8 character
			// split across two 4096-byte reads still decodes correctly.
			return response.toString("UTF-8");
		} catch (Exception e) {
			Log.i(TAG, method + " " + url + ": " + e);
			return null;
		} finally {
			// disconnect runs on every path, including the early null return for a bad status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
