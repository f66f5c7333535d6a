// Stand-in for the GDT ad SDK: it loads no ad. Only the members the app calls are here.
package com.qq.e.ads.nativ;

public class ADSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;

	public ADSize(int width, int height) {
	}
}
