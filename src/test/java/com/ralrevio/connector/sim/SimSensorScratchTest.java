package com.ralrevio.connector.sim;

import static com.ralrevio.connector.sim.SimSensor.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Scratch check of the sensor stand-in through plain Android calls (to be replaced by the connector's tests). */
@RunWith(RobolectricTestRunner.class)
public class SimSensorScratchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private final List<byte[]> values = new ArrayList<>();

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatts.add(g);
            events.add("state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                assertTrue(g.discoverServices());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            gatts.add(g);
            events.add("discovered " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            gatts.add(g);
            events.add("descriptor " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            events.add("written " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            gatts.add(g);
            values.add(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            gatts.add(g);
            values.add(c.getValue());
        }
    };

    private BluetoothGatt connect(SimSensor sensor) {
        SimSensor.radioOn();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        List<BluetoothDevice> found = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        BluetoothAdapter.LeScanCallback scan = (device, rssi, record) -> {
            found.add(device);
            records.add(record);
        };
        assertTrue(adapter.startLeScan(scan));
        sensor.advertise(-55);
        adapter.stopLeScan(scan);
        sensor.advertise(-55);
        assertEquals(1, found.size());
        byte[] r = records.get(0);
        int i = 0;
        while (r[i + 1] != 0x03) {
            i += r[i] + 1;
        }
        assertEquals(sensor.kind.service, (r[i + 2] & 0xFF) | (r[i + 3] & 0xFF) << 8);

        BluetoothGatt gatt = found.get(0).connectGatt(context, false, callback);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("state 2", "discovered 0"), events);
        assertSame(gatt, sensor.getGatt());
        return gatt;
    }

    private void enable(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        assertTrue(gatt.setCharacteristicNotification(c, true));
        BluetoothGattDescriptor cccd = c.getDescriptor(uuid(0x2902));
        cccd.setValue(value);
        assertTrue(gatt.writeDescriptor(cccd));
    }

    @Test
    public void heartRateBeltAdvertisesConnectsNotifiesAndIsRead() {
        SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 7", "C0:FF:EE:00:00:01").setHeartRate(72)
                .setBattery(64).controlPoint(0x180D, 0xE005, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE, req -> new byte[] {(byte) 0x80, req[0]});
        BluetoothGatt gatt = connect(belt);
        assertEquals("Belt 7", belt.device.getName());

        BluetoothGattCharacteristic hr = gatt.getService(uuid(0x180D)).getCharacteristic(uuid(0x2A37));
        assertFalse(belt.sendMeasurement());
        enable(gatt, hr, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals("descriptor 0", events.get(2));
        assertTrue(belt.sendMeasurement());
        belt.setHeartRate(300).sendMeasurement();
        assertArrayEquals(new byte[] {0, 72}, values.get(0));
        assertArrayEquals(new byte[] {1, 44, 1}, values.get(1));

        assertTrue(gatt.readCharacteristic(gatt.getService(uuid(0x180F)).getCharacteristic(uuid(0x2A19))));
        assertArrayEquals(new byte[] {64}, values.get(2));
        assertTrue(gatt.readCharacteristic(gatt.getService(uuid(0x1800)).getCharacteristic(uuid(0x2A00))));
        assertEquals("Belt 7", new String(values.get(3)));

        BluetoothGattCharacteristic cp = gatt.getService(uuid(0x180D)).getCharacteristic(uuid(0xE005));
        enable(gatt, cp, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        cp.setValue(new byte[] {0x42});
        assertTrue(gatt.writeCharacteristic(cp));
        assertEquals("written 0", events.get(events.size() - 1));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[] {(byte) 0x80, 0x42}, values.get(4));
        for (BluetoothGatt g : gatts) {
            assertSame(gatt, g);
        }

        belt.setInRange(false);
        assertEquals("state 0", events.get(events.size() - 1));
        assertFalse(belt.sendMeasurement());
    }

    @Test
    public void speedCadenceAndPowerCountRevolutionsOnTheClock() {
        SimSensor csc = new SimSensor(SimSensor.Kind.SPEED_CADENCE, "Cad 1", "C0:FF:EE:00:00:02").setCadence(90).setWheelRpm(300);
        BluetoothGatt gatt = connect(csc);
        enable(gatt, gatt.getService(uuid(0x1816)).getCharacteristic(uuid(0x2A5B)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        csc.sendMeasurement();
        byte[] v = values.get(0);
        assertEquals(3, v[0]);
        assertEquals(50, v[1] & 0xFF); // 300 rpm for 10 s
        assertEquals(15, v[7] & 0xFF); // 90 rpm for 10 s
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        csc.sendMeasurement();
        byte[] w = values.get(1);
        int crankTicks = ((w[9] & 0xFF) | (w[10] & 0xFF) << 8) - ((v[9] & 0xFF) | (v[10] & 0xFF) << 8);
        assertEquals(1, (w[7] & 0xFF) - (v[7] & 0xFF)); // 1.5 revolutions more: one whole one
        assertEquals(1024 * 2 / 3, crankTicks, 1); // a revolution takes 2/3 s

        SimSensor pm = new SimSensor(SimSensor.Kind.BIKE_POWER, "Power 1", "C0:FF:EE:00:00:03").setPower(-5).setCadence(60);
        events.clear();
        gatt = connect(pm);
        enable(gatt, gatt.getService(uuid(0x1818)).getCharacteristic(uuid(0x2A63)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pm.sendMeasurement();
        assertArrayEquals(new byte[] {0x20, 0, (byte) 0xFB, (byte) 0xFF, 3, 0}, java.util.Arrays.copyOf(values.get(2), 6));

        SimSensor pod = new SimSensor(SimSensor.Kind.FOOTPOD, "Pod 1", "C0:FF:EE:00:00:04").setRun(2.5, 150);
        events.clear();
        gatt = connect(pod);
        enable(gatt, gatt.getService(uuid(0x1814)).getCharacteristic(uuid(0x2A53)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        pod.sendMeasurement();
        // running, 2.5 m/s = 640/256, 150 steps/min, stride 1.00 m, 10.0 m
        assertArrayEquals(new byte[] {7, (byte) 0x80, 2, (byte) 150, 100, 0, 100, 0, 0, 0}, values.get(3));
    }
}
