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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen for adding or editing one hop. It needs the "Units" extra, and in edit mode "Edit" and a
 * "hop" parcel; the result carries "Type", "hop" and, when editing, "Edit" and maybe "Delete".
 */
public class AddHop extends Activity {

	Context ctx = this;
	Recipe_Hop curHop;
	Intent intent = new Intent();
	boolean isMetric = false;
	ArrayList<Double> allAA = new ArrayList<Double>();
	ArrayList<String> allNames = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_hop);
		
		final String allForms[] = getResources().getStringArray(R.array.hop_forms);
		String allUses[] = getResources().getStringArray(R.array.hop_uses);
		
		Bundle extras = getIntent().getExtras();
		// Unlike the grain screen, this check is case-sensitive, so only "Metric" exactly selects
		// metric.
		if (extras.getString("Units").equals("Metric"))
		{
			isMetric = true;
		}
		else
		{
			isMetric = false;
		}
		
		// Populate the displayed text box list from the DB
		final AutoCompleteTextView hopList = (AutoCompleteTextView)findViewById(R.id.hopSelect);
		final ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item);
		hopList.setAdapter(adapterForSpinner);

		DBAdapter dbHopList = new DBAdapter(ctx);

		// Connect to DB and get all hops
		dbHopList.open();
		// Rows are read from the cursor after the adapter is closed, with the cursor at its first
		// row.
		Cursor allHops = dbHopList.getAllHopInfo();
		dbHopList.close();
		
		for (int i=0;i<allHops.getCount();i++)
		{
			// Connect to the adapter/allNames and populate the array
			allNames.add(allHops.getString(1));
			adapterForSpinner.add(allHops.getString(1));
			
			allAA.add(allHops.getDouble(2));
			
			allHops.moveToNext();
		}
		allHops.close();
		
		// Setup the on item click for the drop down list
		hopList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The index comes from the typed name; an unmatched name gives -1 and the get
				// below throws.
				final int curIndex = allNames.indexOf(hopList.getText().toString());
				
				EditText aa = (EditText)findViewById(R.id.txtAA);
				aa.setText(Constants.formatDouble(ctx,allAA.get(curIndex)));
			}
		});
		
		// Find the spinner that is going to hold the hop forms
		Spinner spinHopForm = (Spinner) findViewById(R.id.hopFormSelect);
		ArrayAdapter<CharSequence> adapterHopForm = ArrayAdapter.createFromResource(
				this, R.array.hop_forms, android.R.layout.simple_spinner_item);
		adapterHopForm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinHopForm.setAdapter(adapterHopForm);
		
		// Find the spinner that will hold the time
		Spinner spinHopTime = (Spinner) findViewById(R.id.hopSelTimeUnit);
		ArrayAdapter<CharSequence> adapterHopTime = ArrayAdapter.createFromResource(
				this, R.array.hop_times, android.R.layout.simple_spinner_item);
		adapterHopTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinHopTime.setAdapter(adapterHopTime);
		
		// Find the spinner that will hold the use
		Spinner spinHopUse = (Spinner) findViewById(R.id.hopSelUse);
		ArrayAdapter<CharSequence> adapterHopUse = ArrayAdapter.createFromResource(
				this, R.array.hop_uses, android.R.layout.simple_spinner_item);
		adapterHopUse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinHopUse.setAdapter(adapterHopUse);
		
		// Set up the add button
		Button cmdDone = (Button)findViewById(R.id.add);
        cmdDone.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if (validate())
        		{
	        		EditText time = (EditText)findViewById(R.id.txtTime);
	        		EditText hopWeight = (EditText)findViewById(R.id.txtWeight);
	        		EditText aa = (EditText)findViewById(R.id.txtAA);
	        		
	        		Spinner timeUnit = (Spinner)findViewById(R.id.hopSelTimeUnit);
	        		Spinner hopUse = (Spinner)findViewById(R.id.hopSelUse);
	        		Spinner hopForm = (Spinner)findViewById(R.id.hopFormSelect);
	        		
	        		// Find the time in minutes
	        		int totalTime = Integer.parseInt(time.getText().toString());
	        		// Any time unit past the first is treated as days, so 3 becomes 4320 minutes.
	        		// validate lets only whole numbers through.
	        		if (timeUnit.getSelectedItemPosition() > 0)
	        			totalTime = totalTime * 1440;
	        		
	        		// Check to see if updating a hop or creating a new one
	        		if (extras.getBoolean("Edit", false))
	        		{
	        			curHop.Name = hopList.getText().toString();
		        		curHop.AA = Constants.parseDouble(ctx,aa.getText().toString());
		        		curHop.Amount = Constants.parseDouble(ctx,hopWeight.getText().toString());
		        		curHop.Time = totalTime;
		        		curHop.Form = hopForm.getSelectedItem().toString();
		        		curHop.Use = hopUse.getSelectedItem().toString();
	        		}
	        		else	// Creating a new hop
	        		{
		        		curHop = new Recipe_Hop(hopList.getText().toString(), Constants.parseDouble(ctx,aa.getText().toString()), totalTime,
		        				Constants.parseDouble(ctx,hopWeight.getText().toString()), hopForm.getSelectedItem().toString(),
		        				hopUse.getSelectedItem().toString());
	        		}
	        		
	        		intent.putExtra("Type", "Hop");
	    			intent.putExtra("hop", curHop);
	    			setResult(RESULT_OK, intent);
	    			finish();
        		}
        		else
        		{
        			Toast.makeText(ctx, "All fields must be filled in", Toast.LENGTH_LONG).show();
        		}
        	}
        });
       
        // Setup the cancel button
        Button cmdCancel = (Button)findViewById(R.id.canel);
        cmdCancel.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		Intent intent = new Intent();
    			setResult(RESULT_CANCELED, intent);
    			finish();
        	}
        });
        
         //Check for edit mode
        if (extras.getBoolean("Edit", false))
        {
        	// Find the object that is needed
        	EditText time = (EditText)findViewById(R.id.txtTime);
    		EditText hopWeight = (EditText)findViewById(R.id.txtWeight);
    		EditText aa = (EditText)findViewById(R.id.txtAA);
    		Spinner timeUnit = (Spinner)findViewById(R.id.hopSelTimeUnit);
    		Spinner hopUse = (Spinner)findViewById(R.id.hopSelUse);
    		Spinner hopForm = (Spinner)findViewById(R.id.hopFormSelect);
    		Button delete = (Button)findViewById(R.id.delete);
    		Button update = (Button)findViewById(R.id.add);
    		
    		// Set the button label to update instead of add new hop...
    		update.setText("Update");
    		
    		// In edit mode the stored time is in minutes, and it is turned back into the displayed
    		// unit here.
    		curHop = extras.getParcelable("hop");
    		
    		int timeUnitSelection = 0;
    		
    		// Only whole numbers of days from 2880 minutes up show as days. Exactly one day, 1440,
    		// stays as 1440 minutes, and so does 4000.
    		if ((curHop.Time/1440) > 1 && curHop.Time % 1440 == 0)	// aka more than one day
    		{
    			// This changes curHop itself, but Update overwrites Time from the fields and
    			// Delete returns the changed value.
    			curHop.Time = curHop.Time/1440;
    			timeUnitSelection = 1;
    		}
    		
    		// Put the current hop info into it's respective field
    		hopList.setText(curHop.Name);
        	time.setText(String.valueOf(curHop.Time));
        	hopWeight.setText(Constants.formatDouble(ctx, curHop.Amount));
        	aa.setText(Constants.formatDouble(ctx, curHop.AA));
        	
        	// binarySearch expects the array to be sorted; if it is not, or the value is absent,
        	// the index is not a valid match and setSelection gets a wrong or negative position.
        	int useIndex = Arrays.binarySearch(allUses, curHop.Use);
        	hopUse.setSelection(useIndex);
        	
        	int formIndex = Arrays.binarySearch(allForms, curHop.Form);
        	hopForm.setSelection(formIndex);
        	
        	timeUnit.setSelection(timeUnitSelection);
        	
        	// Update the return intent
			intent.putExtra("Edit", true);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					intent.putExtra("Type", "Hop");
	    			intent.putExtra("hop", curHop);
	    			intent.putExtra("Delete", true);
	    			setResult(RESULT_OK, intent);
	    			finish();
				}
			});
        }
        else if (isMetric)
        {
        	// A new hop in metric mode starts with a default weight of 28 in the box.
        	EditText hopWeight = (EditText)findViewById(R.id.txtWeight);
        	hopWeight.setText("28");
        }
	}
	
	/**
	 * Returns false if the name, time, weight or alpha acid field is empty; the values are not
	 * checked as numbers.
	 */
	private boolean validate()
	{
		boolean retval = true;
		
			AutoCompleteTextView hopList = (AutoCompleteTextView)findViewById(R.id.hopSelect);
        	EditText time = (EditText)findViewById(R.id.txtTime);
    		EditText hopWeight = (EditText)findViewById(R.id.txtWeight);
    		EditText aa = (EditText)findViewById(R.id.txtAA);
    		
    		if (hopList.getText().toString().equals(""))
    		{
    			retval = false;
    		}
    		
    		 if (!Constants.isWholeNumber(time.getText().toString()))
     		{
     			retval = false;
     		}
    		 
    		 if (hopWeight.getText().toString().equals(""))
      		{
      			retval = false;
      		}
    		 
    		 if (aa.getText().toString().equals(""))
       		{
       			retval = false;
       		}
    		 
    		 return retval;
	}
}
