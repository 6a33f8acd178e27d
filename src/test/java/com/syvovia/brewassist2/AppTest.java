package com.syvovia.brewassist2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syvovia.server.BrewServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.io.File;

/**
 * What the host does around the app in every test: the server stand-in on a free loopback port,
 * "ServerUrl" pointed at it, AsyncTasks run on demand, and the result of a started screen handed
 * back the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BrewServer server;
	protected RecipeList list;
	protected RecipeView_frag view;
	protected PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startHost() throws Exception {
		server = BrewServer.start(0, new File("stubs/ingredients.json"));
		prefs().edit().putString("ServerUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopHost() {
		ShadowPausedAsyncTask.reset();
		background.shutdown();
		server.stop();
	}

	/** Opens the launcher, as the user starting the app. */
	protected void open() {
		list = Robolectric.setupActivity(RecipeList.class);
		view = (RecipeView_frag) list.getSupportFragmentManager().findFragmentById(R.id.tutview_fragment);
		settle();
	}

	protected ListView recipes() {
		return (ListView) list.findViewById(R.id.listRecipes);
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs pending background work and main-thread messages until nothing is left. */
	protected void settle() {
		do {
			background.runAll();
			shadowOf(getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/** Opens the screen that the given activity started for a result. */
	protected <T extends Activity> Child<T> child(Activity parent, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return new Child<T>(parent, started.intent, Robolectric.buildActivity(type, started.intent).setup().get());
	}

	protected class Child<T extends Activity> {
		final Activity parent;
		final Intent started;
		final T screen;

		Child(Activity parent, Intent started, T screen) {
			this.parent = parent;
			this.started = started;
			this.screen = screen;
		}

		Child<T> type(int id, String text) {
			((EditText) screen.findViewById(id)).setText(text);
			return this;
		}

		/** Clicks a button and, if the screen closed, hands its result to the parent. */
		void click(int id) {
			screen.findViewById(id).performClick();
			settle();
			if (screen.isFinishing()) {
				shadowOf(parent).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				settle();
			}
		}
	}

	protected static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}
}
