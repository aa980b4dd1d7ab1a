/*
 * Splash screen that loads the shared typeface, waits two seconds on a Timer, then opens the login
 * screen and finishes itself.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class CyviRia extends Activity {
	Timer my_timer;
	/**
	 * Assigned only in onCreate here and read by other screens when styling their buttons.
	 */
	public static Typeface fontStyle;
	/**
	 * Callers append script names such as "login.php", so a value given through the system
	 * property needs a trailing slash.
	 */
	public static final String CyviRiaURL = System.getProperty("cyviria.url", "https://www.appserver.example/service/");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);	
		fontStyle = Typeface.createFromAsset(this.getAssets(),"THEOREMV2.OTF");
		my_timer = new Timer(); 
		
		// Show the splash screen for two seconds, then open the login screen
		my_timer.schedule(new TimerTask() { 

	         @Override
	         public void run() 
	         {
	        	 Intent i = new Intent( CyviRia.this, LoginScreen.class);
	        	 startActivity(i);
	        	 finish();
	         }
	 }, 2000);   
	}
	
	
	@Override 
	  protected void onDestroy() { 
	      super.onDestroy();
	      // Cancelling stops the pending switch to the login screen if this activity is destroyed
	      // before the two seconds pass.
	      my_timer.cancel();
	      my_timer = null;
	  } 
}
