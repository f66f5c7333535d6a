// Stand-in for the GDT ad SDK: it loads no ad. loadAD always answers onNoAD. Only the members
// the app calls are here.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
	private NativeExpressADListener listener;

	public NativeExpressAD(Context context, ADSize adSize, String appId, String posId,
			NativeExpressADListener listener) {
		this.listener = listener;
	}

	public void setVideoOption(VideoOption videoOption) {
	}

	public void loadAD(int count) {
		listener.onNoAD(new AdError(5004, "stand-in ad SDK: no ad"));
	}

	public interface NativeExpressADListener {
		void onADLoaded(List<NativeExpressADView> adList);

		void onNoAD(AdError error);

		void onRenderFail(NativeExpressADView adView);

		void onRenderSuccess(NativeExpressADView adView);

		void onADExposure(NativeExpressADView adView);

		void onADClicked(NativeExpressADView adView);

		void onADClosed(NativeExpressADView adView);

		void onADLeftApplication(NativeExpressADView adView);

		void onADOpenOverlay(NativeExpressADView adView);

		void onADCloseOverlay(NativeExpressADView adView);
	}
}
