// Stand-in for the Amazon Mobile Ads SDK (not served here): only the members this app calls.
package com.amazon.device.ads;

/** An ad (banner layout or interstitial), as handed to AdListener. */
public interface Ad {
}
