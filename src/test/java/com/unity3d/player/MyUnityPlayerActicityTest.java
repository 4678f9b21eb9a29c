/*
 * Drives the launcher activity under Robolectric and checks its whole start-up in one pass: the
 * static CommonApi points back at the activity, a headset-plug receiver is registered with no
 * headset reported, prefsManager round-trips a value, and the dialog's positive button finishes
 * the activity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.misavo.cyclinglib.CommonApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher activity makes CommonApi; without Bluetooth LE its dialog quits Unity. */
@RunWith(RobolectricTestRunner.class)
public class MyUnityPlayerActicityTest {

    @Test
    public void launchCreatesCommonApiAndQuitsWithoutBluetoothLe() {
        // setup() runs create, start and resume, so everything the activity does on launch,
        // including showing the dialog, has happened before the assertions.
        MyUnityPlayerActicity activity = Robolectric.buildActivity(MyUnityPlayerActicity.class).setup().get();
        CommonApi api = MyUnityPlayerActicity.commonApi;
        assertSame(activity, api.activity);
        assertSame(api, CommonApi.current);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertFalse(api.headsetReceiver.headsetPlugged);
        CommonApi.prefsManager.setInt("launched", 1);
        assertEquals(1, CommonApi.prefsManager.getInt("launched", 0));

        // Only the most recent dialog is looked at, so a later dialog shown during launch would be
        // the one checked here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper, so isFinishing is read only
        // after that work is done.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
