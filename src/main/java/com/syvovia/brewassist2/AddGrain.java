/*
 * Lets the user pick a grain from the database catalogue, or type one, and returns it to the
 * calling activity as a Recipe_Grain. onCreate loads every catalogue row into parallel lists and
 * the autocomplete adapter, and picking a name copies its potential, Lovibond and type into the
 * form. Add (or Update) runs validate, turns the two weight fields into one amount in the small
 * unit, then sets the result with "Type" "Grain" and finishes. When the extras carry "Edit", the
 * form is pre-filled from the parcelled "grain", and a delete button sends the same grain back
 * with "Delete" set.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class AddGrain extends Activity {

	Context ctx = this;
	/**
	 * The catalogue lists stay parallel: index i in each list comes from the same cursor row, so
	 * an index found in allNames reads the matching potential, Lovibond, extract, yield and type.
	 */
	ArrayList<Double> allPotentials = new ArrayList<Double>();
	ArrayList<Double> allYields = new ArrayList<Double>();
	ArrayList<Integer> allLovibonds = new ArrayList<Integer>();
	ArrayList<String> allNames = new ArrayList<String>();
	ArrayList<String> allTypes = new ArrayList<String>();
	final ArrayList<Integer> allExtracts = new ArrayList<Integer>();
	/**
	 * Filled from the extras in edit mode, or built on Add; the delete listener sends whichever
	 * object is here.
	 */
	Recipe_Grain curGrain;
	/**
	 * Shared result intent: edit mode puts "Edit" into it up front, so that flag goes back with
	 * both Update and Delete.
	 */
	Intent intent = new Intent();
	boolean ingredUpdated = false;
	boolean isMetric = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_grain);
		
		final String grainTypes[] = getResources().getStringArray(R.array.grain_types);
		
		Bundle extras = getIntent().getExtras();
		
		// Any "Units" value other than "Metric", whatever its case, keeps the imperial labels;
		// metric only relabels the two weight fields to kg and g.
		if (extras.getString("Units").equalsIgnoreCase("Metric"))
		{
			isMetric = true;
			
			TextView lbs = (TextView)findViewById(R.id.lblLbs);
			TextView oz = (TextView)findViewById(R.id.lblOz);
			
			lbs.setText("kg");
			oz.setText("g");
		}
		else
		{
			isMetric = false;
		}
		
		// Populate the displayed text box list from the DB
		final AutoCompleteTextView grainList = (AutoCompleteTextView)findViewById(R.id.grainSelect);
		final ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item);

		grainList.setAdapter(adapterForSpinner);
		
		//Connect to DB and get grain default
		DBAdapter dbGrainList = new DBAdapter(ctx);
		dbGrainList.open();
		Cursor allGrains = dbGrainList.getAllGrainInfo();
		dbGrainList.close();
		
		// Each pass copies columns 1 to 6 of the current row and then advances, so reading starts
		// on whatever row the cursor is positioned at.
		for (int i=0;i<allGrains.getCount();i++)
		{
			adapterForSpinner.add(allGrains.getString(1));
			allNames.add(allGrains.getString(1));
			allPotentials.add(allGrains.getDouble(2));
			allLovibonds.add(allGrains.getInt(3));
			allExtracts.add(allGrains.getInt(4));
			allYields.add(allGrains.getDouble(5));
			allTypes.add(allGrains.getString(6));
			allGrains.moveToNext();
		}
		allGrains.close();
		
		// Find the spinner that is going to hold the grain types
		Spinner spinType = (Spinner) findViewById(R.id.grainTypeSelect);
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(
				this, R.array.grain_types, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinType.setAdapter(adapterType);
		
		grainList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The index comes from the chosen text, not the click position, because the
				// dropdown shows a filtered subset whose positions differ from the catalogue
				// lists. With duplicate names, indexOf returns the first match.
				int curIndex = allNames.indexOf(grainList.getText().toString());
				
				EditText potential = (EditText)findViewById(R.id.txtPotential);
				EditText lovi = (EditText)findViewById(R.id.txtLov);
				
				potential.setText(Constants.formatDouble(ctx,allPotentials.get(curIndex)));
				lovi.setText(allLovibonds.get(curIndex).toString());
				
				Constants constant = new Constants();
				// The type spinner was built from the same grain_types array, so a position in
				// that array is also a spinner position.
				int typeIndex = constant.search(grainTypes, allTypes.get(curIndex));
				
				Spinner type = (Spinner)findViewById(R.id.grainTypeSelect);
				type.setSelection(typeIndex);
			}
		});
		
		// Setup the add button
		Button cmdDone = (Button)findViewById(R.id.add);
        cmdDone.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if (validate())
        		{
        			EditText potential = (EditText)findViewById(R.id.txtPotential);
        			EditText lovi = (EditText)findViewById(R.id.txtLov);
        			EditText lbs = (EditText)findViewById(R.id.txtLbs);
        			EditText oz = (EditText)findViewById(R.id.txtOz);
        			Spinner grainType = (Spinner)findViewById(R.id.grainTypeSelect);
        			
        			double weight = 0.0;
        			// Weight is stored in the small unit: 2 kg and 250 g give 2*1000+250 = 2250,
        			// and 3 lb and 4 oz give 3*16+4 = 52.
        			if (isMetric)
        			{
        				weight = (Constants.parseDouble(ctx,lbs.getText().toString()) * 1000) + Constants.parseDouble(ctx,oz.getText().toString());
        			}
        			else
        			{
        				weight = (Constants.parseDouble(ctx,lbs.getText().toString()) * 16) + Constants.parseDouble(ctx,oz.getText().toString());
        			}
        			
        			// Edit mode changes the object that arrived in the extras. Add builds a new
        			// one.
        			if (extras.getBoolean("Edit", false))
        			{
        				curGrain.Amount = weight;
        				// validate lets only a whole-number Lovibond through.
        				curGrain.Lovi = Integer.parseInt(lovi.getText().toString());
        				curGrain.Potential = Constants.parseDouble(ctx, potential.getText().toString());
        				curGrain.Name = grainList.getText().toString();
        				curGrain.Type = grainType.getSelectedItem().toString();
        			}
        			else	// Insert new grain
        			{
        				curGrain = new Recipe_Grain(grainList.getText().toString(), grainType.getSelectedItem().toString(), Constants.parseDouble(ctx, potential.getText().toString()), weight, Integer.parseInt(lovi.getText().toString()),10.1);
        			}
        			
        			// Check to see if the viewId is included in the bundle
    				Set<String> keys = extras.keySet();
    				// viewId goes back only when the caller sent one, so callers that never pass
    				// it get no such extra.
    				if (keys.contains("viewId"))
    				{
    					intent.putExtra("viewId", extras.getInt("viewId"));	
    				}
    				
        			intent.putExtra("Type", "Grain");
        			intent.putExtra("grain", curGrain);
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
        // Cancel returns a fresh empty intent, so nothing put into the shared intent, such as
        // "Edit", comes back.
        cmdCancel.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		Intent intent = new Intent();
    			setResult(RESULT_CANCELED, intent);
    			finish();
        	}
        });
        
        // Check for edit mode
		if (extras.getBoolean("Edit", false))
		{
			// Find the object that are needed
			EditText potential = (EditText)findViewById(R.id.txtPotential);
			EditText lovi = (EditText)findViewById(R.id.txtLov);
			EditText lbs = (EditText)findViewById(R.id.txtLbs);
			EditText oz = (EditText)findViewById(R.id.txtOz);
			Button delete = (Button)findViewById(R.id.delete);
			Button update = (Button)findViewById(R.id.add);
			
			Spinner spinner = (Spinner)findViewById(R.id.grainTypeSelect);
			
			// Set the button label to update instead of add new grain...
			update.setText("Update");
			
			// curGrain must be set here, before any button is pressed, because both the Update
			// path and the delete listener read it.
			curGrain = extras.getParcelable("grain");
			grainList.setText(curGrain.Name);
			potential.setText(Constants.formatDouble(ctx, curGrain.Potential));
			lovi.setText(String.valueOf(curGrain.Lovi));
			
			// getWeight splits the stored amount back into the large and small unit for the
			// current system. Index 0 fills the lbs/kg field and index 1 the oz/g field.
			double[] weight = curGrain.getWeight(isMetric);
			lbs.setText(Constants.formatDouble(ctx, weight[0]));
			oz.setText(Constants.formatDouble(ctx, weight[1]));
			
			Constants constant = new Constants();
			int typeIndex = constant.search(grainTypes, curGrain.Type);
			
			Spinner type = (Spinner)findViewById(R.id.grainTypeSelect);
			type.setSelection(typeIndex);
			
			// Update the return intent
			intent.putExtra("Edit", true);
			// Delete is shown only in edit mode. It skips validate and returns the grain as it was
			// received, with "Delete" true and RESULT_OK.
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					intent.putExtra("Type", "Grain");
	    			intent.putExtra("grain", curGrain);
	    			intent.putExtra("Delete", true);
	    			setResult(RESULT_OK, intent);
	    			finish();
				}
			});
		}
	}
	
	/**
	 * Every check runs, and any failure makes the result false. The name, potential and both
	 * weight fields are only tested for being empty, so a text like "abc" in potential passes
	 * here. Lovibond must pass isWholeNumber.
	 */
	public boolean validate()
	{
		boolean retval = true;
		
		// Find the views with the data
		AutoCompleteTextView grainList = (AutoCompleteTextView) findViewById(R.id.grainSelect);
		EditText potential = (EditText)findViewById(R.id.txtPotential);
		EditText lovi = (EditText)findViewById(R.id.txtLov);
		EditText lbs = (EditText)findViewById(R.id.txtLbs);
		EditText oz = (EditText)findViewById(R.id.txtOz);
		
		// See what field are empty
		if (potential.getText().toString().equals(""))
		{
			retval = false;
		}
		
		if (!Constants.isWholeNumber(lovi.getText().toString()))
		{
			retval = false;
		}
		
		if (lbs.getText().toString().equals(""))
		{
			retval = false;
		}
		
		if (oz.getText().toString().equals(""))
		{
			retval = false;
		}
		
		if (grainList.getText().toString().equals(""))
		{
			retval = false;
		}
		
		return retval;
		
	}
}
