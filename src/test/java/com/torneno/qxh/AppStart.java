package com.torneno.qxh;

import com.dravaren.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app (see README "Run the app"): the stub server, the settings pointing at it, the
 * launcher with the four permissions granted, then every activity started; each screen's view
 * tree is printed. Not a test: surefire's default pattern leaves it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StubServer server = ScreenDump.startServer();
        try {
            ScreenDump.grantPermissions();
            ScreenDump.run(3000, 5);
        } finally {
            server.stop();
        }
    }
}
