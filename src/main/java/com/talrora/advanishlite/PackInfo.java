/*
 * Holds the label, package name, version name and icon of one installed package, which
 * AdVanishLiteMain reads once in onCreate and passes to the list adapter; the fields are set only
 * in the constructor.
 */
package com.talrora.advanishlite;

import android.graphics.drawable.Drawable;

public class PackInfo {
	private String appName;
	private String packageName;
	private String versionName;
	private Drawable appIcon;

	public PackInfo(String appName, String packageName, String versionName,
			Drawable appIcon) {
		this.appName = appName;
		this.packageName = packageName;
		this.versionName = versionName;
		this.appIcon = appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}
}
