/*
 * Exercises the recipe list and recipe view as a user would. The tests cover creating and naming
 * recipes; adding, editing and deleting each kind of ingredient and each mash and sparge step;
 * notes, units and privacy; saving, copying and deleting; long-press actions; and the prompts the
 * list shows on opening. Most tests begin with createRecipe, then work through the forms the list
 * opens, each reached with child and driven by type and click, and read back the figures, rows and
 * toasts that follow. Recipe-view rows carry numbered ids: hops from 10000, grains from 20000,
 * yeasts from 30000 and miscs from 40000. The mash view numbers steps from 50000 and sparge steps
 * from 60000, in hundreds. The last tests reach below the screens, to the stored database version
 * and to a stopped ingredient server.
 */
package com.syvovia.brewassist2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecipeJobsTest extends AppTest {
	/**
	 * Reads the text of a view in the recipe view fragment; if no view has that id the cast result
	 * is null and the call fails.
	 */
	String text(int id) {
		return ((TextView) view.getView().findViewById(id)).getText().toString();
	}

	/** Opens the app, fetches the ingredient lists and creates a recipe named as given. */
	void createRecipe(String name) {
		open();
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		view.createRecipe();
		child(list, RecipeInfo.class).type(R.id.txtRecipeName_input, name).click(R.id.add);
	}

	/** Picks a name from a form's suggestion list, as a tap on the suggestion would. */
	static void pick(android.app.Activity form, int id, String name) {
		// Setting the text alone picks nothing, because the form acts on the item click. The click
		// is called directly for position 0 with a null parent, so the listener must not need the
		// adapter view.
		android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) form.findViewById(id);
		field.setText(name);
		field.getOnItemClickListener().onItemClick(null, field, 0, 0);
	}

	View row(int viewId) {
		// Returns null once the row is gone, which the delete checks rely on.
		return view.getView().findViewById(viewId);
	}

	Child<AddGrain> addGrain(String name, String lbs) {
		// Opens the grain form, picks the named grain and enters its weight in lb before adding.
		// The handle is returned for tests that check the form afterwards.
		click(view.getView(), R.id.edit_btn_add_grain);
		Child<AddGrain> grain = child(list, AddGrain.class);
		pick(grain.screen, R.id.grainSelect, name);
		grain.type(R.id.txtLbs, lbs).click(R.id.add);
		return grain;
	}

	@Test
	public void ingredientsAddEditDeleteAndFiguresFollow() {
		createRecipe("Pale One");
		addGrain("Pale Malt (2 Row) US", "10");
		// 10 lb of pale malt gives 1.054.
		assertEquals("1.054", text(R.id.recipe_OG));
		click(view.getView(), R.id.edit_btn_add_hop);
		Child<AddHop> hop = child(list, AddHop.class);
		pick(hop.screen, R.id.hopSelect, "Cascade");
		((Spinner) hop.screen.findViewById(R.id.hopSelUse)).setSelection(1);
		// A time of 1.5 min is refused and the form stays open; the time is then changed to 60,
		// which is taken.
		hop.type(R.id.txtWeight, "1").type(R.id.txtTime, "1.5").click(R.id.add);
		assertFalse(hop.screen.isFinishing());
		hop.type(R.id.txtTime, "60").click(R.id.add);
		// 24 is the Rager figure for this hop at 1.054.
		assertEquals("24", text(R.id.recipe_IBU));
		click(view.getView(), R.id.edit_btn_add_yeast);
		Child<AddYeast> yeast = child(list, AddYeast.class);
		pick(yeast.screen, R.id.yeastSelect, "Safale US-05");
		yeast.click(R.id.add);
		// 1.012 and 5.5 % follow from the picked yeast's attenuation applied to 1.054.
		assertEquals("1.012", text(R.id.recipe_FG));
		assertEquals("5.5%", text(R.id.recipe_ABV));
		click(view.getView(), R.id.edit_btn_add_misc);
		Child<AddMisc> misc = child(list, AddMisc.class);
		pick(misc.screen, R.id.miscSelect, "Irish Moss");
		misc.type(R.id.txtAmount, "1").type(R.id.txtTime, "1.5").click(R.id.add);
		assertFalse(misc.screen.isFinishing());
		misc.type(R.id.txtTime, "15").click(R.id.add);
		// The misc row shows the type that came with the picked item, here Fining.
		assertEquals("Fining", ((TextView) row(40000).findViewById(R.id.misc_type)).getText().toString());

		click(view.getView(), 20000);
		Child<AddGrain> grain = child(list, AddGrain.class);
		// The shown Lovibond is kept so it can be put back after 2.5 is refused.
		String lovibond = ((EditText) grain.screen.findViewById(R.id.txtLov)).getText().toString();
		grain.type(R.id.txtLov, "2.5").click(R.id.add);
		assertFalse(grain.screen.isFinishing());
		grain.type(R.id.txtLov, lovibond).type(R.id.txtLbs, "5").click(R.id.add);
		// Halving the grain to 5 lb halves the points to 27, so the OG reads 1.027.
		assertEquals("1.027", text(R.id.recipe_OG));
		// below 1.050 Rager takes no gravity correction, so the hop's IBU rises from 24 to 25
		assertEquals("25", text(R.id.recipe_IBU));
		// The hop row's own figure matches the total, since it is the only hop.
		assertEquals("25", ((TextView) row(10000).findViewById(R.id.hop_ibu)).getText().toString());
		assertEquals("5lb 0oz", ((TextView) row(20000).findViewById(R.id.grain_weight)).getText().toString());
		click(view.getView(), 10000);
		child(list, AddHop.class).click(R.id.delete);
		// Deleting the only hop brings the total back to 0 and removes its row.
		assertEquals("0", text(R.id.recipe_IBU));
		assertNull(row(10000));
		click(view.getView(), 30000);
		child(list, AddYeast.class).click(R.id.delete);
		// With no yeast left, the ABV falls to 0 %.
		assertEquals("0%", text(R.id.recipe_ABV));
		click(view.getView(), 40000);
		child(list, AddMisc.class).click(R.id.delete);
		click(view.getView(), 20000);
		child(list, AddGrain.class).click(R.id.delete);
		assertNull(row(40000));
		assertNull(row(20000));
		// With every ingredient gone, the gravity reads 1.000.
		assertEquals("1.000", text(R.id.recipe_OG));
	}

	@Test
	public void notesAreWrittenAndShown() {
		createRecipe("Noted");
		// The notes body shows once its title bar is tapped. Tapping the body opens the editor,
		// and Update writes the text back into it.
		click(view.getView(), R.id.recipe_notes_title_bar);
		assertEquals(View.VISIBLE, row(R.id.recipe_notes).getVisibility());
		click(view.getView(), R.id.recipe_notes);
		child(list, AddNotes.class).type(R.id.txt_recipe_notes, "Dry hop day 5").click(R.id.update);
		assertEquals("Dry hop day 5", text(R.id.recipe_notes));
	}

	@Test
	public void editMenuTogglesUnitsAndPrivacy() {
		createRecipe("Toggled");
		// 6 gal shows as 22.7 L in metric, and a second toggle brings back 6 gal. The public menu
		// item flips the privacy label each time.
		shadowOf(list).clickMenuItem(R.id.menu_edit_metric);
		assertEquals("22.7 L", text(R.id.recipe_BoilVolume));
		shadowOf(list).clickMenuItem(R.id.menu_edit_metric);
		assertEquals("6 gal", text(R.id.recipe_BoilVolume));
		shadowOf(list).clickMenuItem(R.id.menu_edit_public);
		assertEquals("Private", text(R.id.recipe_Private));
		shadowOf(list).clickMenuItem(R.id.menu_edit_public);
		assertEquals("Public", text(R.id.recipe_Private));
	}

	@Test
	public void saveSaveAsDeleteAndTheListFollows() {
		createRecipe("First Name");
		addGrain("Light Dry Extract", "10");
		click(view.getView(), R.id.edit_btn_save);
		assertEquals("First Name saved.", ShadowToast.getTextOfLatestToast());
		// Column 2 of the stored recipe reads extract when the only fermentable is dry extract.
		assertEquals("extract", new DBAdapter(list).open().getRecipeInfo(view.getRecipeId()).getString(2));
		assertEquals(1, recipes().getCount());
		// a second save of the same recipe reaches its row
		click(view.getView(), R.id.RecipeName);
		// Renaming and saving again updates the same row, so the list keeps one entry under the
		// new name.
		child(list, RecipeInfo.class).type(R.id.txtRecipeName_input, "Second Name").click(R.id.add);
		click(view.getView(), R.id.edit_btn_save);
		assertEquals("Second Name", recipes().getItemAtPosition(0).toString());
		click(view.getView(), R.id.edit_btn_save_as);
		AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(saveAs).getView()).setText("Copy Name");
		// Save As takes the name from the dialog's text field and adds a second recipe.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals(2, recipes().getCount());
		// Deleting the open recipe leaves one and brings back the default view.
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		assertEquals(1, recipes().getCount());
		assertEquals(View.VISIBLE, row(R.id.recipe_view_default).getVisibility());
	}

	/** A long-press menu item on a row of the recipe list. */
	boolean longPress(int position, int itemId) {
		// The item reports an AdapterContextMenuInfo on the recipe list, with the position
		// doubling as the row id, as a long press on that row would.
		RoboMenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(recipes(), position, position);
			}
		};
		// Dispatching through onMenuItemSelected with the context-menu feature reaches the handler
		// a real context menu would. The return value tells whether the item was handled.
		boolean handled = list.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, item);
		settle();
		return handled;
	}

	@Test
	public void longPressEditsDeletesAndBrews() {
		createRecipe("Pressed");
		click(view.getView(), R.id.edit_btn_save);
		// Back leaves the recipe and shows the default view.
		list.onBackPressed();
		assertEquals(View.VISIBLE, row(R.id.recipe_view_default).getVisibility());
		assertTrue(longPress(0, R.id.menu_recipe_edit));
		assertEquals("Pressed", text(R.id.RecipeName));
		assertTrue(longPress(0, R.id.menu_brew));
		// Brew starts RecipeBrew with the recipe's id as Recipe_Id.
		Intent brew = shadowOf(list).getNextStartedActivity();
		assertEquals(RecipeBrew.class.getName(), brew.getComponent().getClassName());
		assertEquals(view.getRecipeId(), brew.getLongExtra("Recipe_Id", -1));
		assertTrue(longPress(0, R.id.menu_recipe_delete));
		assertEquals(0, recipes().getCount());
	}

	@Test
	public void brewAsksToSaveANewRecipeUntilItIsSaved() {
		createRecipe("Unsaved");
		addGrain("Pale Malt (2 Row) US", "10");
		click(view.getView(), R.id.edit_btn_brew);
		// The first question is answered no. Recorded starts are then cleared, so the final null
		// check covers only the later clicks.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		shadowOf(list).clearNextStartedActivities();
		click(view.getView(), R.id.edit_btn_brew);
		// An unsaved recipe asks Save? each time Brew is tapped, whether the last question was
		// answered no or dismissed with Back.
		assertEquals("Save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// dismissed with Back
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		settle();
		ShadowAlertDialog.reset();
		click(view.getView(), R.id.edit_btn_brew);
		assertEquals("Save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aTurnedScreenShowsItsDialogsOnTheNewWindow() {
		open();
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		// A second list is built and recreated, as on rotation. The latest dialog must belong to
		// the recreated activity, which its context wraps.
		ActivityController<RecipeList> turned = Robolectric.buildActivity(RecipeList.class).setup();
		turned.recreate();
		assertSame(turned.get(), ((android.content.ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
	}

	@Test
	public void editInfoAsksBeforeReplacingSteps() {
		createRecipe("Methodical");
		addGrain("Pale Malt (2 Row) US", "10");
		click(view.getView(), R.id.edit_btn_save);
		// The metric setting is stored after the save, so the form shows gal only if it follows
		// the recipe's own units.
		prefs().edit().putInt("Units", Constants.METRIC).commit();
		click(view.getView(), R.id.RecipeInfoBox);
		Child<RecipeInfo> info = child(list, RecipeInfo.class);
		// the recipe's own units, not the metric setting
		assertEquals("gal", ((TextView) info.screen.findViewById(R.id.lblTargetVolUnits)).getText().toString());
		assertEquals("American Amber Ale", ((Spinner) info.screen.findViewById(R.id.spinRecipeStyle)).getSelectedItem());
		((Spinner) info.screen.findViewById(R.id.spinMashMethod)).setSelection(1);
		// Picking the second mash method and accepting asks whether to replace the steps. Only the
		// mash box shows, since the sparge method is unchanged.
		info.click(R.id.add);
		Child<ReplaceMashSparge> replace = child(list, ReplaceMashSparge.class);
		assertEquals(View.VISIBLE, replace.screen.findViewById(R.id.chkReplaceMash).getVisibility());
		assertEquals(View.GONE, replace.screen.findViewById(R.id.chkReplaceSparge).getVisibility());
		((CheckBox) replace.screen.findViewById(R.id.chkReplaceMash)).setChecked(true);
		replace.click(R.id.done);
		// With the box checked, the steps are rebuilt for Double Infusion: two steps, starting
		// with Protein Rest.
		assertEquals("Double Infusion", view.curRecipe.getMashMethod());
		assertEquals("Protein Rest", view.curRecipe.AllMashSteps.get(0).mName);
		assertEquals(2, view.curRecipe.AllMashSteps.size());
	}

	@Test
	public void mashEditorStepsAndStrikeWater() {
		createRecipe("Mashed");
		addGrain("Pale Malt (2 Row) US", "10");
		click(view.getView(), R.id.edit_btn_mash);
		// The mash editor is a fragment of the list activity, found by its container id.
		RecipeMash_frag mash = (RecipeMash_frag) list.getSupportFragmentManager().findFragmentById(R.id.mashView_fragment);
		View screen = mash.getView();
		assertEquals("Saccharification", ((TextView) screen.findViewById(50000).findViewById(R.id.mash_step_name)).getText().toString());
		assertEquals("3.75gal", ((TextView) screen.findViewById(50000).findViewById(R.id.mash_step_infusion_amount)).getText().toString());
		// the fly sparge tops the 6 gal boil up from the runoff, 3.75 gal less 1.5 gal absorbed
		assertEquals("3.75gal", ((TextView) screen.findViewById(60000).findViewById(R.id.sparge_step_infusion_amount)).getText().toString());
		click(screen, R.id.mash_btn_add_step);
		Child<AddMashStep> step = child(list, AddMashStep.class);
		pick(step.screen, R.id.mashStepSelect, "Mash Out");
		// For Mash Out the form fills in 212 F water and 1.25 gal. That is the amount
		// CalculationsTest works out for raising 10 lb in 3.75 gal from 155 to 168 F.
		assertEquals("212.0", ((EditText) step.screen.findViewById(R.id.txtMashStepInfusionTemp)).getText().toString());
		assertEquals("1.25", ((EditText) step.screen.findViewById(R.id.txtMashStepInfusionAmount)).getText().toString());
		step.click(R.id.add);
		// The second step is numbered 50100.
		assertEquals("Mash Out", ((TextView) screen.findViewById(50100).findViewById(R.id.mash_step_name)).getText().toString());
		// the mash out water comes off the sparge
		assertEquals("2.5gal", ((TextView) screen.findViewById(60000).findViewById(R.id.sparge_step_infusion_amount)).getText().toString());
		// the mash view works the step out as the form did
		assertEquals("212.0\u00B0F", ((TextView) screen.findViewById(50100).findViewById(R.id.mash_step_infusion_temp)).getText().toString());
		click(screen, 50100);
		// A length of 7.5 min is refused; 15 is taken and lands on the second step.
		Child<AddMashStep> edited = child(list, AddMashStep.class).type(R.id.txtMashStepLength, "7.5");
		edited.click(R.id.add);
		assertFalse(edited.screen.isFinishing());
		edited.type(R.id.txtMashStepLength, "15").click(R.id.add);
		assertEquals(15, view.curRecipe.AllMashSteps.get(1).mStepTime);
		click(screen, 50000);
		child(list, AddMashStep.class).click(R.id.delete);
		// Deleting the first step leaves Mash Out under its id 50100.
		assertNull(screen.findViewById(50000));
		assertEquals("Mash Out", ((TextView) screen.findViewById(50100).findViewById(R.id.mash_step_name)).getText().toString());
		click(screen, R.id.sparge_btn_add_step);
		Child<AddSpargeStep> sparge = child(list, AddSpargeStep.class);
		// A named sparge step at 170 F with 1 gal joins the fly sparge; deleting the first one
		// leaves the other at 60100.
		sparge.type(R.id.txtSpargeStepName, "Rinse").type(R.id.txtspargeStepTargetTemp, "170").type(R.id.txtspargeStepInfusionAmount, "1").click(R.id.add);
		assertEquals(2, view.curRecipe.AllSpargeSteps.size());
		click(screen, 60000);
		child(list, AddSpargeStep.class).click(R.id.delete);
		assertEquals(1, view.curRecipe.AllSpargeSteps.size());
		assertNotNull(screen.findViewById(60100));
		// Back from the mash editor returns to the recipe in edit state.
		list.onBackPressed();
		assertEquals(RecipeView_frag.STATE_RECIPE_EDIT, view.getState());
	}

	@Test
	public void recipeViewOpensTheRecipeNamedByItsId() {
		createRecipe("By Id");
		click(view.getView(), R.id.edit_btn_save);
		// The recipe id is passed as an int under Id.
		Intent open = new Intent(list, RecipeView.class).putExtra("Id", (int) view.getRecipeId());
		RecipeView recipeView = Robolectric.buildActivity(RecipeView.class, open).setup().get();
		settle();
		RecipeView_frag shown = (RecipeView_frag) recipeView.getSupportFragmentManager().findFragmentById(R.id.tutview_fragment);
		assertEquals("By Id", ((TextView) shown.getView().findViewById(R.id.RecipeName)).getText().toString());
	}

	@Test
	public void ratePromptAfterFourViewsWithItsThreeAnswers() {
		for (int i = 0; i < 4; i++) {
			// Four launches show no rate prompt; the next one, through open, does.
			Robolectric.setupActivity(RecipeList.class);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		open();
		// The neutral answer sets ViewCount to 0; 9 is only the default for a missing key.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, prefs().getInt("ViewCount", 9));
		prefs().edit().putInt("ViewCount", 4).commit();
		open();
		// The positive answer starts an intent for the app's market details page and sets the
		// count to -1.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.syvovia.brewassist2", shadowOf(list).getNextStartedActivity().getDataString());
		assertEquals(-1, prefs().getInt("ViewCount", 9));
		prefs().edit().putInt("ViewCount", 4).commit();
		open();
		// After the negative answer the prompt does not come back at the next open.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unreachableServerLeavesTheListsEmpty() {
		// With the server stopped the sync fails with a toast, and with the lists still empty,
		// create asks to update ingredients first.
		server.stop();
		open();
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		assertEquals("Error updating ingredients. Please check your connection.", ShadowToast.getTextOfLatestToast());
		view.createRecipe();
		assertEquals("Update Ingredients?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	int storedVersion(int setTo) {
		// Opens the database file directly to read its user version. It writes setTo only when
		// that is positive and returns the version read before any change.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(list.getDatabasePath("brewingAssistant").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		int version = raw.getVersion();
		if (setTo > 0) {
			raw.setVersion(setTo);
		}
		raw.close();
		return version;
	}

	@Test
	public void upgradesFromVersion47AndUndoesAFailedUpgrade() {
		createRecipe("Kept");
		click(view.getView(), R.id.edit_btn_save);
		// The stored version is put back to 47 so the next open runs the upgrade from there.
		storedVersion(47);
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, recipes().getCount());
		// The open upgraded the database to 48 and kept the recipe; the version is then set to 46.
		assertEquals(48, storedVersion(46));
		// the version 46 steps add columns that are already there
		try {
			new DBAdapter(list).open();
			fail();
		} catch (SQLiteException expected) {
		}
		assertEquals("Upgrade Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The failed upgrade leaves the version at 46, so none of its steps were kept.
		assertEquals(46, storedVersion(0));
	}

	@Test
	public void opensWithAnEmptyListAndItsButtons() {
		open();
		// A fresh start shows an empty list along with the create and sync buttons.
		assertEquals(0, ((ListView) list.findViewById(R.id.listRecipes)).getCount());
		assertNotNull(list.findViewById(R.id.btnCreateNewRecipe));
		assertNotNull(view.getView().findViewById(R.id.btnSync));
	}

	@Test
	public void createPromptsForIngredientsThenMakesARecipe() {
		open();
		click(list.getWindow().getDecorView(), R.id.btnCreateNewRecipe);
		// Create with no ingredient lists asks to fetch them, and the positive answer fetches
		// them.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("Ingredients updated.", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.btnCreateNewRecipe).performClick();
		Child<RecipeInfo> info = child(list, RecipeInfo.class);
		info.click(R.id.add);
		// An empty name is refused with a toast and the form stays up.
		assertEquals("All fields must be filled in", ShadowToast.getTextOfLatestToast());
		((Spinner) info.screen.findViewById(R.id.spinSpargeMethod)).setSelection(1);
		info.type(R.id.txtRecipeName_input, "Amber One").click(R.id.add);
		assertEquals("Amber One", text(R.id.RecipeName));
		// the 60 min rest and two 10 min batch sparges
		assertEquals(80, view.curRecipe.getRecipeMashTime());
	}
}
