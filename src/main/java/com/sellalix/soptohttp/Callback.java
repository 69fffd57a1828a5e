/*
 * Single-method callback invoked, with no arguments, when some work completes.
 */
package com.sellalix.soptohttp;

interface Callback {
	@SuppressWarnings("UnusedDeclaration")
	void onComplete();
}
