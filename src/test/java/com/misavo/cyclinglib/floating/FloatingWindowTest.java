/*
 * Tests FloatingWindowService, the overlay that shows time, speed and mileage while Unity's
 * activity is in the background. showFloating takes "address|service|characteristic|flag", starts
 * the service in the foreground and binds it through UnityBridge. Stopping the activity shows the
 * window and opens a GATT connection to the address; resuming hides the window and closes the
 * connection. Notifications are parsed into packet when the flag is 1 and counted as revolutions
 * when it is 0. A main-looper ticker updates the display and saves a snapshot, and updateSportData
 * and dismissFloating adjust or end the session.
 */
package com.misavo.cyclinglib.floating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.misavo.cyclinglib.AppTest;
import com.misavo.cyclinglib.CommonApi;
import com.misavo.cyclinglib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Date;
import java.util.UUID;

public class FloatingWindowTest extends AppTest {
    /**
     * Device address used by every test; each connection is checked against it.
     */
    static final String BIKE = "AA:BB:CC:DD:EE:FF";
    ServiceController<FloatingWindowService> serviceController;
    FloatingWindowService service;

    @Before
    public void clearBridge() {
        UnityBridge.serviceBinder = null;
        UnityBridge.displayOffset.timeOffset = 0;
        UnityBridge.displayOffset.mileageOffset = 0;
    }

    @After
    public void destroyService() {
        // Destroying the service ends its window and its main-looper ticks, so they don't reach
        // the next test.
        if (serviceController != null) serviceController.destroy();
    }

