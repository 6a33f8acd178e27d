/*
 * Presents a form for adding, editing or deleting one miscellaneous recipe ingredient, and returns
 * the outcome to the calling activity. onCreate fills a name autocomplete from the database and
 * fills four spinners from string-array resources, picking metric or standard amount units from
 * the "Units" extra. When the "Edit" extra is set, it loads a parcelled Recipe_Misc, copies its
 * values into the widgets and shows a delete button. The done button runs validate, then creates
 * or updates the Recipe_Misc and sends it back in the shared result intent with RESULT_OK.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class AddMisc extends Activity {
	Context ctx = this;
	/**
	 * Result intent shared by the done and delete handlers; in edit mode it already holds the
	 * "Edit" flag before either of them runs.
	 */
	Intent intent = new Intent();	
	/**
	 * Set from the "misc" extra in edit mode and changed in place on done; in add mode it is
	 * created only when done passes validation.
	 */
	Recipe_Misc curMisc;
	/**
	 * Records which unit array fed the amount spinner, so the edit prefill searches that same
	 * array and the indexes line up.
	 */
	boolean is_metric = false;
	/**
	 * allNames and miscTypes are filled together from the same cursor rows, so index i of one
	 * belongs with index i of the other.
	 */
	ArrayList<String> allNames = new ArrayList<String>();
	ArrayList<String> miscTypes = new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_misc);
        String[] allUses = getResources().getStringArray(R.array.misc_uses);
        String[] allTimeUnits = getResources().getStringArray(R.array.misc_times);
        String[] allStandardUnits = getResources().getStringArray(R.array.misc_amounts_standard);
        String[] allMetricUnits = getResources().getStringArray(R.array.misc_amounts_metric);
        final String[] allTypes = getResources().getStringArray(R.array.misc_types);
        final Bundle extras = getIntent().getExtras();
        
        final AutoCompleteTextView miscList = (AutoCompleteTextView) findViewById(R.id.miscSelect);
		ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this,R.layout.list_item);
		miscList.setAdapter(adapterForSpinner);
		DBAdapter dbMiscList = new DBAdapter(ctx);
		dbMiscList.open();
		Cursor allMiscs = dbMiscList.getAllMiscInfo();
		dbMiscList.close();
		int mCount = 0;
		// Copies column 1 of each row into the suggestions and allNames, and column 2 into
		// miscTypes, moving the cursor once per row.
		while(mCount < allMiscs.getCount()){
			adapterForSpinner.add(allMiscs.getString(1));
			allNames.add(allMiscs.getString(1));
			miscTypes.add(allMiscs.getString(2));
			allMiscs.moveToNext();
			mCount++;
		}       
		allMiscs.close();
        
        Spinner spinAmountUnit = (Spinner) findViewById(R.id.miscAmountUnit);
        ArrayAdapter<CharSequence> adapterAmount;
        // Only the exact value "Metric" selects metric units; any other value falls back to the
        // standard list.
        if(extras.getString("Units").equals("Metric")){
        	adapterAmount = ArrayAdapter.createFromResource(this, R.array.misc_amounts_metric, android.R.layout.simple_spinner_item);
        	is_metric = true;
        } else {
        	adapterAmount = ArrayAdapter.createFromResource(this, R.array.misc_amounts_standard, android.R.layout.simple_spinner_item);
        	is_metric = false;
        }
        adapterAmount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinAmountUnit.setAdapter(adapterAmount);
        
        
        Spinner spinMiscType = (Spinner) findViewById(R.id.miscTypeSelect);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.misc_types, android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMiscType.setAdapter(typeAdapter);
        
        
        final Spinner spinMiscUse = (Spinner) findViewById(R.id.miscUseSelect);
        ArrayAdapter<CharSequence> useAdapter = ArrayAdapter.createFromResource(this, R.array.misc_uses, android.R.layout.simple_spinner_item);
        useAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMiscUse.setAdapter(useAdapter);
        
        final Spinner spinMiscTime = (Spinner) findViewById(R.id.miscTimeSelect);
        ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this, R.array.misc_times, android.R.layout.simple_spinner_item);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMiscTime.setAdapter(timeAdapter);
        
        // Preselects the time unit matching the chosen use when adding a new misc
        spinMiscUse.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skipped in edit mode so the time unit restored from the saved misc is not
				// replaced by this default. For example, picking "secondary" while adding selects
				// the second entry of the time unit list, while any use other than primary,
				// secondary or bottling selects the first.
				if(!extras.getBoolean("Edit", false)){
					if(spinMiscUse.getSelectedItem().toString().equalsIgnoreCase("primary")||spinMiscUse.getSelectedItem().toString().equalsIgnoreCase("secondary")||spinMiscUse.getSelectedItem().toString().equalsIgnoreCase("bottling")){
						spinMiscTime.setSelection(1);
					} else {
						spinMiscTime.setSelection(0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
        
        // Handles selected item for the misc list
    	miscList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Looks up the picked name in allNames; when names repeat, the first match wins
				// and its type from miscTypes preselects the type spinner, found through
				// Constants.search over the same misc_types array the spinner shows.
				int curIndex = allNames.indexOf(miscList.getText().toString());
				Constants constant = new Constants();
				int typeIndex = constant
						.search(allTypes, miscTypes.get(curIndex));
				Spinner type = (Spinner) findViewById(R.id.miscTypeSelect);
				type.setSelection(typeIndex);				
			}
    	});
        
        // Handles cancel button of the misc form
        Button cmdCancel = (Button)findViewById(R.id.canel);
        cmdCancel.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			// Cancel returns a fresh empty intent rather than the shared one, so no fields are
    			// passed back.
    			Intent intent = new Intent();
    			setResult(RESULT_CANCELED, intent);
    			finish();
    		}
    	});
        
        
        
        
        // Handles add button of Misc form
        Button cmdDone = (Button)findViewById(R.id.add);
        cmdDone.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    	        // The parsing below relies on validate having rejected an empty name, an empty
    	        // amount and any time that Constants.isWholeNumber does not accept.
    	        if(validate()){
    	        	EditText amount = (EditText) findViewById(R.id.txtAmount);
    	        	Spinner miscUnit = (Spinner) findViewById(R.id.miscAmountUnit);
    	        	Spinner type = (Spinner) findViewById(R.id.miscTypeSelect);
    	        	Spinner use = (Spinner) findViewById(R.id.miscUseSelect);
    	        	EditText time = (EditText) findViewById(R.id.txtTime);
    	        	Spinner timeUnit = (Spinner) findViewById(R.id.miscTimeSelect);
    	        	// Editing overwrites every field of the loaded curMisc; adding builds a new
    	        	// Recipe_Misc, whose constructor takes the use before the amount and the type
    	        	// last.
    	        	if(extras.getBoolean("Edit", false)){
    	        		curMisc.Name = miscList.getText().toString();
    	        		curMisc.Amount = Constants.parseDouble(ctx, amount.getText().toString());
    	        		curMisc.AmountUnit = miscUnit.getSelectedItem().toString();
    	        		curMisc.Type = type.getSelectedItem().toString();
    	        		curMisc.Use = use.getSelectedItem().toString();
    	        		curMisc.Time = Integer.parseInt(time.getText().toString());
    	        		curMisc.TimeUnit = timeUnit.getSelectedItem().toString();
    	        	} else {
    	        		curMisc = new Recipe_Misc(miscList.getText().toString(), use.getSelectedItem().toString(), Constants.parseDouble(ctx, amount.getText().toString()), miscUnit.getSelectedItem().toString(), Integer.parseInt(time.getText().toString()), timeUnit.getSelectedItem().toString(), type.getSelectedItem().toString());
    	        	}
    	        	
    	        	// The caller receives "Type" set to "Misc" along with the misc itself; after
    	        	// an edit the intent also still carries "Edit" set to true.
    	        	intent.putExtra("Type", "Misc");
    	        	intent.putExtra("misc", curMisc);
    	        	setResult(RESULT_OK, intent);
    	        	finish();					
    	        }
    	        else
    	        {
					// Show toast message that all fields must be filled in
					Toast.makeText(ctx, "All fields must be filled in", Toast.LENGTH_LONG).show();
    	        }
    		}
    	});
        
        if (extras.getBoolean("Edit", false)) {
        	EditText amount = (EditText) findViewById(R.id.txtAmount);
        	Spinner miscUnit = (Spinner) findViewById(R.id.miscAmountUnit);
        	Spinner type = (Spinner) findViewById(R.id.miscTypeSelect);
        	Spinner use = (Spinner) findViewById(R.id.miscUseSelect);
        	EditText time = (EditText) findViewById(R.id.txtTime);
        	Spinner timeUnit = (Spinner) findViewById(R.id.miscTimeSelect);
        	
        	Button delete = (Button) findViewById(R.id.delete);
        	Button update = (Button) findViewById(R.id.add);
        	// The add button keeps its done handler and is only relabelled, so the same click path
        	// both adds and updates.
        	update.setText("Update");
        	
        	
        	// curMisc must be set here before any done or delete click, since the edit branch of
        	// the done handler writes into it without creating it.
        	curMisc = (Recipe_Misc) extras.getParcelable("misc");
        	
        	miscList.setText(curMisc.Name);
        	amount.setText(Constants.formatDouble(ctx, curMisc.Amount));
        	time.setText(String.valueOf(curMisc.Time));
    		
    		//Spinners
    		Constants constant = new Constants();
    		int miscUnitIndex;
    		if(is_metric){
    			miscUnitIndex = constant.search(allMetricUnits, curMisc.AmountUnit);
    		} else {
    			miscUnitIndex = constant.search(allStandardUnits, curMisc.AmountUnit);
    		}
    		
    		miscUnit.setSelection(miscUnitIndex);
    		// Each spinner is positioned by searching the same resource array that backs its
    		// adapter, so the stored text maps to its list index.
    		int typeIndex = constant
    				.search(allTypes, curMisc.Type);
    		type.setSelection(typeIndex);
    		int useIndex = constant
    				.search(allUses, curMisc.Use);
    		use.setSelection(useIndex);
    		int timeUnitIndex = constant
    				.search(allTimeUnits, curMisc.TimeUnit);
    		timeUnit.setSelection(timeUnitIndex);
    		
    		
    		intent.putExtra("Edit", true);
    		// Delete sends back curMisc as loaded, with "Delete" set to true and RESULT_OK, so a
    		// removal is marked by that flag rather than by the result code.
    		delete.setVisibility(View.VISIBLE);
    		delete.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			intent.putExtra("Type", "Misc");
    	        	intent.putExtra("misc", curMisc);
    	        	intent.putExtra("Delete", true);
    	        	setResult(RESULT_OK, intent);
    	        	finish();
        		}
        	});
        }
    }
    
    // method to validate the misc form
    private boolean validate() {
    	// Runs every check even after one fails, and returns false if any of them failed. The
    	// amount is only tested for being non-empty; turning it into a number is left to
    	// Constants.parseDouble in the done handler.
    	boolean retval = true;
		AutoCompleteTextView miscList = (AutoCompleteTextView) findViewById(R.id.miscSelect);
		EditText amount = (EditText) findViewById(R.id.txtAmount);
		EditText time = (EditText) findViewById(R.id.txtTime);
        
		if(miscList.getText().toString().equals("")){
			retval = false;
		}
		if(amount.getText().toString().equals("")){
			retval = false;
		}
		if(!Constants.isWholeNumber(time.getText().toString())){
			retval = false;
		}
    	return retval;
    }
    
		
}
