package com.meltavel.eseemobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does and prints what it loaded. Not one of the tests:
 * the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        CordovaApp app = new CordovaApp();
        System.out.println("Started " + app.controller.get().getClass().getName());
        System.out.println("Start page: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Plugin EseeLivePlugin: " + app.webView.getCordovaWebView().getPluginManager()
                .getPlugin("EseeLivePlugin").getClass().getName());
    }
}
