/*
 * Hooks a camera's preview stream to ZXing barcode decoding. initReader builds a MultiFormatReader
 * limited to the requested formats and installs a preview callback that hands frames to
 * ReadBarcodeTask. The static flags are shared by every instance. While a decode runs, new frames
 * are dropped until the task calls scanFinished. Frames are also dropped while stopped, or within
 * scanInterval milliseconds of the last decode start.
 */
package com.calsanor.barcodereader;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BarcodeReader {

    private static boolean decodeInProgress = false;
    private static long decodingStart = 0;
    private static boolean stopped = false;
    private ReaderCallback readerCallback;
    private static MultiFormatReader multiFormatReader;

    public void initReader(Camera androidCamera, String[] barcodeFormats, final int scanInterval){

        multiFormatReader = createMultiFormatReader(barcodeFormats);
        stopped = false;

        androidCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // With scanInterval 500 and decodingStart 1000, frames arriving up to time 1500
                // are skipped, and the first frame strictly later starts a decode.
                if(!decodeInProgress && !stopped && (decodingStart + scanInterval) < System.currentTimeMillis() ){
                    readBarcode(data,camera);
                }
            }
        });

    }

    private void readBarcode(byte[] previewData, Camera androidCamera){

        // Set before the task starts, so frames delivered while it runs fail the check in the
        // preview callback.
        decodeInProgress = true;
        decodingStart = System.currentTimeMillis();

        ReadBarcodeTask task = new ReadBarcodeTask(androidCamera,previewData,this,multiFormatReader);

        task.execute();


    }

    public void stop(){
        stopped = true;
    }

    public void resume(){
        stopped = false;
    }

    void scanFinished(){
        BarcodeReader.decodeInProgress = false;
    }

    ReaderCallback getReaderCallback() {
        return readerCallback;
    }

    public void setReaderCallback(ReaderCallback readerCallback) {
        this.readerCallback = readerCallback;
    }

    MultiFormatReader createMultiFormatReader(String[] barcodeFormats){


        MultiFormatReader multiFormatReader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints =  new HashMap<>();

        Vector<Object> formats = new Vector<>();
        for(String format : barcodeFormats){
            // valueOf throws IllegalArgumentException for any name that matches no BarcodeFormat
            // constant exactly, case included.
            formats.add(BarcodeFormat.valueOf(format));
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // Faster, less thorough decoding, suited to repeated preview frames: ZXing tries harder
        // whenever the TRY_HARDER key is present, even as false, so it is left out.

        multiFormatReader.setHints(hints);

        return multiFormatReader;
    }
}
