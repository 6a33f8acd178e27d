package com.syvovia.brewassist2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

public class Recipe {

	private Context ctx;
	private Constants constants = new Constants();
	private String recipe_name = "New Recipe";
	private long recipe_id = -1;
	private boolean is_private = false;
	private int meas_unit = Constants.STANDARD;
	private boolean is_new = true;
	public boolean isUpdated = false;
	private String style_name = "American Amber Ale";
	private int style_id = 1;
	private int style_category = 1;
	private String style_letter = "A";
	private long date_created = System.currentTimeMillis();
	private double TargetVolume = 5;
	private double BoilVolume = 6;
	private int recipe_boil_time = 60;
	private int recipe_ibu = 0;
	private String recipe_ibu_formula = "Rager";
	private int recipe_srm = 0;
	private double Attenuation = 0;
	private double Efficiency = 75;
	private double OG = 1;
	private double FG = 1;
	private double ABV = 0;
	private String notes = "";
	private String mashMethod = "Single Infusion";
	private String mashNotes = "";
	private String spargeMethod = "Fly";
	private int recipe_mash_time = 60;
	private double grainTemp = 72;
	private double initialGrist = 1.5;
	private double absorptionRate = 0.15;
	private double thermalLoss = 3;
	String RecipeType = "all-grain";
	boolean hasGrain = true;
	boolean hasExtract = false;
	ArrayList<Recipe_Hop> AllHops = new ArrayList<Recipe_Hop>();
	ArrayList<Recipe_Grain> AllGrains = new ArrayList<Recipe_Grain>();
	ArrayList<Recipe_Yeast> AllYeasts = new ArrayList<Recipe_Yeast>();
	ArrayList<Recipe_Misc> AllMiscs = new ArrayList<Recipe_Misc>();
	ArrayList<Recipe_Mash_Step> AllMashSteps = new ArrayList<Recipe_Mash_Step>();
	ArrayList<Recipe_Sparge_Step> AllSpargeSteps = new ArrayList<Recipe_Sparge_Step>();
	
	//View id increments
	//Add to these each time a new view is added and reset when the list is emptied
	int hopViewCount = 0;
	int grainViewCount = 0;
	int yeastViewCount = 0;
	int miscViewCount = 0;
	int mashStepViewCount = 0;
	int spargeStepViewCount = 0;
	
	public Recipe(Context newCtx) {
		this.ctx = newCtx;
	}

	/**
	 * Loads recipe file from local database and fills local model.
	 * 
	 * @param Recipe_ID - Recipe ID of the recipe to load.
	 */
	public void Load(long Recipe_ID) {
		DBAdapter dbRecipe = new DBAdapter(ctx);
		dbRecipe.open();
		Cursor recipe = dbRecipe.getRecipeInfo(Recipe_ID);
		// The recipe row is read by fixed column index, so these indexes must match the order in
		// which getRecipeInfo returns its columns.
		recipe_id = recipe.getInt(0);
		recipe_name = recipe.getString(1);
		style_id = recipe.getInt(3);
		TargetVolume = recipe.getDouble(4);
		BoilVolume = recipe.getDouble(5);
		recipe_boil_time = recipe.getInt(6);
		Efficiency = recipe.getDouble(7);
		recipe_mash_time = recipe.getInt(13);
		is_private = recipe.getInt(14) == 1;
		recipe_ibu_formula = recipe.getString(15);
		notes = recipe.getString(17);
		mashMethod = recipe.getString(18);
		mashNotes = recipe.getString(19);
		grainTemp = recipe.getDouble(20);
		initialGrist = recipe.getDouble(21);
		absorptionRate = recipe.getDouble(22);
		spargeMethod = recipe.getString(23);
		thermalLoss = recipe.getDouble(24);
		is_new = false;
						
		// Any value other than "metric" in column 12, in any letter case, loads as standard units
		// (Constants.STANDARD).
		if (recipe.getString(12).equalsIgnoreCase("metric")) {
			meas_unit = Constants.METRIC;
		}
		else {
			meas_unit = Constants.STANDARD;
		}
		
		// Get the date created
		date_created = recipe.getLong(16);
		
		// Get the style name
		Cursor styleInfo = dbRecipe.getStyleById(style_id);
		style_name = styleInfo.getString(1);
		style_category = styleInfo.getInt(2);
		style_letter = styleInfo.getString(3);
		
		// Get ingredients
		Cursor grains = dbRecipe.getUserGrains(recipe_id);
		if (grains.moveToFirst()) {
			do {
				// Constructor arguments follow the cursor's column positions, not the
				// constructor's parameter order; amount and yield are read from columns 3 and 2.
				Recipe_Grain g = new Recipe_Grain(grains.getString(0), 
						grains.getString(1), 
						grains.getDouble(3), 
						grains.getDouble(2), 
						grains.getInt(4), 
						grains.getDouble(5));
				addGrain(g);
			} while (grains.moveToNext());
		}
		
		Cursor hops = dbRecipe.getUserHops(recipe_id);
		if (hops.moveToFirst()) {
			do {
				Recipe_Hop h = new Recipe_Hop(hops.getString(0), 
						hops.getDouble(1), 
						hops.getInt(4), 
						hops.getDouble(2), 
						hops.getString(5), 
						hops.getString(3));
				addHop(h);
			} while (hops.moveToNext());
		}
		
		Cursor yeasts = dbRecipe.getUserYeasts(recipe_id);
		if (yeasts.moveToFirst()) {
			do {
				Recipe_Yeast y = new Recipe_Yeast(yeasts.getString(0), 
						yeasts.getDouble(4), 
						yeasts.getString(5), 
						yeasts.getString(1), 
						yeasts.getString(2), 
						yeasts.getInt(6),
						yeasts.getInt(7));
				addYeast(y);
			} while (yeasts.moveToNext());
		}
		
		Cursor miscs = dbRecipe.getUserMiscs(recipe_id);
		if (miscs.moveToFirst()) {
			do {
				Recipe_Misc m = new Recipe_Misc(miscs.getString(0), 
						miscs.getString(2), 
						miscs.getDouble(5), 
						miscs.getString(6), 
						miscs.getInt(3), 
						miscs.getString(4), 
						miscs.getString(1));
				addMisc(m);
			} while (miscs.moveToNext());
		}
		
		Cursor mashSteps = dbRecipe.getUserMashSteps(recipe_id);
		if (mashSteps.moveToFirst()) {
			do {
				Recipe_Mash_Step m = new Recipe_Mash_Step(mashSteps.getString(0), 
							mashSteps.getString(1), 
							mashSteps.getInt(3), 
							mashSteps.getDouble(4), 
							mashSteps.getDouble(2), 
							mashSteps.getDouble(5));
				addMashStep(m);
			} while (mashSteps.moveToNext());
		}
		
		Cursor spargeSteps = dbRecipe.getUserSpargeSteps(recipe_id);
		if (spargeSteps.moveToFirst()) {
			do {
				Recipe_Sparge_Step s = new Recipe_Sparge_Step(spargeSteps.getString(0), 
							spargeSteps.getInt(2), 
							spargeSteps.getDouble(3), 
							spargeSteps.getDouble(1), 
							spargeSteps.getDouble(4));
				addSpargeStep(s);
			} while (spargeSteps.moveToNext());
		}		
		
		// ABV is recomputed only after every yeast is added, because CalcABV returns 0 while
		// AllYeasts is empty and FG depends on the highest yeast attenuation.
		CalcABV();
		// isUpdated is cleared here so a plain load never reads as an unsaved edit; it is set
		// again only when default mash or sparge steps had to be generated.
		isUpdated = false;
		// A stored recipe with no mash steps gets the defaults for its mash method, built from the
		// grain bill just loaded, so the grains must be added before this point.
		if (AllMashSteps.size() == 0) {
			setupMashSteps();
			isUpdated = true;
		}
		// Sparge defaults depend on the mash runoff volume, so they are built only after the mash
		// steps exist.
		if (AllSpargeSteps.size() == 0) {
			setupSpargeSteps();
			isUpdated = true;
		}
		recipe.close();
		styleInfo.close();
		grains.close();
		hops.close();
		yeasts.close();
		miscs.close();
		mashSteps.close();
		spargeSteps.close();
		dbRecipe.close();
	}
	
