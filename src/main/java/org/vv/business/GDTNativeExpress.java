/*
 * Loads a single native express ad into a caller's ViewGroup and removes it again when the ad is
 * closed. refreshAd stores the container and asks the SDK for one full-width, auto-height ad, and
 * the listener field then swaps the new view into the container and renders it. The container and
 * the current ad view are shared by refreshAd, the listener and destroy, so refreshAd has to run
 * before any callback reaches them. As in the interstitial class, nothing loads until 100 hours
 * after a fixed time in the code.
 */
package org.vv.business;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GDTNativeExpress {
    private static final String TAG = "GDTNativeExpress";

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    private ViewGroup container;


    public void refreshAd(Context context, ViewGroup container) {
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
        this.container = container;
        // The listener field is initialized with the object, before any method runs, so it is
        // already set here.
        nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                "YOUR_GDT_APP_ID", "YOUR_GDT_NATIVE_EXPRESS_POS_ID",
                nativeExpressADListener); // 信息流
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build());
        // Asks for one ad, which is why onADLoaded only takes the first view of the list.
        nativeExpressAD.loadAD(1);
    }

    /**
     * Releases only the ad view; the container keeps its children and visibility. Calling it
     * before any ad has loaded does nothing.
     */
    public void destroy() {
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    private NativeExpressAD.NativeExpressADListener nativeExpressADListener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onADLoaded(List<NativeExpressADView> adList) {
            Log.i(TAG, "onADLoaded: " + adList.size());
            // The previous view is destroyed before it is replaced, so only one ad view is held at
            // a time.
            if (nativeExpressADView != null) {
                nativeExpressADView.destroy();
            }
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            nativeExpressADView = adList.get(0);
            // 调用render方法后sdk才会开始展示广告
            container.addView(nativeExpressADView);
            nativeExpressADView.render();
        }

        @Override
        public void onNoAD(AdError error) {
            // A failed load leaves the container and any earlier ad untouched.
            Log.i(TAG,
                    String.format("onNoAD, error code: %d, error msg: %s", error.getErrorCode(),
                            error.getErrorMsg()));
        }

        @Override
        public void onRenderFail(NativeExpressADView adView) {
            Log.i(TAG, "onRenderFail");
        }

        @Override
        public void onRenderSuccess(NativeExpressADView adView) {
            Log.i(TAG, "onRenderSuccess");
        }

        @Override
        public void onADExposure(NativeExpressADView adView) {
            Log.i(TAG, "onADExposure");
        }

        @Override
        public void onADClicked(NativeExpressADView adView) {
            Log.i(TAG, "onADClicked");
        }

        @Override
        public void onADClosed(NativeExpressADView adView) {
            Log.i(TAG, "onADClosed");
            // Hides the container only if it still holds views. The closed view is not destroyed
            // here; that stays with destroy().
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        }

        @Override
        public void onADLeftApplication(NativeExpressADView adView) {
            Log.i(TAG, "onADLeftApplication");
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView adView) {
            Log.i(TAG, "onADOpenOverlay");
        }

        @Override
        public void onADCloseOverlay(NativeExpressADView adView) {
            Log.i(TAG, "onADCloseOverlay");
        }
    };

}
