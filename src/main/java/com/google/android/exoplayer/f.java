package com.google.android.exoplayer;

/**
 * Returns zero from a() and true from a(long). Every other override throws IllegalStateException,
 * so calling any of them on this renderer fails.
 */
public final class f extends TrackRenderer {
    @Override
    protected int a() {
        return 0;
    }

    @Override
    protected MediaFormat a(int track) {
        throw new IllegalStateException();
    }

    @Override
    protected void a(long positionUs, long elapsedRealtimeUs) {
        throw new IllegalStateException();
    }

    @Override
    protected boolean a(long positionUs) {
        return true;
    }

    @Override
    protected void b(long positionUs) {
        throw new IllegalStateException();
    }

    @Override
    protected boolean b() {
        throw new IllegalStateException();
    }

    @Override
    protected boolean c() {
        throw new IllegalStateException();
    }

    @Override
    protected void d() {
        throw new IllegalStateException();
    }

    @Override
    protected long e() {
        throw new IllegalStateException();
    }

    @Override
    protected long f() {
        throw new IllegalStateException();
    }
}
