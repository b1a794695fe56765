/*
 * Runs as a JUnit test so that Robolectric can supply Android. It asks the package manager for the
 * app's launch intent, loads the named activity class by name and builds it through its full
 * start-up. It then walks the window's view tree, printing every visible non-empty text, and draws
 * the decor view into an ARGB_8888 bitmap that is written out as a PNG. It does not extend
 * ImpactTestBase, so no stub server is started and the singletons are not reset.
 */
package com.jalsalio.impactapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): Android's part played by Robolectric. The Application named in
 * the manifest is created, the launcher activity is started, the texts of its first screen are
 * printed and the screen is saved as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This is null if the manifest declares no launcher activity, and the getComponent call
		// below then throws.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is named only by the manifest, so it is loaded by name and checked to be an
		// Activity before it is built.
		Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + activity.getClass().getName() + ", showing:");
		print(screen);
		// Uses the laid-out size of the decor view; createBitmap throws if either side is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory; the stream fails if the target
		// folder does not exist.
		File png = new File("target/first-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
