package com.nordatra.video;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM that the SDK hands out. init() makes a new track and starts it, so it can be
 * called again after release().
 */
public class VideoAudioTrack {
	private final int mSampleRate;
	private final int mChannelConfig;
	private final int mAudioFormat;
	private AudioTrack mAudioTrack;

	public VideoAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
		mSampleRate = sampleRate;
		mChannelConfig = channelConfig;
		mAudioFormat = audioFormat;
	}

	public void init() {
		release();
		int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig,
				mAudioFormat, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void play() {
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	public void stop() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
		}
	}

	/**
	 * Does nothing when no track was made, as when audio never started.
	 */
	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public int playAudioTrack(byte[] data, int offset, int length) {
		AudioTrack track = mAudioTrack;
		return track == null ? 0 : track.write(data, offset, length);
	}
}
