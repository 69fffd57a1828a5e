/*
 * Supplies one fixed integer through getCode; @Keep keeps the class through code shrinking.
 */
package com.sellalix.soptohttp;

import android.support.annotation.Keep;

@Keep
public class CodeHolder {
	public int getCode() {
		return -2056508199;
	}
}
