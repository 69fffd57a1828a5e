// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
