/*
 * Schedules local notifications through AlarmManager and, as the BroadcastReceiver those alarms
 * target, posts them to the status bar. It also exposes static calls that gather device facts.
 * Each reporting method sends its result back to Unity through UnityPlayer.UnitySendMessage to the
 * "AndroidManager" object, under a method name per fact, instead of returning it. startAlarm
 * stores title and label extras that onReceive reads back, so those keys must stay in step, and
 * CancelAlarm only matches alarms scheduled with the same reCode.
 */
package com.ixdania.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;

//AlarmManager로 타이머를 구현해서 리시버를 이용해 로컬 푸시를 띄운다.
public class AlarmReceiver extends BroadcastReceiver {
	 /**
	  * CheckRooting tests these paths when launching su fails; any one existing as a regular file
	  * marks the device rooted.
	  */
	 public static final String ROOTING_PATH_1 = "/system/bin/su";
	 public static final String ROOTING_PATH_2 = "/system/xbin/su";
   public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	 public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	
 	 /**
 	  * Evaluated once at class load; concatenating with an empty string turns the File into its
 	  * path text.
 	  */
 	 public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";

  /* RootFilesPath 디바이스의 저장 위치*/
   public static String RootFilesPath[] =
	 {ROOTING_PATH_1,
	  ROOTING_PATH_2,
	  ROOTING_PATH_3,
	  ROOTING_PATH_4};
	
	//알람 등록
	//reCode : 알람 id. 
	//name : 알람이름
	//title : 알림에 표시될 제목
	//label : 알림에 표시될 내용
	//seconds_from_now : 현재시간으로 부터 몇초 후 알람 등록할것인가.
	public static void startAlarm( int reCode, String name, String title, String label, int seconds_from_now) {

		Log.i("Unity", "startAlarm...");

		// Every static entry point reads the Unity activity, so calling one before Unity sets
		// currentActivity throws NullPointerException.
		Activity act = UnityPlayer.currentActivity;

		Calendar cal = Calendar.getInstance();

		// Example: seconds_from_now of 60 at 12:00:00 gives firstTime equal to 12:01:00 in epoch
		// milliseconds.
		cal.add(Calendar.SECOND,seconds_from_now);
		long firstTime = cal.getTimeInMillis();
					
		//AlarmManager 생성
		AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);

		//Alarmreceiver
		Intent intent = new Intent(act, AlarmReceiver.class);

		intent.putExtra("name", name);
		intent.putExtra("title", title);
		// onReceive reads title and label; name is carried in the intent only.
		intent.putExtra("label", label);

		//intent, reCode 로 등록된 알람을 가져옴 활용가능.
		PendingIntent sender = PendingIntent.getBroadcast(act, reCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		 // RTC_WAKEUP wakes the device at firstTime. Because FLAG_UPDATE_CURRENT reuses the
		 // PendingIntent for the same reCode, scheduling twice with one reCode replaces the
		 // earlier alarm and its extras.
		 am.set(AlarmManager.RTC_WAKEUP, firstTime, sender);

	}
	
	public static void CancelAlarm(int reCode)
	{
		Activity act = UnityPlayer.currentActivity;


		AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);

