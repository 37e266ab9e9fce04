/*
 * Stand-in for the scanner library's ZxingActivity, which no registry serves; the camera behind
 * it is a device. In place of the camera, each time the screen resumes it reads the picture file
 * that the system property "scanner.picture" names and decodes it with zxing core, restricted to
 * the formats set, calling onDecodeSuccess on a hit. Only what BarCodeActivity uses is here.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public abstract class ZxingActivity extends Activity {
    public static final String PICTURE_PROPERTY = "scanner.picture";
    private Collection<BarcodeFormat> decodeFormats;

    protected void setDecodeFormats(Collection<BarcodeFormat> formats) {
        decodeFormats = formats;
    }

    protected abstract void onDecodeSuccess(Result result, Bitmap barCode, float scaleFactor,
            int toastY);

    protected void setResultView(View view) {
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            return;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints);
            onDecodeSuccess(result, picture, 1f, 0);
        } catch (NotFoundException e) {
            // Nothing of the formats set is in view: the scanner stays open.
        }
    }
}
