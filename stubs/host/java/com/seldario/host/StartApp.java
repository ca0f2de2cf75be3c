package com.seldario.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app from its launcher against the API server
 * replacement, prints the activity in front and its texts, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        long t0 = System.currentTimeMillis();
        host.waitFor(() -> System.currentTimeMillis() > t0 + 3000);
        Activity front = host.front();
        System.out.println("In front: " + front.getClass().getName());
        for (String text : AppHost.texts(front.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        AppHost.screenshot(front, png);
        System.out.println("Screen saved to " + png.getPath());
    }
}
