/*
 * Records microphone audio into a "recorder" folder on external storage, plays files back through
 * PCMPlayer, and applies a VoiceShifter pitch change whose amount comes from dragging the
 * right-hand dial. Slow work runs on plain threads: Load and CreateListener prepare and then start
 * playback, Shifting and ShiftListener run a shift, and CompletionListener waits for playback to
 * end. Those worker threads poll player or shifter state and return to the UI thread through
 * handler_create, handler_shift or completeHandler. They share the player, shifter, filePCM, scale
 * and running fields, and the current file is always filename inside voiceDir, kept in filepath.
 * Tilting the device also nudges the central images by a few pixels.
 */
package com.gallanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Calendar;

/**
 * Implements OnTouchListener only for the rotating change_right dial; the other buttons get their
 * own anonymous listeners.
 */
public class VoiceChanger extends Activity implements OnClickListener, OnTouchListener {

	/**
	 * Refreshed by startRecord before each recording; onCreate only checks that storage is
	 * mounted.
	 */
	private boolean enoughSD, existSD;
	private DisplayMetrics dm;
	// 声音波动动画ImageView
	private ImageView butterfly,change_left;
	private ImageView change_right;
	// 上一次的x轴，y轴的值
	private float last_x, last_y;
	// 当前x轴，y轴，z轴的值,x轴和y轴的变化量
	private float x, y, z, X, Y;
	// 动画图片的位置
	private int fly_left, fly_top, fly_right, fly_bottom, ch_left, ch_top,
	ch_right, ch_bottom, ch2_left, ch2_top, ch2_right, ch2_bottom;
	private TextView nameText, scaleText;
	private StringBuilder currenttime;
	/**
	 * Assigned null in onCreate; recording goes through recorderInstance instead.
	 */
	protected	AudioRecord mMediaRecorder;
	/**
	 * voiceDir ends in a slash, so filepath is always built as voiceDir + filename and must be
	 * rebuilt whenever filename changes.
	 */
	private String filename,filepath,voiceDir;
	/**
	 * These values equal View.INVISIBLE and View.VISIBLE, so they can be passed straight to
	 * setVisibility.
	 */
	final int INVISIBLE = 4 ;
	final int VISIBLE = 0;
	/**
	 * Pitch-shift amount built up by dragging the dial, clamped to -10000..10000 and passed to
	 * VoiceShifter.translate.
	 */
	private int scale;
	private int mYear, mMonth, mDay, mHour, mMinute, mSecond;
	/**
	 * Volatile because handler_create sets it on the UI thread while CompletionListener reads it
	 * in its wait loop on another thread.
	 */
	volatile boolean running;
	/**
	 * Held from startRecord to stopRecord; it is not reference-counted, so one release frees it
	 * however many times it was acquired.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * True only between a pause and the next resume or stop; onClick uses it with
	 * player.isPlaying() to choose between starting, resuming and pausing.
	 */
	private boolean paused;
	// 传感器
	private SensorManager sensorMgr;
	private SensorEventListener lsn;
	// 播放器
	private PCMPlayer player;
	protected boolean recording;
	private boolean flag;
	// 播放、录音、列表按钮
	private Button bt_record, bt_play, bt_list;
	private MyDialog mDialog;
	private ProgressDialog pd;
	private RotateAnimation rAnimation;
	/**
	 * r_x is the dial's resting angle after earlier drags; r_x1 and r_x2 are the touch x positions
	 * at press and at the latest move.
	 */
	private float r_x, r_x1, r_x2;


