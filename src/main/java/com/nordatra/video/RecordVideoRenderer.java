/*
 * Renders recorded-video playback for RecordPlayer and holds the connection (videoconnect), the
 * control (RecordPlayControl), the Video drawable, the device credentials, the search range, the
 * search result list and the handles. onSurfaceCreated compiles two shader programs, loads the
 * animation and background textures and builds the Video. onSurfaceChanged recomputes the layout
 * from the view size and sets the projection. onDrawFrame advances the loading and record
 * animation indices, has Video draw, and reports the playback timestamp while playing. Connect,
 * search and playback calls all use p2pHandler, and playback control uses playbackHandler
 * afterwards; the UI thread and the render thread share these public fields without locks, except
 * rendererSpeed.
 */
package com.nordatra.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 回放播放器渲染器，主要用于视频的各种映射，坐标变换，纹理变换
 *
 */
public class RecordVideoRenderer implements GLSurfaceView.Renderer {
	public RecordPlayControl control;//控制内核对象
	public videoconnect connect;//控制内核对象
	public Video video;
	public String deviceIdOrIp;//ipc地址或者deviceId
	public String name;//用户名
	public String pwd;//密码
	public String attConnecting=null;//播放器连接ipc显示文本
	public String attConnectFail=null;//播放器连接ipc失败显示文本
	public String attLogining=null;//播放器登录ipc显示文本
	public String attLoginFail=null;//播放器登录ipc失败显示文本
	public String attTimeOut=null;//播放器连接ipc或登陆失败超时显示文本
	public String attLoading=null;//播放器显示文本
	public String attSearching=null;//播放器搜索录像文件显示文本
	public String attSearchFail=null;//播放器搜索录像文件失败显示文本
	public String attSearchNull=null;//播放器搜索录像文件无录像显示文本
	public String attPlayFail=null;//播放器回放录像失败显示文本
	public char[] channel;
	public long startTime,endTime;//搜索录像起始时间戳
	public long startRecordTime,endRecordTime;//搜索到录像起始时间戳
	
	public int p2pHandler;
	/**
	 * A value of 0 means no playback: startPlayWithTime treats 0 as failure, and stop clears it
	 * back to 0.
	 */
	public int playbackHandler;
	
	public int errortextHandle=0;
	
	/****布局需要用到的坐标参数*****/
	private static float WIDTH_UNIT = 0.66325f;
	/**
	 * These static defaults are overwritten by CalcCoords on each surface change, and because they
	 * are static they are shared by every renderer instance.
	 */
	private static float HEIGHT_UNIT = 0.49575f;
	private static float POSITION_X = 0 + 1.325f;
	private static float POSITION_Y = 0 + 0.9920f;
	private static float VC_WIDTH = 2.65f;
	private static float VC_HEIGHT = 1.984f;
	/****布局需要用到的坐标参数*****/
	
	private Context context;
	
	/******缓存数据*****/
	private static boolean isInitVideo=false;
	public String verify="";
	public int port=0;
	/**
	 * The position in list used by playNext and playLast, starting at 0; nothing here resets it
	 * when a new search stores a new list.
	 */
	public int recordIndex=0;
	public List<Map<String, String>> list=new ArrayList<Map<String,String>>();
	/******缓存数据*****/
	
	public RecordPlayer player;//主界面对象
	
