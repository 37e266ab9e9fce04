package com.nordatra.video;

/**
 * Told the play position (recorder seconds) on every frame drawn while playing.
 */
public interface RealTimeListener {
	public void realTime(int time);
}
