/*
 * Runs a firmware upgrade for a connected device as an event-driven state machine. Every input is
 * turned into an event and passed to handleEvent, which sends it to the handler for the current
 * state: public calls, control-point response packets, download callbacks, connection-confirmation
 * callbacks and poll-timer ticks. A normal run goes READY, then DOWNLOADING only if the package
 * file is not yet on disk, then RESTARTING, then RECONFIRMING_CONNECTION only if the device offers
 * ConfirmConnection, then INITIALIZING_FLASH, then FLASHING, and back to READY. All mutable data
 * lives in one session object, which is also the lock. Every failure or cancel ends in
 * gotoReadyState, which resets the session.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;
import com.ralrevio.connector.util.threading.Poller;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Firmware control point helper that downloads a firmware package, restarts the device and flashes
 * the firmware, driven by a state machine.
 */
class FirmwareUpgradeHelper extends FCP_Helper {

    private final Logger logger = new Logger(FirmwareUpgradeHelper.class);

    private final Context context;

    /**
     * Used only after a successful end of transfer, which calls toggle(1000).
     */
    private final BTLEToggler toggler;

    /*
     * State 
     */

    private static class FirmwareUpgradeSession {

        /**
         * Starts as null until the constructor's setState(READY) sets it. It is changed only
         * through setState, so the tick count is reset with it.
         */
        UpgradeState state;

        /**
         * Holds a value only while a download started by startDownload is running. gotoReadyState
         * takes it out and cancels it.
         */
        AsyncFileDownload download;

        /**
         * Also works as the in-progress guard: prepareFirmware refuses to install a new image
         * while this is non-null.
         */
        WBFirmware firmware; // Firmware currently downloading / flashing

        /**
         * Set by prepareRestart only when the encrypted image was picked and prepareFirmware
         * succeeded. handleInitializingFlash then checks it against what the device says it
         * supports.
         */
        boolean firmwareEncrypted; // Whether the firmware being flashed is the encrypted image

        /**
         * Passed into the init-transfer request. The copy from the constructor is replaced each
         * time processPacket gets a newer FCPR_ReadDeviceInfoPacket.
         */
        FCPR_ReadDeviceInfoPacket deviceInfoPacket;

        /**
         * Source of the current A/B firmware location used by prepareRestart. The copy from the
         * constructor is replaced by later FirmwareRevisionPacket deliveries.
         */
        FirmwareRevisionPacket revisionPacket;

        FirmwareUpgradeResult lastResult; // Stores the result of the last firmware upgrade

        /**
         * Null while idle, so the progress getters return -1. startDownload or prepareFirmware
         * creates a new one, and gotoReadyState clears it.
         */
        FirmwareProgress progress; // Progress of current firmware upgrade

        /**
         * Counts poll ticks since the last state change; setState puts it back to 0. Handlers use
         * it to log every fifth tick, and RESTARTING uses it as a 30-tick timeout.
         */
        long tickCount;
    }

    /**
     * Every field is read and written inside synchronized(session). Handlers copy what they need
     * out of the lock and then act on the copies, so calls to the device, downloads and observers
     * happen without holding the lock.
     */
    private final FirmwareUpgradeSession session = new FirmwareUpgradeSession();

    /*
     * FCP_Helper interface
     */

    @Override
    protected void clearListeners() {
        // Nothing to do
    }

    /**
     * Throws AssertionError if cp is not the firmware control point. The cached device-info and
     * revision packets may be null at first; later packets fill them in.
     */
    public FirmwareUpgradeHelper(Observer cpObserver, BTLECharacteristic cp, Context context,
            FCPR_ReadDeviceInfoPacket initDeviceInfo, FirmwareRevisionPacket initRevision) {
        super(cpObserver, cp);

        this.context = context;
        this.toggler = new BTLEToggler(this.context);

        if (!cp.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + cp.getType().toString());
        }

        // These cached packets let an upgrade start before any new info or revision packet
        // arrives.
        session.deviceInfoPacket = initDeviceInfo;
        session.revisionPacket = initRevision;

