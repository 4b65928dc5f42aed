/*
 * The start command: starts the stand-in server, then runs the app in its host (Robolectric) from SplashActivity,
 * following each screen the app opens, printing it and saving a picture under target/screens/.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixbera.host;

import com.ixbera.app.SplashActivity;
import com.ixbera.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.launch();
        try {
            AppHost host = new AppHost();
            File dir = new File("target/screens");
            int[] screens = {0};
            host.onScreen = activity -> {
                try {
                    AppHost.show(activity, dir, ++screens[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            host.launch(SplashActivity.class, null);
            int seen;
            do {
                seen = screens[0];
                host.settle(4000);
            } while (seen != screens[0] && screens[0] < 12);
        } finally {
            server.stop();
        }
    }
}
