// Stand-in for the GDT ad SDK: it loads no ad. loadAD always answers onNoAD, and show has
// nothing to show. Only the members the app calls are here.
package com.qq.e.ads.interstitial;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {
	private AbstractInterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String posId) {
	}

	public void setADListener(AbstractInterstitialADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		listener.onNoAD(new AdError(5004, "stand-in ad SDK: no ad"));
	}

	public void show() {
	}
}
