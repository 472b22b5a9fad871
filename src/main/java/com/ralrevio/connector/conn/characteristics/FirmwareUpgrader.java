/*
 * Drives a device firmware upgrade as a state machine: each public entry point, poll tick and
 * download callback becomes an UpgradeEvent passed to handleEvent, which dispatches to the handler
 * for the current UpgradeState. A run fetches the .bin image or reuses a stored copy, splits off
 * its last two bytes as a CRC, and asks the device over the firmware control point to enter DFU
 * mode. It then reboots the device and toggles Bluetooth, and once the DFU characteristics have
 * been delivered and the device reconnects, it sends start, image size, init parameters with the
 * CRC, the image in 20-byte writes on 50 ms ticks, and a validate request. Each command waits in
 * WAIT_COMMAND_RSP for the matching response type forwarded by processPacket, while failures,
 * timeouts and cancels usually pass through RECOVERING before gotoReadyState reports the result
 * and clears the shared state. All mutable fields live in one SharedState object, and this class
 * reads and writes them under that object's lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToNordicDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.io.FileReader;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.util.Arrays;

/**
 * Used to upgrade the firmware of a device.<br>
 * - download the firmware to a local file<br>
 * - send the 'goto_nordic_mode' command<br>
 * - put file contents into a byte array (last 2 CRC bytes removed)<br>
 * - send the 'start DFU' command<br>
 * - send the 'initDfuParams' command<br>
 * - send the 'receiveFirmwareImage' command<br>
 * - send the firmware upgrade 20 bytes at a time<br>
 * - send the 'validateFirmware' command<br>
 * - send the 'activateAndReset' command<br>
 */
class FirmwareUpgrader extends FCP_Helper {

    private final static Logger log = new Logger(FirmwareUpgrader.class);

    /**
     * Used to locate the stored firmware file, to run the download, to build the Bluetooth toggler
     * and to report the final result to analytics.
     */
    private final Context context;

    /**
     * Toggled at the fourth second of RESTARTING and of RECOVERING; in RESTARTING a false return
     * aborts into recovery, while in RECOVERING it is only logged.
     */
    private final BTLEToggler btleToggler;

    /**
     * Holds every mutable field and doubles as the lock for them, because events arrive from the
     * poller, the download observer and the public callbacks.
     */
    private final SharedState state = new SharedState();

    /**
     * Turns each poll into a timer_tick event; the period is 1000 ms except during FLASHING, where
     * it is 50 ms so that one 20-byte chunk goes out per tick.
     */
    private final Poller pollTimer = new Poller(1000) {
        @Override
        protected void onPoll() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    };

    /**
     * Builds the upgrader on the firmware control point characteristic; the DFU characteristics
     * come later through setNordicDfuCharacteristics.
     */
    public FirmwareUpgrader(@NonNull Observer observer,
                            @NonNull BTLECharacteristic firmwareControlPointCh,
                            @NonNull Context context) {
        super(observer, firmwareControlPointCh);

        this.context = context;
        this.btleToggler = new BTLEToggler(context);

        // Fails at construction if the characteristic is not the firmware control point, since the
        // first upgrade command is written there.
        if (!firmwareControlPointCh.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT))
            throw new AssertionError("Incorrect characterisitc type " + firmwareControlPointCh.getType().toString());

