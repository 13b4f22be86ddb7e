/*
 * Shows a fullscreen splash with a one-shot logo animation, then opens MainActivity and closes
 * itself. A single Runnable reposts itself on the handler, and the time counter decides when to
 * stop. The first tick comes at 500 ms and later ones follow every 1000 ms. The third tick, at
 * about 2500 ms, sees time equal to 2 and launches the main screen.
 */
package com.syvefen.mania;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class SplashActivity extends Activity{

	AnimationDrawable logoAnimation;
	ImageView imgLogoAnima;
	Handler handler=new Handler();
	/**
	 * Counts ticks of waitTimeIni. Once it exceeds 1, the splash ends.
	 */
	int time=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_splash);									// riferimento activity
		imgLogoAnima=this.findViewById(R.id.imglogoAnima);
		
		// The callback runs on this thread only after onCreate returns, so logoAnimation is set
		// before the first tick reads it.
		handler.postDelayed(waitTimeIni, 500);
		
		imgLogoAnima.setImageResource(R.drawable.logo_animation);		
		logoAnimation = (AnimationDrawable)imgLogoAnima.getDrawable();
		// A one-shot animation plays once and stays on its last frame.
		logoAnimation.setOneShot(true );
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed early opens nothing.
		handler.removeCallbacks(waitTimeIni);
	}

	// Plays the logo animation for a few seconds, then opens the main screen
	private Runnable waitTimeIni = new Runnable() {

		@Override
		public void run() {
			try{

				if(time>1){
					getIntent();
				    
					handler.removeCallbacks(waitTimeIni);
					
					
					
					Intent intent=new Intent(SplashActivity.this,MainActivity.class);
					// Clears any activities above an existing MainActivity in the back stack, so
					// the app returns to that one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Finishing keeps the back button from returning to the splash.
					SplashActivity.this.finish();
					return;
					
				}else{
					// The tick counts and reposts before starting the animation, so the timer
					// keeps running even if start throws.
					time++;
					handler.postDelayed(waitTimeIni, 1000);
						logoAnimation.start();
				}
			}
			catch (Exception e){
				
				
				// Errors thrown in the tick are caught and shown as a short message rather than
				// crashing the activity.
				Toast.makeText(SplashActivity.this.getBaseContext(), "Error Gioco1", Toast.LENGTH_SHORT).show();
				
			}
		}



	};
	

	
}
