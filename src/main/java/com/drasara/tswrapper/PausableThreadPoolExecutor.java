/*
 * Runs tasks on a fixed number of threads fed from an unbounded queue. pause sets a flag that
 * holds each thread in beforeExecute before its next task starts. resume clears the flag and wakes
 * every held thread; a task that is already running is not stopped.
 */
package com.drasara.tswrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of TSWrapper.NUM_DOWNLOADS threads; while it is paused, queued tasks wait until it is resumed.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private boolean isPaused = false;

    public PausableThreadPoolExecutor(int numThreads) {
        super(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static PausableThreadPoolExecutor newPausableThreadPool() {
        return new PausableThreadPoolExecutor(TSWrapper.NUM_DOWNLOADS);
    }

    @Override
    protected synchronized void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        try {
            while (isPaused) {
                wait();
            }
        } catch (InterruptedException e) {
            // The interrupt is set again on the worker, the loop is left, and the task then runs
            // even if the pool is still paused.
            t.interrupt();
        }
    }

    public synchronized void pause() {
        isPaused = true;
    }

    public synchronized void resume() {
        isPaused = false;
        notifyAll();
    }
}
