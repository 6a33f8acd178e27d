/*
 * Shows the saved recipes in a list and lets the user open, edit, brew or delete them. It also
 * offers once to import recipes from another app's content provider, and otherwise counts views
 * before asking for a rating. updateRecipeList reads every recipe through DBAdapter and rebuilds
 * recipeList in the same order as the list adapter, so a row position indexes straight into it.
 * Row clicks go to the host activity through the listener set in onAttach, while context menu
 * actions call sibling fragments found by id. The preferences "AskUpgrade" and "ViewCount" decide
 * whether the import and rating prompts still appear.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.syvovia.brewassist2.providers.Brew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecipeList_frag extends SherlockFragment implements AdListener{
	
	/**
	 * askToRate shows the dialog once the stored count reaches this value; a count of 3 is raised
	 * to 4, and the view after that shows the dialog.
	 */
	private final int VIEW_COUNT_TO_RATE = 4;
	private Menu main_menu;
	/**
	 * Replaced on each updateRecipeList call and filled in the same order as the adapter, so a row
	 * position or context menu id can index it directly.
	 */
	ArrayList<recipeListItem> recipeList;
	/**
	 * Set in onCreateView; updateRecipeList and onActivityCreated find the ListView inside it, so
	 * they need onCreateView to have run first.
	 */
	private View viewer = null;
	private LayoutInflater inflate;
    private MenuInflater menu_inflater;

    private ListView recipeListView;
    /**
     * Assigned in onAttach only when the host activity implements OnRecipeSelectedListener.
     */
    private OnRecipeSelectedListener recipeSelectedListener;
    
    /**
     * getLockOutKey joins some of these strings into the selection argument passed with every
     * content provider query in this class.
     */
    private static final String LOCKOUT_KEY1 = "TgeuaAUJ",
    		LOCKOUT_KEY2 = "DvdKrgC8", 
    		LOCKOUT_KEY3 = "aJn7vc4o", 
    		LOCKOUT_KEY4 = "CJZdcK6s", 
    		LOCKOUT_KEY5 = "yyxUcF8S";
    
    
/**
 * Runs on a long press of the list registered in onActivityCreated and adds the recipe edit,
 * delete and brew items.
 */
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	MenuInflater infl = getActivity().getMenuInflater();
	infl.inflate(R.menu.context_menu_recipe, menu);
}
	
@Override
public boolean onContextItemSelected(MenuItem item) {
	// ArrayAdapter uses the row position as the item id, so info.id is a position in recipeList
	// and not a database id.
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	switch(item.getItemId()){
		case R.id.menu_recipe_edit:
			RecipeView_frag view = (RecipeView_frag)getFragmentManager()
					.findFragmentById(R.id.tutview_fragment);
			RecipeBrew_frag brew = (RecipeBrew_frag)getFragmentManager().findFragmentById(R.id.brew_fragment);
			// When the view pane is on screen, the recipe loads in place; otherwise the RecipeList
			// activity starts with the id as the "Recipe_Id" extra.
			if(view != null){ view.loadRecipe(recipeList.get((int)info.id).id); }
			else{
				Intent edit = new Intent(getActivity(), RecipeList.class);
				edit.putExtra("Recipe_Id", recipeList.get((int)info.id).id);
				startActivity(edit);
			}
			return true;
		case R.id.menu_recipe_delete:
			// The id is read before the list is rebuilt, because updateRecipeList replaces
			// recipeList and positions may shift.
			long recipe_id = recipeList.get((int)info.id).id;
			DBAdapter dbDelete = new DBAdapter(getActivity());
			dbDelete.open();
			dbDelete.changeDelete(recipe_id);
			dbDelete.close();
			RecipeView_frag update = (RecipeView_frag)getFragmentManager()
					.findFragmentById(R.id.tutview_fragment);
			// The view pane is moved to its no-recipe state only when it is showing the deleted
			// recipe, and this happens before the list refresh and autosync.
			if(update != null && update.getRecipeId() == recipe_id){ update.StateUpdated(RecipeView_frag.STATE_NO_RECIPE);	}
			updateRecipeList();
			if(update != null){ update.autosync(); }
			return true;
		case R.id.menu_brew:
			RecipeView_frag recipeView = (RecipeView_frag)getFragmentManager()
					.findFragmentById(R.id.tutview_fragment);
			RecipeBrew_frag brew_frag = (RecipeBrew_frag)getFragmentManager().findFragmentById(R.id.brew_fragment);
			// Brewing goes through the view pane when it exists; otherwise the id goes straight to
			// the brew fragment.
			if(recipeView != null){ recipeView.goToBrew(recipeList.get((int)info.id).id);	}
			else { brew_frag.openRecipe(recipeList.get((int)info.id).id); }
			return true;
		default:
			return super.onContextItemSelected(item);
	}
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	// The instance is retained across configuration changes, but onCreateView still runs again and
	// rebuilds the list from the database.
	setRetainInstance(true);
}

