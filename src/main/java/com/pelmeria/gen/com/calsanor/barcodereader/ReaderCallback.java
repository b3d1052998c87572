/*
 * Registers itself with com.pelmeria.Runtime on construction and forwards each scan result, in a
 * one-element array, to callJSMethod under "onScanResult".
 */
package com.pelmeria.gen.com.calsanor.barcodereader;

public class ReaderCallback implements com.calsanor.barcodereader.ReaderCallback {
	public ReaderCallback() {
		super();

		com.pelmeria.Runtime.initInstance(this);
	}

	public void onScanResult(com.google.zxing.Result param_0) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = param_0;
		com.pelmeria.Runtime.callJSMethod(this, "onScanResult", void.class, args);
	}

}
