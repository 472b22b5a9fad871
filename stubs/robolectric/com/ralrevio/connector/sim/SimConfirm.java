package com.ralrevio.connector.sim;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Stands in for a sensor's connection-confirmation control point (0xE009, write + notify), which can't be had here:
 * the sensor asks its user (a button press, here {@link #userAnswers}) whether a named app may connect. An init
 * request [0x02][role] opens a handshake with a new connection id; the app's UUID [0x03][id][16 bytes little-endian],
 * device name [0x04][id][UTF-8], app name [0x05][id][UTF-8] and the confirm request [0x06][id] follow, each answered
 * [0x01 response][request op][result][id] from its state. The user's answer comes unsolicited as [0x06][id][1 accept
 * or 2 reject]. It takes the admin role only if set to.
 */
public class SimConfirm {

    static final int RESPONSE = 0x01, INIT = 0x02, APP_UUID = 0x03, DEVICE_NAME = 0x04, APP_NAME = 0x05, CONFIRM = 0x06;
    static final int SUCCESS = 1, UNKNOWN_OPCODE = 2, NOT_SUPPORTED = 3, ERROR = 4, ADMIN = 1, ACCEPT = 1, REJECT = 2;

    private final SimSensor sensor;
    private boolean adminAllowed, asking;
    private int connectionId;
    private UUID appUuid;
    private String deviceName, appName;

    public SimConfirm(SimSensor sensor) {
        this.sensor = sensor;
        sensor.controlPoint(sensor.kind.service, 0xE009, PROPERTY_WRITE | PROPERTY_NOTIFY, this::answer);
    }

    public SimConfirm setAdminAllowed(boolean allowed) {
        adminAllowed = allowed;
        return this;
    }

    /** What it shows its user: the app's name and UUID and the name it is to take for that app. */
    public String shown() {
        return appName + " " + appUuid + " " + deviceName;
    }

    /** Its user's answer to a confirmation it is asking for; false if it isn't asking. */
    public boolean userAnswers(boolean accept) {
        if (!asking) {
            return false;
        }
        asking = false;
        return sensor.send(sensor.add(sensor.kind.service, 0xE009, PROPERTY_WRITE | PROPERTY_NOTIFY),
                new byte[] {CONFIRM, (byte) connectionId, (byte) (accept ? ACCEPT : REJECT)});
    }

    private byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int op = in.get() & 0xFF;
        if (op == INIT) {
            if (in.get() == ADMIN && !adminAllowed) {
                return new byte[] {RESPONSE, INIT, NOT_SUPPORTED};
            }
            connectionId = (connectionId + 1) & 0xFF;
            appUuid = null;
            deviceName = appName = null;
            asking = false;
            return new byte[] {RESPONSE, INIT, SUCCESS, (byte) connectionId};
        }
        if (op < APP_UUID || op > CONFIRM) {
            return new byte[] {RESPONSE, (byte) op, UNKNOWN_OPCODE};
        }
        if ((in.get() & 0xFF) != connectionId) {
            return new byte[] {RESPONSE, (byte) op, ERROR};
        }
        byte[] rest = new byte[in.remaining()];
        in.duplicate().get(rest);
        switch (op) {
        case APP_UUID:
            long low = in.getLong();
            appUuid = new UUID(in.getLong(), low);
            break;
        case DEVICE_NAME:
            deviceName = new String(rest, UTF_8);
            break;
        case APP_NAME:
            appName = new String(rest, UTF_8);
            break;
        default: // CONFIRM: it asks its user once it knows who asks
            if (appUuid == null || deviceName == null || appName == null) {
                return new byte[] {RESPONSE, CONFIRM, ERROR};
            }
            asking = true;
        }
        return new byte[] {RESPONSE, (byte) op, SUCCESS, (byte) connectionId};
    }
}
