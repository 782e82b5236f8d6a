package com.normera.snapp.ar.jilin.Activity.ConnectionHandler;

/**
 * Callback for ServerRequest; both methods pass back the very key String the request was made with.
 */
public interface ServerRequestDelegate {

	/**
	 * Called on the main thread with the whole 2xx body.
	 */
	void onServerRequestSuccess(String response, String key);
	/**
	 * Covers non-2xx answers and I/O errors alike.
	 */
	void onServerRequestFailed(String key);

}
