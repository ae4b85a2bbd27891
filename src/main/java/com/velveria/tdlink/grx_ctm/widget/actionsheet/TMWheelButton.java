/*
 * Shows a bottom dialog with two wheels for choosing a body-temperature range in Celsius or
 * Fahrenheit when this non-editable field is tapped. Each time it opens, the listener is first
 * asked to refresh the stored values, then the value lists are rebuilt from 33.0 to 40.0 Celsius
 * in 0.1 steps. The max wheel offers only values above the min wheel's selection and is rebuilt
 * whenever the min wheel stops scrolling. A tap on an item that differs from the stored value
 * reports both selections in Celsius and whole Fahrenheit. Every dismissal, including the one
 * after a tap, reports zeros.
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

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.util.MathUtils;
import com.velveria.tdlink.grx_ctm.util.MedicalRecordUtils;
import com.velveria.tdlink.grx_ctm.widget.edittext.AEditText;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelScrollListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMWheelButton extends AEditText {
    /**
     * Celsius range and step used to build every value list; the Fahrenheit lists are derived from
     * these same Celsius steps.
     */
    private static final float WHEEL_TARGET_MIN_VALUE = 33.0f;
    private static final float WHEEL_TARGET_MAX_VALUE = 40.0f;
    private static final float WHEEL_TARGET_VALUE_INTERVAL = 0.1f;

    /**
     * Stored min and max in the active unit; they decide the preselected wheel positions and are
     * what a tapped value must differ from to send a result.
     */
    private float mCurrentMinValue;
    private float mCurrentMaxValue;
    private boolean mIsUnit_F;

    /**
     * Start and step of the active unit's list, used to turn a stored value into a wheel index; in
     * Fahrenheit the step is 1 because that wheel lists whole degrees.
     */
    private float mTargetMinValue;
    private float mTargetMaxValue;
    private float mTargetValueInterval;

    private Dialog dialog;
    private WheelView mPicker;
    private WheelView mPicker2;
    /**
     * Self-reference so the anonymous listeners can pass this view to ResultListener.
     */
    private TMWheelButton tmWheelBtn;

    private ResultListener mResult;

    /**
     * tmList_C and tmList_F2 hold one entry per Celsius step at matching indexes, so a position
     * found in one names the same temperature in the other; tmList_F drops consecutive repeats of
     * the Fahrenheit text and is what the wheels show in Fahrenheit mode.
     */
    private List<String> tmList_C;
    private List<String> tmList_F;
    private List<String> tmList_F2;

    public TMWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        this.setOnClickListener(mOnClickListener);
        tmWheelBtn = this;
    }

    public void setOnResultListener(ResultListener listener) {
        mResult = listener;
    }

    public void DismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    public void setIsUnit_F(boolean isUnit_F){
        mIsUnit_F = isUnit_F;
    }

    /**
     * Each call resets the target start and step from the Celsius constants and converts them when
     * Fahrenheit is chosen; setIsUnit_F alone leaves the targets unchanged.
     */
    public void setCurrentValues(float minValue, float maxValue, boolean isUnit_F) {
        mCurrentMinValue = minValue;
        mCurrentMaxValue = maxValue;
        mIsUnit_F = isUnit_F;

        mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
        mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
        mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;

        if (mIsUnit_F) {
            mTargetMinValue = MedicalRecordUtils.convertCelciusToFahrenheit(mTargetMinValue);
            mTargetMaxValue = MedicalRecordUtils.convertCelciusToFahrenheit(mTargetMaxValue);

            // 跨度為 1
            mTargetValueInterval = 1.0f;
        }
    }

    /**
     * Builds the Fahrenheit text for a Celsius value by regenerating the per-step list and
     * indexing it with (tm - 33.0) / 0.1 truncated to int, so tm must lie within 33.0 to 40.0; for
     * example 33.0 gives index 0. In Celsius it returns plain String.valueOf text.
     */
    public static String convertValueToString(float tm, boolean isUnit_F) {
        String strTm_F;
        if (isUnit_F) {
            List<String> tmList_F = new ArrayList<String>();
            for (float i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
                tmList_F.add(MathUtils.convertValueToString(MedicalRecordUtils.convertCelciusToFahrenheit(i), "###"));
            }
            strTm_F = tmList_F.get((int) ((tm - WHEEL_TARGET_MIN_VALUE) / WHEEL_TARGET_VALUE_INTERVAL));
        } else {
            strTm_F = String.valueOf(tm);
        }

        return strTm_F;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Taps past the end of the adapter's list are ignored.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                double oldValue;
                // The min wheel is identified by its layout id wv_1; any other wheel is treated as
                // the max wheel.
                if (wheel.getId() == R.id.wv_1) {
                    oldValue = mCurrentMinValue;
                } else {
                    oldValue = mCurrentMaxValue;
                }

                TMAdapter adapter = (TMAdapter) wheel.getViewAdapter();
                double currentValue = MathUtils.convertStringToValue(adapter.getItemText(itemIndex).toString());
                // A result is sent only when the tapped value differs from the stored one, and the
                // reported pair comes from both wheels' current selections, not only the tapped
                // item.
                if (currentValue != oldValue) {
                    TMAdapter pickerAdapter = (TMAdapter) mPicker.getViewAdapter();
                    TMAdapter pickerAdapter2 = (TMAdapter) mPicker2.getViewAdapter();
                    int minPos;
                    int maxPos;
                    if (mResult != null) {
                        double min = MathUtils.convertStringToValue(pickerAdapter.getItemText(mPicker.getCurrentItem()).toString());
                        double max = MathUtils.convertStringToValue(pickerAdapter2.getItemText(mPicker2.getCurrentItem()).toString());
                        // Each selection is mapped back to its per-step index; in Fahrenheit,
                        // indexOf on tmList_F2 returns the first Celsius step whose rounded text
                        // matches, so the reported Celsius is the lowest step with that Fahrenheit
                        // reading.
                        if (!mIsUnit_F) {
                            minPos = tmList_C.indexOf(MathUtils.convertValueToString(min, "#0.0"));
                        } else {
                            minPos = tmList_F2.indexOf(MathUtils.convertValueToString(min, "###"));
                        }

                        if (!mIsUnit_F) {
                            maxPos = tmList_C.indexOf(MathUtils.convertValueToString(max, "#0.0"));
                        } else {
                            maxPos = tmList_F2.indexOf(MathUtils.convertValueToString(max, "###"));
                        }

                        // Celsius and whole Fahrenheit values are read at the same index, keeping
                        // the two units of each bound in step.
                        mResult.onResult(tmWheelBtn,
                                (float) MathUtils.convertStringToValue(tmList_C.get(minPos)),
                                (float) MathUtils.convertStringToValue(tmList_C.get(maxPos)),
                                Integer.valueOf(tmList_F2.get(minPos)),
                                Integer.valueOf(tmList_F2.get(maxPos)));
                    }
                }

                // Dismisses whether or not a result was sent, which also fires
                // dialogOnDismissListener and its zero result.
                dialog.dismiss();
            }
        }
    };

    private OnWheelScrollListener mPickerOnWheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the min wheel triggers a rebuild: once it settles, the max wheel is refilled
            // with values above the new min.
            if (wheel.getId() == R.id.wv_1) {
                double d = mIsUnit_F ? MathUtils.convertStringToValue(tmList_F.get(wheel.getCurrentItem())) : MathUtils.convertStringToValue(tmList_C.get(wheel.getCurrentItem()));
                initPicker2(d);
            }
        }
    };

    /**
     * Wheel adapter over a fixed list of strings, each shown in the tv_content view of
     * note_wheel_widget_item.
     */
    private class TMAdapter extends AbstractWheelTextAdapter {
        private List<String> mValues;

        public TMAdapter(Context context, List<String> values) {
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

        public int indexOf(String value) {
            return mValues.indexOf(value);
        }
    }

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Zeros are sent on every dismissal, whether from a tap outside, DismissDialog or
            // after an item tap.
            if (mResult != null) {
                mResult.onResult(tmWheelBtn, 0, 0, 0, 0);
            }
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionSheet(v);
        }
    };

    private void showActionSheet(View v) {
        // The dialog and its wheel views are created once and reused, which is why listeners are
        // later added only to a wheel that has none.
        if (dialog == null) {
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);
            dialog.setOnDismissListener(dialogOnDismissListener);

            dialog.setCanceledOnTouchOutside(true);
        }
        // Runs before the wheels are built so the listener can update the stored values, for
        // example through setCurrentValues, that decide the preselected positions.
        if (mResult != null) {
            mResult.onUpdateCurrentValue(tmWheelBtn);
        }

        // Clearing the adapters makes initPicker2 take the old max from mCurrentMaxValue instead
        // of the previous opening's selection.
        if (mPicker != null && mPicker2 != null) {
            mPicker.setViewAdapter(null);
            mPicker2.setViewAdapter(null);
        }
        initPicker();

        // Animation is set before show; gravity and the full-width layout are applied to the
        // window after it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        mPicker = (WheelView) dialog.findViewById(R.id.wv_1);
        mPicker.setCenterRectText(getContext().getResources().getString(R.string.min), (int) getTextSize());
        initValueList();
        int pos;
        // The min wheel gets the full list minus its last entry, so at least one value is left for
        // the max wheel above any min.
        TMAdapter pickerAdapter = newWheelPicker(mIsUnit_F ? tmList_F : tmList_C, 0, true);
        mPicker.setViewAdapter(pickerAdapter);
        mPicker.setVisibleItems(5);
        mPicker.setCurrentItem(0);

        // A stored min below the list start leaves the first item selected.
        if (pickerAdapter.getItemsCount() > 0) {
            // 若 min > 提供的t min -> 顯示當下的min
            if (mCurrentMinValue >= mTargetMinValue) {
                if (!mIsUnit_F) {
                    // The index is the distance from the list start in steps; the 0.09 offset (0.9
                    // in Fahrenheit) keeps float error from truncating one step low, e.g. min 36.5
                    // gives (36.5 - 33.0 + 0.09) / 0.1 = 35.9, cast to 35, the entry 36.5.
                    pos = (int) ((mCurrentMinValue - mTargetMinValue + 0.09f) / mTargetValueInterval);
                    if (mPicker.getCurrentItem() != pos)
                        mPicker.setCurrentItem(pos);
                } else {
                    pos = (int) ((mCurrentMinValue - mTargetMinValue + 0.9f) / mTargetValueInterval);
                    if (mPicker.getCurrentItem() != pos)
                        mPicker.setCurrentItem(pos);
                }
            }

            // The max wheel is built from whatever min ended up selected.
            pos = mPicker.getCurrentItem();
            initPicker2(mIsUnit_F ? MathUtils.convertStringToValue(tmList_F.get(pos)) : MathUtils.convertStringToValue(tmList_C.get(pos)));
        }

        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
            mPicker.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }

    private void initPicker2(double pickerSelValue) {
        mPicker2 = (WheelView) dialog.findViewById(R.id.wv_2);
        mPicker2.setCenterRectText(getContext().getResources().getString(R.string.max), (int) getTextSize());
        // An existing adapter means a rebuild after the min wheel scrolled, so the old max is its
        // current selection; with no adapter the stored max is used.
        TMAdapter pickerAdapter = (TMAdapter) mPicker2.getViewAdapter();
        double oldPicker2Value;
        if (pickerAdapter != null) {
            oldPicker2Value = MathUtils.convertStringToValue(pickerAdapter.getItemText(mPicker2.getCurrentItem()).toString());
        } else {
            oldPicker2Value = mCurrentMaxValue;
        }

        // Offers only the values strictly after the selected min, keeping the final entry.
        pickerAdapter = newWheelPicker(mIsUnit_F ? tmList_F : tmList_C, pickerSelValue, false);
        mPicker2.setViewAdapter(pickerAdapter);
        mPicker2.setVisibleItems(5);
        mPicker2.setCurrentItem(0);

        if (pickerAdapter.getItemsCount() > 0) {
            // 若 max >= 第一個選項 -> 顯示當下的max
            if (oldPicker2Value >= MathUtils.convertStringToValue(pickerAdapter.getItemText(0).toString())) {
                if (!mIsUnit_F) {
                    mPicker2.setCurrentItem((int) ((oldPicker2Value - MathUtils.convertStringToValue(pickerAdapter.getItemText(0).toString()) + 0.09f) / mTargetValueInterval));
                } else {
                    mPicker2.setCurrentItem((int) ((oldPicker2Value - MathUtils.convertStringToValue(pickerAdapter.getItemText(0).toString()) + 0.9f) / mTargetValueInterval));
                }
            }
        }

        if (mPicker2.getClickingListeners().size() <= 0) {
            mPicker2.addClickingListener(mPickerOnWheelClickedListener);
            mPicker2.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }

    /**
     * Copies the entries after the one whose text equals minValue formatted for the unit; a
     * minValue of zero or less, or text not found (indexOf gives -1), starts from the first entry,
     * e.g. Celsius 36.5 sits at index 35 so copying starts at 36.6.
     */
    private TMAdapter newWheelPicker(List<String> values, double minValue, boolean killLastItem) {
        List<String> newValues = new ArrayList<String>();
        int pos = -1;
        if (minValue > 0.0f) {
            pos = values.indexOf(MathUtils.convertValueToString(minValue, mIsUnit_F ? "###" : "#0.0"));
        }

        int size;
        // killLastItem drops the final entry from the copy.
        if (killLastItem) {
            size = values.size() - 1;
        } else {
            size = values.size();
        }
        for (pos++; pos < size; pos++) {
            newValues.add(values.get(pos));
        }

        return new TMAdapter(getContext(), newValues);
    }

    /**
     * Rebuilt each time the sheet opens, stepping upward from 33.0 by adding 0.1 to a float.
     */
    private void initValueList() {
        tmList_C = new ArrayList<String>();
        tmList_F = new ArrayList<String>();
        tmList_F2 = new ArrayList<String>();

        String lastF = "";
        for (float i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i += WHEEL_TARGET_VALUE_INTERVAL) {
            tmList_C.add(MathUtils.convertValueToString(i, "#0.0"));
            String f = MathUtils.convertValueToString(MedicalRecordUtils.convertCelciusToFahrenheit(i), "###");
            tmList_F2.add(f);

            // Only consecutive repeats are skipped, which covers all repeats because Celsius steps
            // rise in order; tmList_F2 has already taken the entry, so it keeps one per step.
            if (lastF.equals(f)) continue;
            lastF = f;
            tmList_F.add(f);
        }
    }

    /**
     * onUpdateCurrentValue is called each time the sheet opens, before the wheels are filled;
     * onResult gets Celsius bounds and whole Fahrenheit bounds after a changed tap, and zeros for
     * all four after any dismissal.
     */
    public interface ResultListener {
        public void onResult(TMWheelButton button, float minValue, float maxValue, int minIntValue, int maxIntValue);

        public void onUpdateCurrentValue(TMWheelButton button);
    }
}
