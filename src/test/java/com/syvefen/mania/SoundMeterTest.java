/*
 * Tests SoundMeter against a shadow MediaRecorder that keeps the last prepared instance, reports a
 * peak the test sets, and can be told to throw from stop. One test checks that a second start
 * while recording creates no new file, that the smoothed amplitude builds up from zero, and that
 * stop releases the recorder. The other checks that a failed start or a throwing stop still leaves
 * SoundMeter able to record again with a fresh recorder. The shadow's fields are static and shared
 * by both tests.
 */
package com.syvefen.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundMeterTest.Recorder.class)
public class SoundMeterTest {

	/** Robolectric's recorder, with the microphone's peak reading that it leaves out. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/**
		 * Set on each successful prepare, so a test can inspect the recorder instance SoundMeter
		 * built.
		 */
		static Recorder prepared;
		/**
		 * The value getMaxAmplitude reports.
		 */
		static int peak;
		/**
		 * When true, stop throws before the recorder's state changes.
		 */
		static boolean stopFails;

		@Override
		@Implementation
		protected void prepare() {
			super.prepare();
			prepared = this;
		}

		/** A phone's recorder throws when it is stopped before any sound came in. */
		@Override
		@Implementation
		protected void stop() {
			if (stopFails) throw new RuntimeException("stop failed");
			super.stop();
		}

		@Implementation
		protected int getMaxAmplitude() {
			return peak;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsIntoANewTempFileAndSmoothsItsPeak() throws Exception {
		assertEquals(0, SoundMeter.getAmplitude(), 0);
		File first = folder.newFolder();
		File second = folder.newFolder();
		SoundMeter.start("rec", ".3gp", first);
		SoundMeter.start("rec", ".3gp", second);
		// The second start, made while already recording, creates nothing in second; the recorder
		// keeps writing to the single file created in first.
		assertEquals(0, second.list().length);
		assertEquals(new File(first, first.list()[0]).getAbsolutePath(), Recorder.prepared.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.prepared.getState());

		Recorder.peak = 1000;
		assertEquals(1000, SoundMeter.getAmplitude(), 0);
		// Consistent with each call mixing 0.6 of the fresh peak with 0.4 of the previous result,
		// starting from 0: 0.6 × 1000 = 600, then 600 + 0.4 × 600 = 840.
		assertEquals(600, SoundMeter.getAmplitudeEMA(), 1e-9);
		assertEquals(840, SoundMeter.getAmplitudeEMA(), 1e-9);

		SoundMeter.stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.prepared.getState());
		assertEquals(0, SoundMeter.getAmplitude(), 0);
	}

	@Test
	public void aFailedStartOrStopReleasesTheRecorderSoTheNextStartRecords() throws Exception {
		Recorder.prepared = null;
		// This folder does not exist, so this start cannot create its output file; the next start
		// must still record, leaving exactly one file.
		SoundMeter.start("rec", ".3gp", new File(folder.getRoot(), "missing"));
		File folderThere = folder.newFolder();
		SoundMeter.start("rec", ".3gp", folderThere);
		assertEquals(1, folderThere.list().length);
		Recorder first = Recorder.prepared;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.getState());

		// stop throws here, yet the recorder must still end up released, and the next start must
		// build a new one.
		Recorder.stopFails = true;
		SoundMeter.stop();
		Recorder.stopFails = false;
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
		SoundMeter.start("rec", ".3gp", folderThere);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.prepared.getState());
		assertTrue(first != Recorder.prepared);
		SoundMeter.stop();
	}
}
