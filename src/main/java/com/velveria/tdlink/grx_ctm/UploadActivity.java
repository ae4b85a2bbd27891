/*
 * Hosts the upload fragment and keeps the display on while the upload runs. Its callbacks track a
 * running upload in a static flag. When the upload finishes they clear the service's last reported
 * state and hand control back to MainActivity. The keep-screen-on flag set in onCreate is cleared
 * when an alert is shown or the activity stops.
 */
package com.velveria.tdlink.grx_ctm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.interfaces.OnUploadListener;
import com.velveria.tdlink.grx_ctm.fragment.UploadFragment;

/**
 * Hosts the upload fragment while the records are sent, then returns to MainActivity.
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {

    public static boolean sStartUpload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After the activity is recreated, the fragment manager already holds the tagged fragment,
        // so it is attached again instead of a second copy being added.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (frag == null) {
            ft.add(R.id.fragment_stack, new UploadFragment(), "FRAGMENT_UPLOAD_DIALOG");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            ft.attach(frag);
        }
        ft.commit();
    }

    @Override
    public void onUploadStarted() {
        sStartUpload = true;
    }

    @Override
    public void onUploadFinished() {
        sStartUpload = false;
        // Resetting the service's last state and message keeps a later screen from showing the
        // result of this finished upload.
        UploadRecordService.sLastState = 0;
        UploadRecordService.sLastMessage = "";

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and removes the activities above it, and
        // the extra tells MainActivity that the return comes from this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onShowAlertDialog() {
        // Lets the screen sleep while the alert waits for the user.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
