package com.pridarix.logging;

/**
 * Logging interface that is implemented by classes that can persist log messages in a certain fashion.
 */
interface ILogStreamer {
    /**
     * Loads the streamer.
     */
    public void load();

    /**
     * Dumps the full contents of the stream to a string.
     */
    public String toString();

    /**
     * Log a line to the stream. Includes sufficient information to reproduce
     * two views onto the output.
     * 
     * @param log_level
     *            The severity level of this message.
     * @param tag
     *            This is an identifier for the category to which this log belongs.
     * @param component
     *            This is an identifier for the component which originated this log.
     * @param line
     *            The actual user-defined log message.
     */
    public void print(int log_level, String tag, String component, String line);

    /**
     * Adds a key and value to the set of metrics for the session (until reset).
     * 
     * @param key
     *            The key of the value to set.
     * @param value
     *            The value that was set.
     */
    void set(String key, String value);

    /**
     * Increments a metric for the session (until reset).
     * 
     * @param key
     *            The key of the value to increment.
     */
    void inc(String key);

    /**
     * Decrements a metric for the session (until reset). Will never decrement
     * past zero.
     * 
     * @param key
     *            The key of the value to decrement.
     */
    void dec(String key);

    /**
     * Clears the current log.
     */
    void clear();

    /**
     * Stamps a particular event to the stream.
     * 
     * @param event
     *            The named event to timestamp.
     */
    void stamp(String event);
}
