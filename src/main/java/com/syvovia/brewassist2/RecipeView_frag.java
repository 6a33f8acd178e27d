/*
 * Shows and edits one brewing recipe held in curRecipe, and moves the screen between a default
 * view, the edit view and a mash fragment. It does this by changing the layout weights of three
 * sibling fragments that it finds by id. Grains, hops, yeasts, misc items, notes, recipe info and
 * login are each edited in a separate activity started with startActivityForResult.
 * onActivityResult branches on the returned "Type" extra, updates the recipe's lists, reruns the
 * recipe's gravity, IBU, ABV and SRM calculations, and redraws the matching rows and summary
 * fields. Each ingredient row is inflated into a RelativeLayout under its item's viewId and placed
 * with RelativeLayout.BELOW under the row of the previous item in the recipe's list. Loading a
 * recipe runs its Load and calculations in an AsyncTask and rebuilds every row afterwards, while
 * saving, deleting and logging in can start a sync through Update when the UserCrypt preference is
 * set.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.text.NumberFormat;

/**
 * Retained across configuration changes by setRetainInstance in onCreate, so curRecipe,
 * current_state and the saved menu references outlive each activity, while viewer, inflate and ctx
 * are replaced whenever onCreateView runs again.
 */
public class RecipeView_frag extends SherlockFragment {

	//recipe state
	public int current_state = 0;
	/**
	 * Public and static, unlike the other menu ids, and used as a case label in menu_click
	 * alongside the instance constants below.
	 */
	public static final int MENU_RECIPE_SYNC_RECIPES = R.id.menu_sync_recipes;
	/**
	 * State codes stored in current_state. StateUpdated has branches for edit, mash and logged-in,
	 * and any other code, such as STATE_NO_RECIPE or STATE_RECIPE_FERMENT, falls into its
	 * default-screen branch.
	 */
	public static final int STATE_NO_RECIPE = 0;
	public static final int STATE_RECIPE_MASH = 2;
	public static final int STATE_RECIPE_EDIT = 1;
	public static final int STATE_RECIPE_FERMENT = 3;
	public static final int STATE_RECIPE_DEFAULT_LOGGED_IN = 4;
	/**
	 * Cached by onCreateView from the isPhone() method of the same name. StateUpdated reads this
	 * field, but onCreateOptionsMenu calls the method and so reads the list fragment's layout
	 * weight directly.
	 */
	public boolean isPhone = true;
	
	//Recipe Menu Buttons
	private final int MENU_RECIPE_NEW = R.id.menu_recipe_new;
	/**
	 * Menu item ids that menu_click matches in its switch; each one maps to a single action there.
	 */
	private final int MENU_RECIPE_SAVE = R.id.menu_save;
	private final int MENU_RECIPE_SAVE_AS = R.id.menu_save_as;
	private final int MENU_RECIPE_DELETE = R.id.menu_delete;
	private final int MENU_RECIPE_INFO = R.id.menu_edit_name;
	private final int MENU_RECIPE_PRIVATE = R.id.menu_edit_public;
	private final int MENU_RECIPE_UNITS = R.id.menu_edit_metric;
	private final int MENU_RECIPE_BREW = R.id.menu_brew;
	private final int MENU_RECIPE_SYNC_INGREDIENTS = R.id.menu_sync_ingredients;
	private final int MENU_RECIPE_SYNC_LOGOUT = R.id.menu_sync_logout;
	
	//Layout objects
	private View viewer = null;
	
	/**
	 * Holds the last intent built by goToBrew; a new intent is created for each brew request.
	 */
	Intent brew;
	/**
	 * Looked up again on every updateRecipeName call, so it always points into the current viewer.
	 */
	private TextView txtRecipeName = null;
	
	/**
	 * The recipe being shown and edited. It is replaced when a new recipe is created, before a
	 * load, and through recipeUpdated. The order of its All* lists decides how the rows are
	 * chained on screen.
	 */
	public Recipe curRecipe = null;
	/**
	 * Activity reference used for toasts, the Save As dialog and LoadRecipeTask's ProgressDialog;
	 * it is set in both onCreate and onCreateView.
	 */
	private Context ctx;
	/**
	 * Inflater saved by onCreateView and used by the add*View methods to build ingredient rows; it
	 * is null until the first view is created.
	 */
	private LayoutInflater inflate;
	/**
	 * Saved together with main_menu in onCreateOptionsMenu so that StateUpdated can swap menu
	 * resources later; both stay null until the options menu has been built.
	 */
	MenuInflater menu_inflater;
	Menu main_menu;
	
