/*
 * Stores a home-brewing app's data in one SQLite file: beer styles, recipes with their
 * fermentables, hops, yeasts, miscs, mash and sparge steps, master ingredient lists, alarms, a
 * timer, a login record and in-app purchases. Column names and CREATE statements are static
 * strings, and the inner DatabaseHelper builds the schema or migrates an older file through a
 * fall-through switch on the old version. Public methods read and write through the static db
 * handle that open() fills, so open() must run before any other call. Recipes also carry an MD5
 * app_id built from name and creation date, and deletion is usually two-step: changeDelete flags a
 * row, performDeletes removes flagged rows. Many getters hand back a Cursor already moved to its
 * first row, and the caller owns and closes it.
 */
package com.syvovia.brewassist2;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * db and context are static, so every DBAdapter shares one connection and the context of whichever
 * instance was built last. Only DBHelper belongs to each instance.
 */
public class DBAdapter {
	//Database globals
	private static final String TAG = "DBAdapter";
	/**
	 * The Styles _id is a plain integer rather than an autoincrement key, so updateStyleInfo must
	 * pass each id itself, and nothing stops two rows from sharing one.
	 */
	private static String DATABASE_TABLE_STYLES = "Styles"; //Styles Table
	private static String KEY_STYLE_NAME = "Name";
	private static String KEY_STYLE_CATEGORY = "Category";
	private static String KEY_STYLE_CATEGORY_NUMBER = "Category_Number";
	private static String KEY_STYLE_LETTER = "Style_Letter";
	private static String KEY_STYLE_GUIDE = "Style_Guide";
	private static String KEY_STYLE_TYPE = "Type";
	private static String KEY_STYLE_OG_MIN = "OG_Min";
	private static String KEY_STYLE_OG_MAX = "OG_Max";
	private static String KEY_STYLE_FG_MAX = "FG_Max";
	private static String KEY_STYLE_FG_MIN = "FG_Min";
	private static String KEY_STYLE_IBU_MIN = "IBU_Min";
	private static String KEY_STYLE_IBU_MAX = "IBU_Max";
	private static String KEY_STYLE_COLOR_MIN = "Color_Min";
	private static String KEY_STYLE_COLOR_MAX = "Color_Max";
	private static String KEY_STYLE_ABV_MAX = "ABV_Max";
	private static String KEY_STYLE_ABV_MIN = "ABV_Min";
	
	/**
	 * Every column except _id is not null, so if updateStyleInfo passes a null string,
	 * SQLiteDatabase.insert returns -1 instead of throwing.
	 */
	private static final String DATABASE_CREATE_STYLES =
			"CREATE TABLE " + DATABASE_TABLE_STYLES +" (_id integer," +
			KEY_STYLE_NAME + " text not null, " +
			KEY_STYLE_CATEGORY + " text not null, " +
			KEY_STYLE_CATEGORY_NUMBER + " integer not null, " +
			KEY_STYLE_LETTER + " varchar(2) not null, " +
			KEY_STYLE_GUIDE + " text not null, " +
			KEY_STYLE_TYPE + " text not null, " +
			KEY_STYLE_OG_MIN + " double not null, " +
			KEY_STYLE_OG_MAX + " double not null, " +
			KEY_STYLE_FG_MIN + " double not null, " +
			KEY_STYLE_FG_MAX + " double not null, " +
			KEY_STYLE_IBU_MIN + " integer not null, " +
			KEY_STYLE_IBU_MAX + " integer not null, " +
			KEY_STYLE_COLOR_MIN + " double not null, " +
			KEY_STYLE_COLOR_MAX + " double not null, " +
			KEY_STYLE_ABV_MIN + " double not null, " +
			KEY_STYLE_ABV_MAX + " double not null); ";
	
	//Recipes table
	static String DATABASE_TABLE_RECIPES = "Recipes";
	/**
	 * Holds the 32-character lowercase hex MD5 (16 digest bytes, two hex digits each) that
	 * newRecipe and calculateHashes write; the hashId overload of updateRecipe and
	 * getRecipeIdFromHashId find recipes by it.
	 */
	static String KEY_RECIPE_APP_ID = "app_id";
	static String KEY_RECIPE_NAME = "Name";
	static String KEY_RECIPE_TYPE = "Type";
	static String KEY_RECIPE_STYLEID = "StyleID";
	static String KEY_RECIPE_BATCH_SIZE = "Batch_Size";
	static String KEY_RECIPE_BOIL_SIZE = "Boil_Size";
	static String KEY_RECIPE_BOIL_TIME = "Boil_Time";
	static String KEY_RECIPE_EFFICIENCY = "Efficiency"; 
	static String KEY_RECIPE_CARBONATION = "Carbonation";
	static String KEY_RECIPE_DATE_BREWED = "DateBrewed";
	static String KEY_RECIPE_PRIMING_SUGAR = "Priming_Sugar_Name";
	static String KEY_RECIPE_CARBONATION_TEMP = "Carbonation_Temp";
	static String KEY_RECIPE_MEAS_UNIT = "Units";
	static String KEY_RECIPE_MASH_LENGTH = "Mash_Length";
	/**
	 * Defaults to 1 on insert; removeNewTags sets it back to 0 on every recipe in one update.
	 */
	static String KEY_RECIPE_NEW = "New";
	static String KEY_RECIPE_DATE_CREATED = "Date_Created";
	/**
	 * changeDelete(long) and updateBrewDate write whole seconds since the epoch here, while
	 * newRecipe and both updateRecipe overloads write whatever string the caller supplies.
	 */
	static String KEY_RECIPE_UPDATE_TIMESTAMP = "Update_Timestamp";
	/**
	 * Soft-delete flag: changeDelete sets it to 1, getAllRecipes hides such rows, and
	 * performDeletes removes them for good.
	 */
	static String KEY_RECIPE_DELETE = "doDelete";
	static String KEY_RECIPE_PRIVATE = "private";
	static String KEY_RECIPE_IBU_FORMULA = "ibu_formula";
	static String KEY_RECIPE_NOTES = "notes";
	static String KEY_RECIPE_MASH_METHOD = "mash_method";
	static String KEY_RECIPE_MASH_NOTES = "mash_notes";
	static String KEY_RECIPE_GRAIN_TEMP = "grain_temp";
	static String KEY_RECIPE_GRIST_RATIO = "grist_ratio";
	static String KEY_RECIPE_ABSORPTION_RATE = "absorbtion_rate";
	static String KEY_RECIPE_SPARGE_METHOD = "sparge_method";
	static String KEY_RECIPE_THERMAL_LOSS = "thermal_loss";
	/**
	 * Defaults let newRecipe leave out type, carbonation, priming sugar, carbonation temperature
	 * and brew date. A new row gets all-grain, 2.3, Corn Sugar, 40.0 and null unless they are set
	 * later. mash_notes has no default and is not null here, so an insert with a null mash_notes
	 * fails with -1.
	 */
	private static final String DATABASE_CREATE_RECIPES = 
			"CREATE TABLE " + DATABASE_TABLE_RECIPES + " (_id integer primary key autoincrement, " +
			KEY_RECIPE_APP_ID + " varchar(32), " +
			KEY_RECIPE_NAME + " text not null, " +
			KEY_RECIPE_TYPE + " text not null default \'all-grain\', " +
			KEY_RECIPE_STYLEID + " integer not null default 1," +
			KEY_RECIPE_BATCH_SIZE + " double not null default 5.0, " +
			KEY_RECIPE_BOIL_SIZE + " double not null default 6.0, " +
			KEY_RECIPE_BOIL_TIME + " integer not null default 60, " +
			KEY_RECIPE_EFFICIENCY + " double not null default 75.0, " +
			KEY_RECIPE_DATE_BREWED + " timestamp default null, " +
			KEY_RECIPE_CARBONATION + " double not null default 2.3, " +
			KEY_RECIPE_PRIMING_SUGAR + " text not null default 'Corn Sugar', " +
			KEY_RECIPE_CARBONATION_TEMP + " double not null default 40.0," +
			KEY_RECIPE_MEAS_UNIT + " text not null default \'standard\' , " + 
			KEY_RECIPE_MASH_LENGTH + " integer not null default 60, " + 
			KEY_RECIPE_NEW + " boolean not null default 1, " +
			KEY_RECIPE_DATE_CREATED + " timestamp not null default CURRENT_TIMESTAMP, " +
			KEY_RECIPE_DELETE + " boolean not null default 0, " +
			KEY_RECIPE_UPDATE_TIMESTAMP + " timestamp not null default CURRENT_TIMESTAMP, "+
			KEY_RECIPE_PRIVATE + " boolean not null default 0, " +
			KEY_RECIPE_IBU_FORMULA + " text not null default 'Rager', " + 
			KEY_RECIPE_NOTES + " text not null default '', " + 
			KEY_RECIPE_MASH_METHOD + " text not null default \'single infusion\', " + 
			KEY_RECIPE_MASH_NOTES + " text not null, " + 
			KEY_RECIPE_GRAIN_TEMP + " double not null default 72.0, " + 
			KEY_RECIPE_GRIST_RATIO + " double not null default 1.5, " + 
			KEY_RECIPE_ABSORPTION_RATE + " double not null default .15, " + 
			KEY_RECIPE_SPARGE_METHOD + " text not null default \'fly\', " + 
			KEY_RECIPE_THERMAL_LOSS + " double not null default 0.0 );";
	
	//Grain information table
	static String DATABASE_TABLE_GRAIN_INFO = "Grain_Info";
	/**
	 * updateFermentableTypes matches this column against Fermentables.Name to copy a type onto
	 * recipe fermentables.
	 */
	static String KEY_GRAIN_VARIETY = "Variety";
	static String KEY_GRAIN_YIELD = "Yield";
	static String KEY_GRAIN_POTENTIAL = "Potential";
	static String KEY_GRAIN_SRM = "SRM";
	static String KEY_GRAIN_EXTRACT = "Extract";
	static String KEY_GRAIN_TYPE = "Type";
	/**
	 * Yield is the only nullable column. When version 45 adds Type to an existing table, the Grain
	 * default fills every old row.
	 */
	private static final String DATABASE_CREATE_GRAIN_INFO =
			"create table " + DATABASE_TABLE_GRAIN_INFO +" (_id integer primary key autoincrement, " +
			KEY_GRAIN_VARIETY + " text not null, " + 
			KEY_GRAIN_YIELD + " double, " +
			KEY_GRAIN_POTENTIAL + " double not null, " +
			KEY_GRAIN_SRM + " integer not null, " +
			KEY_GRAIN_EXTRACT + " integer not null default 0," +
			KEY_GRAIN_TYPE + " text not null default 'Grain' );";
	
