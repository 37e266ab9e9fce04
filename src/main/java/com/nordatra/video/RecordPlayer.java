/*
 * Plays recorded video on a GL surface by handing almost every call to a RecordVideoRenderer,
 * which holds the connection object, the control object and the Video drawable. The calls are
 * meant to go in this order: set device info, Connect, wait for onLogin, SearchRecFile, wait for
 * onSearchRecordListener, then startPlay; pause, resume, stop and DisConnect come after that. The
 * login and search callbacks turn their result codes into values of renderer.video.error. Touch
 * events go to a scale detector for two fingers and to a gesture detector otherwise, and both
 * write zoom and pan state into renderer.video. Audio is pulled from the connection on a pooled
 * worker thread for as long as isAudioPlay stays true.
 */
package com.nordatra.video;

import android.content.Context;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.nordatra.odm.util.ThreadPoolService;

import java.util.List;
import java.util.Map;

/**
 *回放播放器，集成播放，暂停，恢复，语音播放和暂停,截图，录像，设置播放器回调接口
 *
 */
public class RecordPlayer extends GLSurfaceView {
	/********控制*********/
	private volatile boolean isAudioPlay=false;
	private Context context;
	/********控制*********/
	
	/*******音频播放**********/
	private VideoAudioTrack audioTrack;
	/*******音频播放**********/
	
	/********渲染器********/
	public RecordVideoRenderer renderer;//渲染器
	/********渲染器********/
	
	public RealTimeListener realListener;//设置一个回调函数，可以实时获取到当前回放的时间点。用在在时间轴上的返回该时间点的录像片段的画面。

	/**
	 * The renderer is built before the detectors and the audio track, and
	 * setEGLContextClientVersion(2) has to run before setRenderer, because GLSurfaceView fixes its
	 * EGL setup once a renderer is set; audio is fixed at 8000 Hz mono 16-bit PCM.
	 */
	public RecordPlayer(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		this.context=context;
		renderer=new RecordVideoRenderer(context,this);
		ScaleGesture = new ScaleGestureDetector(getContext(),
				new ScaleGestureListener());
		mGesDetect = new GestureDetector(getContext(), new MyOnGestureListener());
		
		audioTrack=new VideoAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		setRenderer(renderer);
	}

