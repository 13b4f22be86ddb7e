/*
 * Records the microphone into a new temporary 3GP file (AMR narrowband) through a single shared
 * static recorder, and reports input loudness from it. Call start first, then poll getAmplitude or
 * getAmplitudeEMA, then call stop. Before start and after stop, the amplitude readings are 0.
 */
package com.syvefen.mania;

import android.media.MediaRecorder;

import java.io.File;

/**
 * SoundMeter monitors the audio input peak while recording the
 * microphone into a temporary file.
 */
public class SoundMeter {
	
	/**
	 * Weight given to the newest reading in the moving average; the rest of the weight stays with
	 * the previous average.
	 */
	private static final double EMA_FILTER = 0.6;

	private final static String TAG="SoundRecordingDemo";
	
	private static MediaRecorder mRecorder = null;
	
	private static double mEMA = 0.0;

	
	public static void start(String TmpFile,String TipoFile,File mSampleFile) {
		
		
		// Calling start while a recorder already exists does nothing, so a second temp file is
		// never opened.
		if (mRecorder == null) {
			
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				
				audiofile = File.createTempFile( TmpFile, TipoFile, mSampleFile );
				mRecorder.setOutputFile(audiofile.getAbsolutePath());
				
				mRecorder.prepare();
				mRecorder.start();
				// Each new recording restarts the smoothing from silence.
				mEMA = 0.0;
			} catch (Exception e){
				// A recorder that failed to start is let go, so the next start makes a new one.
				mRecorder.release();
				mRecorder = null;
			} 
			
		}
	}

	public static void stop() {
		if (mRecorder != null) {
			
			// Release runs even if stop throws, so the recorder is always cleared.
			try{
				mRecorder.stop();
			}catch(Exception e){
				
			}finally{
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public static double getAmplitude() {
		
		double dbb=0;
		
		if (mRecorder != null){
			try{
				// Peak amplitude since the previous call, so each poll covers only the time since
				// the last one.
				dbb=(mRecorder.getMaxAmplitude());
			}catch(Exception e){
				dbb=0;
			}
			
		}else
			return 0;

		return dbb;
	}

	public static double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Example: with the average at 0, a reading of 1000 gives 600; a second reading of 1000
		// gives 0.6*1000+0.4*600 = 840.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
	 static File audiofile=null;
}
