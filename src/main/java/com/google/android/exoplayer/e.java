package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.upstream.NetworkLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A {@link LoadControl} that decides whether the registered participants should keep loading,
 * based on how far each of them is buffered ahead and on how much of the allocator is in use.
 * The network lock is held while loading is enabled.
 * <p>
 * Buffer states: 0 means above the high watermark, 1 between the watermarks and 2 below the low
 * watermark.
 */
public final class e implements LoadControl {

  /**
   * A listener of loading change events.
   */
  public interface a_2 {

    /**
     * Called on the event handler's thread when loading changes.
     *
     * @param loading Whether loading is in progress.
     */
    void onLoadingChanged(boolean loading);

  }

  // The allocator.
  private final com.google.android.exoplayer.upstream.b a;
  // Handler for loading change events.
  private final Handler d;
  // Listener of loading change events.
  private final a_2 e_3;

  // Registered participants and their states.
  private final List<Object> b;
  private final HashMap<Object, b> c;
  // Minimum and maximum buffer duration, in microseconds.
  private final long f;
  private final long g;
  // Low and high watermark fractions.
  private final float h;
  private final float i;

  // Sum of the buffer sizes registered by all participants.
  private int j;
  // Buffer state derived from the allocated bytes.
  private int l;
  // Position up to which loading is allowed, or -1.
  private long k;
  // Whether loading is enabled.
  private boolean m;
  // Whether the network lock is held.
  private boolean n;

  public e(com.google.android.exoplayer.upstream.b allocator) {
    this(allocator, null, null);
  }

  /**
   * Uses a minimum buffer of 15000 ms, a maximum buffer of 30000 ms and watermarks of 0.2 and 0.8.
   *
   * @param allocator The allocator to use.
   * @param eventHandler A handler for events.
   * @param listener A listener of loading change events.
   */
  public e(com.google.android.exoplayer.upstream.b allocator, Handler eventHandler,
      a_2 listener) {
    this(allocator, eventHandler, listener, 15000, 30000, 0.2F, 0.8F);
  }

  /**
   * @param allocator The allocator to use.
   * @param eventHandler A handler for events.
   * @param listener A listener of loading change events.
   * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
   *     buffered at all times, in milliseconds.
   * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
   *     milliseconds.
   * @param lowWatermark The fraction of the total registered buffer size to use as the low
   *     watermark.
   * @param highWatermark The fraction of the total registered buffer size to use as the high
   *     watermark.
   */
  public e(com.google.android.exoplayer.upstream.b allocator, Handler eventHandler,
      a_2 listener, int minBufferMs, int maxBufferMs, float lowWatermark, float highWatermark) {
    a = allocator;
    d = eventHandler;
    e_3 = listener;
    b = new ArrayList<>();
    c = new HashMap<>();
    // Converts milliseconds to microseconds, e.g. 15000 ms becomes 15,000,000 us. The long
    // multiplier keeps the product from overflowing int.
    f = minBufferMs * 1000L;
    g = maxBufferMs * 1000L;
    h = lowWatermark;
    i = highWatermark;
  }

  @Override
  public com.google.android.exoplayer.upstream.b getAllocator() {
    return a;
  }

  @Override
  public void register(Object playbackHandle, int bufferSize) {
    b.add(playbackHandle);
    // A handle registered twice appears twice in the list, its state is replaced, and both sizes
    // stay counted in j.
    c.put(playbackHandle, new b(bufferSize));
    j += bufferSize;
  }

  @Override
  public void trimAllocator() {
    a.trim(j);
  }

  @Override
  public void unregister(Object playbackHandle) {
    b.remove(playbackHandle);
    b participantState = c.remove(playbackHandle);
    j -= participantState.a;
    // Update loading state directly, rather than via update.
    a();
  }

