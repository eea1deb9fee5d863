/*
 * Reads a menu definition from an asset JSON file, builds an AudioMenu from it and binds it, at
 * most once per process, keeping the menu in a static field.
 */
package com.pridarix.awv2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioMenuTest {

    private static boolean run = false;
    /**
     * Static reference keeps the bound menu reachable after doTest returns.
     */
    private static AudioMenu rootMenu;

    public static void doTest(Context context) {

        // The flag is set before loading, so a failed load is not retried on later calls.
        if (run) {
            return;
        }
        run = true;

        StringBuilder menuData = new StringBuilder();
        try (InputStream inputStream = context.getAssets().open("karen_menu_v3.json");
             InputStreamReader isr = new InputStreamReader(inputStream)) {

            char buffer[] = new char[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = isr.read(buffer)) > 0) {
                menuData.append(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // After a read failure the text may be partial; a parse error is printed and no menu is
        // bound.
        try {
            JSONObject json = new JSONObject( menuData.toString() );

            rootMenu = AudioMenu.load(context, json);
            rootMenu.bind();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