	/**
	 * Does the same setup as the one-argument constructor, and is the form used when the view is
	 * inflated from a layout with attributes.
	 */
	public RecordPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);//必须加这句
		this.context=context;
		renderer=new RecordVideoRenderer(context,this);
		ScaleGesture = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
		mGesDetect = new GestureDetector(getContext(), new MyOnGestureListener());
		
		audioTrack=new VideoAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		setRenderer(renderer);
	}
	
	/********************************************************************************************************/
	/**
	 * 设置连接ipc登录回调接口
	 * @param connectListener 连接ipc回调接口
	 */
	public void setOnLoginListener(RecordPlayControl.loginRecordListener connectListener){
		renderer.control.setOnLoginListener(connectListener);
	}
	
	/**
	 * 设置连接ipc搜索录像回调接口
	 * @param connectListener  ip搜索录像回调
	 */
	public void setOnSearchRecordListener(RecordPlayControl.searchRecordListener connectListener){
		renderer.control.setOnSearchRecordListener(connectListener);
	}
	
	/**
	 * 设置实时时间的回调。用于在时间轴回调实时回放到第几秒。
	 * @param realListener：播放时间进度回调
	 */
	public void setRealTimeListener(RealTimeListener realListener){
		this.realListener=realListener;
	}
	
	/**
	 * Writes the same renderer.p2pHandler field that ConnectVideo and a successful onLogin fill
	 * in; later search, playback and DisConnect calls all use it.
	 */
	public void setrecordHandler(int handle){
		renderer.p2pHandler=handle;
	}
	
	/**
	 * 设置连接ipc地址，用户名，密码等信息
	 * @param DeviceIps deviceId或者ipc地址
	 * @param userName 用户名
	 * @param passWord 密码
	 * @param c 第几路通道
	 */
	public void setConnectDeviceInfo(String DeviceIps,String userName,String passWord,int c,int port){
		char[] channel = new char[1];
		channel[0]=(char)c;
		
		renderer.deviceIdOrIp=DeviceIps;
		renderer.name=userName;
		renderer.pwd=passWord;
		renderer.port=port;
		renderer.channel=channel;
	}
	
	/**
	 * 初始化缓存数据
	 */
	public void initMediaBuffer(){
		renderer.InitBuffer();
	}
	
	/**
	 * 释放媒体缓存数据
	 */
	public void releaseMediaBuffer(){
		renderer.ReleaseBuffer();
	}
	/**
	 * 连接ipc 画框
	 */
	public void Connect(){
		renderer.ConnectVideo();
	}
	
	/**
	 * 视频播放器播放标识
	 * @param load 是否屏幕显示播放loading的gif动画
	 */
	public void setIsLoading(boolean load){
		// Needs the surface to exist, because renderer.video is assigned only in InitVideo, which
		// runs from onSurfaceCreated.
		renderer.video.isloading=load;
	}
	
	/********************************************************************************************************/
	/** 
	 * 连接ipc回调标识 
	 * @param loginError 登录状态码
	 */
	public void onLogin(int p2pHandler,int loginError) {
		// On success the playback buffer is set up and the login handle replaces the stored one;
		// the code then maps -1 to error 9, 0 to 0, 1 to 6, and 2 or any other code to 7.
		if (loginError == 0) {
			renderer.InitBuffer();
			renderer.p2pHandler=p2pHandler;
		}
		switch (loginError) {
		case -1:
			renderer.video.error=9;
			break;
		case 0:
			renderer.video.error=0;
			break;
		case 1:
			renderer.video.error=6;
			break;
		case 2:
			renderer.video.error=7;
			break;

		default:
			renderer.video.error=7;
			break;
		}
	}
	
	/**
	 * 搜索录像文件
	 * @param startTime 该段录像时间戳开始时间
	 * @param endTime    该段录像时间戳结束时间
	 * @param c     第几路通道回放
	 */
	public void SearchRecFile(long startTime,long endTime,int c){
		renderer.startTime=startTime;
		renderer.endTime=endTime;
		char[] channel = new char[1];
		channel[0]=(char)c;
		renderer.channel=channel;
		renderer.SearchRecFile();
	}
	
	/********************************************************************************************************/
	/**
	 * 搜索录像文件回调，startRecordTime，endRecordTime分别是搜索到得第一个录像文件的开始结束时间戳
	 * @param startRecordTime 第一段录像文件开始时间戳
	 * @param endRecordTime   第一段录像结束时间戳
	 * @param SearchP2pHandler
	 * @param list：list下的Map对象中包括该通道录像回放的具体信息。如：开始时间（startTime）,
	 * 结束时间（endTime）等信息。
	 */
	public void onSearchRecordListener(boolean isSearchSuccess,long startRecordTime,long endRecordTime,int SearchP2pHandler,List<Map<String, String>> list){
		if (isSearchSuccess) {
			// A successful search with an empty list still stores the times and the list but sets
			// error 2; a failed search keeps the previous times and list and only sets error 3.
			if (list.size()==0) {
				renderer.video.error=2;
			}
			renderer.startRecordTime=startRecordTime;
			renderer.endRecordTime=endRecordTime;
			renderer.list=list;
		}else {
			renderer.video.error=3;
		}
	}
	
	
	/**
	 * 开始回放录像
	 * @param startTime 开始时间戳
	 * @param endTime 结束时间戳
	 */
	public void startPlay(long startTime, long endTime){
		renderer.startPlayWithTime(startTime, endTime);
	}
	
	/**
	 * 解除渲染器暂停状态
	 */
	public void resume() {
		if(renderer!=null){
			this.setRenderMode(RENDERMODE_CONTINUOUSLY);
			renderer.resume();
		}
	}

	/**
	 * 结束渲染器
	 */
	public void stop() {
		if(renderer!=null){
			renderer.stop();
		}
	}
	
	/**
	 * 渲染器暂停
	 */
	public void pause() {
		if(renderer!=null){
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
			renderer.pause();
		}
	}
	/**
	 * 截图
	 * @param snapshotPath 截图路径
	 */
	public void captureImg(String snapshotPath){
		renderer.connect.PCaptureImage(snapshotPath);
	}
	
	/**
	 * 录像
	 * @param recordPath 录像路径
	 */
	public void recordVideo(String recordPath){
		// Each call flips the isrecord flag, while PRecordVideo gets the path on every call,
		// whichever way the flag went.
		if (!renderer.video.isrecord) {
			renderer.video.isrecord=true;
		}else {
			renderer.video.isrecord=false;
		}
		renderer.connect.PRecordVideo(recordPath);
	}
	
	/**
	 * 播放音频
	 */
	public void playAudio(){
		// The track is initialised before the flag is set, so the worker submitted by audioThread
		// finds both ready when it starts its loop.
		audioTrack.init();
		isAudioPlay=true;
		audioThread();
	}
	
	/**
	 * 暂停音频
	 */
	public void stopAudio(){
		audioTrack.stop();
		// Clearing the flag lets the audioThread loop leave at its next check, at the latest after
		// one 10 ms sleep or one buffer write.
		isAudioPlay=false;
		audioTrack.release();
	}
	
	/**
	 * 设置快放慢放接口,
	 * @param scale 大于1为快放，0到1之间为慢放
	 */
	public void speed(float scale){
		// The value stays whole: the starting value 20 with scale 2 becomes 10, with scale 3 it
		// becomes 6, and with scale 0.5 it becomes 40. A scale of 1, or of 0 or less, leaves the
		// value unchanged.
		if (scale>0&&scale!=1) {
			int i=renderer.rendererSpeed.get();
			i/=scale;
			renderer.rendererSpeed.set(i);
		}
	}
	
	/**
	 * 播放错误回调，在屏幕上显示错误信息,
	 * @param errortext 错误信息
	 */
	public void setErrorTexture(String errortext){
		renderer.setErrortext(errortext);
	}
	
	/**
	 * 获得当前回放的时间点
	 * @return 返回当前回放的时间点
	 */
	public int getTimeStamp(){
		// This is the same value that onDrawFrame passes to realListener on each frame while
		// playback runs.
		return renderer.connect.GetPlaybackTimestamp();
	}
	
	/**
	 * 断开连接
	 */
	public void DisConnect(){
		// The connection is closed for the stored handle before the buffer is released; p2pHandler
		// keeps its old value.
		renderer.connect.closeConnect(renderer.p2pHandler);
		renderer.ReleaseBuffer();
	}
	
	/********************************************************************************************************/
	/**
	 * 音频播放
	 */
	public void audioThread(){
		
		// The worker polls GetPlayBackAudioBuffer and writes each non-empty chunk to the track.
		// When nothing is ready it sleeps 10 ms so that an empty buffer doesn't spin the CPU. An
		// interrupt is only logged, and the loop goes on until isAudioPlay is false.
		ThreadPoolService.instance().submit(new Runnable() {
			@Override
			public void run() {
				audioTrack.play();
				while (isAudioPlay) {
					byte[] outByte=renderer.connect.GetPlayBackAudioBuffer();
					if(outByte!=null&&outByte.length != 0){
						audioTrack.playAudioTrack(outByte, 0,outByte.length);
					}else{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/********************************************************************************************************/

	private ScaleGestureDetector ScaleGesture;
	private GestureDetector mGesDetect;

	/**
	 * 视频放大，缩小手势识别
	 */
	public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d("scale", "scale...........................................");
			// The new rate is the rate committed at the end of the last gesture times the factor,
			// never below 1. For example, lscaleRate 2 with factor 0.4 gives 0.8, which becomes
			// 1.0, and factor 1.5 gives 3.0. Returning false makes the detector keep adding up the
			// factor from the start of the gesture, which is what makes it correct to multiply by
			// lscaleRate.
			if ((renderer.video.lscaleRate * detector.getScaleFactor()) < 1.0f) {
				renderer.video.nscaleRate = 1.0f;
			} else {
				renderer.video.nscaleRate = renderer.video.lscaleRate * detector.getScaleFactor();
			}
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d("scale", "begin...........................................");
			// Stores the pinch focus point, and Video then works out its zoom centre from it and
			// the view size.
			renderer.video.centerX = detector.getFocusX();
			renderer.video.centerY = detector.getFocusY();
			renderer.video.setScaleCenter(getWidth(), getHeight()); 
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d("scale", "scaleend...........................................");
			// Commits the rate reached, so the next pinch scales from it.
			renderer.video.lscaleRate = renderer.video.nscaleRate;
		}
	}

	/**
	 * 视频点击，滑动手势识别
	 */
	public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {	
			return true;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			// Panning only happens while zoomed in; at rate 1 scrolls are used up and ignored.
			if (renderer.video.nscaleRate > 1.0f) {
				renderer.video.panVideo(distanceX, distanceY, getWidth(), getHeight());
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (renderer.video.nscaleRate > 1.0f) {
				// Fling speeds are stored only while zoomed in, for Video to use.
				renderer.video.mLastSpeedX = velocityX;
				renderer.video.mLastSpeedY = velocityY;
			}
			return true;
		}
	}
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		Log.d("scale", "scale...........................................");
		// Two-pointer events go only to the scale detector, all others to the gesture detector;
		// returning true keeps the rest of each gesture coming to this view.
		if (event.getPointerCount() == 2) {
			ScaleGesture.onTouchEvent(event);
		} else {
			mGesDetect.onTouchEvent(event);
		}
		return true;
	}
}
