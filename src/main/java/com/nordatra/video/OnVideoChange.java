package com.nordatra.video;

/**
 * Told by VideoRender when the selected video or the page changes.
 */
public interface OnVideoChange {
	public void onVideoChange(int currentIndex, int currentPage);
}
