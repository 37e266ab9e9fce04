package com.nordatra.eseeplugin.utils;

import android.content.Context;

/**
 * Looks resources up by type and name in the app's own package, so the screens need no R class.
 */
public class MResource {

	/**
	 * @return the id of that resource, or 0 when the app has none by that name
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
