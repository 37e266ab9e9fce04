package com.nordatra.video;

import android.content.Context;

/**
 * The playback picture in its frame: the SDK's texture (zoomed and panned), else the error text,
 * the loading animation or the no-video background, and the record mark while recording.
 */
public class Video {

	public int mProgram;
	public int mProgram1;
	public boolean isloading = true;
	public int error = 0;
	public boolean cangetvideo = false;
	public boolean isplay = false;
	public boolean isrecord = false;
	/** Zoom committed at the last pinch's end, and the zoom now. */
	public float lscaleRate = 1.0f;
	public float nscaleRate = 1.0f;
	/** Pinch focus, in pixels until setScaleCenter makes it 0..1. */
	public float centerX, centerY;
	public float mLastSpeedX, mLastSpeedY;

	private final RecordVideoRenderer mRenderer;
	private float mX, mY, mWidth, mHeight;
	/** How far panning has moved the zoomed window, 0..1 of the picture. */
	private float mPanX, mPanY;

	public Video(float x, float y, float w, float h, Context context, RecordVideoRenderer renderer) {
		mRenderer = renderer;
		setFrame(x, y, w, h);
	}

	public void setFrame(float x, float y, float w, float h) {
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;
	}

	public void setScaleCenter(float width, float height) {
		centerX /= width;
		centerY /= height;
	}

	/**
	 * Moves the zoomed window by a scroll in pixels, keeping it inside the picture.
	 */
	public void panVideo(float dx, float dy, float width, float height) {
		float[] window = window();
		mPanX += limit(window[0] + dx / width / nscaleRate, window[2] - window[0]) - window[0];
		mPanY += limit(window[1] + dy / height / nscaleRate, window[3] - window[1]) - window[1];
	}

	public void onDraw(float[] mvp) {
		int texture;
		float[] crop = ToolsUtil.FULL_PICTURE;
		if (cangetvideo) {
			texture = mRenderer.connect.GetPlaybackTexture();
			crop = window();
		} else if (error != 0 && mRenderer.errortextHandle != 0) {
			texture = mRenderer.errortextHandle;
		} else if (isloading) {
			texture = mRenderer.loadingAnimationTextureHandles.get(mRenderer.loadinganimationIndex);
		} else {
			texture = mRenderer.backgroundTextureHandle;
		}
		ToolsUtil.drawTexture(mProgram, mvp, texture, mX, mY, mWidth, mHeight, crop);
		if (isrecord) {
			ToolsUtil.drawTexture(mProgram, mvp,
					mRenderer.recordAnimationTextureHandles.get(mRenderer.recordanimationIndex),
					mX, mY + mHeight * 7 / 8, mWidth / 8, mHeight / 8, ToolsUtil.FULL_PICTURE);
		}
	}

	/**
	 * The part of the picture shown: 1/nscaleRate wide around the pinch focus, moved by panning.
	 */
	private float[] window() {
		float size = 1 / nscaleRate;
		float left = limit(centerX * (1 - size) + mPanX, size);
		float top = limit(centerY * (1 - size) + mPanY, size);
		return new float[] { left, top, left + size, top + size };
	}

	private static float limit(float start, float size) {
		return Math.max(0, Math.min(start, 1 - size));
	}
}
