/*
 * Decodes one preview frame off the main thread and reports back to the owning BarcodeReader.
 * doInBackground wraps the frame's luminance in a ZXing bitmap and tries up to three orientations,
 * turning the data and swapping width and height between attempts. onPostExecute passes any result
 * to the reader's callback, then calls scanFinished, which lets a later frame start a decode.
 */
package com.calsanor.barcodereader;

import android.hardware.Camera;
import android.os.AsyncTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ReadBarcodeTask extends AsyncTask<Void, Void, Result> {

    private Camera camera;
    private byte[] bytes;
    private BarcodeReader barcodeReader;
    private MultiFormatReader multiFormatReader;

    public ReadBarcodeTask(Camera camera, byte[] bytes, BarcodeReader barcodeReader, MultiFormatReader mfr) {
        this.multiFormatReader = mfr;
        this.camera = camera;
        this.bytes = bytes;
        this.barcodeReader = barcodeReader;
    }

    @Override
    protected Result doInBackground(Void... voids) {
        try {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size size = parameters.getPreviewSize();
            // Try the frame as is, then rotated by 90 degrees each further attempt
            for (int i = 0; i < 3; i++) {
                // Only the first width times height bytes are read as luminance, and the crop
                // covers the whole frame.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, size.width, size.height, 0, 0, size.width, size.height, false);
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                Result rawResult = decode(bitmap);
                if (rawResult != null) {
                    return rawResult;
                }

                bytes = rotateImageData(bytes, size);

                // Swapping keeps size matching the turned data, so a 640 by 480 frame is read as
                // 480 by 640 on the next attempt.
                int tmpWidth = size.width;
                size.width = size.height;
                size.height = tmpWidth;

            }
        } catch (Exception e) {
            return null;
        }

        return null;


    }

    // Rotates the luminance plane by 90 degrees clockwise
    private byte[] rotateImageData(byte[] data, Camera.Size size) {
        byte[] rotatedData = new byte[bytes.length];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixel (x, y) moves to row x, column height minus y minus 1 of the turned image;
                // with width 4 and height 2, source index 1 lands at index 3.
                rotatedData[x * size.height + size.height - y - 1] = data[x + y * size.width];
            }
        }
        return rotatedData;
    }

    private Result decode(BinaryBitmap bitmap) {
        Result result = null;
        try {
            // Uses the hints set in BarcodeReader; a frame with no readable barcode throws,
            // leaving null.
            result = multiFormatReader.decodeWithState(bitmap);
        } catch (Exception e) {
        }

        return result;
    }


    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            barcodeReader.getReaderCallback().onScanResult(result);
        }
        barcodeReader.scanFinished();
    }
}
