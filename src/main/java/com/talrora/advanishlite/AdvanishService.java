/*
 * Runs a self-rescheduling service that watches which apps are in the foreground and cuts the
 * network while a selected app is showing. Each start reloads the selected package names from
 * shared preferences into static fields. It then runs a background task that schedules an alarm
 * two seconds ahead, which starts the service again through Alarm00, and then scans the foreground
 * processes. If a selected package is in front while mobile data or Wi-Fi is up, it turns mobile
 * data off through reflection on hidden system methods, or turns Wi-Fi off, and records that in
 * HASTURNON and the instance flags. Once the network is down and no selected package is in front,
 * it turns back on whichever link it turned off.
 */
package com.talrora.advanishlite;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvanishService extends Service {
	private static SharedPreferences prefs;
	private static List<String> processNameList = new ArrayList<String>();

	private final IBinder binder = new MyBinder();

	/**
	 * Selected package names joined by constdelimiter; it is read from SELPACK_NAME on each start
	 * and must be set before getPrefs parses it.
	 */
	private static String prefstrings;
	private static List<String> selpackNameList = new ArrayList<String>(); // package
																			// names
																			// get
																			// added
																			// here
	static String prefName = "MyPref";
	public static final String SELPACK_NAME = "selectedpackname";
	public static final String SELAPP_NAME = "selectedapp";
	public static final String HASTURNON = "hastoturnon"; // if data had been
															// on else off.
	public static String getPrefstrings() {
		return prefstrings;
	}

	public static void setPrefstrings(String prefstrings) {
		AdvanishService.prefstrings = prefstrings;
	}

	/**
	 * Set in onCreate and on each start, and cleared in onDestroy, so isInstanceCreated reports
	 * whether the service is alive.
	 */
	static Service instance = null;
	/**
	 * Used as a regex by split, but it holds no special characters, so "com.a&&&&com.b" splits
	 * into [com.a, com.b].
	 */
	static String constdelimiter = "&&&&";

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		// The preference is read before getPrefs because getPrefs only parses prefstrings; a
		// missing key gives "" and so an empty selection.
		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		prefstrings = prefs.getString(SELPACK_NAME, "");
		getPrefs();
		try {
			// Takes the scan and the alarm off the main thread; the empty URL array is never read.
			new DoBackgroundTask().execute(new URL[0]);

		} catch (Exception e) {
		}

		return START_STICKY; // if it is killed by system then it will restart
								// again
	}

	/**
	 * Rebuilds selpackNameList from prefstrings; if prefstrings is null, the clear has already run
	 * and the exception is swallowed, so the list stays empty.
	 */
	public static void getPrefs() {
		try {

			// The list is replaced, not appended to, so an empty string leaves it empty. split
			// drops trailing empty entries.
			selpackNameList.clear();
			if (prefstrings.length() > 0) {
				List<String> tmpList = Arrays.asList(prefstrings.split(constdelimiter));
				if (tmpList.isEmpty() == false) {
					for (int k = 0; k < tmpList.size(); ++k) {
						selpackNameList.add(tmpList.get(k));
					}
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * The first branch runs while either network is connected or connecting, and it turns the
	 * network off. The second branch runs only when neither is, and it can turn the network back
	 * on. Any exception ends the poll silently, leaving changes made so far in place.
	 */
	private void checkForegroundApps() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am
					.getRunningAppProcesses();
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState() == NetworkInfo.State.CONNECTED
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
							.getState() == NetworkInfo.State.CONNECTING
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTING
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTED) {

				processNameList.clear(); // drop the previous scan
				for (int i = 0; i < runningAppProcessInfo.size(); i++) {

					ActivityManager.RunningAppProcessInfo it = runningAppProcessInfo
							.get(i);

					// Matching compares process names with package names, so the two must be equal.
					if (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						processNameList.add(it.processName);
					}
				}

				// A mobile-data match breaks out of the loop, but the Wi-Fi branch has no break,
				// so later packages are still checked.
				for (int j = 0; j < selpackNameList.size(); j++) {
					if (processNameList.contains(selpackNameList.get(j))) {
						// Saved before the switch so that the restore branch, which runs once the
						// connection drops, sees it even if the switch throws.
						sethastoturnon(true);
						if (conMgr.getNetworkInfo(
								ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
								|| conMgr
										.getNetworkInfo(
												ConnectivityManager.TYPE_MOBILE)
										.getState() == NetworkInfo.State.CONNECTING) {
							// Above API level GINGERBREAD the ConnectivityManager reflection is
							// used; at or below it, the ITelephony reflection is used.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
								// Do something for 2.3 version and later
								setMobileDataEnabledGingerplus(
										AdvanishService.this, false);
								// Marks that this instance turned off mobile data, as opposed to
								// Wi-Fi; the flag is lost if the service is recreated.
								havetoSetNetworkOn = true;
								break;
							} else {
								// do something for phones running an older SDK

								switchMobileDataEnabledGingerLess(
										AdvanishService.this, false);
								havetoSetNetworkOn = true;
								break;
							}
						} else if (conMgr
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
								.getState() == NetworkInfo.State.CONNECTED
								|| conMgr
										.getNetworkInfo(
												ConnectivityManager.TYPE_WIFI)
										.getState() == NetworkInfo.State.CONNECTING) {
							// Reached only when mobile data is not up, so Wi-Fi is turned off only
							// when it is the active link.
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							wifiManager.setWifiEnabled(false);
							wifiIsDisabled = true;

						}
					}
				}
			} else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState() == NetworkInfo.State.DISCONNECTED
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.DISCONNECTED) {
				prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
				// Restoring happens only after an earlier scan set HASTURNON, so a network the
				// user turned off stays off.
				if (prefs.getBoolean(HASTURNON, false)) {
					processNameList.clear(); // drop the previous scan
					for (int l = 0; l < runningAppProcessInfo.size(); l++) {

						ActivityManager.RunningAppProcessInfo it = runningAppProcessInfo
								.get(l);

						if (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							processNameList.add(it.processName);
						}
					}
					// Stays true unless a selected package is still in front; an empty selection
					// counts as exited.
					boolean exited = true;
					for (int m = 0; m < selpackNameList.size(); m++) {
						if (processNameList.contains(selpackNameList.get(m))) {
							exited = false;
							break;
						}
					}
					if (exited == true) {
						// Mobile data is restored only if Wi-Fi was not the link turned off;
						// otherwise Wi-Fi is turned back on, and HASTURNON is then left true.
						if (wifiIsDisabled == false && havetoSetNetworkOn) {
							sethastoturnon(false);
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
								// Do something for 2.3 version and later
								setMobileDataEnabledGingerplus(
										AdvanishService.this, true);
								havetoSetNetworkOn = false;

							} else {
								// do something for phones running an older SDK
								switchMobileDataEnabledGingerLess(
										AdvanishService.this, true);
								havetoSetNetworkOn = false;

							}
						} else {
							if (wifiIsDisabled == true) {
								WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								wifiManager.setWifiEnabled(true);
								wifiIsDisabled = false;
							}
						}

					}
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * commit writes synchronously, so the next poll reads the new value.
	 */
	void sethastoturnon(boolean b) {
		// sets if it should turn data on and off when going to another network.

		prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(HASTURNON, b);
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;

	}

	/**
	 * Filled by each reflective call, but every call looks them up again rather than reusing them.
	 */
	Method setMobileDataEnabledMethod = null;
	private boolean wifiIsDisabled = false;
	private boolean havetoSetNetworkOn = false;
	Intent inten;

	Object iConnectivityManager = null;

	/**
	 * Reads ConnectivityManager's private mService field and invokes setMobileDataEnabled(boolean)
	 * on it. Lookup failures are swallowed; only an exception thrown by the invoked method itself
	 * leads to the telephony fallback.
	 */
	private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
		try {

			ConnectivityManager conman = (ConnectivityManager) context

			.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Field iConnectivityManagerField = Class.forName(conman.getClass().getName())
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);

			 iConnectivityManager = iConnectivityManagerField.get(conman);
			final Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

			
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			
		}   catch (SecurityException | IllegalArgumentException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
			// The two switch methods fall back to each other; the flag is cleared only after the
			// fallback call returns, and nothing here sets it true again.
			if (justonce) {
				switchMobileDataEnabledGingerLess(context, enabled);
				justonce = false;
			}

		}

	}

	private boolean justonce = true;

	/**
	 * Calls the hidden getITelephony on TelephonyManager, then disableDataConnectivity when flag
	 * is false or enableDataConnectivity when it is true on the returned stub.
	 */
	private void switchMobileDataEnabledGingerLess(Context cont, boolean flag) {
		Class<?> telephonyManagerClass = null;
		TelephonyManager telephonyManager = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass()
					.getName()); 
		} catch (ClassNotFoundException e) { 

		}

		try {
			Method getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony"); 
			getITelephonyMethod.setAccessible(true); 
			Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
		
			Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass()
					.getName()); 
			
			Method dataConnSwitchmethod;
			if (flag == false) {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity"); 
			} else {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity"); 
			}
			dataConnSwitchmethod.setAccessible(true);

			dataConnSwitchmethod.invoke(ITelephonyStub);
		}catch (SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			if (justonce) {
				setMobileDataEnabledGingerplus(cont, flag);
				justonce = false;
			}

		} catch (ClassNotFoundException e) {
		}

	}

	protected void onPostExecute(Long result) {

		stopSelf();
	}

	/**
	 * Returned by onBind so that clients bound in the same process can reach this service
	 * instance.
	 */
	public class MyBinder extends Binder {
		AdvanishService getService() {
			return AdvanishService.this;
		}
	}

	/**
	 * Each run replaces the pending alarm and then scans once; the returned 0L is not used.
	 */
	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		// This method will be executed in a background thread
		@Override
		protected Long doInBackground(URL... params) {

			AlarmManager alarams;

			PendingIntent alarmIntent;
			Intent activate;

			try {
				activate = new Intent(getApplicationContext(), Alarm00.class);

				// The same target and request code 0 give the same PendingIntent on every run, so
				// cancel removes the earlier alarm and only one stays scheduled.
				alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, activate, 0);

				alarams = (AlarmManager) getSystemService(ALARM_SERVICE);

				try {
					alarams.cancel(alarmIntent);
				} catch (Exception d) {

				}
				try {
					// The alarm is set before the scan, so the two-second restart loop continues
					// even if the scan throws; RTC_WAKEUP also fires while the device sleeps.
					alarams.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * 1000),
							alarmIntent);
					checkForegroundApps();
				} catch (Exception f) {

				}

			} catch (Exception d) {

			}
			return 0L;
		}
	}

}
