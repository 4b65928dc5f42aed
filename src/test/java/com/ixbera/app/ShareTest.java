/*
 * Drives the app's shared-ride screens end to end under Robolectric, against a StandInServer whose
 * rows the tests both seed and inspect. Each test seeds rows, makes one side the app's user with
 * login, and drives activities through AppHost, settling its clock after each step. It then
 * asserts on server rows, screen fields, dialogs, toasts, or pushes read back with pushesOf, while
 * post plays the other party's phone through the same API. Rows come back as live JSONObjects: a
 * test keeps a row from insert or first and reads it again after later requests, and a put on a
 * returned row edits the stored row.
 */
package com.ixbera.app;

import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Helpers.SharedPrefs;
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
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences the app reads for language, the logged-in user and the copied server settings;
     * they are written before any screen is launched.
     */
    private final SharedPrefs prefs = new SharedPrefs(app);
    /**
     * This device's Firebase token; login copies it into the chosen user's row in place of that
     * row's token string.
     */
    private String token;

    @Before
    public void start() throws Exception {
        // The server must be up before rows are inserted, and the settings loop at the end reads
        // the server's settings table, so this order is required.
        server = StandInServer.launch();
        // getInstance needs an initialised FirebaseApp, so the Robolectric application is
        // registered first and the token is read from that instance.
        token = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(app)).getToken();
        // The driver row carries the vehicle, seat count and position that the share screens read.
        // Its Seats of 3 is what the offer screen's seat spinner is expected to preselect, and its
        // Token string is the key pushesOf would use for this driver.
        server.insert("users", new JSONObject().put("Id", "51").put("Category", "Driver").put("User_Name", "Dilan").put("Mobile_No", "0771234567")
                .put("Login_Type", "App").put("Profile_Image", "").put("Vehicle_Id", "1").put("Vehicle_Reg_Number", "CAB-1234")
                .put("Vehicle_Brand", "Bajaj").put("Brand_Model", "RE").put("Seats", "3").put("Share_Status", "1").put("Commission_Block", "0")
                .put("Latitude", "6.9001").put("Longitude", "79.8501").put("Token", "driver-phone"));
        // The client row has no vehicle fields; its Token string is the key the tests pass to
        // pushesOf to read what the server pushed to the passenger.
        server.insert("users", new JSONObject().put("Id", "61").put("Category", "Client").put("User_Name", "Nimal")
                .put("Mobile_No", "0719876543").put("Token", "passenger-phone"));
        prefs.setLang("en");
        // Each settings row is copied into the prefs by its Name and Value, so screens that read
        // server settings find them without a start screen having run.
        for (JSONObject setting : server.rows("settings"))
            prefs.setDataPage1(setting.getString("Name"), setting.getString("Value"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Makes a seeded user the app's user. The row's Token becomes this device's token, while the
     * other user keeps its token string for pushesOf. The id must be one of the rows inserted in
     * start.
     */
    private void login(String id, String type) throws Exception {
        server.first("users", "Id", id).put("Token", token);
        prefs.setUserId(id);
        prefs.setUserType(type);
    }

    /** A driver's offer from (6.9000, 79.8500) by a leg at (6.9020, 79.8560) to (6.9040, 79.8540), as the driver's offer screen stores it. */
    private JSONObject offer(String seats) throws Exception {
        // One leg lies east of the straight line from start to stop; its Leg_Id, position and
        // address mirror what the driver test below saves from its third map tap.
        JSONArray legs = new JSONArray().put(new JSONObject().put("Leg_Id", "1").put("Latitude", "6.902").put("Longitude", "79.856").put("Address", "Leg road"));
        // Seats_Offer is the seat count given, Booked_Seats starts at 0 and Share_Ride_Status "1"
        // is the active state that deactivation is expected to turn into "0". The returned row is
        // the stored one and carries the Id the tests read.
        return server.insert("share_rides", new JSONObject().put("Driver_Id", "51").put("Trip_Name", "Morning run").put("Start_Date", "2030-01-01")
                .put("Start_Time", "08:00:00").put("Seats_Offer", seats).put("Booked_Seats", "0").put("Share_Ride_Status", "1")
                .put("Start_Latitude", "6.9").put("Start_Longitude", "79.85").put("Start_Address", "Start road").put("Stop_Latitude", "6.904")
                .put("Stop_Longitude", "79.854").put("Stop_Address", "Stop road").put("Estimate_Distance", "1.3").put("Ride_Distance", "0")
                .put("Last_Latitude", "").put("Last_Longitude", "").put("Legs", legs));
    }

    private JSONObject request(String rideId, String status) throws Exception {
        // Inserts a seat request from the client to the driver with the given status, with pick
        // and drop between the offer's start and stop. Request_Time is now in milliseconds, which
        // the late-request case later pushes back to age it.
        return server.insert("share_requests", new JSONObject().put("Share_Ride_Id", rideId).put("Passenger_Id", "61").put("Driver_Id", "51")
                .put("Status", status).put("Pick_Latitude", "6.901").put("Pick_Longitude", "79.851").put("Pick_Locations", "Pick lane")
                .put("Drop_Latitude", "6.9035").put("Drop_Longitude", "79.8545").put("Drop_Locations", "Drop lane").put("Home_Id", "2")
                .put("Vehicle_Id", "1").put("Estimated_Price", "130.00").put("Payment_Type", "Cash").put("Request_Time", System.currentTimeMillis()));
    }

    /** A tap on the stand-in map's view at a place. */
    private static void tap(GoogleMap map, View view, LatLng p) {
        // Projects a latitude and longitude to view pixels around the camera target, so the touch
        // lands where the map would draw that point.
        CameraPosition c = map.getCameraPosition();
        // Pixels per degree: 256 tile pixels times density times 2^zoom over 360 degrees. At
        // density 1 and zoom 15 that is 256 × 32768 / 360 ≈ 23302, so 0.001° from the target is
        // about 23 px.
        float scale = 256f * view.getResources().getDisplayMetrics().density * (float) Math.pow(2, c.zoom) / 360f;
        float x = view.getWidth() / 2f + (float) ((p.longitude - c.target.longitude) * scale);
        // Screen y grows downward, so a point north of the target needs a smaller y and the
        // latitude offset is subtracted.
        float y = view.getHeight() / 2f - (float) ((p.latitude - c.target.latitude) * scale);
        long t = SystemClock.uptimeMillis();
        // Down and up go to the same point 50 ms apart, so the gesture reads as a tap and not as a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void click(Dialog dialog, int id) {
        // A missing id gives a NullPointerException from performClick.
        dialog.findViewById(id).performClick();
    }

    /** What the other side's phone posts (the driver's app, in the passenger's test). */
    private String post(String api, String... fields) throws Exception {
        // Builds a form body that always starts with Accesskey=x. Fields are read as name, value
        // pairs, so an odd count runs past the array end. Only values are URL-encoded as UTF-8, so
        // ("Cancel_Reason", "") adds &Cancel_Reason= .
        StringBuilder body = new StringBuilder("Accesskey=x");
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        // The base comes from the ixbera.server system property when set, else a local default,
        // and "api/" plus the API name is appended.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ixbera.server", "http://127.0.0.1:8080/") + "api/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole response as one token; an empty body
        // makes next() throw NoSuchElementException.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /**
     * Returns, as one string, what the server holds under the push path for a token string; tests
     * search it with contains for a push type.
     */
    private static String pushesOf(String phone) throws Exception {
        URL url = new URL(System.getProperty("ixbera.server", "http://127.0.0.1:8080/") + "push/" + phone);
        try (Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    @Test
    public void driverOffersSharedRideWithLegsThenDeactivatesIt() throws Exception {
        // As the driver, the offer screen opens in its create state, with confirm visible and the
        // seat spinner preset from the driver row's Seats.
        login("51", "Driver");
        ScheduleTripActivity trip = host.launch(ScheduleTripActivity.class, null);
        host.settle(1500);
        assertEquals(View.VISIBLE, trip.btnConfirm.getVisibility());
        assertEquals("3", trip.spSeats.getSelectedItem());

        trip.edtTripName.setText("Morning run");
        // Each picker dialog is accepted with its positive button, keeping its default value.
        trip.tvDate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        trip.tvTime.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The legs screen takes taps in order, start then stop then leg; the asserts below show
        // this, since the saved start is the first tap and the saved leg has the third tap's
        // longitude.
        trip.layoutLegs.performClick();
        host.settle(500);
        ScheduleSelectActivity select = (ScheduleSelectActivity) host.current();
        View mapView = select.mapFragment.getView();
        tap(select.mMap, mapView, new LatLng(6.9, 79.85));
        tap(select.mMap, mapView, new LatLng(6.904, 79.854));
        tap(select.mMap, mapView, new LatLng(6.902, 79.856));
        // Draw then Submit must return to the same offer screen instance with exactly one leg.
        select.btnDraw.performClick();
        select.btnSubmit.performClick();
        host.settle(500);
        assertTrue(host.current() == trip);
        assertEquals(1, trip.legsArrayList.size());

        // Confirm saves the offer and moves to the driver home. The saved row is then checked
        // against the taps within 1e-4 degrees.
        trip.btnConfirm.performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof DriverMainActivity);
        JSONObject ride = server.first("share_rides", "Driver_Id", "51");
        assertEquals("Morning run", ride.getString("Trip_Name"));
        assertEquals("3", ride.getString("Seats_Offer"));
        assertEquals(6.9, Double.parseDouble(ride.getString("Start_Latitude")), 1e-4);
        assertEquals(79.856, ride.getJSONArray("Legs").getJSONObject(0).getDouble("Longitude"), 1e-4);

        // With an active offer stored, a fresh offer screen opens in edit form showing Deactivate.
        // Confirming in the yes dialog is expected to set the same ride row's status to "0".
        trip = host.launch(ScheduleTripActivity.class, null);
        host.settle(1500);
        assertEquals(View.VISIBLE, trip.btnDeActive.getVisibility());
        assertEquals("Morning run", trip.edtTripName.getText().toString());
        trip.btnDeActive.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnYes);
        host.settle(1500);
        assertEquals("0", ride.getString("Share_Ride_Status"));
        assertTrue(host.current() instanceof DriverMainActivity);
    }

    @Test
    public void passengerBooksSeatAndIsTakenToTheTripWhenTheDriverAccepts() throws Exception {
        // Two seats are offered and none is booked, which is why the ride list below shows "2 of
        // 2".
        JSONObject ride = offer("2");
        login("61", "Client");
        PassengerMapShareActivity map = host.launch(PassengerMapShareActivity.class,
                new android.content.Intent(app, PassengerMapShareActivity.class).putExtra("Home_Name", "Yann Share").putExtra("Home_Id", "5"));
        host.settle(1500);
        View mapView = map.mapFragment.getView();
        // The first tap sets the pickup and the second the drop, both between the offer's start
        // and stop. After vehicle position 1 is chosen and the clock settles, shareJsonArray holds
        // JSON text whose first entry is this ride.
        tap(map.mMap, mapView, new LatLng(6.901, 79.851));
        host.settle(300);
        tap(map.mMap, mapView, new LatLng(6.9035, 79.8545));
        map.spVehicle.setSelection(1, false);
        host.settle(1500);
        assertEquals(ride.getString("Id"), new JSONArray(map.shareJsonArray).getJSONObject(0).getString("Share_Ride_Id"));

        map.btnBookNow.performClick();
        host.settle(1500);
        EstimationShareActivity estimate = (EstimationShareActivity) host.current();
        // The estimate for this short trip, about half a kilometre in a straight line, is expected
        // to be 100.00. The same amount is later stored as the request's Estimated_Price.
        assertEquals("LKR 100.00", estimate.tvPrice.getText().toString());
        estimate.btnConfirm.performClick();
        host.settle(1000);
        SelectShareRideActivity select = (SelectShareRideActivity) host.current();
        View row = select.rcRides.getChildAt(0);
        assertEquals("2 of 2", ((TextView) row.findViewById(R.id.tvSeats)).getText().toString());
        // Ticking the row's checkbox selects the ride; Book Now then stores a Pending request to
        // that ride's driver.
        row.findViewById(R.id.cbGetRideSelected).performClick();
        select.btnBookNow.performClick();
        host.settle(1000);
        JSONObject req = server.first("share_requests", "Share_Ride_Id", ride.getString("Id"));
        assertEquals("Pending", req.getString("Status"));
        assertEquals("51", req.getString("Driver_Id"));
        assertEquals("100.00", req.getString("Estimated_Price"));

        // post plays the driver's phone accepting the request. After 4 s of settling, the
        // passenger is expected to be on the trip screen for this request with the vehicle's
        // registration shown, and the ride to have one booked seat.
        post("change_share_request_status", "Share_Request_Id", req.getString("Id"), "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "");
        host.settle(4000);
        TripPassengerActivity trip = (TripPassengerActivity) host.current();
        assertEquals(req.getString("Id"), trip.getIntent().getStringExtra("Share_Request_Id"));
        assertTrue(AppHost.texts(trip.getWindow().getDecorView()).contains("CAB-1234"));
        assertEquals("1", ride.getString("Booked_Seats"));
    }

    @Test
    public void noSharedRideOnTheRouteRefusesBooking() throws Exception {
        offer("2");
        login("61", "Client");
        PassengerMapShareActivity map = host.launch(PassengerMapShareActivity.class,
                new android.content.Intent(app, PassengerMapShareActivity.class).putExtra("Home_Name", "Yann Share").putExtra("Home_Id", "5"));
        host.settle(1500);
        // Both taps are near 7.29, 80.63, roughly 97 km from the offer at 6.90, 79.85, so no offer
        // matches. Booking shows the toast and the map screen stays current.
        tap(map.mMap, map.mapFragment.getView(), new LatLng(7.2906, 80.6337));
        host.settle(300);
        tap(map.mMap, map.mapFragment.getView(), new LatLng(7.2926, 80.6357));
        map.spVehicle.setSelection(1, false);
        host.settle(1500);
        map.btnBookNow.performClick();
        assertEquals("At your location share rides not available", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() == map);
    }

    @Test
    public void driverAcceptsSeatRequestFromPushAndIsRefusedWhenNoSeatIsLeft() throws Exception {
        // One seat and two pending requests for it, so only the first acceptance can succeed.
        JSONObject ride = offer("1");
        JSONObject first = request(ride.getString("Id"), "Pending");
        JSONObject second = request(ride.getString("Id"), "Pending");
        login("51", "Driver");
        // The Type and Id extras make the driver home open a popup for that request. The test
        // checks the pick address and trip type shown in it.
        host.launch(DriverMainActivity.class, new android.content.Intent(app, DriverMainActivity.class)
                .putExtra("Type", "New_Share_Request").putExtra("Id", first.getString("Id")));
        host.settle(1500);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Pick lane", ((TextView) popup.findViewById(R.id.tvPickAddress)).getText().toString());
        assertEquals("Yann Share", ((TextView) popup.findViewById(R.id.tvTripType)).getText().toString());
        // Accepting books the seat: the status becomes Accepted, Booked_Seats becomes 1, and a
        // Share_Request_Accept push goes to the passenger's token.
        click(popup, R.id.tvAcceptRequest);
        host.settle(1000);
        assertEquals("Accepted", first.getString("Status"));
        assertEquals("1", ride.getString("Booked_Seats"));
        assertTrue(pushesOf("passenger-phone").contains("Share_Request_Accept"));

        ((DriverMainActivity) host.current()).getSingleShareRequest(second.getString("Id"));
        host.settle(1000);
        // Accepting the second request, fetched by getSingleShareRequest, finds no seat left. It
        // is expected to toast, set the request to Cancel and leave Booked_Seats at 1.
        click(ShadowDialog.getLatestDialog(), R.id.tvAcceptRequest);
        host.settle(1000);
        assertEquals("No seats left on this ride", ShadowToast.getTextOfLatestToast());
        assertEquals("Cancel", second.getString("Status"));
        assertEquals("1", ride.getString("Booked_Seats"));

        // a seat request past the share alert gap: the passenger has been told all drivers are busy
        JSONObject late = request(offer("1").getString("Id"), "Pending").put("Request_Time", System.currentTimeMillis() - 31000);
        // The late request belongs to a fresh one-seat offer and is backdated by 31000 ms (31 s)
        // through a put on its stored row. When the server pushes it to driver 51, the app is
        // expected to refuse it with a toast.
        server.push("51", "New_Share_Request", late.getString("Id"), "New share ride request");
        host.settle(3000);
        assertEquals("This request is no longer open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driverCancelsAPassengersSeatFromTheMeterWithAReason() throws Exception {
        // One of two seats is already booked by an Accepted request, so cancelling must bring
        // Booked_Seats back to 0.
        JSONObject ride = offer("2").put("Booked_Seats", "1");
        JSONObject req = request(ride.getString("Id"), "Accepted");
        login("51", "Driver");
        MeterShareActivity meter = host.launch(MeterShareActivity.class,
                new android.content.Intent(app, MeterShareActivity.class).putExtra("Share_Ride_Id", ride.getString("Id")));
        host.settle(1500);
        // Cancel on the first passenger row opens the reasons screen with two reasons. Confirming
        // without a choice is expected to store the first reason after a comma, set the request to
        // Reject and push Share_Request_Reject.
        meter.rvShare.getChildAt(0).findViewById(R.id.btnCancelTrip).performClick();
        host.settle(1500);
        CancelActivity cancel = (CancelActivity) host.current();
        assertEquals("[Passenger did not come, Wrong pickup address]", cancel.cancelList.toString());
        cancel.btnCancelTrip.performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof DriverMainActivity);
        assertEquals("Reject", req.getString("Status"));
        assertEquals(",Passenger did not come", req.getString("Cancel_Reason"));
        assertEquals("0", ride.getString("Booked_Seats"));
        assertTrue(pushesOf("passenger-phone").contains("\"Type\":\"Share_Request_Reject\""));
    }

    /**
     * Feeds one GPS fix to the shadow LocationManager. Speed 10 m/s and accuracy 5 m are set, and
     * both the wall-clock time and the elapsed-realtime stamp give the fix a current age.
     */
    private static void drive(LocationManager lm, double lat, double lng) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lng);
        at.setSpeed(10);
        at.setAccuracy(5);
        at.setTime(System.currentTimeMillis());
        at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(at);
    }

    @Test
    public void driverRunsTheSharedMeterForAPassengerAndAcceptsThePayment() throws Exception {
        JSONObject ride = offer("2").put("Booked_Seats", "1");
        JSONObject req = request(ride.getString("Id"), "Accepted");
        login("51", "Driver");
        // The permission and an enabled GPS provider are set, and a first fix is given, before the
        // meter opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        drive(lm, 6.9, 79.85);
        MeterShareActivity meter = host.launch(MeterShareActivity.class,
                new android.content.Intent(app, MeterShareActivity.class).putExtra("Share_Ride_Id", ride.getString("Id")));
        host.settle(1500);
        assertEquals(View.VISIBLE, meter.layoutMainTrip.getVisibility());
        // Start opens the trip. Arrival on the passenger row sets Arrived and pushes
        // Share_Driver_Arrival, and the row's own Start then creates a share_meters row in
        // Started.
        meter.btnStart.performClick();
        meter.rvShare.getChildAt(0).findViewById(R.id.btnArrival).performClick();
        host.settle(1000);
        assertEquals("Arrived", req.getString("Status"));
        assertTrue(pushesOf("passenger-phone").contains("Share_Driver_Arrival"));

        meter.rvShare.getChildAt(0).findViewById(R.id.btnStart).performClick();
        host.settle(1500);
        JSONObject m = server.first("share_meters", "Share_Request_Id", req.getString("Id"));
        assertEquals("Started", m.getString("Status"));
        // Ten fixes 0.003° of latitude apart: 10 × 0.003 = 0.03°, about 0.03 × 111.2 ≈ 3.34 km,
        // which the assert below accepts within 0.1 km.
        for (int i = 1; i <= 10; i++) {
            drive(lm, 6.9 + i * 0.003, 79.85);
            host.settle(600);
        }
        host.settle(1000);
        meter.rvShare.getChildAt(0).findViewById(R.id.btnStop).performClick();
        host.settle(1500);
        assertEquals("Stopped", m.getString("Status"));
        double km = Double.parseDouble(m.getString("Distance"));
        assertEquals(3.33, km, 0.1);
        // The price is expected as 100 + (km − 2) × 50 with two decimals in US format; for km =
        // 3.33 that is 100 + 1.33 × 50 = 166.50.
        assertEquals(String.format(java.util.Locale.US, "%.2f", 100 + (km - 2) * 50), m.getString("Distance_Price"));
        assertTrue(pushesOf("passenger-phone").contains("Share_Meter_Stop"));

        MeterEndActivity end = (MeterEndActivity) host.current();
        assertEquals("LKR " + m.getString("Distance_Price"), end.tvTotalAmount.getText().toString());
        // the passenger's phone pays the seat by wallet; the push shows the driver the wallet's accept button
        server.insert("finance", new JSONObject().put("User_Id", "61").put("Amount_Sign", "+").put("Amount", "1000.00").put("Ride_Id", "0").put("Share_Meter_Id", "0"));
        // The inserted finance row gives the passenger 1000.00, enough for the fare. post then
        // plays the passenger's phone asking to pay this meter by wallet, which should relabel the
        // driver's accept button.
        post("send_pay_notification", "Ride_Id", "0", "Share_Meter_Id", m.getString("Id"), "Payment_Type", "Wallet", "PaymentNo", "");
        host.settle(3000);
        assertEquals("Accept Payment Via Wallet", end.btnAccept.getText().toString());
        end.btnAccept.performClick();
        host.settle(2000);
        // Accepting marks the meter Paid and the request Completed, and returns to the meter
        // screen. Finance_Total is expected to be 1000 minus the fare, e.g. 1000 − 166.50 =
        // 833.50. The new finance row's Date must match yyyy-MM-dd HH:mm:ss.
        assertEquals("Paid", m.getString("Status"));
        assertEquals(String.format(java.util.Locale.US, "%.2f", 1000 - Double.parseDouble(m.getString("Distance_Price"))),
                new JSONObject(post("finance_list", "User_Id", "61")).getString("Finance_Total"));
        assertTrue(server.first("finance", "Share_Meter_Id", m.getString("Id")).getString("Date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Completed", req.getString("Status"));
        assertTrue(host.current() instanceof MeterShareActivity);

        // the passenger mails the seat's receipt from the end screen
        login("61", "Client");
        // The client row gets an email address. Relaunching the end screen with the meter id and
        // saving is expected to add an emails row whose subject is "Receipt " plus the meter's
        // Passenger_Ride_Code.
        server.first("users", "Id", "61").put("Email_Id", "nimal@example.com");
        host.launch(MeterEndActivity.class, new android.content.Intent(app, MeterEndActivity.class).putExtra("Ride_Id", "0")
                .putExtra("Road_Hire", "No").putExtra("Share_Meter_Id", m.getString("Id")));
        host.settle(1500);
        host.current().findViewById(R.id.tvSave).performClick();
        host.settle(1000);
        assertEquals("Receipt " + m.getString("Passenger_Ride_Code"), server.first("emails", "To", "nimal@example.com").getString("Subject"));
    }
}
