package com.pridarix.companion.api;

import java.util.concurrent.atomic.AtomicInteger;

abstract class IJCThreading
{
    protected static final String TAG = IJCThreading.class.getSimpleName();

    /** We want inter-thread control over the numbering the threads, so we use an <code>AtomicInteger</code> */
    protected static final AtomicInteger threadIndex = new AtomicInteger(1);

    /**
     * The first name is "JCTask #1". getAndIncrement keeps numbers unique even when threads are
     * named concurrently.
     */
    protected static String getNewThreadName()
    {
        return "JCTask #" + threadIndex.getAndIncrement();
    }

    abstract void attach();

    abstract void detach();

    /**
     * Submits a task for execution
     *
     * @param task the task to be executed as a Runnable
     * @return <code>true</code> if the <code>task</code> has been correctly added to the queue, <code>false</code> otherwise
     */
    abstract boolean submit(Runnable task);

    abstract boolean schedule(Runnable task, long delayInSeconds);

    abstract boolean remove(Runnable task);
}
