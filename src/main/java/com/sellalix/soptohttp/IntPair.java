/*
 * Holds two ints; only the second can be read from outside the class.
 */
package com.sellalix.soptohttp;

final class IntPair {
	@SuppressWarnings("FieldCanBeLocal")
	private final int firstValue;
	final int secondValue;

	IntPair(int first, int second) {
		super();
		this.firstValue = first;
		this.secondValue = second;
	}
}
