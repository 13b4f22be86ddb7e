/*
 * Runs the start as the launcher does it. The test looks up the launch intent through the package
 * manager, sets up that activity, and lets three seconds of main-looper time pass. It then checks
 * that the activity started MainActivity and is finishing, and opens that intent through Screens
 * to print and check the main screen.
 */
package com.syvefen.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, as Android does it: the launcher activity the manifest declares hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainScreenAndFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is taken from the manifest's launch intent rather than named here, so
		// the test follows whatever activity the manifest declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

		// Runs every task posted for up to three seconds of looper time, which covers a delayed
		// hand-over no longer than that.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Screens.open(next).get();
		// Prints the screen's state to the test output; only the settings table's visibility is
		// asserted.
		System.out.println(Screens.describe(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tableset).getVisibility());
	}
}
