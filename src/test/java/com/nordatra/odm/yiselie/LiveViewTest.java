/*
 * Exercises the live-view screen through its views. Each test logs in by id, runs the plugin's
 * Live action with a channel count and builds MainActivity from the Intent it starts. Helpers find
 * views by resource name through MResource, click items of the bottom RecyclerView and feed built
 * MotionEvents into the video container, idling the main Looper after each so that posted work
 * runs. Results are read from the renderer's fields and from ShadowVideoconnect's static stream
 * table, keyed by each video slot's connector handle. The @After method tears the screen down
 * unless the test already did.
 */
package com.nordatra.odm.yiselie;

import static com.meltavel.eseemobile.CordovaApp.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.meltavel.eseemobile.CordovaApp;
import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.odm.ui.CustomPopupWindows;
import com.nordatra.video.EseeVideoContainer;
import com.nordatra.video.ShadowVideoconnect;
import com.nordatra.video.VideoRender;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The live view, opened by the plugin's Live action after a login, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private ActivityController<MainActivity> controller;
    private MainActivity live;
    private EseeVideoContainer container;
    private VideoRender renderer;
    /**
     * Set on each ACTION_DOWN and reused as the down time of every later event in the same
     * gesture, as MotionEvent expects within one gesture.
     */
    private long downTime;

    /** Leaving ends the screen's polling threads. */
    @After
    public void leave() {
        // Every test calls open first, so controller is set here. rotationBackAndLeaving destroys
        // the activity itself, and this check keeps the lifecycle from running a second time.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Each call builds a fresh app, login and activity and points the fields at the new screen, so
     * bottomBarFollowsTheChannelCount can call it once for each channel count.
     */
    private void open(int channelCount) throws Exception {
        CordovaApp app = new CordovaApp();
        app.loginById(recorder("password"));
        app.exec("Live", "[" + channelCount + "]");
        // setup runs create, start, postCreate, resume and visible, so the layout is built and the
        // first connections are made when open returns.
        controller = Robolectric.buildActivity(MainActivity.class, app.nextStartedActivity()).setup();
        live = controller.get();
        container = (EseeVideoContainer) view("VideoContainer");
        // Taken from the container's own field, so tests read the same renderer object that the
        // touch handling changes.
        renderer = container.mRenderer;
    }

    private View view(String name) {
        // Ids are looked up by resource name at run time through MResource, with live as the
        // context.
        return live.findViewById(MResource.getIdByName(live, "id", name));
    }

    private int drawable(String name) {
        return MResource.getIdByName(live, "drawable", name);
    }

    private RecyclerView bar() {
        return (RecyclerView) view("live_bottom");
    }

    private ImageView clickBar(int position) {
        // Scrolling and idling first lets the RecyclerView bind a holder at that position.
        // findViewHolderForAdapterPosition returns null for items that are not laid out, and the
        // cast would then fail.
        bar().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = (ImageView) bar().findViewHolderForAdapterPosition(position).itemView;
        icon.performClick();
        return icon;
    }

    private int iconOf(ImageView icon) {
        // Drawables are compared by the resource id they were created from, read through
        // Robolectric's shadow, because Drawable has no value equality.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ShadowVideoconnect.Stream streamOf(int slot) {
        // Gives null when the slot's handle has no entry in the table, as happens in the layout
        // test before the delayed reconnect.
        return ShadowVideoconnect.STREAMS.get(renderer.mVideo[slot].mConnectorHandle);
    }

    private File file(String type) {
        // The same base name in renderer.fileName serves snapshots and recordings; type adds
        // ".png" or ".mp4" under EROCAM on external storage.
        return new File(Environment.getExternalStorageDirectory(), "EROCAM/" + renderer.fileName + type);
    }

    private void touch(View view, int action, float... xy) {
        // Coordinates come as flat x,y pairs, so four floats make two pointers with ids 0 and 1.
        // For example, 10,20,30,40 puts pointer 0 at (10,20) and pointer 1 at (30,40).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // After coords come metaState 0, buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags, all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Advances the main Looper by 50 ms of simulated time so that posted work and gesture
        // timeouts run. Two taps through tap therefore come close enough together to count as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void tap(float x, float y) {
        touch(container, MotionEvent.ACTION_DOWN, x, y);
        touch(container, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void openConnectsChannelsOneToFourInTwoByTwo() throws Exception {
        open(4);
        for (int slot = 0; slot < 4; slot++) {
            // Slot n plays zero-based channel n, so the first four channels fill the 2 by 2 grid
            // in order.
            assertEquals(slot, streamOf(slot).channel);
            assertTrue(streamOf(slot).open);
            assertTrue(renderer.mVideo[slot].isPlay);
        }
        assertEquals(4, renderer.mScreen.optInt("count"));
        // Four channels give seven bar items; the next test covers the other channel counts.
        assertEquals(7, bar().getAdapter().getItemCount());
    }

    @Test
    public void bottomBarFollowsTheChannelCount() throws Exception {
        // Each row is channel count, bar item count and capture position: 1 gives 6 items with
        // capture at 1, 8 gives 8 with capture at 3, and 16 and 32 give 9 with capture at 4. With
        // four channels giving 7 items and capture at 2, each added item sits before capture.
        int[][] countItemsCapture = { { 1, 6, 1 }, { 8, 8, 3 }, { 16, 9, 4 }, { 32, 9, 4 } };
        for (int[] expected : countItemsCapture) {
            open(expected[0]);
            assertEquals(expected[1], bar().getAdapter().getItemCount());
            clickBar(expected[2]);
            // A successful delete proves the snapshot was written and removes it before the next
            // row's capture is checked.
            assertTrue("capture at " + expected[2] + " for " + expected[0], file(".png").delete());
        }
    }

    @Test
    public void layoutDialogReconnectsTheChosenChannels() throws Exception {
        open(8);
        // With eight channels, position 1 opens the layout dialog. Boxes 1 to 4 start checked;
        // clicking check_4 unchecks zero-based channel 3 and clicking check_5 checks channel 4,
        // which gives channels 0, 1, 2 and 4.
        clickBar(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(MResource.getIdByName(live, "id", "check_4"))).performClick();
        ((CheckBox) dialog.findViewById(MResource.getIdByName(live, "id", "check_5"))).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after confirming, slot 0 has no stream; the new connections appear only after
        // three seconds of Looper time.
        assertNull("nothing connects before 3 s", streamOf(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int[] channels = { 0, 1, 2, 4 };
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(channels[slot], streamOf(slot).channel);
        }
        // Slot 4 keeps handle 0 because only four channels are chosen.
        assertEquals(0, renderer.mVideo[4].mConnectorHandle);
        assertEquals(4, renderer.mScreen.optInt("count"));
        // ShadowLog holds every log line written during the test, so this scans them all for the
        // password quoted as a JSON string.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("no password in the log: " + item.msg, item.msg.contains("\"" + recorder("password") + "\""));
        }
    }

    @Test
    public void layoutDialogKeepsAtMostNChecked() throws Exception {
        open(8);
        clickBar(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Boxes 1 to 4 start checked, one for each of the four slots. By index, clicking 5 gives
        // {1,2,3,5}, clicking 4 gives {1,2,3,4} and clicking 0 gives {0,1,2,3}, so the final loop
        // sees the starting set with exactly four checked.
        CheckBox[] boxes = new CheckBox[8];
        for (int i = 0; i < 8; i++) {
            boxes[i] = (CheckBox) dialog.findViewById(MResource.getIdByName(live, "id", "check_" + (i + 1)));
        }
        boxes[5].performClick(); // a higher box replaces the lowest one
        assertFalse(boxes[0].isChecked());
        boxes[4].performClick(); // the box just below the highest one replaces the highest one
        assertFalse(boxes[5].isChecked());
        boxes[0].performClick(); // a lower box replaces the highest one
        assertFalse(boxes[4].isChecked());
        for (int i = 0; i < 8; i++) {
            assertEquals("box " + (i + 1), i < 4, boxes[i].isChecked());
        }
    }

    @Test
    public void snapshotIsWrittenAndHandedToTheMediaStore() throws Exception {
        open(4);
        clickBar(2);
        assertTrue(file(".png").exists());
        // get(0) takes the first broadcast, which must be the media scanner request for the new
        // snapshot.
        Intent scan = shadowOf(live.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file(".png")), scan.getData());
    }

    @Test
    public void recordTogglesAndWritesTheFileWhenItStops() throws Exception {
        open(4);
        ImageView icon = clickBar(3);
        // While recording, the icon is recordon and the mp4 does not exist yet. It exists with
        // content only after the second click stops recording.
        assertEquals(drawable("recordon"), iconOf(icon));
        assertTrue(container.getRecord());
        assertFalse(file(".mp4").exists());
        clickBar(3);
        assertEquals(drawable("cfg_record"), iconOf(icon));
        assertFalse(container.getRecord());
        assertTrue(file(".mp4").length() > 0);
    }

    @Test
    public void ptzSendsOnPressAndStopsOnRelease() throws Exception {
        open(4);
        ImageView icon = clickBar(4);
        // Position 4 shows the PTZ pad and keeps its cfg_ptz icon.
        assertEquals(View.VISIBLE, view("live_control").getVisibility());
        assertEquals(drawable("cfg_ptz"), iconOf(icon));
        // Pressing up sends command 0 with parameter 1; releasing sends parameter 0, which stops
        // it.
        touch(view("up"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, ShadowVideoconnect.ptzCommand);
        assertEquals(1, ShadowVideoconnect.ptzParam);
        touch(view("up"), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, ShadowVideoconnect.ptzParam);
        // auto works as a toggle: the first press and release send command 8 with parameter 1, and
        // the next press sends parameter 0.
        touch(view("auto"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view("auto"), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(8, ShadowVideoconnect.ptzCommand);
        assertEquals("auto mode sends no stop", 1, ShadowVideoconnect.ptzParam);
        touch(view("auto"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, ShadowVideoconnect.ptzParam);
        clickBar(4);
        assertEquals(View.INVISIBLE, view("live_control").getVisibility());
    }

    @Test
    public void bitrateSwitchesTheSelectedVideo() throws Exception {
        open(4);
        // The point at three quarters of the width and height lies in the lower-right cell of the
        // 2 by 2 grid, slot 3, so the bitrate switch applies to that video.
        tap(container.getWidth() * 3 / 4f, container.getHeight() * 3 / 4f);
        clickBar(5);
        assertEquals(View.VISIBLE, view("bitrate_layout").getVisibility());
        view("live_hd").performClick();
        // hd sets bitrate 0 and sd sets 1 on slot 3's stream, and container.getBitrate follows the
        // selected video.
        assertEquals(0, streamOf(3).bitrate);
        assertEquals(0, container.getBitrate());
        view("live_sd").performClick();
        assertEquals(1, streamOf(3).bitrate);
        // mPopupBitrate is private and is read by reflection so the test can click the hd button
        // in the popup's own content view, a second route to the same switch.
        Field popup = MainActivity.class.getDeclaredField("mPopupBitrate");
        popup.setAccessible(true);
        View content = ((CustomPopupWindows) popup.get(live)).getContentView();
        content.findViewById(MResource.getIdByName(live, "id", "live_hd")).performClick();
        assertEquals(0, streamOf(3).bitrate);
        // Slot 0 was never selected, so its 0 shows that the sd switch changed only slot 3's
        // stream.
        assertEquals("the other videos keep theirs", 0, streamOf(0).bitrate);
    }

    @Test
    public void audioTogglePlaysTheSelectedVideosSound() throws Exception {
        open(4);
        List<Integer> written = new ArrayList<>();
        // ShadowAudioTrack reports every write to any AudioTrack; the listener keeps the buffer
        // lengths so the test can wait for sound without looking at samples.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.add(audio.length));
        ImageView icon = clickBar(6);
        assertEquals(drawable("audioon"), iconOf(icon));
        // Sound is written asynchronously, so the test polls rather than asserting at once.
        CordovaApp.waitFor(() -> !written.isEmpty());
        clickBar(6);
        assertEquals(drawable("audio"), iconOf(icon));
        clickBar(6);
        assertEquals("audio starts again", drawable("audioon"), iconOf(icon));
        // before is read after sound is turned back on, so the wait needs writes that come after
        // the restart.
        int before = written.size();
        CordovaApp.waitFor(() -> written.size() > before);
    }

    @Test
    public void gesturesSelectToggleTurnPagesAndZoom() throws Exception {
        open(4);
        float w = container.getWidth(), h = container.getHeight();
        // Selects slot 3 in the lower-right cell.
        tap(w * 3 / 4, h * 3 / 4);
        assertEquals(3, renderer.mCurrentIndex);
        // A double tap in the upper-left cell shows slot 0 alone, and the four videos then become
        // four pages.
        tap(w / 4, h / 4);
        tap(w / 4, h / 4);
        assertEquals("double tap shows one video", 1, renderer.mScreen.optInt("count"));
        assertEquals(4, renderer.mPageCount);
        // A leftward swipe from 90% to 10% of the width turns to page 1 and selects video 1, so
        // page and selected index move together.
        touch(container, MotionEvent.ACTION_DOWN, w * 0.9f, h / 2);
        touch(container, MotionEvent.ACTION_MOVE, w * 0.5f, h / 2);
        touch(container, MotionEvent.ACTION_UP, w * 0.1f, h / 2);
        assertEquals(1, renderer.mCurrentPage);
        assertEquals(1, renderer.mCurrentIndex);
        touch(container, MotionEvent.ACTION_DOWN, w / 2 - 20, h / 2);
        // The second finger's pointer-down carries pointer index 1 in the bits above the action
        // code, as multi-touch events require.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(container, secondDown, w / 2 - 20, h / 2, w / 2 + 20, h / 2);
        // The fingers spread from 40 to 200 and then to 300 pixels apart, so the scale ends above
        // 1.
        touch(container, MotionEvent.ACTION_MOVE, w / 2 - 100, h / 2, w / 2 + 100, h / 2);
        touch(container, MotionEvent.ACTION_MOVE, w / 2 - 150, h / 2, w / 2 + 150, h / 2);
        // Turns the pointer-down action into the matching pointer-up by swapping the action code
        // and keeping index 1's bits.
        touch(container, secondDown - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP,
                w / 2 - 150, h / 2, w / 2 + 150, h / 2);
        touch(container, MotionEvent.ACTION_UP, w / 2 - 150, h / 2);
        assertTrue(container.mScale > 1);
        // mLastx is read before a drag of 60 pixels to the left, and the drag must raise it.
        float x = container.mLastx;
        touch(container, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(container, MotionEvent.ACTION_MOVE, w / 2 - 30, h / 2);
        touch(container, MotionEvent.ACTION_MOVE, w / 2 - 60, h / 2);
        touch(container, MotionEvent.ACTION_UP, w / 2 - 60, h / 2);
        assertTrue("a drag pans the zoomed video", container.mLastx > x);
        // On a zoomed single video, the first double tap only resets the scale to 1; a second
        // double tap restores the four-video grid.
        tap(w / 2, h / 2);
        tap(w / 2, h / 2);
        assertEquals("double tap resets the zoom", 1, container.mScale, 0);
        tap(w / 2, h / 2);
        tap(w / 2, h / 2);
        assertEquals("and then goes back", 4, renderer.mScreen.optInt("count"));
    }

    @Test
    public void rotationBackAndLeaving() throws Exception {
        open(4);
        CordovaApp.assertRotationHidesBars(controller, "top_bar", "video_top", "video_bottom", "live_control", "live_bottom");
        // live_re finishes the activity; the controller still has to destroy it.
        view("live_re").performClick();
        assertTrue(live.isFinishing());
        // The handle is read before destroy so the lookup afterwards can show that destroy removed
        // slot 0's stream.
        int handle = renderer.mVideo[0].mConnectorHandle;
        controller.pause().stop().destroy();
        assertNull(ShadowVideoconnect.STREAMS.get(handle));
    }
}
