package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.ralrevio.connector.sim.SimSensor.bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for a crank power meter's control point (0x2A66, write + indicate, in the cycling power service), which
 * can't be had here. It holds the crank length (in tenths of a millimetre), the strain its gauges read at rest and its
 * temperature; each written request is decoded and answered from that state with an indication laid out as the
 * connector reads it: [0x20 response][request op][result][error][parameters, little-endian].
 */
public class SimPowerMeter {

    static final int SET_CRANK_LENGTH = 0x04, REQUEST_CRANK_LENGTH = 0x05, START_OFFSET_COMPENSATION = 0x0C;
    static final int RESPONSE = 0x20, SUCCESS = 0x01, NOT_SUPPORTED = 0x02, INVALID_PARAMETER = 0x03, CALIBRATION_ERROR = 0x05;
    /** Crank lengths it can hold, in tenths of a millimetre. */
    static final int MIN_CRANK = 1000, MAX_CRANK = 2500;
    /** The largest strain offset from its factory zero that a zero can compensate. */
    static final int MAX_OFFSET = 500;

    private int crankTenths = 1725, factoryZero = 1000, strain = 1000, temperatureC = 20;

    public SimPowerMeter(SimSensor sensor) {
        sensor.controlPoint(sensor.kind.service, 0x2A66, PROPERTY_WRITE | PROPERTY_INDICATE, this::answer);
    }

    /** The strain its gauges read with no load (a load on a pedal moves it away from the factory zero). */
    public SimPowerMeter setStrain(int ticks) {
        strain = ticks;
        return this;
    }

    public SimPowerMeter setTemperature(int degC) {
        temperatureC = degC;
        return this;
    }

    public int crankLengthTenthsMm() {
        return crankTenths;
    }

    private byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int op = in.get() & 0xFF;
        ByteBuffer out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) RESPONSE).put((byte) op);
        switch (op) {
        case SET_CRANK_LENGTH:
            int tenths = in.getShort() & 0xFFFF;
            if (tenths < MIN_CRANK || tenths > MAX_CRANK) {
                out.put((byte) INVALID_PARAMETER);
            } else {
                crankTenths = tenths;
                out.put((byte) SUCCESS);
            }
            break;
        case REQUEST_CRANK_LENGTH:
            out.put((byte) SUCCESS).put((byte) 0).putShort((short) crankTenths);
            break;
        case START_OFFSET_COMPENSATION:
            if (Math.abs(strain - factoryZero) > MAX_OFFSET) {
                out.put((byte) CALIBRATION_ERROR).put((byte) 1);
            } else {
                out.put((byte) SUCCESS).put((byte) 0).putShort((short) strain).put((byte) temperatureC);
            }
            break;
        default:
            out.put((byte) NOT_SUPPORTED);
        }
        return bytes(out);
    }
}
