/*
 * STAND-IN for FlycoDialog's NormalDialog (the library is not served by a registry): a platform
 * AlertDialog with a title, a message and up to two buttons, with just the members the app calls.
 */
package com.flyco.dialog.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog {

    private final Context context;
    private String title;
    private String content;
    private String[] buttons = {"取消", "确定"};
    private OnBtnClickL[] listeners = {};
    private AlertDialog dialog;

    public NormalDialog(Context context) {
        this.context = context;
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        buttons = texts;
        return this;
    }

    /** The buttons' listeners, in the order of their texts; a button without one just closes the dialog. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
        if (buttons.length > 0) {
            builder.setNegativeButton(buttons[0], click(0));
        }
        if (buttons.length > 1) {
            builder.setPositiveButton(buttons[1], click(1));
        }
        dialog = builder.show();
    }

    private DialogInterface.OnClickListener click(final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (index < listeners.length && listeners[index] != null) {
                    listeners[index].onBtnClick();
                }
            }
        };
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
