/*
 * Scanner screen built on ZxingActivity that decodes only QR and Code 128 barcodes. It hands the
 * decoded text to the shared BarCodeResultHandler and then closes. Whoever registered a listener
 * on that handler receives the text once the handler processes the message.
 */
package com.nordatra.odm.qr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.ZxingActivity;

import java.util.Collection;
import java.util.EnumSet;

public class BarCodeActivity extends ZxingActivity {
    public static final String QR_BAR_CODE_TEXT = "QR Bar Code Text";
    /**
     * The process-wide singleton, so the code that set the listener and this activity talk through
     * the same object.
     */
    private BarCodeResultHandler handler = BarCodeResultHandler.getInstance();
    private String labelMeg;
    private float labelSize;
    private TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The set starts empty, so only the two formats added next are decoded.
        Collection<BarcodeFormat> formats = EnumSet
                .noneOf(BarcodeFormat.class);
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.CODE_128);
        setDecodeFormats(formats);
    }

    @Override
    protected void onDecodeSuccess(Result result, Bitmap barCode,
                                   float scaleFactor, int toastY) {
        Message message = new Message();
        // The text travels in obj; BarCodeResultHandler casts obj back to String.
        message.obj = result.getText();
        Log.d("Barcode", "scan success barcode is:" + result.getText());
        handler.sendMessage(message);
        // The listener runs later, when the handler takes the queued message, so it is called
        // after finish() has been requested.
        finish();
    }

    /**
     * When it gets a message, it builds a white label from labelMeg and labelSize, centred
     * horizontally 400 pixels above the bottom, and shows it as the result view.
     */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RelativeLayout labelParent = new RelativeLayout(BarCodeActivity.this);

            /**************************相对布局,文字的框框*****************************/
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params1.bottomMargin = 400;
            label = new TextView(BarCodeActivity.this);
            label.setText(labelMeg);
            label.setTextSize(labelSize);
            label.setTextColor(Color.WHITE);
            label.setLayoutParams(params1);
            labelParent.addView(label);

            setResultView(labelParent);
        }
    };

}
