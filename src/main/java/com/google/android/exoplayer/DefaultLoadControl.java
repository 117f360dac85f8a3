package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.upstream.Allocator;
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
public final class DefaultLoadControl implements LoadControl {

  /**
   * A listener of loading change events.
   */
  public interface EventListener {

    /**
     * Called on the event handler's thread when loading changes.
     *
     * @param loading Whether loading is in progress.
     */
    void onLoadingChanged(boolean loading);

  }

  // The allocator.
  private final Allocator allocator;
  // Handler for loading change events.
  private final Handler eventHandler;
  // Listener of loading change events.
  private final EventListener eventListener;

  // Registered participants and their states.
  private final List<Object> loaders;
  private final HashMap<Object, LoaderState> loaderStates;
  // Minimum and maximum buffer duration, in microseconds.
  private final long minBufferUs;
  private final long maxBufferUs;
  // Low and high watermark fractions.
  private final float lowWatermark;
  private final float highWatermark;

  // Sum of the buffer sizes registered by all participants.
  private int targetBufferSize;
  // Buffer state derived from the allocated bytes.
  private int bufferState;
  // Position up to which loading is allowed, or -1.
  private long maxLoadStartPositionUs;
  // Whether loading is enabled.
  private boolean fillingBuffers;
  // Whether the network lock is held.
  private boolean networkLockHeld;

  public DefaultLoadControl(Allocator allocator) {
    this(allocator, null, null);
  }

