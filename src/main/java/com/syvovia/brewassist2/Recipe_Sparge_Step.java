/*
 * Describes one sparge step and carries it through Android parcels. The Parcel constructor mirrors
 * writeToParcel field for field. Its parcel layout has no mash type string, so it is not the same
 * layout as the mash step's.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Sparge_Step implements Parcelable{

	String mName = "New";
	String mType = "SpargeStep";
	int mStepTime = 0;
	double mInfuseAmount = 0;
	double mStepTemp = 0;
	double mWaterTemp = 0;
	double mGristRatio = 0.00;
	int viewId;

	
	public Recipe_Sparge_Step(Parcel source) {
		this.mName = source.readString();
		this.mType = source.readString();
		this.mStepTime = source.readInt();
		this.mInfuseAmount = source.readDouble();
		this.mStepTemp = source.readDouble();
		this.mWaterTemp = source.readDouble();
		this.mGristRatio = source.readDouble();
		this.viewId = source.readInt();
		
	}

	/**
	 * mType stays "SpargeStep" and mGristRatio stays 0 unless set later. There is no no-argument
	 * constructor, so each step needs these five values or a parcel.
	 */
	public Recipe_Sparge_Step(String mName, int mStepTime, 
			double mInfuseAmount, double mStepTemp, double mWaterTemp) {
		this.mName = mName;
		this.mStepTime = mStepTime;
		this.mInfuseAmount = mInfuseAmount;
		this.mStepTemp = mStepTemp;
		this.mWaterTemp = mWaterTemp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mType);
		dest.writeInt(mStepTime);
		dest.writeDouble(mInfuseAmount);
		dest.writeDouble(mStepTemp);
		dest.writeDouble(mWaterTemp);
		dest.writeDouble(mGristRatio);
		dest.writeInt(viewId);
		
	}

    /**
     * Android finds this static field by the name CREATOR when rebuilding a Recipe_Sparge_Step
     * from a parcel, so it must keep that name.
     */
    public static final Parcelable.Creator<Recipe_Sparge_Step> CREATOR = new Parcelable.Creator<Recipe_Sparge_Step>() {
        public Recipe_Sparge_Step createFromParcel(Parcel in) {
            return new Recipe_Sparge_Step(in);
        }
 
        public Recipe_Sparge_Step[] newArray(int size) {
            return new Recipe_Sparge_Step[size];
        }
    };
	
	
}