	/*****纹理******/
	public int loadingTextureHandler;
	public int searchFailTextureHandler;
	public int searchNullTextureHandler;
	public int playFailTextureHandler;
	public int backgroundTextureHandle;
	public ArrayList<Bitmap> loadingBitmap=new ArrayList<Bitmap>();
	public ArrayList<Bitmap> recordBitmap=new ArrayList<Bitmap>();
	public ArrayList<Integer> loadingAnimationTextureHandles = new ArrayList<Integer>();
	public ArrayList<Integer> recordAnimationTextureHandles = new ArrayList<Integer>();
	public int timeOutTextureHandler;
	public int searchingTextureHandler;
	public int loginingTextureHandler;
	public int connectingTextureHandler;
	public int loginFailTextureHandler;
	public int connectFailTextureHandler;
	/*****纹理******/
	public String errortext=null;
	/*****着色器******/
	public int mProgram;
	public int mProgram1;
	/**
	 * The program built from this pair draws geometry in the uniform colour vColor with no
	 * texture.
	 */
	private final String vertexShaderCode1 = 
			"uniform mat4 uMVPMatrix;"+
					"attribute vec4 vPosition;" +
					"void main() {" +
					"  gl_Position = vPosition * uMVPMatrix;"+
					"}";

	private final String fragmentShaderCode1 = 
			"precision mediump float;"+
					"uniform vec4 vColor;" +
					"void main() {" +
					"  gl_FragColor = vColor;" +
					"}";
	private final String vertexShaderCode = 
			"attribute vec2 a_TexCoordinate;" +
					"varying vec2 v_TexCoordinate;"+
					"uniform mat4 uMVPMatrix;"+
					"attribute vec4 vPosition;" +
					"void main() {" +
					"  gl_Position = vPosition * uMVPMatrix;"+
					"v_TexCoordinate = a_TexCoordinate;" +
					"}";

	/**
	 * vColor is declared but unused, so each fragment is just the sampled texel.
	 */
	private final String fragmentShaderCode = 
			"precision mediump float;"+
					"uniform vec4 vColor;" +
					"uniform sampler2D u_Texture;" +
					"varying vec2 v_TexCoordinate;" +
					"void main() {"+
					"gl_FragColor = (texture2D(u_Texture, v_TexCoordinate));" +
					"}";
	/*****着色器******/
	
	private float[] mProjMatrix = new float[16];//投影矩阵
	private float[] mVMatrix = new float[16];//视图矩阵
	/**
	 * Rebuilt on each frame as projection times view.
	 */
	private final float[] mMVPMatrix = new float[16];// 总变换矩阵
	public int loadinganimationIndex=0;
	/**
	 * Milliseconds per animation frame, so one loop lasts about a second: 1000/15 gives 66 for
	 * loading and 1000/2 gives 500 for the record icon.
	 */
	private int loadinganimationRate;
	public int recordanimationIndex=0;
	private int recordanimationRate;
	public long loadingAnimationTime;
	public long recordAnimationTime;
	
	/**
	 * connect is created first because RecordPlayControl takes it; all GL objects wait until
	 * onSurfaceCreated.
	 */
	public RecordVideoRenderer(Context context,RecordPlayer player) {
		this.context=context;
		connect=new videoconnect(this);
		control=new RecordPlayControl(context,connect,this);
		this.player=player;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Created here, so it is null until the first surface exists, and each new surface resets
		// it to 20, undoing earlier speed() calls.
		rendererSpeed=new AtomicInteger(20);
		GLES20.glClearColor(0.2f,0.2f,0.2f,1.0f);
		GLES20.glEnable(GL10.GL_BLEND);
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend mode.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);   

		//比较复杂的着色器编写，在ToolsUtil里编译
		int vertexShaderhandle = ToolsUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShaderhandle = ToolsUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram=ToolsUtil.createAndLinkProgram(vertexShaderhandle, fragmentShaderhandle, new String[]{"a_TexCoordinate"});
		