  /**
   * Uses a minimum buffer of 15000 ms, a maximum buffer of 30000 ms and watermarks of 0.2 and 0.8.
   *
   * @param allocator The allocator to use.
   * @param eventHandler A handler for events.
   * @param listener A listener of loading change events.
   */
  public DefaultLoadControl(Allocator allocator, Handler eventHandler,
      EventListener listener) {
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
  public DefaultLoadControl(Allocator allocator, Handler eventHandler,
      EventListener listener, int minBufferMs, int maxBufferMs, float lowWatermark, float highWatermark) {
    this.allocator = allocator;
    this.eventHandler = eventHandler;
    eventListener = listener;
    loaders = new ArrayList<>();
    loaderStates = new HashMap<>();
    // Converts milliseconds to microseconds, e.g. 15000 ms becomes 15,000,000 us. The long
    // multiplier keeps the product from overflowing int.
    minBufferUs = minBufferMs * 1000L;
    maxBufferUs = maxBufferMs * 1000L;
    this.lowWatermark = lowWatermark;
    this.highWatermark = highWatermark;
  }

  @Override
  public Allocator getAllocator() {
    return allocator;
  }

  @Override
  public void register(Object playbackHandle, int bufferSize) {
    loaders.add(playbackHandle);
    // A handle registered twice appears twice in the list, its state is replaced, and both sizes
    // stay counted in targetBufferSize.
    loaderStates.put(playbackHandle, new LoaderState(bufferSize));
    targetBufferSize += bufferSize;
  }

  @Override
  public void trimAllocator() {
    // Frees allocator memory beyond the sum of the registered sizes.
    allocator.trim(targetBufferSize);
  }

  @Override
  public void unregister(Object playbackHandle) {
    loaders.remove(playbackHandle);
    // The handle must be registered, or the missing state throws NullPointerException below.
    LoaderState participantState = loaderStates.remove(playbackHandle);
    // Removes only what this handle contributed in its latest registration.
    targetBufferSize -= participantState.bufferSizeContribution;
    // Update loading state directly, rather than via update.
    updateControlState();
  }

  @Override
  public boolean update(Object playbackHandle, long playbackPositionUs, long nextLoadPositionUs,
      boolean loading) {
    // A higher state means less is buffered, so 2 asks for loading and 0 does not.
    int state = getLoaderBufferState(playbackPositionUs, nextLoadPositionUs);
    // update also needs a registered handle, since a missing state throws here.
    LoaderState participantState = loaderStates.get(playbackHandle);
    // Only a real change rewrites the state, so repeated identical updates cost nothing further.
    boolean stateChanged = participantState.bufferState != state
        || participantState.nextLoadPositionUs != nextLoadPositionUs
        || participantState.loading != loading;
    if (stateChanged) {
      participantState.bufferState = state;
      participantState.nextLoadPositionUs = nextLoadPositionUs;
      participantState.loading = loading;
    }

    int allocatedBytes = allocator.getTotalBytesAllocated();
    // The memory state is shared by all participants and is recomputed on each participant's
    // update.
    int memoryState = getBufferState(allocatedBytes);
    boolean memoryStateChanged = bufferState != memoryState;
    if (memoryStateChanged) {
      bufferState = memoryState;
    }

    // Recomputing only on change keeps listener events and lock calls tied to real changes.
    if (stateChanged || memoryStateChanged) {
      updateControlState();
    }
    // Loading may go on only while allocation stays below the registered total and this
    // participant's next load position is at or before maxLoadStartPositionUs.
    return allocatedBytes < targetBufferSize && nextLoadPositionUs != -1
        && nextLoadPositionUs <= maxLoadStartPositionUs;
  }

  // Buffer state for the given number of allocated bytes.
  private int getBufferState(int allocatedBytes) {
    // With nothing registered, targetBufferSize is 0. Zero allocated gives NaN, which is state 1,
    // and any allocation gives infinity, which is state 0.
    float bufferedFraction = ((float) allocatedBytes / targetBufferSize);
    // Example with targetBufferSize = 1000 bytes: 850 allocated is 0.85, above 0.8, so state 0.
    // 100 allocated is 0.1, below 0.2, so state 2.
    return bufferedFraction > highWatermark ? 0
        : bufferedFraction < lowWatermark ? 2 : 1;
  }

  // Buffer state for the distance between the playback and the next load position.
  private int getLoaderBufferState(long playbackPositionUs, long nextLoadPositionUs) {
    // Having no next load position counts as fully buffered, so such a participant never asks for
    // loading.
    if (nextLoadPositionUs == -1) {
      return 0;
    }
    // Playback past the next load position gives a negative distance, which is state 2.
    long timeToLoadBufferUs = nextLoadPositionUs - playbackPositionUs;
    // Example with the defaults: 20 s buffered ahead of playback lies between 15 s and 30 s, so
    // state 1.
    return timeToLoadBufferUs > maxBufferUs ? 0
        : timeToLoadBufferUs < minBufferUs ? 2 : 1;
  }

  // Recomputes whether loading is enabled and the position up to which loading is allowed.
  private void updateControlState() {
    // The search starts from the memory state, so the maximum is whichever is neediest: the
    // allocator or any participant.
    int maxState = bufferState;
    boolean hasNextLoadPosition = false;
    boolean anyLoading = false;
    for (int i = 0; i < loaders.size(); i++) {
      LoaderState participantState = loaderStates.get(loaders.get(i));
      // One loading participant is enough to keep filling possible and to hold the lock.
      anyLoading |= participantState.loading;
      hasNextLoadPosition |= participantState.nextLoadPositionUs != -1;
      maxState = Math.max(maxState, participantState.bufferState);
    }

    // Loading stays enabled between the watermarks only if it was already enabled.
    fillingBuffers = !loaders.isEmpty() && (anyLoading || hasNextLoadPosition)
        && (maxState == 2 || (maxState == 1 && fillingBuffers));
    // networkLockHeld keeps the add and remove calls paired and limits listener events to real changes.
    if (fillingBuffers && !networkLockHeld) {
        NetworkLock.instance.add(0);
        networkLockHeld = true;
        notifyLoadingChanged(true);
    } else if (!fillingBuffers && networkLockHeld && !anyLoading) {
        // Reached only when no participant is still loading, so an ongoing load keeps the lock
        // after filling stops.
        NetworkLock.instance.remove(0);
        networkLockHeld = false;
        notifyLoadingChanged(false);
    }
    // While loading is disabled, maxLoadStartPositionUs stays -1, so update returns false for
    // every non-negative next load position.
    maxLoadStartPositionUs = -1;
    if (fillingBuffers) {
      // Use the smallest next load position of all participants.
      for (int i = 0; i < loaders.size(); i++) {
        Object playbackHandle = loaders.get(i);
        long participantNextLoadPosition = loaderStates.get(playbackHandle).nextLoadPositionUs;
        // Example: next positions of 5 s, -1 and 3 s give 3 s, because -1 is skipped.
        if (participantNextLoadPosition != -1
            && (maxLoadStartPositionUs == -1 || participantNextLoadPosition < maxLoadStartPositionUs)) {
          maxLoadStartPositionUs = participantNextLoadPosition;
        }
      }
    }
  }

  // Notifies the listener on the event handler.
  private void notifyLoadingChanged(final boolean isLoading) {
    // Without both a handler and a listener, loading changes are not reported.
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadingChanged(isLoading);
        }
      });
    }
  }

  private static class LoaderState {

    // Registered buffer size.
    public final int bufferSizeContribution;

    // Buffer state.
    public int bufferState;
    // Whether the participant is loading.
    public boolean loading;
    // Next load position, or -1.
    public long nextLoadPositionUs;

    /**
     * A new participant starts in state 0 with no next load position, so it cannot enable loading
     * before its first update.
     */
    public LoaderState(int bufferSize) {
      bufferSizeContribution = bufferSize;
      bufferState = 0;
      loading = false;
      nextLoadPositionUs = -1;
    }

  }

}
