/*
 * Robolectric tests that drive the app's calling and push features end to end against a local
 * server started by StandInServer. Each test seeds server tables such as users, qb_users,
 * requests, call_logs and messages, and writes the signed-in user into SharedPrefs. It then opens
 * screens through AppHost and lets them run with settle. The checks cover the visible texts, the
 * rows the app writes (qb_calls, call_logs) and the pushes recorded against each device token. A
 * fresh server is launched before every test and stopped after it, and the chat login and current
 * call session are cleared first.
 */
package com.ixbera.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.Performer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Reassigned in startServer, so each test talks to its own freshly launched server.
     */
    private StandInServer server;
    /**
     * JUnit 4 builds a new test instance per test, so every test also gets its own AppHost with no
     * screens carried over.
     */
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
    }

    @After
    public void stopServer() {
        // QBChatService and WebRtcSessionManager are process-wide instances fetched through
        // getInstance and outlive this test object. Logging out and dropping the session here
        // keeps the next test from starting already signed in to calls or inside a call.
        QBChatService.getInstance().logout();
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
        server.stop();
    }

    /** The user as a login leaves them: a user row with this device's token, and the SharedPrefs. */
    private void loggedIn(String id, String name, String type) throws Exception {
        // Reads this device's Firebase token, initialising the app first, so the stored user row
        // carries the same token the app itself holds.
        String token = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(app)).getToken();
        server.insert("users", new JSONObject().put("Id", id).put("User_Name", name).put("Mobile_No", "0771234567")
                .put("Category", type).put("Token", token).put("Device_Id", Services.getDeviceId(app)));
        // These are the preference values a signed-in user has; tests call this before launching
        // any screen.
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId(id);
        prefs.setUserType(type);
        prefs.setUserData("User_Name", name);
    }

    /** Another user, on another device, signed up to calls there. */
    private void otherUser(String id, String name, String type) throws Exception {
        // The Token is a made-up "device-of-" + id, which is exactly the key pushesOf later
        // queries; no Device_Id is set for this user.
        server.insert("users", new JSONObject().put("Id", id).put("User_Name", name).put("Mobile_No", "0779876543")
                .put("Category", type).put("Token", "device-of-" + id));
        // The qb_users row signs this user up to calls: login is the app user Id and tags is "ID"
        // + id. Leaving it out, as calleeNotSignedUpToCallsIsToldAndNotRung does, makes calling
        // this user fail.
        server.insert("qb_users", new JSONObject().put("login", id).put("password", "12345678").put("full_name", name).put("tags", "ID" + id));
    }

    private String pushesOf(String token) throws Exception {
        // The "\\A" delimiter makes next() return the whole response body in one token. The tests
        // expect a JSON array here, "[]" when the device got no push.
        try (InputStream in = new URL(Services.SERVER + "push/" + token).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    private String screen() {
        // Flattens every text under the current window into one string, each in brackets, e.g.
        // "[Support Desk] [Calling (audio)...] [Hang up]".
        return AppHost.texts(host.current().getWindow().getDecorView());
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals the given text exactly.
     * It returns that click's result, or false when no view matches, so siblings are still
     * searched after a false.
     */
    private boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // must make sure the row is on screen first. That is why the drawer is scrolled before its
        // row is clicked.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void passengerCallsAnAdminWhoseDeviceGetsTheCallPush() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        otherUser("1", "Support Desk", "Client");
        // As after a login: the home stores the name from the profile only once it has signed up to calls.
        server.first("users", "Id", "41").put("Email_Id", "nimal@example.com").put("Login_Type", "App");
        new SharedPrefs(app).setUserData("User_Name", "");
        host.launch(MainActivity.class, null);
        // Gives the home time to sign the user up to calls; the toast and isLoggedIn below both
        // come from that step.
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
        // The screen text is passed as the assertion message so a failure shows what was actually
        // displayed.
        assertTrue(screen(), screen().contains("[Support Desk] [Calling (audio)...] [Hang up]"));
        JSONObject call = server.rows("qb_calls").get(0);
        // Logins wraps each callee login in commas, ",1," here, which is the form the other tests
        // look rows up by, e.g. ",51,".
        assertEquals(",1,", call.getString("Logins"));
        assertEquals("ringing", call.getString("State"));
        // Info carries the caller's display name from prefs as JSON, the name the callee's screen
        // and notification later show.
        assertEquals("{\"name\":\"Nimal Perera\"}", call.getString("Info"));
        assertEquals("41", server.rows("call_logs").get(0).getString("Caller"));
        assertTrue(pushesOf("device-of-1").contains("\"Type\":\"QB_Call\""));

        // The hang-up button is found by its text because the test does not refer to it by an id.
        click(host.current().getWindow().getDecorView(), "Hang up");
        host.settle(1000);
        assertEquals("hangup", call.getString("State"));
        assertTrue(host.current() instanceof AdminListActivity);
    }

    @Test
    public void videoCallToADriverFromTheDriverDetails() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        otherUser("51", "Kamal Silva", "Driver");
        host.launch(MainActivity.class, null);
        host.settle(4000);
        // As the fleet screen opens a driver's details.
        host.launch(DriverDetailsActivity.class, new Intent(app, DriverDetailsActivity.class).putExtra("Request", false).putExtra("Driver_Id", "51"));
        host.settle(1000);
        // ivCall1 on the details screen starts a video call, unlike ivCall on the help and trip
        // screens, which start audio calls.
        host.current().findViewById(R.id.ivCall1).performClick();
        host.settle(2500);
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(screen(), screen().contains("[Kamal Silva] [Calling (video)...]"));
        assertEquals("QB_CONFERENCE_TYPE_VIDEO", server.first("qb_calls", "Logins", ",51,").getString("Type"));
        assertTrue(pushesOf("device-of-51").contains("\"Type\":\"QB_Call\""));
    }

    @Test
    public void passengerCallsTheDriverFromTheTripScreen() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        otherUser("51", "Kamal Silva", "Driver");
        // Puts the driver in trip mode with a vehicle and a position before the trip screen reads
        // the row.
        server.first("users", "Id", "51").put("Trip_Mode", "1").put("Vehicle_Reg_Number", "CAB-1234").put("Latitude", "6.93").put("Longitude", "79.86");
        // Kamal accepted Nimal's request (the row as SEND_REQUEST and CHANGE_REQUEST_STATUS leave it).
        String request = server.insert("requests", new JSONObject().put("Passenger_Id", "41").put("Driver_Id", "51").put("Home_Id", "1")
                .put("Pick_Latitude", "6.9271").put("Pick_Longitude", "79.8612").put("Pick_Locations", "Fort Station").put("Status", "Accept")).getString("Id");
        host.launch(MainActivity.class, null);
        host.settle(4000);
        // Request_Id is the Id the server assigned to the inserted request; Share_Request_Id "0"
        // is passed alongside it.
        host.launch(TripPassengerActivity.class, new Intent(app, TripPassengerActivity.class).putExtra("Request_Id", request).putExtra("Share_Request_Id", "0"));
        host.settle(1500);
        assertTrue(screen(), screen().contains("Kamal Silva"));

        host.current().findViewById(R.id.ivCall).performClick();
        host.settle(2500);
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(screen(), screen().contains("[Kamal Silva] [Calling (audio)...]"));
        assertEquals("ringing", server.first("qb_calls", "Logins", ",51,").getString("State"));
        assertTrue(pushesOf("device-of-51").contains("\"Type\":\"QB_Call\""));
    }

    @Test
    public void calleeNotSignedUpToCallsIsToldAndNotRung() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        // This user has a push token but no qb_users row, so the app cannot find them for a call.
        // The test expects an error toast, no call log and an empty push list, "[]".
        server.insert("users", new JSONObject().put("Id", "1").put("User_Name", "Support Desk").put("Token", "device-of-1"));
        host.launch(AdminListActivity.class, null);
        host.settle(1500);
        row(host.current().findViewById(R.id.rvHelp), 0, R.id.ivCall).performClick();
        host.settle(1500);
        assertEquals("Entity you are looking for was not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof AdminListActivity);
        assertTrue(server.rows("call_logs").isEmpty());
        assertEquals("[]", pushesOf("device-of-1"));
    }

    @Test
    public void driverOpensTheCallPushAnswersAndTheCallerHangsUp() throws Exception {
        loggedIn("51", "Kamal Silva", "Driver");
        server.insert("qb_users", new JSONObject().put("login", "51").put("password", "12345678").put("full_name", "Kamal Silva").put("tags", "ID51"));
        otherUser("41", "Nimal Perera", "Client");
        // Kamal is at home when Nimal rings.
        java.util.List<android.app.Activity> screens = new java.util.ArrayList<>();
        // Records every activity the host shows, so the end of the test can count home screens
        // that are still alive.
        host.onScreen = screens::add;
        host.launch(DriverMainActivity.class, null);
        host.settle(4000);
        // Nimal's app rings Kamal (its call screen starts the session, SEND_PUSH tells Kamal's device).
        String caller = server.first("qb_users", "login", "41").getString("Id");
        // Performer.post plays the caller's side: the session start, then the push the caller's
        // app sends through SEND_PUSH.
        Performer.post("qb_call_start", "SessionId", "s-1", "Caller", caller, "Opponents", server.first("qb_users", "login", "51").getString("Id"),
                "Type", "QB_CONFERENCE_TYPE_AUDIO", "Info", "{\"name\":\"Nimal Perera\"}");
        Performer.post("send_push", "Accesskey", Services.Accesskey, "User_Id", "51", "Login_User_Id", "41");
        host.settle(3000);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Incoming call from Nimal Perera", shadowOf(notification).getContentText());
        // Sending the notification's PendingIntent does what tapping the notification would do.
        notification.contentIntent.send();
        host.settle(8000);
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(screen(), screen().contains("[Nimal Perera] [Incoming audio call] [Accept] [Reject]"));

        // Accept is clicked by its text, like Hang up above.
        click(host.current().getWindow().getDecorView(), "Accept");
        host.settle(1000);
        JSONObject call = server.first("qb_calls", "SessionId", "s-1");
        assertEquals("accepted", call.getString("State"));
        assertTrue(screen(), screen().contains("[Connected] [Hang up]"));

        // The caller ends the call; "By" names the caller's qb_users Id.
        Performer.post("qb_call_state", "SessionId", "s-1", "State", "hangup", "By", caller);
        host.settle(2500);
        assertTrue(ShadowToast.showedToast("Call ended"));
        // After the call ends the app goes back to the home, and the count below checks that no
        // second, undestroyed DriverMainActivity was left behind.
        assertTrue(host.current() instanceof DriverMainActivity);
        // the call ended over the home, which is the one home open
        assertEquals(1, screens.stream().filter(a -> a instanceof DriverMainActivity && !a.isDestroyed()).count());
    }

    @Test
    public void callHistoryShowsAnsweredCallAndCallsBack() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        otherUser("51", "Kamal Silva", "Driver");
        // Kamal called Nimal earlier, and Nimal answered.
        long time = System.currentTimeMillis() - 3600_000;
        // A past call from the driver (51) to the passenger (41), an hour ago by Time; Date_Time
        // is the text the history row is expected to show.
        server.insert("call_logs", new JSONObject().put("Caller", "51").put("Callee", "41").put("Time", time).put("Date_Time", "2024-05-02 10:15:00"));
        // The call's session row for the same call: hung up but answered, stamped 400 ms after the
        // log's Time.
        server.insert("qb_calls", new JSONObject().put("SessionId", "s-0").put("CallerLogin", "51").put("Logins", ",41,")
                .put("State", "hangup").put("Answered", true).put("Time", time + 400));
        host.launch(MainActivity.class, null);
        host.settle(4000);

        host.current().findViewById(R.id.layoutDrawer).performClick();
        RecyclerView drawer = host.current().findViewById(R.id.rvNavDrawer);
        // Scrolling first lets the holder at position 5 be laid out, so row() does not get a null
        // holder.
        drawer.scrollToPosition(5);
        host.settle(500);
        // Position 5 in the navigation drawer is the entry that opens call history.
        row(drawer, 5, R.id.layoutDrawer).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof CallHistoryActivity);
        RecyclerView calls = host.current().findViewById(R.id.rvCall);
        String callId = server.rows("call_logs").get(0).getString("Id");
        // Each history row shows the log's server Id, the direction, the other user's name and the
        // Date_Time text.
        assertEquals("[" + callId + "] [Receive] [Kamal Silva] [2024-05-02 10:15:00]", AppHost.texts(calls));

        row(calls, 0, R.id.layoutCall).performClick();
        // Picks the first item of the dialog the row opens, which here rings the other user back.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        host.settle(2500);
        assertTrue(host.current() instanceof CallActivity);
        assertTrue(screen(), screen().contains("[Kamal Silva] [Calling (audio)...]"));
        // The call back writes a new qb_calls row with the passenger (41) as CallerLogin and the
        // driver in Logins.
        assertEquals(",51,", server.first("qb_calls", "CallerLogin", "41").getString("Logins"));
        assertTrue(pushesOf("device-of-51").contains("\"Type\":\"QB_Call\""));
    }

    @Test
    public void adminMessagePushOpensTheInbox() throws Exception {
        loggedIn("41", "Nimal Perera", "Client");
        host.launch(MainActivity.class, null);
        host.settle(2000);
        // Nimal opens Help and comes back home, whose push receiver is registered again.
        host.current().findViewById(R.id.layoutHelp).performClick();
        host.settle(1000);
        host.current().onBackPressed();
        host.settle(500);
        // An admin sends Nimal a message.
        JSONObject msg = server.insert("messages", new JSONObject().put("User_Id", "41").put("Title", "Fare update")
                .put("Image", "").put("Message", "Night fares start at 10 pm.").put("Date", "2024-06-01 18:30:00"));
        // Delivers an Admin_Msg push to user 41 carrying the new message's Id and title, which
        // should bring up the inbox over the home.
        server.push("41", "Admin_Msg", msg.getString("Id"), "Fare update");
        host.settle(3000);

        assertTrue(host.current() instanceof MessageActivity);
        // The inbox lists a welcome message the test never inserted before the new one, and shows
        // each Date as day, short month and year.
        assertEquals("[Welcome] [01 Jan 2024] [Thank you for riding with us. Call us from Help any time.] "
                + "[Fare update] [01 Jun 2024] [Night fares start at 10 pm.]", AppHost.texts(host.current().findViewById(R.id.rvMsg)));
        host.current().onBackPressed();
        host.settle(500);
        // String.valueOf(host.current()) names the screen actually shown if back did not return to
        // MainActivity.
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
    }
}
