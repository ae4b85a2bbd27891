/*
 * Checks a first start of the app: the chart is shown, the record text holds its dashed
 * placeholder, demo sessions exist in the database, and Settings opens on the pairing screen. It
 * also checks that navigationOrRefrash reopens a pending upload only when no import is flagged.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.util.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        AppTestSupport.setUpPhone();
    }

    @Test
    public void appStarts() {
        MainActivity activity = AppTestSupport.startApp().get();

        assertTrue(activity.findViewById(R.id.temperatureChart).isShown());
        assertEquals("--.-", ((TextView) activity.findViewById(R.id.tv_record)).getText().toString());
        // The first start makes the demo sessions.
        assertTrue(DatabaseUtils.queryNumEntries(DbHelper.getDbHelper(activity).openDb(), "medical_record", "isdemo = 1") > 0);
        // No meter is paired yet: Settings opens with the pairing screen.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"));

        // An upload left open is reopened, but not while an import runs.
        UploadActivity.sStartUpload = true;
        ImportActivity.sStartImport = true;
        activity.navigationOrRefrash();
        // With both static flags set, the import flag wins and nothing is started, which the
        // shadow reports as a null next activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ImportActivity.sStartImport = false;
        activity.navigationOrRefrash();
        // Clearing only the import flag lets the same call start UploadActivity, read back from
        // the shadow's record of started intents.
        assertEquals(UploadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
