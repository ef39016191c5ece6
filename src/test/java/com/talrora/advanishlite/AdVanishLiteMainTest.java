package com.talrora.advanishlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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

@RunWith(RobolectricTestRunner.class)
public class AdVanishLiteMainTest {
	private Context app;

	@Before
	public void installApps() {
		app = RuntimeEnvironment.getApplication();
		install("com.example.game", "2.1");
		install("org.example.news", "1.0");
	}

	@Test
	public void listShowsAppsWithSavedTicksAndTapFlipsTick() {
		app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
				.putString(AdvanishService.SELPACK_NAME, "org.example.news").commit();
		AdVanishLiteMain main = Robolectric.buildActivity(AdVanishLiteMain.class).setup().get();
		ListView list = main.getListView();

		int game = position(list, "com.example.game");
		int news = position(list, "org.example.news");
		View row = row(list, game);
		assertEquals("com.example.game", text(row, R.id.row_appname));
		assertEquals("2.1", text(row, R.id.versionname));
		assertEquals(R.drawable.redtick, tick(row));
		assertEquals(R.drawable.tick, tick(row(list, news)));

		shadowOf(list).performItemClick(game);
		assertEquals(R.drawable.tick, tick(row(list, game)));
		shadowOf(list).performItemClick(game);
		assertEquals(R.drawable.redtick, tick(row(list, game)));
	}

	static void install(String packageName, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static int position(ListView list, String packageName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (packageName.equals(text(row(list, i), R.id.packname))) {
				return i;
			}
		}
		throw new AssertionError(packageName + " is not listed");
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int tick(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.row_options_button);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
