/*
 * Stands in as a renderer that has no tracks and whose preparation succeeds at once.
 */
package com.google.android.exoplayer;

/**
 * Returns zero from getTrackCount() and true from doPrepare(long). Every other override throws IllegalStateException,
 * so calling any of them on this renderer fails.
 */
public final class DummyTrackRenderer extends TrackRenderer {
    @Override
    protected int getTrackCount() {
        // With zero tracks there is no valid index for getFormat, which throws for any argument.
        return 0;
    }

    @Override
    protected MediaFormat getFormat(int track) {
        throw new IllegalStateException();
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) {
        throw new IllegalStateException();
    }

    @Override
    protected boolean doPrepare(long positionUs) {
        // Returns true whatever positionUs is, so preparation counts as complete on the first
        // call.
        return true;
    }

    @Override
    protected void seekTo(long positionUs) {
        throw new IllegalStateException();
    }

    @Override
    protected boolean isEnded() {
        // Ended and ready states have no meaning for an empty renderer, so querying either one
        // fails.
        throw new IllegalStateException();
    }

    @Override
    protected boolean isReady() {
        throw new IllegalStateException();
    }

    @Override
    protected void maybeThrowError() {
        throw new IllegalStateException();
    }

    @Override
    protected long getDurationUs() {
        throw new IllegalStateException();
    }

    @Override
    protected long getBufferedPositionUs() {
        throw new IllegalStateException();
    }
}
