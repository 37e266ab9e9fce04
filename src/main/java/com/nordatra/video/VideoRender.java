package com.nordatra.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live renderer: keeps one slot per channel of the container's mVideoList, connects them through
 * the SDK and draws each slot's picture in its cell of the screen layout (mScreen: count cells,
 * each [x, y, w, h] on a 12x12 grid). Slot i shows on page i / count, cell i % count.
 */
public class VideoRender implements GLSurfaceView.Renderer {
	public static final int MAX_VIDEO = 16;
	private static final int TIMEOUT = 15;

	/**
	 * The state of one channel's video.
	 */
	public static class VideoItem {
		public int mConnectorHandle;
		public int texture;
		public int bitrate;
		public int iserror;
		public boolean isRecord;
		public boolean isAudio;
		public boolean isPlay;
	}

	public final videoconnect mConnector;
	public final VideoItem[] mVideo = new VideoItem[MAX_VIDEO];
	public int mCurrentIndex = 0;
	public int mCurrentPage = 0;
	public int mPageCount = 1;
	public boolean mPageAnimation = false;
	public boolean mScreenModeAnimation = false;
	public JSONObject mScreen;
	/** Name, without extension, of the last snapshot or recording under EROCAM. */
	public String fileName;

	private final Context mContext;
	private final EseeVideoContainer mContainer;
	private OnVideoChange mCallBack;
	private int mProgram;
	/** Top left, 0..1, of the zoomed window drawn last. */
	private float mZoomLeft, mZoomTop;

	private final String vertexShaderCode = "attribute vec4 vPosition;"
			+ "attribute vec2 a_TexCoordinate;" + "varying vec2 v_TexCoordinate;"
			+ "void main() {" + "  gl_Position = vPosition;"
			+ "  v_TexCoordinate = a_TexCoordinate;" + "}";
	private final String fragmentShaderCode = "precision mediump float;"
			+ "uniform sampler2D u_Texture;" + "varying vec2 v_TexCoordinate;"
			+ "void main() {" + "  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);" + "}";

	public VideoRender(Context context, EseeVideoContainer container) {
		mContext = context;
		mContainer = container;
		for (int i = 0; i < MAX_VIDEO; i++) {
			mVideo[i] = new VideoItem();
		}
		mConnector = new videoconnect(this);
	}

	public void setCallBack(OnVideoChange callBack) {
		mCallBack = callBack;
	}

	/**
	 * Connects and opens every entry of the container's list, by IP when its verify holds the
	 * port, else by device id. The selection goes back to the first slot.
	 */
	public void ConnectVideo() {
		for (int i = 0; i < videoCount(); i++) {
			JSONObject video = mContainer.mVideoList.optJSONObject(i);
			String devid = video.optString("devid");
			String user = video.optString("user");
			String pwd = video.optString("pwd");
			String verify = video.optString("verify");
			int channel = video.optInt("channel");
			int handle;
			if (verify.length() == 0) {
				handle = mConnector.P_ConnectVideo(devid, user, pwd, verify, channel, TIMEOUT);
			} else {
				handle = mConnector.ConnectVideoByIp(devid, user, pwd,
						Integer.parseInt(verify), channel, TIMEOUT);
			}
			if (handle > 0) {
				mVideo[i].mConnectorHandle = handle;
				mConnector.P_OpenVideo(handle);
			} else {
				mVideo[i].iserror = -1;
			}
		}
		mCurrentIndex = 0;
		calcPages();
	}

	public void DisconnectAllVideo() {
		for (VideoItem video : mVideo) {
			if (video.mConnectorHandle > 0) {
				mConnector.P_StopVideo(video.mConnectorHandle);
				mConnector.P_DisconnectVideo(video.mConnectorHandle);
			}
			video.mConnectorHandle = 0;
			video.texture = 0;
			video.isPlay = false;
		}
	}

	public void setScreenMode(JSONObject screen) {
		mScreen = screen;
		calcPages();
	}

	/**
	 * Goes through the container, so that its mCurrentMode follows.
	 */
	public void AnimationScreenMode(int mode) {
		mContainer.setScreenMode(mode);
	}

