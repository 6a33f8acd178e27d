package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the alarm message and keeps sound or vibration going until Done is pressed or the dialog
 * closes.
 */
public class AlarmDialog extends Activity
{
	boolean restartThread = false;
	boolean playSound = false;
	boolean vibrate = false;
	
	final long[] VIBRATE_PATTERN = {0, 200, 500};
	final int VIBRATE_LENGTH = 700;
	MediaPlayer mp;
	Vibrator vib;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Set the view
		setContentView(R.layout.dialog);
	
		//Get the message and set it
		Bundle extras = this.getIntent().getExtras();
		String message = extras.getString("Message");
		TextView label = (TextView)this.findViewById(R.id.message);
		label.setText(message);
		
		//Audio notification
		mp = MediaPlayer.create(this, R.raw.bing);
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		int mode = am.getRingerMode();
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Silent mode leaves both flags false, so the dialog shows without sound or vibration.
		if(mode == AudioManager.RINGER_MODE_NORMAL)
		{
			// Music stream volume decides sound; at zero it falls back to vibrating.
			if(volume > 0)
				playSound = true;
			else
				vibrate = true;
		}
		else if(mode == AudioManager.RINGER_MODE_VIBRATE)
		{
			vibrate = true;
		}
		
		//Play the notification
		if(playSound)
		{
			mp.setLooping(true);
			mp.start();
		}
		if(vibrate)
		{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
           
            // A missing "VibrateOption" setting counts as 1, the repeating pattern; any other
            // value gives one fixed-length buzz.
            int option = settings.getInt("VibrateOption", 1);
            // Cleared so the Done button only cancels a vibration that repeats; the single buzz
            // ends by itself.
            vibrate = false;
            if(option == 1)
            {
            	// Repeat index 0 loops the pattern until cancel() is called in the Done handler.
            	vib.vibrate(VIBRATE_PATTERN, 0);
            	vibrate = true;
            }
            else
            	vib.vibrate(VIBRATE_LENGTH);
		}
		
		Button cmdDone = (Button)this.findViewById(R.id.done);
		cmdDone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
		        if(playSound)
		        	mp.stop();
		        if(vibrate)
		        	vib.cancel();
				finish();
			}
	    });
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// However the dialog closes, the sound and a repeating vibration end with it; release
		// stops the player too
		if(vibrate)
			vib.cancel();
		mp.release();
	}
}
