/*
 * Drives the Settings sheet, which lives as a child fragment of the record fragment. open taps the
 * gear and keeps the sheet's fragment, view and click act on its views, and leave taps exit and
 * answers the save question if one is shown. open has to run before view or click, since both of
 * them use fragment.
 */
package com.velveria.tdlink.grx_ctm;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velveria.tdlink.grx_ctm.fragment.SettingFragment;

import org.robolectric.shadows.ShadowAlertDialog;

/** The Settings sheet as the user reaches it from the record screen's gear. */
public class SettingsScreen {

    private final MainActivity mActivity;
    /**
     * Set by open, and null until then.
     */
    public SettingFragment fragment;

    public SettingsScreen(MainActivity activity) {
        mActivity = activity;
    }

    private Fragment record() {
        return mActivity.getSupportFragmentManager().findFragmentByTag("RecordFragment2");
    }

    public SettingsScreen open() {
        mActivity.findViewById(R.id.ib_setting).performClick();
        AppTestSupport.idleUntil(() -> isOpen(), 2000);
        fragment = (SettingFragment) record().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        return this;
    }

    public boolean isOpen() {
        return record().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING") != null;
    }

    public View view(int id) {
        return fragment.getView().findViewById(id);
    }

    public SettingsScreen click(int id) {
        view(id).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        return this;
    }

    /** Leaves with the exit button; which: the button of "save and leave?" if it is asked. */
    public String leave(int which) {
        click(R.id.ib_exit);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask == null || !ask.isShowing()) {
            return null;
        }
        // The question text is read before the click, since the answer dismisses the dialog.
        String question = AlertProbe.dialogText();
        ask.getButton(which).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        // Resetting stops the next leave from finding this dialog as the latest one.
        ShadowAlertDialog.reset();
        return question;
    }
}
