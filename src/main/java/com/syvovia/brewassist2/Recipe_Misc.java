/*
 * Stores one miscellaneous recipe ingredient with its amount, unit and addition time, and carries
 * it through Android parcels. The Parcel constructor reads Name, Use, Amount, Time, TimeUnit,
 * Type, AmountUnit and viewId in the same order writeToParcel writes them.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Misc implements Parcelable{
	String Name;
	String Use;
	double Amount;
	int Time; //Time at which to add.
	String TimeUnit; //unit used for time
	String Type; //Type of ingredient
	String AmountUnit; //Unit of measurement
	int viewId;
		
	public Recipe_Misc(String miscName, String miscTimeToAdd, 
			double miscAmount, String amountUnit, int miscTime
			, String miscTimeUnit, String miscType) {
		this.Name = miscName;
		// The miscTimeToAdd argument is stored in Use, not in Time; miscTime fills Time and
		// miscTimeUnit holds its unit.
		this.Use = miscTimeToAdd;
		this.Amount = miscAmount;
		this.AmountUnit = amountUnit;
		this.Time = miscTime;
		this.TimeUnit = miscTimeUnit;
		this.Type = miscType;
	}

	/**
	 * viewId is not a constructor argument, so it only gets a non-zero value from a parcel or a
	 * later assignment.
	 */
	public Recipe_Misc(Parcel source) {
		Name = source.readString();
		Use = source.readString();
		Amount = source.readDouble();
		Time = source.readInt();
		TimeUnit = source.readString();
		Type = source.readString();
		AmountUnit = source.readString();
		viewId = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(Use);
		dest.writeDouble(Amount);
		dest.writeInt(Time);
		dest.writeString(TimeUnit);
		dest.writeString(Type);
		dest.writeString(AmountUnit);
		dest.writeInt(viewId);
	}

    public static final Parcelable.Creator<Recipe_Misc> CREATOR = new Parcelable.Creator<Recipe_Misc>() {
        public Recipe_Misc createFromParcel(Parcel in) {
            return new Recipe_Misc(in);
        }
 
        public Recipe_Misc[] newArray(int size) {
            return new Recipe_Misc[size];
        }
    };
	
}
