/*
 * Connects the SDK's internal services to the app: it holds the Bluetooth, registration, activity,
 * location, upload and database collaborators through plain setters and getters, and fans events
 * out to registered callbacks. Each event method wraps its work in a Runnable and hands it to
 * execute, which runs it on the main thread, either at once or by posting to the main looper.
 * Depending on the method, an event reaches the single legacy ICDServiceCallbacks object, one list
 * of v2 or ICFCallbacks listeners, or both. Any callback or list that has not been set is null,
 * and its events are dropped. A COMMAND_1 event also looks up the registered user, reports the
 * press to the backend, and tells button listeners whether that succeeded.
 */
package com.prinolix.watch.api;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinolix.watch.api.aws.ButtonPressManager;
import com.prinolix.watch.api.aws.ReportUploader;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.registration.CarfitDBManager;
import com.prinolix.watch.api.registration.CarfitRegistration;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.user.GasStation;
import com.prinolix.watch.api.user.MyGeoLocation;
import com.prinolix.watch.api.user.OwnershipCost;
import com.prinolix.watch.api.user.ResaleValue;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.prinolix.watch.api.utilities.LifestyleReport;

import java.util.ArrayList;

/**
 * Fields are plain, unsynchronized references. A Runnable reads the callback and list fields when
 * it runs, not when it is posted, so a setter call between the post and the run changes who
 * receives an already queued event.
 */
public class ServiceModel {

    /**
     * The collaborators below are injected after construction and stay null until their setters
     * run. The getters return whatever is stored, null included, so callers must check the result.
     */
    private BluetoothService mBluetoothService = null;
    private RegManager mRegManager = null;

    private UserActivityManager mUserActivityManager = null;
    public UserActivityManager getUserActivityManager()
    {
        return mUserActivityManager;
    }

    private DriveLocationService mDriveLocationService = null;

    /**
     * Kept from the constructor and used in two places: CDServicePreferences when errors are
     * triggered or canceled, and ButtonPressManager when COMMAND_1 arrives.
     */
    private Context mContext;

    private ReportUploader mReportUploader = null;

    private CarfitDBManager mCarfitDBManager = null;

    private CarfitRegistration mCarfitRegistration = null;

    private static final String TAG = "CFSDK:ServiceModel";

    /**
     * Only the context is stored; every collaborator and listener list starts as null. Events
     * raised before the setters run therefore reach no one, or only the static callbacks another
     * instance has already set.
     */
    public ServiceModel(Context context) {
        mContext = context;
    }

