/*
 * Builds the app under Robolectric and checks two things after construction alone: the web view's
 * last loaded URL is the bundled start page, and the bridge's plugin manager resolves
 * EseeLivePlugin by name.
 */
package com.meltavel.eseemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nordatra.eseeplugin.cordova.EseeLivePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startLoadsTheConfiguredPageAndRegistersThePlugin() {
        CordovaApp app = new CordovaApp();
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        // instanceof is false for null, so this one check covers both that the plugin is
        // registered and that it has the expected class.
        assertTrue(app.webView.getCordovaWebView().getPluginManager().getPlugin("EseeLivePlugin") instanceof EseeLivePlugin);
    }
}
