/*
 * Returns a new CodeHolderArray on each createEntry call, kept through shrinking by @Keep.
 */
package com.sellalix.soptohttp;

import android.support.annotation.Keep;

@Keep
public class CodeHolderFactory {
	public CodeHolderArray createEntry(final String id, final int code) {
		return new CodeHolderArray();
	}
}