	/**
	 * Saves all of the information from the local data to the user's database.
	 * 
	 * @return - Information stating whether the save was successful.
	 */
	public String save() {
		DBAdapter saveRecipe = new DBAdapter(ctx);
		saveRecipe.open();				
		
		// Save the recipe
		String display = recipe_name + " saved.";
		
		// Timestamps are written in whole seconds; a new row's Date_Created becomes date_created, so
		// later saves find the row again.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		long newRecipe = 0;
		isUpdated = false;
		// A new recipe takes the row id returned by the insert; on a non-positive result recipe_id
		// stays -1, is_new stays true, and the ingredient rows below are written under -1.
		if (is_new) {
			newRecipe = saveRecipe.newRecipe(recipe_name, 
					style_id, 
					recipe_mash_time, 
					recipe_boil_time, 
					TargetVolume, 
					BoilVolume, 
					Efficiency, 
					getMeasurementUnit(), 
					time, 
					time,
					is_private,
					recipe_ibu_formula,
					RecipeType,
					notes,
					mashMethod,
					mashNotes,
					grainTemp,
					initialGrist,
					absorptionRate,
					spargeMethod,
					thermalLoss);
			if (newRecipe > 0) {
				recipe_id = newRecipe;
				date_created = Long.parseLong(time);
				setNew(false);
			}
			else {
				display = "Error saving recipe. Please try again.";
			}
		}
		else {
			saveRecipe.updateRecipe(recipe_id, 
					recipe_name, 
					style_id, 
					recipe_mash_time, 
					recipe_boil_time, 
					TargetVolume, 
					BoilVolume, 
					Efficiency, 
					getMeasurementUnit(), 
					date_created, 
					time,
					is_private,
					recipe_ibu_formula,
					RecipeType,
					notes,
					mashMethod,
					mashNotes,
					grainTemp,
					initialGrist,
					absorptionRate,
					spargeMethod,
					thermalLoss);
		}
		
		// Save the ingredients
		saveRecipe.deleteIngreds(recipe_id);
		for (int i=0; i < AllGrains.size(); i++) {
			Recipe_Grain g = AllGrains.get(i);
			saveRecipe.addUserGrain(recipe_id, g.Name, g.Type, g.Amount, g.Yield, g.Lovi, g.Potential);
		}
		for (int i=0; i < AllHops.size(); i++) {
			Recipe_Hop h = AllHops.get(i);
			saveRecipe.addUserHop(recipe_id, h.Name, h.AA, h.Amount, h.Use, h.Time, h.Form);
		}
		for (int i=0; i < AllYeasts.size(); i++) {
			Recipe_Yeast y = AllYeasts.get(i);
			saveRecipe.addUserYeast(recipe_id, y.Name, y.Type, y.Form, y.Amount, y.Attenuation, y.Flocculation, y.Min_Temperature, y.Max_Temperature);
		}
		for (int i=0; i < AllMiscs.size(); i++) {
			Recipe_Misc m = AllMiscs.get(i);
			saveRecipe.addUserMisc(recipe_id, m.Name, m.Type, m.Use, m.Time, m.TimeUnit, m.Amount, m.AmountUnit);
		}
		for (int i=0; i < AllMashSteps.size(); i++) {
			Recipe_Mash_Step m = AllMashSteps.get(i);
			saveRecipe.addUserMashStep(recipe_id, m.mName, m.mMashType, m.mStepTemp, m.mStepTime, m.mInfuseAmount, m.mWaterTemp);
		}
		for (int i=0; i < AllSpargeSteps.size(); i++) {
			Recipe_Sparge_Step s = AllSpargeSteps.get(i);
			saveRecipe.addUserSpargeStep(recipe_id, s.mName, s.mStepTemp, s.mStepTime, s.mInfuseAmount, s.mWaterTemp);
		}
		saveRecipe.close();
		
		return display;
	}
	
	/**
	 * Deletes the currently loaded recipe from the user's database.
	 */
	public void delete() {
		DBAdapter dbDelete = new DBAdapter(ctx);
		dbDelete.open();
		// Ingredient rows are removed first and the recipe row is only flagged through
		// changeDelete; this method does not reset the in-memory model.
		dbDelete.deleteIngreds(recipe_id);
		dbDelete.changeDelete(recipe_id);
		dbDelete.close();
	}
	
	/**
	 * Toggles private status
	 */
	public String togglePrivate() {
		String retval = "";
		if (is_private) {
			is_private = false;
			retval = "Public";
		}
		else {
			is_private = true;
			retval = "Private";
		}		
		return retval;
	}
	
	/**
	 * Toggles measurement units
	 */
	public String toggleRecipeMeasurementUnit() {
		String retval = "";
		if (meas_unit == Constants.METRIC) {
			meas_unit = Constants.STANDARD;
			retval = "Standard";
		}
		else {
			meas_unit = Constants.METRIC;
			retval = "Metric";
		}
		
		// meas_unit has already been flipped, so isMetric() here gives the target system; volumes
		// convert by GalToL and weights by OzToG.
		if (isMetric()) {
			// If we're going to metric, convert all of the measurement amounts to their metric equivalents
			TargetVolume = TargetVolume * Constants.GalToL;
			BoilVolume = BoilVolume * Constants.GalToL;
			for (int i=0; i < AllGrains.size(); i++) {
				Recipe_Grain curGrain = AllGrains.get(i);
				curGrain.Amount = curGrain.Amount * Constants.OzToG;
			}
			for (int i=0; i < AllHops.size(); i++) {
				Recipe_Hop curHop = AllHops.get(i);
				curHop.Amount = curHop.Amount * Constants.OzToG;
			}
			for (int i=0; i < AllYeasts.size(); i++) {
				Recipe_Yeast curYeast = AllYeasts.get(i);
				// Yeast temperatures use F to C as (F-32)*5/9; 68F gives 20C.
				curYeast.Min_Temperature = (int) Math.round(((curYeast.Min_Temperature-32) * 5) / 9.0);
				curYeast.Max_Temperature = (int) Math.round(((curYeast.Max_Temperature-32) * 5) / 9.0);
			}
			for (int i=0; i < AllMiscs.size(); i++) {
				Recipe_Misc curMisc = AllMiscs.get(i);
				// Units are matched without regard to case; any unit not listed here, including
				// one that is already metric, is treated as ounces and becomes grams.
				if (curMisc.AmountUnit.equalsIgnoreCase("lbs.")) {
					curMisc.Amount = curMisc.Amount * Constants.LbsToKg;
					curMisc.AmountUnit = "kg";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("tbsp.")) {
					curMisc.Amount = curMisc.Amount * Constants.TbspToMl;
					curMisc.AmountUnit = "mL";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("tsp.")) {
					curMisc.Amount = curMisc.Amount * Constants.TspToMl;
					curMisc.AmountUnit = "mL";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("fl. oz.")) {
					curMisc.Amount = curMisc.Amount * Constants.FlOzToMl;
					curMisc.AmountUnit = "mL";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("gal.")) {
					curMisc.Amount = curMisc.Amount * Constants.GalToL;
					curMisc.AmountUnit = "liter";
				}
				else {
					// This branch also catches "g" or "mL" values left over from an earlier
					// conversion and multiplies them again.
					curMisc.Amount = curMisc.Amount * Constants.OzToG;
					curMisc.AmountUnit = "g";
				}
			}
			
			for (int i=0; i < AllMashSteps.size(); i++) {
				Recipe_Mash_Step curStep = AllMashSteps.get(i);
				curStep.mInfuseAmount = curStep.mInfuseAmount * Constants.GalToL; //gal to liters
				curStep.mStepTemp = constants.toCelcius(curStep.mStepTemp);
				curStep.mWaterTemp = constants.toCelcius(curStep.mWaterTemp);
			}
			
			for (int i=0; i < AllSpargeSteps.size(); i++) {
				Recipe_Sparge_Step curStep = AllSpargeSteps.get(i);
				curStep.mInfuseAmount = curStep.mInfuseAmount * Constants.GalToL; //gal to liters
				curStep.mStepTemp = constants.toCelcius(curStep.mStepTemp);
				curStep.mWaterTemp = constants.toCelcius(curStep.mWaterTemp);
			}
		}
		else {
			// If we're going to standard, convert all of the measurement amounts to their standard equivalents
			TargetVolume = TargetVolume / Constants.GalToL;
			BoilVolume = BoilVolume / Constants.GalToL;
			for (int i=0; i < AllGrains.size(); i++) {
				Recipe_Grain curGrain = AllGrains.get(i);
				curGrain.Amount = curGrain.Amount / Constants.OzToG;
			}
			for (int i=0; i < AllHops.size(); i++) {
				Recipe_Hop curHop = AllHops.get(i);
				curHop.Amount = curHop.Amount / Constants.OzToG;
			}
			for (int i=0; i < AllYeasts.size(); i++) {
				Recipe_Yeast curYeast = AllYeasts.get(i);
				curYeast.Min_Temperature = (int) Math.round((curYeast.Min_Temperature * 9) / 5.0) + 32;
				curYeast.Max_Temperature = (int) Math.round((curYeast.Max_Temperature * 9) / 5.0) + 32;
			}
			// Any unit other than kg, mL or liter is treated as grams and becomes oz.
			for (int i=0; i < AllMiscs.size(); i++) {
				Recipe_Misc curMisc = AllMiscs.get(i);
				if (curMisc.AmountUnit.equalsIgnoreCase("kg")) {
					curMisc.Amount = curMisc.Amount / Constants.LbsToKg;
					curMisc.AmountUnit = "lbs.";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("mL")) {
					curMisc.Amount = curMisc.Amount / Constants.FlOzToMl;
					curMisc.AmountUnit = "fl. oz.";
				}
				else if (curMisc.AmountUnit.equalsIgnoreCase("liter")) {
					curMisc.Amount = curMisc.Amount / Constants.GalToL;
					curMisc.AmountUnit = "gal.";
				}
				else {
					curMisc.Amount = curMisc.Amount / Constants.OzToG;
					curMisc.AmountUnit = "oz.";
				}
			}
			for (int i=0; i < AllMashSteps.size(); i++) {
				Recipe_Mash_Step curStep = AllMashSteps.get(i);
				curStep.mInfuseAmount = curStep.mInfuseAmount / Constants.GalToL; //liters to gal
				curStep.mStepTemp = constants.toFarenheit(curStep.mStepTemp);
				curStep.mWaterTemp = constants.toFarenheit(curStep.mWaterTemp);
			}
			
			for (int i=0; i < AllSpargeSteps.size(); i++) {
				Recipe_Sparge_Step curStep = AllSpargeSteps.get(i);
				curStep.mInfuseAmount = curStep.mInfuseAmount / Constants.GalToL; //liters to gal
				curStep.mStepTemp = constants.toFarenheit(curStep.mStepTemp);
				curStep.mWaterTemp = constants.toFarenheit(curStep.mWaterTemp);
			}
		}
				
		return retval;
	}
	
