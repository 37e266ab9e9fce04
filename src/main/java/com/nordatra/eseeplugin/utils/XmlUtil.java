/*
 * Converts device XML replies to JSON text and wraps XML settings in an HTTP request. xmlTojson
 * reads the whole stream, starts at the first "<juan" and turns the attributes of the element
 * after the root into a one-level JSON object under that element's name. xmlParserhttp prefixes a
 * setting with a POST request line and headers, returning the bytes that EseeLivePlugin sends.
 */
package com.nordatra.eseeplugin.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtil {
	private static final String START_HEAD = "<juan";
	private static final int BUFFER_SIZE = 1024;
	// 只实现了两层的协议
	public static String xmlTojson(InputStream is)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		byte[] acceptData = new byte[BUFFER_SIZE];
		try {
			int length = 0;
			// Reads until end of stream; an IOException keeps only the bytes read so far.
			while ((length = is.read(acceptData, 0, BUFFER_SIZE)) != -1) {
				ous.write(acceptData, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String acceptStr = new String(ous.toByteArray(), "UTF-8");
		StringBuffer sb = new StringBuffer();
		// Any text before "<juan" is dropped; without it the result is an empty string.
		int start = acceptStr.indexOf(START_HEAD);
		if (start != -1) {
			String sub = acceptStr.substring(start);
			Log
					.d("XMLTOJSON", sub+"");
			ByteArrayInputStream mStringInputStream = new ByteArrayInputStream(
					sub.getBytes("UTF-8"));
			try {
				XmlPullParserFactory mFactory = XmlPullParserFactory
						.newInstance();
				XmlPullParser mXmlPullParser = mFactory.newPullParser();
				mXmlPullParser.setInput(mStringInputStream, "UTF-8");
				mXmlPullParser.getEventType();
				// The substring begins at "<juan", so this step lands on the root start tag.
				mXmlPullParser.next();
				// This is the first tag after the root tag, past any whitespace, so only a child
				// that follows it is converted.
				int second = mXmlPullParser.nextTag();
				if (second != XmlPullParser.END_DOCUMENT) {
					try {
						Log.d("XMLTOJSON", "what happen??  " + second);
						sb.append("{\"");
						switch (second) {

						case XmlPullParser.START_TAG:
							Log.d("XMLTOJSON", "what?");
							// Numbers and literals go in unquoted, other values as strings. For
							// example, <juan><set a="1" b="2"/></juan> gives
							// {"set":{"a":1,"b":2}}.
							sb.append(mXmlPullParser.getName() + "\":{");
							for (int i = 0; i < mXmlPullParser
									.getAttributeCount(); i++) {
								if (i != mXmlPullParser.getAttributeCount() - 1) {
									sb
											.append("\""
													+ mXmlPullParser
															.getAttributeName(i)
													+ "\":"
													+ com.nordatra.video.XmlUtil.jsonValue(mXmlPullParser
															.getAttributeValue(i))
													+ ",");
								} else {
									// The closing braces follow the last attribute, or the tag
									// name when there is none.
									sb
											.append("\""
													+ mXmlPullParser
															.getAttributeName(i)
													+ "\":"
													+ com.nordatra.video.XmlUtil.jsonValue(mXmlPullParser
															.getAttributeValue(i))
													+ "}}");
								}
							}
							if (mXmlPullParser.getAttributeCount() == 0) {
								sb.append("}}");
							}

							break;
						}

					} catch (NumberFormatException e1) {

						e1.printStackTrace();
					}

				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("XMLTOJSON", sb.toString());
		}
		return sb.toString();
	}

	public static byte[] xmlParserhttp(String xmlSetting) {
		// Content-Length and the final bytes both use the platform default charset, so the length
		// matches the body; for example "<a/>" gives Content-Length: 4.
		byte[] xmlByte = xmlSetting.getBytes();
		String request = "POST /cgi-bin/gw.cgi HTTP/1.1\r\n"
				+ "Connection: close\r\n" + "Content-Length: "
				+ xmlByte.length + "\r\n" + "Host:203.0.113.10:8088\r\n\r\n"
				+ xmlSetting;
		Log.d("xumUtil", request);
		return request.getBytes();
	}
}
