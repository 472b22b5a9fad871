package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.ralrevio.connector.sim.SimSensor.le;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the activity memory of a Bluetooth LE sensor that records on its own (a heart-rate strap that
 * stores sessions), which can't be had here: a control point (0xE011, write and notify) added to a
 * {@link SimSensor}. It keeps the activities it is given and the one it is recording, its activity type, its
 * clock and calibration data by activity type and part. Requests are [op, values...]; answers
 * [0xFE, op, code, values...]; a summary list or an activity goes out after its answer as numbered parts
 * [0xFD, event, sequence, up to 17 bytes], one per connection interval, closed by a part with no bytes. Times are
 * whole seconds since 2000-01-02 00:00 local time. A summary is 14 bytes (start, duration 24 bit, flags with bit 0
 * set when motion analysis is off, type, mean heart rate, motion count 24 bit); an activity body is the recording
 * scheme 0, the sample interval, blocks of up to 50 samples (flags with bit 0 a double tap, heart rate, cadence)
 * each followed by its checksum (0x65 plus its bytes), then the count of trailing samples (16 bit) and its checksum.
 */
public class SimActivityStore {

    private static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID = 3, PART = 17, INTERVAL_MS = 15;
    private static final int SUMMARIES = 0x64, ACTIVITY = 0x65;
    private static final long REFERENCE_MS = new GregorianCalendar(2000, Calendar.JANUARY, 2).getTimeInMillis();

    /** A recorded activity: type code, start (ms since 1970, whole seconds), sample interval and samples. */
    public static final class Activity {
        public final int type, intervalSec;
        public final long startMs;
        final List<int[]> samples = new ArrayList<>();
        boolean motionAnalysis;

        Activity(int type, long startMs, int intervalSec) {
            this.type = type;
            this.startMs = startMs;
            this.intervalSec = intervalSec;
        }

        public Activity sample(int heartRate, int cadence, boolean doubleTap) {
            samples.add(new int[] {doubleTap ? 1 : 0, heartRate, cadence});
            return this;
        }

        /** Marks it recorded with motion analysis on. */
        public Activity withMotionAnalysis() {
            motionAnalysis = true;
            return this;
        }

        int start() {
            return (int) ((startMs - REFERENCE_MS) / 1000);
        }

        int duration() {
            return samples.size() * intervalSec;
        }

        int meanHeartRate() {
            return (int) samples.stream().mapToInt(s -> s[1]).average().orElse(0);
        }

        byte[] summary() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            le(o, start(), 4);
            le(o, duration(), 3);
            le(o, motionAnalysis ? 0 : 1, 2);
            o.write(type);
            o.write(meanHeartRate());
            le(o, 0, 3);
            return o.toByteArray();
        }

