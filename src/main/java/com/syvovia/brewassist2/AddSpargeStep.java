/*
 * Lets the user add, edit or delete one sparge step and hands it back to the launching screen
 * through the result Intent. onCreate reads the existing steps, final mash temperature, grain
 * weight, mash runoff, thermal loss, unit system and sparge method from the launching Intent's
 * extras, then labels the fields for the unit system. Two text watchers recompute the infusion
 * temperature, and on target-temperature edits also the volume, through
 * Constants.spargeStrikeTemp. They use getPrevSpargeStep and prevVolume to find the temperature
 * and accumulated water volume that come before this step. The done button validates the form,
 * builds or updates the step, and returns RESULT_OK with Type "SpargeStep".
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Set;

public class AddSpargeStep extends Activity{
	/**
	 * Holds the activity so the anonymous listeners can pass it to the Constants helpers and to
	 * Toast.
	 */
	Context ctx = this;
	/**
	 * In edit mode this is loaded from the "spargeStep" extra and changed in place on done. In add
	 * mode it stays null until done creates it, so the watchers pass null to spargeStrikeTemp
	 * before then.
	 */
	Recipe_Sparge_Step curSpargeStep;
	/**
	 * Shared result Intent. Edit mode puts "Edit" on it in onCreate, and done and delete add their
	 * extras to this same object, so the caller receives Edit together with the step or the Delete
	 * flag.
	 */
	Intent intent = new Intent();
	
	/**
	 * Replaced in onCreate by the list from the extras; getPrevSpargeStep scans it in list order.
	 */
	ArrayList<Recipe_Sparge_Step> AllSpargeSteps = new ArrayList<Recipe_Sparge_Step>();
	
	TextView lblStepTemp;
	TextView lblInfuseAmount;
	TextView lblInfusionTemp;
	TextView lblGristUnits;
	
	EditText txtStepName;
	EditText txtStepTemp;
	EditText txtStepTime;
	EditText txtInfuseAmount;
	EditText txtInfuseTemp;
	
	double finalMashTemp;
	double grainWeight;
	double mashRunoff;
	double thermalLoss;
	
	String spargeMethod;
	
	boolean ingredUpdated = false;
	boolean isMetric = false;
	
	Constants constants = new Constants();
	
	/**
	 * Passed to spargeStrikeTemp. It becomes "metric" only when the Units extra matches "Metric"
	 * ignoring case.
	 */
	String units = "standard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_sparge_step);
		
		lblStepTemp = (TextView) findViewById(R.id.lblMashStepTargetTemp);
		lblInfuseAmount = (TextView) findViewById(R.id.lblMashStepInfusionAmount);
		lblInfusionTemp = (TextView) findViewById(R.id.lblMashStepInfusionTemp);
		lblGristUnits = (TextView) findViewById(R.id.lblMashStepGristRatioUnits);
		
		txtStepName = (EditText)  findViewById(R.id.txtSpargeStepName);
		txtStepTemp = (EditText)  findViewById(R.id.txtspargeStepTargetTemp);
		txtStepTime = (EditText)  findViewById(R.id.txtspargeStepLength);
		txtInfuseAmount = (EditText)  findViewById(R.id.txtspargeStepInfusionAmount);
		txtInfuseTemp = (EditText)  findViewById(R.id.txtspargeStepInfusionTemp);
		
		// Read without a null check, so the launching Intent must carry extras that include Units
		// and Method; their strings are dereferenced directly below.
		Bundle extras = getIntent().getExtras();
		
		AllSpargeSteps = extras.getParcelableArrayList("AllSpargeSteps");
		finalMashTemp = extras.getDouble("FinalMashTemp");
		grainWeight = extras.getDouble("GrainWeight");
		mashRunoff = extras.getDouble("MashRunoff");
		thermalLoss = extras.getDouble("ThermalLoss");
		
		NumberFormat volFormat = constants.getVolumeFormat(extras.getString("Units"));
		// Limits displayed volumes to three decimals, so 12.34567 is shown as 12.346.
		volFormat.setMaximumFractionDigits(3);
		NumberFormat tempFormat = constants.getTempFormat(extras.getString("Units"));
		
		spargeMethod = extras.getString("Method");
		// A fly sparge has no hold time. The time field is preset to "0" before it is hidden, so
		// validate's empty check still passes.
		if(spargeMethod.equalsIgnoreCase("Fly")) {
			txtStepTime.setText("0");
			txtStepTime.setVisibility(View.GONE);
			TextView lblSpargeTime = (TextView) findViewById(R.id.lblspargeStepLength);
			lblSpargeTime.setVisibility(View.GONE);
		}
		
		if(extras.getString("Units").equalsIgnoreCase("Metric")){
			isMetric = true;
			
			lblStepTemp.setText(this.getResources().getString(R.string.deg_c));
			lblInfuseAmount.setText(this.getResources().getString(R.string.abrev_liters));
			lblInfusionTemp.setText(this.getResources().getString(R.string.deg_c));
			lblGristUnits.setText(this.getResources().getString(R.string.grist_ratio_metric));
			this.units = "metric";
		}
		else {
			isMetric = false;
		}
		
		TextWatcher watStepTemp = new TextWatcher() {
		    public void afterTextChanged(Editable s) {

		    }

		    public void beforeTextChanged(CharSequence s, int start, 
		        int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, 
		        int before, int count) {
		        
		    	// An empty field counts as 0, so the watcher can run while the user is still
		    	// typing.
		    	double newTemp = 0;
		    	
		    	if(!txtStepTemp.getText().toString().equals("")){
		    		newTemp = Constants.parseDouble(ctx,txtStepTemp.getText().toString());
		    	}
		    	
		    	double newVol = 0;
		    	
		    	if(!txtInfuseAmount.getText().toString().equals("")){
		    		newVol = Constants.parseDouble(ctx,txtInfuseAmount.getText().toString());
		    	}
		    	
		    	// The previous step is the first listed step whose target is at or below the new
		    	// temperature. If there is none, the temperature falls back to finalMashTemp and
		    	// the volume is the mash runoff alone.
		    	int prevStepIndex = getPrevSpargeStep(newTemp);
		    	double prevVol = prevVolume(prevStepIndex);
		    	double prevTemp = finalMashTemp;
		    	if (prevStepIndex > -1) {
		    		prevTemp = AllSpargeSteps.get(prevStepIndex).mStepTemp;
		    	}
		    	
		    	double [] newVals = constants.spargeStrikeTemp(curSpargeStep,
    					prevTemp,
    					newTemp, 
    					grainWeight, 
    					prevVol, 
    					newVol, 
    					thermalLoss, 
    					units);
		    	
		    	// Writing txtInfuseAmount here fires watInfuseAmount, which recomputes the
		    	// infusion temperature again from the formatted volume.
		    	txtInfuseTemp.setText(tempFormat.format(newVals[0]));
		    	txtInfuseAmount.setText(volFormat.format(newVals[1]));
		    }
		};
		
		// Takes the same inputs as the step-temperature watcher but updates only the infusion
		// temperature, because writing the amount field here would re-enter this watcher.
		TextWatcher watInfuseAmount = new TextWatcher() {
		    public void afterTextChanged(Editable s) {

		    }

		    public void beforeTextChanged(CharSequence s, int start, 
		        int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, 
		        int before, int count) {
		        
		    	double newTemp = 0;
		    	
		    	if(!txtStepTemp.getText().toString().equals("")){
		    		newTemp = Constants.parseDouble(ctx,txtStepTemp.getText().toString());
		    	}
		    	
		    	double newVol = 0;
		    	
		    	if(!txtInfuseAmount.getText().toString().equals("")){
		    		newVol = Constants.parseDouble(ctx,txtInfuseAmount.getText().toString());
		    	}
		    	
		    	int prevStepIndex = getPrevSpargeStep(newTemp);
		    	double prevVol = prevVolume(prevStepIndex);
		    	double prevTemp = finalMashTemp;
		    	if (prevStepIndex > -1) {
		    		prevTemp = AllSpargeSteps.get(prevStepIndex).mStepTemp;
		    	}
		    	
		    	double [] newVals = constants.spargeStrikeTemp(curSpargeStep,
    					prevTemp,
    					newTemp, 
    					grainWeight, 
    					prevVol, 
    					newVol, 
    					thermalLoss, 
    					units);
		    	
		    	txtInfuseTemp.setText(tempFormat.format(newVals[0]));
		    }
		};
		
		final Button cmdDone = (Button) findViewById(R.id.add);
		cmdDone.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				
				if(validate()){
					
					// Edit mode updates the passed-in step. The step time is parsed from the
					// field, which for a fly sparge still holds the loaded value.
					if(extras.getBoolean("Edit", false)) {
				    	curSpargeStep.mName = txtStepName.getText().toString();
				    	curSpargeStep.mStepTime = Integer.parseInt(txtStepTime.getText().toString());
				    	curSpargeStep.mStepTemp = Constants.parseDouble(ctx,txtStepTemp.getText().toString());
				    	curSpargeStep.mInfuseAmount = Constants.parseDouble(ctx,txtInfuseAmount.getText().toString());
				    	curSpargeStep.mWaterTemp = Constants.parseDouble(ctx,txtInfuseTemp.getText().toString());
				    } else {
				    	
				    	// In add mode a fly sparge's time is forced to 0 instead of being read
				    	// from the hidden field.
				    	int mStepTime = 0;
				    	if (!spargeMethod.equalsIgnoreCase("Fly")) {
				    		mStepTime = Integer.parseInt(txtStepTime.getText().toString());
				    	}
				    	
				    	curSpargeStep = new Recipe_Sparge_Step(
				    			txtStepName.getText().toString(), 
				    			mStepTime, 
				    			Constants.parseDouble(ctx,txtInfuseAmount.getText().toString()), 
				    			Constants.parseDouble(ctx,txtStepTemp.getText().toString()), 
				    			Constants.parseDouble(ctx,txtInfuseTemp.getText().toString()));
				    	
				    	// Fly sparge water goes in at boil temperature
				    	if (spargeMethod.equalsIgnoreCase("Fly")) {
				    		curSpargeStep.mWaterTemp =constants.boilTemp(extras.getString("Units"));
				    	}
				    }
					
					Set<String> keys = extras.keySet();
					
					// viewId is only forwarded when it was sent.
					if(keys.contains("viewId")) {
						intent.putExtra("viewId", extras.getInt("viewId"));
					}

					// Type lets the caller tell a sparge-step result apart from other kinds of
					// result.
					intent.putExtra("Type", "SpargeStep");
					intent.putExtra("spargeStep", curSpargeStep);
					
					setResult(RESULT_OK, intent);
					finish();
				}
			}	
		});
		
		// Builds a fresh Intent, so extras on the shared intent field, such as Edit, are not
		// returned on cancel.
		final Button cmdCancel = (Button) findViewById(R.id.canel);
		cmdCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		// The fields are filled from the stored step before the watchers are attached at the end
		// of onCreate. Loading the values therefore does not trigger a recalculation that would
		// overwrite the saved infusion temperature.
		if(extras.getBoolean("Edit", false)) {
			
			Button update = (Button) findViewById(R.id.add);
			Button delete = (Button) findViewById(R.id.delete);
			update.setText("Update");
			curSpargeStep = extras.getParcelable("spargeStep");
			txtStepName.setText(curSpargeStep.mName);
			txtStepTime.setText(String.valueOf(curSpargeStep.mStepTime));
			txtStepTemp.setText(tempFormat.format(curSpargeStep.mStepTemp));
			txtInfuseAmount.setText(volFormat.format(curSpargeStep.mInfuseAmount));
			txtInfuseTemp.setText(tempFormat.format(curSpargeStep.mWaterTemp));
			
			intent.putExtra("Edit", true);
			
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new Button.OnClickListener() {
				
				public void onClick(View v) {
					
					// Returns the step as it was loaded, ignoring any unsaved edits, flagged with
					// Delete and RESULT_OK.
					intent.putExtra("Type", "SpargeStep");
					intent.putExtra("spargeStep", curSpargeStep);
					intent.putExtra("Delete", true);
					setResult(RESULT_OK, intent);
					finish();
				}	
			});
		}
		
		txtStepTemp.addTextChangedListener(watStepTemp);
		txtInfuseAmount.addTextChangedListener(watInfuseAmount);
	}
	
	/**
	 * Returns the index of the first step whose mStepTemp is at or below newTemp, or -1 when the
	 * list is empty or every step is hotter. For example, with temps [76, 70] and newTemp 72, step
	 * 0 is skipped because 76 > 72 and the method returns 1; with newTemp 65 it returns -1.
	 */
	private int getPrevSpargeStep(double newTemp) {
		
		int index = -1;
		int numSteps = AllSpargeSteps.size();
		boolean found = false;
		
		for (int count = 0;count<numSteps && !found;count++) {
			if(newTemp >= AllSpargeSteps.get(count).mStepTemp) {
				found = true;
				index = count;
			}
		}
		
		return index; 
	}
	
	/**
	 * Adds mashRunoff to the infuse amounts of steps 0 through prevIndex inclusive; -1 gives
	 * mashRunoff alone. For example, runoff 10 with amounts [5, 3] and prevIndex 1 gives 10 + 5 +
	 * 3 = 18.
	 */
	private double prevVolume(int prevIndex) {
		
		double retVol = mashRunoff;
		if(prevIndex > -1) {
			
			for(int i = 0;i<=prevIndex;i++) {
				
				retVol += AllSpargeSteps.get(i).mInfuseAmount;				
			}
			return retVol;
		} 
		else {
			return retVol;
		}
	}
	
	/**
	 * Checks the five fields for empty text only, not for a valid number. Each empty field adds a
	 * line to one message, all shown in a single toast, and any empty field makes the method
	 * return false.
	 */
	public boolean validate() {
		boolean retval = true;
		String message = "";
		
		Constants consts = new Constants();
		

		if(txtStepName.getText().toString().equals("")){
			retval = false;
			message = "Please enter a step name.";			
		} 
		if(txtStepTime.getText().toString().equals("")){
			retval = false;
			message = consts.addErrorNewLine(message) + "Please enter a step length.";			
		}
		if(txtStepTemp.getText().toString().equals("")){
			retval = false;
			message = consts.addErrorNewLine(message) + "Please enter a target temp.";			
		}
		if(txtInfuseAmount.getText().toString().equals("")){
			retval = false;
			message = consts.addErrorNewLine(message) + "Please enter an infusion amount.";			
		}
		if(txtInfuseTemp.getText().toString().equals("")){
			retval = false;
			message = consts.addErrorNewLine(message) + "Please enter an infusion temp.";			
		}
		if (message.length() > 0) {
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
		}
		
		return retval;
	}
}
