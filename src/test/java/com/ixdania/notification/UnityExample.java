/*
 * Makes the plug-in's calls in the order a game would, on a Robolectric phone, and prints what
 * each sends to the game. Two alarms are set and the weekly one cancelled, so firing the next
 * alarm posts the daily notification, whose title and text are printed; the device-info calls
 * follow, each reporting through UnitySendMessage log lines. Nothing is asserted.
 */
package com.ixdania.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays Unity's part on a phone (Robolectric) and prints what the plug-in hands the game.
// Surefire's plain run leaves it out; README's start command runs it.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void playTheGame() throws Exception {
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Operator and signature are set first so getMNC and printKeyHash have values to report.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] {new Signature("308201a2")};
		// With ShadowLog streaming to System.out, each UnitySendMessage line is printed as it is
		// logged.
		ShadowLog.stream = System.out;

		AlarmReceiver.startAlarm(1, "daily", "Hearts are full", "Come back and play", 60);
		AlarmReceiver.startAlarm(2, "weekly", "Weekly prize", "Your prize waits", 604800);
		// Only the reCode 1 alarm remains, so the next scheduled alarm is the daily one.
		AlarmReceiver.CancelAlarm(2);
		// The phone's clock reaches the alarm that is left.
		shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Id 0 with no tag is where the fired alarm's notification is found, as in
		// AlarmReceiverTest.
		Notification noti = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		System.out.println("Notification: " + noti.extras.getString(Notification.EXTRA_TITLE) + " / "
				+ noti.extras.getString(Notification.EXTRA_TEXT));

		AlarmReceiver.readOSinfo(0);
		AlarmReceiver.getMNC("0");
		AlarmReceiver.getLocalIpAddress("0");
		AlarmReceiver.GetVer(0);
		AlarmReceiver.printKeyHash("");
		AlarmReceiver.GetINDataDirection("");
		AlarmReceiver.GetOutDataDirection("");
		AlarmReceiver.CheckRooting();
	}
}
