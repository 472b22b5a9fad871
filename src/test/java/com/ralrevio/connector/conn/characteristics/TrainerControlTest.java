/*
 * Checks a simulated bike trainer's control point. It covers setting ERG, sim, resistance and
 * standard modes with their values, reading the trainer's info, running a spindown, rejecting
 * out-of-range values, and refused replies. Each test calls connect() first: it diverts AsyncTask
 * work to the background list, connects, and records the BikeTrainer listener's calls in heard.
 * Requests are followed by idle(0.1) so the replies arrive before the asserts.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.ConnectorRig.idle;
import static com.ralrevio.connector.ConnectorRig.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.BikePowerConnection;
import com.ralrevio.connector.sim.SimSensor;
import com.ralrevio.connector.sim.SimTrainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Trainer modes, settings, reads and spindown through the trainer's control point. */
@RunWith(RobolectricTestRunner.class)
public class TrainerControlTest {

    @Rule
    public final ConnectorRig rig = new ConnectorRig();

    private final SimSensor sensor = new SimSensor(SimSensor.Kind.BIKE_POWER, "Trainer 10", "C0:FF:EE:00:10:01");
    /**
     * The trainer reports 23 degrees, and its spindown reports 12.5 s and offset 1950, as the
     * spindown asserts read them.
     */
    private final SimTrainer device = new SimTrainer(sensor).setTemperature(23).setSpindown(12500, 1950);
    private final List<String> heard = new ArrayList<>();
    /** Background work: the spindown's result form is handed on here and never posted. */
    private final List<Runnable> background = new ArrayList<>();
    private BikePowerConnection connection;
    private BikeTrainer trainer;

    private void connect() {
        // Set before connecting, so any AsyncTask started from then on is queued in background
        // instead of run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        connection = (BikePowerConnection) rig.connect(sensor, SensorType.BIKE_POWER);
        trainer = (BikeTrainer) connection.getCurrentCapability(CapabilityType.BikeTrainer);
        trainer.addListener(record(BikeTrainer.Listener.class, heard));
    }

