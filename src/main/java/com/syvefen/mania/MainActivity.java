/*
 * Plays short sound clips from a SoundPool either when the accelerometer shows a swing past a set
 * level or when the microphone peak crosses a set level, and shows banner and interstitial ads
 * around it. A mode button sets TipoAvvio to 0 for motion or 1 for the microphone, and the start
 * button runs a five-second countdown on the shared main-thread Handler. The countdown then posts
 * wait, which sets Avviato so that triggers count. Before that, onSensorChanged and the sampleVox
 * loop only show a red preview. All Runnables, sensor callbacks and listeners share the same
 * fields. Settings are restored by TaskAsincrono at creation and saved in onStop.
 */
package com.syvefen.mania;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener,SeekBar.OnSeekBarChangeListener{
	private AnimationDrawable imgAnimation;
	ImageView imgstato,imgcat1,imgcat2,imgcat3,imgplay,imgcheck,imgicon,imgblue,imgfumo,imgvox;
	TextView textX, textY, textZ, txtTime,txtAmp;
	FrameLayout frameBlocco,frameWait;
	ProgressBar pBar;
	CheckBox checkAutoReload;
	TableLayout tableset;
	TableRow tablesens1,tablesens2,tablesens3,tablevox1,tableAd;
	Handler handler = new Handler();
	/**
	 * Counts the countdown's elapsed seconds; countdown stops itself when this reaches 5.
	 */
	int IntSec=0;
	/**
	 * Raw sound ids in three slices of NumSuoni entries (0–5, 6–11, 12–17), one slice per NCat
	 * value 1 to 3; CaricaVett fills only the slice asked for.
	 */
	private int[] VettAudio = new int[18];
	SeekBar seekBar,seekBarVox;
	boolean autoReload=false;
	int NumSuoni=6;
	final Random myRandom = new Random();
	/**
	 * Index 0 gives imgStart's pressed and released images, index 1 gives imgstato's loaded and
	 * fired images.
	 */
	static  private int[] TastoGo={R.drawable.on,R.drawable.carico};
	static private int[] TastoGoOff={R.drawable.off,R.drawable.scarico};
	static private int[] ButtonOn={R.drawable.soft,R.drawable.medio,R.drawable.hard};
	static private int[] ButtonOff={R.drawable.softoff,R.drawable.mediooff,R.drawable.hardoff};
	/**
	 * Index 0 is used for imgplay, 1 for imgOn, 2 for imgvox and 3 for imgblue; ButtonOn and
	 * ButtonOff are indexed by NCat minus one.
	 */
	static private int[] TastiOn={R.drawable.playon,R.drawable.motionon,R.drawable.voxon,R.drawable.bluetoothon};
	static private int[] TastiOff={R.drawable.playoff,R.drawable.motionoff,R.drawable.voxoff,R.drawable.bluetoothoff};
	private SoundPool sounds;
	/**
	 * StreamId is the stream returned by the last motion play and is used by StopPeto and
	 * PausePeto; s1 is the sample id of the loaded clip, unloaded before each new load.
	 */
	private int StreamId,s1;
	private AdView adView;
	InterstitialAd mInterstitialAd;
	ImageView imgOn,imgStart;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	protected void createNewSoundPool(){
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		sounds = new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.build();
	}

	// for legacy applications
	@SuppressWarnings("deprecation")
	protected void createOldSoundPool(){
		sounds = new SoundPool(5,AudioManager.STREAM_MUSIC,0); // stream_music for music, stream_system for system events. The system wants to know what kind of stream you're using to determine how the sound will be affected by adjusting the volume keys.
	}
	
	private static final String TAG = "AudioRecord"; // per debug
	private AudioRecord audioRecord;
	byte[] buffer;
	/**
	 * Byte count from getMinBufferSize, also used as the length of buffershort and as the number
	 * of shorts each read asks for.
	 */
	int buffersizebytes;

	int SAMPPERSEC = 44100; // sample al secondo
	int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private SensorManager sensorManager;
	Vibrator vib;
	/**
	 * Random offset from 1 to NumSuoni-1, counted back from the end of the current slice.
	 */
	int nAudio=0;
	/**
	 * Index into VettAudio for the manual play button.
	 */
	int nplayf =0;
	/**
	 * Set by seekBar1; a motion trigger needs x or z beyond 11 minus Sens.
	 */
	int Sens=5;
	int NCat=2;
	/**
	 * -1 means no mode is selected, 0 motion, 1 microphone and 2 the state left by nascondiBlocco;
	 * imgStart only starts the countdown for 0 or 1.
	 */
	int TipoAvvio=-1;
	/**
	 * Seconds counted by codaTimer since a microphone trigger; sampleVox sets it back to 0 on loud
	 * samples, and the clip plays once it reaches ValTimeCoda.
	 */
	int CurrTimeCoda=0;
	int ValTimeCoda=1;
	private TaskAsincrono mLoadTask = null;
	Boolean StatoOn=false;
	/**
	 * Carico and CaricoVox mark that a clip has been loaded and a trigger may fire; Avviato is
	 * true only after the countdown and wait have run.
	 */
	Boolean Carico=false;
	Boolean CaricoVox=false;
	Boolean StatoOnVox=false;
	Boolean Avviato=false;
	/**
	 * Compared with the sample peak on the 0–32767 scale of 16-bit PCM; set by seekBar2 and
	 * restored with a default of 20000.
	 */
	int Soglia;
	/**
	 * Reverses the microphone comparison, so that a peak at or above Soglia triggers instead of
	 * one at or below it.
	 */
	Boolean Invert=false;

	/**
	 * Ticks once a second. After the fifth tick it stops both loops, vibrates and schedules wait.
	 * Motion mode waits 50 ms and sets StatoOn with Carico cleared, so the device must settle
	 * before the first trigger. Microphone mode waits 1400 ms before sampling resumes.
	 */
	private Runnable countdown = new Runnable() {
		public void run() {

			IntSec=IntSec+ 1; // somma il timer
			// After the first tick IntSec is 1, so 4 is shown; the fifth tick is replaced by the
			// active text.
			txtTime.setText(""+ (5-IntSec));

			if(IntSec >= 5) { // t0 5 secondi

				StopTime();
				StopTimeVox();
				vib.vibrate(40);

				if(TipoAvvio == 0) {
					handler.postDelayed(wait,50);
					txtTime.setText(getString(R.string.active_motion));
					StatoOn=true;
					Carico=false;
					StopTimeVox();
					imgOn.setImageDrawable(getResources().getDrawable(TastiOn[1]));
				}else if(TipoAvvio == 1) {
					handler.postDelayed(wait,1400);
					txtTime.setText(getString(R.string.active_vox));
					imgvox.setImageDrawable(getResources().getDrawable(TastiOn[2]));
				}
			}else {

				handler.postDelayed(countdown,1000); // il conteggio prosegue dopo 1 secondo
			}

		}
	};

		/**
		 * Takes the largest absolute sample of one read and shows it as text and on the bar. When
		 * armed and not loaded, a crossing of Soglia loads a random clip and starts codaTimer.
		 * Before arming, the same crossing only turns seekBar2 red as a preview. The loop reposts
		 * itself until StopTimeVox or codaTimer removes it.
		 */
		private Runnable sampleVox = new Runnable() { 
			public void run() {
				try {
					// With stereo input the channels are interleaved, so the peak covers both. A
					// negative error code skips the loop and leaves max at 0, which counts as
					// quiet when Invert is off.
					int bufferReadResult = audioRecord.read(buffershort, 0, buffersizebytes);
					float max = 0;
					for (int i = 0; i < bufferReadResult; i++) 
						max = Math.max(Math.abs(buffershort[i]), max);

					txtAmp.setText("Amp:"+max);
					pBar.setProgress((int) max);
					if(!Invert){
						if(((int) max) <= Soglia && Avviato & !CaricoVox ) {
							CurrTimeCoda=0;
							CaricoVox=true;
							// With NumSuoni 6 and NCat 2, nAudio runs from 1 to 5, so the index
							// runs from 11 down to 7 inside the slice 6–11 that CaricaVett(2)
							// fills.
							nAudio = (myRandom.nextInt(NumSuoni-1)+1);
							sounds.unload(s1);
							s1 = sounds.load(getApplicationContext(), VettAudio[NCat*NumSuoni-nAudio], 1);
							StartTimeCoda();      
						}else if(((int) max) <= Soglia && !Avviato && !CaricoVox) {
							CurrTimeCoda=0;
							CaricoVox=true;
							seekBarVox.setBackgroundColor(Color.rgb(211,47,47));
						}else if(((int) max) > Soglia){
							CurrTimeCoda=0;
							if (!Avviato) {
								seekBarVox.setBackgroundColor(Color.TRANSPARENT);
								CaricoVox=false;
							}
						}   
					}else{
						// se invertito
						if(((int) max) >= Soglia && Avviato & !CaricoVox ) {
							CurrTimeCoda=0;
							CaricoVox=true;
							nAudio = (myRandom.nextInt(NumSuoni-1)+1);
							sounds.unload(s1);
							s1 = sounds.load(getApplicationContext(), VettAudio[NCat*NumSuoni-nAudio], 1);
							StartTimeCoda();      
						}else if(((int) max) >= Soglia && !Avviato && !CaricoVox) {
							CurrTimeCoda=0;
							CaricoVox=true;
							seekBarVox.setBackgroundColor(Color.rgb(211,47,47));
						}else if(((int) max) < Soglia && !Avviato){
							seekBarVox.setBackgroundColor(Color.TRANSPARENT);
							CaricoVox=false;
						}   
					}

				}catch (Throwable t) {
					Log.e(TAG, "Recording Failed");
				}finally{
					// se carico, il campionamento successivo parte dopo 300 ms
					if(CaricoVox) {
						handler.postDelayed(sampleVox,300);  
					}else {
						// Without a load pending, reads run back to back, paced only by the
						// blocking read.
						handler.post(sampleVox);
					}
				}
			}
		};

		/**
		 * Removing callbacks here also drops a second hideFumo queued by a repeated fumopc call.
		 */
		private Runnable hideFumo = new Runnable() {
			public void run() {
				imgfumo.setVisibility(View.GONE);
				handler.removeCallbacks(hideFumo);	
			}  
		};

		/**
		 * StartTimeCoda posts this with the count at 0 and a 1 s delay. The first run sees 0,
		 * reposts and counts to 1. The next run, about 2 s after the trigger, plays the clip
		 * unless sampleVox has set the count back to 0 in the meantime.
		 */
		private Runnable codaTimer = new Runnable() {
			public void run() {
				try {
					if(CurrTimeCoda >= ValTimeCoda) {
						// Sampling stops here. With autoReload the countdown restarts and wait
						// resumes sampling; otherwise imgicon or the vox button must start it
						// again.
						handler.removeCallbacks(sampleVox);
						sounds.play(s1,1, 1, 0, 0, 1);
						imgicon.setImageDrawable(getResources().getDrawable(R.drawable.icovoxoff));
						txtTime.setText(getString(R.string.disactive_vox));
						Avviato=false;
						CaricoVox=false;
						StatoOn=false;
						if(autoReload){
							AutoReload();
						}
					}else {
						handler.postDelayed(codaTimer,1000);
					}
					CurrTimeCoda++;
				}catch (Throwable t) {
					Log.e(TAG, "Error");
					Toast.makeText(getBaseContext(), "Error;Audiorecord", Toast.LENGTH_SHORT).show();
				}
			
	}
		};

	/**
	 * Arms the triggers. For the microphone it clears CaricoVox, so the first crossing after
	 * arming loads a clip, and it restarts the sampling that countdown stopped.
	 */
	private Runnable wait = new Runnable() {
		public void run() {
			Avviato=true;
			if(TipoAvvio == 1){
				CaricoVox=false;
				StartTimeVox();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //schermo sempre attivo
		setContentView(R.layout.activity_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		vib=(Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); 
		tableset=findViewById(R.id.tableset);
		imgOn = findViewById(R.id.imgOn);
		imgStart = findViewById(R.id.imgStart);
		imgstato = findViewById(R.id.imgstato); 
		textX = findViewById(R.id.textX); 
		textY = findViewById(R.id.textY); 
		textZ = findViewById(R.id.textZ); 
		txtTime = findViewById(R.id.txttime); 
		txtAmp=findViewById(R.id.txtAmp);
		pBar=findViewById(R.id.pBar);
		imgcat1=findViewById(R.id.imgcat1); 
		imgcat2=findViewById(R.id.imgcat2); 
		imgcat3=findViewById(R.id.imgcat3);
		imgplay=findViewById(R.id.imgplay);
		imgvox=findViewById(R.id.imgVox);
		imgfumo=findViewById(R.id.imgfumo);
		tablesens1=findViewById(R.id.tablesens1);
		tablesens2=findViewById(R.id.tablesens2);
		tablesens3=findViewById(R.id.tablesens3);
		tablevox1=findViewById(R.id.tablevox1);
		tableAd=findViewById(R.id.tableAd);
		imgcheck=findViewById(R.id.imgcheck);
		imgicon=findViewById(R.id.imgicon);
		checkAutoReload=findViewById(R.id.checkAutoReload);
		imgblue=findViewById(R.id.imgblue);
		imgStart.setVisibility(View.INVISIBLE);
		frameBlocco=findViewById(R.id.frameblocco);
		frameWait=findViewById(R.id.frameWait);
		seekBar=findViewById(R.id.seekBar1);
		seekBarVox=findViewById(R.id.seekBar2);
		
		frameWait.setVisibility(View.VISIBLE);
		// Restores saved settings in the background; frameWait stays visible until onPostExecute
		// hides it.
		mLoadTask = new TaskAsincrono();
		mLoadTask.execute((Void) null);
		
		try{
	      	// Wrapped in try, so a failure in ad setup is swallowed and the rest of onCreate still
	      	// runs; closing the ad requests another one and resets the locked screen.
	      	mInterstitialAd = new InterstitialAd(this);
	    	mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			mInterstitialAd.setAdListener(new AdListener() { // quando l'annuncio viene chiuso
					@Override
					public void onAdClosed() {
					requestNewInterstitial();
					nascondiBlocco();
				}
			});
		}catch(Exception e){
		}
		
    // Make a SoundPool object
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) createNewSoundPool();
		else {createOldSoundPool();}

		// Touch listeners only swap the pressed and released images and return false, so the click
		// listener still gets the tap.
		imgOn.setOnTouchListener(new OnTouchListener(){		// se premo il Motion
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction())
				{
				case MotionEvent.ACTION_DOWN:

					imgOn.setImageDrawable(getResources().getDrawable(TastiOn[1])); // cambio immagine
					break;

				case MotionEvent.ACTION_UP: 
					imgOn.setImageDrawable(getResources().getDrawable(TastiOff[1])); // cambio immagine
					break; 

				}
				return false;
			}
		});

		// Switching on stops the microphone recorder and its sampling, selects motion mode and
		// shows the sensitivity rows and the start button. Switching off stops the last stream and
		// clears the selection.
		imgOn.setOnClickListener(new OnClickListener() {	// listener sul Motion
			public void onClick(View v) {


				if(!StatoOn){	// se è OFF lo accende
					imgOn.setImageDrawable(getResources().getDrawable(TastiOn[1]));	// cambio immagine
					imgvox.setImageDrawable(getResources().getDrawable(TastiOff[2]));	// cambio immagine
					StatoOn=true;
					StatoOnVox=false;
					StopTimeVox();
					try{
						if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							audioRecord.stop(); // stoppa il microfono
						}
					}catch(Exception e){
					}
					TipoAvvio=0;
					MostraSens();
					NascondiVox();
					imgStart.setVisibility(View.VISIBLE);
				}else if(StatoOn)	//altrimenti è ON e lo spegne
				{ 
					imgOn.setImageDrawable(getResources().getDrawable(TastiOff[1])); // cambio immagine
					StatoOn=false;
					StatoOnVox=false;
					StopPeto();
					NascondiSens();
					TipoAvvio=-1;
					imgStart.setVisibility(View.INVISIBLE);

				}
			}
		});
		
		imgStart.setOnTouchListener(new OnTouchListener(){	// su Lancia
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction())
				{
				case MotionEvent.ACTION_DOWN:

					imgStart.setImageDrawable(getResources().getDrawable(TastoGo[0])); // cambio immagine
					break;

				case MotionEvent.ACTION_UP: 
					imgStart.setImageDrawable(getResources().getDrawable(TastoGoOff[0])); // cambio immagine
					break; 
				}
				return false;
			}
		});

		// Starts the countdown for the selected mode and covers the settings with frameBlocco.
		// imgstato is shown only for motion. With TipoAvvio -1 or 2 a tap does nothing.
		imgStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(TipoAvvio==0){
					StatoOn=true;
					StartTime();	// Avvia il timer
					imgicon.setImageDrawable(getResources().getDrawable(R.drawable.icomotion)); // cambio icona
					frameBlocco.setVisibility(View.VISIBLE);
					tableset.setVisibility(View.GONE);
					imgstato.setVisibility(View.VISIBLE);
				}
				else if(TipoAvvio==1){
					StatoOnVox=true;
					StartTime();	// Avvia il timer
					imgicon.setImageDrawable(getResources().getDrawable(R.drawable.icovox)); // cambio icona
					frameBlocco.setVisibility(View.VISIBLE);
					tableset.setVisibility(View.GONE); 
					imgstato.setVisibility(View.INVISIBLE);
				}
			}
		});

		imgblue.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction())
				{
				case MotionEvent.ACTION_DOWN:

					imgblue.setImageDrawable(getResources().getDrawable(TastiOn[3])); // cambio immagine
					break;
				case MotionEvent.ACTION_UP:

					imgblue.setImageDrawable(getResources().getDrawable(TastiOff[3])); // cambio immagine
					break; 
				}
				return false;
			}
		});

		// Stops both modes and replaces the recorder and its buffers before opening BlueActivity;
		// with CLEAR_TOP, any activities above an existing BlueActivity in the task are closed.
		imgblue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				try{
					if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						audioRecord.stop(); // stoppa il microfono
					}

				}catch(Exception e){
				}
				StatoOnVox=false;
				StatoOn=false;
				StopTimeVox();
				NascondiVox();
				TipoAvvio=-1;
				imgStart.setVisibility(View.INVISIBLE);

				try {
					buffersizebytes = AudioRecord.getMinBufferSize(SAMPPERSEC, 
							channelConfiguration, audioEncoding);
					// getMinBufferSize returns a negative error code for unsupported parameters,
					// and 4096 is used instead.
					if (buffersizebytes <= 0)
						buffersizebytes = 4096;

					// The recorder is recreated here but not started; the previous one is released.
					if(audioRecord!=null) audioRecord.release();
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPPERSEC, channelConfiguration,
							audioEncoding, buffersizebytes);

					buffer = new byte[buffersizebytes];
					buffershort = new short[buffersizebytes];

					if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
						audioRecord.stop(); // stoppa il microfono

					}

				} catch (Exception e) {

				}
					
					Intent intent = new Intent(v.getContext(),BlueActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent); // inizia l'activity blueactivity

			}	
		});

		// Pressing loads VettAudio[nplayf] in place of the previous clip, so the click that
		// follows plays it.
		imgplay.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					sounds.unload(s1);
					s1 = sounds.load(getApplicationContext(), VettAudio[nplayf], 1);
					imgplay.setImageDrawable(getResources().getDrawable(TastiOn[0]));
					break;
				case MotionEvent.ACTION_UP: 
					imgplay.setImageDrawable(getResources().getDrawable(TastiOff[0]));
					break; 

				}
				return false;
			}
		});
		imgplay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// riproduce il suono con il parametro rate a 1.1f (velocità del suono)
				sounds.play(s1,1, 1, 0, 0, 1.1f);
				// Advances up to index 17 and then wraps to the first index of the current slice;
				// with NCat 3 it cycles from 12 to 17.
				if(nplayf < NumSuoni*NCat-1){
				nplayf=nplayf+1;
				}else{
					nplayf=(NumSuoni*NCat)-NumSuoni;
				}
			}});

		imgvox.setOnTouchListener(new OnTouchListener(){		// se premo l'icon vox
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					imgvox.setImageDrawable(getResources().getDrawable(TastiOn[2])); // cambio immagine
					break;
				case MotionEvent.ACTION_UP: 
					imgvox.setImageDrawable(getResources().getDrawable(TastiOff[2])); // cambio immagine
					break; 

				}
				return false;
			}
		});

		// If motion mode is on, it is stopped first, which always leads into the switch-on branch.
		// Switching on recreates the recorder, starts recording and starts sampling in finally,
		// even if setup threw. Switching off stops the recorder and the sampling and hides the
		// microphone controls.
		imgvox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(StatoOn){
					StatoOnVox=false;
					StatoOn=false;
					try{
						if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							audioRecord.stop(); // stoppa il microfono
						}

					}catch(Exception e){
					}
					StopTimeVox();	
				}
				if(!StatoOnVox){
					imgOn.setImageDrawable(getResources().getDrawable(TastiOff[1]));
					imgvox.setImageDrawable(getResources().getDrawable(TastiOn[2]));	// cambio immagine
					StatoOnVox=true;
					StatoOn=false;
					StopPeto();
					TipoAvvio=1;
					MostraVox();
					imgStart.setVisibility(View.VISIBLE);
					NascondiSens();

					try {

						buffersizebytes = AudioRecord.getMinBufferSize(SAMPPERSEC, 
								channelConfiguration, audioEncoding);
						if (buffersizebytes <= 0)
							buffersizebytes = 4096;

						if(audioRecord!=null) audioRecord.release();
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPPERSEC, channelConfiguration,
								audioEncoding, buffersizebytes);

						buffer = new byte[buffersizebytes];
						buffershort = new short[buffersizebytes];


						// The stop before the check ensures that startRecording is called only
						// from the stopped state.
						if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
							audioRecord.stop(); // stoppa il microfono

						}
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {

							audioRecord.startRecording(); // attiva il microfono
						}

					} catch (Exception e) {

					}finally{
						StartTimeVox();
					}            

				}else{

					imgvox.setImageDrawable(getResources().getDrawable(TastiOff[2])); // fai tornare l'immagine allo stato originale
					pBar.setProgress(0);
					imgStart.setVisibility(View.INVISIBLE);
					try{
						if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							audioRecord.stop(); // stoppa il microfono
						}

					}catch(Exception e){
					}
					StatoOnVox=false;
					StatoOn=false;
					StopTimeVox();
					NascondiVox();
					TipoAvvio=-1;
				}

			}});
		
		imgstato.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
			}
		});
		// In microphone mode this restarts the countdown by hand after a clip has played.
		imgicon.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(TipoAvvio==1){
					vib.vibrate(40);
					imgicon.setImageDrawable(getResources().getDrawable(R.drawable.icovox));
					StartTime();
				}
			}
		});

		imgcheck.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(Invert){
					Invert=false;
					imgcheck.setImageDrawable(getResources().getDrawable(R.drawable.low));
				}else{
					Invert=true;
					imgcheck.setImageDrawable(getResources().getDrawable(R.drawable.high));
				}
			}
		});

		// Each category button stores NCat, fills that slice, highlights itself and resets the
		// manual index to the start of the slice; for NCat 1 that is (6×1)−6 = 0.
		imgcat1.setOnClickListener(new OnClickListener() { // pulsante Soft

			public void onClick(View v) { //clic
				NCat=1;
				CaricaVett(NCat);
				imgcat1.setImageDrawable(getResources().getDrawable(ButtonOn[0]));
				imgcat2.setImageDrawable(getResources().getDrawable(ButtonOff[1]));
				imgcat3.setImageDrawable(getResources().getDrawable(ButtonOff[2]));
				nplayf=(NumSuoni*NCat)-NumSuoni;
			}
		});
		imgcat2.setOnClickListener(new OnClickListener() {// pulsante Medium

			public void onClick(View v) {// clic
				NCat=2;
				CaricaVett(NCat);
				imgcat1.setImageDrawable(getResources().getDrawable(ButtonOff[0]));
				imgcat2.setImageDrawable(getResources().getDrawable(ButtonOn[1]));
				imgcat3.setImageDrawable(getResources().getDrawable(ButtonOff[2]));
				nplayf=(NumSuoni*NCat)-NumSuoni;
			}
		});
		imgcat3.setOnClickListener(new OnClickListener() {// pulsante Hard

			public void onClick(View v) {
				NCat=3;
				CaricaVett(NCat);
				imgcat1.setImageDrawable(getResources().getDrawable(ButtonOff[0]));
				imgcat2.setImageDrawable(getResources().getDrawable(ButtonOff[1]));
				imgcat3.setImageDrawable(getResources().getDrawable(ButtonOn[2]));
				nplayf=(NumSuoni*NCat)-NumSuoni;
			}
		});
		
		seekBar.setOnSeekBarChangeListener(this);
		seekBarVox.setOnSeekBarChangeListener(this);
		checkAutoReload.setOnClickListener(new OnClickListener() {// checkbox autoreload
			public void onClick(View v) {
				autoReload=checkAutoReload.isChecked();
			}});

	}

	/**
	 * One listener serves both bars and chooses the field by which bar reported.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBarx, int progress, boolean fromUser) {
		if(seekBarx==seekBar){
			Sens=progress;
		}else if(seekBarx == seekBarVox){
			Soglia=progress;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
	
	/**
	 * Errors are swallowed, so a failed load leaves isLoaded false and the back key falls through
	 * to nascondiBlocco.
	 */
	private void requestNewInterstitial(){
		try{
	     	AdRequest adRequest = new AdRequest.Builder().build();
	     	mInterstitialAd.loadAd(adRequest);
		}catch(Exception e){
		}
	}

	/**
	 * Empty until a recorder is created, then replaced by buffersizebytes entries.
	 */
	short[] buffershort = new short[0];
	/**
	 * Registers the accelerometer, which onStop unregisters. The banner is rebuilt on every start,
	 * and the previous one is removed from tableAd and destroyed first so only one stays attached.
	 */
	public void onStart() {  
		super.onStart();

		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	

	       try{ 
	    	   	if(adView!=null){
	    	   		tableAd.removeView(adView);
	    	   		adView.destroy();
	    	   	}
	    	   	adView = new AdView(this);
				adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				tableAd.addView(adView);
		    	AdRequest adRequest = new AdRequest.Builder().build();
		    	adView.loadAd(adRequest);
	   	}catch(Exception e){
	   	}
	       try{
	       	requestNewInterstitial();
	       }catch(Exception e){
	       }
	}

	public void onResume() {
		super.onResume();
		
		// Fills the slice for NCat and redraws the category and direction buttons from the current
		// fields.
		CaricaVett(NCat);
		
		if(NCat == 1){
			imgcat1.setImageDrawable(getResources().getDrawable(ButtonOn[0]));
			imgcat2.setImageDrawable(getResources().getDrawable(ButtonOff[1]));
			imgcat3.setImageDrawable(getResources().getDrawable(ButtonOff[2]));
		}else if(NCat == 2){
			imgcat2.setImageDrawable(getResources().getDrawable(ButtonOn[1]));
			imgcat1.setImageDrawable(getResources().getDrawable(ButtonOff[0]));
			imgcat3.setImageDrawable(getResources().getDrawable(ButtonOff[2]));
		}else if(NCat == 3){
			imgcat3.setImageDrawable(getResources().getDrawable(ButtonOn[2]));
			imgcat2.setImageDrawable(getResources().getDrawable(ButtonOff[1]));
			imgcat1.setImageDrawable(getResources().getDrawable(ButtonOff[0]));
		}
		
		if(!Invert){
			imgcheck.setImageDrawable(getResources().getDrawable(R.drawable.low));
		}else {
			imgcheck.setImageDrawable(getResources().getDrawable(R.drawable.high));
		}
	}


	/**
	 * Saves the settings under the keys that doInBackground reads; commit writes them before
	 * returning.
	 */
	public void onStop() {  
		super.onStop();  
		sensorManager.unregisterListener(this);

		SharedPreferences prefs = getSharedPreferences("peto.mania",  
				Context.MODE_PRIVATE);  
		Editor prefsEditor = prefs.edit();  

		prefsEditor.putInt(".Sens", Sens);
		prefsEditor.putInt(".Categoria", NCat);
		prefsEditor.putInt(".Soglia", Soglia);
		prefsEditor.putBoolean(".Invert", Invert);
		prefsEditor.putBoolean(".AutoReload", autoReload);
		prefsEditor.commit();
	}

	public void onDestroy() { 
		   super.onDestroy();
		     StatoOnVox=false;
		     StopTime();        
		     StopTimeVox();
			if(adView!=null)
			adView.destroy();
			// Clears every queued Runnable, such as countdown, sampleVox, codaTimer, wait and
			// hideFumo, before the recorder and pool are released.
			handler.removeCallbacksAndMessages(null);
			if(audioRecord!=null) audioRecord.release();
			sounds.release();
		     }

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only x and z are used, and only while StatoOn.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0]; 
			float y = event.values[1];
			float z = event.values[2]; 

			if(StatoOn){
				// With Sens 5 the limit is 11 − 5 = 6 m/s², so a z of 7.2 fires when Carico is
				// set; a higher Sens lowers the limit.
				if ((((z) > (11-(Sens)))|((x) > (11-(Sens))))&&Carico){
					// metti play
					PlayPeto((int)z,(int)x);
				}else if ((((z) < (-(11-(Sens))))|((x) < (-(11-(Sens)))))&&Carico){
					// metti play
					PlayPeto((int)z,(int)x);
				}else if (z >= -2.00f && z<= 2.00f && x>= -2.00f && x<= 2.00f & !Carico){
					//metti carica
					PausePeto();
					// Loads the next clip only when both x and z are within ±2 m/s², using the
					// same random pick from the current slice as sampleVox.
					nAudio = (myRandom.nextInt(NumSuoni-1)+1);
					sounds.unload(s1);
					s1 = sounds.load(this, VettAudio[NCat*NumSuoni-nAudio],1);
					imgstato.setImageDrawable(getResources().getDrawable(TastoGo[1]));
					Carico=true;
				}
			
			}
		}	
	}

	
	/**
	 * Picks the play rate from the truncated readings. Both below 5 gives 0.8. The middle band
	 * gives 1, for example z 6 and x 3. Anything else gives 1.5, for example z 8 and x 0, where
	 * neither |z| < 7 nor |x| ≥ 5 holds. Each trigger clears Carico, so the device must settle
	 * again before the next one.
	 */
	public void PlayPeto(int zval,int xval){
		if(Avviato){
			if((Math.abs(zval) < 5) & (Math.abs(xval) < 5) & Carico){ // se z è inferiore a 5 colpo leggero
				StreamId = sounds.play(s1,1, 1, 0, 0, 0.8f); // suona piano
			}else if((Math.abs(zval) >= 5) & ((Math.abs(zval) < 7) | (Math.abs(xval) >= 5)) & (Math.abs(xval) < 7) & Carico){
				StreamId = sounds.play(s1,1, 1, 0, 0, 1); // aggancia la frequenza del peto			
			}else if(Carico)
			{ // altrimenti colpo forte
				StreamId = sounds.play(s1,1, 1, 0, 0, 1.5f); // suona forte
			}
			fumopc();
			Carico=false;
			imgstato.setImageDrawable(getResources().getDrawable(TastoGoOff[1]));
		}else{
			tablesens2.setBackgroundColor(Color.RED);
			Carico=false;
		}


	}
	public void StopPeto(){
		sounds.stop(StreamId);
	}
	
	public void PausePeto()
	{
		// Once armed, it pauses the last stream so that a settling device silences it.
		if(Avviato){
		sounds.pause(StreamId);
		}else {
			tablesens2.setBackgroundColor(Color.TRANSPARENT);
		}

	}

	public void StartTime()
	{
		// Clears Avviato so that triggers during the countdown count only as previews.
		Avviato=false;
		IntSec=0;
		txtTime.setText("5");
		txtTime.setVisibility(View.VISIBLE);
		handler.postDelayed(countdown,1000); //postDelayed(Runnable r, long delay) Causes the Runnable r to be added to the message queue, to be run after the specified amount of time elapses. 
	}

	public void StopTime(){
		handler.removeCallbacks(countdown);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // On the locked screen, back shows a loaded interstitial, and onAdClosed then calls
	    // nascondiBlocco. If no ad is loaded or show throws, nascondiBlocco runs directly.
	    // Otherwise back finishes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		   if(frameBlocco.getVisibility() == View.VISIBLE){
			   if(mInterstitialAd.isLoaded()){
				  try{
				   		mInterstitialAd.show();
				   }catch(Exception e){
					   nascondiBlocco();
				   }
			   }else{
				   nascondiBlocco();
			   }
			   // Consumed here, so the key's release doesn't close the screen as well.
			   return true;
		   }else{													
		     	finish();    
		   }
	    }

	    return super.onKeyDown(keyCode, event);
	}


	public void StartTimeVox()
	{
		// Starts the sampleVox loop, which keeps itself going by reposting.
		handler.post(sampleVox);
	}

	public void StopTimeVox(){
		handler.removeCallbacks(sampleVox);

	}
	
	/**
	 * imgAnimation is set in doInBackground; hideFumo hides the view 2 s later.
	 */
	public void fumopc(){
		imgfumo.setVisibility(View.VISIBLE);
		imgAnimation.start();
		handler.postDelayed(hideFumo,2000);
	}
	
	public void StartTimeCoda()
	{
		CurrTimeCoda=0;
		// The first check comes 1 s after the trigger; see codaTimer for the trace.
		handler.postDelayed(codaTimer,1000);
	}
	
	public void NascondiSens(){
		tablesens1.setVisibility(View.GONE);
		tablesens2.setVisibility(View.GONE);
		tablesens3.setVisibility(View.GONE);
	}
	
	public void NascondiVox(){
		tablevox1.setVisibility(View.GONE);
		pBar.setVisibility(View.GONE);
		seekBarVox.setVisibility(View.GONE);
		txtAmp.setVisibility(View.GONE);
		imgcheck.setVisibility(View.GONE);
		checkAutoReload.setVisibility(View.GONE);
	}

	/**
	 * Only two sensitivity rows are shown; tablesens3 keeps whatever visibility it had.
	 */
	public void MostraSens(){
		tablesens1.setVisibility(View.VISIBLE);
		tablesens2.setVisibility(View.VISIBLE);
	}
	
	public void MostraVox(){
		tablevox1.setVisibility(View.VISIBLE);
		pBar.setVisibility(View.VISIBLE);
		seekBarVox.setVisibility(View.VISIBLE);
		txtAmp.setVisibility(View.VISIBLE);
		imgcheck.setVisibility(View.VISIBLE);
		checkAutoReload.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes only the slice for NSel; the other slices keep what they held before, and a value
	 * outside 1 to 3 changes nothing.
	 */
	public void CaricaVett(int NSel){
		if(NSel == 1){
			VettAudio[0] =	R.raw.s1;
			VettAudio[1] =	R.raw.s2;
			VettAudio[2] =	R.raw.s3;
			VettAudio[3] =	R.raw.s4;
			VettAudio[4] =	R.raw.s5;
			VettAudio[5] =	R.raw.s6;
		}else if(NSel == 2){
			VettAudio[6] =	R.raw.s7;
			VettAudio[7] =	R.raw.s8;
			VettAudio[8] =	R.raw.s9;
			VettAudio[9] =	R.raw.s10;
			VettAudio[10] =	R.raw.s11;
			VettAudio[11] =	R.raw.s12;
		}else if(NSel == 3){
			VettAudio[12] =	R.raw.s13;
			VettAudio[13] =	R.raw.s14;
			VettAudio[14] =	R.raw.s15;
			VettAudio[15] =	R.raw.s16;
			VettAudio[16] =	R.raw.s17;
			VettAudio[17] =	R.raw.s18;
		}

	}
		
	private void AutoReload(){
		// Only the microphone mode restarts the countdown; wait then resumes sampling.
		if(TipoAvvio == 1){
		imgicon.setImageDrawable(getResources().getDrawable(R.drawable.icovox)); // cambio icona
		StartTime();
		}
	}
	
	/**
	 * Unlocks the screen and resets both modes. TipoAvvio 2 keeps imgStart inert until a mode
	 * button is pressed again. Any exception is shown in a toast.
	 */
	private void nascondiBlocco(){
		try{
			Avviato=false;
			StopTime();
			
			if(TipoAvvio == 0){
				StatoOn=false;
			}else if(TipoAvvio == 1){
			StatoOnVox=false; 
			StopTimeVox();
			if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

				audioRecord.stop(); // stoppa il microfono
			}
			}
			frameBlocco.setVisibility(View.GONE); 
			tableset.setVisibility(View.VISIBLE);
			imgStart.setVisibility(View.INVISIBLE);
			pBar.setProgress(0);
			imgOn.setImageDrawable(getResources().getDrawable(TastiOff[1]));
			imgvox.setImageDrawable(getResources().getDrawable(TastiOff[2]));
			NascondiVox();
			NascondiSens();
			
			TipoAvvio=2;
			StopPeto();
		}catch(Exception e){
			Toast.makeText(getBaseContext(), "error;" + e, Toast.LENGTH_SHORT).show();
		}
	}
	
	
    /**
     * Restores the saved settings and sets up the bars, the checkbox and the smoke animation, then
     * on the main thread hides frameWait and redraws the buttons that depend on the settings.
     */
    public class TaskAsincrono extends AsyncTask<Void, Void, Boolean> {
        
	    @Override
	    protected void onPreExecute() {
	    	frameWait.setVisibility(View.VISIBLE);
	    }

		@Override
	    protected void onProgressUpdate(Void... values) {
	    }

	    @Override
		protected Boolean doInBackground(Void... params) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) createNewSoundPool();
				else {createOldSoundPool();}
				
				SharedPreferences prefs = getSharedPreferences("peto.mania",  
						Context.MODE_PRIVATE);  
				// The defaults match the fresh-install values: Sens 5, NCat 2, Soglia 20000, with
				// Invert and autoReload off.
				Sens = prefs.getInt(".Sens",5);
				NCat = prefs.getInt(".Categoria", 2);
				Soglia = prefs.getInt(".Soglia", 20000);
				Invert = prefs.getBoolean(".Invert", false);
				autoReload = prefs.getBoolean(".AutoReload", false);
				// Short.MAX_VALUE is the largest 16-bit PCM magnitude, the same scale as the peak
				// computed in sampleVox.
				pBar.setMax(Short.MAX_VALUE);
				seekBarVox.setMax(Short.MAX_VALUE);
				seekBar.setProgress(Sens);
				seekBarVox.setProgress(Soglia);
				checkAutoReload.setChecked(autoReload);
				imgfumo.setBackgroundResource(R.drawable.fumo_animation);
				imgAnimation = (AnimationDrawable) imgfumo.getBackground();
				// Starts the manual index at the first entry of the restored slice; for NCat 2
				// that is 6.
				nplayf=(NumSuoni*NCat)-NumSuoni;
				return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			frameWait.setVisibility(View.GONE);
			// onResume may have run before the settings were restored, so their slice and buttons are set here.
			CaricaVett(NCat);
			imgcat1.setImageDrawable(getResources().getDrawable(NCat == 1 ? ButtonOn[0] : ButtonOff[0]));
			imgcat2.setImageDrawable(getResources().getDrawable(NCat == 2 ? ButtonOn[1] : ButtonOff[1]));
			imgcat3.setImageDrawable(getResources().getDrawable(NCat == 3 ? ButtonOn[2] : ButtonOff[2]));
			imgcheck.setImageDrawable(getResources().getDrawable(Invert ? R.drawable.high : R.drawable.low));
		}

		@Override
		protected void onCancelled() {
			// Drops the task reference when the task is cancelled.
			mLoadTask = null;
		}
	}

}
