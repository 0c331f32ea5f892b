/*
 * Activity that Unity calls to query hardware, scan, send data and disconnect. Each BLE call is
 * posted to the UI thread and runs only when BLE_INIT is true, which BleManager sets once the
 * adapter is set up. Scanning first checks the location permission; when the permission is
 * missing, the scan resumes from onRequestPermissionsResult after the user grants it.
 */
package com.example.bluetooth.le;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the scan request code is handled here; a denial or an empty result leaves the scan
		// undone.
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS_BLE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission Granted
				DoBleScan();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Static and set only by BleManager.initBleData; until it is true, every BLE call except a
	 * scan request is dropped silently.
	 */
	public static boolean BLE_INIT = false;

	private BleManager mBleManager;

	private final int REQUEST_CODE_ASK_PERMISSIONS_BLE = 124;

	/**
	 * Reports a bitmask as decimal text, with 1 for NFC and 2 for BLE, so a device with both sends
	 * "3" and one with only BLE sends "2".
	 */
	public void GetHardwareStatus() {
		int ret = 0;
		PackageManager pm = getPackageManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1
				&& pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
			ret += 0x01;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ret += 0x02;
		}
		UnityPlayer.UnitySendMessage("InternalMsgManager",
				"GetHardwareStatus", ret+"");
	}

	public void StartBleScan() {
		// Below API 18 the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isPermissionGranted(
							Manifest.permission.ACCESS_COARSE_LOCATION,
							REQUEST_CODE_ASK_PERMISSIONS_BLE)) {
						DoBleScan();
					}
				}
			});
		}
	}

	private void DoBleScan() {
		// Setup is retried on each call until it succeeds; if no adapter is found, BLE_INIT stays
		// false, the scan is skipped, and the next call tries again with the same manager.
		if (BLE_INIT == false) {
			if (mBleManager == null)
				mBleManager = new BleManager();
			mBleManager.initBleData(this);
		}

		if (BLE_INIT) {
			mBleManager.StartBleScan();
		}
	}

	public void StopBleScan() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (BLE_INIT) {
					mBleManager.StopBleScan();
				}
			}
		});

	}

	public void SendBleCommand(final String cmd) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (BLE_INIT) {
					mBleManager.SendBleCommand(cmd);
				}
			}
		});
	}

	public void SenBleData(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (BLE_INIT) {
					mBleManager.SenBleData(data);
				}
			}
		});
	}

	/**
	 * Returns true only when the permission is already held; otherwise it starts a request and
	 * returns false, and the result comes back through onRequestPermissionsResult.
	 */
	private boolean isPermissionGranted(final String permission, final int request_code) {
		boolean ret = false;
		int permissionState = ContextCompat.checkSelfPermission(this,
				permission);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// When no rationale is flagged, a dialog is shown first and the request follows only
			// if the user taps OK, so Cancel drops the scan.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showMessageOKCancel("请授权使用位置信息进行蓝牙扫描",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ActivityCompat.requestPermissions(
										MainActivity.this,
										new String[] { permission },
										request_code);
							}
						});
			} else {
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[] { permission }, request_code);
			}
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * The Cancel button has no listener, so it only dismisses the dialog.
	 */
	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(MainActivity.this).setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}

	public void DisconnectBle() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (BLE_INIT) {
					mBleManager.DisconnectBle();
				}
			}
		});
	}

}
