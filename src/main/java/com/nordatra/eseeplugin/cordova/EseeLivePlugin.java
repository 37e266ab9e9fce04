/*
 * Bridges JavaScript calls to a native device video SDK, dispatching on the action name in
 * execute. Login creates the videoconnect object, connects by device ID or by IP and port with
 * retries, logs in, and stores the credentials and p2p handle on that object. Live and PlayBack
 * read those values to start their activities, so Login must come first. Create_vcon, Send_vcon
 * and VconDestroy share vcon_handle, built on the login's p2p handle, and replies arrive later
 * through onRecVconListener. ScanQrCode returns the scanned code through result.
 */
package com.nordatra.eseeplugin.cordova;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nordatra.eseeplugin.utils.XmlUtil;
import com.nordatra.odm.qr.BarCodeActivity;
import com.nordatra.odm.qr.BarCodeResultHandler;
import com.nordatra.odm.qr.BarCodeResultListener;
import com.nordatra.odm.yiselie.MainActivity;
import com.nordatra.playback.PlaybackActivity;
import com.nordatra.video.videoconnect;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EseeLivePlugin extends CordovaPlugin implements videoconnect.RecvVconListener,
		BarCodeResultListener {
	/**
	 * mP2p_handle is set by the connect calls and reused by login, Create_vcon and playback;
	 * vcon_handle is set by Create_vcon and used by Send_vcon and VconDestroy.
	 */
	private int vcon_handle, mP2p_handle, count;
	private static final String ACTION_VCON_DESTROY = "VconDestroy";
	private static final String ACTION_LOGIN = "Login";
	private static final String ACTION_LIVE = "Live";
	private static final String ACTION_PLAYBACK = "PlayBack";
	private static final String ACTION_CREATE_VCON = "Create_vcon";
	private static final String ACTION_VCON_SEND = "Send_vcon";
	private static final String ACTION_QR_CODE = "ScanQrCode";
	private static final int KEY_DEVICE_ID = 0;
	private static final int KEY_NAME = 1;
	private static final int KEY_PWD = 2;
	private static final int TYPE = 1;
	/**
	 * Replaced on each execute call, so later replies from the SDK or the scanner go to the
	 * context of the most recent call.
	 */
	private CallbackContext callbackContext;
	private Intent mIntent;
	private videoconnect mEseeLive;
	/**
	 * Starts true so the first connect attempt builds a handle; after five failed attempts it
	 * stays false, so the next Login also reuses that handle.
	 */
	private boolean isReconnect = true;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		Log.d("My", "is my");
		// Three arguments (device ID, user, password) select ID login, four (IP, port, user,
		// password) select IP login, and any other count does nothing beyond replacing mEseeLive.
		if (action.equals(ACTION_LOGIN)) {
			mEseeLive = new videoconnect();
			if (args.length() == 3) {
				Log.d("id............................",
						"...............................");
				execLogin(args, true);
			} else if (args.length() == 4) {
				Log.d("ip............................",
						"...............................");
				count = 0;
				execLogin(args, false);
			}
		}
		if (action.equals(ACTION_LIVE)) {
			// Index 0 holds the channel count here; KEY_DEVICE_ID serves only as that index.
			int channelCount = args.getInt(KEY_DEVICE_ID);
			mIntent = new Intent(cordova.getActivity(), MainActivity.class);

			Bundle bundle = new Bundle();
			bundle.putInt("channelCount", channelCount);
			bundle.putString("devIdOrIp", mEseeLive.mDeviceId);
			bundle.putInt("port", mEseeLive.mPort);
			bundle.putString("user", mEseeLive.mUser);
			bundle.putString("pwd", mEseeLive.mPwd);
			mIntent.putExtras(bundle);
			cordova.getActivity().startActivity(mIntent);
		}
		if (action.equals(ACTION_CREATE_VCON)) {
			// Uses the handle left by the last successful Login; the result is kept for Send_vcon
			// and VconDestroy.
			vcon_handle = mEseeLive.vconcreate(mP2p_handle, "spook");

			Log.d("OutsiderLazy", "action_create_vcon=" + vcon_handle);
		}
		if (action.equals(ACTION_VCON_SEND)) {
			// The XML setting is wrapped in an HTTP POST request, and the listener is registered
			// before sending so the reply reaches onRecVconListener.
			byte[] setting = XmlUtil.xmlParserhttp(args.getString(0));
			mEseeLive.setRecVconListener(this);

			mEseeLive.vconsend(vcon_handle, setting.length, setting);
		}
		if (action.equals(ACTION_VCON_DESTROY)) {
			mEseeLive.vcondestory(vcon_handle);
		}
		if (action.equals(ACTION_PLAYBACK)) {
			// Argument index 3 gives the channel count, which is also kept in the count field.
			count = args.getInt(3);
			Log.d("count", "count:" + count);
			Intent intent = new Intent(cordova.getActivity(), PlaybackActivity.class);
			char[] c = new char[1];
			// The range runs from today's midnight to now; for example, at 14:30 it covers 00:00
			// to 14:30 of the current day.
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			long startTime = start.getTimeInMillis();
			Calendar end = Calendar.getInstance();
			long endTime = end.getTimeInMillis();
			Bundle bundle = new Bundle();
			bundle.putString("user", mEseeLive.mUser);
			bundle.putString("pwd", mEseeLive.mPwd);
			bundle.putString("deviceId", mEseeLive.mDeviceId);
			bundle.putInt("videoType", 15);
			bundle.putInt("port", mEseeLive.mPort);
			bundle.putCharArray("channel", c);
			bundle.putInt("channelCount", count);
			bundle.putLong("startTime", startTime);
			bundle.putLong("endTime", endTime);
			intent.putExtras(bundle);
			cordova.getActivity().startActivity(intent);

		}
		if (action.equals(ACTION_QR_CODE)) {
			// The plugin registers itself as the handler's listener so the scanned code reaches
			// result().
			BarCodeResultHandler.getInstance().setListener(this);
			Intent intent = new Intent(cordova.getActivity(),
					BarCodeActivity.class);
			cordova.getActivity().startActivityForResult(intent, TYPE);
		}
		// Every action, known or not, returns true.
		return true;
	}

	/**
	 * A new p2p handle is made only when isReconnect is true. After a failed attempt it is false,
	 * so retries reuse one handle.
	 */
	private int ConnectDevice(String deviceID) {
		if (isReconnect) {
			mP2p_handle = mEseeLive.createp2phandle();
		}

		return mEseeLive.connectdevice3(mP2p_handle, deviceID, null, 1);
	}

	private int ConnectIp(String deviceIp, int port) {
		if (isReconnect) {
			mP2p_handle = mEseeLive.createp2phandle();
		}
		return mEseeLive.connectdevice3(mP2p_handle, null, deviceIp, port);
	}

	private int LoginDevice(String user, String pwd) {
		return mEseeLive.loginDevice(user, pwd, mP2p_handle);
	}

	/**
	 * Makes up to five connect attempts, then logs in; a login result of 1 triggers further tries
	 * (two for ID, five for IP) that stop on 0 or 2. A connect failure gives {"error":0}, login
	 * result 2 gives -2, any other nonzero result gives -1, and 0 stores the credentials and
	 * succeeds.
	 */
	private void execLogin(JSONArray args, boolean isIdLogin)
			throws JSONException {

		Log.d("test", "mP2p_handle:" + mP2p_handle);
		if (isIdLogin) {
			int error = 11;
			// This local count shadows the count field; the IP branch logs the field through
			// this.count.
			int count = 0;

			for (; count < 5; count++) {
				error = ConnectDevice(args.getString(KEY_DEVICE_ID));
				Log.d("test", "user:" + args.getString(KEY_DEVICE_ID));
				Log.d("outsiderLazy", "isIdLogin--count=" + count);
				isReconnect = false;
				if (error == 0) {
					isReconnect = true;
					break;
				}
			}
			if (error == 0) {
				int loginError = LoginDevice(args.getString(KEY_NAME),
						args.getString(KEY_PWD));
				Log.d("test", "user:" + args.getString(KEY_NAME));
				Log.d("log", "log:" + loginError);
				if (loginError == 1) {
					for (count = 0; count < 2; count++) {
						loginError = LoginDevice(args.getString(KEY_NAME),
								args.getString(KEY_PWD));
						if (loginError == 0) {
							break;
						}
						if (loginError == 2) {
							break;
						}
					}
				}
				if (loginError == 0) {
					mEseeLive.mDeviceId = args.getString(KEY_DEVICE_ID);
					mEseeLive.mUser = args.getString(KEY_NAME);
					mEseeLive.mPwd = args.getString(KEY_PWD);
					// ID logins store port 0, which Live and PlayBack pass on as the port.
					mEseeLive.mPort = 0;
					mEseeLive.playBackP2phandle = mP2p_handle;
					callbackContext.success();
				} else if (loginError == 2) {
					callbackContext.error("{\"error\":-2}");
				} else {
					callbackContext.error("{\"error\":-1}");
				}
			} else {
				callbackContext.error("{\"error\":0}");
			}

		} else {
			int error = 11;
			int count = 0;

			for (; count < 5; count++) {
				error = ConnectIp(args.getString(KEY_DEVICE_ID),
						args.getInt(KEY_NAME));
				isReconnect = false;
				Log.d("outsiderLazy",
						"idIpLogin--count=" + args.getString(KEY_DEVICE_ID));
				if (error == 0) {
					isReconnect = true;
					break;
				}
			}
			if (error == 0) {
				// In the four-argument form the user and password sit at indices 2 and 3, hence
				// KEY_PWD and KEY_PWD + 1.
				int loginError = LoginDevice(args.getString(KEY_PWD),
						args.getString(KEY_PWD + 1));
				if (loginError == 1) {
					for (count = 0; count < 5; count++) {
						loginError = LoginDevice(args.getString(KEY_PWD),
								args.getString(KEY_PWD + 1));
						if (loginError == 0) {
							break;
						}
						if (loginError == 2) {
							break;
						}
					}
				}
				if (loginError == 0) {
					mEseeLive.mDeviceId = args.getString(KEY_DEVICE_ID);
					mEseeLive.mPort = args.getInt(KEY_NAME);
					mEseeLive.mUser = args.getString(KEY_PWD);
					mEseeLive.mPwd = args.getString(KEY_PWD + 1);
					Log.d("count", this.count + "");
					mEseeLive.playBackP2phandle = mP2p_handle;
					callbackContext.success();
				} else if (loginError == 2) {
					callbackContext.error("{\"error\":-2}");
				} else {
					callbackContext.error("{\"error\":-1}");
				}

			} else {
				Log.d("outsiderLazy", "in else...");
				callbackContext.error("{\"error\":0}");
			}
		}
	}

	@Override
	public void onRecVconListener(String xml, int vcon_handle) {
		Log.d("OutsiderLazy", "action_create_vcon in callback=" + vcon_handle);
		if (xml.equals("") || xml.equals("{}")) {
		} else {
			try {
				JSONObject obj = new JSONObject(xml);
				callbackContext.success(obj);
			} catch (JSONException e) {
				callbackContext.error(-1);
				e.printStackTrace();
			}
			callbackContext.error(-1);
		}
	}

	@Override
	public void onDestroy() {
		// Shuts down the SDK before the plugin itself is torn down.
		videoconnect.exitEseeSDK();
		super.onDestroy();
	}

	@Override
	public void result(String code) {
		Log.d("Code...........................", "code:" + code);
		// JSONObject.quote escapes the code, so abc gives {"barCode":"abc"}.
		callbackContext.success("{\"barCode\":" + JSONObject.quote(code) + "}");
	}

}
