/*
 * Host part (not app code): starts the app as a phone would (README, "Start"): Bluetooth on with a
 * Mini Jambox stand-in connected, the account server stand-in running, then the launcher activity
 * from the manifest; services are created as the app starts them. Prints the screen it reaches
 * and writes a PNG of it to target/start.png.
 */
package com.pridarix.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
        try {
            Activity a = host.launch();
            a = host.idle(3000);
            System.out.println("=== Screen reached ===\n" + host.screen(a));
            host.png(a, new File("target/start.png"));
            System.out.println("=== PNG: target/start.png ===");
        } finally {
            host.stop();
        }
    }
}
