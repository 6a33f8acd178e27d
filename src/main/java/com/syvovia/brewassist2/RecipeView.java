/*
 * Shows a single recipe full screen by hosting RecipeView_frag: it loads the layout, finds the
 * fragment by id, enables its options menu and loads the recipe named by the "Id" int extra, while
 * every menu click is passed to the fragment's menu_click.
 */
package com.syvovia.brewassist2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class RecipeView extends SherlockFragmentActivity {
	RecipeView_frag viewer;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		return viewer.menu_click(item.getItemId());
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.recipe_view_frag);
		
		Intent launchingIntent = getIntent();
		Bundle extras = launchingIntent.getExtras();
		
		viewer = (RecipeView_frag) getSupportFragmentManager()
				.findFragmentById(R.id.tutview_fragment);
        viewer.setHasOptionsMenu(true);
		// Bundle.getInt gives 0 when the "Id" key is absent.
		viewer.loadRecipe(extras.getInt("Id"));
	}
}
