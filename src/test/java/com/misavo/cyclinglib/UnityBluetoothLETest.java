/*
 * Checks the UnityBluetoothLE scan path end to end. Results handed to its scanCallback, one at a
 * time or in a batch, reach Unity in arrival order as "address|name|rssi". startScan registers
 * exactly one callback with the scanner, and stopScan removes it.
 */
package com.misavo.cyclinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;

import java.util.Arrays;

public class UnityBluetoothLETest extends AppTest {

	/**
	 * Builds a result for the device at the given address, with the name set on its shadow, a
	 * fixed minimal scan record and a timestamp of 0.
	 */
	ScanResult result(String address, String name, int rssi) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi, 0);
	}

	@Test
	public void scanHandsEachDeviceToUnityUntilStopped() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
		// Sets the Unity target that UnityBluetoothLE reads from CommonApi; the permissions are
		// granted first, so no dialog intervenes.
		api.ReqBlueToothPermission("Ble", "OnDevice");
		UnityBluetoothLE ble = new UnityBluetoothLE();
		ble.startScan();
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

		// Calls the callback directly, as the scanner would on a match.
		ble.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:01", "Bike", -60));
		ble.scanCallback.onBatchScanResults(Arrays.asList(result("AA:BB:CC:DD:EE:02", "Trainer", -70),
				result("AA:BB:CC:DD:EE:03", "Rower", -80)));
		assertEquals(Arrays.asList("Ble.OnDevice(AA:BB:CC:DD:EE:01|Bike|-60)", "Ble.OnDevice(AA:BB:CC:DD:EE:02|Trainer|-70)",
				"Ble.OnDevice(AA:BB:CC:DD:EE:03|Rower|-80)"), unity());

		ble.stopScan();
		assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
	}
}
