/*
 * STAND-IN for ExoPlayer 1.x's Allocator (ExoPlayer 1.x is not served by a registry): the members that
 * com.google.android.exoplayer.DefaultLoadControl calls.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {

    void trim(int targetSize);

    int getTotalBytesAllocated();
}