	//Fermentables Table
	static String DATABASE_TABLE_GRAINS = "Fermentables";
	/**
	 * Shared by the Fermentables, Hops, Miscs and Yeasts tables. deleteIngreds also uses it on
	 * Mash_Steps and Sparge_Steps, whose column is spelled Recipe_Id; SQLite matches column names
	 * without regard to case, so both forms find the same column.
	 */
	static String KEY_RECIPE_ID = "Recipe_ID";
	static String KEY_GRAINS_NAME = "Name";
	static String KEY_GRAINS_TYPE = "Type";
	static String KEY_GRAINS_AMOUNT = "Amount";
	static String KEY_GRAINS_YIELD = "Yield";
	static String KEY_GRAINS_POTENTIAL = "Potential";
	static String KEY_GRAINS_COLOR = "Color";
	/**
	 * Each row is a per-recipe copy of the ingredient: name, potential and color are stored again
	 * instead of referring to Grain_Info, so edits to the master list reach these rows only
	 * through updateFermentableTypes, and only for Type.
	 */
	private static final String DATABASE_CREATE_GRAINS =
			"create table "+ DATABASE_TABLE_GRAINS + " (_id integer primary key autoincrement, " +
			KEY_RECIPE_ID + " integer not null, " +
			KEY_GRAINS_NAME + " text not null, " +
			KEY_GRAINS_TYPE + " text not null, " +
			KEY_GRAINS_AMOUNT + " double not null, " +
			KEY_GRAINS_YIELD + " double, " +
			KEY_GRAINS_POTENTIAL + " double not null, " +
			KEY_GRAINS_COLOR + " double not null);";
	
	//Hop information table
	static String DATABASE_TABLE_HOP_INFO = "Hop_Info";
	static String KEY_HOP_VARIETY = "Variety";
	static String KEY_HOP_AA = "AA";
	/**
	 * The master hop list only keeps a variety and its alpha acid value. addUserHop copies the
	 * alpha into each recipe's hop row, so a later master change does not alter saved recipes.
	 */
	private static final String DATABASE_CREATE_HOP_INFO =
			"create table " + DATABASE_TABLE_HOP_INFO +" (_id integer primary key autoincrement, " +
			KEY_HOP_VARIETY + " text not null, " +
			KEY_HOP_AA + " double not null );";
	
	//Hops Table
	static String DATABASE_TABLE_HOPS = "Hops";
	static String KEY_HOPS_NAME = "Name";
	static String KEY_HOPS_ALPHA = "Alpha";
	static String KEY_HOPS_AMOUNT = "Amount";
	static String KEY_HOPS_USE = "Use";
	static String KEY_HOPS_TIME = "Time";
	static String KEY_HOPS_FORM = "Form";
	/**
	 * Time is an integer, and getUserHops sorts on it and then on Amount, both descending, so the
	 * earliest boil additions come first.
	 */
	private static final String DATABASE_CREATE_HOPS =
			"create table " + DATABASE_TABLE_HOPS + " (_id integer primary key autoincrement, " +
			KEY_RECIPE_ID + " integer not null, " +
			KEY_HOPS_NAME + " text not null, " +
			KEY_HOPS_ALPHA + " double not null," +
			KEY_HOPS_AMOUNT + " double not null, " +
			KEY_HOPS_USE + " text not null, " +
			KEY_HOPS_TIME + " integer not null," +
			KEY_HOPS_FORM + " text not null);";
	
	//Misc information table
	static String DATABASE_TABLE_MISC_INFO = "Misc_Info";
	static String KEY_MISC_TYPE = "type";
	/**
	 * The name column is spelled literally here, and updateMiscInfo and getAllMiscInfo reach it
	 * through KEY_NAME, which has the same text.
	 */
	private static final String DATABASE_CREATE_MISC_INFO =
			"create table " + DATABASE_TABLE_MISC_INFO + " (_id integer primary key autoincrement, " +
			"name text not null, " +
			KEY_MISC_TYPE + " text not null);";
	
	//Miscs table
	static String DATABASE_TABLE_MISCS = "Miscs";
	static String KEY_MISCS_NAME = "name";
	static String KEY_MISCS_TYPE = "type";
	static String KEY_MISCS_USE = "use";
	static String KEY_MISCS_TIME = "time";
	static String KEY_MISCS_TIME_UNIT = "time_unit";
	static String KEY_MISCS_AMOUNT = "amount";
	/**
	 * The version 39 upgrade adds this column as nullable text. Only tables made by onCreate
	 * enforce not null on it.
	 */
	static String KEY_MISCS_WEIGHT_UNIT = "amount_unit";
	private static final String DATABASE_CREATE_MISCS = 
			"create table " + DATABASE_TABLE_MISCS + " (_id integer primary key autoincrement, " +
			KEY_RECIPE_ID + " integer not null, " +
			KEY_MISCS_NAME + " text not null, " +
			KEY_MISCS_TYPE + " text not null," +
			KEY_MISCS_USE + " text not null, " +
			KEY_MISCS_TIME + " integer not null, " +
			KEY_MISCS_TIME_UNIT + " text not null default 'Min', " + 
			KEY_MISCS_WEIGHT_UNIT + " text not null, " +
			KEY_MISCS_AMOUNT + " double not null);";
	
	//Yeast information table
	static String DATABASE_TABLE_YEAST_INFO = "Yeast_Info";
	static String KEY_YEAST_TYPE = "type";
	static String KEY_YEAST_FORM = "form";
	static String KEY_YEAST_FLOCCULATION = "flocculation";
	static String KEY_YEAST_ATTENUATION = "attenuation";
	static String KEY_YEAST_MIN_TEMP = "min_temperature";
	static String KEY_YEAST_MAX_TEMP = "max_temperature";
	/**
	 * The name column is literal text here too, reached through KEY_NAME. The min and max
	 * temperatures default to 0, which is what rows added before version 44 get when the upgrade
	 * adds the columns.
	 */
	private static final String DATABASE_CREATE_YEAST_INFO =
			"create table " + DATABASE_TABLE_YEAST_INFO + " (_id integer primary key autoincrement, " +
			"name text not null, " +
			KEY_YEAST_ATTENUATION + " double not null, " +
			KEY_YEAST_FLOCCULATION + " text not null, " +
			KEY_YEAST_TYPE + " text not null," +
			KEY_YEAST_FORM + " text not null, " +
			KEY_YEAST_MIN_TEMP + " int not null default 0, " + 
			KEY_YEAST_MAX_TEMP + " int not null default 0);";
	
	//Yeasts Table
	static String DATABASE_TABLE_YEASTS = "Yeasts";
	static String KEY_YEASTS_NAME = "Name";
	static String KEY_YEASTS_TYPE = "Type";
	static String KEY_YEASTS_FORM = "Form";
	static String KEY_YEASTS_AMOUNT = "Amount";
	static String KEY_YEASTS_ATTENUATION = "Attenuation";
	static String KEY_YEASTS_FLOCCULATION = "Flocculation";
	/**
	 * These hold the same strings as KEY_YEAST_MIN_TEMP and KEY_YEAST_MAX_TEMP, and the create
	 * statement and queries below use the latter, so either constant names the same column.
	 */
	static String KEY_YEASTS_MIN_TEMP = "min_temperature";
	static String KEY_YEASTS_MAX_TEMP = "max_temperature";
	private static final String DATABASE_CREATE_YEASTS =
			"create table " + DATABASE_TABLE_YEASTS + " (_id integer primary key autoincrement, " +
			KEY_RECIPE_ID + " integer not null, " +
			KEY_YEASTS_NAME + " text not null, " +
			KEY_YEASTS_TYPE + " text not null," +
			KEY_YEASTS_FORM + " text not null, " +
			KEY_YEASTS_AMOUNT + " double not null, " +
			KEY_YEASTS_ATTENUATION + " double not null, " +
			KEY_YEASTS_FLOCCULATION + " text not null, " +
			KEY_YEAST_MIN_TEMP + " int not null default 0, " + 
			KEY_YEAST_MAX_TEMP + " int not null default 0);";
	
	//Mash steps information table
	static String DATABASE_TABLE_MASH_STEP_INFO = "Mash_Step_Info";
	static String KEY_MASH_STEP_NAME = "Name";
	static String KEY_MASH_STEP_TYPE = "Type";
	static String KEY_MASH_STEP_TIME = "Time";
	static String KEY_MASH_STEP_TEMP = "Temp";
	private static final String DATABASE_CREATE_MASH_STEP_INFO =
			"create table " + DATABASE_TABLE_MASH_STEP_INFO + " (_id integer primary key autoincrement, " +
			KEY_MASH_STEP_NAME + " text not null, " +
			KEY_MASH_STEP_TYPE + " text not null,  " +
			KEY_MASH_STEP_TIME + " integer not null, " +
			KEY_MASH_STEP_TEMP + " double not null );";
	
	//Mash steps table
	static String DATABASE_TABLE_MASH_STEPS = "Mash_Steps";
	/**
	 * Spelled Recipe_Id, unlike KEY_RECIPE_ID. getUserMashSteps and deleteIngreds filter with
	 * KEY_RECIPE_ID and still match, because SQLite column names ignore case.
	 */
	static String KEY_MASH_STEPS_RECIPE_ID = "Recipe_Id";
	static String KEY_MASH_STEPS_NAME = "Name";
	static String KEY_MASH_STEPS_TYPE = "Type";
	static String KEY_MASH_STEPS_INFUSE_AMOUNT = "Infuse_Amount";
	static String KEY_MASH_STEPS_STEP_TEMP = "Step_Temp";
	static String KEY_MASH_STEPS_STEP_TIME = "Step_Time";
	static String KEY_MASH_STEPS_WATER_TEMP = "Water_Temp";
	private static final String DATABASE_CREATE_MASH_STEPS =
			"create table " + DATABASE_TABLE_MASH_STEPS + " (_id integer primary key autoincrement, " +
			KEY_MASH_STEPS_RECIPE_ID + " integer not null, " +
			KEY_MASH_STEPS_NAME + " text not null, " +
			KEY_MASH_STEPS_TYPE + " text not null," +
			KEY_MASH_STEPS_INFUSE_AMOUNT + " double not null, " +
			KEY_MASH_STEPS_STEP_TEMP + " double not null, " +
			KEY_MASH_STEPS_STEP_TIME + " integer not null, " +
			KEY_MASH_STEPS_WATER_TEMP + " double not null );";
	
	//Sparge steps table
	static String DATABASE_TABLE_SPARGE_STEPS = "Sparge_Steps";
	static String KEY_SPARGE_STEPS_RECIPE_ID = "Recipe_Id";
	static String KEY_SPARGE_STEPS_NAME = "Name";
	static String KEY_SPARGE_STEPS_INFUSE_AMOUNT = "Infuse_Amount";
	static String KEY_SPARGE_STEPS_STEP_TEMP = "Step_Temp";
	static String KEY_SPARGE_STEPS_STEP_TIME = "Step_Time";
	static String KEY_SPARGE_STEPS_WATER_TEMP = "Water_Temp";
	private static final String DATABASE_CREATE_SPARGE_STEPS =
			"create table " + DATABASE_TABLE_SPARGE_STEPS + " (_id integer primary key autoincrement, " +
			KEY_SPARGE_STEPS_RECIPE_ID + " integer not null, " +
			KEY_SPARGE_STEPS_NAME + " text not null, " +
			KEY_SPARGE_STEPS_INFUSE_AMOUNT + " double not null, " +
			KEY_SPARGE_STEPS_STEP_TEMP + " double not null, " +
			KEY_SPARGE_STEPS_STEP_TIME + " integer not null, " +
			KEY_SPARGE_STEPS_WATER_TEMP + " double not null );";
	
