/*
 * Shows a settings form that is filled from the default shared preferences when the screen is
 * created, and writes every control back when the screen is paused. onCreate binds five spinners
 * to string-array resources and sets each one's position from a stored int, so each stored value
 * is a list index into the matching array. onPause finds the same controls by id and saves their
 * positions under the same keys. The mash and sparge method rows are hidden unless the launching
 * intent carries MashOwned as true, but their spinners are still read and saved on pause.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class Preferences extends Activity {

	/**
	 * Refers to this activity; both methods pass it as the Context when they open the default
	 * preferences.
	 */
	Context ctx = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_container);
		Bundle extras = this.getIntent().getExtras();
		EditText mash = (EditText)findViewById(R.id.txtMashStir);
		CheckBox sync = (CheckBox)findViewById(R.id.chkAutoSync);
		Spinner spinUnits = (Spinner)findViewById(R.id.spinUnits);
		ArrayAdapter<CharSequence> unitsAdapter = ArrayAdapter.createFromResource(this, R.array.meas_options, R.layout.spinner_ingred);
		unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinUnits.setAdapter(unitsAdapter);
		Spinner spinIBU = (Spinner)findViewById(R.id.spinIBUformula);
		ArrayAdapter<CharSequence> ibuAdapter = ArrayAdapter.createFromResource(this, R.array.hop_ibu_formula, R.layout.spinner_ingred);
		ibuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinIBU.setAdapter(ibuAdapter);
		Spinner spinMashMethod = (Spinner)findViewById(R.id.spinMashMethod);
		ArrayAdapter<CharSequence> mashMethodAdapter = ArrayAdapter.createFromResource(this,R.array.mash_methods,R.layout.spinner_ingred);
		mashMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMashMethod.setAdapter(mashMethodAdapter);
		Spinner spinSpargeMethod = (Spinner)findViewById(R.id.spinSpargeMethod);
		ArrayAdapter<CharSequence> spargeMethodAdapter = ArrayAdapter.createFromResource(this,R.array.sparge_methods, R.layout.spinner_ingred);
		spargeMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSpargeMethod.setAdapter(spargeMethodAdapter);
		Spinner spinVibrate = (Spinner)findViewById(R.id.spinSound);
		ArrayAdapter<CharSequence> soundAdapter = ArrayAdapter.createFromResource(this,R.array.vibrate_options,R.layout.spinner_ingred);
		soundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVibrate.setAdapter(soundAdapter);
		// get preferences
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The second arguments are the values used before any save has happened: stir 15,
		// Constants.STANDARD units, sync on, index 0 for the formula and both methods, and index 1
		// for vibrate.
		int stir = app_preferences.getInt("StirMash", 15);
		int unit = app_preferences.getInt("Units", Constants.STANDARD);
		boolean autosync = app_preferences.getBoolean("Sync", true);
		int ibu = app_preferences.getInt("IBUFormula", 0);
		int defaultMashMethod = app_preferences.getInt("DefaultMashMethod", 0);
		int defaultSpargeMethod = app_preferences.getInt("DefaultSpargeMethod", 0);
		int vibrate = app_preferences.getInt("VibrateOption", 1);
		// preset the values in the form
		mash.setText(String.valueOf(stir));
		// Each stored int is used directly as a spinner position. These are the same positions
		// that onPause saves from the same resource arrays, so a value round-trips as an index
		// rather than as a label.
		spinUnits.setSelection(unit);
		sync.setChecked(autosync);
		spinIBU.setSelection(ibu);
		spinMashMethod.setSelection(defaultMashMethod);
		spinSpargeMethod.setSelection(defaultSpargeMethod);
		spinVibrate.setSelection(vibrate);
		// getBoolean with no default returns false when the key is absent, so a launch without
		// MashOwned also hides these rows.
		if (!extras.getBoolean("MashOwned")) {
			spinMashMethod.setVisibility(View.GONE);
			spinSpargeMethod.setVisibility(View.GONE);
			TextView lblMash = (TextView)findViewById(R.id.lblMashMethod);
			TextView lblSparge = (TextView)findViewById(R.id.lblSpargeMethod);
			LinearLayout mashBar = (LinearLayout)findViewById(R.id.mashMethodBar);
			LinearLayout spargeBar = (LinearLayout)findViewById(R.id.spargeMethodBar);
			lblMash.setVisibility(View.GONE);
			lblSparge.setVisibility(View.GONE);
			mashBar.setVisibility(View.GONE);
			spargeBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		// Saving happens here rather than on a button press, so any exit from the screen keeps
		// what is on the form.
		super.onPause();
		EditText mash = (EditText)findViewById(R.id.txtMashStir);
		Spinner units = (Spinner)findViewById(R.id.spinUnits);
		CheckBox sync = (CheckBox)findViewById(R.id.chkAutoSync);
		Spinner ibus = (Spinner)findViewById(R.id.spinIBUformula);
		Spinner defaultMash = (Spinner)findViewById(R.id.spinMashMethod);
		Spinner defaultSparge = (Spinner)findViewById(R.id.spinSpargeMethod);
		Spinner soundOptions = (Spinner)findViewById(R.id.spinSound);
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		// A blank or not whole stir time keeps the one saved before.
		if (Constants.isWholeNumber(mash.getText().toString())) {
			// parseInt runs only once the text has passed the whole-number check above.
			editor.putInt("StirMash", Integer.parseInt(mash.getText().toString()));
		}
		editor.putInt("Units", units.getSelectedItemPosition());
		editor.putBoolean("Sync", sync.isChecked());
		editor.putInt("IBUFormula", ibus.getSelectedItemPosition());
		editor.putInt("DefaultMashMethod", defaultMash.getSelectedItemPosition());
		editor.putInt("DefaultSpargeMethod", defaultSparge.getSelectedItemPosition());
		editor.putInt("VibrateOption", soundOptions.getSelectedItemPosition());
		// Stored as whole seconds: for example, 5,000 ms divided by 1000 is 5. The int cast wraps
		// once the seconds count passes 2147483647.
		editor.putInt("UpdateTimestamp", (int) (System.currentTimeMillis() / 1000L));
		// commit applies all the puts above as one batch and writes them to storage before
		// returning.
		editor.commit();
	}

}
