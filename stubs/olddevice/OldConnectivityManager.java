/*
 * Stand-in for the ConnectivityManager of an old Android device (2.3 to 4.4), whose hidden service
 * mService still had setMobileDataEnabled(boolean). Android 35, Robolectric's, has no such method.
 * Only what AdvanishService's reflection reaches is here; tests put it in place with
 * ShadowContextImpl.setSystemService.
 */
package olddevice;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;

public class OldConnectivityManager extends ConnectivityManager {
	private final Service mService;

	public OldConnectivityManager(Context context, IConnectivityManager service) {
		super(context, service);
		mService = new Service(context);
	}

	/** The last state given to setMobileDataEnabled, or null if it was never called. */
	public Boolean lastMobileDataState() {
		return mService.mobileDataEnabled;
	}

	/** The device's hidden connectivity service. */
	static class Service {
		private final Context context;
		private Boolean mobileDataEnabled;

		Service(Context context) {
			this.context = context;
		}

		public void setMobileDataEnabled(boolean enabled) {
			// Such a device refused the call to an app without this permission.
			context.enforceCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE,
					"setMobileDataEnabled");
			mobileDataEnabled = enabled;
		}
	}
}
