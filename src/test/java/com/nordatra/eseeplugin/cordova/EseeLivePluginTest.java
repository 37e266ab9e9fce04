/*
 * Drives the plugin's actions the way the start page does: an action name and a JSON argument
 * array go to app.exec, and the test checks the reply string or the Intent the action starts. Most
 * tests log in first, because the Intents that Live and PlayBack start carry the device and
 * credentials of the last login. app.nextStartedActivity returns that Intent, so a test can check
 * its extras or build the activity from it. Settings replies go through both XmlUtil converters.
 * Scanning reads a generated image file, and teardown is checked against ShadowVideoconnect's
 * static session table.
 */
package com.nordatra.eseeplugin.cordova;

import static com.meltavel.eseemobile.CordovaApp.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.ZxingActivity;
import com.google.zxing.common.BitMatrix;
import com.meltavel.eseemobile.CordovaApp;
import com.nordatra.eseeplugin.utils.XmlUtil;
import com.nordatra.odm.qr.BarCodeActivity;
import com.nordatra.playback.PlaybackActivity;
import com.nordatra.video.ShadowVideoconnect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** EseeLivePlugin as the start page calls it through Cordova's bridge, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EseeLivePluginTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with its own app and
     * no earlier login.
     */
    private final CordovaApp app = new CordovaApp();

    private String loginByIp(int port) throws Exception {
        return app.exec("Login", "[\"" + recorder("ip") + "\"," + port + ",\"" + recorder("user") + "\",\""
                + recorder("password") + "\"]");
    }

    @Test
    public void loginByIdSucceedsWithTheRightPassword() throws Exception {
        // Only the status token in the reply is checked, not the rest of it.
        assertTrue(app.loginById(recorder("password")).contains(" S01 "));
    }

    @Test
    public void loginByIdReportsWrongPasswordAndUnknownDevice() throws Exception {
        // The suffix after EseeLivePlugin follows the calls in this test: 1 for loginById and 2
        // for the exec after it. A wrong password ends with error -2.
        assertTrue(app.loginById("wrong").endsWith(" F09 EseeLivePlugin1 s{\"error\":-2}"));
        // "1" is passed where the device id goes, giving a device the recorder does not know; the
        // reply carries error 0 rather than -2.
        String unknown = app.exec("Login", "[\"1\",\"" + recorder("user") + "\",\"" + recorder("password") + "\"]");
        assertTrue(unknown.endsWith(" F09 EseeLivePlugin2 s{\"error\":0}"));
    }

    @Test
    public void loginByIpSucceedsOnlyOnTheRecordersPort() throws Exception {
        int port = Integer.parseInt(recorder("port"));
        // One port above the recorder's is refused with error 0, the same code an unknown id gets,
        // before the right port succeeds.
        assertTrue(loginByIp(port + 1).endsWith("s{\"error\":0}"));
        assertTrue(loginByIp(port).contains(" S01 "));
        // After a login by IP, Live puts the IP in devIdOrIp and the port in an int extra.
        // getIntExtra falls back to 0 when the extra is missing, so a missing port fails the
        // check.
        app.exec("Live", "[4]");
        Intent live = app.nextStartedActivity();
        assertEquals(recorder("ip"), live.getStringExtra("devIdOrIp"));
        assertEquals(port, live.getIntExtra("port", 0));
    }

    @Test
    public void liveOpensTheViewForTheLoggedInRecorder() throws Exception {
        app.loginById(recorder("password"));
        // The argument array holds only the channel count; the device id, user and password in the
        // Intent come from the earlier login.
        app.exec("Live", "[8]");
        Intent live = app.nextStartedActivity();
        assertEquals(com.nordatra.odm.yiselie.MainActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(8, live.getIntExtra("channelCount", 0));
        assertEquals(recorder("id"), live.getStringExtra("devIdOrIp"));
        assertEquals(recorder("user"), live.getStringExtra("user"));
        assertEquals(recorder("password"), live.getStringExtra("pwd"));
    }

    @Test
    public void playBackOpensTodaySoFar() throws Exception {
        app.loginById(recorder("password"));
        // before is taken ahead of the call, so endTime can be checked against a time that cannot
        // come after the request.
        long before = System.currentTimeMillis();
        // With these arguments the plugin chooses the span itself: the assertions below require it
        // to start at local midnight today and to end no earlier than the call.
        app.exec("PlayBack", "[0,0,0,4]");
        Intent playback = app.nextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(playback.getLongExtra("startTime", 0));
        // Hour, minute and second are never negative, so their sum is 0 only when all three are 0,
        // which means startTime falls exactly on local midnight.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));
        // Rules out a midnight from an earlier day, since today's midnight is less than 24 hours
        // before now.
        assertTrue(System.currentTimeMillis() - playback.getLongExtra("startTime", 0) < 24 * 3600_000L);
        assertTrue(playback.getLongExtra("endTime", 0) >= before);
        assertEquals(4, playback.getIntExtra("channelCount", 0));
        assertEquals(recorder("id"), playback.getStringExtra("deviceId"));
        assertEquals(recorder("password"), playback.getStringExtra("pwd"));
    }

    @Test
    public void recorderSettingsComeBackAsJson() throws Exception {
        app.loginById(recorder("password"));
        // Send_vcon answers after Create_vcon and returns null once VconDestroy has run, as the
        // last assertion shows.
        app.exec("Create_vcon", "[]");
        // The XML is escaped twice, once for the Java literal and once for the JSON array, so the
        // plugin receives <juan ver="1"><setup chn="2" bitrate="1"/></juan>. Numeric attributes
        // come back as JSON numbers, 2 and 1.
        String first = app.exec("Send_vcon", "[\"<juan ver=\\\"1\\\"><setup chn=\\\"2\\\" bitrate=\\\"1\\\"/></juan>\"]");
        assertTrue(first.endsWith(" {\"setup\":{\"chn\":2,\"bitrate\":1}}"));
        // The second request names only bitrate, yet chn is still 2 in the reply, so the reply
        // holds the device's current settings with the change applied, not an echo of the request.
        String second = app.exec("Send_vcon", "[\"<juan><setup bitrate=\\\"0\\\"/></juan>\"]");
        assertTrue("the recorder keeps what it was sent", second.endsWith(" {\"setup\":{\"chn\":2,\"bitrate\":0}}"));
        app.exec("VconDestroy", "[]");
        assertNull(app.exec("Send_vcon", "[\"<juan><setup bitrate=\\\"1\\\"/></juan>\"]"));
    }

    @Test
    public void vconRepliesWithSpacesTextOrNoAttributesBecomeJson() throws Exception {
        // Each pair is an XML reply body and the JSON it must become. Whitespace between elements
        // is dropped, an element with no attributes becomes {}, &quot; is unescaped and then
        // re-escaped for JSON, and "true" becomes a JSON boolean.
        String[][] replyJson = { { "<juan>\n  <setup chn=\"2\"/>\n</juan>", "{\"setup\":{\"chn\":2}}" },
                { "<juan><reboot/></juan>", "{\"reboot\":{}}" },
                { "<juan><network name=\"cam &quot;1&quot;\" dhcp=\"true\"/></juan>",
                        "{\"network\":{\"name\":\"cam \\\"1\\\"\",\"dhcp\":true}}" } };
        for (String[] expected : replyJson) {
            // A status line and the blank line that ends the headers come first, so both
            // converters have to skip the header block before parsing the XML.
            byte[] reply = ("HTTP/1.1 200 OK\r\n\r\n" + expected[0]).getBytes(StandardCharsets.UTF_8);
            // The two XmlUtil classes get the same bytes and must give the same JSON, so a change
            // to one converter needs the same change in the other.
            assertEquals(expected[1], com.nordatra.video.XmlUtil.xmlTojson(new ByteArrayInputStream(reply)));
            assertEquals(expected[1], XmlUtil.xmlTojson(new ByteArrayInputStream(reply)));
        }
    }

    /**
     * Renders the text as a barcode of the given format into a black-on-white PNG temp file and
     * points ZxingActivity at it through a system property. It then runs ScanQrCode and builds the
     * scanner from the Intent that action started; callers check whether the scanner finished.
     */
    private ActivityController<BarCodeActivity> scan(BarcodeFormat format, String text) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 150);
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        // The loops use the matrix's own width and height rather than assuming 300 by 150.
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the scanner sees the exact black and white modules; Android
            // ignores the quality argument 100 for PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before ScanQrCode so that the activity it starts reads this path.
        System.setProperty(ZxingActivity.PICTURE_PROPERTY, file.getPath());
        app.exec("ScanQrCode", "[]");
        return Robolectric.buildActivity(BarCodeActivity.class, app.nextStartedActivity()).setup();
    }

    @Test
    public void scanReturnsTheQrCodesText() throws Exception {
        // The scanner finishing right after setup means the code was decoded. The result reaches
        // the page through app.messages, not through exec's return value.
        assertTrue(scan(BarcodeFormat.QR_CODE, "900100200").get().isFinishing());
        assertTrue(app.messages().endsWith(" s{\"barCode\":\"900100200\"}"));
    }

    @Test
    public void scannerAcceptsCode128ButNotEan13() throws Exception {
        assertTrue(scan(BarcodeFormat.CODE_128, "ABC-123").get().isFinishing());
        assertTrue(app.messages().endsWith(" s{\"barCode\":\"ABC-123\"}"));
        // The EAN-13 image is valid, yet the scanner stays open and app.messages is null, so
        // neither a result nor an error reaches the page.
        assertFalse(scan(BarcodeFormat.EAN_13, "590123412345").get().isFinishing());
        assertNull(app.messages());
    }

    @Test
    public void teardownShutsTheSdkDown() throws Exception {
        app.loginById(recorder("password"));
        // SESSIONS is a static map in the shadow class. It holds an entry after the login and must
        // be empty after the host activity runs pause, stop and destroy in Android's order.
        assertFalse(ShadowVideoconnect.SESSIONS.isEmpty());
        app.controller.pause().stop().destroy();
        assertTrue(ShadowVideoconnect.SESSIONS.isEmpty());
    }
}
