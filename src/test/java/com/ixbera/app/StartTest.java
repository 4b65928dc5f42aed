/*
 * Checks where the splash screen routes, under Robolectric, with a new StandInServer for each
 * test. A fresh install goes through language to login and stores a server setting. A saved driver
 * login reaches the driver home only while a users row with that id exists.
 */
package com.ixbera.app;

import android.app.Application;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void freshInstallStoresSettingsAndReachesLoginThroughLanguage() throws Exception {
        java.util.List<String> screens = new java.util.ArrayList<>();
        // onScreen records each shown activity's simple name in order, so the whole route is
        // compared as one string.
        host.onScreen = activity -> screens.add(activity.getClass().getSimpleName());
        host.launch(SplashActivity.class, null);
        host.settle(3000);

        assertEquals("[SplashActivity, LangActivity, LoginActivity]", screens.toString());
        assertEquals("150", new SharedPrefs(app).getDataPage1("Max Speed Limit"));
    }

    @Test
    public void savedDriverLoginOpensDriverHomeOnlyWhileTheServerVerifiesIt() throws Exception {
        // Row 41 carries this device's id, matching the saved login below.
        server.insert("users", new JSONObject().put("Id", "41").put("Device_Id", Services.getDeviceId(app)));
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId("41");
        prefs.setUserType("Driver");
        host.launch(SplashActivity.class, null);
        host.settle(3000);
        assertTrue(host.current() instanceof DriverMainActivity);

        // Id 42 has no row, so the splash is expected to route to login and clear the saved user
        // id to "".
        prefs.setUserId("42");
        host.launch(SplashActivity.class, null);
        host.settle(3000);
        assertTrue(host.current() instanceof LoginActivity);
        assertEquals("", prefs.getUserId());
    }
}
