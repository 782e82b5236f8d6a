package com.normera.snapp.ar.jilin.Activity.FileHandler;

/**
 * Callback for FileDownload; every method passes back the very key String the download was made
 * with.
 */
public interface FileDownloadDelegate {

	void onDownloadFinished(String key);
	void onDownloadFail(String key);
	/**
	 * progress[0] is the percent, from 0 to 100.
	 */
	void onDownloadProgressing(String key, Integer... progress);

}
