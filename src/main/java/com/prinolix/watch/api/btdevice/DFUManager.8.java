package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DFUManager {
    private static String TAG = DFUManager.class.getSimpleName();

    private ServiceModel mServiceModel = null;
    private BluetoothService mBluetoothService;

    private Context              mContext;
    private CDEnums.CDOADState   mState;
    private Handler              mHandler           = null;
    private WatchMode            mWatchMode         = WatchMode.NORMAL_MODE;
    private boolean              mOADServiceRequestInProgress = false;
    private boolean              mDisconnectExpected = false;

    /* OAD Tracks */
    private OADTrack mOadTrack;
    private DFUTrack mDfuTrack;

    private int                  connectionStateChangeError = 0;

    //InputStream object
    private InputStream inputStream = null;
    private FileOutputStream outputStream = null;

    private static boolean dfuSecondTry = false;

    private enum WatchMode
    {
        OAD_MODE,
        NORMAL_MODE
    }

    /**
     * This method checks to see if we should do eprom download or not. Download is triggered under following conditions.
     *
     * 1. The software or hardware revision of the watch has an invalid format, or
     * 2. The minor number of the running application equals the major version of the eprom update.
     *
     * @return true  if we should do eprom download
     *         false otherwise.
     */
    private boolean shouldEepromDownload()
    {
        Log.d(TAG, "shouldEepromDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision))
        {
            if (mDfuTrack.getAppUpdateInfo()
                    .getMinorNumber(getApplicationVersion(softwareRevision)) == getMajorVersionFromEpromVersion(mDfuTrack
                            .getEpromUpdateInfo().getVersion()))
            {
                download = true;
            }
        }
        else
        {
            download = true;
        }
        return download;
    }

    /**
     * This method checks to see if we should do app download or not. App download is triggered under following conditions.
     *
     * 1. The software or hardware revision of the watch has an invalid format, or
     * 2. The minor number of the application update equals the major version of the flash font update.
     *
     * @return true  if we should do app download
     *         false otherwise.
     */
    private boolean shouldAppDownload()
    {
        Log.d(TAG, "shouldAppDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision))
        {
            Log.d(TAG, "1: "
                    + mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack
                            .getAppUpdateInfo().getVersion()) + " 2: "
                    + mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision)));

            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(
                    mDfuTrack.getAppUpdateInfo().getVersion()) == getMajorVersionFromEpromVersion(mDfuTrack
                            .getFlashFontUpdateInfo().getVersion()))
            {
                download = true;
            }
        }
        else
        {
            download = true;
        }
        return download;
    }

    private class DownloadBinTask extends AsyncTask<String, Void, String>
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        @Override
        protected String doInBackground(String... sUrl)
        {
            int count;
            Log.d(TAG,"DownloadBinTask doInBackground");

            try
            {
                Log.d(TAG, "Download bin file");

                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                inputStream = connection.getInputStream();

                outputStream = mContext.openFileOutput("oad_temp_bin_file", Context.MODE_PRIVATE);

                byte data[] = new byte[4096];

                while ((count = inputStream.read(data)) != -1)
                {
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                return "2"; //ASYNC_TASK_FAIL
            } finally
            {
                Log.d(TAG, "DownloadBinTask finally");
                try
                {
                    //close the output stream.
                    if(outputStream!=null)
                        outputStream.close();

                    //close the input stream.
                    if(inputStream!=null)
                        inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            return "1"; //ASYNC_TASK_SUCCESS
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d(TAG,"DownloadBinTask onPostExecute");
            stopInternetConnTimer();

            if (!mBluetoothService.isNordicDeviceConnected())
            {
                if ("2".equals(result))
                {
                    Log.d(TAG, "ASYNC_TASK_FAIL");
                    OADTrack mOadTrack = OADTrack.getInstance();
                    mOadTrack.setDownloadStatus(false);
                    handleServerAccessError();
                }
                else
                {
                    updateFromDownloadStatus();
                }
            }
        }
    }

    private void updateFromDownloadStatus()
    {
        Log.d(TAG,"updateFromDownloadStatus()");
        /*
         * Only proceed while an OAD service request is pending.
         */
        if (mOADServiceRequestInProgress == true)
        {
            Log.d(TAG, "Binary file successfully downloaded!");

            OADTrack mOadTrack = OADTrack.getInstance();
            mOADServiceRequestInProgress = false;
            mOadTrack.setDownloadStatus(true);

            Log.d(TAG, "mWatchMode is " + mWatchMode);
            Log.d(TAG, "mState is " + mState);
            if (mWatchMode == WatchMode.OAD_MODE)
            {
                if (mState == CDEnums.CDOADState.OAD_IDLE)
                {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                }
                else if (mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT)
                {
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }
                else {
                    Log.d(TAG, "starting download");
                    startOadDownload();
                }
            }
            else
            {
                if (DevInfo.isLollipopOrAbove() && !Util.isWatchSupportingLollipop()) {

                    Log.d(TAG, "We are running Lollipop against a watch not supporting it. Force start OAD.");

                    /*
                     * We are running Lollipop against a watch that does not support it.
                     * Inform the user that we have force started the OAD process.
                     */

                    enterOadMode();

                    Log.d(TAG,"state changing to... OAD_DOWNLOAD_STARTING");
                    updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                }
                else
                {
                    Log.d(TAG,"state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    /* OAD Timer and Handler */
    //-----------------------------------------------------------------------
    private void startOADTimer()
    {
        stopOADTimer();
        Log.d(TAG, "startOADTimer()");

        /*
         * Give some time to OAD Service to receive all the information
         * required for it to proceed with download
         */
        mHandler.postDelayed(OADTimeoutRunnable, 30000L);
    }

    private void stopOADTimer()
    {
        Log.d(TAG, "stopOADTimer()");
        try
        {
            mHandler.removeCallbacks(OADTimeoutRunnable);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    final Runnable OADTimeoutRunnable = new Runnable() {
        public void run()
        {
            Log.w(TAG, "OAD has timed out -> abort OAD");
            handleOADFailure();
        }
    };

    //-----------------------------------------------------------------------
    /* DFU Timer and Handler */
    //-----------------------------------------------------------------------
    private void enterDFUMode()
    {
        Log.d(TAG, "enterDFUMode()");

        mDisconnectExpected = true;
    }

    private void startDFUTimer()
    {
        Log.d(TAG, "startDFUTimer()");
        stopDFUTimer();
        /*
         * Give some time to DFU Service to get connected to watch and proceed
         * with firmware update.
         */
        mHandler.postDelayed(DFUTimeoutRunnable, 30000);
    }

    private void stopDFUTimer()
    {
        Log.d(TAG, "stopDFUTimer()");
        mHandler.removeCallbacks(DFUTimeoutRunnable);
    }

    private void startDFUInternetTimer()
    {
        Log.d(TAG, "startDFUInternetTimer()");
        stopDFUInternetTimer();
        /*
         * If the DFU internet connection does not succeed in time, this timer
         * fires and the server access error is handled.
         */
        mHandler.postDelayed(dfuInternetConnTimeoutRunnable, 20000);
    }

    private void stopDFUInternetTimer()
    {
        Log.d(TAG, "stopDFUInternetTimer()");
        mHandler.removeCallbacks(dfuInternetConnTimeoutRunnable);
    }

    final Runnable DFUTimeoutRunnable = new Runnable() {
        public void run() {
            Log.w(TAG, "DFU has timed out -> abort DFU");
            abortDFU();
            handleDFUFailure();
            if(dfuSecondTry) {
                mBluetoothService.printBondedDevices();
            }
        }
    };

    private void startInternetConnTimer()
    {
        stopInternetConnTimer();
        Log.d(TAG, "startInternetConnTimer()");
        /*
         * This is a timer for the internet connection, if internet connection
         * doesn't become successful then this timer will fire and app will
         * inform the user about download did not finish successfully.
         */
        mHandler.postDelayed(InternetConnTimeoutRunnable, 45000);
    }

    private void stopInternetConnTimer()
    {
        Log.d(TAG, "stopInternetConnTimer()");
        mHandler.removeCallbacks(InternetConnTimeoutRunnable);
    }

    //This runnable is added for DFU internet connection time out.
    final Runnable dfuInternetConnTimeoutRunnable = new Runnable()
    {
        public void run()
        {
            Log.d(TAG, "dfuInternetConnTimeoutRunnable has timed out");
            stopInternetConnTimer();
            handleNordicServerAccessError();
        }
    };

    //runnable for internet connection time out.
    final Runnable InternetConnTimeoutRunnable = new Runnable() {
        public void run() {
            Log.w(TAG, "Internet connection has timed out -> inform user");
            stopDFUInternetTimer();
            handleServerAccessError();
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                    outputStream = null;
                }
                if(inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private void handleOADFailure()
    {
        Log.d(TAG, "handleOADFailure()");
        if (mBluetoothService.isNordicDeviceConnected())
        {
            //This handles the case in OAD, when nordic internet download fails.
            resetOadExceptFile();
            mBluetoothService.exitDfuMode();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
        else
        {
            mBluetoothService.exitOadMode();
            mBluetoothService.disconnect();
            updateState(CDEnums.CDOADState.OAD_ERROR);
            resetOadExceptFile();
        }
    }

    private void handleDFUFailure()
    {
        Log.d(TAG, "handleDFUFailure()");
        mBluetoothService.exitDfuMode();
        connectionStateChangeError = 0;
        updateState(CDEnums.CDOADState.OAD_ERROR);
        resetDFUExceptFile();
    }

    private void abortDFU()
    {
        mBluetoothService.unsetErrorOnDfu();

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        final Intent pauseAction = new Intent("com.carfit.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("com.carfit.dfu.extra.EXTRA_ACTION", 2);
        broadcastManager.sendBroadcast(pauseAction);
    }

    //-----------------------------------------------------------------------
    /* Others */
    //-----------------------------------------------------------------------
    private void handleServerAccessError()
    {
        Log.d(TAG, "handleServerAccessError()");
        Log.d(TAG, "mWatchMode is " + mWatchMode);
        Log.d(TAG, "OAD state is " + mState);
        if (mWatchMode == WatchMode.OAD_MODE)
        {
            if (mState == CDEnums.CDOADState.OAD_IDLE
                    || mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT)
            {
                Log.d(TAG,
                        "Watch is in OAD mode and user has not been notified of OAD and now we received network error. Inform user.");

                Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
                if (p != null)
                {

                    if (!mBluetoothService.isNordicDeviceConnected())
                    {
                        mBluetoothService.disconnect();
                        CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS, p.getAddress());
                    }
                    else
                    {
                        updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                    }

                    Log.d(TAG, "triggering error... OAD_REQUIRED_NO_NETWORK");
                    mServiceModel.onErrorTriggered(new CDErrorObject(
                            CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, new CDPeripheral(p.getName(),p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED, false, p.getBondState() == Peripheral.BondState.ASSOCIATED)));
                }

            }
            else
            {
                Log.d(TAG,
                        "Watch is in OAD mode and use has been notified of OAD and now we received network error. Inform user.");

                if (mBluetoothService.isNordicDeviceConnected())
                {
                    abortDFU();
                    handleDFUFailure();
                }
                else
                {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        }
        else
        {
            if (mState != CDEnums.CDOADState.OAD_IDLE)
            {
                Log.d(TAG,
                        "Watch is not in OAD mode, but the OAD process has been initiated and now we received network error. Inform user.");

                if (mBluetoothService.isNordicDeviceConnected())
                {
                    abortDFU();
                    handleDFUFailure();
                }
                else
                {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        }

        resetOadExceptFile();
    }

    private void updateState(CDEnums.CDOADState state)
    {
        Log.d(TAG, "updateState()");
        if (state != mState)
        {
            Log.d(TAG, "updateState: " + state);
            mState = state;
            mServiceModel.onOADStateUpdate(state);
        }
        else
        {
            if(mState == CDEnums.CDOADState.OAD_ERROR)
            {
                Log.d(TAG, "oad error state trigerring again.");
                mServiceModel.onOADStateUpdate(state);
            }
            Log.d(TAG, "State - " + state + " has not been changed.");
        }
    }

    /* -------------------------- Static DFU Track Wrapper Class -------------------------- */
    private static class DFUTrack
    {

        private String pnpId = null;
        private UpdateManager runningSoftwareUpdateInfo = null;
        private ApplicationUpdateInfo appUpdateInfo;
        private EpromUpdateInfo epromUpdateInfo;
        private BootloaderUpdateInfo bootloaderUpdateInfo;
        private SoftDeviceUpdateInfo softDeviceUpdateInfo;
        private FlashFontUpdateInfo flashFontUpdateInfo;

        public FlashFontUpdateInfo getFlashFontUpdateInfo() {
            return flashFontUpdateInfo;
        }

        public void setFlashFontUpdateInfo(FlashFontUpdateInfo flashFontUpdateInfo) {
            this.flashFontUpdateInfo = flashFontUpdateInfo;
        }

        private static final String APPLICATION = "application";
        private static final String EEPEOM = "eeprom";
        private static final String EEPROM_FLASH = "eepromflash";
        private static final String BOOTLOADER = "bootloader";
        private static final String SOFTDEVICE = "softdevice";

        private boolean tempIsApplicationUpdateFinishesd = false;
        private boolean tempIsEpromUpdateFinished = false;
        private boolean tempIsBootloaderUpdateFinished = false;
        private boolean tempIsFlashFontUpdateFinished = false;

        private List<UpdateManager> softwareLists;

        public boolean isTempIsFlashFontUpdateFinished() {
            return tempIsFlashFontUpdateFinished;
        }

        public void setTempIsFlashFontUpdateFinished(boolean tempIsFlashFontUpdateFinished) {
            this.tempIsFlashFontUpdateFinished = tempIsFlashFontUpdateFinished;
        }

        public boolean isTempIsApplicationUpdateFinishesd() {
            return tempIsApplicationUpdateFinishesd;
        }

        public void setTempIsApplicationUpdateFinishesd(boolean tempIsApplicationUpdateFinishesd) {
            this.tempIsApplicationUpdateFinishesd = tempIsApplicationUpdateFinishesd;
        }

        public boolean isTempIsEpromUpdateFinished() {
            return tempIsEpromUpdateFinished;
        }

        public void setTempIsEpromUpdateFinished(boolean tempIsEpromUpdateFinished) {
            this.tempIsEpromUpdateFinished = tempIsEpromUpdateFinished;
        }

        public boolean isTempIsBootloaderUpdateFinished() {
            return tempIsBootloaderUpdateFinished;
        }

        public void setTempIsBootloaderUpdateFinished(boolean tempIsBootloaderUpdateFinished) {
            this.tempIsBootloaderUpdateFinished = tempIsBootloaderUpdateFinished;
        }

        public List<UpdateManager> getSoftwareLists()
        {
            List<UpdateManager> softwareLists = new ArrayList<UpdateManager>();
            softwareLists.add(getFlashFontUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getFlashFontUpdateInfo().getSoftwareName());

            softwareLists.add(getAppUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getAppUpdateInfo().getSoftwareName());

            softwareLists.add(getBootloaderUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getBootloaderUpdateInfo().getSoftwareName());

            softwareLists.add(getEpromUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getEpromUpdateInfo().getSoftwareName());

            softwareLists.add(getSoftDeviceUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getSoftDeviceUpdateInfo().getSoftwareName());
            return softwareLists;
        }

        public UpdateManager getRunningSoftwareUpdateInfo() {
            return runningSoftwareUpdateInfo;
        }

        public void setRunningSoftwareUpdateInfo(UpdateManager runningSoftwareUpdateInfo) {
            this.runningSoftwareUpdateInfo = null;
            this.runningSoftwareUpdateInfo = runningSoftwareUpdateInfo;
        }

        private static DFUTrack dfuTrack = null;

        public static DFUTrack getInstance()
        {
            if (dfuTrack == null)
            {
                synchronized (DFUTrack.class) {
                    if (dfuTrack == null)
                    {
                        Log.d(TAG,"returning new dfu track instance");
                        dfuTrack = new DFUTrack("");
                    }
                }
            }
            Log.d(TAG,"returning existing dfu track instance");
            return dfuTrack;
        }

        private DFUTrack(String pnpId) {

            this.pnpId = pnpId;
            appUpdateInfo = new ApplicationUpdateInfo();
            epromUpdateInfo = new EpromUpdateInfo();
            bootloaderUpdateInfo = new BootloaderUpdateInfo();
            softDeviceUpdateInfo = new SoftDeviceUpdateInfo();
            flashFontUpdateInfo = new FlashFontUpdateInfo();
        }

        public String getPnpId() {
            return pnpId;
        }

        public void setPnpId(String pnpId) {
            this.pnpId = pnpId;
        }

        public ApplicationUpdateInfo getAppUpdateInfo() {
            return appUpdateInfo;
        }

        public void setAppUpdateInfo(ApplicationUpdateInfo appUpdateInfo) {
            this.appUpdateInfo = appUpdateInfo;
        }

        public EpromUpdateInfo getEpromUpdateInfo() {
            return epromUpdateInfo;
        }

        public void setEpromUpdateInfo(EpromUpdateInfo epromUpdateInfo) {
            this.epromUpdateInfo = epromUpdateInfo;
        }

        public BootloaderUpdateInfo getBootloaderUpdateInfo() {
            return bootloaderUpdateInfo;
        }

        public void setBootloaderUpdateInfo(BootloaderUpdateInfo bootloaderUpdateInfo) {
            this.bootloaderUpdateInfo = bootloaderUpdateInfo;
        }

        public SoftDeviceUpdateInfo getSoftDeviceUpdateInfo() {
            return softDeviceUpdateInfo;
        }

        public void setSoftDeviceUpdateInfo(SoftDeviceUpdateInfo softDeviceUpdateInfo) {
            this.softDeviceUpdateInfo = softDeviceUpdateInfo;
        }

        public void reset() {
            dfuTrack = null;
        }
    }
}