  @Override
  public boolean update(Object playbackHandle, long playbackPositionUs, long nextLoadPositionUs,
      boolean loading) {
    // A higher state means less is buffered, so 2 asks for loading and 0 does not.
    int state = a(playbackPositionUs, nextLoadPositionUs);
    b participantState = c.get(playbackHandle);
    boolean stateChanged = participantState.b != state
        || participantState.d != nextLoadPositionUs
        || participantState.c != loading;
    if (stateChanged) {
      participantState.b = state;
      participantState.d = nextLoadPositionUs;
      participantState.c = loading;
    }

    int allocatedBytes = a.getTotalBytesAllocated();
    int memoryState = a(allocatedBytes);
    boolean memoryStateChanged = l != memoryState;
    if (memoryStateChanged) {
      l = memoryState;
    }

    if (stateChanged || memoryStateChanged) {
      a();
    }
    // Loading may go on only while allocation stays below the registered total and this
    // participant's next load position is at or before k.
    return allocatedBytes < j && nextLoadPositionUs != -1
        && nextLoadPositionUs <= k;
  }

  // Buffer state for the given number of allocated bytes.
  private int a(int allocatedBytes) {
    float bufferedFraction = ((float) allocatedBytes / j);
    // Example with j = 1000 bytes: 850 allocated is 0.85, above 0.8, so state 0. 100 allocated is
    // 0.1, below 0.2, so state 2.
    return bufferedFraction > i ? 0
        : bufferedFraction < h ? 2 : 1;
  }

  // Buffer state for the distance between the playback and the next load position.
  private int a(long playbackPositionUs, long nextLoadPositionUs) {
    // Having no next load position counts as fully buffered, so such a participant never asks for
    // loading.
    if (nextLoadPositionUs == -1) {
      return 0;
    }
    long timeToLoadBufferUs = nextLoadPositionUs - playbackPositionUs;
    // Example with the defaults: 20 s buffered ahead of playback lies between 15 s and 30 s, so
    // state 1.
    return timeToLoadBufferUs > g ? 0
        : timeToLoadBufferUs < f ? 2 : 1;
  }

  // Recomputes whether loading is enabled and the position up to which loading is allowed.
  private void a() {
    // The search starts from the memory state, so the maximum is whichever is neediest: the
    // allocator or any participant.
    int maxState = l;
    boolean hasNextLoadPosition = false;
    boolean anyLoading = false;
    for (int i = 0; i < b.size(); i++) {
      b participantState = c.get(b.get(i));
      anyLoading |= participantState.c;
      hasNextLoadPosition |= participantState.d != -1;
      maxState = Math.max(maxState, participantState.b);
    }

    // Loading stays enabled between the watermarks only if it was already enabled.
    m = !b.isEmpty() && (anyLoading || hasNextLoadPosition)
        && (maxState == 2 || (maxState == 1 && m));
    // n keeps the add and remove calls paired and limits listener events to real changes.
    if (m && !n) {
        NetworkLock.a.add(0);
        n = true;
        a(true);
    } else if (!m && n && !anyLoading) {
        NetworkLock.a.remove(0);
        n = false;
        a(false);
    }
    // While loading is disabled, k stays -1, so update returns false for every non-negative next
    // load position.
    k = -1;
    if (m) {
      // Use the smallest next load position of all participants.
      for (int i = 0; i < b.size(); i++) {
        Object playbackHandle = b.get(i);
        long participantNextLoadPosition = c.get(playbackHandle).d;
        if (participantNextLoadPosition != -1
            && (k == -1 || participantNextLoadPosition < k)) {
          k = participantNextLoadPosition;
        }
      }
    }
  }

  // Notifies the listener on the event handler.
  private void a(final boolean isLoading) {
    // Without both a handler and a listener, loading changes are not reported.
    if (d != null && e_3 != null) {
      d.post(new Runnable() {
        @Override
        public void run() {
          e_3.onLoadingChanged(isLoading);
        }
      });
    }
  }

  private static class b {

    // Registered buffer size.
    public final int a;

    // Buffer state.
    public int b;
    // Whether the participant is loading.
    public boolean c;
    // Next load position, or -1.
    public long d;

    /**
     * A new participant starts in state 0 with no next load position, so it cannot enable loading
     * before its first update.
     */
    public b(int bufferSize) {
      a = bufferSize;
      b = 0;
      c = false;
      d = -1;
    }

  }

}
