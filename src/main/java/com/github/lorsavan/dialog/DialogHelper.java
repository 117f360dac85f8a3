/*
 * Keeps at most one retry dialog open: showDialog closes the previous one before building the
 * next, and dismissDialog closes and forgets it.
 */
package com.github.lorsavan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;

/**
 * The one message dialog with a retry button (an error the user may try again).
 */
public class DialogHelper {

    private static AlertDialog dialog;

    public static void showDialog(final Activity activity, String message, final View.OnClickListener onButton, DialogFeature... features) {
        dismissDialog();
        // No dialog is built over a screen that is finishing, since its window is going away.
        if (activity.isFinishing()) {
            return;
        }
        final boolean finishActivity = Arrays.asList(features).contains(DialogFeature.finish_Activity);
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("重试", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Runs only when the dialog is cancelled by back or a touch outside, not
                        // when dismissDialog closes it.
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
        // Set after show, because getButton returns null before that; this listener replaces the
        // default one, which would close the dialog, so a tap leaves it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onButton);
    }

    public static void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
