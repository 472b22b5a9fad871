package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stands in for a Bluetooth LE fitness sensor, which can't be had here: a simulated heart-rate belt, bike power
 * meter, speed/cadence sensor or footpod, each with battery and device information services. It drives
 * Robolectric's Bluetooth shadows (no @Config needed; it hooks in through ShadowBluetoothDevice's GATT connection
 * interceptor): it advertises to the running LE scans with a scan record naming its service, answers connectGatt,
 * service discovery, descriptor writes, reads and writes on the one BluetoothGatt of each connection, and notifies
 * measurements whose bytes it computes from its state, laid out as the Bluetooth GATT specifications say
 * (little-endian). Revolutions and distance grow at the set rates on the simulated clock (SystemClock, which
 * ShadowLooper.idleFor advances). Control points are added with {@link #controlPoint}: a written request gets the
 * handler's reply as a notification or indication on the same characteristic. Callbacks follow sdk 33 and later.
 * It also holds the byte helpers the control point stand-ins beside it share (little-endian values, answers, CRC-16).
 */
public class SimSensor {

    /** The sensor kinds: the service it advertises and its measurement characteristic. */
    public enum Kind {
        HEART_RATE(0x180D, 0x2A37), BIKE_POWER(0x1818, 0x2A63), SPEED_CADENCE(0x1816, 0x2A5B), FOOTPOD(0x1814, 0x2A53),
        DISPLAY(0xEE02, 0xE006); // a display's first characteristic is its control point (see SimDisplay)

        final int service, measurement;

        Kind(int service, int measurement) {
            this.service = service;
            this.measurement = measurement;
        }
    }

    private static final int CCCD = 0x2902, USER_DESCRIPTION = 0x2901;
    private static final double RUNNING_MPS = 2.0; // walking turns to running at about this speed

    public final Kind kind;
    public final BluetoothDevice device;
    private final String name;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<UUID, Function<byte[], byte[]>> writeHandlers = new HashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;
    private int rssi = -60, bpm, watts, stepsPerMinute;
    private double speedMps;
    private final Counter crank = new Counter(), wheel = new Counter(), decimetres = new Counter();

    /** Switches the radio on for the connector: adapter enabled and the Bluetooth LE system feature. */
    public static void radioOn() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON); // on at once, also under SimRadio
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The full UUID of a 16-bit Bluetooth code (in the Bluetooth base UUID). */
    public static UUID uuid(int code) {
        return new UUID(((long) code << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    public SimSensor(Kind kind, String name, String address) {
        this.kind = kind;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BluetoothGattCharacteristic measurement = add(kind.service, kind.measurement,
                kind == Kind.DISPLAY ? PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE : PROPERTY_NOTIFY);
        if (kind == Kind.BIKE_POWER) { // a described power measurement is read in the standard layout
            measurement.addDescriptor(new BluetoothGattDescriptor(uuid(USER_DESCRIPTION), BluetoothGattDescriptor.PERMISSION_READ));
        }
        setBattery(100).setInfo(0x2A00, name).setInfo(0x2A29, "Simulated sensors").setInfo(0x2A24, kind.name())
                .setInfo(0x2A25, address.replace(":", "")).setInfo(0x2A26, "1.0").setInfo(0x2A27, "1").setInfo(0x2A28, "1.0");
    }

    /** The characteristic of that code in that service, added (with a CCCD if it notifies or indicates) if absent. */
    public BluetoothGattCharacteristic add(int service, int characteristic, int properties) {
        BluetoothGattService s = services.computeIfAbsent(uuid(service),
                u -> new BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic c = s.getCharacteristic(uuid(characteristic));
        if (c == null) {
            c = new BluetoothGattCharacteristic(uuid(characteristic), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(uuid(CCCD),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        return c;
    }

    /** Adds a control point: each written request is answered with reply(request), sent on it unless null. */
    public SimSensor controlPoint(int service, int characteristic, int properties, Function<byte[], byte[]> reply) {
        add(service, characteristic, properties);
        writeHandlers.put(uuid(characteristic), reply);
        return this;
    }

    public SimSensor setHeartRate(int bpm) {
        this.bpm = bpm;
        return this;
    }

    public SimSensor setPower(int watts) {
        this.watts = watts;
        return this;
    }

    public SimSensor setCadence(double crankRpm) {
        crank.rate(crankRpm);
        return this;
    }

    /** Wheel revolutions per minute; a power meter sends wheel data only while the wheel turns. */
    public SimSensor setWheelRpm(double wheelRpm) {
        wheel.rate(wheelRpm);
        return this;
    }

    public SimSensor setRun(double speedMps, int stepsPerMinute) {
        decimetres.rate(speedMps * 600);
        this.speedMps = speedMps;
        this.stepsPerMinute = stepsPerMinute;
        return this;
    }

    public SimSensor setBattery(int percent) {
        add(0x180F, 0x2A19, PROPERTY_READ).setValue(new byte[] {(byte) percent});
        return this;
    }

    /** A device information string: 0x2A00 (device name) or 0x2A24-0x2A29 and the like. */
    public SimSensor setInfo(int characteristic, String value) {
        add(characteristic == 0x2A00 ? 0x1800 : 0x180A, characteristic, PROPERTY_READ).setValue(value.getBytes(UTF_8));
        return this;
    }

    /** Out of range it drops its link, doesn't advertise and leaves new connections unanswered. */
    public SimSensor setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        return this;
    }

    /** Hands the advertisement (flags, its service, its name) to every running LE scan. */
    public void advertise(int rssi) {
        if (!inRange) {
            return;
        }
        this.rssi = rssi;
        byte[] n = name.getBytes(UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2);
        o.write(0x01); // flags: general discoverable, LE only
        o.write(0x06);
        o.write(3);
        o.write(0x03); // complete list of 16-bit services
        le(o, kind.service, 2);
        o.write(n.length + 1);
        o.write(0x09); // complete local name
        o.write(n, 0, n.length);
        byte[] record = Arrays.copyOf(o.toByteArray(), Math.max(62, o.size())); // advertisement + scan response
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** Sends the measurement of its kind, computed from its state; false if not connected or not enabled. */
    public boolean sendMeasurement() {
        return send(services.get(uuid(kind.service)).getCharacteristic(uuid(kind.measurement)), measurement());
    }

    /**
     * Sends a value on a characteristic whose CCCD the client has enabled; false if it can't. The phone hands it to
     * the app only while the app has that characteristic's notification switched on (see {@link SimGatt}).
     */
    public boolean send(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattDescriptor cccd = c.getDescriptor(uuid(CCCD));
        byte[] config = cccd == null ? null : cccd.getValue();
        if (gatt == null || !shadowOf(gatt).isConnected() || config == null || config.length == 0 || (config[0] & 3) == 0) {
            return false;
        }
        if (((SimGatt) Shadow.extract(gatt)).isNotifying(c)) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }
        return true;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** A new connection: services to discover, notifications allowed, CCCDs off, connected a moment later. */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        for (BluetoothGattService service : services.values()) {
            s.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                s.allowCharacteristicNotification(c);
                if (c.getDescriptor(uuid(CCCD)) != null) {
                    c.getDescriptor(uuid(CCCD)).setValue(null);
                }
            }
        }
        s.setRssi(rssi);
        gatt = g;
        app = s.getGattCallback();
        s.setGattCallback(new Link(app));
        if (inRange) {
            air.post(() -> {
                if (g == gatt && !s.isClosed()) {
                    s.notifyConnection(device.getAddress());
                }
            });
        }
    }

    private byte[] measurement() {
        long now = SystemClock.uptimeMillis();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        switch (kind) {
        case HEART_RATE: // flags bit 0: a 16-bit rate
            o.write(bpm > 255 ? 1 : 0);
            le(o, bpm, bpm > 255 ? 2 : 1);
            break;
        case BIKE_POWER: // uint16 flags (bit 4 wheel, bit 5 crank), sint16 watts, wheel in 1/2048 s, crank in 1/1024 s
            boolean wheelTurns = wheel.rate > 0;
            le(o, 0x20 | (wheelTurns ? 0x10 : 0), 2);
            le(o, watts, 2);
            if (wheelTurns) {
                le(o, wheel.at(now), 4);
                le(o, wheel.ticks(2048), 2);
            }
            le(o, crank.at(now), 2);
            le(o, crank.ticks(1024), 2);
            break;
        case SPEED_CADENCE: // flags (bit 0 wheel, bit 1 crank), event times in 1/1024 s
            o.write(3);
            le(o, wheel.at(now), 4);
            le(o, wheel.ticks(1024), 2);
            le(o, crank.at(now), 2);
            le(o, crank.ticks(1024), 2);
            break;
        case FOOTPOD: // flags (bit 0 stride, bit 1 distance, bit 2 running), speed 1/256 m/s, steps/min, stride 1/100 m, 1/10 m
            o.write(3 | (speedMps >= RUNNING_MPS ? 4 : 0));
            le(o, Math.round(speedMps * 256), 2);
            o.write(stepsPerMinute);
            le(o, stepsPerMinute > 0 ? Math.round(speedMps * 6000 / stepsPerMinute) : 0, 2);
            le(o, decimetres.at(now), 4);
            break;
        }
        return o.toByteArray();
    }

    /** Writes the value's lowest bytes, little-endian. */
    static void le(ByteArrayOutputStream o, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            o.write((int) (value >> (8 * i)));
        }
    }

    static byte[] le(long value, int bytes) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, value, bytes);
        return o.toByteArray();
    }

    /** The unsigned little-endian value of those bytes. */
    static long le(byte[] b, int offset, int bytes) {
        long v = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }

    /** A control point's answer: [response code, the op answered, the result, values...]. */
    static byte[] answer(int response, int op, int result, int... values) {
        byte[] a = new byte[3 + values.length];
        a[0] = (byte) response;
        a[1] = (byte) op;
        a[2] = (byte) result;
        for (int i = 0; i < values.length; i++) {
            a[3 + i] = (byte) values[i];
        }
        return a;
    }

    /** The bytes put into the buffer so far. */
    static byte[] bytes(ByteBuffer out) {
        return Arrays.copyOf(out.array(), out.position());
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), as displays check transfers and DFU bootloaders images. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** A total growing at a rate per minute on the simulated clock, with the time of its last whole step. */
    private static final class Counter {
        double rate, total;
        long lastMs = SystemClock.uptimeMillis(), stepMs = lastMs;

        long at(long now) {
            double before = total;
            total += rate * (now - lastMs) / 60000d;
            lastMs = now;
            if ((long) total > (long) before) {
                stepMs = now - (long) ((total - Math.floor(total)) * 60000d / rate);
            }
            return (long) total;
        }

        int ticks(int perSecond) {
            return (int) (stepMs * perSecond / 1000) & 0xFFFF;
        }

        void rate(double perMinute) {
            at(SystemClock.uptimeMillis());
            rate = perMinute;
        }
    }

    /** Hands the shadow's callbacks on to the client's, and answers each write to a control point. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback client;

        Link(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            client.onCharacteristicWrite(g, c, status);
            Function<byte[], byte[]> handler = writeHandlers.get(c.getUuid());
            byte[] reply = handler == null ? null : handler.apply(c.getValue());
            if (reply != null) {
                air.post(() -> send(c, reply));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            client.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            client.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            client.onReadRemoteRssi(g, rssi, status);
        }
    }
}
