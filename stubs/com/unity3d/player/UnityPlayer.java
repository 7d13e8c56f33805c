// A stand-in for Unity, not Unity: only the members that the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	// The game's activity; UnityPlayerActivity sets it when it is created.
	public static Activity currentActivity;

	// Unity hands the message to a method of a game object; here it is shown in the log, tag "UnitySendMessage".
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
	}
}
