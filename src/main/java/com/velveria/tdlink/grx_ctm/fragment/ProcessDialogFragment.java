/*
 * A dialog fragment with no title that only inflates the process_dialog layout. Because
 * setCancelable(false) runs in onCreate, neither Back nor a touch outside closes it, so whoever
 * shows it must dismiss it from code.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.grx_ctm.R;

/**
 * "Please wait" while the export files are written; it cannot be cancelled.
 */
public class ProcessDialogFragment extends DialogFragment {

	public static ProcessDialogFragment newInstance() {
		return new ProcessDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		// The style is set in onCreate, before the dialog is created, so the no-title, no-border
		// theme takes effect.
		setStyle(STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.process_dialog, container, false);
	}
}
