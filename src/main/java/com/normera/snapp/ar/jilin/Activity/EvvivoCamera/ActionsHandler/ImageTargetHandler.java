/*
 * Plain mutable holder for one image target and its attached action, filled by
 * ActionsHandler.handleActionData and read by its handleAction.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler;

public class ImageTargetHandler {

	public static enum TargetType{
		TARGET_UNDEFINED,
		TARGET_IS_VIDEO,
		TARGET_IS_SLIDESHOW,
		TARGET_IS_PHOTOFRAME,
		TARGET_IS_WEBSITE,
		TARGET_IS_AUDIO,
		TARGET_IS_RECORDER,
		TARGET_IS_ECARD,
		TARGET_IS_ON_TEXTURE_VIDEO,
		TARGET_IS_3D_OBJECT,
		TARGET_IS_MAP,
		TARGET_IS_PANORAMA_SPHERE,
		TARGET_IS_PANORAMA_HTML,
		TARGET_IS_PANORAMA_ZIP
	}

	public int imageTargetID;
	public String targetTitle;
	public String targetImagePath;

	public int actionID;
	public String actionTitle;

	public String localIconPath;

	public TargetType targetType = TargetType.TARGET_UNDEFINED;
	/**
	 * Its runtime type follows targetType as ActionsHandler fills it: a String for most kinds and
	 * a String[] of image URLs for slideshows; targetDataExtra likewise holds captions or a JSON
	 * string.
	 */
	public Object targetData = null;
	public Object targetDataExtra = null;

	public float translateX = 0;
	public float translateY = 0;
	public float translateZ = 0;

	public float rotateX = 0;
	public float rotateY = 0;
	public float rotateZ = 0;

}