    /** showFloating with overlay permission; the system then runs the service it was asked to start. */
    void startFloating(String data) {
        // With overlay permission already granted, showFloating skips its explanation dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(activity, FloatingWindowService.class);
        serviceController = Robolectric.buildService(FloatingWindowService.class, intent).create();
        // Makes bindService connect to this controller's service, so binding and starting share
        // one instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, FloatingWindowService.class), serviceController.get().onBind(intent));
        api.showFloating("Float", "OnFloat", data);
        // Delivers the start intent that showFloating issued, because Robolectric does not run
        // started services on its own.
        serviceController.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 1);
        service = serviceController.get();
        // Runs the bind callback and any other posted work.
        idle();
    }

    void tick() {
        // Advances the main-looper clock by 100 ms and runs whatever falls due, such as ticker
        // steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    String shown(int id) {
        // Displayed values end in a space, as the assertions show.
        return ((TextView) service.floatView.findViewById(id)).getText().toString();
    }

    /**
     * Starts the window for the given service and characteristic strings, goes to the background
     * and lets the bike connect: a service holding a notifying characteristic with its 0x2902
     * descriptor, whose notification must be switched on.
     */
    BluetoothGattCharacteristic connectBike(String uuids) {
        startFloating(BIKE + "|" + uuids);
        // Sending the activity to the background is what shows the window and opens the
        // connection.
        controller.pause().stop();
        BluetoothGattService bikeService = new BluetoothGattService(UUID.fromString("00001826-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("00002ad2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(FloatingWindowService.descriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        bikeService.addCharacteristic(characteristic);
        shadowOf(service.gatt).addDiscoverableService(bikeService);
        shadowOf(service.gatt).notifyConnection(BIKE);
        // The last write must be the notification-enable value, which proves the descriptor was
        // written after discovery.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(service.gatt).getLatestWrittenBytes());
        return characteristic;
    }

    void notify(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        // The cast keeps the low eight bits, so values from 128 to 255, such as 0xFF, still fit in
        // a byte.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        // Calls the callback directly, as the Bluetooth stack does when a notification arrives.
        service.gattCallback.onCharacteristicChanged(service.gatt, characteristic);
    }

    @Test
    public void showFloatingAsksForOverlayPermissionAndStartsOnlyOnGrant() {
        ShadowSettings.setCanDrawOverlays(false);
        // Runs once with the permission refused and once with it granted. Each time, the dialog's
        // button opens the overlay settings for this package, and the service starts on the next
        // resume only if the permission was granted.
        for (boolean granted : new boolean[]{false, true}) {
            api.showFloating("Float", "OnFloat", BIKE + "|1826|2AD2|1");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("权限使用目的", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:com.misavo.cyclingsporthm", settings.getDataString());
            ShadowSettings.setCanDrawOverlays(granted);
            // The permission is checked when the activity resumes after the settings screen.
            controller.pause().resume();
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(granted, started != null);
        }
    }

    @Test
    public void showFloatingStartsBindsAndCreatesTheWindow() {
        startFloating(BIKE + "|1826|2AD2|1");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground with this titled notification and an icon.
        assertEquals("蓝牙运动悬浮窗服务", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getSmallIcon());
        assertNotNull(FloatingWindowService.lcdTypeface);
        assertSame(service, UnityBridge.serviceBinder.getService());
        // Unity is told "state|1" once the service is bound.
        assertEquals("[Float.OnFloat(state|1)]", unity().toString());
        // The window stays hidden while the activity is in the foreground.
        assertEquals(View.GONE, service.floatView.getVisibility());
        assertSame(FloatingWindowService.lcdTypeface, ((TextView) service.floatView.findViewById(R.id.tv_speed)).getTypeface());
    }

    @Test
    public void backgroundShowsConnectsAndTicksBackHidesAndReports() {
        startFloating(BIKE + "|1826|2AD2|0");
        // Two background rounds; only the second also receives one notification.
        for (int revolutions = 0; revolutions < 2; revolutions++) {
            controller.pause().stop();
            assertEquals(View.VISIBLE, service.floatView.getVisibility());
            BluetoothGatt gatt = service.gatt;
            // Each round opens a new connection to the configured address.
            assertEquals(BIKE, gatt.getDevice().getAddress());
            // Moving startTime 3 s back makes the next tick report at least 3 s elapsed.
            service.startTime -= 3000;
            tick();
            assertTrue(service.elapsedTime >= 3);
            if (revolutions > 0) notify(new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), 1, 2, 3, 4, 5);

            controller.restart().resume();
            assertEquals(View.GONE, service.floatView.getVisibility());
            // Returning to the foreground closes the connection and drops it.
            assertNull(service.gatt);
            assertTrue(shadowOf(gatt).isClosed());
            float elapsed = service.elapsedTime;
            tick();
            // It also stops the clock, so a tick leaves elapsedTime unchanged.
            assertEquals(elapsed, service.elapsedTime, 0);
        }
        // Across both rounds there is the start message plus one sport-data report, whose pattern
        // pins the elapsed seconds, then 1, then two zero values.
        assertEquals(2, unity().size());
        assertTrue(unity().get(1).matches("Float\\.OnFloat\\(updateSportData\\|\\d+\\.\\d+\\|1\\|0\\.0\\|0\\.0\\)"));
    }

    @Test
    public void bikeNotifiesEnabledThenPacketsParsedByFlagBits() {
        // A full 128-bit service UUID with a short characteristic UUID; the next test uses the
        // opposite forms, so both forms are accepted.
        BluetoothGattCharacteristic data = connectBike("00001826-0000-1000-8000-00805f9b34fb|2AD2|1");

        // Speed 25.50, average speed (skipped), cadence 80, average cadence (skipped), resistance 12,
        // power 150, average power (skipped), then one byte more.
        notify(data, 0xEE, 0, 0xF6, 0x09, 0xFF, 0xFF, 0xA0, 0, 0xFF, 0xFF, 12, 0, 150, 0, 0xFF, 0xFF, 72);
        assertEquals(25.5, service.packet.speed, 1e-9);
        assertEquals(80, service.packet.cadence, 1e-9);
        assertEquals(12, service.packet.resistance);
        assertEquals(150, service.packet.power);
        assertEquals(72, service.packet.heartRate);
        // The service's own cadence follows the packet.
        assertEquals(80, service.cadence, 0);
        // The first packet adds no distance, since there is no earlier update to measure from.
        assertEquals(0, service.packet.distance, 0);

        // Backdating the last update makes the next packet span 10 s.
        service.packet.lastUpdate = new Date(System.currentTimeMillis() - 10000);
        notify(data, 0x40, 0, 0xF6, 0x09, 150, 0);
        // After this packet, cadence reads 0 and the cadence history still has one entry, while
        // the speed history has two.
        assertEquals(0, service.packet.cadence, 0);
        // 25.5 km/h for 10 s is 25.5 × 10 / 3600 ≈ 0.0708 km.
        assertEquals(25.5 * 10 / 3600, service.packet.distance, 1e-4);
        // This is 150 × 10 = 1500, within 20.
        assertEquals(1500, service.packet.energy, 20);
        assertEquals(service.packet.energy / 1046.0, service.packet.calories, 1e-9);
        assertEquals(2, service.packet.speedHistory.size());
        assertEquals(1, service.packet.cadenceHistory.size());
        // The service's mileage and speed mirror the packet.
        assertEquals((float) service.packet.distance, service.mileage, 0);
        assertEquals(25.5f, service.speed, 0);

        notify(data, 0x40, 0, 0x10, 0x27);
        // The stored speed stays at 25.5 after this packet.
        assertEquals(25.5, service.packet.speed, 1e-9);

        // Total distance (three bytes, skipped) before resistance and power.
        notify(data, 0x70, 0, 0xF6, 0x09, 1, 2, 3, 12, 0, 150, 0);
        assertEquals(12, service.packet.resistance);
        assertEquals(150, service.packet.power);
        // No byte follows power in this packet, so heart rate reads 0.
        assertEquals(0, service.packet.heartRate);
    }

    @Test
    public void deviceWithoutBikeDataCountsRevolutionsFromNotifications() {
        // The opposite UUID forms, with the flag at 0, so notifications are counted rather than
        // parsed.
        BluetoothGattCharacteristic data = connectBike("1826|00002ad2-0000-1000-8000-00805f9b34fb|0");
        // With elapsed time at 0, two notifications give one revolution and leave mileage and
        // calories at 0.
        service.elapsedTime = 0;
        notify(data, 1, 2, 3, 4, 5);
        notify(data, 1, 2, 3, 4, 5);
        assertEquals(1, service.revolutionCount);
        assertEquals(0, service.mileage, 0);
        assertEquals(0, service.calories, 0);
        // The next notification comes 0.4 s after the previous one, with a minute elapsed.
        service.lastUpdateTime = System.currentTimeMillis() - 400;
        service.elapsedTime = 60;
        notify(data, 1, 2, 3, 4, 5);
        assertEquals(2, service.revolutionCount);
        // One revolution in 0.4 s gives 4.3 / 0.4 × 3.6 ≈ 38.7, within 2.
        assertEquals(4.3f / 0.4f * 3.6f, service.speed, 2f);
        // Two revolutions at 0.0043 each give 0.0086.
        assertEquals(2 * 0.0043f, service.mileage, 1e-5f);
        // 66 × (2.5 + 2 × 0.06) / 60 ≈ 2.882.
        assertEquals(66f * (2.5f + 2 * 0.06f) / 60, service.calories, 1e-4f);
        idle();
        // The speed view shows only the integer part.
        assertEquals((int) service.speed + " ", shown(R.id.tv_speed));
    }

    @Test
    public void tickerCountsShowsAndSaves() {
        startFloating(BIKE + "|1826|2AD2|1");
        controller.pause().stop();
        // With cadence 60, ten ticks (1 s) give two revolutions.
        service.cadence = 60;
        for (int i = 0; i < 10; i++) tick();
        assertEquals(2, service.revolutionCount);
        service.cadence = 0;
        // After 3.1 s at cadence 0, one tick at cadence 60 adds only one more revolution.
        for (int i = 0; i < 31; i++) tick();
        service.cadence = 60;
        tick();
        assertEquals(3, service.revolutionCount);

        // 3725 s is 1 h 2 min 5 s, shown as 01:02:05.
        service.startTime = System.currentTimeMillis() - 3725_000;
        service.speed = 25.7f;
        service.mileage = 1.234f;
        UnityBridge.displayOffset.mileageOffset = 1;
        tick();
        assertEquals("01:02:05 ", shown(R.id.tv_time));
        // 25.7 is shown truncated, as 25.
        assertEquals("25 ", shown(R.id.tv_speed));
        // 1.234 plus the offset of 1 is 2.234, shown with two decimals.
        assertEquals("2.23 ", shown(R.id.tv_mileage));
        // 3725 − 3660 = 65 s, shown as 01:05 with no hours field.
        UnityBridge.displayOffset.timeOffset = -3660;
        tick();
        assertEquals("01:05 ", shown(R.id.tv_time));
        ModelMaBiaoData saved = new Gson().fromJson(CommonApi.prefsManager.getString("CurrentMaBiaoData", ""), ModelMaBiaoData.class);
        assertEquals(3, saved.Steps);
        // The snapshot keeps raw values: mileage without its offset, and the real 3725 s.
        assertEquals(1.234f, saved.Mileage, 0);
        assertEquals(3725, saved.StateTime, 1);
    }

    @Test
    public void tickerWithoutBikeDataStopsSpeedAfterQuiet() {
        startFloating(BIKE + "|1826|2AD2|0");
        controller.pause().stop();
        service.speed = 20;
        service.lastUpdateTime = System.currentTimeMillis();
        tick();
        assertEquals(20, service.speed, 0);
        service.lastUpdateTime -= 1500;
        tick();
        assertEquals(0, service.speed, 0);
    }

    @Test
    public void updateSportDataSetsOffsetsAndRestoresSnapshot() {
        // Before the service is running, a single-field call leaves the offset at 0.
        api.updateSportData("5");
        assertEquals(0, UnityBridge.displayOffset.timeOffset, 0);
        startFloating(BIKE + "|1826|2AD2|1");
        service.packet.speed = 30;
        service.packet.calories = 9;
        service.packet.lastUpdate = new Date();
        // Gives the packet a history and calories, which the restore must clear.
        service.packet.pushHistory();
        ModelMaBiaoData snapshot = new ModelMaBiaoData();
        snapshot.Steps = 12;
        snapshot.Mileage = 2.5f;
        snapshot.Calories = 40;
        snapshot.StateTime = 90;
        snapshot.TotalEnergy = 500;
        snapshot.TotalDistance = 2.4f;
        CommonApi.prefsManager.setString("CurrentMaBiaoData", new Gson().toJson(snapshot));

        // Takes the time and mileage offsets from the first two fields and restores the counters
        // from the saved snapshot.
        api.updateSportData("30|1.5|600");
        assertEquals(30, UnityBridge.displayOffset.timeOffset, 0);
        assertEquals(1.5f, UnityBridge.displayOffset.mileageOffset, 0);
        assertEquals(12, service.revolutionCount);
        assertEquals(40, service.calories, 0);
        // The snapshot's 90 s become a start time 90 s in the past.
        assertEquals(System.currentTimeMillis() - 90_000, service.startTime, 1000);
        assertEquals(500, service.packet.energy, 0);
        assertEquals(2.4f, service.packet.distance, 1e-6);
        // Packet calories, last update and speed history are all cleared.
        assertEquals(0, service.packet.calories, 0);
        assertNull(service.packet.lastUpdate);
        assertTrue(service.packet.speedHistory.isEmpty());
        idle();
        assertEquals("00:30 ", shown(R.id.tv_time));
        // Mileage 2.5 plus the 1.5 offset gives 4.00; the time view shows the 30 s offset.
        assertEquals("4.00 ", shown(R.id.tv_mileage));
    }

    @Test
    public void dismissFloatingUnbindsStopsAndRemovesTheWindow() {
        startFloating(BIKE + "|1826|2AD2|1");
        api.dismissFloating();
        // The bridge forgets the binder and unbinds its connection.
        assertNull(UnityBridge.serviceBinder);
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(UnityBridge.connection));
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(FloatingWindowService.class.getName(), stopped.getComponent().getClassName());
        serviceController.destroy();
        // The service is already destroyed here, so destroyService must not destroy it again.
        serviceController = null;
        assertFalse(service.floatView.isAttachedToWindow());
        // Unity is told "state|0", after the start message.
        assertEquals("Float.OnFloat(state|0)", unity().get(1));
    }
}
