package com.velveria.tdlink.grx_ctm.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velveria.tdlink.grx_ctm.R;

/**
 * Busy indicator shown while the chart loads; it is dismissed by code only.
 */
public class Loading extends DialogFragment {

	public static Loading newInstance() {
		return new Loading();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setStyle(STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ProgressBar progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		return progressBar;
	}
}