	//UserInfo table
	private static final String KEY_ROWID = "_id";
	private static final String KEY_NAME = "name";
	static String KEY_USERNAME = "Username";
	static String KEY_PASSWORD = "Password";
	/**
	 * Password holds the text "salt:hash" that insertUserInfo builds, not the password itself.
	 */
	private static final String DATABASE_CREATE_USERINFO=
			"create table UserInfo (_id integer primary key autoincrement, " +
			KEY_USERNAME + " text not null, " +
			KEY_PASSWORD + " text not null );";
	private static final String DATABASE_TABLE_USERINFO = "UserInfo";
	
	//Alarms table
	static String DATABASE_TABLE_ALARMS = "Alarms";
	/**
	 * id is a caller-chosen alarm number kept apart from the row's own _id; time is what
	 * deleteOldAlarm compares against.
	 */
	static String KEY_ALARMS_ID = "id";
	static String KEY_ALARMS_TIME = "time";
	private static final String DATABASE_CREATE_ALARMS =
			"CREATE TABLE " + DATABASE_TABLE_ALARMS + " (_id integer primary key autoincrement, " +
			KEY_ALARMS_ID + " integer not null, " +
			KEY_ALARMS_TIME + " long not null);";

	//Timer table
	static String DATABASE_TABLE_TIMER = "Alarms_Time";
	static String KEY_TIMER_FINISH = "finish";
	static String KEY_TIMER_METHOD = "method";
	/**
	 * This table has no _id column, so rows can only be told apart by finish and method.
	 * deleteOldTimer and deleteTimerInfo remove them by finish time or all at once.
	 */
	private static final String DATABASE_CREATE_TIMER =
			"CREATE TABLE " + DATABASE_TABLE_TIMER + " (" +
			KEY_TIMER_FINISH + " long not null, " +
			KEY_TIMER_METHOD + " text not null);";
	
	//Table to track in-app purchases
	private static String DATABASE_TABLE_IN_APP_PURCHASES = "purchases";
	private static String KEY_PURCHASES_REQUEST_ID = "request_id";
	private static String KEY_PURCHASES_RECEIPT = "receipt";
	private static String KEY_PURCHASES_NAME = "name";
	private static String KEY_PURCHASES_STORE = "store";
	/**
	 * request_id is derived from the receipt by buildRequestId; purchaseExists looks rows up by
	 * receipt and deletePurchase by name.
	 */
	private static final String DATABASE_CREATE_IN_APP_PURCHASES =
			"CREATE TABLE " + DATABASE_TABLE_IN_APP_PURCHASES + " (_id integer primary key autoincrement," +
			KEY_PURCHASES_REQUEST_ID + " text not null, " +
			KEY_PURCHASES_RECEIPT + " text not null, " +
			KEY_PURCHASES_NAME + " text not null, " +
			KEY_PURCHASES_STORE + " text not null); ";
	
	//Database name and version
	private static final String DATABASE_NAME = "brewingAssistant";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and runs onUpgrade when
	 * it is higher. Raising it needs a matching case in onUpgrade, or the old version falls into
	 * the default branch.
	 */
	public static final int DATABASE_VERSION = 48;
	private DatabaseHelper DBHelper;
	/**
	 * Assigned only by open(). Until then every query method would dereference null, and after
	 * close() it still points at the closed handle.
	 */
	private static SQLiteDatabase db;

	/**
	 * Used for dialogs, toasts, preferences and string resources, and cast to dbUpgradeListener
	 * when the upgrade error dialog is dismissed.
	 */
	private static Context context;