	/**
	 * Calculates the current ABV (based on OG and FG).
	 */
	public void CalcABV(){
		// ABV is 0 unless at least one yeast exists and OG is above FG; for OG 1.050 and FG 1.010
		// it is 0.04*105*1.25 = 5.25.
		ABV = 0;
		if ((OG > FG) && (AllYeasts.size() > 0)) {
			double temp = (OG - FG) * 105;
			ABV = temp * 1.25;
		}
	}
	
	/**
	 * Adds a new grain to the local model.
	 * 
	 * @param newGrain - The grain to add to the local model
	 */
	public void addGrain(Recipe_Grain newGrain) {
		// View ids use a separate base for each list (GrainStart, HopStart and so on in Constants)
		// with a step of IngredientIncrement, so ids from different lists do not collide while a
		// list stays under 100 entries.
		newGrain.viewId = Constants.GrainStart + (grainViewCount * Constants.IngredientIncrement);
		// The counter only grows while the list has entries, so removing an item never makes an id
		// be reused; the counter resets to 0 only when the list empties.
		grainViewCount++;
		AllGrains.add(newGrain);
		updateOG();
		updateFG();
		CalcABV();
	}
	
	/**
	 * Removes a grain from the local model.
	 * 
	 * @param grain_id - The grain to remove.
	 */
	public void removeGrain(int grain_id) {
		// The argument is a list index, not a view id; callers convert it with getGrainByViewId,
		// and an index of -1 throws.
		AllGrains.remove(grain_id);
		updateOG();
		updateFG();
		CalcABV();
		CalcSRM();
		
		if (AllGrains.size() == 0) {
			grainViewCount = 0;
		}
	}
	
