package com.nordatra.video;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtil {
	private static final int BUFFER_SIZE = 1024;
	private static final String START_HEAD = "<juan";

	/**
	 * 将xml格式转换成json格式
	 * 只解析第一个标签及其属性
	 */
	public static String xmlTojson(InputStream is) throws UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[BUFFER_SIZE];
		try {
			while (true) {
				// Reads the whole stream into memory. An IOException stops reading and keeps
				// whatever bytes had already arrived.
				int read = is.read(buf, 0, BUFFER_SIZE);
				if (read == -1) {
					break;
				}
				baos.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String acceptStr = new String(baos.toByteArray(),"UTF-8");
		// Everything before the first "<juan" is discarded. If the marker never occurs, no parsing
		// is done and an empty string is returned.
		int head = acceptStr.indexOf(START_HEAD);
		StringBuffer stringBuffer = new StringBuffer();//用于接收xml数组将xml转化成json
		if (head != -1) {
			String xmlStr = acceptStr.substring(head);
			
			Log.d("XMLTOJSON", xmlStr + "");
			ByteArrayInputStream bais = new ByteArrayInputStream(
					xmlStr.getBytes("UTF-8"));
			XmlPullParser mXmlPullParser;
			try {
				mXmlPullParser = XmlPullParserFactory.newInstance()
						.newPullParser();
				mXmlPullParser.setInput(bais, "UTF-8");// 为Pull解释器设置要解析的XML数据
				// The first tag after the root, past any whitespace, is the only one converted. An
				// end tag yields just the opening {" text.
				mXmlPullParser.getEventType();
				mXmlPullParser.next();
				int i = mXmlPullParser.nextTag();
				if (i != XmlPullParser.END_DOCUMENT) {
					try {
						Log.d("XMLTOJSON", "what happen??  " + i);
						stringBuffer.append("{" + "\"");
						switch (i) {
						case XmlPullParser.START_TAG:
							Log.d("XMLTOJSON", "what?");
							stringBuffer.append(mXmlPullParser.getName()
									+ "\":{");
							// Every attribute except the last ends with a comma, and the last
							// closes both objects; with none, they are closed after the loop. For
							// example, <a x="1" y="2"> becomes {"a":{"x":1,"y":2}}.
							for (i = 0; i < mXmlPullParser.getAttributeCount(); i++) {
								if (i != mXmlPullParser.getAttributeCount() - 1) {
									stringBuffer.append("\""
											+ mXmlPullParser.getAttributeName(i)
											+ "\":"
											+ jsonValue(mXmlPullParser
													.getAttributeValue(i)) + ",");
								} else {
									stringBuffer.append("\""
											+ mXmlPullParser.getAttributeName(i)
											+ "\":"
											+ jsonValue(mXmlPullParser
													.getAttributeValue(i))
											+ "}}");
								}
							}
							if (mXmlPullParser.getAttributeCount() == 0) {
								stringBuffer.append("}}");
							}
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("XMLTOJSON", stringBuffer.toString());
		}
		return stringBuffer.toString();
	}

	/**
	 * A value that is a JSON number or literal goes in as it is; any other becomes a quoted JSON
	 * string, so <a x="on 1"> gives {"a":{"x":"on 1"}}.
	 */
	public static String jsonValue(String value) {
		return value.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null") ? value
				: JSONObject.quote(value);
	}
	
	/**
	 * 把要发送xml包解析为一个字节数组，供socket发送
	 */
	public static byte[] xmlParserhttp(String xmlSetting){
		byte[] xmlByte;
		// The body is encoded with the platform default charset, the same one used at the return.
		// This keeps Content-Length equal to the byte count of the body that is sent.
		xmlByte = xmlSetting.getBytes();
		String request = "POST /cgi-bin/gw.cgi HTTP/1.1\r\n"+
							 "Connection: close\r\n" +
							 "Content-Length: "+xmlByte.length + "\r\n" +// content length 
							 "Host:203.0.113.10:8088\r\n\r\n" +
							 xmlSetting;
		Log.d("xumUtil", request);
		return request.getBytes();
	}

}
