/*
 * Shows one recipe's brew-day screen and drives its mash and boil timing. openRecipe loads a
 * Recipe by id, sorts its grains, hops, miscs, mash and sparge steps into Ingred lists, and
 * inflates one row per item into containers that onCreateView must have looked up first. The mash,
 * boil and menu actions schedule AlarmManager broadcasts to AlarmReceiver and start an on-screen
 * CountDownTimer. Each alarm's request code and time, plus the countdown's end time and name, are
 * written through DBAdapter. That lets cancelAlarms rebuild and cancel the same PendingIntents,
 * and lets restartTimer resume the countdown. checkForAlarms guards the mash and boil buttons, and
 * checkCompleted marks rows as the countdown passes them.
 */
package com.syvovia.brewassist2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment that keeps all brew-day state in fields; openRecipe rebuilds the hop and misc lists and
 * the row views on each call.
 */
public class RecipeBrew_frag extends SherlockFragment {
	private Menu main_menu;
	private MenuInflater menu_inflater;
	private LayoutInflater inflate;
	private Context ctx;
	private int INGRED_FONT_SIZE = 20;
	/**
	 * Base view id for boil rows: row i gets 5000+i, and checkCompleted finds the same row again
	 * by that id to show its check mark.
	 */
	private final int HOP_START = 5000;
	/**
	 * Base view id for mash and sparge step rows, 4000+i, which checkCompleted uses to reach each
	 * row's step button.
	 */
	private final int MASH_STEP_START = 4000;
	private final int SPARGE_STEP_START = 6000;
	private int SEC_TO_MILLI = 1000;
	/**
	 * Milliseconds per minute, used to turn recipe minutes into timer lengths and alarm times,
	 * e.g. 60 min becomes 3,600,000 ms.
	 */
	private int MIN_TO_MILLI = SEC_TO_MILLI * 60;
	/**
	 * Added to the stir interval when counting stir alarms for a single step; a 60-minute step
	 * with a 15-minute interval gives 60/(5+15) = 3 stirs.
	 */
	private int MIN_DIFF_TO_STIR = 5;
	/**
	 * Codes passed to checkForAlarms to pick what starts after its checks; any other value, such
	 * as the -1 used by openRecipe, starts nothing.
	 */
	private final int FUNCTION_MASH = 0;
	private final int FUNCTION_BOIL = 1;
	
	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one has to
	 * stay.
	 */
	public RecipeBrew_frag(){}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       	menu_inflater = inflater;
    	main_menu = menu; 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_click returns true only for the brew-start item, so any other item is left to other
        // handlers.
        return menu_click(item.getItemId()); 
    }
    
    /**
     * Shows the mash-steps section only when the mash fragment in the same FragmentManager reports
     * a mash as owned. Setting mashOwned makes startMash() schedule one alarm per step instead of
     * periodic stir alarms. This branch never sets the flag back to false.
     */
    public void onResume(){
    	super.onResume();
		RecipeMash_frag mashView = (RecipeMash_frag) this.getFragmentManager().findFragmentById(R.id.mashView_fragment);
		if(mashView.isMashOwned() == false){
			mash_container.setVisibility(View.GONE);		
			mash_label.setVisibility(View.GONE);
		}else{
			mashOwned = true;
			mash_container.setVisibility(View.VISIBLE);		
			mash_label.setVisibility(View.VISIBLE);
		}
    }
    
	private View viewer = null;
 	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
 		// The inflater is kept because the display methods inflate one row layout per ingredient
 		// later.
 		viewer = inflater.inflate(R.layout.recipe_brew, container, false); 		
 			inflate = inflater;
 			RelativeLayout house_ad = (RelativeLayout)viewer.findViewById(R.id.house_ad);
 			// Tapping the house ad opens Constants.MARKET_URL with an ACTION_VIEW intent.
 			house_ad.setOnClickListener(new View.OnClickListener(){
  									@Override
  									public void onClick(View v) {
  										Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URL));
  										startActivity(browse);
  									}         	
  			});
 			Constants.displayAd(viewer);
 			// These lookups must come before openRecipe, which clears and then fills these
 			// containers.
 			grain_container = (RelativeLayout)viewer.findViewById(R.id.recipe_grains);
 			boil_container = (RelativeLayout)viewer.findViewById(R.id.recipe_non_grains);
 			mash_container = (RelativeLayout)viewer.findViewById(R.id.recipe_mash_steps);
 			sparge_container = (RelativeLayout)viewer.findViewById(R.id.recipe_sparge_steps);
 			primary_container = (RelativeLayout)viewer.findViewById(R.id.recipe_primary);
 	    	mash_label = (TextView)viewer.findViewById(R.id.recipe_mash_steps_label);
 			openRecipe();
 			
 			// The Mash and Boil buttons go through checkForAlarms, so pending alarms or a running
 			// countdown are confirmed before anything new is scheduled.
 			Button btnMash = (Button)viewer.findViewById(R.id.brew_btn_mash);
 			btnMash.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkForAlarms(FUNCTION_MASH);
				}
 			});
 			Button btnBoil = (Button)viewer.findViewById(R.id.brew_btn_boil);
 			btnBoil.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkForAlarms(FUNCTION_BOIL);
				}
			});
 			// Cancels every stored alarm, clears the timer row and hides the countdown.
 			Button btnCancelAlarms = (Button)viewer.findViewById(R.id.brew_btn_cancel_alarms);
 			btnCancelAlarms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelAlarms();
				}
			});
 			return viewer;
	}
 	
 	private RelativeLayout 		mash_container;
 	private RelativeLayout 		sparge_container;
 	private RelativeLayout 		grain_container;
 	private RelativeLayout 		boil_container;
 	private RelativeLayout 		primary_container;
 	private TextView			mash_label;	
 	/**
 	 * Supplies the volume and temperature formats and the boil temperature used for fly sparge.
 	 */
 	Constants 					constants = new Constants();
 	/**
 	 * Chosen in openRecipe from the recipe's measurement unit; loadMashStepList depends on them
 	 * being set first.
 	 */
 	NumberFormat 				volFormat, tempFormat;
 	private Recipe 				curRecipe;
 	/**
 	 * The one running countdown; startTimer replaces it, and stopTimer and onDestroy cancel it.
 	 */
 	private CountDownTimer 		counter;
 	/**
 	 * Consolidated boil rows from consolidateBoil; row index i matches view id HOP_START+i and
 	 * alarm request code 10000+i.
 	 */
 	ArrayList<Ingred> 			boil = new ArrayList<Ingred>();   	
 	/**
 	 * After displayPrimary this points at the same list as miscsPrimary, and it is handed to
 	 * startTimer so the boil's finish toast can name the additions.
 	 */
 	ArrayList<Ingred> 			primary = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			grains = new ArrayList<Ingred>();
 	/**
 	 * Mash steps followed by sparge steps, in the same order as their rows and as the whole-mash
 	 * alarms.
 	 */
 	ArrayList<Ingred> 			mashSteps = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			spargeSteps = new ArrayList<Ingred>();
 	/**
 	 * Filled by loadHopsList and loadMiscList according to each item's use; an item with any other
 	 * use lands in none of these lists.
 	 */
 	ArrayList<Ingred> 			hopsBoil = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			hopsMash = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			hopsPrimary = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			miscsPrimary = new ArrayList<Ingred>();   	
 	ArrayList<Ingred> 			miscsMash = new ArrayList<Ingred>();
 	ArrayList<Ingred> 			miscsBoil = new ArrayList<Ingred>();   	
 	Boolean 					mashOwned = false;
 	
 	/**
 	 * Reads the recipe id from the activity's intent extra "Recipe_Id", or -1 if it is absent, and
 	 * passes it to Recipe.Load.
 	 */
 	public void openRecipe(){
    	openRecipe(getActivity().getIntent().getLongExtra("Recipe_Id", -1));
    }
    
    /**
     * The order matters. setRecipe loads curRecipe before the formats are chosen. The load methods
     * fill the hop and misc lists before the display methods read them. The lists are recreated
     * first because the load methods only append. consolidateBoil also removes leading entries
     * from miscsBoil.
     */
    public void openRecipe(long _id){ 
		   stopTimer();
	   	   boil = new ArrayList<Ingred>();
	   	   hopsBoil = new ArrayList<Ingred>();
	   	   hopsMash = new ArrayList<Ingred>();
	   	   hopsPrimary = new ArrayList<Ingred>();
	   	   miscsPrimary = new ArrayList<Ingred>();
	   	   miscsMash = new ArrayList<Ingred>();
	   	   miscsBoil = new ArrayList<Ingred>();
	   	   grain_container.removeAllViews();
	   	   boil_container.removeAllViews();
	   	   mash_container.removeAllViews();
	   	   primary_container.removeAllViews();
		   curRecipe = new Recipe(getActivity());
	    	
	    	setRecipe(_id);
	    		
	 		volFormat = constants.getVolumeFormat(curRecipe.getMeasurementUnit());  		
	 		tempFormat = constants.getTempFormat(curRecipe.getMeasurementUnit());
	 		
	 		loadHopsList();
	 		loadMiscList();
	 		displayMash();
	 		displayMashSteps();  	
	 		displayBoil();
	 		displayPrimary();
	 		TextView primaryLabel = (TextView)viewer.findViewById(R.id.recipe_primary_label);
	 		// The primary section is hidden when the recipe has no primary miscs.
	 		if(primary.size() == 0){
	 			primaryLabel.setVisibility(View.GONE);
	 			primary_container.setVisibility(View.GONE);
	 		}else{
	 			primaryLabel.setVisibility(View.VISIBLE);
	 			primary_container.setVisibility(View.VISIBLE);
	 		}
	 		// With -1 this only clears expired alarm and timer rows and, if some are still
	 		// pending, offers to cancel them or resume the countdown.
	 		checkForAlarms(-1);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		ctx = this.getActivity();
	}
 	
 	@Override
	public void onDestroy() {
		// Stops the countdown from ticking into views that are going away; alarms already handed
		// to AlarmManager are left scheduled.
		if (counter != null) counter.cancel();
		super.onDestroy();
	}
 	    
    /**
     * Load must come first. OG and FG are then recomputed along with SRM, because
     * displayRecipeInfo reads those values through the getters.
     */
    public void setRecipe(long id){  
    	curRecipe.Load(id);           	    	
    	curRecipe.updateOG();
    	curRecipe.updateFG();
    	curRecipe.CalcSRM();
    	displayRecipeInfo();
    }
    
    /**
     * NumberFormat.getInstance follows the device locale, so the decimal separator can change.
     * Volumes show at most one decimal digit (19.0 shows as "19"), while OG and FG always show
     * three (1.05 shows as "1.050").
     */
    private void displayRecipeInfo(){	
    	TextView 	recipe_name = (TextView)viewer.findViewById(R.id.RecipeName);   	
		NumberFormat defaultFormat = NumberFormat.getInstance();
		defaultFormat.setMaximumFractionDigits(1);
		defaultFormat.setMinimumFractionDigits(0);   	    	
    	TextView 	boil_volume = (TextView)viewer.findViewById(R.id.recipe_BoilVolume);
    	TextView 	target_volume = (TextView)viewer.findViewById(R.id.recipe_TargetVolume);
    	TextView 	mash_efficiency = (TextView)viewer.findViewById(R.id.recipe_MashEff);
    	TextView 	ibu_method = (TextView)viewer.findViewById(R.id.recipe_IBU_label);
    	
    	recipe_name.setText(curRecipe.getRecipeName()); 	  	
    	if(curRecipe.isMetric()){
    		boil_volume.setText(defaultFormat.format(curRecipe.getRecipeBoilVolume()) + " L");
    		target_volume.setText(defaultFormat.format(curRecipe.getRecipeTargetVolume()) + " L");
    	}else{
    		boil_volume.setText(defaultFormat.format(curRecipe.getRecipeBoilVolume()) + " gal");
    		target_volume.setText(defaultFormat.format(curRecipe.getRecipeTargetVolume()) + " gal");
    	}
    	mash_efficiency.setText(curRecipe.getRecipeMashEfficiency() + "%");
    	ibu_method.setText("IBU(" + curRecipe.getRecipeIbuMethod() + "):");
    	NumberFormat ogFormat = NumberFormat.getInstance();
    	ogFormat.setMaximumFractionDigits(3);
    	ogFormat.setMinimumFractionDigits(3);
    	NumberFormat abvFormat = NumberFormat.getInstance();
    	abvFormat.setMaximumFractionDigits(1);
    	abvFormat.setMinimumFractionDigits(0);    	
    	TextView og = (TextView)viewer.findViewById(R.id.recipe_OG);
    	og.setText(ogFormat.format(curRecipe.getRecipeOG()));
    	TextView fg = (TextView)viewer.findViewById(R.id.recipe_FG);
    	fg.setText(ogFormat.format(curRecipe.getRecipeFG()));
    	TextView abv = (TextView)viewer.findViewById(R.id.recipe_ABV);
    	abv.setText(abvFormat.format(curRecipe.getRecipeABV())+"%");
    	TextView recipe_ibu = (TextView)viewer.findViewById(R.id.recipe_IBU);
    	recipe_ibu.setText(String.valueOf(curRecipe.getRecipeIBU()));
    	TextView recipe_srm = (TextView)viewer.findViewById(R.id.recipe_SRM);
    	recipe_srm.setText(String.valueOf(curRecipe.getRecipeSRM()));
    }
    
    /**
     * Stacks grain rows, then mash hops, then mash miscs in grain_container. Each row is placed
     * BELOW the previous one through view ids counted from 1000. count grows through the first two
     * loops only, so the misc loop adds i. For example, 3 grains and 1 mash hop give ids
     * 1000–1003, and the first misc gets 1004.
     */
    private void displayMash(){
    	grains = loadGrainList();
    	RelativeLayout newGrain;
    	RelativeLayout.LayoutParams paramNewGrain;
    	TextView 		weight,
    					name;
		int grainStart = 1000;
		Ingred grain;
		int i, count = 0;
    	for(i=0; i<grains.size(); i++){   
    		grain = grains.get(i);
    		// Inflated with a null parent, so the XML layout params are not applied; new params
    		// are set on every row.
    		newGrain = (RelativeLayout)inflate.inflate(R.layout.brew_fermentables, null, false).findViewById(R.id.brew_fermentable);
			paramNewGrain = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newGrain.setId(grainStart+i);
			// Only rows after the first get a BELOW rule, so the first row sits at the top of the
			// container.
			if (i>0){
				paramNewGrain.addRule(RelativeLayout.BELOW, grainStart+i-1);         			
			}
			newGrain.setLayoutParams(paramNewGrain);	
			weight = (TextView)newGrain.findViewById(R.id.txtWeight);
			name = (TextView)newGrain.findViewById(R.id.txtName);   		
        	weight.setText(grain.weight);
        	name.setText(grain.name);
        	grain_container.addView(newGrain);
        	count++;
        }
    	for(i=0; i<hopsMash.size(); i++){   
    		final Ingred hop = hopsMash.get(i);
    		newGrain = (RelativeLayout)inflate.inflate(R.layout.brew_fermentables, null, false).findViewById(R.id.brew_fermentable);
			paramNewGrain = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newGrain.setId(grainStart+count);
			if (count>0){
				paramNewGrain.addRule(RelativeLayout.BELOW, grainStart+count-1);         			
			}
			newGrain.setLayoutParams(paramNewGrain);	
			weight = (TextView)newGrain.findViewById(R.id.txtWeight);
			name = (TextView)newGrain.findViewById(R.id.txtName);   		
        	weight.setText(hop.weight);
        	name.setText(hop.name);
        	grain_container.addView(newGrain);
        	count++;
        }
    	for(i=0; i<miscsMash.size(); i++){   
    		final Ingred misc = miscsMash.get(i);
    		newGrain = (RelativeLayout)inflate.inflate(R.layout.brew_fermentables, null, false).findViewById(R.id.brew_fermentable);
			paramNewGrain = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newGrain.setId(grainStart+count+i);
			if (count+i>0){
				paramNewGrain.addRule(RelativeLayout.BELOW, grainStart+count+i-1);         			
			}
			newGrain.setLayoutParams(paramNewGrain);	
			weight = (TextView)newGrain.findViewById(R.id.txtWeight);
			name = (TextView)newGrain.findViewById(R.id.txtName);   		
        	weight.setText(misc.weight);
        	name.setText(misc.name);
        	grain_container.addView(newGrain);
        }
    }  
        
    /**
     * Builds one row per mash or sparge step with the text "<minutes>Min: <instruction>". Each
     * row's button starts a timer and alarms for just that step through startMash(step), and
     * checkCompleted later relabels and disables those buttons by row id.
     */
    private void displayMashSteps(){
    	mashSteps = loadMashStepList();
    	RelativeLayout newStep;
    	RelativeLayout.LayoutParams paramNewStep;
    	Button btnDoStep;
    	TextView instruction;
    	for(int i=0; i<mashSteps.size(); i++){   
    		final Ingred step = mashSteps.get(i);
    		newStep = (RelativeLayout)inflate.inflate(R.layout.brew_mash_steps, null, false).findViewById(R.id.brew_mash_steps);
			paramNewStep = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newStep.setId(MASH_STEP_START+i);
			if (i>0){
				paramNewStep.addRule(RelativeLayout.BELOW, (MASH_STEP_START+i-1));         			
			}
			newStep.setLayoutParams(paramNewStep);	
			instruction = (TextView)newStep.findViewById(R.id.txtStep);
			// weight holds the full instruction text that loadMashStepList built for this step.
			instruction.setText(step.time + "Min: " + step.weight);
        	btnDoStep = (Button)newStep.findViewById(R.id.btnMashStep);
        	btnDoStep.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startMash(step);
				}
			});
        	mash_container.addView(newStep);
        }
    }
    
    /**
     * Rows follow consolidateBoil's order, and the time label comes from time_unit (for example
     * "60 Min:"). startBoil and checkCompleted address the same rows by their index in boil.
     */
    private void displayBoil(){
    	boil = consolidateBoil();
    	TextView time, text;
    	RelativeLayout newHop;
    	RelativeLayout.LayoutParams paramAddition;
    	for(int i=0; i<boil.size(); i++){   
    		final Ingred addition = boil.get(i);
    		newHop = (RelativeLayout)inflate.inflate(R.layout.brew_hops, null, false).findViewById(R.id.brew_hops);
			paramAddition = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newHop.setId(HOP_START+i);
			if (i>0){
				paramAddition.addRule(RelativeLayout.BELOW, (HOP_START+i-1));         			
			}
			newHop.setLayoutParams(paramAddition);	
			time = (TextView)newHop.findViewById(R.id.txtTime);
			time.setText(addition.time_unit);
			text = (TextView)newHop.findViewById(R.id.txtStep);
			text.setText(addition.weight);
        	boil_container.addView(newHop);
        }
    }  
    
    /**
     * Only miscs whose use is primary are shown here.
     */
    private void displayPrimary(){
    	RelativeLayout newPrim;
    	RelativeLayout.LayoutParams paramAddition;
    	TextView text;
    	int primStart = 6000;
    	primary = miscsPrimary;
    	for(int i=0; i<primary.size(); i++){   
    		final Ingred addition = primary.get(i);
    		newPrim = (RelativeLayout)inflate.inflate(R.layout.brew_primary, null, false).findViewById(R.id.brew_primary);
			paramAddition = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			newPrim.setId(primStart+i);
			if (i>0){
				paramAddition.addRule(RelativeLayout.BELOW, (primStart+i-1));         			
			}
			newPrim.setLayoutParams(paramAddition);	
			text = (TextView)newPrim.findViewById(R.id.txtStep);
			text.setText(addition.weight);
        	primary_container.addView(newPrim);
        }
    } 
    
    /**
     * Schedules a single step in three parts: an alarm at once with the step's instruction, stir
     * reminders every "StirMash" minutes (default 15), and a final "<name> is done!" alarm at the
     * step's end. For example, a 60-minute step with interval 15 gives floor(60/20) = 3 stirs at
     * +15, +30 and +45 minutes, and the done alarm at +60.
     */
    private void startMash(Ingred curStep){
		SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int mashIdStart = 20000;
		int interval = app_prefs.getInt("StirMash", 15);		
		long startTime = System.currentTimeMillis();
		Intent intent;
		long time;
		// The request code is 20000 plus a random number from 0 to 100, and each later alarm of
		// the step takes the next number. It is written to the database with each alarm because it
		// cannot be worked out again later.
		int rand = Math.round((float)Math.random() * 100);
  		AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE); 
   		// The countdown takes the step's name as its process, which is what checkCompleted matches
   		// against the stored timer row.
   		startTimer(curStep.time * MIN_TO_MILLI, curStep.name, primary); 
   		DBAdapter alarms = new DBAdapter(getActivity());
   		alarms.open();
   		// Clears the old timer row so the single row read by restartTimer and checkCompleted
   		// belongs to this step.
   		alarms.deleteTimerInfo();
   		alarms.addTimerStart(curStep.time*MIN_TO_MILLI+System.currentTimeMillis(), curStep.name);
   		intent = new Intent(getActivity(), AlarmReceiver.class);
		intent.putExtra("Message", curStep.weight);
		PendingIntent sender = PendingIntent.getBroadcast(getActivity(), mashIdStart+rand, intent, 0); 
		time = startTime;
		am.set(AlarmManager.RTC_WAKEUP, time, sender);
		alarms.addAlarm(mashIdStart+rand, time);
   		// Both operands are ints, so the division already truncates before Math.floor runs.
   		int stirs = (int) Math.floor(curStep.time/(MIN_DIFF_TO_STIR+interval));
   		if(stirs > 0){
   			for(int i=1; i<=stirs; i++){
   				intent = new Intent(getActivity(), AlarmReceiver.class);
   	    		intent.putExtra("Message", "Stir the mash.");
   	    		rand++;
   	    		sender = PendingIntent.getBroadcast(getActivity(), mashIdStart+rand, intent, 0); 
   	    		time = (startTime + (i * interval * MIN_TO_MILLI));
   	    		am.set(AlarmManager.RTC_WAKEUP, (time), sender);
   	    		alarms.addAlarm(mashIdStart+rand, time);
   			}
   		}	
   		rand++;
   		intent = new Intent(getActivity(), AlarmReceiver.class);
   		intent.putExtra("Message", curStep.name + " is done!");
   		sender = PendingIntent.getBroadcast(getActivity(), mashIdStart+rand, intent, 0); 
   		time = (startTime + (curStep.time * MIN_TO_MILLI));
   		am.set(AlarmManager.RTC_WAKEUP, (time), sender);
   		alarms.addAlarm(mashIdStart+rand, time);
   		alarms.close();
		// Relabels the step buttons up to this one: "Current" for a step with a non-zero time, and
		// "Done" for the others.
		checkCompleted(curStep.time, "Mash");
    }
    
    /**
     * Schedules the whole mash and syncs the brew date. If a mash is owned, each entry in
     * mashSteps (sparge steps included) fires at the sum of the earlier entries' times; steps of
     * 10, 60 and 0 minutes fire at +0, +10 and +70. Otherwise stir alarms count down from the mash
     * time.
     */
    private void startMash(){
    	SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int mashIdStart = 20000;
		int interval = app_prefs.getInt("StirMash", 15);		
		long startTime = System.currentTimeMillis();
		Intent intent;
		long time;
		boolean finalSet = false;
  		AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE); 
   		startTimer(curRecipe.getRecipeMashTime() * MIN_TO_MILLI, "Mash", primary); 
   		DBAdapter alarms = new DBAdapter(getActivity());
   		alarms.open();
		alarms.updateBrewDate(curRecipe.getRecipeId());
   		// Stored under the name "Mash", which matches no step, so checkCompleted leaves the step
   		// buttons alone during a whole-mash run.
   		alarms.addTimerStart(curRecipe.getRecipeMashTime()*MIN_TO_MILLI+System.currentTimeMillis(), "Mash");
   		int i, mashTime=0, mashCount = 0;		
		if(mashOwned == true){			
			for(i=0; i<mashSteps.size(); i++){
   				Ingred curStep = mashSteps.get(i);     	   				
   				String message = curStep.weight;
   				// A 0-minute step carries the done message itself and sets finalSet, so no
   				// separate done alarm is added after the loop.
   				if(curStep.time == 0){   
   					message += "\n\nThe mash is done!";
   					finalSet = true;
   				}   					
   				intent = new Intent(getActivity(), AlarmReceiver.class);
   				intent.putExtra("Message", message);
   				// Request codes are 20000 plus the step's index; the done alarm after the loop
   				// takes the next index.
   				PendingIntent sender = PendingIntent.getBroadcast(getActivity(), mashIdStart+mashCount, intent, 0); 
   				time = startTime + (MIN_TO_MILLI * mashTime);    
   				am.set(AlarmManager.RTC_WAKEUP, time, sender);
   				alarms.addAlarm(mashIdStart+mashCount, time);
   				mashTime += curStep.time;
   				mashCount++;
   			
   				if(curStep.time_to_add.equalsIgnoreCase("Mash")){
   					time = curStep.time;
   				}
   			}   			
		}else{
   			// For a 60-minute mash and a 15-minute interval, i runs 45, 30, 15, giving alarms at
   			// those minutes with codes 20045, 20030 and 20015; the done alarm keeps code 20000
   			// because mashCount stays 0.
   			for(i=curRecipe.getRecipeMashTime()-interval; i>0; i -= interval){
   				intent = new Intent(getActivity(), AlarmReceiver.class);
   	    		intent.putExtra("Message", "Stir the mash");
   	    		PendingIntent sender = PendingIntent.getBroadcast(getActivity(), mashIdStart + i, intent, 0); 
   	    		time = System.currentTimeMillis()+(MIN_TO_MILLI * i);
   	    		am.set(AlarmManager.RTC_WAKEUP, time, sender);
   	    		alarms.addAlarm(mashIdStart+i, time);
   			}
		}
		
		if(finalSet == false){
			intent = new Intent(getActivity(), AlarmReceiver.class);
   			intent.putExtra("Message", "The mash is done!");
   			PendingIntent sender = PendingIntent.getBroadcast(getActivity(), mashIdStart+mashCount, intent, 0); 
   			time = startTime + (curRecipe.getRecipeMashTime() * MIN_TO_MILLI);
   			am.set(AlarmManager.RTC_WAKEUP, (time), sender);
   			alarms.addAlarm(mashIdStart+mashCount, time);
		}
   		alarms.close();
   		Update upd_recipe = new Update(ctx); 
   		upd_recipe.performSync(0);
    }
    
    /**
     * Gives each boil row marked "boil" an alarm at its minutes-before-end point: start + (boil
     * time − row time). With a 60-minute boil, a 15-minute addition fires at +45. A 0-minute row
     * carries the boil-done message; otherwise a separate done alarm fires at the end of the boil.
     */
    private void startBoil(){
    	int boilIdStart = 10000;
    	AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE); 
   		startTimer(curRecipe.getRecipeBoilTime() * MIN_TO_MILLI, "Boil", primary);   		
   		long startTime = System.currentTimeMillis();
   		Intent intent;
   		DBAdapter alarms = new DBAdapter(getActivity());
   		alarms.open();
   		alarms.updateBrewDate(curRecipe.getRecipeId()); 
   		alarms.addTimerStart(curRecipe.getRecipeBoilTime()*MIN_TO_MILLI+System.currentTimeMillis(), "Boil");
   		int i, brewCount=0;
   		boolean finalSet = false;
   			
   		// Request codes are 10000 plus the row's index in boil, the same index used for the row's
   		// view id.
   		for(i=0; i<boil.size(); i++){
   			if(boil.get(i).time_to_add.equalsIgnoreCase("boil")){
   				Ingred step = boil.get(i);
   				String message = step.weight;
   				if(step.time == 0){   					
   					message += "\n\nThe boil is done!";   
   					finalSet = true;
   				}
   				intent = new Intent(ctx, AlarmReceiver.class);
   				intent.putExtra("Message", message);
   				// FLAG_UPDATE_CURRENT puts this run's message into an existing PendingIntent with
   				// the same code.
   				PendingIntent sender = PendingIntent.getBroadcast(ctx, boilIdStart + i, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
   				long time = (startTime + ((curRecipe.getRecipeBoilTime() - step.time) * MIN_TO_MILLI));   	
   				am.set(AlarmManager.RTC_WAKEUP, time, sender);
   				alarms.addAlarm(boilIdStart+i, time);   				
   			}
   			// brewCount counts every row, even those skipped above, so the done alarm's code
   			// 10000+boil.size() follows all the row codes.
   			brewCount++;
   	  	}
   		if(finalSet == false){
   			intent = new Intent(ctx, AlarmReceiver.class);
   			intent.putExtra("Message", "The boil is done!");
   			PendingIntent sender = PendingIntent.getBroadcast(ctx, boilIdStart+brewCount, intent, 0); 
   			long time = startTime + (curRecipe.getRecipeBoilTime() * MIN_TO_MILLI);
   			am.set(AlarmManager.RTC_WAKEUP, (time), sender);
   			alarms.addAlarm(boilIdStart+brewCount, time);
   		}
   		alarms.close();
   		Update upd_recipe = new Update(ctx); 
        upd_recipe.performSync(0);
    }
    
    /**
     * At most one countdown runs, because the previous one is cancelled first. The label first
     * shows the recipe's total boil or mash minutes until the first tick. The view scrolls to the
     * boil section for "Boil" and to the mash steps for anything else.
     */
    private void startTimer(long totalTime, final String process, final ArrayList<Ingred> primary){
		RelativeLayout timerContainer = (RelativeLayout) viewer.findViewById(R.id.containerTimer);
		timerContainer.setVisibility(View.VISIBLE);
		if (counter != null)
			counter.cancel();		
		
		final TextView timer = (TextView) viewer.findViewById(R.id.txtBrewTimer);
		TextView active = (TextView) viewer.findViewById(R.id.recipe_non_grains_label);
		if(process.equalsIgnoreCase("Boil"))
			timer.setText("Boil: " + curRecipe.getRecipeBoilTime());	
		else{
			timer.setText(process + ": " + curRecipe.getRecipeMashTime());
			active = (TextView) viewer.findViewById(R.id.recipe_mash_steps_label);
		}
		ScrollView sv = (ScrollView) viewer.findViewById(R.id.scrollIngredients);
        sv.scrollTo(0, active.getTop());
		// Ticks once a second for totalTime ms; a negative or zero totalTime, as restartTimer can
		// pass, runs no ticks before finishing.
		counter = new CountDownTimer(totalTime, SEC_TO_MILLI) {
	     	 public void onTick(long millisUntilFinished) {
	     		NumberFormat minFormat = NumberFormat.getInstance();
	    		minFormat.setMaximumFractionDigits(0);
	    		minFormat.setMinimumIntegerDigits(1);
	    		NumberFormat secFormat = NumberFormat.getInstance();
	    		secFormat.setMaximumFractionDigits(0);
	    		secFormat.setMinimumIntegerDigits(2);
	    		// Turns the remaining ms into m:ss; for example, 125,000 ms gives 2 min and 5 s,
	    		// shown as "2:05" because seconds are padded to two digits.
	    		int minRemaining = (int)Math.floor(millisUntilFinished / MIN_TO_MILLI);
	    		int secRemaining = (int)Math.floor((millisUntilFinished - (MIN_TO_MILLI * minRemaining))/SEC_TO_MILLI);
	     		timer.setText(process + ": " + minFormat.format(minRemaining) + ":" + secFormat.format(secRemaining));
	     		// At each whole minute the rows due by that minute are marked, so the checks move
	     		// forward once a minute.
	     		if(secRemaining == 0)
	     			checkCompleted(minRemaining, process);
	     	 }

	     	 public void onFinish() {
	     	    timer.setText("The " + process + " is finished!");
	     	    checkCompleted(0, process);	     	    
	 			DBAdapter dbTimer = new DBAdapter(getActivity());
	 			dbTimer.open();
	 			// The stored timer row is cleared when the countdown ends, so checkForAlarms no
	 			// longer sees a brew in progress.
	 			dbTimer.deleteTimerInfo();
	 			dbTimer.close();
	     	    
	     	    String output = "";
       	    	if(primary.size() > 0){
       	    		if(process.equalsIgnoreCase("Boil")){
       	    			output += "Add ";
       	    			for(int i=0; i<primary.size(); i++){
       	    				// Builds a list such as "Add A, B, and C." for three items or "Add A,
       	    				// B." for two, and "and" appears only when there are at least three.
       	    				if(i == primary.size() - 1 && i > 1)
       	    					output += ", and ";
       	    				else if(i > 0)
       	    					output += ", ";
       	    				output += primary.get(i).name;
       	    				}
       	    			output += ".\n\n";
       	    		}
       	    	}	 	     	    
	     	  	if(process.equalsIgnoreCase("Boil")){
	     	  		output += "Cool and pitch yeast!";
	     	  		Toast.makeText(ctx, output, Toast.LENGTH_LONG).show();
	     	  	}
	     	  	
	     	 }
	   }.start();
    }
    
    /**
     * Hides the timer and cancels the countdown; counter keeps the cancelled object, so cancelling
     * it again is harmless.
     */
    private void stopTimer(){
    	((RelativeLayout) viewer.findViewById(R.id.containerTimer)).setVisibility(View.GONE);
		if (counter != null)
			counter.cancel();
    }
   
    /**
     * For the boil, shows the check on every row whose time is at least the remaining minutes,
     * meaning it is due by now; with 30 minutes left, rows at 60, 30 and 15 check the first two.
     * Otherwise it updates the mash step buttons from the stored timer row.
     */
    private void checkCompleted(int time, String method){
    	int count = 0;
    	boolean go = true;
    	DBAdapter alarms;
    	Cursor setTimers;
    	if(method.equalsIgnoreCase("boil")){
	    	// go is never cleared in this branch, so every boil row is examined.
	    	while(go && count<boil.size()){	    		
	    		Ingred step = boil.get(count);
	    		if(step.time >= time){
	    			RelativeLayout container = (RelativeLayout)viewer.findViewById(HOP_START+count);
					ImageView chk = (ImageView)container.findViewById(R.id.imgCheck);
					chk.setVisibility(View.VISIBLE);
	    		}
	    		count++;
	    	}
    	}else{
    		alarms = new DBAdapter(getActivity());
    		alarms.open();
    		setTimers = alarms.getTimerInfo();
    		alarms.close();
    		// The mash steps are marked "Done" in order until the one named in the stored timer
    		// row (column 1) is reached. That step shows "Current", or "Done" when time is 0.
    		// Every button it passes is disabled, and later steps are left as they are. The whole
    		// mash is stored as "Mash", which names no step, so it leaves the buttons as they are.
    		if(setTimers.moveToFirst() && !setTimers.getString(1).equalsIgnoreCase("Mash")){
    		while(go && count < mashSteps.size()){
    			Ingred step = mashSteps.get(count);
    			RelativeLayout container = (RelativeLayout)viewer.findViewById(MASH_STEP_START+count);
    			Button btnStart = (Button)container.findViewById(R.id.btnMashStep);
    			if(step.name.equalsIgnoreCase(setTimers.getString(1))){
    				if(time == 0)
    					btnStart.setText("Done");    					
    				else
    					btnStart.setText("Current");
    				go = false;
    			}else{
    	    		btnStart.setText("Done");
    			}
    			btnStart.setEnabled(false);
    			count++;
    		}
    		}
    		setTimers.close();
    	}
    }
    
	/**
	 * This item starts the boil directly, without the alarm and countdown prompts that the Boil
	 * button shows.
	 */
	private boolean menu_click(int menu_id){
		boolean retval = false;    
		switch(menu_id){
		case R.id.menu_brew_start: 
			startBoil();
			retval = true;
			break;		
		}
		return retval;
	}
    
    /**
     * One display row: weight holds the shown text (an amount, an instruction or a message), time
     * holds minutes for ordering and scheduling, and time_unit holds the row's time label.
     */
    class Ingred{
    	int time;
    	String time_unit, weight, name;
    	String time_to_add;  //stage the ingredient is added in, e.g. "boil"
    	boolean is_grain;
    	
    	public Ingred(int t, String t_u, String tta, String w, String n, boolean g){
    		time = t;
    		time_unit = t_u;
    		time_to_add = tta;
    		weight = w;
    		name = n;
    		is_grain = g;
    	}
    	
    	/**
    	 * Grains show as "weight name", and everything else gets a "time: " prefix.
    	 */
    	public String display(){
    		String retval = "";
    		if(is_grain) 
    			retval = weight + " " + name;
    		else 
    			retval = time + ": " + weight + " " + name;
    		return retval;
    	}
    }
    
    /**
     * Deletes expired alarm and timer rows first, so only pending ones count. If alarms remain,
     * Yes cancels all of them and then starts the chosen function. If only a countdown remains,
     * Yes clears it and starts the function. In both cases No resumes the countdown from its
     * stored end. With nothing pending the function starts at once.
     */
    private void checkForAlarms(final int executeFunction){
    	final DBAdapter dbAlarms = new DBAdapter(getActivity());
    	Calendar cal = Calendar.getInstance();
    	long curTime = cal.getTimeInMillis();
    	// dbAlarms stays open after this method returns, because the dialog callbacks still use
    	// it.
    	dbAlarms.open();
    	dbAlarms.deleteOldAlarm(curTime);
    	dbAlarms.deleteOldTimer(curTime);   	
    	Cursor timer = dbAlarms.getTimerInfo();
    	Cursor allAlarms = dbAlarms.getAllAlarmInfo();
    	if(allAlarms.getCount() > 0){    	
	    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
	    	alt_bld.setMessage("You currently have alarms set. Do you want to delete them?")
	    	       .setCancelable(false)
	    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               cancelAlarms();	    	               
	    	               switch(executeFunction){
	    	               case FUNCTION_MASH:
	    	            	   startMash();
	    	            	   break;
	    	               case FUNCTION_BOIL:
	    	            	   startBoil();
	    	            	   break;
	    	               }	    	               
	    	           }
	    	       })
	    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   dbAlarms.close();
	    	                dialog.cancel();
	    	                restartTimer();
	    	           }
	    	       });
	    	AlertDialog alert = alt_bld.create();
	    	alert.setTitle("Active Alarms");
	    	alert.setIcon(R.drawable.icon);
	    	alert.show();
    	}else if(timer.moveToFirst()){
    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
	    	alt_bld.setMessage("It looks like you are in the middle of brewing. Do you want to cancel the countdown?")
	    	       .setCancelable(false)
	    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	                dbAlarms.deleteTimerInfo();
	    	                 
	    	                switch(executeFunction){
		    	               case FUNCTION_MASH:
		    	            	   startMash();
		    	            	   break;
		    	               case FUNCTION_BOIL:
		    	            	   startBoil();
		    	            	   break;
		    	            }	
	    	           }
	    	       })
	    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   restartTimer();
	    	        	   dbAlarms.close();
	    	           }
	    	       });
	    	AlertDialog alert = alt_bld.create();
	    	alert.setTitle("Currently Brewing");
	    	alert.setIcon(R.drawable.icon);
	    	alert.show();
    	}else{
    		switch(executeFunction){
	           case FUNCTION_MASH:
	        	   startMash();
	        	   break;
	           case FUNCTION_BOIL:
	        	   startBoil();
	        	   break;
	        } 
       	}
    	// The dialogs do not block, so these cursors close right after show(), before any button
    	// is pressed.
    	timer.close();
    	allAlarms.close();
    }
    
	/**
	 * Rebuilds a PendingIntent for each stored request code (column 1) with a bare AlarmReceiver
	 * intent. AlarmManager.cancel matches on the request code and the intent's action, component
	 * and data, not its extras, so these match the alarms that were scheduled with messages. The
	 * stored rows are then cleared and the countdown is stopped.
	 */
	private void cancelAlarms(){ 
		DBAdapter dbAlarms = new DBAdapter(getActivity());
		dbAlarms.open();
		Cursor allAlarms = dbAlarms.getAllAlarmInfo();
		if (allAlarms.moveToFirst()) {
	        do {
				Intent intent = new Intent(ctx, AlarmReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(ctx, allAlarms.getInt(1), intent, 0); 
				AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE); 
				am.cancel(sender);	            
	        } while (allAlarms.moveToNext());
	    }
		allAlarms.close();
		dbAlarms.deleteAllAlarms();
		dbAlarms.deleteTimerInfo();
		dbAlarms.close();
		stopTimer();
		Toast.makeText(ctx, "Alarms canceled.", Toast.LENGTH_LONG).show();
	}
    
	/**
	 * Mash steps come first, then sparge steps, all in one list. A step's name is kept in name
	 * because checkCompleted matches it against the stored timer name. Units follow the recipe's
	 * "metric" setting.
	 */
	private ArrayList<Ingred> loadMashStepList(){ 
		ArrayList<Ingred> retval = new ArrayList<Ingred>();
		String instruction;
		String dispVolUnit, dispTempUnit;
		if(curRecipe.getMeasurementUnit().equalsIgnoreCase("metric")){
			dispVolUnit = "L";
			dispTempUnit = ctx.getString(R.string.deg_c);
		}else{
			dispVolUnit = "gal";
			dispTempUnit = ctx.getString(R.string.deg_f);
		}
		for(int i=0; i<curRecipe.AllMashSteps.size(); i++){
			Recipe_Mash_Step step = curRecipe.AllMashSteps.get(i);
			// A decoction step is worded as pulling wort, and any other mash type as adding water.
			if(step.mMashType.equalsIgnoreCase("decoction")){
				instruction = "Decoct with " + volFormat.format(step.mInfuseAmount) + dispVolUnit + " of " + tempFormat.format(step.mWaterTemp) + dispTempUnit + " wort to hit " + tempFormat.format(step.mStepTemp) + dispTempUnit;
			}else{		
				instruction = "Add " + volFormat.format(step.mInfuseAmount) + dispVolUnit + " of " + tempFormat.format(step.mWaterTemp) + dispTempUnit + " water to hit " + tempFormat.format(step.mStepTemp) + dispTempUnit;
			}
			Ingred newIngred = new Ingred(step.mStepTime, "", "Mash", instruction, step.mName, true);
			retval.add(newIngred);
		}
		for(int i=0; i<curRecipe.AllSpargeSteps.size(); i++){
			Recipe_Sparge_Step step = curRecipe.AllSpargeSteps.get(i);
			String temp;
			// For fly sparge the water temperature shown is the boil temperature from Constants,
			// not the step's own water temperature.
			if(curRecipe.getSpargeMethod().equalsIgnoreCase("fly"))
				temp = tempFormat.format(constants.boilTemp(curRecipe.getMeasurementUnit()));
			else
				temp = tempFormat.format(step.mWaterTemp);
			instruction = "Sparge with " + volFormat.format(step.mInfuseAmount) + dispVolUnit + " of " + temp + dispTempUnit + " water to hit " + tempFormat.format(step.mStepTemp) + dispTempUnit; 
			// Only batch sparge adds how long the step lasts.
			if(curRecipe.getSpargeMethod().equalsIgnoreCase("Batch")){
				instruction += " for " + step.mStepTime + " minutes";
			}
			Ingred newIngred = new Ingred(step.mStepTime, "", "Sparge", instruction, step.mName, true);
			retval.add(newIngred);
		}
		return retval;
	}
	
	/**
	 * For metric recipes the amount is in grams, shown in kg with one to three decimals: 4500
	 * becomes "4.5kg". Otherwise the amount is in ounces, split into pounds and ounces: 170
	 * becomes "10lb 10oz".
	 */
	private ArrayList<Ingred> loadGrainList(){
		ArrayList<Ingred> retval = new ArrayList<Ingred>();
		String amount;
		NumberFormat kgFormat = NumberFormat.getInstance();
		kgFormat.setMaximumFractionDigits(3);
		kgFormat.setMinimumFractionDigits(1);
		NumberFormat ozFormat = NumberFormat.getInstance();
		ozFormat.setMaximumFractionDigits(3);
		for(int i=0; i<curRecipe.AllGrains.size(); i++){
			Recipe_Grain grain = curRecipe.AllGrains.get(i);
		    if(curRecipe.isMetric()){
		    		double weight = grain.Amount / 1000.0;
		    		amount = kgFormat.format(weight) + "kg";
		    }else{
		    	int lbs = (int)Math.floor((grain.Amount / 16.0));
		        double oz = (grain.Amount - (lbs * 16));
		        amount = String.valueOf(lbs) + "lb " + ozFormat.format(oz) + "oz";
		    }
			Ingred newIngred = new Ingred(0, "min", "Mash", amount, grain.Name, true);
			retval.add(newIngred);
		}
		return retval;
	}
	
	private void loadHopsList(){
		String weight;
		String displayTime, stepText;
		NumberFormat ozFormat = NumberFormat.getInstance();
		ozFormat.setMaximumFractionDigits(3);
		for(int i=0; i<curRecipe.AllHops.size(); i++){    			
			Recipe_Hop hop = curRecipe.AllHops.get(i);
			if(curRecipe.isMetric()){
				weight = ozFormat.format(hop.Amount) + "g";
		    }else{
		    	weight = ozFormat.format(hop.Amount) + "oz";
		    }
		    displayTime = String.valueOf(hop.Time);
		    // Integer division, so "Days:" appears only when hop.Time is at least two multiples of
		    // 1440; the number itself is shown unchanged either way.
		    if(hop.Time / 1440 > 1){
		    	displayTime += " Days:";
        	}else{
        		displayTime += " Min:";
        	}            	   
    		stepText = weight + " " + hop.Name;
    		Ingred newIngred = new Ingred(hop.Time, displayTime, "", stepText, hop.Name, true);
    		// Boil, first-wort and aroma hops all go to the boil and are marked "boil" so
    		// startBoil schedules them. Hops with any other use fall through to no list.
    		if(hop.Use.equalsIgnoreCase("boil") || hop.Use.equalsIgnoreCase("first wort") || hop.Use.equalsIgnoreCase("aroma")){
    			newIngred.time_to_add = "boil";
    			hopsBoil.add(newIngred);			
    		}else if(hop.Use.equalsIgnoreCase("mash")){
    			// For mash hops the text is the amount alone, because displayMash shows the name
    			// in its own column.
    			newIngred.weight = weight;
    			hopsMash.add(newIngred);
    		}else if(hop.Use.equalsIgnoreCase("primary")){
    			hopsPrimary.add(newIngred);
    		}
    	}
	}
	
	/**
	 * Builds each misc's text by use: boil gives "amount+unit name", mash gives the amount alone
	 * for displayMash's two columns, and primary gives a full "Add … for …" sentence. Miscs with
	 * any other use get empty text and are not kept.
	 */
	private void loadMiscList(){
		for(int i=0; i<curRecipe.AllMiscs.size(); i++){
			Recipe_Misc misc = curRecipe.AllMiscs.get(i);
    		String displayTime = (misc.Time + " " + misc.TimeUnit);
    		String message = "";
        	if(misc.Use.equalsIgnoreCase("boil"))
        		message = misc.Amount + misc.AmountUnit + " " + misc.Name;
        	else if(misc.Use.equalsIgnoreCase("mash"))
        		message = misc.Amount + misc.AmountUnit;
        	else if(misc.Use.equalsIgnoreCase("primary"))
        		message = "Add " + misc.Amount + misc.AmountUnit + " of " + misc.Name + " for " + displayTime;
        	Ingred newIngred = new Ingred(misc.Time, displayTime, "", message, misc.Name, true);            	
        	if(misc.Use.equalsIgnoreCase("boil")){
        		newIngred.time_to_add = "boil"; //to make sure it can still be added to main boil sections
        		miscsBoil.add(newIngred);
        	}else if(misc.Use.equalsIgnoreCase("mash"))
        		miscsMash.add(newIngred);
        	else if(misc.Use.equalsIgnoreCase("primary"))
        		miscsPrimary.add(newIngred);
    	}
	}
	
	/**
	 * Interleaves boil hops and boil miscs into one list, on the assumption that each list is
	 * ordered longest time first. Hops 60 and 15 with miscs 90, 15 and 10 give misc 90, hop 60,
	 * then hop 15 with misc 15's text merged in, then misc 10. Leading miscs are removed from
	 * miscsBoil.
	 */
	private ArrayList<Ingred> consolidateBoil(){
		Ingred in;
		ArrayList<Ingred> toBoil = new ArrayList<Ingred>();   
		boolean boilFirst = true;
		int firstHopTime = 0;
		int miscCountStart = 0;		
		// Leading miscs are pulled out only when the first misc comes before the first hop. When
		// there are no hops at all, firstHopTime stays 0, so every misc with a positive time moves
		// up front.
		if(hopsBoil.size() > 0 && miscsBoil.size() > 0){
			if(miscsBoil.get(0).time > hopsBoil.get(0).time){
    			firstHopTime = hopsBoil.get(0).time;
    			boilFirst = false;
			}
		}else if(miscsBoil.size() > 0){
			boilFirst = false;
		}
		if(!boilFirst){
    		boolean go = true;
    		while(go && miscsBoil.size() > 0){
    			in = miscsBoil.get(miscCountStart);  //adds all miscs added before the first hop
    			if(in.time > firstHopTime){
    				toBoil.add(in);
    				miscsBoil.remove(0);
    				// The decrement and the increment below leave the index at 0, which is right
    				// because remove(0) shifts the next misc into that slot.
    				miscCountStart--;
    			}else{
    				go = false;
    				miscCountStart--;
    			}
    			miscCountStart++;
    		}
    	}    	
		int count = 0, nextTime;
		for(int i=0; i<hopsBoil.size(); i++){			
			final Ingred ingred = hopsBoil.get(i);
			toBoil.add(ingred);
	    	// The last hop's window reaches down to 0, so it takes every remaining misc with a
	    	// time of 0 or more.
	    	if(i == hopsBoil.size() - 1)
	    		nextTime = 0;
	    	else
	    		nextTime = hopsBoil.get(i+1).time;  
	    	boolean keepGoing = true;
	    	while(keepGoing && count < miscsBoil.size()){
	    		Ingred misc = miscsBoil.get(count);
	    		int curTime = misc.time;
	        	// A misc belongs under this hop when its time falls in (next hop's time, this
	        	// hop's time], or when this hop is at 0.
	        	if(curTime <= ingred.time && (curTime > nextTime || ingred.time == 0)){		
	    			// A misc at the same minute as the hop is folded into the hop's text rather
	    			// than getting a row of its own.
	    			if(curTime == ingred.time){
	    				ingred.weight = ingred.weight + "\n" + misc.weight;
	    			}else{
	    				toBoil.add(misc);
	    			}
					count++;
	    		}else{
	    			keepGoing = false;
	    		}
	    	}
		}
		// Miscs that no hop's window covered are appended at the end, in their original order.
		while(count < miscsBoil.size()){
			toBoil.add(miscsBoil.get(count));
			count++;
		}
		return toBoil;
	}
	
	/**
	 * Groups entries with the same time and, ignoring case, the same time unit into one "Boil"
	 * row. The row's name lists "Add w of n" per member in list order. For example, 60 Min 1oz A,
	 * 60 Min 0.5oz B and 15 Min 1oz C give two rows, the first holding both A and B. Ingred
	 * defines no equals, so remove() drops these exact copies.
	 */
	private ArrayList<Ingred> getUnique(ArrayList<Ingred> ingreds){
		ArrayList<Ingred> unique = new ArrayList<Ingred>();
		ArrayList<Ingred> temp = new ArrayList<Ingred>(); //copies to allow alteration and removal of matches
		for(int i=0; i<ingreds.size(); i++){
			Ingred tempIng = ingreds.get(i);
			temp.add(new Ingred(tempIng.time, tempIng.time_unit, tempIng.time_to_add, tempIng.weight, tempIng.name, tempIng.is_grain));
		}
		while(temp.size() > 0){
			ArrayList<Ingred> matches = new ArrayList<Ingred>();
			int i, timeToMatch = temp.get(0).time;
			String timeUnit = temp.get(0).time_unit;
			for(i=1; i<temp.size(); i++){
				if(timeToMatch == temp.get(i).time && timeUnit.equalsIgnoreCase(temp.get(i).time_unit)){
					matches.add(temp.get(i));
				}
			}
			String display = "";
			display += "Add " + temp.get(0).weight + " of " + temp.get(0).name;
			temp.remove(0);
			for(i=0; i<matches.size(); i++){
				display += "\nAdd " + matches.get(i).weight + " of " + matches.get(i).name;
				temp.remove(matches.get(i));
			}
			Ingred toAdd = new Ingred(timeToMatch, timeUnit, "Boil", "", display, false);
			unique.add(toAdd);			
		}
		return unique;
	}
	
	/**
	 * Resumes the countdown from the stored timer row: the remaining time is the saved end (column
	 * 0) minus now, under the saved name (column 1), so checkCompleted keeps matching the same
	 * step. A Toast reports when no row exists.
	 */
	private void restartTimer(){
		DBAdapter dbTimer = new DBAdapter(getActivity());
		dbTimer.open();
		Cursor timer = dbTimer.getTimerInfo();
		if(timer.moveToFirst()){
			long timeLeft = (timer.getLong(0) - System.currentTimeMillis());
			startTimer(timeLeft, timer.getString(1), primary); 
		}else{
			Toast.makeText(getActivity(), "Error restarting timer.", Toast.LENGTH_LONG).show();
		}
		timer.close();
		dbTimer.close();
	}
}
