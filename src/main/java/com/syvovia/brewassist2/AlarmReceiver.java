/*
 * Turns an alarm broadcast into the alarm screen by passing its "Message" extra on to AlarmDialog
 * and starting it, with a toast if anything fails.
 */
package com.syvovia.brewassist2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  // A broadcast without extras makes getExtras return null, so the call below throws and ends
	  // in the toast.
	  try
	  {
		  Bundle extras = intent.getExtras();
		  String message = extras.getString("Message");
		    
		  Intent in = new Intent(context, AlarmDialog.class);
		  in.putExtra("Message", message);
		  
		  // Starting an activity from a receiver's non-activity context requires this flag.
		  in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  context.startActivity(in);
	  }
	  catch(Exception ex)
	  {
		  Toast.makeText(context, "There was an error with the alarm", Toast.LENGTH_LONG).show();
	  }
  }
}