    @Test
    public void setsModesAndValuesReadsTheTrainerAndSpinsDown() {
        connect();
        // True means the request was sent; the mode and power change only once the reply is
        // handled during idle.
        assertTrue(connection.trainerSetErgMode(250));
        idle(0.1);
        assertEquals(BikeTrainerMode.ERG, trainer.getBikeTrainerMode());
        assertEquals(250, trainer.getErgModePower());
        assertEquals(250, device.ergWatts());

        // Sim mode is set first, and the calls after it change its values one at a time.
        connection.trainerSetSimMode(2.5f, 0.004f, 0.6f);
        idle(0.1);
        connection.trainerSetGrade(0.05f);
        connection.trainerSetRollingResistance(0.005f);
        connection.trainerSetWindResistance(0.51f);
        connection.trainerSetWindSpeed(3.5f);
        idle(0.1);
        assertEquals(SimTrainer.SIM, device.mode());
        assertEquals(0.05f, trainer.getSimModeGrade(), 0);
        assertEquals(0.005f, trainer.getSimModeRollingResistanceCoefficient(), 0);
        assertEquals(0.51f, trainer.getSimModeWindResistanceCoefficient(), 0);
        assertEquals(3.5f, trainer.getSimModeWindSpeed(), 0);
        assertEquals(Integer.MIN_VALUE, trainer.getErgModePower()); // ERG's power only in ERG mode
        assertEquals(0.05, device.grade(), 1e-4);
        assertEquals(0.005, device.crr(), 0);
        assertEquals(0.51, device.windResistance(), 0);
        assertEquals(3.5, device.windSpeed(), 0);

        connection.trainerSetResistanceMode(0.25f);
        idle(0.1);
        assertEquals(0.25f, trainer.getResistanceModeResistance(), 0);
        assertEquals(0.25, device.resistance(), 1e-4);
        connection.trainerSetStandardMode(4);
        connection.trainerSetWheelCircumference(2096.5f);
        idle(0.1);
        assertEquals(4, trainer.getStandardModeLevel());
        assertEquals(4, device.level());
        assertEquals(2096.5f, trainer.getWheelCircumference(), 0);
        assertEquals(2096.5, device.wheelCircumferenceMm(), 0);

        trainer.sendGetBikeTrainerMode();
        trainer.sendGetDeviceInfo();
        trainer.sendGetCalibrationInfo();
        trainer.sendGetAccelerometerInfo();
        trainer.sendGetTemperature();
        trainer.sendGetDeviceCapabilities();
        idle(0.1);
        // 259 is 0x0103 written in decimal.
        assertTrue(heard.containsAll(List.of("onGetTemperatureResponse true 23", "onGetDeviceCapabilitiesResponse true 259")));
        assertEquals(23, trainer.getTemperature());
        assertEquals(0x0103, trainer.getDeviceCapabilities());
        // The last mode set was standard at level 4.
        assertEquals(BikeTrainerMode.STANDARD, trainer.getBikeTrainerMode());
        assertEquals(40001, trainer.getDeviceInfo().getSerialNumber());
        assertEquals(4321, trainer.getDeviceInfo().getAntId());
        assertEquals(50000, trainer.getCalibrationInfo().getSlope());
        assertEquals(0.1, trainer.getCalibrationInfo().getStrainGaugeSlope(), 1e-9);
        assertEquals(-1.5, trainer.getCalibrationInfo().getTemperatureSlope(), 0);
        assertEquals(12, trainer.getCalibrationInfo().getDpot());
        assertEquals(List.of(3, -4, 1000), List.of(trainer.getAccelerometerInfo().getXAxis(),
                trainer.getAccelerometerInfo().getYAxis(), trainer.getAccelerometerInfo().getZAxis()));

        // The spindown is in progress after the reply and ends once the trainer's 12.5 s have
        // passed.
        assertTrue(connection.trainerInitSpindown());
        idle(0.1);
        assertTrue(connection.isSpindownInProgress());
        idle(12.5);
        assertFalse(connection.isSpindownInProgress());
        BikeTrainer.SpinDownResult result = connection.getLastSpinDownResult();
        // The result carries the time, temperature and offset the simulation was set up with.
        assertEquals(12.5f, result.getTime(), 0);
        assertEquals(23f, result.getTemp(), 1e-3);
        assertEquals(1950, result.getOffset());
        assertEquals(1, background.size()); // the result form, left unsent
        assertEquals(List.of("onSpindownStarted", "onSpindownComplete " + result), heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void requestsOutsideTheirRangesThrowAndTheBoundsReachTheTrainerScaled() {
        connect();
        // Ranges: resistance 0 to 1, grade -1 to 1, wind speed up to 30, standard level 0 to 9.
        // Each call outside them throws before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetResistanceMode(1.01f));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetResistanceMode(-0.01f));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetGrade(1.01f));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetGrade(-1.01f));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetWindSpeed(30.5f));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetStandardMode(10));
        assertThrows(IllegalArgumentException.class, () -> connection.trainerSetStandardMode(-1));
        idle(0.1);
        // Nothing reached the trainer and no listener call was made.
        assertEquals(SimTrainer.NONE, device.mode());
        assertTrue(heard.isEmpty());

        // The bounds themselves are accepted and reach the trainer as given.
        connection.trainerSetResistanceMode(1f);
        connection.trainerSetGrade(1f);
        connection.trainerSetWindSpeed(30f);
        idle(0.1);
        assertEquals(1, device.resistance(), 0);
        assertEquals(1, device.grade(), 1e-4);
        assertEquals(30, device.windSpeed(), 0);
        connection.trainerSetStandardMode(9);
        connection.trainerSetResistanceMode(0f);
        connection.trainerSetGrade(-1f); // downhill
        idle(0.1);
        assertEquals(9, device.level());
        assertEquals(0, device.resistance(), 0);
        assertEquals(-1, device.grade(), 1e-4);
        // scaled down and cut off: rolling resistance in 1/10000, within the sim mode request in 1/1000
        connection.trainerSetRollingResistance(0.00456f);
        idle(0.1);
        // 0.00456 in ten-thousandths is cut to 45, giving 0.0045 rather than rounding up to
        // 0.0046.
        assertEquals(0.0045, device.crr(), 1e-9);
        connection.trainerSetSimMode(1.25f, 0.00456f, 0.5f);
        idle(0.1);
        // The sim mode request carries only thousandths, so 0.00456 becomes 4, that is 0.004.
        assertEquals(0.004, device.crr(), 1e-9);
    }

    @Test
    public void refusedRepliesKeepTheModeAndAFailedSpindownStartClearsProgress() {
        connect();
        connection.trainerSetErgMode(200);
        idle(0.1);
        connection.trainerSetErgMode(2500); // more than its brake holds
        idle(0.1);
        // The refused mode reply reports null, and the ERG mode and its 200 W stay.
        assertEquals(List.of("onSetBikeTrainerModeResponse true ERG", "onSetBikeTrainerModeResponse false null"), heard);
        assertEquals(BikeTrainerMode.ERG, trainer.getBikeTrainerMode());
        assertEquals(200, trainer.getErgModePower());
        assertEquals(200, device.ergWatts());

        heard.clear();
        connection.trainerInitSpindown();
        idle(0.1);
        connection.trainerInitSpindown(); // refused while the first one runs
        idle(0.1);
        // The refused second start clears the progress flag even though the first spindown goes
        // on.
        assertFalse(connection.isSpindownInProgress());
        idle(12.5);
        // The first spindown still completes after 12.5 s, after the failure has been reported.
        assertEquals(List.of("onSpindownStarted", "onSpindownFailed", "onSpindownComplete " + connection.getLastSpinDownResult()), heard);
    }
}
