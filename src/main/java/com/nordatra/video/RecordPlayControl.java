package com.nordatra.video;

import android.content.Context;

import com.nordatra.odm.util.ThreadPoolService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Playback's calls to the SDK. Connecting, logging in and searching wait on the recorder, so they
 * run on ThreadPoolService and report to the RecordPlayer, then to the listener, from there.
 */
public class RecordPlayControl {
	private static final int TIMEOUT = 15;
	private final videoconnect mConnect;
	private final RecordVideoRenderer mRenderer;
	private loginRecordListener mLoginListener;
	private searchRecordListener mSearchListener;

	public interface loginRecordListener {
		/**
		 * @param errorCode -1 no connection, 0 logged in, 1 timeout, 2 wrong user or password
		 */
		public void onLogin(int p2pHandler, int errorCode);
	}

	public interface searchRecordListener {
		/**
		 * @param startRecordTime the first record's start, in recorder seconds
		 * @param list every record found, with decimal startTime and endTime
		 */
		public void onSearchRecordListener(boolean isSearchSuccess, long startRecordTime,
				long endRecordTime, int SearchHandler, List<Map<String, String>> list);
	}

	public RecordPlayControl(Context context, videoconnect connect, RecordVideoRenderer renderer) {
		mConnect = connect;
		mRenderer = renderer;
	}

	public void setOnLoginListener(loginRecordListener listener) {
		mLoginListener = listener;
	}

	public void setOnSearchRecordListener(searchRecordListener listener) {
		mSearchListener = listener;
	}

	/**
	 * Connects by IP and port when devIdOrIp holds a dot, else by device id, then logs in.
	 */
	public void AplConnect(final String devIdOrIp, final int p2pHandler, final String name,
			final String pwd, String verify, final int port) {
		ThreadPoolService.instance().submit(new Runnable() {
			@Override
			public void run() {
				int connect = devIdOrIp.contains(".")
						? mConnect.connectdevice3(p2pHandler, null, devIdOrIp, port)
						: mConnect.connectdevice3(p2pHandler, devIdOrIp, null, 1);
				int error = connect == 0 ? mConnect.loginDevice(name, pwd, p2pHandler) : -1;
				mRenderer.player.onLogin(p2pHandler, error);
				if (mLoginListener != null) {
					mLoginListener.onLogin(p2pHandler, error);
				}
			}
		});
	}

	/**
	 * Searches the records of the channel between start and end; it succeeds when it finds any.
	 */
	public void AsearchRecord(final int p2pHandler, final char[] channel, final int n,
			final long start, final long end, final int timeout) {
		ThreadPoolService.instance().submit(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				int handle = mConnect.findFileTaskStart(p2pHandler, channel, n, start, end, timeout);
				if (handle > 0) {
					int count = mConnect.findFileCount(handle);
					for (int i = 0; i < count; i++) {
						list.add((Map<String, String>) mConnect.findFileNext(handle));
					}
					mConnect.findFileTaskClose(handle);
				}
				boolean found = !list.isEmpty();
				long startRecordTime = found ? Long.valueOf(list.get(0).get("startTime")) : 0;
				long endRecordTime = found ? Long.valueOf(list.get(0).get("endTime")) : 0;
				mRenderer.player.onSearchRecordListener(found, startRecordTime, endRecordTime,
						handle, list);
				if (mSearchListener != null) {
					mSearchListener.onSearchRecordListener(found, startRecordTime, endRecordTime,
							handle, list);
				}
			}
		});
	}

	/**
	 * @return the playback handle, 0 when no record covers start
	 */
	public int startPlayback(int p2pHandler, char[] channel, long start, long end, int type) {
		int handle = mConnect.playbackStart(p2pHandler, channel, type, start, end, TIMEOUT);
		mRenderer.video.isplay = handle != 0;
		return handle;
	}

	public void stopPlayback(int playbackHandler) {
		mConnect.playbackStop(playbackHandler);
	}

	public void pausePlayback(int playbackHandler) {
		mConnect.playbackPause(playbackHandler);
	}

	public void resumePlayback(int playbackHandler) {
		mConnect.playbackContinue(playbackHandler);
	}
}
