/*
 * Plays back recordings stored on a remote device: the activity connects once the video view is
 * first drawn, logs in, searches one channel's recordings over a time window, draws the results on
 * a time bar and plays them. Device times travel as seconds shifted by the local whole-hour zone
 * offset, while the time bar works in UTC milliseconds, so values are converted wherever they
 * cross. Search and login callbacks post view updates through a handler, which redraws the file
 * list, moves the cursor and sets the hint text. A pooled background loop polls the player's
 * timestamp once a second and posts it to the same handler. Touching the time bar stops that loop;
 * picking a time then either seeks within the current results or searches the preceding day, and
 * restarts the loop.
 */
package com.nordatra.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.odm.ui.FileInfo;
import com.nordatra.odm.ui.RollPopuWindows;
import com.nordatra.odm.ui.TimeBar;
import com.nordatra.odm.util.ThreadPoolService;
import com.nordatra.video.RecordPlayControl;
import com.nordatra.video.RecordPlayer;
import com.nordatra.video.VideoAudioTrack;
import com.nordatra.video.videoconnect;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PlaybackActivity extends Activity implements View.OnClickListener, RollPopuWindows.MyRollPopuListListener,
		RecordPlayControl.searchRecordListener, RecordPlayControl.loginRecordListener {

	/**
	 * Receives the what-codes 0 to 3 that are posted from callbacks and from the polling loop; see
	 * PlaybackHandler for what each code carries.
	 */
	private PlaybackHandler playHandler = null;
	private String user;
	private String pwd;
	private char[] channel;
	private int videoType;
	/**
	 * Search window in milliseconds, read from the extras and replaced by the date picker; it is
	 * divided by 1000 wherever it is passed to a search.
	 */
	private long startTime, endTime;
	private ViewTreeObserver viewTreeObserver;
	private static final boolean DEBUG = true;
	private static final long MINUTES_PER_HOUR = 60;
	private static final long SECONDS_PER_MINUTE = 60;
	private TextView mPlayBackTime;
	private TextView mChannel;
	private ImageButton mButtonLeft;
	private ImageButton mButtonRight;
	private ImageButton mButtonBf;
	private View mCapture;
	private View mRecord;
	private TextView hintText;
	private RollPopuWindows mChannelPopup;
	private RollPopuWindows mRecordPopup;
	private ArrayList<String> mChannelNames = new ArrayList<String>();
	private ArrayList<String> mRecordNames = new ArrayList<String>();

	private String deviceId;

	private RecordPlayer recordPlayer;
	private String fileName;

	private int chn = 0;
	private String verify = "";
	private int channelCount = 1;
	private Context mContext;

	private boolean boolFirstInitVideo = false;

	private int port = 1;
	private int p2pHandler;

	private boolean isStart = false;
	private boolean isAudio = false;
	private boolean isDragPlay = false;
	private VideoAudioTrack mVideoAudio;

	private int mPlaybackP2pHandler;
	private int mSearchHandler;

	private DatePickerDialog datep;
	private TextView mRecordLog;

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private int recordCount = 0;
	private boolean isLogin = false;
	private boolean isSearchSuccess = false;
	private boolean isSearching = false;
	/**
	 * Volatile because the polling loop reads it on a pool thread while UI callbacks clear or set
	 * it.
	 */
	private volatile boolean isGenTime = false;
	private boolean isRecord = false;
	private TimeBar mTimeBar;
	/**
	 * Lower bound, in UTC milliseconds, of the results loaded so far; a picked time below it
	 * triggers a search of the preceding day.
	 */
	private long searchStartTime;
	/**
	 * Start and end of the latest search result in device seconds, which already include
	 * timeOffset.
	 */
	private long mPlayBeginTime;
	private long mPlayEndTime;
	/**
	 * Zone offset in seconds; device seconds minus this value gives UTC seconds.
	 */
	private long timeOffset;
	private long zoneHours;
	
	private boolean firstNewData = true;
	private int syear, smonth, sday;
	
	/**
	 * Last picked time in UTC seconds; after a backward search, playback starts here instead of at
	 * the start of the results.
	 */
	private long mCurPlaybackTime;

	/**
	 * 获取搜索录像效果的实现
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TimeZone tz = TimeZone.getDefault();
		// Integer division keeps whole hours only: UTC+8 gives 28,800,000 / 3,600,000 = 8, while a
		// zone of +5:30 gives 5.
		zoneHours = tz.getRawOffset() / (MINUTES_PER_HOUR * SECONDS_PER_MINUTE * 1000); // 返回整小时的数据
		// With zoneHours 8 this is 8 * 60 * 60 = 28800 seconds.
		timeOffset = zoneHours * MINUTES_PER_HOUR * SECONDS_PER_MINUTE;
		Log.d("zone", "zone:"+zoneHours);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		playHandler = new PlaybackHandler();
		getBundleInfo();
		mContext = this;
		setContentView(MResource.getIdByName(this, "layout", "activity_playback"));
		recordPlayer = (RecordPlayer) findViewById(MResource.getIdByName(this, "id", "pl_video"));
		viewTreeObserver = recordPlayer.getViewTreeObserver();
		// The device connection starts from the first pre-draw, once the video view is laid out,
		// rather than directly in onCreate.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// 这里只需要这一个方法就可以了
			@Override
			public boolean onPreDraw() {
				// The flag makes the connect run once, because pre-draw fires before every frame.
				if (!boolFirstInitVideo) {
					boolFirstInitVideo = true;
					String error = getResources().getString(MResource.getIdByName(PlaybackActivity.this, "string", "pl_connting"));
					Message msg = MakeMessage(3, error);
					playHandler.sendMessage(msg);
					// After the hint, so that the login's own hint, which may come at once, stays.
					recordPlayer.Connect();
				}
				// Returning true lets the current frame draw.
				return true;
			}
		});
		hintText = (TextView) findViewById(MResource.getIdByName(this, "id", "pl_hint"));
		mPlayBackTime = (TextView) findViewById(MResource.getIdByName(this, "id", "select_time"));
		mPlayBackTime.setOnClickListener(this);
		mChannel = (TextView) findViewById(MResource.getIdByName(this, "id", "channel"));
		mChannel.setOnClickListener(this);
		mButtonLeft = (ImageButton) findViewById(MResource.getIdByName(this, "id", "hf_left"));
		mButtonLeft.setOnClickListener(this);
		mButtonRight = (ImageButton) findViewById(MResource.getIdByName(this, "id", "hf_right"));
		mButtonRight.setOnClickListener(this);
		mButtonBf = (ImageButton) findViewById(MResource.getIdByName(this, "id", "hf_bf"));
		mButtonBf.setOnClickListener(this);
		mCapture = findViewById(MResource.getIdByName(this, "id", "capture"));
		mCapture.setOnClickListener(this);

		mRecord = findViewById(MResource.getIdByName(this, "id", "record"));
		mRecord.setOnClickListener(this);

		mTimeBar = (TimeBar) findViewById(MResource.getIdByName(this, "id", "tb_time"));
		mRecordLog = (TextView) findViewById(MResource.getIdByName(mContext, "id", "record_notes"));
		mRecordLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup opens only once a search has filled the record list.
				if (mRecordNames.size() != 0) {
					mRecordPopup.showAsDropDown(mRecordLog, -150, 0);
				}
			}
		});
		mRecordPopup = new RollPopuWindows(this, 200, 300);
		mChannelPopup = new RollPopuWindows(this, 400, 600);
		Drawable d1 = getResources().getDrawable(MResource.getIdByName(this, "drawable", "hf_bg"));

		mChannelPopup.setBackgroundDrawable(d1);
		mRecordPopup.setBackgroundDrawable(d1);
		mChannelPopup.setOutsideTouchable(true);
		mRecordPopup.setOutsideTouchable(true);
		mChannelPopup.setOnRollPopuListItemListener(this);
		mRecordPopup.setOnRollPopuListItemListener(videoRecordListListener);
		initTimeBar();
		channelIntToString();
		
		Date date = new Date();
		// Formats today's date and splits it on the colons to get year, month and day as integers.
		SimpleDateFormat nowTimeFormat = new SimpleDateFormat("yyyy:MM:dd");
		String dataDate = nowTimeFormat.format(date);
		String[] s = dataDate.split(":");
		// SetTime
		syear = Integer.parseInt(s[0]);
		smonth = Integer.parseInt(s[1]);
		sday = Integer.parseInt(s[2]);
		Log.d("SelectButton", "select:2");
		// DatePickerDialog counts months from zero, so the parsed month is lowered by one.
		datep = new DatePickerDialog(this, plDateListener, syear, smonth - 1, sday);

		// The login result arrives through onLogin and the search results through
		// onSearchRecordListener, both registered here.
		recordPlayer.setConnectDeviceInfo(deviceId, user, pwd, 0, port);
		recordPlayer.setOnSearchRecordListener(this);
		recordPlayer.setOnLoginListener(this);

	}

	/**
	 * Puts the cursor at the start of the window and wires touch and pick callbacks; a time of 0
	 * from missing extras leaves the cursor where it is.
	 */
	private void initTimeBar() {

		updateTimeBarCurrentTime(mTimeBar, startTime);
		mTimeBar.setOnHandTouchCallback(onTouchCallback);
		mTimeBar.setTimeBarCallback(new TimeBar.TimePickedCallBack() {

			@Override
			public void onTimePickedCallback(Calendar c) {

				// A pick at or after the loaded lower bound is a seek inside the current results;
				// an earlier pick loads the preceding day.
				if (c.getTimeInMillis() >= searchStartTime) {
					mCurPlaybackTime = c.getTime().getTime() / 1000;
					// Both bounds are turned back to UTC seconds only to check that a search
					// result exists; before any result both are 0 and go negative.
					long playbackStartTime = mPlayBeginTime - timeOffset;
					long playbackEndTime = mPlayEndTime - timeOffset;
					if (playbackStartTime > 0 && playbackEndTime > 0) {
						Log.d("dragplayback", "dragplayback................................................");
						updateTimeBarCurrentTime(mTimeBar, mCurPlaybackTime*1000);
						// Adds the offset again to turn UTC seconds into device seconds, e.g.
						// 1,700,000,000 + 28800 = 1,700,028,800.
						long newStartTime = mCurPlaybackTime+timeOffset;
						if (isStart) {
							dragplayback(newStartTime, mPlayEndTime);
						} else {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "live_video_not_play"), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// The poller is cleared and, with isStart, playback stopped before the new
					// search runs.
					isGenTime = false;
					if (isStart) {
						isStart = false;
						recordPlayer.stop();
					}
					// Steps back one day: with searchStartTime 1,700,000,000,000 ms, tempTime is
					// 1,699,913,600 and the search covers 1,699,913,600 to 1,699,999,999 seconds.
					long tempTime = searchStartTime / 1000 - 86400;
					Log.d("tempTime.........", "msg............"+tempTime);
					mCurPlaybackTime = c.getTime().getTime() / 1000;
					// Makes the search callback play from the picked time instead of from the
					// start of the results; set before the search, whose callback may come at once.
					isDragPlay = true;
					Message msg = MakeMessage(3, "Searching");
					playHandler.sendMessage(msg);
					recordPlayer.SearchRecFile(tempTime, searchStartTime/1000-1, chn);// 搜索录像文件
					// Lowers the bound to the new day's start, so a pick earlier still goes back
					// one more day.
					searchStartTime = tempTime*1000;
					startTime = tempTime*1000;
					endTime = searchStartTime-1*1000;
					Log.d("startTime........", "msg"+searchStartTime);
				}
				// The touch stopped the poller; it starts again so the cursor follows the seek or
				// the new search.
				if (!isGenTime) {
					isGenTime = true;
					genTime();
				}

			}
		});
	}

	/**
	 * Restarts playback on a new range, stopping the current stream first when one is running.
	 */
	private void dragplayback(long newStart, long newEnd) {
		Log.d("dragplayback", "dragplayback................................................");
		if (isStart) {
			isStart = false;
			recordPlayer.stop();
		}
		recordPlayer.startPlay(newStart, newEnd);
		isStart = true;
	}
	

	/**
	 * Moves the time bar cursor to a UTC millisecond time.
	 */
	private void updateTimeBarCurrentTime(TimeBar timeBar, long milliseconds) {
		// A null bar or a time of 0 or less is ignored.
		if (timeBar == null || milliseconds <= 0) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		timeBar.setCurrentTime(calendar);
	}

	/**
	 * 获取页面信息
	 */
	private void getBundleInfo() {
		// Requires extras: without them getExtras returns null and the first read throws; missing
		// numeric keys read as 0.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		user = bundle.getString("user");
		pwd = bundle.getString("pwd");
		channel = bundle.getCharArray("channel");
		deviceId = bundle.getString("deviceId");
		videoType = bundle.getInt("videoType");
		startTime = bundle.getLong("startTime");
		endTime = bundle.getLong("endTime");
		channelCount = bundle.getInt("channelCount");
		port = bundle.getInt("port");
		// The backward-search bound starts at the start of the passed window.
		searchStartTime = startTime;
	}

	/**
	 * True only when the language contains "zh" and the country is exactly "CN".
	 */
	private boolean checkLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (!language.contains("zh") || !getResources().getConfiguration().locale.getCountry().equals("CN")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Names channels chn1 to chnN; a channelCount of 0 leaves the list empty, so the channel popup
	 * never opens.
	 */
	private void channelIntToString() {
		String chn = "chn";
		for (int i = 0; i < channelCount; i++) {
			mChannelNames.add(chn + (i + 1));
		}
		mChannelPopup.setmStringList(mChannelNames);
	}

	/**
	 * Rebuilds the names from scratch, one per accumulated search result, as log1, log2 and so on.
	 */
	private void recordToString() {
		String log = "log";
		mRecordNames.clear();
		for (int i = 0; i < list.size(); i++) {
			mRecordNames.add(log + (i + 1));
		}
		mRecordPopup.setmStringList(mRecordNames);
	}

	/**
	 * 操控事件的响应
	 */
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view's id with one control.
		int id = v.getId();
		if (id == mChannel.getId()) {
			if (mChannelNames.size() != 0) {
				mChannelPopup.showAsDropDown(mChannel, -250, 0);
			}
		}
		
		if (id == mPlayBackTime.getId()) {
			Log.d("SelectButton", "select:1");

			datep.show();
			Log.d("SelectButton", "select:4");
		}
		if (id == mButtonLeft.getId()) {
			recordPlayer.renderer.playLast();
		}
		if (id == mButtonRight.getId()) {
			recordPlayer.renderer.playNext();
		}
		// Play/pause toggle; pausing clears isStart, so capture, recording and time bar seeks then
		// report that nothing is playing.
		if (id == mButtonBf.getId()) {
			if (isStart) {
				hintText.setText(MResource.getIdByName(this, "string", "pl_pause"));
				recordPlayer.pause();
				mButtonBf.setBackgroundResource(MResource.getIdByName(mContext, "drawable", "bf_fs"));
				isStart = false;
			} else {
				hintText.setText("");
				recordPlayer.resume();
				isStart = true;
				mButtonBf.setBackgroundResource(MResource.getIdByName(mContext, "drawable", "bf"));
			}
		}

		// Capture works only while playing; it vibrates for 500 ms and shows the saved path.
		if (id == mCapture.getId()) {
			if (isStart) {
				Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
				String filename = dirPath("png");
				recordPlayer.captureImg(filename);
				Toast.makeText(mContext, filename, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "live_video_not_play"), Toast.LENGTH_SHORT).show();
			}
		}
		// 录像
		if (id == mRecord.getId()) {
			// Recording toggles: starting picks a new timestamped path, stopping keeps the old
			// one, and both states pass that path to the player.
			if (isStart) {
				if (!isRecord) {
					isRecord = true;
					fileName = dirPath("mp4");
					Toast.makeText(mContext, MResource.getIdByName(this, "string", "live_record_start"), Toast.LENGTH_SHORT).show();
				} else {
					isRecord = false;
					Toast.makeText(mContext, fileName, Toast.LENGTH_SHORT).show();
				}
				recordPlayer.recordVideo(fileName);
			} else {
				Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "live_video_not_play"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds a path of the form external storage/EROCAM/yyyy-MM-dd-HH-mm-ss.type; two calls within
	 * the same second yield the same name.
	 */
	public String dirPath(String type) {
		String sdPath = Environment.getExternalStorageDirectory().toString();
		String erocam = "EROCAM";
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date date = new Date();
		String time = dataFormat.format(date);

		// mkdir creates only the last directory level.
		File file = new File(sdPath + "/" + erocam);
		if (!file.exists()) {
			file.mkdir();
		}
		return sdPath + "/" + erocam + "/" + time + "." + type;
	}

	private static final long HOURS_PER_DAY = 24;

	/**
	 * Channel picked from the popup; the zero-based position becomes chn.
	 */
	@Override
	public void onRollPopuListListener(String item, int position) {
		Log.d("TestPlay", "msg:" + item + position);
		mChannel.setText(item);
		chn = position;
		Log.d("TestPlay", "position:" + chn);
		if (isLogin) {
			
			// Playback stops even if the search check below then returns early.
			if (isStart) {
				isStart = false;
				recordPlayer.stop();
			}
			
			// Only one search runs at a time; the flag is cleared in onSearchRecordListener.
			if (isSearching) {
				Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "pl_wait"), Toast.LENGTH_SHORT).show();
				return;
			}
			// The bar and the result list are cleared because results are appended, so the old
			// channel's files would otherwise stay.
			mTimeBar.reset();
			list.clear();
			isSearching = true;
			// Clearing the drag flag makes playback start at the start of the new results.
			isDragPlay = false;
			String error = getResources().getString(MResource.getIdByName(this, "string", "pl_search"));
			playHandler.sendMessage(MakeMessage(3, error));
			recordPlayer.SearchRecFile(startTime / 1000, endTime / 1000, chn);// 搜索录像文件
		} else {
			Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "pl_connect"), Toast.LENGTH_SHORT).show();
		}
		mChannelPopup.dismiss();
	}

	/**
	 * The record popup only closes on selection.
	 */
	RollPopuWindows.MyRollPopuListListener videoRecordListListener = new RollPopuWindows.MyRollPopuListListener() {

		@Override
		public void onRollPopuListListener(String string, int index) {
			mRecordPopup.dismiss();
		}
	};
	private boolean boolIsFirstRemove = false;

	/**
	 * Turns each result map into a UTC span: "startTime" of "1700028800" with timeOffset 28800
	 * becomes 1,700,000,000,000 ms.
	 */
	private List<FileInfo> createFileInfo(List<Map<String, String>> list) {
		List<FileInfo> listInfo = new ArrayList<FileInfo>();
		for (int i = 0; i < list.size(); i++) {
			Log.d("listInfo", "他妈的为什么不打印出来");

			Calendar startCalendar = Calendar.getInstance();
			startCalendar.add(Calendar.HOUR, 2);

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.add(Calendar.HOUR, 8);
			// Long.valueOf throws for a missing or non-numeric value.
			long startTime = Long.valueOf(list.get(i).get("startTime"));
			long endTime = Long.valueOf(list.get(i).get("endTime"));

			startCalendar.setTimeInMillis(startTime * 1000 - timeOffset * 1000);
			endCalendar.setTimeInMillis(endTime * 1000 - timeOffset * 1000);
			FileInfo info = new FileInfo(0, startCalendar, endCalendar);
			listInfo.add(info);
		}

		return listInfo;
	}

	/**
	 * Handles a finished search: stores the result range, appends the files, redraws the bar and
	 * starts playback if none is running.
	 */
	@Override
	public void onSearchRecordListener(boolean isSearchSuccess, long startRecordTime, long endRecordTime, int SearchHandler, List<Map<String, String>> list) {
		mPlayBeginTime = startRecordTime;
		mPlayEndTime = endRecordTime;
		isSearching = false;
		Log.d("TestPlay", "isSearchSuccess:" + isSearchSuccess);
		this.isSearchSuccess = isSearchSuccess;
		if (isSearchSuccess) {
			// Results are added to the earlier ones, so a backward search extends the list instead
			// of replacing it.
			this.list.addAll(list);		
			Message mssg = new Message();
			mssg.what = 2;
			playHandler.sendMessage(mssg);
			if (!isStart) {
				isStart = true;
				Log.d("startPlay.........", "play video................");
				recordPlayer.stop();
				// Playback runs to the end of the last entry; a success with an empty list would
				// throw here.
				long end = Long.valueOf(this.list.get(this.list.size()-1).get("endTime"));
				mPlayEndTime = end;
				// After a backward search, play from the picked time converted to device seconds;
				// otherwise from the result start.
				if (isDragPlay) {
					recordPlayer.startPlay(mCurPlaybackTime+timeOffset, end);
				}else {
					recordPlayer.startPlay(startRecordTime, end);// 开始播放录像
				}
				
			}
			// Only a fresh search moves the cursor to the result start; a drag keeps the picked
			// position.
			if (!isDragPlay) {
				Message msg = new Message();
				msg.what = 1;
				// Device seconds to UTC milliseconds, e.g. (1,700,028,800 - 28800) * 1000.
				long startMillis = (startRecordTime-timeOffset)*1000;
				Log.d("TestPlay", "startRecordTime1:" + startMillis);
				msg.obj = "" + startMillis;
				playHandler.sendMessage(msg);	
			}	
			
			Message mg = MakeMessage(3, "");
			playHandler.sendMessage(mg);
			// Starts the poller unless it is already running.
			if (!isGenTime) {
				isGenTime = true;
				genTime();
			}

		} else {
			String error = getResources().getString(MResource.getIdByName(this, "string", "pl_no_file"));
			Message msg = MakeMessage(3, error);
			playHandler.sendMessage(msg);
		}
	}

	/**
	 * Landscape hides the title, time rows, controls and bottom bar and goes full screen; portrait
	 * shows them again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mRecordPopup.dismiss();
		mChannelPopup.dismiss();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(MResource.getIdByName(mContext, "id", "pl_title")).setVisibility(View.GONE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_time")).setVisibility(View.GONE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_bottom_time")).setVisibility(View.GONE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_control")).setVisibility(View.GONE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_bottom_bar")).setVisibility(View.GONE);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(MResource.getIdByName(mContext, "id", "pl_title")).setVisibility(View.VISIBLE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_time")).setVisibility(View.VISIBLE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_bottom_time")).setVisibility(View.VISIBLE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_control")).setVisibility(View.VISIBLE);
			findViewById(MResource.getIdByName(mContext, "id", "pl_bottom_bar")).setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Searches the whole picked day on the current channel.
	 */
	DatePickerDialog.OnDateSetListener plDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		@SuppressLint("SimpleDateFormat")
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			datep.dismiss();
			Log.d("SelectButton", "select:5");
			Log.d("Date", "year:" + year + "monthOfYear:" + monthOfYear + "dayOfMonth:" + dayOfMonth);
			mPlayBackTime.setText(year + ":" + (monthOfYear + 1) + ":" + dayOfMonth);
			// Month and day are not zero-padded; the numeric fields of the pattern still parse
			// them.
			String start = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + "00:" + "00:" + "00";
			String end = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + "23:" + "59:" + "59";
			Log.d("Testplay", "start:" + start);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat edf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date startDate = null;
			Date endDate = null;
			// Both times parse in the default time zone, giving local midnight and 23:59:59.
			try {
				startDate = sdf.parse(start);
				endDate = edf.parse(end);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing failed, the dates stay null and the login branch would throw.
			if (!isLogin) {
				Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "pl_connect"), Toast.LENGTH_SHORT).show();
			}else {
				long startTime = startDate.getTime();
				long endTime = endDate.getTime();
				// The window is stored even when a running search refuses the new one below.
				PlaybackActivity.this.startTime = startTime;
				PlaybackActivity.this.endTime = endTime;
				if (isStart) {
					isStart = false;
					recordPlayer.stop();
				}
				if (isSearching) {

					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "pl_wait"), Toast.LENGTH_SHORT).show();

				} else {
					isSearching = true;
					// Resets the backward-search bound to the picked day.
					searchStartTime = PlaybackActivity.this.startTime;
					String error = getResources().getString(MResource.getIdByName(PlaybackActivity.this, "string", "pl_search"));
					Message msg = MakeMessage(3, error);
					playHandler.sendMessage(msg);
					recordPlayer.SearchRecFile(PlaybackActivity.this.startTime / 1000, PlaybackActivity.this.endTime / 1000, chn);// 搜索录像文件
					updateTimeBarCurrentTime(mTimeBar, startTime);
				}
			}
		}

	};

	/**
	 * Login result: code 0 starts the first search and audio, and other codes map to a hint.
	 */
	@Override
	public void onLogin(int p2pHandler, int errorCode) {
		Log.d("TestPlay", "errorCode:" + errorCode);
		if (errorCode == 0) {
			isLogin = true;
			Log.d("P2pHandler", "Loginp2pHandler:" + p2pHandler);
			this.p2pHandler = p2pHandler;

			// Marks a search as running so that channel and date picks wait for its callback.
			isSearching = true;
			String error = getResources().getString(MResource.getIdByName(this, "string", "pl_search"));
			Message msg = MakeMessage(3, "Searching");
			playHandler.sendMessage(msg);
			// After the hint, so that the search's own hint, which may come at once, stays.
			recordPlayer.SearchRecFile(startTime / 1000, endTime / 1000, chn);// 搜索录像文件
			// Buffer and audio start after the search request; isAudio lets onStop and onRestart
			// pair stopAudio and playAudio.
			recordPlayer.initMediaBuffer();
			recordPlayer.playAudio();
			isAudio = true;
		} else {
			Message msg;
			// Codes -1 and any code without its own case show the same connection-failure text; 1
			// is a timeout and 2 a wrong password.
			switch (errorCode) {
			case -1:
				String error = getResources().getString(MResource.getIdByName(this, "string", "conn_fail"));
				msg = MakeMessage(3, error);
				playHandler.sendMessage(msg);
				break;
			case 1:
				String error1 = getResources().getString(MResource.getIdByName(this, "string", "timeout"));
				msg = MakeMessage(3, error1);
				playHandler.sendMessage(msg);
				break;
			case 2:
				String error2 = getResources().getString(MResource.getIdByName(this, "string", "password_error"));
				msg = MakeMessage(3, error2);
				playHandler.sendMessage(msg);
				break;
			default:
				String error3 = getResources().getString(MResource.getIdByName(this, "string", "conn_fail"));
				msg = MakeMessage(3, error3);
				playHandler.sendMessage(msg);
				break;
			}
		}

	}

	/**
	 * Clearing the flag ends the poller within one sleep; then the connection closes and the SDK
	 * exits.
	 */
	@Override
	protected void onDestroy() {
		if (isStart) {
			recordPlayer.stop();
		}
		isGenTime = false;
		recordPlayer.DisConnect();

		videoconnect.exitEseeSDK();
		super.onDestroy();
	}

	/**
	 * Pauses without clearing isStart, so onRestart resumes the same stream.
	 */
	@Override
	protected void onStop() {
		if (isStart)
			recordPlayer.pause();// 停止回放
		if (isAudio)
			recordPlayer.stopAudio();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		if (isStart)
			recordPlayer.resume();// 回复播放
		if (isAudio)
			recordPlayer.playAudio();
		super.onRestart();
	}

	/**
	 * what 0 carries the polled timestamp as a device-seconds string, 1 a UTC-milliseconds string,
	 * 2 asks for a redraw of the file list, 3 carries a hint string.
	 */
	@SuppressLint("HandlerLeak")
	public class PlaybackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Device seconds to UTC milliseconds for the cursor.
			case 0:
				long genTime = Long.valueOf((String) msg.obj);
				Log.d("genTime", "..................." + genTime);
				updateTimeBarCurrentTime(mTimeBar, (genTime-timeOffset)*1000);
				break;
			case 1:
				long tempTime = Long.valueOf((String) msg.obj);
				Log.d("time", "time111111");
				updateTimeBarCurrentTime(mTimeBar, tempTime);
				break;
			// Redraws from the whole accumulated list.
			case 2:
				Log.d("listDraw", "time");
				mTimeBar.addFileInfoList(createFileInfo(list));
				mTimeBar.updateFileRect();
				recordToString();
				break;
			// Falls through to default, which only breaks.
			case 3:
				String hint = (String) msg.obj;
				hintText.setText(hint);
			default:
				break;

			}			
			super.handleMessage(msg);
		}
	}

	/**
	 * Polls the player timestamp once a second on a pool thread and posts it as what 0; the loop
	 * ends when isGenTime is cleared.
	 */
	private void genTime() {
		ThreadPoolService.instance().submit(new Runnable() {
			@Override
			public void run() {
				// Rechecks the volatile flag before each post, so a cleared flag takes effect
				// within one second.
				while (isGenTime) {
					playHandler.sendMessage(MakeMessage(0, recordPlayer.getTimeStamp() + ""));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Wraps a what-code and payload in a new Message.
	 */
	private Message MakeMessage(int what, Object msg) {
		Message meg = new Message();
		meg.what = what;
		meg.obj = msg;
		return meg;
	}

	/**
	 * Closes the activity.
	 */
	public void finishClick(View v) {
		finish();
	}

	/**
	 * Only ACTION_DOWN is handled: it stops the poller so the cursor does not jump while the bar
	 * is dragged.
	 */
	TimeBar.OnHandTouchCallback onTouchCallback = new TimeBar.OnHandTouchCallback() {

		@Override
		public void onHandTouchTimebar(MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isGenTime = false;
				break;
			default:
				break;
			}
		}
	};

}
