/*
 * Drives the app through Robolectric against the local server that AppTest starts: account
 * creation, log-out and log-in through the menu, refused requests, the settings screen, and recipe
 * sync between two installs. Helpers open screens that were started for a result, type into them,
 * and hand their results back to the launcher.
 */
package com.syvovia.brewassist2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AccountJobsTest extends AppTest {
	/**
	 * The logged-in state is read from whether the options menu offers the log-out item.
	 */
	boolean loggedInMenu() {
		return view.main_menu.findItem(R.id.menu_sync_logout) != null;
	}

	/** Sync from the menu asks for a log-in; the account is created from the log-in screen. */
	void createAccount(String username) {
		// While logged out, sync asks for a log-in, which starts the Login screen for a result.
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		Child<Login> login = child(list, Login.class);
		login.screen.findViewById(R.id.btnRegister).performClick();
		Intent started = shadowOf(login.screen).getNextStartedActivity();
		// The register button forwards its result, so UserCreate's result goes to the launcher
		// rather than to Login; the Child below therefore uses the launcher as parent and Login's
		// starting intent.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// the result of the forwarded screen goes to the one that asked for the log-in
		Child<UserCreate> create = new Child<UserCreate>(list, login.started,
				Robolectric.buildActivity(UserCreate.class, started).setup().get());
		create.type(R.id.txtUsername, username).type(R.id.txtPassword, "hops").type(R.id.txtEmail, username + "@mail.example")
				.click(R.id.btnCreate);
	}

	void logIn(String username, String password) {
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		child(list, Login.class).type(R.id.txtUsername, username).type(R.id.txtPassword, password).click(R.id.btnLogin);
	}

	@Test
	public void createAccountLogOutAndLogIn() {
		open();
		assertFalse(loggedInMenu());
		createAccount("brewer");
		assertEquals("brewer", prefs().getString("username", ""));
		// A stored token is what performSync later needs; an empty one would make it send nothing.
		assertFalse(prefs().getString("UserCrypt", "").isEmpty());
		assertTrue(loggedInMenu());
		shadowOf(list).clickMenuItem(R.id.menu_sync_logout);
		assertEquals("You are now logged out", ShadowToast.getTextOfLatestToast());
		// Log-out clears the token to "", the value that the sync and the menu treat as logged
		// out.
		assertEquals("", prefs().getString("UserCrypt", ""));
		assertFalse(loggedInMenu());
		logIn("brewer", "hops");
		assertTrue(loggedInMenu());
	}

	@Test
	public void refusedAccountsAndLogInsStoreNothing() {
		open();
		createAccount("brewer");
		shadowOf(list).clickMenuItem(R.id.menu_sync_logout);
		prefs().edit().remove("username").commit();
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		Child<Login> login = child(list, Login.class);
		// "malt" differs from the "hops" password given at creation, so the server refuses and the
		// screen stays open.
		login.type(R.id.txtUsername, "brewer").type(R.id.txtPassword, "malt").click(R.id.btnLogin);
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.screen.isFinishing());
		assertEquals("", prefs().getString("UserCrypt", ""));
		login.screen.findViewById(R.id.btnRegister).performClick();
		UserCreate create = Robolectric.buildActivity(UserCreate.class, shadowOf(login.screen).getNextStartedActivity()).setup().get();
		// The malformed email is rejected before any request is sent.
		new Child<UserCreate>(list, login.started, create).type(R.id.txtUsername, "brewer").type(R.id.txtPassword, "x")
				.type(R.id.txtEmail, "nowhere").click(R.id.btnCreate);
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		// The same screen is reused with only the email changed, so the username is still
		// "brewer", the one created earlier in this test.
		new Child<UserCreate>(list, login.started, create).type(R.id.txtEmail, "b@mail.example").click(R.id.btnCreate);
		assertEquals("That username is taken.", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("UserCrypt", ""));
	}

	@Test
	public void preferencesLoadChangeAndStay() {
		Intent settings = new Intent(RuntimeEnvironment.getApplication(), Preferences.class).putExtra("MashOwned", true);
		ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class, settings).setup();
		// The "MashOwned" extra opens the screen with the mash settings; 15 and a checked
		// auto-sync are the values the screen loads when nothing is stored.
		assertEquals("15", ((android.widget.EditText) screen.get().findViewById(R.id.txtMashStir)).getText().toString());
		assertTrue(((CheckBox) screen.get().findViewById(R.id.chkAutoSync)).isChecked());
		((android.widget.EditText) screen.get().findViewById(R.id.txtMashStir)).setText("20");
		((Spinner) screen.get().findViewById(R.id.spinUnits)).setSelection(1);
		((CheckBox) screen.get().findViewById(R.id.chkAutoSync)).setChecked(false);
		// Leaving the screen is what saves the changes; nothing is written while typing.
		screen.pause().stop().destroy();
		assertEquals(20, prefs().getInt("StirMash", 0));
		Preferences again = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		// Spinner position 1 reads back as "Metric".
		assertEquals("Metric", ((Spinner) again.findViewById(R.id.spinUnits)).getSelectedItem());
		assertFalse(((CheckBox) again.findViewById(R.id.chkAutoSync)).isChecked());
		// a cleared stir time keeps the saved one and the other settings are still saved
		ActivityController<Preferences> cleared = Robolectric.buildActivity(Preferences.class, settings).setup();
		((android.widget.EditText) cleared.get().findViewById(R.id.txtMashStir)).setText("");
		((CheckBox) cleared.get().findViewById(R.id.chkAutoSync)).setChecked(true);
		// Pausing alone saves; the empty stir time leaves the stored 20 in place.
		cleared.pause();
		assertEquals(20, prefs().getInt("StirMash", 0));
		assertTrue(prefs().getBoolean("Sync", false));
	}

	/** Keeps this install's database aside and brings back the other one's. */
	void switchInstall(File otherDir) {
		// Swaps the two database folders with three renames. On the first call the other folder
		// does not exist, so the app starts on an empty database and the first install waits in
		// otherDir; the second call swaps them back.
		File dbDir = RuntimeEnvironment.getApplication().getDatabasePath("brewingAssistant").getParentFile();
		File swap = new File(otherDir.getPath() + ".swap");
		dbDir.renameTo(swap);
		if (otherDir.exists()) {
			otherDir.renameTo(dbDir);
		}
		swap.renameTo(otherDir);
	}

	void createSavedRecipe(String name) {
		view.createRecipe();
		child(list, RecipeInfo.class).type(R.id.txtRecipeName_input, name).click(R.id.add);
		view.getView().findViewById(R.id.edit_btn_save).performClick();
		settle();
		list.onBackPressed();
	}

	@Test
	public void syncCarriesNewChangedAndDeletedRecipesBetweenInstalls() throws Exception {
		File otherInstall = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other-install");
		open();
		// Each install loads the ingredient lists before it works with recipes.
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		createAccount("brewer");
		createSavedRecipe("Shared");
		createSavedRecipe("Doomed");

		switchInstall(otherInstall);
		open();
		view.menu_click(R.id.menu_sync_ingredients);
		settle();
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		settle();
		// The fresh install receives both recipes that the first install uploaded.
		assertEquals(2, recipes().getCount());
		// a later edit on the other install
		Thread.sleep(1100);
		list.onRecipeSelected(((RecipeList_frag.recipeListItem) recipes().getItemAtPosition(1)).id);
		settle();
		// its mash and sparge steps came along, so none had to be made up on loading
		assertFalse(view.curRecipe.isUpdated);
		view.curRecipe.setRecipeName("Shared v2");
		view.getView().findViewById(R.id.edit_btn_save).performClick();
		settle();
		list.onRecipeSelected(((RecipeList_frag.recipeListItem) recipes().getItemAtPosition(0)).id);
		settle();
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		settle();

		switchInstall(otherInstall);
		open();
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		settle();
		// Back on the first install, the deleted recipe is gone and the renamed one replaced the
		// local copy.
		assertEquals(1, recipes().getCount());
		assertEquals("Shared v2", recipes().getItemAtPosition(0).toString());

		// A token that the server does not know leads to a refusal, and its reason is shown as the
		// toast.
		prefs().edit().putString("UserCrypt", "not-a-token").commit();
		shadowOf(list).clickMenuItem(R.id.menu_sync_recipes);
		settle();
		assertEquals("Unknown user. Please log in again.", ShadowToast.getTextOfLatestToast());
	}
}
