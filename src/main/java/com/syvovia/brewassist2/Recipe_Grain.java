/*
 * Holds one grain entry of a recipe and moves it between Android components as a Parcelable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. getWeight
 * splits the stored Amount into a whole unit and a remainder, and getMcu turns Amount, Lovi and a
 * volume into a colour figure. SRM, GU, GristPcnt and parent are not written to the parcel, so a
 * copy rebuilt through CREATOR carries their field defaults.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Grain implements Parcelable{
	String Name = "New";
	String Type = "Grain";
	double Potential = 1.000;
	double Yield = 80;
	double Amount = 0.0;
	int OZ =0;
	int SRM=0;
	int Lovi=0;
	int viewId = 0;
	double GU = 0.000;
	double GristPcnt = 0.0;
	Recipe parent;
	
	public Recipe_Grain(Parcel source) {
		Name = source.readString();
		Type = source.readString();
		Potential = source.readDouble();
		Yield = source.readDouble();
		Amount = source.readDouble();
		OZ = source.readInt();
		Lovi = source.readInt();
		viewId = source.readInt();
	}
	
	/**
	 * Sets name, type, potential, yield, amount and Lovi; OZ, SRM, viewId, GU, GristPcnt and
	 * parent keep their defaults.
	 */
	public Recipe_Grain(String grainName, String grainType, double gravityPoints, 
			double grainAmount, int lovi, double yield) {
		this.Name = grainName;
		this.Type = grainType;
		this.Potential = gravityPoints;
		this.Yield = yield;
		this.Amount = grainAmount;
		this.Lovi = lovi;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(Type);
		dest.writeDouble(Potential);
		dest.writeDouble(Yield);
		dest.writeDouble(Amount);
		dest.writeInt(OZ);
		dest.writeInt(Lovi);
		dest.writeInt(viewId);
	}
	
	public double[] getWeight(boolean isMetric){
	    double[] retval;
	    if (isMetric){
	        // Metric splits Amount by 1000, so 2500 gives {2.0, 500.0}.
	        double KG = Math.floor(Amount / 1000);
	        double GM = Amount % 1000;
	        
	        retval = new double[]{KG, GM};
	    }else{
	        // Imperial splits by 16, so 40 gives {2, 8.0}; the local OZ hides the field of the
	        // same name.
	        int LB = (int) Math.floor(Amount / 16);
	        double OZ = Amount % 16;
	        retval = new double[]{LB, OZ};
	    }	        
	    return retval;
	}
	
	/*
	**  Function: double getMcu(units, vol)
	**  Arguments: units (required) - "imperial" or "metric"
	**             vol - (required) the current batch/boil volume.
	**  Returns: double - Calculated MCU for the grain
	*/
	public double getMcu(String units, double vol){
		double weight = Amount;
		// Any units value other than "metric", ignoring case, takes the imperial path, and a null
		// units throws.
		if (units.equalsIgnoreCase("metric")){
			weight = weight / Constants.OzToG;
			vol = vol / Constants.GalToL;
		}
		// Imperial example: Amount 32, Lovi 10 and vol 5 give weight 2 and an MCU of 4. A vol of 0
		// gives infinity or NaN rather than an exception.
		weight = weight / 16;
		double MCU = Lovi * (weight / vol);
		return MCU;		
	}
	
	/*
	**  Function: void setParent(Recipe newParent)
	**  Arguments: newParent (required) - The recipe object representing the grain's parent Recipe
	**  Returns: nothing
	*/	
	public void setParent(Recipe newParent){
		parent = newParent;		
	}

    public static final Parcelable.Creator<Recipe_Grain> CREATOR = new Parcelable.Creator<Recipe_Grain>() {
        public Recipe_Grain createFromParcel(Parcel in) {
            return new Recipe_Grain(in);
        }
 
        public Recipe_Grain[] newArray(int size) {
            return new Recipe_Grain[size];
        }
    };
	
}
