/*
 * Shows a list of measurement times in a bottom action sheet holding a wheel picker, and reports
 * which entry the user picks. setCurrentValues turns each record's timestamp into display text,
 * stores the wanted position and builds the dialog, wheel and adapter through initPicker. A tap on
 * the view then shows that dialog. Clicking a wheel item passes its index to the result listener
 * and closes the sheet, so setCurrentValues and setOnResultListener must both run before the first
 * tap.
 */
package com.velveria.tdlink.grx_ctm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.model.MedicalRecord;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeTextView extends TextView {

    /**
     * -1 means no position has been given, and initPicker then leaves the wheel on item 0.
     */
    private int mPosition = -1;


    private Dialog mDialog;
    private WheelView mPicker;
    private List<String> mList;

    public interface ResultListener{
        void onResult(TimeTextView timeTextView,int position);
    }
    private ResultListener mResult;

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mOnClickListener);
    }

    public void setOnResultListener(ResultListener resultListener){
        mResult = resultListener;
    }
    public void DismissDialog(){
        if(mDialog != null){
            mDialog.dismiss();
        }
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {  
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // The index is checked against the adapter's count before it is reported; mResult is
            // called with no null check, so a listener must already be set.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {

                mResult.onResult(TimeTextView.this,itemIndex);
                mDialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {  
        @Override  
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * 设置选取的值
     * @param list 显示的值
     * @param position 相对比list 的數值
     */
    public void setCurrentValues(List<MedicalRecord> list, int position) {

        // A new list on each call drops the earlier entries; a null record list gives an empty
        // wheel.
        mList = new ArrayList<>();

        if(list != null){
            for (MedicalRecord e: list
                    ) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(e.getMeasureDateTime());
                // Entries are added in record order, so a wheel index is also the index into the
                // record list the caller passed.
                String s = DateUtils.getTimeString(getContext(), cal.getTime());

                mList.add(s);
            }
        }

        // Stored before initPicker, which reads it to choose the selected item.
        mPosition = position;
        initPicker();
    }

    public void setPosition(int position) {
        mPosition = position;
        // mPicker exists only after setCurrentValues has run initPicker.
        mPicker.setCurrentItem(mPosition);

    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionSheet(v);
        }
    };

    public void showActionSheet(View v) {
        // The animation is set before show so it applies; gravity and a full-width layout are set
        // after show.
        mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        mDialog.show();
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        // The dialog is built once and reused; later calls only give the existing wheel a new
        // adapter.
        if (mDialog == null) {
            mDialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
            mDialog.setContentView(R.layout.actionsheet_wheel);
            mDialog.setOnDismissListener(dialogOnDismissListener);
            mDialog.setCanceledOnTouchOutside(true);
        }

        // init picker container  
        mPicker = (WheelView) mDialog.findViewById(R.id.wv);
        // init picker item  

        TMAdapter pickerAdapter = newWheelPicker(mList);
        mPicker.setViewAdapter(pickerAdapter);
        // set selection  
        mPicker.setVisibleItems(5);
        mPicker.setCurrentItem(0);

        // Example: with three records and position 2 the wheel lands on the third time; with no
        // items it stays at 0.
        if (pickerAdapter.getItemsCount() > 0 && mPosition != -1) {
            mPicker.setCurrentItem(mPosition);
        }
        // The listener is added only while the wheel has none, so repeated setCurrentValues calls
        // don't stack click callbacks.
        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener);// item clicked listener  
        }
    }

    private TMAdapter newWheelPicker(List<String> values) {
        return new TMAdapter(getContext(), values);
    }

    private class TMAdapter extends AbstractWheelTextAdapter {
        private List<String> values;

        public TMAdapter(Context context, List<String> items) {
            // Passing 0 as the text id here is followed by setItemTextResource, which places the
            // text in tv_content.
            super(context, R.layout.note_wheel_widget_item, 0);
            values = items;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return values.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return values.get(index);
        }
    }

}
