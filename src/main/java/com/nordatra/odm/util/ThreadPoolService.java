package com.nordatra.odm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the work that must stay off the UI thread: SDK calls that wait on the
 * recorder and the audio and time polling loops.
 */
public class ThreadPoolService {
	private static final ThreadPoolService INSTANCE = new ThreadPoolService();
	private final ExecutorService mPool = Executors.newCachedThreadPool();

	public static ThreadPoolService instance() {
		return INSTANCE;
	}

	public void submit(Runnable task) {
		mPool.submit(task);
	}
}
