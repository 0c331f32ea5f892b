/*
 * Bridges a Bluetooth LE peripheral to Unity. initBleData gets the adapter and registers an
 * adapter-state receiver, StartBleScan connects to the first device whose name has a fixed prefix,
 * and the GATT callback discovers the fff0 service and binds its write and notify characteristics.
 * Every status change and every incoming notification goes to Unity through UnitySendMessage on
 * the same object and method, told apart only by the message string. initBleData must run before
 * scanning, and discovery must finish before any write, because the write methods use
 * characteristics that only onDiscoverServices fills in.
 */
package com.example.bluetooth.le;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

@SuppressLint("NewApi")
public class BleManager {

	/**
	 * Non-null from connectGatt until the disconnect callback closes it; the scan callback
	 * connects only while it is null, so one connection is held at a time.
	 */
	private BluetoothGatt mBluetoothGatt;

	private BluetoothAdapter mBluetoothAdapter;
	private Activity mCurrentActivity;

	/**
	 * Written by SendBleCommand; bound to characteristic fff1 during discovery and set to write
	 * without response.
	 */
	private BluetoothGattCharacteristic DataMOSI;
	/**
	 * Bound to fff4, whose notifications arrive in onCharacteristicChanged.
	 */
	private BluetoothGattCharacteristic DataMISO;
	/**
	 * Written by SenBleData; bound to fff5, which keeps its own default write type.
	 */
	private BluetoothGattCharacteristic DataMOSI_1;

