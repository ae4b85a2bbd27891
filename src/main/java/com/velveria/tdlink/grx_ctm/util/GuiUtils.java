/*
 * Static UI helpers. Two custom dialogs share createDialog, which sets the title and message, and
 * setButton, which routes button taps to one listener. Other helpers dismiss a dialog fragment by
 * tag, show or hide the soft keyboard, convert between bitmaps and bytes, and measure the screen
 * or convert units. Two more launch the gallery and ringtone pickers, whose results come back
 * through the activity's onActivityResult under TDLinkConst request codes.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkConst;

import java.util.HashMap;
import java.util.Map;

public class GuiUtils {

    /**
     * A dialog with OK and Cancel; both reach the handler, which tells them apart by the view's id.
     */
    public static Dialog showAlertDialog(Activity activity, boolean cancelable, String title, String message,
                                         CustomAlertOnClickListener handler) {
        // cancelable governs only Back and touches outside. The buttons never dismiss the dialog
        // themselves, so the handler has to.
        Dialog dialog = createDialog(activity, R.layout.alert_dialog, cancelable, title, message);
        setButton(dialog, R.id.btn_ok, handler);
        setButton(dialog, R.id.btn_cancel, handler);
        // Returned after show so the caller can keep a reference and dismiss it later.
        dialog.show();
        return dialog;
    }

    /**
     * A dialog with one button. The handler dismisses it.
     */
    public static Dialog showConfirmDialog(Activity activity, boolean cancelable, String title, String message,
                                           CustomAlertOnClickListener handler) {
        Dialog dialog = createDialog(activity, R.layout.confirm_dialog, cancelable, title, message);
        setButton(dialog, R.id.btn_confirm, handler);
        dialog.show();
        return dialog;
    }

    private static Dialog createDialog(Activity activity, int layoutId, boolean cancelable, String title,
                                       String message) {
        // Every dialog uses the CustomDialog style. The layout must contain tv_title and
        // tv_content, because the casts below dereference them directly.
        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(layoutId);
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_content)).setText(message);
        return dialog;
    }

    private static void setButton(final Dialog dialog, int id, final CustomAlertOnClickListener handler) {
        dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null handler is accepted, and the button then does nothing. The dialog can
                // then be closed only by Back when it is cancelable.
                if (handler != null) {
                    handler.onClick(dialog, v);
                }
            }
        });
    }

    /**
     * Called from onStop too, so the state may already be saved.
     */
    public static void dismissDialogFragment(FragmentManager manager, String tag) {
        // If no fragment has the tag, or it is not a DialogFragment, nothing happens.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static void setKeypadVisibility(Context context, EditText editText, int visibility) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any value other than View.VISIBLE hides the keyboard, so both INVISIBLE and GONE hide
        // it.
        if (visibility == View.VISIBLE) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static byte[] BitmapToBytes(Bitmap bitmap) {
        return BlobUtils.bitmapToByteArray(bitmap);
    }

    public static Bitmap BytesToBitmap(byte[] bytes) {
        // BitmapFactory returns null when the bytes are not a decodable image. A null array throws
        // on bytes.length.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void getImageFromGallery(Activity activity) {
        // The picked image comes back to the activity under RESULT_FOR_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, TDLinkConst.RESULT_FOR_GALLERY);
    }

    public static void getRingtone(Activity activity) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.setting_voice));
        // RINGTONE_URL holds the previously chosen sound. When it is set, the picker opens with it
        // selected; the empty default sends no current choice.
        String current = SharePreferencesUtils.getValueFromSharedPreferences(activity, "RINGTONE_URL", "").toString();
        if (current.length() > 0) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        activity.startActivityForResult(intent, TDLinkConst.RESULT_FOR_AUDIO);
    }

    public static Map<String, Integer> getScreenResolution(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        // The size is returned in pixels under the TDLinkConst width and height keys.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(TDLinkConst.SCREEN_WIDTH, size.x);
        map.put(TDLinkConst.SCREEN_HEIGHT, size.y);
        return map;
    }

    public static float convertTypeValueToPixel(Context context, float value, int unit) {
        // unit is one of TypedValue's COMPLEX_UNIT_ constants. For example, 10 dp on a display
        // with density 2.0 gives 20 pixels.
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    public static float convertDpToPixel(float dp, Context context) {
        return convertTypeValueToPixel(context, dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name. If it is not found, the id
        // is 0 and the method returns 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
