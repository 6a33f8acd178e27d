package com.syvovia.brewassist2;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The launcher: the recipe list beside the recipe view and mash fragments. Started again with a
 * "Recipe_Id" extra, it opens that recipe.
 */
public class RecipeList extends SherlockFragmentActivity implements RecipeList_frag.OnRecipeSelectedListener, DBAdapter.dbUpgradeListener {
	RecipeView_frag viewer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_view_frag);
		
		viewer = (RecipeView_frag) getSupportFragmentManager()
				.findFragmentById(R.id.tutview_fragment);
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("Recipe_Id")){
			viewer.loadRecipe(extras.getLong("Recipe_Id"));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return viewer.menu_click(item.getItemId());
	}
	
	@Override
	public void onRecipeSelected(long id) {
		viewer.loadRecipe(id);
	}
	
	@Override
	public void upgradeError() {
		finish();
	}
	
	/**
	 * Back leaves the edit view through the save question and the mash view for the state it was
	 * opened from.
	 */
	@Override
	public void onBackPressed() {
		if(viewer.getState() == RecipeView_frag.STATE_RECIPE_EDIT){
			viewer.askSave(1);
		}else if(viewer.getState() == RecipeView_frag.STATE_RECIPE_MASH){
			RecipeMash_frag mashView = (RecipeMash_frag) getSupportFragmentManager().findFragmentById(R.id.mashView_fragment);
			viewer.StateUpdated(mashView.getPreviousState());
		}else{
			super.onBackPressed();
		}
	}
}
