package com.prinolix.watch.api.btdevice;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;

/**
 * Decides which watch firmware parts need a Nordic DFU. It compares the DeviceInfo revisions with
 * the versions held in mDfuTrack, marks the parts to update, and starts the zip download.
 */
public class DFUManager {
    /**
     * Bluetooth Service instance
     */
    private BluetoothService mBluetoothService;
    private static String TAG = DFUManager.class.getSimpleName();
    /**
     * dfutrack instace to update
     */
    private DFUTrack mDfuTrack;
    /**
     * new state for dfu state
     */
    private CDEnums.CDOADState mState;
    /**
     * PNP Id for the watche
     */
    private String mPnpId = null;


    /**
     * Checks that the firmware, software and hardware revisions of the device are well formed
     *
     * @return
     */
    private boolean isValidDeviceInfo() {
        // Returns false when there is no DeviceInfo instance. Returns true only when all three
        // revisions pass their format checks.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null) {
            return false;
        }
        String firmwareRevision = deviceInfo.getFirmwareRevision();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();
        if (isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the bootloader, application, eprom and flash font are all present in the
     * product. The soft device is not consulted.
     */
    private boolean isEpromAvailableInProduct() {
        boolean isEpromAvailableInProduct = false;

        Log.d(TAG, "Is Bootloader available: " + mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Application available: " + mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Eprom available: " + mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Flash Font update available: " + mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct());

        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct())
            isEpromAvailableInProduct = true;
        return isEpromAvailableInProduct;
    }

    /**
     * Needs the bootloader, application and soft device. It is only reached when the eprom check
     * fails.
     */
    private boolean isAppAvailableInProduct() {
        boolean isAppAvailableInProduct = false;

        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct())
            isAppAvailableInProduct = true;
        return isAppAvailableInProduct;
    }


