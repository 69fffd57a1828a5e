/*
 * Holds a one-element CodeHolder array in a public volatile field, kept by @Keep.
 */
package com.sellalix.soptohttp;

import android.support.annotation.Keep;

@Keep
public class CodeHolderArray {
	public volatile CodeHolder[] entries = new CodeHolder[] { new CodeHolder() };
}
