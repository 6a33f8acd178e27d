/*
 * Asks the user whether a changed mash or sparge method should replace the recipe's existing
 * steps, then finishes with a result intent for the calling activity. onCreate reads the
 * MashChanged and SpargeChanged flags from the launch extras and makes only the matching
 * checkboxes visible. The Done handler reports each box's state back under the same keys.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class ReplaceMashSparge extends Activity {
	CheckBox chkReplaceMash;
	CheckBox chkReplaceSparge;
	
	boolean mashChanged = false;
	boolean spargeChanged = false;
	Context ctx = this;
	Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replace_mash_sparge);

		// The activity expects to be started with extras; without them getExtras returns null and
		// the flag checks below throw.
		Bundle extras = getIntent().getExtras();
		// Type is set before either button can be pressed, so both the cancel result and the done
		// result carry "MethodChange".
		intent.putExtra("Type", "MethodChange");
		
		chkReplaceMash = (CheckBox) findViewById(R.id.chkReplaceMash);
		chkReplaceSparge = (CheckBox) findViewById(R.id.chkReplaceSparge);
		
		//check to see if mash method change happened.  If so, make the
		//checkbox visible.
		if (extras.getBoolean("MashChanged")){
			chkReplaceMash.setVisibility(View.VISIBLE);
			mashChanged = true;
		}
		
		if (extras.getBoolean("SpargeChanged")){
			chkReplaceSparge.setVisibility(View.VISIBLE);
			spargeChanged = true;
		}
		

		Button cmdCancel = (Button)findViewById(R.id.cancel);
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		Button cmdDone = (Button)findViewById(R.id.done);
		cmdDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean retMash = false;
				boolean retSparge = false;
				
				// A box whose flag was false is never read, so its result is always false.
				if (mashChanged){
					retMash = chkReplaceMash.isChecked();}
				if (spargeChanged){
					retSparge = chkReplaceSparge.isChecked();}
				
				intent.putExtra("MashChanged", retMash);
				intent.putExtra("SpargeChanged", retSparge);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
	}	
}
