/*
 * Builds a screen for adding a new mash step or editing one passed in, and sends the result back
 * to the calling activity. Saved step names are loaded from the database into an autocomplete
 * list, and picking one fills in its length, target temp and type. As the user types a target temp
 * or an infusion amount, two text watchers call Constants.strikeTemp with the incoming grain and
 * earlier-step data and refresh the infusion temp, amount and grist ratio fields. Done validates
 * the form and returns the built step, and in edit mode Delete returns the step with a delete
 * flag.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Set;

/**
 * On success the result intent carries "Type" = "MashStep" and the step under "mashStep", plus
 * "viewId" when the caller sent one. In edit mode it also carries "Edit" = true, and a delete adds
 * "Delete" = true.
 */
public class AddMashStep extends Activity {
	
	// The GUI Controls
	AutoCompleteTextView mashStepList;
	Spinner spinType;
	EditText txtStepTemp, txtStepTime, txtInfuseAmount, txtInfuseTemp;
	TextView txtGristRatio, lblStepTemp, lblGristUnits, lblInfuseAmount, lblInfusionTemp;
	String[] mashTypes;
	Context ctx = this;
	Constants constants = new Constants();
	
	/**
	 * Four parallel lists, one entry per database row in cursor order, so the same index gives a
	 * saved step's name, type, time and temp.
	 */
	ArrayList<String> mAllMashNames = new ArrayList<String>();
	ArrayList<String> mAllMashTypes = new ArrayList<String>();
	ArrayList<Integer> mAllMashTimes = new ArrayList<Integer>();
	ArrayList<Double> mAllMashTemps = new ArrayList<Double>();

	/**
	 * Shared by the Done and Delete handlers, so the "Edit" flag added during edit setup reaches
	 * both results.
	 */
	Intent intent = new Intent();
	/**
	 * Starts blank in add mode, so the watchers pass an empty step to strikeTemp until Done
	 * replaces it. In edit mode it is swapped for the step passed in.
	 */
	Recipe_Mash_Step curMashStep = new Recipe_Mash_Step();
	
	// Flags and Settings
	boolean ingredUpdated = false;
	boolean isMetric = false;
	double grainWeight = 0;
	String units = "standard";

	ArrayList<Recipe_Mash_Step> AllMashSteps = new ArrayList<Recipe_Mash_Step>();

	/**
	 * Grain temp, initial grist and thermal loss come from the extras and are passed unchanged
	 * into every strikeTemp call.
	 */
	double grainTemp = 0.0;
	double initialGrist = 0.0;
	
