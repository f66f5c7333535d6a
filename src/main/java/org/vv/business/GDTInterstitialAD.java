/*
 * Creates and shows an interstitial ad from the ad SDK at random when constructed. Nothing happens
 * until 100 hours after a fixed time written in the code. After that, a clock-seeded Random draws
 * below seed, and only a draw of 0 loads the ad, which the listener shows as soon as it arrives.
 */
package org.vv.business;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class GDTInterstitialAD {
    private static final String TAG = "gdt";
    private InterstitialAD interAd;
    /**
     * Must be positive once used, since nextInt throws IllegalArgumentException for zero or less.
     * With 8, about one construction in eight loads an ad, and 1 loads one every time.
     */
    int seed = 8;

    public GDTInterstitialAD(final Activity activity, int seed) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        try {
            Date date = format.parse("2019-10-15 13:43:46");
            Calendar dayBegin = Calendar.getInstance();
            dayBegin.setTime(date);
            dayBegin.add(Calendar.HOUR, 100);// 100小时后
            Calendar now = Calendar.getInstance();
            if (now.getTime().before(dayBegin.getTime())) {
                return;
            }
        } catch (ParseException e) {
        }

        this.seed = seed;

        final Random rmd = new Random(System.currentTimeMillis());
        if (rmd.nextInt(this.seed) == 0) {
            interAd = new InterstitialAD(activity, "YOUR_GDT_APP_ID", "YOUR_GDT_INTERSTITIAL_POS_ID");
            interAd.setADListener(new AbstractInterstitialADListener() {
                @Override
                public void onADReceive() {
                    interAd.show();
                }

                @Override
                public void onNoAD(AdError adError) {
                    Log.i(TAG, "LoadInterstitialAd Fail:" + adError);
                }
            });
            interAd.loadAD();
        }
    }
}
