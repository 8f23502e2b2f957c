package com.unity3d.player;

import android.app.Activity;

/**
 * STAND-IN for the Unity engine's host activity (test and example class path only). The
 * leaderboard dialog looks this class up by name to tell a Unity host it has focus again.
 */
public class UnityPlayerActivity extends Activity {
}
