/*
 * Host part (not app code): on a phone the data folder (Environment.getDataDirectory(), /data)
 * holds each app's own folder at data/<package>, with its shared_prefs. Robolectric gives the app
 * its folder elsewhere on this machine; AppHost makes a data folder that holds it (a link) at
 * data/<package>, and this shadow answers with that folder, so paths the app builds from it reach
 * its files as on a phone.
 */
package com.pridarix.stubs;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {

    private static File data = new File("/data");

    @Implementation
    protected static File getDataDirectory() {
        return data;
    }

    /** Makes the phone's data folder for the app's own folder. */
    static void install(ApplicationInfo app) throws IOException {
        data = new File(app.dataDir + "-data");
        File own = new File(data, "data/" + app.packageName);
        Files.createDirectories(own.getParentFile().toPath());
        Files.createSymbolicLink(own.toPath(), new File(app.dataDir).toPath());
    }
}
