/*
 * Collects a recipe's settings in a form and hands them back to the launching activity as extras
 * on a result intent. onCreate fills the spinners from resource arrays and from the style table
 * read through DBAdapter. It presets the form from preferences, or from the launching extras when
 * Edit is set, and hides the mash fields when MashOwned is false. The Done button runs validate,
 * copies every field into the shared intent and finishes with RESULT_OK. Cancel finishes with the
 * same intent and RESULT_CANCELED. Four style lists are kept in step with the style spinner, so a
 * selected position yields that style's id, category and letter.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class RecipeInfo extends Activity {
	
	EditText name;
	EditText target;
	EditText boil;
	EditText efficiency;
	EditText boil_time;
	EditText grainTemp;
	EditText initialGrist;
	EditText absorbtionRate;
	EditText thermalLoss;
	String[] ibu_formulas;
	String[] mash_methods;
	String[] sparge_methods;
	Spinner spinStyles;
	Spinner spinIBU;
	Spinner mashMethod;
	Spinner spargeMethod;
	/**
	 * The four lists are filled in one loop in cursor order, so index i in every list and spinner
	 * position i all describe the same style row.
	 */
	ArrayList<String> allStyleNames = new ArrayList<String>();
	ArrayList<String> allStyleLetters = new ArrayList<String>();
	ArrayList<Integer> allStyleCategories = new ArrayList<Integer>();
	ArrayList<Integer> allStyleIds = new ArrayList<Integer>();
	Context ctx;
	/**
	 * Holds Constants.METRIC or Constants.STANDARD. It starts from preferences, is replaced by the
	 * recipe's own units when editing, and is returned as an int extra, whereas an edit launch
	 * supplies Units as a string.
	 */
	int units;
	/**
	 * The one result intent that both buttons return; the New and Edit flags set on it during
	 * onCreate travel back whichever button is pressed.
	 */
	Intent intent = new Intent();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_info);
		ctx = this;
		// Marks the result as a new recipe by default; the edit branch at the end of onCreate
		// flips this flag.
		intent.putExtra("New", true);
		final Bundle extras = this.getIntent().getExtras();
		name = (EditText)findViewById(R.id.txtRecipeName_input);

		ibu_formulas = getResources().getStringArray(R.array.hop_ibu_formula);
		mash_methods = getResources().getStringArray(R.array.mash_methods);
		sparge_methods = getResources().getStringArray(R.array.sparge_methods);
		target = (EditText)findViewById(R.id.txtTargetVol);
		boil = (EditText)findViewById(R.id.txtBoilVol);
		boil_time = (EditText)findViewById(R.id.txtBoilTime);
		efficiency = (EditText)findViewById(R.id.txtMashEff);
		grainTemp = (EditText)findViewById(R.id.txtGrainTemp);
		initialGrist = (EditText)findViewById(R.id.txtInfoInitialGrist);
		absorbtionRate = (EditText)findViewById(R.id.txtAbsorbtionRate);
		thermalLoss = (EditText)findViewById(R.id.txtThermalLoss);
		// get preferences
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Units value Constants.METRIC selects metric: it prefills a new recipe's metric defaults
		// and switches the unit labels. An edit takes the recipe's own units below.
		units = app_preferences.getInt("Units", Constants.STANDARD);
		int mIbuPref = app_preferences.getInt("IBUFormula", 0);
		int mMashPref = app_preferences.getInt("DefaultMashMethod", 0);
		int mSpargePref = app_preferences.getInt("DefaultSpargeMethod", 0);
		// The metric prefill is skipped for edits because the edit branch later fills every field
		// from the recipe anyway.
		if (units == Constants.METRIC && !getIntent().getBooleanExtra("Edit", false)) {
			target.setText("19");
			boil.setText("23");
			grainTemp.setText("22");
			initialGrist.setText(Constants.formatDouble(ctx, 3.1));
			absorbtionRate.setText(Constants.formatDouble(ctx, 1.25));
			thermalLoss.setText(Constants.formatDouble(ctx, 1.7));
			setLabelsToMetric();
		}
		ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item);
		DBAdapter dbStyleList = new DBAdapter(this);
		dbStyleList.open();
		Cursor allStyles = dbStyleList.getAllStyleInfo();
		dbStyleList.close();
		// Each pass reads columns 0 to 3 of the current row, in the order id, name, category and
		// letter, before advancing. The name goes both to the spinner adapter and to
		// allStyleNames, which keeps spinner positions and list indexes equal.
		for (int i = 0; i < allStyles.getCount(); i++) {
			adapterForSpinner.add(allStyles.getString(1));
			allStyleIds.add(allStyles.getInt(0));
			allStyleNames.add(allStyles.getString(1));
			allStyleCategories.add(allStyles.getInt(2));
			allStyleLetters.add(allStyles.getString(3));
			allStyles.moveToNext();
		}
		allStyles.close();
		spinStyles = (Spinner)findViewById(R.id.spinRecipeStyle);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinStyles.setAdapter(adapterForSpinner);
		spinIBU = (Spinner)findViewById(R.id.spinIBUformula);
		ArrayAdapter<CharSequence> ibuAdapter = ArrayAdapter.createFromResource(this, R.array.hop_ibu_formula, android.R.layout.simple_spinner_item);
		ibuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinIBU.setAdapter(ibuAdapter);
		// The preference value is a position in the same hop_ibu_formula array that the settings
		// screen saved from, so it selects the matching formula.
		spinIBU.setSelection(mIbuPref);
		mashMethod = (Spinner)findViewById(R.id.spinMashMethod);
		ArrayAdapter<CharSequence> mashAdapter = ArrayAdapter.createFromResource(this,R.array.mash_methods,android.R.layout.simple_spinner_item);
		mashAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mashMethod.setAdapter(mashAdapter);
		mashMethod.setSelection(mMashPref);
		mashMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (mashMethod.getSelectedItem().toString().equalsIgnoreCase("single infusion")) {
				} else if (mashMethod.getSelectedItem().toString().equalsIgnoreCase("double infusion")) {
				} else if (mashMethod.getSelectedItem().toString().equalsIgnoreCase("single decoction")) {
				} else if (mashMethod.getSelectedItem().toString().equalsIgnoreCase("double decoction")) {
				} else if (mashMethod.getSelectedItem().toString().equalsIgnoreCase("triple decoction")) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				return;
			}
		});
		spargeMethod = (Spinner)findViewById(R.id.spinSpargeMethod);
		ArrayAdapter<CharSequence> spargeAdapter = ArrayAdapter.createFromResource(this,R.array.sparge_methods, android.R.layout.simple_spinner_item);
		spargeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spargeMethod.setAdapter(spargeAdapter);
		spargeMethod.setSelection(mSpargePref);
		// The default here is true, unlike the settings screen, so a launch without MashOwned
		// keeps the mash fields visible. Hidden fields keep their text, and validate and the Done
		// handler still read them.
		if (!extras.getBoolean("MashOwned", true)) {
			mashMethod.setVisibility(View.GONE);
			spargeMethod.setVisibility(View.GONE);
			initialGrist.setVisibility(View.GONE);
			grainTemp.setVisibility(View.GONE);
			absorbtionRate.setVisibility(View.GONE);
			thermalLoss.setVisibility(View.GONE);
			TextView lblMashMethod = (TextView)findViewById(R.id.lblMashMethod);
			TextView lblSpargeMethod = (TextView)findViewById(R.id.lblSpargeMethod);
			TextView lblInitialGrist = (TextView)findViewById(R.id.lblInitialGrist);
			TextView lblInitialGristUnits = (TextView)findViewById(R.id.lblInitialGristUnits);
			TextView lblGrainTemp = (TextView)findViewById(R.id.lblGrainTemp);
			TextView lblGrainTempUnits = (TextView)findViewById(R.id.lblGrainTempUnits);
			TextView lblAbsorbtionRate = (TextView)findViewById(R.id.lblAbsorbtionRate);
			TextView lblAbsorbtionRateUnits = (TextView)findViewById(R.id.lblAbsorbtionRateUnits);
			TextView lblThermalLoss = (TextView)findViewById(R.id.lblThermalLoss);
			TextView lblThermalLossUnits = (TextView)findViewById(R.id.lblThermalLossUnits);
			lblMashMethod.setVisibility(View.GONE);
			lblSpargeMethod.setVisibility(View.GONE);
			lblInitialGrist.setVisibility(View.GONE);
			lblInitialGristUnits.setVisibility(View.GONE);
			lblGrainTemp.setVisibility(View.GONE);
			lblGrainTempUnits.setVisibility(View.GONE);
			lblAbsorbtionRate.setVisibility(View.GONE);
			lblAbsorbtionRateUnits.setVisibility(View.GONE);
			lblThermalLoss.setVisibility(View.GONE);
			lblThermalLossUnits.setVisibility(View.GONE);
		}
		Button cmdDone = (Button)findViewById(R.id.add);
		// This same button is relabelled Create for new recipes near the end of onCreate.
		cmdDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//send the recipe details back to the calling activity
				if (validate()) {
					intent.putExtra("Name", name.getText().toString());
					intent.putExtra("Style", spinStyles.getSelectedItem().toString());
					// The spinner position indexes the parallel lists: position 2, for example,
					// gives the letter, id and category of the third cursor row.
					intent.putExtra("Style_Letter", allStyleLetters.get(spinStyles.getSelectedItemPosition()));
					intent.putExtra("Style_Id", allStyleIds.get(spinStyles.getSelectedItemPosition()));
					intent.putExtra("Style_Category", allStyleCategories.get(spinStyles.getSelectedItemPosition()));
					intent.putExtra("Type", "Recipe");
					// validate checks only for blank text, so numbers are parsed here. Boil time
					// must parse as an int, or Integer.parseInt throws NumberFormatException.
					intent.putExtra("Target", Constants.parseDouble(ctx, target.getText().toString()));
					intent.putExtra("Boil", Constants.parseDouble(ctx, boil.getText().toString()));
					intent.putExtra("Boil_Time", Integer.parseInt(boil_time.getText().toString()));
					intent.putExtra("Efficiency", Constants.parseDouble(ctx, efficiency.getText().toString()));
					// Spinner choices travel back as their display strings, not positions; the
					// edit branch maps them back with search.
					intent.putExtra("IBUFormula", spinIBU.getSelectedItem().toString());
					// Sends the unit code as an int, taken either from preferences or from the
					// edited recipe.
					intent.putExtra("Units", units);
					intent.putExtra("MashMethod", mashMethod.getSelectedItem().toString());
					intent.putExtra("SpargeMethod", spargeMethod.getSelectedItem().toString());
					intent.putExtra("GrainTemp", Constants.parseDouble(ctx, grainTemp.getText().toString()));
					intent.putExtra("InitialGrist", Constants.parseDouble(ctx, initialGrist.getText().toString()));
					intent.putExtra("AbsorbtionRate", Constants.parseDouble(ctx, absorbtionRate.getText().toString()));
					intent.putExtra("ThermalLoss", Constants.parseDouble(ctx, thermalLoss.getText().toString()));
					// setResult must come before finish so that the caller receives RESULT_OK with
					// these extras.
					setResult(RESULT_OK, intent);
					finish();
				} else {
					//tell the user to fill out the entire form
					Toast.makeText(ctx, "All fields must be filled in", Toast.LENGTH_LONG).show();
				}
			}
		});
		Button cmdCancel = (Button)findViewById(R.id.canel);
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent still carries only the New and Edit flags here unless an earlier Done
				// press failed validation after partly filling it, which it cannot do, since
				// extras are added only after validate passes.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		// see if we're here to edit a recipe
		Intent tmp = this.getIntent();
		// This runs after the preference and metric defaults, so the recipe's stored values
		// override them.
		if (tmp.getBooleanExtra("Edit", false)) {
			// The instance is only needed for its search method, which accepts both the resource
			// arrays and the style name list.
			Constants search = new Constants();
			// extract out everything we are editing and set it in the form
			units = extras.getString("Units").equalsIgnoreCase("metric") ? Constants.METRIC : Constants.STANDARD;
			if (units == Constants.METRIC) {
				setLabelsToMetric();
			}
			// The value from search is used directly as the spinner position, mapping the stored
			// display string back to its index in the same resource array.
			int ibuPos = search.search(ibu_formulas, extras.getString("IBUFormula"));
			spinIBU.setSelection(ibuPos);
			int stylePos = search.search(allStyleNames, extras.getString("Style"));
			spinStyles.setSelection(stylePos);
			int mashPos = search.search(mash_methods, extras.getString("MashMethod"));
			mashMethod.setSelection(mashPos);
			int spargePos = search.search(sparge_methods, extras.getString("SpargeMethod"));
			spargeMethod.setSelection(spargePos);
			name.setText(extras.getString("Name"));
			target.setText(Constants.formatDouble(ctx, extras.getDouble("Target")));
			boil.setText(Constants.formatDouble(ctx, extras.getDouble("Boil")));
			efficiency.setText(Constants.formatDouble(ctx, extras.getDouble("Efficiency")));
			// Boil time arrives as an int and is shown as plain digits, for example 60 becomes
			// "60".
			boil_time.setText(String.valueOf(extras.getInt("Boil_Time")));
			initialGrist.setText(Constants.formatDouble(ctx, extras.getDouble("InitialGrist")));
			absorbtionRate.setText(Constants.formatDouble(ctx, extras.getDouble("AbsorbtionRate")));
			grainTemp.setText(Constants.formatDouble(ctx, extras.getDouble("GrainTemp")));
			thermalLoss.setText(Constants.formatDouble(ctx, extras.getDouble("ThermalLoss")));
			// These flags let the caller tell an edited recipe from a new one when it reads the
			// result.
			intent.putExtra("Edit", true);
			intent.putExtra("New", false);
		} else {
			// This is the same R.id.add button as cmdDone; only new recipes get the Create label.
			Button add = (Button)findViewById(R.id.add);
			add.setText("Create");
		}
	}

	/**
	 * Changes only the unit labels, not the values in the fields. onCreate calls it for new
	 * recipes when preferences choose metric, and for edits of metric recipes.
	 */
	private void setLabelsToMetric() {
		// set all the labels to metric
		TextView lblTargetVolUnits = (TextView)findViewById(R.id.lblTargetVolUnits);
		TextView lblBoilVolUnits = (TextView)findViewById(R.id.lblBoilVolUnits);
		TextView lblGrainTempUnits = (TextView)findViewById(R.id.lblGrainTempUnits);
		TextView lblGristUnits = (TextView)findViewById(R.id.lblInitialGristUnits);
		TextView lblAbsorbtionUnits = (TextView)findViewById(R.id.lblAbsorbtionRateUnits);
		TextView lblThermalLossUnits = (TextView)findViewById(R.id.lblThermalLossUnits);
		lblTargetVolUnits.setText(getResources().getString(R.string.abrev_liters));
		lblBoilVolUnits.setText(getResources().getString(R.string.abrev_liters));
		lblGrainTempUnits.setText(getResources().getString(R.string.deg_c));
		lblGristUnits.setText(getResources().getString(R.string.grist_ratio_metric));
		lblAbsorbtionUnits.setText(getResources().getString(R.string.absorbtion_rate_metric));
		lblThermalLossUnits.setText(getResources().getString(R.string.deg_c));
	}
	
	/**
	 * Checks all nine text fields without stopping early and returns false if any one is exactly
	 * empty. Text made of spaces passes. The first five fields are found again by id, and the
	 * other four use the fields set in onCreate; both refer to the same views.
	 */
	private boolean validate() {
		boolean retval = true;
		EditText name = (EditText)findViewById(R.id.txtRecipeName_input);
		EditText target = (EditText)findViewById(R.id.txtTargetVol);
		EditText boil = (EditText)findViewById(R.id.txtBoilVol);
		EditText boil_time = (EditText)findViewById(R.id.txtBoilTime);
		EditText efficiency = (EditText)findViewById(R.id.txtMashEff);
		if (name.getText().toString().equals("")) {
			retval = false;
		}
		if (target.getText().toString().equals("")) {
			retval = false;
		}
		if (boil.getText().toString().equals("")) {
			retval = false;
		}
		if (boil_time.getText().toString().equals("")) {
			retval = false;
		}
		if (efficiency.getText().toString().equals("")) {
			retval = false;
		}
		if (grainTemp.getText().toString().equals("")) {
			retval = false;
		}
		if (initialGrist.getText().toString().equals("")) {
			retval = false;
		}
		if (absorbtionRate.getText().toString().equals("")) {
			retval = false;
		}
		if (thermalLoss.getText().toString().equals("")) {
			retval = false;
		}
		return retval;
	}

}
