package com.pridarix.logging;

import android.util.Log;

/**
 * Provides augmented logging functionality to standard android logging.
 */
class PridarixLog {
    /**
     * Each level is a single bit, so levels can be OR-ed into a filter mask. None is 0 and adds no
     * bit.
     */
    final static int None       = 0;
    final static int Debug      = (1 << 0);
    final static int Info       = (1 << 1);
    final static int Warning    = (1 << 2);
    final static int Error      = (1 << 3);
    final static int Terrible   = (1 << 4);
    final static int Verbose    = (1 << 5);
    final static int Metric     = (1 << 6);
    
    private final String tag; 
    private final String component; 
    private boolean logCatEnabled = true;
    /**
     * By default every level bit is set, so nothing is filtered.
     */
    private int  logFilter = None | Debug | Info | Warning | Error | Terrible  | Verbose | Metric;
    
    PridarixLog() {
        this.tag = "Pridarix";
        this.component = ""; 
    }
    
    PridarixLog(String tag) {
        this.tag = tag;
        this.component = ""; 
    }
    
    PridarixLog(String tag, String component) {
        this.tag = tag;
        this.component = component;
    }
    
    /**
     * Set the filter (bitfield) used to suppress log statements for only the
     * kind, or kinds you wish to see. By default all log messages are shown.
     * 
     * @param logFilter
     *            Log is filtered using a bit-Field where the field is
     *            interpreted like the following (Debug | Info), (~Debug) meaning
     *            only to include or exclude statements of that level.
     */
    void setFilter(int logFilter) {
        // Clearing a level's bit suppresses both logcat and stream output for that level.
        this.logFilter = logFilter;
    }

    /**
     * Enable or disable logging to the android debug log.
     * 
     * @param logCatEnabled
     *            Flag indicating if the log should be sent to the
     *            platform log.
     */
    void setLogCat(boolean logCatEnabled) {
        this.logCatEnabled = logCatEnabled;
    }
    
    /**
     * Stamps a certain event or time period on the metrics log.  This enables events to be
     * timestamped in the log, which can be used to determine the length of operations.
     * @param event The name of the event or operation being timestamped.
     * @param s The logging stream.
     */
    void stamp(String event, ILogStreamer s) {
        // stamp, set, inc and dec are all gated by the Metric bit.
        if ((this.logFilter & Metric) != 0) {
            if (this.logCatEnabled) {
                Log.i(this.tag, this.component + " > timestamp: " + event);
            }
            if (s != null) {
                s.stamp(event);
            }
        }
    }

    /**
     * Set a string value to a metrics log.
     * @param metric Name of the pegged item.
     * @param value The value to set.
     * @param s The logging stream.
     */
    void set(String metric, String value, ILogStreamer s) {
        if ((this.logFilter & Metric) != 0) {
            if (this.logCatEnabled) {
                Log.i(tag, this.component + " > " + metric + " : " + value);
            }
            if (s != null) {
                s.set(metric, value);
            }
        }
    }

    /**
     * Set a numeric value to a metrics log.
     * @param metric Name of the pegged item.
     * @param value The value to set.
     * @param s The logging stream.
     */
    void set(String metric, int value, ILogStreamer s) {
        // The number is stored as its decimal string and goes through the same Metric filter.
        this.set(metric, Integer.toString(value), s);
    }

    /**
     * Increment a numeric value in a metrics log.
     * @param metric Name of the pegged item.
     * @param s The logging stream.
     */
    void inc(String metric, ILogStreamer s) {
        // inc and dec write only to the stream, never to logcat.
        if ((this.logFilter & Metric) != 0) {
            if (s != null) {
                s.inc(metric);
            }
        }
    }
    
    /**
     * Decrement a numeric value in a metrics log.
     * @param metric Name of the pegged item.
     * @param s The logging stream.
     */
    void dec(String metric, ILogStreamer s) {
        if ((this.logFilter & Metric) != 0) {
            if (s != null) {
                s.dec(metric);
            }
        }
    }
    
    /**
     * wtf is gated by the Debug bit and is never written to a stream.
     */
    void wtf(String line) {
        if ((this.logFilter & Debug) != 0) {
            if (this.logCatEnabled) {
                Log.wtf(this.tag, this.component + " > " + line);
            }
        }
    }

    /**
     * The overloads without a stream write only to logcat.
     */
    void e(String line) {
    	e(line, null);
    }
    
    void e(String line, ILogStreamer s) {
        if ((this.logFilter & Error) != 0) {
            if (this.logCatEnabled) {
                Log.e(this.tag, this.component + " > " + line);
            }
            this.print(Error, line, s);
        }
    }

    void w(String line) {
    	w(line, null);
    }
    
    void w(String line, ILogStreamer s) {
        if ((this.logFilter & Warning) != 0) {
            if (this.logCatEnabled) {
                Log.w(this.tag, this.component + " > " + line);
            }
            this.print(Warning, line, s);
        }
    }
    
    void i(String line) {
    	i(line, null);
    }

    void i(String line, ILogStreamer s) {
        // i is gated by the Metric bit rather than Info, and the entry is recorded with level
        // Metric.
        if ((this.logFilter & Metric) != 0) {
            if (this.logCatEnabled) {
                Log.i(this.tag, this.component + " > " + line);
            }
            this.print(Metric, line, s);
        }
    }

    void v(String line) {
    	v(line, null);
    }
    
    void v(String line, ILogStreamer s) {
        if ((this.logFilter & Verbose) != 0) {
            if (this.logCatEnabled) {
                Log.v(this.tag, this.component + " > " + line);
            }
            this.print(Verbose, line, s);
        }
    }
    
    void d(String line) {
    	d(line, null);
    }

    void d(String line, ILogStreamer s) {
        if ((this.logFilter & Debug) != 0) {
            if (this.logCatEnabled) {
                Log.d(this.tag, this.component + " > " + line);
            }
            this.print(Debug, line, s);
        }
    }

    void d(byte[] bytes) {
    	d(bytes, null);
    }

    void d(byte[] bytes, ILogStreamer s) {
        if ((this.logFilter & Debug) != 0) {
            // The hex dump is only built when the Debug bit is set.
            String dump = HexDump.dumpHexString(bytes);
            if (this.logCatEnabled) {
                Log.d(this.tag, this.component + " > " + dump);
            }
            this.print(Debug, dump, s);
        }
    }

    /**
     * Tag and component are passed to the stream separately. A null stream means logcat-only
     * output.
     */
    private void print(int log_level, String line, ILogStreamer s) {
        if (s != null) {
            s.print(log_level, tag, component, line);
        }
    }
}
