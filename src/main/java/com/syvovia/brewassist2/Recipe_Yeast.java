/*
 * Holds one yeast of a recipe, with attenuation, flocculation, form and a temperature range, and
 * carries it through Android parcels. The Parcel constructor reads the nine fields in the same
 * order writeToParcel writes them.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Yeast implements Parcelable{
	String Name;
	Double Attenuation;
	String Flocculation;
	String Type;
	String Form;
	Double Amount;
	int viewId;
	int Min_Temperature;
	int Max_Temperature;
	

	
	
	public Recipe_Yeast(String yeastName, Double yeastAtten, 
			String yeastFlocc, String yeastType, String yeastForm,
				int minTemp, int maxTemp) {
		this.Name = yeastName;
		this.Attenuation = yeastAtten;
		this.Flocculation = yeastFlocc;
		this.Type = yeastType;
		this.Form = yeastForm;
		this.Min_Temperature = minTemp;
		this.Max_Temperature = maxTemp;
		// Every yeast built this way starts with Amount 0.1. The caller cannot pass an amount here
		// and must set the field afterward to change it.
		this.Amount = 0.1;
	}
	
	public Recipe_Yeast(Parcel source) {
		Name = source.readString();
		Attenuation = source.readDouble();
		Flocculation = source.readString();
		Type = source.readString();
		Form = source.readString();
		Amount = source.readDouble();
		viewId = source.readInt();
		Min_Temperature = source.readInt();
		Max_Temperature = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		// Attenuation and Amount are Doubles that are unboxed on write, so a null in either throws
		// before the parcel is complete.
		dest.writeDouble(Attenuation);
		dest.writeString(Flocculation);
		dest.writeString(Type);
		dest.writeString(Form);
		dest.writeDouble(Amount);
		dest.writeInt(viewId);
		dest.writeInt(Min_Temperature);
		dest.writeInt(Max_Temperature);
	}

    public static final Parcelable.Creator<Recipe_Yeast> CREATOR = new Parcelable.Creator<Recipe_Yeast>() {
        public Recipe_Yeast createFromParcel(Parcel in) {
            return new Recipe_Yeast(in);
        }
 
        public Recipe_Yeast[] newArray(int size) {
            return new Recipe_Yeast[size];
        }
    };
	
}
