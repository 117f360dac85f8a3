/*
 * STAND-IN for ExoPlayer 1.x's TrackRenderer (ExoPlayer 1.x is not served by a registry): the abstract
 * members that com.google.android.exoplayer.f overrides, under the names f uses.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer {

    protected abstract int a();

    protected abstract MediaFormat a(int track);

    protected abstract void a(long positionUs, long elapsedRealtimeUs);

    protected abstract boolean a(long positionUs);

    protected abstract void b(long positionUs);

    protected abstract boolean b();

    protected abstract boolean c();

    protected abstract void d();

    protected abstract long e();

    protected abstract long f();
}
