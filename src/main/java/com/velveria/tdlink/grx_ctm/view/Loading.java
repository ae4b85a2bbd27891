package com.velveria.tdlink.grx_ctm.view;

import com.velveria.tdlink.grx_ctm.fragment.ProcessDialogFragment;

/**
 * Busy indicator shown while the chart loads: the "please wait" dialog, dismissed by code only.
 */
public class Loading extends ProcessDialogFragment {

	public static Loading newInstance() {
		return new Loading();
	}
}
