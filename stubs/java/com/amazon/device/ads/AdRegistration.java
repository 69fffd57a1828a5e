// Stand-in for the Amazon Mobile Ads SDK (not served here): only the members this app calls.
package com.amazon.device.ads;

public final class AdRegistration {
	/**
	 * The key is dropped in this stub, unlike the SDK, which registers it.
	 */
	public static void setAppKey(String appKey) {
	}
}
