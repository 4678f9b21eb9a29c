/*
 * Adapts the newer BLE ScanCallback to the legacy LeScanCallback held by the UnityBluetoothLE
 * instance. Single and batched results both reach its onLeScan with the device, the RSSI and the
 * raw advertisement bytes.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.misavo.cyclinglib.UnityBluetoothLE;

import java.util.List;
import java.util.Objects;

public final class BluetoothScanCallback extends ScanCallback {
    public final UnityBluetoothLE bluetooth;
    public BluetoothScanCallback(UnityBluetoothLE unityBluetoothLE) {
        super();
        bluetooth = unityBluetoothLE;
    }
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // leCallback is read again for each result, so replacing it on the bluetooth object
        // applies from the next result.
        BluetoothAdapter.LeScanCallback callback = bluetooth.leCallback;
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        // requireNonNull throws NullPointerException when a result has no scan record.
        byte[] data = Objects.requireNonNull(result.getScanRecord()).getBytes();
        callback.onLeScan(device, rssi, data);
    }
    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        // Results are forwarded one at a time, in list order.
        for (ScanResult scanResult : results) {
            BluetoothAdapter.LeScanCallback callback = bluetooth.leCallback;
            BluetoothDevice device = scanResult.getDevice();
            int rssi = scanResult.getRssi();
            byte[] data = Objects.requireNonNull(scanResult.getScanRecord()).getBytes();
            callback.onLeScan(device, rssi, data);
        }
    }
}
