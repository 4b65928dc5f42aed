/*
 * Drives a taxi app end to end under Robolectric: each test launches a local HTTP server with one
 * passenger row and one driver row, plays one user on the simulated device and plays the other
 * user through raw form posts. The helpers share state across calls: as() picks the device's
 * current user and collects pushes queued for that user, deliver() hands those pushes to the
 * messaging service, and at() feeds a GPS fix. The ride helpers chain server calls so that a
 * request, an accepted request, a started ride, a running ride or a stopped ride exists before a
 * screen opens. Screen assertions go through AppHost, and data assertions go through server tables
 * or the live user objects.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.BackServices.UpdateGps;
import com.ixbera.app.Helpers.CustomRatingBar;
import com.ixbera.app.Helpers.HashtagView;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-21: the ride between a passenger (101) and a driver (201) of the same stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /**
     * The base URL comes from the "ixbera.server" system property, with a local default. Every
     * path below is appended to it, so it must end with a slash.
     */
    private static final String SERVER = System.getProperty("ixbera.server", "http://127.0.0.1:8080/");
    /**
     * A new server is launched before each test and stopped after it, so tables never carry over
     * between tests.
     */
    private StandInServer server;
    private final AppHost host = new AppHost();
    /**
     * The Robolectric application is used as the Context for prefs, services, permissions and
     * location.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the objects that insert returned. The tests read their fields after the app's
     * calls, such as Latitude, Is_Online and Status, and rely on them being the rows the server
     * updates.
     */
    private JSONObject passenger, driver;
    /**
     * This holds pushes collected by as() until deliver() hands them over. It starts empty, so
     * deliver() before any as() sends nothing.
     */
    private JSONArray waiting = new JSONArray();

    @Before
    public void start() throws Exception {
        server = StandInServer.launch();
        // The Device_Id is the id this device reports, so the server sees the app's calls as
        // coming from the registered device. The Token starts as "device-101" until as() swaps in
        // the real one.
        passenger = server.insert("users", new JSONObject().put("Id", "101").put("Category", "Client").put("User_Name", "Pia Passenger")
                .put("Email_Id", "pia@example.com").put("Mobile_No", "0771111111").put("Login_Type", "App").put("Profile_Image", "")
                .put("Corporate", "0").put("Token", "device-101").put("Device_Id", Services.getDeviceId(app)));
        // The driver starts offline with no destination (Is_Online and DT_Active "0"), so the
        // tests can watch the app switch these fields. The stored coordinates differ from the
        // fixes given later, so a position update shows up.
        driver = server.insert("users", new JSONObject().put("Id", "201").put("Category", "Driver").put("User_Name", "Dan Driver")
                .put("Email_Id", "dan@example.com").put("Mobile_No", "0772222222").put("Login_Type", "App").put("Profile_Image", "")
                .put("Vehicle_Id", "1").put("Vehicle_Reg_Number", "CAB-1234").put("Vehicle_Brand", "Toyota").put("Brand_Model", "Prius")
                .put("Car_Image", "").put("Is_Online", "0").put("Trip_Mode", "1").put("DT_Active", "0").put("Share_Status", "1")
                .put("Road_Hire", "1").put("Commission_Block", "0").put("Latitude", "6.9300").put("Longitude", "79.8600")
                .put("Token", "device-201").put("Device_Id", Services.getDeviceId(app)));
        // The server's settings rows are copied into the app's prefs by name, which is where the
        // app reads them instead of fetching them.
        SharedPrefs prefs = new SharedPrefs(app);
        for (JSONObject setting : server.rows("settings"))
            prefs.setDataPage1(setting.getString("Name"), setting.getString("Value"));
        prefs.setLang("en");
    }

    @After
    public void stop() {
        server.stop();
    }

    // ---- the device: who is logged in, where it is, what the server sends it ----

    /** Logs the device in as this user, as a login does; pushes queued for the user until now arrive with deliver(). */
    private void as(JSONObject user) throws Exception {
        // Instance-id initialization needs a FirebaseApp first. The token returned is the one the
        // app will register, so giving it to the user routes that user's pushes to this device.
        String token = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(app)).getToken();
        // Only one user may hold the device token. If the other user got it in an earlier as(),
        // their token goes back to "device-<Id>", so their pushes queue on the server again.
        for (JSONObject u : new JSONObject[]{passenger, driver})
            if (u != user && u.getString("Token").equals(token))
                u.put("Token", "device-" + u.getString("Id"));
        // Pushes are fetched with the token the user had before the swap, because pushes sent
        // while the user was off this device were queued under it. Any earlier undelivered list is
        // dropped.
        waiting = new JSONArray(get("push/" + user.getString("Token")));
        user.put("Token", token);
        // Location permissions are granted here so every screen and service opened after login can
        // read the simulated fixes.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        SharedPrefs prefs = new SharedPrefs(app);
        // User id, category and names go where a login would store them. The app decides the
        // passenger or driver flow from the user type.
        prefs.setUserId(user.getString("Id"));
        prefs.setUserType(user.getString("Category"));
        prefs.setUserData("User_Name", user.getString("User_Name"));
        prefs.setUserData("Email_Id", user.getString("Email_Id"));
    }

    /** Hands the pushes that waited for the user to the app, as Firebase does once the device is online. */
    private void deliver() throws Exception {
        // The pushes are replayed in the order the server queued them. Each one becomes a
        // messaging-event intent carrying the Type, Id and msg extras.
        for (int i = 0; i < waiting.length(); i++) {
            JSONObject m = waiting.getJSONObject(i);
            FirebaseApp.startMessagingService(app, new Intent(FirebaseApp.MESSAGING_EVENT)
                    .putExtra("Type", m.getString("Type")).putExtra("Id", m.getString("Id")).putExtra("msg", m.getString("msg")));
        }
        // The list is cleared so that a second deliver() does not resend the same pushes.
        waiting = new JSONArray();
        // Settling for one second lets the app react, for example by opening or finishing a
        // screen, before the caller asserts.
        host.settle(1000);
    }

    /**
     * A GPS fix goes to the shadow LocationManager. A 5 m accuracy and a current timestamp keep
     * the fix fresh and precise, and speed is in metres per second, so 15 means 54 km/h.
     */
    private void at(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from the shadow clock. Code that judges a fix's age by
        // that clock then sees it as new.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** What another device (the other user's) fetches from the server. */
    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        // The "\A" delimiter makes the Scanner return the whole body as one token.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty body has no token, so an empty string is returned instead of throwing.
            return s.hasNext() ? s.next() : "";
        }
    }

    /** A call of the other user's app. */
    private JSONObject post(String api, String... fields) throws Exception {
        // The access key always goes first. The fields follow as alternating name and value pairs,
        // and an odd count fails at fields[i + 1].
        StringBuilder body = new StringBuilder("Accesskey=" + Services.Accesskey);
        // Only values are URL-encoded. The names used here are plain identifiers.
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "api/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The body must be one JSON object. An empty reply makes s.next() throw instead of
        // returning a value.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    private String requestTo(JSONObject to) throws Exception {
        // The passenger with id 101 requests a ride with cash payment, fixed pick-up and drop
        // points, and an estimate of 220.00. It returns the new request's id for later status
        // calls.
        return post("send_request", "Passenger_Id", "101", "Driver_Id", to.getString("Id"), "Vehicle_Id", "1", "Home_Id", "1",
                "Pick_Latitude", "6.9271", "Pick_Longitude", "79.8612", "Pick_Locations", "Fort Station", "Drop_Latitude", "6.9000",
                "Drop_Longitude", "79.8550", "Drop_Locations", "Wellawatte", "Estimated_Price", "220.00", "Discount_Id", "0",
                "Payment_Type", "Cash", "Courier_Id", "0", "Book_Later_Id", "0").getString("Request_Id");
    }

    /** A ride the driver started on an accepted request. */
    private String startedRide() throws Exception {
        String request = requestTo(driver);
        // The driver's accept comes first. add_driver_ride on the accepted request opens the ride
        // row, whose id is read from the "Ride" object of the reply.
        post("change_request_status", "Request_Id", request, "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        String ride = post("add_driver_ride", "Request_Id", request, "Pick_Latitude", "6.9271", "Pick_Longitude", "79.8612",
                "Pick_Address", "Fort Station", "User_Id", "201").getJSONObject("Ride").getString("Ride_Id");
        return ride;
    }

    /** A ride driven 3.5 km with 2 min waiting and still running, as the driver's meter reports it. */
    private String runningRide() throws Exception {
        String ride = startedRide();
        // The meter's report keeps the ride running ("Stop_Ride" No). The 3.5 km and "00:02:00"
        // give the fare of 166.00 that later tests expect.
        post("update_ride", "Ride_Id", ride, "Distance", "3.5", "Wait_Time", "00:02:00", "Latitude", "6.9100", "Longitude", "79.8560",
                "Stop_Ride", "No", "Drop_Address", "");
        return ride;
    }

    /** A ride driven 3.5 km with 2 min waiting and stopped, as the driver's meter reports it. */
    private String stoppedRide() throws Exception {
        String ride = startedRide();
        // With "Stop_Ride" Yes and a drop address, the ride is closed, so the payment screen can
        // open on it.
        post("update_ride", "Ride_Id", ride, "Distance", "3.5", "Wait_Time", "00:02:00", "Latitude", "6.8950", "Longitude", "79.8560",
                "Stop_Ride", "Yes", "Drop_Address", "Wellawatte");
        return ride;
    }

    private View view(int id) {
        return host.current().findViewById(id);
    }

    private String screen() {
        // AppHost.texts is fed the whole window, so text in the content and the decor is included.
        return AppHost.texts(host.current().getWindow().getDecorView());
    }

    /**
     * Collects EditTexts depth first in layout order. The first test relies on that order to fill
     * name, address, latitude and longitude into the first four fields.
     */
    private static void edits(View root, java.util.List<EditText> out) {
        if (root instanceof EditText)
            out.add((EditText) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                edits(((ViewGroup) root).getChildAt(i), out);
    }

    @Test
    public void driverHomeGoesOnlineTakesAnyModeADestinationSosAndARoadHire() throws Exception {
        as(driver);
        // The fix is given before launch, so the home screen has a position to post at start. The
        // assertion then expects the stored Latitude to become "6.9271".
        at(6.9271, 79.8612, 0);
        host.launch(DriverMainActivity.class, null);
        host.settle(2000);
        assertEquals("6.9271", driver.getString("Latitude"));

        ((CheckBox) view(R.id.cbStatus)).performClick();
        ((Spinner) view(R.id.spHome)).setSelection(2);
        host.settle(1000);
        assertEquals("1", driver.getString("Is_Online"));
        assertEquals("3", driver.getString("Trip_Mode"));

        view(R.id.layoutDt).performClick();
        host.settle(500);
        view(R.id.edtLocation).performClick();
        host.settle(500);
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        edits(host.current().getWindow().getDecorView(), fields);
        String[] place = {"Galle Face", "Galle Road, Colombo", "6.9270", "79.8450"};
        // The dialog's first four fields take the place's name, address, latitude and longitude in
        // that order. It must have at least four fields.
        for (int i = 0; i < 4; i++)
            fields.get(i).setText(place[i]);
        clickButton("OK");
        host.settle(500);
        view(R.id.btnSave).performClick();
        host.settle(1000);
        assertTrue(host.current() instanceof DriverMainActivity);
        assertEquals("1", driver.getString("DT_Active"));
        assertEquals("Galle Face", driver.getString("DT_GPS_Text"));
        // The latitude was typed as "6.9270" but is expected back as "6.927", with the trailing
        // zero dropped.
        assertEquals("6.927", driver.getString("DT_GPS_Latitude"));

        view(R.id.tvEmergency).performClick();
        host.settle(500);
        // The SOS tap should file a help request for user 201 whose comment marks a driver.
        assertEquals("SOS Driver", server.first("help_requests", "User_Id", "201").getString("Comment"));

        view(R.id.btnRoadHire).performClick();
        host.settle(500);
        view(R.id.btnStart).performClick();
        host.settle(1000);
        JSONObject ride = server.first("rides", "Driver_Id", "201");
        // A road hire has no passenger, so its ride row carries Passenger_Id "0". The ride starts
        // at the driver's last fix.
        assertEquals("0", ride.getString("Passenger_Id"));
        assertEquals("Running", ride.getString("Status"));
        assertEquals("6.9271", ride.getString("Pick_Latitude"));
    }

    /**
     * Clicks the first Button among views whose text contains the given text, ignoring case, as
     * findViewsWithText does. If no Button matches, the failure lists the screen's texts.
     */
    private void clickButton(String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        host.current().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + text + " on " + screen());
    }

    @Test
    public void theRequestReachesTheDriverByPushWhoAcceptsAndThePassengerSeesTheDriver() throws Exception {
        java.util.List<Activity> screens = new java.util.ArrayList<>();
        // Every activity the host shows is recorded, so the last assertion can check which ones
        // are still alive.
        host.onScreen = screens::add;
        as(driver);
        at(6.9300, 79.8600, 0);
        host.launch(DriverMainActivity.class, null);
        host.settle(1500);
        // The request is sent after the driver home is up, and the 3.5 s settle gives its push
        // time to arrive and raise the request dialog.
        String request = requestTo(driver);
        host.settle(3500);

        // The request popup is a Dialog and not an activity, so it is found through ShadowDialog
        // instead of host.current().
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Fort Station", ((TextView) popup.findViewById(R.id.tvPickAddress)).getText().toString());
        assertEquals("Yann Texi", ((TextView) popup.findViewById(R.id.tvTripType)).getText().toString());
        popup.findViewById(R.id.tvAcceptRequest).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof TripDriverActivity);
        assertEquals("Accept", server.first("requests", "Id", request).getString("Status"));
        assertTrue(screen().contains("Pia Passenger"));

        as(passenger);
        // Collected under the passenger's old token, the first queued push should be the accept
        // for this request.
        JSONObject told = waiting.getJSONObject(0);
        assertEquals("Request_Accept " + request, told.getString("Type") + " " + told.getString("Id"));
        Intent trip = new Intent(app, TripPassengerActivity.class).putExtra("Request_Id", request).putExtra("Share_Request_Id", "0");
        host.launch(TripPassengerActivity.class, trip);
        host.settle(1500);
        assertTrue(screen(), screen().contains("Dan Driver"));
        assertTrue(screen(), screen().contains("CAB-1234"));

        // The driver arrives. Its notification, tapped on the trip screen, opens a second home (as on a device), which
        // opens the inbox; back home, the passenger opens the trip and goes back: one home is left, and nothing else.
        android.app.NotificationManager notes = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        int before = shadowOf(notes).getAllNotifications().size();
        post("send_arrival", "Request_Id", request, "Share_Request_Id", "0");
        // Waits at most 16 × 250 ms = 4 s for a new notification, and stops as soon as the count
        // grows.
        for (int i = 0; i < 16 && shadowOf(notes).getAllNotifications().size() == before; i++)
            host.settle(250); // the push comes with the Firebase stand-in's next poll, every 2 s
        java.util.List<android.app.Notification> shown = shadowOf(notes).getAllNotifications();
        // The newest notification is the arrival. Sending its content intent stands for the user's
        // tap.
        shown.get(shown.size() - 1).contentIntent.send();
        host.settle(4000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof MessageActivity);
        host.current().onBackPressed();
        host.settle(1500);
        view(R.id.ivRequest).performClick();
        host.settle(1500);
        host.current().onBackPressed();
        host.settle(1500);
        // After the inbox and the trip screen are backed out of, only one undestroyed MainActivity
        // may remain. A duplicate home or a leftover screen would show up in the list.
        assertEquals("[MainActivity]", screens.stream().filter(a -> !a.isDestroyed()).map(a -> a.getClass().getSimpleName())
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void aDeclinedRequestIsPassedOnToTheNextDriver() throws Exception {
        // A second driver is added with only the fields the request flow reads, so the passenger's
        // screen can move on to it.
        server.insert("users", new JSONObject().put("Id", "202").put("Category", "Driver").put("User_Name", "Dora Driver").put("Token", "device-202"));
        as(passenger);
        java.util.ArrayList<com.ixbera.app.DataUtils.DriverVehicleUtils> drivers = new java.util.ArrayList<>();
        // The driver list goes in the intent as a parcelable list. Order matters: 201 gets the
        // first request and 202 gets the next.
        for (String id : new String[]{"201", "202"}) {
            com.ixbera.app.DataUtils.DriverVehicleUtils d = new com.ixbera.app.DataUtils.DriverVehicleUtils();
            d.setUser_Id(id);
            d.setVehicle_Id("1");
            d.setCommission_Block("0");
            d.setUser_Name(server.first("users", "Id", id).getString("User_Name"));
            drivers.add(d);
        }
        host.launch(EstimationTaxiActivity.class, new Intent(app, EstimationTaxiActivity.class).putExtra("Vehicle_Id", "1")
                .putExtra("Pick_Location", new LatLng(6.9271, 79.8612)).putExtra("Drop_Location", new LatLng(6.9, 79.855))
                .putExtra("Home_Id", "1").putExtra("Tariff_Id", "1").putParcelableArrayListExtra("Driver_Id", drivers)
                .putExtra("Drop_Address", "Wellawatte").putExtra("Discount_Code", "").putExtra("Discount_Id", "0").putExtra("IB", "0"));
        host.settle(1500);
        view(R.id.btnConfirm).performClick();
        host.settle(1000);
        JSONObject first = server.first("requests", "Driver_Id", "201");
        // The first driver's queue should start with a New_Request push carrying the id of the
        // request made for them.
        assertEquals("New_Request " + first.getString("Id"), new JSONArray(get("push/device-201")).getJSONObject(0).getString("Type")
                + " " + first.getString("Id"));

        // the first driver declines on his device; the passenger's screen asks the next one
        post("change_request_status", "Request_Id", first.getString("Id"), "Request_Status", "Cancel", "Category", "Driver", "Cancel_Reason", "");
        host.settle(3500);
        // The cancel is read from the live request row. The next driver's request should be
        // Pending and pushed to device-202.
        assertEquals("Cancel", first.getString("Status"));
        assertEquals("Pending", server.first("requests", "Driver_Id", "202").getString("Status"));
        assertEquals("New_Request", new JSONArray(get("push/device-202")).getJSONObject(0).getString("Type"));
        // the declined request can not be accepted any more
        assertEquals("0", post("change_request_status", "Request_Id", first.getString("Id"), "Request_Status", "Accept",
                "Category", "Driver", "Cancel_Reason", "").getString("Status"));
    }

    @Test
    public void theDriverSendsArrivalAndTheMeterStartsAfterTheBoardingTime() throws Exception {
        // The request is sent and accepted before the driver logs in, so the passenger's pushes
        // stay queued under device-101 for the final check.
        String request = requestTo(driver);
        post("change_request_status", "Request_Id", request, "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        as(driver);
        at(6.9272, 79.8611, 0);
        host.launch(TripDriverActivity.class, new Intent(app, TripDriverActivity.class).putExtra("Request_Id", request));
        host.settle(1500);
        view(R.id.ivArrival).performClick();
        host.settle(1000);
        assertEquals("Arrived", server.first("requests", "Id", request).getString("Status"));

        // The 5.5 s settle covers the wait after arrival before the app opens the meter and starts
        // the ride.
        host.settle(5500);
        assertTrue(host.current() instanceof MeterActivity);
        JSONObject ride = server.first("rides", "Request_Id", request);
        assertEquals("Running", ride.getString("Status"));
        // The ride code the server made must be the one saved in the driver's ride prefs.
        assertEquals(ride.getString("Ride_Code"), new SharedPrefs(app).getRideData("Ride_Code"));
        JSONArray told = new JSONArray(get("push/device-101"));
        // The passenger's queue should hold, in order, the accept, the arrival and the meter
        // start.
        assertEquals("Request_Accept Driver_Arrival Meter_Start", told.getJSONObject(0).getString("Type") + " "
                + told.getJSONObject(1).getString("Type") + " " + told.getJSONObject(2).getString("Type"));
    }

    @Test
    public void theMeterStartPushTakesThePassengerFromTheTripScreenToTheMeter() throws Exception {
        // startedRide leaves the accept and meter-start pushes queued for device-101.
        // as(passenger) collects them and deliver() replays them on the open trip screen.
        String ride = startedRide();
        as(passenger);
        host.launch(TripPassengerActivity.class, new Intent(app, TripPassengerActivity.class)
                .putExtra("Request_Id", server.first("rides", "Id", ride).getString("Request_Id")).putExtra("Share_Request_Id", "0"));
        host.settle(1000);
        deliver();
        assertTrue(host.current() instanceof MeterPassengerActivity);
        // The meter screen must open on the ride that was started, passed as its Ride_Id extra.
        assertEquals(ride, host.current().getIntent().getStringExtra("Ride_Id"));
    }

    @Test
    public void thePassengerCancelsWithAReasonAndTheDriverIsTold() throws Exception {
        String request = requestTo(driver);
        post("change_request_status", "Request_Id", request, "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        as(passenger);
        host.launch(TripPassengerActivity.class, new Intent(app, TripPassengerActivity.class).putExtra("Request_Id", request)
                .putExtra("Share_Request_Id", "0"));
        host.settle(1500);
        view(R.id.btnCancel).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof CancelActivity);
        // The cancel screen should list reasons such as "Changed my plans" before anything is
        // typed.
        assertTrue(screen(), screen().contains("Changed my plans"));
        ((EditText) view(R.id.edtReason)).setText("Found another ride");
        view(R.id.btnCancelTrip).performClick();
        host.settle(1500);
        JSONObject row = server.first("requests", "Id", request);
        assertEquals("Reject", row.getString("Status"));
        // The stored reason is expected to be the typed text, then a comma, then "Driver is late".
        assertEquals("Found another ride,Driver is late", row.getString("Cancel_Reason"));
        assertTrue(host.current() instanceof MainActivity);

        // the driver's trip screen hears of it and goes back
        as(driver);
        host.launch(TripDriverActivity.class, new Intent(app, TripDriverActivity.class).putExtra("Request_Id", request));
        host.settle(1000);
        // The trip screen is kept before deliver(), because the cancel push should finish it and
        // host.current() may then point elsewhere.
        Activity trip = host.current();
        deliver();
        assertTrue(trip.isFinishing());
    }

    @Test
    public void theDriverCancelsWithAReasonAndThePassengerGoesHome() throws Exception {
        String request = requestTo(driver);
        post("change_request_status", "Request_Id", request, "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        as(driver);
        host.launch(TripDriverActivity.class, new Intent(app, TripDriverActivity.class).putExtra("Request_Id", request));
        host.settle(1500);
        view(R.id.btnCancelTrip).performClick();
        host.settle(1500);
        assertTrue(screen(), screen().contains("Passenger did not come"));
        view(R.id.btnCancelTrip).performClick();
        host.settle(1500);
        // Nothing is typed, so the stored reason is expected to start with an empty part before
        // the comma.
        assertEquals(",Passenger did not come", server.first("requests", "Id", request).getString("Cancel_Reason"));
        assertTrue(host.current() instanceof DriverMainActivity);

        as(passenger);
        host.launch(TripPassengerActivity.class, new Intent(app, TripPassengerActivity.class).putExtra("Request_Id", request)
                .putExtra("Share_Request_Id", "0"));
        host.settle(1000);
        // The driver's cancel should have left Request_Reject as the passenger's last queued push.
        // Delivering it should send the trip screen home.
        assertEquals("Request_Reject", waiting.getJSONObject(waiting.length() - 1).getString("Type"));
        deliver();
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void theMeterCountsDistanceWaitingAndFareFromPositionsAndStops() throws Exception {
        String request = requestTo(driver);
        post("change_request_status", "Request_Id", request, "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        as(driver);
        double lat = 6.9271;
        at(lat, 79.8612, 0);
        // With Ride_Id "0" and isMeterStart true, the meter screen is expected to create the ride
        // itself. Its row is then looked up by request.
        host.launch(MeterActivity.class, new Intent(app, MeterActivity.class).putExtra("Request_Id", request).putExtra("Ride_Id", "0")
                .putExtra("Pick_Latitude", "6.9271").putExtra("Pick_Longitude", "79.8612").putExtra("Pick_Address", "Fort Station")
                .putExtra("Pick_Location", new LatLng(6.9271, 79.8612)).putExtra("Drop_Location", new LatLng(6.9, 79.855))
                .putExtra("isMeterStart", true));
        host.settle(1500);
        JSONObject ride = server.first("rides", "Request_Id", request);
        // about 2.2 km north at 54 km/h, a fix a second
        for (int i = 0; i < 10; i++) {
            // Each step adds 0.002° of latitude, about 222 m. Ten steps give about 0.02°, or about
            // 2.2 km, which is why the distance must fall between 2.1 and 2.4 km.
            lat += 0.002;
            at(lat, 79.8612, 15);
            host.settle(1000);
        }
        // A zero-speed fix followed by 12 s of settling lets waiting time build up. Together with
        // the 10 s of driving, more than 20 s pass, so a distance post reaches the row.
        at(lat, 79.8612, 0);
        host.settle(12000);
        double km = Double.parseDouble(ride.getString("Distance"));
        assertTrue("distance sent every 20 s: " + km, km > 2.1 && km < 2.4);
        // The on-screen total is read before stopping, because the meter screen goes away after
        // btnStop.
        String shown = MeterActivity.tvTotalAmount.getText().toString();

        view(R.id.btnStop).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof MeterEndActivity);
        assertEquals("Stopped", ride.getString("Status"));
        // Wait_Time is "HH:MM:SS", so substring(6) gives the seconds. For example, "00:00:09"
        // gives 9, which must be at least 5.
        long waited = Long.parseLong(ride.getString("Wait_Time").substring(6));
        assertTrue("waiting " + ride.getString("Wait_Time"), waited >= 5);
        // 100 for the first 2 km, 40 a km after
        double fare = 100 + (Double.parseDouble(ride.getString("Distance")) - 2) * 40;
        assertEquals(String.format("%.2f", fare), ride.getString("Grand_Total"));
        // The shown total may print the fare with up to two decimals, for example "108.8", or
        // differ from it by less than 1, since it was read before the final distance.
        assertTrue(shown + " vs " + fare, shown.endsWith(" " + Math.round(fare * 100) / 100.0) || Math.abs(Double.parseDouble(shown.substring(shown.indexOf(' ') + 1)) - fare) < 1);
        JSONArray told = new JSONArray(get("push/device-101"));
        assertEquals("Meter_Stop", told.getJSONObject(told.length() - 1).getString("Type"));
    }

    @Test
    public void aRunningRideIsResumedFromTheDriverHome() throws Exception {
        // The server already holds a running ride of 3.5 km and 2 minutes when the driver home
        // opens. The home is expected to offer resuming it.
        String ride = runningRide();
        as(driver);
        at(6.9100, 79.8560, 0);
        host.launch(DriverMainActivity.class, null);
        host.settle(2000);
        assertEquals(View.VISIBLE, view(R.id.ivRide).getVisibility());
        view(R.id.ivRide).performClick();
        host.settle(2000);
        assertTrue(host.current() instanceof MeterActivity);
        SharedPrefs prefs = new SharedPrefs(app);
        assertEquals(server.first("rides", "Id", ride).getString("Ride_Code"), prefs.getRideData("Ride_Code"));
        // The reported "00:02:00" is kept in milliseconds: 2 × 60 × 1000 = 120000.
        assertEquals("120000", prefs.getRideData("Wait_Time"));
        // the meter goes on from the 3.5 km and 2 min the server had, the standing car waiting on
        host.settle(3000);
        // Three more seconds of standing should keep the distance at 3.5 km and move the waiting
        // clock only a few seconds past "00:02:0". The total should stay at 166 plus a part of a
        // unit.
        assertEquals("3.5 km", MeterActivity.tvDistance.getText().toString());
        assertTrue(MeterActivity.tvWaitTime.getText().toString().startsWith("00:02:0"));
        assertTrue(MeterActivity.tvTotalAmount.getText().toString(), MeterActivity.tvTotalAmount.getText().toString().startsWith(Services.CURRENCY + " 166."));
    }

    @Test
    public void thePassengerWatchesTheMeterSendsSosSharesTheTripAndSeesTheEnd() throws Exception {
        String ride = runningRide();
        as(passenger);
        host.launch(MeterPassengerActivity.class, new Intent(app, MeterPassengerActivity.class).putExtra("Ride_Id", ride)
                .putExtra("Share_Meter_Id", "0"));
        host.settle(1500);
        // 100 + 1.5 km x 40 + (120 - 60 free) s x 6 a minute
        assertTrue(screen(), screen().contains("166.00"));
        assertTrue(screen(), screen().contains("Dan Driver"));

        view(R.id.tvEmergency).performClick();
        host.settle(500);
        assertEquals("SOS Passenger", server.first("help_requests", "User_Id", "101").getString("Comment"));
        view(R.id.tvTripInfo).performClick();
        // The share tap starts a chooser. The text sent sits in the chooser's EXTRA_INTENT and
        // must be Services.SHARE filled with the ride code and "Ride".
        Intent share = shadowOf(app).peekNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(String.format(Services.SHARE, server.first("rides", "Id", ride).getString("Ride_Code"), "Ride"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        host.settle(500);

        // The driver's side stops the ride through the server. Within 3.5 s the passenger's meter
        // should move to the end screen.
        post("update_ride", "Ride_Id", ride, "Distance", "3.5", "Wait_Time", "00:02:00", "Latitude", "6.9", "Longitude", "79.855",
                "Stop_Ride", "Yes", "Drop_Address", "Wellawatte");
        host.settle(3500);
        assertTrue(host.current() instanceof MeterEndActivity);
    }

    @Test
    public void thePassengerPaysByWalletTheDriverAcceptsItOnceAndTheReceiptIsMailed() throws Exception {
        String ride = stoppedRide();
        // A 500.00 top-up gives the passenger a wallet larger than the 166.00 fare, so the wallet
        // option is shown.
        server.insert("finance", new JSONObject().put("User_Id", "101").put("Amount_Sign", "+").put("Amount", "500.00")
                .put("Descriptions", "Top-up").put("Date", "2026-01-01 10:00").put("Ride_Id", "0").put("Share_Meter_Id", "0"));
        as(passenger);
        at(6.8950, 79.8560, 0);
        host.launch(MeterEndActivity.class, new Intent(app, MeterEndActivity.class).putExtra("Ride_Id", ride).putExtra("Road_Hire", "No"));
        host.settle(1500);
        assertTrue(screen(), screen().contains("166.00"));
        assertEquals(View.VISIBLE, view(R.id.tvWallet).getVisibility());
        view(R.id.tvSave).performClick();
        host.settle(1000);
        // The receipt tap should queue a mail to the passenger's address in the emails table.
        assertEquals("pia@example.com", server.first("emails", "To", "pia@example.com").getString("To"));
        view(R.id.tvWallet).performClick();
        host.settle(1000);

        as(driver);
        host.launch(MeterEndActivity.class, new Intent(app, MeterEndActivity.class).putExtra("Ride_Id", ride).putExtra("Road_Hire", "No"));
        host.settle(1500);
        // Before the passenger's wallet push is delivered, the driver screen still offers cash.
        // The accept button is checked only after deliver().
        assertTrue(screen(), screen().contains("Accept cash"));
        deliver();
        Button accept = (Button) view(R.id.btnAccept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof RateActivity);
        assertEquals("Paid", server.first("rides", "Id", ride).getString("Payment_Status"));
        // 500.00 − 166.00 = 334.00. The second accept_payment should be refused with "0" and leave
        // the total unchanged, so the wallet is charged only once.
        assertEquals("334.00", post("finance_list", "User_Id", "101").getString("Finance_Total"));
        assertEquals("0", post("accept_payment", "Ride_Id", ride, "Payment_Type", "Wallet").getString("Status"));
        assertEquals("334.00", post("finance_list", "User_Id", "101").getString("Finance_Total"));
    }

    @Test
    public void aWalletSmallerThanTheFareIsNotOfferedAndTheCardStaysUnpaid() throws Exception {
        String ride = stoppedRide();
        // A 50.00 balance is below the 166.00 fare, so the wallet option should be gone and a
        // wallet pay notice is expected to be refused.
        server.insert("finance", new JSONObject().put("User_Id", "101").put("Amount_Sign", "+").put("Amount", "50.00")
                .put("Descriptions", "Top-up").put("Date", "2026-01-01 10:00").put("Ride_Id", "0").put("Share_Meter_Id", "0"));
        as(passenger);
        at(6.8950, 79.8560, 0);
        host.launch(MeterEndActivity.class, new Intent(app, MeterEndActivity.class).putExtra("Ride_Id", ride).putExtra("Road_Hire", "No"));
        host.settle(1500);
        assertEquals(View.GONE, view(R.id.tvWallet).getVisibility());
        assertTrue(screen(), !screen().contains("Accept cash"));
        assertEquals("0", post("send_pay_notification", "Ride_Id", ride, "Payment_Type", "Wallet", "Share_Meter_Id", "0",
                "PaymentNo", "").getString("Status"));

        java.util.List<String> screens = new java.util.ArrayList<>();
        // Recording starts just before the card tap, so the list holds only screens opened after
        // it.
        host.onScreen = activity -> screens.add(activity.getClass().getSimpleName());
        view(R.id.tvCard).performClick();
        host.settle(3000);
        // the card checkout's web page takes no money here; the passenger goes back unpaid
        assertEquals("[PaymentActivity]", screens.toString());
        host.current().onBackPressed();
        host.settle(500);
        assertTrue(host.current() instanceof MeterEndActivity);
        // Backing out of the card page should leave the ride Unpaid, with the payment type still
        // Cash.
        assertEquals("Unpaid", server.first("rides", "Id", ride).getString("Payment_Status"));
        assertEquals("Cash", server.first("rides", "Id", ride).getString("Payment_Type"));
        // the next ride's payment screen shows the unpaid one as outstanding
        host.launch(MeterEndActivity.class, new Intent(app, MeterEndActivity.class).putExtra("Ride_Id", stoppedRide()).putExtra("Road_Hire", "No"));
        host.settle(1500);
        assertEquals("LKR 166.00", ((TextView) view(R.id.tvOutAmount)).getText().toString());
    }

    @Test
    public void thePassengerRatesTheDriverWithStarsATagAndAComment() throws Exception {
        as(passenger);
        host.launch(RateActivity.class, new Intent(app, RateActivity.class).putExtra("User_Id", "201"));
        host.settle(1500);
        assertTrue(screen(), screen().contains("Dan Driver"));
        ((CustomRatingBar) view(R.id.customRating)).setScore(4);
        HashtagView tags = (HashtagView) view(R.id.hashtagView);
        // The tag view should hold exactly two tags. The second one, "Clean car", is picked.
        assertEquals(2, tags.getChildCount());
        tags.getChildAt(1).performClick();
        ((EditText) view(R.id.etComments)).setText("Smooth ride");
        view(R.id.btnSubmit).performClick();
        host.settle(1500);
        JSONObject rating = server.first("ratings", "Rated_Id", "201");
        assertEquals("4.0 Clean car Smooth ride 101", rating.getString("Rating") + " " + rating.getString("Rate_Tag") + " "
                + rating.getString("Comments") + " " + rating.getString("Passenger_Id"));
        assertTrue(host.current() instanceof MainActivity);
        // The driver has only this rating, so the average shown in the profile equals it.
        assertEquals("4.0", post("user_profile", "User_Id", "201").getString("Rate"));
    }

    @Test
    public void theDriversPositionIsPostedInTheBackground() throws Exception {
        as(driver);
        at(6.9400, 79.8700, 0);
        host.launch(DriverMainActivity.class, null);
        host.settle(2000);
        // The first fix is expected back in the stored Latitude as "6.94", with the trailing zeros
        // dropped.
        assertEquals("6.94", driver.getString("Latitude"));
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        // The background GPS service should be the first, and here the only, running service.
        assertEquals(UpdateGps.class.getName(), am.getRunningServices(10).get(0).service.getClassName());
        // the driver drives on; the service posts the new position after its gap (6 s, then every 10 s)
        at(6.9500, 79.8800, 0);
        // The 17 s settle spans the 6 s first gap and the 10 s one after it, so the moved fix has
        // been posted by the end.
        host.settle(17000);
        assertEquals("6.95", driver.getString("Latitude"));
        assertEquals("79.88", driver.getString("Longitude"));
    }

    @Test
    public void theGpsServiceKeepsOneScheduleAndPostsNothingOnceStopped() throws Exception {
        as(driver);
        java.util.List<String> posts = new java.util.ArrayList<>();
        // The server's update_gps handler is replaced here, so every post records its latitude and
        // still gets Status "1".
        server.on("update_gps", r -> {
            posts.add(r.get("Latitude"));
            return new JSONObject().put("Status", "1");
        });
        // stopped within the six seconds before its first schedule: nothing is posted afterwards
        Intent service = new Intent(app, UpdateGps.class);
        app.startService(service);
        host.settle(1000);
        at(6.9400, 79.8700, 0);
        host.settle(500);
        app.stopService(service);
        host.settle(500);
        // Idling the main looper for 30 s runs any delayed task left by the stopped service. An
        // empty list proves that stopService cancelled its schedule.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        host.settle(1000);
        assertEquals("[]", posts.toString());
        // started twice: one post per gap (6 s, then 10 s)
        app.startService(service);
        // A second start on a running service must not add a second schedule, otherwise the list
        // would hold an extra post.
        app.startService(service);
        host.settle(1000);
        at(6.9500, 79.8800, 0);
        host.settle(500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        host.settle(1000);
        assertEquals("[6.95]", posts.toString());
    }
}
