/*
 * Runs the app's side of the recipe server: account log-in and creation, a full reload of the
 * ingredient lists, and a two-way recipe sync. Each public entry point builds its request on the
 * calling thread and hands it to an AsyncTask, whose doInBackground goes through request and whose
 * onPostExecute writes the results to the database, stores preferences or shows toasts. The
 * "UserCrypt" token links them: AccountTask stores it on a successful log-in and performSync reads
 * it and sends nothing while it is empty. Sync packs every local recipe with its child rows into
 * JSON, and mergeRecipes applies the server's reply by app id and timestamp.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the recipe server, whose address is the "ServerUrl" setting: log-in, account creation,
 * the ingredient lists and recipe sync. Requests run in AsyncTasks, and replies are JSON.
 */
public class Update {
	/**
	 * Path segments under "ingredients/" and also the keys of the object that doInBackground
	 * fills; onPostExecute reads each key by name, so a new entry here also needs its own reader
	 * there.
	 */
	private static final String[] INGREDIENT_LISTS = {"styles", "grains", "hops", "yeasts", "miscs", "mash_steps"};
	/**
	 * Order matters: getLocalRecipes pairs index t of this array with index t of its cursor array,
	 * so the fermentable rows are filed under the grains table name. The same names are the keys
	 * that addIngredients reads back.
	 */
	private static final String[] CHILD_TABLES = {DBAdapter.DATABASE_TABLE_GRAINS, DBAdapter.DATABASE_TABLE_HOPS,
			DBAdapter.DATABASE_TABLE_YEASTS, DBAdapter.DATABASE_TABLE_MISCS, DBAdapter.DATABASE_TABLE_MASH_STEPS,
			DBAdapter.DATABASE_TABLE_SPARGE_STEPS};
	
	private Context ctx;
	// Shows progress and gets its recipe list refreshed; null when called without a screen
	private Activity activity;
	
	public interface OnLoginListener {
		void onLogin();
	}
	
	public Update(Context context) {
		this(context, null);
	}
	
	public Update(Context context, Activity parent) {
		ctx = context;
		activity = parent;
	}
	
