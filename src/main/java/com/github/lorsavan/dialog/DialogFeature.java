package com.github.lorsavan.dialog;

/**
 * Options of {@link DialogHelper}'s dialog.
 */
public enum DialogFeature {
    /** Closing the dialog without its button closes the screen too. */
    finish_Activity
}
