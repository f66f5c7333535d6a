package org.vv.voa;

import android.app.Dialog;
import android.content.Context;

/**
 * Recording hint that EveryDayFragment shows while the record button is held.
 */
public class VoiceDialog extends Dialog {

	public VoiceDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_voice);
	}
}