	private String getServerUrl() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return app_preferences.getString("ServerUrl", ctx.getString(R.string.server_url));
	}
	
	/**
	 * Sends one request to the server, as a POST when there is a body.
	 */
	HttpData request(String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
		// Both timeouts are in milliseconds, so 15 s to connect and 30 s for each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if(body != null){
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		HttpData data = new HttpData();
		// Status 400 and above is read from the error stream, so a refusal body that carries a
		// "reason" still reaches the JSON parsing in the callers.
		InputStream in = (conn.getResponseCode() < 400) ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The null check covers an error response with no body; content then stays empty, the
		// callers' JSON parse fails, and the request is reported as unreachable.
		for(int read; in != null && (read = in.read(buffer)) > 0; ){
			content.write(buffer, 0, read);
		}
		data.content = content.toString("UTF-8");
		conn.disconnect();
		return data;
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	private void toast(String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}
	
	public void doLogin(String username, String password) {
		sendAccount("login", username, password, null);
	}
	
	public void createAccount(String username, String password, String email) {
		sendAccount("create_account", username, password, email);
	}
	
	/**
	 * Log-in passes a null email, and org.json's put with a null value removes the key, so the
	 * log-in body carries only username and password.
	 */
	private void sendAccount(String path, String username, String password, String email) {
		JSONObject body = new JSONObject();
		try{
			body.put("username", username);
			body.put("password", password);
			body.put("email", email);
		}catch(JSONException e){
			// Plain strings always fit
		}
		new AccountTask(username).execute(path, body.toString());
	}
	
	/**
	 * On success the user name and the server's token are stored and the screen is told through
	 * onLogin; a refusal only shows the server's reason.
	 */
	class AccountTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Kept from the request because only this value is stored under "username" once the reply
		 * succeeds.
		 */
		private String username;
		
		public AccountTask(String user) {
			username = user;
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// Any exception, an unparseable reply included, becomes null, which onPostExecute
			// shows as the server being unreachable.
			try{
				return new JSONObject(request(params[0], params[1]).content);
			}catch(Exception e){
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject reply) {
			if(reply == null){
				toast("Could not reach the server.");
			}else if(reply.optBoolean("success")){
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
				editor.putString("username", username);
				// An empty or missing token is stored as "", the same value performSync takes to
				// mean that nobody is logged in.
				editor.putString("UserCrypt", reply.optString("token"));
				editor.commit();
				((OnLoginListener) ctx).onLogin();
			}else{
				toast(reply.optString("reason", "The server refused the request."));
			}
		}
	}
	
	public void updateAllIngreds() {
		new IngredientTask().execute();
	}
	
	/**
	 * Fetches every ingredient list, then replaces the stored lists with them.
	 */
	class IngredientTask extends AsyncTask<Void, Void, JSONObject> {
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// No dialog without an activity; onPostExecute checks for null before dismissing.
			if(activity != null){
				dialog = ProgressDialog.show(activity, "", "Updating ingredients...");
			}
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject lists = new JSONObject();
			// The six requests run one after another, and one failure discards all of them,
			// leaving the stored lists untouched.
			try{
				for(String list : INGREDIENT_LISTS){
					lists.put(list, new JSONArray(request("ingredients/" + list, null).content));
				}
			}catch(Exception e){
				return null;
			}
			return lists;
		}
		
		@Override
		protected void onPostExecute(JSONObject lists) {
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			if(lists == null){
				toast("Error updating ingredients. Please check your connection.");
				return;
			}
			DBAdapter db = new DBAdapter(ctx);
			db.open();
			try{
				JSONArray styles = lists.getJSONArray("styles");
				// Each list is cleared just before its rows are written, so a JSONException stops
				// the work at the list being written, while earlier lists are already replaced.
				db.deleteAllStyles();
				for(int i = 0; i < styles.length(); i++){
					JSONObject s = styles.getJSONObject(i);
					db.updateStyleInfo(s.getInt("id"), s.getString("name"), s.getString("category"), s.getInt("category_number"),
							s.getString("style_letter"), s.getString("style_guide"), s.getString("type"),
							s.getDouble("og_min"), s.getDouble("og_max"), s.getDouble("fg_min"), s.getDouble("fg_max"),
							s.getInt("ibu_min"), s.getInt("ibu_max"), s.getDouble("color_min"), s.getDouble("color_max"),
							s.getDouble("abv_min"), s.getDouble("abv_max"));
				}
				JSONArray grains = lists.getJSONArray("grains");
				db.deleteAllGrainInfo();
				for(int i = 0; i < grains.length(); i++){
					JSONObject g = grains.getJSONObject(i);
					db.updateGrainInfo(g.getString("variety"), g.getDouble("potential"), g.getInt("srm"), g.getInt("extract"),
							g.getDouble("yield"), g.getString("type"));
				}
				JSONArray hops = lists.getJSONArray("hops");
				db.deleteAllHopInfo();
				for(int i = 0; i < hops.length(); i++){
					db.updateHopInfo(hops.getJSONObject(i).getString("variety"), hops.getJSONObject(i).getDouble("aa"));
				}
				JSONArray yeasts = lists.getJSONArray("yeasts");
				db.deleteAllYeastInfo();
				for(int i = 0; i < yeasts.length(); i++){
					JSONObject y = yeasts.getJSONObject(i);
					db.updateYeastInfo(y.getString("name"), y.getDouble("attenuation"), y.getString("flocculation"),
							y.getString("type"), y.getString("form"), y.getInt("min_temperature"), y.getInt("max_temperature"));
				}
				JSONArray miscs = lists.getJSONArray("miscs");
				db.deleteAllMiscInfo();
				for(int i = 0; i < miscs.length(); i++){
					db.updateMiscInfo(miscs.getJSONObject(i).getString("name"), miscs.getJSONObject(i).getString("type"));
				}
				JSONArray steps = lists.getJSONArray("mash_steps");
				db.deleteAllMashStepInfo();
				for(int i = 0; i < steps.length(); i++){
					JSONObject m = steps.getJSONObject(i);
					db.updateMashStepInfo(m.getString("name"), m.getString("type"), m.getInt("time"), m.getDouble("temp"));
				}
				db.updateFermentableTypes();
				toast("Ingredients updated.");
			}catch(JSONException e){
				toast("Error updating ingredients. The server sent an unreadable list.");
			}
			// Runs after either branch, since the catch does not return.
			db.close();
		}
	}
	
	/**
	 * Sends every local recipe, deleted ones included, and merges the server's copies back. 1 shows
	 * progress and the outcome; 0 runs quietly while brewing.
	 */
	public void performSync(int mode) {
		String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString("UserCrypt", "");
		// Returns without a toast even in mode 1, so a logged-out sync from the menu shows
		// nothing.
		if(token.equals("")){
			return;
		}
		JSONObject body = new JSONObject();
		try{
			body.put("token", token);
			// The recipes are read here on the calling thread, before the task starts, so the
			// database is read before the request leaves.
			body.put("recipes", getLocalRecipes());
		}catch(JSONException e){
			return;
		}
		new SyncTask(mode).execute(body.toString());
	}
	
	/**
	 * getString on every column turns numbers into text, so a flag of 1 travels as "1"; that is
	 * why mergeRecipes compares delete and private marks with equals("1").
	 */
	private static JSONObject rowToJson(Cursor row) throws JSONException {
		JSONObject json = new JSONObject();
		for(int i = 0; i < row.getColumnCount(); i++){
			json.put(row.getColumnName(i), row.getString(i));
		}
		return json;
	}
	
	private JSONArray getLocalRecipes() throws JSONException {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// Recipes are keyed by column 0 so that child rows can be attached through their recipe
		// id.
		Map<Long, JSONObject> byId = new HashMap<Long, JSONObject>();
		JSONArray recipes = new JSONArray();
		Cursor recipeRows = db.getAllRecipeInfo();
		while(recipeRows.moveToNext()){
			JSONObject recipe = rowToJson(recipeRows);
			// Every recipe gets all six arrays, even empty ones, so the receiver always finds the
			// keys.
			for(String table : CHILD_TABLES){
				recipe.put(table, new JSONArray());
			}
			byId.put(recipeRows.getLong(0), recipe);
			recipes.put(recipe);
		}
		Cursor[] children = {db.getAllFermentables(), db.getAllHops(), db.getAllYeasts(), db.getAllMiscs(),
				db.getAllMashSteps(), db.getAllSpargeSteps()};
		for(int t = 0; t < children.length; t++){
			while(children[t].moveToNext()){
				// Column 1 of every child table is its recipe's row id
				JSONObject recipe = byId.get(children[t].getLong(1));
				// A child row whose recipe id has no recipe row is left out of the upload.
				if(recipe != null){
					recipe.getJSONArray(CHILD_TABLES[t]).put(rowToJson(children[t]));
				}
			}
		}
		db.close();
		return recipes;
	}
	
	/**
	 * Update_Timestamp is whole seconds when the app wrote it and date text when a recipe came from
	 * the free edition.
	 */
	static long timestampSeconds(String stamp) {
		try{
			// A stamp written by the app, such as "120", parses straight to 120.
			return Long.parseLong(stamp);
		}catch(Exception e){
			try{
				// Date text is parsed in the default time zone to milliseconds, then divided by
				// 1000 to match the whole-second stamps.
				return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS").parse(stamp).getTime() / 1000;
			}catch(Exception e1){
				// Also reached for null, which is what a missing local stamp gives, so such a
				// recipe counts as older than any server copy with a readable stamp.
				return 0;
			}
		}
	}
	
	class SyncTask extends AsyncTask<String, Void, JSONObject> {
		private int mode;
		private ProgressDialog dialog;
		
		public SyncTask(int syncMode) {
			mode = syncMode;
		}
		
		@Override
		protected void onPreExecute() {
			if(mode == 1 && activity != null){
				dialog = ProgressDialog.show(activity, "", "Syncing recipes...");
			}
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			try{
				// The body is not null, so request sends this as a POST.
				return new JSONObject(request("sync", params[0]).content);
			}catch(Exception e){
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject reply) {
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			String message;
			if(reply == null){
				message = "Could not reach the server to sync.";
			}else if(!reply.optBoolean("success")){
				// The server's own reason is shown when it has one, for example for a token it
				// does not know.
				message = reply.optString("reason", "The server refused the sync.");
			}else{
				try{
					message = mergeRecipes(reply.getJSONArray("recipes"));
				}catch(JSONException e){
					message = "Error reading the synced recipes.";
				}
			}
			// Mode 0 still merges and refreshes the list; only the toast is left out.
			if(mode == 1){
				toast(message);
			}
		}
	}
	
	/**
	 * The server's copies win where they are newer; a delete mark removes the local recipe.
	 */
	private String mergeRecipes(JSONArray recipes) throws JSONException {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Map<String, String> localStamps = new HashMap<String, String>();
		Cursor local = db.getAllRecipeInfo();
		while(local.moveToNext()){
			// Maps each local row's column-20 value to its column-16 value; the newer-than check
			// below looks these up by app id and reads them as timestamps.
			localStamps.put(local.getString(20), local.getString(16));
		}
		int added = 0, updated = 0, deleted = 0;
		for(int i = 0; i < recipes.length(); i++){
			JSONObject r = recipes.getJSONObject(i);
			String appId = r.getString(DBAdapter.KEY_RECIPE_APP_ID);
			// -1 means that no local recipe has this app id.
			long id = db.getRecipeIdFromHashId(appId);
			boolean isDeleted = r.optString(DBAdapter.KEY_RECIPE_DELETE).equals("1");
			String stamp = r.optString(DBAdapter.KEY_RECIPE_UPDATE_TIMESTAMP);
			if(isDeleted){
				// A delete mark for a recipe that was never stored locally is ignored; ingredients
				// go before the recipe row.
				if(id != -1){
					db.deleteIngreds(id);
					db.deleteRecipe(id);
					deleted++;
				}
			}else if(id == -1){
				// Missing fields take the defaults given here; a reply without a boil time, for
				// example, gives 60.
				id = db.newRecipe(appId, r.optString(DBAdapter.KEY_RECIPE_NAME), r.optInt(DBAdapter.KEY_RECIPE_STYLEID, 1),
						r.optInt(DBAdapter.KEY_RECIPE_MASH_LENGTH, 60), r.optInt(DBAdapter.KEY_RECIPE_BOIL_TIME, 60),
						r.optDouble(DBAdapter.KEY_RECIPE_BATCH_SIZE, 5), r.optDouble(DBAdapter.KEY_RECIPE_BOIL_SIZE, 6),
						r.optDouble(DBAdapter.KEY_RECIPE_EFFICIENCY, 75), r.optString(DBAdapter.KEY_RECIPE_MEAS_UNIT, "standard"),
						r.optString(DBAdapter.KEY_RECIPE_DATE_CREATED), stamp, r.optString(DBAdapter.KEY_RECIPE_PRIVATE).equals("1"),
						r.optString(DBAdapter.KEY_RECIPE_IBU_FORMULA, "Rager"), r.optString(DBAdapter.KEY_RECIPE_NOTES),
						r.optString(DBAdapter.KEY_RECIPE_MASH_METHOD, "Single Infusion"), r.optString(DBAdapter.KEY_RECIPE_MASH_NOTES),
						r.optDouble(DBAdapter.KEY_RECIPE_GRAIN_TEMP, 72), r.optDouble(DBAdapter.KEY_RECIPE_GRIST_RATIO, 1.5),
						r.optDouble(DBAdapter.KEY_RECIPE_ABSORPTION_RATE, 0.15), r.optString(DBAdapter.KEY_RECIPE_SPARGE_METHOD, "Fly"),
						r.optDouble(DBAdapter.KEY_RECIPE_THERMAL_LOSS, 0));
				addIngredients(db, id, r);
				added++;
			}else if(timestampSeconds(stamp) > timestampSeconds(localStamps.get(appId))){
				db.updateRecipe(appId, r.optString(DBAdapter.KEY_RECIPE_NAME), r.optInt(DBAdapter.KEY_RECIPE_STYLEID, 1),
						r.optInt(DBAdapter.KEY_RECIPE_MASH_LENGTH, 60), r.optInt(DBAdapter.KEY_RECIPE_BOIL_TIME, 60),
						r.optDouble(DBAdapter.KEY_RECIPE_BATCH_SIZE, 5), r.optDouble(DBAdapter.KEY_RECIPE_BOIL_SIZE, 6),
						r.optDouble(DBAdapter.KEY_RECIPE_EFFICIENCY, 75), r.optString(DBAdapter.KEY_RECIPE_MEAS_UNIT, "standard"),
						0, stamp, r.optString(DBAdapter.KEY_RECIPE_PRIVATE).equals("1"),
						r.optString(DBAdapter.KEY_RECIPE_IBU_FORMULA, "Rager"), r.optString(DBAdapter.KEY_RECIPE_NOTES),
						r.optString(DBAdapter.KEY_RECIPE_MASH_METHOD, "Single Infusion"), r.optString(DBAdapter.KEY_RECIPE_MASH_NOTES),
						r.optDouble(DBAdapter.KEY_RECIPE_GRAIN_TEMP, 72), r.optDouble(DBAdapter.KEY_RECIPE_GRIST_RATIO, 1.5),
						r.optDouble(DBAdapter.KEY_RECIPE_ABSORPTION_RATE, 0.15), r.optString(DBAdapter.KEY_RECIPE_SPARGE_METHOD, "Fly"),
						r.optDouble(DBAdapter.KEY_RECIPE_THERMAL_LOSS, 0));
				// Ingredients are replaced wholesale rather than merged row by row.
				db.deleteIngreds(id);
				addIngredients(db, id, r);
				updated++;
			}
		}
		db.performDeletes();
		db.removeNewTags();
		db.close();
		// Only a FragmentActivity with the list fragment gets its list redrawn; a null or other
		// activity is skipped.
		if(activity instanceof FragmentActivity){
			RecipeList_frag list = (RecipeList_frag) ((FragmentActivity) activity).getSupportFragmentManager()
					.findFragmentById(R.id.tutlist_fragment);
			if(list != null){
				list.updateRecipeList();
			}
		}
		// One new, one changed and one deleted recipe give "Recipes synced: 1 added, 1 updated, 1
		// deleted.".
		return "Recipes synced: " + added + " added, " + updated + " updated, " + deleted + " deleted.";
	}
	
	/**
	 * Reads each child array under the table names that getLocalRecipes writes. A missing array
	 * skips its loop, and a missing number becomes 0, or the default given where one is given.
	 */
	private void addIngredients(DBAdapter db, long id, JSONObject recipe) throws JSONException {
		JSONArray rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_GRAINS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject g = rows.getJSONObject(i);
			db.addUserGrain(id, g.optString(DBAdapter.KEY_GRAINS_NAME), g.optString(DBAdapter.KEY_GRAINS_TYPE),
					g.optDouble(DBAdapter.KEY_GRAINS_AMOUNT, 0), g.optDouble(DBAdapter.KEY_GRAINS_YIELD, 0),
					g.optDouble(DBAdapter.KEY_GRAINS_COLOR, 0), g.optDouble(DBAdapter.KEY_GRAINS_POTENTIAL, 0));
		}
		rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_HOPS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject h = rows.getJSONObject(i);
			db.addUserHop(id, h.optString(DBAdapter.KEY_HOPS_NAME), h.optDouble(DBAdapter.KEY_HOPS_ALPHA, 0),
					h.optDouble(DBAdapter.KEY_HOPS_AMOUNT, 0), h.optString(DBAdapter.KEY_HOPS_USE),
					h.optInt(DBAdapter.KEY_HOPS_TIME), h.optString(DBAdapter.KEY_HOPS_FORM));
		}
		rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_YEASTS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject y = rows.getJSONObject(i);
			db.addUserYeast(id, y.optString(DBAdapter.KEY_YEASTS_NAME), y.optString(DBAdapter.KEY_YEASTS_TYPE),
					y.optString(DBAdapter.KEY_YEASTS_FORM), y.optDouble(DBAdapter.KEY_YEASTS_AMOUNT, 0),
					y.optDouble(DBAdapter.KEY_YEASTS_ATTENUATION, 0), y.optString(DBAdapter.KEY_YEASTS_FLOCCULATION),
					y.optInt(DBAdapter.KEY_YEASTS_MIN_TEMP), y.optInt(DBAdapter.KEY_YEASTS_MAX_TEMP));
		}
		rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_MISCS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject m = rows.getJSONObject(i);
			db.addUserMisc(id, m.optString(DBAdapter.KEY_MISCS_NAME), m.optString(DBAdapter.KEY_MISCS_TYPE),
					m.optString(DBAdapter.KEY_MISCS_USE), m.optInt(DBAdapter.KEY_MISCS_TIME),
					m.optString(DBAdapter.KEY_MISCS_TIME_UNIT, "Min"), m.optDouble(DBAdapter.KEY_MISCS_AMOUNT, 0),
					m.optString(DBAdapter.KEY_MISCS_WEIGHT_UNIT));
		}
		rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_MASH_STEPS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject s = rows.getJSONObject(i);
			db.addUserMashStep(id, s.optString(DBAdapter.KEY_MASH_STEPS_NAME), s.optString(DBAdapter.KEY_MASH_STEPS_TYPE),
					s.optDouble(DBAdapter.KEY_MASH_STEPS_STEP_TEMP, 0), s.optInt(DBAdapter.KEY_MASH_STEPS_STEP_TIME),
					s.optDouble(DBAdapter.KEY_MASH_STEPS_INFUSE_AMOUNT, 0), s.optDouble(DBAdapter.KEY_MASH_STEPS_WATER_TEMP, 0));
		}
		rows = recipe.optJSONArray(DBAdapter.DATABASE_TABLE_SPARGE_STEPS);
		for(int i = 0; rows != null && i < rows.length(); i++){
			JSONObject s = rows.getJSONObject(i);
			db.addUserSpargeStep(id, s.optString(DBAdapter.KEY_SPARGE_STEPS_NAME), s.optDouble(DBAdapter.KEY_SPARGE_STEPS_STEP_TEMP, 0),
					s.optInt(DBAdapter.KEY_SPARGE_STEPS_STEP_TIME), s.optDouble(DBAdapter.KEY_SPARGE_STEPS_INFUSE_AMOUNT, 0),
					s.optDouble(DBAdapter.KEY_SPARGE_STEPS_WATER_TEMP, 0));
		}
	}
}
