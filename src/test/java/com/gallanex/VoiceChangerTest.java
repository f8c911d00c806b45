/*
 * Robolectric tests of the main VoiceChanger screen. They cover launching with and without a card,
 * recording from a faked microphone, the store dialog, recording for another app through the media
 * store, playback into a faked AudioTrack, the voice-changing dials and the tilt sensor. The
 * @Before method installs an AudioRecord source that hands over micInput once and then counts down
 * heard, so a test knows the recording thread has read VOICE. Threads the app starts are awaited
 * through a.th, or by idling the main looper in waitFor. The static helpers are shared with
 * ListTest and Start.
 */
package com.gallanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerTest {

	/**
	 * Ten samples including both 16-bit extremes and small values, so sign and byte order must
	 * survive the trip through the file.
	 */
	static final short[] VOICE = {1000, -2000, 3000, -4000, 32767, -32768, 5, 0, 7, 9};

	/**
	 * The speaker: keeps what is written and holds the write open, as a real track does while it
	 * plays; its head then stands at the end of what was written.
	 */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * These are static so a test can read what the last write held, and on which track,
		 * without a handle to the shadow instance.
		 */
		static volatile short[] played;
		static volatile AudioTrack playing;
		/**
		 * The semaphore starts with no permits, so every write blocks in the playing thread until
		 * the test calls release. This keeps playback in progress while the screen is checked.
		 */
		static final Semaphore done = new Semaphore(0);
		@RealObject AudioTrack track;
		volatile int head;

		@Implementation
		protected int write(short[] data, int offset, int size) {
			playing = track;
			// The written range is copied, so later reuse of the caller's array does not change
			// played.
			played = Arrays.copyOfRange(data, offset, offset + size);
			done.acquireUninterruptibly();
			// head is set only after the permit is taken. Until then getPlaybackHeadPosition
			// reports 0, and afterwards it reports size, the end of what was written.
			head = size;
			return size;
		}

		@Implementation
		protected int getPlaybackHeadPosition() {
			return head;
		}
	}

	volatile short[] micInput;
	volatile CountDownLatch heard;
	volatile AudioRecord mic;

	@Before
	public void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This registers enough free blocks for the app's space check to pass.
		// recordNeedsSpaceAndAnSdCard lowers it to 9.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		// Each AudioRecord the app builds gets this source, and mic keeps the latest one so its
		// rate, channels and format can be checked.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
					// micInput is taken and cleared, so VOICE is delivered exactly once. Every
					// later read returns 0, which adds nothing to the file until recording stops.
					short[] input = micInput;
					micInput = null;
					if (input == null)
						return 0;
					System.arraycopy(input, 0, buffer, offset, input.length);
					// The countdown comes after the copy, so when startRecording wakes, the
					// samples are already in the recorder's buffer.
					heard.countDown();
					return input.length;
				}
			};
		});
	}

	/**
	 * The launcher intent for the package is resolved and checked to name VoiceChanger. setup then
	 * drives the activity through creation to resumed.
	 */
	static VoiceChanger launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gallanex");
		assertEquals(VoiceChanger.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(VoiceChanger.class, launch).setup().get();
	}

	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "recorder");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static boolean clickable(Activity a, int id) {
		return a.findViewById(id).isClickable();
	}

	static void assertClickable(Activity a, boolean play, boolean record, boolean list) {
		assertEquals(play, clickable(a, R.id.bt_play));
		assertEquals(record, clickable(a, R.id.bt_record));
		assertEquals(list, clickable(a, R.id.bt_list));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * ByteBuffer is big-endian by default, like DataOutputStream.writeShort, so this gives the
	 * exact bytes the recorder writes. For example, 1000 becomes 0x03, 0xE8.
	 */
	static byte[] pcm(short[] samples) {
		ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2);
		bytes.asShortBuffer().put(samples);
		return bytes.array();
	}

	static void confirm(Dialog d, int text, int ok, String name) {
		((EditText) d.findViewById(text)).setText(name);
		d.findViewById(ok).performClick();
	}

	/** Runs the main looper until done holds, as the phone would while the app's threads work. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop gives up with a failed assertion after 10 s. Each round sleeps 5 ms and then
		// runs pending main-looper tasks, so UI changes posted by worker threads take effect.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Presses record and waits until the microphone has given VOICE. */
	void startRecording(VoiceChanger a) throws InterruptedException {
		// The latch and input are set before the click, because the recording thread may read as
		// soon as setRecording(true) releases it.
		heard = new CountDownLatch(1);
		micInput = VOICE;
		click(a, R.id.bt_record);
		assertTrue(heard.await(10, TimeUnit.SECONDS));
	}

	/** Records VOICE from the microphone, stops, and returns the store dialog. */
	MyDialog record(VoiceChanger a) throws Exception {
		startRecording(a);
		click(a, R.id.bt_record);
		// Joining the recording thread ensures the file is closed before its bytes or the store
		// dialog are examined.
		a.th.join(10000);
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Shows a file of VOICE, padded to 25 s, as List's mark hands it to the main screen. A file of
	 * that length keeps the app's wait loops running long enough for the JIT to compile them.
	 */
	static void pick(VoiceChanger a, String name) throws Exception {
		// Arrays.copyOf pads VOICE with zeros to 200000 samples. At 8000 Hz that is 25 s, or
		// 400000 bytes.
		pick(a, name, pcm(Arrays.copyOf(VOICE, 200000)));
	}

	/** Shows a file holding these bytes, as List's mark hands it to the main screen. */
	static void pick(VoiceChanger a, String name, byte[] content) throws Exception {
		Files.write(new File(dir(), name).toPath(), content);
		// The name is delivered as List's result under request code 10 with RESULT_OK, without
		// opening List.
		a.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("filepath", name));
	}

	/**
	 * Down, move and up share one timestamp and y = 10, so the view sees a single horizontal drag
	 * from x = from to x = to.
	 */
	static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void startWithAndWithoutSdCard() {
		VoiceChanger a = launch();
		assertTrue(dir().isDirectory());
		// A fresh launch creates the recorder directory. Play stays off until a file is chosen,
		// and no name is shown.
		assertClickable(a, false, true, true);
		assertEquals("", text(a, R.id.FileName));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a = launch();
		// With the card removed, launch toasts and leaves all three buttons unclickable.
		assertEquals("SDcard not find", ShadowToast.getTextOfLatestToast());
		assertClickable(a, false, false, false);
	}

	@Test
	public void recordWritesTheMicrophoneAndSavesUnderItsName() throws Exception {
		VoiceChanger a = launch();
		startRecording(a);
		assertFalse(clickable(a, R.id.bt_play));
		assertFalse(clickable(a, R.id.bt_list));
		// While recording, the record button shows stop_hl, and play and list are disabled.
		assertEquals(R.drawable.stop_hl, background(a, R.id.bt_record));
		click(a, R.id.bt_record);
		a.th.join(10000);
		assertEquals(8000, mic.getSampleRate());
		assertEquals(1, mic.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, mic.getAudioFormat());

		MyDialog d = (MyDialog) ShadowDialog.getLatestDialog();
		String name = d.getEditText();
		// The default name is Date followed by six dash-separated numbers.
		assertTrue(name, name.matches("Date(-\\d+){6}"));
		// The file holds exactly VOICE: one read from the mic, then empty reads until stop.
		assertArrayEquals(pcm(VOICE), Files.readAllBytes(new File(dir(), name).toPath()));
		d.findViewById(R.id.store_ok).performClick();
		assertEquals("record has been saved", ShadowToast.getTextOfLatestToast());
		assertEquals(name, text(a, R.id.FileName));
		assertFalse(d.isShowing());
	}

	@Test
	public void storeDialogRefusesEmptyAndTakenNamesRenamesAndDiscards() throws Exception {
		VoiceChanger a = launch();
		MyDialog d = record(a);
		File recorded = new File(dir(), d.getEditText());
		new File(dir(), "taken").createNewFile();
		// Empty and taken names only toast, and the recording stays under its default name until a
		// new name is accepted.
		confirm(d, R.id.store_title, R.id.store_ok, "");
		assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
		confirm(d, R.id.store_title, R.id.store_ok, "taken");
		assertEquals("文件已存在", ShadowToast.getTextOfLatestToast());
		assertTrue(recorded.exists());
		confirm(d, R.id.store_title, R.id.store_ok, "mine");
		assertFalse(recorded.exists());
		assertArrayEquals(pcm(VOICE), Files.readAllBytes(new File(dir(), "mine").toPath()));
		assertEquals("mine", text(a, R.id.FileName));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dir() + "/mine"));

		// On a second recording, discard deletes the file, clears the name, disables play and
		// hides the dials. Pressing play then only toasts.
		d = record(a);
		recorded = new File(dir(), d.getEditText());
		assertTrue(recorded.exists());
		d.findViewById(R.id.store_discard).performClick();
		assertFalse(recorded.exists());
		assertEquals("", text(a, R.id.FileName));
		assertFalse(clickable(a, R.id.bt_play));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.change_left).getVisibility());

		click(a, R.id.bt_play);
		assertEquals("请先录音或者到LIST中选择已有文件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordNeedsSpaceAndAnSdCard() {
		VoiceChanger a = launch();
		// 9 free blocks of 4 KB: 36 KB, under the 40 KB needed.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 9, 9);
		click(a, R.id.bt_record);
		assertEquals("full SDcard", ShadowToast.getTextOfLatestToast());
		// With too little space, record is disabled while list stays usable.
		assertFalse(clickable(a, R.id.bt_record));
		assertTrue(clickable(a, R.id.bt_list));

		// Once the card is gone, pressing record toasts and disables every button.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(a, R.id.bt_record);
		assertEquals("no SDcard", ShadowToast.getTextOfLatestToast());
		assertClickable(a, false, false, false);
	}

	@Test
	public void recordForAnotherAppReturnsTheMediaStoreUri() throws Exception {
		// Robolectric's FakeMediaProvider refuses a _data column, as a phone with scoped storage does;
		// with no provider for "media", ShadowContentResolver keeps the insert as the media store.
		ShadowContentResolver.registerProviderInternal("media", null);
		Intent request = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).setPackage("com.gallanex");
		assertEquals(VoiceChanger.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(request, 0).activityInfo.name);
		// Started by RECORD_SOUND_ACTION, the activity sets RESULT_OK with the inserted URI once
		// recording stops, and finishes.
		VoiceChanger a = Robolectric.buildActivity(VoiceChanger.class, request).setup().get();
		String name = record(a).getEditText();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Uri uri = shadowOf(a).getResultIntent().getData();
		assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		// The insert's DATA column holds the absolute path of the recorded file.
		assertEquals(new File(dir(), name).getAbsolutePath(), shadowOf(a.getContentResolver())
				.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Audio.AudioColumns.DATA));
		assertTrue(a.isFinishing());

		// A media store that gives no URI: the screen stays open and returns nothing.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// Because insert returns null, the activity keeps RESULT_CANCELED and stays open.
		VoiceChanger b = Robolectric.buildActivity(VoiceChanger.class, request).setup().get();
		startRecording(b);
		click(b, R.id.bt_record);
		b.th.join(10000);
		assertFalse(b.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
	}

	@Test
	@Config(shadows = Speaker.class)
	public void playPausesResumesAndStops() throws Exception {
		VoiceChanger a = launch();
		pick(a, "voice");
		click(a, R.id.bt_play);
		// A ProgressDialog shows while the file loads, and it is gone once the first write reaches
		// Speaker.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor(() -> Speaker.played != null);
		assertFalse(loading.isShowing());
		assertEquals(8000, Speaker.playing.getSampleRate());
		// Only the first ten samples are compared, since the rest of the file is zero padding.
		assertArrayEquals(VOICE, Arrays.copyOf(Speaker.played, VOICE.length));
		assertEquals(R.drawable.pause_hl, background(a, R.id.bt_play));
		assertEquals(R.drawable.stop_play_hl, background(a, R.id.bt_record));
		assertFalse(clickable(a, R.id.bt_list));

		// Play toggles between pause and resume, shown by pause_hl and play_hl.
		click(a, R.id.bt_play);
		assertEquals(R.drawable.play_hl, background(a, R.id.bt_play));
		click(a, R.id.bt_play);
		assertEquals(R.drawable.pause_hl, background(a, R.id.bt_play));

		// During playback, record acts as stop. Once the player thread has ended, idling the
		// looper applies the restored buttons, and the track reports STATE_UNINITIALIZED.
		click(a, R.id.bt_record);
		waitFor(() -> a.th.getState() == Thread.State.TERMINATED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.play_hl, background(a, R.id.bt_play));
		assertEquals(R.drawable.record_hl, background(a, R.id.bt_record));
		assertTrue(clickable(a, R.id.bt_list));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, Speaker.playing.getState());
		// A permit is handed back so that a write still waiting, or the next one, can return.
		Speaker.done.release();

		// A file that ends in half a sample plays its whole samples to the end, and the buttons come back.
		pick(a, "odd", Arrays.copyOf(pcm(VOICE), 21));
		// played is cleared so waitFor sees this run's write rather than the previous one.
		Speaker.played = null;
		click(a, R.id.bt_play);
		waitFor(() -> Speaker.played != null);
		assertArrayEquals(VOICE, Speaker.played);
		Speaker.done.release();
		waitFor(() -> a.th.getState() == Thread.State.TERMINATED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.play_hl, background(a, R.id.bt_play));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, Speaker.playing.getState());
	}

	/** Picks "voice", drags the right dial from one x to another, taps the left dial, and returns its dialog. */
	static MyDialog changeVoice(VoiceChanger a, float from, float to, String scale) throws Exception {
		pick(a, "voice");
		drag(a.findViewById(R.id.change_right), from, to);
		assertEquals(scale, text(a, R.id.scale));
		click(a, R.id.change_left);
		// The left dial starts the change behind a ProgressDialog, and the store dialog replaces
		// it when the work is done.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void changeVoiceMultipliesByTheCosineAndOffersChangedName() throws Exception {
		VoiceChanger a = launch();
		MyDialog d = changeVoice(a, 100, 600, "500");
		String proposed = d.getEditText();
		assertTrue(proposed, proposed.matches("Changed-Date(-\\d+){6}"));
		// The changed copy is first written under the proposed name without its Changed- prefix.
		File shifted = new File(dir(), proposed.substring("Changed-".length()));
		short[] expected = new short[VOICE.length];
		for (int n = 0; n < VOICE.length; n++)
			expected[n] = (short) (VOICE[n] * Math.cos(2 * Math.PI * 500 * n / 8000));
		byte[] written = Files.readAllBytes(shifted.toPath());
		// All 200000 samples are shifted, giving 400000 bytes, not just the ten checked below.
		assertEquals(200000 * 2, written.length);
		assertArrayEquals(pcm(expected), Arrays.copyOf(written, expected.length * 2));

		d.findViewById(R.id.store_ok).performClick();
		// Storing moves the written copy to the proposed name and clears the scale display.
		assertFalse(shifted.exists());
		assertArrayEquals(written, Files.readAllBytes(new File(dir(), proposed).toPath()));
		assertEquals(proposed, text(a, R.id.FileName));
		assertEquals("", text(a, R.id.scale));
	}

	@Test
	public void changedCopyHoldsTheShiftRefusesEmptyAndTakenNamesAndDiscards() throws Exception {
		VoiceChanger a = launch();
		MyDialog d = changeVoice(a, 0, 20000, "10000");
		File shifted = new File(dir(), d.getEditText().substring("Changed-".length()));
		confirm(d, R.id.store_title, R.id.store_ok, "");
		assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
		confirm(d, R.id.store_title, R.id.store_ok, "voice");
		assertEquals("文件已存在", ShadowToast.getTextOfLatestToast());
		assertTrue(shifted.exists());
		// Discard deletes only the changed copy. The source file stays, but the shown name clears
		// and the dials are hidden.
		d.findViewById(R.id.store_discard).performClick();
		assertFalse(shifted.exists());
		assertTrue(new File(dir(), "voice").exists());
		assertEquals("", text(a, R.id.FileName));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.change_right).getVisibility());
	}

	@Test
	public void tiltMovesTheButterflyAndDials() {
		ActivityController<VoiceChanger> screen = Robolectric.buildActivity(VoiceChanger.class).setup();
		VoiceChanger a = screen.get();
		SensorManager sensors = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
		View butterfly = a.findViewById(R.id.butterfly);
		View left = a.findViewById(R.id.change_left);
		View right = a.findViewById(R.id.change_right);

		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// x = 3 alone moves all three views down 20 from their tops of 25, 58 and 62.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3, 0, 0}).build());
		assertEquals(25 + 20, butterfly.getTop());
		assertEquals(58 + 20, left.getTop());
		assertEquals(62 + 20, right.getTop());

		// Adding y = 1.5 moves all three views 10 to the right, and the butterfly's top reads 25
		// again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3, 1.5f, 0}).build());
		assertEquals(25, butterfly.getTop());
		assertEquals(65 + 10, butterfly.getLeft());
		assertEquals(118 + 10, left.getLeft());
		assertEquals(254 + 10, right.getLeft());

		// Destroying the activity must unregister its sensor listener.
		screen.destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
