/*
 * Hosts the brew fragment from its layout and passes each recipe id chosen in the list fragment on
 * to that fragment's openRecipe. isRunning is false after onCreate and becomes true in onStart.
 */
package com.syvovia.brewassist2;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class RecipeBrew extends SherlockFragmentActivity implements RecipeList_frag.OnRecipeSelectedListener{

	boolean isRunning = false;
	
	RecipeBrew_frag viewer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_brew_frag);
		isRunning = false;
		// onRecipeSelected relies on this lookup finding the fragment declared in
		// recipe_brew_frag.
		viewer = (RecipeBrew_frag)getSupportFragmentManager().findFragmentById(R.id.brew_fragment);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isRunning = true;
	}
	
	@Override
	public void onRecipeSelected(long id) {
		viewer.openRecipe(id);
	}
	
	public void addAlarm(String name, long alarmTime, int pos) {
	}

}
