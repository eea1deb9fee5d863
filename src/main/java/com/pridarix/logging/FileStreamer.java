/*
 * Appends tab-separated log lines to a per-category ".log" file in the app's private files
 * directory, and drops about the oldest third of the file once it reaches 50 KB. One
 * BufferedWriter, opened in append mode by load(), is shared by every method. toString, purge and
 * clear close that writer and reopen it through load(), so a fresh writer always points at the
 * current file after it is read, replaced or deleted. print runs purge before each write and
 * flushes after it.
 */
package com.pridarix.logging;

import android.content.Context;

import com.pridarix.util.JBLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Maintains a text-based log.
 */
class FileStreamer implements ILogStreamer {
    /**
     * Captured once at construction and written as the third column of every line.
     */
    private final int pid;
    private File file;
    private BufferedWriter writer;
    
    FileStreamer(String category, Context ctx) {
        System.currentTimeMillis();
        
        // For example, category "metrics" resolves to "metrics.log" inside the app's private files
        // directory.
        file = ctx.getFileStreamPath(category + ".log");
        pid = android.os.Process.myPid();

        load();
    }

    /**
     * Returns the full contents of the stream, converted to text.
     */
    public String toString() {
        String result = null;

        try {
            // Closing flushes any buffered text, so file.length() and the read below see every
            // line written so far.
            if(writer != null) {
                writer.close();
                writer = null;
            }
            int len = (int)file.length();
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
            // An empty file gives a zero-length buffer, read returns 0, and the result is an empty
            // string rather than null.
            byte[] buffer = new byte[len];
            ByteArrayOutputStream output = null;
            try {
                if(is.read(buffer) >= 0) {
                    output = new ByteArrayOutputStream(len);
                    output.write(buffer);
                }
            } finally {
                // Runs in finally, so the append writer is reopened even when the read throws and
                // later prints keep working.
                load();
                is.close();
            }
            
            if (output != null) {
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                result = output.toString();
            }
        } catch (FileNotFoundException e) {
            JBLog.e("Pridarix", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            JBLog.e("Pridarix", "IOException: " + e.getMessage());            
        }
        
        
        return result;
    }
    
    /**
     * Purge the oldest results.
     */
    private void purge() {
        // Purging starts at 51,200 bytes; smaller files return at once.
        final int maxAllowed = (1024 * 50); 
        if (file.length() < maxAllowed) {
            return;
        }
        // For example, a 60,000-byte file gives erase = 20,000.
        long erase = file.length() / 3; // (erase 1/3 of the file)
                                        // so we don't result in purge again on
                                        // next write
        BufferedReader reader = null;
        BufferedWriter tmpWriter = null;
        try {
            long chars = 0;
            String line;
            // Close the currently open file writer before opening a new one.
            if(writer != null) {
                writer.close();
                writer = null;
            }
            reader = new BufferedReader(new FileReader(file));
            File tmpFile = new File(file.getAbsolutePath() + ".tmp");
            tmpWriter = new BufferedWriter(new FileWriter(tmpFile, false));

            line = reader.readLine();
            // Skips whole lines until the counted characters reach erase; the count leaves out
            // line separators. With 99-character lines and erase 20,000, 203 lines are dropped
            // (202 × 99 = 19,998 is still short).
            while (chars < erase && line != null) {
                chars += line.length();
                line = reader.readLine();
            }
            
            while (line != null) {
                // The lines that remain are copied in order, each ended by the platform line
                // separator.
                tmpWriter.write(line);
                tmpWriter.newLine();
                line = reader.readLine();
            }
            reader.close();
            tmpWriter.close();
            
            // replace the log with the trimmed copy
            file.delete();
            tmpFile.renameTo(file);
            // done with transfer, restart logging to the file
            this.load();
        } catch (FileNotFoundException e) {
            JBLog.e("Pridarix", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            JBLog.e("Pridarix", "IOException: " + e.getMessage());            
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (tmpWriter != null) {
                    tmpWriter.close();
                }
            } catch (IOException e) {
                JBLog.e("Pridarix", "IOException: " + e.getMessage());
            }
            if (writer == null) {
                this.load();
            }
        }
    }
    
    /**
     * Append mode keeps existing lines; if opening fails, the error is logged and the field keeps
     * its earlier value.
     */
    public void load() {
        try {
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (FileNotFoundException e) {
            JBLog.e("Pridarix", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            JBLog.e("Pridarix", "IOException: " + e.getMessage());            
        }
    }

    public void print(int log_level, String tag, String component, String line) {
        // Reopens lazily when an earlier load failed or another method left the writer closed.
        if (writer == null) {
            load();
        }
        if (writer != null) {
            Date date = new Date();
            // The date and time columns carry no year or seconds, e.g. "03-14" and "09:05".
            SimpleDateFormat d = new SimpleDateFormat("MM-dd");
            SimpleDateFormat t = new SimpleDateFormat("HH:mm");
            String s_date = d.format(date);
            String s_time = t.format(date);

            // Tabs inside fields become three spaces, so a tab only ever separates columns.
            String ltag = tag.replace("\t", "   ");
            String lcomp = component.replace("\t", "   ");
            String lline = line.replace("\t", "   ");

            try {
                // purge may close and replace the writer, so the write below must use the field as
                // it stands after this call.
                purge();
                // Example line: "03-14\t09:05\t1234\t64\tPridarix\tmetrics\tinc foo", where 64 is
                // the Metric level.
                writer.write(s_date + "\t" + s_time + "\t" + pid + "\t" + log_level + "\t" + ltag + "\t" + lcomp + "\t" + lline);
                writer.newLine();
                // Flushing every line keeps file.length() current for the next purge check and for
                // toString.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Metric calls have no effect on the text log.
     */
    public void set(String name, String value) {}
    public void inc(String name) {}
    public void dec(String name) {}
    /**
     * Closes the writer, deletes the file and reopens an empty one in its place.
     */
    public void clear() {
        try {
            writer.close();
        } catch (IOException e) {
            JBLog.e("Pridarix", "IOException: " + e.getMessage());
        }
        file.delete();
        load();
    }
    public void stamp(String name) {}

}
