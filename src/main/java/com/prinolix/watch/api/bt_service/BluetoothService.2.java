package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import java.util.HashMap;

/**
 * Tracks connection state for the active peripheral and reacts to adapter, bond and ACL broadcasts
 * with reconnection, forget and DFU handling.
 */
public class BluetoothService {
	private String TAG = BluetoothService.class.getSimpleName();
	private Context mContext;

	/*
	 * To keep track of Bluetooth monitoring device connections.
	 */
	private static HashMap<String, BluetoothDevice> mConnectedDeviceTrack;
	/**
	 * Consumed by the disconnection handling to clear the last connected device after a forget.
	 */
	private boolean mClearLastDeviceAfterForgetPending = false;

	/*
	 * Encryption on state for the current device pairing.
	 */
	private enum EncryptionState {
		ENCRYPTION_ON_ACTIVE,
		ENCRYPTION_OFF_ACTIVE,
		ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
		ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
		ENCRYPTION_ON_PENDING_CDP_SENT,
		ENCRYPTION_OFF_PENDING_CDP_SENT
	}

	/*
	 * Interface to allow Activities to subscribe to disconnection and connection events.
	 */
	private ICDServiceCallbacks mIcdServiceCallbacks;

	/*
	 * DFU Related Variables
	 */
	private int mXiaomiConnectAttempt = 0;
	private boolean mDfuOn = false;
	private boolean mIsForgetProcess = false;
	private boolean mIsSecondAddTry = false;

	/*
	 * Pending connection once the bond of the device has been removed.
	 */
	private boolean mNewConnectProcess = false;
    private Peripheral mPendingConnect;
    private Peripheral mRemoveBondPending;

    /*
     * Handler for the pending bond removal.
     */
    private Handler mRemoveBondHandler = new Handler();
	private Handler mSearchScanHandler = new Handler();

	/*
	 * To keep track of the state of notifications enabling when switching to Bonded state in the bond reception.
	 */
	private static boolean mIsEnableNotificationInProgress = false;
	private static boolean mIsReadDeviceInfoInProgress = false;
	private static boolean mErrorOnDfu = false;

	/*
	 * Bluetooth Connection status and Bluetooth connection parameters
	 */
	protected BluetoothGatt mBluetoothGatt;
	private volatile int currentConnectionState;

	/*
	 * Encryption handling variables
	 */
	private EncryptionState mEncryptionState;
	protected static volatile boolean mInServiceMode = false;
	public boolean mConnectionIsOnGo = false;
	public boolean mGattErrorReceived = false;

	/*
	 * Global BroadcastReceiver monitoring Bluetooth adapter, bond and ACL state changes
	 */
	private final BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
			final String action = intent.getAction();

            Log.d(TAG, String.format("action was %s", action));
            if (pAccess.getActivePeripheral() == null) {
                Log.d(TAG, "Last device connected address was null");
            } else {
                Log.d(TAG, String.format("Last device connected address was %s", pAccess.getActivePeripheral().getAddress()));
            }

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Log.d(TAG, String.format("BluetoothAdapter state was changed"));

				// A missing extra reads as 0, which matches none of the adapter states handled
				// below, so nothing happens.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
				Log.d(TAG, String.format("previous state was %d and new state is %d", previousState, state));

				if (BluetoothAdapter.STATE_ON == state) {
					Log.d(TAG, "Bluetooth switched ON");
                    mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.BLUETOOTH_ON);