	/**
	 * Chooses which menu to inflate. On a phone the choice is made by current_state first and the
	 * saved username second; on a tablet only the username decides. Login is judged here by
	 * "username", whereas StateUpdated and sync check "UserCrypt". Logout removes both keys, so
	 * the two checks agree after a logout.
	 */
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater){
		
		this.menu_inflater = inflater;
		this.main_menu = menu;
		
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(this.isPhone()){
			// Clears the menu first because StateUpdated may already have inflated items into this
			// same Menu object.
			this.main_menu.clear();
			if(this.current_state == this.STATE_RECIPE_EDIT){
				this.menu_inflater.inflate(R.menu.action_menu_edit, this.main_menu);
			}else if(this.current_state == this.STATE_RECIPE_DEFAULT_LOGGED_IN){
				this.menu_inflater.inflate(R.menu.action_menu_default_logged_in, this.main_menu);
			}else if(!app_preferences.getString("username", "").equals("")){
				this.menu_inflater.inflate(R.menu.action_menu_default_logged_in, this.main_menu);
			}else{
				this.menu_inflater.inflate(R.menu.action_menu_default, this.main_menu);
			}
		}else{
		//if tablet do this
			if(!app_preferences.getString("username", "").equals("")){
				//Logged In Menu
				inflater.inflate(R.menu.action_menu_default_logged_in, menu);
			}else{
				//local recipe menu only
				inflater.inflate(R.menu.action_menu_default, menu);
			}
		}

	}
	
	/**
	 * Runs only once for each fragment instance, because a retained fragment skips onCreate on
	 * rotation. The autosync below therefore happens once per instance and not on every rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation; the views are still destroyed and
		// rebuilt, and onCreateView handles that.
		setRetainInstance(true);
		// Set before autosync runs, because autosync's toast needs ctx.
		ctx = getActivity();
		
		// Without this call the framework never invokes onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		
		getActivity().getMenuInflater();
		autosync();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // With a recipe in memory, reapplies the saved state so the fragment weights, the visible
	    // panels and the menu match again after the views were rebuilt. StateUpdated needs viewer
	    // and the sibling fragments' views, which exist by onStart.
	    if(this.curRecipe != null){
	    	this.StateUpdated(this.current_state);
	    }
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.inflate = inflater;
		// A retained fragment gets a new activity after rotation.
		ctx = getActivity();
		
		// Inflated with attachToRoot false so the framework, not this method, attaches the
		// returned view to container.
		viewer = inflater.inflate(
				R.layout.recipe_view, container, false);
		
		// isPhone() reads the list fragment's LayoutParams, so the list fragment's view must
		// already exist when this view is created.
		this.isPhone = this.isPhone();
		
		// On the first view there is no recipe, so an empty one is made. On a later view, for
		// example after rotation, loadRecipe(-1) recomputes the kept recipe without reading the
		// database and rebuilds its rows in the new viewer.
		if(curRecipe == null){
			curRecipe = new Recipe(getActivity());
		}else{
			//if there is already a recipe in memory, reload it
			this.loadRecipe(-1);
		}

		//Set the ad
		Constants.displayAd(viewer);
		
		// Tapping the house ad opens Constants.MARKET_URL with an ACTION_VIEW intent.
		RelativeLayout house_ad = (RelativeLayout) viewer.findViewById(R.id.house_ad);
		house_ad.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				//Jump to market...
				Intent browse = new Intent(Intent.ACTION_VIEW,
						Uri.parse(Constants.MARKET_URL));  
				startActivity(browse);
			} 
		});   
		
		
		
		// The info box, the calc box and the recipe name all open the same RecipeInfo editor,
		// prefilled by UpdateRecipeInfo.
		RelativeLayout recipeInfo = (RelativeLayout) viewer.findViewById(R.id.RecipeInfoBox);
		recipeInfo.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
			    UpdateRecipeInfo();
			   } 
			});
		RelativeLayout recipeCalcInfo = (RelativeLayout) viewer.findViewById(R.id.RecipeCalcInfoBox);
		recipeCalcInfo.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
			    UpdateRecipeInfo();
			   } 
			});
		TextView recipeNameInfo = (TextView) viewer.findViewById(R.id.RecipeName);
		recipeNameInfo.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
			    UpdateRecipeInfo();
			   } 
			});

		// Buttons for grains
		Button btnAddGrains = (Button) viewer.findViewById(R.id.edit_btn_add_grain);
		// Every add-ingredient button passes "Units" as "Metric" or "Standard" and uses request
		// code 1. onActivityResult ignores the request code and dispatches only on the returned
		// "Type" extra.
		btnAddGrains.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent addGrainIntent = new Intent(getActivity(), AddGrain.class);
            	if(curRecipe.isMetric()){
            		addGrainIntent.putExtra("Units", "Metric");
            	}else{
            		addGrainIntent.putExtra("Units", "Standard");
            	}
            	startActivityForResult(addGrainIntent, 1);
            }
        });

		// Buttons for hops
		Button btnAddHops = (Button) viewer.findViewById(R.id.edit_btn_add_hop);
		btnAddHops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent addHopIntent = new Intent(getActivity(), AddHop.class);
            	if(curRecipe.isMetric()){
            		addHopIntent.putExtra("Units", "Metric");
            	}else{
            		addHopIntent.putExtra("Units", "Standard");
            	}
            	startActivityForResult(addHopIntent, 1);
            }
        });
		
		// Buttons for Yeasts
		Button btnAddYeast = (Button) viewer.findViewById(R.id.edit_btn_add_yeast);
		btnAddYeast.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent addYeastIntent = new Intent(getActivity(), AddYeast.class);
            	if(curRecipe.isMetric()){
            		addYeastIntent.putExtra("Units", "Metric");
            	}else{
            		addYeastIntent.putExtra("Units", "Standard");
            	}
            	startActivityForResult(addYeastIntent, 1);
            }
        });
		
		// Buttons for Misc
		Button btnAddMisc = (Button) viewer.findViewById(R.id.edit_btn_add_misc);
		btnAddMisc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent addMiscIntent = new Intent(getActivity(), AddMisc.class);
            	if(curRecipe.isMetric()){
            		addMiscIntent.putExtra("Units", "Metric");
            	}else{
            		addMiscIntent.putExtra("Units", "Standard");
            	}
            	startActivityForResult(addMiscIntent, 1);
            }
        });
		
		// Goes through createRecipe, which first checks that style data exists before opening the
		// editor.
		Button btnCreateRecipe = (Button) viewer.findViewById(R.id.btnCreateNewRecipe);
		btnCreateRecipe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	createRecipe();
            }
        });
		
		// Syncs when a UserCrypt is stored, otherwise opens the login screen first.
		Button btnSync = (Button) viewer.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	syncRecipes();
            }
        });
		
		// Hands the screen to the mash fragment; StateUpdated passes the state being left to
		// switchToMash.
		Button btnEditMash = (Button) viewer.findViewById(R.id.edit_btn_mash);
		btnEditMash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//Switches to mash state for the current recipe
            	StateUpdated(STATE_RECIPE_MASH);
            }
        });
		
		Button btnSave = (Button) viewer.findViewById(R.id.edit_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// save() returns the recipe's own save message, and it is shown as a short toast.
            	Toast.makeText(getActivity(), save(), Toast.LENGTH_SHORT).show();
            }
        });
		
		Button btnSaveAs = (Button) viewer.findViewById(R.id.edit_btn_save_as);
		btnSaveAs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveAs();
            }
        });
		
		Button btnBrew = (Button) viewer.findViewById(R.id.edit_btn_brew);
		btnBrew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Passes 0 to askSave, which goToNext treats as going to brew once any unsaved
            	// changes have been handled.
            	askSave(0);
            }
        });
		
		// The expander's state is kept in the image tag as "min" or "max", so the layout must give
		// img_notes_expander an initial tag. Each tap swaps the drawable, the tag and the
		// visibility of the notes text together.
		RelativeLayout btnExpandNotes = (RelativeLayout) viewer.findViewById(R.id.recipe_notes_title_bar);
		btnExpandNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TextView recipeNotes = (TextView) viewer.findViewById(R.id.recipe_notes);
            	ImageView imgExpander = (ImageView) viewer.findViewById(R.id.img_notes_expander);
            	if(imgExpander.getTag().toString().equalsIgnoreCase("min")){
            		imgExpander.setImageDrawable(getResources().getDrawable(R.drawable.expander_ic_maximized_small));
            		imgExpander.setTag("max");
            		recipeNotes.setVisibility(View.VISIBLE);
            	}else{
            		imgExpander.setImageDrawable(getResources().getDrawable(R.drawable.expander_ic_minimized_small));
            		imgExpander.setTag("min");
            		recipeNotes.setVisibility(View.GONE);
            	}
            }
        });
		
		// Sends the current notes to AddNotes, and the edited text returns with Type "Notes".
		TextView btnRecipeNotes = (TextView) viewer.findViewById(R.id.recipe_notes);
		btnRecipeNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent addNotesIntent = new Intent(getActivity(), AddNotes.class);
            	addNotesIntent.putExtra("notes", curRecipe.getNotes());
            	startActivityForResult(addNotesIntent, 1);
            }
        });
		
		return viewer;
    }
	
	/**
	 * Handles only RESULT_OK, so a cancelled editor changes nothing. Every OK result must carry
	 * extras with a "Type" string, which decides the branch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode == Activity.RESULT_OK){
			// Looked up once here and used by the Grain and Recipe branches.
			RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
			// Set for every OK result, including Notes and Login, so a later askSave will prompt
			// before brewing.
			this.curRecipe.isUpdated = true;
			Bundle extras = intent.getExtras();
			// Inside each ingredient branch, "Delete" wins over "Edit". An item whose viewId is
			// not positive and has neither flag is added as new; any other result changes no list.
			if(extras.getString("Type").equalsIgnoreCase("Grain")){
				Recipe_Grain curGrain = extras.getParcelable("grain");
				if(extras.getBoolean("Delete", false)){
					// The index is found and the view removed while the grain is still in
					// AllGrains, because removeGrainView reads the neighbours at grainId-1 and
					// grainId+1. Only then is the grain removed from the list.
					int grainId = this.curRecipe.getGrainByViewId(curGrain.viewId);
					this.removeGrainView(grainId, curGrain.viewId);
					this.curRecipe.removeGrain(grainId);
				}else if(extras.getBoolean("Edit", false)){
					int grainId = this.curRecipe.getGrainByViewId(curGrain.viewId);
					// Replaces the grain at the same index, so its row and its place in the BELOW
					// chain stay as they were.
					this.curRecipe.AllGrains.set(grainId, curGrain);
					this.updateGrainView(curGrain);
				}else if(curGrain.viewId <= 0){
					curGrain.setParent(this.curRecipe);
					// The grain is added to the recipe before its view, because addGrainView uses
					// indexOf in AllGrains to find the row above.
					this.curRecipe.addGrain(curGrain);
					this.addGrainView(curGrain);
				}
				// Skipped when the last grain was deleted, which also leaves RecipeType as it was.
				if(curRecipe.AllGrains.size() > 0){
					this.updateGrainPercentages(this.curRecipe.getGrainTotalWeight());
				}
				// Recomputes the recipe's OG, IBUs, FG, ABV and SRM before the text views below
				// read them.
				this.curRecipe.updateOG();
				this.curRecipe.updateAllIBUs();
				this.curRecipe.updateFG();
				this.curRecipe.CalcABV();
				this.curRecipe.CalcSRM();
				this.UpdateGravityInfo();
				this.updateRecipeSRM();
				this.updateHopIBU();
				this.updateRecipeIBU();
				// Gives the mash fragment the changed recipe after any grain change.
				mashView.recipeUpdated(this.curRecipe);
			}else if(extras.getString("Type").equalsIgnoreCase("Hop")){
				Recipe_Hop curHop = extras.getParcelable("hop");
				if(extras.getBoolean("Delete", false)){
					int hopId = this.curRecipe.getHopByViewId(curHop.viewId);
					this.removeHopView(hopId, curHop.viewId);
					this.curRecipe.removeHop(hopId);
				}else if(extras.getBoolean("Edit", false)){
					// A hop edit goes through updateHop, and its return value is the hop whose row
					// is redrawn; grains, yeasts and misc items are replaced by index here
					// instead.
					curHop = this.curRecipe.updateHop(curHop);
					this.updateHopView(curHop);
				}else if(curHop.viewId <= 0){
					this.curRecipe.addHop(curHop);
					this.addHopView(curHop);
				}
				// Only the recipe total is refreshed here; an edited or added hop row already
				// shows its own IBU from handleHopLayout.
				this.updateRecipeIBU();
			}else if(extras.getString("Type").equalsIgnoreCase("Yeast")){
				Recipe_Yeast curYeast = extras.getParcelable("yeast");
				if(extras.getBoolean("Delete", false)){
					int yeastId = this.curRecipe.getYeastByViewId(curYeast.viewId);
					this.removeYeastView(yeastId, curYeast.viewId);
					this.curRecipe.removeYeast(yeastId);
				}else if(extras.getBoolean("Edit", false)){
					int YeastId = this.curRecipe.getYeastByViewId(curYeast.viewId);
					this.curRecipe.AllYeasts.set(YeastId, curYeast);
					this.updateYeastView(curYeast);
				}else if(curYeast.viewId <= 0){
					this.curRecipe.addYeast(curYeast);
					this.addYeastView(curYeast);
				}
				// A yeast change recomputes only FG and ABV before the gravity fields are redrawn.
				this.curRecipe.updateFG();
				this.curRecipe.CalcABV();
				this.UpdateGravityInfo();
			}else if(extras.getString("Type").equalsIgnoreCase("Misc")){
				// Misc items trigger no recipe recalculation; only their rows change.
				Recipe_Misc curMisc = extras.getParcelable("misc");
				if(extras.getBoolean("Delete", false)){
					int miscId = this.curRecipe.getMiscByViewId(curMisc.viewId);
					this.removeMiscView(miscId, curMisc.viewId);
					this.curRecipe.removeMisc(miscId);
				}else if(extras.getBoolean("Edit", false)){
					int MiscId = this.curRecipe.getMiscByViewId(curMisc.viewId);
					this.curRecipe.AllMiscs.set(MiscId, curMisc);
					this.updateMiscView(curMisc);
				}else if(curMisc.viewId <= 0){
					this.curRecipe.addMisc(curMisc);
					this.addMiscView(curMisc);
				}
			}else if(extras.getString("Type").equalsIgnoreCase("Recipe")){
				// The mash and sparge methods are captured before they are overwritten, so
				// handleMashOrSpargeChange can compare old against new.
				String mPrevMashMethod = this.curRecipe.getMashMethod();
				String mPrevSpargeMethod = this.curRecipe.getSpargeMethod();
				// "New" replaces the recipe and switches to edit. For metric input, Target and
				// Boil are divided by Constants.GalToL, stored, and then the recipe is toggled to
				// metric. An entry of T litres is therefore stored as T / GalToL before the
				// toggle.
				if(extras.getBoolean("New")){
					this.curRecipe = new Recipe(getActivity());
					this.StateUpdated(STATE_RECIPE_EDIT);
					int useUnits = extras.getInt("Units");
					if(useUnits == Constants.METRIC){
						this.curRecipe.setRecipeTargetVolume(extras.getDouble("Target") / Constants.GalToL);
						this.curRecipe.setRecipeBoilVolume(extras.getDouble("Boil") / Constants.GalToL);
						this.curRecipe.toggleRecipeMeasurementUnit();
					}else{
						this.curRecipe.setRecipeTargetVolume(extras.getDouble("Target"));
						this.curRecipe.setRecipeBoilVolume(extras.getDouble("Boil"));
					}
					// Removes the rows left over from the previous recipe, since the new recipe
					// starts with empty lists.
					this.clearGrains();
					this.clearHops();
					this.clearMiscs();
					this.clearYeasts();
				}else{
					// When editing an existing recipe the volumes are stored as given, with no
					// unit conversion, because UpdateRecipeInfo sent them in the recipe's current
					// units.
					this.curRecipe.setRecipeTargetVolume(extras.getDouble("Target"));
					this.curRecipe.setRecipeBoilVolume(extras.getDouble("Boil"));
				}
				// Copied for both new and edited recipes. An absent key yields the Bundle default
				// of null or zero.
				this.curRecipe.setRecipeName(extras.getString("Name"));
				this.curRecipe.setRecipeStyle_Name(extras.getString("Style"));
				this.curRecipe.setRecipeStyle_Letter(extras.getString("Style_Letter"));
				this.curRecipe.setRecipeStyle_Id(extras.getInt("Style_Id"));
				this.curRecipe.setRecipeStyle_Category(extras.getInt("Style_Category"));
				this.curRecipe.setRecipeBoilTime(extras.getInt("Boil_Time"));
				this.curRecipe.setRecipeMashEfficiency(extras.getDouble("Efficiency"));
				this.curRecipe.setRecipeIbuMethod(extras.getString("IBUFormula"));
				this.curRecipe.setMashMethod(extras.getString("MashMethod"));
				this.curRecipe.setSpargeMethod(extras.getString("SpargeMethod"));
				this.curRecipe.setGrainTemp(extras.getDouble("GrainTemp"));
				this.curRecipe.setInitialGrist(extras.getDouble("InitialGrist"));
				// The key is spelled "AbsorbtionRate" on both sides; UpdateRecipeInfo sends it
				// with this same spelling.
				this.curRecipe.setAbsorptionRate(extras.getDouble("AbsorbtionRate"));
				this.curRecipe.setThermalLoss(extras.getDouble("ThermalLoss"));
				// All derived values are recomputed first, and the summary fields and hop rows are
				// redrawn only afterwards.
				this.curRecipe.updateOG();
				this.curRecipe.updateFG();
				this.curRecipe.CalcABV();
				this.curRecipe.CalcSRM();
				this.curRecipe.updateAllIBUs();
				this.updateRecipeName();
				this.UpdateVolumesAndEfficiency();
				this.updateHopIBU();
				this.updateRecipeIBU();
				this.updateRecipeSRM();
				this.UpdateGravityInfo();
				// The order is fixed: the mash display is rebuilt for the recipe, then told about
				// any method change, then handed the recipe.
				mashView.initMashDisplay(this.curRecipe);
				mashView.handleMashOrSpargeChange(mPrevMashMethod, mPrevSpargeMethod);
				mashView.recipeUpdated(this.curRecipe);
			}else if(extras.getString("Type").equalsIgnoreCase("Notes")){
				curRecipe.setNotes(extras.getString("Notes"));
				// Both the recipe and the visible notes text take the returned string.
				TextView notes = (TextView) viewer.findViewById(R.id.recipe_notes);
				notes.setText(extras.getString("Notes"));
			}else if(extras.getString("Type").equalsIgnoreCase("Login")){
				// The login flag is read from the intent itself. Only a successful login switches
				// to the logged-in menu and starts the sync that the user asked for.
				if(intent.getBooleanExtra("Login", false)){
					this.StateUpdated(STATE_RECIPE_DEFAULT_LOGGED_IN);
					this.syncRecipes();
				}
			}
		}
	}
	
	/**
	 * Does nothing until onCreateView has produced a viewer. The style table is counted first, and
	 * with no styles the user is offered an ingredient update instead of a load.
	 */
	public void loadRecipe(long recipe_id){
		if(viewer != null){
			DBAdapter dbStyles = new DBAdapter(getActivity());
			dbStyles.open();
			Cursor styles = dbStyles.getAllStyleInfo();
	        dbStyles.close();
	        // The count is read after the adapter has been closed, and the cursor is closed
	        // straight after.
	        boolean hasStyles = styles.getCount() > 0;
	        styles.close();
	        
	        if(hasStyles){
				// An id of -1 means "reload the recipe already in memory": LoadRecipeTask skips
				// Load and does not switch state.
				if(recipe_id == -1){
					// Reload recipe without showing edit view
					new LoadRecipeTask(true).execute(recipe_id);
				}else{
					// A fresh Recipe is created before the task so Load fills an empty object; the
					// task then switches to the edit state.
					curRecipe = new Recipe(getActivity());
					// Show Edit Recipe View while Loading Recipe
					new LoadRecipeTask(false).execute(recipe_id);
				}
	        }else{
	        	// Ask user to update ingredients/styles
	        	this.askToUpdate();
	        }
		}
	}
	
	/**
	 * Returns true for new, sync ingredients, save, info, units, private and brew. Sync recipes,
	 * preferences, logout, save as, delete and unknown ids return false.
	 */
	public boolean menu_click(int option_id){
    	boolean retval = false;
        switch (option_id) {
        
        case MENU_RECIPE_NEW:
        	createRecipe();
        	retval = true;
            break;
        case MENU_RECIPE_SYNC_RECIPES:
        	syncRecipes();
        	break;
        case MENU_RECIPE_SYNC_INGREDIENTS:
        	// Update takes the activity twice, once for each of its two constructor parameters.
        	Update doUpdates = new Update(getActivity(), getActivity());
    		doUpdates.updateAllIngreds();
    		retval = true;
    		break;
        case R.id.menu_prefs:
        	// Launch Preference activity
			Intent editPrefs = new Intent(getActivity(), Preferences.class);
			// Passes the mash fragment's isMashOwned flag so the preferences screen gets it as
			// "MashOwned".
			editPrefs.putExtra("MashOwned", ((RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment)).isMashOwned());
			startActivity(editPrefs);
			break;
		case MENU_RECIPE_SYNC_LOGOUT:
	        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        SharedPreferences.Editor editor = app_preferences.edit();
	        // Sync and the default menu check UserCrypt, so it goes with the username.
	        editor.remove("username");
	        editor.remove("UserCrypt");
	        // commit writes the preferences before the state change below reads them.
	        editor.commit();
	        Toast.makeText(getActivity(), "You are now logged out", Toast.LENGTH_LONG).show();
			// The default state chooses its menu by UserCrypt, which was just removed, so the
			// logged-out menu is shown.
			StateUpdated(STATE_NO_RECIPE);
			break;
        case MENU_RECIPE_SAVE:
        	Toast.makeText(getActivity(), save(), Toast.LENGTH_SHORT).show();
        	retval = true;
            break;
        case MENU_RECIPE_SAVE_AS:
        	saveAs();
            break;
        case MENU_RECIPE_DELETE:
        	deleteRecipe();
            break;
        case MENU_RECIPE_INFO:
        	UpdateRecipeInfo();
        	retval = true;
            break;
        case MENU_RECIPE_UNITS:
    		// The recipe's unit flag is flipped first, because the row redraws and volume labels
    		// that follow read isMetric.
    		curRecipe.toggleRecipeMeasurementUnit();
    		toggleMeasurementUnits();
    		this.UpdateVolumesAndEfficiency();
    		curRecipe.isUpdated = true;
    		retval = true;
            break;
        case MENU_RECIPE_PRIVATE:
        	// Both a privacy toggle and a unit toggle count as unsaved changes for askSave.
        	togglePrivate();
            curRecipe.isUpdated = true;
            retval = true;
            break;
        case MENU_RECIPE_BREW:
        	askSave(0);
            retval = true;
            break;
        default:
        	retval = false;
        	break;
        }
    	return retval;
    }
	
	/**
	 * Starts RecipeBrew with the recipe id under "Recipe_Id"; goToNext passes curRecipe's id here.
	 */
	public void goToBrew(long id){
		brew = new Intent(getActivity(), RecipeBrew.class);
		brew.putExtra("Recipe_Id", id);
		startActivity(brew);
	}
	
	/**
	 * With a stored UserCrypt the sync starts at once. Otherwise Login opens, and a successful
	 * result comes back through onActivityResult's Login branch, which calls this method again.
	 */
	public void syncRecipes(){
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(!app_preferences.getString("UserCrypt", "").equals("")){
			Update doUpdates = new Update(getActivity(), getActivity());
			doUpdates.performSync(1);
		}else{
			doLogin();
		}
	}
	
	public void doLogin(){
		Intent syncRecipes = new Intent(getActivity(), Login.class);
		startActivityForResult(syncRecipes, 1);
	}
	
	/**
	 * Uses the same style-count check as loadRecipe. The RecipeInfo result comes back with Type
	 * "Recipe", and on the new-recipe path it carries "New".
	 */
	public void createRecipe(){
		// Test if we have any Styles/Ingredients
        DBAdapter dbStyles = new DBAdapter(getActivity());
        dbStyles.open();
        Cursor styles = dbStyles.getAllStyleInfo();
        dbStyles.close();
        boolean hasStyles = styles.getCount() > 0;
        styles.close();
        
        if(hasStyles){
			// Open Recipe Info dialog to get recipe
			Intent editRecipeInfo = new Intent(getActivity(), RecipeInfo.class);
			editRecipeInfo.putExtra("MashOwned", ((RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment)).isMashOwned());
			startActivityForResult(editRecipeInfo, 1);
        }else{
        	// Ask user to update ingredients/styles
        	this.askToUpdate();
        }
	}
	
	/**
	 * Not cancelable, so the user must choose Yes, which updates all ingredients, or No, which
	 * only closes the dialog.
	 */
	private void askToUpdate() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		alt_bld.setMessage("You currently don't have any ingredients. To start creating recipes, please update your ingredient list. Update?")
		 .setCancelable(false)
		 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   // Start Update
				   Update doUpdates = new Update(getActivity(), getActivity());
				   doUpdates.updateAllIngreds();
			   }
			  })
		 .setNegativeButton("No", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			    dialog.cancel();
			   }
			  });
		 AlertDialog alert = alt_bld.create();
		 // Title for AlertDialog
		 alert.setTitle("Update Ingredients?");
		 // Icon for AlertDialog
		 alert.setIcon(R.drawable.icon);
		 alert.show();
	}
	
	/**
	 * Yes saves through curRecipe.save directly, without the list refresh and autosync that save()
	 * adds.
	 */
	private void askToSave(){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		alt_bld.setMessage("Would you like to save your recipe?")
		 .setCancelable(false)
		 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   curRecipe.save();
			   }
			  })
		 .setNegativeButton("No", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			    dialog.cancel();
			   }
			  });
		 AlertDialog alert = alt_bld.create();
		 // Title for AlertDialog
		 alert.setTitle("Save Recipe?");
		 // Icon for AlertDialog
		 alert.setIcon(R.drawable.icon);
		 alert.show();
	}
	
	/**
	 * The recipe flips its own privacy flag and returns the text to display.
	 */
	public void togglePrivate(){
		TextView private_display = (TextView) viewer.findViewById(R.id.recipe_Private);
		private_display.setText(this.curRecipe.togglePrivate());
	}
	
	/**
	 * The next three methods each copy one recipe value into its summary text view, with no
	 * formatting beyond String.valueOf.
	 */
	private void updateRecipeName(){
		txtRecipeName = (TextView) viewer.findViewById(R.id.RecipeName);
		txtRecipeName.setText(this.curRecipe.getRecipeName());
	}
	
	private void updateRecipeIBU(){
		TextView recipe_ibu = (TextView) viewer.findViewById(R.id.recipe_IBU);
		recipe_ibu.setText(String.valueOf(this.curRecipe.getRecipeIBU()));
	}
	
	private void updateRecipeSRM(){
		TextView recipe_srm = (TextView) viewer.findViewById(R.id.recipe_SRM);
		recipe_srm.setText(String.valueOf(this.curRecipe.getRecipeSRM()));
	}

	// Grains Methods
	//This is where we will add the grain to edit recipe on the fly
	private void addGrainView(Recipe_Grain grain){
		RelativeLayout grains = (RelativeLayout) viewer.findViewById(R.id.edit_grain_list);
		// The row is found by id inside the freshly inflated layout and gets new layout params
		// before it is placed.
		LinearLayout newGrain = (LinearLayout) inflate.inflate(R.layout.recipe_edit_grains, null, false).findViewById(R.id.recipe_edit_grains_new);
		RelativeLayout.LayoutParams paramGrainsEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The row's view id is the item's viewId, so removeGrainView, updateGrainView and
		// updateGrainPercentages can find it again by that id.
		newGrain.setId(grain.viewId);
		// Ids above GrainStart are taken to be grains after the first, so the row is placed below
		// the grain before it in AllGrains. The grain must already be in AllGrains, or indexOf
		// returns -1 and the get at index -2 throws.
		if(grain.viewId > Constants.GrainStart){
			// With AllGrains holding A, B and C and B.viewId above GrainStart, B's row gets BELOW
			// A.viewId, and C's row is later placed below B's.
			paramGrainsEdit.addRule(RelativeLayout.BELOW, this.curRecipe.AllGrains.get(this.curRecipe.AllGrains.indexOf(grain)-1).viewId);
		}
		newGrain.setLayoutParams(paramGrainsEdit);
		// Fills the texts and attaches the edit listener; the same method refreshes existing rows.
		newGrain = this.handleGrainLayout(grain, newGrain);
		grains.addView(newGrain);
	}
	
	/**
	 * grainId is the grain's index while it is still in AllGrains. The following row is
	 * re-anchored only when the index is neither 0 nor the last one. With three grains, removing
	 * index 1 moves index 2's row below index 0's row, while removing index 0 or 2 changes no
	 * other rule.
	 */
	private void removeGrainView(int grainId, int viewId){
		RelativeLayout grains = (RelativeLayout) viewer.findViewById(R.id.edit_grain_list);
		LinearLayout grainDelete = (LinearLayout) viewer.findViewById(viewId);
		grains.removeView(grainDelete);
		// If it's not at the end we need to move the following view up
		if(!((this.curRecipe.AllGrains.size()-1 <= grainId)) && !(grainId <= 0)){
			RelativeLayout.LayoutParams paramGrain = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	paramGrain.addRule(RelativeLayout.BELOW, this.curRecipe.AllGrains.get(grainId-1).viewId);
			LinearLayout moveGrain = (LinearLayout) viewer.findViewById(this.curRecipe.AllGrains.get(grainId+1).viewId);
			grains.updateViewLayout(moveGrain, paramGrain);
		}
	}
	
	private void clearGrains(){
		RelativeLayout grains = (RelativeLayout) viewer.findViewById(R.id.edit_grain_list);
		grains.removeAllViews();
	}
	
	/**
	 * Finds the row through the activity rather than viewer and rewrites it in place. A new click
	 * listener is attached, so later taps send the new grain object.
	 */
	private void updateGrainView(Recipe_Grain grain){
		LinearLayout updateGrain = (LinearLayout) getActivity().findViewById(grain.viewId);
		updateGrain = this.handleGrainLayout(grain, updateGrain);
	}
	
	/**
	 * In metric, Amount is read as grams and shown in kg with one to three decimals: 1250 shows
	 * "1.25kg" and 2000 shows "2.0kg". Otherwise Amount is read as ounces and split into pounds
	 * and ounces: 40 gives 2 lb and 8 oz, shown as "2lb 8oz".
	 */
	private LinearLayout handleGrainLayout(final Recipe_Grain grain, LinearLayout grainLayout){
		//Get Textviews
		TextView name = (TextView) grainLayout.findViewById(R.id.grain_name);
		TextView amount = (TextView) grainLayout.findViewById(R.id.grain_weight);
		TextView potential = (TextView) grainLayout.findViewById(R.id.grain_potential);
		TextView lovibond = (TextView) grainLayout.findViewById(R.id.grain_lovibond);
		
		
		int lbs;
        double oz;
        double kg;
		
        if(this.curRecipe.isMetric()){
        	NumberFormat kgFormat = NumberFormat.getInstance();
        	kgFormat.setMaximumFractionDigits(3);
        	kgFormat.setMinimumFractionDigits(1);
        	kg = grain.Amount / 1000.0;
        	amount.setText(kgFormat.format(kg) + "kg");
        }else{
        	NumberFormat ozFormat = NumberFormat.getInstance();
        	ozFormat.setMaximumFractionDigits(3);
        	lbs = (int) Math.floor(grain.Amount / 16.0);
	        oz = grain.Amount - (lbs*16);
        	amount.setText(String.valueOf(lbs) + "lb " + ozFormat.format(oz) + "oz");
        }
		
		name.setText(grain.Name);
		potential.setText(String.valueOf(grain.Potential) + " GU");
		lovibond.setText(String.valueOf(grain.Lovi) + "\u00B0L");
		
		// The listener captures this grain object and sets "Edit", so the editor's result takes
		// the Edit branch and replaces the grain at its index.
		grainLayout.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
				   	Intent addGrainIntent = new Intent(getActivity(), AddGrain.class);
	            	addGrainIntent.putExtra("grain", grain);
	            	addGrainIntent.putExtra("Edit", true);
	            	if(curRecipe.isMetric()){
	            		addGrainIntent.putExtra("Units", "Metric");
	            	}else{
	            		addGrainIntent.putExtra("Units", "Standard");
	            	}
	            	startActivityForResult(addGrainIntent, 1);
			   } 
		});
		
		return grainLayout;
	}
	
	/**
	 * Writes each grain's share of totalWeight into its row and sums the shares of extract, dry
	 * extract and sugar. Above 50 percent the recipe type becomes "extract", above 0 it becomes
	 * "partial mash", and at 0 RecipeType is left as it was. For example, 3 kg of extract with 1
	 * kg of grain gives 75, so the type is "extract".
	 */
	private void updateGrainPercentages(double totalWeight){
		NumberFormat percentageFormat = NumberFormat.getInstance();
		percentageFormat.setMaximumFractionDigits(1);
		double extracts = 0;
		for(int i=0; i < this.curRecipe.AllGrains.size(); i++){
			double gristPercent;
			Recipe_Grain curGrain = this.curRecipe.AllGrains.get(i);
			// View to update
			LinearLayout grainUpdate = (LinearLayout) viewer.findViewById(curGrain.viewId);
			
			// A total weight of zero gives every grain 0 percent instead of dividing by zero.
			if(totalWeight > 0){
				gristPercent = (curGrain.Amount/totalWeight)*100;
			}else{
				gristPercent = 0;
			}
			if(curGrain.Type.equalsIgnoreCase("extract") || curGrain.Type.equalsIgnoreCase("dry extract") || curGrain.Type.equalsIgnoreCase("sugar")){
				extracts += gristPercent;
			}
			// Every grain must already have its row in viewer, because the lookup result is used
			// without a null check.
			TextView percentage = (TextView) grainUpdate.findViewById(R.id.grain_percentage);
			percentage.setText(percentageFormat.format(gristPercent) + "%");
		}
		if(extracts > 50){
			// Set RecipeType to extract because we have more than 50% extract.
			this.curRecipe.RecipeType = "extract";
		}else if(extracts > 0){
			this.curRecipe.RecipeType = "partial mash";
		}
	}
	
	// Hops Methods
	private void addHopView(Recipe_Hop hop){
		RelativeLayout Hops = (RelativeLayout) viewer.findViewById(R.id.edit_hop_list);
		// Built the same way as a grain row: inflated, given hop.viewId as its id, and chained
		// below the previous hop in AllHops.
		LinearLayout newHop = (LinearLayout) inflate.inflate(R.layout.recipe_edit_hops, null, false).findViewById(R.id.recipe_edit_hops_new);
		RelativeLayout.LayoutParams paramHopsEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		newHop.setId(hop.viewId);
		// The same chaining as for grains, with HopStart as the hop threshold. The hop must already
		// be in AllHops.
		if(hop.viewId > Constants.HopStart){
			paramHopsEdit.addRule(RelativeLayout.BELOW, this.curRecipe.AllHops.get(this.curRecipe.AllHops.indexOf(hop)-1).viewId);
		}
		newHop.setLayoutParams(paramHopsEdit);
		newHop = this.handleHopLayout(hop, newHop);
		Hops.addView(newHop);
	}
	
	private void clearHops(){
		RelativeLayout hops = (RelativeLayout) viewer.findViewById(R.id.edit_hop_list);
		hops.removeAllViews();
	}
	
	/**
	 * Same re-anchoring rule as for grains: hopId is the index before removal, and only a middle
	 * hop moves its follower up.
	 */
	private void removeHopView(int hopId, int viewId){
		RelativeLayout hops = (RelativeLayout) viewer.findViewById(R.id.edit_hop_list);
		LinearLayout hopDelete = (LinearLayout) viewer.findViewById(viewId);
		hops.removeView(hopDelete);
		// If it's not at the end we need to move the following view up
		if(!((this.curRecipe.AllHops.size()-1 <= hopId)) && !(hopId <= 0)){
			RelativeLayout.LayoutParams paramHop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	paramHop.addRule(RelativeLayout.BELOW, this.curRecipe.AllHops.get(hopId-1).viewId);
			LinearLayout moveHop = (LinearLayout) viewer.findViewById(this.curRecipe.AllHops.get(hopId+1).viewId);
			hops.updateViewLayout(moveHop, paramHop);
		}
	}
	
	private void updateHopView(Recipe_Hop hop){
		// Rewrites the existing hop row in place and gives it a listener bound to the new hop
		// object.
		LinearLayout updateHop = (LinearLayout) getActivity().findViewById(hop.viewId);
		updateHop = this.handleHopLayout(hop, updateHop);
	}
	
	/**
	 * The amount shows "g" in metric and "oz" otherwise, with at most three decimals. The time
	 * shows in days only when Time / 1440 exceeds 1: 4320 gives 3 and is shown in days, while
	 * exactly 1440 gives 1 and stays in minutes.
	 */
	private LinearLayout handleHopLayout(final Recipe_Hop hop, LinearLayout hopLayout){
		//Get Textviews
		TextView name = (TextView) hopLayout.findViewById(R.id.hop_name);
		TextView amount = (TextView) hopLayout.findViewById(R.id.hop_weight);
		TextView aa = (TextView) hopLayout.findViewById(R.id.hop_aa);
		TextView use = (TextView) hopLayout.findViewById(R.id.hop_use);
		TextView time = (TextView) hopLayout.findViewById(R.id.hop_time);
		TextView type = (TextView) hopLayout.findViewById(R.id.hop_type);
		TextView ibu = (TextView) hopLayout.findViewById(R.id.hop_ibu);
		
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(3);
        formatter.setMinimumFractionDigits(0);
		
        if(this.curRecipe.isMetric()){
			amount.setText(formatter.format(hop.Amount) + "g");
		}else{
			amount.setText(formatter.format(hop.Amount) + "oz");
		}
		
		String displayTime;
		if((hop.Time / 1440) > 1){
			// More than 1 day so display days
			displayTime = String.valueOf(hop.Time / 1440) + "days";
		}else{
			displayTime = String.valueOf(hop.Time) + "min";
		}
		
		name.setText(hop.Name);
		aa.setText(String.valueOf(hop.AA) + "%");
		use.setText(hop.Use);
		time.setText(displayTime);
		type.setText(hop.Form);
		ibu.setText(String.valueOf(hop.IBU));
		
		// Sends the hop with "Edit" set, so the result goes through updateHop.
		hopLayout.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
				   	Intent addHopIntent = new Intent(getActivity(), AddHop.class);
	            	addHopIntent.putExtra("hop", hop);
	            	addHopIntent.putExtra("Edit", true);
	            	if(curRecipe.isMetric()){
	            		addHopIntent.putExtra("Units", "Metric");
	            	}else{
	            		addHopIntent.putExtra("Units", "Standard");
	            	}
	            	startActivityForResult(addHopIntent, 1);
			   } 
		});
		
		return hopLayout;
	}
	
	/**
	 * Refreshes only the IBU label of each hop row after a recalculation; every hop in AllHops
	 * must have its row already.
	 */
	private void updateHopIBU(){
		for(int i=0; i < this.curRecipe.AllHops.size(); i++){
			Recipe_Hop curHop = this.curRecipe.AllHops.get(i);
			// View to update
			LinearLayout hopUpdate = (LinearLayout) viewer.findViewById(curHop.viewId);
			TextView ibu = (TextView) hopUpdate.findViewById(R.id.hop_ibu);
			ibu.setText(String.valueOf(curHop.IBU));
		}
	}
	
	// Yeast Methods
	//This is where we will add the yeast
	private void addYeastView(Recipe_Yeast Yeast){
		RelativeLayout Yeasts = (RelativeLayout) viewer.findViewById(R.id.edit_yeast_list);
		// Built the same way as the other rows: given the yeast's viewId as its id and chained
		// below the previous yeast.
		LinearLayout newYeast = (LinearLayout) inflate.inflate(R.layout.recipe_edit_yeasts, null, false).findViewById(R.id.recipe_edit_yeasts_new);
		RelativeLayout.LayoutParams paramYeastsEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		newYeast.setId(Yeast.viewId);
		// Yeast threshold is YeastStart. The row is chained below the previous yeast in AllYeasts.
		if(Yeast.viewId > Constants.YeastStart){
			paramYeastsEdit.addRule(RelativeLayout.BELOW, this.curRecipe.AllYeasts.get(this.curRecipe.AllYeasts.indexOf(Yeast)-1).viewId);
		}
		newYeast.setLayoutParams(paramYeastsEdit);
		newYeast = this.handleYeastLayout(Yeast, newYeast);
		Yeasts.addView(newYeast);
	}
	
	private void clearYeasts(){
		RelativeLayout yeasts = (RelativeLayout) viewer.findViewById(R.id.edit_yeast_list);
		yeasts.removeAllViews();
	}
	
	/**
	 * Same rule as the other lists: only a removed middle yeast causes the next row to be
	 * re-anchored below the one before it.
	 */
	private void removeYeastView(int yeastId, int viewId){
		RelativeLayout yeasts = (RelativeLayout) viewer.findViewById(R.id.edit_yeast_list);
		LinearLayout yeastDelete = (LinearLayout) viewer.findViewById(viewId);
		yeasts.removeView(yeastDelete);
		// If it's not at the end we need to move the following view up
		if(!((this.curRecipe.AllYeasts.size()-1 <= yeastId)) && !(yeastId <= 0)){
			RelativeLayout.LayoutParams paramYeast = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	paramYeast.addRule(RelativeLayout.BELOW, this.curRecipe.AllYeasts.get(yeastId-1).viewId);
			LinearLayout moveYeast = (LinearLayout) viewer.findViewById(this.curRecipe.AllYeasts.get(yeastId+1).viewId);
			yeasts.updateViewLayout(moveYeast, paramYeast);
		}
	}
	
	private void updateYeastView(Recipe_Yeast Yeast){
		// Rewrites the existing yeast row in place with a listener bound to the new yeast.
		LinearLayout updateYeast = (LinearLayout) getActivity().findViewById(Yeast.viewId);
		updateYeast = this.handleYeastLayout(Yeast, updateYeast);
	}
	
	/**
	 * Switches only the unit sign between Fahrenheit and Celsius; the temperatures are shown as
	 * stored. Attenuation always shows one decimal, so 75 shows "75.0%".
	 */
	private LinearLayout handleYeastLayout(final Recipe_Yeast yeast, LinearLayout yeastLayout){
		//Get Textviews
		TextView name = (TextView) yeastLayout.findViewById(R.id.yeast_name);
		TextView atten = (TextView) yeastLayout.findViewById(R.id.yeast_Attenuation);
		TextView floc = (TextView) yeastLayout.findViewById(R.id.yeast_flocculation);
		TextView min_temp = (TextView) yeastLayout.findViewById(R.id.yeast_min_temp);
		TextView max_temp = (TextView) yeastLayout.findViewById(R.id.yeast_max_temp);
		
		String tempUnit = "\u00B0F";
		if(this.curRecipe.isMetric()){
			tempUnit = "\u00B0C";
		}
		
		NumberFormat tempFormat = NumberFormat.getInstance();
		tempFormat.setMaximumFractionDigits(1);
		tempFormat.setMinimumFractionDigits(0);
		
		NumberFormat attenFormat = NumberFormat.getInstance();
		attenFormat.setMaximumFractionDigits(1);
		attenFormat.setMinimumFractionDigits(1);
		
		name.setText(yeast.Name);
		atten.setText(String.valueOf(attenFormat.format(yeast.Attenuation)) + "%");
		floc.setText(yeast.Flocculation);
		min_temp.setText(String.valueOf(tempFormat.format(yeast.Min_Temperature) + tempUnit));
		max_temp.setText(String.valueOf(tempFormat.format(yeast.Max_Temperature) + tempUnit));
		
		yeastLayout.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
				   	Intent addYeastIntent = new Intent(getActivity(), AddYeast.class);
	            	addYeastIntent.putExtra("yeast", yeast);
	            	addYeastIntent.putExtra("Edit", true);
	            	if(curRecipe.isMetric()){
	            		addYeastIntent.putExtra("Units", "Metric");
	            	}else{
	            		addYeastIntent.putExtra("Units", "Standard");
	            	}
	            	startActivityForResult(addYeastIntent, 1);
			   } 
		});
		
		return yeastLayout;
	}
	
	// Misc Methods
	private void addMiscView(Recipe_Misc Misc){
		RelativeLayout Miscs = (RelativeLayout) viewer.findViewById(R.id.edit_misc_list);
		LinearLayout newMisc = (LinearLayout) inflate.inflate(R.layout.recipe_edit_miscs, null, false).findViewById(R.id.recipe_edit_miscs_new);
		RelativeLayout.LayoutParams paramMiscsEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		newMisc.setId(Misc.viewId);
		// Misc threshold is MiscStart. The row is chained below the previous misc in AllMiscs.
		if(Misc.viewId > Constants.MiscStart){
			paramMiscsEdit.addRule(RelativeLayout.BELOW, this.curRecipe.AllMiscs.get(this.curRecipe.AllMiscs.indexOf(Misc)-1).viewId);
		}
		newMisc.setLayoutParams(paramMiscsEdit);
		newMisc = this.handleMiscLayout(Misc, newMisc);
		Miscs.addView(newMisc);
	}
	
	private void clearMiscs(){
		RelativeLayout miscs = (RelativeLayout) viewer.findViewById(R.id.edit_misc_list);
		miscs.removeAllViews();
	}
	
	/**
	 * Re-anchors the following misc row only when the removed index is neither the first nor the
	 * last.
	 */
	private void removeMiscView(int miscId, int viewId){
		RelativeLayout miscs = (RelativeLayout) viewer.findViewById(R.id.edit_misc_list);
		LinearLayout miscDelete = (LinearLayout) viewer.findViewById(viewId);
		miscs.removeView(miscDelete);
		// If it's not at the end we need to move the following view up
		if(!((this.curRecipe.AllMiscs.size()-1 <= miscId)) && !(miscId <= 0)){
			RelativeLayout.LayoutParams paramMisc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    	paramMisc.addRule(RelativeLayout.BELOW, this.curRecipe.AllMiscs.get(miscId-1).viewId);
			LinearLayout moveMisc = (LinearLayout) viewer.findViewById(this.curRecipe.AllMiscs.get(miscId+1).viewId);
			miscs.updateViewLayout(moveMisc, paramMisc);
		}
	}
	
	private void updateMiscView(Recipe_Misc Misc){
		// Rewrites the existing misc row in place with a listener bound to the new item.
		LinearLayout updateMisc = (LinearLayout) getActivity().findViewById(Misc.viewId);
		updateMisc = this.handleMiscLayout(Misc, updateMisc);
	}
	
	/**
	 * Takes its units from the item's own AmountUnit and TimeUnit, so it does not depend on the
	 * recipe's metric flag. Amount shows at most one decimal.
	 */
	private LinearLayout handleMiscLayout(final Recipe_Misc misc, LinearLayout miscLayout){
		//Get Textviews
		TextView name = (TextView) miscLayout.findViewById(R.id.misc_name);
		TextView type = (TextView) miscLayout.findViewById(R.id.misc_type);
		TextView amount = (TextView) miscLayout.findViewById(R.id.misc_amount);
		TextView use = (TextView) miscLayout.findViewById(R.id.misc_use);
		TextView time = (TextView) miscLayout.findViewById(R.id.misc_time);
		
		NumberFormat defaultFormat = NumberFormat.getInstance();
		defaultFormat.setMaximumFractionDigits(1);
        defaultFormat.setMinimumFractionDigits(0);
        
        name.setText(misc.Name);
        type.setText(misc.Type);
        amount.setText(defaultFormat.format(misc.Amount) + misc.AmountUnit);
        use.setText(misc.Use);
        time.setText(String.valueOf(misc.Time) + misc.TimeUnit);
        
        miscLayout.setOnClickListener(new View.OnClickListener() { 
			   public void onClick(View v) { 
				   	Intent addMiscIntent = new Intent(getActivity(), AddMisc.class);
	            	addMiscIntent.putExtra("misc", misc);
	            	addMiscIntent.putExtra("Edit", true);
	            	if(curRecipe.isMetric()){
	            		addMiscIntent.putExtra("Units", "Metric");
	            	}else{
	            		addMiscIntent.putExtra("Units", "Standard");
	            	}
	            	startActivityForResult(addMiscIntent, 1);
			   } 
		});
        
		return miscLayout;
	}
	
	/**
	 * Stores the new state and keeps the old one for the mash switch. It then sets the three
	 * fragments' weights and the menu for that state. The edit and mash branches need the list,
	 * view and mash fragments to be present.
	 */
	public void StateUpdated(int new_state){
		int mPreviousState = this.current_state;
		this.current_state = new_state;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(this.current_state == STATE_RECIPE_EDIT){
			viewer.findViewById(R.id.recipe_view_default).setVisibility(View.GONE);
			viewer.findViewById(R.id.recipe_view_edit).setVisibility(View.VISIBLE);
			
			RecipeList_frag listView = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
			RecipeView_frag editView = (RecipeView_frag) getFragmentManager().findFragmentById(R.id.tutview_fragment);
	    	RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
	    	
	    	// The weights are changed on the existing LayoutParams objects and reapplied below
	    	// with setLayoutParams so the layout is redone.
	    	LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getView().getLayoutParams();
	    	LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) editView.getView().getLayoutParams();
	    	LinearLayout.LayoutParams mashParams = (LinearLayout.LayoutParams) mashView.getView().getLayoutParams();
	    	// On a phone the edit view takes all 100. On a tablet it takes what the list leaves,
	    	// so a list weight of 30 gives the edit view 70 and the mash view 0.
	    	if(this.isPhone){
	    		listParams.weight = 0;
		    	editParams.weight = 100;
		    	mashParams.weight = 0;
	    	}else{
	    		// Tablet so give the edit view all the space the list doesn't use
	    		editParams.weight = 100 - listParams.weight;
	    		mashParams.weight = 0;
	    	}
			listView.getView().setLayoutParams(listParams);
			editView.getView().setLayoutParams(editParams);
			mashView.getView().setLayoutParams(mashParams);
			
			// Skipped until onCreateOptionsMenu has stored the menu; onCreateOptionsMenu then
			// inflates by current_state itself.
			if(this.main_menu != null){
	    		this.main_menu.clear();
	    		this.menu_inflater.inflate(R.menu.action_menu_edit, this.main_menu);
	    	}
		}else if(this.current_state == STATE_RECIPE_DEFAULT_LOGGED_IN){
			
			if(this.main_menu != null){
	    		this.main_menu.clear();
	    		this.menu_inflater.inflate(R.menu.action_menu_default_logged_in, this.main_menu);
	    	}
			
		}else if(this.current_state == STATE_RECIPE_MASH){
			RecipeList_frag listView = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
			RecipeView_frag editView = (RecipeView_frag) getFragmentManager().findFragmentById(R.id.tutview_fragment);
	    	RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
	    	
	    	LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getView().getLayoutParams();
	    	LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) editView.getView().getLayoutParams();
	    	LinearLayout.LayoutParams mashParams = (LinearLayout.LayoutParams) mashView.getView().getLayoutParams();
	    	// The mash view takes over the same way: all 100 on a phone, or 100 minus the list
	    	// weight on a tablet.
	    	if(this.isPhone){
	    		listParams.weight = 0;
	    		editParams.weight = 0;
	    		mashParams.weight = 100;
	    	}else{
	    		editParams.weight = 0;
	    		mashParams.weight = 100 - listParams.weight;
	    	}
			listView.getView().setLayoutParams(listParams);
			editView.getView().setLayoutParams(editParams);
			mashView.getView().setLayoutParams(mashParams);
	    	
	    	// The mash display is built from the current recipe before switchToMash receives the
	    	// state being left.
	    	mashView.initMashDisplay(this.curRecipe);
	    	mashView.switchToMash(mPreviousState);
		}else{
			// Only a phone rearranges weights here, giving the list all 100; a tablet keeps its
			// current weights and just swaps panels.
			if(this.isPhone){
		    	// Toggle Views
		    	RecipeList_frag listView = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
		    	LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getView().getLayoutParams();
		    	LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) getView().getLayoutParams();
		    	listParams.weight = 100;
		    	editParams.weight = 0;
				listView.getView().setLayoutParams(listParams);
				getView().setLayoutParams(editParams);
			}
			
			if(this.main_menu != null){
	    		this.main_menu.clear();
				// Here the menu follows UserCrypt, while onCreateOptionsMenu checks "username".
				if(!app_preferences.getString("UserCrypt", "").equals("")){
					this.menu_inflater.inflate(R.menu.action_menu_default_logged_in, this.main_menu);
				}else{
					this.menu_inflater.inflate(R.menu.action_menu_default, this.main_menu);
				}
	    	}
			
			// The default panel is shown and the edit panel hidden, the reverse of the edit
			// branch.
			viewer.findViewById(R.id.recipe_view_default).setVisibility(View.VISIBLE);
			viewer.findViewById(R.id.recipe_view_edit).setVisibility(View.GONE);
		}
		// Runs after every state change.
		Constants.displayAd(viewer);
	}
	
	
	/**
	 * Opens RecipeInfo without the "MashOwned" or "Edit" extras that createRecipe and
	 * UpdateRecipeInfo send.
	 */
	private final void CreateNewRecipe()
    {
    	Intent editRecipeInfo = new Intent(getActivity(), RecipeInfo.class);
    	startActivityForResult(editRecipeInfo, 1);
    }
	
	/**
	 * Prefills RecipeInfo with every editable recipe value and sets "Edit". The reply arrives as
	 * Type "Recipe" without "New", so onActivityResult keeps the volumes without converting them.
	 */
	private void UpdateRecipeInfo()
    {
		Intent editRecipeInfo = new Intent(getActivity(), RecipeInfo.class);
		editRecipeInfo.putExtra("Edit", true);
		editRecipeInfo.putExtra("Units", this.curRecipe.getMeasurementUnit());
		editRecipeInfo.putExtra("Name", this.curRecipe.getRecipeName());
		editRecipeInfo.putExtra("Style", this.curRecipe.getRecipeStyle_Name());
		editRecipeInfo.putExtra("Target", this.curRecipe.getRecipeTargetVolume());
		editRecipeInfo.putExtra("Boil", this.curRecipe.getRecipeBoilVolume());
		editRecipeInfo.putExtra("Boil_Time", this.curRecipe.getRecipeBoilTime());
		editRecipeInfo.putExtra("Mash_Time", this.curRecipe.getRecipeMashTime());
		editRecipeInfo.putExtra("Efficiency", this.curRecipe.getRecipeMashEfficiency());
		editRecipeInfo.putExtra("Private", this.curRecipe.isPrivate());
		editRecipeInfo.putExtra("IBUFormula", this.curRecipe.getRecipeIbuMethod());
		editRecipeInfo.putExtra("MashMethod", this.curRecipe.getMashMethod());
		editRecipeInfo.putExtra("SpargeMethod", this.curRecipe.getSpargeMethod());
		editRecipeInfo.putExtra("GrainTemp", this.curRecipe.getGrainTemp());
		editRecipeInfo.putExtra("InitialGrist", this.curRecipe.getInitialGrist());
		editRecipeInfo.putExtra("AbsorbtionRate", this.curRecipe.getAbsorptionRate());
		editRecipeInfo.putExtra("ThermalLoss", this.curRecipe.getThermalLoss());
		
		editRecipeInfo.putExtra("MashOwned", ((RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment)).isMashOwned());
    	startActivityForResult(editRecipeInfo, 1);
    }
	
	/**
	 * Volumes show at most one decimal in the recipe's units, so 5.0 shows "5 gal". The IBU label
	 * includes the method name, for example "IBU(" + method + "):".
	 */
	private void UpdateVolumesAndEfficiency(){
		NumberFormat defaultFormat = NumberFormat.getInstance();
		defaultFormat.setMaximumFractionDigits(1);
		
		TextView boil_volume = (TextView) viewer.findViewById(R.id.recipe_BoilVolume);
		TextView target_volume = (TextView) viewer.findViewById(R.id.recipe_TargetVolume);
		TextView mash_efficiency = (TextView) viewer.findViewById(R.id.recipe_MashEff);
		TextView ibu_method = (TextView) viewer.findViewById(R.id.recipe_IBU_label);
		
		if(this.curRecipe.isMetric()){
			boil_volume.setText(defaultFormat.format(this.curRecipe.getRecipeBoilVolume()) + " L"); 
			target_volume.setText(defaultFormat.format(this.curRecipe.getRecipeTargetVolume()) + " L");
		}else{
			boil_volume.setText(defaultFormat.format(this.curRecipe.getRecipeBoilVolume()) + " gal"); 
			target_volume.setText(defaultFormat.format(this.curRecipe.getRecipeTargetVolume()) + " gal");
		}
		mash_efficiency.setText(String.valueOf(this.curRecipe.getRecipeMashEfficiency()) + "%");
		ibu_method.setText("IBU(" + this.curRecipe.getRecipeIbuMethod() + "):");
	}
	
	/**
	 * Runs after the recipe's unit flag has flipped. Each row is redrawn in place so its amounts
	 * and temperature signs follow the new flag, and the mash fragment receives the recipe.
	 */
	private void toggleMeasurementUnits(){
		int i;
		for(i=0;i<this.curRecipe.AllGrains.size();i++){
			Recipe_Grain curGrain = this.curRecipe.AllGrains.get(i);
			this.updateGrainView(curGrain);
		}
		for(i=0;i<this.curRecipe.AllHops.size();i++){
			Recipe_Hop curHop = this.curRecipe.AllHops.get(i);
			this.updateHopView(curHop);
		}
		for(i=0;i<this.curRecipe.AllYeasts.size();i++){
			Recipe_Yeast curYeast = this.curRecipe.AllYeasts.get(i);
			this.updateYeastView(curYeast);
		}
		for(i=0;i<this.curRecipe.AllMiscs.size();i++){
			Recipe_Misc curMisc = this.curRecipe.AllMiscs.get(i);
			this.updateMiscView(curMisc);
		}
		
		RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
		mashView.recipeUpdated(this.curRecipe);
	}
	
	/**
	 * OG and FG always show exactly three decimals, so 1.05 shows "1.050". ABV shows up to one
	 * decimal, so 5.0 shows "5%".
	 */
	private void UpdateGravityInfo(){
		NumberFormat ogFormat = NumberFormat.getInstance();
		ogFormat.setMaximumFractionDigits(3);
		ogFormat.setMinimumFractionDigits(3);
		
		NumberFormat abvFormat = NumberFormat.getInstance();
		abvFormat.setMaximumFractionDigits(1);
		abvFormat.setMinimumFractionDigits(0);
		
		TextView og = (TextView) viewer.findViewById(R.id.recipe_OG);
		og.setText(ogFormat.format(this.curRecipe.getRecipeOG()));
		
		TextView fg = (TextView) viewer.findViewById(R.id.recipe_FG);
		fg.setText(ogFormat.format(this.curRecipe.getRecipeFG()));
		
		TextView abv = (TextView) viewer.findViewById(R.id.recipe_ABV);
		abv.setText(abvFormat.format(this.curRecipe.getRecipeABV()) + "%");
	}
	
	
	/**
	 * "Sync" defaults to true when unset. Logged in with sync on, a sync starts; logged out with
	 * sync on, the user is asked to log in or turn auto-sync off; with sync off nothing happens.
	 */
	public void autosync(){
		// Autosync if enabled and logged in
		SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(!app_prefs.getString("UserCrypt", "").equals("")){
			if(app_prefs.getBoolean("Sync", true)){
				Update doUpdates = new Update(getActivity(), getActivity());
				doUpdates.performSync(1);
			}
		}else{
			if(app_prefs.getBoolean("Sync", true)){
				Toast.makeText(ctx, "Please login to sync or disable auto-sync in the settings menu.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Saves first, then refreshes the recipe list and runs autosync, and returns the recipe's save
	 * message.
	 */
	public String save() {
		
		String saveMessage = curRecipe.save();
		updateRecipeList();
		autosync();
		return saveMessage;
	}
	
	public void saveAs(){
		// The text field is built on the application context and preloaded with the current name,
		// selected so that typing replaces it.
		final EditText input = new EditText(ctx.getApplicationContext());
		input.setText(this.curRecipe.getRecipeName());
		input.selectAll();
		new AlertDialog.Builder(ctx)
			.setTitle("Save As...").setMessage("New Recipe Name")
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// The recipe is renamed and flagged with setNew(true) before curRecipe.save.
					// The list, the name label and the mash display are then refreshed, and
					// autosync runs.
					curRecipe.setRecipeName(input.getText().toString());
					curRecipe.setNew(true);
					curRecipe.save();
					updateRecipeList();
					updateRecipeName();
					RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
			    	mashView.initMashDisplay(curRecipe);
			    	autosync();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Do Nothing
				}
			}).show();
	}
	
	/**
	 * Deletes the recipe, refreshes the list and returns to the default screen. It then applies
	 * the same login and "Sync" rules as autosync.
	 */
	private void deleteRecipe(){
		this.curRecipe.delete();
		RecipeList_frag update = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
		update.updateRecipeList();
		this.StateUpdated(STATE_NO_RECIPE);
		
		// Autosync if enabled and logged in
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(!app_preferences.getString("UserCrypt", "").equals("")){
			if(app_preferences.getBoolean("Sync", true)){
				Update doUpdates = new Update(getActivity(), getActivity());
				doUpdates.performSync(1);
			}
		}else{
			if(app_preferences.getBoolean("Sync", true)){
				Toast.makeText(ctx, "Please login to sync or disable auto-sync in the settings menu.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//Check if the recipe has been saved
	public void askSave(final int next){
		if(this.curRecipe.isUpdated){
			this.curRecipe.isUpdated = false;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
			alt_bld.setMessage("You have updated your recipe. Would you like to save?")
			 .setCancelable(true)
			 .setOnCancelListener(new DialogInterface.OnCancelListener() {
				   public void onCancel(DialogInterface dialog) {
				    	//dismissed with Back, so ask again next time
				    	curRecipe.isUpdated = true;
				   }
				  })
			 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				   // Yes saves, through save() with its list refresh and autosync, and then
				   // continues with next.
				   public void onClick(DialogInterface dialog, int id) {
				    	save();
				    	goToNext(next);
				   }
				  });
			// A new recipe on its way to brew gets Cancel instead of No, so it cannot continue
			// unsaved; every other case lets No skip the save and continue.
			if(this.curRecipe.isNew() && (next == 0)){
				//A new recipe can't go to brew without saving, so only offer cancel
				alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					    //cancel, and ask again next time
					    curRecipe.isUpdated = true;
					   }
				});
			}else{
				alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					    goToNext(next);
					   }
				});
			}
			
			 AlertDialog alert = alt_bld.create();
			 // Title for AlertDialog
			 alert.setTitle("Save?");
			 // Icon for AlertDialog
			 alert.setIcon(R.drawable.icon);
			 alert.show();
		}else{
			// With no unsaved changes the follow-up runs at once.
			goToNext(next);
		}
	}
	
	//Do what the user was planning to
	public void goToNext(int next){
		// Any value other than 0 or 1 does nothing.
		switch(next){
			//Brew Day!
			case 0:
				this.goToBrew(curRecipe.getRecipeId());
				break;
			//Back to default
			case 1:
				StateUpdated(STATE_NO_RECIPE);
				break;
			default:
				break;
		}
	}
	
	//Accessor methods
	public long getRecipeId(){
		return this.curRecipe.getRecipeId();
	}
	
	/**
	 * A phone is detected by the list fragment's weight being exactly 100. The list fragment and
	 * its view must exist when this is called.
	 */
	public boolean isPhone(){
		// Get Layout Info if List Weight = 100 then is phone
		boolean retval = false;
		RecipeList_frag listView = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getView().getLayoutParams();
		if(listParams.weight == 100){
			retval = true;
		}
		return retval;
	}
	
	public int getState(){
		return this.current_state;
	}
	
	public void updateRecipeList(){
		RecipeList_frag update = (RecipeList_frag) getFragmentManager().findFragmentById(R.id.tutlist_fragment);
		update.updateRecipeList();
	}
	
	/**
	 * Swaps the recipe reference only; nothing is redrawn until a later state change or load.
	 */
	public void recipeUpdated(Recipe updatedRecipe){
		this.curRecipe = updatedRecipe;
	}
	
	/**
	 * doInBackground runs Load and the calculations off the UI thread on the shared curRecipe.
	 * onPreExecute and onPostExecute run on the UI thread, where the dialog is shown and every row
	 * and field is rebuilt.
	 */
	class LoadRecipeTask extends AsyncTask <Long, String, String>{
		/**
		 * ctx is the activity that created the view. dismiss below still guards against a window
		 * that has gone since.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ctx);
		private String message = "Loading Recipe...";
		private boolean switchLayout = true;
		
		/**
		 * true means a reload of the recipe in memory, for example after rotation: a different
		 * message is shown and the state is not switched.
		 */
		public LoadRecipeTask(Boolean layoutUpdate){
			if(layoutUpdate){
				// Just rotating
				this.message = "Rotating view...";
				this.switchLayout = false;
			}
		}
		
		@Override
		protected String doInBackground(Long... id) {
			// -1 skips the database load and only recomputes the values of the recipe already
			// held.
			if(id[0] != -1){
				curRecipe.Load(id[0]);
			}
			// Calculates OG, FG, ABV, IBUs and SRM in this order before the UI reads them in
			// onPostExecute.
			curRecipe.updateOG();
			curRecipe.updateFG();
			curRecipe.CalcABV();
			curRecipe.updateAllIBUs();
			curRecipe.CalcSRM();
			return "Done";
		}
		
		@Override
		protected void onPreExecute(){
			dialog.setMessage(this.message);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(String result){
			// Change the state to show layout if needed
			if(this.switchLayout){
				// Switches to edit only for a fresh load, so a reload keeps whatever state onStart
				// restores.
				StateUpdated(RecipeView_frag.STATE_RECIPE_EDIT);
			}
			RecipeMash_frag mashView = (RecipeMash_frag) getFragmentManager().findFragmentById(R.id.mashView_fragment);
			
			// All rows are cleared and then added again in list order, so each row's BELOW rule
			// points at a row that is already in place.
			clearGrains();
			clearHops();
			clearYeasts();
			clearMiscs();
			int i;
			for(i=0; i<curRecipe.AllGrains.size(); i++){
				addGrainView(curRecipe.AllGrains.get(i));
			}
			for(i=0; i<curRecipe.AllHops.size(); i++){
				addHopView(curRecipe.AllHops.get(i));
			}
			for(i=0; i<curRecipe.AllYeasts.size(); i++){
				addYeastView(curRecipe.AllYeasts.get(i));
			}
			for(i=0; i<curRecipe.AllMiscs.size(); i++){
				addMiscView(curRecipe.AllMiscs.get(i));
			}
			//Update the mash fragment
			mashView.recipeUpdated(curRecipe, true);
			mashView.handleMashOrSpargeChange(curRecipe.getMashMethod(), curRecipe.getSpargeMethod());
			
			updateRecipeName();
			UpdateVolumesAndEfficiency();
			updateHopIBU();
			updateRecipeIBU();
			updateRecipeSRM();
			UpdateGravityInfo();
			// Grain percentages come last, after every grain row exists, since
			// updateGrainPercentages looks each row up by viewId.
			updateGrainPercentages(curRecipe.getGrainTotalWeight());
			TextView notes = (TextView) viewer.findViewById(R.id.recipe_notes);
			notes.setText(curRecipe.getNotes());
			// The dismiss is wrapped in a try because IllegalArgumentException is thrown when the
			// dialog's window has gone, for example after the activity changed.
			if(dialog.isShowing()){
    			try{
    				dialog.dismiss();
    			}catch(IllegalArgumentException e){
					// Dialog is no longer attached to a window
    			}
			}
		}
	}
}
