/*
 * Shared Handler that passes scanned text to whichever listener was set last. Messages carry the
 * text in obj; with no listener set, the result is only logged and dropped.
 */
package com.nordatra.odm.qr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 二维码扫描和结果监听器
 */
public class BarCodeResultHandler extends Handler {
    /** 一个单例*/
    private static BarCodeResultHandler instance = new BarCodeResultHandler();
    /** 结果回调*/
    private BarCodeResultListener listener;

    public static BarCodeResultHandler getInstance(){
        return instance;
    }
    public void setListener(BarCodeResultListener listener){
        this.listener = listener;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Assumes obj holds a String or null; any other type throws ClassCastException.
        String result = (String)msg.obj;
        if(listener != null) {
            listener.result(result);
        }else{
            Log.d("Barcode", "回调函数没有注册哦");
        }
    }

}
