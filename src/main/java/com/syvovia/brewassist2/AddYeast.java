/*
 * Lets the user pick a yeast from a database-backed autocomplete list or type one, fill in
 * attenuation, flocculation and temperature range, and returns the resulting Recipe_Yeast to the
 * caller as a "Yeast" result. onCreate loads every yeast row into parallel lists indexed in cursor
 * order, so a name's position in allNames locates its other attributes. Choosing a suggestion
 * copies that row's values into the form, and the done button validates, then creates a new yeast
 * or updates the one passed in edit mode. In edit mode a delete button returns the loaded yeast
 * flagged for deletion.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class AddYeast extends Activity {
	
	Context ctx = this;
	/**
	 * Shared result Intent: edit mode puts "Edit" on it during onCreate, and done and delete add
	 * their extras to this same object.
	 */
	Intent intent = new Intent();
	
	/**
	 * These parallel lists are filled in one loop with one entry per row, so the same index refers
	 * to the same yeast in each of them.
	 */
	ArrayList<String> allNames = new ArrayList<String>();
	ArrayList<Integer> allYeastIds = new ArrayList<Integer>();
	ArrayList<String> yeastFlocs = new ArrayList<String>();
	ArrayList<Double> yeastAttens = new ArrayList<Double>();
	ArrayList<String> allTypes = new ArrayList<String>();
	ArrayList<String> allForms = new ArrayList<String>();
	ArrayList<Integer> allMinTemps = new ArrayList<Integer>();
	ArrayList<Integer> allMaxTemps = new ArrayList<Integer>();
	boolean ingredUpdated = false;
	boolean isMetric = false;
	Recipe_Yeast curYeast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_yeast);
		
		// This is the same resource that backs the flocculation spinner, so an index into it is a
		// spinner position.
		String[] allFlocs = getResources().getStringArray(R.array.yeast_flocs);
		
		Bundle extras = getIntent().getExtras();
		
		// The match is case-sensitive, and only exact "Metric" sets isMetric, which chooses the
		// default temperatures below.
		if(extras.getString("Units").equals("Metric")){
			isMetric = true;
		}
		else {
			isMetric = false;
		}
		
		final AutoCompleteTextView yeastList = (AutoCompleteTextView) findViewById(R.id.yeastSelect);
		ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, R.layout.list_item);
		
		yeastList.setAdapter(adapterForSpinner);
		
		DBAdapter dbYeastList = new DBAdapter(ctx);
		dbYeastList.open();
	    Cursor allYeasts = dbYeastList.getAllYeastInfo();
		dbYeastList.close();
		
		// Columns are read by position: 0 id, 1 name, 2 attenuation, 3 flocculation, 4 type, 5
		// form, 6 min temp, 7 max temp.
		for(int i=0;i<allYeasts.getCount();i++) {
			
			adapterForSpinner.add(allYeasts.getString(1));
			allYeastIds.add(allYeasts.getInt(0));
			allNames.add(allYeasts.getString(1));
			yeastAttens.add(allYeasts.getDouble(2));
			yeastFlocs.add(allYeasts.getString(3));
			allTypes.add(allYeasts.getString(4));
			allForms.add(allYeasts.getString(5));
			allMinTemps.add(allYeasts.getInt(6));
			allMaxTemps.add(allYeasts.getInt(7));
			allYeasts.moveToNext();
		}
		allYeasts.close();
		
		Spinner spinYeastFloc = (Spinner) findViewById(R.id.yeastFlocSelect);
        ArrayAdapter<CharSequence> adapterFloc =  ArrayAdapter.createFromResource(this, R.array.yeast_flocs, android.R.layout.simple_spinner_item);
        adapterFloc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYeastFloc.setAdapter(adapterFloc);
        
        yeastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The lookup goes by the chosen text, because position indexes the filtered
				// suggestion list rather than allNames.
				int curIndex = allNames.indexOf(yeastList.getText().toString());
				EditText attenuation = (EditText) findViewById(R.id.txtAtten);
				Spinner flocculation = (Spinner) findViewById(R.id.yeastFlocSelect);
				EditText min_temp = (EditText) findViewById(R.id.txtMinTemp);
				EditText max_temp = (EditText) findViewById(R.id.txtMaxTemp);
				
				// Arrays.binarySearch gives the match's index only if allFlocs is in sorted order;
				// an absent value yields a negative number.
				int flocIndex = Arrays.binarySearch(allFlocs, yeastFlocs.get(curIndex));
				
				attenuation.setText(Constants.formatDouble(ctx, yeastAttens.get(curIndex)));
				flocculation.setSelection(flocIndex);
				min_temp.setText(allMinTemps.get(curIndex).toString());
				max_temp.setText(allMaxTemps.get(curIndex).toString());
			}        	
        });
        
        // Set up the cancel button
		final Button cmdCancel = (Button) findViewById(R.id.canel);
		cmdCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
        
        // Set up the done button
		final Button cmdDone = (Button) findViewById(R.id.add);
		cmdDone.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				
				if(validate()){
					
					EditText attenuation = (EditText) findViewById(R.id.txtAtten);
					Spinner flocculation = (Spinner) findViewById(R.id.yeastFlocSelect);
					EditText min_temp = (EditText) findViewById(R.id.txtMinTemp);
					EditText max_temp = (EditText) findViewById(R.id.txtMaxTemp);
					
					// A typed name that is not in the database gives -1, leaving type and form as
					// empty strings.
					int curIndex = allNames.indexOf(yeastList.getText().toString());
					String form = "";
					String type = "";
					if (curIndex >= 0) {
						type = allTypes.get(curIndex);
						form = allForms.get(curIndex);
					}
					
					// Edit mode updates the parcelable loaded from the extras in place instead of
					// creating a new object.
					if(extras.getBoolean("Edit", false)) {
						curYeast.Name = yeastList.getText().toString();
						curYeast.Attenuation =  Constants.parseDouble(ctx,attenuation.getText().toString());
						curYeast.Flocculation = flocculation.getSelectedItem().toString();
						curYeast.Min_Temperature = Integer.parseInt(min_temp.getText().toString());
						curYeast.Max_Temperature = Integer.parseInt(max_temp.getText().toString());
						curYeast.Type = type;
						curYeast.Form = form;
					}
					else {
						curYeast = new Recipe_Yeast(
								yeastList.getText().toString(),
								Constants.parseDouble(ctx,attenuation.getText().toString()),
								flocculation.getSelectedItem().toString(),
								type,
								form,
								Integer.parseInt(min_temp.getText().toString()),
								Integer.parseInt(max_temp.getText().toString()));
					}
					intent.putExtra("Type", "Yeast");
					intent.putExtra("yeast", curYeast);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					// validate shows no message itself, so this one generic toast covers any empty
					// field.
					Toast.makeText(ctx, "All fields must be filled in", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		if(extras.getBoolean("Edit", false)) {
			EditText attenuation = (EditText) findViewById(R.id.txtAtten);
			Spinner flocculation = (Spinner) findViewById(R.id.yeastFlocSelect);
			EditText min_temp = (EditText) findViewById(R.id.txtMinTemp);
			EditText max_temp = (EditText) findViewById(R.id.txtMaxTemp);
			
			Button delete = (Button) findViewById(R.id.delete);
			Button update = (Button) findViewById(R.id.add);
			
			update.setText("Update");
			
			// This is the same object that done changes and delete returns.
			curYeast = extras.getParcelable("yeast");
			yeastList.setText(curYeast.Name);
			attenuation.setText(Constants.formatDouble(ctx, curYeast.Attenuation));
			min_temp.setText(String.valueOf(curYeast.Min_Temperature));
			max_temp.setText(String.valueOf(curYeast.Max_Temperature));
			
			Constants constant = new Constants();
			// Edit mode finds the spinner position through Constants.search, not the binarySearch
			// used on item click.
			int flocIndex = constant.search(allFlocs, curYeast.Flocculation);
			flocculation.setSelection(flocIndex);
			
			intent.putExtra("Edit", true);
			
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new Button.OnClickListener() {
				
				public void onClick(View v) {
					
					intent.putExtra("Type", "Yeast");
					intent.putExtra("yeast", curYeast);
					intent.putExtra("Delete", true);
					setResult(RESULT_OK, intent);	
					finish();
				}
				
			});
		}
		else {
			// Default fermentation temps when working in metric units
			if (isMetric) {
				EditText min_temp = (EditText) findViewById(R.id.txtMinTemp);
				EditText max_temp = (EditText) findViewById(R.id.txtMaxTemp);
				min_temp.setText("18");
				max_temp.setText("23");
			}
		}
	}
	
	/**
	 * Returns true only when the name, attenuation, min and max fields all have text. The
	 * flocculation spinner is not checked, and numeric format is left to parsing in the done
	 * handler.
	 */
	private boolean validate() {
		boolean retval = true;
		
		AutoCompleteTextView yeastList = (AutoCompleteTextView) findViewById(R.id.yeastSelect);
		EditText attenuation = (EditText) findViewById(R.id.txtAtten);
		EditText min_temp = (EditText) findViewById(R.id.txtMinTemp);
		EditText max_temp = (EditText) findViewById(R.id.txtMaxTemp);
		
		if(yeastList.getText().toString().equals("")){
			retval = false;			
		}
		
		if(attenuation.getText().toString().equals("")){
			retval = false;			
		}
		
		if(min_temp.getText().toString().equals("")){
			retval = false;			
		}
		
		if(max_temp.getText().toString().equals("")){
			retval = false;			
		}
		
		return retval;
		
	}

}
