/*
 * Exercises driver tool screens under Robolectric: courier collection and delivery with camera
 * photos, help and SOS requests, the tools map with pickup spots, trip mode and radius, and the
 * fleet map. Setup seeds driver 52's row with this device's id and stores that login in the prefs.
 * It also grants location and call permissions and sets a last known GPS fix, which later appears
 * as the courier's collection latitude. Most tests reach their screen through openFromDrawer, then
 * assert on the live rows they seeded, which the app's requests change in place.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33-35: courier, help, tools with hot spots, fleet. The driver is logged in (a users row and the login's prefs). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
        // Max_Radius 10 and Trip_Mode 1 are the values the tools screen is expected to preselect
        // as "10 KM" and "Taxi".
        server.insert("users", new JSONObject().put("Id", "52").put("User_Name", "Ruwan Fernando").put("Mobile_No", "0770000052")
                .put("Device_Id", Services.getDeviceId(app)).put("Max_Radius", "10").put("Trip_Mode", "1"));
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId("52");
        prefs.setUserType("Driver");
        prefs.setUserData("User_Name", "Ruwan Fernando");
        // The last known fix at 6.9271, 79.8612 is what the courier's collection latitude and the
        // tools map's current-location tap are checked against.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.9271);
        here.setLongitude(79.8612);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A photo the camera (or the gallery) leaves at a media-store entry: a JPEG at the entry's file path. */
    private Uri photoAt(Uri uri) throws Exception {
        // Reads the file path from the entry's DATA column, then writes a 40 × 30 JPEG at quality
        // 90 there, creating parent folders first. The entry must exist with a path, or getString
        // fails on the empty cursor. The same Uri is returned so it can be handed back as the
        // image.
        Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        java.io.File file = new java.io.File(c.getString(0));
        c.close();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /**
     * Casts the found view to EditText, so the id must name an EditText in that activity.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private Activity openFromDrawer(int position) throws Exception {
        // Opens the driver home with empty Type and Id extras, then clicks the drawer row at the
        // given adapter position; tests use 1 for tools and 2 for courier. The row must already be
        // laid out, or findViewHolderForAdapterPosition returns null.
        host.launch(DriverMainActivity.class, new Intent(app, DriverMainActivity.class).putExtra("Type", "").putExtra("Id", ""));
        host.settle(1500);
        RecyclerView drawer = host.current().findViewById(R.id.rvNavDrawer);
        drawer.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutDrawer).performClick();
        host.settle(2500);
        return host.current();
    }

    @Test
    public void courierCollectionThenDeliveryWithPhotos() throws Exception {
        // Row 51 is the passenger linked to the job, whose name the screen shows.
        server.insert("users", new JSONObject().put("Id", "51").put("User_Name", "Nimal Perera").put("Mobile_No", "0771234567"));
        JSONObject job = server.insert("couriers", new JSONObject().put("Driver_Id", "52").put("Passenger_Id", "51")
                .put("Courier_Type", "Documents").put("Courier_Weight", "1").put("Receiver_Name", "Kamal Silva")
                .put("Receiver_Contact", "0719876543").put("Courier_Remarks", "Fragile").put("Pick_Locations", "Colombo 03")
                .put("Drop_Locations", "Kandy").put("Estimated_Distance", "115").put("Estimated_Price", "2500"));

        CourierActivity courier = (CourierActivity) openFromDrawer(2);
        // Job entries are labelled "Ref <id> - <type>"; until collection is done, the delivery
        // submit stays INVISIBLE.
        assertEquals("Ref " + job.getString("Id") + " - Documents", ((Spinner) courier.findViewById(R.id.spCourier)).getSelectedItem());
        assertEquals("Nimal Perera", courier.tvPName.getText().toString());
        assertEquals("Kamal Silva", courier.tvRName.getText().toString());
        assertEquals(View.INVISIBLE, courier.btnDSubmit.getVisibility());

        courier.btnCSubmit.performClick();
        assertEquals("Please provide sender name", ShadowToast.getTextOfLatestToast());
        type(courier, R.id.etSName, "Nimal Perera");
        type(courier, R.id.etSNIC, "901234567V");
        type(courier, R.id.etSRemarks, "Sealed envelope");
        // The add-photo tap starts a camera intent. peekNextStartedActivity reads it without
        // consuming it, and photoAt fills its EXTRA_OUTPUT entry. The result is then fed back with
        // request code 101 and null data, as a capture to a given Uri returns.
        courier.ivAddC1.performClick();
        photoAt(shadowOf(app).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        courier.onActivityResult(101, Activity.RESULT_OK, null);
        courier.btnCSubmit.performClick();
        host.settle(2500);
        assertTrue(host.current() instanceof DriverMainActivity);
        // After collection the job row holds the NIC, an image, a time and the latitude of the
        // last known fix.
        assertEquals("901234567V", job.getString("Sender_NIC"));
        assertFalse(job.getString("Collection_Image_1").isEmpty());
        assertFalse(job.getString("Collection_Date_Time").isEmpty());
        assertEquals("6.9271", job.getString("Collection_Latitude"));

        courier = (CourierActivity) openFromDrawer(2);
        // On the second visit the sender fields are locked and filled. Delivery then records the
        // receiver and a delivery time.
        assertFalse(courier.etSName.isEnabled());
        assertEquals("Nimal Perera", courier.etSName.getText().toString());
        type(courier, R.id.etRName, "Kamal Silva");
        type(courier, R.id.etRNIC, "881234567V");
        courier.btnDSubmit.performClick();
        host.settle(2500);
        assertEquals("Kamal Silva", job.getString("Delivered_To"));
        assertFalse(job.getString("Delivery_Date_Time").isEmpty());

        // Delivered: nothing is left to do, the popup says so and Ok leaves.
        openFromDrawer(2);
        // On the third visit the only job is delivered, so the popup reports no jobs and its Ok
        // returns to the driver home.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("No courier jobs assigned to you", ((TextView) popup.findViewById(R.id.tvInfo)).getText().toString());
        popup.findViewById(R.id.btnYes).performClick();
        host.settle(500);
        assertTrue(host.current() instanceof DriverMainActivity);
    }

    @Test
    public void helpRequestWithTopicAndImageAndTheHomeSosBox() throws Exception {
        host.launch(DriverMainActivity.class, new Intent(app, DriverMainActivity.class).putExtra("Type", "").putExtra("Id", ""));
        host.settle(1500);
        // The emergency tap sends a help request at once, with "SOS Driver" as its comment.
        host.current().findViewById(R.id.tvEmergency).performClick();
        host.settle(1500);
        assertEquals("SOS Driver", server.first("help_requests", "User_Id", "52").getString("Comment"));

        host.current().findViewById(R.id.layoutHelp).performClick();
        host.settle(2000);
        HelpActivity help = (HelpActivity) host.current();
        RecyclerView topics = help.findViewById(R.id.rvHelp);
        // The topics list is measured and laid out by hand at 1000 × 1000 so its view holders
        // exist for findViewHolderForAdapterPosition.
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 1000);
        assertEquals(4, topics.getAdapter().getItemCount());
        ((android.widget.CheckBox) topics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rbCancel)).performClick();
        type(help, R.id.edtHelp, "Fare not paid on ride 7");
        // The counter shows typed length over limit; "Fare not paid on ride 7" is 23 characters.
        assertEquals("23 / 120", ((TextView) help.findViewById(R.id.tvHelpCount)).getText().toString());
        help.findViewById(R.id.ivAddHelp).performClick();
        // A blank media-store entry is created, filled by photoAt, then returned as the data of a
        // result with request code 1, as a gallery pick.
        Uri picked = photoAt(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
        help.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        help.findViewById(R.id.btnSubmit).performClick();
        host.settle(2500);

        // get(1) is this user's second help row, after the SOS one. Its comment is the typed text,
        // a comma, then the topic at position 1.
        JSONObject sent = server.find("help_requests", "User_Id", "52").get(1);
        assertEquals("Fare not paid on ride 7,Problem with the app", sent.getString("Comment"));
        assertFalse(sent.getString("Help_Image").isEmpty());
        assertTrue(host.current() instanceof DriverMainActivity);
    }

    /**
     * Same projection as a map click: pixels per degree are 256 × density × 2^zoom / 360, with the
     * longitude offset to the right and the latitude offset upward. The touch is placed 2 px above
     * the projected point.
     */
    private static void tapMap(SupportMapFragment fragment, GoogleMap map, double lat, double lng) {
        View view = fragment.getView();
        CameraPosition camera = map.getCameraPosition();
        float scale = 256f * view.getResources().getDisplayMetrics().density * (float) Math.pow(2, camera.zoom) / 360f;
        float x = view.getWidth() / 2f + (float) ((lng - camera.target.longitude) * scale);
        float y = view.getHeight() / 2f - (float) ((lat - camera.target.latitude) * scale) - 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void toolsShowPositionAndPickupHotSpotsAndSetTripModeAndRadius() throws Exception {
        // me is the live users row, so the spinner changes can be read from it after settling.
        JSONObject me = server.first("users", "Id", "52");
        server.insert("requests", new JSONObject().put("Pick_Latitude", "6.9301").put("Pick_Longitude", "79.8501").put("Pick_Locations", "Galle Face"));
        server.insert("requests", new JSONObject().put("Pick_Latitude", "6.9303").put("Pick_Longitude", "79.8503").put("Pick_Locations", "Galle Face"));
        // Two pickups 0.0002° apart share a place name, and the third stands alone. The map is
        // expected to group them into one spot of 2 pickups and one of 1.
        server.insert("requests", new JSONObject().put("Pick_Latitude", "6.9150").put("Pick_Longitude", "79.8720").put("Pick_Locations", "Borella"));

        ToolsActivity tools = (ToolsActivity) openFromDrawer(1);
        assertEquals("10 KM", tools.spRadius.getSelectedItem());
        assertEquals("Taxi", tools.spHire.getSelectedItem());
        // Stored values are one above the position: hire position 2 saves Trip_Mode 3, and radius
        // position 24 saves Max_Radius 25. This matches 10 KM being preselected for Max_Radius 10.
        tools.spHire.setSelection(2);
        tools.spRadius.setSelection(24);
        host.settle(1500);
        assertEquals("3", me.getString("Trip_Mode"));
        assertEquals("25", me.getString("Max_Radius"));

        SupportMapFragment fragment = tools.mapFragment;
        // A tap at the last known fix shows the current-location window. A tap at 6.9302, 79.8502,
        // between the two close pickups, shows their grouped spot.
        tapMap(fragment, tools.mMap, 6.9271, 79.8612);
        assertTrue(AppHost.texts(fragment.getView()).startsWith("[Your Current Location"));
        tapMap(fragment, tools.mMap, 6.9302, 79.8502);
        assertEquals("[Your Pick Location\nGalle Face (2 pickups)]", AppHost.texts(fragment.getView()));
        tapMap(fragment, tools.mMap, 6.9150, 79.8720);
        assertEquals("[Your Pick Location\nBorella (1 pickups)]", AppHost.texts(fragment.getView()));
    }

    @Test
    public void fleetOwnerSeesDriversAndOpensOne() throws Exception {
        // An expiry far in the future keeps the subscription active.
        JSONObject me = server.first("users", "Id", "52").put("Fleet_Expiry_Date", "2999-12-31");
        // Driver 61 has a position and driver 62 has blank coordinates, so only 61 is expected
        // among the markers.
        server.insert("users", new JSONObject().put("Id", "61").put("Fleet_Owner_Id", "52").put("Vehicle_Reg_Number", "CAB-1234")
                .put("Latitude", "6.9000").put("Longitude", "79.8600"));
        server.insert("users", new JSONObject().put("Id", "62").put("Fleet_Owner_Id", "52").put("Vehicle_Reg_Number", "CAB-5678")
                .put("Latitude", "").put("Longitude", ""));

        FleetActivity fleet = host.launch(FleetActivity.class, null);
        host.settle(2000);
        assertEquals("Fleet Expire on 31 Dec 2999", fleet.tvDate.getText().toString());
        assertEquals(View.GONE, fleet.tvLayer.getVisibility());
        assertEquals(1, fleet.driverVehicleMakerList.size());
        tapMap(fleet.mapFragment, fleet.mMap, 6.9000, 79.8600);
        ViewGroup mapView = (ViewGroup) fleet.mapFragment.getView();
        // texts reads the open info window. Its last child is clicked, which opens the driver
        // details with Driver_Id 61.
        assertEquals("[CAB-1234] [61]", AppHost.texts(mapView));
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        host.settle(1000);
        assertTrue(host.current() instanceof DriverDetailsActivity);
        assertEquals("61", host.current().getIntent().getStringExtra("Driver_Id"));

        // Once the subscription has run out, the map is covered with the server's message.
        me.put("Fleet_Expiry_Date", "2001-01-31");
        // The relaunched screen reads the past expiry. The covering layer shows the message and no
        // markers are kept.
        fleet = host.launch(FleetActivity.class, null);
        host.settle(2000);
        assertEquals(View.VISIBLE, fleet.tvLayer.getVisibility());
        assertEquals("Your fleet subscription has expired. Please renew it to see your drivers", fleet.tvMsg.getText().toString());
        assertEquals(0, fleet.driverVehicleMakerList.size());
    }
}