    public void setBluetoothService(BluetoothService bluetoothService) {
        mBluetoothService = bluetoothService;
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    public void setRegManager(RegManager regManager) {
        mRegManager = regManager;
    }

    public RegManager getRegManager() {
        return mRegManager;
    }

    public void setUserActivityManager(UserActivityManager userActivityManager) {
        mUserActivityManager = userActivityManager;
    }

    public DriveLocationService getDriveLocationService() {
        return mDriveLocationService;
    }

    public void setDriveLocationService(DriveLocationService mDriveLocationService) {
        this.mDriveLocationService = mDriveLocationService;
    }

    public ReportUploader getReportUploader() {
        return mReportUploader;
    }

    public void setReportUploader(ReportUploader reportUploader) {
        mReportUploader = reportUploader;
    }

    public CarfitDBManager getCarfitDBManager() {
        return mCarfitDBManager;
    }

    public void setCarfitDBManager (CarfitDBManager carfitDBManager) {
        mCarfitDBManager = carfitDBManager;
    }

    public CarfitRegistration getCarfitRegistration() {
        return mCarfitRegistration;
    }

    /**
     * Read on every COMMAND_1 to get the user for the backend report. If it is still null at that
     * moment, the press is reported to listeners as a failure rather than throwing.
     */
    public void setCarfitRegistration(CarfitRegistration carfitRegistration) {
        mCarfitRegistration = carfitRegistration;
    }

    /**
     * Static, so one legacy callback is shared by every ServiceModel instance; calling setCallBack
     * on any instance replaces it for all of them.
     */
    private static ICDServiceCallbacks mServiceCallbacks;
    /**
     * Also static, unlike the other lists, so the unresponsive-Bluetooth listeners are shared
     * across instances and set by whichever instance called the setter last.
     */
    private static ArrayList<ICDServiceCallbacks_v2.OnBluetoothResponseListener> mOnBluetoothResponseListener;
    /**
     * Per-instance listener lists. Each stays null until its setter runs, and every dispatch
     * checks for null, so an unset list means that event is skipped without error.
     */
    private ArrayList<ICDServiceCallbacks_v2.OnAcknowledgeListener> mOnAcknowledgeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnConnectionStateChangeListener> mOnConnectionStateChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnActivityDataChangedListener> mOnActivityDataChangedListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnErrorChangeListener> mOnErrorChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnButtonPressListener> mOnButtonPressListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OADCallbacks> mOADCallbacks = null;
    private ArrayList<ICDServiceCallbacks_v2.OnOORAlertChangeListener> mOnOORAlertChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnBatteryLevelReceived> mOnBatteryLevelChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnFindMeAcknowledged> mOnFindMeAcknowledged = null;
    private ArrayList<ICDServiceCallbacks_v2.OnLifeStyleReportReceived> mOnLifeStyleReportListener = null;
    private ArrayList<ICFCallbacks.OnCarDataReportReceived> mOnCarDataReportListener = null;
    private ArrayList<ICFCallbacks.OnOwnershipCostCallback> mOnOwnershipCostCallbackListener = null;
    private ArrayList<ICFCallbacks.OnResaleValueCallback> mOnResaleValueCallbackListener = null;
    private ArrayList<ICFCallbacks.OnGasStationCallback> mOnGasStationCallbackListener = null;
    private ArrayList<ICFCallbacks.OnLocationChangeCallback> mOnLocationChangeCallbackListener = null;
    private ArrayList<ICFCallbacks.OnRecordingRawDataDetailReceived> mOnRecordingRawDataDetailCallback = null;
    private ArrayList<ICFCallbacks.OnDriveTypeChangeCallback> mOnDriveTypeChangeCallback = null;
    private ArrayList<ICFCallbacks.OnCFCalibrationCallback> mOnCFCalibrationCallback = null;

    public void setCallBack(ICDServiceCallbacks iCDServiceCallbacks) {
        mServiceCallbacks = iCDServiceCallbacks;
    }

    /**
     * The caller's list object itself is stored, so later adds or removes on it take effect
     * without calling the setter again. The same holds for every list setter below. Listeners must
     * not change a list while it is being iterated, because the for-each iterator would then throw
     * ConcurrentModificationException.
     */
    public void setOnBluetoothResponseListener(ArrayList<ICDServiceCallbacks_v2.OnBluetoothResponseListener> callback) {
        mOnBluetoothResponseListener = callback;
    }

    public void setOnAcknowledgeListeners(ArrayList<ICDServiceCallbacks_v2.OnAcknowledgeListener> onAcknowledgeListeners) {
        mOnAcknowledgeListeners = onAcknowledgeListeners;
    }

    public void setOnConnectionStateChangeListeners(ArrayList<ICDServiceCallbacks_v2.OnConnectionStateChangeListener> onConnectionStateChangeListeners) {
        mOnConnectionStateChangeListeners = onConnectionStateChangeListeners;
    }

    public void setOnActivityDataChangedListeners(ArrayList<ICDServiceCallbacks_v2.OnActivityDataChangedListener> onActivityDataChangedListeners) {
        mOnActivityDataChangedListeners = onActivityDataChangedListeners;
    }

    public void setOnErrorChangeListeners(ArrayList<ICDServiceCallbacks_v2.OnErrorChangeListener> onErrorChanageListeners) {
        mOnErrorChangeListeners = onErrorChanageListeners;
    }

    public void setOnButtonPressListeners(ArrayList<ICDServiceCallbacks_v2.OnButtonPressListener> onButtonPressListeners) {
        mOnButtonPressListeners = onButtonPressListeners;
    }

    public void setOADCallbacks(ArrayList<ICDServiceCallbacks_v2.OADCallbacks> OADCallbacks) {
        mOADCallbacks = OADCallbacks;
    }

    public void setOnOORAlertChangeListener(ArrayList<ICDServiceCallbacks_v2.OnOORAlertChangeListener> onOORAlertChangeListeners) {
        mOnOORAlertChangeListeners = onOORAlertChangeListeners;
    }

    public void setOnBatteryLevelChangeListeners(ArrayList<ICDServiceCallbacks_v2.OnBatteryLevelReceived> onBatteryLevelReceived) {
        mOnBatteryLevelChangeListeners = onBatteryLevelReceived;
    }

    public void setOnFindMeAcknowledgedListener(ArrayList<ICDServiceCallbacks_v2.OnFindMeAcknowledged> onFindMeAcknowledged) {
        mOnFindMeAcknowledged = onFindMeAcknowledged;
    }

    /**
     * Returns the live stored list, or null if none was set. Adding to the returned list registers
     * another lifestyle listener directly.
     */
    public ArrayList<ICDServiceCallbacks_v2.OnLifeStyleReportReceived> getOnLifeStyleReportListener() {
        return mOnLifeStyleReportListener;
    }

    public void setOnLifeStyleReportListener(ArrayList<ICDServiceCallbacks_v2.OnLifeStyleReportReceived> onLifeStyleReportListener) {
        // Logged under the literal tag "LifeStyleModel", the same tag as the traces in
        // reportLifeStyleDataReceived, so filtering on it shows both registration and delivery.
        Log.d("LifeStyleModel" , "setOnLifeStyleReportListener");
        this.mOnLifeStyleReportListener = onLifeStyleReportListener;
    }

    public void setOnCarDataListener(ArrayList<ICFCallbacks.OnCarDataReportReceived> onCarDataListener) {
        mOnCarDataReportListener = onCarDataListener;
    }

    public void setOnOwnershipCallbackListener(ArrayList<ICFCallbacks.OnOwnershipCostCallback> onOwnershipCostCallbackListener) {
        mOnOwnershipCostCallbackListener = onOwnershipCostCallbackListener;
    }

    public void setOnResaleValueCallbackListener(ArrayList<ICFCallbacks.OnResaleValueCallback> onResaleValueCallbackListener) {
        mOnResaleValueCallbackListener = onResaleValueCallbackListener;
    }

    public void setOnGasStationCallbackListener(ArrayList<ICFCallbacks.OnGasStationCallback> onCarGasStationCallbackListener) {
        mOnGasStationCallbackListener = onCarGasStationCallbackListener;
    }

    public void setOnLocationCallbackListener(ArrayList<ICFCallbacks.OnLocationChangeCallback> onLocationCallbackListener) {
        mOnLocationChangeCallbackListener = onLocationCallbackListener;
    }

    public void setOnRecordingRawDataDetailCallback(ArrayList<ICFCallbacks.OnRecordingRawDataDetailReceived> onRecordingRawDataDetailCallback ) {
        mOnRecordingRawDataDetailCallback = onRecordingRawDataDetailCallback;
    }

    public void setOnDriveTypeChangeCallback(ArrayList<ICFCallbacks.OnDriveTypeChangeCallback> onDriveTypeChangeCallback) {
        mOnDriveTypeChangeCallback = onDriveTypeChangeCallback;
    }

    public void setOnCFCalibrationCallback(ArrayList<ICFCallbacks.OnCFCalibrationCallback> onCFCalibrationCallback) {
        mOnCFCalibrationCallback = onCFCalibrationCallback;
    }

    /**
     * Legacy error path: only the single static callback hears it. v2 error listeners are reached
     * through onErrorTriggered, which also records the error in preferences.
     */
    public void onHandleError(final CDEnums.CDError cdError)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onHandleError(cdError);
            }
        };
        execute(runnable);
    }

    /**
     * Notifies the legacy callback only. updateAck calls the same onAcknowledge on it and also on
     * the v2 acknowledge listeners, so calling both methods delivers the acknowledgement twice to
     * the legacy callback.
     */
    public void onAcknowledge() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onAcknowledge();
            }
        };
        execute(runnable);
    }

    public void onCommand(final CDEnums.CDCommand command)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The legacy callback sees every command, COMMAND_1 included, before any
                // button-specific handling begins.
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onCommand(command);

                // Only COMMAND_1 gets button handling; for any other command the Runnable ends
                // after the legacy callback.
                if (command == CDEnums.CDCommand.COMMAND_1) {
                    // Notify callback listeners that the button was pressed.
                    if (mOnButtonPressListeners != null) {
                        // Listeners get onButtonPressed before the backend attempt starts, so they
                        // hear of the press even when the backend step later fails.
                        for (ICDServiceCallbacks_v2.OnButtonPressListener listener : mOnButtonPressListeners) {
                            listener.onButtonPressed();
                        }
                    }

                    // Handle the button press by notifying the backend. If it fails, call onButtonPressBackendNotificationFailed. Otherwise, call onButtonPressBackendNotificationSucceeded.
                    String error = null;
                    // Each link of the chain is checked for null. A null registration or a
                    // registration whose getCarfitUser returns null both lead to the same fixed
                    // error message below.
                    CarfitUser carfitUser = null;
                    if (mCarfitRegistration != null) {
                        carfitUser = mCarfitRegistration.getCarfitUser();
                    }
                    if (carfitUser != null) {
                        // Called synchronously inside the Runnable, which execute always runs on
                        // the main thread. The main thread is held until this returns, and only
                        // then do listeners get the success or failure callback.
                        error = ButtonPressManager.handleButtonPress(mContext, carfitUser);
                    } else {
                        // A missing registration or user is reported exactly like a backend
                        // failure: handleButtonPress is skipped and listeners get
                        // onButtonPressBackendNotificationFailed with this text.
                        error = "Error handling button press: Carfit registration object or user object is null.";
                    }

                    // A non-null result from handleButtonPress is the error message.
                    if (error != null) {
                        // Each button listener gets the same error string. Example: with no
                        // registration set, every listener first gets onButtonPressed and then
                        // onButtonPressBackendNotificationFailed with the null-object message.
                        if (mOnButtonPressListeners != null) {
                            for (ICDServiceCallbacks_v2.OnButtonPressListener listener : mOnButtonPressListeners) {
                                listener.onButtonPressBackendNotificationFailed(error);
                            }
                        }
                    } else {
                        if (mOnButtonPressListeners != null) {
                            for (ICDServiceCallbacks_v2.OnButtonPressListener listener : mOnButtonPressListeners) {
                                listener.onButtonPressBackendNotificationSucceeded();
                            }
                        }
                    }
                }
            }
        };
        execute(runnable);
    }

    public void onStopFindMyPhone()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onStopFindMyPhone();
            }
        };
        execute(runnable);
    }

    /**
     * Reaches only the legacy callback; updateConnectionState sends the same change to it and to
     * the v2 connection listeners.
     */
    public void onConnectionStateChange( final CDPeripheral cdPeripheral , final CDEnums.CDConnectionState cdConnectionState )
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onConnectionStateChange(cdPeripheral, cdConnectionState);
            }
        };
        execute(runnable);
    }

    public void onForgetPeripheral(final CDPeripheral cdPeripheral )
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onForgetPeripheral(cdPeripheral);
            }
        };
        execute(runnable);
    }

    public void onDiscoveredPeripheral(final CDPeripheral cdPeripheral)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onDiscoveredPeripheral(cdPeripheral);
            }
        };
        execute(runnable);
    }

    /**
     * This method and onCDServiceDisconnected are legacy-only, so they have no effect unless
     * setCallBack has been called on some instance.
     */
    public void onCDServiceConnected()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onCDServiceConnected();
            }
        };
        execute(runnable);
    }

    public void onCDServiceDisconnected()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onCDServiceDisconnected();
            }
        };
        execute(runnable);
    }

    public void onEncryptionLevelChanged( final CDEnums.CDEncryptionLevel cdEncryptionLevel )
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onEncryptionLevelChanged(cdEncryptionLevel);
            }
        };
        execute(runnable);
    }

    public void onBluetoothStateChanged(final CDEnums.CDBluetoothState cdBluetoothState)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onBluetoothStateChanged(cdBluetoothState);
            }
        };
        execute(runnable);
    }

    /**
     * The registration flag is passed through unchanged and only to the legacy callback.
     */
    public void onUserRegistered(final boolean isUserRegistered)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onUserRegistered(isUserRegistered);
            }
        };
        execute(runnable);
    }

    /**
     * The legacy callback is notified first, then each v2 out-of-range listener in list order, all
     * with the same peripheral.
     */
    public void onOutOfRangeAlert( final CDPeripheral cdPeripheral )
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onOutOfRangeAlert(cdPeripheral);
                if (mOnOORAlertChangeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnOORAlertChangeListener l : mOnOORAlertChangeListeners )
                        l.onOORAlert(cdPeripheral);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Mirrors onOutOfRangeAlert in the same order, calling onOORAlertCancel on each listener.
     */
    public void onOutOfRangeAlertCancel( final CDPeripheral cdPeripheral )
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onOutOfRangeAlertCancel(cdPeripheral);
                if (mOnOORAlertChangeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnOORAlertChangeListener l : mOnOORAlertChangeListeners )
                        l.onOORAlertCancel(cdPeripheral);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Fires onAcknowledge on the legacy callback and then on every v2 acknowledge listener.
     */
    public void updateAck()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onAcknowledge();
                if (mOnAcknowledgeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnAcknowledgeListener l : mOnAcknowledgeListeners )
                        l.onAcknowledge();
                }
            }
        };
        execute(runnable);
    }

    /**
     * Both the legacy callback and the static v2 list receive the same connection-trouble value,
     * with the legacy callback first.
     */
    public void giveBleUnresponsiveError(final CDEnums.CDConnectionTrouble cdConnectionTrouble) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onBluetoothUnresponsive(cdConnectionTrouble);
                if (mOnBluetoothResponseListener != null) {
                    for ( ICDServiceCallbacks_v2.OnBluetoothResponseListener l : mOnBluetoothResponseListener )
                        l.onBluetoothUnresponsive(cdConnectionTrouble);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Sends the legacy onConnectionStateChange first and then onConnectionStateChanged to each v2
     * listener, so legacy code and v2 listeners both observe the change.
     */
    public void updateConnectionState( final CDPeripheral cdPeripheral, final CDEnums.CDConnectionState cdConnectionState)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onConnectionStateChange(cdPeripheral, cdConnectionState);

                if (mOnConnectionStateChangeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnConnectionStateChangeListener l : mOnConnectionStateChangeListeners )
                        l.onConnectionStateChanged(cdPeripheral, cdConnectionState);
                }
            }
        };
        execute(runnable);
    }

    /**
     * v2-only: the legacy callback has no activity-data event here.
     */
    public void onActivityDataChanged(final CDUserActivityData activityData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mOnActivityDataChangedListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnActivityDataChangedListener l : mOnActivityDataChangedListeners )
                        l.onActivityDataChanged(activityData);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Passes the error to CDServicePreferences.putError with true before notifying listeners;
     * onErrorCanceled makes the same call with false. Both run on the main thread inside the
     * Runnable.
     */
    public void onErrorTriggered(final CDErrorObject errorObject) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CDServicePreferences.getInstance(mContext).putError(errorObject, true);
                if (mOnErrorChangeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnErrorChangeListener l : mOnErrorChangeListeners )
                        l.onErrorTriggered(errorObject);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Wraps the bare error code in a CDErrorObject with a null second argument and follows the
     * same path, including the putError call.
     */
    public void onErrorTriggered(final CDEnums.CDError_v2 error) {
        onErrorTriggered(new CDErrorObject(error, null));
    }

    /**
     * Counterpart of onErrorTriggered: putError with false, then onErrorCanceled on each v2 error
     * listener.
     */
    public void onErrorCanceled(final CDErrorObject errorObject) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CDServicePreferences.getInstance(mContext).putError(errorObject, false);
                if (mOnErrorChangeListeners != null) {
                    for ( ICDServiceCallbacks_v2.OnErrorChangeListener l : mOnErrorChangeListeners )
                        l.onErrorCanceled(errorObject);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Same wrapping as the triggered overload, with a null second argument.
     */
    public void onErrorCanceled(final CDEnums.CDError_v2 error) {
        onErrorCanceled(new CDErrorObject(error, null));
    }

    /**
     * Over-the-air update events go only to the v2 OADCallbacks, through their _v2 methods.
     */
    public void onOADStateUpdate(final CDEnums.CDOADState state) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mOADCallbacks != null) {
                    for ( ICDServiceCallbacks_v2.OADCallbacks c : mOADCallbacks )
                        c.onOADStateUpdate_v2(state);
                }
            }
        };
        execute(runnable);
    }

    /**
     * The percentage is passed through without clamping or checks, so listeners receive whatever
     * value the caller supplies.
     */
    public void onOADPercentageUpdate(final int percentage) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mOADCallbacks != null) {
                    for ( ICDServiceCallbacks_v2.OADCallbacks c : mOADCallbacks )
                        c.onOADPercentageUpdate_v2(percentage);
                }
            }
        };
        execute(runnable);
    }

    /**
     * The battery level is forwarded unchanged, with no range check, to each v2 battery listener.
     */
    public void updateBatteryLevel(final int batteryLevel) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnBatteryLevelChangeListeners != null ) {
                    for ( ICDServiceCallbacks_v2.OnBatteryLevelReceived l : mOnBatteryLevelChangeListeners )
                        l.onBatteryLevelChanged(batteryLevel);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Takes no argument; each find-me listener just gets onFindMeAck.
     */
    public void ackFindMe() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mOnFindMeAcknowledged != null) {
                    for ( ICDServiceCallbacks_v2.OnFindMeAcknowledged l : mOnFindMeAcknowledged )
                        l.onFindMeAck();
                }
            }
        };
        execute(runnable);
    }

    /**
     * Trace "1" is logged on the caller's thread before dispatch. Trace "2" appears only if a list
     * is set, and "3" once per listener. With two listeners the log shows 1, 2, 3, 3; with no list
     * set it shows only 1.
     */
    public void reportLifeStyleDataReceived(final LifestyleReport report) {
        Log.d("LifeStyleModel" , "reportLifeStyleDataReceived() 1");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnLifeStyleReportListener != null ) {
                    Log.d("LifeStyleModel" , "reportLifeStyleDataReceived() 2");
                    for ( ICDServiceCallbacks_v2.OnLifeStyleReportReceived l : mOnLifeStyleReportListener )
                    {
                        Log.d("LifeStyleModel" , "reportLifeStyleDataReceived() 3");
                        l.onLifeStyleDataReceived(report);
                    }
                }
            }
        };
        execute(runnable);
    }

    /**
     * mOnCarDataReportListener carries four event kinds: car data reports, FFT data, Carfit events
     * and data-rate resolution changes. Each listener in it must handle all four.
     */
    public void reportCarDataReportReceived(final CarDataReport report) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCarDataReportListener != null ) {
                    for ( ICFCallbacks.OnCarDataReportReceived l : mOnCarDataReportListener )
                        l.onCarDataReceived(report);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Uses the same car-data listener list, calling onCarfitFFTDataReceived with the same FFTData
     * instance for every listener.
     */
    public void reportCarfitFFTDataReceived(final FFTData fftData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCarDataReportListener != null ) {
                    for ( ICFCallbacks.OnCarDataReportReceived l : mOnCarDataReportListener )
                        l.onCarfitFFTDataReceived(fftData);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Calibration success and error share one list; each event calls OnSuccess or OnError with the
     * calibration type.
     */
    public void reportCFCalibrationSuccess(final CDEnums.CFCalibration calibrationType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCFCalibrationCallback != null ) {
                    for ( ICFCallbacks.OnCFCalibrationCallback l : mOnCFCalibrationCallback )
                        l.OnSuccess(calibrationType);
                }
            }
        };
        execute(runnable);
    }

    public void reportCFCalibrationError(final CDEnums.CFCalibration calibrationType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCFCalibrationCallback != null ) {
                    for ( ICFCallbacks.OnCFCalibrationCallback l : mOnCFCalibrationCallback )
                        l.OnError(calibrationType);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Third use of the car-data list, this time for individual Carfit events.
     */
    public void reportCarfitEventReceived(final CarfitEventDetail carfitEventDetail) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCarDataReportListener != null ) {
                    for ( ICFCallbacks.OnCarDataReportReceived l : mOnCarDataReportListener )
                        l.onCarfitEventReceived(carfitEventDetail);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Fourth use of the car-data list: tells listeners the data-rate resolution has changed.
     */
    public void reportCFDataResolutionChange(final CDEnums.CFDataRateResolution resolution) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnCarDataReportListener != null ) {
                    for ( ICFCallbacks.OnCarDataReportReceived l : mOnCarDataReportListener )
                        l.onCFDataRateResolutionChanged(resolution);
                }
            }
        };
        execute(runnable);
    }

    /**
     * The same OwnershipCost instance is handed to every listener, so a change made by one
     * listener is visible to the listeners after it.
     */
    public void sendOwnershipCost(final OwnershipCost ownershipCost) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnOwnershipCostCallbackListener != null ) {
                    for ( ICFCallbacks.OnOwnershipCostCallback l : mOnOwnershipCostCallbackListener )
                        l.onOwnershipCostReceived(ownershipCost);
                }
            }
        };
        execute(runnable);
    }

    /**
     * The resale period and value are passed together so listeners can match each value to the
     * period it was computed for.
     */
    public void sendResaleValue(final CDEnums.CFResalePeriod cdPeriod, final ResaleValue resaleValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnResaleValueCallbackListener != null ) {
                    for ( ICFCallbacks.OnResaleValueCallback l : mOnResaleValueCallbackListener )
                        l.onResaleValueReceived(cdPeriod, resaleValue);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Every listener gets the same ArrayList instance, so one that modifies the station list
     * changes what later listeners receive.
     */
    public void sendGasStationAndLocation(final MyGeoLocation currentLocation, final ArrayList<GasStation> carGasStations) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnGasStationCallbackListener != null ) {
                    for ( ICFCallbacks.OnGasStationCallback l : mOnGasStationCallbackListener )
                        l.onGasStationsReceived(currentLocation, carGasStations);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Forwards the Android Location object unchanged to each location listener.
     */
    public void sendLocationChangeEvent(final Location location) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnLocationChangeCallbackListener != null ) {
                    for ( ICFCallbacks.OnLocationChangeCallback l : mOnLocationChangeCallbackListener )
                        l.onLocationChangeReceived(location);
                }
            }
        };
        execute(runnable);
    }

    /**
     * These parameters are not declared final but are captured by the anonymous Runnable, so they
     * must stay effectively final; assigning to them in this method would stop it compiling.
     */
    public void sendRecordingRawDataStatus( boolean recordingRawData , int fftPacketsNumbers ) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnRecordingRawDataDetailCallback != null ) {
                    for ( ICFCallbacks.OnRecordingRawDataDetailReceived l : mOnRecordingRawDataDetailCallback )
                        l.OnRecordingRawDataStatus(recordingRawData , fftPacketsNumbers);
                }
            }
        };
        execute(runnable);
    }

    /**
     * replace and fftPacketsNumbers are captured the same way and must stay unassigned. Drive-type
     * listeners also receive the accel/decel file events below.
     */
    public void sendDriveType( final CDEnums.CFDriveType type , boolean replace , int fftPacketsNumbers) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnDriveTypeChangeCallback != null ) {
                    for ( ICFCallbacks.OnDriveTypeChangeCallback l : mOnDriveTypeChangeCallback )
                        l.OnDriveTypeChange(type , replace , fftPacketsNumbers);
                }
            }
        };
        execute(runnable);
    }

    /**
     * Reuses the drive-type callback list and calls OnAccelDeclFileCreated with the file name.
     */
    public void sendLastSavedAccelDeclFileName( final String fileName ) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mOnDriveTypeChangeCallback != null ) {
                    for ( ICFCallbacks.OnDriveTypeChangeCallback l : mOnDriveTypeChangeCallback )
                        l.OnAccelDeclFileCreated(fileName);
                }
            }
        };
        execute(runnable);
    }

    /**
     * The single dispatch point for every event method, and what makes every callback run on the
     * main thread.
     */
    private void execute(Runnable runnable)
    {
        // Looper identity check. On the main thread the Runnable runs synchronously, before
        // execute returns. A thread with no looper gets null from myLooper, which does not match,
        // so its events are posted.
        if ( Looper.myLooper() == Looper.getMainLooper() )
            runnable.run();
        else {
            // A new Handler is made for each call; posted Runnables run in the main queue in post
            // order. A main-thread call runs at once and can overtake events still queued: a
            // background updateBatteryLevel(50) followed by a main-thread updateBatteryLevel(60)
            // delivers 60 before 50.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }


    /**
     * Legacy-only notification with no payload, dropped when no callback has been set.
     */
    public void onNotificationRingerStatusChanged()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( mServiceCallbacks != null )
                    mServiceCallbacks.onNotificationRingerStatusChanged();
            }
        };
        execute(runnable);
    }

}
