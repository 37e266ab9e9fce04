/*
 * Exercises the playback screen. Each test logs in by id, runs PlayBack for four channels and
 * builds PlaybackActivity from the Intent, with its pwd extra replaced by the password under test.
 * Recorder times are whole seconds shifted from epoch seconds by OFFSET, while the TimeBar cursor
 * is a Calendar in epoch milliseconds, so values are converted with (recorder - OFFSET) * 1000 and
 * back with millis / 1000 + OFFSET. Play runs asynchronously, so checks poll with waitFor on
 * RecordPlayer's time stamp and on the renderer's record list, whose entries hold startTime and
 * endTime as strings.
 */
package com.nordatra.playback;

import static com.meltavel.eseemobile.CordovaApp.recorder;
import static com.meltavel.eseemobile.CordovaApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavel.eseemobile.CordovaApp;
import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.odm.ui.FileInfo;
import com.nordatra.odm.ui.RollPopuWindows;
import com.nordatra.odm.ui.TimeBar;
import com.nordatra.video.RecordPlayer;
import com.nordatra.video.ShadowVideoconnect;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playback, opened by the plugin's PlayBack action after a login, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Recorder seconds run ahead of epoch seconds by the zone's whole hours. */
    private static final long OFFSET = TimeZone.getDefault().getRawOffset() / 3_600_000 * 3600L;
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity playback;
    private RecordPlayer player;
    private TimeBar timeBar;

    /** Leaving ends the screen's polling threads. */
    @After
    public void leave() {
        // Every test calls open first, so controller is set here. rotationStopRestartAndLeaving
        // destroys the activity itself, and this check keeps the lifecycle from running twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The login always uses the right password; the password under test reaches the screen only
     * through the Intent's pwd extra.
     */
    private void open(String password) throws Exception {
        CordovaApp app = new CordovaApp();
        app.loginById(recorder("password"));
        app.exec("PlayBack", "[0,0,0,4]");
        controller = Robolectric.buildActivity(PlaybackActivity.class,
                app.nextStartedActivity().putExtra("pwd", password)).setup();
        playback = controller.get();
        player = (RecordPlayer) view("pl_video");
        timeBar = (TimeBar) view("tb_time");
    }

    private void openPlaying() throws Exception {
        open(recorder("password"));
        // open returns before playing starts, so this waits until the renderer's video reports
        // isplay.
        waitFor(() -> player.renderer.video.isplay);
    }

    private View view(String name) {
        return playback.findViewById(MResource.getIdByName(playback, "id", name));
    }

    private String string(String name) {
        return playback.getString(MResource.getIdByName(playback, "string", name));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private long start(int record) {
        // Each record keeps its times as decimal strings of recorder seconds.
        return Long.parseLong(player.renderer.list.get(record).get("startTime"));
    }

    private long cursorMillis() throws Exception {
        return this.<Calendar>field(timeBar, "mCurrentTime").getTimeInMillis();
    }

    /** Whether the cursor shows the play position, once that is past the given recorder time. */
    private boolean cursorFollowsPlayAfter(long time) {
        try {
            // Converts the play stamp to cursor millis. With OFFSET 7200, a stamp of 1000007200
            // must match cursor millis 1000000000000. OFFSET uses whole hours only, so a +5:30
            // zone gives 18000, not 19800.
            return cursorMillis() == (player.getTimeStamp() - OFFSET) * 1000 && player.getTimeStamp() > time;
        } catch (Exception e) {
            // Rethrown unchecked so the method can serve as a waitFor condition.
            throw new AssertionError(e);
        }
    }

    /** Waits until the recorder plays from about that time (recorder seconds). */
    private void waitForPlayingFrom(long time) throws Exception {
        // A window of five recorder seconds lets the check pass once play has started, even after
        // a few seconds of it have gone by.
        waitFor(() -> Math.abs(player.getTimeStamp() - time) <= 5);
    }

    /**
     * Sends a down at the bar's centre and an up dx pixels away 100 ms later, with no moves
     * between; a negative dx drags left.
     */
    private void drag(float dx) {
        float y = timeBar.getHeight() / 2f, x = timeBar.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        timeBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        timeBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private void pickDate(Calendar date) {
        view("select_time").performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that the work the confirm button posts runs before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickYesterday() throws Exception {
        // today is read before the pick, so the wait ends only when the list's first record starts
        // earlier, meaning yesterday's list has loaded.
        long today = start(0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(yesterday);
        waitFor(() -> start(0) < today);
        waitForPlayingFrom(start(0));
    }

    @Test
    public void opensPlaysTodaysFirstRecordAndTheCursorFollows() throws Exception {
        openPlaying();
        List<Map<String, String>> records = player.renderer.list;
        assertFalse(records.isEmpty());
        waitForPlayingFrom(start(0));
        List<FileInfo> onTheBar = field(timeBar, "mFileInfos");
        // The bar's first file block starts at the first record converted to epoch millis; for
        // example, with OFFSET 3600 a start of 3600 recorder seconds is 0 ms.
        assertEquals((start(0) - OFFSET) * 1000, onTheBar.get(0).start.getTimeInMillis());
        waitFor(() -> cursorFollowsPlayAfter(start(0)));
    }

    @Test
    public void wrongPasswordShowsItsHint() throws Exception {
        open("wrong");
        // The failure is reported asynchronously, so the hint is polled; play never starts.
        waitFor(() -> string("password_error").equals(((TextView) view("pl_hint")).getText().toString()));
        assertFalse(player.renderer.video.isplay);
    }

    @Test
    public void pickedDateIsSearchedAndPlayed() throws Exception {
        openPlaying();
        pickYesterday();
    }

    @Test
    public void pickedChannelIsSearched() throws Exception {
        openPlaying();
        RollPopuWindows channels = field(playback, "mChannelPopup");
        view("channel").performClick();
        ListView list = (ListView) channels.getContentView();
        // Four entries, matching the channel count 4 in the PlayBack arguments.
        assertEquals(4, list.getAdapter().getCount());
        // Item 1 is shown as chn2 and selects zero-based channel 1, as the renderer's channel[0]
        // check below shows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("chn2", ((TextView) view("channel")).getText().toString());
        // chn2 records whole days.
        waitFor(() -> player.renderer.channel[0] == 1 && player.renderer.list.stream().allMatch(
                record -> Long.parseLong(record.get("endTime")) - Long.parseLong(record.get("startTime")) == 24 * 3600 - 1));
        waitForPlayingFrom(start(0));
    }

    @Test
    public void dragSeeksInsideTheRecordsAndLoadsThePreviousDayBeforeThem() throws Exception {
        openPlaying();
        waitForPlayingFrom(start(0));
        // Dragging left by an eighth of the bar's width must move the cursor 3 hours later; for a
        // width of 800 px, 100 px equals 3 hours, so the full width spans 24 hours.
        long picked = cursorMillis() + 3 * 3600_000L;
        drag(-timeBar.getWidth() / 8f);
        // While play seeks, the cursor stays within 2 s of the picked time instead of jumping
        // back.
        assertTrue("the cursor stays at the pick", Math.abs(cursorMillis() - picked) < 2000);
        waitForPlayingFrom(picked / 1000 + OFFSET);
        waitFor(() -> cursorFollowsPlayAfter(picked / 1000 + OFFSET));
        long today = start(0);
        // Puts the cursor at the start of today's first record, so a right drag of an eighth lands
        // 3 hours before it, ahead of all of today's records.
        timeBar.setCurrentTime(timeBarTime(today * 1000 - OFFSET * 1000));
        drag(timeBar.getWidth() / 8f);
        long before = today * 1000 - OFFSET * 1000 - 3 * 3600_000L;
        // An earlier first record shows that the previous day's list was loaded to reach that
        // target.
        waitFor(() -> start(0) < today);
        waitForPlayingFrom(before / 1000 + OFFSET);
    }

    private static Calendar timeBarTime(long millis) {
        // A Calendar in the default zone holding the given epoch millis, as TimeBar.setCurrentTime
        // takes it.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return time;
    }

    @Test
    public void pauseResumeNextAndPrevious() throws Exception {
        openPlaying();
        // The steps below use records 0 to 2 of yesterday's list.
        pickYesterday();
        // hf_bf toggles pause: the first click shows the pause hint and holds the time stamp, and
        // the second resumes play.
        view("hf_bf").performClick();
        assertEquals(string("pl_pause"), ((TextView) view("pl_hint")).getText().toString());
        long paused = player.getTimeStamp();
        // Over a second of real time, long enough for a stamp in whole seconds to move had play
        // continued.
        Thread.sleep(1100);
        assertEquals(paused, player.getTimeStamp());
        view("hf_bf").performClick();
        waitFor(() -> player.getTimeStamp() > paused);
        // hf_right and hf_left jump to the start of the next and previous record.
        view("hf_right").performClick();
        waitForPlayingFrom(start(1));
        view("hf_right").performClick();
        waitForPlayingFrom(start(2));
        view("hf_left").performClick();
        waitForPlayingFrom(start(1));
        view("hf_left").performClick();
        waitForPlayingFrom(start(0));
        view("hf_left").performClick(); // none before the first, so it keeps its place
        view("hf_right").performClick();
        waitForPlayingFrom(start(1));
    }

    @Test
    public void snapshotAndRecordWhilePlayingOnly() throws Exception {
        openPlaying();
        view("capture").performClick();
        // The toast text is the path of the saved snapshot.
        String png = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(png.endsWith(".png") && new File(png).exists());
        view("record").performClick();
        assertEquals(string("live_record_start"), ShadowToast.getTextOfLatestToast().toString());
        view("record").performClick();
        String mp4 = ShadowToast.getTextOfLatestToast().toString();
        // The recording's name is digits and dashes under EROCAM, and the file has content once
        // recording stops.
        assertTrue(mp4.matches(".*EROCAM/[-0-9]+\\.mp4") && new File(mp4).length() > 0);
        // Once paused, both capture and record refuse with the not-playing message.
        view("hf_bf").performClick();
        view("capture").performClick();
        assertEquals(string("live_video_not_play"), ShadowToast.getTextOfLatestToast().toString());
        view("record").performClick();
        assertEquals(string("live_video_not_play"), ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void recordListShowsOneEntryARecord() throws Exception {
        openPlaying();
        RollPopuWindows records = field(playback, "mRecordPopup");
        // Waits until the popup's adapter holds one item per record before opening it.
        waitFor(() -> ((ListView) records.getContentView()).getAdapter().getCount() == player.renderer.list.size());
        view("record_notes").performClick();
        assertTrue(records.isShowing());
        ListView list = (ListView) records.getContentView();
        assertEquals("log1", list.getAdapter().getItem(0));
    }

    @Test
    public void rotationStopRestartAndLeaving() throws Exception {
        openPlaying();
        // Each screen passes its own bar names to the shared rotation check.
        CordovaApp.assertRotationHidesBars(controller, "pl_title", "pl_time", "pl_bottom_time", "pl_control", "pl_bottom_bar");
        // Stopping without destroy holds the time stamp; restart, start and resume let it advance
        // again.
        controller.pause().stop();
        long stopped = player.getTimeStamp();
        Thread.sleep(1100);
        assertEquals(stopped, player.getTimeStamp());
        controller.restart().start().resume();
        waitFor(() -> player.getTimeStamp() > stopped);
        // The session handle is read before destroy so the lookup can show that destroy removed
        // it, and the time stamp drops to 0.
        int session = player.renderer.p2pHandler;
        controller.pause().stop().destroy();
        assertNull(ShadowVideoconnect.SESSIONS.get(session));
        assertEquals(0, player.getTimeStamp());
    }
}
