/*
 * Turns a non-focusable text field into a picker for whole numbers 1 to 60, shown on a wheel in a
 * dialog anchored to the bottom of the screen. Each click first calls the ResultListener's
 * onUpdateCurrentValue, where the listener can call setCurrentValues. It then rebuilds the wheel
 * and preselects that value. Tapping an item reports it through onResult only when it differs from
 * the current value, then dismisses the dialog. The dismiss listener reports 0 on every dismissal,
 * so a changed pick is followed by a second onResult with 0.
 */
package com.velveria.tdlink.grx_ctm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntervalWheelButton extends EditText{
	private static final int WHEEL_TARGET_MIN_VALUE = 1;
	private static final int WHEEL_TARGET_MAX_VALUE = 60;
	private static final int WHEEL_TARGET_VALUE_INTERVAL = 1;	
	private List<String> intervalList;	
	/**
	 * Set only by setCurrentValues. mCurrentMinValue picks the preselected item and decides
	 * whether a tap counts as a change, and mTargetMinValue is the lowest current value that gets
	 * preselected.
	 */
	private int mTargetMinValue,mTargetMaxValue,mCurrentMinValue,mTargetValueInterval;
	private Dialog dialog;
	private WheelView mPicker;
	private ResultListener mResult;
	/**
	 * Holds this button so the anonymous listeners below can pass it to ResultListener callbacks.
	 */
	private IntervalWheelButton intervalWheelBtn;
	private OnWheelClickedListener mPickerOnWheelClickedListener=new OnWheelClickedListener() {			
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			// Ignores indices past the adapter's last item.
			if(itemIndex<wheel.getViewAdapter().getItemsCount()){
				boolean isDiff=false;							
				int oldValue = mCurrentMinValue;				
				IntervalAdapter adapter = (IntervalAdapter)wheel.getViewAdapter();
				
				// The item text is parsed back to an int and compared with the current value, so
				// picking the value that is already current only closes the dialog.
				int curValue=Integer.valueOf(adapter.getItemText(itemIndex).toString());
				isDiff=(curValue!=oldValue);

				if(isDiff){
					IntervalAdapter pickerAdapter=(IntervalAdapter)mPicker.getViewAdapter();

					if(mResult!=null){
						// Round-trips the item text through MathUtils and looks up the
						// "###"-formatted string in intervalList, so the reported number is the
						// list entry with that text.
						double min=MathUtils.convertStringToValue(pickerAdapter.getItemText(itemIndex).toString());
						int minPos=intervalList.indexOf(MathUtils.convertValueToString(min, "###"));						 
						mResult.onResult(intervalWheelBtn, Integer.valueOf(intervalList.get(minPos)));		
					}				
				}
				dialog.dismiss();		       			
			}			
		}
	};
	
	private DialogInterface.OnDismissListener dialogOnDismissListener =new DialogInterface.OnDismissListener() {			
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs on every dismissal (a pick, DismissDialog or a touch outside) and reports 0 as
			// the result.
			if(mResult!=null){
				mResult.onResult(intervalWheelBtn, 0);
			}
		}
	};
	
	
	private OnClickListener mOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			showActionSheet(v);
		}
	};
	
	
	public IntervalWheelButton(Context context){
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);	
		setOnClickListener(mOnClickListener);
		intervalWheelBtn=this;	
	}
	
	public IntervalWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		intervalWheelBtn=this;		
	}

	public IntervalWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
		intervalWheelBtn=this;		
	}
	
	public void setOnResultListener(ResultListener listener){
		mResult=listener;
	}
	
	/**
	 * Does nothing until the first click has created the dialog.
	 */
	public void DismissDialog(){
		if(dialog!=null)
			dialog.dismiss();		
	}
	
	/**
	 * Stores the value to preselect and resets the range to the fixed 1..60, step 1 constants; it
	 * must be called before initPicker runs to affect the next opening.
	 */
	public void setCurrentValues(int minValue) {
		mCurrentMinValue=minValue;		
		mTargetMinValue=WHEEL_TARGET_MIN_VALUE;
		mTargetMaxValue=WHEEL_TARGET_MAX_VALUE;
		mTargetValueInterval=WHEEL_TARGET_VALUE_INTERVAL;
	}
	
	private void showActionSheet(View v){		
		// The dialog and its wheel view are created on the first click and kept for later clicks.
		if (dialog == null) {
			dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);	
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}	
	
		// Runs before initPicker so that a value set here through setCurrentValues is used for
		// preselection.
		if(mResult!=null){
			mResult.onUpdateCurrentValue(intervalWheelBtn);
		}
		
		if (mPicker != null) {			
			mPicker.setViewAdapter(null);
		}	
		
		initPicker();		                                    
	    // The animation is set before show, while the bottom gravity and the full-width,
	    // content-height layout are applied after show.
	    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
	    dialog.show();
	    dialog.getWindow().setGravity(Gravity.BOTTOM);
	    dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);	   	   
	}
	
	private void initPicker(){
		mPicker = (WheelView) dialog.findViewById(R.id.wv);		
		mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
		initValueList();
		
		// A minValue of 0 with no trimming keeps all 60 entries.
		IntervalAdapter pickerAdapter = newWheelPicker(intervalList, 0, false);
		mPicker.setViewAdapter(pickerAdapter);					
		
		mPicker.setVisibleItems(5);				
		mPicker.setCurrentItem(0);			
		if (pickerAdapter.getItemsCount() > 0) {	
			// The current value is preselected only when it is at least the target minimum and
			// present in the list. Otherwise, for example with a current value of 0, the wheel
			// stays on index 0.
			if(mCurrentMinValue>=mTargetMinValue){
				String strCurrentMinValue = String.valueOf(mCurrentMinValue);
				if (pickerAdapter.indexOf(strCurrentMinValue) != -1) mPicker.setCurrentItem(pickerAdapter.indexOf(strCurrentMinValue));		
			}				
		}	
		
		// The same wheel view is reused across openings, so the click listener is added only once
		// to avoid duplicate callbacks.
		if(mPicker.getClickingListeners().size()<=0){			
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}		
	}
	
	/**
	 * Copies the entries after the one matching minValue, dropping the final entry when
	 * killLastItem is set. If minValue is 0 or not found, copying starts at index 0. For example,
	 * if minValue's text sits at index 4 and killLastItem is true, indices 5 through 58 are
	 * copied.
	 */
	private IntervalAdapter newWheelPicker(List<String> values, double minValue, boolean killLastItem) {
		List<String> newValues=new ArrayList<String>();
					
		int pos=-1;
	
		if(minValue>0){			
			pos=values.indexOf(MathUtils.convertValueToString(minValue,"###"));
		}
		
		int size;
		if(killLastItem){					
			size=values.size()-1;			
		}
		else{					
			size=values.size();			
		}
		
		for(pos=pos+1; pos < size; pos++) {
			newValues.add(values.get(pos));
		}		
		
		return new IntervalAdapter(getContext(), newValues);
	}
	
	private void initValueList(){
		intervalList = new ArrayList<String>();
		
		// Builds 60 strings for 1 through 60 with the "###" pattern.
		for(int i=WHEEL_TARGET_MIN_VALUE;i<=WHEEL_TARGET_MAX_VALUE;i=i+WHEEL_TARGET_VALUE_INTERVAL)
			intervalList.add(MathUtils.convertValueToString(i, "###"));		
	} 
	
	
	private class IntervalAdapter extends AbstractWheelTextAdapter {

		// Values
		private List<String> mValues;

		/**
		 * Constructor
		 */
		public IntervalAdapter(Context context, List<String> values) {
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
		
		/**
		 * Returns -1 when the value is absent, which initPicker checks before moving the wheel.
		 */
		public int indexOf(String value) {
			return mValues.indexOf(value);
		}
	}	
	
	
	/**
	 * onUpdateCurrentValue runs before each opening; onResult carries the picked number, or 0 when
	 * the dialog is dismissed.
	 */
	public interface ResultListener{
		public void onUpdateCurrentValue(IntervalWheelButton widget);
		public void onResult(IntervalWheelButton widget,int result);
	}
}
