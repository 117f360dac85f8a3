/*
 * STAND-IN for ExoPlayer 1.x's allocator (ExoPlayer 1.x is not served by a registry): the members that
 * com.google.android.exoplayer.e calls, under the names e uses.
 */
package com.google.android.exoplayer.upstream;

public interface b {

    void trim(int targetSize);

    int getTotalBytesAllocated();
}
