/*
 * Callback that receives the decoded text of one scan.
 */
package com.nordatra.odm.qr;

/**
 * 二维码扫描结果变后结果监听器
 * result为扫描结果
 */
public interface BarCodeResultListener {
    public void result(String result);
}
