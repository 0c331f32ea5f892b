// Stand-in for Unity's UnityPlayer, which the Unity engine supplies in a real build. Instead of
// reaching a game object, each message becomes one log line under the tag "UnityPlayer":
// "<object>.<method>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName,
			String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
	}
}
