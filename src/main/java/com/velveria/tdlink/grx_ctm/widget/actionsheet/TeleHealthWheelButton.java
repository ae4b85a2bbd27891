/*
 * Opens a bottom dialog with one wheel listing the telehealth site names returned by
 * SettingService, plus a trailing localized "other" entry, when this non-editable field is tapped.
 * The site list is loaded once in the constructor from a database opened through DbHelper, with
 * demo mode read from shared preferences. Before each opening the listener is asked to refresh,
 * and the value set through setValue decides the preselected entry. Tapping a name different from
 * it reports that name, and every dismissal reports nulls.
 */
package com.velveria.tdlink.grx_ctm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.model.TeleHealthSystemUrl;
import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;
import com.velveria.tdlink.grx_ctm.widget.edittext.AEditText;
import com.velveria.tdlink.grx_ctm.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.grx_ctm.widget.wheel.WheelView;
import com.velveria.tdlink.grx_ctm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {


    private WheelView mPicker;
    private Dialog dialog;
    private TeleHealthWheelButton teleHealthWheelBtn;
    private ResultListener mResult;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private SettingService mSettingService;

    /**
     * Name currently held by the field; it must be non-null before the sheet opens, since
     * initPicker calls length() on it.
     */
    private String mOldValue;
    /**
     * Its order matches the wheel entries, which lets a list index serve as a wheel index.
     */
    private List<TeleHealthSystemUrl> mServiceList;

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        this.setOnClickListener(mOnClickListener);
        teleHealthWheelBtn = this;

        setInstance();
    }

    private void setInstance() {
        // DEMO_MODE defaults to false and goes through toString and Boolean.valueOf, so any stored
        // text other than "true", ignoring case, counts as false.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(this.getContext());
        mDb = mDbHelper.openDb();
        mSettingService = SettingService.newInstance(mDb, isDemo);
        // The list is read only here, so this view keeps the sites it saw at construction.
        mServiceList = mSettingService.findForaCareTeleHealthServiceList(this.getContext());
    }

    public interface ResultListener {
        public void onResult(TeleHealthWheelButton teleHealthWheelButton, String system);

        public void onUpdateCurrentValue(TeleHealthWheelButton teleHealthWheelButton);
    }

    public void setOnResultListener(ResultListener listener) {
        mResult = listener;
    }

    public void DismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setValue(String value) {
        mOldValue = value;
    }


    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Taps past the end of the list are ignored, and a tapped name equal to mOldValue,
            // compared case-sensitively, sends nothing.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                TeleHealthAdapter adapter = (TeleHealthAdapter) wheel.getViewAdapter();
                String currentValue = adapter.getItemText(itemIndex).toString();
                if (!currentValue.equals(mOldValue)) {
                    if (mResult != null) {
                        mResult.onResult(teleHealthWheelBtn, currentValue);
                    }
                }

                // Dismisses in every case, so dialogOnDismissListener's null result follows any
                // real result.
                dialog.dismiss();
            }
        }
    };

    private class TeleHealthAdapter extends AbstractWheelTextAdapter {
        private List<String> mValues;

        public TeleHealthAdapter(Context context, List<String> mValues) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.mValues = mValues;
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

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mResult != null) {
                // Both arguments are null even right after a tap reported a choice, so listeners
                // must handle the null pair.
                mResult.onResult(null, null);
            }
        }
    };

    public OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The constructor makes the view non-focusable; if it is later made focusable, taps no
            // longer open the sheet.
            if (!v.isFocusable()) {
                showActionSheet(v);
            }
        }
    };

    private void showActionSheet(View v) {
        // The dialog is created once and reused across openings.
        if (dialog == null) {
            dialog = new Dialog(this.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);

            dialog.setCanceledOnTouchOutside(true);
        }
        if (mResult != null) {
            mResult.onUpdateCurrentValue(teleHealthWheelBtn);
        }

        initPicker();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        mPicker = (WheelView) dialog.findViewById(R.id.wv);
        TeleHealthAdapter pickerAdapter = (TeleHealthAdapter) mPicker.getViewAdapter();
        // The adapter is built only on the first opening; later openings reuse the same names.
        if (pickerAdapter == null) {
            List<String> array = new ArrayList<String>();
            for (TeleHealthSystemUrl teleHealthSystemUrl : mServiceList) {
                array.add(teleHealthSystemUrl.getSiteName());
            }
            array.add(this.getContext().getResources().getString(R.string.other));
            pickerAdapter = new TeleHealthAdapter(this.getContext(), array);
            mPicker.setViewAdapter(pickerAdapter);
            mPicker.setVisibleItems(3);
        }

        if (pickerAdapter.getItemsCount() > 0) {
            // Defaults to the last entry, the "other" item, when a non-empty stored value matches
            // no site name.
            int findIdx = pickerAdapter.getItemsCount() - 1;

            if (mOldValue.length() > 0) {
                // find item idx
                for (int i = 0; i < mServiceList.size(); i++) {
                    TeleHealthSystemUrl teleHealthSystemUrl = mServiceList.get(i);
                    // Case-insensitive match using Locale.US; the first match wins, and its
                    // service-list index equals its wheel index because "other" is appended after
                    // the sites.
                    if (mOldValue.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))) {
                        findIdx = i;
                        break;
                    }
                }
            }else{
                // An empty stored value selects the second entry, index 1.
                findIdx = 1;
            }
            mPicker.setCurrentItem(findIdx);
        }

        // The click listener is added only once, since the wheel in the reused dialog keeps it.
        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
        }
    }

}
