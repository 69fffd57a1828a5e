// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

/** An ad (banner g or interstitial j), as handed to the listeners. */
public interface a_2 {
}
