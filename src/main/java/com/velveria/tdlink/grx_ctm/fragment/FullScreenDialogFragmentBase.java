/*
 * Base dialog fragment whose onCreate applies a title-less full-screen theme, so subclasses get
 * that style by calling super.onCreate.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.grx_ctm.R;

public class FullScreenDialogFragmentBase extends DialogFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}
	
}
