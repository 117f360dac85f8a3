/*
 * STAND-IN for ExoPlayer 1.x's LoadControl (ExoPlayer 1.x is not served by a registry): the members that
 * com.google.android.exoplayer.DefaultLoadControl implements.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public interface LoadControl {

    void register(Object loader, int bufferSizeContribution);

    void unregister(Object loader);

    Allocator getAllocator();

    void trimAllocator();

    boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
