/*
 * Starts the app's launcher screen against a local mall server, waits for it to load, then dumps
 * its visible texts and a PNG of its window.
 */
package com.garrotro;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import server.MallServer;

/**
 * The start command (see README): runs the backend stand-in, launches the manifest's launcher activity
 * with mall.server pointing at it, prints the texts the screen shows and writes target/home.png.
 * Not part of the test run (surefire excludes it); `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system choose a free port when no port property is given.
		MallServer server = MallServer.start(Integer.getInteger("port", 0));
		System.setProperty("mall.server", "http://127.0.0.1:" + server.port());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is looked up from the manifest's launch intent, so a change of
		// launcher needs no change here.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// 60 rounds of 50 ms give about 3 seconds of real time for background requests to answer,
		// each round running whatever they posted to the main looper.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + cls.getSimpleName() + " on " + System.getProperty("mall.server"));
		print(root);
		// The window is measured 480 px wide exactly and at most 1600 px tall, and the bitmap
		// takes the measured size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bmp = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/home.png");
		// target may not exist yet when the run starts, so it is created first.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// The server is stopped only on the normal path; a failure above leaves it running until
		// the process ends.
		server.stop();
	}

	/**
	 * Walks the tree depth first, skipping any view that is not VISIBLE together with its whole
	 * subtree, and prints only non-empty texts.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
