/*
 * Drives the real MainActivity under Robolectric the way Unity would, calling its Unity-facing
 * methods and checking two outputs: the messages Unity got, read back through
 * ToyPeripheral.unity(), and what the toy's GATT received. Each test builds a fresh activity after
 * clearing the static BLE_INIT flag, since static state is not rebuilt with the activity. scan()
 * grants location permission before StartBleScan. connect() then has the toy advertise the name
 * the tests expect the app to accept, so every later test starts with an open, notifying
 * connection.
 */
package com.example.bluetooth.le;

import static com.example.bluetooth.le.ToyPeripheral.adapter;
import static com.example.bluetooth.le.ToyPeripheral.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Compared both with the 0x2902 descriptor and with the last GATT write, so a match also shows
	 * that nothing was written after notifications were enabled.
	 */
	private static final byte[] ENABLE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
	private MainActivity activity;
	private final ToyPeripheral toy = new ToyPeripheral();

	@Before
	public void setUp() {
		MainActivity.BLE_INIT = false;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void scan() {
		shadowOf(activity.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.StartBleScan();
	}

	private void connect() {
		scan();
		assertTrue(toy.advertise("PTAHTOY.COM QIABI 1"));
	}

	private static String hex(byte[] bytes) {
		return Utils.bytesToHexString(bytes, false);
	}

	@Test
	public void hardwareStatusReportsNfcAndBle() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(activity.getPackageManager()).setSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE, true);
		activity.GetHardwareStatus();
		// 3 is the status the activity reports once both the NFC and BLE features are present.
		assertEquals("InternalMsgManager.GetHardwareStatus: 3\n", unity());
	}

	@Test
	public void locationPermissionIsAskedAndOnlyAGrantScans() {
		activity.StartBleScan();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click queued on the main looper, so the permission request exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(124, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				request.requestedPermissions);

		// A denial must leave BLE_INIT false. Only the grant that follows may register a scan
		// callback.
		activity.onRequestPermissionsResult(124, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(MainActivity.BLE_INIT);
		activity.onRequestPermissionsResult(124, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
	}

	@Test
	public void scanConnectsToTheFirstToyAndEnablesItsNotifications() {
		scan();
		// contains rather than endsWith, because initBleOn need not be the last message scanning
		// sends.
		assertTrue(unity().contains("GetBleStatus: initBleOn\n"));
		// A device with another name gets no GATT connection, so advertise returns false.
		assertFalse(toy.advertise("Other toy"));
		assertTrue(toy.advertise("PTAHTOY.COM QIABI 1"));
		// No scan callback is left after connecting, so connecting stopped the scan.
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		assertArrayEquals(ENABLE, toy.config.getValue());
		assertArrayEquals(ENABLE, toy.lastWritten());
		assertTrue(unity().endsWith("GetBleStatus: true\n"));
	}

	@Test
	public void scanWithBluetoothOffAsksToEnableIt() {
		scan();
		// Stopping the first scan leaves no callback behind, so the empty check below shows that
		// the second StartBleScan started none while Bluetooth was off.
		activity.StopBleScan();
		shadowOf(adapter()).setEnabled(false);
		activity.StartBleScan();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void adapterStateReachesUnityWhenSettled() {
		scan();
		for (int state : new int[] { BluetoothAdapter.STATE_OFF,
				BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON }) {
			activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		// Broadcasts are delivered through the main looper, so nothing reaches the activity until
		// it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The three broadcasts, in the order sent, must end the messages with blestatus4 then
		// blestatus5.
		assertTrue(unity().endsWith("GetBleStatus: blestatus4\n"
				+ "InternalMsgManager.GetBleStatus: blestatus5\n"));
	}

	@Test
	public void sendBleCommandWritesHexToFff1WithoutResponse() {
		scan();
		// A command sent before any connection must not throw. The checks below show that only the
		// command sent after connecting reached fff1.
		activity.SendBleCommand("01");
		assertTrue(toy.advertise("PTAHTOY.COM QIABI 1"));
		activity.SendBleCommand("A1b2C3");
		assertEquals("A1B2C3", hex(toy.lastWritten()));
		assertEquals("A1B2C3", hex(toy.fff1.getValue()));
		// The write type is set on the characteristic itself, so it is read back from there.
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, toy.fff1.getWriteType());
	}

	@Test
	public void senBleDataWritesToFff5() {
		connect();
		activity.SenBleData("0F10");
		assertEquals("0F10", hex(toy.lastWritten()));
		assertEquals("0F10", hex(toy.fff5.getValue()));
		// fff1 is still null, so SenBleData writes fff5 alone.
		assertNull(toy.fff1.getValue());
	}

	@Test
	public void notificationOnFff4ReachesUnityAsHex() {
		connect();
		toy.notifyFff4(new byte[] { 0x01, (byte) 0xAB });
		// The bytes 01 AB arrive as upper-case hex after the nfcstatus prefix.
		assertTrue(unity().endsWith("GetBleStatus: nfcstatus01AB\n"));
	}

	@Test
	public void stopBleScanStopsTheScan() {
		scan();
		activity.StopBleScan();
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void disconnectTellsUnityAndStopsWrites() {
		connect();
		activity.DisconnectBle();
		assertTrue(unity().endsWith("GetBleStatus: false\n"));
		activity.SendBleCommand("A1");
		// The last write is still the descriptor enable from connecting, so the command after the
		// disconnect never reached the GATT.
		assertArrayEquals(ENABLE, toy.lastWritten());
	}
}
