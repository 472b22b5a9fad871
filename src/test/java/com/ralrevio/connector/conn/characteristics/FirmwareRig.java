package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.ConnectorRig;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.sim.SimFirmwareServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The firmware tests' rig: the connector pointed at the firmware server stand-in, and what an upgrade reports. */
class FirmwareRig extends ConnectorRig implements FirmwareUpgrade.Listener {

    /** The feature flag a caller switches on for firmware upgrades (post SDK 18). */
    static final String UPGRADE_FEATURE = "261116d1-2edb-42a4-94aa-dfcf0326bf62";

    SimFirmwareServer server;
    final List<Integer> downloadProgress = new ArrayList<>(), flashProgress = new ArrayList<>();
    final List<FirmwareUpgrade.FirmwareUpgradeResult> failures = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server = new SimFirmwareServer();
        FirmwareChecker2.setFirmwareServer(server.url());
        super.before();
    }

    @Override
    protected void after() {
        super.after();
        server.stop();
    }

    /** The updates the connector said were required, as "firmware current required". */
    List<String> updatesRequired() {
        return events.stream().filter(e -> e.startsWith("firmware ")).collect(Collectors.toList());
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
}