	/**
	 * The three groups reuse 0, 1 and 2 because each group is read only by its own switch in
	 * buttonState, one group per button.
	 */
	private final int PLAY_HL = 0;
	private final int PLAY_LL = 1;
	private final int PAUSE_HL = 2;
	private final int RECORD_HL = 0;
	private final int RECORD_LL = 1;
	private final int STOP_HL = 2;
	private final int STOP_RECORD = 3;
	private final int LIST_HL = 0;
	private final int LIST_LL = 1;
	/**
	 * Holds the recorder thread after startRecord and the CompletionListener thread after
	 * handler_create; stopPlay joins whichever was stored last.
	 */
	Thread th;
	Thread th_create;
	int length = 0;
	/**
	 * Created on the UI thread, so mUpdateResults posted from CompletionListener runs there and
	 * may touch the buttons.
	 */
	final Handler completeHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			buttonState(PLAY_HL, RECORD_HL, LIST_HL);
		}
	};
	/**
	 * Hand-off slot read by the Load and Shifting threads; each sets it to null once it has
	 * consumed it.
	 */
	protected File filePCM;
	private VoiceShifter shifter;
	protected int bufferRead;
	protected int bufferSize;
	protected DataOutputStream dataOutputStreamInstance;
	protected BufferedOutputStream bufferedStreamInstance;
	protected short[] tempBuffer;
	protected VoiceRecorder recorderInstance;
	private MediaScanner mMediaScanner;
	short[] read;
	int Written;
	AudioTrack track;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicechanger);

		// 当音乐音量调节播放程序声音大小
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Static, so the reset applies to every instance of the activity.
		saveuripath = null;
		mMediaScanner = new MediaScanner(this);
		mMediaRecorder = null;

		// A new activity starts with nothing playing or paused, so the play button starts in its
		// idle state.
		paused = false;
		// 实例化当前播放器
		player = new PCMPlayer();

		bt_record = (Button) this.findViewById(R.id.bt_record);
		bt_record.setOnClickListener(this);

		bt_play = (Button) this.findViewById(R.id.bt_play);
		bt_play.setOnClickListener(this);

		bt_list = (Button) this.findViewById(R.id.bt_list);
		bt_list.setOnClickListener(this);

		// The butterfly image and the two change images are the views the tilt listener moves and
		// that show or hide as a file is picked or dropped.
		butterfly = (ImageView) this.findViewById(R.id.butterfly);

		// 获取屏幕分辨率
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// change_left starts a voice change through onClick; its touch listener only swaps the
		// pressed image and returns false so the click still fires.
		change_left = (ImageView)this.findViewById(R.id.change_left);
		change_left.setOnClickListener(this);
		change_left.setOnTouchListener(new OnTouchListener()
		{
			public boolean   onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.change_left_hl);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.change_left);
				}
				return false;
			}
		});

		change_right = (ImageView) this.findViewById(R.id.change_right);
		change_right.setOnTouchListener(this);
		// Long-clickable so the view keeps getting the move and up events that onTouch uses to
		// turn the dial.
		change_right.setLongClickable(true);


		r_x = 0;

		nameText = (TextView) this.findViewById(R.id.FileName);
		scaleText = (TextView) this.findViewById(R.id.scale);
		nameText.setTextColor(Color.BLACK);
		scaleText.setTextColor(Color.BLACK);
		// A fresh screen starts with no shift; the disabled play button matches having no file
		// selected yet.
		scale = 0;
		// 按钮状态设定
		buttonState(PLAY_LL, RECORD_HL, LIST_HL);

		File sdcardfilelist = Environment.getExternalStorageDirectory();
		String sdcardPath = sdcardfilelist.getAbsolutePath();
		// mkdir's result is ignored; when the folder already exists it returns false and the
		// existing folder is used.
		File voice = new File(sdcardPath + "/recorder");
		voice.mkdir();
		voiceDir = voice.getAbsolutePath() + "/";
		Log.v("AbsolutePath", voiceDir);
		// With no mounted storage, all three main buttons are disabled below, so the user cannot
		// record, play or browse files.
		existSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		enoughSD = true;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM keeps the device awake with a dimmed screen while a recording runs.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"VoiceChanger");
		mWakeLock.setReferenceCounted(false);
		// 没有SD卡停止录音和播放功能
		if (existSD == false)
		{
			bt_list.setClickable(false);
			bt_play.setClickable(false);
			bt_record.setClickable(false);
			Toast.makeText(VoiceChanger.this, "SDcard not find", Toast.LENGTH_SHORT).show();
		}
		flag = true;

		// 获取sensor service对象
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Each event compares the accelerometer reading with the previous one and moves the three
		// views from fixed home positions; a change on x moves them vertically and a change on y
		// moves them horizontally.
		lsn = new SensorEventListener()
		{
			public void onSensorChanged(SensorEvent e)
			{
				// 读取XYZ轴值
				x = e.values[SensorManager.DATA_X];
				y = e.values[SensorManager.DATA_Y];
				z = e.values[SensorManager.DATA_Z];

				// 由加速度知当前平移量
				X = x - last_x;
				// Only the larger of the two changes is used. Example: x going from 0.5 to 3.0
				// with y steady gives X = 2.5, so the views move 20 px down.
				Y = y - last_y;

				// 设置的窗口的左上角x位置
				fly_left = 65;
				// The home boxes are reset on every event, so each layout offsets from the same
				// origin and offsets never add up across events.
				fly_top = 25;
				fly_right = 405;
				fly_bottom = 195;
				ch_left = 118;
				ch_top = 58;
				ch_right = 190;
				ch_bottom = 123;
				ch2_left = 254;
				ch2_top = 62;
				ch2_right = 317;
				ch2_bottom = 121;

				// 水平方向的x轴位移
				if (Math.abs(X) > Math.abs(Y))
				{
					// 判断x轴方向
					if (X > 2)
					{
						// The more-than-2 test comes before the more-than-1 test, so a change of
						// 2.5 gets the 20 px offset rather than 10 px.
						butterfly.layout(fly_left, fly_top + 20,fly_right, fly_bottom + 20);
						change_left.layout(ch_left, ch_top + 20,ch_right, ch_bottom + 20);
						change_right.layout(ch2_left,ch2_top + 20,ch2_right, ch2_bottom + 20);
					}
					else if(X<-2)
					{
						butterfly.layout(fly_left, fly_top - 20,fly_right, fly_bottom - 20);
						change_left.layout(ch_left, ch_top - 20,ch_right, ch_bottom - 20);
						change_right.layout(ch2_left,ch2_top - 20, ch2_right,ch2_bottom - 20);
					}
					else if (X > 1)
					{
						butterfly.layout(fly_left, fly_top + 10,fly_right, fly_bottom + 10);
						change_left.layout(ch_left, ch_top + 10,ch_right, ch_bottom + 10);
						change_right.layout(ch2_left,ch2_top + 10,ch2_right, ch2_bottom + 10);
					}
					else if(X<-1)
					{
						butterfly.layout(fly_left, fly_top - 10,fly_right, fly_bottom - 10);
						change_left.layout(ch_left, ch_top - 10,ch_right, ch_bottom - 10);
						change_right.layout(ch2_left,ch2_top - 10, ch2_right,ch2_bottom - 10);
					}
					else
					{
						butterfly.layout(fly_left, fly_top, fly_right,fly_bottom);
						change_left.layout(ch_left, ch_top, ch_right, ch_bottom);
						change_right.layout(ch2_left, ch2_top, ch2_right,ch2_bottom);
					}
				}
				else
				{
					// A change of 1 or less on the chosen axis puts the views back at their home
					// boxes.
					if (Y > 2)
					{
						butterfly.layout(fly_left + 20, fly_top,fly_right + 20, fly_bottom);
						change_left.layout(ch_left + 20, ch_top,ch_right + 20, ch_bottom);
						change_right.layout(ch2_left + 20, ch2_top,ch2_right + 20, ch2_bottom);
					}
					else if (Y < -2)
					{
						butterfly.layout(fly_left - 20, fly_top,fly_right - 20, fly_bottom);
						change_left.layout(ch_left - 20, ch_top,ch_right - 20, ch_bottom);
						change_right.layout(ch2_left - 20, ch2_top,ch2_right - 20, ch2_bottom);
					}
					else if(Y>1)
					{
						butterfly.layout(fly_left + 10, fly_top,fly_right + 10, fly_bottom);
						change_left.layout(ch_left + 10, ch_top,ch_right + 10, ch_bottom);
						change_right.layout(ch2_left + 10, ch2_top,ch2_right + 10, ch2_bottom);
					}
					else if(Y<-1)
					{
						butterfly.layout(fly_left - 10, fly_top,fly_right - 10, fly_bottom);
						change_left.layout(ch_left - 10, ch_top,ch_right - 10, ch_bottom);
						change_right.layout(ch2_left - 10, ch2_top,ch2_right - 10, ch2_bottom);
					}
					else
					{
						butterfly.layout(fly_left, fly_top, fly_right,fly_bottom);
						change_left.layout(ch_left, ch_top, ch_right, ch_bottom);
						change_right.layout(ch2_left, ch2_top, ch2_right,ch2_bottom);
					}

				}

				// Storing the reading last makes the next event's X and Y the change since this
				// event, not since the start.
				last_x = x;
				last_y = y;
			}

			public void onAccuracyChanged(Sensor s, int accuracy)
			{
			}
		};

		// 获取Sensor
		Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 注册listener 采样值为GAME
		sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);

		// One recorder object serves the whole activity; startRecord gives it a new file and a new
		// thread for each recording.
		recorderInstance = new VoiceRecorder();
	}
	@Override
	protected void onDestroy()
	{
		// Unregistering stops tilt events from arriving after the activity is destroyed.
		sensorMgr.unregisterListener(lsn);
		super.onDestroy();
	}
	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.change_left:
			// The progress dialog stays up until handler_shift dismisses it when the shift thread
			// reports it is done.
			pd = ProgressDialog.show(VoiceChanger.this,"请稍等", "正在变声...", true, false);
			changevoice();
			break;
			// 播放当前音频流
		case R.id.bt_play:
			// 如果没有文件播放
			if (player.isPlaying() == false && paused == false)
			{ // 开始播放

				// handler_create dismisses this dialog once the player has loaded the file.
				pd = ProgressDialog.show(VoiceChanger.this, "请稍等","正在读取数据...", true, false);
				startPlay();
			}
			else if(player.isPlaying() == false && paused == true)
			{
				// Resumes after a pause; the button now shows pause and the record button acts as
				// stop.
				buttonState(PAUSE_HL, STOP_HL, LIST_LL);
				player.rePlay();
				paused = false;
			}
			else
			{// 暂停播放
				buttonState(PLAY_HL, STOP_HL, LIST_LL);
				player.pause();
				paused = true;
			}

			break;
		case R.id.bt_record:
			// The record button has three jobs: start when idle, stop a running recording, or stop
			// playback while something is playing or paused.
			if (recorderInstance.isRecording() == false && player.isPlaying() == false && paused == false)
			{
				// 开始录音
				startRecord();
			}
			else if (recorderInstance.isRecording() == true)
			{
				// 停止录音
				stopRecord();
			}
			else if (recorderInstance.isRecording() == false && (player.isPlaying() == true || paused == true))
			{
				stopPlay();
			}
			break;
		case R.id.bt_list:
			// Request code 10 is not checked on return; onActivityResult treats every result as a
			// file choice.
			Intent i = new Intent(this, List.class);
			Bundle b = new Bundle();
			b.putString("filepath",null);
			i.putExtras(b);
			startActivityForResult(i, 10);
			break;
		}

		// These touch listeners are installed again on every click, so they take effect only after
		// the first click. They return false so the click handlers still run.
		bt_play.setOnTouchListener(new OnTouchListener()
		{
			public boolean   onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN && bt_play.isClickable()){
					if(player.isPlaying() == false)
						v.setBackgroundResource(R.drawable.play_on);
					else
						v.setBackgroundResource(R.drawable.pause_on);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP && bt_play.isClickable()){
					// Release comes before the click handler changes state, so the image shown is
					// the one for the state the click is about to enter.
					if(player.isPlaying() == false)
						v.setBackgroundResource(R.drawable.pause_hl);
					else
						v.setBackgroundResource(R.drawable.play_hl);
				}
				return false;
			}
		});
		bt_record.setOnTouchListener(new OnTouchListener()
		{
			public boolean   onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// Pressed images follow the same three cases as the record click: idle,
					// playing or paused, otherwise recording.
					if(player.isFull()==false && player.isPlaying() == false && paused == false)
						v.setBackgroundResource(R.drawable.record_on);
					else if(player.isFull()==false && (player.isPlaying() == true || paused == true))
						v.setBackgroundResource(R.drawable.stop_play_on);
					else
						v.setBackgroundResource(R.drawable.stop_on);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					if(player.isFull()==false && player.isPlaying() == false )
						v.setBackgroundResource(R.drawable.stop_hl);
					else
						v.setBackgroundResource(R.drawable.record_hl);
				}
				return false;
			}
		});
		bt_list.setOnTouchListener(new OnTouchListener()
		{
			public boolean   onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN && bt_list.isClickable()){
					v.setBackgroundResource(R.drawable.list_on);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP && bt_list.isClickable()){
					v.setBackgroundResource(R.drawable.list_hl);
				}
				return false;
			}
		});
	}
	public boolean onTouch(View v, MotionEvent event)
	{
		// Turns the dial by horizontal drag distance and adds that distance to the shift scale
		// while the finger moves.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			r_x1 = event.getX(); // 记录按下时的x坐标
			break;
		case MotionEvent.ACTION_MOVE:
			r_x2 = event.getX();
			rotate(r_x, r_x2 - r_x1);
			// Each move adds the whole distance from the press point, not from the previous move.
			// Example: press at 100, moves at 110 then 120 add 10 then 20, so scale becomes 30.
			scale += r_x2 - r_x1;
			if (scale > 10000)
				scale = 10000;
			if (scale < -10000)
				scale = -10000;
			scale=Math.round(scale);
			scaleText.setText(String.valueOf(Math.round(scale)));
			break;
		case MotionEvent.ACTION_UP:
			// The total drag is folded into the resting angle so the next drag starts from where
			// the dial stopped.
			r_x += r_x2 - r_x1;
			// Only angles above 360 are reduced: 350 plus a 30 drag gives 380, stored as 20.
			// Negative angles stay as they are.
			if (r_x > 360)
				r_x = r_x % 360;
			break;
		}

		return false;
	}
	// 按钮旋转效果
	public void rotate(float rawX, float x)
	{
		// Rotates about the view's centre from the resting angle to resting plus drag; fill-after
		// keeps the dial at the final angle.
		rAnimation = new RotateAnimation(rawX, rawX + x, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rAnimation.setDuration(500);
		rAnimation.setRepeatCount(0);
		rAnimation.setFillAfter(true);
		rAnimation.setInterpolator(new LinearInterpolator());
		findViewById(R.id.change_right).startAnimation(rAnimation);
	}
	// 取消按钮旋转效果
	public void rotateToDismiss()
	{
		// A zero-length 0-to-0 rotation without fill-after puts the dial back to its unrotated
		// state.
		rAnimation = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rAnimation.setFillAfter(false);
		rAnimation.setDuration(0);
		rAnimation.setRepeatCount(0);
		rAnimation.setInterpolator(new LinearInterpolator());
		findViewById(R.id.change_right).startAnimation(rAnimation);

	}
	public void onActivityResult(int requestCode,int resultCode,Intent data) 
	{  
		// The "filepath" extra holds just a file name inside voiceDir; a null one means nothing
		// was chosen.
		filename=data.getExtras().getString("filepath");
		if(filename!=null)
		{
			butterfly.setBackgroundResource(R.drawable.butterfly_back);
			change_left.setVisibility(VISIBLE);
			change_right.setVisibility(VISIBLE);
			nameText.setText(filename);
			scale=0;
			scaleText.setText("");
			buttonState(PLAY_HL, RECORD_HL, LIST_HL);
		} 
		else
		{
			buttonState(PLAY_LL, RECORD_HL, LIST_HL);
		}
		// Runs on both branches, so filepath follows filename even when no file was chosen.
		filepath = voiceDir + filename;  
	}  
	// 开始录音
	public void startRecord()
	{

		// 检测SD卡是否可用
		existSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// 检测是否有40K以上的空间
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getAvailableBlocks();
		// Free space in kilobytes. Example: 4096-byte blocks with 10 free gives 4 * 10 = 40 KB,
		// which just passes the check below.
		long availCount = blockSize / 1024 * blockCount;
		enoughSD = (availCount >= 40);

		if (existSD && enoughSD)
		{
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			mSecond = c.get(Calendar.SECOND);

			// Calendar.MONTH counts from 0, hence the +1; the parts are joined by hyphens without
			// zero padding.
			currenttime = new StringBuilder().append(mYear).append("-")
					.append(mMonth + 1).append("-").append(mDay)
					.append("-").append(mHour)
					.append("-").append(mMinute)
					.append("-").append(mSecond);
			filename = "Date-" + currenttime;
			filepath = voiceDir + filename;
			buttonState(RECORD_LL, STOP_RECORD, LIST_LL);
			mWakeLock.acquire();
			// The output file is set before the thread starts, so the recorder's run sees this
			// recording's path.
			recorderInstance.setFileName(new File(filepath));
			th = new Thread(recorderInstance);
			th.start();
			
			// isRecording() now returns true, so the next record click goes to stopRecord.
			recorderInstance.setRecording(true);
		}
		else
		{
			if (existSD == false)
			{
				// 没有SD卡
				Toast.makeText(VoiceChanger.this, "no SDcard", Toast.LENGTH_SHORT).show();
				// Without storage, every button that touches files is disabled; a full card
				// disables only recording, so existing files can still be played.
				bt_play.setClickable(false);
				bt_record.setClickable(false);
				bt_list.setClickable(false);
			}
			else if (enoughSD == false)
			{
				// SD卡空间不够
				Toast.makeText(VoiceChanger.this, "full SDcard", Toast.LENGTH_SHORT).show();
				bt_record.setClickable(false);
			}
		}
	}

	// 停止录音
	public void stopRecord()
	{
		buttonState(PLAY_HL, RECORD_HL, LIST_HL);
		// The recorder is stopped before the save dialog opens, so the file on disk is complete
		// when it is renamed or deleted.
		recorderInstance.setRecording(false);
		mDialog = new MyDialog(VoiceChanger.this, MyDialog.STORE_DIALOG, filename);
		change_right.clearAnimation();
		mDialog.setConfirmButtonListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String newFileName = mDialog.getEditText();
				System.out.println(newFileName);
				File temp;
				// Keeping the generated name needs no rename; any other name must be non-empty and
				// unused, and the rename must succeed before the dialog closes.
				if (filename.equals(newFileName))
				{
					mDialog.dismiss();
					nameText.setText(filename);
					Toast.makeText(VoiceChanger.this, "record has been saved", Toast.LENGTH_SHORT)
					.show();
				}
				else
				{
					// voiceDir already ends in a slash; java.io.File collapses the doubled
					// separator.
					temp = new File(voiceDir + "/" + newFileName);
					if (newFileName.length() <= 0)
						Toast.makeText(VoiceChanger.this, "请输入名字", Toast.LENGTH_SHORT).show();
					else if (temp.exists())
					{
						Toast.makeText(VoiceChanger.this, "文件已存在", Toast.LENGTH_SHORT).show();
					}
					else if (!new File(filepath).renameTo(temp))
						Toast.makeText(VoiceChanger.this, "重命名失败", Toast.LENGTH_SHORT).show();
					else
					{

						filename = newFileName;
						filepath = voiceDir + filename;
						nameText.setText(filename);
						mDialog.dismiss();
						Toast.makeText(VoiceChanger.this,"record has been saved", Toast.LENGTH_SHORT).show();
						mMediaScanner.scanFile(filepath, "");
					}
				}
				// These run after every confirm press, including one whose name is rejected and
				// leaves the dialog open.
				butterfly.setBackgroundResource(R.drawable.butterfly_back);
				change_left.setVisibility(VISIBLE);
				change_right.setVisibility(VISIBLE);
			}

		});

		mDialog.setDiscardButtonListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Discarding deletes the recording and returns the screen to its no-file state,
				// with play disabled.
				new File(filepath).delete();
				filename = null;
				mDialog.dismiss();
				nameText.setText("");
				butterfly.setBackgroundResource(R.drawable.butterfly2);
				change_left.setVisibility(INVISIBLE);
				change_right.setVisibility(INVISIBLE);
				buttonState(PLAY_LL, RECORD_HL, LIST_HL);
			}
		});
		// show() does not wait for the user, so the scan, wake-lock release and media-store insert
		// below use the path from before any rename.
		mDialog.show();
		mMediaScanner.scanFile(filepath,"");
		if(mWakeLock.isHeld())
			mWakeLock.release();

		// When another app launched this activity to get or record a sound, the recording is added
		// to the media store and its URI is returned to the caller.
		if (getIntent().getAction() != null
				&& (getIntent().getAction().contains("GET_CONTENT") || getIntent()
						.getAction().contains("RECORD_SOUND")))
		{
			Uri uri;
			try
			{
				uri = addToMediaDB(new File(filepath));
				// The media store gave no URI: addToMediaDB shows that, and the activity stays open.
				if (uri == null)
					return;
				System.out.println("uri    "+uri.getPath());
			}
			catch (UnsupportedOperationException e)
			{
				return;
			}
			// RESULT_OK carries the content URI from addToMediaDB, and finish returns control to
			// the caller.
			setResult(RESULT_OK, (new Intent()).setData(uri));
			finish();

		}
	}
	/**
	 * Cleared in onCreate.
	 */
	static Uri saveuripath;
	private class CompletionListener implements Runnable
	{
		public void run()
		{
			// Busy-waits off the UI thread until playback completes or stopPlay clears running.
			// The finished player is then released and a fresh one replaces it, before the button
			// reset is posted back to the UI thread.
			while(player.isComplete()!=true && running ==true)
			{
			}
			player.release();
			player = new PCMPlayer();
			completeHandler.post(mUpdateResults);
		}
	}
	/**
	 * Waits off the UI thread for the shifter to report completion, then wakes handler_shift on
	 * the UI thread.
	 */
	private class ShiftListener implements Runnable
	{
		public void run()
		{
			while(shifter.isShift()!=true)
			{
			}
			handler_shift.sendEmptyMessage(0);
		}
	}
	private class Shifting implements Runnable
	{
		public void run()
		{
			// Replaces the placeholder shifter made in changevoice; translate gets the scale as it
			// stands when this thread runs.
			shifter= new VoiceShifter(filePCM);
			shifter.translate(scale);
			filePCM = null;
		}
	}
	// 变声
	private void changevoice()
	{
		
		filePCM=new File(filepath);
		// A placeholder shifter lets ShiftListener poll a non-null object until Shifting replaces
		// it.
		shifter=new VoiceShifter();
		ShiftListener shiftListener = new ShiftListener();
		Thread th_isShift = new Thread(shiftListener);
		// Both threads start at once: one polls for completion while the other does the shift.
		th_isShift.start();
		Shifting th_shifting = new Shifting();
		Thread th_shift = new Thread(th_shifting);
		th_shift.start();
	}
	private Handler handler_shift = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 关闭进度条对话框
			pd.dismiss();
			// The shifter's output becomes the current file; dialog() then rebuilds filepath from
			// it so the user can rename or discard the result.
			filename = shifter.getOutput();
			shifter = null;
			filePCM = null;
			dialog();
		}
	};
	// 开始播放
	public void startPlay()
	{
		// Playback reads the current filepath; Load hands it to player.create on a worker thread.
		filePCM = new File(filepath);
		if(filename !=null)
		{
			buttonState(PAUSE_HL, STOP_HL, LIST_LL);
			paused = false;
			// A fresh player for each play, so isCreate polled by CreateListener reflects only
			// this load.
			player = new PCMPlayer();

			// 开启一个线程检测加载是否完成
			CreateListener createListener = new CreateListener();
			Thread th_isCreate = new Thread(createListener);
			th_isCreate.start();
			// 开启线程加载 播放器
			Load load = new Load();
			// This local thread variable is separate from the th_create field.
			Thread th_create = new Thread(load);
			th_create.start();
		}
		else
		{
			buttonState(PLAY_HL, RECORD_HL, LIST_HL);
			Toast.makeText(this,"请先录音或者到LIST中选择已有文件", Toast.LENGTH_SHORT).show();
		}
	}
	// 停止播放
	public void stopPlay()
	{
		buttonState(PLAY_HL, RECORD_HL, LIST_HL);
		// The player is stopped first, then the completion thread is released and waited for.
		player.stop();
		// Clearing this ends the CompletionListener wait loop, so stopping also restores the
		// buttons and releases and replaces the player. Waiting for that thread keeps it from
		// replacing the player of a play pressed right after.
		running = false;
		try
		{
			th.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// After a stop the next play click starts a new load instead of resuming.
		paused = false;
	}
	// 将录音添加到库中
	private Uri addToMediaDB(File file)
	{

		ContentValues cv = new ContentValues();
		long current = System.currentTimeMillis();
		long modDate = file.lastModified();
		cv.put(MediaStore.Audio.AudioColumns.IS_MUSIC, "0");
		cv.put(MediaStore.Audio.AudioColumns.DATA, file.getAbsolutePath());
		// DATE_ADDED and DATE_MODIFIED are in seconds, so both millisecond values are divided by
		// 1000.
		cv.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (current / 1000));
		cv.put(MediaStore.Audio.AudioColumns.DATE_MODIFIED,
				(int) (modDate / 1000));
		cv.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/amr");
		ContentResolver resolver = this.getContentResolver();
		Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// insert returns null when the media store gives no row; the alert below reports it and
		// the null goes back to stopRecord.
		Uri result = resolver.insert(base, cv);
		if (result == null)
		{
			new AlertDialog.Builder(this).setTitle("fuck")
			.setMessage("No result Uri").setPositiveButton("OK",null)
			.setCancelable(false).show();
		}
		else
		{
			// On success a scan request for the file lets the media scanner fill in its remaining
			// details.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
		return result;
	}

	// 当文件加载完毕自动启动播放器
	private class CreateListener implements Runnable
	{
		public void run()
		{
			for (;;)
			{
				// Spins until the player reports it is loaded, then sends exactly one message and
				// leaves the loop.
				if (player.isCreate() != true)
				{
				}
				else
				{
					handler_create.sendEmptyMessage(0);
					break;
				}
			}
		}
	}

	// 用于加载播放器
	private class Load implements Runnable
	{
		public void run()
		{
			// Loading runs here off the UI thread; filePCM is cleared afterwards so a later play
			// or shift must set it again.
			player.create(filePCM);
			filePCM = null;
		}
	}

	// PCMPlayer加载应用handler
	private Handler handler_create = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the UI thread once loading is done: closes the loading dialog, starts sound,
			// then starts the completion watcher.
			pd.dismiss();
			// 开始播放
			player.play();
			// Set before the watcher starts, so its wait loop does not exit at once on a value
			// left false by an earlier stop.
			running = true;

			CompletionListener t1 = new CompletionListener();
			// Stored in th so stopPlay can join this watcher.
			th=new Thread(t1);
			th.start();
		}
	};

	/**
	 * Each argument is read by its own switch, so the same number means a different state per
	 * button. Example: (PLAY_LL, RECORD_HL, LIST_HL) disables play and enables record and list. A
	 * value no case matches leaves that button unchanged.
	 */
	public void buttonState(int button1, int button2, int button3)
	{

		switch (button1)
		{
		case PLAY_HL:
			bt_play.setClickable(true);
			bt_play.setBackgroundResource(R.drawable.play_hl);
			break;
		case PLAY_LL:
			bt_play.setClickable(false);
			bt_play.setBackgroundResource(R.drawable.play_dis);
			break;
		case PAUSE_HL:
			bt_play.setClickable(true);
			bt_play.setBackgroundResource(R.drawable.pause_hl);
			break;
		}

		switch (button2)
		{
		case RECORD_HL:
			bt_record.setClickable(true);
			bt_record.setBackgroundResource(R.drawable.record_hl);
			break;
		case RECORD_LL:
			bt_record.setClickable(false);
			bt_record.setBackgroundResource(R.drawable.record_dis);
			break;
		case STOP_HL:
			bt_record.setClickable(true);
			bt_record.setBackgroundResource(R.drawable.stop_play_hl);
			break;
		case STOP_RECORD:
			bt_record.setClickable(true);
			bt_record.setBackgroundResource(R.drawable.stop_hl);
			break;
		}

		switch (button3)
		{
		case LIST_HL:
			bt_list.setClickable(true);
			bt_list.setBackgroundResource(R.drawable.list_hl);
			break;
		case LIST_LL:
			bt_list.setClickable(false);
			bt_list.setBackgroundResource(R.drawable.list_dis);
			break;
		}
	}

	public void dialog() 
	{
		// The shift has been applied, so scale and the dial go back to zero for the next change.
		scale=0;
		scaleText.setText("");
		change_right.clearAnimation();
		// Same save-or-discard flow as stopRecord, but the confirm button always needs a new,
		// unused name and a successful rename.
		mDialog = new MyDialog(VoiceChanger.this,MyDialog.VOICE_CHANGE_DIALOG,filename);
		mDialog.setConfirmButtonListener(new OnClickListener()
		{
			public void onClick(View v)
			{

				String newFileName = mDialog.getEditText();
				System.out.println(newFileName);
				File temp = new File(voiceDir + "/" + newFileName);
				if (newFileName.length() <= 0)
				{
					Toast.makeText(VoiceChanger.this, "请输入名字",
							Toast.LENGTH_SHORT).show();
				}
				else if (temp.exists())
				{
					Toast.makeText(VoiceChanger.this, "文件已存在",
							Toast.LENGTH_SHORT).show();
				}
				else if (!new File(filepath).renameTo(temp))
					Toast.makeText(VoiceChanger.this, "重命名失败", Toast.LENGTH_SHORT).show();
				else
				{

					filename = newFileName;
					nameText.setText(filename);
					filepath = voiceDir + filename;

					mDialog.dismiss();
					Toast.makeText(VoiceChanger.this,
							"record has been saved", Toast.LENGTH_SHORT).show();
					mMediaScanner.scanFile(filepath,"");
				}


			}

		});
		mDialog.setDiscardButtonListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Discarding deletes the shifted output and leaves no file selected, with play
				// disabled.
				new File(filepath).delete();
				filename = null;
				mDialog.dismiss();
				nameText.setText("");
				butterfly.setBackgroundResource(R.drawable.butterfly2);
				change_left.setVisibility(INVISIBLE);
				change_right.setVisibility(INVISIBLE);
				buttonState(PLAY_LL, RECORD_HL, LIST_HL);
			}
		});
		mDialog.show();
		// Runs right after show() returns, so filepath names the shifted output before the user
		// presses either button.
		filepath = voiceDir + filename;
	}
}
