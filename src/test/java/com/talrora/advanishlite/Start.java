package com.talrora.advanishlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, the host here, and prints what its main screen shows. The phone's
 * apps come from -Dapps=package:version,package:version. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		for (String app : System.getProperty("apps", "").split(",")) {
			if (app.length() == 0) {
				continue;
			}
			String[] parts = app.split(":");
			PackageInfo info = new PackageInfo();
			info.packageName = parts[0];
			info.versionName = parts.length > 1 ? parts[1] : "";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = parts[0];
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		System.out.println("Title: " + main.getTitle());
		ListView list = main.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView tick = (ImageView) row.findViewById(R.id.row_options_button);
			boolean ticked = shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.tick;
			System.out.println("Row " + i + ": " + text(row, R.id.row_appname) + " | "
					+ text(row, R.id.packname) + " | " + text(row, R.id.versionname)
					+ " | tick: " + (ticked ? "shown" : "not shown"));
		}
		System.out.println("Buttons: " + ((Button) main.findViewById(R.id.start)).getText()
				+ ", " + ((Button) main.findViewById(R.id.buttstop)).getText());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
