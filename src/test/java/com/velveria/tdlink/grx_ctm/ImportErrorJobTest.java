/*
 * Checks that importing from a meter set up as another device ends in an alert inside the import
 * dialog fragment, carrying the unsupported-meter text. It also checks that a stop and restart of
 * the import activity leaves exactly one ImportReceiver registered with the application.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.fragment.ImportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImportErrorJobTest {

    @Test
    public void unsupportedMeterIsTold() {
        MeterSession s = new MeterSession();
        s.meter.asOtherDevice();
        s.start();

        ActivityController<ImportActivity> controller = s.switchOnAndOpenImport();
        ImportActivity importer = controller.get();
        Fragment fragment = importer.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        // The alert is a child of the import dialog fragment, so the wait polls that fragment's
        // child manager for up to five seconds.
        AppTestSupport.idleUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null, 5000);

        DialogFragment alert = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertNotNull(alert);
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals("Import failed: this meter is not supported.", message.getText().toString());

        // The screen goes off and on: the import screen still hears each state once.
        controller.pause().stop().restart().resume();
        AppTestSupport.idleUntil(() -> false, 300);
        // A count above one would mean the receiver was registered again on resume while the
        // earlier one was still in place.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof ImportFragment.ImportReceiver).count());
    }
}
