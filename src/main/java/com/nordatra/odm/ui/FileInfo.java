package com.nordatra.odm.ui;

import java.util.Calendar;

/**
 * One record on the time bar.
 */
public class FileInfo {
	public final int type;
	public final Calendar start;
	public final Calendar end;

	public FileInfo(int type, Calendar start, Calendar end) {
		this.type = type;
		this.start = start;
		this.end = end;
	}
}
