package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportErrorJobTest {

    @Test
    public void unsupportedMeterIsTold() {
        MeterSession s = new MeterSession();
        s.meter.asOtherDevice();
        s.start();

        ImportActivity importer = s.switchOnAndOpenImport().get();
        Fragment fragment = importer.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        AppTestSupport.idleUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null, 5000);

        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertNotNull(alert);
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals("Import failed: this meter is not supported.", message.getText().toString());
    }
}
