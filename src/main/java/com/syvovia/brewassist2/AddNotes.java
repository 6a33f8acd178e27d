/*
 * Lets the user edit a recipe's notes text and return it. onCreate shows the "notes" extra in the
 * text box. Update sends the text back under "Notes", with "Type" set to "Notes" and RESULT_OK,
 * while cancel returns RESULT_CANCELED with an empty intent.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class AddNotes extends Activity{
	Context ctx = this;
	Intent intent = new Intent();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_notes);
        
        EditText notes = (EditText) findViewById(R.id.txt_recipe_notes);
        notes.setText(getIntent().getExtras().getString("notes"));
        
        
        Button cmdCancel = (Button)findViewById(R.id.canel);
        cmdCancel.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			Intent intent = new Intent();
    			setResult(RESULT_CANCELED, intent);
    			finish();
    		}
    	});
        
        
        Button cmdDone = (Button)findViewById(R.id.update);
        cmdDone.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
        		EditText notes = (EditText) findViewById(R.id.txt_recipe_notes);
        		intent.putExtra("Type", "Notes");
        		// The result key is "Notes" with a capital N, unlike the lowercase "notes" key
        		// read when the screen opens.
        		intent.putExtra("Notes", notes.getText().toString());
	        	setResult(RESULT_OK, intent);
	        	finish();
    		}
    	});
    }
}
