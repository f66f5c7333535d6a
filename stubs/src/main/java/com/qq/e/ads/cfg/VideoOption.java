// Stand-in for the GDT ad SDK: it loads no ad. Only the members the app calls are here; the
// options are taken and dropped, since no video ad is ever shown.
package com.qq.e.ads.cfg;

public class VideoOption {

	public static class Builder {
		public Builder setAutoPlayPolicy(int policy) {
			return this;
		}

		public Builder setAutoPlayMuted(boolean muted) {
			return this;
		}

		public VideoOption build() {
			return new VideoOption();
		}
	}
}