        byte[] body() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            o.write(intervalSec);
            for (int first = 0; first < samples.size(); first += 50) {
                int sum = 0x65;
                for (int[] s : samples.subList(first, Math.min(first + 50, samples.size()))) {
                    for (int b : s) {
                        o.write(b);
                        sum += b;
                    }
                }
                o.write(sum);
            }
            le(o, 0, 2); // no trailing samples
            o.write(0x65);
            return o.toByteArray();
        }
    }

    public final SimSensor sensor;
    private final BluetoothGattCharacteristic point;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Object sending = new Object();

    public final List<Activity> activities = new ArrayList<>();
    /** The activity being recorded, or null. */
    public Activity current;
    public int activityType = 1;
    /** The time it was set to (seconds since its reference), -1 before. */
    public long clockSec = -1;
    public final Map<Integer, Map<Integer, byte[]>> calibration = new HashMap<>();
    public int aborts;
    /** Takes requests but answers none and stops sending, as a sensor whose firmware hangs. */
    public boolean mute;
    /** The part of this number in the next transfer is lost on the air (-1: none). */
    public int losePart = -1;

    /** Adds the control point to the sensor's service. */
    public SimActivityStore(SimSensor sensor) {
        this.sensor = sensor;
        sensor.controlPoint(sensor.kind.service, 0xE011, PROPERTY_NOTIFY | PROPERTY_WRITE, this::request);
        point = sensor.add(sensor.kind.service, 0xE011, 0);
    }

    /** A stored activity; add its samples to the result. */
    public Activity add(int type, long startMs, int intervalSec) {
        Activity a = new Activity(type, startMs, intervalSec);
        activities.add(a);
        return a;
    }

    /** Starts recording an activity; add its samples to the result. */
    public Activity record(int type, long startMs, int intervalSec) {
        return current = new Activity(type, startMs, intervalSec);
    }

    private byte[] request(byte[] rq) {
        if (mute) {
            return null;
        }
        int op = rq[0] & 0xFF;
        switch (op) {
        case 0x02: // set clock [seconds LE32, ...]
            clockSec = le(rq, 1, 4);
            return answer(op, SUCCESS);
        case 0x0B:
            return answer(op, SUCCESS, activityType);
        case 0x0C: // set activity type [type]
            if (rq[1] < 0 || rq[1] > 4) {
                return answer(op, INVALID, activityType);
            }
            activityType = rq[1];
            return answer(op, SUCCESS, activityType);
        case 0x15: { // get calibration [type, part]
            byte[] data = calibration.getOrDefault(rq[1] & 0xFF, Map.of()).get(rq[2] & 0xFF);
            return data == null ? answer(op, INVALID, rq[1], rq[2]) : join(answer(op, SUCCESS, rq[1], rq[2]), data);
        }
        case 0x16: // set calibration [type, part, 1-15 bytes]
            if (rq.length < 4 || rq.length > 18) {
                return answer(op, INVALID, rq[1], rq[2]);
            }
            calibration.computeIfAbsent(rq[1] & 0xFF, t -> new HashMap<>()).put(rq[2] & 0xFF, Arrays.copyOfRange(rq, 3, rq.length));
            return answer(op, SUCCESS, rq[1], rq[2]);
        case 0x17: // reset calibration [type]
            calibration.remove(rq[1] & 0xFF);
            return answer(op, SUCCESS, rq[1]);
        case 0x1F: // current summary [control, start LE32, seconds LE24, 0, type]
            if (current == null) {
                return answer(op, SUCCESS, 0);
            }
            return join(answer(op, SUCCESS, 1), le(current.start(), 4), le(current.duration(), 3), new byte[] {0, (byte) current.type});
        case 0x20: { // stop [0, start LE32, seconds LE24, 0, type, mean heart rate, motion count]
            Activity a = current;
            current = null;
            if (a == null) {
                return answer(op, SUCCESS, 0);
            }
            activities.add(a);
            return join(answer(op, SUCCESS, 0), le(a.start(), 4), le(a.duration(), 3), new byte[] {0, (byte) a.type, (byte) a.meanHeartRate(), 0});
        }
        case 0x21:
            activities.clear();
            return answer(op, SUCCESS);
        case 0x29: { // summaries: [format 0, count LE16], then the parts
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            activities.forEach(a -> all.write(a.summary(), 0, 14));
            sendParts(SUMMARIES, all.toByteArray());
            return join(answer(op, SUCCESS, 0), le(activities.size(), 2));
        }
        case 0x2A: { // activity [start LE32]: [start LE32, format 0, size LE32], then the parts
            long start = le(rq, 1, 4);
            for (Activity a : activities) {
                if (a.start() == start) {
                    byte[] body = a.body();
                    sendParts(ACTIVITY, body);
                    return join(answer(op, SUCCESS), le(start, 4), new byte[] {0}, le(body.length, 4));
                }
            }
            return join(answer(op, INVALID), le(start, 4));
        }
        case 0xFC:
            air.removeCallbacksAndMessages(sending);
            aborts++;
            return answer(op, SUCCESS);
        default:
            return answer(op, NOT_SUPPORTED);
        }
    }

    /** Sends the bytes as numbered parts, one per connection interval, then the closing empty part. */
    private void sendParts(int event, byte[] bytes) {
        air.removeCallbacksAndMessages(sending);
        int count = (bytes.length + PART - 1) / PART, lost = losePart;
        losePart = -1;
        for (int i = 0; i <= count; i++) {
            int from = Math.min(i * PART, bytes.length), to = Math.min(from + PART, bytes.length);
            byte[] part = join(new byte[] {(byte) 0xFD, (byte) event, (byte) i}, Arrays.copyOfRange(bytes, from, i < count ? to : from));
            boolean onAir = i != lost;
            air.postAtTime(() -> {
                if (!mute && onAir) {
                    sensor.send(point, part);
                }
            }, sending, SystemClock.uptimeMillis() + (long) INTERVAL_MS * (i + 1));
        }
    }

    private static byte[] answer(int op, int code, int... values) {
        return SimSensor.answer(0xFE, op, code, values);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }
}
