/*
 * Checks that a photo picked from the gallery is shown, stored and shown again after a fresh
 * start. A temporary 600 by 400 PNG is written, and Gallery answers the media query with that
 * file's path. The pick result is fed back through the shadow activity. The stored value is then
 * compared between the settings table and shared preferences, and a newly built MainActivity must
 * show the same 600-pixel-wide bitmap.
 */
package com.velveria.tdlink.grx_ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velveria.tdlink.grx_ctm.service.SettingService;
import com.velveria.tdlink.grx_ctm.util.DbHelper;
import com.velveria.tdlink.grx_ctm.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobTest {

    /**
     * Static so that Gallery, which the framework creates, can reach the file the test writes.
     */
    private static File sPicture;

    /** The phone's gallery: one picture, found by the path of its file. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose DATA column is the file's absolute path, whatever
            // the URI or selection; insert, delete and update do nothing.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPicture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static int shownWidth(MainActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void pickedPhotoIsShownStoredAndShownAgain() throws Exception {
        sPicture = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(sPicture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MeterSession s = new MeterSession();
        MainActivity activity = s.start();

        activity.findViewById(R.id.iv_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with a content URI for image 1; Gallery ignores the id and points to
        // the temporary file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // The image loads on the looper, so the test idles up to 5 s until the view holds the
        // 600-wide bitmap.
        AppTestSupport.idleUntil(() -> shownWidth(activity) == 600, 5000);

        assertEquals(600, shownWidth(activity));
        Object stored = SettingService.newInstance(DbHelper.getDbHelper(activity).openDb(), false)
                .findSettings(Collections.singletonList("USER_PHOTO"), 1).get("USER_PHOTO");
        assertFalse(stored.toString().isEmpty());
        assertEquals(stored, SharePreferencesUtils.getValueFromSharedPreferences(activity, "USER_PHOTO", ""));

        // The first activity is destroyed before a new one is built, so the second photo has to
        // come from the stored value.
        s.main.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(600, shownWidth(again));
    }
}
