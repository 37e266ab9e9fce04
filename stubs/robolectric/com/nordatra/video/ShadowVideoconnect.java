/*
 * Stand-in for the native video SDK behind videoconnect (libeseevideo with its ffmpeg and NAT
 * libraries) and for the network video recorder that it talks to: both are devices that can't be
 * had here. It is a Robolectric shadow, listed in robolectric.properties, so it is active wherever
 * the app runs under Robolectric: it skips the loadLibrary calls and implements the natives that
 * the app calls. It plays one recorder whose settings (id, IP and port, user and password, channel
 * count, and each channel's recordings as times of day, every day) come from recorder.properties.
 * Recorder times are its local wall-clock seconds: epoch seconds plus the zone's whole-hour offset.
 */
package com.nordatra.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps every connection in static maps keyed by handles from one shared counter, so no two
 * handles of any kind match, and all SDK instances see the same sessions, streams, searches and
 * vcons until exitEseeSDK clears them; only the playback stream and its buffer flag belong to one
 * instance. A p2p handle must pass createp2phandle, connectdevice3 and loginDevice before
 * vconcreate, findFileTaskStart or playbackStart accept it. A handle from ConnectVideo acts for
 * audio, capture, recording, bitrate and PTZ only after OpenVideo. Nothing goes over a network:
 * answers come from recorder.properties and from what earlier calls stored.
 */
@Implements(videoconnect.class)
public class ShadowVideoconnect {
    private static final int MADE = 0, CONNECTED = 1, LOGGED_IN = 2;
    private static final int DAY = 24 * 60 * 60;
    public static final Properties SETTINGS = new Properties();
    private static final AtomicInteger HANDLES = new AtomicInteger(100);
    /** p2p handle: MADE, CONNECTED or LOGGED_IN. */
    public static final Map<Integer, Integer> SESSIONS = new ConcurrentHashMap<Integer, Integer>();
    /** Live handle: its stream. */
    public static final Map<Integer, Stream> STREAMS = new ConcurrentHashMap<Integer, Stream>();
    private static final Map<Integer, ArrayDeque<Map<String, String>>> SEARCHES =
            new ConcurrentHashMap<Integer, ArrayDeque<Map<String, String>>>();
    private static final Map<Integer, Integer> VCONS = new ConcurrentHashMap<Integer, Integer>();
    /** The recorder's settings as sent over vcon: element name, its attributes. */
    private static final Map<String, Map<String, String>> CONFIG =
            new LinkedHashMap<String, Map<String, String>>();
    /** The last PTZ command the recorder got, and its parameter. */
    public static volatile int ptzCommand = videoconnect.JA_PTZ_CMD_NULL, ptzParam;

