/*
 * Foreground service that shows a draggable EasyFloat window and reads ride data from a Bluetooth
 * LE device over GATT. connectDevice opens the link. The callback then discovers services and
 * enables notifications on the service and characteristic named in UnityBridge.device. Each
 * notification updates the public speed, mileage, cadence and calorie fields. When sendsBikeData
 * is set, the fields come from a flag-driven packet parsed into SportData; otherwise each
 * notification spaced at least 200 ms from the last one counts as one revolution. updateDisplay
 * renders these fields, plus UnityBridge.displayOffset, into the window. For this reason
 * UnityBridge.device must be set before any GATT callback runs.
 */
package com.misavo.cyclinglib.floating;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.core.app.NotificationCompat;

import app.sport.FloatCallbacks;
import app.sport.ServiceTickTask;
import app.sport.SportData;
import app.sport.StatsTicker;

import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.misavo.cyclinglib.R;

import java.util.Locale;
import java.util.UUID;

public class FloatingWindowService extends Service {
    /**
     * This class never assigns it, and updateDisplay does nothing while it is null.
     */
    public View floatView;

    /**
     * onDestroy removes any pending posts of this task from mainHandler.
     */
    public StatsTicker timerTask;
    public long startTime;
    public BluetoothGatt gatt;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time in ms of the last counted revolution. Because it starts at 0, the first notification
     * always passes the 200 ms check.
     */
    public long lastUpdateTime = 0;

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902 in the Bluetooth base UUID);
     * writing to it turns on notifications at the device.
     */
    public final static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //功能数据
    public int revolutionCount;
    /**
     * updateDisplay treats elapsedTime as seconds.
     */
    public float elapsedTime = 0, speed = 0, mileage = 0, calories = 0, cadence=0, revolutionTime=0, idleTime = 0;
    public boolean countOnResume = true;
    /**
     * Static so that FloatTextView constructors can read it; each onStartCommand reloads it.
     */
    public static Typeface lcdTypeface;
    /**
     * Reused for every bike-data notification; its per-packet fields are zeroed before each parse.
     */
    public final SportData packet = new SportData();

    /**
     * Example: elapsedTime 3725.6 with a zero offset gives 3725 s, which becomes hours 1, then 125
     * s left, so "01:02:05". Under one hour the hour part is omitted, so 125 s shows "02:05".
     * Speed is truncated to an int, and mileage shows two decimals.
     */
    public void updateDisplay() {
        if (floatView == null)
            return;
        // 时间格式：[hh:]mm:ss
        int totalSeconds = (int) (elapsedTime + UnityBridge.displayOffset.timeOffset);
        int hours = (int) Math.floor(totalSeconds / 3600.0f);
        String hourStr = "";
        if (hours > 0) {
            hourStr = (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":";
            // Taking the hours away keeps the minutes below 60.
            totalSeconds -= hours * 3600;
        }
        int minutes = (int) Math.floor(totalSeconds / 60.0f);
        String minuteStr = (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + ":";
        int seconds = totalSeconds % 60;
        String timeStr = hourStr + minuteStr + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
        ((FloatTextView) floatView.findViewById(R.id.tv_time)).setText(String.format(Locale.ENGLISH, "%s ", timeStr));
        ((FloatTextView) floatView.findViewById(R.id.tv_speed)).setText(String.format(Locale.ENGLISH, "%d ", (int) speed));
        ((FloatTextView) floatView.findViewById(R.id.tv_mileage)).setText(String.format(Locale.ENGLISH, "%.2f ", mileage + UnityBridge.displayOffset.mileageOffset));
    }

    @Override
    public void onDestroy() {
        // The GATT link is closed first so that no further notifications post tick tasks while the
        // window is torn down.
        closeGatt();
        mainHandler.removeCallbacks(timerTask);
        EasyFloat.dismiss();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lcdTypeface = Typeface.createFromAsset(getAssets(), "fonts/lcdd.ttf");
        // From API 26 a service started with startForegroundService must call startForeground, and
        // that call needs a notification channel; UnityBridge uses that start path only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("FLOAT_CHANNEL", "Floating Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "FLOAT_CHANNEL")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle("蓝牙运动悬浮窗服务").build();
            startForeground(1, notification);
        }
        // FloatCallbacks gets this service so that it can reach the window and the fields.
        EasyFloat.with(this)
                .setLayout(R.layout.float_view)
                .setShowPattern(ShowPattern.BACKGROUND)
                .setDragEnable(true)
                .setLayoutChangedGravity(Gravity.END)
                .registerCallbacks(new FloatCallbacks(this))
                .show();
        // Reset on every start command, including restarts.
        startTime = System.currentTimeMillis();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind. It hands out the service.
        return new LocalBinder();
    }

    /**
     * Only works in the same process; getService hands back this instance directly.
     */
    public final class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    /**
     * Disconnects, then releases the client. Nulling the field makes repeat calls do nothing.
     */
    public void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * A null or empty address is ignored. autoConnect is true, so the link is made whenever the
     * device comes in range. On API 23 and later the LE transport is forced. A missing permission
     * is rethrown unchecked.
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(String address) {
        try {
            if (TextUtils.isEmpty(address))
                return;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            Log.d("FloatingWindowService", "connectToBluetoothDevice = " + address);
            //连接设备，开始回调
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(this, true, gattCallback);
            }
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public final GattCallback gattCallback = new GattCallback();

    /**
     * Drives the link in three steps: connected leads to service discovery, which leads to the
     * notification subscription, which leads to notifications being parsed.
     */
    final class GattCallback extends BluetoothGattCallback {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("FloatingWindowService", "onConnectionStateChange status = " + status);
            // Other states are only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {//已连接设备
                try {
                    // 回调成功，开始发现服务
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is ignored, so no notifications are enabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 获取服务
                UUID uuid = null;
                String serviceUuid = UnityBridge.device.serviceUuid;
                // A 36-character UUID is used as is. Up to 8 characters are zero-padded onto the
                // Bluetooth base UUID; for example, "1826" becomes
                // "00001826-0000-1000-8000-00805f9b34fb". Any other length leaves uuid null.
                if (serviceUuid.length() == 36) {
                    uuid = UUID.fromString(serviceUuid);
                } else if (serviceUuid.length() <= 8) {
                    serviceUuid = "00000000".substring(0, 8 - serviceUuid.length()) + serviceUuid + "-0000-1000-8000-00805f9b34fb";
                    uuid = UUID.fromString(serviceUuid);
                }
                BluetoothGattService svr = gatt.getService(uuid);
                if (svr != null) {
                    // 获取对应特性
                    uuid = null;
                    String characteristicUuid = UnityBridge.device.characteristicUuid;
                    // The same expansion rules as for the service UUID.
                    if (characteristicUuid.length() == 36) {
                        uuid = UUID.fromString(characteristicUuid);
                    } else if (characteristicUuid.length() <= 8) {
                        characteristicUuid = "00000000".substring(0, 8 - characteristicUuid.length()) + characteristicUuid + "-0000-1000-8000-00805f9b34fb";
                        uuid = UUID.fromString(characteristicUuid);
                    }
                    BluetoothGattCharacteristic bgChar = svr.getCharacteristic(uuid);
                    if (bgChar != null) {
                        try {
                            // 激活收听通知标志
                            gatt.setCharacteristicNotification(bgChar, true);
                            // 激活收听通知描述符
                            BluetoothGattDescriptor descriptor = bgChar.getDescriptor(descriptorUuid);
                            // Without the descriptor only the local flag is set, and the write
                            // that tells the device to send notifications is skipped.
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        } catch (SecurityException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Packets shorter than 5 bytes are dropped in both modes, including the
            // revolution-count mode.
            if (data == null || data.length < 5)
                return;
            if (UnityBridge.device.sendsBikeData) {
                // 按首字节标志位依次解析各字段
                if (data.length >= 3) {
                    try {
                        byte flags = data[0];
                        packet.speed = 0;
                        packet.cadence = 0;
                        packet.resistance = 0;
                        packet.power = 0;
                        packet.heartRate = 0;
                        // A one-element array gives a mutable cursor that the reads can share.
                        // Parsing starts at byte 2, after the flag bytes.
                        int[] offset = {2};
                        // Speed comes first and is in hundredths, so a raw 2550 becomes 25.5.
                        if (data.length >= 4)
                            packet.speed = SportData.readUnsignedShort(data, offset) / 100.0;
                        // 未使用的字段只读取以移动偏移
                        if ((flags & 0x02) != 0 && data.length >= offset[0] + 2)
                            SportData.readUnsignedShort(data, offset);
                        // Optional fields appear in flag-bit order. A field whose bit is set must
                        // still be read to keep the later fields aligned. A flagged field that
                        // does not fit in the packet is neither read nor skipped.
                        if ((flags & 0x04) != 0 && data.length >= offset[0] + 2)
                            packet.cadence = SportData.readUnsignedShort(data, offset) / 2.0;
                        if ((flags & 0x08) != 0 && data.length >= offset[0] + 2)
                            SportData.readUnsignedShort(data, offset);
                        if ((flags & 0x10) != 0 && data.length >= offset[0] + 3)
                            offset[0] += 3; // total distance, three bytes
                        if ((flags & 0x20) != 0 && data.length >= offset[0] + 2)
                            packet.resistance = SportData.readUnsignedShort(data, offset);
                        if ((flags & 0x40) != 0 && data.length >= offset[0] + 2)
                            packet.power = SportData.readUnsignedShort(data, offset);
                        if ((flags & 0x80) != 0 && data.length >= offset[0] + 2)
                            SportData.readUnsignedShort(data, offset);
                        // Any byte left after the flagged fields becomes heartRate.
                        if (data.length > offset[0])
                            packet.heartRate = data[offset[0]++];
                        packet.updateMetrics();
                        packet.pushHistory();
                    } catch (Exception e) {
                        System.out.println("解析错误: " + e.getMessage());
                    }
                }
                Log.d("FloatingWindowsService", packet.toString());
                // Bike mode copies the values but, unlike the other branch, posts no
                // ServiceTickTask.
                cadence = (float) packet.cadence;
                speed = (float) packet.speed;
                mileage = (float) packet.distance;
            } else { //记步逻辑
                long currentTime = System.currentTimeMillis();
                long interval = currentTime - lastUpdateTime;
                // Notifications less than 200 ms after the last counted one are dropped without
                // updating lastUpdateTime.
                if (interval >= 200) {
                    ++revolutionCount;
                    // Averaged over the whole elapsed time; taken as 0 while elapsedTime is 0.
                    // For example, 120 counts in 60 s gives 120 rpm.
                    float rpm = elapsedTime > 0 ? 60 * revolutionCount / elapsedTime : 0;
                    // Treats 4.3 m as covered during the interval. For example, 500 ms gives 4.3 /
                    // 0.5 × 3.6 = 30.96 km/h.
                    speed = 4.3f / (interval / 1000.0f) * 3.6f;//KMH
                    // elapsedTime cancels out, so this equals revolutionCount * 0.0043 (0 while
                    // elapsedTime is 0). For example, 1000 counts give 4.3.
                    mileage = 4.3f * rpm / 60 * 3.6f * elapsedTime / 3600;
                    // For example, rpm 60 over 3600 s gives 66 × (2.5 + 3.6) × 1 = 402.6.
                    calories = (66.0f) * (2.5f + rpm * 0.06f) * elapsedTime / 3600;
                    lastUpdateTime = currentTime;
                    // Each counted revolution posts a new tick task to run on the main thread.
                    mainHandler.post(new ServiceTickTask(FloatingWindowService.this));
                }
            }
        }
    }
}