		vertexShaderhandle = ToolsUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode1);
		fragmentShaderhandle = ToolsUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode1);
		mProgram1=ToolsUtil.createAndLinkProgram(vertexShaderhandle, fragmentShaderhandle, null);

		//加载动画图片，load纹理显示出来
		String packName = context.getPackageName();
		Resources res = context.getResources();
		int texturehandle;
		// The textures of an earlier surface went with its context, so the lists start again.
		// This loads loading1 to loading15 (15 frames), and then rec_1 and rec_2 (2 frames).
		loadingAnimationTextureHandles.clear();
		recordAnimationTextureHandles.clear();
		for(int i=1;i<16;i++){
			texturehandle=ToolsUtil.loadTexture(context,res.getIdentifier("loading"+i, "drawable", packName));
			loadingAnimationTextureHandles.add(texturehandle);
		}
		for(int i=1;i<3;i++){
			texturehandle=ToolsUtil.loadTexture(context,res.getIdentifier("rec_"+i, "drawable", packName));
			recordAnimationTextureHandles.add(texturehandle);
		}
		backgroundTextureHandle=ToolsUtil.loadTexture(context,res.getIdentifier("no_video", "drawable", packName));
		
		loadingAnimationTime = SystemClock.uptimeMillis();
		recordAnimationTime = SystemClock.uptimeMillis();
		loadinganimationRate=1000/loadingAnimationTextureHandles.size();
		recordanimationRate=1000/recordAnimationTextureHandles.size();
		// Runs last, because InitVideo copies the two linked program handles into the new Video.
		InitVideo();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The aspect ratio sets the frustum's horizontal extent; for example 1080×1920 gives
		// 0.5625.
		final float ratio = (float) width / height;

		// Sets VC_HEIGHT to 2 and scales the width by the view aspect; for 1920×1080 this gives
		// VC_WIDTH 3.556, POSITION_X 1.778 and WIDTH_UNIT 0.889.
		CalcCoords();
		// WIDTH_UNIT/3*12 equals VC_WIDTH and HEIGHT_UNIT/3*12 equals 2, so the arguments are
		// -VC_WIDTH/2, -1, VC_WIDTH and 2. These match the frustum's half-width ratio and
		// half-height 1 at the near distance of 3, where the camera in onDrawFrame sits from the
		// z=0 plane.
		video.setFrame(POSITION_X - WIDTH_UNIT/3f*12f,POSITION_Y - HEIGHT_UNIT/3*12f , WIDTH_UNIT/3f*12f, HEIGHT_UNIT/3*12f);
		Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1,1, 3, 7);// 设置投影矩阵
		Log.d("onSurfaceChanged", "width:"+width+",height:"+height);
	}

	public void setErrortext(String errortext){
		this.errortext=errortext;
		// Builds a texture from the text and ends the loading state, so Video shows the message
		// instead of the animation.
		errortextHandle=ToolsUtil.loadTextureError(errortext);
		video.isloading=false;
	}
	
	public void CalcCoords() {

		int lwidth = player.getWidth();
		int lheight = player.getHeight();

		VC_HEIGHT = 2.0f;
		VC_WIDTH = VC_HEIGHT * ((float)lwidth/(float)lheight);
		POSITION_X = VC_WIDTH / 2.0f;
		POSITION_Y = VC_HEIGHT / 2.0f;
		WIDTH_UNIT = VC_WIDTH / 4.0f;
		HEIGHT_UNIT = VC_HEIGHT / 4.0f;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Matrix.setLookAtM(mVMatrix, 0, 0f, 0.0f, -3.0f, 0f, 0f, 0.0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);

		// An index moves on by at most one step per frame, once more than its rate in milliseconds
		// has passed since the last step, and goes back to 0 at the list size.
		if (SystemClock.uptimeMillis() - loadingAnimationTime >loadinganimationRate) {
			loadingAnimationTime = SystemClock.uptimeMillis();
			loadinganimationIndex++;
			if (loadinganimationIndex==loadingAnimationTextureHandles.size()) {
				loadinganimationIndex=0;
			}
		}
		if (SystemClock.uptimeMillis() - recordAnimationTime > recordanimationRate) {
			recordAnimationTime = SystemClock.uptimeMillis();
			recordanimationIndex++;
			if (recordanimationIndex==recordAnimationTextureHandles.size()) {
				recordanimationIndex=0;
			}
		}
		video.onDraw(mMVPMatrix);
		// The timestamp is sent on every frame while playing, so the listener gets it at the frame
		// rate.
		if (video.isplay&&player.realListener!=null) {
			player.realListener.realTime(connect.GetPlaybackTimestamp());
		}
	}

	public void InitVideo() {
		// The starting rectangle uses the statics as they stand; onSurfaceChanged replaces it
		// through setFrame.
		video = new Video(POSITION_X - WIDTH_UNIT,POSITION_Y - HEIGHT_UNIT , WIDTH_UNIT, HEIGHT_UNIT,context,this);
		video.mProgram=mProgram;
		video.mProgram1=mProgram1;
	}
	
	public void ConnectVideo(){
		p2pHandler=connect.createp2phandle();
		control.AplConnect(deviceIdOrIp, p2pHandler, name, pwd, verify, port);
	}
	
	public void SearchRecFile(){
			// channel must already be set, which RecordPlayer.SearchRecFile does just before
			// calling this.
			control.AsearchRecord(p2pHandler, channel, channel.length, startTime, endTime, 15);
	}
	
	public void startPlayWithTime(long startTime, long endTime){
		playbackHandler = connect.playbackStart(p2pHandler, channel, channel.length, startTime, endTime, 15);

		// A zero handle sets error 1 and leaves isplay as it was.
		if (playbackHandler != 0) {
			video.isplay=true;
		}else {
			video.error=1;
		}
	}
	
	public void pause() {
		// Clearing isplay stops onDrawFrame from reporting timestamps until resume sets it again.
		if (video.isplay) {
			video.isplay=false;
		}

		control.pausePlayback(playbackHandler);
	}

	public void resume() {
		if (!video.isplay) {
			video.isplay=true;
		}
		control.resumePlayback(playbackHandler);
	}

	public void stop() {
		// The handle is cleared afterwards, so a second stop passes nothing and the draw loop
		// stops asking for the timestamp.
		if (playbackHandler!=0) {
			control.stopPlayback(playbackHandler);
			playbackHandler=0;
			video.isplay=false;
		}
	}
	
	public void playNext(){
		// A new segment starts only if one is currently playing, and the index moves only then.
		if (recordIndex+1<list.size()) {
			if (video.isplay) {
				recordIndex++;
				video.isplay=false;

				control.stopPlayback(playbackHandler);
				// The segment bounds are parsed from the map's startTime and endTime strings; a
				// missing key makes Long.valueOf throw NumberFormatException.
				long start=Long.valueOf(list.get(recordIndex).get("startTime"));
				long end=Long.valueOf(list.get(recordIndex).get("endTime"));

				// The new handle replaces the stopped one, but isplay stays false after the
				// switch.
				playbackHandler=control.startPlayback(p2pHandler, channel, start, end, 15);
			}
		}
	}
	
	public void playLast(){
		// Does the same as playNext but moves back one segment; at index 0 it does nothing.
		if (recordIndex-1>=0) {
			if (video.isplay) {
				recordIndex--;
				video.isplay=false;

				control.stopPlayback(playbackHandler);
				long start=Long.valueOf(list.get(recordIndex).get("startTime"));
				long end=Long.valueOf(list.get(recordIndex).get("endTime"));

				playbackHandler=control.startPlayback(p2pHandler, channel, start, end, 15);
			}
		}
	}
	
	public void InitBuffer(){
		// Called from a successful onLogin and from RecordPlayer.initMediaBuffer.
		connect.InitPlaybackBuffer();
	}

	public void ReleaseBuffer(){
		connect.ReleasePlaybackBuffer();	
	}
	
	public void SetVideoTexture() {
		Log.d("SetVideoTexture", "SetVideoTexture");
		// Marks the video as receiving frames and clears the loading and error state, so Video
		// stops drawing those overlays.
		video.cangetvideo=true;
		video.isloading=false;
		video.error=0;
	}

	/**
	 * An AtomicInteger because RecordPlayer.speed changes it from the UI thread while the render
	 * thread runs.
	 */
	public AtomicInteger rendererSpeed;
}
