/*
 * Carries one hop addition of a recipe through Android parcels. The Parcel constructor reads Name,
 * AA, Time, Amount, viewId, IBU, Form and Use in the same order writeToParcel writes them. IBU and
 * viewId are not set by the value constructor and stay 0 until assigned elsewhere.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Hop implements Parcelable{
	String Name;
	String Form;
	Double AA;
	Double Amount;
	String Use;
	int Time;
	int IBU;
	int viewId;
		
	public Recipe_Hop(String hopName, Double hopAA, int hopTime, 
			Double hopAmount, String hopForm, String hopUse) {
		this.Name = hopName;
		this.AA = hopAA;
		this.Time = hopTime;
		this.Amount = hopAmount;		
		this.Form = hopForm;
		this.Use = hopUse;
	}

	public Recipe_Hop(Parcel source) {
		Name = source.readString();
		AA = source.readDouble();
		Time = source.readInt();
		Amount = source.readDouble();
		viewId = source.readInt();
		IBU = source.readInt();
		Form = source.readString();
		Use = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		// AA and Amount are boxed Doubles that are unboxed here, so both must be non-null before
		// the hop is parceled.
		dest.writeDouble(AA);
		dest.writeInt(Time);
		dest.writeDouble(Amount);
		dest.writeInt(viewId);
		dest.writeInt(IBU);
		dest.writeString(Form);
		dest.writeString(Use);
	}

    public static final Parcelable.Creator<Recipe_Hop> CREATOR = new Parcelable.Creator<Recipe_Hop>() {
        public Recipe_Hop createFromParcel(Parcel in) {
            return new Recipe_Hop(in);
        }
 
        public Recipe_Hop[] newArray(int size) {
            return new Recipe_Hop[size];
        }
    };
	
}
