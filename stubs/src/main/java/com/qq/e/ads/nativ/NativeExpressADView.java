// Stand-in for the GDT ad SDK: it loads no ad, so no instance of this view is ever handed out.
// Only the members the app calls are here.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

	public NativeExpressADView(Context context) {
		super(context);
	}

	public void render() {
	}

	public void destroy() {
	}
}
