/*
 * Base for the Robolectric tests. Before each test it marks the device as having Bluetooth LE,
 * runs the Unity activity through setup and takes the CommonApi the activity publishes. Messages
 * meant for Unity are read back from the log tag "Unity".
 */
package com.misavo.cyclinglib;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.MyUnityPlayerActicity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches the app on a device with Bluetooth LE, as Unity's host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<MyUnityPlayerActicity> controller;
	protected MyUnityPlayerActicity activity;
	protected CommonApi api;

	@Before
	public void launch() {
		// This is set before the activity is built, so the activity's start-up already sees the
		// feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		controller = Robolectric.buildActivity(MyUnityPlayerActicity.class).setup();
		activity = controller.get();
		api = MyUnityPlayerActicity.commonApi;
	}

	/** Runs what the main thread has been handed. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Unity received, each as "object.method(message)". */
	protected static List<String> unity() {
		// Idles first, so messages posted to the main thread are logged before they are read.
		idle();
		List<String> messages = new ArrayList<>();
		// Returns every message logged so far, not only new ones, which is why tests compare sizes
		// and indexes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}
}