@Override
public void onDestroy() {
	super.onDestroy();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	this.inflate = inflater;
	viewer = inflater.inflate(R.layout.recipe_list, container, false);
	
	// Fills the list each time the view is created, before the prompts below can appear over it.
	updateRecipeList();
	Constants.displayAd(viewer);

	// The import prompt takes priority, so askToRate, including its count increment, runs only
	// when no import is offered.
	if (upgradeRequired()){
		askToUpgradeFromBaf();
	}
	else{ askToRate(); }
	Button btnCreateRecipe = (Button) viewer.findViewById(R.id.btnCreateNewRecipe);
	btnCreateRecipe.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecipeView_frag view = (RecipeView_frag)getFragmentManager()
					.findFragmentById(R.id.tutview_fragment);
			// The create button does nothing when no view pane is present.
			if(view != null){ view.createRecipe(); }
		}
	});

	RelativeLayout house_ad = (RelativeLayout)viewer.findViewById(R.id.house_ad);
	house_ad.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The house ad opens Constants.MARKET_URL in whatever app handles the view intent.
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URL));	
	    	   startActivity(browse);	
		}
	});
	
	return viewer;
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	recipeListView = (ListView) viewer.findViewById(R.id.listRecipes);
	// Registering the list here makes long presses on its rows call onCreateContextMenu.
	registerForContextMenu(recipeListView);
}

/**
 * Builds a fresh adapter and recipeList, attaches the adapter, then adds one item per row from
 * getAllRecipes, taking column 1 as the name and column 0 as the id. Exceptions are caught and
 * ignored, so a failure leaves the list holding whatever rows were added before it.
 */
public void updateRecipeList() {
	ArrayAdapter<recipeListItem> adapterRecipes = new ArrayAdapter<recipeListItem>(getActivity(),R.layout.list_item_recipe);
	recipeList = new ArrayList<recipeListItem>();
	recipeListView = (ListView) viewer.findViewById(R.id.listRecipes);
        
	try{ recipeListView.setAdapter(adapterRecipes);  }
	catch (Exception e){ e.toString(); }
	try{
		DBAdapter recipes = new DBAdapter(getActivity());
		recipes.open();
	
		Cursor allRecipes = recipes.getAllRecipes();
	
		// moveToFirst is false for an empty cursor, so no recipes leaves an empty list.
		if(allRecipes.moveToFirst()){
			do{
				recipeListItem recipe = new recipeListItem(allRecipes.getString(1), allRecipes.getLong(0));
				adapterRecipes.add(recipe);
				recipeList.add(recipe);
			}while(allRecipes.moveToNext());
		}
		allRecipes.close();
		recipes.close();
		// The click handler indexes recipeList by position, which holds because items went into
		// the adapter and the list together.
		recipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				recipeSelectedListener.onRecipeSelected(recipeList.get(position).id);
			}
		});
	}catch(Exception e){ e.toString(); }	
}

/**
 * Copy Now and No Thanks both store AskUpgrade as false, which stops upgradeRequired from
 * returning true again. Maybe Later stores true, so the prompt comes back on the next view.
 */
