/*
 * Describes one mash step and passes it through Android parcels. writeToParcel and the Parcel
 * constructor share one field order, so adding a field means changing both at the same point. The
 * value constructor leaves mType as "MashStep" and mGristRatio at 0, and the no-argument
 * constructor keeps every default.
 */
package com.syvovia.brewassist2;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe_Mash_Step implements Parcelable{

	String mName = "New";
	String mType = "MashStep";
	String mMashType = "infusion";
	int mStepTime = 0;
	double mInfuseAmount = 0;
	double mStepTemp = 0;
	double mWaterTemp = 0;
	double mGristRatio = 0.00;
	int viewId;

	public Recipe_Mash_Step() {
		
	}
	
	public Recipe_Mash_Step(Parcel source) {
		this.mName = source.readString();
		this.mType = source.readString();
		this.mMashType = source.readString();
		this.mStepTime = source.readInt();
		this.mInfuseAmount = source.readDouble();
		this.mStepTemp = source.readDouble();
		this.mWaterTemp = source.readDouble();
		this.mGristRatio = source.readDouble();
		this.viewId = source.readInt();
		
	}

	/**
	 * Sets name, mash type, time, infusion amount and both temperatures; mType and mGristRatio
	 * keep their field defaults and viewId stays 0.
	 */
	public Recipe_Mash_Step(String mName, String mMashType, int mStepTime, 
			double mInfuseAmount, double mStepTemp, double mWaterTemp) {
		this.mName = mName;
		this.mMashType = mMashType;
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
		dest.writeString(mMashType);
		dest.writeInt(mStepTime);
		dest.writeDouble(mInfuseAmount);
		dest.writeDouble(mStepTemp);
		dest.writeDouble(mWaterTemp);
		dest.writeDouble(mGristRatio);
		dest.writeInt(viewId);
		
	}

    /**
     * Android looks up this static field by the name CREATOR to rebuild a step from a parcel, so
     * it must keep that name and stay public static.
     */
    public static final Parcelable.Creator<Recipe_Mash_Step> CREATOR = new Parcelable.Creator<Recipe_Mash_Step>() {
        public Recipe_Mash_Step createFromParcel(Parcel in) {
            return new Recipe_Mash_Step(in);
        }
 
        public Recipe_Mash_Step[] newArray(int size) {
            return new Recipe_Mash_Step[size];
        }
    };
	
	
}
