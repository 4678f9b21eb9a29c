/*
 * Relays Bluetooth LE scan results to Unity. startScan registers scanCallback with the default
 * adapter's LE scanner, and each device found becomes one message to the target held in
 * CommonApi.callbackObject and callbackMethod. stopScan unregisters that same scanCallback
 * instance, so it only takes effect after startScan.
 */
package com.misavo.cyclinglib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.device.BluetoothScanCallback;

import com.unity3d.player.UnityPlayer;

/**
 * LE scan for Unity: each device found goes to CommonApi's callback target as "address|name|rssi".
 */
public final class UnityBluetoothLE {
	
	public final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
		@SuppressLint("MissingPermission")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// A device with no name puts the text "null" in the middle field.
			UnityPlayer.UnitySendMessage(CommonApi.callbackObject, CommonApi.callbackMethod, device.getAddress() + "|" + device.getName() + "|" + rssi);
		}
	};
	/**
	 * Field initializers run in textual order, so leCallback is already set when this instance is
	 * handed over.
	 */
	public final BluetoothScanCallback scanCallback = new BluetoothScanCallback(this);
	
	@SuppressLint("MissingPermission")
	public void startScan() {
		BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
	}
	
	@SuppressLint("MissingPermission")
	public void stopScan() {
		BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
	}
}
