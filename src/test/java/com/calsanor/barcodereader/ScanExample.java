/*
 * Feeds image files named by the images property to BarcodeReader as preview frames under
 * Robolectric, printing each code read, then takes a picture and prints its size. The onScanResult
 * function counts reads in a field, so an unchanged count across a frame shows that its image gave
 * no code. Formats come from the formats property and default to QR_CODE.
 */
package com.calsanor.barcodereader;

import android.hardware.Camera;

import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.pelmeria.Runtime;
import com.pelmeria.gen.android.hardware.Camera_PictureCallback;
import com.pelmeria.gen.com.calsanor.barcodereader.ReaderCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Plays the app's JavaScript side, under Robolectric: reads barcodes from image files handed to the
 * camera as preview frames, then takes a picture. Run as
 * mvn -q test -Dtest=ScanExample -Dimages=a.png,b.png -Dformats=QR_CODE,EAN_13
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    /**
     * Raised by onScanResult; compared before and after each frame.
     */
    private int read;

    @Test
    public void scan() throws Exception {
        Camera camera = Camera.open();
        Runtime.bindNext(Collections.singletonMap("onScanResult", args -> {
            Result result = (Result) args[0];
            System.out.println("read " + result.getBarcodeFormat() + ": " + result.getText());
            return read++;
        }));
        BarcodeReader reader = new BarcodeReader();
        reader.setReaderCallback(new ReaderCallback());
        reader.initReader(camera, System.getProperty("formats", "QR_CODE").split(","), 0);

        // An unset images property splits into a single empty name, which the loop skips, so no
        // frames are sent.
        for (String name : System.getProperty("images", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            BufferedImage image = ImageIO.read(new File(name));
            int width = image.getWidth();
            int height = image.getHeight();
            Camera.Parameters parameters = camera.getParameters();
            // The preview size follows each image, so the camera parameters match the frame's
            // width and height.
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            int before = read;
            // The image's luminance is the frame's Y plane.
            BarcodeReaderTest.frame(camera, new RGBLuminanceSource(width, height,
                    image.getRGB(0, 0, width, height, null, 0, width)).getMatrix());
            // This uses the same wait as the tests, so any result has arrived by this point.
            if (read == before) {
                System.out.println("no code read in " + name);
            }
        }

        // Bound only after scanning, so this map goes to the picture callback built next, not to
        // the reader's binding.
        Runtime.bindNext(Collections.singletonMap("onPictureTaken", args -> {
            System.out.println("picture taken: " + ((byte[]) args[0]).length + " bytes");
            return null;
        }));
        camera.takePicture(null, null, new Camera_PictureCallback());
    }
}
