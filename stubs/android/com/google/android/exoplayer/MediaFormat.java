/*
 * STAND-IN for ExoPlayer 1.x's MediaFormat (ExoPlayer 1.x is not served by a registry): only the type that
 * com.google.android.exoplayer.DummyTrackRenderer names.
 */
package com.google.android.exoplayer;

public final class MediaFormat {
}
