/*
 * Shows a bottom-anchored dialog with a three-row wheel when the image button is clicked, and
 * turns the tapped row into a share choice for the ResultListener. The rows are the Facebook,
 * email and cancel strings in that order, and the tap handler maps indices 0, 1 and 2 to the
 * matching ShareBtnResult values before dismissing. The dialog, wheel adapter and click listener
 * are created on the first click and then reused. No dismiss listener is set, so closing the
 * dialog any other way reports nothing.
 */
package com.velveria.tdlink.grx_ctm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareButton2 extends ImageButton{	
	
	/**
	 * Self reference that the anonymous wheel listener passes to onResult.
	 */
	private ShareButton2 shareBtn;
	private Dialog dialog;
	private WheelView mPicker;
	private ResultListener mResult;
	private OnClickListener mOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			showActionSheet(v);
		}
	};
	
	private OnWheelClickedListener mPickerOnWheelClickedListener=new OnWheelClickedListener() {			
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if(itemIndex<wheel.getViewAdapter().getItemsCount()){
				if(mResult!=null){					
					// Indices follow the order in which initPicker adds the rows, so reordering
					// one requires reordering the other.
					switch(itemIndex){
					case 0:
						mResult.onResult(shareBtn, TDLinkEnum.ShareBtnResult.Facebook);			
						break;
					case 1:
						mResult.onResult(shareBtn, TDLinkEnum.ShareBtnResult.Email);			
						break;
					case 2:
						mResult.onResult(shareBtn, TDLinkEnum.ShareBtnResult.Cancel);			
						break;
					}									
				}					
				// Dismisses whether or not a listener is set.
				dialog.dismiss();		       			
			}			
		}
	};
	
	public ShareButton2(Context context){
		super(context);
		setOnClickListener(mOnClickListener);	
		shareBtn=this;		
	}
	
	public ShareButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(mOnClickListener);	
		shareBtn=this;				
	}

	public ShareButton2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(mOnClickListener);	
		shareBtn=this;			
	}
	
	/**
	 * Does nothing until the first click has created the dialog.
	 */
	public void DismissDialog(){
		if(dialog!=null)
			dialog.dismiss();		
	}
	
	public void setOnResultListener(ResultListener listener){
		mResult=listener;
	}
	
	private void showActionSheet(View v){
		if (dialog == null) {
			dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);	
		
			dialog.setCanceledOnTouchOutside(true);
		}			
	
		initPicker();		                                    
	    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
	    dialog.show();
	    dialog.getWindow().setGravity(Gravity.BOTTOM);
	    dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);	   	   
	}
	
	private void initPicker() {
		// The list is rebuilt on every opening but used only when the wheel has no adapter yet, so
		// the labels are read from resources into the adapter once per dialog.
		List<String> list=new ArrayList<String>();
		list.add(getContext().getResources().getString(R.string.actionsheet_facebook));
		list.add(getContext().getResources().getString(R.string.actionsheet_email));
		list.add(getContext().getResources().getString(R.string.cancel));
		
		mPicker = (WheelView) dialog.findViewById(R.id.wv);		
		// Null on the first opening because the dialog content was just created; later openings
		// keep that first adapter.
		ListAdapter pickerAdapter=(ListAdapter)mPicker.getViewAdapter();
		if (pickerAdapter == null) {							
			pickerAdapter = new ListAdapter(getContext(),list);
			mPicker.setViewAdapter(pickerAdapter);			
			mPicker.setVisibleItems(3);
		}					
    		
		// Each opening puts the wheel back on the first row.
		if (pickerAdapter.getItemsCount() > 0) {
			mPicker.setCurrentItem(0);		
		}
		
		// The wheel view is reused across openings, so the click listener is added only once to
		// avoid duplicate callbacks.
		if(mPicker.getClickingListeners().size()<=0){
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}
	}		
	
	/**
	 * Serves the three labels to the wheel through the tv_content view of the item layout.
	 */
	private class ListAdapter extends AbstractWheelTextAdapter {

		// Values
		private List<String> mValues;

		/**
		 * Constructor
		 */
		public ListAdapter(Context context, List<String> values) {
			super(context, R.layout.note_wheel_widget_item, 0);			
			mValues = values;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public int getItemsCount() {
			return mValues.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}
	}
	
	/**
	 * Receives the chosen share option; Cancel comes only from tapping the cancel row.
	 */
	public interface ResultListener{
		public void onResult(ShareButton2 button,TDLinkEnum.ShareBtnResult result);
	}
}
