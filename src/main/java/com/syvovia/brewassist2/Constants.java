package com.syvovia.brewassist2;

import android.content.Context;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Constants 
{
	//For licensed apps
	static final boolean APP_LICENSE = true;
	
	//Is this the amazon version
	static final boolean AMAZON = false;
	
	//Is this the blackberry version
	static final boolean BLACKBERRY = false;
	
	//App mode
	static final int MODE_LIVE = 0;
	static final int MODE_DEV = 1;
	static final int APP_MODE = MODE_LIVE;
	
	//Ads
	static final boolean APP_ADS = false;

    //AdMob
    private static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	
	//Gallons to liters
	static final double GalToL = 3.78541178;
	//Pounds to Kilograms
	static final double LbsToKg = 0.45359237;
	//Ounces to grams
	static final double OzToG = 28.3495231;
    //Fluid ounces to ml
    static final double FlOzToMl = 14.7867648 * 2;
    //Tablespoon to ml
    static final double TbspToMl = 14.7867648;
    //Teaspoon to ml
    static final double TspToMl = 4.92892159;
	
	//URL to store
	static final String MARKET_URL = "market://details?id=com.syvovia.brewassist2";
	static final String RATE_URL = "market://details?id=com.syvovia.brewassist2";
	
	//Used for getting a list with the menu 
	//String Arrays - doesn't matter, just increment by one
	static final int METRIC = 1;
	static final int STANDARD = 0;
	//ArrayLists - use increments of 100
	static final int IngredientIncrement = 100;
	/**
	 * Each range is 100 * 100 wide, e.g. hops start at 10000 and grains at 20000, so ids from
	 * different lists never overlap.
	 */
	static final int HopStart = 1 * IngredientIncrement * 100;
	static final int GrainStart = 2 * IngredientIncrement * 100;
	static final int YeastStart = 3 * IngredientIncrement * 100;
	static final int MiscStart = 4 * IngredientIncrement * 100;
	static final int MASH_STEP_START = 5 * IngredientIncrement * 100;
	static final int SPARGE_STEP_START = 6 * IngredientIncrement * 100;

	static final String STORE_AMAZON = "amazon";
	static final String STORE_GOOGLE = "google";
	
	/**
	 * Returns the last case-insensitive match, or 0 when nothing matches, the same as a match at
	 * index 0.
	 */
	public final int search(String[] items, String item)
	{
		int retVal = 0;
		
		for(int ii = 0, size = items.length; ii < size; ++ii)
		{
			if(items[ii].equalsIgnoreCase(item) == true)
			{
				retVal = ii;
			}
		}
		
		return retVal;
	}

	/**
	 * Like search above but returns ifMissing when nothing matches.
	 */
	public final int search(String[] items, String item,  int ifMissing)
	{
		//The return value
		int retVal = ifMissing;
		
		for(int ii = 0, size = items.length; ii < size; ++ii)
			if(items[ii].equalsIgnoreCase(item) == true)
				retVal = ii;
		
		return retVal;
	}
	
	public int search(ArrayList<String> items, String item)
	{
		int retVal = 0;
		
		for(int ii = 0, size = items.size(); ii < size; ++ii)
			if(items.get(ii).equalsIgnoreCase(item) == true)
				retVal = ii;
		
		return retVal;
	}
	
	/**
	 * True for a whole number of up to nine digits, which Integer.parseInt always takes.
	 */
	public static boolean isWholeNumber(String val)
	{
		return val.matches("\\d{1,9}");
	}
	
	/**
	 * Parses with the device locale, so "1,5" reads as 1.5 where comma is the decimal mark;
	 * unparseable text yields 0.
	 */
	public static double parseDouble(Context c, String val)
	{
		Locale locale = c.getResources().getConfiguration().locale;

		NumberFormat format = NumberFormat.getInstance(locale);

        double retVal = 0;
        try
        {
            Number number = format.parse(val);
            retVal = number.doubleValue();
        }
        catch (ParseException e)
        {
            //Unparseable text yields zero
        }

		return retVal;
	}
	
	public static String formatDouble(Context c, double val)
	{
		Locale locale = c.getResources().getConfiguration().locale;

		NumberFormat format = NumberFormat.getInstance(locale);
		
		return format.format(val);
	}
	
	public static void displayAdmob(View view)
	{
		AdView adView = (AdView)view.findViewById(R.id.ad);

        // Initiate a generic request to load it with an ad
        AdRequest request = new AdRequest();
        Set<String> keywords = new HashSet<String>();
        keywords.add("beer");
        keywords.add("brewing");
        keywords.add("brew beer");
        keywords.add("homebrew");
        keywords.add("homebrewing");
        keywords.add("alcohol");
        request.setKeywords(keywords);
        adView.loadAd(request);
	}
	
	public static void displayAd(View view)
	{

	}
	
	public double tempToUse(double currTemp, String units)
	{
		return (units.equalsIgnoreCase("metric")) ? toCelcius(currTemp) : currTemp;
	}
	
	public double toCelcius(double temp)
	{
		// Example: 212 F gives (180 * 5) / 9 = 100 C.
		return ((temp - 32) * 5) / 9;
	}
	
	public double toFarenheit(double temp)
	{
		return ((temp * 9) / 5) + 32;
	}
	
	public double boilTemp(String units)
	{
		return (units.equalsIgnoreCase("metric")) ? 100 : 212;
	}
	
	/**
	 * Returns {strike temperature, water volume to add, resulting grist ratio}; grain weight is in
	 * grams for metric, ounces otherwise, and volumes in liters or gallons.
	 */
	public double[] strikeTemp(Recipe_Mash_Step step, Recipe_Mash_Step prevStep, double newTemp, double prevVol, double newVol, double grainWeight, double grainTemp, double initialGrist, double thermalLoss, String units)
	{
		double[] retVal = new double[3];
		
		//What the volume of this step is
		double currVol = newVol;
		
		double grainW = grainWeight;
		double newV = newVol;
		double prevV = prevVol;
		
		if(units.equalsIgnoreCase("metric"))
		{
			//Set the weight in KG
			grainW = grainW / 1000;
		}
		else
		{
			//Set the weight in lbs
			grainW = grainW / 16;
			//Get quarts
			newV = (newV * 4);
			prevV = (prevV * 4);
		}
		
		//The actual strike temp
		double strikeTemp = 0;
		
		// First step: either a volume is given and the ratio follows from it, or the ratio gives
		// the volume.
		if(prevStep == null)
		{
			double currGrist = initialGrist;

			//Volume is set - grist ratio is volume / grain weight
			if(newVol != 0)
				currGrist = newV / grainW;
			//Volume needed is grain weight * ratio
			else
				currVol = calcWaterVolumeNeededForMash(grainWeight, currGrist, units);
			
			
			//Calc the strike temp if weight is given
			if(grainWeight != 0)
				strikeTemp = calcWaterTempToHitTarget(grainTemp, newTemp, currGrist, thermalLoss, units);
			//All we have is liquid
			else
				strikeTemp = boilTemp(units);
		}
		else
		{
			strikeTemp = calcWaterTempGivenVolToHitTarget(prevStep.mStepTemp, newTemp, prevVol, newVol, grainWeight, thermalLoss, units);
						
			if(strikeTemp > boilTemp(units))
			{
				strikeTemp = boilTemp(units);
				// Water above boiling cannot be added, so the step uses boiling water and
				// recomputes how much is needed.
				currVol = calcWaterAmountBoilToHitTarget(prevStep.mStepTemp, newTemp, prevVol, grainWeight, units);
			}
		}
		
		//Ensure we can't go below zero
		if(currVol < 0)
			currVol = 0;
		
		retVal[0] = strikeTemp;
		retVal[1] = currVol;
		
		if(grainWeight > 0)
		{
			if(units.equalsIgnoreCase("metric") == false)
			{
				currVol = (currVol * 4);
			}
			// Returned grist ratio is total water per grain weight; imperial converts gallons to
			// quarts and ounces to pounds, e.g. 2 gal prev + 1 gal new over 160 oz gives 12 / 10 =
			// 1.2 qt/lb.
			retVal[2] = ((prevV + currVol) / grainW);
		}
		else
			retVal[2] = 0;
		
		return retVal;
	}

	public double[] spargeStrikeTemp(Recipe_Sparge_Step spargeStep, double prevTemp, double newTemp, double grainWeight, double prevVol, double newVol, double thermalLoss, String units)
	{
		double[] retVal = new double[2];
		
		double currVol = newVol;
		double currTemp = calcWaterTempGivenVolToHitTarget(prevTemp, newTemp, prevVol, newVol, grainWeight, thermalLoss, units);
		
		if(currTemp > boilTemp(units))
		{
			currTemp = boilTemp(units);
			currVol = calcWaterAmountBoilToHitTarget(prevTemp, newTemp, prevVol, grainWeight, units);
		}
		
		retVal[0] = currTemp;
		retVal[1] = currVol;
		
		return retVal;
	}
	
	//Calculate temperature of strike water
	public double calcWaterTempToHitTarget(double grainTemp, double mashTemp, double waterGrainRatio, double heatLoss, String units)
	{
		if(units.equalsIgnoreCase("metric"))
		{
			//Convert to fahrenheit and quarts per pound
			grainTemp = toFarenheit(grainTemp);
			mashTemp = toFarenheit(mashTemp);
			// Converts liters per kg to quarts per lb, so the formula below always runs in
			// imperial units.
			waterGrainRatio = waterGrainRatio / GalToL * 4 * LbsToKg;
		}
		
		//Calc the temp
		double retVal = (heatLoss + mashTemp + (.192 * (mashTemp - grainTemp) / waterGrainRatio));
		
		return (units.equalsIgnoreCase("metric")) ? toCelcius(retVal) : retVal;
	}
	
	//Calculate water volume from grist ratio
	public double calcWaterVolumeNeededForMash(double grainWeight, double gristRatio, String units)
	{
		//Weight in kilograms
		if(units.equalsIgnoreCase("metric"))
		{
			grainWeight = grainWeight / 1000;
		}
		//Weight in lbs
		else
		{
			grainWeight = grainWeight / 16;
			//Ratio is in gallons now
			gristRatio  = gristRatio / 4;
		}

		return grainWeight * gristRatio;
	}
	
	//Calculate the amount of boiling water needed to raise temperature to the mash temperature
	public double calcWaterAmountBoilToHitTarget(double initialTemp, double targetTemp, double initialVolume, double grainWeight, String units)
	{				
		//Weight in lbs
		if(units.equalsIgnoreCase("metric"))
		{
			grainWeight = (grainWeight / 1000) / LbsToKg;
			initialTemp = toFarenheit(initialTemp);
			targetTemp = toFarenheit(targetTemp);
			//Get the volume in quarts
			initialVolume = (initialVolume / GalToL) * 4;
		}
		else
		{
			//Get the volume in quarts
			initialVolume = initialVolume * 4;
			grainWeight = grainWeight / 16;
		}
		
		//0.192 of water is absorbed by 1 pound of grain
		double totalVolume = (initialVolume + (0.192 * grainWeight));
				
		//Calc and return
		double newVolume = (totalVolume * (targetTemp - initialTemp)) / (212 - targetTemp);
		
		//Quarts back to the recipe's unit
		return (units.equalsIgnoreCase("metric")) ? (newVolume / 4) * GalToL : newVolume / 4;
	}
	
	//Calculate the water temperature needed for a given volume to reach the target temperature
	public double calcWaterTempGivenVolToHitTarget(double initialTemp, double targetTemp, double initialVolume, double newVolume, double grainWeight, double heatLoss, String units)
	{
		// Without grain the water only needs to be at the target temperature.
		if(grainWeight == 0)
			return targetTemp;
		
		if(units.equalsIgnoreCase("metric"))
		{
			//Convert
			grainWeight = (grainWeight / 1000) / LbsToKg;
			initialTemp = toFarenheit(initialTemp);
			targetTemp = toFarenheit(targetTemp);
			//Get the volume in quarts
			initialVolume = (initialVolume / GalToL) * 4;
			newVolume = (newVolume / GalToL) * 4;
		}
		else
		{
			//Get the volume in quarts
			initialVolume = initialVolume * 4;
			newVolume = newVolume * 4;
			grainWeight = grainWeight / 16;
		}

		//How much is absorbed by the grain
		double absorbed = .192 * grainWeight;

		//What is the starting amount
		double startAmount = initialVolume + absorbed;

		// The water temperature in Fahrenheit; a new volume of zero divides by zero.
		double waterTemp = (startAmount * (targetTemp - initialTemp)) / newVolume + targetTemp + heatLoss;
			
		return (units.equalsIgnoreCase("metric")) ? toCelcius(waterTemp) : waterTemp;
	}
	
	public String addErrorNewLine(String orig)
	{
		//New line if there is already text
		if(orig.length() > 0)
			orig += "\n";
		return orig;
	}
	
	public String getTimeUnits()
	{
		return " min.";
	}
	
	/**
	 * The units argument is ignored; all formats use the default locale.
	 */
	public NumberFormat getEfficiencyFormat(String units)
	{
		NumberFormat retVal = NumberFormat.getInstance();
		retVal.setMaximumFractionDigits(1);
		retVal.setMinimumFractionDigits(0);
		
		return retVal;
	}
	
	public NumberFormat getAbsorbtionFormat(String units)
	{
		NumberFormat retVal = NumberFormat.getInstance();
		retVal.setMaximumFractionDigits(2);
		retVal.setMinimumFractionDigits(2);
		
		return retVal;
	}
	
	public NumberFormat getGristFormat(String units)
	{
		NumberFormat retVal = NumberFormat.getInstance();
		retVal.setMaximumFractionDigits(2);
		retVal.setMinimumFractionDigits(1);
		
		return retVal;
	}
	
	public NumberFormat getTempFormat(String units)
	{
		NumberFormat retVal = NumberFormat.getInstance();
		retVal.setMaximumFractionDigits(1);
		retVal.setMinimumFractionDigits(1);
		
		return retVal;
	}

    public NumberFormat getVolumeFormat(String units)
    {
        NumberFormat retVal = NumberFormat.getInstance();
        retVal.setMaximumFractionDigits(2);
        retVal.setMinimumFractionDigits(1);

        return retVal;
    }
	
	boolean overrideLocale = true;
	
	public double parseDouble(String val)
	{
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
			
		// Stays 0 on parse failure, so bad input returns 0.0.
		Number num = 0;
		
		try {
			num = format.parse(val);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return num.doubleValue();
	}
}
