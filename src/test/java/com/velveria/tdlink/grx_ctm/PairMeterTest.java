/*
 * Follows meter pairing from a first start, where the pairing screen opens by itself with help
 * over it. The help is dismissed and the screen closed, then reopened from Settings. Meters found
 * by the search are paired, and removing one shifts the rest down. Pairings live in shared
 * preferences as BLE_PAIRED_METER_ADDR_ plus an index, which paired() reads with an empty default,
 * and they must outlast a recreated activity.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveria.meter.TD1035StandIn;
import com.velveria.tdlink.grx_ctm.fragment.SettingFragment;
import com.velveria.tdlink.grx_ctm.preference.MeterPreferenceDialog;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairMeterTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        AppTestSupport.setUpPhone();
        mController = AppTestSupport.startApp();
        mActivity = mController.get();
    }

    private Object paired(int i) {
        return SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "BLE_PAIRED_METER_ADDR_" + i, "");
    }

    @Test
    public void meterFoundBySearchIsPairedAndRemoved() {
        // First start: Settings and the pairing screen open by themselves, with the help over them.
        Fragment record = mActivity.getSupportFragmentManager().findFragmentByTag("RecordFragment2");
        SettingFragment settings = (SettingFragment) record.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        Fragment help = mActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG");
        help.getView().findViewById(R.id.help_root).performClick();
        // MeterPreferenceDialog.sOnResume is a static flag that is polled to know when the pairing
        // screen has resumed, and below when it has gone.
        AppTestSupport.idleUntil(() -> MeterPreferenceDialog.sOnResume, 2000);
        mActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView()
                .findViewById(R.id.btn_back).performClick();
        AppTestSupport.idleUntil(() -> !MeterPreferenceDialog.sOnResume, 2000);

        // Settings › meter button.
        settings.getView().findViewById(R.id.btn_meter).performClick();
        AppTestSupport.idleUntil(() -> settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER") != null, 2000);
        View dialog = settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView();
        assertTrue(MeterPreferenceDialog.sOnResume);
        // The button reads Stop as soon as the screen opens, so a search is already under way.
        assertEquals("Stop", ((TextView) dialog.findViewById(R.id.btn_search)).getText().toString());

        TD1035StandIn meter = new TD1035StandIn("00:11:22:33:44:55", "TD-1035", "SN1");
        meter.switchOn();
        // Switching the meter on makes it discoverable; 200 ms of idling lets the search list it
        // as the only row of lv_background.
        AppTestSupport.idleUntil(() -> false, 200);
        LinearLayout found = dialog.findViewById(R.id.lv_background);
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();

        assertEquals("00:11:22:33:44:55", paired(0));
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(mActivity));
        LinearLayout pairedList = dialog.findViewById(R.id.meter_background);
        assertTrue(((TextView) pairedList.getChildAt(0).findViewById(R.id.tv_content)).getText().toString().contains("TD-1035"));

        // A second meter goes to the next index; removing the first moves it down.
        new TD1035StandIn("00:11:22:33:44:66", "TD-1035", "SN2").switchOn();
        AppTestSupport.idleUntil(() -> false, 200);
        // The found list is reused: the second meter is again its first child, and pairing it
        // fills index 1.
        found.getChildAt(0).performClick();
        assertEquals("00:11:22:33:44:66", paired(1));

        pairedList.getChildAt(0).findViewById(R.id.btn_del).performClick();
        // Deleting the entry at index 0 moves the remaining address from index 1 to 0 and empties
        // index 1, so the count falls from 2 to 1.
        assertEquals("00:11:22:33:44:66", paired(0));
        assertEquals("", paired(1));
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(mActivity));
        assertFalse(pairedList.getChildCount() == 2);

        // The phone is turned while the screen is open: the activity is made anew.
        mController.recreate();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(mController.get()));
    }
}
