package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static com.ralrevio.connector.ConnectorRig.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.ConfirmConnection.Role;
import com.ralrevio.connector.capabilities.ConfirmConnection.State;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.sim.SimConfirm;
import com.ralrevio.connector.sim.SimSensor;
import com.ralrevio.connector.util.Features;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The sensor's user confirms the app's connection. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmConnectionTest {

    private static final UUID APP = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    /**
     * JUnit builds a new instance for each test, so belt, device and heard start fresh every time;
     * device answers on behalf of the user of this belt.
     */
    private final SimSensor belt = new SimSensor(SimSensor.Kind.HEART_RATE, "Belt 20", "C0:FF:EE:00:20:01");
    private final SimConfirm device = new SimConfirm(belt);
    private final List<String> heard = new ArrayList<>();
    private ConfirmConnection confirm;

    /**
     * Must run before any use of confirm, since it sets that field and attaches the recorder to
     * it.
     */
    private void connect() {
        SensorConnection connection = rig.connect(belt, SensorType.HEARTRATE);
        confirm = (ConfirmConnection) connection.getCurrentCapability(CapabilityType.ConfirmConnection);
        confirm.addListener(record(ConfirmConnection.Listener.class, heard));
    }

    @Test
    public void theUserAcceptsTheApp() {
        connect();
        assertEquals(State.READY, confirm.getState());
        assertTrue(confirm.requestConfirmation(Role.MASTER, "Kitchen belt", APP, "Step counter"));
        idle(1);
        assertEquals(State.WAITING_USER_CONFIRMATION, confirm.getState());
        // The device shows the app name, the app UUID and the device name given to the request, in
        // that order.
        assertEquals("Step counter " + APP + " Kitchen belt", device.shown());

        assertTrue(device.userAnswers(true));
        idle(0.1);
        assertEquals(State.ACCEPTED, confirm.getState());
        // WAITING_SETUP is reported before WAITING_USER_CONFIRMATION, and onUserAccept comes after
        // the ACCEPTED state change.
        assertEquals(List.of("onConfirmationProcedureStateChange WAITING_SETUP null",
                "onConfirmationProcedureStateChange WAITING_USER_CONFIRMATION null",
                "onConfirmationProcedureStateChange ACCEPTED null", "onUserAccept"), heard);
    }

    @Test
    public void aRejectionEndsTheRunAndAReconfirmationAsksAgainUntilTheLinkIsLost() {
        connect();
        assertFalse(confirm.requestReconfirmation()); // nothing asked yet
        confirm.requestConfirmation(Role.MASTER, "Kitchen belt", APP, "Step counter");
        idle(1);
        assertFalse(confirm.requestConfirmation(Role.MASTER, "Hall belt", APP, "Step counter")); // one run at a time
        device.userAnswers(false);
        idle(0.1);
        assertEquals(State.REJECTED, confirm.getState());

        heard.clear();
        // A reconfirmation repeats the last request that ran, so the device again shows "Kitchen
        // belt" and not the refused "Hall belt".
        assertTrue(confirm.requestReconfirmation());
        idle(1);
        assertEquals("Step counter " + APP + " Kitchen belt", device.shown());
        device.userAnswers(true);
        idle(0.1);
        assertEquals(State.ACCEPTED, confirm.getState());
        // The four calls match an accepted run: three state changes, then onUserAccept.
        assertEquals(4, heard.size());

        // Losing the link returns the capability to READY rather than keeping ACCEPTED.
        belt.setInRange(false);
        idle(0.1);
        assertEquals(State.READY, confirm.getState());
    }

    @Test
    public void theAdminRoleNeedsItsFeatureAndTheDevicesConsent() {
        connect();
        // Without the feature, an ADMIN request throws an AssertionError and leaves the state
        // untouched.
        assertThrows(AssertionError.class, () -> confirm.requestConfirmation(Role.ADMIN, "Kitchen belt", APP, "Setup"));
        assertEquals(State.READY, confirm.getState());

        Features.enable("f0ae64e8-8af0-4f79-871e-42e5f197777a"); // ADMIN_CONFIRMED_CONNECTION
        assertTrue(confirm.requestConfirmation(Role.ADMIN, "Kitchen belt", APP, "Setup"));
        idle(1);
        // The SimConfirm refuses the admin role until setAdminAllowed is called, so this run ends
        // FAILED with DEVICE_ERROR.
        assertEquals(State.FAILED, confirm.getState());
        assertEquals(ConfirmConnection.Error.DEVICE_ERROR, confirm.getLastError());

        device.setAdminAllowed(true);
        // The reconfirmation keeps the ADMIN role of the failed request, as getRole shows.
        assertTrue(confirm.requestReconfirmation());
        idle(1);
        assertEquals(State.WAITING_USER_CONFIRMATION, confirm.getState());
        assertEquals(Role.ADMIN, confirm.getRole());
    }
}
