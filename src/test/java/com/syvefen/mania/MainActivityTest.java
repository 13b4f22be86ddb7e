/*
 * Robolectric tests of the main screen, driven only through its views, keys, sensors and the
 * shadow clock. Each test adds an accelerometer, sets the microphone level to 100 and opens the
 * screen. Helpers tap views, tilt the phone, press back, and run the main looper's tasks up to a
 * given time; played() lists every SoundPool playback by sound number and rate. The tests cover
 * saved settings, the category slice of the sound list, the motion and vox triggers with their
 * countdown, and locking and leaving the screen.
 */
package com.syvefen.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen's jobs, driven through its views; Robolectric plays the phone's sensors, microphone and speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class MainActivityTest {

	/**
	 * Index i is sound s(i+1), which is how played() names each playback.
	 */
	static final int[] RAW = {R.raw.s1, R.raw.s2, R.raw.s3, R.raw.s4, R.raw.s5, R.raw.s6, R.raw.s7, R.raw.s8, R.raw.s9,
			R.raw.s10, R.raw.s11, R.raw.s12, R.raw.s13, R.raw.s14, R.raw.s15, R.raw.s16, R.raw.s17, R.raw.s18};

	private SensorManager sensors;
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void openScreen() throws Exception {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The level is static, so it is reset here before each screen opens.
		Microphone.level = 100;
		screen = Screens.open(null);
		main = screen.get();
	}

	/** Moves the clock on, running the main thread's tasks one at a time as they fall due. */
	private void run(long ms) {
		// For example, run(100) at uptime 1000 sets end to 1100 and runs each task due by then,
		// one at a time. A next-task time of zero means nothing is queued and stops the loop, and
		// the clock is then moved to 1100 if it is behind.
		long end = SystemClock.uptimeMillis() + ms;
		Duration next;
		while ((next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()).toMillis() > 0 && next.toMillis() <= end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		if (end > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
	}

	/** A finger's touch and release on a view, and the tenth of a second that follows. */
	private void press(int id) {
		View view = main.findViewById(id);
		// A down and an up at the same point make a tap; the following run(100) lets the work it
		// posts happen.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		run(100);
	}

	private void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// run(0) runs only the tasks already due.
		run(0);
	}

	/** The accelerometer reads x and z (gravity on y, the phone held upright). */
	private void tilt(float x, float z) {
		// Gravity stays at 9.8 on y, so only x and z vary between calls.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 9.8f, z}).build());
	}

	/** Every playback so far, as "s<number>@<rate>". */
	private List<String> played() throws Exception {
		// The pool is a private field, so reflection must follow its name.
		Field field = MainActivity.class.getDeclaredField("sounds");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(main));
		List<String> all = new ArrayList<>();
		for (int i = 0; i < RAW.length; i++) {
			for (ShadowSoundPool.Playback p : pool.getResourcePlaybacks(RAW[i])) all.add("s" + (i + 1) + "@" + p.rate);
		}
		return all;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	@Test
	public void settingsAreRestoredAndSavedOnStop() throws Exception {
		// The defaults on a first opening: sensitivity 5, category 2, vox threshold 20000, low
		// trigger, no auto reload.
		assertTrue(Screens.describe(main).contains("sensitivity: 5\n  category: 2\n  vox threshold: 20000\n  trigger: low\n  auto reload: false"));

		((SeekBar) main.findViewById(R.id.seekBar1)).setProgress(8);
		press(R.id.imgcat3);
		((SeekBar) main.findViewById(R.id.seekBar2)).setProgress(1234);
		press(R.id.imgcheck);
		((CheckBox) main.findViewById(R.id.checkAutoReload)).performClick();
		// The settings must survive into a fresh screen after stop and destroy. The second assert
		// passes the whole description as its failure message.
		screen.pause().stop().destroy();

		String second = Screens.describe(Screens.open(null).get());
		assertTrue(second, second.contains("sensitivity: 8\n  category: 3\n  vox threshold: 1234\n  trigger: high\n  auto reload: true"));
	}

	@Test
	public void settingsRestoredAfterTheScreenResumedAreFilledAndShown() throws Exception {
		// Only category and trigger are stored, so the vox threshold must keep its default.
		RuntimeEnvironment.getApplication().getSharedPreferences("peto.mania", Context.MODE_PRIVATE).edit()
				.putInt(".Categoria", 3).putBoolean(".Invert", true).commit();
		// The settings task is held back until the screen has resumed, as on a slow phone.
		List<Runnable> later = new ArrayList<>();
		// The executor collects the settings task instead of running it. The test runs it on its
		// own thread after setup, and the idle delivers its result to a screen that is already
		// resumed.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Thread task = new Thread(later.get(0));
		task.start();
		task.join();
		shadowOf(Looper.getMainLooper()).idle();

		String shown = Screens.describe(main);
		assertTrue(shown, shown.contains("category: 3\n  vox threshold: 20000\n  trigger: high"));
		press(R.id.imgplay);
		// Category 3 starts its slice at s13. The other tests show category 1 covering s1 to s6
		// and category 2 covering s7 to s12.
		assertEquals(Arrays.asList("s13@1.1"), played());
	}

	@Test
	public void leavingTheScreenReleasesTheAccelerometerAndComingBackShowsOneBanner() throws Exception {
		screen.pause().stop();
		assertFalse(shadowOf(sensors).hasListener(main));
		screen.restart().resume();
		assertTrue(shadowOf(sensors).hasListener(main));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.tableAd)).getChildCount());
	}

	@Test
	public void categoryPicksTheSliceAndPlayWalksItAndWraps() throws Exception {
		press(R.id.imgcat1);
		assertEquals(R.drawable.soft, Screens.image(main, R.id.imgcat1));
		assertEquals(R.drawable.mediooff, Screens.image(main, R.id.imgcat2));
		assertEquals(R.drawable.hardoff, Screens.image(main, R.id.imgcat3));

		for (int i = 0; i < 7; i++) press(R.id.imgplay);

		// The first two presses both play s1, then each press moves one step, up to s6.
		assertEquals(Arrays.asList("s1@1.1", "s1@1.1", "s2@1.1", "s3@1.1", "s4@1.1", "s5@1.1", "s6@1.1"), played());
	}

	@Test
	public void motionCountsDownThenAShakePlaysAndStillnessRearms() throws Exception {
		press(R.id.imgOn);
		assertEquals(View.VISIBLE, visibility(R.id.tablesens1));
		assertEquals(View.VISIBLE, visibility(R.id.tablesens2));
		press(R.id.imgStart);
		assertEquals(View.VISIBLE, visibility(R.id.frameblocco));
		assertEquals(View.GONE, visibility(R.id.tableset));
		// Counts down from 5. The tap's 100 ms plus 4400 gives 4500 ms and shows "1"; 800 more, at
		// 5300 ms, shows the active text and a single 40 ms vibration.
		assertEquals("5", text(R.id.txttime));
		run(4400);
		assertEquals("1", text(R.id.txttime));
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());
		run(800);
		assertEquals(main.getString(R.string.active_motion), text(R.id.txttime));
		assertEquals(40, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());

		// Stillness arms the trigger, shown by the carico image. The shake then plays one category
		// 2 sound at rate 1.5, shows scarico, and shows the smoke for no more than two seconds.
		tilt(0, 0);
		assertEquals(R.drawable.carico, Screens.image(main, R.id.imgstato));
		tilt(0, 9);
		List<String> played = played();
		assertEquals(1, played.size());
		assertTrue(played.get(0), played.get(0).matches("s(7|8|9|10|11|12)@1.5"));
		assertEquals(R.drawable.scarico, Screens.image(main, R.id.imgstato));
		assertEquals(View.VISIBLE, visibility(R.id.imgfumo));
		run(2000);
		assertEquals(View.GONE, visibility(R.id.imgfumo));

		// A repeat shake with no settling plays nothing. The small tilt(1, -1) rearms, and the
		// next shake plays.
		tilt(0, 9);
		assertEquals(1, played().size());
		tilt(1, -1);
		tilt(0, -9);
		assertEquals(2, played().size());
	}

	@Test
	public void shakeStrengthSetsTheRateBeyondElevenLessSensitivity() throws Exception {
		press(R.id.imgOn);
		press(R.id.imgStart);
		run(5200);
		// At sensitivity 5, 6 is not beyond 11-5 and plays nothing; 6.5 on z is a middle shake, 6.5 on x
		// alone a hard one, and 4.5 plays only once sensitivity 7 brings the threshold down to 4.
		float[][] shakes = {{0, 6}, {0, 6.5f}, {6.5f, 0}, {0, 4.5f}};
		for (float[] shake : shakes) {
			tilt(0, 0);
			tilt(shake[0], shake[1]);
		}
		((SeekBar) main.findViewById(R.id.seekBar1)).setProgress(7);
		tilt(0, 4.5f);
		List<String> rates = new ArrayList<>();
		for (String p : played()) rates.add(p.substring(p.indexOf('@') + 1));
		// Sorted because only the set of rates is checked, not which shake came first.
		rates.sort(null);
		assertEquals(Arrays.asList("0.8", "1.0", "1.5"), rates);
	}

	@Test
	public void aShakeDuringTheCountdownPlaysNothingAndTurnsTheRowRed() throws Exception {
		press(R.id.imgOn);
		press(R.id.imgStart);
		// Two seconds into the five-second countdown, a shake must be ignored and marked in red.
		run(2000);
		tilt(0, 0);
		tilt(0, 9);
		assertEquals(0, played().size());
		assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.tablesens2).getBackground()).getColor());
	}

	@Test
	public void voxFiresWhenThePeakFallsToTheThresholdAndPlaysTwoSecondsLater() throws Exception {
		press(R.id.imgVox);
		assertEquals(View.VISIBLE, visibility(R.id.tablevox1));
		// Vox mode shows the microphone level of 100 as text and on the bar.
		assertEquals("Amp:100.0", text(R.id.txtAmp));
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.pBar)).getProgress());
		((SeekBar) main.findViewById(R.id.seekBar2)).setProgress(5000);
		// The level equals the 5000 threshold, so the default low trigger fires. The tap's 100 ms
		// plus 5200 + 2900 gives 8200 ms with nothing played; 700 more brings one category 2 play
		// at rate 1.0 and switches vox off.
		Microphone.level = 5000;
		press(R.id.imgStart);
		run(5200);
		assertEquals(main.getString(R.string.active_vox), text(R.id.txttime));
		run(1400 + 1500);
		assertEquals(0, played().size());
		run(700);
		assertEquals(1, played().size());
		assertTrue(played().get(0), played().get(0).matches("s(7|8|9|10|11|12)@1.0"));
		assertEquals(main.getString(R.string.disactive_vox), text(R.id.txttime));
		assertEquals(R.drawable.icovoxoff, Screens.image(main, R.id.imgicon));

		// Tapping the off icon turns vox back on and restarts the countdown at 5.
		press(R.id.imgicon);
		assertEquals("5", text(R.id.txttime));
		assertEquals(R.drawable.icovox, Screens.image(main, R.id.imgicon));
	}

	@Test
	public void voxOnHighWithAutoReloadFiresAtTheThresholdAndCountsDownAgain() throws Exception {
		// This tap switches the trigger from low to high. With auto reload on, after the play the
		// icon stays on and the countdown runs again.
		press(R.id.imgcheck);
		assertEquals(R.drawable.high, Screens.image(main, R.id.imgcheck));
		((CheckBox) main.findViewById(R.id.checkAutoReload)).performClick();
		((SeekBar) main.findViewById(R.id.seekBar2)).setProgress(5000);
		Microphone.level = 5000;
		press(R.id.imgVox);
		press(R.id.imgStart);
		run(5200 + 1400 + 2300);
		assertEquals(1, played().size());
		assertEquals(R.drawable.icovox, Screens.image(main, R.id.imgicon));
		assertTrue(text(R.id.txttime).matches("[1-5]"));
	}

	@Test
	public void voxStaysQuietOnTheOtherSideOfTheThreshold() throws Exception {
		((SeekBar) main.findViewById(R.id.seekBar2)).setProgress(5000);
		// Low at 5001, one above the threshold, stays quiet; high at 4999, one below, also stays
		// quiet. With the two tests above, this pins both triggers to firing at equality.
		Microphone.level = 5001;
		press(R.id.imgVox);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) main.findViewById(R.id.seekBar2).getBackground()).getColor());
		press(R.id.imgStart);
		run(5200 + 1400 + 3000);
		assertEquals(main.getString(R.string.active_vox), text(R.id.txttime));

		// back unlocks the screen so the trigger can be switched.
		back();
		press(R.id.imgcheck);
		Microphone.level = 4999;
		press(R.id.imgVox);
		press(R.id.imgStart);
		run(5200 + 1400 + 3000);
		assertEquals(main.getString(R.string.active_vox), text(R.id.txttime));
		assertEquals(0, played().size());
	}

	@Test
	public void switchingFromVoxToMotionStopsSamplingAndTheMicrophone() throws Exception {
		press(R.id.imgVox);
		press(R.id.imgOn);
		assertEquals(View.VISIBLE, visibility(R.id.tablesens1));
		// After the switch to motion, a louder microphone must leave the readout at 100 and the
		// recorder stopped.
		Microphone.level = 7000;
		run(1000);
		assertEquals("Amp:100.0", text(R.id.txtAmp));
		Field microphone = MainActivity.class.getDeclaredField("audioRecord");
		microphone.setAccessible(true);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, ((AudioRecord) microphone.get(main)).getRecordingState());
	}

	@Test
	public void backUnlocksWhileLockedAndClosesWhenNot() throws Exception {
		press(R.id.imgOn);
		press(R.id.imgStart);
		run(5200);
		// The first back unlocks and turns motion off without closing the screen; the second back
		// closes it.
		back();
		assertEquals(View.GONE, visibility(R.id.frameblocco));
		assertEquals(View.VISIBLE, visibility(R.id.tableset));
		assertEquals(R.drawable.motionoff, Screens.image(main, R.id.imgOn));
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void destroyingTheScreenStopsItsCountdownAndSampling() throws Exception {
		press(R.id.imgVox);
		press(R.id.imgStart);
		screen.pause().stop().destroy();
		Microphone.level = 7000;
		// Ten seconds after destroy, the countdown still shows 5 and the level still shows 100, so
		// no timer or sampling is left running.
		run(10000);
		assertEquals("5", text(R.id.txttime));
		assertEquals("Amp:100.0", text(R.id.txtAmp));
	}
}
