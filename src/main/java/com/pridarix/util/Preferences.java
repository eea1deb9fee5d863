/*
 * Finds an app's shared preferences XML file by building its path under the system data directory.
 * It then either logs the file line by line or seeds it from a bundled asset with the same name.
 * The path is data/<package>/shared_prefs/<name>.xml below Environment.getDataDirectory(). For
 * name "settings", the file is settings.xml there and the asset is shared_prefs/settings.xml.
 */
package com.pridarix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class Preferences {

	private static final String TAG = Preferences.class.getSimpleName();

    private static final String SHARED_PREFS_DIR = "shared_prefs";

    private static File getPreferencesDir(Context context) {
        return new File(new File(Environment.getDataDirectory(), "data/" + context.getPackageName()),
                SHARED_PREFS_DIR);
    }
    
    public static File getSharedPrefsFile(Context context, String name) {
    	return new File(getPreferencesDir(context), name + ".xml");
    }

    /** 
     * Will print out the preferences file. 
     */
    public static void print(Context context, String name) {
    	try {
	        File file = getSharedPrefsFile(context, name);
	        // A missing file is logged with its absolute path; read errors are printed, not
	        // thrown.
	        if(file.exists()){
	            InputStream is = new FileInputStream(file);
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            while (true){
	                String line = br.readLine();
	                if (line == null) break;
	                JBLog.i(TAG, line);
	            }
	            br.close();
	        }else{
	            JBLog.i(TAG, file.getAbsolutePath() + " doesn't exist");
	        }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    

    /**
     * Creates the shared preferences file in the /data/.../ from your shared_prefs asset template
     * if it doesn't exist yet.
     */
    public static void override(Context context, String name) {
    	File file = getSharedPrefsFile(context, name);
    	try {
	
	    	// An existing file is never touched, so this only seeds a first copy and never
	    	// overwrites saved values.
	    	if(!file.exists()){
	    	    file.createNewFile();
	    	    OutputStream os = new FileOutputStream(file);
	    	    BufferedWriter bw =  new BufferedWriter(new OutputStreamWriter(os));
	    	    BufferedReader br = null;
	    	    try {
	    	    
				AssetManager am = context.getAssets();
				InputStream is = am.open(SHARED_PREFS_DIR + "/" + name + ".xml");
				br = new BufferedReader(new InputStreamReader(is));
	    	    
	    	    while (true){
	    	        int oneChar = br.read();
	    	        if (oneChar == -1) break;
	    	        bw.write(oneChar);
	    	    }
	
	    	    bw.flush();
	    	    } finally {
	    	        try {
	    	            // The nested finally closes the writer even if closing the reader throws.
	    	            if (br != null) br.close();
	    	        } finally {
	    	            bw.close();
	    	        }
	    	    }
	    	}
    	} catch (IOException e) {
            // Any IOException, including a missing asset, deletes the file, so no empty or partial
            // copy is left and the next call tries again.
            file.delete();
            e.printStackTrace();    		
    	}

    }
}
