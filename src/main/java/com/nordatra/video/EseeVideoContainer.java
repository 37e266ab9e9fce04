/*
 * Hosts a grid of video streams on an OpenGL surface and turns touch input into selection, paging,
 * zoom and pan for the VideoRender it creates. Gestures from onTouchEvent go to a tap/scroll/fling
 * detector when one finger is down, or to a pinch detector in single-view mode; both update shared
 * zoom and pan fields in normalized 0..1 view coordinates. Layouts come from a JSON table of seven
 * arrangements on a 12x12 grid, and setScreenMode hands the chosen one to the renderer. Playback,
 * capture, recording, bitrate and PTZ calls act on the renderer's video at its current index, and
 * audio is pulled on a pooled thread while a volatile flag stays set.
 */
package com.nordatra.video;

import android.content.Context;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.nordatra.odm.util.ThreadPoolService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EseeVideoContainer extends GLSurfaceView {
	/**
	 * Written on the calling thread by playAudio and stopAudio and read by the pooled audio loop,
	 * so volatile makes a stop visible to that loop.
	 */
	private volatile boolean isAudioPlay = false;

	public EseeVideoContainer(Context context) {
		super(context);
		this.mContext = context;
		mRenderer = new VideoRender(context, this);
		if (!isInEditMode()) {
			Init();
		}
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			Log.d("EseeVideoContainer", mScreenConfig.toString());
			// Starts the renderer on the four-view layout at index 1, while mCurrentMode stays -1
			// until setScreenMode is called.
			mRenderer.mScreen = mScreenConfig.getJSONObject(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public EseeVideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mRenderer = new VideoRender(context, this);
		if (!isInEditMode()) {
			Init();
		}
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			Log.d("EseeVideoContainer", mScreenConfig.toString());
			mRenderer.mScreen = mScreenConfig.getJSONObject(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final VideoRender mRenderer;
	public JSONArray mVideoList;
	/**
	 * Current zoom factor, where 1 means unzoomed; the gesture handlers pan and fling only while
	 * it is above 1.
	 */
	public float mScale = 1.0f;
	/**
	 * Zoom committed when a pinch ends; onScale multiplies it by the gesture's factor, so each
	 * pinch continues from the previous zoom.
	 */
	public float mLastScale = 1.0f;
	public float mCenterx, mCentery;
	/**
	 * Pan position in normalized view coordinates; -1 means no zoom position has been set yet,
	 * which calcCenter checks.
	 */
	public float mLastx = -1.0f, mLasty = -1.0f;
	public float mLastXStep = 0.0f, mLastYStep = 0.0f;
	public float mLastSpeedX = 0, mLastSpeedY = 0;
	private Context mContext;
	private int mCurrentMode = -1;
	/**
	 * Layout saved by a double tap into single view, so a second double tap can animate back to
	 * it; -1 means none is saved.
	 */
	private int mOldMode = -1;
	private VideoAudioTrack audioTrack;
	private float wunit, hunit;
	/**
	 * Screen counts in the same order as the layouts in S_SCREENCONFIG, so index i here matches
	 * mode i.
	 */
	private int[] mScreenCount = new int[] { 1, 4, 6, 8, 9, 13, 16 };
	/**
	 * Each layout lists one entry per view of four numbers in 12x12 grid units; the four-view
	 * layout, for example, splits the grid into four 6-by-6 quarters.
	 */
	private String S_SCREENCONFIG = "[{\"count\":1,\"position\":[[0,0,12,12]]},{\"count\":4,\"position\":[[0,0,6,6],[6,0,6,6],[0,6,6,6],[6,6,6,6]]},{\"count\":6,\"position\":[[0,0,8,8],[8,0,4,4],[8,4,4,4],[0,8,4,4],[4,8,4,4],[8,8,4,4]]},{\"count\":8,\"position\":[[0,0,9,9],[9,0,3,3],[9,3,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]},{\"count\":9,\"position\":[[0,0,4,4],[4,0,4,4],[8,0,4,4],[0,4,4,4],[4,4,4,4],[8,4,4,4],[0,8,4,4],[4,8,4,4],[8,8,4,4]]},{\"count\":13,\"position\":[[0,0,3,3],[3,0,3,3],[6,0,3,3],[9,0,3,3],[0,3,3,3],[3,3,6,6],[9,3,3,3],[0,6,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]},{\"count\":16,\"position\":[[0,0,3,3],[3,0,3,3],[6,0,3,3],[9,0,3,3],[0,3,3,3],[3,3,3,3],[6,3,3,3],[9,3,3,3],[0,6,3,3],[3,6,3,3],[6,6,3,3],[9,6,3,3],[0,9,3,3],[3,9,3,3],[6,9,3,3],[9,9,3,3]]}]";
	private JSONArray mScreenConfig;
	private final GestureDetector mGesDetect = new GestureDetector(
			getContext(), new MyOnGestureListener());
	private final ScaleGestureDetector ScaleGesture = new ScaleGestureDetector(
			getContext(), new ScaleGestureListener());

	class MyOnGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			SetSelected(e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1,
								MotionEvent e2, float distanceX, float distanceY) {
			Log.i(getClass().getName(), "onScroll-----"
					+ getActionName(e2.getAction()) + "distanceX:"
					+ distanceX + ",distanceY:" + distanceY);
			if (mScale > 1) {
				PanVideo(distanceX, distanceY);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1,
							   MotionEvent e2, float velocityX,
							   float velocityY) {
			Log.i(getClass().getName(), "onFling-----velocityX:"
					+ getabs(e1.getX(), e2.getX())
					+ ",velocityY:"
					+ getabs(e1.getY(), e2.getY()));
			// When zoomed, the fling only records its velocity; when unzoomed, a one-finger swipe
			// longer than 200 px changes page, and a rightward swipe passes true.
			if (mScale > 1) {
				mLastSpeedX = velocityX;
				mLastSpeedY = velocityY;
			} else if ((e1.getPointerCount() == 1)
					&& (getabs(e1.getX(), e2.getX()) > 200.0f)) {
				mRenderer.ChangePage(e2.getX() > e1
						.getX());
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			SetSelected(e.getX(), e.getY());
			// A double tap while zoomed only resets zoom and pan, and it does not change the
			// layout.
			if (mScale > 1) {
				mScale = 1.0f;
				mLastScale = 1.0f;
				mLastx = -1.0f;
				mLasty = -1.0f;
				return true;
			}
			// Toggles between single view (mode 0) and the earlier layout: from mode 4 it saves 4
			// and animates to 0, and a later double tap in mode 0 animates back to 4 and clears
			// the saved mode.
			if (mCurrentMode == 0) {
				if (mOldMode > 0) {
					mRenderer.AnimationScreenMode(mOldMode);
					mOldMode = -1;
				}
				return true;
			}
			mOldMode = mCurrentMode;
			mRenderer.AnimationScreenMode(0);
			return true;
		}

	}

	public class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the start of the pinch, so with mLastScale 2 and factor
			// 0.4 the product 0.8 is clamped to 1.
			if (mLastScale * detector.getScaleFactor() < 1) {
				mScale = 1;
			} else {
				mScale = mLastScale * detector.getScaleFactor();
			}
			Log.d("onScale", "scale:" + mScale + ",x:" + mCenterx + ",y:"
					+ mCentery);
			// Returning false keeps the detector measuring from the gesture start, which the
			// multiplication by mLastScale relies on.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mCenterx = detector.getFocusX();
			mCentery = detector.getFocusY();
			calcCenter();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d("onScaleEnd", "....................................Scale End");
			mLastScale = mScale;
		}

	}

	private void Init() {
		// 8000 Hz mono 16-bit PCM is the format the pulled audio buffers are played in.
		audioTrack = new VideoAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// GLSurfaceView requires the client version to be set before setRenderer, which also
		// starts the render thread.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
	}

	public void ConnectVideo() {
		mRenderer.ConnectVideo();
	}

	public void DisConnectVideo() {
		mRenderer.DisconnectAllVideo();
	}

	private String getActionName(int action) {
		String str = "";
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			str = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			str = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			str = "ACTION_MOVE";
			break;
		}
		return str;
	}

	private float getabs(float v1, float v2) {
		float f1 = v1 - v2;
		if (f1 < 0.0F)
			f1 = -1.0F * f1;
		return f1;
	}

	public byte[] GetAudioBuffer(int handle) {
		return mRenderer.mConnector.P_GetAudioBuffer(handle);
	}

	public void setBitrate(int brate) {
		mRenderer.mVideo[mRenderer.mCurrentIndex].bitrate = brate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("onTouch", ("onTouch:di yi ci"));
		// Touches are consumed and dropped while a page or layout animation runs, so gestures
		// cannot change state mid-animation.
		if ((mRenderer.mPageAnimation) || (mRenderer.mScreenModeAnimation)) {
			return true;
		}
		Log.d("onTouch",
				"onTouch:\u6769\u6b13\u5677\u93c4\ue21b\u589c\u9354\u8de8\u6b91\u935d\ufffd:" + event.getPointerCount());
		// Pinch zoom is only passed to its detector in mode 0, so multi-finger input in other
		// layouts is ignored.
		if (event.getPointerCount() == 1) {
			mGesDetect.onTouchEvent(event);
		} else if (mCurrentMode == 0) {
			ScaleGesture.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * With scale s the visible window is 1/s wide and its left edge is mLastx - mCenterx/s; this
	 * clamps the edges into 0..1. For s=2 and center 0.5, mLastx ends up between 0.25 and 0.75.
	 */
	public void checkmLast() {
		float f1 = 1 / mScale;
		float f2 = mLastx - f1 * mCenterx;
		float f3 = f2 + f1;
		float f4 = mLasty - f1 * mCentery;
		float f5 = f4 + f1;
		if (f2 < 0) {
			mLastx = (f1 * mCenterx);
		}
		if (f3 > 1) {
			mLastx = (1 - f1 + f1 * mCenterx);
		}
		if (f4 < 0) {
			mLasty = (f1 * mCentery);
		}
		if (f5 > 1) {
			mLasty = (1 - f1 + f1 * mCentery);
		}
	}

	/**
	 * Converts the pinch focus from pixels to fractions of the view, so a focus at 250 px on a
	 * 1000 px width gives 0.25.
	 */
	public void calcCenter() {
		mCenterx /= getWidth();
		mCentery /= getHeight();
		// On the first zoom the pan position starts at the focus; later zooms ask the renderer to
		// record its position and then shift by the focus scaled by the current zoom.
		if (mLastx < 0) {
			mLastx = mCenterx;
			mLasty = mCentery;
		} else {
			mRenderer.SetLastPosition();
			mLastx += mCenterx / mScale;
			mLasty += mCentery / mScale;
		}
	}

	/**
	 * Pixel scroll distance becomes a normalized step divided by zoom: 100 px on a 1000 px width
	 * at scale 2 moves 0.05.
	 */
	public void PanVideo(float x, float y) {
		x = x / getWidth() / mScale;
		y = y / getHeight() / mScale;
		mLastx += x;
		mLasty += y;
		checkmLast();
		mLastXStep = x;
		mLastYStep = y;
	}

	public void setVideoChangeCallBack(OnVideoChange videoChangeCallback) {
		mRenderer.setCallBack(videoChangeCallback);
	}

	/**
	 * Builds one entry per channel for the same device and replaces mVideoList; an empty channel
	 * array gives an empty list.
	 */
	public void setConnectDeviceInfo(String host, String pwd, String user,
									int verify, int[] channel) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < channel.length; i++) {
			JSONObject data = new JSONObject();
			try {
				data.put("devid", host);
				data.put("user", user);
				data.put("pwd", pwd);
				data.put("channel", channel[i]);
				// The numeric verify value is kept only when the host contains a dot; otherwise an
				// empty string is stored.
				if (host.contains(".")) {
					data.put("verify", verify);
				} else {
					data.put("verify", "");
				}
				array.put(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mVideoList = array;
	}

	public void resetError() {
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			(mRenderer.mVideo[i]).iserror = 0;
		}
	}

	public int getVideoHandler() {
		return (mRenderer.mVideo[mRenderer.mCurrentIndex]).mConnectorHandle;
	}

	public int getBitrate() {
		return (mRenderer.mVideo[mRenderer.mCurrentIndex]).bitrate;
	}

	public void setRecord(boolean isRecord) {
		(mRenderer.mVideo[mRenderer.mCurrentIndex]).isRecord = isRecord;
	}

	public boolean getRecord() {
		return (mRenderer.mVideo[mRenderer.mCurrentIndex]).isRecord;
	}

	public int getVideoIndex() {
		return mRenderer.mCurrentIndex;
	}

	public int getVideoPagerCount() {
		return mRenderer.mPageCount;
	}

	public int getVideoCurrPager() {
		return mRenderer.mCurrentPage;
	}

	public void CaptureImage(String st) {
		mRenderer.mConnector.P_CaptureImage(getVideoHandler(), st);
	}

	public void RecordVideo(String st) {
		mRenderer.mConnector.P_RecordVideo(getVideoHandler(), st);
	}

	/**
	 * The track is initialized and the flag set before the loop is submitted, so the loop does not
	 * end as soon as it starts.
	 */
	public void playAudio() {
		audioTrack.init();
		isAudioPlay = true;
		audioThread();
	}

	public void stopAudio() {
		audioTrack.stop();
		isAudioPlay = false;
		audioTrack.release();
	}

	public void audioThread() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				audioTrack.play();
				// The handle is read on each pass, so the audio follows the current selection;
				// when no data is returned the loop sleeps 10 ms instead of spinning.
				while (isAudioPlay) {
					byte[] data = mRenderer.mConnector.P_GetAudioBuffer(getVideoHandler());
					if (data != null && data.length != 0) {
						audioTrack.playAudioTrack(data, 0, data.length);
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		ThreadPoolService.instance().submit(r);
	}

	/**
	 * Reads and clears the flag: returns true for the first video with isAudio set and resets that
	 * one flag to false.
	 */
	public boolean getCheckAudioIsPlay() {
		boolean cap = false;
		for (int i = 0; i < mRenderer.mVideo.length; i++) {
			if (mRenderer.mVideo[i].isAudio == true) {
				cap = mRenderer.mVideo[i].isAudio;
				mRenderer.mVideo[i].isAudio = false;
				break;
			}
		}
		return cap;
	}

	public void setIsAudio(boolean isAudio) {
		mRenderer.mVideo[mRenderer.mCurrentIndex].isAudio = isAudio;
	}

	public boolean getVideoState() {
		return mRenderer.mVideo[mRenderer.mCurrentIndex].isPlay;
	}

	public boolean checkAllVideoIsRecord() {
		boolean capture = false;
		OUT: for (int i = 0; i < mRenderer.mVideo.length; i++) {
			if (mRenderer.mVideo[i] != null) {
				if (mRenderer.mVideo[i].isRecord) {
					capture = true;
					break OUT;
				}
			}
		}
		return capture;
	}

	public void setScreenMode(int mode) {
		// Accepts 0 to 6, one per layout in S_SCREENCONFIG.
		if (mode < 0 || mode > 6) {
			return;
		}
		// Zoom and pan are reset even when the requested mode is already active, before the early
		// return.
		mScale = 1.0f;
		mLastScale = 1.0f;
		mLastx = -1.0f;
		mLasty = -1.0f;

		if (mode == mCurrentMode) {
			return;
		}
		mCurrentMode = mode;
		try {
			if (mScreenConfig == null) {
				mScreenConfig = new JSONArray(S_SCREENCONFIG);
			}
			JSONObject scn = mScreenConfig.getJSONObject(mCurrentMode);
			mRenderer.setScreenMode(scn);
			requestRender();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void ptz(int act) {
		// The third argument is 1 for any command other than JA_PTZ_CMD_NULL and 0 for that
		// command.
		if (act != videoconnect.JA_PTZ_CMD_NULL) {
			mRenderer.mConnector.ptzCtrl(getVideoHandler(), act, 1);
		} else {
			mRenderer.mConnector.ptzCtrl(getVideoHandler(), act, 0);
		}
	}

	private void SetSelected(float x, float y) {
		// A tap before any layout is chosen first switches to the four-view layout, so the
		// renderer has cells to select.
		if (mCurrentMode < 0) {
			setScreenMode(1);
		}
		// The view is laid out on a 12x12 grid of cells
		wunit = getWidth() / 12f;
		hunit = getHeight() / 12f;
		// Maps the tap to a grid cell: on a 1080 px wide view each cell is 90 px, so x=500 gives
		// column 5.
		int px = (int) (x / wunit);
		int py = (int) (y / hunit);

		mRenderer.SetSelected(px, py);
		Log.i(getClass().getName(), "onSingleTapUp-----" + px + "," + py);
		requestRender();
	}
}