    static {
        try (InputStream in = ShadowVideoconnect.class.getResourceAsStream("/recorder.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @RealObject
    private videoconnect sdk;
    private boolean playbackBuffer;
    private Stream playback;

    /** One live or playback stream: a channel's picture, sound and recording. */
    public static class Stream {
        public final int handle = HANDLES.incrementAndGet();
        public final int channel;
        public boolean open;
        public int bitrate;
        private String recordPath;
        private long recordFrom;
        private long audioDue;
        private long sample;
        /** Playback: the play position (recorder seconds) when last started or paused, and its end. */
        private long position, end, playingSince;
        private boolean playing;

        Stream(int channel) {
            this.channel = channel;
        }

        long position() {
            return playing ? Math.min(end, position + (System.currentTimeMillis() - playingSince) / 1000)
                    : position;
        }

        void play(boolean play) {
            position = position();
            playingSince = System.currentTimeMillis();
            playing = play;
        }

        /** 40 ms of the channel's tone, 8 kHz 16-bit mono, no sooner than it would play; else null. */
        byte[] audio() {
            long now = System.nanoTime();
            if (now < audioDue) {
                return null;
            }
            audioDue = Math.max(audioDue, now) + 40_000_000L;
            byte[] pcm = new byte[640];
            for (int i = 0; i < pcm.length; i += 2, sample++) {
                // The sound is a made-up sine tone rather than the recorder's audio: 220 Hz for
                // channel 0, 440 Hz for channel 1 and so on, with an amplitude of 8000. Each value
                // is stored low byte first, and 320 samples fill the 640 bytes.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 220 * (channel + 1) * sample / 8000));
                pcm[i] = (byte) value;
                pcm[i + 1] = (byte) (value >> 8);
            }
            return pcm;
        }

        /** The picture now: the channel's colour with its number and the time. */
        void capture(String path) {
            // The picture is drawn here, not taken from a camera: a 320 by 180 fill whose hue
            // steps 45 degrees per channel, for example 90 for channel 2, with the channel number
            // and the current time written on it.
            Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.HSVToColor(new float[] { channel * 45 % 360, 0.6f, 0.7f }));
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(20);
            new Canvas(picture).drawText("chn" + (channel + 1) + " " + new java.util.Date(), 10, 30, paint);
            try (OutputStream out = new FileOutputStream(path)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Starts recording to path, or stops and writes the file: an MP4 header and what it holds. */
        void record(String path) {
            if (recordPath == null) {
                recordPath = path;
                recordFrom = System.currentTimeMillis();
                return;
            }
            byte[] note = ("chn" + (channel + 1) + ", " + (System.currentTimeMillis() - recordFrom)
                    + " ms").getBytes(StandardCharsets.US_ASCII);
            try (OutputStream out = new FileOutputStream(recordPath)) {
                // The file holds only an ftyp box and a free box carrying the text note, with no
                // video track, unlike a real recording of the stream.
                out.write(new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 });
                out.write(new byte[] { 0, 0, 0, (byte) (8 + note.length), 'f', 'r', 'e', 'e' });
                out.write(note);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            recordPath = null;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int InitSDK() {
        return 0;
    }

    @Implementation
    protected int initEseeSDK() {
        return 0;
    }

    /** The SDK shuts down: every connection of it is gone. */
    @Implementation
    protected static int exitEseeSDK() {
        SESSIONS.clear();
        STREAMS.clear();
        SEARCHES.clear();
        VCONS.clear();
        return 0;
    }

    @Implementation
    protected int createp2phandle() {
        int handle = HANDLES.incrementAndGet();
        SESSIONS.put(handle, MADE);
        return handle;
    }

    /** 0 only for the recorder's own id, or its own IP and port. */
    @Implementation
    protected int connectdevice3(int funHandle, String id, String ip, int port) {
        if (!SESSIONS.containsKey(funHandle) || !isRecorder(id, ip, port)) {
            return -1;
        }
        SESSIONS.put(funHandle, CONNECTED);
        return 0;
    }

    /** 0 logged in, 1 not connected, 2 wrong user or password. */
    @Implementation
    protected int loginDevice(String username, String password, int funHandle) {
        Integer state = SESSIONS.get(funHandle);
        if (state == null || state == MADE) {
            return 1;
        }
        if (!isUser(username, password)) {
            return 2;
        }
        SESSIONS.put(funHandle, LOGGED_IN);
        return 0;
    }

    private static boolean loggedIn(int funHandle) {
        return Integer.valueOf(LOGGED_IN).equals(SESSIONS.get(funHandle));
    }

    @Implementation
    protected void closeConnect(int channelHandle) {
        SESSIONS.remove(channelHandle);
    }

    @Implementation
    protected int ConnectVideo(String dev, String usr, String pwd, String nat, int type, int timeout) {
        return connectStream(isRecorder(dev, null, 0), usr, pwd, type);
    }

    @Implementation
    protected int ConnectVideoByIp(String dev, String usr, String pwd, int port, int type, int timeout) {
        return connectStream(isRecorder(null, dev, port), usr, pwd, type);
    }

    /** A live handle, -1 for no such recorder or channel, -2 for a wrong user or password. */
    private static int connectStream(boolean recorder, String user, String pwd, int channel) {
        if (!recorder || channel < 0 || channel >= setting("channels", 0)) {
            return -1;
        }
        if (!isUser(user, pwd)) {
            return -2;
        }
        Stream stream = new Stream(channel);
        STREAMS.put(stream.handle, stream);
        return stream.handle;
    }

    @Implementation
    protected int OpenVideo(int handle) {
        Stream stream = STREAMS.get(handle);
        if (stream == null) {
            sdk.PresentMsg(handle, 0, -1);
            return -1;
        }
        stream.open = true;
        sdk.PresentTexture(handle, handle);
        return 0;
    }

    @Implementation
    protected int StopVideo(int handle) {
        Stream stream = STREAMS.get(handle);
        if (stream == null) {
            return -1;
        }
        stream.open = false;
        return 0;
    }

    @Implementation
    protected int DisconnectVideo(int handle) {
        return STREAMS.remove(handle) == null ? -1 : 0;
    }

    private static Stream open(int handle) {
        Stream stream = STREAMS.get(handle);
        return stream != null && stream.open ? stream : null;
    }

    @Implementation
    protected byte[] GetAudioBuffer(int handle) {
        Stream stream = open(handle);
        return stream == null ? null : stream.audio();
    }

    @Implementation
    protected int CaptureImage(int handle, String fileName) {
        Stream stream = open(handle);
        if (stream == null) {
            return -1;
        }
        stream.capture(fileName);
        sdk.MediaMsg(handle, 0, 0);
        return 0;
    }

    @Implementation
    protected int RecordVideo(int handle, String fileName) {
        Stream stream = open(handle);
        if (stream == null) {
            return -1;
        }
        boolean stops = stream.recordPath != null;
        stream.record(fileName);
        if (stops) {
            sdk.MediaMsg(handle, 1, 0);
        }
        return 0;
    }

    @Implementation
    protected int SwitchBitrate(int handle, int bitrate) {
        Stream stream = open(handle);
        if (stream == null) {
            return -1;
        }
        stream.bitrate = bitrate;
        return 0;
    }

    @Implementation
    protected int ptzCtrl(int handle, int cmd, int param) {
        if (open(handle) == null) {
            return -1;
        }
        // The command is only stored for the app's code to read back; no camera moves.
        ptzCommand = cmd;
        ptzParam = param;
        return 0;
    }

    @Implementation
    protected int vconcreate(int funHandle, String username) {
        if (!loggedIn(funHandle)) {
            return -1;
        }
        int handle = HANDLES.incrementAndGet();
        VCONS.put(handle, funHandle);
        return handle;
    }

    /**
     * Takes an HTTP POST whose body is a <juan> document: the recorder keeps the attributes of
     * each element and answers, through callBackByNativeOnRecvVcon, with those elements and all
     * their stored attributes.
     */
    @Implementation
    protected int vconsend(int funHandle, int cmd, byte[] cmdBuffer) {
        String request = new String(cmdBuffer, StandardCharsets.UTF_8);
        int head = request.indexOf("\r\n\r\n");
        if (!VCONS.containsKey(funHandle) || !request.startsWith("POST ") || head < 0) {
            return -1;
        }
        // The reply is built from the attributes that earlier requests stored, which start out
        // empty, and not from any real recorder settings.
        StringBuilder body = new StringBuilder("<juan>");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(request.substring(head + 4)
                    .getBytes(StandardCharsets.UTF_8)), "UTF-8");
            synchronized (CONFIG) {
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (event != XmlPullParser.START_TAG || parser.getDepth() == 1) {
                        continue;
                    }
                    Map<String, String> attributes = CONFIG.get(parser.getName());
                    if (attributes == null) {
                        attributes = new LinkedHashMap<String, String>();
                        CONFIG.put(parser.getName(), attributes);
                    }
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    body.append('<').append(parser.getName());
                    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                        body.append(' ').append(attribute.getKey()).append("=\"")
                                .append(attribute.getValue()).append('"');
                    }
                    body.append("/>");
                }
            }
            byte[] xml = body.append("</juan>").toString().getBytes(StandardCharsets.UTF_8);
            String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: "
                    + xml.length + "\r\n\r\n" + new String(xml, StandardCharsets.UTF_8);
            sdk.callBackByNativeOnRecvVcon(funHandle, reply.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int vcondestory(int funHandle) {
        return VCONS.remove(funHandle) == null ? -1 : 0;
    }

    /** A search of the channel's records that meet the range (epoch seconds). */
    @Implementation
    protected int findFileTaskStart(int funHandle, char[] filter, int recType, long startTime,
            long endTime, int timeoutsec) {
        if (!loggedIn(funHandle)) {
            return -1;
        }
        int handle = HANDLES.incrementAndGet();
        SEARCHES.put(handle, new ArrayDeque<Map<String, String>>(
                records(filter[0], startTime + offset(), endTime + offset())));
        return handle;
    }

    @Implementation
    protected int findFileCount(int funHandle) {
        ArrayDeque<Map<String, String>> found = SEARCHES.get(funHandle);
        return found == null ? 0 : found.size();
    }

    @Implementation
    protected Object findFileNext(int funHandle) {
        ArrayDeque<Map<String, String>> found = SEARCHES.get(funHandle);
        return found == null ? null : found.poll();
    }

    @Implementation
    protected int findFileTaskClose(int funHandle) {
        return SEARCHES.remove(funHandle) == null ? -1 : 0;
    }

    /** Plays from startTime (recorder seconds) when a record of the channel covers it, else 0. */
    @Implementation
    protected synchronized int playbackStart(int funHandle, char[] filter, int recType,
            long startTime, long endTime, int timeoutsec) {
        if (!loggedIn(funHandle) || records(filter[0], startTime, startTime).isEmpty()) {
            return 0;
        }
        playback = new Stream(filter[0]);
        playback.position = startTime;
        playback.end = endTime;
        playback.play(true);
        sdk.PPresentTexture(playback.handle, playback.handle);
        return playback.handle;
    }

    private Stream playback(int handle) {
        return playback != null && playback.handle == handle ? playback : null;
    }

    @Implementation
    protected synchronized int playbackPause(int funHandle) {
        if (playback(funHandle) == null) {
            return -1;
        }
        playback.play(false);
        return 0;
    }

    @Implementation
    protected synchronized int playbackContinue(int funHandle) {
        if (playback(funHandle) == null) {
            return -1;
        }
        playback.play(true);
        return 0;
    }

    @Implementation
    protected synchronized int playbackStop(int funHandle) {
        if (playback(funHandle) == null) {
            return -1;
        }
        playback = null;
        return 0;
    }

    @Implementation
    protected synchronized int GetPlaybackTimestamp() {
        return playback == null ? 0 : (int) playback.position();
    }

    @Implementation
    protected synchronized int GetPlaybackTexture() {
        return playback == null ? 0 : playback.handle;
    }

    @Implementation
    protected synchronized void InitPlaybackBuffer() {
        playbackBuffer = true;
    }

    @Implementation
    protected synchronized void ReleasePlaybackBuffer() {
        playbackBuffer = false;
    }

    @Implementation
    protected synchronized byte[] GetPlayBackAudioBuffer() {
        return playbackBuffer && playback != null && playback.playing ? playback.audio() : null;
    }

    @Implementation
    protected synchronized int PCaptureImage(String filePath) {
        if (playback == null) {
            return -1;
        }
        playback.capture(filePath);
        sdk.MediaMsg(playback.handle, 0, 0);
        return 0;
    }

    @Implementation
    protected synchronized int PRecordVideo(String filePath) {
        if (playback == null) {
            return -1;
        }
        playback.record(filePath);
        return 0;
    }

    private static String setting(String name) {
        return SETTINGS.getProperty(name, "");
    }

    private static int setting(String name, int otherwise) {
        return Integer.parseInt(SETTINGS.getProperty(name, "" + otherwise));
    }

    private static boolean isRecorder(String id, String ip, int port) {
        return id != null ? id.equals(setting("id"))
                : setting("ip").equals(ip) && port == setting("port", 0);
    }

    private static boolean isUser(String user, String pwd) {
        return setting("user").equals(user) && setting("password").equals(pwd);
    }

    /** Seconds that the recorder's wall clock runs ahead of epoch time. */
    private static long offset() {
        return TimeZone.getDefault().getRawOffset() / 3_600_000 * 3600L;
    }

    /** The channel's records, in recorder seconds, that meet from..to. */
    static List<Map<String, String>> records(int channel, long from, long to) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        String records = setting("records." + (channel + 1));
        for (long day = Math.floorDiv(from, DAY); day <= Math.floorDiv(to, DAY); day++) {
            for (String record : records.isEmpty() ? new String[0] : records.split(",")) {
                String[] times = record.split("-");
                long start = day * DAY + secondOfDay(times[0]);
                long end = day * DAY + secondOfDay(times[1]);
                if (end >= from && start <= to) {
                    Map<String, String> file = new HashMap<String, String>();
                    file.put("startTime", "" + start);
                    file.put("endTime", "" + end);
                    found.add(file);
                }
            }
        }
        return found;
    }

    private static long secondOfDay(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600L + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
}
