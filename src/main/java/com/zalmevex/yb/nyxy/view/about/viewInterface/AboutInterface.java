/*
 * Contract for the about screen's view: an activity host that can show a share window.
 */
package com.zalmevex.yb.nyxy.view.about.viewInterface;

import android.view.View;

import com.github.telbelix.contract.ViewContract;

public interface AboutInterface extends ViewContract {
    interface ViewInterface extends ActivityHost {
        void showShareWindows(View parent);
    }
}
