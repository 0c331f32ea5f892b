/*
 * Runs the whole flow once, for a person to watch, with Robolectric as host and Unity's side
 * played by hand. It reports the hardware, scans, accepts the permission dialog, connects the toy
 * under a chosen name and writes a command to fff1 and data to fff5. It then sends one
 * notification on fff4, stops and disconnects. System properties override the name and the hex
 * values, and each write is printed as spaced hex.
 */
package com.example.bluetooth.le;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part against the real MainActivity, with Robolectric as the Android host:
 * mvn test -Dtest=UnityHostExample [-Dname=...] [-Dcmd=hex] [-Ddata=hex] [-Dnotify=hex]
 * The person and the toy act through Robolectric's shadows. Every message Unity receives is
 * printed as a UnityPlayer log line.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// Sends log output, and with it every UnityPlayer message, to the console.
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.GetHardwareStatus();
		activity.StartBleScan();

		// The person presses OK in the dialog and grants the permission.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Grants the permission in the shadow application as well, since the result callback alone
		// changes no permission state.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		ToyPeripheral toy = new ToyPeripheral();
		// Ends early when the app opens no GATT to a device of that name.
		if (!toy.advertise(System.getProperty("name", "PTAHTOY.COM QIABI 1"))) {
			System.out.println("No connection was made: no device of that name.");
			return;
		}
		activity.SendBleCommand(System.getProperty("cmd", "A1B2"));
		System.out.println("fff1 <- " + Utils.bytesToHexString(toy.fff1.getValue(), true));
		activity.SenBleData(System.getProperty("data", "0F10"));
		System.out.println("fff5 <- " + Utils.bytesToHexString(toy.fff5.getValue(), true));
		// The notify property is parsed as hex, so it needs an even number of digits. An odd last
		// digit is dropped.
		toy.notifyFff4(Utils.hexStringToBytes(System.getProperty("notify", "01AB")));
		activity.StopBleScan();
		activity.DisconnectBle();
	}
}
