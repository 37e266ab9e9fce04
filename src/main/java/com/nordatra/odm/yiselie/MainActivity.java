/*
 * Runs the live view for one device: it reads connection details and a channel count from the
 * launching intent, builds a JSON channel list for EseeVideoContainer and connects it. Taps on the
 * horizontal bottom bar are dispatched by item position to grid selection, snapshot, recording,
 * PTZ panel, bitrate panel and audio actions. Picking a grid size opens a checkbox dialog whose
 * checked count is capped at that size. Confirming disconnects, rebuilds the channel list and,
 * three seconds later through ConnHandler, reconnects and sets the screen mode. Audio is played by
 * a pool-thread loop that runs while the volatile isPlayAudio flag is set, and the lifecycle
 * callbacks pause, resume or end it.
 */
package com.nordatra.odm.yiselie;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.odm.control.PtzControl;
import com.nordatra.odm.ui.CustomPopupWindows;
import com.nordatra.odm.ui.MainRecyclerBottmAdapter;
import com.nordatra.odm.util.FileName;
import com.nordatra.odm.util.ThreadPoolService;
import com.nordatra.video.EseeVideoContainer;
import com.nordatra.video.VideoAudioTrack;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live view for one device. The channel count from the launching intent decides which bottom-bar
 * buttons exist and what each button position means. getBarIcons and mRecyclerListener must keep
 * the same order for each count.
 */
