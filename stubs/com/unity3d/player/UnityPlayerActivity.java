// Stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies in a real build. It is a
// plain Activity here: the plug-in only extends it.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's class creates the player view in onCreate; this empty one doesn't.
 */
public class UnityPlayerActivity extends Activity {
}