public void askToUpgradeFromBaf(){
	//prompt with dialog to upgrade from old app
	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
	alertDialog.setTitle("Brewing Assistant Free Recipes");
	alertDialog.setMessage(
		"It looks like you have the Brewing Assistant Free app installed. Would you like to copy over your recipes?");
	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Copy Now", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Turn off ask
					SharedPreferences app_preferences =
		        		PreferenceManager.getDefaultSharedPreferences(getActivity());
		        	SharedPreferences.Editor editor = app_preferences.edit();
		        	editor.putBoolean("AskUpgrade", false);
		        	editor.commit();
		        	
		        	ContentResolver cr = getActivity().getContentResolver();
					// Uses the same URI and selection as upgradeRequired; loadRecipesFromBaf
					// closes this cursor when it finishes.
					Cursor cur = cr.query(Brew.Brews.RECIPES, null,getLockOutKey(), null, null);
					//load recipes
					String recipesPulled = loadRecipesFromBaf(cur);
					// The toast shows the summary and any error text that loadRecipesFromBaf
					// builds.
					Toast.makeText(getActivity(), recipesPulled, Toast.LENGTH_LONG).show();
				}
			});
	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No Thanks", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Turn off ask
					SharedPreferences app_preferences =
		        		PreferenceManager.getDefaultSharedPreferences(getActivity());
		        	SharedPreferences.Editor editor = app_preferences.edit();
		        	editor.putBoolean("AskUpgrade", false);
		        	editor.commit();	
				}
			});
	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Maybe Later", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//keep asking
					SharedPreferences app_preferences =
		        		PreferenceManager.getDefaultSharedPreferences(getActivity());
		        	SharedPreferences.Editor editor = app_preferences.edit();
		        	editor.putBoolean("AskUpgrade", true);
		        	editor.commit();	
				}
			});
        alertDialog.show();
}

/**
 * A stored ViewCount of -1 fails both tests, so the prompt never appears again after Rate Now or
 * Never Show Again. Values from 0 to 3 only go up by one. At 4 or more the dialog shows without an
 * increment, so it repeats on every view until a button is pressed.
 */
public void askToRate(){
	//if viewCount greater than number, ask to rate
	//4 by default
	SharedPreferences app_preferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
	int viewCount = app_preferences.getInt("ViewCount", 0);
	if(viewCount >= VIEW_COUNT_TO_RATE){
		askToRateDialog();
	}
	else if(viewCount >= 0){ //0 is default
		//if viewCount greater than or equal to 0, increment viewCount
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("ViewCount", ++viewCount);
		editor.commit();	
	}
}

/**
 * Each button rewrites ViewCount: -1 silences the prompt for good, and 0 restarts the count, so
 * the dialog returns after four more calls to askToRate.
 */
private void askToRateDialog(){
	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
	alertDialog.setTitle("Please Rate");
	alertDialog.setMessage(
	    "Thank you for using the Brewing Assistant. We'd really appreciate it if you could take a moment of your time to rate the app.");
	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Rate Now", 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	//set viewCount to -1
	            	SharedPreferences app_preferences =
	                	PreferenceManager.getDefaultSharedPreferences(getActivity());
	                SharedPreferences.Editor editor = app_preferences.edit();
	                editor.putInt("ViewCount", -1);
	                editor.commit();
	                
	            	// The preference is saved before the rating page opens.
	            	Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.RATE_URL));	
	            	   startActivity(browse);	
	            }
	    });
	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Never Show Again", 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	//set viewCount to -1
	            	SharedPreferences app_preferences =
	                	PreferenceManager.getDefaultSharedPreferences(getActivity());
	                SharedPreferences.Editor editor = app_preferences.edit();
	                editor.putInt("ViewCount", -1);
	                editor.commit();
	            }
	    });
	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Remind Me Later", 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	//set viewCount to 0
	            	SharedPreferences app_preferences =
	                	PreferenceManager.getDefaultSharedPreferences(getActivity());
	                SharedPreferences.Editor editor = app_preferences.edit();
	                editor.putInt("ViewCount", 0);
	                editor.commit();
	            }
	    });
	alertDialog.show();
}