	/**
	 * Matches only adapter on/off transitions; initBleData uses it once, when it registers the
	 * receiver.
	 */
	private static IntentFilter makeAdapterStateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * If the system service or the adapter is missing, nothing happens and MainActivity.BLE_INIT
	 * stays false, so the caller retries on its next scan. Unity gets initBleOn or initBleOff from
	 * the result of enable(); later adapter changes come through the receiver.
	 */
	public void initBleData(Activity currentActivity) {
		mCurrentActivity = currentActivity;

		BluetoothManager bluetoothManager = (BluetoothManager) mCurrentActivity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null) {

				if (mBluetoothAdapter.enable()) {
					UnityPlayer.UnitySendMessage("InternalMsgManager",
							"GetBleStatus", "initBleOn");
				} else {
					UnityPlayer.UnitySendMessage("InternalMsgManager",
							"GetBleStatus", "initBleOff");
				}
				mCurrentActivity.registerReceiver(mAdapterStateReceiver,
						makeAdapterStateIntentFilter());
				// Set last, after the receiver is registered, so MainActivity skips this setup on
				// later scans and never registers the receiver a second time.
				MainActivity.BLE_INIT = true;
			}
		}

	}

	/**
	 * Maps adapter states to Unity messages: off sends blestatus4, on sends blestatus5, and the
	 * transitional states send nothing.
	 */
	private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra reads as 0, which matches no listed state and falls to default.
				final int blueState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				case BluetoothAdapter.STATE_OFF:

					UnityPlayer.UnitySendMessage("InternalMsgManager",
							"GetBleStatus", "blestatus4");
					Log.e("BleManager", "bluetoothadapter off");
					break;
				case BluetoothAdapter.STATE_ON:

					UnityPlayer.UnitySendMessage("InternalMsgManager",
							"GetBleStatus", "blestatus5");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Called for every advertisement seen while scanning; the name test and the connect are posted
	 * to the UI thread, so they run one at a time alongside the other UI-thread calls that use the
	 * GATT field.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Log.e("BleManager", "rssi is " + rssi);
			mCurrentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device != null && device.getName() != null
							&& device.getName().startsWith("PTAHTOY.COM QIABI")) {
						// The scan stops before connecting, and a match queued before the stop
						// finds the connection made, so the first device whose name has this
						// prefix is the one used.
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						if (mBluetoothGatt == null)
							mBluetoothGatt = device.connectGatt(mCurrentActivity,
									false, mBleGattCallback);
					}
				}
			});
		}
	};

	/**
	 * Drives the connection: connecting starts service discovery, disconnecting releases the
	 * handle, and each notification is forwarded to Unity.
	 */
	private final BluetoothGattCallback mBleGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();// get service now.

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// close connection
				gatt.close();
				// Cleared after close so a later scan match may connect again and the write
				// methods skip the closed handle.
				mBluetoothGatt = null;

				UnityPlayer.UnitySendMessage("InternalMsgManager",
						"GetBleStatus", "false");
				Log.e("BleManager", "bluetoothGatt false");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A failed discovery reports nothing, so Unity never receives true for this
				// connection.
				onDiscoverServices(gatt.getServices());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Forwards each notified value as nfcstatus followed by its bytes as hex text from
			// Utils.bytesToHexString.
			UnityPlayer.UnitySendMessage(
					"InternalMsgManager",
					"GetBleStatus",
					"nfcstatus"
							+ Utils.bytesToHexString(characteristic.getValue(),
									false));
		}
	};

	/**
	 * Picks characteristics fff1, fff5 and fff4 out of service fff0 by their full UUID strings and
	 * ignores all other characteristics; if no service matches, nothing is sent to Unity.
	 */
	private void onDiscoverServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			if (uuid.equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					if (gattCharacteristic
							.getUuid()
							.toString()
							.equals("0000fff1-0000-1000-8000-00805f9b34fb"))// MOSI-MASTER
																			// Out
																			// SLAVE
																			// In)
					{
						DataMOSI = gattCharacteristic;
						DataMOSI.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						continue;
					}

					if (gattCharacteristic
							.getUuid()
							.toString()
							.equals("0000fff5-0000-1000-8000-00805f9b34fb")) {
						DataMOSI_1 = gattCharacteristic;
						continue;
					}

					if (gattCharacteristic
							.getUuid()
							.toString()
							.equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
						DataMISO = gattCharacteristic;
						// Notifications need both the local enable and a descriptor write to the
						// device; the enable value is written to every descriptor of fff4.
						mBluetoothGatt.setCharacteristicNotification(
								gattCharacteristic, true);
						List<BluetoothGattDescriptor> descriptors = gattCharacteristic
								.getDescriptors();
						for (BluetoothGattDescriptor dp : descriptors) {
							dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							mBluetoothGatt.writeDescriptor(dp);
						}
						Log.e("BleManager", "fff4");
						continue;
					}
				}

				// Sent once service fff0 has been walked, whichever of the three characteristics
				// it held; the return stops the search at the first matching service.
				UnityPlayer.UnitySendMessage("InternalMsgManager",
						"GetBleStatus", "true");
				return;
			}

		}

	}

	/**
	 * If the adapter is off, this only shows the system enable prompt and starts no scan; the
	 * caller must call again once the adapter is on.
	 */
	public void StartBleScan() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {// bluetooth has not been opened
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mCurrentActivity.startActivity(enableBtIntent);
			} else {
				// The scan runs until a matching device is found or StopBleScan is called.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				Log.e("BleManager", "startLeScan");
			}
		}
	}

	public void StopBleScan() {
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * Utils.hexStringToBytes turns the hex text into bytes, which are written to fff1 without
	 * waiting for a response.
	 */
	public void SendBleCommand(String command) {
		// A local copy, as a disconnect callback on another thread may null the field.
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null) {
			byte[] value = Utils.hexStringToBytes(command);
			DataMOSI.setValue(value);
			gatt.writeCharacteristic(DataMOSI);

		}
	}

	/**
	 * Same path as SendBleCommand, but the bytes go to fff5.
	 */
	public void SenBleData(String data) {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null) {
			byte[] value = Utils.hexStringToBytes(data);
			DataMOSI_1.setValue(value);
			gatt.writeCharacteristic(DataMOSI_1);
		}
	}

	/**
	 * Only requests the disconnect; the close and the clearing of the field happen later in
	 * onConnectionStateChange.
	 */
	public void DisconnectBle() {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null)
			gatt.disconnect();
	}

}
