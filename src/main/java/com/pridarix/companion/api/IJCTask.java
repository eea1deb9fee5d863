package com.pridarix.companion.api;

/**
 * Tasks are Comparable so they can be ordered; getPriority exposes each task's own priority.
 */
interface IJCTask extends Comparable<IJCTask>
{
    /**
     * Get the internal priority of the task.
     * @return the priority of the task
     */
    public int getPriority();

    /**
     * The application can ask at runtime the details of the current task.
     * Useful for debugging
     * @return the details of the current request
     */
    @Override
    public String toString();
}