					// Bluetooth has been turned on, reconnect to the active peripheral if disconnected.
					if (pAccess.getActivePeripheral() != null && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
						// Only starts when a Nordic device is still tracked as connected.
						if (isNordicDeviceConnected()) {
							startSecondConnectionTimer();
						}
						
						// On Xiaomi devices reconnection goes through a 5000 ms scan instead of
						// the delayed connection timers; the attempt count resets when Bluetooth
						// is switched off.
						if (DevInfo.isXiaomi()) {
							mXiaomiConnectAttempt++;
							scanForTime(5000);
						} else {
							startDelayedConnectionTimer();
							startConnectionCheckTimer();
						}
					} else {
						Log.d(TAG, "no previous bluetooth address known to connect to");
					}
				} else if (BluetoothAdapter.STATE_OFF == state) {
					Log.d(TAG, "Bluetooth switched OFF");
					mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.BLUETOOTH_OFF);
					mXiaomiConnectAttempt = 0;

					// Clear the connection tracking and set the state appropriately
					mGattErrorReceived = false;
					mConnectionIsOnGo = false;
					// Turning the adapter off drops every ACL link, so all tracked devices are
					// cleared and the state is forced to disconnected without waiting for
					// per-device events.
					mConnectedDeviceTrack.clear();
					setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
					checkActivePeripheral();
					stopSecondConnectionTimer();
					// While DFU runs, the adapter-off state is passed on in a separate broadcast.
					if (ismDfuOn()) {
						Intent iBleState = new Intent("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
						iBleState.putExtra("com.connectedevice.extra.BLUETOOTH_STATE", BluetoothAdapter.STATE_OFF);
						sendBroadcast(iBleState);
					}
				} else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
					Log.d(TAG, "turning off");
				} else if (BluetoothAdapter.STATE_TURNING_ON == state) {
					Log.d(TAG, "turning on");
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				BluetoothDevice btDevice =
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bond changes from devices that are neither recognised nor Nordic are ignored, so
				// the lookup below only runs for devices this service manages.
				if( !(isConnecteDevice(btDevice) || isNordicDevice(btDevice)) )
					return;

				/*
				 * Set the Peripheral Bond State with the information provided.
				 */
				Peripheral peripheral = pAccess.getPeripheral(btDevice.getAddress());
				Log.d(TAG, String.format("bond state changed for device %s to %d", peripheral.getAddress(), bondState));
				// Losing the bond while the device is ASSOCIATED must not reset it to NOT_BONDED
				// or trigger reconnection, so the whole handler stops here.
				if (isConnecteDevice(btDevice) && Peripheral.BondState.ASSOCIATED == peripheral.getBondState() &&
						bondState == BluetoothDevice.BOND_NONE) {
					// Don't perform any operations when a remove bond happens during Association
					Log.d(TAG, "Device is associated, ignore change BOND_NONE");
					return;
				}

                // During DFU, bond changes return here, before the stored bond state is updated,
                // so the peripheral keeps whatever state it had before the update.
                if (mDfuOn) {
                    return;
                }

				Log.d(TAG, "mIsForgetProcess? " + mIsForgetProcess + " ,bondState? " + bondState);
				if (mIsForgetProcess && bondState == BluetoothDevice.BOND_NONE) {
					Log.d(TAG, "mRemoveBondPending? " + mRemoveBondPending);
					// The pending removal is cleared only when the unbonded address matches it; a
					// BOND_NONE from another device leaves the forget process running.
					if (mRemoveBondPending != null && mRemoveBondPending.getAddress().equals(btDevice.getAddress())) {
						mRemoveBondPending = null;
						mIsForgetProcess = false;
					}

					Log.d(TAG, "mPendingConnect? " + mPendingConnect + " ,mNewConnectProcess? " + mNewConnectProcess);
		            // The return skips the bond-state update and active-peripheral handling below,
		            // because the new connection takes over from here.
		            if (mPendingConnect != null && mNewConnectProcess
		                    && mPendingConnect.getAddress().equals(btDevice.getAddress())) {
		                /*
		                 * Remove bonding for pending connect successful. Cancel the forget process and connect.
		                 */
		                mRemoveBondHandler.removeCallbacks(mRemoveBondRunnable);
		                connect(mPendingConnect);
		                return;
		            }  
				}

				// Only BOND_NONE and BOND_BONDED are mapped; BOND_BONDING leaves the stored bond
				// state unchanged.
				switch (bondState) {
				case BluetoothDevice.BOND_NONE: {
					peripheral.setBondState(Peripheral.BondState.NOT_BONDED);
					pAccess.updatePeripheral(peripheral);
				}
				break;
				case BluetoothDevice.BOND_BONDED: {
					peripheral.setBondState(Peripheral.BondState.BONDED);
					pAccess.updatePeripheral(peripheral);
				}
				break;
				}

				// Reconnection and cleanup only run for the active peripheral; other devices just
				// get their bond state stored above.
				if (pAccess.isActivePeripheral(peripheral)) {
					Log.d(TAG, "isActivePeripheral");
					if (bondState == BluetoothDevice.BOND_NONE) {
						Log.d(TAG, "BOND_NONE");

						if (mInServiceMode) {
							// In service mode, retry to connect again
							Log.d(TAG, "mInServiceMode");
							// An existing GATT object is reused only when autoconnect is not
							// supported; otherwise a full connect() is issued.
							if (mBluetoothGatt != null && !isAutoConnectSupported()) {
					        	Log.d(TAG, "gatt not null, autoconnect supported");
					            mBluetoothGatt.connect();
					        } else {
					        	Log.d(TAG, "else");
					            connect();
					        }
						} else if (EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT == mEncryptionState) {
							// Encryption off is pending, retry the connection
							Log.d(TAG, "ENCRYPTION_OFF_PENDING_CDP_SENT");
							if (mBluetoothGatt != null && !isAutoConnectSupported()) {
					        	Log.d(TAG, "gatt not null, autoconnect supported");
					            mBluetoothGatt.connect();
					        } else {
					        	Log.d(TAG, "else");
					            connect();
					        }
                        } else {
                        	Log.d(TAG, "else");
                        	if (getConnectedDeviceAddress() != null) {
                        		Log.d(TAG, "connected add not null");
                        		if (!isNordicDeviceConnected()) {
                        			/*
                        			 * A bond none has been received for a device that is not a Nordic device.
                        			 * Disconnect and clear the last device once the disconnection is handled.
                        			 */
                        			Log.d(TAG, "not nordic");
                        			// Set before disconnecting so the disconnection handling knows
                        			// to clear the last device once it completes.
                        			mClearLastDeviceAfterForgetPending = true;
                        			mBluetoothGatt.disconnect();
                        		} else {
    	            	        	Log.d(TAG, "nordic");
                        			if (mBluetoothGatt != null) {
                        				Log.d(TAG, "gatt not null");
                        				connect();
                        			}
                        		}
                        	} else {
                        		Log.d(TAG, "connected add null");
	            	        	Log.d(TAG, "mIsForgetProcess? " + mIsForgetProcess + " mBluetoothGatt? " + (mBluetoothGatt != null));
	            	            if (isNordicDeviceConnected() && !mIsForgetProcess && mBluetoothGatt != null) {
	            	            	Log.d(TAG, "nordic, not forget process, gatt not null");
	            	            	/*
	            	            	 * Reconnect unless a connection is already going on, which will trigger a pairing
	            	            	 */
	            	            	if (!mConnectionIsOnGo) {
	            	            		connect();
	            	            	}
	            	            } else if (!isNordicDeviceConnected()) {
	            	            	Log.d(TAG, "not nordic");
	            	            	// Clean up the existing connection and the last connected device
	            	        		closeGatt();
	            	        		clearLastConnectedDevice();
	            	            }
                        	}
                        }
					} else if (bondState == BluetoothDevice.BOND_BONDED) {
						Log.d(TAG, "BOND_BONDED");

						stopBondingTimer();
						
						/*
						 * Move an encryption off state back to pending, not yet sent.
						 */
						if (EncryptionState.ENCRYPTION_OFF_ACTIVE == mEncryptionState || EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT == mEncryptionState) {
							mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_NOT_SENT;
						}

						if (mIsEnableNotificationInProgress) {
							/*
							 * Notifications are enabled only on the bonded signal.
							 */
							mIsEnableNotificationInProgress = false;
							// Notifications are not enabled while device info is still being read,
							// though the in-progress flag is cleared either way.
							if (isNordicDeviceConnected() && !mIsReadDeviceInfoInProgress) {
								enableNotifications();
							}
						}

					}
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDfuOn) {
					// During DFU, ACL connections are used only to find the device again after a
					// DFU error, and only before the second address attempt.
					if(mErrorOnDfu && !mIsSecondAddTry){
						String[] pAdd = getPossibleAddress();
						if(pAdd != null && btDevice != null) {
							// Names are matched in lower case but sent in upper case; the
							// alternate address gets the _DFU variant of the name. Unrecognised
							// names are sent unchanged.
							if (pAdd[0].equals(btDevice.getAddress())) { //check for oad address
								stopLeScan(mLeScanSearchCallback);
								mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
								if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("vroom")) {
									sendPossibleAddToOad(pAdd[0], "vroom".toUpperCase());
								} else if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("carfit")){
                                    sendPossibleAddToOad(pAdd[0], "carfit".toUpperCase());
                                } else {
									sendPossibleAddToOad(btDevice.getAddress(), btDevice.getName());
								}
							} else if (pAdd[1].equals(btDevice.getAddress())) { //check for alternate oad address
								stopLeScan(mLeScanSearchCallback);
								mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
								if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("vroom")) {
									sendPossibleAddToOad(pAdd[1], "vroom_dfu".toUpperCase());
								} else if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("carfit")){
                                    sendPossibleAddToOad(pAdd[1], "carfit_dfu".toUpperCase());
                                } else {
									sendPossibleAddToOad(btDevice.getAddress(), btDevice.getName());
								}
							}
						}
					}
					// Returning here keeps DFU connections out of mConnectedDeviceTrack.
					return;
				}	
				
				Peripheral peripheral = pAccess.getActivePeripheral();
				if (btDevice != null && peripheral == null) {
					Log.d(TAG, "For device address " + btDevice.getAddress());
				}
                if (isNordicDeviceName(btDevice)) {
                    // Keyed by address, so a repeated ACL connect for the same device replaces its
                    // entry instead of adding one.
                    mConnectedDeviceTrack.put(btDevice.getAddress(), btDevice);
                }
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDfuOn) {
					return;
				}

				Peripheral peripheral = pAccess.getActivePeripheral();
				if (btDevice != null && peripheral == null) {
					Log.d(TAG, "For device address " + btDevice.getAddress());
				}
				if (btDevice != null && isNordicDeviceName(btDevice) && mConnectedDeviceTrack.containsKey(btDevice.getAddress())) {
					mConnectedDeviceTrack.remove(btDevice.getAddress());
				}
			}
		}
	};

}
