/*
 * Gathers the values the native session setup reads from an Android Context: the app key as chars
 * with its length, the cache and settings directories, a trace log path and a user agent string.
 */
package com.pridarix.spotify;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Config
{
    public final char[] m_appKey = "APP_KEY_PLACEHOLDER".toCharArray();
    public final int m_appKeySize;
    public final String m_cacheLocation;
    public final String m_settingsLocation;
    public final String m_traceFile;
    public final String m_userAgent = "com.pridarix.companion";
    
    public Config(Context context) throws IOException
    {
        // The size always equals the length of the key array above, since it is taken from that
        // array.
        m_appKeySize = m_appKey.length;
        m_cacheLocation = context.getCacheDir().getAbsolutePath();
        m_settingsLocation = context.getFilesDir().getAbsolutePath();
        File traceFileObj = new File(context.getCacheDir(), "spotify.log");
        // Creates the log file only if it is absent, keeping an existing file; an I/O failure is
        // thrown out of the constructor.
        traceFileObj.createNewFile();
        m_traceFile = traceFileObj.getAbsolutePath();
    }
}
