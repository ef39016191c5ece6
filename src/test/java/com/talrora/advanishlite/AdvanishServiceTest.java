/*
 * Runs AdvanishService under Robolectric. Each test sets the saved selection, the running
 * processes with their importance, and the reported network state, then calls startCommand and
 * checks wifi, the recorded mobile data calls and the HASTURNON preference. Mobile data is
 * observed through an OldConnectivityManager and an OldTelephonyManager registered as system
 * services, which record the last state they were given. A second startCommand with no selected
 * app in front checks what the service switches back on.
 */
package com.talrora.advanishlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.common.util.concurrent.MoreExecutors;

import olddevice.OldConnectivityManager;
import olddevice.OldTelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvanishServiceTest {
	private static final String GAME = "com.example.game";
	private static final String NEWS = "org.example.news";

	private Application app;
	private ConnectivityManager conMgr;
	private WifiManager wifi;
	private ServiceController<AdvanishService> service;

	@Before
	public void setUp() {
		// Any AsyncTask then runs synchronously, so its effects are visible right after
		// startCommand.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		app = RuntimeEnvironment.getApplication();
		conMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wifi starts enabled so a test can see it being switched off.
		wifi.setWifiEnabled(true);
		// Granted at install, as a normal permission that the manifest asks for.
		shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
		// The selection is written before the service is created; tests that need another one
		// rewrite it later.
		select(GAME);
		// Only create runs here; each test calls startCommand itself, once per check.
		service = Robolectric.buildService(AdvanishService.class).create();
	}

	@Test
	public void startArmsAlarmAndAlarmRestartsService() {
		// The time is taken before the call, so a delay from 2000 up to 3000 ms expects an alarm
		// about two seconds out with a second of slack.
		long before = System.currentTimeMillis();
		service.startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		long delay = scheduled.get(0).getTriggerAtMs() - before;
		assertTrue(delay >= 2000 && delay < 3000);
		Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(Alarm00.class.getName(), fired.getComponent().getClassName());

		// Calling the receiver directly simulates the alarm firing, which must start the service
		// again.
		new Alarm00().onReceive(app, fired);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AdvanishService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void wifiGoesOffWhileSelectedAppInFrontAndBackOnAfter() {
		// Only wifi reports connected.
		network(conMgr, false, true);
		front(GAME);
		service.startCommand(0, 1);
		assertFalse(wifi.isWifiEnabled());
		// The flag must be set once something has been switched off.
		assertTrue(prefs().getBoolean(AdvanishService.HASTURNON, false));

		network(conMgr, false, false);
		// With no names, only this app's own process is left running.
		front();
		service.startCommand(0, 2);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void mobileDataGoesOffWhileSelectedAppInFrontAndBackOnAfter() {
		// The managers are registered before network(), so the network state is set on the same
		// object the service will look up.
		OldConnectivityManager old = oldDevice();
		OldTelephonyManager telephony = oldTelephony();
		network(old, true, false);
		front(GAME);
		service.startCommand(0, 1);
		assertEquals(Boolean.FALSE, old.lastMobileDataState());

		network(old, false, false);
		front();
		service.startCommand(0, 2);
		assertEquals(Boolean.TRUE, old.lastMobileDataState());
		// Telephony stays untouched because setMobileDataEnabled succeeded, and wifi stays on
		// because it never reported connected.
		assertNull(telephony.lastDataState());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void telephonyIsSwitchedOnceWhenSetMobileDataEnabledIsRefused() {
		// Without the permission, setMobileDataEnabled throws a SecurityException, so the test
		// expects the telephony service to be used instead.
		shadowOf(app).denyPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
		OldConnectivityManager old = oldDevice();
		OldTelephonyManager telephony = oldTelephony();
		network(old, true, false);
		front(GAME);
		service.startCommand(0, 1);
		assertNull(old.lastMobileDataState());
		assertEquals(Boolean.FALSE, telephony.lastDataState());

		network(old, false, false);
		front();
		service.startCommand(0, 2);
		// Still FALSE: the second run must not call enableDataConnectivity.
		assertEquals(Boolean.FALSE, telephony.lastDataState());
	}

	@Test
	public void nothingSwitchesUnlessSelectedAppIsInFront() {
		OldConnectivityManager old = oldDevice();
		network(old, true, true);
		front(NEWS);
		service.startCommand(0, 1);

		// GAME is running, but only in the background, which must not count as being in front.
		running(RunningAppProcessInfo.IMPORTANCE_BACKGROUND, GAME);
		service.startCommand(0, 2);

		assertNull(old.lastMobileDataState());
		assertTrue(wifi.isWifiEnabled());
		assertFalse(prefs().getBoolean(AdvanishService.HASTURNON, false));
	}

	@Test
	public void selectionSplitsOnDelimiterAndEmptyClearsIt() {
		network(conMgr, false, true);
		// News, as the second entry of the joined string, must still match.
		select(GAME + AdvanishService.constdelimiter + NEWS);
		front(NEWS);
		service.startCommand(0, 1);
		assertFalse(wifi.isWifiEnabled());

		wifi.setWifiEnabled(true);
		// An empty selection must stop GAME from switching anything.
		select("");
		front(GAME);
		service.startCommand(0, 2);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void bindHandsOutServiceAndInstanceIsTracked() {
		AdvanishService created = service.get();
		assertTrue(AdvanishService.isInstanceCreated());
		assertEquals(created, ((AdvanishService.MyBinder) created.onBind(null)).getService());
		service.destroy();
		// After destroy, the service must no longer report an instance.
		assertFalse(AdvanishService.isInstanceCreated());
	}

	private void select(String selection) {
		prefs().edit().putString(AdvanishService.SELPACK_NAME, selection).commit();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	private void running(int importance, String... packageNames) {
		// This app's own process runs the service, so the list is never empty.
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>();
		// The own process is listed with service importance, not foreground.
		list.add(new RunningAppProcessInfo(app.getPackageName(), 1, null));
		list.get(0).importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
		for (String packageName : packageNames) {
			RunningAppProcessInfo info = new RunningAppProcessInfo(packageName, 1, null);
			info.importance = importance;
			list.add(info);
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(list);
	}

	private void front(String... packageNames) {
		running(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, packageNames);
	}

	private static void network(ConnectivityManager manager, boolean mobile, boolean wifi) {
		// Both network types are set on every call, so a later call replaces the whole earlier
		// state.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				info(ConnectivityManager.TYPE_MOBILE, mobile));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				info(ConnectivityManager.TYPE_WIFI, wifi));
	}

	private static NetworkInfo info(int type, boolean connected) {
		// The arguments are the detailed state, the type, subtype 0, available, and the coarse
		// state.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected
				? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private OldConnectivityManager oldDevice() {
		// The IConnectivityManager in the existing manager's private mService field is handed to
		// the new manager's constructor.
		IConnectivityManager real = ReflectionHelpers.getField(conMgr, "mService");
		OldConnectivityManager old = new OldConnectivityManager(app, real);
		// Registering on the base context's shadow makes getSystemService for this name return the
		// new object.
		context().setSystemService(Context.CONNECTIVITY_SERVICE, old);
		return old;
	}

	private OldTelephonyManager oldTelephony() {
		OldTelephonyManager telephony = new OldTelephonyManager(app);
		context().setSystemService(Context.TELEPHONY_SERVICE, telephony);
		return telephony;
	}

	private ShadowContextImpl context() {
		return (ShadowContextImpl) Shadow.extract(app.getBaseContext());
	}
}
