package com.talrora.advanishlite;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdVanishLiteMain extends ListActivity {
	private static String prefName = "MyPref";
	private List<String> appNameList = new ArrayList<String>();
	private List<PackInfo> packList = new ArrayList<PackInfo>();
	private boolean[] itemTog;
	private CArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlist);

		SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		List<String> selected = Arrays.asList(prefs.getString(
				AdvanishService.SELPACK_NAME, "").split(AdvanishService.constdelimiter));

		PackageManager pm = getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		itemTog = new boolean[packs.size()];
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			String appName = p.applicationInfo.loadLabel(pm).toString();
			appNameList.add(appName);
			packList.add(new PackInfo(appName, p.packageName, p.versionName,
					p.applicationInfo.loadIcon(pm)));
			itemTog[i] = selected.contains(p.packageName);
		}
		adapter = new CArrayAdapter(this, appNameList, packList, itemTog);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		itemTog[position] = !itemTog[position];
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the ticked package names, joined with AdvanishService.constdelimiter.
	 */
	public void SaveSharedPref() {
		String selpacks = "";
		for (int i = 0; i < packList.size(); i++) {
			if (itemTog[i]) {
				if (selpacks.length() > 0) {
					selpacks += AdvanishService.constdelimiter;
				}
				selpacks += packList.get(i).getPackageName();
			}
		}
		SharedPreferences.Editor editor = getSharedPreferences(prefName,
				Context.MODE_PRIVATE).edit();
		editor.putString(AdvanishService.SELPACK_NAME, selpacks);
		editor.commit();
	}
}
