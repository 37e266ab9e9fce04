/*
 * Wraps a native video library, loaded in the static block, for use from Java. Each constructor
 * calls InitSDK before anything else and fixes which renderer, if any, receives frames. The
 * private synchronized natives are reached through the public P_ wrappers, and other natives are
 * public. The public callback methods pass results to the listeners or renderers that were set on
 * the instance. Vcon replies go through XmlUtil.xmlTojson before they reach their listener, so the
 * listener gets a JSON string instead of raw bytes.
 */
package com.nordatra.video;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class videoconnect 
{
	public static final int bStart = 1;
	public static final int bStop = 0;
	public static final int param1 = 7;
	public static final int param2 = 0;

	// 云台控制命令
	public static final int JA_PTZ_CMD_NULL		= -1;//无效命令
	/**
	 * Command codes run from 0 to 26 with no gaps, so JA_PTZ_CMD_CNT (27) is one past the last
	 * code, and a code c is in range when 0 <= c < JA_PTZ_CMD_CNT.
	 */
	public static final int JA_PTZ_CMD_UP	 	= 0; //向上
	public static final int JA_PTZ_CMD_DOWN 	= 1; //向下
	public static final int JA_PTZ_CMD_LEFT 	= 2; //向左
	public static final int JA_PTZ_CMD_RIGHT 	= 3; //向右
	public static final int JA_PTZ_CMD_LEFT_UP 	= 4; //向左上
	public static final int JA_PTZ_CMD_RIGHT_UP	= 5; //向右上
	public static final int JA_PTZ_CMD_LEFT_DOWN= 6; //向左下
	public static final int JA_PTZ_CMD_RIGHT_DOWN=7; //向右下
	public static final int JA_PTZ_CMD_AUTOPAN	= 8; //自动左右摆动
	public static final int JA_PTZ_CMD_IRIS_OPEN =9; //光圈打开
	public static final int JA_PTZ_CMD_IRIS_CLOSE=10;//光圈关闭
	public static final int JA_PTZ_CMD_ZOOM_IN 	 =11;//调焦, 焦距变大
	public static final int JA_PTZ_CMD_ZOOM_OUT  =12;//调焦, 焦距变小
	public static final int JA_PTZ_CMD_FOCUS_FAR =13;//聚焦, 焦点前调
	public static final int JA_PTZ_CMD_FOCUS_NEAR=14;//聚焦, 焦点后调
	public static final int JA_PTZ_CMD_STOP   	 =15;//停止
	public static final int JA_PTZ_CMD_WIPPER_ON =16;//开启
	public static final int JA_PTZ_CMD_WIPPER_OFF=17;//关闭
	public static final int JA_PTZ_CMD_LIGHT_ON	 =18;//开灯
	public static final int JA_PTZ_CMD_LIGHT_OFF =19;//关灯
	public static final int JA_PTZ_CMD_POWER_ON  =20;//开电
	public static final int JA_PTZ_CMD_POWER_OFF =21;//关电

	public static final int JA_PTZ_CMD_GOTO_PRESET	=22;//预置点
	public static final int JA_PTZ_CMD_SET_PRESET	=23;//设置预置点
	public static final int JA_PTZ_CMD_CLEAR_PRESET	=24;//清除预置点

	public static final int JA_PTZ_CMD_TOUR	=25;//周游
	public static final int JA_PTZ_AUX		=26;//辅助开关
	public static final int JA_PTZ_CMD_CNT	=27;//命令个数

	private static final String TAG = videoconnect.class.getSimpleName();

	private int isSuccess;
	private boolean isInitSuccess = false;
	private boolean isConnectDevice = false;
	private boolean isLoginDevice = false;
	private int ja_handle;
	private byte[] framePacket = null;
	private int channelAmount ;
	public int playBackP2phandle;
	public String mDeviceId = "";
	public String mUser = "";
	public String mPwd = "";
	public int mPort = 0;
	private NativeSearchListener  searchListener;
	private RecvFrameListener listener;
	private RecvVconListener vconListener;
	private RecvRecFrameListener frameListener;
	/**
	 * Both renderers are final, and each constructor sets at most one of them, leaving the other
	 * null for the life of the object.
	 */
	private final VideoRender mRender;
	private final RecordVideoRenderer pRenderer;
	
	
	
	/**
	 * A synchronized native locks on this instance, so two threads calling synchronized natives on
	 * the same object run one at a time; vconsend, ptzCtrl and the search and playback-control
	 * natives take no such lock.
	 */
	private synchronized native int InitSDK();
	private synchronized native int ConnectVideo(String dev, String usr, String pwd, String NAT, int type, int timeout);
	private synchronized native int DisconnectVideo(int P2P_Handle);
	private synchronized native int OpenVideo(int P2P_Handle);
	private synchronized native int StopVideo(int P2P_Handle);
	private synchronized native int GetTexture(int P2P_Handle);
	private synchronized native byte[] GetAudioBuffer(int P2P_Handle);	
	private synchronized native int ReleaseTexture(int P2P_Handle);
	private synchronized native int CaptureImage(int P2P_Handle, String FileName);
	private synchronized native int RecordVideo(int P2P_Handle, String FileName);
	public  native int vconsend(int funHandle, int cmd, byte[] cmdBuffer);
	public  native int vcondestory(int funHandle);
	/**
	 * Unlike ConnectVideo, this connects by an explicit port, not a NAT string, and it is public
	 * without a P_ wrapper.
	 */
	public synchronized native int ConnectVideoByIp(String dev, String usr, String pwd, int port, int type, int timeout);
	public synchronized native int SwitchBitrate(int P2P_Handle, int bitrate);
	public synchronized native int VideoP2pHandle(int P2P_Handle);
	public native int ptzCtrl(int p2p_handle, int cmd, int param);

    public  native void searchdevice();
    public  native int connectEseeDevice(String EseeId, int maxConnect);
    public  native int connectEseeDevice2(int funHandle, String user, String pwd);
	public  native int connectdevice3(int funHandle, String user, String pwd,  int timeout);
    public  native int loginDevice(String username, String password, int timeout);
    public  native int createp2phandle();
    public  native int openChannel(int funHandle, int channel, int maxlatency, int type);
    public  native int vconcreate(int funHandle, String username);
    public  native void closeConnect(int channelHandle);
	public native int getChannelCount();
	public native int initEseeSDK();

	public native int findFileTaskStart(int funHandle,char[] filter,int recType,long startTime,long endTime, int timeoutsec);

	/*
	 * 开始视频播放
	 */
	public native int playbackStart(int funHandle,char[] filter,int recType,long startTime,long endTime, int timeoutsec);

	/*
	 * 暂停播放
	 */
	public native int playbackPause(int funHandle);

	/*
	 * 继续播放
	 */
	public native int playbackContinue(int funHandle);

	/*
	 * 停止播放
	 */
	public native int playbackStop(int funHandle);
		 
	/**
	 * Static, so it can be called without any instance.
	 */
	public static native int exitEseeSDK();
	
	public  native int findFileCount(int funHandle);
	
	public  native Object findFileNext(int funHandle); 
	public  native int findFileTaskClose(int funHandle);

	
	public synchronized native void InitPlaybackBuffer();
	public synchronized native byte[] GetPlayBackAudioBuffer();
	public synchronized native void ReleasePlaybackBuffer();
	public synchronized native int PCaptureImage(String filePath);
	public synchronized native int PRecordVideo(String filePath);
	public synchronized native int GetPlaybackTexture();
	public synchronized native int GetPlaybackTimestamp();
	
	/**
	 * Runs once, when the class is first initialized, and loads the libraries in the listed order;
	 * if any one of them can't be found, System.loadLibrary throws UnsatisfiedLinkError and the
	 * class can't be used.
	 */
	static
	{
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("swscale");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("jnnat");
		System.loadLibrary("eseevideo");
	}
	
	public videoconnect(VideoRender render)
	{
	  	// The int that InitSDK returns is not kept, so the constructor gives the caller no sign of
	  	// whether it succeeded.
	  	InitSDK(); 
	  	mRender = render;
	  	pRenderer = null;
	}
	
	public videoconnect(RecordVideoRenderer render)
	{
	  	InitSDK(); 
	  	pRenderer = render;
	  	mRender = null;
	}
	
	/**
	 * With no renderer, PresentMsg and MediaMsg only log.
	 */
	public videoconnect()
	{
	  	InitSDK(); 
	  	pRenderer = null;
	  	mRender = null;
	}
	
	public void setNativeSearchListener(NativeSearchListener listener){
		searchListener = listener;
	}
	
	
	
	/**
	 * The result is dropped when no search listener has been set.
	 */
	public void RecNativeSearchResult(String esee_id,String ip,int port,int max_ch,String dev_model){
		if(searchListener != null){
			searchListener.onNativeSearchListener(esee_id, ip, port, max_ch, dev_model);
		}
	}
	
	/**
	 * The P_ wrappers pass arguments and results through unchanged, and the lock comes from the
	 * synchronized natives they call.
	 */
	public int P_ConnectVideo(String dev,String usr,String pwd,String NAT, int type, int timeout)
	{
		return ConnectVideo(dev, usr, pwd, NAT, type, timeout);
	}
	
	public int P_DisconnectVideo(int P2P_Handle)
	{
		return DisconnectVideo(P2P_Handle);
	}
	
	public int P_OpenVideo(int P2P_Handle)
	{
		return OpenVideo(P2P_Handle);
	}
	
	public int P_StopVideo(int P2P_Handle)
	{
		return StopVideo(P2P_Handle);
	}
	
	public int P_GetTexture(int P2P_Handle)
	{
		return GetTexture(P2P_Handle);
	}
	
	public byte[] P_GetAudioBuffer(int P2P_Handle)
	{
		return GetAudioBuffer(P2P_Handle);
	}
	
	public int P_ReleaseTexture(int P2P_Handle)
	{
		return ReleaseTexture(P2P_Handle);
	}
	
	public int P_CaptureImage(int P2P_Handle, String FileName)
	{
		return CaptureImage(P2P_Handle, FileName);
	}
	
	public int P_RecordVideo(int P2P_Handle, String FileName)
	{
		return RecordVideo(P2P_Handle, FileName);
	}
	
	/**
	 * Only iMsg reaches the renderer; iType is only logged.
	 */
	public void PresentMsg(int P2P_Handle, int iType, int iMsg)
	{
		Log.d("VideoConnect", "PresentMsg...................................."+ iType+ "," + iMsg);
		if(mRender != null)
			mRender.SetVideoError(P2P_Handle,iMsg);
	}
	
	/**
	 * The handle and both values are only logged, and a renderer, if present, is told through
	 * putToSystem with no arguments.
	 */
	public void MediaMsg(int handle, int type, int msg)
	{
		Log.d("VideoConnect", "MediaMsg...................................." + type + "," + msg);
		if(mRender != null){
			mRender.putToSystem();
		}
	}
	
	
	/**
	 * mRender is used without a null check, so this needs an instance built with a VideoRender; on
	 * any other instance it throws NullPointerException.
	 */
	public void PresentTexture(int P2P_Handle, int iTextureHandle)
	{
		mRender.SetVideoTexture(P2P_Handle, iTextureHandle);
	}
	/**
	 * Both arguments are ignored, and pRenderer must be non-null, which holds only for the
	 * RecordVideoRenderer constructor.
	 */
	public void PPresentTexture(int P2P_Handle, int iTextureHandle)
	{
		pRenderer.SetVideoTexture();
	}
	
	/**
	 * Each setter replaces the previous listener; nothing here checks for null, so the matching
	 * callback fails if its listener was never set or was set to null.
	 */
	public void setRecvFrameListener(RecvFrameListener recvFrameListener){
		listener = recvFrameListener;
	}
	
	public void setRecVconListener(RecvVconListener recvVconListener){
		vconListener = recvVconListener;
	}
	
	public void setRecvRecFrameListener(RecvRecFrameListener recvRecListener){
		frameListener = recvRecListener;
	}
	
	
	/**
	 * Holds this instance's lock while the listener runs, so a slow listener also blocks the
	 * synchronized natives on the same object; note that height comes before width.
	 */
	public synchronized void callBackByNativeOnRecvFrame(int p2p_handle, byte[] frame, int height, int width){
		listener.onRecvFrameListener(p2p_handle,frame, height, width);
		
	}
	
	/**
	 *http 返回的数据
	 **/
	public void callBackByNativeOnRecvVcon(int P2P_Handle, byte[] vconData) throws IOException{
		// xmlTojson converts only the first tag after the root, with its attributes, and returns
		// an empty string when the reply has no "<juan" start, so the listener can receive "".
		ByteArrayInputStream recvStream = new ByteArrayInputStream(vconData);
		vconListener.onRecVconListener(XmlUtil.xmlTojson(recvStream),P2P_Handle);
	}
	
	/**
	 * All twelve values are passed on unchanged, in the same order, and frameListener must be set
	 * first.
	 */
	public void callBackByNativeRecvRecFrame(byte[] frame, int len, int type, int width, int height, String avencode, 
			int sampleRate, int sampleWidth, int sampleChannel, int channel, int timeStamp, int genTime){
		frameListener.onRecvRecFrameListener(frame, len, type, width, height, avencode, sampleRate, sampleWidth,
				sampleChannel, channel, timeStamp, genTime);
	}
	
	public interface NativeSearchListener{
		public void onNativeSearchListener(String esee_id,String ip,int port,int max_ch,String dev_model);
	}
	
	public interface RecvRecFrameListener{
		public void onRecvRecFrameListener(byte[] frame,int len,int type,int width, int height,String avencode, 
				int sampleRate, int sampleWidth ,int sampleChannel, 
				int channel, int timeStamp, int genTime);

	}
	
	/**
	 * Height precedes width here, matching the order that callBackByNativeOnRecvFrame passes.
	 */
	public interface RecvFrameListener{
		public void onRecvFrameListener(int handle, byte[] frame, int height, int width);
	}
	
	public interface RecvVconListener{
		public void  onRecVconListener(String vconData,int P2P_Handle);
	}
}
