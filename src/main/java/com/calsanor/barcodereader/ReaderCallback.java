/*
 * Receives each decoded result, called from ReadBarcodeTask.onPostExecute.
 */
package com.calsanor.barcodereader;

import com.google.zxing.Result;

public interface ReaderCallback {

    void onScanResult(Result result);

}
