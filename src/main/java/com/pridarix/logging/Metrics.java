package com.pridarix.logging;

import android.content.Context;

import com.pridarix.audiowidgets.PridarixService;

/**
 * Facade for the metrics log.  This class allows other code to manage metrics log events in a global fashion.
 */
public class Metrics {
	
	private static Context context;
	
	/**
	 * Set the android context for saving metrics to files.
	 * 
	 * @param ctx The context used to locate the metrics files.
	 */
	public static void setContext(Context ctx) {
		context = ctx;
		reset();
	}
	
	/**
	 * All metric log lines carry tag "Pridarix" and component "metrics".
	 */
	static PridarixLog jbl = new PridarixLog("Pridarix", "metrics");
	
	/**
	 * Persistance stream used to store json metrics.
	 */
	private static ILogStreamer metricsStreamer = null;
	/**
	 * Persistence stream used to store log metrics.
	 */
	private static ILogStreamer logStreamer = null; 
	
	static {
		// This runs once when the class loads. If setContext has not been called by then, no
		// streams exist, clear does nothing, and stringify returns "{}".
		reset();
	}
	
    /**
     * Loads all log streams in the metrics log.
     */
    static synchronized void reset() {
        // Existing streams are kept, so a repeated call only creates the ones still missing.
        PridarixService.getContext();
        Context ctx  = Metrics.context;
        if (ctx != null) {
            if (metricsStreamer == null) {
                metricsStreamer = new JsonStreamer("metrics", ctx);
            }
            if (logStreamer == null) {
                logStreamer = new FileStreamer("metrics", ctx);
            }
        }
    }
    
	
	/**
	 * Increments the named counter in the json metrics and records it in the text log.
	 *
	 * @param name The counter to increment.
	 */
	public static void inc(String name) {
		jbl.inc(name, metricsStreamer);
		jbl.i("inc " + name, logStreamer);
	}

	/**
	 * Clears the entire metrics log.
	 */
	public static void clear() {
		if (logStreamer != null) {
			logStreamer.clear();
		}
		if (metricsStreamer != null) {
			metricsStreamer.clear();
		}
	}

	/**
	 * Turn the currently tracked metrics into a stringified form.
	 *
	 * @return The json metrics followed by the text log.
	 */	
    public static String stringify() {
    	// The JSON is followed directly by the text log, with no separator.
    	StringBuilder sb = new StringBuilder();
    	if (metricsStreamer != null) {
    		sb.append(metricsStreamer.toString());
    	} else {
    		sb.append("{}");
    	}
    	if (logStreamer != null) {
    		sb.append(logStreamer.toString());
    	}
    	return sb.toString();
    }
}
