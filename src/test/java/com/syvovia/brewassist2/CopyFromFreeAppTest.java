/*
 * Covers the offer to copy recipes from the free edition. Before each test a BrewProvider is
 * registered under the free edition's authority and filled with two complete recipes. Opening the
 * app then shows the copy question; the tests answer it and read the summary toast, the recipe
 * list and the opened recipe. A repeat copy must find both recipes unchanged rather than add them
 * again, and a refusal must keep the question from coming back.
 */
package com.syvovia.brewassist2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.TextView;

import com.syvovia.brewassist2.providers.Brew;
import com.syvovia.freeedition.BrewProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CopyFromFreeAppTest extends AppTest {
	/**
	 * Inserts go through the application's resolver, which routes the Brew.AUTHORITY URIs to the
	 * provider registered in installFreeEdition.
	 */
	private final ContentResolver free = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Takes column names and values in turn, so it expects an even count. Every value is stored as
	 * its string form, and the new row's id is parsed from the last segment of the returned URI.
	 */
	private long add(Uri table, Object... columnsAndValues) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return Long.parseLong(free.insert(table, row).getLastPathSegment());
	}

	/** The free edition is installed and holds two recipes with all their parts. */
	@Before
	public void installFreeEdition() {
		// The provider must be registered first, or the inserts below find nothing to serve the
		// authority.
		Robolectric.setupContentProvider(BrewProvider.class, Brew.AUTHORITY);
		for (String name : new String[] {"Free Stout", "Free Wheat"}) {
			// The returned id ties each child row to its recipe, through Recipe_ID or Recipe_Id as
			// each table spells it.
			long id = add(Brew.Brews.RECIPES, "Name", name, "Type", "all-grain", "StyleID", 4, "Batch_Size", 5.0,
					"Boil_Size", 6.0, "Boil_Time", 60, "Efficiency", 75.0, "Carbonation", 2.3, "Priming_Sugar_Name", "Corn Sugar",
					"Carbonation_Temp", 40.0, "Units", "standard", "Mash_Length", 60, "New", 0, "Date_Created", 1700000000,
					"Update_Timestamp", "2023-11-14 22:13:20.000", "doDelete", 0, "private", 0, "ibu_formula", "Rager",
					"app_id", "free-" + name, "notes", "", "mash_method", "Single Infusion", "mash_notes", "", "grain_temp", 72.0,
					"grist_ratio", 1.5, "absorbtion_rate", 0.15, "sparge_method", "Fly", "thermal_loss", 3.0);
			add(Brew.Brews.FERMENTABLES, "Recipe_ID", id, "Name", "Pale Malt (2 Row) US", "Type", "Grain", "Amount", 160,
					"Yield", 79, "Potential", 1.036, "Color", 2);
			add(Brew.Brews.HOPS, "Recipe_ID", id, "Name", "Fuggles", "Alpha", 4.5, "Amount", 1, "Use", "Boil", "Time", 60, "Form", "Pellet");
			add(Brew.Brews.MISCS, "Recipe_ID", id, "name", "Irish Moss", "type", "Fining", "use", "Boil", "time", 15,
					"time_unit", "Min", "amount", 1, "amount_unit", "tsp.");
			add(Brew.Brews.YEASTS, "Recipe_ID", id, "Name", "Safale S-04", "Type", "Ale", "Form", "Dry", "Amount", 1,
					"Attenuation", 75, "Flocculation", "High", "min_temperature", 59, "max_temperature", 75);
			add(Brew.Brews.MASH_STEPS, "Recipe_Id", id, "Name", "Saccharification", "Type", "infusion", "Infuse_Amount", 3.75,
					"Step_Temp", 152, "Step_Time", 60, "Water_Temp", 165);
			add(Brew.Brews.SPARGE_STEPS, "Recipe_Id", id, "Name", "Fly Sparge", "Infuse_Amount", 3.75, "Step_Temp", 170,
					"Step_Time", 0, "Water_Temp", 185);
		}
	}

	@Test
	public void copyNowBringsBothRecipesOverOnce() {
		open();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brewing Assistant Free Recipes", shadowOf(ask).getTitle().toString());
		// The ingredient lists are fetched while the question is still showing, before it is
		// answered.
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Both rows are new, so both are added and the list shows two.
		assertEquals("2 recipes added, 0 recipes updated and 0 recipes unchanged", ShadowToast.getTextOfLatestToast());
		assertEquals(2, recipes().getCount());

		// Position 0 is the stout, and its grain sits in the first grain row, id 20000.
		list.onRecipeSelected(((RecipeList_frag.recipeListItem) recipes().getItemAtPosition(0)).id);
		settle();
		assertEquals("Free Stout", ((TextView) view.getView().findViewById(R.id.RecipeName)).getText().toString());
		assertEquals("Pale Malt (2 Row) US", ((TextView) view.getView().findViewById(20000).findViewById(R.id.grain_name)).getText().toString());
		assertEquals("Fuggles", view.curRecipe.AllHops.get(0).Name);
		assertEquals("Irish Moss", view.curRecipe.AllMiscs.get(0).Name);
		assertEquals("Safale S-04", view.curRecipe.AllYeasts.get(0).Name);
		assertEquals("Saccharification", view.curRecipe.AllMashSteps.get(0).mName);
		assertEquals("Fly Sparge", view.curRecipe.AllSpargeSteps.get(0).mName);

		// Setting AskUpgrade to true again brings the question back on the next open.
		prefs().edit().putBoolean("AskUpgrade", true).commit();
		open();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// A second copy of the same rows finds both unchanged and adds nothing.
		assertEquals("0 recipes added, 0 recipes updated and 2 recipes unchanged", ShadowToast.getTextOfLatestToast());
		assertEquals(2, recipes().getCount());
	}

	@Test
	public void noThanksStopsTheQuestionForGood() {
		open();
		// The negative answer keeps the question from showing on later opens and copies nothing,
		// so the list stays empty.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, recipes().getCount());
	}
}
