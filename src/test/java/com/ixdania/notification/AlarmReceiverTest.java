/*
 * Drives AlarmReceiver's static entry points under Robolectric and checks their effects through
 * framework shadows: alarms in the shadow AlarmManager, notifications in the shadow
 * NotificationManager, and messages to the game read back from the UnitySendMessage log tag. A
 * fresh activity is built before every test, and its onCreate stores it in
 * UnityPlayer.currentActivity before the plug-in is called. The helpers sent, alarms and
 * firedNotification read that recorded state, and signWith rewrites the package's signatures
 * before a call that hashes them. Where the plug-in reads real system data, the expected value is
 * recomputed from the host running the build.
 */
package com.ixdania.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// Each of the plug-in's calls made as Unity makes it, with the game's activity started.
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	/**
	 * Built anew for each test; its context supplies the system services whose shadows hold what
	 * the plug-in scheduled or posted.
	 */
	private UnityPlayerActivity game;

	@Before
	public void startGame() {
		// setup() drives create, start and resume, so onCreate has set UnityPlayer.currentActivity
		// before the test body runs.
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	// The last message that AndroidManager's method was sent, as the Unity stand-in logs it.
	private static String sent(String method) {
		// UnitySendMessage logs "gameObject.method: message", so this prefix matches only
		// AndroidManager's method; for ReadMNC it is "AndroidManager.ReadMNC: ".
		String prefix = "AndroidManager." + method + ": ";
		String message = null;
		// Every match overwrites message, so the latest entry wins, and null comes back when no
		// entry matches.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			if (item.msg.startsWith(prefix)) {
				message = item.msg.substring(prefix.length());
			}
		}
		return message;
	}

	private ShadowAlarmManager alarms() {
		// The shadow records each alarm set or cancelled through this service, which is how tests
		// see the plug-in's scheduling.
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification firedNotification() throws Exception {
		// Zero seconds makes the alarm due at once, but the shadow never fires it by itself, so
		// the next line sends its PendingIntent by hand.
		AlarmReceiver.startAlarm(3, "daily", "Hearts", "Your hearts are full", 0);
		alarms().getNextScheduledAlarm().operation.send();
		// The broadcast is delivered on the main looper; idling it runs AlarmReceiver's receiver,
		// which posts the notification before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is looked up by id 0 with no tag, even though the alarm's reCode is 3.
		return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private void signWith(byte[]... certificates) {
		Signature[] signatures = new Signature[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			signatures[i] = new Signature(certificates[i]);
		}
		// Replacing the signatures in the shadow's package info makes later lookups for this
		// package report these certificates, in the given order.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures = signatures;
	}

	// Base64 with a closing newline, as android.util.Base64.DEFAULT writes it.
	private static String digest(String algorithm, byte[] certificate) throws Exception {
		// java.util.Base64 writes no line break, so the newline is appended to match; the JDK
		// treats "SHA" as SHA-1.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(certificate)) + "\n";
	}

	@Test
	public void startAlarmSchedulesWakeUpBroadcastWithExtras() {
		// Read before the call, so the 2000 ms tolerance below absorbs the time the call itself
		// takes.
		long now = System.currentTimeMillis();
		AlarmReceiver.startAlarm(7, "daily", "Hearts", "Your hearts are full", 60);

		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Seconds become milliseconds: a delay of 60 gives now + 60000.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals("daily", broadcast.getStringExtra("name"));
		assertEquals("Hearts", broadcast.getStringExtra("title"));
		assertEquals("Your hearts are full", broadcast.getStringExtra("label"));

		// The same reCode again: one alarm, with the new text.
		AlarmReceiver.startAlarm(7, "daily", "Hearts", "Two hearts left", 60);
		// Same request code and same target make the new PendingIntent match the first, so
		// AlarmManager replaces that alarm instead of adding one.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals("Two hearts left", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("label"));
	}

	@Test
	public void cancelAlarmRemovesOnlyThatAlarm() {
		AlarmReceiver.startAlarm(1, "first", "One", "1", 60);
		AlarmReceiver.startAlarm(2, "second", "Two", "2", 120);

		// Cancelling reCode 1 must leave the alarm whose request code is 2, which ties request
		// code to reCode.
		AlarmReceiver.CancelAlarm(1);

		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(2, shadowOf(alarms().getNextScheduledAlarm().operation).getRequestCode());
	}

	@Test
	public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception {
		Notification noti = firedNotification();

		assertEquals("Hearts", noti.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your hearts are full", noti.extras.getString(Notification.EXTRA_TEXT));
		int icon = game.getResources().getIdentifier("push_icon48", "drawable", game.getPackageName());
		// An identifier of 0 would mean the drawable is absent, so the icon comparison below would
		// prove nothing.
		assertNotEquals(0, icon);
		assertEquals(icon, noti.getSmallIcon().getResId());
		// push_icon96 is the blue one; the builder scales it to the large icon's size.
		assertEquals(Color.rgb(30, 90, 200), noti.getLargeIcon().getBitmap().getPixel(0, 0));
		int flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		// Masking with flags checks that both bits are set while ignoring any other flags the
		// builder adds.
		assertEquals(flags, noti.flags & flags);
		assertEquals(Notification.DEFAULT_SOUND, noti.defaults & Notification.DEFAULT_SOUND);
		Intent open = shadowOf(noti.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void firedAlarmOnKitKatBuildsTheNotificationWithoutBuilder() throws Exception {
		// SDK_INT forced to KITKAT (19) makes the plug-in take its path for that level, so the
		// icon is read from the legacy field.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		Notification noti = firedNotification();

		assertEquals("Hearts", noti.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(game.getResources().getIdentifier("push_icon48", "drawable", game.getPackageName()), noti.icon);
		// That path sets no large icon, unlike the builder path checked above.
		assertNull(noti.getLargeIcon());
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void restartSchedulesTheGameAndEndsWithStatusTwo() {
		// System.exit cannot be caught, so a manager that allows every permission but turns
		// checkExit into a SecurityException lets the test see the exit status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// restart must end in System.exit(2); the exception's message carries that status.
			assertEquals("exit 2", assertThrows(SecurityException.class, () -> AlarmReceiver.restart("")).getMessage());
		} finally {
			// Removing the manager in finally keeps later tests, and the runner's own exit, from
			// being blocked.
			System.setSecurityManager(null);
		}

		// Before exiting, restart leaves an RTC alarm for about now that starts the game activity.
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(System.currentTimeMillis(), alarm.getTriggerAtMs(), 2000);
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void readOSinfoSendsTheCpuInfo() throws Exception {
		AlarmReceiver.readOSinfo(0);

		// The clock speed of x86 cores changes from one read to the next.
		String cpuinfo = new String(Files.readAllBytes(Path.of("/proc/cpuinfo"))).replace("\0", "");
		assertNotEquals("", cpuinfo);
		// "." stops at a line break, so each cpu MHz line loses its value on both sides before
		// they are compared.
		assertEquals(cpuinfo.replaceAll("cpu MHz.*", ""), sent("CheckAndroidInfo").replaceAll("cpu MHz.*", ""));
	}

	@Test
	public void getMNCSendsTheOperatorAndTheFirstCertificate() throws Exception {
		// A known operator value gives ReadMNC something fixed to report.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
		// Two certificates: ReadCERT must carry the SHA-1 of the first only, while printKeyHash
		// below takes the last.
		signWith(new byte[] {1, 2}, new byte[] {3, 4});

		AlarmReceiver.getMNC("0");

		assertEquals("45005", sent("ReadMNC"));
		assertEquals(digest("SHA-1", new byte[] {1, 2}), sent("ReadCERT"));
	}

	@Test
	public void getLocalIpAddressSendsTheLastEthAddressElseTheFirstOther() throws Exception {
		String first = "N/A";
		String eth = null;
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(intf.getInetAddresses())) {
				if (!address.isLoopbackAddress()) {
					first = first.equals("N/A") ? address.getHostAddress() : first;
					eth = intf.getName().startsWith("eth") ? address.getHostAddress() : eth;
				}
			}
		}

		AlarmReceiver.getLocalIpAddress("0");

		assertEquals(eth != null ? eth : first, sent("ReadLocalIPAddress"));
	}

	@Test
	public void getVerSendsTheApiLevel() {
		AlarmReceiver.GetVer(0);

		// The expected string is fixed, so it holds only while the tests run at API level 35.
		assertEquals("35", sent("AndroidVer"));
	}

	@Test
	public void printKeyHashSendsTheLastSignaturesHash() throws Exception {
		signWith(new byte[] {1, 2}, new byte[] {3, 4});

		AlarmReceiver.printKeyHash("");

		// The expected hash is of {3, 4}, the last of the two signatures, not the first that
		// ReadCERT uses.
		assertEquals(digest("SHA", new byte[] {3, 4}), sent("printKeyHash"));
	}

	@Test
	public void getINDataDirectionSendsTheFilesDir() {
		AlarmReceiver.GetINDataDirection("");

		// Compared as strings, so the plug-in must send the path exactly as File.toString gives
		// it.
		assertEquals(game.getFilesDir().toString(), sent("getINDataDirection"));
	}

	@Test
	public void getOutDataDirectionSendsTheExternalStorageDir() {
		AlarmReceiver.GetOutDataDirection("");

		assertEquals(Environment.getExternalStorageDirectory().toString(), sent("getOutDataDirection"));
	}

	// Surefire's PATH is target/path alone, so su starts only where a test puts it there.
	@Test
	public void checkRootingSendsTrueWhereSuStarts() throws Exception {
		// A link to /bin/true in target/path lets su resolve through PATH and exit with status 0.
		Path su = Files.createDirectories(Path.of("target/path")).resolve("su");
		Files.createSymbolicLink(su, Path.of("/bin/true"));
		try {
			AlarmReceiver.CheckRooting();
		} finally {
			// Deleted in finally so the link cannot leak into the other rooting test, which
			// expects false.
			Files.delete(su);
		}

		assertEquals("true", sent("CheckRooting"));
	}

	@Test
	public void checkRootingLooksForSuFilesOnTheSystemNotInExternalStorage() throws Exception {
		// Creating the file at ROOT_PATH + ROOTING_PATH_1 and still expecting false pins that this
		// location is not one CheckRooting treats as a sign of root.
		File su = new File(AlarmReceiver.ROOT_PATH + AlarmReceiver.ROOTING_PATH_1);
		// The parent directories come first because createNewFile throws when its parent is
		// missing.
		su.getParentFile().mkdirs();
		su.createNewFile();

		AlarmReceiver.CheckRooting();

		assertEquals("false", sent("CheckRooting"));
	}
}
