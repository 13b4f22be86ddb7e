/*
 * Brings MainActivity through its lifecycle and turns what its views show into text for tests.
 * open creates the activity and drains the main looper until the wait frame goes away, and only
 * then runs start, postCreate, resume and visible. image, shown and describe then read drawables,
 * seek bar progress, check state and visibility from the live views, so describe gives one
 * readable summary that a test can print or compare.
 */
package com.syvefen.mania;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the main screen and reads it as a user sees it. */
final class Screens {

	/**
	 * Opens the main screen. Its settings task runs on a background thread behind the wait frame;
	 * the screen comes up once the task has handed its result to the main thread.
	 */
	static ActivityController<MainActivity> open(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).create();
		// Polls up to 1000 times at 10 ms, about ten seconds in all, while the wait frame is
		// visible; each pass idles the main looper so that a result posted from the background
		// thread is delivered. If time runs out, the lifecycle still goes ahead and the screen is
		// returned as it stands.
		for (int i = 0; i < 1000 && screen.get().findViewById(R.id.frameWait).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen.start().postCreate(null).resume().visible();
	}

	static int image(MainActivity main, int id) {
		// Gives the resource id the ImageView's drawable was created from, as Robolectric's shadow
		// records it, so that callers can compare it with R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	static String describe(MainActivity main) {
		String category = "none";
		// The three checks run in order, so if more than one category shows its selected image the
		// last match wins; category stays "none" when no image matches.
		if (image(main, R.id.imgcat1) == R.drawable.soft) category = "1";
		if (image(main, R.id.imgcat2) == R.drawable.medio) category = "2";
		if (image(main, R.id.imgcat3) == R.drawable.hard) category = "3";
		return "Main screen\n"
				+ "  sensitivity: " + ((SeekBar) main.findViewById(R.id.seekBar1)).getProgress() + "\n"
				+ "  category: " + category + "\n"
				+ "  vox threshold: " + ((SeekBar) main.findViewById(R.id.seekBar2)).getProgress() + "\n"
				+ "  trigger: " + (image(main, R.id.imgcheck) == R.drawable.high ? "high" : "low") + "\n"
				+ "  auto reload: " + ((CheckBox) main.findViewById(R.id.checkAutoReload)).isChecked() + "\n"
				+ "  settings table: " + shown(main, R.id.tableset) + "\n"
				+ "  motion rows: " + shown(main, R.id.tablesens1) + ", vox rows: " + shown(main, R.id.tablevox1) + "\n"
				+ "  lock frame: " + shown(main, R.id.frameblocco) + "\n"
				+ "  wait frame: " + shown(main, R.id.frameWait);
	}
}