	double thermalLoss = 0.0d;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mash_step);

       
        // Get the Controls
        mashStepList = (AutoCompleteTextView) findViewById(R.id.mashStepSelect);
        spinType = (Spinner) findViewById(R.id.mashTypeSelect);
        lblStepTemp = (TextView) findViewById(R.id.lblMashStepTargetTemp);
        lblInfuseAmount = (TextView) findViewById(R.id.lblMashStepInfusionAmount);
        lblInfusionTemp = (TextView) findViewById(R.id.lblMashStepInfusionTemp);
        lblGristUnits = (TextView) findViewById(R.id.lblMashStepGristRatioUnits);
        
		txtStepTemp = (EditText) findViewById(R.id.txtMashStepTargetTemp);
		txtStepTime = (EditText) findViewById(R.id.txtMashStepLength);
		txtInfuseAmount = (EditText)findViewById(R.id.txtMashStepInfusionAmount);
		txtInfuseTemp = (EditText)findViewById(R.id.txtMashStepInfusionTemp);
		txtGristRatio = (TextView)findViewById(R.id.txtMashStepGristRatio);
        
        mashTypes = getResources().getStringArray(R.array.mash_types);
        
        // Get the Incoming Extras
        final Bundle extras = getIntent().getExtras();
        // Replaces the empty list above. getPrevMashStep and getPrevVol scan this list of the
        // recipe's existing steps.
        AllMashSteps = extras.getParcelableArrayList("AllMashSteps");
        grainTemp = extras.getDouble("GrainTemp");
        thermalLoss = extras.getDouble("ThermalLoss");
        
        // Any Units value other than "Metric" (case ignored) keeps the standard labels from the
        // layout and leaves units as "standard".
        if(extras.getString("Units").equalsIgnoreCase("Metric")) {
        	isMetric = true;
        	units = "metric";
        	
        	lblStepTemp.setText(getResources().getString(R.string.deg_c));
        	lblInfuseAmount.setText(getResources().getString(R.string.abrev_liters));
        	lblInfusionTemp.setText(getResources().getString(R.string.deg_c));
        	lblGristUnits.setText(getResources().getString(R.string.grist_ratio_metric));
        } else {
        	isMetric = false;
        }
                
        grainWeight = extras.getDouble("GrainWeight");
        initialGrist = extras.getDouble("InitialGrist");
        
        NumberFormat volFormat = constants.getVolumeFormat(extras.getString("Units"));
        // Allows infusion volumes to show up to three decimal places, whatever the unit format
        // sets by default.
        volFormat.setMaximumFractionDigits(3);

        NumberFormat tempFormat = constants.getTempFormat(extras.getString("Units"));
        NumberFormat gristFormat = constants.getGristFormat(extras.getString("Units"));
        
        // Set up the Arrays and Adapters
        // The list is a simple string. Because of this we can use a Row Item Layout to make our lives a little easier. 
        ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item);
        mashStepList.setAdapter(adapterForSpinner);
        
        // Grab all mash step info from the database and add it to the ArrayAdapter
        DBAdapter dbMashStepList = new DBAdapter(ctx);
        dbMashStepList.open();
        
        Cursor allMashSteps = dbMashStepList.getAllMashStepInfo();

        dbMashStepList.close();
        
		// Copies columns 1 to 4 of each row into the name adapter and the parallel lists,
		// advancing the cursor once per row.
		for(int i = 0; i < allMashSteps.getCount(); i++)
		{
			// Add the value to the step name list
			adapterForSpinner.add(allMashSteps.getString(1));

			// Add all of the values to a temp array to parse later
			mAllMashNames.add(allMashSteps.getString(1));
			mAllMashTypes.add(allMashSteps.getString(2));
			mAllMashTimes.add(allMashSteps.getInt(3));
			mAllMashTemps.add(allMashSteps.getDouble(4));
			
			allMashSteps.moveToNext();
		}
		// Once the rows are copied, the cursor is closed, and later lookups use only the in-memory
		// lists.
		allMashSteps.close();
            
        mashStepList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Find the Index of the Mash Step Name
				int curIndex = mAllMashNames.indexOf(mashStepList.getText().toString());
				
				EditText txtLength = (EditText)findViewById(R.id.txtMashStepLength);
				EditText txtTargetTemp = (EditText)findViewById(R.id.txtMashStepTargetTemp);

				txtLength.setText(mAllMashTimes.get(curIndex).toString());
				txtTargetTemp.setText(Constants.formatDouble(ctx, mAllMashTemps.get(curIndex)));
								
				Constants constant = new Constants();
				
				// Maps the saved type string to its position in the mash_types array so the
				// spinner shows the same entry.
				int typeIndex = constant.search(mashTypes, mAllMashTypes.get(curIndex));
				
				spinType.setSelection(typeIndex);
			}
        });
        
        //Create an ArrayAdapter containing a list of mash step types to be used in the spinner
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this, R.array.mash_types, android.R.layout.simple_spinner_item);
        //Specify the layout to use when the list of choices appears
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Apply the adapter to the spinner
        spinType.setAdapter(adapterType);
	              
     // Set the Text Watchers
     	TextWatcher watStepTemp = new TextWatcher() {
     	    public void afterTextChanged(Editable s) {
     	    }
     	    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
     	    }

     	    // Any edit to the target temp reads both fields (blank counts as 0), finds the earlier
     	    // step and the water already added, and recomputes from them.
     	    public void onTextChanged(CharSequence s, int start, int before, int count) {
     	    		double newTemp = 0;
     	    		
     	    		if(!txtStepTemp.getText().toString().equals("")) {
     	    			newTemp = Constants.parseDouble(ctx, txtStepTemp.getText().toString());
     	    		}
     	    		
     	    		double newVol = 0;
     	    		
     	    		if(!txtInfuseAmount.getText().toString().equals("")) {
     	    			newVol = Constants.parseDouble(ctx, txtInfuseAmount.getText().toString());
     	    		}
     	    		
     	    		// A value of -1 means no existing step has a target temp at or below the new
     	    		// one, so strikeTemp gets null for the previous step.
     	    		int prevStepIndex = getPrevMashStep(newTemp);
     	    		Recipe_Mash_Step prevMashStep = null;
     	    		
     	    		if(prevStepIndex > -1) {
     	    			prevMashStep = AllMashSteps.get(prevStepIndex);
     	    		}
     	    		
     	    		// The returned array is read as strike (infusion) temp at index 0, infusion
     	    		// volume at 1 and grist ratio at 2.
     	    		double[] newVals = constants.strikeTemp(curMashStep, prevMashStep, newTemp, getPrevVol(newTemp), newVol, grainWeight, grainTemp, initialGrist, thermalLoss, units);
     	    		
     	    		txtInfuseTemp.setText(tempFormat.format(newVals[0]));
     	    		// Setting the amount field here also fires the infusion amount watcher below,
     	    		// which recomputes the temp and grist from the new amount.
     	    		txtInfuseAmount.setText(volFormat.format(newVals[1]));
     	    		txtGristRatio.setText(gristFormat.format(newVals[2]));
     	    	
     	    }
     	};
     	
     	TextWatcher watInfuseAmount = new TextWatcher() {
     	    public void afterTextChanged(Editable s) {
     	    }
     	    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
     	    }

     	    // Runs the same calculation when the amount is edited.
     	    public void onTextChanged(CharSequence s, int start, int before, int count) {
     	    		double newTemp = 0;
     	    		
     	    		if(!txtStepTemp.getText().toString().equals("")) {
     	    			newTemp = Constants.parseDouble(ctx, txtStepTemp.getText().toString());
     	    		}
     	    		
     	    		double newVol = 0;
     	    		
     	    		if(!txtInfuseAmount.getText().toString().equals("")) {
     	    			newVol = Constants.parseDouble(ctx, txtInfuseAmount.getText().toString());
     	    		}
     	    		
     	    		int prevStepIndex = getPrevMashStep(newTemp);
     	    		Recipe_Mash_Step prevMashStep = null;
     	    		
     	    		if(prevStepIndex > -1) {
     	    			prevMashStep = AllMashSteps.get(prevStepIndex);
     	    		}
     	    		
     	    		double[] newVals = constants.strikeTemp(curMashStep, prevMashStep, newTemp, getPrevVol(newTemp), newVol, grainWeight, grainTemp, initialGrist, thermalLoss, units);
     	    		
     	    		// Unlike the target-temp watcher, this one leaves the amount field alone.
     	    		// Writing it here would fire this same watcher again from inside itself.
     	    		txtInfuseTemp.setText(tempFormat.format(newVals[0]));
     	    		txtGristRatio.setText(gristFormat.format(newVals[2]));
     	    	
     	    }
     	};
     	
     	// The button assigned to ADD / UPDATE
     	Button cmdDone= (Button) findViewById(R.id.add);
        cmdDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validate())
				{				
					// In edit mode the received step is changed in place, so fields not on this
					// form, such as viewId, are kept. Otherwise a new step is built, and its
					// constructor takes the infusion amount before the target temp.
					if(extras.getBoolean("Edit", false) == true)
					{
						// Update the existing item
						curMashStep.mName = mashStepList.getText().toString();
						curMashStep.mMashType = spinType.getSelectedItem().toString();
						curMashStep.mStepTime = Integer.parseInt(txtStepTime.getText().toString());
						curMashStep.mStepTemp = Constants.parseDouble(ctx, txtStepTemp.getText().toString());
						curMashStep.mInfuseAmount = Constants.parseDouble(ctx, txtInfuseAmount.getText().toString());
						curMashStep.mWaterTemp = Constants.parseDouble(ctx, txtInfuseTemp.getText().toString());
					}
					else
					{
						// Create a new Mash Step
						curMashStep = new Recipe_Mash_Step(
								 mashStepList.getText().toString(),
								 spinType.getSelectedItem().toString(), 
								 Integer.parseInt(txtStepTime.getText().toString()), 
								 Constants.parseDouble(ctx, txtInfuseAmount.getText().toString()), 
								 Constants.parseDouble(ctx, txtStepTemp.getText().toString()), 
								 Constants.parseDouble(ctx, txtInfuseTemp.getText().toString()));
					}					
					
					// If a viewId has been passed it must be passed back to the Calling Activity.
					Set<String> keys = extras.keySet();
					// Echoes the caller's viewId back so the caller can tell which of its views
					// the result belongs to.
					if(keys.contains("viewId"))
					{
						intent.putExtra("viewId", extras.getInt("viewId"));
					}
					
					intent.putExtra("Type", "MashStep");
					intent.putExtra("mashStep", curMashStep);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		// The button assigned to CANCEL
		Button cmdCancel= (Button) findViewById(R.id.canel);
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses a fresh intent, so a cancel never carries the Edit flag stored in the
				// shared one.
				Intent intent = new Intent();
		        setResult(RESULT_CANCELED, intent);
		        finish();
			}
		});  
		
		// Edit setup fills the fields before the watchers are attached at the end of onCreate.
		// These setText calls therefore show the stored values without triggering a strike
		// recalculation.
		if(extras.getBoolean("Edit", false) == true)
		{
			Button update = (Button)findViewById(R.id.add);
	        Button delete = (Button)findViewById(R.id.delete);
	        
	        update.setText("Update");
	        			
			curMashStep = (Recipe_Mash_Step) extras.getParcelable("mashStep");

			mashStepList.setText(curMashStep.mName);
			txtStepTime.setText(String.valueOf(curMashStep.mStepTime));
			txtStepTemp.setText(tempFormat.format(curMashStep.mStepTemp));
			txtInfuseAmount.setText(volFormat.format(curMashStep.mInfuseAmount));
			txtInfuseTemp.setText(tempFormat.format(curMashStep.mWaterTemp));
			
			// Infusion amount over grain weight, scaled by 1000 for metric or 64 otherwise. For
			// example, 4.0 / 10.0 = 0.4, times 64 gives 25.6. A zero grain weight gives Infinity
			// (or NaN for a zero amount) instead of throwing.
			double grist = curMashStep.mInfuseAmount / grainWeight;
			
			if(units.equalsIgnoreCase("metric")) {
				grist *= 1000;
			} else {
				grist *= 64;
			}

			txtGristRatio.setText(gristFormat.format(grist));
			
			Constants constant = new Constants();
			int typeIndex = constant.search(mashTypes, curMashStep.mMashType);
			
			Spinner spin = (Spinner)findViewById(R.id.mashTypeSelect);
			spin.setSelection(typeIndex);
			
			// Add something to the intent to record that this was an edit
			intent.putExtra("Edit", true);
			
			// Make the delete button visible
			delete.setVisibility(View.VISIBLE);
			
			// Delete returns the step exactly as it was received, along with the Edit flag already
			// stored in the shared intent.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Just send the intent and call finish
					intent.putExtra("Type", "MashStep");
					intent.putExtra("mashStep", curMashStep);
					intent.putExtra("Delete", true);
					setResult(RESULT_OK, intent);
					finish();	
				}
			});
						
		}
		
		// Attached last, so only the user's own edits, and the watchers' own writes, trigger
		// recalculation.
		txtStepTemp.addTextChangedListener(watStepTemp);
		txtInfuseAmount.addTextChangedListener(watInfuseAmount);
    }
    
    /**
     * Returns the highest index, scanning down from the last step, whose target temp is at or
     * below newTemp, or -1 if none matches. Only the first match from the end is kept.
     */
    private int getPrevMashStep(double newTemp) {
    	int index = -1;
    	int size = AllMashSteps.size() - 1;
    	boolean found = false;
    	
    	// With step temps 148, 154 and 168 and a newTemp of 160, the scan checks index 2 (160 is
    	// below 168), then index 1 (160 >= 154), and returns 1.
    	for(int count = size; ((count >= 0) && !found); count--) {
    		if(newTemp >= AllMashSteps.get(count).mStepTemp) {
    			found = true;
    			index = count;
    		}
    	}
    	
    	return index;
    }
    
    /**
     * Sums the infusion amounts of steps, from the first one, whose target temp is below newTemp.
     * For steps at 148 (3.0), 154 (1.0) and 168 (2.0) with a newTemp of 160, it returns 4.0. The
     * early break skips every step after the first one at or above newTemp, so the sum covers all
     * cooler steps only when the list rises in temperature.
     */
    private double getPrevVol(double newTemp) {
    	double prevVol = 0;
    	
    	int size = AllMashSteps.size();
    	
    	for(int count = 0; count < size; count++) {
    		// The test is strictly below here, while getPrevMashStep also accepts an equal temp,
    		// so a step at exactly newTemp can be chosen as the previous step without its water
    		// being counted.
    		if(AllMashSteps.get(count).mStepTemp < newTemp) {
    			// Skips the step whose viewId matches the one being edited, so its own water is
    			// not counted as already in the mash.
    			if(AllMashSteps.get(count).viewId != curMashStep.viewId) 
    			prevVol += AllMashSteps.get(count).mInfuseAmount;
    		} else {
    			break;
    		}
    	}
    	
    	return prevVol;
    }
    
    public boolean validate()
	{
	    // Attempt to validate the data.
		// Set initial values in case everything checks out
		boolean retval = true;
		// Every check runs even after one fails, so all problems are gathered into one message.
		// addErrorNewLine separates them.
		String message = "";
		Constants consts = new Constants();
        
        // Make sure we have a step name
        if(mashStepList.getText().toString().equals(""))
        {
        	retval = false;
        	message = "Please enter a step name.";
        }
        
        // Make sure the step length is a whole number
        if(!Constants.isWholeNumber(txtStepTime.getText().toString()))
        {
        	retval = false;
        	message = consts.addErrorNewLine(message);
        	message += "Please enter a step length.";
        }
        
        // Make sure the target temp is not blank
        if(txtStepTemp.getText().toString().equals(""))
        {
        	retval = false;
        	message = consts.addErrorNewLine(message);
        	message += "Please enter a target temp.";
        }
        
        // Make sure there is an infusion amount
        if(txtInfuseAmount.getText().toString().equals(""))
        {
        	retval = false;
        	message = consts.addErrorNewLine(message);
        	message += "Please enter an infusion amount.";
        }
        
        // Make sure there is an infusion temp
        if(txtInfuseTemp.getText().toString().equals(""))
        {
        	retval = false;
        	message = consts.addErrorNewLine(message);
        	message += "Please enter an infusion temp.";
        }
        
        // The message is non-empty exactly when some check failed, so a single toast lists every
        // problem.
        if(message.length() > 0)
        {
        	Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
        
        return retval;
	}
}