/**
 * Row model for the adapter. ArrayAdapter shows toString, so the row text is the recipe name, and
 * id is the database id passed to the listener.
 */
class recipeListItem{
	String name;
	long id;
	
	public recipeListItem(String recipeName, long recipeId){
		name = recipeName;
		id = recipeId;
	}
	
	@Override
	public String toString(){
		return name;
	}

}

/**
 * The host activity implements this to receive the database id of a clicked row.
 */
public interface OnRecipeSelectedListener {
	public void onRecipeSelected(long id);
}

@Override
public void onAttach(Activity activity) {
	super.onAttach(activity);

	try {
		// A host that does not implement the interface gets a toast with the exception text, and
		// the listener stays unset.
		recipeSelectedListener = (OnRecipeSelectedListener) activity;
	} catch (ClassCastException e) {
		Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
	}
}

/**
 * Returns true only when the provider query gives a non-null cursor with at least one row and
 * AskUpgrade is true, which is the default. An empty result stores AskUpgrade as false, so later
 * calls return false. A null cursor returns false and leaves the preference as it is.
 */
public boolean upgradeRequired(){
	boolean retval = false;
	ContentResolver cr = getActivity().getContentResolver();
	Cursor cur = cr.query(Brew.Brews.RECIPES, null,getLockOutKey(), null, null);
	
	if (cur!=null){
		if(cur.getCount()>0){
			SharedPreferences app_preferences =
	        	PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean askUpgrade = app_preferences.getBoolean("AskUpgrade", true);
			if(askUpgrade){retval = true; }
			else  {retval = false; }
		}
		else{
			//no recipes to pull from the free app; set prefs to false
			SharedPreferences app_preferences =
	        	PreferenceManager.getDefaultSharedPreferences(getActivity());
        	SharedPreferences.Editor editor = app_preferences.edit();
        	editor.putBoolean("AskUpgrade", false);
        	editor.commit();	
			retval = false;
		}
		cur.close();
	}
	return retval;
}
/**
 * Joins three of the key constants in a fixed order into the selection string used by every
 * provider query here.
 */
private static String getLockOutKey(){
    return LOCKOUT_KEY2 + LOCKOUT_KEY3 + LOCKOUT_KEY5;
}

/**
 * Each incoming recipe is matched to a local one by the hash in column 20. An unmatched recipe is
 * inserted. A matched recipe is replaced only when its column 16 timestamp is later. The incoming
 * id (column 0) and the new local id are added at the same index in two parallel lists, which then
 * remap the child rows (grains, hops, misc, yeasts, mash and sparge steps) to the new recipes.
 */
