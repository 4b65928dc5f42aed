/*
 * Robolectric tests of a logged-in passenger's booking flows. Each starts from a fresh
 * StandInServer holding passenger 51, a saved session for that id and a simulated GPS location.
 * Tests add driver rows with driver(), reach the home screen through the splash screen and open a
 * tile's map, then act on the screens' own fields or on the map by turning LatLng points into
 * touch pixels. host.waitFor waits for a stated condition and host.settle for a fixed time;
 * assertions read screens, toasts and server rows, while Performer.post and server.push play the
 * driver's side. DeviceGeocoder answers every reverse geocode with one list the test can set.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;
import com.quickblox.core.server.Performer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Passenger booking: from a logged-in passenger's home. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = BookingTest.DeviceGeocoder.class)
public class BookingTest {

    /** The device's geocoder: names every point with the address the test gives (none by default). */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so stopServer resets it; an empty list means no address for any point.
         */
        static List<android.location.Address> answer = new java.util.ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored: every call gets the same list object.
            return answer;
        }
    }

    StandInServer server;
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInPassenger() throws Exception {
        server = StandInServer.launch();
        // Passenger 51, with a Device_Id equal to what Services.getDeviceId computes for this app,
        // Max_Radius 5 and IB 1; the home test checks that IB reaches the saved user data.
        server.insert("users", new JSONObject().put("Id", "51").put("Category", "Client").put("User_Name", "Nimal Perera")
                .put("Email_Id", "nimal@example.lk").put("Mobile_No", "0771234567").put("Login_Type", "App").put("Profile_Image", "")
                .put("Max_Radius", "5").put("IB", "1").put("Commission_Block", "0").put("Device_Id", Services.getDeviceId(app)));
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        // The saved id and type let the splash screen open the passenger home without a login,
        // which home() waits for.
        prefs.setUserId("51");
        prefs.setUserType("Client");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given one location; the map test expects the pickup to start at its
        // latitude.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.9271);
        here.setLongitude(79.8612);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    @After
    public void stopServer() {
        DeviceGeocoder.answer = new java.util.ArrayList<>();
        server.stop();
    }

    /** A driver as registration, UPDATE_GPS and the online switch leave it: vehicle type, last position, online. */
    void driver(String id, String vehicleId, double lat, double lng, String commissionBlock) throws Exception {
        // Every driver is online, has a token and a Toyota Axio, and gets a mobile number built
        // from the id, for example 0770000061 for 61; tests change single fields afterwards
        // through server.first.
        server.insert("users", new JSONObject().put("Id", id).put("Category", "Driver").put("User_Name", "Driver " + id)
                .put("Vehicle_Id", vehicleId).put("Vehicle_Brand", "Toyota").put("Brand_Model", "Axio").put("Vehicle_Reg_Number", "CAB-" + id)
                .put("Login_Type", "App").put("Profile_Image", "").put("Mobile_No", "07700000" + id).put("Commission_Block", commissionBlock)
                .put("Latitude", String.valueOf(lat)).put("Longitude", String.valueOf(lng)).put("Token", "token-" + id).put("Is_Online", "1"));
    }

    MainActivity home() throws Exception {
        host.launch(SplashActivity.class, null);
        // Waits until the home screen shows a non-empty user name, that is until the profile has
        // loaded, not only until MainActivity exists.
        host.waitFor(() -> host.current() instanceof MainActivity && ((TextView) host.current().findViewById(R.id.tvUserName)).length() > 0);
        host.settle(500);
        return (MainActivity) host.current();
    }

    PassengerMapActivity openTile(MainActivity main, int position) throws Exception {
        RecyclerView rv = main.findViewById(R.id.rvHome);
        // Measuring and laying out within fixed 1000 by 2000 bounds makes the RecyclerView bind
        // its rows, so findViewHolderForAdapterPosition can return the tile.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivHome).performClick();
        // The map counts as ready once its vehicle spinner has entries.
        host.waitFor(() -> host.current() instanceof PassengerMapActivity && ((PassengerMapActivity) host.current()).spVehicle.getCount() > 0);
        host.settle(500);
        return (PassengerMapActivity) host.current();
    }

    static void tapMap(GoogleMap map, View view, LatLng at) {
        CameraPosition camera = map.getCameraPosition();
        // Pixels per degree at the camera's zoom: 256 times density times 2 to the zoom, over 360.
        // At density 1 and zoom 15 this is 256 * 32768 / 360, about 23302, so a point 0.001
        // degrees east of the target lands about 23 px right of the centre.
        float scale = 256f * view.getResources().getDisplayMetrics().density * (float) Math.pow(2, camera.zoom) / 360f;
        float x = view.getWidth() / 2f + (float) ((at.longitude - camera.target.longitude) * scale);
        // Screen y grows downward, so a higher latitude gives a smaller y; the same scale serves
        // both axes.
        float y = view.getHeight() / 2f - (float) ((at.latitude - camera.target.latitude) * scale);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A long press on the marker at from, then a move to to: the stand-in map's drag. */
    static void dragMap(GoogleMap map, View view, LatLng from, LatLng to) {
        CameraPosition camera = map.getCameraPosition();
        float scale = 256f * view.getResources().getDisplayMetrics().density * (float) Math.pow(2, camera.zoom) / 360f;
        float x0 = view.getWidth() / 2f + (float) ((from.longitude - camera.target.longitude) * scale);
        // The press starts 2 px above the marker's projected point.
        float y0 = view.getHeight() / 2f - (float) ((from.latitude - camera.target.latitude) * scale) - 2;
        float x1 = view.getWidth() / 2f + (float) ((to.longitude - camera.target.longitude) * scale);
        float y1 = view.getHeight() / 2f - (float) ((to.latitude - camera.target.latitude) * scale);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The move comes 1000 ms after the press, so the press counts as long before the marker
        // moves; the up 100 ms later ends the drag at the target.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static View mapView(Activity a) {
        // The map fragment's view receives the synthetic touches.
        return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** Picks a vehicle and lets the app run until the driver fetch that it starts (none for home 3) has answered. */
    void pickVehicle(PassengerMapActivity map, int position) throws Exception {
        // Keeps the old list reference: the wait below ends only when the activity assigns a new
        // list object, so an in-place change to the old list would not end it.
        Object before = map.driverVehicleList;
        // Passing false selects without animation.
        map.spVehicle.setSelection(position, false);
        host.settle(500);
        // Home_Id 3 starts no driver fetch, so it ends the wait at once.
        host.waitFor(() -> map.Home_Id.equals("3") || map.driverVehicleList != before);
        host.settle(500);
    }

    @Test
    public void passengerHomeShowsProfileSliderTilesAndPendingRequest() throws Exception {
        // An accepted request for passenger 51 makes the home show the request button and hide the
        // ride one; clicking it opens the trip screen.
        server.insert("requests", new JSONObject().put("Passenger_Id", "51").put("Driver_Id", "61").put("Status", "Accept"));
        MainActivity main = home();

        assertEquals("Nimal Perera", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vpHomeSlider)).getAdapter().getCount());
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.rvHome)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivRequest).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivRide).getVisibility());
        assertEquals("1", new SharedPrefs(app).getUserData("IB"));
        // A token was written to the passenger's row during start-up.
        assertTrue(server.first("users", "Id", "51").getString("Token").length() > 0);

        main.findViewById(R.id.ivRequest).performClick();
        host.settle(500);
        assertTrue(host.current() instanceof TripPassengerActivity);
    }

    @Test
    public void pickupFromGpsDestinationByTapAndPlacesNearbyDriversShown() throws Exception {
        // Of these drivers only 61 should be listed for the vehicle at position 2: 62 has the
        // right type but is far away, and 63 is near but of type 1.
        driver("61", "2", 6.9300, 79.8600, "0");
        driver("62", "2", 7.2000, 80.6000, "0");
        driver("63", "1", 6.9280, 79.8620, "0");
        PassengerMapActivity map = openTile(home(), 0);
        assertEquals(6.9271, map.pickLatLng.latitude, 1e-6);
        // Drags the pickup marker from the GPS location to a new point; the pickup must follow to
        // within 1e-4 degrees.
        dragMap(map.mMap, mapView(map), map.pickLatLng, new LatLng(6.9265, 79.8605));
        host.settle(300);
        assertEquals(79.8605, map.pickLatLng.longitude, 1e-4);

        pickVehicle(map, 2);
        assertEquals(1, map.driverVehicleList.size());
        assertEquals("61", map.driverVehicleList.get(0).getUser_Id());
        assertEquals("Car is 1 mins away", map.tvVehicleStatus.getText().toString());

        // A tap elsewhere on the map sets the destination.
        tapMap(map.mMap, mapView(map), new LatLng(6.9050, 79.8550));
        host.settle(500);
        assertEquals(6.9050, map.destLatLng.latitude, 1e-3);

        map.edtDest.performClick();
        host.settle(500);
        Activity places = host.current();
        List<View> edits = new java.util.ArrayList<>();
        // The places screen's form is the first child of the content view; its EditTexts in order
        // take name, address, latitude and longitude, and its last child is pressed to submit.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof EditText)
                edits.add(form.getChildAt(i));
        ((EditText) edits.get(0)).setText("Galle Face");
        ((EditText) edits.get(1)).setText("Galle Face, Colombo");
        ((EditText) edits.get(2)).setText("6.9271");
        ((EditText) edits.get(3)).setText("79.8450");
        form.getChildAt(form.getChildCount() - 1).performClick();
        host.settle(1500);
        assertTrue(host.current() == map);
        assertEquals(79.8450, map.destLatLng.longitude, 1e-6);
        // Setting the destination keeps the single nearby driver.
        assertEquals(1, map.driverVehicleList.size());
    }

    static View dialogView(int id) {
        // Looks in the latest dialog only, and gives null if that dialog lacks the id.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    static void clickFirstRow(RecyclerView rv, int buttonId) {
        clickRow(rv, 0, buttonId);
    }

    static void clickRow(RecyclerView rv, int position, int buttonId) {
        // The same fixed layout as openTile, so the row at position is bound before it is clicked;
        // a row beyond the 2000 px laid out stays unbound and the lookup gives null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
    }

    @Test
    public void estimateWithDiscountAndPromoThenRequestsGoToDriversInTurnUntilOneAccepts() throws Exception {
        // The gap becomes 4 s, so a request not accepted within it moves on to the next driver;
        // the 4000 and 4500 ms waits below rely on this.
        for (JSONObject setting : server.find("settings", "Name", "Alert_Gap_Seconds"))
            setting.put("Value", "4");
        driver("61", "2", 6.9280, 79.8610, "0");
        driver("62", "2", 6.9300, 79.8650, "0");
        // Driver 64 is nearer to the passenger than 62 but has Commission_Block 1; the second
        // request going to 62 shows it is passed over.
        driver("64", "2", 6.9290, 79.8600, "1");
        PassengerMapActivity map = openTile(home(), 0);
        pickVehicle(map, 2);
        tapMap(map.mMap, mapView(map), new LatLng(6.9100, 79.8510));
        host.settle(500);

        map.btnBookNow.performClick();
        host.settle(1500);
        // The book-now popup lists codes, and selecting its first row goes on to the estimate with
        // MALL10 filled in.
        clickFirstRow((RecyclerView) dialogView(R.id.rvCode), R.id.btnSelect);
        host.settle(2000);
        EstimationTaxiActivity estimate = (EstimationTaxiActivity) host.current();
        assertEquals("MALL10", estimate.edtPromo.getText().toString());
        assertEquals("LKR 250", estimate.tvMinFarePrice.getText().toString());
        String price = estimate.Estimated_Price;
        // The fare is the 250 minimum plus 90 per km past the first 2: at 5 km, 250 + 3 * 90 =
        // 520.
        assertEquals(250 + (Double.parseDouble(estimate.tvDistance.getText().toString().replace(" KM", "")) - 2) * 90, Double.parseDouble(price), 0.01);

        estimate.layoutPromoTab.performClick();
        estimate.edtPromo.setText("BOGUS");
        // An unknown code is refused, and the Discount_Id from MALL10 stays.
        estimate.tvApplyPromo.performClick();
        host.settle(1000);
        assertEquals("Invalid promo code", ShadowToast.getTextOfLatestToast());
        assertEquals("1", estimate.Discount_Id);

        estimate.btnConfirm.performClick();
        host.settle(500);
        List<JSONObject> sent = server.rows("requests");
        assertEquals(1, sent.size());
        assertEquals("61", sent.get(0).getString("Driver_Id"));
        assertEquals("1", sent.get(0).getString("Discount_Id"));
        assertEquals("Cash", sent.get(0).getString("Payment_Type"));
        // The request carries the exact price string the estimate showed.
        assertEquals(price, sent.get(0).getString("Estimated_Price"));
        host.settle(4000);
        // After the 4 s gap a second row is sent, to driver 62; the same list object grows, so no
        // new read is needed.
        assertEquals(2, sent.size());
        assertEquals("62", sent.get(1).getString("Driver_Id"));
        // the first driver's Accept comes too late: the passenger has moved on to the next driver
        assertEquals("This request is no longer available", Performer.post("change_request_status", "Request_Id", sent.get(0).getString("Id"),
                "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "").getString("Message"));

        // The accept is set on the row and announced with a push to passenger 51 that carries the
        // request id.
        sent.get(1).put("Status", "Accept");
        server.push("51", "Request_Accept", sent.get(1).getString("Id"), "Driver 62 is on the way");
        host.settle(3000);
        assertTrue(host.current() instanceof TripPassengerActivity);
        // The trip screen opens for the accepted request, not for the first one.
        assertEquals(sent.get(1).getString("Id"), host.current().getIntent().getStringExtra("Request_Id"));

        // The driver starts the meter: one meter screen opens, from the trip screen, the only one left.
        List<Activity> screens = new java.util.ArrayList<>();
        // Records every screen shown from now on, so the count below would also see a second meter
        // screen.
        host.onScreen = screens::add;
        // Plays the driver starting the ride; the response's Ride.Ride_Id names the ride row
        // checked below.
        String ride = Performer.post("add_driver_ride", "Request_Id", sent.get(1).getString("Id"), "Pick_Latitude", "6.9271",
                "Pick_Longitude", "79.8612", "Pick_Address", "Fort Station").getJSONObject("Ride").getString("Ride_Id");
        host.settle(3000);
        assertEquals(1, screens.stream().filter(a -> a instanceof MeterPassengerActivity && !a.isDestroyed()).count());
        // MALL10 takes 10% off the fare of the ride: 250 for the first block
        JSONObject started = server.first("rides", "Id", ride);
        assertEquals("25.00 225.00", started.getString("Discount_Amount_Value") + " " + started.getString("Grand_Total"));

        // a request that no next request followed is over too once its gap has passed: a late Accept is refused
        String alone = Performer.post("send_request", "Passenger_Id", "51", "Driver_Id", "64").getString("Request_Id");
        // 4500 ms runs past the 4 s gap.
        host.settle(4500);
        assertEquals("This request is no longer available", Performer.post("change_request_status", "Request_Id", alone,
                "Request_Status", "Accept", "Category", "Driver", "Cancel_Reason", "").getString("Message"));
    }

    @Test
    public void noDriverNearMeansNoBooking() throws Exception {
        // The only near driver is switched offline and 62 is far away, so no driver is found.
        driver("62", "2", 7.2000, 80.6000, "0");
        driver("63", "2", 6.9275, 79.8615, "0");
        server.first("users", "Id", "63").put("Is_Online", "0");
        PassengerMapActivity map = openTile(home(), 0);
        pickVehicle(map, 2);
        // Finding no driver shows the driver_busy text, and booking is then refused with a toast.
        assertEquals(map.getString(R.string.driver_busy), map.tvVehicleStatus.getText().toString());
        map.btnBookNow.performClick();
        host.settle(300);
        assertEquals("Please Select Other Vehicle", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() == map);
    }

    @Test
    public void driverDetailsFromTheMapAndDirectRequest() throws Exception {
        driver("61", "2", 6.9290, 79.8630, "0");
        // Ratings of 5 and 4 for driver 61 give the 4.5 shown on the details screen.
        for (String stars : new String[]{"5", "4"})
            server.insert("ratings", new JSONObject().put("Rated_Id", "61").put("Rating", stars));
        PassengerMapActivity map = openTile(home(), 0);
        pickVehicle(map, 2);
        // Tapping the driver's marker opens that driver's details.
        tapMap(map.mMap, mapView(map), new LatLng(6.9290, 79.8630));
        host.settle(2000);
        DriverDetailsActivity details = (DriverDetailsActivity) host.current();
        assertEquals("Driver 61", details.tvName.getText().toString());
        assertEquals("4.5", details.tvRate.getText().toString());

        details.findViewById(R.id.btnRequest).performClick();
        host.settle(2000);
        EstimationTaxiActivity estimate = (EstimationTaxiActivity) host.current();
        // A direct request from the details screen carries no discount, 0.
        assertEquals("0", estimate.Discount_Id);
        estimate.btnConfirm.performClick();
        host.settle(500);
        assertEquals("61", server.rows("requests").get(0).getString("Driver_Id"));
    }

    /** Picks tomorrow and the time in the screen's date and time dialogs. */
    java.util.Calendar pickDateTime(BookLaterActivity later, int hour, int minute) throws Exception {
        later.tvDate.performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar.add rolls over the month and year, so tomorrow is right at a month's end; MONTH
        // is 0-based, as updateDate expects.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        later.tvTime.performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        // Callers use only the date part of the returned calendar; its time fields stay at the
        // current time.
        return tomorrow;
    }

    @Test
    public void packageBookedForLater() throws Exception {
        PassengerMapActivity map = openTile(home(), 0);
        pickVehicle(map, 1);
        map.ivPackage.performClick();
        host.settle(2000);
        BookLaterActivity later = (BookLaterActivity) host.current();
        RecyclerView packages = later.findViewById(R.id.rcPackage);
        assertEquals(1, packages.getAdapter().getItemCount());
        clickFirstRow(packages, R.id.btnBookNow);
        // A package cannot be booked before a date is picked.
        assertEquals("Please select date", ShadowToast.getTextOfLatestToast());
        pickDateTime(later, 8, 0);
        clickFirstRow(packages, R.id.btnBookNow);
        host.settle(2000);
        assertTrue(host.current() instanceof MainActivity);
        JSONObject booked = server.rows("book_later").get(0);
        assertEquals("1", booked.getString("Package_Id"));
        assertEquals("1500.00", booked.getString("Estimated_Price"));
    }

    @Test
    public void expressEstimateBookedLaterThenListedAndCancelled() throws Exception {
        driver("63", "3", 6.9280, 79.8620, "0");
        PassengerMapActivity map = openTile(home(), 2);
        pickVehicle(map, 1);
        // Book later with no destination is refused with a toast.
        map.btnBookLater.performClick();
        host.settle(300);
        assertEquals("Please Select Drop Location", ShadowToast.getTextOfLatestToast());

        tapMap(map.mMap, mapView(map), new LatLng(6.9100, 79.8510));
        host.settle(300);
        map.btnBookLater.performClick();
        host.settle(2000);
        EstimationExpressActivity estimate = (EstimationExpressActivity) host.current();
        double km = Double.parseDouble(estimate.tvDistance.getText().toString().replace(" KM", ""));
        // Express price is 80 for the first km, 40 per km after it, plus 120, printed with two
        // decimals in the US locale: at 3.5 km, 80 + 2.5 * 40 + 120 = 300 gives LKR 300.00.
        assertEquals(String.format(java.util.Locale.US, "LKR %.2f", 80 + (km - 1) * 40 + 120), estimate.tvPrice.getText().toString());

        estimate.btnConfirm.performClick();
        host.settle(2000);
        BookLaterActivity later = (BookLaterActivity) host.current();
        java.util.Calendar tomorrow = pickDateTime(later, 10, 30);
        // Courier spinner position 2 is stored as the Parcel type checked below.
        later.spCourier.setSelection(2, false);
        later.etWeight.setText("2");
        later.etRName.setText("Kamal Silva");
        later.etRContect.setText("0711111111");
        later.btnBookLater.performClick();
        host.settle(2000);
        assertTrue(host.current() instanceof MainActivity);
        JSONObject booked = server.rows("book_later").get(0);
        // The booked date is tomorrow's date with the picked 10:30 and zero seconds.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 10:30:00", booked.getString("Booked_Date"));
        assertEquals(estimate.Estimated_Price, booked.getString("Estimated_Price"));
        assertEquals("63", booked.getString("Driver_Id"));
        // The booking points at a courier row through Courier_Id, and that row carries the same
        // driver.
        JSONObject job = server.first("couriers", "Id", booked.getString("Courier_Id"));
        assertEquals("Parcel", job.getString("Courier_Type"));
        assertEquals("63", job.getString("Driver_Id"));

        // A second booking, on another day.
        server.insert("book_later", new JSONObject(booked.toString()).put("Id", "900").put("Booked_Date", "2030-01-02 08:00:00"));
        host.settle(1500);
        // The drawer's second row is clicked straight from the menu's RecyclerView, without
        // opening the drawer first.
        clickRow((RecyclerView) host.current().findViewById(R.id.rvNavDrawer), 1, R.id.layoutDrawer);
        host.settle(2000);
        TripHistoryActivity list = (TripHistoryActivity) host.current();
        RecyclerView rows = list.findViewById(R.id.rcTripHistory);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Cancelling the first listed row cancels the booking made in this test.
        clickFirstRow(rows, R.id.btnCancel);
        host.settle(1500);
        assertEquals("Cancelled", booked.getString("Status"));
        assertEquals(1, rows.getAdapter().getItemCount());
        // The remaining row shows the other booking's time in dd MMM yyyy HH:mm:ss form; the rows'
        // texts double as the failure message.
        assertTrue(AppHost.texts(rows), AppHost.texts(rows).contains("[02 Jan 2030 08:00:00]"));
    }

    /** The device's geocoder names every point with this address. */
    static void geocoderSays(String line) {
        // Two address lines; the tests expect the app to join them with a comma and a space.
        android.location.Address address = new android.location.Address(java.util.Locale.ENGLISH);
        address.setAddressLine(0, line);
        address.setAddressLine(1, "Colombo");
        DeviceGeocoder.answer = java.util.Collections.singletonList(address);
    }

    /** On the IBMap screen: taps the place on the map and names it. */
    void pickPlace(String name, LatLng at) throws Exception {
        IBMapActivity pick = (IBMapActivity) host.current();
        // Drags the pick marker from its current point to at, then names and submits the place.
        dragMap(pick.mMap, mapView(pick), pick.pickLatLng, at);
        pick.edtName.setText(name);
        pick.btnSubmit.performClick();
        host.settle(1500);
    }

    @Test
    public void instantBookingSlotSetThenBookedFromTheMap() throws Exception {
        geocoderSays("1 Office Road");
        driver("63", "1", 6.9280, 79.8620, "0");
        MainActivity main = home();
        // The slot screen is launched directly; main stays behind it and is reused below.
        IBSetActivity set = host.launch(IBSetActivity.class, null);
        host.settle(2000);
        set.btnSetup1.performClick();
        host.settle(1500);
        pickPlace("Office", new LatLng(6.9000, 79.8700));
        assertEquals("Office", set.tvName1.getText().toString());
        // Tuk is stored as IB_1_Vehicle_Id 1, and IB_1_Gps takes the geocoder's address.
        set.spVehicle1.setSelection(java.util.Arrays.asList("Tuk"));
        set.btnSubmit1.performClick();
        host.settle(1500);
        JSONObject slot = server.rows("instant_bookings").get(0);
        assertEquals("1", slot.getString("IB_1_Vehicle_Id"));
        assertEquals("1 Office Road, Colombo", slot.getString("IB_1_Gps"));
        set.onBackPressed();
        host.settle(500);

        PassengerMapActivity map = openTile(main, 0);
        // A saved slot makes the map show the instant-booking row; its first button goes straight
        // to the estimate with the slot's point and address and the promo tab hidden.
        assertEquals(View.VISIBLE, map.layoutIB.getVisibility());
        map.ivIB1.performClick();
        host.settle(2000);
        EstimationTaxiActivity estimate = (EstimationTaxiActivity) host.current();
        assertEquals(6.9000, estimate.Drop_Location.latitude, 1e-6);
        assertEquals("1 Office Road, Colombo", estimate.edtDest.getText().toString());
        assertEquals(View.INVISIBLE, estimate.layoutPromoTab.getVisibility());
    }

    @Test
    public void favouriteAddedDeletedAndChosenAsDestination() throws Exception {
        geocoderSays("5 Lake Drive");
        // One favourite exists before the screen opens, so adding Home makes two rows.
        server.insert("favorites", new JSONObject().put("User_Id", "51").put("Favorite_Name", "Gym").put("Favorite_Latitude", "6.9150")
                .put("Favorite_Longitude", "79.8600").put("Favorite_Gps", "Gym, Colombo"));
        PassengerMapActivity map = openTile(home(), 0);
        map.findViewById(R.id.ivFav1).performClick();
        host.settle(1500);
        FavoriteActivity fav = (FavoriteActivity) host.current();
        fav.btnAdd.performClick();
        host.settle(1500);
        pickPlace("Home", new LatLng(6.8900, 79.8550));
        RecyclerView rows = fav.findViewById(R.id.rvFav);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The first row deleted is the older Gym favourite, leaving only Home on the server.
        clickFirstRow(rows, R.id.ivDel);
        host.settle(1500);
        assertEquals(1, server.find("favorites", "User_Id", "51").size());
        assertEquals("Home", server.rows("favorites").get(0).getString("Favorite_Name"));

        // Picking a row returns to the same map with the favourite's point and its geocoded
        // address as the destination.
        clickFirstRow((RecyclerView) fav.findViewById(R.id.rvFav), R.id.layoutFav);
        host.settle(1500);
        assertTrue(host.current() == map);
        assertEquals(6.8900, map.destLatLng.latitude, 1e-3);
        assertEquals("5 Lake Drive, Colombo", map.edtDest.getText().toString());
    }

    @Test
    public void customRideFiltersDriversByBrandAndModel() throws Exception {
        driver("61", "2", 6.9280, 79.8610, "0");
        driver("65", "2", 6.9290, 79.8620, "0");
        // 65 differs only in brand and model; 66 is offline, so neither it nor its brand is
        // offered.
        server.first("users", "Id", "65").put("Vehicle_Brand", "Suzuki").put("Brand_Model", "Alto");
        driver("66", "2", 6.9300, 79.8630, "0");
        server.first("users", "Id", "66").put("Vehicle_Brand", "Nissan").put("Is_Online", "0");
        PassengerMapActivity map = openTile(home(), 0);
        pickVehicle(map, 2);
        assertEquals(2, map.driverVehicleList.size());
        map.ivCustom.performClick();
        host.settle(1500);
        CustomRideActivity custom = (CustomRideActivity) host.current();
        assertEquals(3, custom.spVehicleBrand.getCount()); // Select, and the online drivers' Toyota and Suzuki
        custom.spVehicleBrand.setSelection(2, false);
        // Position 2 in both spinners here leaves only driver 65 on the map.
        custom.spVehicleModel.setSelection(2, false);
        custom.btnDone.performClick();
        host.settle(2000);
        assertTrue(host.current() == map);
        assertEquals(1, map.driverVehicleList.size());
        assertEquals("65", map.driverVehicleList.get(0).getUser_Id());
    }
}
