package com.syvovia.freeedition;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stands in for the free edition's recipe provider (another program), under the authority and
 * Uris of com.syvovia.brewassist2.providers.Brew. Each Uri is one table, kept in an in-memory SQLite
 * database, whose columns stand in the order the copy reads them: recipes as DBAdapter's
 * getAllRecipeInfo, the others as its getAll* queries. insert() adds a row; query() returns a
 * table's rows. The selection is not read.
 */
public class BrewProvider extends ContentProvider {
	private static final String[][] TABLES = {
		{"recipes", "Name, Type, StyleID, Batch_Size, Boil_Size, Boil_Time, Efficiency, DateBrewed, Carbonation, "
				+ "Priming_Sugar_Name, Carbonation_Temp, Units, Mash_Length, New, Date_Created, Update_Timestamp, doDelete, "
				+ "private, ibu_formula, app_id, notes, mash_method, mash_notes, grain_temp, grist_ratio, absorbtion_rate, "
				+ "sparge_method, thermal_loss"},
		{"fermentables", "Recipe_ID, Name, Type, Amount, Yield, Potential, Color"},
		{"hops", "Recipe_ID, Name, Alpha, Amount, Use, Time, Form"},
		{"miscs", "Recipe_ID, name, type, use, time, time_unit, amount, amount_unit"},
		{"yeasts", "Recipe_ID, Name, Type, Form, Amount, Attenuation, Flocculation, min_temperature, max_temperature"},
		{"mash_steps", "Recipe_Id, Name, Type, Infuse_Amount, Step_Temp, Step_Time, Water_Temp"},
		{"sparge_steps", "Recipe_Id, Name, Infuse_Amount, Step_Temp, Step_Time, Water_Temp"}};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String[] table : TABLES) {
					db.execSQL("CREATE TABLE " + table[0] + " (_id integer primary key autoincrement, " + table[1] + ")");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, null, null, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
