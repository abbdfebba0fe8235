package com.prinolix.watch.api;

/**
 * <p>The CarData service API requires an implementation of this interface to handle all
 * callbacks received by events and methods from the CDService.</p>
 *
 * <p>API consumer is responsible for:
 * <ul>
 * <li>Implementing and instantiating a {@link ICDServiceCallbacks} object.</li>
 * </ul>
 * </p>
 */
public interface ICDServiceCallbacks {
  void onDiscoveredPeripheral(CDPeripheral p);

  void onForgetPeripheral(CDPeripheral p);

  /**
   * Takes the same arguments as OnConnectionStateChangeListener.onConnectionStateChanged in
   * ICDServiceCallbacks_v2.
   */
  void onConnectionStateChange(CDPeripheral peripheral, CDEnums.CDConnectionState state);

  void onCDServiceConnected();

  void onCDServiceDisconnected();

  void onCommand(CDEnums.CDCommand cmd);

  void onEncryptionLevelChanged(CDEnums.CDEncryptionLevel level);

  void onBluetoothStateChanged(CDEnums.CDBluetoothState state);

  /**
   * Receives a CDError enum value, whereas OnErrorChangeListener receives CDErrorObject instances.
   */
  void onHandleError(CDEnums.CDError error);

  void onAcknowledge();

  /**
   * Carries the same flag as OnUserRegisteredCallback.onUserRegistered.
   */
  void onUserRegistered(boolean isRegistered);

  /**
   * This callback gets called when an out of range alert is triggered for the peripheral.
   * Listen for onOutOfRangeAlertCancel to know if it's actually out of range.
   *
   * @param peripheral {@link CDPeripheral}
   */
  void onOutOfRangeAlert(CDPeripheral peripheral);

  /**
   * This callback gets called after an out of range alert has been canceled.
   *
   * @param peripheral {@link CDPeripheral}
   */
  void onOutOfRangeAlertCancel(CDPeripheral peripheral);

  /**
   * This method is called when the connection attempts exceed the limit.
   */
  void onOverConnectionAttempts(CDEnums.CDConnectionTrouble connectionTrouble);

  /**
   * This method is called when Bluetooth becomes unresponsive.
   */
  void onBluetoothUnresponsive(CDEnums.CDConnectionTrouble connectionTrouble);

  /**
   * This method is called when the find my phone alert should stop.
   */
  void onStopFindMyPhone();

  /**
   * This method is called when the notification ringer status changes.
   */
  void onNotificationRingerStatusChanged();
}
