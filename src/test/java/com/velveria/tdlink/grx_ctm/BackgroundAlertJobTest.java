/*
 * Puts a measuring session in the background, feeds a reading from the simulated meter, and checks
 * the result. A notification must arrive with the alert title and text, and the phone must
 * vibrate. Opening the notification's target activity must then start MainActivity flagged as back
 * from an alert.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAlertJobTest {

    @Test
    public void alertInBackgroundPostsNotificationThatBringsTheAppBack() {
        MeterSession s = new MeterSession();
        s.startMeasuring();

        // Pausing and then stopping moves the activity to the background, as pressing Home would.
        s.main.pause().stop();
        // The reading is stamped one minute after the session's start time; the test expects 35.0
        // to count as too low.
        s.meter.sendReading(new Date(s.now + MeterSession.MINUTE), 35.0);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The reading is handled asynchronously, so the main looper runs for up to 5 s until the
        // notification appears.
        assertTrue(AppTestSupport.idleUntil(() -> notifications.getNotification(1388) != null, 5000));

        Notification notification = notifications.getNotification(1388);
        assertEquals("Temperature alert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Temperature too low", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AlertProbe.isVibrating());

        // The tap opens the app's import activity as an alert return, which hands over to MainActivity.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        // The tap's intents are saved in order; the last one is the activity that ends up on top.
        Intent alert = tapped[tapped.length - 1];
        Robolectric.buildActivity(ImportActivity.class, alert).setup();
        // The application shadow records the activity that ImportActivity launches as it hands
        // over.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("BACK_FROM_ALERT", false));
    }
}
