/*
 * Decides whether a device's firmware should be updated by downloading a JSON list of firmware
 * versions from a configurable server and comparing it to the version the caller reports. Either
 * public check method builds a query URL with the shared UrlBuilder and hands it to checkFirmware,
 * which either reuses an already stored list or starts one asynchronous download. The
 * DownloadState object, guarded by its own monitor, holds the parsed list and the single claimed
 * download, and the download callbacks fill or clear it. Observer.onFirmwareUpdateRequired is
 * called when a list is available and the recommended version differs from a current version that
 * is not marked beta.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * @see com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket
 */
public class FirmwareChecker2 {

    private static final Logger log = new Logger(FirmwareChecker2.class);

    /**
     * Observer used to communicate asynchronous events.
     */
    public interface Observer {
        /**
         * Called when the current firmware needs to be updated.
         * 
         * @param currentVersion The current firmware version
         * @param recommendedVersion The recommended firmware version
         */
        public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion);
    }

    /**
     * Shared between calling threads and the download callbacks; every read and write of its
     * fields in this class happens inside synchronized(state). versions stays null until a
     * response parses, and download is non-null only while a download is claimed.
     */
    private static class DownloadState {
        Collection<FirmwareVersion> versions;
        AsyncStringDownload download;
    }

    /**
     * Maps the seven handled product types to the name sent as the legacy device_name query value;
     * any other type is logged and yields null, which makes checkFirmwareUsingName return false
     * without touching the network.
     */
    private static String getFirmwareName(ProductType productType) {
        switch (productType) {
            case WAHOO_RFLKT:
                return "RFLKT";
            case WAHOO_RFLKT_PLUS:
                return "RFLKTPlus";
            case WAHOO_KICKR:
                return "KICKR";
            case MAGELLAN_ECHO:
                return "Echo";
            case MAGELLAN_BOISE:
                return "Boise";
            case STAGES_POWER:
                return "stages";
            case WAHOO_RPM:
                return "CadencePod";
    		default:
                log.e("getFirmwareNameFromDeviceName Unexpected device", productType);
                return null;
        }
    }

    /**
     * The firmware server asked for the version lists and the firmware files; a caller may point
     * the connector at another one.
     */
    private static String firmwareServer = "https://update.vendor.example/";

    /**
     * Static and synchronized together with setFirmwareServer, so one value is shared by every
     * checker and by FirmwareVersion, which reads it whenever a version is built.
     */
    public static synchronized String getFirmwareServer() {
        return firmwareServer;
    }

    /**
     * Only affects checkers and versions created afterwards, since the constructor copies the
     * server into its UrlBuilder and FirmwareVersion fixes its download URL at construction.
     */
    public static synchronized void setFirmwareServer(String url) {
        firmwareServer = url;
    }

    private final Context context;
    private final Observer observer;

    /**
     * Reused by both check methods; each resets the query before adding its parameters so values
     * from an earlier check don't carry over.
     */
    private final UrlBuilder urlBuilder;

    private final DownloadState state;
    
    public FirmwareChecker2(Context context, Observer observer) {
        // The server value is joined directly with firmware.php, with no separator added in
        // between.
        this.urlBuilder = new UrlBuilder().setUrl(getFirmwareServer() + "firmware.php");
        this.state = new DownloadState();
        
        this.context = context;
        this.observer = observer;
    }

    /**
     * Check the firmware using the given product type and current product version using the legacy mechanism of mapping product type to product name.
     * 
     * @param productType The product type, e.g. {@link ProductType#WAHOO_KICKR}
     * @param currentVersion Current product version
     * @return true if firmware check initiated or versions loaded (async)
     */
    public boolean checkFirmwareUsingName(ProductType productType, String currentVersion) {
        log.i("checkFirmwareUsingName", productType, currentVersion);
        
        String productName = getFirmwareName(productType);
        
        // A null name means the product type had no mapping.
        if (productName != null) {
            String url = urlBuilder.resetQuery()
                    .addQuery("legacy", "1")
                    .addQuery("device_name", productName)
                    .buildUrl();
            
            return checkFirmware(url, currentVersion);            
        } else {
            log.e("checkFirmwareUsingName failed to find firmware name for productType", productType);
            return false;
        }        
    }
    
    /**
     * Check the firmware using the current product data and current product version.
     * 
     * @param data The FCPR_ReadDeviceInfoPacket containing the current product data information
     * @param currentVersion Current product version
     * @return true if firmware check initiated or versions loaded (async)
     */
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket data, String currentVersion) {
        log.i("checkFirmwareUsingDeviceInfo", data, currentVersion);
        
        // The device_info value is the hex text of each byte in this order: product id byte 1 then
        // byte 0, vendor id, the hardware version twice, model bytes 0 and 1, then capability
        // bytes 0 and 1.
        String productId1 = Convert.byteToHexString(data.getProductId(1));
        String productId0 = Convert.byteToHexString(data.getProductId(0));
        String vendorId = Convert.byteToHexString(data.getVendorId());
        String deviceRevision1 = Convert.byteToHexString(data.getHardwareVersion());
        String deviceRevision2 = Convert.byteToHexString(data.getHardwareVersion());
        String deviceModel1 = Convert.byteToHexString(data.getModelNumber(0));
        String deviceModel2 = Convert.byteToHexString(data.getModelNumber(1));
        String deviceCapabilities1 = Convert.byteToHexString(data.getDeviceCapabilities(0));
        String deviceCapabilities2 = Convert.byteToHexString(data.getDeviceCapabilities(1));
        
        String deviceData = productId1 + productId0 + vendorId + deviceRevision1 + deviceRevision2 + deviceModel1 + deviceModel2 + deviceCapabilities1 + deviceCapabilities2;
        
        // legacy=0 marks this lookup as device-info based, as opposed to the name-based one which
        // sends legacy=1.
        String url = urlBuilder.resetQuery()
                .addQuery("legacy", "0")
                .addQuery("device_info", deviceData)
                .buildUrl();
        
        return checkFirmware(url, currentVersion);
    }
    
    /**
     * Returns true when a stored list was used or a download started, and false when the version
     * is missing, another download is pending, or the download couldn't start. When a list already
     * exists the observer is called on the caller's thread before returning.
     */
    private boolean checkFirmware(final String url, final String currentVersion) {
        log.i("checkFirmware", url, currentVersion);
        
        // Rejected before any network work, since there would be nothing to compare against.
        if ((currentVersion == null) || currentVersion.isEmpty()) {
            log.e("checkFirmware invalid arg currentFirmwareVersionNumber '", currentVersion, "'");
            return false;
        }
        
        // Read under the lock and then used outside it; the stored list is only ever replaced,
        // never changed in place, so the reference stays usable.
        Collection<FirmwareVersion> stateVersions;
        synchronized (state) {
            stateVersions = state.versions;
        }
        
        // Once any list has been stored, every later check reuses it whatever URL was built, and
        // this instance downloads nothing further.
        if (stateVersions != null) {
            log.w("checkFirmware versions have already been downloaded");
            
            String upgradeVersionNumber = getUpgradeVersion(currentVersion, stateVersions);
            
            if (upgradeVersionNumber != null) {
                observer.onFirmwareUpdateRequired(currentVersion, upgradeVersionNumber);
            }
            
            return true;
        }
        
        // Built before the slot is claimed; if another download is pending this object is dropped
        // without being started.
        final AsyncStringDownload download = new AsyncStringDownload(url, context, new AsyncStringDownload.Observer() {

            @Override
            public void onDownloadComplete(AsyncStringDownload download, String data) {
                log.i("checkFirmware onDownloadComplete", data);
                
                List<FirmwareVersion> versions = FirmwareVersion.fromJson(data);     
                
                // fromJson returns null only when the whole response isn't a JSON array; bad
                // elements are skipped inside it, so an empty list is still stored as a valid
                // result.
                if (versions != null) {
                    synchronized(state) {
                        // A copy is stored, independent of the list used for the comparison below.
                        state.versions = new ArrayList<FirmwareVersion>(versions);
                    }
                    
                    String upgradeVersionNumber = getUpgradeVersion(currentVersion, versions);
                    
                    if (upgradeVersionNumber != null) {
                        observer.onFirmwareUpdateRequired(currentVersion, upgradeVersionNumber);
                    }
                    
                } else {
                    log.e("checkFirmware onDownloadComplete failed to parse JSON '", data, "'");
                }
                
                // The slot is released after success or parse failure alike, and in
                // onDownloadFailed too, so a later check can start a new download.
                synchronized(state) {
                    state.download = null;
                }
            }

            @Override
            public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
                log.e("checkFirmware onDownloadFailed", error);
                
                synchronized(state) {
                    state.download = null;
                }
            }

            @Override
            public void onDownloadProgressChanged(AsyncStringDownload download, int percentDownloaded) {
                log.d("checkFirmware onDownloadProgressChanged", percentDownloaded);
            }
        });
        
        boolean startDownload;
        // Claiming the slot under the lock makes the check and the set one step, so two concurrent
        // checks can't both start a download.
        synchronized(state) {
            if (state.download == null) {
                state.download = download;
                startDownload = true;
            } else {
                startDownload = false;
            }            
        }
        
        if (startDownload) {
            log.i("checkFirmware starting download of versions", url);
            
            if (download.begin().success()) {
                log.i("checkFirmware download started OK");
                return true;
            } else {
                log.i("checkFirmware download start FAILED");
                synchronized(state) {
                    // Cleared only if the slot still holds this download, so a download claimed by
                    // another call in between is left in place.
                    if (state.download == download) {
                        state.download = null;
                    }
                }
                return false;
            }
        } else {
            log.e("checkFirmware download already in progress");
            return false;
        }
    }
    
    /**
     * Returns a fresh copy, empty before any list has been parsed, so callers can iterate without
     * holding the lock.
     */
    public Collection<FirmwareVersion> getAvailableVersions() {
        synchronized(state) {
            if (state.versions != null) {
                return new ArrayList<FirmwareVersion>(state.versions);
            } else {
                return new ArrayList<FirmwareVersion>();
            }
        }        
    }
    
    public FirmwareVersion getFirmware(String firmwareVersionNumber) {
        FirmwareVersion firmwareVersion = null;
        
        for(FirmwareVersion version : getAvailableVersions()) {
            if (version.getVersion().equals(firmwareVersionNumber)) {
                firmwareVersion = version;
                break;
            }
        }
        
        return firmwareVersion;
    }
    
    public String getRecommendedFirmwareVersionNumber() {
        String recommendedVersionNumber = null;
        
        FirmwareVersion recommendedFirmwareVersion = getRecommendedFirmwareVersion();
        
        if (recommendedFirmwareVersion != null) {
            recommendedVersionNumber = recommendedFirmwareVersion.getVersion();
        }
        
        return recommendedVersionNumber;
    }
    
    /**
     * Picks the first entry flagged current in the list's ascending version-string order, the same
     * rule as FirmwareVersion.findRecommendedVersion, or null if none is flagged.
     */
    public FirmwareVersion getRecommendedFirmwareVersion() {
        FirmwareVersion recommendedFirmwareVersion = null;
        
        for(FirmwareVersion version : getAvailableVersions()) {
            if (version.isCurrentVersion()) {
                recommendedFirmwareVersion = version;
                break;
            }
        }
        
        return recommendedFirmwareVersion;
    }
    
    /**
     * Returns the recommended version number when an upgrade is due, else null. A current version
     * found in the list with the beta flag blocks any upgrade. Otherwise current '1.2.0' with
     * recommended '1.3.0' yields '1.3.0', current equal to recommended yields null, and a current
     * version absent from the list is still compared against the recommended one.
     */
    private static String getUpgradeVersion(String currentVersion, Collection<FirmwareVersion> versions) {
        String upgradeVersionNumber = null;
        
        FirmwareVersion currentFirmwareVersion = FirmwareVersion.findVersion(currentVersion, versions);
        
        if ((currentFirmwareVersion != null) && currentFirmwareVersion.isBetaVersion()) {
            // Currently on a beta version so does not need updated
            log.i("isFirmwareUpgradeRequired current version is BETA, no need to upgrade");
        } else {
            FirmwareVersion recommendedFirmwareVersion = FirmwareVersion.findRecommendedVersion(versions);
            
            if (recommendedFirmwareVersion != null) {
                if (!recommendedFirmwareVersion.getVersion().equals(currentVersion)) {
                    upgradeVersionNumber = recommendedFirmwareVersion.getVersion();
                }
            } else {
                log.e("isFirmwareUpgradeRequired no versions are marked as current/recommended");
            }
        }
        
        return upgradeVersionNumber;
    }
    
    /**
     * Determine if a firmware upgrade is required. This will be true if the current version is not the same as the recommended version and the current version is not a BETA version.
     * 
     * @param currentVersion The current product version
     * @return true if a firmware upgrade is required
     */
    public boolean isFirmwareUpgradeRequired(String currentVersion) {
        // Uses only the stored list and starts no download, so it returns false until a check has
        // completed.
        Collection<FirmwareVersion> versions = getAvailableVersions();
        
        if (!versions.isEmpty()) {
            String upgradeVersionNumber = getUpgradeVersion(currentVersion, versions);
            
            return upgradeVersionNumber != null;
        } else {
            return false;
        }
    }
    
}