        // SharedState.state starts as null, so this call always counts as a change and stops the
        // poller until an upgrade begins.
        setState(UpgradeState.READY);
    }

    /**
     * Validates both DFU characteristics and raises nordic_characteristic_received with the
     * control point as data[0] and the packet characteristic as data[1]. Only WAIT_NORDIC_CHAR
     * stores them; READY, DOWNLOADING and RECOVERING answer by sending EXIT_DFU on the delivered
     * control point, and the other states just log.
     */
    public void setNordicDfuCharacteristics(@NonNull BTLECharacteristic dfuControlPointCh,
                                            @NonNull BTLECharacteristic dfuPacketCh) {
        log.i("setNordicDfuCharacteristic", dfuControlPointCh, dfuPacketCh);

        if (!dfuControlPointCh.isType(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT))
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");

        if (!dfuPacketCh.isType(BTLECharacteristic.Type.NORDIC_DFU_PACKET))
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");

        handleEvent(UpgradeEvent.nordic_characteristic_received, dfuControlPointCh, dfuPacketCh);
    }

    /**
     * Forwards only the six command-response packet types to the state machine; every other packet
     * type is dropped here without logging.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();
        switch (type) {
            case FCPR_GoToNordicDfuModePacket:
            case DFUCPR_StartDfuPacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                log.i("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;

            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
    }

    /**
     * What a cancel does depends on the state: READY and RECOVERING ignore it, DOWNLOADING and
     * RESTARTING end at READY at once, and FLASHING, WAIT_COMMAND_RSP and WAIT_NORDIC_CHAR go
     * through RECOVERING first.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    /**
     * Returns -1 whenever no progress object exists, that is before the first upgrade and after
     * gotoReadyState has cleared it.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        FirmwareProgress progress = getProgress();
        if (progress != null) {
            return progress.getDownloadProgress();
        } else {
            return -1;
        }
    }

    @Override
    public int getFirmwareFlashProgess() {
        FirmwareProgress progress = getProgress();
        if (progress != null) {
            return progress.getFlashProgress();
        } else {
            return -1;
        }
    }

    /**
     * Every state handler returns a non-null result for user_upgrade, so result is never null
     * here; SUCCESS only means the download or the DFU handshake has started.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(@NonNull FirmwareVersion firmwareVersion) {
        log.i("upgradeFirmware", firmwareVersion);

        FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade, firmwareVersion);

        // A started upgrade clears the stored result, which gotoReadyState later replaces with the
        // final outcome; a refused start is stored at once so getLastFirmwareResult reports it.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }

        return result;
    }


    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (state) {
            return state.lastResult;
        }
    }

    /**
     * RECOVERING also counts as in progress, so a new upgrade is refused until the device
     * reconnects or recovery times out.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        return getState() != UpgradeState.READY;
    }

    @Override
    public void onDeviceConnected() {
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    private void logUnexpectedEvent(@NonNull UpgradeEvent event) {
        log.e("Unexpected event", event, "in state", getState());
    }

    private void logUnexpectedPacket(@NonNull Packet packet) {
        log.e("Unexpected packet", packet, "in state", getState(), getPendingPacketType());
    }

    private BTLECharacteristic getDfuControlPointCharacteristic() {
        synchronized (state) {
            return state.nordicControlChar;
        }
    }

    private BTLECharacteristic getDfuPacketCharacteristic() {
        synchronized (state) {
            return state.nordicPacketChar;
        }
    }

    private Packet.Type getPendingPacketType() {
        synchronized (state) {
            return state.pendingPacketType;
        }
    }

    private FirmwareProgress getProgress() {
        synchronized (state) {
            return state.progress;
        }
    }

    @NonNull
    private UpgradeState getState() {
        synchronized (state) {
            return state.state;
        }
    }

    /**
     * Ends an upgrade: it snapshots and clears every per-run field under the lock, records result
     * as the last result, returns to READY and reports the result to analytics. Callers must
     * notify the progress object before calling this, since state.progress is null afterwards.
     */
    private void gotoReadyState(@NonNull FirmwareUpgradeResult result) {
        log.ie(result.success(), "gotoReadyState", result);

        AsyncFileDownload download;
        synchronized (state) {
            download = state.download;

            state.download = null;
            state.progress = null;
            state.lastResult = result;

            state.image = null;
            state.nordicControlChar = null;
            state.nordicPacketChar = null;
            state.recoveryResult = null;
            state.pendingPacketType = null;
        }

        // The download is cancelled outside the lock so that no callback it triggers runs while
        // the lock is held.
        if (download != null) {
            download.cancel();
        }

        // Moving to READY stops the poller, so no further timer_tick events arrive until the next
        // upgrade.
        setState(UpgradeState.READY);

        GoogleAnalytics.firmwareUpgradeResult(context, getObserver().getProductType(), result);
    }

    /**
     * Tries to bring the device back to normal firmware: a successful run sends
     * activate-and-reset, a failure in DFU mode sends EXIT_DFU if the control point is known, and
     * a failure before DFU mode sends a reboot on the firmware control point. The result is kept
     * in recoveryResult and reported only when the device reconnects or the 30-second wait ends.
     */
    private void gotoRecoveringState(@NonNull FirmwareUpgradeResult result, boolean inDfuMode) {
        log.i("goto_RECOVERING", result);

        if (result.success()) {
            sendActivateAndReset();
        } else if (inDfuMode) {
            sendExitDfuIfFound();
        } else {
            sendReboot();
            getObserver().getBlteGatt().interupt(20);
        }

        // Stored before the state change so that a device_connected or timer_tick handled in
        // RECOVERING never reads a null recoveryResult.
        synchronized (state) {
            state.recoveryResult = result;
        }

        setState(UpgradeState.RECOVERING);
        log.i("setPollTimeMs", 1000);
        // Restores the 1000 ms period in case recovery starts from FLASHING, where the poller runs
        // at 50 ms and the second-based tick checks would misfire.
        pollTimer.setPollTimeMs(1000);
    }

    private void sendExitDfu(@NonNull BTLECharacteristic dfuControlPointCh) {
        log.i("sendExitDfu");
        executeWriteCommand(dfuControlPointCh, DFUCP_Packet.DFUCP_OpCode.EXIT_DFU.getCode(), Packet.Type.DFUCP_ExitDfuPacket);
    }

    /**
     * The control point is null unless WAIT_NORDIC_CHAR stored it, for example when a cancel comes
     * before the characteristics are delivered; then only an error is logged.
     */
    private void sendExitDfuIfFound() {
        BTLECharacteristic dfuControlPointCh = getDfuControlPointCharacteristic();
        if (dfuControlPointCh != null) {
            sendExitDfu(dfuControlPointCh);
        } else {
            log.e("sendExitDfu dfuControlPointCh not found");
        }
    }

    /**
     * The expected response type is stored before the state changes so that the WAIT_COMMAND_RSP
     * handler always has a type to compare incoming packets against.
     */
    private void gotoWaitCommandRspState(Packet.Type responseType) {
        log.i("goto_WAIT_COMMAND_RSP", responseType);
        synchronized (state) {
            state.pendingPacketType = responseType;
        }
        setState(UpgradeState.WAIT_COMMAND_RSP);
    }

    /**
     * @return the {@link com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult FirmwareUpgradeResult} for user_upgrade or null for others
     */
    @Nullable
    private FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... data) {
        // The state is read once and the whole event goes to that state's handler, even if the
        // handler moves to another state partway through.
        UpgradeState prevState = getState();

        // Ticks are not logged because during FLASHING they arrive up to twenty times a second.
        if (UpgradeEvent.timer_tick != event) {
            log.v("handleEvent", event, "in", prevState);
        }

        switch (prevState) {
            case READY:
                return handleReadyEvent(event, data);

            case DOWNLOADING:
                return handleDownloadingEvent(event, data);

            case FLASHING:
                return handleFlashingEvent(event, data);

            case RESTARTING:
                return handleRestartingEvent(event, data);

            case WAIT_NORDIC_CHAR:
                return handleWaitNordicCharEvent(event, data);

            case WAIT_COMMAND_RSP:
                return handleWaitCommandRspEvent(event, data);

            case RECOVERING:
                return handleRecoveringEvent(event, data);

            default:
                throw new AssertionError("Unexpected enum constant " + prevState);
        }
    }

    /**
     * Handles events while the image downloads; state.progress was created by startDownload, so
     * the getProgress() calls here see a non-null object.
     */
    @Nullable
    private FirmwareUpgradeResult handleDownloadingEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                // Do not cancel the current upgrade
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            case user_cancel:
                getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return null;

            case download_progress:
                // data[0] is the percent passed by the download observer's
                // onDownloadProgressChanged.
                Integer progress = (Integer) data[0];
                getProgress().notifyDownloadProgressChanged(progress, false);
                return null;

            case download_complete:
                File file = (File) data[0];

                // The same path as READY with a stored file: parse the image, mark download 100%
                // and flash 0%, then send the go-to-DFU-mode command and wait for its response.
                FirmwareImage image = readFirmwareData(file);
                if (image != null) {
                    synchronized (state) {
                        // The finished download is dropped without cancel so that gotoReadyState
                        // later does not try to cancel it.
                        state.download = null;
                        state.image = image;
                    }

                    FirmwareProgress progress2 = getProgress();
                    progress2.notifyDownloadProgressChanged(100, true);
                    progress2.notifyFlashProgressChanged(0, false);

                    sendGoToNordicDfuMode();
                    gotoWaitCommandRspState(Packet.Type.FCPR_GoToNordicDfuModePacket);

                } else {
                    log.e("failed to read bytes from", file);
                    getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                }

                return null;

            case download_failed:
                FirmwareUpgradeResult result = (FirmwareUpgradeResult) data[0];
                getProgress().notifyUpgradeFailed(result);
                gotoReadyState(result);
                return null;

            // DFU characteristics arriving now mean the device is already in DFU mode outside the
            // handshake, so it is told to exit.
            case nordic_characteristic_received:
                logUnexpectedEvent(event);
                sendExitDfu((BTLECharacteristic) data[0]);
                return null;

            // A disconnect aborts the whole run without recovery, and gotoReadyState also cancels
            // the running download.
            case device_disconnected:
                getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                return null;

            case timer_tick:
                // With 1000 ms ticks the second count is a multiple of five about once every five
                // seconds, so this logs roughly every five seconds.
                if (getPollCount() % 5 == 0) {
                    log.i("Still DOWNLOADING...");
                }
                return null;

            case device_connected:
            case command_response_received:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Handles events while the image is streamed; each 50 ms tick writes the next chunk to the DFU
     * packet characteristic.
     */
    @Nullable
    private FirmwareUpgradeResult handleFlashingEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                // Do not cancel the current upgrade
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            // A cancel mid-stream recovers in DFU mode, so the device is sent EXIT_DFU rather than
            // a reboot.
            case user_cancel:
                gotoRecoveringState(FirmwareUpgradeResult.USER_CANCELLED, true);
                return null;

            case timer_tick:
                getPollCount();

                FirmwareImage image;
                FirmwareProgress progress;
                // Both references are taken under the lock; the chunk position is then advanced on
                // the image object itself.
                synchronized (state) {
                    image = state.image;
                    progress = state.progress;
                }

                if (image.remaining > 0) {
                    // Chunks are at most 20 bytes: with 45 bytes left, two ticks send 20 each and
                    // a third sends the last 5.
                    int count = image.remaining > 20 ? 20 : image.remaining;
                    byte[] buffer = Arrays.copyOfRange(image.data, image.offset, image.offset + count);
                    image.offset += count;
                    image.remaining -= count;
                    sendDfuData(buffer);

                    // Percent is based on bytes sent so far: a 1000-byte image at offset 200 gives
                    // 200 * 100 / 1000 = 20.
                    int percent = (image.offset * 100) / image.data.length;
                    progress.notifyFlashProgressChanged(percent, false);
                }

                // Checked in the same tick as the last chunk, so the move to waiting for the
                // receive-image response happens without an extra tick.
                if (image.remaining == 0) {
                    // Set poll time ms back to 1000
                    log.i("setPollTimeMs", 1000);
                    pollTimer.setPollTimeMs(1000);
                    gotoWaitCommandRspState(Packet.Type.DFUCPR_RecieveFirmwareImagePacket);
                }

                return null;

            // A successful start or receive-image response is not expected while streaming and is
            // only logged; a failed one aborts into recovery in DFU mode.
            case command_response_received:
                Packet packet = (Packet) data[0];
                Packet.Type cmdRspType = packet.getType();
                switch (cmdRspType) {
                    case DFUCPR_StartDfuPacket:
                        DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                        if (startDfuPacket.successfull()) {
                            logUnexpectedPacket(packet);
                        } else {
                            log.e("startDfuPacket failed");
                            gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                        }
                        break;

                    case DFUCPR_RecieveFirmwareImagePacket:
                        DFUCPR_RecieveFirmwareImagePacket recieveFirmwarePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                        if (recieveFirmwarePacket.successfull()) {
                            logUnexpectedPacket(packet);
                        } else {
                            log.e("recieveFirmwareImage failed");
                            gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                        }
                        break;

                    default:
                        logUnexpectedPacket(packet);
                        break;
                }
                return null;

            case nordic_characteristic_received:
                logUnexpectedEvent(event);
                return null;

            case device_disconnected:
                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR, true);
                return null;

            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Starts an upgrade or rejects stray events; READY is the only state in which user_upgrade can
     * start work.
     */
    @Nullable
    private FirmwareUpgradeResult handleReadyEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                FirmwareVersion firmwareVersion = (FirmwareVersion) data[0];

                // The stored .bin location for this version; if a file is already there it is
                // flashed without downloading.
                File file = firmwareVersion.getDownloadFile(context, FirmwareVersion.FirmwareFileType.BIN);
                if (file.isFile()) {
                    // Yay.. binary file already exists on storage

                    FirmwareImage image = readFirmwareData(file);
                    if (image != null) {
                        // A new progress object is stored together with the image before any
                        // command is sent, since the response handlers read both.
                        FirmwareProgress progress = new FirmwareProgress();

                        synchronized (state) {
                            state.progress = progress;
                            state.image = image;
                        }

                        progress.notifyDownloadProgressChanged(100, true);
                        progress.notifyFlashProgressChanged(0, false);

                        // The command is sent before the state change; its response type is what
                        // WAIT_COMMAND_RSP will accept.
                        sendGoToNordicDfuMode();
                        gotoWaitCommandRspState(Packet.Type.FCPR_GoToNordicDfuModePacket);

                        // return value - This does not mean the firmware upgrade is complete
                        return FirmwareUpgradeResult.SUCCESS;

                    } else {
                        log.e("failed to read bytes from", file);
                        // A fresh progress object is notified here because none has been stored
                        // for this run yet.
                        FirmwareProgress failedProgress = new FirmwareProgress();
                        failedProgress.notifyUpgradeFailed(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR);
                        logIgnoredEvent(event);
                        return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                    }
                }

                String url = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                FirmwareUpgradeResult result = startDownload(url, file);

                // Only a started download moves to DOWNLOADING; on failure gotoReadyState clears
                // and cancels any download that startDownload registered.
                if (result.success()) {
                    setState(UpgradeState.DOWNLOADING);
                } else {
                    log.e("startDownload FAILED", result);
                    gotoReadyState(result);
                }

                return result;

            // As in DOWNLOADING, unexpected DFU characteristics cause an EXIT_DFU on the delivered
            // control point.
            case nordic_characteristic_received:
                logUnexpectedEvent(event);
                sendExitDfu((BTLECharacteristic) data[0]);
                return null;

            case user_cancel:
            case device_disconnected:
            case device_connected:
                logIgnoredEvent(event);
                return null;

            case timer_tick:
            case download_progress:
            case download_complete:
            case download_failed:
            case command_response_received:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Waits for the device to come back after recovery commands and then ends the run with the
     * stored recoveryResult.
     */
    @Nullable
    private FirmwareUpgradeResult handleRecoveringEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            // A reconnect ends recovery; a successful run reports flash progress 100 and done, any
            // other result is reported as a failure.
            case device_connected:
                FirmwareUpgradeResult recoveryResult;
                synchronized (state) {
                    recoveryResult = state.recoveryResult;
                }

                if (recoveryResult.success()) {
                    getProgress().notifyFlashProgressChanged(100, true);
                } else {
                    getProgress().notifyUpgradeFailed(recoveryResult);
                }

                gotoReadyState(recoveryResult);
                return null;

            case timer_tick:
                // With 1000 ms ticks the checks fire once each: a reboot at second 2, a Bluetooth
                // toggle at second 4 and giving up at second 30.
                long tickCount = getPollCount();

                if (tickCount == 2) {
                    sendReboot();

                } else if (tickCount == 4) {
                    log.i("mBtleToggler.toggle()");
                    if (!btleToggler.toggle()) {
                        log.e("mBtleToggler.toggle() return false");
                    }

                } else if (tickCount == 30) {
                    // Give up waiting for device_connected

                    log.e("TIMEOUT waiting for device_connected");

                    // Timing out reports the same stored result a reconnect would, so a validated
                    // image still ends as SUCCESS.
                    FirmwareUpgradeResult recoveryResult2;
                    synchronized (state) {
                        recoveryResult2 = state.recoveryResult;
                    }

                    if (recoveryResult2.success()) {
                        getProgress().notifyFlashProgressChanged(100, true);
                    } else {
                        getProgress().notifyUpgradeFailed(recoveryResult2);
                    }
                    gotoReadyState(recoveryResult2);
                }

                return null;

            // A cancel is ignored here because recovery is already under way, and disconnects are
            // expected while the device resets.
            case user_cancel:
            case device_disconnected:
                logIgnoredEvent(event);
                return null;

            case nordic_characteristic_received:
                logUnexpectedEvent(event);
                sendExitDfu((BTLECharacteristic) data[0]);
                return null;

            case download_progress:
            case download_complete:
            case download_failed:
            case command_response_received:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Handles the device's restart after it has accepted the go-to-DFU-mode command, then moves on
     * to wait for the DFU characteristics.
     */
    @Nullable
    private FirmwareUpgradeResult handleRestartingEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            // A cancel reboots the device and ends the run at once, without passing through
            // RECOVERING.
            case user_cancel:
                sendReboot();
                getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return null;

            case timer_tick:
                long tickCount = getPollCount();

                // At second 2 a reboot is sent and the GATT recovery time is set to 3.
                if (tickCount == 2) {
                    sendReboot();
                    getObserver().getBlteGatt().setRecoveryTime(3);

                } else if (tickCount == 4) {
                    log.i("mBtleToggler.toggle()");
                    // At second 4 Bluetooth is toggled; only a true return moves on to
                    // WAIT_NORDIC_CHAR, otherwise recovery runs with inDfuMode false, which sends
                    // a reboot.
                    if (btleToggler.toggle()) {
                        setState(UpgradeState.WAIT_NORDIC_CHAR);
                    } else {
                        log.e("mBtleToggler.toggle() return false");
                        gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, false);
                    }
                }
                return null;

            // Disconnects and reconnects are expected while the device restarts, so neither ends
            // the run.
            case device_disconnected:
            case device_connected:
                logIgnoredEvent(event);
                return null;

            case download_progress:
            case download_complete:
            case download_failed:
            case nordic_characteristic_received:
            case command_response_received:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Handles events while one command response is outstanding; only a packet of the pending type
     * advances the run, and each success sends the next command before waiting again.
     */
    @Nullable
    private FirmwareUpgradeResult handleWaitCommandRspEvent(@NonNull UpgradeEvent event, Object[] data) {
        // Read once per event; each nested switch throws for a pending type outside the six
        // command-response types.
        Packet.Type rspType = getPendingPacketType();

        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            case user_cancel:
                // Every pending type cancels the same way, recovering with inDfuMode true,
                // including the go-to-DFU-mode command.
                switch (rspType) {

                    case DFUCPR_ReportReceivedSizePacket:
                    case DFUCPR_ValidateFirmwarePacket:
                    case DFUCPR_StartDfuPacket:
                    case DFUCPR_InitDfuParamsPacket:
                    case DFUCPR_RecieveFirmwareImagePacket:
                    case FCPR_GoToNordicDfuModePacket:
                        gotoRecoveringState(FirmwareUpgradeResult.USER_CANCELLED, true);
                        return null;

                    default:
                        throw new AssertionError("Unexpected command response");
                }


            case timer_tick:
                long tickCount = getPollCount();

                // Every fifth second the wait is logged; a pending receive-image response also has
                // its request resent.
                if (tickCount % 5 == 0) {
                    log.i("Still WAIT_COMMAND_RSP", rspType, "...");

                    if (rspType == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                        // Periodically resend the request while waiting for its response
                        sendReceiveFirmwareImage();
                    }
                }

                // After 60 seconds without the response the run recovers in DFU mode with
                // DEVICE_TIMEOUT.
                if (tickCount >= 60) {
                    // Give up waiting for command response
                    log.e("TIMEOUT");

                    switch (rspType) {
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToNordicDfuModePacket:
                            gotoRecoveringState(FirmwareUpgradeResult.DEVICE_TIMEOUT, true);
                            break;

                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                }

                return null;

            // A disconnect ends the run immediately with DEVICE_CONNECTION_ERROR; progress is
            // notified first because gotoReadyState clears it.
            case device_disconnected:
                switch (rspType) {

                    case DFUCPR_ReportReceivedSizePacket:
                    case DFUCPR_ValidateFirmwarePacket:
                    case DFUCPR_StartDfuPacket:
                    case DFUCPR_InitDfuParamsPacket:
                    case DFUCPR_RecieveFirmwareImagePacket:
                    case FCPR_GoToNordicDfuModePacket:
                        getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        return null;

                    default:
                        throw new AssertionError("Unexpected command response");
                }

            case command_response_received:
                Packet rsp = (Packet) data[0];

                // Responses of any other type are logged and dropped, and the wait continues.
                if (rsp.isType(rspType)) {

                    switch (rspType) {
                        case DFUCPR_ReportReceivedSizePacket:
                            DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) rsp;
                            if (reportReceivedSizePacket.successfull()) {

                                // The reported size must equal the image length without the CRC:
                                // 10000 sent against 10000 reported moves to validation, while
                                // 9980 reported aborts with DEVICE_ERROR.
                                long reportedImageSize = reportReceivedSizePacket.getReportedImageSize();

                                int arraySize;
                                synchronized (state) {
                                    arraySize = state.image.data.length;
                                }
                                if (arraySize == reportedImageSize) {
                                    log.i("Firmware size match", arraySize);
                                    sendValidateFirmware();
                                    gotoWaitCommandRspState(Packet.Type.DFUCPR_ValidateFirmwarePacket);
                                } else {
                                    log.e("Firmware size mismatch. sent", arraySize, "received", reportedImageSize);
                                    gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                                }
                            } else {
                                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                            }
                            break;

                        // Validation decides the final result; SUCCESS makes recovery send
                        // activate-and-reset instead of exit or reboot.
                        case DFUCPR_ValidateFirmwarePacket:
                            DFUCPR_ValidateFirmwarePacket validateFirmwarePacket = (DFUCPR_ValidateFirmwarePacket) rsp;
                            if (validateFirmwarePacket.successfull()) {
                                gotoRecoveringState(FirmwareUpgradeResult.SUCCESS, true);
                            } else {
                                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                            }
                            break;

                        // Once the device confirms the streamed image, validation is requested.
                        case DFUCPR_RecieveFirmwareImagePacket:
                            DFUCPR_RecieveFirmwareImagePacket recieveFirmwareImagePacket = (DFUCPR_RecieveFirmwareImagePacket) rsp;
                            if (recieveFirmwareImagePacket.successfull()) {
                                sendValidateFirmware();
                                gotoWaitCommandRspState(Packet.Type.DFUCPR_ValidateFirmwarePacket);
                            } else {
                                log.e("receiveFirmwarePacket failed");
                                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                            }
                            break;

                        // After init succeeds, the receive-image request goes out, the poller
                        // speeds up to 50 ms and FLASHING begins streaming.
                        case DFUCPR_InitDfuParamsPacket:
                            DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) rsp;
                            if (initDfuParamsPacket.successfull()) {
                                sendReceiveFirmwareImage();

                                // Make timer event poll every 50ms now - but only AFTER
                                // DFUCPR_RecieveFirmwareImagePacket has been sent
                                log.i("setPollTimeMs", 50);
                                pollTimer.setPollTimeMs(50);

                                setState(UpgradeState.FLASHING);
                            } else {
                                log.e("initDfuParamsPacket failed");
                                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                            }
                            break;

                        // After start succeeds, the init-parameters command goes to the control
                        // point and the two CRC bytes go to the packet characteristic before the
                        // init response is awaited.
                        case DFUCPR_StartDfuPacket:
                            DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) rsp;
                            if (startDfuPacket.successfull()) {
                                sendInitDfuParams();

                                byte[] crcBytes;
                                synchronized (state) {
                                    crcBytes = state.image.crc;
                                }
                                sendDfuData(crcBytes);

                                gotoWaitCommandRspState(Packet.Type.DFUCPR_InitDfuParamsPacket);
                            } else {
                                log.e("startDfuPacket failed");
                                gotoRecoveringState(FirmwareUpgradeResult.DEVICE_ERROR, true);
                            }
                            break;

                        // Success means the device will restart into DFU mode; failure ends the
                        // run without recovery because DFU mode was never entered.
                        case FCPR_GoToNordicDfuModePacket:
                            FCPR_GoToNordicDfuModePacket gotoNordicDfuModePacket = (FCPR_GoToNordicDfuModePacket) rsp;
                            if (gotoNordicDfuModePacket.successfull()) {
                                setState(UpgradeState.RESTARTING);
                            } else {
                                getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                            }
                            break;

                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                } else {
                    logUnexpectedPacket(rsp);
                }

                return null;

            case download_progress:
            case download_complete:
            case download_failed:
            case nordic_characteristic_received:
            case device_connected:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Collects the DFU characteristics while the device reconnects, then starts the DFU handshake
     * on device_connected.
     */
    @Nullable
    private FirmwareUpgradeResult handleWaitNordicCharEvent(@NonNull UpgradeEvent event, Object[] data) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

            case user_cancel:
                gotoRecoveringState(FirmwareUpgradeResult.USER_CANCELLED, false);
                return null;

            // The characteristics must have been delivered before the reconnect event; if the
            // control point is still null the run ends with DEVICE_NO_DFU_MODE.
            case device_connected:
                BTLECharacteristic dfuControlPointCh;
                long imageSize;
                synchronized (state) {
                    dfuControlPointCh = state.nordicControlChar;
                    // The size sent is the image without its CRC: a 10002-byte file gives 10000.
                    imageSize = state.image.data.length;
                }

                boolean dfuCharsDelivered = dfuControlPointCh != null;

                log.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                if (dfuCharsDelivered) {
                    // The start command is sent on the control point before the size on the packet
                    // characteristic, and then the start response is awaited.
                    sendStartDfu();
                    sendImageSize(imageSize);
                    gotoWaitCommandRspState(Packet.Type.DFUCPR_StartDfuPacket);

                } else {
                    getProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE);
                }

                return null;

            case timer_tick:
                long tickCount = getPollCount();

                if (tickCount % 5 == 0) {
                    log.i("Still WAIT_NORDIC_CHAR...");
                }

                // After 60 seconds without a reconnect the run recovers with inDfuMode false,
                // which sends a reboot.
                if (tickCount >= 60) {
                    // Give up waiting for device_connected
                    log.e("TIMEOUT");
                    gotoRecoveringState(FirmwareUpgradeResult.DEVICE_TIMEOUT, false);
                }

                return null;

            // Disconnects are expected while Bluetooth is toggled and are ignored.
            case device_disconnected:
                logIgnoredEvent(event);
                return null;

            // Stored only; the handshake waits for device_connected. A later delivery replaces the
            // earlier pair.
            case nordic_characteristic_received:
                BTLECharacteristic dfuControlPointCh2 = (BTLECharacteristic) data[0];
                BTLECharacteristic dfuPacketCh2 = (BTLECharacteristic) data[1];

                synchronized (state) {
                    state.nordicControlChar = dfuControlPointCh2;
                    state.nordicPacketChar = dfuPacketCh2;
                }

                return null;

            case command_response_received:
            case download_progress:
            case download_complete:
            case download_failed:
                logUnexpectedEvent(event);
                return null;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    private void logIgnoredEvent(@NonNull UpgradeEvent event) {
        log.d("Ignoring event", event, "in state", getState());
    }

    /**
     * @return the poll count in seconds
     */
    private long getPollCount() {
        // Converts the poller's elapsed milliseconds to whole seconds by integer division: 4500 ms
        // gives 4 and 1950 ms gives 1, so a 1000 ms poller yields each second value once.
        synchronized (state) {
            state.pollCount = pollTimer.getPollCountMs() / 1000;
            return state.pollCount;
        }
    }

    /**
     * Written to the DFU control point as the last step of a validated run.
     */
    private void sendActivateAndReset() {
        log.i("sendActivateAndReset");
        executeWriteCommand(getDfuControlPointCharacteristic(), DFUCP_Packet.DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFUCP_ActivateAndResetPacket);
    }

    /**
     * The DFU packet characteristic carries the image chunks, the two CRC bytes and the image
     * size.
     */
    private void sendDfuData(@NonNull byte[] bytes) {
        executeWriteCommand(getDfuPacketCharacteristic(), bytes, Packet.Type.DFU_DataPacket);
    }

    /**
     * Uses the overload without a characteristic, unlike the DFU sends, which name the DFU control
     * point or packet characteristic.
     */
    private void sendGoToNordicDfuMode() {
        log.i("sendGoToNordicDfuModeRequest");
        executeWriteCommand(FCP_Packet.FCP_OpCode.GOTO_NORDIC_DFU_MODE.getCode(), Packet.Type.FCP_GoToNordicModePacket);
    }

    private void sendImageSize(long imageSize) {
        log.i("sendImageSize", imageSize);
        byte[] bytes = DFUCPR_ReportReceivedSizePacket.encodeRequest(imageSize);
        executeWriteCommand(getDfuPacketCharacteristic(), bytes, Packet.Type.DFUCPR_ReportReceivedSizePacket);
    }

    private void sendInitDfuParams() {
        log.i("sendInitDfuParams");
        byte command = DFUCPR_InitDfuParamsPacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCharacteristic(), command, Packet.Type.DFUCPR_InitDfuParamsPacket);
    }

    private void sendReboot() {
        log.i("sendRebootRequest");
        executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket);
    }

    /**
     * Sent after init succeeds and again every fifth second while its response is awaited.
     */
    private void sendReceiveFirmwareImage() {
        log.i("sendReceiveFirmwareImage");
        byte command = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCharacteristic(), command, Packet.Type.DFUCPR_RecieveFirmwareImagePacket);
    }

    private void sendStartDfu() {
        log.i("sendStartDFU");
        byte command = DFUCPR_StartDfuPacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCharacteristic(), command, Packet.Type.DFUCPR_StartDfuPacket);
    }

    private void sendValidateFirmware() {
        log.i("sendValidateFirmware");
        byte command = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        executeWriteCommand(getDfuControlPointCharacteristic(), command, Packet.Type.DFUCPR_ValidateFirmwarePacket);
    }

    /**
     * Written only under the lock, like every SharedState field.
     */
    private void setLastResult(@Nullable FirmwareUpgradeResult result) {
        synchronized (state) {
            state.lastResult = result;
        }
    }

    /**
     * Changes the state and restarts or stops the poller only on a real change; setting the
     * current state again has no effect.
     */
    private void setState(@NonNull UpgradeState newState) {
        UpgradeState prevState;
        boolean change;

        synchronized (state) {
            prevState = state.state;

            if (state.state != newState) {
                change = true;
                state.state = newState;
                // pollCount is reset together with the state so that a count from the previous
                // state is not left behind.
                state.pollCount = 0;
            } else {
                change = false;
            }
        }

        if (change) {
            log.i("setState", prevState, ">>", newState);
            // Log lines are prefixed with the new state name from here on.
            log.setPrefix(newState.toString());

            // READY stops the poller; any other new state restarts it, so the tick checks in each
            // handler follow this restart.
            if (newState == UpgradeState.READY) {
                pollTimer.stop();
            } else {
                pollTimer.restart();
            }
        }
    }


    /**
     * starts the download of the specified firmware image
     *
     * @param firmwareUrl the url of the firmware
     * @param destFile    where to save the firmware binary file
     * @return {@link com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult#SUCCESS FirmwareUpgradeResult.SUCCESS} for successful start download else other
     * {@link com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult FirmwareUpgradeResult}
     */
    @NonNull
    private FirmwareUpgradeResult startDownload(@NonNull String firmwareUrl, @NonNull File destFile) {
        // Registers at most one download per run and creates the run's progress object; the
        // observer turns download callbacks into download_complete, download_failed and
        // download_progress events.
        log.i("startDownload", firmwareUrl, destFile);

        AsyncFileDownload download = new AsyncFileDownload(firmwareUrl, destFile, context, new AsyncFileDownload.Observer() {
            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload download, @NonNull File file) {
                log.i("onDownloadComplete", file);
                handleEvent(UpgradeEvent.download_complete, file);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
                log.i("onDownloadFailed", error);
                // Download errors map to upgrade results: CONNECTION_ERROR to
                // DOWNLOAD_CONNECTION_ERROR and SERVER_ERROR to DOWNLOAD_SERVER_ERROR; any other
                // value throws.
                switch (error) {
                    case CONNECTION_ERROR:
                        handleEvent(UpgradeEvent.download_failed, FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        break;

                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        break;

                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload download, int percent) {
                log.i("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }
        });

        boolean started = false;

        // Only the first caller with no download registered starts one; the download and progress
        // are stored before begin() so the callbacks find them.
        synchronized (state) {
            if (state.download == null) {
                started = true;
                state.download = download;
                state.progress = new FirmwareProgress();
            }
        }

        if (started) {
            // A failed begin() is reported as DOWNLOAD_SERVER_ERROR; the registered download stays
            // in state until the caller's gotoReadyState clears it.
            if (download.begin().success()) {
                return FirmwareUpgradeResult.SUCCESS;
            } else {
                log.e("startDownload the request to start download FAILED");
                return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.e("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /**
     * Reads the DFU byte[] from the firmware file minus the last 2 CRC bytes
     *
     * @param file where to read the file
     * @return the firmware image read from the file or null
     */
    @Nullable
    private static FirmwareImage readFirmwareData(File file) {
        // Splits the file into the image and its two trailing CRC bytes: a 10-byte file gives 8
        // data bytes and a CRC made of bytes 8 and 9. A missing file, or one of two bytes or
        // fewer, gives null.
        log.i("readFirmwareData", file);

        byte[] bytes = FileReader.readBytes(file);

        if (bytes != null && bytes.length > 2) {
            // The CRC is the last two bytes of the file - place into 'crc' and remove from "bytes"
            byte[] crc = {
                    bytes[bytes.length - 2],
                    bytes[bytes.length - 1]
            };

            log.i("readFirmwareData CRC", Convert.bytesToHexString(crc));

            bytes = Arrays.copyOfRange(bytes, 0, bytes.length - 2);

            return new FirmwareImage(bytes, crc);
        }

        log.e("readFirmwareData file read failed or file empty");
        return null;
    }

    /**
     * Inputs to the state machine, raised by the public callbacks, the poller and the download
     * observer, and dispatched by handleEvent.
     */
    private enum UpgradeEvent {
        /** A command response has been received */
        command_response_received,
        /** Poll Timer has 'ticked' */
        timer_tick,
        /** Prviously delivered DFU characteristics have been set to this object */
        nordic_characteristic_received,
        /** The device disconnected */
        device_disconnected,
        /** The device connected (re-connected after reboot) */
        device_connected,
        /** download progress has changed */
        download_progress,
        /** the firmware download has completed */
        download_complete,
        /** the firmware download has failed */
        download_failed,
        /** The user is attempting to upgrade the firmware */
        user_upgrade,
        /** The user wants to cancel the firmware upgrade */
        user_cancel
    }

    /**
     * The current state selects which handler receives each event; READY is the only state that
     * stops the poller.
     */
    private enum UpgradeState {
        /** Waiting to begin the upgrade process */
        READY,
        /** Downloading the new firmware version [only if the .bin file is not already downloaded] */
        DOWNLOADING,
        /** Waiting for the response to a sent command */
        WAIT_COMMAND_RSP,
        /** the device is restarting and will assume that it is in dfu mode */
        RESTARTING,
        /** Sending the firmware image to the device */
        FLASHING,
        /** waiting for the DFU characteristics to be set */
        WAIT_NORDIC_CHAR,
        /** We are resetting / toggling BTLE */
        RECOVERING
    }

    /**
     * Firmware Image to send to device
     */
    private static class FirmwareImage {

        /**
         * data excludes the CRC; its length is the size sent to the device and the basis for flash
         * percent.
         */
        byte[] data;
        byte[] crc;
        /**
         * offset and remaining always add up to data.length; FLASHING moves up to 20 from
         * remaining to offset per tick.
         */
        int offset = 0;
        int remaining;

        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Per-run fields, cleared by gotoReadyState except state and pollCount; lastResult is set
     * there to the final outcome.
     */
    private static class SharedState {
        AsyncFileDownload download;
        FirmwareProgress progress;
        UpgradeState state;
        long pollCount;
        /**
         * The response type WAIT_COMMAND_RSP is waiting for.
         */
        public Packet.Type pendingPacketType;
        /**
         * The outcome chosen when recovery began, reported once the device reconnects or the wait
         * times out.
         */
        FirmwareUpgradeResult recoveryResult;
        public FirmwareImage image;
        BTLECharacteristic nordicControlChar;
        BTLECharacteristic nordicPacketChar;
        /**
         * The outcome of the last finished or refused upgrade, or null while a started upgrade is
         * running.
         */
        FirmwareUpgradeResult lastResult;
    }
}