    /**
     * Entry point for Nordic DFU
     *
     * @param deviceInfo
     */
    private void validateAndDownloadNordicZip(DeviceInfo deviceInfo) {
        Log.d(TAG, "validateAndDownloadNordicZip()");

        boolean isUpdateAvailbale = false;
        // mPnpId is refreshed from the track on every call, before any download path uses it.
        mPnpId = mDfuTrack.getPnpId();
        // Without device info there is nothing to compare against, so every part in the product is
        // marked and downloaded.
        if (deviceInfo == null) {
            Log.d(TAG, "Device Info not found. Downloading all the latest software versions.");
            downloadAllSoftware(mPnpId);
            downloadZipForNordic();
            return;
        }

        String firmwareRevision = deviceInfo.getFirmwareRevision();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        Log.d(TAG, "FirmwareRevision :" + firmwareRevision);
        Log.d(TAG, "SoftwareRevision :" + softwareRevision);
        Log.d(TAG, "HardwareRevision :" + hardwareRevision);

        // The eprom path is tried first. A product that has all five parts therefore never reaches
        // the app-only path.
        if (isEpromAvailableInProduct()) {
            Log.d(TAG, "[NEW_DFU]" + isEpromAvailableInProduct());
            String flashFontVersion = getFlashFontVersion(getEpromVersion(hardwareRevision));
            String epromFlashVersion = getEpromFlashVersion(getEpromVersion(hardwareRevision));
            Log.d(TAG, "FlashFontVersion  :" + flashFontVersion);
            Log.d(TAG, "epromFlashVersion :" + epromFlashVersion);
            Log.d(TAG, "Bootloader XML version : " + mDfuTrack.getBootloaderUpdateInfo().getVersion());

            // Revision formats are checked before any version is taken out of them, because the
            // getters below parse these strings.
            if (!isValidFirmwareRevisionFormat(firmwareRevision) || !isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }

            // If any device sub-version cannot be parsed, nothing can be compared, so every part
            // is downloaded.
            if (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) ||
                    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) ||
                    !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) ||
                    !mDfuTrack.getEpromUpdateInfo().isValidVersionFormat(epromFlashVersion) ||
                    !mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(flashFontVersion)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }

            // A malformed server version stops the check with nothing marked. A malformed device
            // version, by contrast, leads to a full download.
            if (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) ||
                    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()) ||
                    !mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
                Log.d(TAG, "Version format mis-match in server xml.");
                return;
            }

            // The soft device is compared by major number only. A difference in either direction
            // forces a full download of every part in the product.
            if (mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)) != mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
                Log.d(TAG, "Softdevice update is available.");
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                return;
            }


            // The bootloader counts as current only when the device's major, minor and
            // configuration numbers are each at least the server's, with each part compared on its
            // own. For example, device 2.0.5 against server 1.3.0 fails the minor test and takes
            // the else branch.
            if (mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
                    mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
                    mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion())) {


                //check if bootloader mode and keep firmware updates
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Device is in bootloader mode and bootlaoder update is not available. Downloading App and Eprom");

                    if (!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                        setBootloaderUpdateAvailable(mPnpId);
                    }

                    if (!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                        setApplicationUpdateAvailable(mPnpId);
                    }
                    if (!mDfuTrack.isTempIsFlashFontUpdateFinished()) {
                        setFlashFontUpdateAvailable(mPnpId);
                    }
                    if (!mDfuTrack.isTempIsEpromUpdateFinished()) {
                        checkEpromVersionForUpdate(epromFlashVersion);
                    }


                    downloadZipForNordic();
                    return;
                }

            } else {
                // else update bootloader
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Bootloader update received while device is in DFU mode");

                    setBootloaderUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);
                    checkEpromVersionForUpdate(epromFlashVersion);
                    setFlashFontUpdateAvailable(mPnpId);

                    downloadZipForNordic();

                    return;
                }
                // Outside OAD mode, a bootloader update always brings the application with it.
                isUpdateAvailbale = true;
                setBootloaderUpdateAvailable(mPnpId);
                setApplicationUpdateAvailable(mPnpId);


            }

            //check for flash font version updates
            if (mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(flashFontVersion) >= mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(mDfuTrack.getFlashFontUpdateInfo().getVersion()) &&
                    mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(flashFontVersion) &&
                    mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(flashFontVersion)) {
                Log.d(TAG, "EPROM flash update not found");
            } else {
                Log.d(TAG, "Flash Font update is available...");
                setFlashFontUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            //checking eprom update;
            Log.d(TAG, "Eprom flash version :" + mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion));
            // Only here does the result of the eprom check count toward isUpdateAvailbale. The OAD
            // paths call it and ignore the return.
            if (checkEpromVersionForUpdate(epromFlashVersion)) {
                isUpdateAvailbale = true;
            }


            // The app needs an update when its major or configuration number is lower than the
            // server's. The minor number is not compared here; it is matched against the eprom
            // major number below.
            if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {

                setApplicationUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            // The application minor number must equal the major number taken from the eprom
            // version. On a mismatch the app is marked again, unless a bootloader update is
            // already marked, since that path marked the app as well.
            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) != getMajorVersionFromEpromVersion(getEpromVersion(hardwareRevision))) {
                Log.d(TAG, "Application minor number and eprom major number mismatch.");
                if (mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable()) {
                    isUpdateAvailbale = true;
                } else {
                    setApplicationUpdateAvailable(mPnpId);
                    isUpdateAvailbale = true;
                }

            }

            Log.d(TAG, "Valid format of all software.");
            // A download starts only when the software list reports updates and this pass flagged
            // one. If the list has zips but this pass found nothing, an earlier DFU was left
            // unfinished: the state goes back to idle and the track is reset. When the last state
            // was OAD_ERROR, the Bluetooth service is told first.
            if (isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
                if (isUpdateAvailbale) {


                    downloadZipForNordic();
                } else {
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        Log.d(TAG, "Connected after DFU failed in Recovery mode. Reset DfuTrack");
                        if (mState == CDEnums.CDOADState.OAD_ERROR) {
                            mBluetoothService.changeAddAfterDfu(true);
                        }
                        updateState(CDEnums.CDOADState.OAD_IDLE);
                        resetDFUTrack();
                    } else {
                        Log.d(TAG, "No updates remaining.");
                    }

                    Log.d(TAG, "DIS version and XML version matching. No need to update.");
                }
            } else {
                Log.d(TAG, "No update available in software...");
                // When nothing is flagged in the list but the last state was OAD_ERROR, the
                // interrupted download is resumed rather than restarted.
                if (mState == CDEnums.CDOADState.OAD_ERROR) {
                    Log.d(TAG, "But previous state was OAD_ERROR");

                    resumeDownload();
                }
            }

        } else if (isAppAvailableInProduct()) {
            Log.d(TAG, "[NEW_DFU]isAppAvailableInProduct()");
            if (!isValidFirmwareRevisionFormat(firmwareRevision) || !isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }

            if (mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) &&
                    mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) &&
                    mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) &&
                    (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                            !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) ||
                            !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()))) {
                Log.d(TAG, "Version format mis-match in server xml.");
                return;
            }

            if (mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)) != mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) {
                Log.d(TAG, "Softdevice update is available.");
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                return;
            }


            if (mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getMajorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
                    mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getMinorNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion()) &&
                    mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(getBootloaderVersion((firmwareRevision))) >= mDfuTrack.getBootloaderUpdateInfo().getConfigurationNumber(mDfuTrack.getBootloaderUpdateInfo().getVersion())) {


                //check if bootloader mode and keep firmware updates
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Device is in bootloader mode and bootlaoder update is not available. Downloading App");

                    if (!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                        setApplicationUpdateAvailable(mPnpId);
                    }


                    if (!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                        setBootloaderUpdateAvailable(mPnpId);
                    }

                    downloadZipForNordic();
                    return;
                }

            } else {
                // else update bootloader
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Bootloader update received while device is in DFU mode");

                    setBootloaderUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);

                    downloadZipForNordic();
                    return;
                }

                isUpdateAvailbale = true;
                setBootloaderUpdateAvailable(mPnpId);
                setApplicationUpdateAvailable(mPnpId);


            }


            if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {

                setApplicationUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            Log.d(TAG, "Valid versions for all software...");

            if (isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
                if (isUpdateAvailbale) {
                    downloadZipForNordic();
                } else {
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        Log.d(TAG, "Connected after DFU failed in Recovery mode. Reset DfuTrack");
                        if (mState == CDEnums.CDOADState.OAD_ERROR) {
                            mBluetoothService.changeAddAfterDfu(true);
                        }
                        updateState(CDEnums.CDOADState.OAD_IDLE);
                        resetDFUTrack();
                    } else {
                        Log.d(TAG, "No updates remaining.");
                    }

                    Log.d(TAG, "DIS version and XML version matching. No need to update.");
                }
            } else {
                Log.d(TAG, "No update available in software...");
                if (mState == CDEnums.CDOADState.OAD_ERROR) {
                    Log.d(TAG, "But previous state was OAD_ERROR");

                    resumeDownload();
                }
            }

        } else {
            Log.d(TAG, "invalid xml parsed.");
        }


    }

    /**
     * Download All software
     *
     * @param pnpId
     */
    private void downloadAllSoftware(String pnpId) {
        this.mPnpId = pnpId;
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            String epromFlashVersion = getEpromFlashVersion(DeviceInfo.getInstance().getHardwareRevision());
            // A null eprom version skips the eprom check. The eprom is still marked below if it is
            // present in the product.
            if (epromFlashVersion != null) {
                checkEpromVersionForUpdate(epromFlashVersion);
            }
        }
        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
        }
    }
}