        // session.state is null at this point, so this counts as a change: it stops pollTimer and
        // sets the logger prefix to READY.
        setState(UpgradeState.READY);
    }

    /**
     * In READY the cancel is only logged. In other states it stops the run: it cancels the
     * download, or sends a reboot request when the device has reached the flash steps, and then
     * reports USER_CANCELLED.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        logger.i("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    /**
     * Returns -1 when no upgrade is running, because session.progress is null between runs.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        FirmwareProgress progress = currentProgress();
        return progress != null ? progress.getDownloadProgress() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FirmwareProgress progress = currentProgress();
        return progress != null ? progress.getFlashProgress() : -1;
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (session) {
            return session.lastResult;
        }
    }

    /**
     * Any state other than READY counts as in progress, including a download that has not reached
     * the device yet.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        return currentState() != UpgradeState.READY;
    }

    /**
     * In RESTARTING this event moves the machine on to confirmation or flashing. In READY and
     * DOWNLOADING it is only ignored, and in the other states it is logged as unexpected.
     */
    @Override
    public void onDeviceConnected() {
        logger.i("onDeviceConnected");
        handleEvent(UpgradeEvent.device_connected);
    }

    /**
     * In RESTARTING a disconnect is ignored, since the device is expected to drop and reconnect.
     * In DOWNLOADING and the flash states it ends the run with DEVICE_CONNECTION_ERROR.
     */
    @Override
    public void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * The three control-point response types become events, with the packet as args[0].
     * Device-info and revision packets are only cached for later use by sendInitTransferRequest
     * and prepareRestart. Any other packet type is dropped without a log.
     */
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {

            case FCP_PacketResponsePacket:
                logger.v("processPacket", packet);
                handleEvent(UpgradeEvent.data_packet_req_rsp, packet);
                break;

            case FCPR_InitDataTansferPacket:
                logger.v("processPacket", packet);
                handleEvent(UpgradeEvent.init_transfer_req_rsp, packet);
                break;

            case FCPR_EndTransferPacket:
                logger.v("processPacket", packet);
                handleEvent(UpgradeEvent.end_transfer_req_rsp, packet);
                break;

            // The cast is safe because the type tag has just been matched.
            case FCPR_ReadDeviceInfoPacket:
                synchronized (session) {
                    session.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;

            case FirmwareRevisionPacket:
                synchronized (session) {
                    session.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
        }
    }

    /**
     * Every state handler sets a result for user_upgrade, so result is never null here. A success
     * clears lastResult, because the run is still going and its outcome comes later from
     * gotoReadyState. A failure is stored right away.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareToUpgradeTo) {
        FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade, firmwareToUpgradeTo);
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    /**
     * Installs the image to flash and creates a new FirmwareProgress, only if no firmware is
     * installed yet. The check and the set happen under one lock, so two starts cannot both
     * succeed. A second call before gotoReadyState returns UPGRADE_ALREADY_IN_PROGRESS.
     */
    private FirmwareUpgradeResult prepareFirmware(WBFirmware firmware) {
        boolean ok = false;
        synchronized (session) {
            ok = session.firmware == null;
            if (ok) {
                session.firmware = firmware;
                session.progress = new FirmwareProgress();
            }
        }

        if (ok) {
            // Rewinds the image so that flashing starts from its first packet. This runs outside
            // the lock, on the caller's own reference.
            firmware.resetCodePointer();
            return FirmwareUpgradeResult.SUCCESS;
        } else {
            logger.e("prepareRestart firmware procedure already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    private void logUnexpectedEvent(UpgradeEvent event) {
        logger.e("Unexpected event", event, "in state", currentState());
    }

    /**
     * Returns UNKNOWN when no revision packet has been seen. prepareRestart then passes UNKNOWN
     * through opposite() and accepts the result only if it is A_SIDE or B_SIDE.
     */
    private FirmwareLocation getCurrentFirmwareLocation() {
        synchronized (session) {
            if (session.revisionPacket != null) {
                return session.revisionPacket.getCurrentFirmwareLocation();
            } else {
                logger.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }
    }

    private FirmwareUpgradeHelper.Observer currentObserver() {
        return getObserver();
    }

    private FirmwareProgress currentProgress() {
        synchronized (session) {
            return session.progress;
        }
    }

    private UpgradeState currentState() {
        synchronized (session) {
            return session.state;
        }
    }

    /**
     * Shared end of every run, successful or not. It clears firmware, download and progress under
     * the lock and records the result as lastResult. It then cancels any download outside the
     * lock, returns to READY (which stops pollTimer), reports the result to analytics and releases
     * the exclusive BTLE mode without asserting.
     */
    private void gotoReadyState(FirmwareUpgradeResult result) {
        logger.ie(result.success(), "gotoReadyState", result);

        AsyncFileDownload download = null;

        // After this block prepareFirmware and startDownload can accept a new run, because
        // firmware and download are null again.
        synchronized (session) {
            session.firmware = null;

            download = session.download;
            session.download = null;

            session.progress = null;

            session.lastResult = result;
        }

        // When a download is cancelled in the DOWNLOADING state, the handler has already cancelled
        // it and session.download is still set, so cancel is called on it a second time here.
        if (download != null) {
            download.cancel();
        }

        setState(UpgradeState.READY);

        GoogleAnalytics.firmwareUpgradeResult(context, currentObserver().getProductType(), result);

        // assertSuccess is false because some paths reach here without holding the exclusive mode,
        // for example while it is released during reconfirmation. In that case a failed release is
        // only logged.
        releaseBtleExclusive(false);
    }

    /**
     * The state is read once under the lock, and the whole event is handled for that state even if
     * another event changes the state at the same time. args holds event data: the FirmwareVersion
     * for user_upgrade, the response packet for the *_req_rsp events, the Integer percent, File or
     * FirmwareUpgradeResult for the download events, and nothing for the others. Every handler
     * except the READY handler for user_upgrade returns null for events that are not user_upgrade.
     */
    private FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object... args) {
        final UpgradeState state = currentState();
        // Ticks come from pollTimer on every poll, so they are left out of the verbose log.
        if (event != UpgradeEvent.timer_tick) {
            logger.v("handleEvent", event, "in", state);
        }

        switch (state) {
            case READY:
                return handleReady(event, args);

            case RESTARTING:
                return handleRestarting(event, args);

            case RECONFIRMING_CONNECTION:
                return handleReconfirming(event, args);

            case DOWNLOADING:
                return handleDownloading(event, args);

            case INITIALIZING_FLASH:
                return handleInitializingFlash(event, args);

            case FLASHING:
                return handleFlashing(event, args);
        }

        // Reached only if UpgradeState gets a constant that has no handler here.
        throw new AssertionError("Unexpected enum constant " + state);
    }

    /**
     * DOWNLOADING: waits for the AsyncFileDownload callbacks. When the download completes, it
     * prepares the image and moves to RESTARTING. A failure, a cancel or a disconnect goes to
     * READY.
     */
    private FirmwareUpgradeResult handleDownloading(UpgradeEvent event, Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            // The download is cancelled before gotoReadyState, which only finds the download if
            // session.download has not yet been cleared by download_complete.
            case user_cancel: {
                AsyncFileDownload download;
                synchronized (session) {
                    download = session.download;
                }
                download.cancel();

                result = FirmwareUpgradeResult.USER_CANCELLED;
                currentProgress().notifyUpgradeFailed(result);
                gotoReadyState(result);
                return result;
            }

            // A connection is needed later in prepareRestart, so losing it during the download
            // ends the run.
            case device_disconnected:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case device_connected:
                ignoreEvent(event);
                break;

            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;

            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            // args[0] is the Integer percent that the download observer passes on. It goes to the
            // FirmwareProgress that startDownload created.
            case download_progress: {
                Integer progress = (Integer) args[0];
                currentProgress().notifyDownloadProgressChanged(progress, false);
            }
                break;

            // session.download is cleared first, so gotoReadyState will not try to cancel a
            // download that has already finished.
            case download_complete: {
                File file = (File) args[0];
                synchronized (session) {
                    session.download = null;
                }

                // prepareFirmware, called inside, creates a new FirmwareProgress. The calls to
                // currentProgress() below therefore go to that new object, and the download is
                // reported on it as 100 and complete.
                FirmwareUpgradeResult restartResult = prepareRestart(file);
                if (restartResult.success()) {
                    currentProgress().notifyDownloadProgressChanged(100, true);
                    // After interupt() the machine waits in RESTARTING for device_connected, or
                    // for the 30-tick timeout.
                    currentObserver().interupt();
                    currentProgress().notifyFlashProgressChanged(0, false);
                    setState(UpgradeState.RESTARTING);
                } else {
                    logger.e("prepareRestart FAILED", restartResult);
                    currentProgress().notifyUpgradeFailed(restartResult);
                    gotoReadyState(restartResult);
                }
            }
                break;

            // args[0] is the result chosen in onDownloadFailed: DOWNLOAD_CONNECTION_ERROR or
            // DOWNLOAD_SERVER_ERROR.
            case download_failed: {
                FirmwareUpgradeResult failResult = (FirmwareUpgradeResult) args[0];
                currentProgress().notifyUpgradeFailed(failResult);
                gotoReadyState(failResult);
            }
                break;

            case timer_tick:
                // tickCount is reset on each state change, so this logs on ticks 5, 10, 15 and so
                // on after DOWNLOADING was entered.
                if ((incrementTickCount() % 5) == 0) {
                    logger.i("Still DOWNLOADING...");
                }
                break;

            case confirmation_accepted:
                logUnexpectedEvent(event);
                break;

            case confirmation_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * FLASHING: each control-point response answers one data packet. The handler answers it by
     * encoding and writing the next packet from the image. An end-of-transfer response finishes
     * the run.
     */
    private FirmwareUpgradeResult handleFlashing(UpgradeEvent event, Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            // The reboot request is sent before leaving, because the device is already in the
            // flash steps at this point.
            case user_cancel:
                sendRebootRequest();
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_connected:
                logUnexpectedEvent(event);
                break;

            case device_disconnected:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            // Sends exactly one packet per response, which keeps one write outstanding at a time.
            // Only DATA_PACKET opcodes return a percent, so block markers and END_TRANSFER do not
            // change the shown flash progress.
            case data_packet_req_rsp:
                WBFirmware firmware;
                synchronized (session) {
                    firmware = session.firmware;
                }
                // Once the image is used up, a response is only logged. The run then waits for
                // end_transfer_req_rsp.
                if (firmware.hasDataToSend()) {
                    final Integer progressPercent = sendDataPacket(firmware);
                    if (progressPercent != null) {
                        currentProgress().notifyFlashProgressChanged(progressPercent, false);
                    }
                } else {
                    logger.i("firmware has no more data");
                }
                break;

            // args[0] is the FCPR_EndTransferPacket that processPacket passed on.
            case end_transfer_req_rsp:
                FCPR_EndTransferPacket endPacket = (FCPR_EndTransferPacket) args[0];

                long dt;

                // The reboot request is sent whether the device reports success or failure.
                sendRebootRequest();

                if (endPacket.successfull()) {
                    // pollTimer was restarted when the state changed to FLASHING, so this time
                    // covers the data transfer from entering FLASHING to the end response.
                    dt = pollTimer.getPollCountMs();
                    GoogleAnalytics.firmwareUpgradeTime(context, currentObserver().getProductType(), dt);

                    currentProgress().notifyFlashProgressChanged(100, true);

                    toggler.toggle(1000);

                    gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                } else {
                    logger.e("FCPR_EndTransferPacket failed");
                    currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;

            case timer_tick:
                if ((incrementTickCount() % 5) == 0) {
                    logger.i("Still FLASHING...");
                }
                break;

            case confirmation_accepted:
                logUnexpectedEvent(event);
                break;

            case confirmation_failed:
                logUnexpectedEvent(event);
                break;

            case download_progress:
                logUnexpectedEvent(event);
                break;

            case download_complete:
                logUnexpectedEvent(event);
                break;

            case download_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * INITIALIZING_FLASH: waits for the answer to the init-transfer request. On success it checks
     * the image against what the device supports, sends the first data packet and moves to
     * FLASHING.
     */
    private FirmwareUpgradeResult handleInitializingFlash(UpgradeEvent event,
            Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            case user_cancel:
                sendRebootRequest();
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case device_connected:
                logUnexpectedEvent(event);
                break;

            // args[0] is the FCPR_InitDataTansferPacket response. firmware is non-null here,
            // because prepareFirmware ran before this state could be reached.
            case init_transfer_req_rsp:
                FCPR_InitDataTansferPacket init_response = (FCPR_InitDataTansferPacket) args[0];
                WBFirmware firmware;
                boolean encrypted;
                synchronized (session) {
                    firmware = session.firmware;
                    encrypted = session.firmwareEncrypted;
                }
                if (init_response.successfull()) {
                    // The command version must be set on the image before sendDataPacket encodes
                    // any packet from it.
                    if (init_response.isBootloaderCommandVersionKnown()) {
                        logger.i("setBootloadCommandVersion",
                                init_response.getBootloaderCommandVersion());
                        firmware.setBootloadCommandVersion(init_response
                                .getBootloaderCommandVersion());
                    }

                    // The run stops only when the device clearly reports no encryption support. If
                    // support is unknown, or the plain image was chosen, flashing goes ahead.
                    if (encrypted && init_response.isSupportsEncryptionKnown()
                            && !init_response.isSupportsEncryption()) {
                        logger.e("device does not support encrypted firmware");
                        currentObserver().interupt();
                        currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        break;
                    }

                    // Only this first packet is sent from here. Later packets are each triggered
                    // by a data_packet_req_rsp in FLASHING.
                    sendDataPacket(firmware);
                    setState(UpgradeState.FLASHING);
                } else {
                    currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }

                break;

            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;

            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case timer_tick:
                if ((incrementTickCount() % 5) == 0) {
                    logger.i("Still INITIALIZING FLASH...");
                }
                break;

            case confirmation_accepted:
                logUnexpectedEvent(event);
                break;

            case confirmation_failed:
                logUnexpectedEvent(event);
                break;

            case download_progress:
                logUnexpectedEvent(event);
                break;

            case download_complete:
                logUnexpectedEvent(event);
                break;

            case download_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * READY: only user_upgrade does work. It takes the exclusive BTLE mode, or returns BUSY. It
     * then downloads the package when the local file is missing, or goes straight to
     * prepareRestart when the file is already there.
     */
    private FirmwareUpgradeResult handleReady(UpgradeEvent event, Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade: {
                // false means a refusal returns BUSY and does not throw. In that case nothing was
                // acquired, so nothing is released.
                boolean gotBtle = requestBtleExclusive(false);
                if (gotBtle) {
                    FirmwareVersion firmwareToUpgradeTo = (FirmwareVersion) args[0];

                    File file = firmwareToUpgradeTo
                            .getDownloadFile(context, FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                    // The file is reused only if it exists as a regular file. A missing path or a
                    // directory triggers a fresh download to the same location.
                    boolean downloadNeeded = !file.isFile();
                    if (downloadNeeded) {
                        String downloadUrl = firmwareToUpgradeTo
                                .getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                        result = startDownload(downloadUrl, file);
                        if (result.success()) {
                            setState(UpgradeState.DOWNLOADING);
                        } else {
                            logger.e("startDownload FAILED", result);
                            gotoReadyState(result);
                        }
                    } else {
                        // This path skips DOWNLOADING, so it reports the download as 100 and
                        // complete on the progress object that prepareFirmware just created.
                        result = prepareRestart(file);
                        if (result.success()) {
                            currentProgress().notifyDownloadProgressChanged(100, true);
                            currentObserver().interupt();
                            currentProgress().notifyFlashProgressChanged(0, false);
                            setState(UpgradeState.RESTARTING);
                        } else {
                            logger.e("prepareRestart FAILED", result);
                            gotoReadyState(result);
                        }
                    }
                } else {
                    // No state change and no gotoReadyState: the helper stays idle, and
                    // upgradeFirmware records BUSY as the last result.
                    result = FirmwareUpgradeResult.BUSY;
                }
                break;
            }

            case user_cancel:
                ignoreEvent(event);
                break;

            case device_connected:
                ignoreEvent(event);
                break;

            case device_disconnected:
                ignoreEvent(event);
                break;

            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;

            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            // Ticks are not expected while idle, because setState(READY) stops pollTimer. Any late
            // tick is still counted.
            case timer_tick:
                logUnexpectedEvent(event);
                incrementTickCount();
                break;

            case confirmation_accepted:
                ignoreEvent(event);
                break;

            case confirmation_failed:
                logUnexpectedEvent(event);
                break;

            case download_progress:
                logUnexpectedEvent(event);
                break;

            case download_complete:
                logUnexpectedEvent(event);
                break;

            case download_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * RECONFIRMING_CONNECTION: the exclusive mode was released so that the confirmation step can
     * run. Acceptance takes the mode back and starts the flash; failure or rejection ends the run.
     */
    private FirmwareUpgradeResult handleReconfirming(UpgradeEvent event, Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            case user_cancel:
                sendRebootRequest();
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case device_connected:
                logUnexpectedEvent(event);
                break;

            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;

            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case confirmation_accepted:
                // Asserting here throws AssertionError if the exclusive mode cannot be taken back
                // after the confirmation step.
                requestBtleExclusive(true);
                sendInitTransferRequest();
                setState(UpgradeState.INITIALIZING_FLASH);
                break;

            case confirmation_failed:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;

            case timer_tick:
                if ((incrementTickCount() % 5) == 0) {
                    logger.i("Still RECONFIRMING_CONNECTION...");
                }
                break;

            case download_progress:
                logUnexpectedEvent(event);
                break;

            case download_complete:
                logUnexpectedEvent(event);
                break;

            case download_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * RESTARTING: waits for the device to come back after interupt(). Disconnects are expected and
     * ignored. A reconnect moves to confirmation or straight to the init-transfer request. 30
     * ticks without a reconnect ends the run.
     */
    private FirmwareUpgradeResult handleRestarting(UpgradeEvent event, Object... args) {
        FirmwareUpgradeResult result = null;

        switch (event) {

            case user_upgrade:
                result = FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                break;

            // No reboot request is sent here, unlike the later states. The session is only reset.
            case user_cancel:
                currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;

            case device_disconnected:
                ignoreEvent(event);
                break;

            // The choice depends on whether the observer currently offers the ConfirmConnection
            // capability. Without it, the init-transfer request goes out at once.
            case device_connected: {
                ConfirmConnection cc = (ConfirmConnection) currentObserver().getCurrentCapability(
                        Capability.CapabilityType.ConfirmConnection);
                // The exclusive mode is released before confirmation is requested and must
                // succeed. The listener is added first, so the state changes caused by
                // requestReconfirmation reach handleEvent.
                if (cc != null) {
                    releaseBtleExclusive(true);
                    cc.addListener(confirmListener);
                    cc.requestReconfirmation();
                    setState(UpgradeState.RECONFIRMING_CONNECTION);
                } else {
                    sendInitTransferRequest();
                    setState(UpgradeState.INITIALIZING_FLASH);
                }
                break;
            }

            case init_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case data_packet_req_rsp:
                logUnexpectedEvent(event);
                break;

            case end_transfer_req_rsp:
                logUnexpectedEvent(event);
                break;

            case confirmation_accepted:
                logUnexpectedEvent(event);
                break;

            case confirmation_failed:
                logUnexpectedEvent(event);
                break;

            case timer_tick: {
                long t = incrementTickCount();
                if ((t % 5) == 0) {
                    logger.i("Still RESTARTING...");
                }
                // t counts from 1 after entering RESTARTING. At tick 30 the run fails with
                // DEVICE_CONNECTION_ERROR, and leaving the state resets the count.
                if (t >= 30) {
                    logger.e("TIMEOUT");
                    currentProgress().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                }
                break;
            }

            case download_progress:
                logUnexpectedEvent(event);
                break;

            case download_complete:
                logUnexpectedEvent(event);
                break;

            case download_failed:
                logUnexpectedEvent(event);
                break;
        }

        return result;
    }

    /**
     * Maps ConfirmConnection states to events: ACCEPTED becomes confirmation_accepted, FAILED and
     * REJECTED become confirmation_failed, and the waiting states are ignored. Only
     * RECONFIRMING_CONNECTION acts on these events. READY ignores acceptance, and the other states
     * log them as unexpected.
     */
    private final ConfirmConnection.Listener confirmListener = new ConfirmConnection.Listener() {
        @Override
        public void onUserAccept() {
        }

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state,
                ConfirmConnection.Error error) {
            logger.i("onConfirmationProcedureStateChange", state, error);

            switch (state) {
                case READY:
                case WAITING_USER_CONFIRMATION:
                case WAITING_SETUP:
                    break;

                case ACCEPTED:
                    handleEvent(UpgradeEvent.confirmation_accepted);
                    break;

                case FAILED:
                case REJECTED:
                    handleEvent(UpgradeEvent.confirmation_failed);
                    break;
            }
        }
    };

    private void ignoreEvent(UpgradeEvent event) {
        logger.d("Ignoring event", event, "in state", currentState());
    }

    /**
     * Increments under the session lock and returns the new value. That value is what the handlers
     * test with % 5 and against 30.
     */
    private long incrementTickCount() {
        synchronized (session) {
            return ++session.tickCount;
        }
    }

    /**
     * Requires a connected device. The target is the opposite of the current A/B location and must
     * be A_SIDE or B_SIDE. The package is parsed from file for that side, the encrypted image is
     * preferred with a fallback to the plain one, and the chosen image is installed through
     * prepareFirmware. Each failure returns its own result code and leaves the session unchanged.
     */
    private FirmwareUpgradeResult prepareRestart(File file) {
        logger.i("prepareRestart", file);

        FirmwareUpgradeResult result;

        if (currentObserver().isConnected()) {
            // The new image is built for the side the device is not running from. For example, if
            // the revision packet reports A_SIDE, whatever opposite() returns for it is what gets
            // flashed.
            FirmwareLocation target = getCurrentFirmwareLocation().opposite();
            if (target == FirmwareLocation.A_SIDE || target == FirmwareLocation.B_SIDE) {
                // The boolean tells the package parser whether the target is the A side.
                WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(file,
                        target == FirmwareLocation.A_SIDE);
                if (firmwarePackage != null) {
                    logger.i("upgradeFirmware package creation from file OK", target);

                    // encrypted is worked out before the fallback, so it stays true only when the
                    // encrypted image is the one being flashed.
                    WBFirmware firmware = firmwarePackage.getFirmwareEncrypted();
                    boolean encrypted = firmware != null;

                    if (firmware == null) {
                        logger.e("prepareRestart encrypted not found, using plain");
                        firmware = firmwarePackage.getFirmwarePlain();
                    }

                    if (firmware != null) {
                        result = prepareFirmware(firmware);
                        // The flag is stored only after prepareFirmware accepted the image, so a
                        // refused attempt does not overwrite the running session's flag.
                        if (result.success()) {
                            synchronized (session) {
                                session.firmwareEncrypted = encrypted;
                            }
                        }
                    } else {
                        logger.e("prepareRestart neither encrytped not plain firmware found");
                        result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    logger.e("prepareRestart package creation from file FAILED", file);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                logger.e("prepareRestart invalid target firmware location", target);
                result = FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }
        } else {
            logger.e("prepareRestart device is not connected");
            result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        return result;
    }

    /**
     * The tag string must match the one used in requestBtleExclusive. With assertSuccess true, a
     * failed release throws AssertionError. Otherwise the failure is only logged and returned.
     */
    private boolean releaseBtleExclusive(boolean assertSuccess) {
        boolean ok = getCpObserver().getBlteGatt().releaseExclusiveMode("FCP_HelperGen2");
        logger.ie(ok, "releaseExclusiveMode assert=", assertSuccess, "ok=", ok);
        if (assertSuccess && !ok)
            throw new AssertionError();
        return ok;
    }

    /**
     * Asks the GATT layer for exclusive use of the firmware control point under the shared tag.
     * With assertSuccess true, a refusal throws AssertionError.
     */
    private boolean requestBtleExclusive(boolean assertSuccess) {
        boolean ok = getCpObserver().getBlteGatt().requestExclusiveMode(
                "FCP_HelperGen2", BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        logger.ie(ok, "requestExclusiveMode assert=", assertSuccess, "ok=", ok);
        if (assertSuccess && !ok)
            throw new AssertionError();
        return ok;
    }

    /**
     * Create a data packet depending on the opcode in encoded into the firmware buffer.
     * <p>
     * Handles all possible Data packet opcodes (DATA_PACKET, END_TRANSFER, START & END block).<br>
     * 
     * @param firmware the firmware to take the next packet from
     * @return The progress percent if this is a data packet else {@code null}.
     */
    private Integer sendDataPacket(WBFirmware firmware) {
        Integer result = null;
        // 20 bytes is the room encodeDataPacket gets for one packet. The packet's length is the
        // buffer position it leaves behind.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        // Writes the next packet into the buffer, moves the image's code pointer on, and returns
        // the opcode it encoded.
        byte opcode = firmware.encodeDataPacket(buffer);

        FCP_Packet.FCP_OpCode firmwareOpcode = FCP_Packet.FCP_OpCode.fromCode(opcode);

        switch (firmwareOpcode) {
            // DATA_PACKET falls through on purpose, so it is sent like the others and also reports
            // firmware.blockPercent() as progress.
            case DATA_PACKET:
                result = firmware.blockPercent();
            case DATA_BLOCK_START:
            case DATA_BLOCK_END:
            case END_TRANSFER:
                // Copies only the bytes written. For example, if 17 bytes were encoded, position
                // is 17 and exactly buffer indices 0 to 16 are sent.
                byte[] data = new byte[buffer.position()];
                buffer.position(0);
                for (int i = 0; i < data.length; i++) {
                    data[i] = buffer.get();
                }
                executeWriteCommand(data, Packet.Type.FCP_DataPacket);
                break;

            // An unknown opcode is logged and nothing is written. The flash then waits for a
            // response that will not come, until a cancel or a disconnect.
            default:
                logger.e("sendDataPacket unexpected opcode", firmwareOpcode, opcode);
                break;
        }

        return result;
    }

    /**
     * Uses the image's base address and encryption byte together with the cached device-info
     * packet. The device's answer comes back through processPacket as init_transfer_req_rsp.
     */
    private void sendInitTransferRequest() {
        logger.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket deviceInfoPacket;
        WBFirmware firmware;

        synchronized (session) {
            deviceInfoPacket = session.deviceInfoPacket;
            firmware = session.firmware;
        }

        executeWriteCommand(FCPR_InitDataTansferPacket.encodeRequest(firmware.ulBaseAddress(),
                firmware.getEncryptedByte(), deviceInfoPacket), Packet.Type.FCPR_InitDataTansferPacket);
    }

    /**
     * A one-byte REBOOT command. It is sent on cancel from the confirmation and flash states and
     * after every end-of-transfer response.
     */
    private void sendRebootRequest() {
        logger.i("sendRebootRequest");

        byte opcode = FCP_Packet.FCP_OpCode.REBOOT.getCode();
        executeWriteCommand(opcode, Packet.Type.FCP_RebootPacket);
    }

    private void setLastResult(FirmwareUpgradeResult result) {
        synchronized (session) {
            session.lastResult = result;
        }
    }

    /**
     * Only a real change acts: it stores the state, resets tickCount and logs. It also restarts
     * pollTimer for any state other than READY, so every active state starts its timeout and
     * elapsed time from zero, and stops it for READY.
     */
    private void setState(UpgradeState newState) {
        UpgradeState prevState;

        boolean changed = false;

        synchronized (session) {
            prevState = session.state;
            changed = prevState != newState;
            if (changed) {
                session.state = newState;
                session.tickCount = 0;
            }
        }

        if (changed) {
            logger.i("setState", prevState, ">>", newState);
            // The logger prefix carries the new state, so later log lines show which state they
            // came from.
            logger.setPrefix(newState.toString());

            if (newState != UpgradeState.READY) {
                pollTimer.restart();
            } else {
                pollTimer.stop();
            }
        }
    }

    /**
     * Creates the download with callbacks that turn completion, failure and progress into
     * state-machine events, then registers it only if no other download is registered. A begin()
     * that fails returns DOWNLOAD_SERVER_ERROR but leaves the download registered; the caller's
     * gotoReadyState then clears and cancels it.
     */
    private FirmwareUpgradeResult startDownload(String url, File file) {
        logger.i("startDownload", url, file);

        AsyncFileDownload download = new AsyncFileDownload(url, file, context,
                new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(AsyncFileDownload download,
                            File downloadedFile) {
                        logger.i("onDownloadComplete", downloadedFile);
                        handleEvent(UpgradeEvent.download_complete, downloadedFile);
                    }

                    @Override
                    public void onDownloadFailed(AsyncFileDownload download,
                            AsyncDownload.AsyncDownloadError error) {
                        logger.i("onDownloadFailed", error);
                        // Only CONNECTION_ERROR and SERVER_ERROR are mapped. Any other error
                        // constant throws AssertionError inside the callback.
                        switch (error) {
                            case CONNECTION_ERROR:
                                handleEvent(UpgradeEvent.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                                break;

                            case SERVER_ERROR:
                                handleEvent(UpgradeEvent.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                                break;

                            default:
                                throw new AssertionError("Unexpected enum constant " + error);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload download,
                            int progress) {
                        logger.i("onDownloadProgressChanged", progress);
                        handleEvent(UpgradeEvent.download_progress, progress);
                    }
                });

        boolean ok;
        synchronized (session) {
            // The download and a new FirmwareProgress are registered together, so progress
            // callbacks always find a progress object.
            ok = session.download == null;
            if (ok) {
                session.download = download;
                session.progress = new FirmwareProgress();
            }
        }

        if (ok) {
            // State state is updated after the function returns with a result of OK.
            if (download.begin().success()) {
                return FirmwareUpgradeResult.SUCCESS;
            } else {
                logger.e("startDownloadthe request to start download FAILED");
                return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            logger.e("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /*
     * NESTED
     */

    private final Poller pollTimer = new Poller(1000) {

        @Override
        protected void onPoll() {
            // Ticks drive the every-fifth-tick logging and the RESTARTING timeout. The poller runs
            // only while the state is not READY.
            handleEvent(UpgradeEvent.timer_tick);
        }
    };

    /**
     * The only way in or out of DOWNLOADING is from READY when the package file is missing.
     * RESTARTING, RECONFIRMING_CONNECTION, INITIALIZING_FLASH and FLASHING are reached in that
     * order, and RECONFIRMING_CONNECTION is skipped when the device has no ConfirmConnection
     * capability.
     */
    private enum UpgradeState {
        READY, // Waiting 4 upgradeFirmware to be called.

        DOWNLOADING, RESTARTING, RECONFIRMING_CONNECTION, INITIALIZING_FLASH, FLASHING
    }

    /**
     * Event names describe where each event comes from: public calls, connection changes,
     * AsyncFileDownload callbacks, the three control-point response packets, pollTimer, and the
     * ConfirmConnection listener.
     */
    private enum UpgradeEvent {
        user_upgrade, user_cancel, device_connected, device_disconnected,

        download_progress, download_complete, download_failed,

        init_transfer_req_rsp, data_packet_req_rsp, end_transfer_req_rsp,

        timer_tick,

        confirmation_accepted, confirmation_failed
    }

}
