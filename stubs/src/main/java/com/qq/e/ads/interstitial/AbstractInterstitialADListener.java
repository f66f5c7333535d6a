// Stand-in for the GDT ad SDK: it loads no ad. Only the members the app calls are here.
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {

	public abstract void onADReceive();

	public abstract void onNoAD(AdError adError);
}