	//Creates the database helper
	public DBAdapter(Context ctx)
	{
		// No database is opened here. Creating or upgrading the file is put off until open() calls
		// getWritableDatabase.
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	//Sets the type of each fermentable to the type of the matching grain info entry
	public void updateFermentableTypes(){
		// The inner Name is unqualified, and Grain_Info has no such column, so it binds to the
		// outer Fermentables row, making the subquery correlated. The EXISTS filter leaves
		// fermentables with no matching variety unchanged instead of setting their type to null.
		// If several Grain_Info rows share a variety, the scalar subquery takes the first row
		// SQLite returns.
		db.execSQL("UPDATE " + DATABASE_TABLE_GRAINS +" SET " + KEY_GRAINS_TYPE + " = " +
				"(SELECT " + DATABASE_TABLE_GRAIN_INFO + "." + KEY_GRAIN_TYPE + " FROM " + DATABASE_TABLE_GRAIN_INFO + " WHERE " + KEY_GRAIN_VARIETY + " = " +
				KEY_GRAINS_NAME + ") WHERE EXISTS " +
				"(SELECT * FROM " + DATABASE_TABLE_GRAIN_INFO + " WHERE " + KEY_GRAIN_VARIETY + " = " +
				KEY_GRAINS_NAME + ");");
	}
	
	//Shows an error dialog when upgrading the database fails
	private void showUpgradeErrorDialog(){
		// The dialog cannot be cancelled, so the Ok button is the only exit from it.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage("Error upgrading app. The app will now exit. Please restart the App. If you keep " +
				"experiencing issues, please contact support@mail.example")
		.setCancelable(false)
		.setPositiveButton("Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The static context must implement dbUpgradeListener, or this cast throws
					// ClassCastException inside the click handler.
					dbUpgradeListener listen = (dbUpgradeListener) context;
					listen.upgradeError();
				}});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Upgrade Error");
		alert.setIcon(R.drawable.icon);
		alert.show();
	}
	
	/**
	 * The host context implements this to be told that the upgrade failed once the user confirms
	 * the error dialog.
	 */
	public interface dbUpgradeListener{
		void upgradeError();
	}
	
	//Asks the user whether to update the ingredient lists
	private void showIngredientUpdateDialog(){
		// Shown from the version 43/44 upgrade step. The dialog does not block, so onUpgrade keeps
		// running and the user's answer is handled later.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage("The ingredient lists now have more information. " +
				"Would you like to update them?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						Update doUpdate = new Update(context);//In Update.java -- calls other needed update methods
						doUpdate.updateAllIngreds();
					}
				});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Update Ingredients?");
		alert.setIcon(R.drawable.icon);
		alert.show();
	}

    //Get writable database
	public DBAdapter open() throws SQLException
	{
		// The first call on a device creates the file through onCreate, and a call after a version
		// bump runs onUpgrade. Both run before this assignment, so the static db is not yet the
		// new handle during those callbacks.
		db = DBHelper.getWritableDatabase();
		return this;
	}

    //Close the database
	public void close()
	{
		// Closes this instance's helper and the database it opened. The static db still points at
		// the closed handle until open() runs again.
		if (DBHelper != null){
			DBHelper.close();
		}
	}
	
	//Recalculates the hash ids of all existing recipes from name and date created
	public void calculateHashes(SQLiteDatabase dbUpgrade){
		// Takes the database from onUpgrade because the static db is not set while the upgrade
		// runs. Rows come back sorted by name, but each hash depends only on its own row, so the
		// order does not change the result.
		Cursor mCursor = dbUpgrade.query(DATABASE_TABLE_RECIPES, new String[] { KEY_ROWID, KEY_RECIPE_NAME, KEY_RECIPE_DATE_CREATED}, null,
				null, null, null, KEY_RECIPE_NAME+ " ASC");
		if (mCursor.moveToFirst()){
			do {
				try {
					// Hashes the name followed by the decimal form of Date_Created read as a long.
					// A recipe named Stout with 1400000000 becomes the text Stout1400000000 before
					// its bytes are digested.
					String toMd5 = mCursor.getString(1) + String.valueOf(mCursor.getLong(2));
					MessageDigest messageDigest = MessageDigest.getInstance("MD5");

					// Update the digest with the string
					messageDigest.reset();
					messageDigest.update(toMd5.getBytes("UTF8"));
			        byte[] resultByte = messageDigest.digest();
			        //convert to hex
			        String md5 = bytesToHex(resultByte);
			        ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_RECIPE_APP_ID, md5);
					// The update targets the row by its _id from the cursor, so rows that share a
					// name still each get their own hash. A failure on one row is swallowed and
					// only that row keeps its old app_id.
					dbUpgrade.update(DATABASE_TABLE_RECIPES, initialValues, KEY_ROWID + " = " + mCursor.getLong(0), null);
				} catch (Exception e) {
					//keep going even if there is an error
				}
			} while (mCursor.moveToNext());
		}
		mCursor.close();
	}
	
	//Inserts style information into the styles database table.
	public long updateStyleInfo(	int id, String name, String category, int category_number, String style_letter, String guide,
									String type, double og_min, double og_max, double fg_min, double fg_max, int ibu_min,
									int ibu_max, double color_min, double color_max, double abv_min, double abv_max ){
		// Despite the name this always inserts. The caller supplies _id, because the Styles table
		// does not generate one.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_STYLE_NAME, name);
		initialValues.put(KEY_STYLE_CATEGORY, category);
		initialValues.put(KEY_STYLE_CATEGORY_NUMBER, category_number);
		initialValues.put(KEY_STYLE_LETTER, style_letter);
		initialValues.put(KEY_STYLE_GUIDE, guide);
		initialValues.put(KEY_STYLE_TYPE, type);
		initialValues.put(KEY_STYLE_OG_MIN, og_min);
		initialValues.put(KEY_STYLE_OG_MAX, og_max);
		initialValues.put(KEY_STYLE_FG_MIN, fg_min);
		initialValues.put(KEY_STYLE_FG_MAX, fg_max);
		initialValues.put(KEY_STYLE_IBU_MIN, ibu_min);
		initialValues.put(KEY_STYLE_IBU_MAX, ibu_max);
		initialValues.put(KEY_STYLE_COLOR_MIN, color_min);
		initialValues.put(KEY_STYLE_COLOR_MAX, color_max);
		initialValues.put(KEY_STYLE_ABV_MIN, abv_min);
		initialValues.put(KEY_STYLE_ABV_MAX, abv_max);
		// Returns the new rowid, or -1 if a not-null column received null.
		return db.insert(DATABASE_TABLE_STYLES, null, initialValues);
	}
	
	//Deletes all information from the styles table
	public boolean deleteAllStyles(){
		// Returns false on an empty table even though the call worked, because it reports whether
		// at least one row was removed.
		return db.delete(DATABASE_TABLE_STYLES, null, null) > 0;
	}
	
	//Gets a style by its id
	public Cursor getStyleById(int id) throws SQLException{
		// The id is inlined into the WHERE clause. When no style matches, moveToFirst returns
		// false and the cursor holds no row, so callers must check getCount before reading.
		Cursor mCursor = db.query(true, DATABASE_TABLE_STYLES, new String[] {KEY_ROWID,KEY_STYLE_NAME,
				KEY_STYLE_CATEGORY_NUMBER,KEY_STYLE_LETTER},
				KEY_ROWID + " = " + id, null, null, null, null, null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Gets all information about a style from the database
	public Cursor getAllStyleInfo() throws SQLException
	{	
		// Only four columns are fetched, sorted by style name. The distinct flag has no effect
		// while _id is selected, unless two rows share an id and all other fetched values.
		Cursor mCursor = db.query(true, DATABASE_TABLE_STYLES, new String[] {KEY_ROWID,KEY_STYLE_NAME, KEY_STYLE_CATEGORY_NUMBER,
				KEY_STYLE_LETTER},null, null, null, null, KEY_STYLE_NAME + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Converts a byte array to a hex string
	public static String bytesToHex(byte[] data) {
        // A null array returns null rather than an empty string.
        if ( data == null ) {
          return null;
        } else {
          // Each byte is masked with 0xFF to read it as 0 to 255 and padded to two digits. 0x0A
          // gives 10, below 16, so "0a"; -1 gives 255, so "ff". The output is always twice the
          // input length, 32 characters for an MD5 digest.
          int len = data.length;
          String str = "";
          for (int i=0; i<len; i++) {
            if ((data[i]&0xFF)<16)
              str = str + "0" + Integer.toHexString(data[i]&0xFF);
            else
              str = str + Integer.toHexString(data[i]&0xFF);
          }
          return str;
        }
      }
	
	//Enters all the recipe information after a new one is created
	public long newRecipe(	String name, int styleId, int mashLen, int boilLen, double batchSize,
			double boilSize, double efficiency, String unit, String date_created, String update_timestamp, boolean privateRec, String ibu_method, String recipeType,
			String notes, String mash_method, String mash_notes, double grain_temp, double grist_ratio, double absorbtion_rate, String sparge_method, double thermalLoss){
		// Passes a null app_id so the other overload computes the hash. That overload does not set
		// Type, so the row first gets the schema default all-grain.
		long retVal = newRecipe(null, name, styleId, mashLen, boilLen, batchSize, boilSize, efficiency, unit, date_created, update_timestamp, privateRec, ibu_method, notes, mash_method, mash_notes, grain_temp, grist_ratio, absorbtion_rate, sparge_method, thermalLoss);
		// The overload above has no type, so the new row gets recipeType here.
		if (retVal > 0) {
			ContentValues typeValues = new ContentValues();
			typeValues.put(KEY_RECIPE_TYPE, recipeType);
			// Runs only when the insert produced a rowid. A failed insert returns -1 and leaves
			// nothing to update.
			db.update(DATABASE_TABLE_RECIPES, typeValues, KEY_ROWID + " = ?", new String[] { String.valueOf(retVal) });
		}


		return retVal;
	}
	
	/**
	 * Shared insert path. A supplied app_id is stored unchanged with no length or format check,
	 * and a null one is replaced by the MD5 of name and creation date.
	 */
	public long newRecipe(String app_id, String name, int styleId, int mashLen, int boilLen, double batchSize, double boilSize, double efficiency, String unit,
			String date_created, String update_timestamp, boolean privateRec, String ibu_method, String notes, String mash_method,
			String mash_notes, double grain_temp, double grist_ratio, double absorbtion_rate, String sparge_method, double thermalLoss){
		// Remains -1 if hashing or the insert throws, so callers see the same failure value as a
		// rejected insert.
		long retVal = -1;
		String toMd5, md5 = "";
		try{
			
			if (app_id == null){
				// String.valueOf turns a null date_created into the text "null", so the hash is
				// still computed. The insert then fails on the not-null column only if the schema
				// rejects the explicit null.
				toMd5 = name + String.valueOf(date_created);
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");

				// Update the digest with the string
				messageDigest.reset();
		        // Both the overload path here and calculateHashes digest UTF-8 bytes, so a name
		        // with non-ASCII characters hashes the same way in both.
		        messageDigest.update(toMd5.getBytes("UTF8"));
		        byte[] resultByte = messageDigest.digest();
		        //convert to hex
		        md5 = bytesToHex(resultByte);
			}else{
				md5 = app_id;
			}
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_RECIPE_APP_ID, md5);
			initialValues.put(KEY_RECIPE_NAME, name);
			initialValues.put(KEY_RECIPE_STYLEID, styleId);
			initialValues.put(KEY_RECIPE_MASH_LENGTH, mashLen);
			initialValues.put(KEY_RECIPE_BOIL_TIME, boilLen);
			initialValues.put(KEY_RECIPE_MEAS_UNIT,unit);
			initialValues.put(KEY_RECIPE_BATCH_SIZE, batchSize);
			initialValues.put(KEY_RECIPE_BOIL_SIZE,boilSize);
			initialValues.put(KEY_RECIPE_EFFICIENCY, efficiency);
			initialValues.put(KEY_RECIPE_DATE_CREATED, date_created);
			initialValues.put(KEY_RECIPE_UPDATE_TIMESTAMP, update_timestamp);
			initialValues.put(KEY_RECIPE_IBU_FORMULA, ibu_method);
			initialValues.put(KEY_RECIPE_PRIVATE, privateRec);
			initialValues.put(KEY_RECIPE_NOTES, notes);
			initialValues.put(KEY_RECIPE_MASH_METHOD, mash_method);
			initialValues.put(KEY_RECIPE_MASH_NOTES, mash_notes);
			initialValues.put(KEY_RECIPE_GRAIN_TEMP, grain_temp);
			initialValues.put(KEY_RECIPE_GRIST_RATIO, grist_ratio);
			initialValues.put(KEY_RECIPE_ABSORPTION_RATE, absorbtion_rate);
			initialValues.put(KEY_RECIPE_SPARGE_METHOD, sparge_method);
			initialValues.put(KEY_RECIPE_THERMAL_LOSS, thermalLoss);
			// SQLiteDatabase.insert reports constraint failures by returning -1 rather than
			// throwing. The catch therefore mostly covers hashing errors and a null context, and
			// shows the user a toast naming the recipe.
			retVal = db.insert(DATABASE_TABLE_RECIPES, null, initialValues);
		}catch (Exception e){
			Toast.makeText(context, "Error saving " + name,Toast.LENGTH_LONG).show();
		}
		return retVal;
	}
	
	//Updates recipe with new values, based on key of row id and date created
	public long updateRecipe(long id, String name, int styleId, int mashLen, int boilLen, double batchSize, double boilSize, double efficiency, String unit,
			long date_created, String update_timestamp, boolean privateRec, String ibu_formula, String recipeType, String notes,
			String mash_method, String mash_notes, double grain_temp, double grist_ratio, double absorbtion_rate,
			String sparge_method, double thermalLoss){
		// Rewrites the editable fields only. app_id, Date_Created, New, doDelete, DateBrewed and
		// the carbonation fields keep their stored values.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_RECIPE_STYLEID, styleId);
		initialValues.put(KEY_RECIPE_TYPE, recipeType);
		initialValues.put(KEY_RECIPE_MASH_LENGTH, mashLen);
		initialValues.put(KEY_RECIPE_BOIL_TIME, boilLen);
		initialValues.put(KEY_RECIPE_MEAS_UNIT, unit);
		initialValues.put(KEY_RECIPE_BATCH_SIZE, batchSize);
		initialValues.put(KEY_RECIPE_BOIL_SIZE, boilSize);
		initialValues.put(KEY_RECIPE_EFFICIENCY, efficiency);
		initialValues.put(KEY_RECIPE_UPDATE_TIMESTAMP, update_timestamp);
		initialValues.put(KEY_RECIPE_PRIVATE, privateRec);
		initialValues.put(KEY_RECIPE_IBU_FORMULA, ibu_formula);
		initialValues.put(KEY_RECIPE_NOTES, notes);
		initialValues.put(KEY_RECIPE_MASH_METHOD, mash_method);
		initialValues.put(KEY_RECIPE_MASH_NOTES, mash_notes);
		initialValues.put(KEY_RECIPE_GRAIN_TEMP, grain_temp);
		initialValues.put(KEY_RECIPE_GRIST_RATIO, grist_ratio);
		initialValues.put(KEY_RECIPE_ABSORPTION_RATE, absorbtion_rate);
		initialValues.put(KEY_RECIPE_SPARGE_METHOD, sparge_method);
		initialValues.put(KEY_RECIPE_THERMAL_LOSS, thermalLoss);
		
		// Both the rowid and the creation time must match, and date_created goes in as a bare
		// number. A row whose Date_Created is stored as text, or an id and time from different
		// recipes, yields 0 rows. The return value is the count of rows changed, 0 or 1.
		return db.update(DATABASE_TABLE_RECIPES, initialValues, KEY_ROWID + " = " + id + " AND " 
							+ KEY_RECIPE_DATE_CREATED + " = " + date_created, null);
	}
	
	//Removes a recipe from the database
	public int deleteRecipe(long recipeId){
		// Removes only the Recipes row. Its fermentables, hops, yeasts, miscs and steps stay until
		// deleteIngreds runs with the same id.
		return db.delete(DATABASE_TABLE_RECIPES, KEY_ROWID + "=" + recipeId, null);
	}
	
	//Gets the row id from the hash id, -1 if not found
	public long getRecipeIdFromHashId(String hashId){
		// A null hashId becomes the text "null" through String.valueOf, so it matches only rows
		// whose app_id is literally that text.
		long retVal = -1;
		Cursor mCursor = db.query(true, DATABASE_TABLE_RECIPES, new String[] { KEY_ROWID }, KEY_RECIPE_APP_ID + " = ?",
				new String[] { String.valueOf(hashId) }, null, null, null, null);
		// Only the first match is read. If two recipes share a hash, the one SQLite returns first
		// wins.
		if(mCursor.moveToFirst()){
			retVal = mCursor.getLong(0);
		}
		mCursor.close();
		
		return retVal;
	}
	
	//Updates a recipe identified by its hash id
	public long updateRecipe(String hashId, String name, int styleId, int mashLen, int boilLen, double batchSize, double boilSize, double efficiency, String unit,
			long date_created, String update_timestamp, boolean privateRec, String ibu_formula, String notes, 
			String mash_method, String mash_notes, double grain_temp, double grist_ratio, double absorbtion_rate,
			String sparge_method, double thermalLoss){
		// Unlike the rowid overload, this one has no recipe type parameter, so Type is left as
		// stored.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_RECIPE_STYLEID, styleId);
		initialValues.put(KEY_RECIPE_MASH_LENGTH, mashLen);
		initialValues.put(KEY_RECIPE_BOIL_TIME, boilLen);
		initialValues.put(KEY_RECIPE_MEAS_UNIT, unit);
		initialValues.put(KEY_RECIPE_BATCH_SIZE, batchSize);
		initialValues.put(KEY_RECIPE_BOIL_SIZE, boilSize);
		initialValues.put(KEY_RECIPE_EFFICIENCY, efficiency);
		initialValues.put(KEY_RECIPE_UPDATE_TIMESTAMP, update_timestamp);
		initialValues.put(KEY_RECIPE_PRIVATE, privateRec);
		initialValues.put(KEY_RECIPE_IBU_FORMULA, ibu_formula);
		initialValues.put(KEY_RECIPE_NOTES, notes);
		initialValues.put(KEY_RECIPE_MASH_METHOD, mash_method);
		initialValues.put(KEY_RECIPE_MASH_NOTES, mash_notes);
		initialValues.put(KEY_RECIPE_GRAIN_TEMP, grain_temp);
		initialValues.put(KEY_RECIPE_GRIST_RATIO, grist_ratio);
		initialValues.put(KEY_RECIPE_ABSORPTION_RATE, absorbtion_rate);
		initialValues.put(KEY_RECIPE_SPARGE_METHOD, sparge_method);
		initialValues.put(KEY_RECIPE_THERMAL_LOSS, thermalLoss);
		
		// The count of changed rows is discarded. The caller instead gets the rowid found again by
		// hash, or -1 when no recipe carries it.
		db.update(DATABASE_TABLE_RECIPES, initialValues, KEY_RECIPE_APP_ID + " = ?", new String[] { String.valueOf(hashId) });
		
		return this.getRecipeIdFromHashId(hashId);
	}
	
	//Gets all recipe rows
	public Cursor getAllRecipes(){
		// Hides soft-deleted rows and, unlike most getters here, returns the cursor without moving
		// it, so callers start with moveToNext or moveToFirst.
		return db.query(
				DATABASE_TABLE_RECIPES, 
				new String[] {KEY_ROWID, KEY_RECIPE_NAME}, 
				KEY_RECIPE_DELETE + " = 0", 
				null, null, null, KEY_RECIPE_NAME + " ASC");
	}
	
	//Gets the information of a single recipe by its row id
	public Cursor getRecipeInfo(long id) throws SQLException
	{	
		// Columns come back in this order. Any caller that reads by index depends on it, so new
		// columns belong at the end.
		Cursor mCursor = db.query(true, DATABASE_TABLE_RECIPES, new String[] {KEY_ROWID, KEY_RECIPE_NAME,
				KEY_RECIPE_TYPE,KEY_RECIPE_STYLEID,KEY_RECIPE_BATCH_SIZE,KEY_RECIPE_BOIL_SIZE,
				KEY_RECIPE_BOIL_TIME, KEY_RECIPE_EFFICIENCY, KEY_RECIPE_DATE_BREWED,
				KEY_RECIPE_CARBONATION, KEY_RECIPE_PRIMING_SUGAR, 
				KEY_RECIPE_CARBONATION_TEMP, 
				KEY_RECIPE_MEAS_UNIT, KEY_RECIPE_MASH_LENGTH, KEY_RECIPE_PRIVATE, KEY_RECIPE_IBU_FORMULA,
				KEY_RECIPE_DATE_CREATED, KEY_RECIPE_NOTES, KEY_RECIPE_MASH_METHOD, KEY_RECIPE_MASH_NOTES, KEY_RECIPE_GRAIN_TEMP,
				KEY_RECIPE_GRIST_RATIO, KEY_RECIPE_ABSORPTION_RATE, KEY_RECIPE_SPARGE_METHOD, KEY_RECIPE_THERMAL_LOSS, KEY_RECIPE_APP_ID},
				KEY_ROWID + " = " + id, null, null, null, null, null);
		
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Gets all information about all recipes from the database
	public Cursor getAllRecipeInfo(){
		// Unlike getAllRecipes, this includes rows flagged doDelete and also returns New,
		// Update_Timestamp and the flag itself, so a caller can see every recipe in the table.
		return db.query(DATABASE_TABLE_RECIPES, new String[] { KEY_ROWID, KEY_NAME, KEY_RECIPE_TYPE, KEY_RECIPE_STYLEID, KEY_RECIPE_BATCH_SIZE,
                KEY_RECIPE_BOIL_SIZE, KEY_RECIPE_BOIL_TIME, KEY_RECIPE_EFFICIENCY, KEY_RECIPE_DATE_BREWED,
                KEY_RECIPE_CARBONATION, KEY_RECIPE_PRIMING_SUGAR, KEY_RECIPE_CARBONATION_TEMP, KEY_RECIPE_MEAS_UNIT,
                KEY_RECIPE_MASH_LENGTH, KEY_RECIPE_NEW, KEY_RECIPE_DATE_CREATED, KEY_RECIPE_UPDATE_TIMESTAMP,
                KEY_RECIPE_DELETE, KEY_RECIPE_PRIVATE, KEY_RECIPE_IBU_FORMULA, KEY_RECIPE_APP_ID, KEY_RECIPE_NOTES,
                KEY_RECIPE_MASH_METHOD, KEY_RECIPE_MASH_NOTES, KEY_RECIPE_GRAIN_TEMP, KEY_RECIPE_GRIST_RATIO, KEY_RECIPE_ABSORPTION_RATE,
                KEY_RECIPE_SPARGE_METHOD, KEY_RECIPE_THERMAL_LOSS }, null, null, null, null, null);
	}

	//Retrieves all grains from database
	public Cursor getAllFermentables(){
		// Returns fermentables for every recipe, with Recipe_ID as the second column so the caller
		// can group them. The cursor is not moved.
		return db.query(DATABASE_TABLE_GRAINS, new String[] { KEY_ROWID, KEY_RECIPE_ID, KEY_GRAINS_NAME, KEY_GRAINS_TYPE, KEY_GRAINS_AMOUNT, KEY_GRAINS_YIELD,
				KEY_GRAINS_POTENTIAL, KEY_GRAINS_COLOR}, null, null, null, null, null);
	}
	
	//Retrieves all hops from database
	public Cursor getAllHops(){
		// Returns all hop rows for every recipe, unmoved, with Recipe_ID second.
		return db.query(DATABASE_TABLE_HOPS, new String[] { KEY_ROWID, KEY_RECIPE_ID, KEY_HOPS_NAME, KEY_HOPS_ALPHA, KEY_HOPS_AMOUNT, KEY_HOPS_USE,
				KEY_HOPS_TIME, KEY_HOPS_FORM }, null, null, null, null, null);
	}
	
	//Retrieves all miscs from database
	public Cursor getAllMiscs(){
		// Returns every misc row, unmoved. The unit columns come after amount here, which differs
		// from the table's column order.
		return db.query(DATABASE_TABLE_MISCS, new String[] { KEY_ROWID, KEY_RECIPE_ID, KEY_MISCS_NAME, KEY_MISCS_TYPE, KEY_MISCS_USE, KEY_MISCS_TIME,
				KEY_MISCS_TIME_UNIT, KEY_MISCS_AMOUNT, KEY_MISCS_WEIGHT_UNIT}, null, null, null, null, null);
	}

	//Retrieves all yeasts from database
	public Cursor getAllYeasts(){
		// Returns every yeast row with both temperature limits, unmoved.
		return db.query(DATABASE_TABLE_YEASTS, new String[] { KEY_ROWID, KEY_RECIPE_ID, KEY_YEASTS_NAME, KEY_YEASTS_TYPE, KEY_YEASTS_FORM,
				KEY_YEASTS_AMOUNT, KEY_YEASTS_ATTENUATION, KEY_YEASTS_FLOCCULATION, KEY_YEAST_MIN_TEMP, KEY_YEAST_MAX_TEMP }, 
				null, null, null, null, null);
	}
	
	//Retrieve all mash steps from database
	public Cursor getAllMashSteps(){
		// Returns mash steps for all recipes in storage order. getUserMashSteps is the one that
		// sorts by temperature.
		return db.query(DATABASE_TABLE_MASH_STEPS, new String[]{KEY_ROWID, KEY_MASH_STEPS_RECIPE_ID, KEY_MASH_STEPS_NAME, KEY_MASH_STEPS_TYPE,
				KEY_MASH_STEPS_INFUSE_AMOUNT, KEY_MASH_STEPS_STEP_TEMP, KEY_MASH_STEPS_STEP_TIME, KEY_MASH_STEPS_WATER_TEMP }, 
				null, null, null, null, null);
	}
	
	//Retrieve all sparge steps from database
	public Cursor getAllSpargeSteps(){
		// Returns every sparge step row, unmoved, with Recipe_Id second.
		return db.query(DATABASE_TABLE_SPARGE_STEPS, new String[]{KEY_ROWID, KEY_SPARGE_STEPS_RECIPE_ID, KEY_SPARGE_STEPS_NAME,
				KEY_SPARGE_STEPS_INFUSE_AMOUNT, KEY_SPARGE_STEPS_STEP_TEMP, KEY_SPARGE_STEPS_STEP_TIME, KEY_SPARGE_STEPS_WATER_TEMP},
				null, null, null, null, null);
	}
	
	//Returns false if it fails
	public boolean removeNewTags(){
		// Clears the New flag on every recipe at once. Any exception is swallowed and reported
		// only as a false return.
		boolean retVal = false;
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_RECIPE_NEW, false);
			db.update(DATABASE_TABLE_RECIPES, initialValues, null, null);
			retVal = true;
		}catch (Exception e){
			
		}
		return retVal;
	}

	//Marks a recipe for deletion and updates its timestamp
	public int changeDelete(long rowId){
		// Seconds since the epoch, truncated to int: 1500000000123 ms becomes 1500000000. The same
		// unit is written by updateBrewDate.
		int time = (int) (System.currentTimeMillis()/1000);

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_DELETE, true);
		initialValues.put(KEY_RECIPE_UPDATE_TIMESTAMP, time);
		// Besides flagging the row, this moves Update_Timestamp forward, so the row now carries a
		// newer time than before.
		return db.update(DATABASE_TABLE_RECIPES, initialValues, KEY_ROWID + " = " + rowId, null);
	}

	/**
	 * The row is chosen by date_created and name, so only the named recipe with that creation time
	 * is marked.
	 */
	public int changeDelete(long date_created, String name){
		// Unlike the rowid overload, this leaves Update_Timestamp unchanged. The name is bound as
		// a parameter while date_created is inlined as a number.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_DELETE, true);
		return db.update(DATABASE_TABLE_RECIPES, initialValues, KEY_RECIPE_DATE_CREATED + " = " + date_created
				+ " AND " + KEY_RECIPE_NAME + " = ?", new String[] { name });
	}
	
	//Sets the brew date and update timestamp of a recipe to now
	public int updateBrewDate(long rowId){
		// Brew date and update time get the same seconds value, so the two columns are equal right
		// after this call.
		int time = (int) (System.currentTimeMillis()/1000);

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_DATE_BREWED, time);
		initialValues.put(KEY_RECIPE_UPDATE_TIMESTAMP, time);
		return db.update(DATABASE_TABLE_RECIPES, initialValues, KEY_ROWID + " = " + rowId, null);
	}

	//Removes all recipes marked for deletion
	public boolean performDeletes(){
		// Hard-deletes only the flagged Recipes rows; their ingredient rows need deleteIngreds.
		// Returns false when nothing was flagged.
		return db.delete(DATABASE_TABLE_RECIPES, KEY_RECIPE_DELETE + "= 1", null) > 0;
	}

	//Delete all fermentables, hops, yeasts, miscs, mash steps and sparge steps associated with id of a recipe
	public boolean deleteIngreds(long recipeId){
		// The six deletes are not wrapped in a transaction. If one throws, the earlier tables stay
		// cleared, the rest are untouched, and false is returned. A recipe with no ingredients
		// still returns true.
		boolean retVal = false;
		try{
			db.delete(DATABASE_TABLE_GRAINS, KEY_RECIPE_ID + "=" + recipeId, null);
			db.delete(DATABASE_TABLE_HOPS, KEY_RECIPE_ID + "=" + recipeId, null);
			db.delete(DATABASE_TABLE_YEASTS, KEY_RECIPE_ID + "=" + recipeId, null);
			db.delete(DATABASE_TABLE_MISCS, KEY_RECIPE_ID + "=" + recipeId, null);
			db.delete(DATABASE_TABLE_MASH_STEPS, KEY_RECIPE_ID + "=" + recipeId, null);
			db.delete(DATABASE_TABLE_SPARGE_STEPS, KEY_RECIPE_ID + "=" + recipeId, null);
			retVal = true;
		}catch (Exception e){

		}
		return retVal;
	}

	//For updating the fermentable list
	public long updateGrainInfo(String variety, double potential, int srm, int extract, double yield, String type){
		// Always inserts a new row, so calling it twice with one variety leaves two entries.
		// updateFermentableTypes then reads whichever SQLite returns first.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GRAIN_VARIETY, variety);
		initialValues.put(KEY_GRAIN_POTENTIAL, potential);
		initialValues.put(KEY_GRAIN_SRM, srm);
		initialValues.put(KEY_GRAIN_EXTRACT, extract);
		initialValues.put(KEY_GRAIN_YIELD, yield);
		initialValues.put(KEY_GRAIN_TYPE, type);
		return db.insert(DATABASE_TABLE_GRAIN_INFO, null, initialValues);
	} 
	
	//Removes all grains from database
	public boolean deleteAllGrainInfo(){
		// Returns false on an already empty table, since it reports whether any row was removed.
		return db.delete(DATABASE_TABLE_GRAIN_INFO, null, null) > 0;
	}
	
	//Retrieves all grains from database
	public Cursor getAllGrainInfo() throws SQLException	{	
		// Sorted by variety name, with the type as the last column, and the cursor is positioned
		// on the first row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_GRAIN_INFO, new String[] {KEY_ROWID, KEY_GRAIN_VARIETY,
				KEY_GRAIN_POTENTIAL, KEY_GRAIN_SRM, KEY_GRAIN_EXTRACT, KEY_GRAIN_YIELD, KEY_GRAIN_TYPE}, 
				null, null, null, null, KEY_GRAIN_VARIETY + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}

	//Adds a fermentable to a recipe
	public long addUserGrain(long recipeID, String name, String type, double amount, double yield, double color, double potential){
		// The caller passes the grain's values directly. Nothing is read from Grain_Info, so a
		// name absent from the master list is stored as given.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_ID, recipeID);
		initialValues.put(KEY_GRAINS_NAME, name);
		initialValues.put(KEY_GRAINS_TYPE, type);
		initialValues.put(KEY_GRAINS_AMOUNT, amount);
		initialValues.put(KEY_GRAINS_YIELD, yield);
		initialValues.put(KEY_GRAINS_POTENTIAL, potential);
		initialValues.put(KEY_GRAINS_COLOR, color);
		return db.insert(DATABASE_TABLE_GRAINS, null, initialValues);
	} 
	
	//Retrieves all grains associated with a recipe from database
	public Cursor getUserGrains(long recipeID){
		// There is no _id in the projection. Rows come back largest amount first, and an empty
		// result leaves the cursor with no row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_GRAINS, new String[] {KEY_GRAINS_NAME,
				KEY_GRAINS_TYPE, KEY_GRAINS_AMOUNT, KEY_GRAINS_POTENTIAL, KEY_GRAINS_COLOR, KEY_GRAINS_YIELD}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_GRAINS_AMOUNT + " DESC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For updating the hop list
	public long updateHopInfo(String variety, double aa){
		// Inserts rather than updates, so repeated calls duplicate varieties.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOP_VARIETY, variety);
		initialValues.put(KEY_HOP_AA, aa);
		return db.insert(DATABASE_TABLE_HOP_INFO, null, initialValues);
	} 
	
	//Removes all hops from database
	public boolean deleteAllHopInfo(){
		return db.delete(DATABASE_TABLE_HOP_INFO, null, null) > 0;
	}
	
	//Retrieves all hops from database
	public Cursor getAllHopInfo() throws SQLException	{	
		// Sorted by variety and positioned on the first row. On an empty table moveToFirst returns
		// false.
		Cursor mCursor = db.query(true, DATABASE_TABLE_HOP_INFO, new String[] {KEY_ROWID, KEY_HOP_VARIETY,
				KEY_HOP_AA}, null, null, null, null, KEY_HOP_VARIETY + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For adding a hop to a recipe
	public long addUserHop(long recipeID, String name, double AA, double amount, String use, int time, String form){
		// time is stored as an integer. getUserHops sorts on it, so the caller's units must be
		// consistent across a recipe.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_ID, recipeID);
		initialValues.put(KEY_HOPS_NAME, name);
		initialValues.put(KEY_HOPS_ALPHA, AA);
		initialValues.put(KEY_HOPS_AMOUNT, amount);
		initialValues.put(KEY_HOPS_USE, use);
		initialValues.put(KEY_HOPS_TIME, time);
		initialValues.put(KEY_HOPS_FORM, form);
		return db.insert(DATABASE_TABLE_HOPS, null, initialValues);
	}
	
	//For retrieving all hops from a given recipe
	public Cursor getUserHops(long recipeID){
		// Sorted by time descending, with amount descending breaking ties, and positioned on the
		// first row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_HOPS, new String[] {KEY_HOPS_NAME,
				KEY_HOPS_ALPHA, KEY_HOPS_AMOUNT, KEY_HOPS_USE, KEY_HOPS_TIME, KEY_HOPS_FORM}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_HOPS_TIME + " DESC" +", " + KEY_HOPS_AMOUNT + " DESC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For inputting a new yeast in the master list.
	public long updateYeastInfo(String name, double atten, String floc, String type, String form, int minTemp, int maxTemp){
		// Writes the literal name column through KEY_NAME. The temperatures are stored as
		// integers.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_YEAST_ATTENUATION, atten);
		initialValues.put(KEY_YEAST_FLOCCULATION, floc);
		initialValues.put(KEY_YEAST_TYPE, type);
		initialValues.put(KEY_YEAST_FORM, form);
		initialValues.put(KEY_YEAST_MIN_TEMP, minTemp);
		initialValues.put(KEY_YEAST_MAX_TEMP, maxTemp);
		return db.insert(DATABASE_TABLE_YEAST_INFO, null, initialValues);
	} 
	
	//Retrieves all yeasts from database
	public Cursor getAllYeastInfo() throws SQLException	{	
		// Sorted by name and positioned on the first row, with both temperature limits last.
		Cursor mCursor = db.query(true, DATABASE_TABLE_YEAST_INFO, new String[] {KEY_ROWID, KEY_NAME,
				KEY_YEAST_ATTENUATION, KEY_YEAST_FLOCCULATION, KEY_YEAST_TYPE, KEY_YEAST_FORM,
				KEY_YEAST_MIN_TEMP, KEY_YEAST_MAX_TEMP}, null, null, null, null, KEY_NAME + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Removes all information from yeast_info table
	public boolean deleteAllYeastInfo(){
		// Returns false if the table was already empty.
		return db.delete(DATABASE_TABLE_YEAST_INFO, null, null) > 0;
	}
	
	//For adding a yeast to a recipe
	public long addUserYeast(long recipeID, String name, String type, String form, double amount, double attenuation, String flocculation, int min_temp, int max_temp){
		// Uses the KEY_YEAST_* temperature constants, which name the same columns as the
		// KEY_YEASTS_* ones.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_ID, recipeID);
		initialValues.put(KEY_YEASTS_NAME, name);
		initialValues.put(KEY_YEASTS_TYPE, type);
		initialValues.put(KEY_YEASTS_FORM, form);
		initialValues.put(KEY_YEASTS_AMOUNT, amount);
		initialValues.put(KEY_YEASTS_ATTENUATION, attenuation);
		initialValues.put(KEY_YEASTS_FLOCCULATION, flocculation);
		initialValues.put(KEY_YEAST_MIN_TEMP, min_temp);
		initialValues.put(KEY_YEAST_MAX_TEMP, max_temp);
		return db.insert(DATABASE_TABLE_YEASTS, null, initialValues);
	}
	
	//Retrieve all yeasts from database, by a recipeID
	public Cursor getUserYeasts(long recipeID){
		// Sorted alphabetically by yeast name and positioned on the first row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_YEASTS, new String[] {KEY_YEASTS_NAME, KEY_YEASTS_TYPE, KEY_YEASTS_FORM,
				KEY_YEASTS_AMOUNT, KEY_YEASTS_ATTENUATION, KEY_YEASTS_FLOCCULATION, KEY_YEAST_MIN_TEMP, KEY_YEAST_MAX_TEMP}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_YEASTS_NAME + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For inputting a new misc into list
	public long updateMiscInfo(String name, String type){
		// Inserts into Misc_Info with no check for an existing name.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_MISC_TYPE, type);
		return db.insert(DATABASE_TABLE_MISC_INFO, null, initialValues);
	} 
	
	//Retrieves all miscs from database
	public Cursor getAllMiscInfo() throws SQLException	{	
		// Sorted by name and positioned on the first row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_MISC_INFO, new String[] {KEY_ROWID, KEY_NAME,
				KEY_MISC_TYPE}, null, null, null, null, KEY_NAME + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Removes all information from misc_info table
	public boolean deleteAllMiscInfo(){
		// Returns false if no rows were removed.
		return db.delete(DATABASE_TABLE_MISC_INFO, null, null) > 0;
	}
	
	//For adding a misc to a recipe
	public long addUserMisc(long recipeID, String name, String type, String use, int time, String time_unit, double amount, String amountUnit){
		// time_unit and amountUnit are passed straight through. A null for either makes insert
		// return -1, because both columns are not null.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECIPE_ID, recipeID);
		initialValues.put(KEY_MISCS_NAME, name);
		initialValues.put(KEY_MISCS_TYPE, type);
		initialValues.put(KEY_MISCS_USE, use);
		initialValues.put(KEY_MISCS_TIME, time);
		initialValues.put(KEY_MISCS_TIME_UNIT, time_unit);
		initialValues.put(KEY_MISCS_AMOUNT, amount);
		initialValues.put(KEY_MISCS_WEIGHT_UNIT, amountUnit);
		return db.insert(DATABASE_TABLE_MISCS, null, initialValues);
	}
	
	//Retrieves all user miscs for a given recipeID from database
	public Cursor getUserMiscs(long recipeID){
		// Sorted by use alphabetically, then by time descending within each use.
		Cursor mCursor = db.query(true, DATABASE_TABLE_MISCS, new String[] {KEY_MISCS_NAME,
				KEY_MISCS_TYPE, KEY_MISCS_USE, KEY_MISCS_TIME, KEY_MISCS_TIME_UNIT, KEY_MISCS_AMOUNT,
				KEY_MISCS_WEIGHT_UNIT}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_MISCS_USE + " ASC, " +
						KEY_MISCS_TIME + " DESC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Removes all information from mash steps info table
	public boolean deleteAllMashStepInfo(){
		// Returns false when the table was already empty.
		return db.delete(DATABASE_TABLE_MASH_STEP_INFO, null, null) > 0;
	}
	
	//Inserts a new mash step into the mash step info table
	public long updateMashStepInfo(String name, String type, int time, double temp){
		// Always appends. getAllMashStepInfo lists rows in insertion order.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MASH_STEP_NAME, name);
		initialValues.put(KEY_MASH_STEP_TYPE, type);
		initialValues.put(KEY_MASH_STEP_TIME, time);
		initialValues.put(KEY_MASH_STEP_TEMP, temp);
		return db.insert(DATABASE_TABLE_MASH_STEP_INFO, null, initialValues);
	}
	
	//Retrieves all mash steps information from database
	public Cursor getAllMashStepInfo() throws SQLException	{	
		// Sorted by _id, which is insertion order since the key autoincrements.
		Cursor mCursor = db.query(true, DATABASE_TABLE_MASH_STEP_INFO, new String[] {KEY_ROWID, KEY_MASH_STEP_NAME,
				KEY_MASH_STEP_TYPE, KEY_MASH_STEP_TIME, KEY_MASH_STEP_TEMP}, 
				null, null, null, null, KEY_ROWID + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Gets all mash steps for a given recipe from database
	public Cursor getUserMashSteps(long recipeID){
		// Sorted by step temperature ascending, not by insertion, so two steps at one temperature
		// come back in no fixed order.
		Cursor mCursor = db.query(true, DATABASE_TABLE_MASH_STEPS, new String[] {KEY_MASH_STEPS_NAME,
				KEY_MASH_STEPS_TYPE, KEY_MASH_STEPS_STEP_TEMP, KEY_MASH_STEPS_STEP_TIME, KEY_MASH_STEPS_INFUSE_AMOUNT,
				KEY_MASH_STEPS_WATER_TEMP}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_MASH_STEPS_STEP_TEMP + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For adding a new mash step to a recipe
	public long addUserMashStep(long recipeID, String name, String type, double stepTemp, int stepTime, double infuseAmount, double infuseTemp){
		// infuseTemp is stored in the Water_Temp column.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MASH_STEPS_RECIPE_ID, recipeID);
		initialValues.put(KEY_MASH_STEPS_NAME, name);
		initialValues.put(KEY_MASH_STEPS_TYPE, type);
		initialValues.put(KEY_MASH_STEPS_STEP_TEMP, stepTemp);
		initialValues.put(KEY_MASH_STEPS_STEP_TIME, stepTime);
		initialValues.put(KEY_MASH_STEPS_INFUSE_AMOUNT, infuseAmount);
		initialValues.put(KEY_MASH_STEPS_WATER_TEMP, infuseTemp);
		return db.insert(DATABASE_TABLE_MASH_STEPS, null, initialValues);
	}
	
	//Gets all sparge steps for a given recipe from database
	public Cursor getUserSpargeSteps(long recipeID){
		// Sorted by step temperature ascending and positioned on the first row. There is no type
		// column for sparge steps.
		Cursor mCursor = db.query(true, DATABASE_TABLE_SPARGE_STEPS, new String[] {KEY_SPARGE_STEPS_NAME,
				KEY_SPARGE_STEPS_STEP_TEMP, KEY_SPARGE_STEPS_STEP_TIME, KEY_SPARGE_STEPS_INFUSE_AMOUNT, 
				KEY_SPARGE_STEPS_WATER_TEMP}, 
				KEY_RECIPE_ID + " = " + recipeID, null, null, null, KEY_SPARGE_STEPS_STEP_TEMP + " ASC", null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//For adding a new sparge step to a recipe
	public long addUserSpargeStep(long recipeID, String name, double stepTemp, int stepTime, double infuseAmount, double infuseTemp){
		// Like the mash step version, infuseTemp goes to Water_Temp.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SPARGE_STEPS_RECIPE_ID, recipeID);
		initialValues.put(KEY_SPARGE_STEPS_NAME, name);
		initialValues.put(KEY_SPARGE_STEPS_STEP_TEMP, stepTemp);
		initialValues.put(KEY_SPARGE_STEPS_STEP_TIME, stepTime);
		initialValues.put(KEY_SPARGE_STEPS_INFUSE_AMOUNT, infuseAmount);
		initialValues.put(KEY_SPARGE_STEPS_WATER_TEMP, infuseTemp);
		return db.insert(DATABASE_TABLE_SPARGE_STEPS, null, initialValues);
	}
	
	//For adding a new alarm to table
	public long addAlarm(int alarmID, long time){
		// Does not check for an existing row with the same alarmID, so duplicates are possible.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ALARMS_ID, alarmID);
		initialValues.put(KEY_ALARMS_TIME, time);
		return db.insert(DATABASE_TABLE_ALARMS, null, initialValues);
	}

	/**
	 * Rows come back in no specified order, and the cursor is moved to the first one.
	 */
	public Cursor getAllAlarmInfo() throws SQLException	{	
		Cursor mCursor = db.query(true, DATABASE_TABLE_ALARMS, new String[] {KEY_ROWID, KEY_ALARMS_ID,
				KEY_ALARMS_TIME}, null, null, null, null, null, null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}

	public boolean deleteOldAlarm(long time){
		// Strictly less than: with time 1000, a row at 999 goes and a row at 1000 stays.
		return db.delete(DATABASE_TABLE_ALARMS, KEY_ALARMS_TIME + " < " + time, null) > 0;
	}
	
	public boolean deleteAllAlarms(){
		// Returns false if there were no alarms.
		return db.delete(DATABASE_TABLE_ALARMS, null, null) > 0;
	}
	
	/**
	 * Appends without clearing older rows, so the table can hold several timers at once.
	 */
	public long addTimerStart(long time, String method){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TIMER_FINISH, time);
		initialValues.put(KEY_TIMER_METHOD, method);
		return db.insert(DATABASE_TABLE_TIMER, null, initialValues);
	}

	/**
	 * No ORDER BY is given, so with several rows the first one is whichever SQLite returns.
	 */
	public Cursor getTimerInfo() throws SQLException	{	
		Cursor mCursor = db.query(true, DATABASE_TABLE_TIMER, new String[] {KEY_TIMER_FINISH,
				KEY_TIMER_METHOD}, null, null, null, null, null, null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}

	public boolean deleteOldTimer(long time){
		// Removes timers whose finish time is strictly before the argument.
		return db.delete(DATABASE_TABLE_TIMER, KEY_TIMER_FINISH + " < " + time, null) > 0;
	}

	public boolean deleteTimerInfo(){
		// Clears every timer row. Returns false if none existed.
		return db.delete(DATABASE_TABLE_TIMER, null, null) > 0;
	}
	
	//Stores the user's username and a salted hash of the password, as "salt:hash" in Base64
	public long insertUserInfo(String username, String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USERNAME, username);
		try {
			// A new random 16-byte salt per call means hashing the same password twice gives
			// different stored values.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// Runs 10000 PBKDF2 iterations with HMAC-SHA1 and asks for a 256-bit key, which yields
			// 32 bytes. A null password throws NullPointerException here, which the catch does not
			// handle.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			// NO_WRAP keeps each part on one line. 16 salt bytes encode to 24 characters and 32
			// hash bytes to 44, so the stored text is 69 characters with the colon. Checking a
			// password means splitting on the colon and rerunning the same parameters with the
			// decoded salt.
			initialValues.put(KEY_PASSWORD, Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
			// Uses -1, the same value insert returns on failure, so callers need only one check.
			return -1;
		}
		// Each call adds a row. deleteUserInfo is the only way shown to clear earlier ones.
		return db.insert(DATABASE_TABLE_USERINFO, null, initialValues);
	}
	
	//Removes all user info
	public void deleteUserInfo() {
		// Clears every stored login with no filter.
		db.delete(DATABASE_TABLE_USERINFO, null, null);
	}

	//Retrieves all user infos from table
	public Cursor getUserInfo() throws SQLException	{	
		// Returns username and stored hash text, positioned on the first row if there is one.
		Cursor mCursor = db.query(true, DATABASE_TABLE_USERINFO, new String[] {KEY_USERNAME,
				KEY_PASSWORD}, null, null, null, null, null, null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	/**
	 * Joins two string resources in a fixed order. buildRequestId puts the result before the
	 * receipt text.
	 */
	private String buildProofKey(){
		String key = context.getResources().getString(R.string.proof1) + context.getResources().getString(R.string.proof2);
		return key;
	}
	
	/**
	 * Digests the UTF-8 bytes of the key followed by the receipt with MD5.
	 */
	public String buildRequestId(String receipt){
		String id = buildProofKey() + receipt;
		byte[] thedigest = null;
		try {
			byte[] bytesOfMessage = id.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			thedigest = md.digest(bytesOfMessage);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// When either exception was caught, thedigest stays null and the returned id is empty.
		if (thedigest != null)
			id = thedigest.toString();
		else
			id = "";
		
		return id;
		
	}
	
	/**
	 * The request id is derived from the receipt before insert. All four columns are not null, so
	 * a null name or store makes the insert return -1.
	 */
	public long insertPurchaseInfo(String receipt, String name, String store){
		String requestId = buildRequestId(receipt);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PURCHASES_REQUEST_ID, requestId);
		initialValues.put(KEY_PURCHASES_RECEIPT, receipt);
		initialValues.put(KEY_PURCHASES_NAME, name);
		initialValues.put(KEY_PURCHASES_STORE, store);
		return db.insert(DATABASE_TABLE_IN_APP_PURCHASES, null, initialValues);
	}
	
	//Get purchase information from database
	public Cursor getPurchasesInfo() throws SQLException	{	
		// Returns every stored purchase, positioned on the first row.
		Cursor mCursor = db.query(true, DATABASE_TABLE_IN_APP_PURCHASES, new String[] {KEY_PURCHASES_REQUEST_ID,
				KEY_PURCHASES_RECEIPT, KEY_PURCHASES_NAME, KEY_PURCHASES_STORE}, null, null, null, null, null, null);
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//Determine if a purchase already exists in the database
	public Boolean purchaseExists(String receipt){
		// Matches on the raw receipt text, not the derived request id. A null receipt becomes the
		// text "null" through String.valueOf.
		Boolean exists = false;
		Cursor mCursor = db.query(true, DATABASE_TABLE_IN_APP_PURCHASES, new String[] {KEY_PURCHASES_REQUEST_ID,
				KEY_PURCHASES_RECEIPT, KEY_PURCHASES_NAME, KEY_PURCHASES_STORE}, KEY_PURCHASES_RECEIPT + " = ?",
				new String[] { String.valueOf(receipt) }, null, null, null, null);
		if (mCursor.getCount() > 0)
			exists = true;
		
		return exists;
	}
	
	//Deletes all purchases
	//@return true if no exceptions
	public boolean deleteAllPurchases(){
		// Returns true whenever no exception occurred, even if the table was empty.
		boolean retVal = false;
		try{
			db.delete(DATABASE_TABLE_IN_APP_PURCHASES, null, null);
			retVal = true;
		}catch (Exception e){
			
		}
		return retVal;
	}
	
	/**
	 * Deletes every purchase whose name equals sku, so one call can remove several rows.
	 */
	public boolean deletePurchase(String sku){
		boolean retVal = false;
		try{
			db.delete(DATABASE_TABLE_IN_APP_PURCHASES, KEY_PURCHASES_NAME + "=?", new String[] { String.valueOf(sku) });
			retVal = true;
		}catch (Exception e){
			
		}
		return retVal;
	}
	
	/**
	 * Shown by the version 45 upgrade step. A file upgraded from 44 or earlier reaches both this
	 * dialog and showIngredientUpdateDialog in the same run.
	 */
	private void askToUpdate(){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setMessage("Due to some updates to the the way ingredients are stored, you will need to Update Ingredients. " +
				"Update?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						Update doUpdates = new Update(context);
						doUpdates.updateAllIngreds();
					}
				});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				// cancel, unlike the dismiss in showIngredientUpdateDialog, also fires any cancel
				// listener, though none is set here.
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle("Update Ingredients?");
		alert.setIcon(R.drawable.icon);
		alert.show();
	}
	
	// Database helper 
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Binds the helper to the file name and the current DATABASE_VERSION, which decide whether
		 * onCreate or onUpgrade runs.
		 */
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all 17 tables at the current schema and inserts no rows. Reference lists
			// such as styles and ingredients must be filled later through the insert methods.
			db.execSQL(DATABASE_CREATE_STYLES);
			db.execSQL(DATABASE_CREATE_RECIPES);
			db.execSQL(DATABASE_CREATE_USERINFO);
			db.execSQL(DATABASE_CREATE_HOP_INFO);
			db.execSQL(DATABASE_CREATE_HOPS);
			db.execSQL(DATABASE_CREATE_GRAIN_INFO);
			db.execSQL(DATABASE_CREATE_GRAINS);
			db.execSQL(DATABASE_CREATE_YEAST_INFO);
			db.execSQL(DATABASE_CREATE_YEASTS);
			db.execSQL(DATABASE_CREATE_MISC_INFO);
			db.execSQL(DATABASE_CREATE_MISCS);
			db.execSQL(DATABASE_CREATE_MASH_STEP_INFO);
			db.execSQL(DATABASE_CREATE_MASH_STEPS);
			db.execSQL(DATABASE_CREATE_SPARGE_STEPS);
			db.execSQL(DATABASE_CREATE_ALARMS);
			db.execSQL(DATABASE_CREATE_TIMER);
			db.execSQL(DATABASE_CREATE_IN_APP_PURCHASES);
		}

		//Does the update of the database tables when the app is upgraded 
		//if the database version is different. Switches case statements do not need
		//to be broken in java, meaning further statements in the case are run even after
		//a pre-existing case
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//Used with Sync
			try{
				// Keeps the Sync preference's earlier value, true if it was never set, and writes
				// false for the length of the migration.
				SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(context); 
				SharedPreferences.Editor editor = app_prefs.edit();
				boolean syncSet = app_prefs.getBoolean("Sync", true);
				editor.putBoolean("Sync", false);
				editor.commit();
				
				// Cases fall through on purpose. From 42 the steps for 42, 43/44, 45 and 46 all
				// run before the break; from 47 nothing runs. Any other old version, such as 40,
				// 41 or anything below 39, goes to default.
				switch(oldVersion){
					case 39:{
						// The misc unit set below follows each recipe's unit: oz. for standard, g
						// for metric. Miscs of recipes with any other unit keep a null
						// amount_unit.
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + KEY_RECIPE_PRIVATE +
								" boolean not null default 0;");
						
						//Add misc weight unit
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_MISCS + " ADD COLUMN " + KEY_MISCS_WEIGHT_UNIT +
								" text;");
						
						//Set the misc weight unit to match the recipe measurement unit.
						db.execSQL("UPDATE " + DATABASE_TABLE_MISCS + " SET " + KEY_MISCS_WEIGHT_UNIT + " = 'oz.' " + 
								"WHERE " + KEY_RECIPE_ID +" IN (SELECT DISTINCT _id FROM " + DATABASE_TABLE_RECIPES + 
								" WHERE " + KEY_RECIPE_MEAS_UNIT + " = \'standard\')");
						//set to grams
						db.execSQL("UPDATE " + DATABASE_TABLE_MISCS + " SET " + KEY_MISCS_WEIGHT_UNIT + " = 'g' " + 
								"WHERE " + KEY_RECIPE_ID +" IN (SELECT DISTINCT _id FROM " + DATABASE_TABLE_RECIPES + 
								" WHERE " + KEY_RECIPE_MEAS_UNIT + " = \'metric\')");
						
						// Alarms_Time comes later, in the 43/44 step, so a file upgraded from 39
						// gets both tables.
						db.execSQL(DATABASE_CREATE_ALARMS);
					}
					case 42:{
						// Existing recipes get Rager through the default, because ALTER TABLE with
						// not null requires one.
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + KEY_RECIPE_IBU_FORMULA +
								" text not null default \'Rager\';");
					}case 43:
					case 44: {
						// The app_id column must exist before calculateHashes below writes into
						// it.
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + KEY_RECIPE_APP_ID +
								" varchar(32);");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_YEAST_INFO + " ADD COLUMN " + KEY_YEAST_MIN_TEMP + 
								" integer not null default 0;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_YEAST_INFO + " ADD COLUMN " + KEY_YEAST_MAX_TEMP + 
								" integer not null default 0;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_YEASTS + " ADD COLUMN " + KEY_YEASTS_MIN_TEMP + 
								" integer not null default 0;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_YEASTS + " ADD COLUMN " + KEY_YEASTS_MAX_TEMP + 
								" integer not null default 0;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_MISCS + " ADD COLUMN " + KEY_MISCS_TIME_UNIT + 
								" text not null default \'Min\';");
						
						// The timer table is created here, so a file starting at 42 or 39 reaches
						// it through fall-through.
						db.execSQL(DATABASE_CREATE_TIMER);
						
						//Add hash ids to the existing recipes
						calculateHashes(db);
						// Only queues a dialog. The user's answer arrives after onUpgrade has
						// returned.
						showIngredientUpdateDialog();
					}case 45:{
						//add type to grain_info
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_GRAIN_INFO + " ADD COLUMN " + KEY_GRAIN_TYPE +
								" text not null default \'Grain\';");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_NOTES + " text not null default \'\';");
						
						//update the recipe types, because of some overlaps
						ContentValues values = new ContentValues();
						// Rewrites type All Grain to all-grain so old recipes use the same value
						// as the Recipes default.
						values.put(KEY_RECIPE_TYPE, "all-grain");
						db.update(DATABASE_TABLE_RECIPES, values, KEY_RECIPE_TYPE + " = 'All Grain'", null);
						// Empties Styles entirely. Nothing in this step inserts styles again.
						db.delete(DATABASE_TABLE_STYLES, null, null);
						
						//now have the user update the ingredient lists.
						askToUpdate();
					}
					// Adds the mash and sparge fields and their tables. These tables did not exist
					// before 46, so the plain CREATE statements do not collide.
					case 46:{
						//recipe fields
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_MASH_METHOD + " text not null default 'single infusion';");
						// Here mash_notes is nullable, while onCreate makes it not null, so
						// upgraded and fresh files differ on this column.
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_MASH_NOTES + " text;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " +
								KEY_RECIPE_GRAIN_TEMP + " double not null default 72.0;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_GRIST_RATIO + " double not null default 1.5;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_ABSORPTION_RATE + " double not null default .15;");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " + 
								KEY_RECIPE_SPARGE_METHOD + " text not null default \'fly\';");
						db.execSQL("ALTER TABLE " + DATABASE_TABLE_RECIPES + " ADD COLUMN " +
								KEY_RECIPE_THERMAL_LOSS + " double not null default 0.0;");
						
						//add the in-app purchases table
						db.execSQL(DATABASE_CREATE_IN_APP_PURCHASES);
						//add the mash step info table
						db.execSQL(DATABASE_CREATE_MASH_STEP_INFO);
						//add the mash steps table
						db.execSQL(DATABASE_CREATE_MASH_STEPS);
						//add the sparge steps table
						db.execSQL(DATABASE_CREATE_SPARGE_STEPS);
						
						//change all update timestamps so the recipes get checked when syncing
						db.execSQL("UPDATE RECIPES SET Update_Timestamp = (Update_Timestamp-1);");
						// Without this break, an upgrade from 46 or earlier would fall into
						// default and call onCreate on an existing schema.
						break;
					}
					case 47:
						// Version 47 needs no steps to reach 48.
						break;
					// onCreate's CREATE TABLE statements have no IF NOT EXISTS. On a file that
					// already holds these tables, the first one throws, and the catch below
					// reports an upgrade error.
					default:
						onCreate(db);
						break;
				}
				
				// Restores the earlier Sync value only after the switch succeeds. If an exception
				// jumps to the catch, the preference stays false.
				editor.putBoolean("Sync", syncSet);
				editor.commit();
			}catch (Exception e){
				// Any exception during the upgrade ends up here. The dialog makes the hosting
				// context exit through dbUpgradeListener, and the rethrow lets the helper undo the
				// statements that already ran and keep the old version.
				showUpgradeErrorDialog();
				throw new SQLiteException("Upgrade from " + oldVersion + " failed", e);
			}
		}
	}
}
