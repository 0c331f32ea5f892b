/*
 * Plays the peripheral side for the tests: the constructor builds the fff0 service, and
 * advertise() hands a named device to the app's running scan. If the app opens GATT to that
 * device, advertise() attaches the service and reports the connection. advertise() stores the GATT
 * it found, and notifyFff4() and lastWritten() use it, so both need a successful advertise()
 * first. unity() reads back the UnityPlayer log lines.
 */
package com.example.bluetooth.le;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

/**
 * The BLE toy as the tests and the example play it through Robolectric's shadows: one peripheral
 * whose service fff0 holds fff1, fff4 (with its 0x2902 descriptor) and fff5.
 */
class ToyPeripheral {
	final BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final BluetoothGattCharacteristic fff1 = characteristic("fff1");
	final BluetoothGattCharacteristic fff4 = characteristic("fff4");
	final BluetoothGattCharacteristic fff5 = characteristic("fff5");
	final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
			uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
	BluetoothGatt gatt;

	ToyPeripheral() {
		fff4.addDescriptor(config);
		service.addCharacteristic(fff1);
		service.addCharacteristic(fff4);
		service.addCharacteristic(fff5);
	}

	private static UUID uuid(String shortUuid) {
		// Expands a 16-bit id with the Bluetooth base UUID: "fff0" gives
		// 0000fff0-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	private BluetoothGattCharacteristic characteristic(String shortUuid) {
		// Every characteristic allows both write and notify, so one helper serves all three.
		return new BluetoothGattCharacteristic(uuid(shortUuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Shows the running scan a device of this name. If the app opens GATT to it, the toy offers
	 * its service and reports the connection, and this returns true.
	 */
	boolean advertise(String name) {
		BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		// Calls the one LE scan callback that is registered, so a scan must be running.
		shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		// No GATT opened to the device means the app rejected this name.
		if (shadowOf(device).getBluetoothGatts().isEmpty())
			return false;
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		// Tells the app's GATT callback that the device is connected, which lets the app go on to
		// discover the service attached above.
		shadowOf(gatt).notifyConnection(device.getAddress());
		return true;
	}

	/** Sends value as a notification on fff4. */
	void notifyFff4(byte[] value) {
		fff4.setValue(value);
		// The value is both stored on fff4 and passed to the callback, so the app sees it
		// whichever way it reads it.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4, value);
	}

	byte[] lastWritten() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Every message that Unity has received, a line each, as "object.method: message". */
	static String unity() {
		StringBuilder messages = new StringBuilder();
		// Reads the lines the UnityPlayer stub logs under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.append(item.msg).append('\n');
		return messages.toString();
	}
}
