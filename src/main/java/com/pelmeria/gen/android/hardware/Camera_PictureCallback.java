/*
 * Forwards camera picture callbacks to com.pelmeria.Runtime. The constructor registers the
 * instance, and onPictureTaken packs the image bytes and camera into an argument array passed by
 * method name.
 */
package com.pelmeria.gen.android.hardware;

public class Camera_PictureCallback implements android.hardware.Camera.PictureCallback {
	public Camera_PictureCallback() {
		super();

		com.pelmeria.Runtime.initInstance(this);
	}

	public void onPictureTaken(byte[] param_0, android.hardware.Camera param_1) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = param_0;
		args[1] = param_1;
		com.pelmeria.Runtime.callJSMethod(this, "onPictureTaken", void.class, args);
	}

}
