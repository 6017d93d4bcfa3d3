/*
 * Launches MainActivity under Robolectric with native graphics after granting every permission the
 * manifest requests. It prints the class of the fragment in the container and the text of every
 * visible TextView, found depth-first from the decor view. It then draws the decor view into a
 * bitmap and saves it as a PNG under target.
 */
package com.caldalix.skinbetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part as a phone would (install grants the manifest's permissions,
 * the launcher starts MainActivity), prints the screen shown and saves a screenshot of it.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// requestedPermissions is filled only because GET_PERMISSIONS is asked for. Granting the
		// whole list mirrors an install-time grant.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the screen's animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		System.out.println("Screen: " + activity.getSupportFragmentManager()
				.findFragmentById(R.id.container).getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Sized from the decor view after layout, so the screenshot matches what was laid out on
		// screen.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// A hidden or gone view skips its whole subtree, so texts under it are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