public class MainActivity extends ActionBarActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private static final String TAG = "MainActivity";
	private static final String FOLDER_NAME = "erocam";
	private RecyclerView mRecyclerView;

	private ProgressDialog mWaiting; // 等待进度条

	/**
	 * Built once in initDialogBuilder and reused for every grid dialog. showSelectDialog sets a
	 * freshly inflated view on it before each show.
	 */
	AlertDialog.Builder dialogBuilder;

	private EseeVideoContainer mVideoContainer;

	private ImageView mImageView;
	/**
	 * Upper limit of checked boxes that onCheckedChanged enforces. showSelectDialog sets it to 1,
	 * 4, 9 or 16 before the boxes are wired.
	 */
	private int maxChecked = 0;
	/**
	 * Sixteen view ids from getCheckId. boxId[i] locates mCheckBox[i] in each newly inflated
	 * dialog view.
	 */
	private int[] boxId;

	/**
	 * Refilled from the dialog view on every showSelectDialog call, so it refers to the boxes of
	 * the most recent dialog. The OK handler and onCheckedChanged both read it.
	 */
	private CheckBox[] mCheckBox = new CheckBox[16];

	/**
	 * Set once from the intent. It selects both the icon array in getBarIcons and the position
	 * mapping in mRecyclerListener.
	 */
	private int channelCount; // 通道个数
	private String devIdOrIp;
	private String user;
	private String pwd;

	/**
	 * Written on the UI thread and read by the playAudio worker loop. It is volatile so the loop
	 * sees a clear and stops.
	 */
	private volatile boolean isPlayAudio = false;
	/**
	 * Flipped on each record press. It decides whether the press starts or stops a recording.
	 */
	private boolean isRecordVideo = false;
	/**
	 * Last generated base name, shared by capture and record. A record stop does not generate a
	 * name; it uses whatever value the field holds at that moment.
	 */
	private String fileName = null;

	int height;
	int preIndex;

	private MainRecyclerBottmAdapter mMainRecyclerBottmAdapter;

	private TextView mSd;
	private TextView mHd;

	private ImageView rediobtn_left;
	private ImageView rediobtn_right;
	private Context context;

	private VideoAudioTrack mAudioTrack;
	private CustomPopupWindows mPopupBitrate;

    /**
     * Handles taps on bottom-bar items. The tapped view carries the item view as its tag, and that
     * item's holder position picks the action. The item view's own tag is the ImageView whose icon
     * the action updates.
     */
    View.OnClickListener mRecyclerListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Fetched on every tap. Capture and record vibrate for 500 ms as feedback.
			Vibrator vib = (Vibrator)MainActivity.this.context.getSystemService(Context.VIBRATOR_SERVICE);
			int id = mRecyclerView.getChildViewHolder((View) v.getTag()).getPosition();// position
			mImageView = (ImageView)mRecyclerView.getChildViewHolder((View) v.getTag()).itemView
					.getTag();// imageview
			Log.d("YiSe", "yiselie:"+id);

			// Layout for 16 or more channels: positions 0 to 3 open grid pickers for 1, 4, 9 and
			// 16 views, and positions 4 to 8 are capture, record, PTZ, bitrate and audio. The four
			// channelCount tests exclude each other, so at most one switch runs per tap.
			if (channelCount >= 16) {
				switch (id) {
				case 0:// 1*1
					showSelectDialog(1);
					break;
				case 1:// 1*4
					showSelectDialog(4);
					break;
				case 2:// 1*9
					showSelectDialog(9);
					break;
				case 3:// 1*16
					showSelectDialog(16);
					break;
				case 4:// capture
					// A fresh name is generated for each capture and handed to the renderer before
					// the connector call. The PNG goes into the EROCAM folder on external storage,
					// and the toast shows the same relative path.
					fileName = FileName.generateFileName();
					mVideoContainer.mRenderer.fileName = fileName;
					mVideoContainer.mRenderer.
							mConnector.P_CaptureImage(
					    		mVideoContainer.
					    		getVideoHandler(), 
					    		createFolder("EROCAM", fileName + ".png")
					    	);

					Toast.makeText(
							MainActivity.this,
							new StringBuilder("EROCAM").append("/")
									.append(fileName).append(".png")
									.toString(), Toast.LENGTH_LONG).show();
					vib.vibrate(500);
					break;
				case 5:// record

					// Start: generate a new name, set the record flag on the container and show
					// the on icon. Stop: clear the flag and reset the icon, keeping the current
					// name.
					if (!isRecordVideo) {
						fileName = FileName.generateFileName();
						mVideoContainer.mRenderer.fileName = fileName;
						isRecordVideo = true;
						mVideoContainer.setRecord(isRecordVideo);
						Toast.makeText(
								MainActivity.this,
								MResource.getIdByName(MainActivity.this,
										"string", "live_record_start"),
								Toast.LENGTH_LONG).show();

						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"recordon"));
					} else {
						Toast.makeText(
								MainActivity.this,
								new StringBuilder("EROCAM").append("/")
										.append(fileName).append(".mp4")
										.toString(), Toast.LENGTH_LONG).show();
						isRecordVideo = false;
						mVideoContainer.setRecord(isRecordVideo);
						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"cfg_record"));
					}
					// Reached on both start and stop, so every press makes one P_RecordVideo call
					// with the path built from the current fileName.
					mVideoContainer.mRenderer.mConnector.P_RecordVideo(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".mp4"));
					vib.vibrate(500);
					break;
				case 6: // ptz
					// Flips live_control between VISIBLE and INVISIBLE and swaps the icon to
					// match. A panel left GONE by landscape mode is not INVISIBLE, so the first
					// tap after that sets it INVISIBLE.
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"live_control")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.VISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_ptz"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "ptz"));
					}
					break;
				case 7: // bitrate
					// Shows or hides bitrate_layout in the same way, with cfg_liveon as the shown
					// icon and cfg_live as the hidden one.
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"bitrate_layout")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.VISIBLE);
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_liveon"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_live"));
					}

					// The highlight follows the container's bitrate whether the panel was just
					// shown or hidden. Bitrate 1 turns SD red and shows the right radio image;
					// bitrate 0 turns HD red and shows the left one.
					mSd.setTextColor(mVideoContainer.getBitrate() == 1 ? Color.RED
							: Color.WHITE);
					mHd.setTextColor(mVideoContainer.getBitrate() == 0 ? Color.RED
							: Color.WHITE);

					rediobtn_left.setVisibility(mVideoContainer.getBitrate() == 0 ? View.VISIBLE
							: View.INVISIBLE);
					rediobtn_right.setVisibility(mVideoContainer.getBitrate() == 1 ? View.VISIBLE
							: View.INVISIBLE);

					break;
				case 8:// Audio
					// When audio is already playing, clearing isPlayAudio makes the playAudio loop
					// exit at its next check. This branch returns before setIsAudio is reached.
					if (mVideoContainer.getCheckAudioIsPlay()) {
						isPlayAudio = false;
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "audio"));
						return;
					}
					mImageView.setImageResource(MResource.getIdByName(
							MainActivity.this, "drawable", "audioon"));
					mAudioTrack.init();
					isPlayAudio = true;
					playAudio();
					mVideoContainer.setIsAudio(true);
					break;

				default:
					break;
				}
			}

			// Single-channel layout: only the 1*1 picker at position 0, then capture, record, PTZ,
			// bitrate and audio at positions 1 to 5.
			if (channelCount == 1) {

				switch (id) {
				case 0:// 1*1
					showSelectDialog(1);
					break;
				case 1:// capture
					fileName = FileName.generateFileName();
					mVideoContainer.mRenderer.fileName = fileName;
					mVideoContainer.mRenderer.mConnector.P_CaptureImage(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".png"));

					Toast.makeText(
							MainActivity.this,
							new StringBuilder("EROCAM").append("/")
									.append(fileName).append(".png")
									.toString(), Toast.LENGTH_LONG).show();
					vib.vibrate(500);
					break;
				case 2:// record

					// Same record toggle as in the 16-channel layout, at position 2 here.
					if (!isRecordVideo) {
						fileName = FileName.generateFileName();
						mVideoContainer.mRenderer.fileName = fileName;
						isRecordVideo = true;
						mVideoContainer.setRecord(isRecordVideo);
						Toast.makeText(
								MainActivity.this,
								MResource.getIdByName(MainActivity.this,
										"string", "live_record_start"),
								Toast.LENGTH_LONG).show();

						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"recordon"));
					} else {
						Toast.makeText(
								MainActivity.this,
								new StringBuilder("EROCAM").append("/")
										.append(fileName).append(".mp4")
										.toString(), Toast.LENGTH_LONG).show();
						isRecordVideo = false;
						mVideoContainer.setRecord(isRecordVideo);
						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"cfg_record"));
					}
					mVideoContainer.mRenderer.mConnector.P_RecordVideo(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".mp4"));
					vib.vibrate(500);
					break;
				case 3: // ptz
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"live_control")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.VISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_ptz"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "ptz"));
					}
					break;
				case 4: // bitrate
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"bitrate_layout")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.VISIBLE);
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_liveon"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_live"));
					}

					mSd.setTextColor(mVideoContainer.getBitrate() == 1 ? Color.RED
							: Color.WHITE);
					mHd.setTextColor(mVideoContainer.getBitrate() == 0 ? Color.RED
							: Color.WHITE);

					rediobtn_left.setVisibility(mVideoContainer.getBitrate() == 0 ? View.VISIBLE
							: View.INVISIBLE);
					rediobtn_right.setVisibility(mVideoContainer.getBitrate() == 1 ? View.VISIBLE
							: View.INVISIBLE);

					break;
				case 5:// Audio
					// Same audio toggle as in the 16-channel layout. The early return leaves audio
					// playback state to the loop's flag.
					if (mVideoContainer.getCheckAudioIsPlay()) {
						isPlayAudio = false;
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "audio"));
						return;
					}
					mImageView.setImageResource(MResource.getIdByName(
							MainActivity.this, "drawable", "audioon"));
					mAudioTrack.init();
					isPlayAudio = true;
					playAudio();
					mVideoContainer.setIsAudio(true);
					break;

				default:
					break;
				}
			}

			// Four-channel layout: pickers for 1 and 4 views at positions 0 and 1, then capture,
			// record, PTZ, bitrate and audio at positions 2 to 6.
			if (channelCount == 4) {

				switch (id) {
				case 0:// 1*1
					showSelectDialog(1);
					break;
				case 1:
					showSelectDialog(4);
					break;
				case 2:// capture
					fileName = FileName.generateFileName();
					mVideoContainer.mRenderer.fileName = fileName;
					mVideoContainer.mRenderer.mConnector.P_CaptureImage(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".png")

					);

					Toast.makeText(
							MainActivity.this,
							new StringBuilder("EROCAM").append("/")
									.append(fileName).append(".png")
									.toString(), Toast.LENGTH_LONG).show();
					vib.vibrate(500);
					break;
				case 3:// record

					if (!isRecordVideo) {
						fileName = FileName.generateFileName();
						mVideoContainer.mRenderer.fileName = fileName;
						isRecordVideo = true;
						mVideoContainer.setRecord(isRecordVideo);
						Toast.makeText(
								MainActivity.this,
								MResource.getIdByName(MainActivity.this,
										"string", "live_record_start"),
								Toast.LENGTH_LONG).show();

						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"recordon"));
					} else {
						Toast.makeText(
								MainActivity.this,
								new StringBuilder("EROCAM").append("/")
										.append(fileName).append(".mp4")
										.toString(), Toast.LENGTH_LONG).show();
						isRecordVideo = false;
						mVideoContainer.setRecord(isRecordVideo);
						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"cfg_record"));
					}
					mVideoContainer.mRenderer.mConnector.P_RecordVideo(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".mp4"));
					vib.vibrate(500);
					break;
				case 4: // ptz
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"live_control")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.VISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_ptz"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "ptz"));
					}
					break;
				case 5: // bitrate
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"bitrate_layout")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.VISIBLE);
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_liveon"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_live"));
					}

					mSd.setTextColor(mVideoContainer.getBitrate() == 1 ? Color.RED
							: Color.WHITE);
					mHd.setTextColor(mVideoContainer.getBitrate() == 0 ? Color.RED
							: Color.WHITE);

					rediobtn_left.setVisibility(mVideoContainer.getBitrate() == 0 ? View.VISIBLE
							: View.INVISIBLE);
					rediobtn_right.setVisibility(mVideoContainer.getBitrate() == 1 ? View.VISIBLE
							: View.INVISIBLE);

					break;
				case 6:// Audio
					if (mVideoContainer.getCheckAudioIsPlay()) {
						isPlayAudio = false;
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "audio"));
						return;
					}
					mImageView.setImageResource(MResource.getIdByName(
							MainActivity.this, "drawable", "audioon"));
					mAudioTrack.init();
					isPlayAudio = true;
					playAudio();
					mVideoContainer.setIsAudio(true);
					break;

				default:
					break;
				}
			}

			// Eight-channel layout: pickers for 1, 4 and 9 views at positions 0 to 2, then
			// capture, record, PTZ, bitrate and audio at positions 3 to 7.
			if (channelCount == 8) {

				switch (id) {
				case 0:// 1*1
					showSelectDialog(1);
					break;
				case 1:
					showSelectDialog(4);
					break;
				case 2:
					showSelectDialog(9);
					break;
				case 3:// capture

					fileName = FileName.generateFileName();
					mVideoContainer.mRenderer.fileName = fileName;
					mVideoContainer.mRenderer.mConnector.P_CaptureImage(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".png")

					);

					Toast.makeText(
							MainActivity.this,
							new StringBuilder("EROCAM").append("/")
									.append(fileName).append(".png")
									.toString(), Toast.LENGTH_LONG).show();
					vib.vibrate(500);
					break;
				case 4:// record
					if (!isRecordVideo) {
						fileName = FileName.generateFileName();
						mVideoContainer.mRenderer.fileName = fileName;
						isRecordVideo = true;
						mVideoContainer.setRecord(isRecordVideo);
						Toast.makeText(
								MainActivity.this,
								MResource.getIdByName(MainActivity.this,
										"string", "live_record_start"),
								Toast.LENGTH_LONG).show();

						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"recordon"));
					} else {
						Toast.makeText(
								MainActivity.this,
								new StringBuilder("EROCAM").append("/")
										.append(fileName).append(".mp4")
										.toString(), Toast.LENGTH_LONG).show();
						isRecordVideo = false;
						mVideoContainer.setRecord(isRecordVideo);
						mImageView
								.setImageResource(MResource.getIdByName(
										MainActivity.this, "drawable",
										"cfg_record"));
					}
					mVideoContainer.mRenderer.mConnector.P_RecordVideo(
							mVideoContainer.getVideoHandler(),
							createFolder("EROCAM", fileName + ".mp4"));
					vib.vibrate(500);
					break;
				case 5: // ptz
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"live_control")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.VISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_ptz"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"live_control")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "ptz"));
					}
					break;
				case 6: // bitrate
					if (findViewById(
							MResource.getIdByName(MainActivity.this, "id",
									"bitrate_layout")).getVisibility() == View.INVISIBLE) {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.VISIBLE);
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_liveon"));
					} else {
						findViewById(
								MResource.getIdByName(MainActivity.this, "id",
										"bitrate_layout")).setVisibility(
								View.INVISIBLE);

						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "cfg_live"));
					}

					mSd.setTextColor(mVideoContainer.getBitrate() == 1 ? Color.RED
							: Color.WHITE);
					mHd.setTextColor(mVideoContainer.getBitrate() == 0 ? Color.RED
							: Color.WHITE);

					rediobtn_left.setVisibility(mVideoContainer.getBitrate() == 0 ? View.VISIBLE
							: View.INVISIBLE);
					rediobtn_right.setVisibility(mVideoContainer.getBitrate() == 1 ? View.VISIBLE
							: View.INVISIBLE);

					break;
				case 7:// Audio
					// Here break leaves the switch. Nothing follows it in the listener, so the tap
					// ends just as the return ends it in the other layouts.
					if (mVideoContainer.getCheckAudioIsPlay()) {
						isPlayAudio = false;
						mImageView.setImageResource(MResource.getIdByName(
								MainActivity.this, "drawable", "audio"));
						break;
					}
					mImageView.setImageResource(MResource.getIdByName(
							MainActivity.this, "drawable", "audioon"));
					mAudioTrack.init();
					isPlayAudio = true;
					playAudio();
					mVideoContainer.setIsAudio(true);
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Waiting dialog shown by the OK button while ConnHandler's delayed reconnect is pending.
		// It cannot be dismissed by touching outside it.
		mWaiting = new ProgressDialog(this);
		mWaiting.setTitle(MResource.getIdByName(this, "string",
				"live_pro_hint"));
		mWaiting.setCanceledOnTouchOutside(false);
		// Audio output for the device stream: 8000 Hz, mono, 16-bit PCM. It is initialized on each
		// audio-on tap and fed by playAudio.
		mAudioTrack = new VideoAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Must run before the adapter and getBarIcons, which read channelCount.
		getBundleInfo(); // 获取传递的信息
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// context is read by getCheckId, initPtz and the video container lookup, so it must be set
		// before they run.
		context = this;

		// 隐藏标题栏
		getSupportActionBar().hide();
		// 设置界面
		setContentView(MResource.getIdByName(this, "layout", "activity_main"));

		mSd = (TextView) findViewById(MResource.getIdByName(this, "id",
				"live_sd"));
		// SD text starts red. The radio images are not set here, so they keep the layout's initial
		// visibility until a bitrate tap.
		mSd.setTextColor(Color.RED);
		mSd.setOnClickListener(this);
		mHd = (TextView) findViewById(MResource.getIdByName(this, "id",
				"live_hd"));
		mHd.setOnClickListener(this);

		rediobtn_left = (ImageView) findViewById(MResource.getIdByName(this,
				"id", "rediobtn_left"));
		rediobtn_right = (ImageView) findViewById(MResource.getIdByName(this,
				"id", "rediobtn_right"));
		// 初始化底部正方形图片
		mRecyclerView = (RecyclerView) findViewById(MResource.getIdByName(this,
				"id", "live_bottom"));
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		// The icon array from getBarIcons and the click mapping in mRecyclerListener both depend on
		// channelCount. If the count is not 1, 4, 8 or 16+, the adapter gets null.
		mMainRecyclerBottmAdapter=new MainRecyclerBottmAdapter(this, getBarIcons(),
				mRecyclerListener,channelCount);
		mRecyclerView
			.setAdapter(
					mMainRecyclerBottmAdapter
			);

		// Needs context, which is set above.
		boxId = getCheckId();

		// 得到videoRenderr
		mVideoContainer = (EseeVideoContainer) findViewById(MResource
				.getIdByName(context, "id", "VideoContainer"));

		// 初始化一个playurl，选择最初四个视频进行播放
		ArrayList<Integer> firstChannels = new ArrayList<Integer>();
		// Channels 0 to 3 are requested for the first view, before any grid has been picked.
		for (int i = 0; i < 4; i++)// 0-channel为第一个通道
			firstChannels.add(i);
		mVideoContainer.mVideoList = getChangeJsonArray(firstChannels);
		// ConnectVideo uses mVideoList, so the list has to be assigned first.
		mVideoContainer.ConnectVideo();
		// Binds the PTZ buttons to the container found above, so this must follow the lookup.
		initPtz();
		// Within this class the popup is only dismissed, in onConfigurationChanged.
		mPopupBitrate=new CustomPopupWindows(this, mVideoContainer, 250, 300);
		findViewById(MResource.getIdByName(this,"id","live_re")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.this.finish();
			}
		});
		// showSelectDialog needs dialogBuilder. It is created at the end of onCreate, before any
		// tap can arrive.
		initDialogBuilder();
	}

	/**
	 * 
	 * @return 底部按钮图片资源id
	 */
	private int[] getBarIcons() {
		// Each array lists the grid pickers first, then capture, record, PTZ, bitrate and audio.
		// There are 1, 2, 3 or 4 pickers for counts 1, 4, 8 and 16+, which shifts the later
		// positions in mRecyclerListener.
		int barr[] = null;

		if (channelCount == 1) {
			barr = new int[] {
					MResource.getIdByName(this, "drawable", "dis_one"),
					MResource.getIdByName(this, "drawable", "capture_2"),
					MResource.getIdByName(this, "drawable", "cfg_record"),
					MResource.getIdByName(this, "drawable", "ptz"),
					MResource.getIdByName(this, "drawable", "cfg_live"),
					MResource.getIdByName(this, "drawable", "audio"), };
		}
		if (channelCount == 4) {
			barr = new int[] {
					MResource.getIdByName(this, "drawable", "dis_one"),
					MResource.getIdByName(this, "drawable", "dis_four"),
					MResource.getIdByName(this, "drawable", "capture_2"),
					MResource.getIdByName(this, "drawable", "cfg_record"),
					MResource.getIdByName(this, "drawable", "ptz"),
					MResource.getIdByName(this, "drawable", "cfg_live"),
					MResource.getIdByName(this, "drawable", "audio"), };
		}
		if (channelCount == 8) {
			barr = new int[] {
					MResource.getIdByName(this, "drawable", "dis_one"),
					MResource.getIdByName(this, "drawable", "dis_four"),
					MResource.getIdByName(this, "drawable", "dis_nine"),
					MResource.getIdByName(this, "drawable", "capture_2"),
					MResource.getIdByName(this, "drawable", "cfg_record"),
					MResource.getIdByName(this, "drawable", "ptz"),
					MResource.getIdByName(this, "drawable", "cfg_live"),
					MResource.getIdByName(this, "drawable", "audio"), };
		}

		if (channelCount >= 16) {
			barr = new int[] {
					MResource.getIdByName(this, "drawable", "dis_one"),
					MResource.getIdByName(this, "drawable", "dis_four"),
					MResource.getIdByName(this, "drawable", "dis_nine"),
					MResource.getIdByName(this, "drawable", "dis_sixteen"),
					MResource.getIdByName(this, "drawable", "capture_2"),
					MResource.getIdByName(this, "drawable", "cfg_record"),
					MResource.getIdByName(this, "drawable", "ptz"),
					MResource.getIdByName(this, "drawable", "cfg_live"),
					MResource.getIdByName(this, "drawable", "audio"), };
		}

		return barr;

	}

	/**
	 * 获取id
	 * 
	 * @return
	 */
	private int[] getCheckId() {

		// Order matters: entry i pairs with mCheckBox[i] and with channel index i in the OK
		// handler, so check_1 is channel 0.
		return new int[] {
				MResource.getIdByName(context, "id", "check_1"),// 1
				MResource.getIdByName(context, "id", "check_2"),// 2
				MResource.getIdByName(context, "id", "check_3"),// 3
				MResource.getIdByName(context, "id", "check_4"),// 4
				MResource.getIdByName(context, "id", "check_5"),// 5
				MResource.getIdByName(context, "id", "check_6"),// 6
				MResource.getIdByName(context, "id", "check_7"),// 7
				MResource.getIdByName(context, "id", "check_8"),// 8
				MResource.getIdByName(context, "id", "check_9"),// 9
				MResource.getIdByName(context, "id", "check_10"),// 10
				MResource.getIdByName(context, "id", "check_11"),// 11
				MResource.getIdByName(context, "id", "check_12"),// 12
				MResource.getIdByName(context, "id", "check_13"),// 13
				MResource.getIdByName(context, "id", "check_14"),// 14
				MResource.getIdByName(context, "id", "check_15"),// 15
				MResource.getIdByName(context, "id", "check_16") };// 16
	}

	/**
	 * 绑定云台控制按钮
	 */
	private void initPtz() {
		// One PtzControl instance receives touch events from all eleven buttons: the four
		// directions, auto, and the zoom, iris and focus pairs.
		PtzControl ptzControl = new PtzControl(context, mVideoContainer);
		findViewById(MResource.getIdByName(context, "id", "up"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "left"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "down"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "right"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "auto"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "zoom_up"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "iris_up"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "focus_up"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "zoom_down"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "iris_down"))
				.setOnTouchListener(ptzControl);
		findViewById(MResource.getIdByName(context, "id", "focus_down"))
				.setOnTouchListener(ptzControl);
	}

	/**
	 * 
	 * @param index
	 *            表示第几个 1为1*1 4为1*4 9为1*9 16为1*16
	 */
	private void showSelectDialog(int index) {
		// Stored before the boxes are wired, so onCheckedChanged enforces the new limit from the
		// first tap.
		maxChecked = index;
		LayoutInflater inflater = LayoutInflater.from(this);
		// A new view is inflated on each call, so checks from an earlier dialog are not carried
		// over.
		View v = inflater.inflate(MResource.getIdByName(context, "layout",
				"checkbutton_dialog"), null);

		// mCheckBox has 16 slots, so boxId and the inflated layout must both supply 16 boxes.
		for (int i = 0; i < mCheckBox.length; i++) {
			mCheckBox[i] = (CheckBox) v.findViewById(boxId[i]);
			mCheckBox[i].setOnCheckedChangeListener(this);
		}

		// Pre-checks channels 0 to index-1 with the listener detached, so the limit logic does not
		// run while they are set. Example: index 9 checks channels 0 to 8.
		for (int i = 0; i < index; i++) {
			mCheckBox[i].setOnCheckedChangeListener(null);
			mCheckBox[i].setChecked(true);
			mCheckBox[i].setOnCheckedChangeListener(this);
		}
		dialogBuilder.setView(v);
		// Builder.show creates and shows a new dialog on every call, using the view set just
		// above.
		dialogBuilder.show();
	}

	/**
	 * 确定取消的dialog
	 */
	public void initDialogBuilder() {

		dialogBuilder = new AlertDialog.Builder(this);// 首先得到实例对象

		// Cancel only closes the dialog and leaves the current connection as it is.
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);

		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Collects the checked indices in ascending order. The count can be below
						// the grid size, even zero, because only the upper limit is enforced.
						ArrayList<Integer> checkIndex = new ArrayList<Integer>();
						for (int i = 0; i < mCheckBox.length; i++) {
							if (mCheckBox[i].isChecked())
								checkIndex.add(i);
						}
						Log.d("MainActivity", "ConnectVideo");
						// Order: disconnect, replace the channel list, then hand the indices to
						// the handler before the delayed message is sent, because handleMessage
						// reads them.
						mVideoContainer.mRenderer.DisconnectAllVideo();
						mVideoContainer.mVideoList = getChangeJsonArray(checkIndex);
						handler.setCheckIndex(checkIndex);
						mWaiting.show();
						Log.d("Wait", "wait show");
						// After 3000 ms the handler reconnects on the main thread, and the waiting
						// dialog covers that gap.
						handler.sendEmptyMessageDelayed(1, 3000);// 延时三秒
					}
				});
		// The created dialog is not kept. Each showSelectDialog call builds its own through
		// show().
		dialogBuilder.create();
	}

	/**
	 * Created as a field on the UI thread, so it runs on the main looper. setCheckIndex must be
	 * called before a message is sent, otherwise checkIndex is null.
	 */
	public class ConnHandler extends Handler {
		private ArrayList<Integer> checkIndex;

		public void setCheckIndex(ArrayList<Integer> checkIndex) {
			this.checkIndex = checkIndex;
		}

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first. ConnectVideo then uses the mVideoList that the OK
			// handler set.
			mWaiting.dismiss();
			mVideoContainer.mRenderer.ConnectVideo();
			// Mode stays 0 for any count other than 4, 9 or 16. Example: three checked channels
			// give mode 0, and nine give mode 4.
			int mode = 0;
			if (checkIndex.size() == 1)
				mode = 0; // 1*1
			if (checkIndex.size() == 4)
				mode = 1;// 1*4
			if (checkIndex.size() == 9)
				mode = 4;// 1*9
			if (checkIndex.size() == 16)
				mode = 6;// 1*16
			mVideoContainer.mRenderer.AnimationScreenMode(mode);
			mVideoContainer.resetError();
		}
	};

	/**
	 * Field initializers run when the activity is constructed on the main thread, so the handler
	 * exists before onCreate and is bound to the main looper.
	 */
	ConnHandler handler = new ConnHandler();

	/**
	 * checkbox的选择事件
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// One scan finds the number of checked boxes and the lowest and highest checked index. The
		// box that was just tapped is already counted.
		int count = 0; // 已选中通道数目
		int min = -1;
		int max = 0;

		for (int i = 0; i < mCheckBox.length; i++) {
			CheckBox tCheckBox = mCheckBox[i];
			if (tCheckBox.isChecked()) {
				if (min < 0)
					min = i;
				if (i > max)
					max = i;
				count++;
			}
		}
		if (count > maxChecked) {
			// Box text must parse as an integer, otherwise this throws NumberFormatException.
			// The text is 1-based and max 0-based. Example: maxChecked 4 with indices 0 to 3
			// checked. Checking a box whose text is 6 gives max 5 and count 5. Since 6 > 5, that
			// box is the highest, so index 0 is unchecked, leaving 1, 2, 3 and 5.
			if (Integer.parseInt(buttonView.getText().toString()) > max) {
				CheckBox tCheckBox = mCheckBox[min];
				// Detaching the listener keeps setChecked(false) from calling this method again.
				tCheckBox.setOnCheckedChangeListener(null);
				tCheckBox.setChecked(false);
				tCheckBox.setOnCheckedChangeListener(this);
			} else {
				// The tapped box is not above the highest, so the highest checked box is dropped.
				// Example: limit 4 with indices 2 to 5 checked; tapping the box whose text is 1
				// gives max 5, and 1 is not above 5, so index 5 is unchecked.
				CheckBox tCheckBox = mCheckBox[max];
				tCheckBox.setOnCheckedChangeListener(null);
				tCheckBox.setChecked(false);
				tCheckBox.setOnCheckedChangeListener(this);
			}
		}
	}

	private int port = 0;

	/**
	 * Requires intent extras. Bundle.getInt returns 0 for a missing key, so a missing channelCount
	 * or port reads as 0.
	 */
	private void getBundleInfo() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		channelCount = bundle.getInt("channelCount"); // 通道号
		devIdOrIp = bundle.getString("devIdOrIp"); // 设备code
		port = bundle.getInt("port");
		user = bundle.getString("user");
		pwd = bundle.getString("pwd");
	}

	/**
	 * Builds one JSON object per listed channel, in list order. Each object repeats the device id
	 * and credentials and adds its channel index.
	 */
	private JSONArray getChangeJsonArray(ArrayList<Integer> channel) {
		JSONArray json = new JSONArray();
		try {
			for (int i = 0; i < channel.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("devid", devIdOrIp);
				obj.put("user", user);
				obj.put("pwd", pwd);
				obj.put("channel", channel.get(i));

				// An id containing a dot sends the port as verify; any other id sends an empty
				// string. devIdOrIp must be non-null here.
				if (devIdOrIp.contains(".")) {
					obj.put("verify", port);
				} else {
					obj.put("verify", "");
				}

				json.put(i, obj);
			}
		} catch (JSONException e) {
			Log.d("Json", "json put error");
			e.printStackTrace();
		}
		Log.d("JSON", "json: " + json.length() + " channels");
		return json;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mPopupBitrate.dismiss();
		// Landscape sets the window to fullscreen and hides the top bar, the areas above and below
		// the video, the PTZ panel and the bottom bar, so the video gets the screen.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// 实现全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			findViewById(
					MResource.getIdByName(context, "id", "top_bar"))
					.setVisibility(View.GONE);
			findViewById(
					MResource.getIdByName(context,
							"id", "video_top")).setVisibility(View.GONE);
			findViewById(
					MResource.getIdByName(context, "id", "video_bottom"))
					.setVisibility(View.GONE);
			
			
			findViewById(
					MResource.getIdByName(MainActivity.this, "id",
							"live_control")).setVisibility(View.GONE);
			findViewById(
					MResource.getIdByName(context, "id",
							"live_bottom")).setVisibility(View.GONE);

		} else {

			// 设置窗口正常显示
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			findViewById(
					MResource.getIdByName(context, "id", "top_bar"))
					.setVisibility(View.VISIBLE);
			findViewById(
					MResource.getIdByName(context,
							"id", "video_top")).setVisibility(View.VISIBLE);
			findViewById(
					MResource.getIdByName(context, "id", "video_bottom"))
					.setVisibility(View.VISIBLE);
			
			
			// On returning to portrait, live_control is made visible whatever its state was before
			// rotation.
			findViewById(
					MResource.getIdByName(MainActivity.this, "id",
							"live_control")).setVisibility(View.VISIBLE);
			findViewById(
					MResource.getIdByName(context, "id",
							"live_bottom")).setVisibility(View.VISIBLE);

		}

	}

	public String getSDPath() {
		// Root of the primary external storage, used as the base for captures and recordings.
		return Environment.getExternalStorageDirectory().toString();
	}

	// 创建文件夹并返回文件路径
	public String createFolder(String folderName, String fileName) {
		// Example: createFolder("EROCAM", "a.png") returns the external storage path followed by
		// /EROCAM/a.png. Only one directory level is created, and the mkdir result is not checked
		// before the path is returned.
		File folder = new File(new StringBuilder(getSDPath()).append("/")
				.append(folderName).toString());
		if (!folder.exists()) {
			folder.mkdir();
		}
		return new StringBuilder(getSDPath()).append("/").append(folderName)
				.append("/").append(fileName).toString();
	}

	/**
	 * 在后台线程中循环读取并播放音频
	 */
	public void playAudio() {
		// Runs on a pool thread until isPlayAudio is cleared. Each call submits a new loop.
		ThreadPoolService.instance().submit(new Runnable() {

			@Override
			public void run() {
				while (isPlayAudio) {
					byte[] audio = mVideoContainer.mRenderer.mConnector
							.P_GetAudioBuffer(mVideoContainer.getVideoHandler());
					// A null buffer means no audio is ready, and the 10 ms sleep keeps the loop
					// from spinning. An interrupt is only logged, and the loop continues.
					if (audio != null) {
						Log.d(TAG, audio.length + "");
						mAudioTrack.playAudioTrack(audio, 0, audio.length);
					} else {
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

	@Override
	protected void onStop() {
		// Stops output but leaves isPlayAudio set. onRestart can then resume playback, and the
		// loop keeps polling meanwhile.
		if (isPlayAudio)
			mAudioTrack.stop();
		super.onStop();
	}

	@Override
	protected void onRestart() {

		// Resumes output only when audio was on before the stop.
		if (isPlayAudio)
			mAudioTrack.play();

		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the release, so the loop exits at its next check. After that,
		// every stream is disconnected.
		isPlayAudio = false;
		mAudioTrack.release();
		mVideoContainer.mRenderer.DisconnectAllVideo();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no other action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Selects SD by sending bitrate 1 to the connector and storing it in the container. A
		// later bitrate-panel tap then reads 1 and keeps SD red.
		if (v.getId() == mSd.getId()) { // 标清
			mVideoContainer.mRenderer.mConnector.SwitchBitrate(
					mVideoContainer.getVideoHandler(), 1);
			mVideoContainer.setBitrate(1);
			mSd.setTextColor(Color.RED);
			mHd.setTextColor(Color.WHITE);

			rediobtn_right.setVisibility(View.VISIBLE);
			rediobtn_left.setVisibility(View.INVISIBLE);

		}
		// Selects HD the same way with bitrate 0, which turns HD red and shows the left radio
		// image.
		if (v.getId() == mHd.getId()) { // 高清
			mVideoContainer.mRenderer.mConnector.SwitchBitrate(
					mVideoContainer.getVideoHandler(), 0);
			mVideoContainer.setBitrate(0);
			mSd.setTextColor(Color.WHITE);
			mHd.setTextColor(Color.RED);

			rediobtn_left.setVisibility(View.VISIBLE);
			rediobtn_right.setVisibility(View.INVISIBLE);

		}
	}
}
