package com.velveria.tdlink.grx_ctm.view;

import android.support.v4.app.DialogFragment;

/**
 * The meter search dialog. The search itself runs in MeterPreferenceDialog; the tag names the
 * note editor shown over the record screen.
 */
public class SearchMeterDialog extends DialogFragment {

	public static final String TAG = "SearchMeterDialog";
}
