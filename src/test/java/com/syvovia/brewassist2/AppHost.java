package com.syvovia.brewassist2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvovia.brewassist2.providers.Brew;
import com.syvovia.freeedition.BrewProvider;
import com.syvovia.server.BrewServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part only: starts the server stand-in on a free loopback port, points "ServerUrl" at
 * it, registers the free edition's provider stand-in, opens the launcher and writes
 * target/recipe-list.png. Run it with `mvn -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		BrewServer server = BrewServer.start(0, new File("stubs/ingredients.json"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
		// the free edition installed beside it, with no recipes to copy
		Robolectric.setupContentProvider(BrewProvider.class, Brew.AUTHORITY);
		RecipeList activity = Robolectric.setupActivity(RecipeList.class);
		shadowOf(getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/recipe-list.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}
}
