package cn.obrovel.android;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's telephony: one device id for every context, as a real phone has (Robolectric keeps
 * one per TelephonyManager, and each screen's context makes its own).
 */
@Implements(TelephonyManager.class)
public class PhoneTelephony extends ShadowTelephonyManager {

	public static final String DEVICE_ID = "860000000000001";

	/** The id the phone gives: DEVICE_ID, or null on a phone that gives none. */
	public static String deviceId = DEVICE_ID;

	@Implementation
	@Override
	protected String getDeviceId() {
		return deviceId;
	}
}
