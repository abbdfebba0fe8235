package com.prinolix.watch.api;

import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.utilities.LifestyleReport;

import java.util.List;

/**
 * Declares no methods of its own. It only groups the listener interfaces below, and each one is
 * registered and unregistered separately through ICDService.
 */
public interface ICDServiceCallbacks_v2 {

  /**
   * Register the OnConnectionStateChangeListener callback instance to listen for CDService connection state change updates.
   */
  interface OnConnectionStateChangeListener {
    /**
     * Called when the CarDataService connection state change is triggered.
     *
     * @param peripheral CarDataPeripheral
     * @param state      CONNECTED_DEVICE_DISCONNECTED, CONNECTED_DEVICE_CONNECTED,
     *                   CONNECTED_DEVICE_ERROR - the state of the connection
     */
    void onConnectionStateChanged(CDPeripheral peripheral, CDEnums.CDConnectionState state);
  }

  /**
   * Register the OnUserRegisteredCallback callback instance to listen API user changes
   */
  interface OnUserRegisteredCallback {
    /**
     * Called when the user registration has finished.
     *
     * @param isRegistered Has successfully registered the app user.
     */
    void onUserRegistered(boolean isRegistered);
  }

  /**
   * Register the OnErrorChangeListener callback instance to listen for CDService error updates.
   */
  interface OnErrorChangeListener {
    /**
     * Called when a new error is triggered.
     *
     * @param errorObject {@link com.prinolix.watch.api.CDErrorObject}
     */
    void onErrorTriggered(CDErrorObject errorObject);

    /**
     * Called when an error has been removed.
     *
     * @param errorObject {@link com.prinolix.watch.api.CDErrorObject}
     */
    void onErrorCanceled(CDErrorObject errorObject);
  }

  /**
   * Register the OnButtonPressListener callback instance to listen for button press updates.
   */
  interface OnButtonPressListener {
    /**
     * Called when the button has been pressed.
     */
    void onButtonPressed();

    /**
     * Follow-ups to onButtonPressed that report whether the backend was notified. Only the failure
     * path carries a status string.
     */
    void onButtonPressBackendNotificationSucceeded();

    void onButtonPressBackendNotificationFailed(String status);
  }

  /**
   * Register the OADCallbacks callback instance to listen for OAD progress updates.
   */
  interface OADCallbacks {
    /**
     * A notification was triggered that indicates a state change in the OAD process.
     *
     * @param state {@link com.prinolix.watch.api.CDEnums.CDOADState} the new described OAD state.
     */
    void onOADStateUpdate_v2(CDEnums.CDOADState state);

    /**
     * Gets the percentage value since the last notification received for how much progress
     * an OAD session has accomplished.
     *
     * @param percentage a number between 0-100
     */
    void onOADPercentageUpdate_v2(int percentage);
  }

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener} instance to listen for out of range alert changes.
   */
  interface OnOORAlertChangeListener {
    /**
     * The out of range alert has been triggered with a CDPeripheral.
     * Listen for onOORAlertCancel to know if it's actually out of range.
     *
     * @param peripheral the out of range peripheral
     */
    void onOORAlert(CDPeripheral peripheral);

    /**
     * The out of range alert has been canceled for the CDPeripheral
     */
    void onOORAlertCancel(CDPeripheral peripheral);
  }

  /**
   * Registered through registerOnBleStateChangeListener and removed through
   * unregisterOnOnBleStateChangeListener, whose name repeats "On".
   */
  interface OnBluetoothResponseListener {

    void onBluetoothUnresponsive(CDEnums.CDConnectionTrouble trouble);
  }

  /**
   * Register the OnAcknowledgeListener callback instance to listen for acknowledgements.
   */
  interface OnAcknowledgeListener {
    /**
     * Carries no payload; it goes to listeners added with registerOnAcknowledgeListener.
     */
    void onAcknowledge();
  }


  /**
   * Register the OnBatteryLevelReceived callback instance to listen for battery level changes.
   */
  interface OnBatteryLevelReceived {
    /**
     * @param batteryPercent an int of 0-100
     */
    void onBatteryLevelChanged(int batteryPercent);
  }

  /**
   * Register a listener for the event of the Find Me functionality of the connected peripheral. The user should
   * perform something after this callback is made to alert the user that the find me functionality intercepted.
   */
  interface OnFindMeAcknowledged {
    /**
     * Interface methods are public anyway, so this modifier changes nothing.
     */
    public void onFindMeAck();
  }

  /**
   * Register a listener for activity data changes.
   */
  interface OnActivityDataChangedListener {
    /**
     * Called when some activity data change has been received.
     *
     * @param activityData user activity data changes in that moment.
     */
    void onActivityDataChanged(CDUserActivityData activityData);
  }

  /**
   * Passed to both getActivityData and getRawWatchActivityData. Each answers through this single
   * method with a list.
   */
  interface OnActivityDataCallback {
    /**
     * Called with the requested activity data.
     */
    void onActivityData(List<CDUserActivityData> activityData);
  }

  interface OnGenerateFakeActivityDataResultCallback {
    /**
     * Progress is counted in days, matching the numDays argument of generateFakeActivityData, e.g.
     * 3 of 7 days.
     */
    void onGenerateFakeActivityDataProgress(int daysProgress);
  }

  /**
   * Register a listener for received lifestyle reports.
   */
  interface OnLifeStyleReportReceived {
    /**
     * Passed to both registerLifeStyleReportListener and getLifeStyleReports.
     */
    void onLifeStyleDataReceived(LifestyleReport report);
  }
}
