package com.ixbera.app;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;
import com.quickblox.chat.QBChatService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
    }

    @After
    public void stopServer() {
        QBChatService.getInstance().logout();
        server.stop();
    }

    /** The user as a login leaves them: a user row with this device's token, and the SharedPrefs. */
    private void loggedIn(String id, String name, String type) throws Exception {
        String token = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(app)).getToken();
        server.insert("users", new JSONObject().put("Id", id).put("User_Name", name).put("Mobile_No", "0771234567")
                .put("Category", type).put("Token", token).put("Device_Id", Services.getDeviceId(app)));
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId(id);
        prefs.setUserType(type);
        prefs.setUserData("User_Name", name);
    }

    /** Another user, on another device, signed up to calls there. */
    private void otherUser(String id, String name, String type) throws Exception {
        server.insert("users", new JSONObject().put("Id", id).put("User_Name", name).put("Mobile_No", "0779876543")
                .put("Category", type).put("Token", "device-of-" + id));
        server.insert("qb_users", new JSONObject().put("login", id).put("password", "12345678").put("full_name", name).put("tags", "ID" + id));
    }

    private String pushesOf(String token) throws Exception {
        try (InputStream in = new URL(Services.SERVER + "push/" + token).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void passengerCallsAnAdminWhoseDeviceGetsTheCallPush() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        otherUser("1", "Support Desk", "Client");
        host.launch(MainActivity.class, null);
        host.settle(4000);
        assertEquals("Voice Login Success", ShadowToast.getTextOfLatestToast());
        assertTrue(QBChatService.getInstance().isLoggedIn());

        host.current().findViewById(R.id.layoutHelp).performClick();
        host.settle(1000);
        host.current().findViewById(R.id.ivCall).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof AdminListActivity);
        RecyclerView admins = host.current().findViewById(R.id.rvHelp);
        assertEquals("[Admin list]", AppHost.texts(host.current().findViewById(R.id.tvTitle)));
        assertEquals("[Support Desk]", AppHost.texts(admins));
        row(admins, 0, R.id.ivCall).performClick();
        host.settle(2500);

        assertTrue(host.current() instanceof CallActivity);
        assertTrue(AppHost.texts(host.current().getWindow().getDecorView()), AppHost.texts(host.current().getWindow().getDecorView())
                .contains("[Support Desk] [Calling (audio)...] [Hang up]"));
        JSONObject call = server.rows("qb_calls").get(0);
        assertEquals(",1,", call.getString("Logins"));
        assertEquals("ringing", call.getString("State"));
        assertEquals("41", server.rows("call_logs").get(0).getString("Caller"));
        assertTrue(pushesOf("device-of-1").contains("\"Type\":\"QB_Call\""));
    }
}
