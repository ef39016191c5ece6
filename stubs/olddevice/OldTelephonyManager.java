/*
 * Stand-in for the TelephonyManager of an old Android device (2.3 to 4.4), whose hidden
 * getITelephony() handed out a service with disableDataConnectivity() and enableDataConnectivity().
 * Only what AdvanishService's reflection reaches is here; tests put it in place with
 * ShadowContextImpl.setSystemService.
 */
package olddevice;

import android.content.Context;
import android.telephony.TelephonyManager;

public class OldTelephonyManager extends TelephonyManager {
	private final Telephony telephony = new Telephony();

	public OldTelephonyManager(Context context) {
		super(context);
	}

	private Telephony getITelephony() {
		return telephony;
	}

	/** The data state that the last call set, or null if none was made. */
	public Boolean lastDataState() {
		return telephony.dataEnabled;
	}

	/** The device's hidden telephony service. */
	static class Telephony {
		private Boolean dataEnabled;

		public boolean disableDataConnectivity() {
			dataEnabled = false;
			return true;
		}

		public boolean enableDataConnectivity() {
			dataEnabled = true;
			return true;
		}
	}
}
