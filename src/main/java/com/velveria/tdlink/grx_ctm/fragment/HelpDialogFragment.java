/*
 * Shows a help layout as a title-less dialog, with the layout chosen by a resource id passed in
 * the arguments bundle. onCreateView inflates that layout, finds its help_root view and makes a
 * tap on it dismiss the dialog. An optional onFinishListener, given to the second factory, is told
 * when the fragment stops while being removed.
 */
package com.velveria.tdlink.grx_ctm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velveria.tdlink.grx_ctm.R;

public class HelpDialogFragment extends DialogFragment {
	
	public interface onFinishListener {
		public void onFinished();
	}
	
	private onFinishListener mHandler;
	
	private int mLayoutResId;
	
	private RelativeLayout mHelp;
	
	public static HelpDialogFragment newInstance(int layoutResId) {
		HelpDialogFragment fragment = new HelpDialogFragment();
		Bundle args = new Bundle();
		// The layout id goes into the arguments bundle rather than a field, so onCreateView can
		// read it back after the fragment is recreated.
		args.putInt("HELP_DRAWABLE_ID", layoutResId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static HelpDialogFragment newInstance(onFinishListener handler, int layoutResId) {
		HelpDialogFragment fragment = new HelpDialogFragment();
		Bundle args = new Bundle();
		args.putInt("HELP_DRAWABLE_ID", layoutResId);
		fragment.setArguments(args);
		fragment.mHandler = handler;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mLayoutResId = getArguments().getInt("HELP_DRAWABLE_ID");
		// The layout must contain a RelativeLayout with id help_root, or mHelp stays null and
		// setListeners fails.
		View view = inflater.inflate(mLayoutResId, container, false);
		
		findViews(view);
		setListeners();
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		switch (mLayoutResId){
		default:
			break;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStop runs on every stop; the listener hears only of the one where help is removed.
		if(mHandler != null && isRemoving())
			mHandler.onFinished();
	}
	
	private void findViews(View view) {
		mHelp = (RelativeLayout)view.findViewById(R.id.help_root);
	}
	
	private void setListeners() {
		mHelp.setOnClickListener(mHelpOnClickListener);
	}
	
	private View.OnClickListener mHelpOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Dismissing removes the fragment, so the onStop that follows reports the close to the
			// listener.
			HelpDialogFragment.this.dismiss();
		}
	};

}
