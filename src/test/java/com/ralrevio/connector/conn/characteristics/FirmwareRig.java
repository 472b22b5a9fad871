package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.sim.SimFirmware;
import com.ralrevio.connector.sim.SimFirmwareServer;
import com.ralrevio.connector.sim.SimSensor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The firmware tests' caller: a HardwareConnector pointed at the firmware server stand-in, which connects a
 * simulated sensor through discovery and records what the connector reports.
 */
class FirmwareRig implements HardwareConnector.Callback, SensorConnection.Listener, DiscoveryListener, FirmwareUpgrade.Listener {

    /** The feature flag a caller switches on for firmware upgrades (post SDK 18). */
    static final String UPGRADE_FEATURE = "261116d1-2edb-42a4-94aa-dfcf0326bf62";

    final SimFirmwareServer server;
    final HardwareConnector connector;
    final List<String> updatesRequired = new ArrayList<>();
    final List<Integer> downloadProgress = new ArrayList<>(), flashProgress = new ArrayList<>();
    final List<FirmwareUpgrade.FirmwareUpgradeResult> failures = new ArrayList<>();
    private final List<ConnectionParams> found = new ArrayList<>();

    FirmwareRig() throws IOException {
        server = new SimFirmwareServer();
        FirmwareChecker2.setFirmwareServer(server.url());
        SimSensor.radioOn();
        idle(1);
        connector = new HardwareConnector(RuntimeEnvironment.getApplication(), this);
    }

    /** Finds the sensor by its advertisement and connects it. */
    SensorConnection connect(SimFirmware sim, SensorType type) {
        connector.startDiscovery(type, NetworkType.BTLE, this);
        sim.sensor().advertise(-50);
        ShadowLooper.idleMainLooper();
        connector.stopDiscovery(NetworkType.BTLE);
        SensorConnection connection = connector.requestSensorConnection(found.get(found.size() - 1), this);
        assertTrue(idleUntil(() -> connection.getConnectionState() == SensorConnectionState.CONNECTED, 10));
        return connection;
    }

    /** Lets the simulated time pass in 100 ms steps (and the download threads run) until done or the time is up. */
    static boolean idleUntil(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    static void idle(int seconds) {
        idleUntil(() -> false, seconds);
    }

    /** Starts an upgrade and waits for its end; the result the capability then reports. */
    FirmwareUpgrade.FirmwareUpgradeResult upgrade(FirmwareUpgrade upgrade, String version, int seconds) {
        upgrade.addListener(this);
        FirmwareUpgrade.FirmwareUpgradeResult started = version == null ? upgrade.upgradeFirmware() : upgrade.upgradeFirmware(version);
        if (!started.success()) {
            return started;
        }
        assertTrue(idleUntil(() -> !upgrade.isFirmwareUpgradeInProgress(), seconds));
        return upgrade.getLastFirmwareResult();
    }

    /** Where the connector keeps (and looks first for) the file of a listed version. */
    static File downloadFile(SensorConnection connection, String version, FirmwareVersion.FirmwareFileType type) {
        FirmwareChecker2 checker = ((BTLEDevice) connection.getDevice()).getFirmwareChecker();
        return checker.getFirmware(version).getDownloadFile(RuntimeEnvironment.getApplication(), type);
    }

    void close() {
        connector.shutdown();
        server.stop();
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String requiredVersion) {
        updatesRequired.add(currentVersion + " > " + requiredVersion);
    }

    @Override
    public void onNewCapabilityDetected(SensorConnection sensorConnection, CapabilityType capabilityType) {
    }

    @Override
    public void onFirmwareDownloadProgressChanged(int progress, boolean error) {
        downloadProgress.add(progress);
    }

    @Override
    public void onFirmwareFlashProgressChanged(int progress, boolean error) {
        flashProgress.add(progress);
    }

    @Override
    public void onFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult result) {
        failures.add(result);
    }

    @Override
    public void onDeviceDiscovered(ConnectionParams connectionParams) {
        found.add(connectionParams);
    }

    @Override
    public void disconnectedSensor(SensorConnection sensorConnection) {
    }

    @Override
    public void connectedSensor(SensorConnection sensorConnection) {
    }

    @Override
    public void connectorStateChanged(NetworkType networkType, HardwareConnectorState hardwareState) {
    }

    @Override
    public void hasData() {
    }

    @Override
    public void onSensorConnectionStateChanged(SensorConnection sensorConnection, SensorConnectionState newState) {
    }

    @Override
    public void onSensorConnectionError(SensorConnection sensorConnection, SensorConnectionError error) {
    }

    @Override
    public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
    }

    @Override
    public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
    }
}
