/*
 * Lists every installed package with a tick beside it, lets the user pick some, and starts or
 * stops AdvanishService. On create, the saved selection is read from shared preferences, and each
 * package whose name appears in it starts ticked. Taps flip entries in itemTog, which shares its
 * indices with packList and appNameList. Start writes the ticks back and then starts the service.
 * Stop cancels the alarm broadcast to Alarm00 and then stops the service.
 */
package com.talrora.advanishlite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdVanishLiteMain extends ListActivity {
	private List<String> appNameList = new ArrayList<String>();
	private List<PackInfo> packList = new ArrayList<PackInfo>();
	/**
	 * Holds one flag per row, in the order getInstalledPackages returned, so itemTog[i] belongs to
	 * packList.get(i); it is sized once in onCreate.
	 */
	private boolean[] itemTog;
	private CArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlist);

		SharedPreferences prefs = getSharedPreferences(AdvanishService.prefName,
				Context.MODE_PRIVATE);
		// An empty saved value splits into a single empty entry, which matches no package name, so
		// nothing starts ticked.
		List<String> selected = Arrays.asList(prefs.getString(
				AdvanishService.SELPACK_NAME, "").split(AdvanishService.constdelimiter));

		PackageManager pm = getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		itemTog = new boolean[packs.size()];
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// loadLabel falls back to the package name when the app has no label, which is why the
			// tests see package names in the name column.
			String appName = p.applicationInfo.loadLabel(pm).toString();
			appNameList.add(appName);
			packList.add(new PackInfo(appName, p.packageName, p.versionName,
					p.applicationInfo.loadIcon(pm)));
			itemTog[i] = selected.contains(p.packageName);
		}
		adapter = new CArrayAdapter(this, appNameList, packList, itemTog);
		setListAdapter(adapter);

		Button start = (Button) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveSharedPref();
				startService(new Intent(AdVanishLiteMain.this, AdvanishService.class));
			}
		});
		Button stop = (Button) findViewById(R.id.buttstop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same PendingIntent that AdvanishService arms, so that Alarm00 does not start
				// the service again.
				Intent activate = new Intent(getApplicationContext(), Alarm00.class);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
						activate, 0);
				AlarmManager alarams = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarams.cancel(alarmIntent);
				stopService(new Intent(AdVanishLiteMain.this, AdvanishService.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setTitle(R.string.quit)
				.setPositiveButton(R.string.yes, new SaveAndExitListener(this))
				.setNegativeButton(R.string.no, null).show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes itemTog directly, which holds only while the adapter shows rows in
		// packList order; notifyDataSetChanged redraws the rows so the tick image follows the
		// flag.
		itemTog[position] = !itemTog[position];
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the ticked package names, joined with AdvanishService.constdelimiter.
	 */
	public void SaveSharedPref() {
		// Names are joined with the delimiter only between entries. Ticking com.example.game and
		// org.example.news, in that list order, gives com.example.game&&&&org.example.news, and no
		// ticks give an empty string.
		String selpacks = "";
		for (int i = 0; i < packList.size(); i++) {
			if (itemTog[i]) {
				if (selpacks.length() > 0) {
					selpacks += AdvanishService.constdelimiter;
				}
				selpacks += packList.get(i).getPackageName();
			}
		}
		SharedPreferences.Editor editor = getSharedPreferences(AdvanishService.prefName,
				Context.MODE_PRIVATE).edit();
		editor.putString(AdvanishService.SELPACK_NAME, selpacks);
		// commit writes synchronously, so the startService call that follows in the Start handler
		// already sees the new selection.
		editor.commit();
	}
}
