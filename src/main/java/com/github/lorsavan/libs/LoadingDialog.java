/*
 * Shows at most one non-cancelable loading dialog: createDialog closes any earlier one and shows a
 * new one, disMissDialog closes it and drops the reference.
 */
package com.github.lorsavan.libs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalmevex.commons.R;

/**
 * The one modal "loading" dialog of the app: a spinner with a message.
 */
public class LoadingDialog {

    private static Dialog dialog;

    public static void createDialog(Context context, String message) {
        disMissDialog();
        // Only an Activity context can be checked; a finishing screen gets no dialog.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        View view = View.inflate(context, R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loading_text)).setText(message);
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(view);
        // Back does not close it; only disMissDialog does.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void disMissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window is already gone with its activity
                }
            }
            // Cleared even when dismiss threw, so the next call starts fresh.
            dialog = null;
        }
    }
}
