/*
 * Drives AdVanishLiteMain under Robolectric with two packages installed into the shadow package
 * manager before each test. The tests check row contents and ticks built from a saved selection,
 * tick flipping on tap, the back dialog's yes and no paths, Start storing ticks and starting the
 * service, and Stop cancelling the alarm. Helpers find rows by package name and read the resource
 * id each tick image was loaded from. Preferences are read under the literal name MyPref, which
 * must equal AdvanishService.prefName for these checks to see what the activity wrote.
 */
package com.talrora.advanishlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.common.util.concurrent.MoreExecutors;

@RunWith(RobolectricTestRunner.class)
public class AdVanishLiteMainTest {
	private Context app;

	@Before
	public void installApps() {
		app = RuntimeEnvironment.getApplication();
		// No label is set, so each row's name column shows the package name.
		install("com.example.game", "2.1");
		install("org.example.news", "1.0");
	}

	@Test
	public void listShowsAppsWithSavedTicksAndTapFlipsTick() {
		// Only news is saved, so news must start ticked and game unticked.
		app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
				.putString(AdvanishService.SELPACK_NAME, "org.example.news").commit();
		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		ListView list = main.getListView();

		// Positions are looked up by package name rather than assumed, because row order follows
		// the package manager.
		int game = position(list, "com.example.game");
		int news = position(list, "org.example.news");
		View row = row(list, game);
		assertEquals("com.example.game", text(row, R.id.row_appname));
		assertEquals("2.1", text(row, R.id.versionname));
		// redtick marks an unticked row and tick a ticked one.
		assertEquals(R.drawable.redtick, tick(row));
		assertEquals(R.drawable.tick, tick(row(list, news)));

		// Two taps on the same row must return it to where it started.
		shadowOf(list).performItemClick(game);
		assertEquals(R.drawable.tick, tick(row(list, game)));
		shadowOf(list).performItemClick(game);
		assertEquals(R.drawable.redtick, tick(row(list, game)));
	}

	@Test
	public void backThenYesStoresTicksAndFinishes() {
		AdVanishLiteMain main = tickBoth();
		pressBack(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work queued by the button click before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected order assumes game is listed before news.
		assertEquals("com.example.game&&&&org.example.news", saved());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backThenNoStoresNothingAndStays() {
		AdVanishLiteMain main = tickBoth();
		AlertDialog dialog = pressBack(main);
		assertEquals(main.getString(R.string.quit), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// null, not an empty string, shows the key was never written.
		assertEquals(null, saved());
		assertFalse(main.isFinishing());
	}

	@Test
	public void startStoresTicksAndStartsService() {
		AdVanishLiteMain main = tickBoth();
		main.findViewById(R.id.start).performClick();
		assertEquals("com.example.game&&&&org.example.news", saved());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AdvanishService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void stopCancelsAlarmAndStopsService() {
		// Any AsyncTask then runs at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		// Starting the service arms the one alarm that the stop button must remove.
		Robolectric.buildService(AdvanishService.class).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		main.findViewById(R.id.buttstop).performClick();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(AdvanishService.class.getName(), stopped.getComponent().getClassName());
	}

	/**
	 * With no saved selection both rows start unticked, so one tap on each ticks both.
	 */
	private AdVanishLiteMain tickBoth() {
		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		ListView list = main.getListView();
		shadowOf(list).performItemClick(position(list, "com.example.game"));
		shadowOf(list).performItemClick(position(list, "org.example.news"));
		return main;
	}

	private static AlertDialog pressBack(AdVanishLiteMain main) {
		// Both key events are sent because Activity acts on back when the key is released, which
		// is what reaches onBackPressed.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String saved() {
		return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
				.getString(AdvanishService.SELPACK_NAME, null);
	}

	/**
	 * applicationInfo must be set, since onCreate calls loadLabel and loadIcon on it.
	 */
	static void install(String packageName, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Throws an AssertionError instead of returning -1, so a missing package fails with its name.
	 */
	static int position(ListView list, String packageName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (packageName.equals(text(row(list, i), R.id.packname))) {
				return i;
			}
		}
		throw new AssertionError(packageName + " is not listed");
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row each time.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int tick(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.row_options_button);
		// getCreatedFromResId returns the drawable resource the image was loaded from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
