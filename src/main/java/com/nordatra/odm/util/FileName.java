package com.nordatra.odm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileName {

	/**
	 * A file name from the current date and time, e.g. 20261217_143005; the caller adds the
	 * extension.
	 */
	public static String generateFileName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}
}
