/*
 * Callbacks through which ActionsHandler reports an action fetch's raw response or its failure.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler;

public interface ActionsHandlerDelegate {


	void onHandleActionSuccess(String response, String targetID, String actionID, String requestKey);
	void onHandleActionFailed(String requestKey);
	
}
