/*
 * Drives the brew-day screen and its alarm dialog under Robolectric. savedRecipe writes a style
 * row and a full recipe to the app's database and returns its id. openBrew starts RecipeBrew on
 * that id through the Recipe_Id extra. The alarm helpers read back what the screen scheduled with
 * the system AlarmManager. fireAlarm sends the next scheduled PendingIntent, catches the activity
 * it starts and builds AlarmDialog from that intent, so sound and vibration are checked on the
 * dialog an alarm actually brings up.
 */
package com.syvovia.brewassist2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrewJobsTest {
	/**
	 * The application context backs the database, the alarm and audio services and the intents, so
	 * every helper works against the same state.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** A saved recipe: 10 lb pale malt, 1 oz Cascade for 60 min, 1 oz Saaz at 0 min, two mash hops, one yeast. */
	private long savedRecipe() {
		// The style row is written through its own adapter, which is opened before the update and
		// closed after it, all before the recipe is built.
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.updateStyleInfo(1, "American Amber Ale", "American Ale", 10, "B", "BJCP 2008", "Ale",
				1.045, 1.06, 1.01, 1.015, 25, 40, 10, 17, 4.5, 6.2);
		db.close();
		Recipe recipe = new Recipe(app);
		recipe.setRecipeName("Brew Day");
		recipe.addGrain(new Recipe_Grain("Pale Malt (2 Row) US", "Grain", 1.036, 160, 2, 79));
		recipe.addHop(new Recipe_Hop("Cascade", 5.5, 60, 1.0, "Pellet", "Boil"));
		recipe.addHop(new Recipe_Hop("Saaz", 3.75, 0, 1.0, "Pellet", "Boil"));
		recipe.addHop(new Recipe_Hop("Magnum", 12.0, 60, 0.5, "Pellet", "Mash"));
		recipe.addHop(new Recipe_Hop("Hallertau", 4.0, 60, 0.5, "Pellet", "Mash"));
		recipe.addYeast(new Recipe_Yeast("Safale US-05", 77.0, "Medium", "Ale", "Dry", 59, 75));
		// Steps are built from the grain bill once all ingredients are in. They are built before
		// save so that they are stored with the recipe.
		recipe.setupMashSteps();
		recipe.setupSpargeSteps();
		recipe.save();
		// The id is read after save, and the brew sheet looks the recipe up by it.
		return recipe.getRecipeId();
	}

	private RecipeBrew openBrew(long id) {
		// setup runs the activity through create, start and resume. Idling the main looper then
		// runs whatever the screen posted while it opened.
		RecipeBrew brew = Robolectric.buildActivity(RecipeBrew.class, new Intent(app, RecipeBrew.class).putExtra("Recipe_Id", id)).setup().get();
		shadowOf(getMainLooper()).idle();
		return brew;
	}

	private static String text(RecipeBrew brew, int id) {
		return ((TextView) brew.findViewById(id)).getText().toString();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Request codes of the alarms still to come; one due at once would have fired on a device. */
	private java.util.Set<Integer> alarmCodes() {
		// A TreeSet keeps the codes sorted, so the string form is stable, e.g. "[10001]". The
		// one-second margin drops alarms set for the current moment.
		java.util.Set<Integer> codes = new java.util.TreeSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (alarm.triggerAtTime > System.currentTimeMillis() + 1000) codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		return codes;
	}

	@Test
	public void brewSheetMashStepBoilCancelAndReopen() {
		RecipeBrew brew = openBrew(savedRecipe());
		// opened again, as from the list, the sheet is drawn afresh
		brew.onRecipeSelected(brew.getIntent().getLongExtra("Recipe_Id", -1));
		assertEquals("Brew Day", text(brew, R.id.RecipeName));
		// Rows carry numbered view ids. The first grain row is 1000, the first mash step 4000 and
		// the first boil hop 5000, and each following row is one higher.
		assertEquals("Pale Malt (2 Row) US", ((TextView) brew.findViewById(1000).findViewById(R.id.txtName)).getText().toString());
		assertEquals(2, ((ViewGroup) brew.findViewById(R.id.recipe_non_grains)).getChildCount());
		// the mash hops follow the grain row by row
		assertEquals(1001, ((RelativeLayout.LayoutParams) brew.findViewById(1002).getLayoutParams()).getRules()[RelativeLayout.BELOW]);
		// 3.75 gal at 168.6 F matches the strike figures CalculationsTest works out for 10 lb of
		// grain.
		assertTrue(((TextView) brew.findViewById(4000).findViewById(R.id.txtStep)).getText().toString().startsWith("60Min: Add 3.75gal of 168.6"));

		brew.findViewById(R.id.brew_btn_mash).performClick();
		assertEquals(View.VISIBLE, brew.findViewById(R.id.containerTimer).getVisibility());
		// the rest at once (20000), the fly sparge (0 min) with "The mash is done!" after 60 min
		assertEquals("[20001]", alarmCodes().toString());
		// Taking 61 seconds off a 60-minute count leaves 58:59.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(text(brew, R.id.txtBrewTimer).startsWith("Mash: 58:59"));
		assertTrue(brew.findViewById(4000).findViewById(R.id.btnMashStep).isEnabled());

		((Button) brew.findViewById(4000).findViewById(R.id.btnMashStep)).performClick();
		assertEquals("Current", ((Button) brew.findViewById(4000).findViewById(R.id.btnMashStep)).getText().toString());

		// Starting the boil while mash alarms are pending brings up the delete question first. The
		// positive answer clears them before the boil alarms are set.
		brew.findViewById(R.id.brew_btn_boil).performClick();
		AlertDialog active = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You currently have alarms set. Do you want to delete them?", shadowOf(active).getMessage().toString());
		active.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// the 60 min hop at once (10000), the 0 min hop with the end of the boil; the mash alarms are gone
		assertEquals("[10001]", alarmCodes().toString());
		assertEquals("Boil: 60:00", text(brew, R.id.txtBrewTimer));
		// After a minute the 60-minute hop at 5000 is ticked, while the 0-minute hop at 5001 is
		// not.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(View.VISIBLE, brew.findViewById(5000).findViewById(R.id.imgCheck).getVisibility());
		assertEquals(View.INVISIBLE, brew.findViewById(5001).findViewById(R.id.imgCheck).getVisibility());

		// Opening the sheet again while the boil runs shows a dialog. After its negative answer
		// the boil countdown shows again, now below 60 minutes, hence the "Boil: 5" prefix.
		RecipeBrew again = openBrew(brew.getIntent().getLongExtra("Recipe_Id", -1));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(text(again, R.id.txtBrewTimer).startsWith("Boil: 5"));

		// Cancelling clears every pending request code, shows a toast and hides the timer.
		again.findViewById(R.id.brew_btn_cancel_alarms).performClick();
		assertEquals("Alarms canceled.", ShadowToast.getTextOfLatestToast());
		assertTrue(alarmCodes().isEmpty());
		assertEquals(View.GONE, again.findViewById(R.id.containerTimer).getVisibility());
	}

	/**
	 * Uses a new saved recipe, starts the mash and sends the first scheduled alarm by hand. Idling
	 * lets the alarm's target start the dialog activity, whose Message extra must equal the given
	 * text.
	 */
	private AlarmDialog fireAlarm(String message) throws Exception {
		openBrew(savedRecipe()).findViewById(R.id.brew_btn_mash).performClick();
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(getMainLooper()).idle();
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(message, shown.getStringExtra("Message"));
		return Robolectric.buildActivity(AlarmDialog.class, shown).setup().get();
	}

	@Test
	public void brewSheetDecoctsTheDecoctionSteps() {
		Recipe recipe = new Recipe(app);
		recipe.Load(savedRecipe());
		recipe.setMashMethod("Single Decoction");
		recipe.setupMashSteps();
		recipe.save();
		RecipeBrew brew = openBrew(recipe.getRecipeId());
		assertTrue(((TextView) brew.findViewById(4001).findViewById(R.id.txtStep)).getText().toString().startsWith("60Min: Decoct with"));
	}

	@Test
	public void alarmPlaysTheToneUntilDone() throws Exception {
		// ShadowMediaPlayer needs media info for the tone's resource URI, here 200 ms long, before
		// it can prepare that source. The music stream is also given a volume of 5.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.bing),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		MediaPlayer[] created = new MediaPlayer[1];
		// The listener stores each player as it is created, so created[0] always holds the newest
		// one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		AlarmDialog dialog = fireAlarm("Add 3.75gal of 168.6\u00B0F water to hit 155.0\u00B0F");
		assertEquals("Add 3.75gal of 168.6\u00B0F water to hit 155.0\u00B0F", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		MediaPlayer player = created[0];
		// The first player plays and loops until Done, which stops it and finishes the dialog.
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		dialog.findViewById(R.id.done).performClick();
		assertFalse(player.isPlaying());
		assertTrue(dialog.isFinishing());
		// closed without Done, as with Back
		Robolectric.buildActivity(AlarmDialog.class, new Intent(app, AlarmDialog.class).putExtra("Message", "Stir the mash.")).setup().pause().stop().destroy();
		// By now the listener has put the second dialog's player in created[0]. Its END state
		// shows it was released when that dialog was destroyed without Done.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
	}

	@Test
	public void alarmVibratesOnceOrUntilDoneBySetting() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.bing),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The vibrator's shadow records the repeat index, the length and whether the vibration was
		// cancelled.
		ShadowVibrator vibrator = Shadow.extract(app.getSystemService(Context.VIBRATOR_SERVICE));
		AlarmDialog dialog = fireAlarm("Add 3.75gal of 168.6\u00B0F water to hit 155.0\u00B0F");
		// In vibrate ringer mode the repeat index 0 loops the pattern until Done cancels it.
		assertEquals(0, vibrator.getRepeat());
		dialog.findViewById(R.id.done).performClick();
		assertTrue(vibrator.isCancelled());

		// With VibrateOption stored as 0, the next dialog vibrates once for 700 ms.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("VibrateOption", 0).commit();
		Robolectric.buildActivity(AlarmDialog.class, new Intent(app, AlarmDialog.class).putExtra("Message", "Stir the mash.")).setup();
		assertEquals(700, vibrator.getMilliseconds());
	}
}
