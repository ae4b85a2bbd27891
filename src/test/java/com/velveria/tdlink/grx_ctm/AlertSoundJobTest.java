/*
 * Drives the alert sound button on the settings screen through the real activity. Tapping the
 * button must start the system ringtone picker. A picked tone must show its title on the button
 * and be stored under RINGTONE_URL after leaving with the positive button. A stored URI that
 * matches no sound must leave the default label, with the screen still open.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertSoundJobTest {

    @Test
    public void pickedRingtoneIsShownAndStored() {
        MainActivity activity = new MeterSession().start();
        SettingsScreen settings = new SettingsScreen(activity).open().click(R.id.btn_voice);

        // Taking the next activity started for a result removes it from the shadow's queue.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // A sound the phone has.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registering media info for the URI makes the shadow player treat the tone as an existing
        // sound: 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The result is delivered as the picker would return it, reaching the activity's result
        // handling.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The title is read back through RingtoneManager, so the test does not depend on the name
        // Robolectric gives the tone.
        String title = RingtoneManager.getRingtone(activity, tone).getTitle(activity);
        assertEquals(title, ((TextView) settings.view(R.id.btn_voice)).getText().toString());
        // Without this check, two empty texts would pass the equality above.
        assertFalse(title.isEmpty());

        settings.leave(AlertDialog.BUTTON_POSITIVE);
        assertEquals(tone.toString(), SharePreferencesUtils.getValueFromSharedPreferences(activity, "RINGTONE_URL", ""));
    }

    @Test
    public void aStoredSoundThePhoneNoLongerHasShowsNoName() {
        MainActivity activity = new MeterSession().start();
        // No media info is registered for this URI.
        SharePreferencesUtils.setValueToSharedPreferences(activity, "RINGTONE_URL", "content://media/internal/audio/media/99");

        SettingsScreen settings = new SettingsScreen(activity).open();

        // The screen is expected to open normally despite the unknown sound.
        assertTrue(settings.isOpen());
        assertEquals("Alert sound", ((TextView) settings.view(R.id.btn_voice)).getText().toString());
    }
}
