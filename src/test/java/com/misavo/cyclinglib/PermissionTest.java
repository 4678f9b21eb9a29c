/*
 * Tests how CommonApi asks for Bluetooth and microphone permissions. While a permission is
 * missing, a call returns 1 and shows an explanation dialog. The dialog's positive button makes
 * the real request, and the system's answer is fed back through the activity's result dispatch.
 * Unity hears back only when a callback target was given, and calls return 0 once everything is
 * granted.
 */
package com.misavo.cyclinglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class PermissionTest extends AppTest {
	/** The system's answer to a request, handed back through the activity. */
	void answer(int requestCode, String[] permissions, int result) {
		// Builds the data the framework delivers after a permission request, giving every
		// permission the same result.
		int[] results = new int[permissions.length];
		Arrays.fill(results, result);
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// The "@android:requestPermissions:" who string makes Activity route this result to its
		// permission-result handling.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
	}

	AlertDialog clickLatestDialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// Clicks the positive button, then idles so the work the click posts runs.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void bluetoothPermissionExplainsThenRequestsThenAnswersUnity() {
		// A return of 1 means the permissions are not yet granted and the explanation dialog is
		// showing.
		assertEquals(1, api.ReqBlueToothPermission("Ble", "OnPermission"));
		clickLatestDialog("权限使用目的");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
				Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

		// The first denial shows the denial dialog, whose button opens this app's details
		// settings; Unity hears nothing yet.
		answer(1001, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
		clickLatestDialog("授予权限失败");
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.misavo.cyclingsporthm", settings.getDataString());
		assertTrue(unity().isEmpty());

		// A second denial goes straight to Unity, with an empty message.
		answer(1001, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
		assertEquals("[Ble.OnPermission()]", unity().toString());
		// A result under code 1002 sends nothing more for this Bluetooth request.
		answer(1002, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
		assertEquals(1, unity().size());
		// The denial dialog was shown once: no more explanations, but still not granted.
		AlertDialog denial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, api.ReqBlueToothPermission("Ble", "OnPermission"));
		assertSame(denial, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void microphonePermissionByDialogOrDirectly() {
		assertEquals(1, api.ReqRecordAudioPermission());
		AlertDialog dialog = clickLatestDialog("权限使用目的");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Without a callback target, this request uses code 1002, and its denial reaches nothing
		// in Unity.
		assertEquals(1002, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

		answer(1002, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
		assertTrue(unity().isEmpty());

		// With a target, the request goes out directly under code 1001 and no dialog is shown.
		assertEquals(1, api.ReqRecordAudioPermission("Mic", "OnMic"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
		// An interrupted request has no results: Unity is answered as after a grant.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1001, Activity.RESULT_CANCELED, null);
		assertEquals("[Mic.OnMic()]", unity().toString());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// A granted answer under the same code answers Unity again.
		answer(1001, request.requestedPermissions, PackageManager.PERMISSION_GRANTED);
		assertEquals("[Mic.OnMic(), Mic.OnMic()]", unity().toString());

		// Once the permission is granted, both forms return 0 and show nothing.
		assertEquals(0, api.ReqRecordAudioPermission());
		assertEquals(0, api.ReqRecordAudioPermission("Mic", "OnMic"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
		assertEquals(0, api.ReqBlueToothPermission("Ble", "OnPermission"));
		// None of the granted calls showed a dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
