package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.ralrevio.connector.sim.SimSensor.bytes;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for a smart bike trainer's vendor control point (0xE005, write + indicate, in the cycling power
 * service), which can't be had here. It keeps the mode it was set to and each value a request set (ERG watts, brake
 * resistance, standard level, simulation grade, rolling and wind resistance, wind speed, wheel circumference), its
 * identity, capabilities, calibration, accelerometer and temperature. Each written request is decoded and answered
 * from that state with an indication [0x01 response][request op][result][error][parameters, little-endian]; a
 * spindown, once started, ends after its coast-down time on the simulated clock with an unsolicited [0x5A][time ms]
 * [(temperature + 300) x 100][offset ticks].
 */
public class SimTrainer {

    static final int RESPONSE = 0x01, READ_TEMPERATURE = 0x08, READ_CALIBRATION = 0x09, READ_DEVICE_INFO = 0x0A,
            READ_DEVICE_CAPABILITIES = 0x0C, READ_ACCELEROMETER = 0x21;
    static final int SET_RESISTANCE = 0x40, SET_STANDARD = 0x41, SET_ERG = 0x42, SET_SIM = 0x43, SET_CRR = 0x44, SET_C = 0x45,
            SET_GRADE = 0x46, SET_WIND_SPEED = 0x47, SET_WHEEL = 0x48, INIT_SPINDOWN = 0x49, READ_MODE = 0x4A, SPINDOWN_RESULT = 0x5A;
    static final int SUCCESS = 0x01, NOT_SUPPORTED = 0x02, TRAINER_ERROR = 0x40;
    /** Modes as it reports them. */
    public static final int NONE = 0, STANDARD = 1, ERG = 2, SIM = 3, RESISTANCE = 4;
    /** The most power its brake can hold. */
    static final int MAX_WATTS = 2000;

    private final SimSensor sensor;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private int mode = NONE, ergWatts, level, wheelTenthsMm = 21000, temperatureC = 22, spindownMs = 12500, offsetTicks = 1950;
    private double resistance, crr, windC, grade, windSpeed;
    /** Its identity, capabilities word, calibration and accelerometer (standing level: gravity along z, in milli-g). */
    private final long serialNumber = 40001;
    private final int antId = 4321, capabilities = 0x0103, slope = 50000, tempSlopeMilli = -1500, dpot = 12, accelX = 3, accelY = -4, accelZ = 1000;
    private boolean spinningDown;

    public SimTrainer(SimSensor sensor) {
        this.sensor = sensor;
        sensor.controlPoint(sensor.kind.service, 0xE005, PROPERTY_WRITE | PROPERTY_INDICATE, this::answer);
    }

    public SimTrainer setTemperature(int degC) {
        temperatureC = degC;
        return this;
    }

    /** How long its flywheel takes to coast down, and the brake offset it measures on the way. */
    public SimTrainer setSpindown(int millis, int offsetTicks) {
        spindownMs = millis;
        this.offsetTicks = offsetTicks;
        return this;
    }

    public int mode() {
        return mode;
    }

    public int ergWatts() {
        return ergWatts;
    }

    public double resistance() {
        return resistance;
    }

    public int level() {
        return level;
    }

    public double crr() {
        return crr;
    }

    public double windResistance() {
        return windC;
    }

    public double grade() {
        return grade;
    }

    public double windSpeed() {
        return windSpeed;
    }

    public double wheelCircumferenceMm() {
        return wheelTenthsMm / 10.0;
    }

    private byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int op = in.get() & 0xFF;
        ByteBuffer out = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) RESPONSE).put((byte) op).put((byte) SUCCESS).put((byte) 0);
        switch (op) {
        case SET_ERG:
            int watts = in.getShort() & 0xFFFF;
            if (watts > MAX_WATTS) {
                return failed(out, TRAINER_ERROR);
            }
            ergWatts = watts;
            mode = ERG;
            break;
        case SET_RESISTANCE: // the brake's free share, in 1/16383
            resistance = 1 - (in.getShort() & 0xFFFF) / 16383.0;
            mode = RESISTANCE;
            break;
        case SET_STANDARD:
            level = in.get() & 0xFF;
            mode = STANDARD;
            break;
        case SET_SIM: // a value in hundredths it doesn't keep, then crr and wind resistance in thousandths
            in.getShort();
            crr = (in.getShort() & 0xFFFF) / 1000.0;
            windC = (in.getShort() & 0xFFFF) / 1000.0;
            mode = SIM;
            break;
        case SET_CRR:
            crr = (in.getShort() & 0xFFFF) / 10000.0;
            break;
        case SET_C:
            windC = (in.getShort() & 0xFFFF) / 1000.0;
            break;
        case SET_GRADE: // -1..+1 over the unsigned 16-bit range
            grade = (in.getShort() & 0xFFFF) * 2 / 65536.0 - 1;
            break;
        case SET_WIND_SPEED:
            windSpeed = (in.getShort() & 0xFFFF) / 1000.0;
            break;
        case SET_WHEEL:
            wheelTenthsMm = in.getShort() & 0xFFFF;
            break;
        case READ_MODE:
            out.put((byte) mode);
            break;
        case READ_DEVICE_INFO:
            out.putInt((int) serialNumber).putShort((short) antId);
            break;
        case READ_TEMPERATURE:
            out.put((byte) temperatureC);
            break;
        case READ_DEVICE_CAPABILITIES:
            out.putShort((short) capabilities);
            break;
        case READ_CALIBRATION:
            out.putShort((short) slope).putShort((short) tempSlopeMilli).put((byte) dpot);
            break;
        case READ_ACCELEROMETER:
            out.putShort((short) accelX).putShort((short) accelY).putShort((short) accelZ);
            break;
        case INIT_SPINDOWN:
            if (spinningDown) {
                return failed(out, TRAINER_ERROR);
            }
            spinningDown = true;
            clock.postDelayed(this::spundown, spindownMs);
            break;
        default:
            return failed(out, NOT_SUPPORTED);
        }
        return bytes(out);
    }

    private void spundown() {
        spinningDown = false;
        ByteBuffer out = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) SPINDOWN_RESULT).putShort((short) spindownMs).putShort((short) ((temperatureC + 300) * 100)).putShort((short) offsetTicks);
        BluetoothGattCharacteristic cp = sensor.add(sensor.kind.service, 0xE005, PROPERTY_WRITE | PROPERTY_INDICATE);
        sensor.send(cp, out.array());
    }

    private static byte[] failed(ByteBuffer out, int result) {
        out.put(2, (byte) result);
        out.position(4);
        return bytes(out);
    }
}
