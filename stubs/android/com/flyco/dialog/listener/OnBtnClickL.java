/*
 * STAND-IN for FlycoDialog's button listener (the library is not served by a registry).
 */
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
