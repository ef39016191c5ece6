/*
 * Runs as a Robolectric test that installs the packages named in the apps system property, opens
 * the main activity and prints its title, each row's name, package, version and tick state, and
 * the labels of the two buttons. For example, -Dapps=com.a:1.0,com.b installs com.a at version 1.0
 * and com.b with an empty version.
 */
package com.talrora.advanishlite;

import static com.talrora.advanishlite.AdVanishLiteMainTest.install;
import static com.talrora.advanishlite.AdVanishLiteMainTest.text;
import static com.talrora.advanishlite.AdVanishLiteMainTest.tick;

import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the host here, and prints what its main screen shows. The phone's
 * apps come from -Dapps=package:version,package:version. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		// An unset property yields one empty entry, which the length check skips, so the list
		// shows no apps.
		for (String app : System.getProperty("apps", "").split(",")) {
			if (app.length() == 0) {
				continue;
			}
			String[] parts = app.split(":");
			// An entry without a colon is installed with an empty version.
			install(parts[0], parts.length > 1 ? parts[1] : "");
		}
		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		System.out.println("Title: " + main.getTitle());
		ListView list = main.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row counts as shown only if its image came from R.drawable.tick.
			System.out.println("Row " + i + ": " + text(row, R.id.row_appname) + " | "
					+ text(row, R.id.packname) + " | " + text(row, R.id.versionname) + " | tick: "
					+ (tick(row) == R.drawable.tick ? "shown" : "not shown"));
		}
		System.out.println("Buttons: " + ((Button) main.findViewById(R.id.start)).getText()
				+ ", " + ((Button) main.findViewById(R.id.buttstop)).getText());
	}
}
