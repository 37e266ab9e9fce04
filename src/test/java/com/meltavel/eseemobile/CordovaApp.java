/*
 * Runs the app under Robolectric: setup() takes MainActivity through creation to resumed, the
 * fields find the SystemWebView in the decor tree and its "_cordovaNative" bridge object, and the
 * constructor sends the gap_init prompt to get the secret that each exec and retrieveJsMessages
 * call must pass. Field initializers run in declaration order, so controller has to come before
 * webView and webView before api. Every action goes to EseeLivePlugin with callback ids
 * EseeLivePlugin1, EseeLivePlugin2 and so on.
 */
package com.meltavel.eseemobile;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.video.ShadowVideoconnect;

import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as Android starts it, and its plugin called the way cordova.js calls it (the
 * bridge in polling mode, so later results come from retrieveJsMessages).
 */
public class CordovaApp {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final SystemWebView webView = find(controller.get().getWindow().getDecorView());
    private final ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    /**
     * Passed as the first argument of every bridge call.
     */
    private final int secret;
    private int callbacks;

    public CordovaApp() {
        // The listener does nothing; the answer is read back through getStringResult.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", result);
        // The prompt's answer is the secret as decimal text.
        secret = Integer.parseInt(result.getStringResult());
    }

    /**
     * Depth-first through the view tree; null when no SystemWebView is found.
     */
    private static SystemWebView find(View view) {
        if (view instanceof SystemWebView) {
            return (SystemWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SystemWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String recorder(String setting) {
        return ShadowVideoconnect.SETTINGS.getProperty(setting);
    }

    /** @return the results sent while the action ran */
    public String exec(String action, String argsJson) throws Exception {
        // The pre-increment makes each callback id unique, starting at EseeLivePlugin1.
        return api.exec(secret, "EseeLivePlugin", action, "EseeLivePlugin" + ++callbacks, argsJson);
    }

    /** @return the results sent since */
    public String messages() throws Exception {
        // Idling runs tasks posted to the main looper, so results they send are queued before they
        // are fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return api.retrieveJsMessages(secret, false);
    }

    public String loginById(String password) throws Exception {
        // Args array: device id and user from the recorder settings, then the given password.
        return exec("Login", "[\"" + recorder("id") + "\",\"" + recorder("user") + "\",\"" + password + "\"]");
    }

    public Intent nextStartedActivity() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, with a 20 ms pause between checks.
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Turns the screen to landscape, where the bars are gone, and back to portrait, where they show. */
    public static void assertRotationHidesBars(ActivityController<? extends Activity> controller, String... bars) {
        Activity activity = controller.get();
        // Landscape first, so the activity ends in portrait.
        for (String qualifier : new String[] { "+land", "+port" }) {
            RuntimeEnvironment.setQualifiers(qualifier);
            controller.configurationChange();
            for (String bar : bars) {
                // The failure message is the bar's name followed by the qualifier.
                assertEquals(bar + qualifier, qualifier.equals("+land") ? View.GONE : View.VISIBLE,
                        activity.findViewById(MResource.getIdByName(activity, "id", bar)).getVisibility());
            }
        }
    }
}
