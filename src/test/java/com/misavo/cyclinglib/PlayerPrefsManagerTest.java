/*
 * Checks that PlayerPrefsManager stores values in the private "IUnityPlayerPrefs" preferences
 * file, that deleteKey drops a single key, and that deleteAll drops every key, so later reads
 * return their defaults.
 */
package com.misavo.cyclinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

public class PlayerPrefsManagerTest extends AppTest {

	@Test
	public void storesReadsAndDeletesInUnityPrefsFile() {
		PlayerPrefsManager prefs = CommonApi.prefsManager;
		prefs.setBoolean("sound", true);
		prefs.setFloat("weight", 62.5f);
		prefs.setInt("level", 3);
		prefs.setString("name", "rider");
		assertTrue(prefs.getBoolean("sound", false));
		assertEquals(62.5f, prefs.getFloat("weight", 0), 0);
		assertEquals(3, prefs.getInt("level", 0));
		// Read through SharedPreferences rather than the manager, to prove which file holds the
		// values.
		assertEquals("rider", activity.getSharedPreferences("IUnityPlayerPrefs", Context.MODE_PRIVATE).getString("name", null));

		prefs.deleteKey("level");
		assertEquals(-1, prefs.getInt("level", -1));
		assertEquals("rider", prefs.getString("name", ""));
		prefs.deleteAll();
		assertFalse(prefs.getBoolean("sound", false));
		assertEquals("", prefs.getString("name", ""));
	}
}
