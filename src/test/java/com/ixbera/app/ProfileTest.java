/*
 * Tests the passenger's and the driver's own profile screens under Robolectric against a local
 * server. The checks confirm that edits to name, password, mobile number, photos and vehicle
 * documents reach the user and vehicle rows. Photo picks are answered by Gallery, a content
 * provider registered under the media authority, which points every query at one small JPEG
 * written in setup. A pick clicks the second item of the latest choice dialog and returns a
 * gallery URI as the activity result. OTP steps read the last code the server stored for a number
 * in its sms table.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27 and 28: the passenger's and the driver's own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The phone's gallery: every picture it is asked for is the one photo taken for the test. */
    public static class Gallery extends ContentProvider {
        /**
         * Absolute path of the setup JPEG; it is static because Robolectric builds the provider
         * itself.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: every query returns one row whose DATA column
         * is that path, so any picked image resolves to the same file.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StandInServer.launch();
        // A 40 × 40 ARGB bitmap compressed as JPEG at quality 90, so each upload sends a real,
        // non-empty image file.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Logs in through SharedPrefs language, id and type only; no name or settings are stored.
     */
    private void login(String id, String type) {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId(id);
        prefs.setUserType(type);
    }

    /**
     * Logs in as user 51 and stores one 250.00 debit and an unverified user with password
     * old-pass; the returned row is what later checks read after the screen's requests.
     */
    private JSONObject passenger() throws Exception {
        login("51", "Client");
        server.insert("finance", new JSONObject().put("User_Id", "51").put("Amount_Sign", "-").put("Amount", "250.00")
                .put("Descriptions", "Ride IX10003").put("Date", "2024-05-02 10:00:00").put("Ride_Id", "3").put("Share_Meter_Id", "0"));
        return server.insert("users", new JSONObject().put("Id", "51").put("Category", "Client").put("User_Name", "Nadia Perera")
                .put("Email_Id", "nadia@example.com").put("Mobile_No", "0771111111").put("Password", "old-pass").put("Gender", "Female")
                .put("NIC", "").put("Login_Type", "App").put("Is_Verified", "0").put("Profile_Image", ""));
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The user picks the photo from the gallery in the "Select Photo!" choice the app opened. */
    private void pickPhoto(Activity a) throws Exception {
        // Item 1 is the second choice in the latest alert dialog; the picker intent it started is
        // answered with RESULT_OK and a media URI that Gallery serves.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        host.settle(1500);
    }

    /**
     * Counts the bytes read to end of stream, so a positive count shows the uploaded file is
     * served; an HTTP error throws instead.
     */
    private static int served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            int n = 0;
            while (in.read() >= 0)
                n++;
            return n;
        }
    }

    private String sentCode(String mobile) throws Exception {
        // The last SMS row for the number holds the newest code; an empty list throws
        // IndexOutOfBoundsException.
        java.util.List<JSONObject> sms = server.find("sms", "Mobile_No", mobile);
        return sms.get(sms.size() - 1).getString("OTP_Number");
    }

    private void enterOtp(String otp) throws Exception {
        // Types the code into the latest dialog's OTP field and presses Verify.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtOTP)).setText(otp);
        popup.findViewById(R.id.btnVerify).performClick();
        host.settle(1000);
    }

    @Test
    public void passengerEditsProfileChangesPhotoAndPasswordAndVerifiesMobile() throws Exception {
        JSONObject user = passenger();
        ProfileActivity profile = host.launch(ProfileActivity.class, null);
        host.settle(2000);
        assertEquals("Nadia Perera", text(profile, R.id.etName).getText().toString());
        // An unverified number shows Verify, and outstanding ends with -250.00 from the one debit.
        assertEquals("Verify", text(profile, R.id.tvVerify).getText().toString());
        assertTrue(text(profile, R.id.tvOutstanding).getText().toString().endsWith("-250.00"));

        ((EditText) profile.findViewById(R.id.etName)).setText("Nadia Silva");
        // Each field has its own update action; this one must write User_Name.
        profile.findViewById(R.id.tvUpdateName).performClick();
        host.settle(1000);
        assertEquals("Nadia Silva", user.getString("User_Name"));

        // Tapping the photo opens the choice that pickPhoto answers; the stored Profile_Image name
        // must then be served under USER_IMAGES.
        profile.findViewById(R.id.ivProfile).performClick();
        pickPhoto(profile);
        assertFalse(user.getString("Profile_Image").isEmpty());
        assertTrue(served(Services.USER_IMAGES + user.getString("Profile_Image")) > 0);

        ((EditText) profile.findViewById(R.id.etPassword)).setText("old-pass");
        ((EditText) profile.findViewById(R.id.etNewPassword)).setText("new-pass");
        // The current password must match old-pass; on success the new one is stored and the
        // current-password field is cleared.
        profile.findViewById(R.id.tvSubmitProfile).performClick();
        host.settle(1000);
        assertEquals("new-pass", user.getString("Password"));
        assertEquals("", text(profile, R.id.etPassword).getText().toString());

        ((EditText) profile.findViewById(R.id.etMobileNumber)).setText("0772222222");
        // The new number is sent an OTP; entering it must set Is_Verified to 1, store the number
        // and relabel the action Verified.
        profile.findViewById(R.id.tvUpdateMobile).performClick();
        host.settle(1000);
        enterOtp(sentCode("0772222222"));
        assertEquals("1", user.getString("Is_Verified"));
        assertEquals("0772222222", user.getString("Mobile_No"));
        assertEquals("Verified", text(profile, R.id.tvVerify).getText().toString());
    }

    @Test
    public void wrongPasswordAndWrongOtpChangeNothing() throws Exception {
        JSONObject user = passenger();
        ProfileActivity profile = host.launch(ProfileActivity.class, null);
        host.settle(2000);
        ((EditText) profile.findViewById(R.id.etPassword)).setText("guess");
        ((EditText) profile.findViewById(R.id.etNewPassword)).setText("new-pass");
        // A wrong current password must show a toast and leave Password as old-pass.
        profile.findViewById(R.id.tvSubmitProfile).performClick();
        host.settle(1000);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("old-pass", user.getString("Password"));

        // Verify on the stored number opens the OTP popup; 0000 must not match the sent code, so
        // Is_Verified stays 0.
        profile.findViewById(R.id.tvVerify).performClick();
        host.settle(1000);
        enterOtp("0000");
        assertEquals("OTP Entered is incorrect. Pls check again & re-enter. Tks", ShadowToast.getTextOfLatestToast());
        assertEquals("0", user.getString("Is_Verified"));
    }

    @Test
    public void driverUpdatesProfileDocumentsVehiclesPasswordAndVerifies() throws Exception {
        // Driver 61 points through Driver_Vehicle_Id to driver_vehicles row 71, an active car with
        // Status 1; two vehicle types are stored.
        login("61", "Driver");
        server.insert("vehicles", new JSONObject().put("Vehicle_Id", "1").put("Vehicle_Name", "Car"));
        server.insert("vehicles", new JSONObject().put("Vehicle_Id", "2").put("Vehicle_Name", "Van"));
        JSONObject driver = server.insert("users", new JSONObject().put("Id", "61").put("Category", "Driver").put("User_Name", "Kamal Fernando")
                .put("Email_Id", "kamal@example.com").put("Mobile_No", "0773333333").put("Password", "drive-1").put("Gender", "Male")
                .put("Login_Type", "App").put("Is_Verified", "0").put("Subscription_Expiry", "2026-12-31").put("Driver_Vehicle_Id", "71"));
        JSONObject car = server.insert("driver_vehicles", new JSONObject().put("Id", "71").put("Driver_Id", "61").put("Vehicle_Id", "1")
                .put("Vehicle_Reg_Number", "CAB-1234").put("Vehicle_Brand", "Toyota").put("Brand_Model", "Axio").put("Seats", "4")
                .put("Hiring_Insurance", "1").put("Status", "1"));
        ProfileDriverActivity profile = host.launch(ProfileDriverActivity.class, null);
        host.settle(2000);
        assertEquals("Kamal Fernando", text(profile, R.id.etName).getText().toString());

        ((EditText) profile.findViewById(R.id.etNIC)).setText("Fernando Cabs");
        // Text typed into etNIC is saved through tvUpdateNic and must land in Company_Name.
        profile.findViewById(R.id.tvUpdateNic).performClick();
        host.settle(1000);
        assertEquals("Fernando Cabs", driver.getString("Company_Name"));

        // Opens the documents section, then the picker for the front ID image; the stored name is
        // read back from National_Identity_Card_Front.
        profile.findViewById(R.id.tvUpdateDocs).performClick();
        profile.findViewById(R.id.tvUpdateNICF).performClick();
        pickPhoto(profile);
        String document = driver.getString("National_Identity_Card_Front");
        // The view action opens a screen given the full document URL, which must also be served;
        // that screen is finished by hand to return to the profile.
        profile.findViewById(R.id.tvViewNICF).performClick();
        host.settle(500);
        assertEquals(Services.DOCUMENTS_IMAGES + document, host.current().getIntent().getStringExtra("Url"));
        assertTrue(served(Services.DOCUMENTS_IMAGES + document) > 0);
        host.current().finish();
        host.settle(500);

        // btnNext shows the vehicle page filled from car 71, and its image upload must set
        // Car_Image on that row.
        profile.findViewById(R.id.btnNext).performClick();
        host.settle(500);
        assertEquals("CAB-1234", text(profile, R.id.etVehicleN).getText().toString());
        profile.findViewById(R.id.tvUpdateVehicleImage).performClick();
        pickPhoto(profile);
        assertTrue(served(Services.DRIVER_VEHICLE_IMAGES + car.getString("Car_Image")) > 0);

        // The add-vehicle popup refuses to submit with no vehicle image; the loop then picks a
        // photo for each of its four upload actions before submitting again.
        profile.findViewById(R.id.layoutAddDriverVehicle).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.etVehicleN)).setText("VAN-5678");
        ((EditText) popup.findViewById(R.id.etVehicleB)).setText("Nissan");
        ((EditText) popup.findViewById(R.id.etBrandModel)).setText("Caravan");
        popup.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please provide vehicle image", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.tvUpdateVehicleImage, R.id.tvUpdateVehicleReg, R.id.tvUpdateRevenue, R.id.tvUpdateInsurance}) {
            popup.findViewById(id).performClick();
            pickPhoto(profile);
        }
        popup.findViewById(R.id.btnSubmit).performClick();
        host.settle(2000);
        // The new vehicle belongs to driver 61 with Status 0, unlike the active car's 1, and its
        // insurance certificate must be served from the documents folder.
        JSONObject van = server.first("driver_vehicles", "Vehicle_Reg_Number", "VAN-5678");
        assertEquals("61", van.getString("Driver_Id"));
        assertEquals("0", van.getString("Status"));
        assertTrue(served(Services.DOCUMENTS_IMAGES + van.getString("Insurance_Certificate")) > 0);

        // btnBack1 and then btnBack leave the vehicle and document pages for the first page, which
        // holds the password fields.
        profile.findViewById(R.id.btnBack1).performClick();
        profile.findViewById(R.id.btnBack).performClick();
        ((EditText) profile.findViewById(R.id.etPassword)).setText("drive-1");
        ((EditText) profile.findViewById(R.id.etNewPassword)).setText("drive-2");
        profile.findViewById(R.id.tvSubmitProfile).performClick();
        host.settle(1000);
        assertEquals("drive-2", driver.getString("Password"));

        // Verify sends a code to the stored mobile; entering the last one sent must mark the
        // driver verified.
        profile.findViewById(R.id.tvVerify).performClick();
        host.settle(1000);
        enterOtp(sentCode(driver.getString("Mobile_No")));
        assertEquals("1", driver.getString("Is_Verified"));
        assertEquals("Verified", text(profile, R.id.tvVerify).getText().toString());
    }
}
