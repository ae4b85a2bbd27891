/*
 * Launches MainActivity on a simulated phone with native graphics and a fixed 411 × 731 dp xxhdpi
 * screen. It then lets the main looper run, walks the window's view tree and every showing dialog
 * fragment, including nested ones, and draws the window into a bitmap.
 */
package com.velveria.tdlink.grx_ctm;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app as a phone's launcher does, prints what its screens show and writes
 * target/app-start.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppTestSupport.setUpPhone();
        MainActivity activity = AppTestSupport.startApp().get();
        // The condition is never true, so this just runs the looper for 2 s while delayed work
        // finishes.
        AppTestSupport.idleUntil(() -> false, 2000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(screen);
        // Dialog fragments have their own windows, so they are not reached through the activity's
        // decor view.
        printDialogs(activity.getSupportFragmentManager());
        // The target folder must already exist, because FileOutputStream does not create folders.
        save(screen, new File("target/app-start.png"));
    }

    private static void printDialogs(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("== " + fragment.getClass().getSimpleName());
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            // Every fragment's child manager is searched as well, so dialogs opened by nested
            // fragments are found too.
            printDialogs(fragment.getChildFragmentManager());
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Edit fields are TextViews too, so any non-empty input is printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap takes the window's laid-out size, for example 411 dp × 3 = 1233 px wide at
        // xxhdpi.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
