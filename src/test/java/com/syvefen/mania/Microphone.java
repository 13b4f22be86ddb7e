/*
 * Shadows AudioRecord so that every read fills the caller's buffer with one fixed sample value and
 * moves Robolectric's clock forward by the playing time of the samples it returns. A test sets
 * level before the app reads, and reads then see that value until it changes.
 */
package com.syvefen.mania;

import android.media.AudioRecord;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The phone's microphone in the tests: every sample reads at the level set, and a read takes as long
 * as the 44.1 kHz stereo sound it returns. Robolectric's own ShadowAudioRecord can't play it for this
 * app: its minimum buffer for 16-bit stereo at 44.1 kHz, 22050 bytes, is no whole number of 4-byte
 * frames, so AudioRecord's constructor rejects it.
 */
@Implements(AudioRecord.class)
public class Microphone {
	/**
	 * The value written into every sample; volatile so a value the test sets is seen by whichever
	 * thread does the reading.
	 */
	static volatile short level;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
		// For 44100 Hz stereo this gives 882 × 2 × 2 = 3528 bytes, a whole number of 4-byte
		// frames, so AudioRecord's constructor accepts it.
		return sampleRate / 50 * channels * 2;	// 20 ms of 16-bit sound
	}

	@Implementation
	protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
		Arrays.fill(data, offset, offset + size, level);
		// size counts shorts, and 88200 shorts make one second of 44.1 kHz stereo, so a read of
		// 3528 shorts advances 1 + 40 = 41 ms; the added millisecond keeps the clock moving even
		// for very small reads.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1 + size * 1000L / 88200));
		return size;
	}
}
