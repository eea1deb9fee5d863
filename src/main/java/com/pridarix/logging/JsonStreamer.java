/*
 * Keeps named metrics in "<category>.json" as {"metrics": {key: {"ts": "MM-dd HH:mm", "value":
 * "..."}}}. The outer class's synchronized methods delegate to the inner JsonStream, which holds
 * the parsed root and the metrics object nested inside it. Each put rewrites the whole file, so
 * the file matches memory after every change. Counters are stored as decimal strings and parsed
 * back by getInt. Text lines passed to print are ignored.
 */
package com.pridarix.logging;

import android.content.Context;

import com.pridarix.util.JBLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains a json-based log.
 */
public class JsonStreamer implements ILogStreamer {

    /**
     * Field names used inside each metric entry.
     */
    final static String TS = "ts";
    final static String VALUE = "value";

    static final String TAG = JsonStreamer.class.getSimpleName();

    private JsonStream stream;

    /**
     * Initializes a json-based log stream.
     * 
     * @param category
     *            Name of category to pull to this stream (metrics, messages,
     *            etc).
     */
    JsonStreamer(String category, Context ctx) {
        // The JsonStream constructor already reads the file, so the load() call below reads it a
        // second time.
        stream = new JsonStream(category, ctx);
        load();
    }
    
    public synchronized void load() {
        stream.load();
    }
    
    public void print(int log_level, String tag, String component, String line) {
        // not used in json streams.
    }

    /**
     * Stored as the entry's "ts", the time of its last change; there is no year or seconds, e.g.
     * "03-14 09:05".
     */
    private String getTimestamp() {
        Date date = new Date();
        SimpleDateFormat dt = new SimpleDateFormat("MM-dd HH:mm");
        return dt.format(date);
    }
    
    public void stamp(String event) {
        // just set it with an empty value
        this.set(event, "");
    }

    public synchronized void set(String key, String value) {
        stream.put(key, value);
    }

    public synchronized void inc(String key) {
        // A missing key reads as 0, so the first inc stores "1".
        int value = this.stream.getInt(key);
        stream.put(key, ++value);
    }
    
    public synchronized void dec(String key) {
        int value = this.stream.getInt(key);
        // Never goes below zero; a stored 0 or a negative value such as -3 is written back as "0".
        if (value > 0) {
            stream.put(key, --value);
        }
        // set to zero
        else {
            stream.put(key, 0);
        }
    }

    public synchronized void clear() {
        // reset swaps in an empty metrics object, and save writes {"metrics":{}} to the file.
        stream.reset();
        stream.save();
    }

    public synchronized String toString() {
        // Serializes the in-memory root without reading the file.
        return stream.root.toString();
    }

    /**
     * Internal representation of the JSON log.
     */
    private class JsonStream {
        /**
         * metrics is the same object stored under root's "metrics" key, so changes to it appear in
         * root.toString() and in save().
         */
        private JSONObject root = null;
        private JSONObject metrics = null;
        private File file;

        JsonStream(String category, Context ctx) {
            file = ctx.getFileStreamPath(category + ".json");
            load();
        }

        void put(String key, String value) {
            JSONObject m = null;
            try {
                // Reuses an existing entry so any other fields in it are kept; a missing key
                // throws, and a new entry is made below.
                m = metrics.getJSONObject(key);
            } catch (JSONException e) {
            }
            if (m == null) {
                m = new JSONObject();
            }
            try {
                m.put(TS, getTimestamp());
                m.put(VALUE, value);
                metrics.put(key, m);
                // Every change rewrites the entire document.
                save();
            } catch (JSONException e) {
                JBLog.e("Pridarix", "JSONException: " + e.getMessage());
            }
        }

        void put(String key, int value) {
            // Integers are stored as decimal strings; JSONObject.getInt parses such strings back
            // when they are read.
            this.put(key, Integer.toString(value));
        }
        
        int getInt(String key) {
            try {
                JSONObject m = null;
                m = metrics.getJSONObject(key);
                if (m != null) {
                    // A non-numeric value, such as the "" written by stamp, throws and falls
                    // through to return 0.
                    return m.getInt(VALUE);
                }
            } catch (JSONException e) {
                JBLog.e("Pridarix", "JSONException: " + e.getMessage());
            }   
            return 0;
        }

        void save() {
            try {
                // FileOutputStream truncates the file, so the new JSON replaces the old content
                // completely.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // getBytes uses the platform default charset, while load decodes the bytes as
                    // UTF-8.
                    fos.write(root.toString().getBytes());
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                JBLog.e("Pridarix", "FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                JBLog.e("Pridarix", "IOException: " + e.getMessage());            
            }
        }

        void reset() {
            try {
            metrics = new JSONObject();
            root.put("metrics", metrics);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void load() {
            byte[] bytes = null;
            try {
                // A missing file reports length 0, so bytes stays empty; the open throws, is
                // logged, and the parse below is skipped.
                bytes = new byte[(int) file.length()];
                FileInputStream reader = new FileInputStream(file);
                reader.read(bytes);
                reader.close();
            } catch (FileNotFoundException e) {
                JBLog.e("Pridarix", "FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                JBLog.e("Pridarix", "IOException: " + e.getMessage());
            }
            try {
                if (bytes != null && bytes.length > 0) {
                    // The file bytes are decoded as UTF-8.
                    String json = EncodingUtils.getString(bytes, "UTF-8");
                    root = new JSONObject(json);
                }
            } catch (JSONException e) {
                JBLog.e("Pridarix", "JSONException:" + e.getMessage());
                // Unparseable content is discarded in favour of an empty document.
                root = null;
            }

            if (root == null) {
                root = new JSONObject();
            }

            try {
                // A document without a "metrics" key throws here; on the first load metrics is
                // still null, so the block below creates it.
                metrics = root.getJSONObject("metrics");
            } catch (JSONException e) {
                JBLog.e("Pridarix", "JSONException: " + e.getMessage());
            }
            
            // Attaches an empty metrics object and saves at once, so the file holds {"metrics":{}}
            // from then on.
            if (metrics == null) {
                metrics = new JSONObject();
                try {
                    root.put("metrics", metrics);
                    save();
                } catch (JSONException e) {
                    JBLog.e("Pridarix", "JSONException: " + e.getMessage());
                }
            }
        }
    }
}
