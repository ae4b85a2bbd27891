/*
 * Click callback for custom dialogs, receiving both the dialog and the clicked view.
 */
package com.velveria.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener {
    void onClick(Dialog dialog, View view);
}