private String loadRecipesFromBaf(Cursor recipes){
	String retval = "";
	//first load all recipes
	DBAdapter db = new DBAdapter(getActivity());
	db.open();
	ArrayList<Long> old_recipe_ids = new ArrayList<Long>();
	ArrayList<Long> new_recipe_ids = new ArrayList<Long>();
	//get hashes for comparison (column 20 holds the recipe hash, 16 the update date)
	Cursor baRecipes = db.getAllRecipeInfo();
	// Array index equals cursor position, so a match index can be passed straight to
	// baRecipes.moveToPosition.
	String[] baRecipeHashes = new String[baRecipes.getCount()];int baRecipeCount = 0;
	while(baRecipes.moveToNext()){
		baRecipeHashes[baRecipeCount++] = baRecipes.getString(20);
	}//cursor set to end of recipes now
	
	//dumb search through existing recipes for hash match 
	Constants constants = new Constants();
	int found, updatedCount = 0,  recipe_count = 0, errorCount = 0,
			addedCount = 0;
	String error = "", errorRecipe;
	while(recipes.moveToNext()){
		// A non-negative result is used as a position in both baRecipeHashes and baRecipes.
		found = constants.search(baRecipeHashes, recipes.getString(20),-1);
		if(found>=0){//hash found in existing recipes
			try{
				// "kk" is the 1–24 hour field, and both timestamps are parsed with the same
				// pattern.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
				baRecipes.moveToPosition(found);
				long baUpdateTime = sdf.parse(baRecipes.getString(16)).getTime();
				long bafUpdateTime = sdf.parse(recipes.getString(16)).getTime();
				// A tie or an older incoming time leaves the local recipe as it is, and it counts
				// as unchanged.
				if(bafUpdateTime > baUpdateTime){
					updatedCount++;
					//delete old
					db.deleteIngreds(baRecipes.getLong(0));
					db.deleteRecipe(baRecipes.getLong(0));
					//add new
					long id = db.newRecipe(recipes.getString(20), 
							recipes.getString(1),	recipes.getInt(3),
							recipes.getInt(13),	recipes.getInt(6),
							recipes.getDouble(4),	recipes.getDouble(5),
							recipes.getDouble(7),	recipes.getString(12),
							recipes.getString(15),recipes.getString(16),
							recipes.getInt(18)==1,	recipes.getString(19),
							recipes.getString(21),recipes.getString(22),
							recipes.getString(23),recipes.getDouble(24),
							recipes.getDouble(25),	recipes.getDouble(26), 
							recipes.getString(27),recipes.getDouble(28));
					// old_recipe_ids and new_recipe_ids stay aligned by index, which lets indexOf
					// on the old list find the matching new id.
					old_recipe_ids.add(recipes.getLong(0));
					new_recipe_ids.add(id);
				}
			}catch(Exception e){
				errorRecipe = recipes.getString(1);
				// The first failure starts the text with "Error pulling recipes: " and later ones
				// add ", " plus the name. A failed recipe is not added to either count, so the
				// summary reports it as unchanged.
				error += error.length() > 0? ", " + 
					errorRecipe: "Error pulling recipes: " + errorRecipe;
				errorCount++;
			}
		}//if hash not found in existing recipes -> new recipe
		else{
			//add new
			long id = db.newRecipe(recipes.getString(20), 
					recipes.getString(1),	recipes.getInt(3),
					recipes.getInt(13),	recipes.getInt(6),
					recipes.getDouble(4),	recipes.getDouble(5),
					recipes.getDouble(7),	recipes.getString(12),
					recipes.getString(15),recipes.getString(16),
					recipes.getInt(18)==1,	recipes.getString(19),
					recipes.getString(21),recipes.getString(22),
					recipes.getString(23),recipes.getDouble(24),
					recipes.getDouble(25),	recipes.getDouble(26), 
					recipes.getString(27),recipes.getDouble(28));
			old_recipe_ids.add(recipes.getLong(0));
			new_recipe_ids.add(id);addedCount++;
		}
		recipe_count++;
	}
	
	// For example, 5 incoming recipes with 2 added and 1 updated give "2 recipes added, 1 recipes
	// updated and 2 recipes unchanged", followed by any error text.
	retval = addedCount + " recipes added, " + updatedCount + 
		" recipes updated and " + (recipe_count - addedCount - updatedCount) + 
		" recipes unchanged";
	retval += error;
	
	// Child rows whose recipe was not copied (indexOf gives -1) are skipped. A failure ends the
	// loop for the rest of that section and adds its error line, while the other sections still run.
	int id_conv;
	ContentResolver cr = getActivity().getContentResolver();
	//Fermentables
	try{
		Cursor grains = cr.query(Brew.Brews.FERMENTABLES, null, getLockOutKey(), null, null);
		while(grains.moveToNext()){
			// Column 1 of each child row is the incoming recipe id; its index in old_recipe_ids
			// picks the new recipe id at the same index.
			id_conv = old_recipe_ids.indexOf(grains.getLong(1));
			if(id_conv < 0) continue;
			db.addUserGrain(new_recipe_ids.get(id_conv), 
					grains.getString(2),
					grains.getString(3),
					grains.getDouble(4),
					grains.getDouble(5),
					grains.getDouble(7),
					grains.getDouble(6));
		}
		grains.close();
	} catch(Exception e){ retval += "\nError pulling grains."; }
	
	try{//Hops
		Cursor hops = cr.query(Brew.Brews.HOPS, null, getLockOutKey(), null, null);
		while(hops.moveToNext()){
			id_conv = old_recipe_ids.indexOf(hops.getLong(1));
			if(id_conv < 0) continue;
			db.addUserHop(new_recipe_ids.get(id_conv), 
					hops.getString(2),
					hops.getDouble(3),
					hops.getDouble(4),
					hops.getString(5),
					hops.getInt(6),
					hops.getString(7));
		}
		hops.close();
	}catch(Exception e){ retval += "\nError pulling hops."; }
	
	try{//Miscellaneous
		Cursor miscs = cr.query(Brew.Brews.MISCS, null, getLockOutKey(), null, null);
		while(miscs.moveToNext()){
			id_conv = old_recipe_ids.indexOf(miscs.getLong(1));
			if(id_conv < 0) continue;
			db.addUserMisc(new_recipe_ids.get(id_conv),
					miscs.getString(2),
					miscs.getString(3),
					miscs.getString(4),
					miscs.getInt(5),
					miscs.getString(6),
					miscs.getDouble(7),
					miscs.getString(8));
		}
		miscs.close();
	}catch(Exception e){ retval += "\nError pulling Miscellaneous."; }
	
	try{//Yeasts
		Cursor yeasts = cr.query(Brew.Brews.YEASTS, null, getLockOutKey(), null, null);
		while(yeasts.moveToNext()){
			id_conv = old_recipe_ids.indexOf(yeasts.getLong(1));
			if(id_conv < 0) continue;
			db.addUserYeast(new_recipe_ids.get(id_conv),
					yeasts.getString(2),
					yeasts.getString(3),
					yeasts.getString(4),
					yeasts.getDouble(5),
					yeasts.getDouble(6),
					yeasts.getString(7),
					yeasts.getInt(8), 
					yeasts.getInt(9));
		}
		yeasts.close();
	}catch(Exception e){ retval += "\nError pulling yeasts."; }
	
	try{//Mash Steps
		Cursor mash = cr.query(Brew.Brews.MASH_STEPS, null, getLockOutKey(), null, null);
		while(mash.moveToNext()){
			id_conv = old_recipe_ids.indexOf(mash.getLong(1));
			if(id_conv < 0) continue;
			db.addUserMashStep(new_recipe_ids.get(id_conv),
					mash.getString(2),
					mash.getString(3),
					mash.getDouble(5),
					mash.getInt(6),
					mash.getDouble(4),
					mash.getDouble(7));
		}
		mash.close();
	}catch(Exception e){ retval += "\nError pulling mash steps."; }
		
	try{//Sparge Steps
		Cursor sparge = cr.query(Brew.Brews.SPARGE_STEPS, null, getLockOutKey(), null, null);
		while(sparge.moveToNext()){
			id_conv = old_recipe_ids.indexOf(sparge.getLong(1));
			if(id_conv < 0) continue;
			db.addUserSpargeStep(new_recipe_ids.get(id_conv),
					sparge.getString(2),
					sparge.getDouble(4),
					sparge.getInt(5),
					sparge.getDouble(3),
					sparge.getDouble(6));
		}
		sparge.close();
	}catch(Exception e){ retval += "\nError pulling sparge steps."; }
	
	// Both recipe cursors and the database are closed only after every child section has run, and
	// the list is then rebuilt so imported recipes appear.
	recipes.close();
	baRecipes.close();
	db.close();
	updateRecipeList();
	return retval;
}



@Override
public void onAdCollapsed(AdLayout arg0) {
}

@Override
public void onAdExpanded(AdLayout arg0) {
}

@Override
public void onAdFailedToLoad(AdLayout arg0, AdError arg1) {
	// When the ad listener reports a failed load, Constants.displayAdmob is called with the
	// fragment's root view.
	Constants.displayAdmob(viewer);
}

@Override
public void onAdLoaded(AdLayout arg0, AdProperties arg1) {
}

}
