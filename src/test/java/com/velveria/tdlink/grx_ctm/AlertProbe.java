/*
 * Test helpers that read an alert's effects from Robolectric's shadows. They read the MediaPlayer
 * held by the activity's AlertService through reflection, the shadow Vibrator's state, and the
 * message and positive button of the latest AlertDialog.
 */
package com.velveria.tdlink.grx_ctm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** What the user gets from an alert: the dialog, the sound and the vibration. */
public class AlertProbe {

    public static MediaPlayer player(MainActivity activity) {
        try {
            // The field is private, so it is read by reflection; renaming it makes this throw at
            // runtime.
            Field field = AlertService.class.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(activity.mAlertService);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isRinging(MainActivity activity) {
        MediaPlayer player = player(activity);
        // A null player means no sound has been started.
        return player != null && player.isPlaying();
    }

    public static boolean isVibrating() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).isVibrating();
    }

    /** The text of the alert dialog on screen, or null. */
    public static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already have been dismissed; that case counts as no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void pressOk() {
        // Clicking the button runs the dialog's positive listener, as a user's tap would.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
