package org.vv.business;

import android.app.Activity;
import android.view.ViewGroup;

import org.vv.voa.R;

/**
 * Loads a feed ad through GDTNativeExpress into the banner container (R.id.banner_container) of
 * the screen it is given.
 */
public class GDTBanner {

    public GDTBanner(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.banner_container);
        new GDTNativeExpress().refreshAd(activity, container);
    }
}
