// Stand-in for the Amazon Mobile Ads SDK (not served here): only the members this app calls.
package com.amazon.device.ads;

public final class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize(320, 50);
	public static final AdSize SIZE_728x90 = new AdSize(728, 90);
	public static final AdSize SIZE_300x250 = new AdSize(300, 250);
	/** The SDK's choice; the stand-in always chooses the 320x50 banner. */
	public static final AdSize SIZE_AUTO = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
