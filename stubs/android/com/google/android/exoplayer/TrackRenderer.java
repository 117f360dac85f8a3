/*
 * STAND-IN for ExoPlayer 1.x's TrackRenderer (ExoPlayer 1.x is not served by a registry): the abstract
 * members that com.google.android.exoplayer.DummyTrackRenderer overrides.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer {

    protected abstract int getTrackCount();

    protected abstract MediaFormat getFormat(int track);

    protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs);

    protected abstract boolean doPrepare(long positionUs);

    protected abstract void seekTo(long positionUs);

    protected abstract boolean isEnded();

    protected abstract boolean isReady();

    protected abstract void maybeThrowError();

    protected abstract long getDurationUs();

    protected abstract long getBufferedPositionUs();
}