	public void ChangePage(boolean previous) {
		if (mPageCount < 2) {
			return;
		}
		mCurrentPage = (mCurrentPage + (previous ? mPageCount - 1 : 1)) % mPageCount;
		mCurrentIndex = mCurrentPage * cellCount();
		notifyChange();
	}

	/**
	 * The slot shown in grid cell (px, py) of the current page becomes the selected one.
	 */
	public void SetSelected(int px, int py) {
		JSONArray cells = mScreen.optJSONArray("position");
		for (int k = 0; k < cells.length(); k++) {
			JSONArray cell = cells.optJSONArray(k);
			if (px >= cell.optInt(0) && px < cell.optInt(0) + cell.optInt(2)
					&& py >= cell.optInt(1) && py < cell.optInt(1) + cell.optInt(3)) {
				int index = mCurrentPage * cells.length() + k;
				if (index < videoCount()) {
					mCurrentIndex = index;
					notifyChange();
				}
				return;
			}
		}
	}

	/**
	 * A new pinch goes on from the window shown now: the container adds the new focus to it.
	 */
	public void SetLastPosition() {
		mContainer.mLastx = mZoomLeft;
		mContainer.mLasty = mZoomTop;
	}

	/** The SDK's first picture of that video. */
	public void SetVideoTexture(int handle, int texture) {
		for (VideoItem video : mVideo) {
			if (video.mConnectorHandle == handle) {
				video.texture = texture;
				video.isPlay = true;
				video.iserror = 0;
			}
		}
	}

	public void SetVideoError(int handle, int msg) {
		for (VideoItem video : mVideo) {
			if (video.mConnectorHandle == handle) {
				video.iserror = msg;
				video.isPlay = false;
			}
		}
	}

	/**
	 * The SDK has finished a snapshot or recording: the file that fileName names goes to the
	 * system's media store.
	 */
	public void putToSystem() {
		File folder = new File(Environment.getExternalStorageDirectory(), "EROCAM");
		for (String type : new String[] { ".png", ".mp4" }) {
			File file = new File(folder, fileName + type);
			if (file.exists()) {
				mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(file)));
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		mProgram = ToolsUtil.createAndLinkProgram(
				ToolsUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode),
				ToolsUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode),
				new String[] { "vPosition", "a_TexCoordinate" });
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		JSONArray cells = mScreen.optJSONArray("position");
		for (int k = 0; k < cells.length(); k++) {
			int index = mCurrentPage * cells.length() + k;
			if (index >= MAX_VIDEO || mVideo[index].texture == 0) {
				continue;
			}
			// Grid cell (0, 0) is the top left; GL's y runs up from -1 to 1.
			JSONArray cell = cells.optJSONArray(k);
			float w = cell.optInt(2) / 6f;
			float h = cell.optInt(3) / 6f;
			ToolsUtil.drawTexture(mProgram, null, mVideo[index].texture,
					cell.optInt(0) / 6f - 1, 1 - cell.optInt(1) / 6f - h, w, h,
					cells.length() == 1 ? zoomWindow() : ToolsUtil.FULL_PICTURE);
		}
	}

	/**
	 * The part of the picture shown at the container's zoom: 1/mScale wide, placed as checkmLast
	 * keeps it.
	 */
	private float[] zoomWindow() {
		if (mContainer.mScale <= 1) {
			return ToolsUtil.FULL_PICTURE;
		}
		float size = 1 / mContainer.mScale;
		mZoomLeft = mContainer.mLastx - size * mContainer.mCenterx;
		mZoomTop = mContainer.mLasty - size * mContainer.mCentery;
		return new float[] { mZoomLeft, mZoomTop, mZoomLeft + size, mZoomTop + size };
	}

	private int videoCount() {
		return mContainer.mVideoList == null ? 0
				: Math.min(mContainer.mVideoList.length(), MAX_VIDEO);
	}

	private int cellCount() {
		return mScreen.optInt("count", 1);
	}

	private void calcPages() {
		mPageCount = Math.max(1, (videoCount() + cellCount() - 1) / cellCount());
		mCurrentPage = Math.min(mCurrentIndex / cellCount(), mPageCount - 1);
		notifyChange();
	}

	private void notifyChange() {
		if (mCallBack != null) {
			mCallBack.onVideoChange(mCurrentIndex, mCurrentPage);
		}
	}
}
