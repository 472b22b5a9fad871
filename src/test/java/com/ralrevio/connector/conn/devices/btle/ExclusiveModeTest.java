/*
 * Works on the GATT layer of a connected simulated heart-rate belt. Exclusive mode is held by one
 * named owner: taking it queues a command that turns heart-rate notifications off, and releasing
 * it queues one that turns them back on. A second test interrupts the device and checks that the
 * connection returns to CONNECTING and then reconnects.
 */
package com.ralrevio.connector.conn.devices.btle;

import static com.ralrevio.connector.ConnectorRig.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.data.HeartrateData;
import com.ralrevio.connector.sim.SimSensor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExclusiveModeTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 11", "C0:FF:EE:00:11:01").setHeartRate(75);

    @Test
    public void exclusiveModeTurnsTheOtherNotificationsOffTillItsOwnerReleasesIt() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        // The GATT wrapper is reached through the BTLE device so that its command queue can be
        // inspected.
        BTLEGatt gatt = ((BTLEDevice) connection.getDevice()).getBlteGatt();
        // One measurement is taken first, so 75 is the last delivered value the later check
        // compares against.
        ConnectorRig.measure(belt, 1);

        assertTrue(gatt.requestExclusiveMode("loader"));
        // Taking the mode only queues the notification-off command, and the command leaves the
        // queue once the rig is idled.
        assertArrayEquals(new String[] {"BTLECommandSetNotif [HEARTRATE_MEASUREMENT false]"}, gatt.getQueueSummary());
        idle(1);
        assertEquals(0, gatt.getQueueSummary().length);
        belt.setHeartRate(131);
        ConnectorRig.measure(belt, 1); // sent, but switched off on the phone: not delivered
        assertEquals(75, ((HeartrateData) connection.getData()).getComputedHeartrate());
        // The same owner can ask again and succeed, but a different owner can neither take the
        // mode nor release it while it is held.
        assertTrue(gatt.requestExclusiveMode("loader"));
        assertFalse(gatt.requestExclusiveMode("other"));
        assertFalse(gatt.releaseExclusiveMode("other"));

        assertTrue(gatt.releaseExclusiveMode("loader"));
        // Release queues the command that turns notifications back on, and the next measurement
        // then reaches the connection.
        assertArrayEquals(new String[] {"BTLECommandSetNotif [HEARTRATE_MEASUREMENT true]"}, gatt.getQueueSummary());
        ConnectorRig.measure(belt, 1);
        assertEquals(131, ((HeartrateData) connection.getData()).getComputedHeartrate());
        // Once released, the mode is free for a new owner.
        assertTrue(gatt.requestExclusiveMode("other"));
    }

    @Test
    public void anInterruptedConnectionReconnectsAfterThreePolls() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        ((BTLEDevice) connection.getDevice()).interupt();
        // Even with no time passed, the interrupted connection already reports CONNECTING and the
        // event has been logged.
        idle(0);
        assertEquals(SensorConnectionState.CONNECTING, connection.getConnectionState());
        assertTrue(rig.events.contains("Belt 11 BTLE_INTERUPTED"));
        // 4.5 s is enough for the three polls named in the test, and the connection is back by
        // then.
        idle(4.5);
        assertTrue(connection.isConnected());
    }
}
