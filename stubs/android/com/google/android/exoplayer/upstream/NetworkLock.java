/*
 * STAND-IN for ExoPlayer 1.x's NetworkLock (ExoPlayer 1.x is not served by a registry): the shared
 * instance that com.google.android.exoplayer.DefaultLoadControl takes and releases with add(0) /
 * remove(0); it keeps the priorities taken, one count each.
 */
package com.google.android.exoplayer.upstream;

import java.util.PriorityQueue;

public final class NetworkLock {

    public static final NetworkLock instance = new NetworkLock();

    private final PriorityQueue<Integer> queue = new PriorityQueue<>();

    private NetworkLock() {
    }

    public synchronized void add(int priority) {
        queue.add(priority);
    }

    public synchronized void remove(int priority) {
        queue.remove(priority);
    }
}