	public int getGrainByViewId(int viewId) {
		for (int i=0; i < AllGrains.size(); i++) {
			if (AllGrains.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds a hop to the local model.
	 * 
	 * @param newHop - The hop to add to the local model.
	 */
	public void addHop(Recipe_Hop newHop) {
		newHop.viewId = Constants.HopStart + (hopViewCount * Constants.IngredientIncrement);
		hopViewCount++;
		// A hop's IBU is calculated against the current OG and volumes and added to the running
		// total; updateAllIBUs works it out again when grains change.
		newHop.IBU = CalcIBU(newHop);
		recipe_ibu = recipe_ibu + newHop.IBU;
		AllHops.add(newHop);
	}
	
	/**
	 * Removes a hop from the local model.
	 * @param hop_id - The array index of the hop to remove from the local model.
	 */
	public void removeHop(int hop_id) {
		//Adjust the IBU amount first
		recipe_ibu = recipe_ibu - AllHops.get(hop_id).IBU;
		AllHops.remove(hop_id);
		if (AllHops.size() == 0) {
			hopViewCount = 0;
		}
	}
	
	/**
	 * The replacement must carry the viewId of an existing hop; if none matches, getHopByViewId
	 * returns -1 and get(-1) throws.
	 */
	public Recipe_Hop updateHop(Recipe_Hop updateHop) {
		int hopId = getHopByViewId(updateHop.viewId);
		Recipe_Hop curHop = AllHops.get(hopId);
		recipe_ibu = recipe_ibu - curHop.IBU;
		updateHop.IBU = CalcIBU(updateHop);
		recipe_ibu = recipe_ibu + updateHop.IBU;
		AllHops.set(hopId, updateHop);
		
		return updateHop;
	}
	
	public int getHopByViewId(int viewId) {
		for (int i=0; i < AllHops.size(); i++) {
			if (AllHops.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Updates all of the hop IBU amounts during setup.
	 */
	public void updateAllIBUs() {
		// The total is rebuilt from scratch, so any drift in the running sum from earlier adds and
		// updates is discarded.
		recipe_ibu = 0;
		for (int i=0; i < AllHops.size(); i++) {
			AllHops.get(i).IBU = CalcIBU(AllHops.get(i));
			recipe_ibu = recipe_ibu + AllHops.get(i).IBU;
		}
	}
	
	/**
	 * Calculates IBU for a given hop
	 * 
	 * @param Hop - The hop to calculate IBU for
	 * @return - Calculated IBU.
	 */
	private int CalcIBU(Recipe_Hop Hop) {
		double IBU = 0;
		// Only "boil" and "mash" hops add bitterness; every other use returns 0 IBU.
		if (Hop.Use.equalsIgnoreCase("boil") || Hop.Use.equalsIgnoreCase("mash")) {
			if (recipe_ibu_formula.equalsIgnoreCase("Tinseth")) {
				// AA is stored as a percentage, so 5.5 becomes 0.055.
				double aa = Hop.AA / 100;
				double origGrav = OG;
				
				double h_weight;
				double volume;
				
				if (isMetric()) {
					h_weight = Hop.Amount / Constants.OzToG;
					volume = TargetVolume / Constants.GalToL;
				}
				else {
					h_weight = Hop.Amount;
					volume = TargetVolume;
				}
				
				// When BoilVolume is below TargetVolume, gravity is scaled up to the boil
				// concentration; for OG 1.040, 6 gal target and 3 gal boil, it becomes 1.080.
				if (BoilVolume < TargetVolume) {
					double bg = (OG-1)*(TargetVolume/BoilVolume);
					origGrav = 1 + bg;
				}
				
				// The factor 7490 turns oz per gallon of alpha acid into mg/L; this and the volume
				// are in standard units even when the recipe is metric.
				double mgperl = ((aa * h_weight) * 7490) / volume;
											
				// This is a bigness factor times a boil-time factor: at 1.050 and 60 min, f is
				// about 1.065 and g about 0.219, giving about 23% utilization.
				double f = 1.65 * Math.pow(0.000125,(origGrav-1));
				double percentage = 1 - (Math.exp(-0.04 * Hop.Time));
				double g = percentage / 4.15;
				
				double util = f * g;
				
				// Pellet hops get 10% more utilization, here and in the Garetz branch; the Rager
				// branch uses its own table instead.
				if (Hop.Form.equalsIgnoreCase("Pellet")) {
					util = util * 1.1;
				}
				
				IBU = mgperl * util;
			}
			else if (recipe_ibu_formula.equalsIgnoreCase("Garetz")) {
				double h_weight;
				double bAvg;
				double volume;
				
				if (isMetric()) {
					h_weight = Hop.Amount / Constants.OzToG;
					bAvg = BoilVolume / Constants.GalToL;
					volume = TargetVolume / Constants.GalToL;
				}
				else {
					h_weight = Hop.Amount;
					bAvg = BoilVolume;
					volume = TargetVolume;
				}
				
				double util;
				
				// Utilization is a percentage from a table of boil times; times under 11 min give
				// 0, so those hops add no IBU.
				if (Hop.Time >= 81) {
					util = 23;
				}
				else if (Hop.Time >= 71 && Hop.Time <= 80) {
					util = 22;
				}
				else if (Hop.Time >= 61 && Hop.Time <= 70) {
					util = 21;
				}
				else if (Hop.Time >= 51 && Hop.Time <= 60) {
					util = 20;
				}
				else if (Hop.Time >= 46 && Hop.Time <= 50) {
					util = 19;
				}
				else if (Hop.Time >= 41 && Hop.Time <= 45) {
					util = 18;
				}
				else if (Hop.Time >= 36 && Hop.Time <= 40) {
					util = 16;
				}
				else if (Hop.Time >= 31 && Hop.Time <= 35) {
					util = 14;
				}
				else if (Hop.Time >= 26 && Hop.Time <= 30) {
					util = 11;
				}
				else if (Hop.Time >= 21 && Hop.Time <= 25) {
					util = 8;
				}
				else if (Hop.Time >= 16 && Hop.Time <= 20) {
					util = 5;
				}
				else if (Hop.Time >= 11 && Hop.Time <= 15) {
					util = 2;
				}
				else {
					util = 0;
				}
				if (Hop.Form.equalsIgnoreCase("Pellet")) {
					util = util * 1.1;
				}
				// cFactor is final volume over boil volume; cgr adds 0.2 of correction for each
				// 0.2 of concentrated gravity above 1.050.
				double cFactor = volume / bAvg;
				double cgr = 1 + ((cFactor * (OG - 1)) + 1 - 1.05) / .2;
				double cvu = 1.02;
				
				// Get an estimate for the IBUs, then calculate a more final answer
				double desired_ibus = 30;
				
				// IBU starts at 0 against a guess of 30, so the first pass always runs; each pass
				// feeds the last result back into the hop-rate factor until two results are within
				// 1 IBU, with at most 10 passes.
				for (int i=0; i < 10; i++) {
					if (Math.abs(IBU - desired_ibus) > 1) {
						desired_ibus = IBU;
						double hbf = 1 + ((cFactor*desired_ibus)/260);
						IBU = ((Hop.AA * util * h_weight * .749) / (volume * (cgr * hbf * cvu)));
					}
				}
			}
			else {
				//Default formula: Rager
				double cGrav = 1;
				double aa = Hop.AA / 100;
				double origGrav = OG;
				
				if(BoilVolume < TargetVolume) {
					double bg = (OG - 1) * (TargetVolume / BoilVolume);
					origGrav = 1 + bg;
				}
				
				// Gravity only adds a correction above 1.050; 1.070 gives cGrav = 1.1.
				if(origGrav > 1.050) {
					cGrav = 1 + ((origGrav - 1.050) / .2);
				}
				
				double util = 0;
				// The match is exact and case-sensitive, so any form except "Whole", including
				// "whole" or "Plug", uses the higher pellet table.
				if (Hop.Form.equals("Whole")) {
					if (Hop.Time >= 75) { util = 0.27; }
					else if (Hop.Time < 75 && Hop.Time >= 60) { util = 0.24; }
					else if (Hop.Time < 60 && Hop.Time >= 45) { util = 0.22; }
					else if (Hop.Time < 45 && Hop.Time >= 30) { util = 0.19; }
					else if (Hop.Time < 30 && Hop.Time >= 20) { util = 0.15; }
					else if (Hop.Time < 20 && Hop.Time >= 10) { util = 0.12; }
					else if (Hop.Time < 10 && Hop.Time >= 0) { util = 0.05; }
				}
				else {
					if (Hop.Time >= 75) { util = 0.34; }
					else if (Hop.Time < 75 && Hop.Time >= 60) { util = 0.30; }
					else if (Hop.Time < 60 && Hop.Time >= 45) { util = 0.27; }
					else if (Hop.Time < 45 && Hop.Time >= 30) { util = 0.24; }
					else if (Hop.Time < 30 && Hop.Time >= 20) { util = 0.19; }
					else if (Hop.Time < 20 && Hop.Time >= 10) { util = 0.15; }
					else if (Hop.Time < 10 && Hop.Time > 0) { util = 0.06; }
				}
				
				if (isMetric()) {
					IBU = ((Hop.Amount / Constants.OzToG)*util*aa*7489)/((TargetVolume / Constants.GalToL)*cGrav);
				}
				else {
					IBU = ((Hop.Amount)*util*aa*7489)/((TargetVolume)*cGrav);
				}
			}
			
			
		}
		// Each hop's IBU is rounded to an int before it is summed, so recipe_ibu is a sum of
		// rounded values.
		return (int)Math.round(IBU);
	}
	
	/**
	 * Adds a yeast to the local model.
	 * 
	 * @param newYeast - The yeast to add to the local model.
	 */
	public void addYeast(Recipe_Yeast newYeast) {
		newYeast.viewId = Constants.YeastStart + (yeastViewCount * Constants.IngredientIncrement);
		yeastViewCount++;
		AllYeasts.add(newYeast);
		// Adding a yeast updates FG but not ABV; ABV stays stale until CalcABV runs.
		updateFG();
	}
	
	/**
	 * Removes a yeast from the local model.
	 * 
	 * @param yeast_id - The array index of the yeast to remove from the local model.
	 */
	public void removeYeast(int yeast_id) {
		AllYeasts.remove(yeast_id);
		updateFG();
		if (AllYeasts.size() == 0) {
			yeastViewCount = 0;
		}
	}
	
	public int getYeastByViewId(int viewId) {
		for (int i=0; i < AllYeasts.size(); i++) {
			if (AllYeasts.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds a misc addition to the local model.
	 * 
	 * @param newMisc - The misc addition to add to the local model.
	 */
	public void addMisc(Recipe_Misc newMisc) {
		newMisc.viewId = Constants.MiscStart + (miscViewCount * Constants.IngredientIncrement);
		miscViewCount++;
		AllMiscs.add(newMisc);
	}
	
	public int getMiscByViewId(int viewId) {
		for (int i=0; i < AllMiscs.size(); i++) {
			if (AllMiscs.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Removes a misc addition from the local model.
	 * 
	 * @param id - The array index of the misc addition to remove from the local model.
	 */
	public void removeMisc(int id) {
		AllMiscs.remove(id);
		if (AllMiscs.size() == 0) {
			miscViewCount = 0;
		}
	}
	
	/**
	 * Totals the weight (in oz or g) of the grain bill for calculating the mash amount.
	 * 
	 * @return - The total weight of the grain bill.
	 */
	public double getGrainTotalWeight() {
		// Amounts are summed as stored, so the result is oz in standard units and g in metric;
		// callers divide by 16 or 1000.
		double retval = 0;
		for (int i=0; i < AllGrains.size(); i++) {
			Recipe_Grain curGrain = AllGrains.get(i);
			retval = retval + curGrain.Amount;
		}
		return retval;
	}
	
	/**
	 * Updates the OG based on the grain bill and efficiency.
	 */
	public void updateOG() {
		double OG = 0;
		for (int i=0; i < AllGrains.size(); i++) {
			Recipe_Grain curGrain = AllGrains.get(i);
			if (isMetric()) {
				// GU comes from potential, such as 1.037 per lb per gal: 160 oz of 1.037 grain
				// gives 0.037*10*1000 = 370 points.
				curGrain.GU = (curGrain.Potential - 1) * (curGrain.Amount / Constants.OzToG / 16) * 1000;
			}
			else {
				curGrain.GU = (curGrain.Potential - 1) * (curGrain.Amount / 16) * 1000;
			}
			
			// Extracts and sugars are counted at full strength; only mashed grains are scaled by
			// Efficiency.
			if (curGrain.Type.equalsIgnoreCase("Extract") || curGrain.Type.equalsIgnoreCase("dry extract") || curGrain.Type.equalsIgnoreCase("sugar")) {
				OG += curGrain.GU;
			}
			else {
				OG += (curGrain.GU * (Efficiency / 100));
			}
		}
		
		if (isMetric()) {
			// With 370 points, 75% efficiency and 5 gal, OG is 277.5/5/1000 + 1, about 1.0555.
			OG = (OG / (TargetVolume / Constants.GalToL) / 1000) + 1;
		}
		else {
			OG = (OG / TargetVolume / 1000) + 1;
		}
		
		this.OG = OG;
	}
	
	/**
	 * Updates the current attenuation for beer.
	 */
	private void updateAttenuation() {
		if (AllYeasts.size() > 0) {
			double[] attens = new double[AllYeasts.size()];
			for (int i=0; i < AllYeasts.size(); i++) {
				attens[i] = AllYeasts.get(i).Attenuation;
			}
			// The highest attenuation among the yeasts is used, so adding a weaker yeast never
			// raises FG.
			Arrays.sort(attens);				
			Attenuation = attens[(attens.length - 1)];
		}
		else {
			Attenuation = 0;
		}
	}
	
	/**
	 * Updates the current FG based on the current attenuation and OG.
	 */
	public void updateFG() {
		updateAttenuation();
		// With OG 1.060 and 75% attenuation, FG = 0.06*0.25 + 1 = 1.015.
		FG = (OG - 1) * (1 - (Attenuation / 100)) + 1;
	}
	
	/**
	 * Calculates the SRM color of the finished beer based on the grain bill.
	 */
	public void CalcSRM() {
		double MCU = 0;
		
		for (int i=0; i < AllGrains.size(); i++) {
			Recipe_Grain curGrain = AllGrains.get(i);
			MCU = MCU + curGrain.getMcu(getMeasurementUnit(), TargetVolume);
		}
		
		// This is the Morey equation, SRM = 1.4922 * MCU^0.6859; an MCU of 10 gives about 7.2.
		double SRM = 1.4922 * (Math.pow((MCU),0.6859));
		recipe_srm = (int)Math.round(SRM);
	}
	
	public void addMashStep(Recipe_Mash_Step newMashStep) {
		newMashStep.viewId = Constants.MASH_STEP_START + (mashStepViewCount * Constants.IngredientIncrement);
		mashStepViewCount++;
		AllMashSteps.add(newMashStep);
	}
	
	/**
	 * The argument is a list index; the remaining steps' infusions and temps are recalculated from
	 * the first step forward.
	 */
	public void removeMashStep(int stepId) {
		AllMashSteps.remove(stepId);
		updateMashTemps(false);
	}
	
	/**
	 * The step is inserted before the first existing step whose temp is at least its own, so the
	 * list stays sorted by rising temp; the passed step should not already be in the list, or it
	 * ends up there twice.
	 */
	public void reorderMashSteps(Recipe_Mash_Step mashStep) {
		double stepTemp = mashStep.mStepTemp;
		boolean inserted = false;
		
		ArrayList<Recipe_Mash_Step> oldMashSteps = AllMashSteps;
		AllMashSteps = new ArrayList<Recipe_Mash_Step>();
		
		// View ids are handed out again in the new order, so any view id a caller held before this
		// call may now point to another step.
		mashStepViewCount = 0;
		
		for (int i=0; i < oldMashSteps.size(); i++) {
			Recipe_Mash_Step curStep = oldMashSteps.get(i);
			if (!(curStep.mStepTemp < stepTemp) && !inserted) {
				addMashStep(mashStep);
				addMashStep(curStep);
				inserted = true;
			}
			else {
				addMashStep(curStep);
			}
		}
		
		if (!inserted) {
			addMashStep(mashStep);
		}
		
		updateGristRatios();
	}
	
	public int getMashStepByViewId(int viewId) {
		for (int i=0; i < AllMashSteps.size(); i++) {
			if (AllMashSteps.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	public void setupMashSteps() {
		AllMashSteps.clear();
		mashStepViewCount = 0;
		double grainWeight = getGrainTotalWeight();
		
		// An unknown mash method gets no steps, which leaves AllMashSteps empty.
		if (getMashMethod().equalsIgnoreCase("Single Infusion")) {
			// Calculate the temp of the water to make based on a strike temp of 155
			double calcTemp = constants.calcWaterTempToHitTarget(grainTemp, constants.tempToUse(155,getMeasurementUnit()), initialGrist, thermalLoss, getMeasurementUnit());
			double infuseAmount = constants.calcWaterVolumeNeededForMash(grainWeight, initialGrist, getMeasurementUnit());
			Recipe_Mash_Step newMashStep = new Recipe_Mash_Step("Saccharification", "infusion", 60, infuseAmount, constants.tempToUse(155,getMeasurementUnit()), calcTemp);
			addMashStep(newMashStep);
		}
		else if (getMashMethod().equalsIgnoreCase("Double Infusion")) {
			// Calculate the amount needed for a grist ratio of 1.5 (if using metric units, be sure to set it to pounds, not kg)
			double totalMashVol = constants.calcWaterVolumeNeededForMash(grainWeight, gristRatioToUse(1.5), getMeasurementUnit());
			double firstInfusion = calcWaterVolumeNeededForFirstInfusion(gristRatioToUse(1));
			double calcTemp = constants.calcWaterTempToHitTarget(grainTemp, constants.tempToUse(122,getMeasurementUnit()), gristRatioToUse(1), thermalLoss, getMeasurementUnit());
			
			Recipe_Mash_Step newMashStep = new Recipe_Mash_Step("Protein Rest", "infusion", 20, firstInfusion, constants.tempToUse(122,getMeasurementUnit()), calcTemp);
			addMashStep(newMashStep);
			
			// Now add in the step values for the second step
			double secondInfusion = totalMashVol - firstInfusion;
			double tempForTarget = constants.calcWaterTempGivenVolToHitTarget(
					constants.tempToUse(122,getMeasurementUnit()), 
					constants.tempToUse(155,getMeasurementUnit()), 
					firstInfusion, 
					secondInfusion, 
					grainWeight, 
					thermalLoss,
					getMeasurementUnit());
			// If the second infusion would need water above boiling, boiling water is used instead
			// and the volume is recomputed to hit the 155 rest.
			if (tempForTarget > constants.boilTemp(getMeasurementUnit())) {
				secondInfusion = constants.calcWaterAmountBoilToHitTarget(
					constants.tempToUse(122,getMeasurementUnit()), 
					constants.tempToUse(155,getMeasurementUnit()), 
					firstInfusion, 
					grainWeight,
					getMeasurementUnit());
				tempForTarget = constants.tempToUse(212, getMeasurementUnit());
			}
			Recipe_Mash_Step newMashStep1 = new Recipe_Mash_Step("Saccharification", "infusion", 60, secondInfusion, constants.tempToUse(155,getMeasurementUnit()), tempForTarget);
			addMashStep(newMashStep1);
		}
		else if (getMashMethod().equalsIgnoreCase("Single Decoction")) {
			// Calculate the strike water needed with a target temp of 122F
			double calcTemp = constants.calcWaterTempToHitTarget(grainTemp, constants.tempToUse(122,getMeasurementUnit()), initialGrist, thermalLoss, getMeasurementUnit());
			double infuseAmount = constants.calcWaterVolumeNeededForMash(grainWeight, initialGrist, getMeasurementUnit());
			Recipe_Mash_Step newMashStep = new Recipe_Mash_Step("Protein Rest", "infusion", 30, infuseAmount, constants.tempToUse(122,getMeasurementUnit()), calcTemp);
			addMashStep(newMashStep);
			
			// Now calculate the amount need to hit a saccharification rest of 155F
			double secondInfusion = constants.calcWaterAmountBoilToHitTarget(
					constants.tempToUse(122,getMeasurementUnit()), 
					constants.tempToUse(155,getMeasurementUnit()), 
					infuseAmount, 
					grainWeight,
					getMeasurementUnit());
			Recipe_Mash_Step newMashStep1 = new Recipe_Mash_Step("Saccharification", "decoction", 60, secondInfusion, constants.tempToUse(155,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep1);
		}
		else if (getMashMethod().equalsIgnoreCase("Double Decoction")) {
			//Calculate the strike water needed with a target temp of 122F
			double calcTemp = constants.calcWaterTempToHitTarget(grainTemp, constants.tempToUse(122,getMeasurementUnit()), initialGrist, thermalLoss, getMeasurementUnit());
			double infuseAmount = constants.calcWaterVolumeNeededForMash(grainWeight, initialGrist, getMeasurementUnit());
			Recipe_Mash_Step newMashStep = new Recipe_Mash_Step("Protein Rest", "infusion", 30, infuseAmount, constants.tempToUse(122,getMeasurementUnit()), calcTemp);
			addMashStep(newMashStep);
			
			//Now calculate the amount needed to hit a saccharification rest of 155F
			double secondInfusion = constants.calcWaterAmountBoilToHitTarget(
					constants.tempToUse(122,getMeasurementUnit()), 
					constants.tempToUse(155,getMeasurementUnit()), 
					infuseAmount, 
					grainWeight,
					getMeasurementUnit());
			Recipe_Mash_Step newMashStep1 = new Recipe_Mash_Step("Saccharification", "decoction", 60, secondInfusion, constants.tempToUse(155,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep1);
			
			//Now add in a mash out step of 169F
			double thirdInfusion = infuseAmount / 2;
			Recipe_Mash_Step newMashStep2 = new Recipe_Mash_Step("Mash Out", "decoction", 15, thirdInfusion, constants.tempToUse(169,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep2);
		}
		else if (getMashMethod().equalsIgnoreCase("Triple Decoction")) {
			//Calculate the strike water needed with a target temp of 100F
			double calcTemp = constants.calcWaterTempToHitTarget(grainTemp, constants.tempToUse(100,getMeasurementUnit()), initialGrist, thermalLoss, getMeasurementUnit());
			double infuseAmount = constants.calcWaterVolumeNeededForMash(grainWeight, initialGrist, getMeasurementUnit());
			Recipe_Mash_Step newMashStep = new Recipe_Mash_Step("Acid Rest", "infusion", 15, infuseAmount, constants.tempToUse(100,getMeasurementUnit()), calcTemp);
			addMashStep(newMashStep);
			
			//Now calculate the amount to be decocted in order to hit a protein rest of 122F
			double firstDecoction = constants.calcWaterAmountBoilToHitTarget(
					constants.tempToUse(100,getMeasurementUnit()), 
					constants.tempToUse(122,getMeasurementUnit()), 
					infuseAmount, 
					grainWeight,
					getMeasurementUnit());
			Recipe_Mash_Step newMashStep1 = new Recipe_Mash_Step("Protein Rest", "infusion", 30, firstDecoction, constants.tempToUse(122,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep1);
			
			//Now calculate the amount needed to be decocted in order to hit a saccharification rest of 155F
			double secondInfusion = constants.calcWaterAmountBoilToHitTarget(
					constants.tempToUse(122,getMeasurementUnit()), 
					constants.tempToUse(155,getMeasurementUnit()), 
					infuseAmount, 
					grainWeight,
					getMeasurementUnit());
			Recipe_Mash_Step newMashStep2 = new Recipe_Mash_Step("Saccharification", "decoction", 60, secondInfusion, constants.tempToUse(155,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep2);
			
			//Now add in a mash out step of 169F
			double thirdInfusion = infuseAmount / 2;
			Recipe_Mash_Step newMashStep3 = new Recipe_Mash_Step("Mash Out", "decoction", 15, thirdInfusion, constants.tempToUse(169,getMeasurementUnit()), constants.tempToUse(212,getMeasurementUnit()));
			addMashStep(newMashStep3);
		}
		
		// Length and temps are computed only after every default step is added, since both walk
		// the whole list.
		updateMashLength();
		updateMashTemps(true);
	}
	
	/**
	 * Pulls all of the mash steps, calculates infusion temps, and updates the steps with the values
	 * Basically, an AllMashSteps-specific version of AllHops.get(i).IBU = CalcIBU(AllHops.get(i));
	 */
	public void updateMashTemps(boolean isAddition) {
		ArrayList<Recipe_Mash_Step> mMashSteps = AllMashSteps;
		double prevTemp = grainTemp;
		double tempNeeded = grainTemp;
		double prevVol = 0;
		double grainWeight = getGrainTotalWeight();
		double convertedGristRatio = initialGrist;
		Recipe_Mash_Step prevMashStep = null;
		
		// Grain weight is turned into kg or lb; in standard units the grist ratio is qt/lb, so
		// dividing by 4 gives gal/lb.
		if (isMetric()) {
			grainWeight = grainWeight / 1000;
		}
		else {
			grainWeight = grainWeight / 16;
			convertedGristRatio = initialGrist / 4;
		}
		
		String units = this.getMeasurementUnit();
		
		for (int i=0; i < mMashSteps.size(); i++) {
			if (i == 0) {
				mMashSteps.get(i).mGristRatio = initialGrist;
				// The first step's infusion always comes from the initial grist ratio, so any
				// volume it held before is overwritten; 10 lb at 1.5 qt/lb gives 3.75 gal.
				mMashSteps.get(i).mInfuseAmount = convertedGristRatio * grainWeight;
				tempNeeded = constants.calcWaterTempToHitTarget(prevTemp, mMashSteps.get(i).mStepTemp, initialGrist, thermalLoss, getMeasurementUnit());
				prevMashStep = mMashSteps.get(i);
			}
			else {
				// Get the values of the current mash step
				Recipe_Mash_Step curMashStep = mMashSteps.get(i);
				double[] newVals = constants.strikeTemp(
						curMashStep,
						prevMashStep,
						curMashStep.mStepTemp, 
						prevVol, 
						curMashStep.mInfuseAmount, 
						getGrainTotalWeight(), 
						grainTemp, 
						initialGrist, 
						thermalLoss, 
						units);
				tempNeeded = newVals[0];
				curMashStep.mInfuseAmount = newVals[1];
				mMashSteps.set(i, curMashStep);
				prevMashStep = curMashStep;
			}
			
			mMashSteps.get(i).mWaterTemp = tempNeeded;
			prevTemp = mMashSteps.get(i).mStepTemp;
			// prevVol accumulates the water already in the tun and is passed to strikeTemp for
			// each later step.
			prevVol = prevVol + mMashSteps.get(i).mInfuseAmount;
		}
		
		AllMashSteps = mMashSteps;
		updateGristRatios();
		// Sparge volumes depend on mash runoff, so every change to the mash steps flows through to
		// the sparge steps.
		updateAllSpargeSteps(mashRunoffVolume(), getRecipeBoilVolume(), -1);
	}
	
	/**
	 * Recalculates the grist ratios of the mash step. Assumes infuse amounts are correct.
	 */
	public void updateGristRatios() {
		double grainWeight = getGrainTotalWeight();
		double volumeMultiplier = 1;
		double ratio = 0;
		double prevGrist = 0;
		double prevVol = 0;
		
		if (isMetric()) {
			grainWeight = grainWeight / 1000;
		}
		else {
			grainWeight = grainWeight / 16;
			volumeMultiplier = volumeMultiplier * 4;
		}
		
		for (int i=0; i < AllMashSteps.size(); i++) {
			prevVol = prevVol + AllMashSteps.get(i).mInfuseAmount;
			if (grainWeight > 0) {
				// Decoction steps add no water, so they keep the previous ratio.
				if(AllMashSteps.get(i).mMashType.equalsIgnoreCase("decoction")) {
					AllMashSteps.get(i).mGristRatio = prevGrist;
				}
				else {
					// The ratio is the total water so far per unit of grain, given in qt/lb in
					// standard units (gal*4 per lb) and in L/kg in metric.
					ratio = (prevVol / grainWeight) * volumeMultiplier;
					AllMashSteps.get(i).mGristRatio = ratio;
					prevGrist = ratio;
				}
			}
			else {
				// With no grain the steps keep their ratios, and initialGrist takes the method
				// default.
				ratio = gristRatioByMethod(mashMethod);
			}
			// initialGrist follows the first step's ratio, or the method default when there is no
			// grain.
			if (i == 0) {
				initialGrist = ratio;
			}
		}
	}
	
	public void updateMashLength() {
		int totalTime = 0;
		int i;
		// Sparge step times are included, so recipe_mash_time covers mashing and sparging
		// together.
		for (i = 0; i < AllMashSteps.size(); i++) {
			totalTime = totalTime + AllMashSteps.get(i).mStepTime;
		}
		
		for (i = 0; i < AllSpargeSteps.size(); i++) {
			totalTime = totalTime + AllSpargeSteps.get(i).mStepTime;
		}
		
		recipe_mash_time = totalTime;
	}
	
	/**
	 * Gets the grist ratio for a given mash method
	 * 
	 * @param method - Mash method for which the ratio is needed.
	 * @return - Grist ratio to use based on system of units.
	 */
	public double gristRatioByMethod(String method) {
		// An unknown method falls back to 1 qt/lb before any unit conversion.
		double retRatio = 1;
		if (method.equalsIgnoreCase("single infusion")) {
			retRatio = 1.5;
		}
		else if (method.equalsIgnoreCase("double infusion")) {
			retRatio = 1;
		}
		else if (method.equalsIgnoreCase("single decoction")) {
			retRatio = 1.75;
		}
		else if (method.equalsIgnoreCase("double decoction")) {
			retRatio = 1.75;
		}
		else if (method.equalsIgnoreCase("triple decoction")) {
			retRatio = 1.75;
		}
		
		return gristRatioToUse(retRatio);
	}
	
	/**
	 * Calculates the amount of runoff from the mash tun.
	 * 
	 * @return - The amount of runoff from the mash tun.
	 */
	public double mashRunoffVolume() {
		double grainWeight = getGrainTotalWeight();
		if (this.getMeasurementUnit().equalsIgnoreCase("metric")) {
			grainWeight = grainWeight / 1000;
		}
		else {
			grainWeight = grainWeight / 16;
		}
		
		// Runoff is the infusion water minus what the grain absorbs; 4.5 gal for 10 lb at 0.15
		// gal/lb gives 3 gal, and decoction steps are not counted.
		return totalMashVolume() - (absorptionRate * grainWeight);
	}
	
	/**
	 * Calculates the total needed mash volume to be added
	 * 
	 * @return - The total mash volume.
	 */
	private double totalMashVolume() {
		double total = 0;
		for (int i=0; i < AllMashSteps.size(); i++) {
			if (AllMashSteps.get(i).mMashType.equalsIgnoreCase("infusion")) {
				total = total + AllMashSteps.get(i).mInfuseAmount;
			}
		}
		
		return total;
	}
	
	public void addSpargeStep(Recipe_Sparge_Step newSpargeStep) {
		newSpargeStep.viewId = Constants.SPARGE_STEP_START + (spargeStepViewCount * Constants.IngredientIncrement);
		spargeStepViewCount++;
		int viewId = newSpargeStep.viewId;
		AllSpargeSteps.add(newSpargeStep);
		// Adding a sparge step redistributes volumes only for the steps after this one; the steps
		// before it are left as they are.
		updateAllSpargeSteps(mashRunoffVolume(), BoilVolume, viewId);
	}
	
	public void removeSpargeStep(int stepId) {
		AllSpargeSteps.remove(stepId);
		updateAllSpargeSteps(mashRunoffVolume(), BoilVolume, -1);
	}
	
	public int getSpargeStepByViewId(int viewId) {
		for (int i=0; i < AllSpargeSteps.size(); i++) {
			if (AllSpargeSteps.get(i).viewId == viewId) {
				return i;
			}
		}
		return -1;
	}
	
	public void reorderSpargeSteps(Recipe_Sparge_Step spargeStep) {
		double stepTemp = spargeStep.mStepTemp;
		boolean inserted = false;
		int viewId = spargeStep.viewId;
		
		ArrayList<Recipe_Sparge_Step> oldSpargeSteps = AllSpargeSteps;
		AllSpargeSteps = new ArrayList<Recipe_Sparge_Step>();
		
		spargeStepViewCount = 0;
		
		for (int i=0; i < oldSpargeSteps.size(); i++) {
			Recipe_Sparge_Step curStep = oldSpargeSteps.get(i);
			// This keeps the sparge list sorted by rising temp, in the same way as
			// reorderMashSteps.
			if (!(curStep.mStepTemp < stepTemp) && !inserted) {
				addSpargeStep(spargeStep);
				// The moved step gets a new view id, and recalculation starts from the step after
				// it.
				viewId = AllSpargeSteps.get(AllSpargeSteps.size()-1).viewId;
				addSpargeStep(curStep);
				inserted = true;
			}
			else {
				addSpargeStep(curStep);
			}
		}
		
		if (!inserted) {
			addSpargeStep(spargeStep);
			viewId = AllSpargeSteps.get(AllSpargeSteps.size()-1).viewId;
		}
		
		updateAllSpargeSteps(mashRunoffVolume(), BoilVolume, viewId);
	}
	
	/**
	 * Sets up the default sparge steps for a newly loaded or created recipe
	 */
	public void setupSpargeSteps() {
		AllSpargeSteps.clear();
		spargeStepViewCount = 0;
		double grainWeight = getGrainTotalWeight();
		double boilVol = BoilVolume;
		double runoffVol = mashRunoffVolume();
		
		if (spargeMethod.equalsIgnoreCase("fly")) {
			double infuseAmount = boilVol - runoffVol;
			Recipe_Sparge_Step newStep = new Recipe_Sparge_Step("Fly Sparge", 0, infuseAmount, constants.tempToUse(170,getMeasurementUnit()), constants.boilTemp(getMeasurementUnit()));
			addSpargeStep(newStep);
		}
		else if (spargeMethod.equalsIgnoreCase("batch")) {
			int numSpargeSteps = 2; // default to 2 steps
			double spargeVol = boilVol - runoffVol;
			int infusionTime = 10;
			// Batch sparge reads the last mash step, so it throws if AllMashSteps is empty.
			double prevTemp = AllMashSteps.get(AllMashSteps.size()-1).mStepTemp; // start out at the last mash step temp
			// The first infusion tops the runoff up to half the boil volume; for a 6 gal boil and
			// 3 gal runoff that is 0, which takes the boil branch below.
			double firstVol = (BoilVolume / numSpargeSteps) - mashRunoffVolume();
			double tempForTarget = constants.calcWaterTempGivenVolToHitTarget(
					prevTemp, 
					constants.tempToUse(170,getMeasurementUnit()), 
					runoffVol, 
					firstVol, 
					grainWeight, 
					thermalLoss,
					getMeasurementUnit());
			
			if(firstVol <= 0) {
				// The calculation needs to be changed to a full boil to hit temp
				firstVol = constants.calcWaterAmountBoilToHitTarget(
						prevTemp,
						constants.tempToUse(170, getMeasurementUnit()),
						runoffVol,
						grainWeight,
						getMeasurementUnit());
				tempForTarget = constants.boilTemp(getMeasurementUnit());
			}
			else if (tempForTarget > constants.boilTemp(getMeasurementUnit())) {
				firstVol = constants.calcWaterAmountBoilToHitTarget(
						prevTemp, 
						constants.tempToUse(170,getMeasurementUnit()), 
						runoffVol, 
						grainWeight, 
						getMeasurementUnit());
				tempForTarget = constants.boilTemp(getMeasurementUnit());
			}
			
			Recipe_Sparge_Step newStep = new Recipe_Sparge_Step("1st Infusion", 
					infusionTime, firstVol, constants.tempToUse(170,getMeasurementUnit()), tempForTarget);
			addSpargeStep(newStep);
			
			// The second step takes the rest of the sparge volume
			double secondVol = spargeVol - firstVol;
			Recipe_Sparge_Step newStep1 = new Recipe_Sparge_Step("2nd Infusion", 
					infusionTime, secondVol, constants.tempToUse(170, getMeasurementUnit()), constants.tempToUse(170, getMeasurementUnit()));
			addSpargeStep(newStep1);
		}
	}
	
	/**
	 * The first two parameters are not read. A fly sparge step takes the boil volume less the mash
	 * runoff. For batch sparges a currentId below 0 recalculates every step, otherwise only the
	 * steps after the one with that view id.
	 */
	public void updateAllSpargeSteps(double prevRunoffVol, double prevBoilVol, int currentId) {
		double grainWeight = getGrainTotalWeight();
		
		double prevVol = mashRunoffVolume();
		double spargeVol = BoilVolume - prevVol;
		double prevTemp = grainTemp;
		if (AllMashSteps.size() > 0) {
			prevTemp = AllMashSteps.get(AllMashSteps.size()-1).mStepTemp;
		}
		double tempForTarget = prevTemp;
		double newInfusionVol = 0;
		double spargeVolUsed = 0;
		int numSpargeSteps = AllSpargeSteps.size();
		int count = 0;
		if (numSpargeSteps > 0) {			
			if (spargeMethod.equalsIgnoreCase("batch")) {
				// The first step gets an even share, and each later step splits what remains
				// evenly among the steps still to come.
				double firstStepVol = (BoilVolume - mashRunoffVolume()) / numSpargeSteps;
				boolean found = false;
				for (int i=0; i < AllSpargeSteps.size(); i++) {
					Recipe_Sparge_Step curStep = AllSpargeSteps.get(i);
					newInfusionVol = curStep.mInfuseAmount;
					if (found || currentId < 0) {
						if (count == 0) {
							newInfusionVol = firstStepVol;
						}
						else {
							newInfusionVol = (spargeVol - spargeVolUsed) / (numSpargeSteps - count);
						}
						
						tempForTarget = constants.calcWaterTempGivenVolToHitTarget(
								prevTemp, 
								curStep.mStepTemp, 
								prevVol, 
								newInfusionVol, 
								grainWeight, 
								thermalLoss,
								getMeasurementUnit());
						if (newInfusionVol <= 0 && count == 0) {
							// full volume boil to hit the preferred sparge temp
							newInfusionVol = constants.calcWaterAmountBoilToHitTarget(
								prevTemp, 
								curStep.mStepTemp, 
								prevVol, 
								grainWeight,
								getMeasurementUnit());
							tempForTarget = constants.boilTemp(getMeasurementUnit());
						}
						if (tempForTarget > constants.boilTemp(getMeasurementUnit())) {
							newInfusionVol = constants.calcWaterAmountBoilToHitTarget(
								prevTemp, 
								curStep.mStepTemp, 
								prevVol, 
								grainWeight,
								getMeasurementUnit());
							tempForTarget = constants.boilTemp(getMeasurementUnit());
						}
						// Later steps never go below 0 volume, while the first step gets the boil
						// fallback above.
						if (count > 0 && newInfusionVol < 0) {
							newInfusionVol = 0;
						}
						
						curStep.mWaterTemp = tempForTarget;
						curStep.mInfuseAmount = newInfusionVol;
							
						AllSpargeSteps.set(i, curStep);
					}
					
					spargeVolUsed = spargeVolUsed + newInfusionVol;
					prevTemp = curStep.mStepTemp;
					if (curStep.viewId == currentId) {
						found = true;
					}
					
					count++;
				}
			} else if (spargeMethod.equalsIgnoreCase("fly")) {
				for (Recipe_Sparge_Step curStep : AllSpargeSteps) {
					curStep.mInfuseAmount = spargeVol;
				}
			}
		}
	}
	
	/**
	 * Corrects grist ratio to it's appropriate value (i.e. converts it to L/kg or qt/lb)
	 * 
	 * @param ratio - Base ratio to be converted.
	 * @return - Final ratio to be used.
	 */
	public double gristRatioToUse(double ratio) {
		if (meas_unit == Constants.METRIC) {
		 //This will be Metric
		 // 4qt/lbs, weight of 1lb in kg, volume of 1 gal in liters
		 ratio = (ratio / 4) * Constants.GalToL / Constants.LbsToKg;
		}
		
		return ratio;
	}
	
	/**
	 * Calculates initial mash volume based on the grist ratio selected.
	 * 
	 * @param ratioToUse - The grist ratio selected.
	 * @return - The volume of water needed.
	 */
	public double calcWaterVolumeNeededForFirstInfusion(double ratioToUse) {
		double grainWeight = getGrainTotalWeight();
		
		if (meas_unit == Constants.METRIC) {
			grainWeight = (grainWeight / 1000); //To get kilograms
		}
		else {
			grainWeight = (grainWeight / 16); //To get pounds
			// A standard grist ratio is in qt/lb, and dividing by 4 gives gal/lb.
			ratioToUse = (ratioToUse / 4); //to get gallons
		}
		
		return ratioToUse * grainWeight;
	}
	
	/**
	 * Gets the measurement unit for the current recipe.
	 * 
	 * @return - True if metric, False if standard.
	 */
	public boolean isMetric() {
		return meas_unit == Constants.METRIC;
	}
	
	/**
	 * Gets if a recipe is private or not.
	 * @return - True if private, False if public.
	 */
	public boolean isPrivate() {
		return is_private;
	}	
	
	public String getRecipeName() { return recipe_name; }
	public void setRecipeName(String name) { recipe_name = name; }
	public long getRecipeId() { return recipe_id; }
	public void setRecipeId(long id) { recipe_id = id; }
	public String getMeasurementUnit() { return (isMetric()) ? "metric" : "standard"; }
	public double getRecipeBoilVolume() { return BoilVolume; }
	public void setRecipeBoilVolume(double vol) { BoilVolume = vol; }
	public double getRecipeTargetVolume() { return TargetVolume; }
	public void setRecipeTargetVolume(double vol) { TargetVolume = vol; }
	public double getRecipeMashEfficiency() { return Efficiency; }
	public void setRecipeMashEfficiency(double efficiency) { Efficiency = efficiency; }
	public String getRecipeIbuMethod() { return recipe_ibu_formula; }
	/**
	 * Changing the formula recomputes each hop's IBU but not the running recipe_ibu; updateAllIBUs
	 * refreshes that total.
	 */
	public void setRecipeIbuMethod(String ibu) {
		recipe_ibu_formula = ibu;
		for (int i=0; i < AllHops.size(); i++) {
			AllHops.get(i).IBU = CalcIBU(AllHops.get(i));
		}
	}
	public int getRecipeIBU() { return recipe_ibu; }
	public double getRecipeABV() { return ABV; }
	public double getRecipeOG() { return OG; }
	public double getRecipeFG() { return FG; }
	public int getRecipeSRM() { return recipe_srm; }
	public String getRecipeStyle_Name() { return style_name; }
	public void setRecipeStyle_Name(String name) { style_name = name; }
	public String getRecipeStyle_Letter() { return style_letter; }
	public void setRecipeStyle_Letter(String letter) { style_letter = letter; }
	public int getRecipeStyle_Id() { return style_id; }
	public void setRecipeStyle_Id(int id) { style_id = id; }
	public int getRecipeStyle_Category() { return style_category; }
	public void setRecipeStyle_Category(int id) { style_category = id; }
	public boolean isNew() { return is_new; }
	public void setNew(boolean status) { is_new = status; }
	public int getRecipeBoilTime() { return recipe_boil_time; }
	public void setRecipeBoilTime(int time) { recipe_boil_time = time; }
	public int getRecipeMashTime() { return recipe_mash_time; }
	public void setRecipeMashTime(int time) { recipe_mash_time = time; }
	public String getNotes() { return notes; }
	public void setNotes(String newNotes) { notes = newNotes; }
	public String getMashMethod() { return mashMethod; }
	public void setMashMethod(String newMethod) { mashMethod = newMethod; }
	public String getSpargeMethod() { return spargeMethod; }
	public void setSpargeMethod(String newMethod) { spargeMethod = newMethod; }
	public double getGrainTemp() { return grainTemp; }
	public void setGrainTemp(double newTemp) { grainTemp = newTemp; }
	public double getInitialGrist() { return initialGrist; }
	public void setInitialGrist(double newGrist) { initialGrist = newGrist; }
	public double getAbsorptionRate() { return absorptionRate; }
	public void setAbsorptionRate(double newRate) { absorptionRate = newRate; }
	public double getThermalLoss() { return thermalLoss; }
	public void setThermalLoss(double newTemp) { thermalLoss = newTemp; }
}