		// Intent matching ignores extras, so this bare intent still finds the PendingIntent that
		// startAlarm built for the same reCode.
		Intent intent = new Intent(act, AlarmReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(act, reCode, intent, 0);

		if(sender!=null){
			// The first call removes the scheduled alarm; sender.cancel then invalidates the
			// PendingIntent itself.
			am.cancel(sender);
			sender.cancel();
		}
		
	}

	
	public static void restart(String mm){
		
		Activity act = UnityPlayer.currentActivity;
     	Log.e("unity", "restarting app");
		// The app's own launch intent is wrapped in a PendingIntent and set on an RTC alarm at the
		// current time, so the system starts it again after this process ends.
		Intent restartIntent = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(act, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
		// The alarm must be registered before exit, since the alarm service runs outside this
		// process and fires after it is gone.
		System.exit(2);
	}
	
	//알람이 울릴시 발생하는 이벤트. 푸시를 상태바에 생성하고 클릭시 게임을 실행함.
	@Override
	public void onReceive(Context context, Intent intent) {

		// Extra 데이터 얻기
		Bundle extras = intent.getExtras();

		// 노티피케이션을 만드는 Manager클래스를 얻어옴.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 노티피케이션을 클릭했을 때 실행할 액티비티 설정
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.belterio.fb");
		// The fixed request code 0 means every notification shares one PendingIntent, refreshed on
		// each alarm.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification noti = null;

		// API levels above 19 use Notification.Builder; older ones fall back to the constructor
		// with setLatestEventInfo.
		if( Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT )
		{
			Notification.Builder builder = new Notification.Builder(context);
			
			// Icons are looked up by name at runtime, so drawables push_icon48 and push_icon96
			// must exist in the package; getIdentifier returns 0 when a name is absent.
			int smallIconId = context.getResources().getIdentifier("push_icon48", "drawable", context.getPackageName());
			builder.setSmallIcon(smallIconId);
			int largeIconId = context.getResources().getIdentifier("push_icon96", "drawable", context.getPackageName());
			
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
			builder.setLargeIcon(bm);
			
			builder.setWhen(System.currentTimeMillis());
			
			// The casts expect String extras, as startAlarm stores them.
			builder.setContentTitle((String) extras.get("title"));
			builder.setContentText((String) extras.get("label"));
			builder.setContentIntent(contentIntent);

			noti = builder.build();
		}
		else
		{
			int iconId = context.getResources().getIdentifier("push_icon48", "drawable", context.getPackageName());
			noti = new Notification(iconId, null, System.currentTimeMillis());

			noti.setLatestEventInfo(context, (String) extras.get("title"), (String) extras.get("label"),
					contentIntent);
		}

		// 노티피케이션 플래그 설정
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		// AUTO_CANCEL removes the notification once tapped; ONLY_ALERT_ONCE keeps an update from
		// alerting again.
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		// Sound is added to the defaults; the fixed id 0 used below means each alarm replaces the
		// previous notification instead of adding another.
		noti.defaults |= Notification.DEFAULT_SOUND;

		// 노티피케이션 실행(메니저 객체를 통해서)
		notificationManager.notify(0, noti);

	}
	
	
	/**
	 * Runs cat on /proc/cpuinfo as a child process, collects its output, strips NUL characters and
	 * sends the text to CheckAndroidInfo. If an IOException occurs, whatever was read so far,
	 * possibly empty, is still sent.
	 */
	public static void  readOSinfo (int reCode)
	{
		String result = "";
		Process process = null;

		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			if(null == cmd )
			{
				Log.d("Unity", "null == cmd");
			}
			
			process = cmd.start();
			if(null == process )
			{
				Log.d("Unity", "null == process");
			}
			
			InputStream in = process.getInputStream();
			if(null == in )
			{
				Log.d("Unity", "null == in");
			}
			
			byte[] buffer = new byte[1024];
			int count;
			// 읽은 바이트 수만큼만 이어 붙인다
			while ((count = in.read(buffer)) != -1) {
				result = result + new String(buffer, 0, count);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Destroying the child in finally ends it even when reading threw.
			if (process != null) process.destroy();
		}
		
		String cpuInfo ="";
		char[] chars = result.toCharArray(); 
		for(int index = 0; index < chars.length; index++)
		{
			// Example: the characters a, b, NUL, c become "abc".
			if(chars[index] != (char)0)
			{
				cpuInfo += chars[index];
			}
		}
		
		UnityPlayer.UnitySendMessage("AndroidManager", "CheckAndroidInfo",cpuInfo );
	}
	
	public static void getMNC(String reCode)
	{
		Activity act = UnityPlayer.currentActivity;
		
		TelephonyManager tm = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The operator string is the MCC followed by the MNC digits, and is empty when the phone
		// is not registered on a network.
		String mnc = tm.getNetworkOperator();
		Log.d("Unity", "mnc"+ mnc);
		
		UnityPlayer.UnitySendMessage("AndroidManager","ReadMNC", mnc);	
		
		PackageManager pm = act.getPackageManager();
		String packageName = act.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		try {
				PackageInfo packageInf = pm.getPackageInfo(packageName, flags);
				// Only the first signing certificate is hashed; its SHA-1 digest is
				// Base64-encoded, with a trailing newline from DEFAULT, and sent to ReadCERT.
				Signature sig = packageInf.signatures[0];
				try {
						MessageDigest md = MessageDigest.getInstance("SHA1");
						md.update(sig.toByteArray());
						String certHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
						
						UnityPlayer.UnitySendMessage("AndroidManager","ReadCERT", certHash);	
				} catch (NoSuchAlgorithmException e1) {
						Log.e("Unity", "ReadCERT MessageDigest:" + e1.toString());
				}
		} catch (PackageManager.NameNotFoundException e) {
				Log.e("Unity", "ReadCERT getPackageInfo:" + e.toString());
		}
	}

	public static void getLocalIpAddress(String reCode){
		String LocalIP = "N/A";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (LocalIP.equals("N/A")) {
							LocalIP = inetAddress.getHostAddress().toString();
						} else if (intf.getName().startsWith("eth")) {
							LocalIP = inetAddress.getHostAddress().toString();
						}
					}

				}
			}
		} catch (SocketException ex) {
			Log.e("Unity", "getLocalIpAddress Exception:" + ex.toString());
		}
		Log.d("Unity", "LocalIP"+ LocalIP);
		UnityPlayer.UnitySendMessage("AndroidManager","ReadLocalIPAddress", LocalIP);	
	}
	
	 public static void GetVer(int value_)
	 {
		 Log.d("Unity", "GetVerGetVerGetVerGetVer = " + Integer.toString(Build.VERSION.SDK_INT));
		 UnityPlayer.UnitySendMessage("AndroidManager","AndroidVer", Integer.toString(Build.VERSION.SDK_INT));	
	 }
	 
	 public static void printKeyHash(String t_) 
	 {
	 		Activity context = UnityPlayer.currentActivity;
	 		
	        String keyhashString = null;
	        try {
	            String packageName = context.getApplicationContext().getPackageName();
	            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	            Log.e("Package Name=", context.getApplicationContext().getPackageName());
	            
	            // Each signature is hashed, but every pass overwrites keyhashString, so only the
	            // last one reaches Unity; if an exception occurs first, null is sent.
	            for (Signature signature : packageInfo.signatures) {
	                MessageDigest md = MessageDigest.getInstance("SHA");
	                md.update(signature.toByteArray());

	                // Base64.DEFAULT ends the string with a newline.
	                keyhashString = new String(Base64.encode(md.digest(), Base64.DEFAULT));
	                Log.e("Key Hash=", keyhashString);
	            }
	            
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.e("Name not found", e.toString());
	        } catch (NoSuchAlgorithmException e) {
	            Log.e("No such an algorithm", e.toString());
	        } catch (Exception e) {
	            Log.e("Exception", e.toString());
	        }
	        
	        UnityPlayer.UnitySendMessage("AndroidManager","printKeyHash", keyhashString);	
	 }
	 
	 //데이터가 저장되는 내부위치
	 public static void GetINDataDirection(String t)
	 {
		 	Activity currentActivity = UnityPlayer.currentActivity;
		 	
		 	// Sends the app's internal files directory path.
		 	UnityPlayer.UnitySendMessage("AndroidManager","getINDataDirection",currentActivity.getFilesDir().toString());	
	 }
	 
	 //데이터가 저장되는 외부위치
	 public static void GetOutDataDirection(String t)
	 {
		 	// Sends the shared external storage root path.
		 	UnityPlayer.UnitySendMessage("AndroidManager","getOutDataDirection",Environment.getExternalStorageDirectory().toString());	
	 }
	 
	 
	public static void CheckRooting() {

			boolean isRootingFlag = false;

			try {
				// exec succeeds only if an su executable can be started, otherwise it throws; the
				// process is destroyed at once because only a successful launch matters.
				Runtime.getRuntime().exec("su").destroy();

				isRootingFlag = true;
			} catch (Exception e) { 
			}

			if (!isRootingFlag) {
				// The file check runs only when the su launch failed.
				isRootingFlag = checkRootingFiles(createFiles(RootFilesPath));
			}
	
			UnityPlayer.UnitySendMessage("AndroidManager", "CheckRooting", Boolean.toString(isRootingFlag));
	}

	/*체크할 파일을 담고 있는 파일 객체를 만든다. */
	private static File[] createFiles(String[] sfiles) {
		File[] rootingFiles = new File[sfiles.length];
		// Builds one File per path, in the same order.
		for (int i = 0; i < sfiles.length; i++) {
			rootingFiles[i] = new File(sfiles[i]);
		}
		 return rootingFiles;

	}

	/* 파일, 존재여부를 체크한다*/
	private static boolean checkRootingFiles(File... file) {
		boolean result = false;
		for (File f : file) {
			// Only paths that exist as regular files count; the loop stops at the first match.
			if (f != null && f.exists() && f.isFile()) {
				result = true;
				break;
			} else {
				result = false;
			}
		}
		return result;
	}
	
}
