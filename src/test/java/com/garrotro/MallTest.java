package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import server.MallServer;

/** Runs the app against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTest {
	protected MallServer server;

	@Before
	public void startServer() throws Exception {
		server = MallServer.start(0);
		outOfReach(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app at a port where nothing listens (true), or back at the stand-in (false). */
	protected void outOfReach(boolean out) {
		System.setProperty("mall.server", "http://127.0.0.1:" + (out ? 1 : server.port()));
	}

	/** Whether the screen's loading dialog pBar is up. */
	protected boolean loading(Activity a) {
		return ((android.app.Dialog) ReflectionHelpers.getField(a, "pBar")).isShowing();
	}

	/** Idles the main looper until cond holds (worker threads reply through Handlers), at most 10 s. */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting");
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Follows the activity that from started last into a running screen of class cls. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	/** A member already logged in, as UserLogin leaves the preferences. */
	protected void loggedIn(String name) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", name).putString("username", name).putBoolean("islogin", true).commit();
	}

}
