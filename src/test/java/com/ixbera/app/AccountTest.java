/*
 * Robolectric tests that drive the account screens the way a user would, through AppHost, against
 * a StandInServer started fresh for each test. Each test then checks three places: the activity
 * now in front or the latest toast, the server's rows, and the SharedPrefs the app writes. Rows
 * come from user() or from the screens themselves, the UI is stepped with fill and click, and
 * host.settle lets the app's asynchronous work finish before asserting. OTP flows read the code
 * the server recorded for an SMS, and image uploads go through Gallery, a content provider
 * registered under the MediaStore authority.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: log in, OTP, social sign-in, registration, reset, terms, guide, language, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Replaced for every test by startServer and stopped in stopServer, so rows never carry over
     * between tests.
     */
    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads: tests seed a logged-in state here and read back the
     * saved user id and type.
     */
    private final SharedPrefs prefs = new SharedPrefs(app);

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
        // Fixed to English so the toast texts compared below match.
        prefs.setLang("en");
        // Registers Gallery under MediaStore.AUTHORITY, so the app's queries on picked image URIs
        // are answered by Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Fixed ANDROID_ID; the login tests expect the server row's Device_Id to end up equal to
        // it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a user from the first user_defaults row with fixed name, email, mobile and password,
     * so tests log in with those; the category and verified flag vary per test. The returned
     * object is the row the server holds, and tests read it again after the app has acted.
     */
    private JSONObject user(String category, String verified) throws Exception {
        // Parses a copy from the row's text, so the remove and puts below leave the defaults row
        // unchanged.
        JSONObject defaults = new JSONObject(server.rows("user_defaults").get(0).toString());
        // Dropped so the new row does not reuse the defaults' Id; tests take the Id found on the
        // returned row.
        defaults.remove("Id");
        return server.insert("users", defaults.put("User_Name", "Nimal").put("Email_Id", "nimal@mail.lk")
                .put("Mobile_No", "0771234567").put("Password", "secret").put("Category", category).put("Login_Type", "App")
                .put("Is_Verified", verified));
    }

    private void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Opens the login screen with no extras and waits for its start-up work.
     */
    private LoginActivity login() throws Exception {
        LoginActivity login = host.launch(LoginActivity.class, null);
        host.settle(500);
        return login;
    }

    private void logIn(LoginActivity login, boolean passenger, String name, String password) throws Exception {
        // The role is chosen before filling in the fields and pressing login; true picks the
        // passenger button, false the driver one.
        click(login, passenger ? R.id.rbPassenger : R.id.rbDriver);
        fill(login, R.id.edtUsername, name);
        fill(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
        // 1500 ms lets the login request answer and any next screen or OTP popup open before the
        // caller asserts.
        host.settle(1500);
    }

    /** The code that the server sent by SMS to the number last. */
    private String smsCode(String mobile) {
        // The last entry is taken as the most recently sent code; with no SMS for the number,
        // get(-1) throws and the test fails there.
        List<JSONObject> sms = server.find("sms", "Mobile_No", mobile);
        // optString yields an empty code when the row has no OTP_Number.
        return sms.get(sms.size() - 1).optString("OTP_Number");
    }

    private void enterOtp(String otp) throws Exception {
        // Finds the OTP popup through its edtOTP field and works from its root view, so this fails
        // if the latest dialog is a different one.
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.edtOTP).getRootView();
        ((EditText) popup.findViewById(R.id.edtOTP)).setText(otp);
        popup.findViewById(R.id.btnVerify).performClick();
        host.settle(1500);
    }

    /** The EditTexts and the button of a stand-in sign-in screen: fills them and presses OK. */
    private void signInAs(String name, String email) throws Exception {
        // Walks the whole window of the current screen; the first EditText is taken as the name
        // and the second as the email, by their order in the tree.
        List<View> views = new ArrayList<>();
        collect(host.current().getWindow().getDecorView(), views);
        List<EditText> edits = new ArrayList<>();
        for (View v : views)
            if (v instanceof EditText)
                edits.add((EditText) v);
        edits.get(0).setText(name);
        edits.get(1).setText(email);
        // Every button whose text is OK is pressed.
        for (View v : views)
            if (v instanceof Button && "OK".equals(((Button) v).getText().toString()))
                v.performClick();
        host.settle(1500);
    }

    /**
     * Depth-first, each view before its children, so views come out in layout order.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps an entry of the home screen's drawer menu. */
    private void drawer(int position) throws Exception {
        // The same id opens the drawer from the screen and marks each menu row, so the first click
        // opens the menu and the last one taps a row.
        click(host.current(), R.id.layoutDrawer);
        host.settle(300);
        RecyclerView menu = host.current().findViewById(R.id.rvNavDrawer);
        // Scrolling brings the row into the layout; findViewHolderForAdapterPosition returns null
        // for a row that is not laid out, which would make the click below fail.
        menu.scrollToPosition(position);
        host.settle(100);
        menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutDrawer).performClick();
        host.settle(1000);
    }

    /** Picks an image from the device's gallery for the upload button with this id. */
    private void pickImage(int buttonId) throws Exception {
        // Opens the button's source chooser and takes the item at position 1, which has to start
        // the ACTION_PICK on the gallery that receiveResult below answers with the picked URI.
        Activity activity = host.current();
        click(activity, buttonId);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1);
        host.settle(100);
        // Writes a real 40 by 30 JPEG, so the app can open and upload the file that Gallery
        // reports.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.files.add(file);
        // The URI's last segment is the file's index in Gallery.files: after three picks it ends
        // in 2, which Gallery.query parses back to the third file.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(Gallery.files.size() - 1));
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(uri));
        host.settle(100);
    }

    /** The device's image gallery: each picked image with its name and path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static and never cleared, so indices keep growing across picks and tests; each URI still
         * names its own file.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A last segment that is not a number throws NumberFormatException; an index past the
            // end of the list throws IndexOutOfBoundsException.
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()));
            // One row holding the display name, with the file's absolute path under the DATA
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file.getName(), file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void passengerLogsInWithPhoneAndTheServerKeepsTheDevice() throws Exception {
        // Verified passenger, who then logs in with the mobile number as the username.
        JSONObject user = user("Client", "1");
        logIn(login(), true, "0771234567", "secret");

        assertTrue(host.current() instanceof MainActivity);
        assertEquals(user.getString("Id"), prefs.getUserId());
        assertEquals("Client", prefs.getUserType());
        // The login must have stored the fixed ANDROID_ID and a non-empty token on the user's row.
        assertEquals("a1b2c3d4", user.getString("Device_Id"));
        assertTrue(!user.getString("Token").isEmpty());
    }

    @Test
    public void unverifiedDriverLogsInWithEmailAndConfirmsTheOtp() throws Exception {
        // Unverified driver: a correct password alone is not enough, and the login sends an OTP to
        // the stored mobile.
        JSONObject user = user("Driver", "0");
        LoginActivity login = login();
        logIn(login, false, "nimal@mail.lk", "secret");
        String otp = smsCode("0771234567");

        // Picks a code sure to differ from the real one: 0000, or 1111 when the real code is 0000.
        enterOtp("0000".equals(otp) ? "1111" : "0000");
        assertEquals("OTP Entered is incorrect. Pls check again & re-enter. Tks", ShadowToast.getTextOfLatestToast());
        assertEquals("0", user.getString("Is_Verified"));

        enterOtp(otp);
        assertTrue(host.current() instanceof DriverMainActivity);
        assertEquals("1", user.getString("Is_Verified"));
        assertEquals("Driver", prefs.getUserType());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // Three failed attempts on one login screen, each checked by its toast; no user id is
        // saved and the screen never changes.
        user("Client", "1");
        LoginActivity login = login();
        logIn(login, true, "", "secret");
        assertEquals("Please provide username", ShadowToast.getTextOfLatestToast());
        logIn(login, true, "nimal@mail.lk", "");
        assertEquals("Please provide password", ShadowToast.getTextOfLatestToast());
        logIn(login, true, "nimal@mail.lk", "wrong");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertEquals(login, host.current());
        assertEquals("", prefs.getUserId());
    }

    @Test
    public void newFacebookPassengerGivesAMobileNumberAndConfirmsIt() throws Exception {
        // No user row exists beforehand, so the Facebook sign-in has to create one; an info popup
        // then asks for the mobile number the OTP is sent to.
        LoginActivity login = login();
        click(login, R.id.ivFb);
        host.settle(500);
        assertTrue(host.current() instanceof FacebookActivity);
        signInAs("Kamal Perera", "kamal@mail.lk");

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).getRootView();
        ((EditText) info.findViewById(R.id.edtMobile)).setText("0719876543");
        info.findViewById(R.id.btnSubmit).performClick();
        host.settle(1500);
        enterOtp(smsCode("0719876543"));

        assertTrue(host.current() instanceof MainActivity);
        JSONObject user = server.first("users", "Email_Id", "kamal@mail.lk");
        assertEquals("FB", user.getString("Login_Type"));
        assertEquals("Kamal Perera", user.getString("User_Name"));
        assertEquals("0719876543", user.getString("Mobile_No"));
        assertEquals("1", user.getString("Is_Verified"));
        assertEquals(user.getString("Id"), prefs.getUserId());
    }

    @Test
    public void googleSignInFindsTheRegisteredPassenger() throws Exception {
        // The Google sign-in must match the existing row by email; the find below checks that no
        // second row was created and that the device id was stored on the old one.
        JSONObject user = user("Client", "1");
        click(login(), R.id.ivGoogle);
        host.settle(500);
        assertTrue(host.current() instanceof SignInStandInActivity);
        signInAs("Nimal", "nimal@mail.lk");

        assertTrue(host.current() instanceof MainActivity);
        assertEquals(user.getString("Id"), prefs.getUserId());
        assertEquals(1, server.find("users", "Email_Id", "nimal@mail.lk").size());
        assertEquals("a1b2c3d4", user.getString("Device_Id"));
    }

    @Test
    public void passengerRegistersConfirmsTheOtpAndReachesHome() throws Exception {
        LoginActivity login = login();
        // The passenger role is chosen before tvReg, so the passenger registration screen opens.
        click(login, R.id.rbPassenger);
        click(login, R.id.tvReg);
        host.settle(500);
        Activity reg = host.current();
        assertTrue(reg instanceof PassengerRegActivity);
        fill(reg, R.id.edtUsername, "Sunil");
        fill(reg, R.id.edtEmail, "sunil@mail.lk");
        fill(reg, R.id.edtMobile, "0701112223");
        fill(reg, R.id.edtPassword, "pass12");
        fill(reg, R.id.edtConfPassword, "pass12");
        click(reg, R.id.rbFemale);
        ((CheckBox) reg.findViewById(R.id.cbTerms)).setChecked(true);
        click(reg, R.id.btnSubmit);
        host.settle(1500);
        enterOtp(smsCode("0701112223"));

        assertTrue(host.current() instanceof MainActivity);
        JSONObject user = server.first("users", "Email_Id", "sunil@mail.lk");
        assertEquals("Client", user.getString("Category"));
        assertEquals("Female", user.getString("Gender"));
        assertEquals("pass12", user.getString("Password"));
        assertEquals("1", user.getString("Is_Verified"));
        assertEquals(user.getString("Id"), prefs.getUserId());
    }

    @Test
    public void driverRegistersWithVehicleAndDocumentsThenLogsIn() throws Exception {
        LoginActivity login = login();
        // The driver role is chosen first, so tvReg opens DriverRegActivity2.
        click(login, R.id.rbDriver);
        click(login, R.id.tvReg);
        host.settle(1000);
        Activity reg = host.current();
        assertTrue(reg instanceof DriverRegActivity2);
        fill(reg, R.id.edtUsername, "Ruwan");
        fill(reg, R.id.edtEmail, "ruwan@mail.lk");
        fill(reg, R.id.edtMobile, "0765554443");
        fill(reg, R.id.edtPassword, "drive1");
        fill(reg, R.id.edtConfPassword, "drive1");
        fill(reg, R.id.edtVehicleNo, "CAB-1234");
        fill(reg, R.id.edtVehicleBrand, "Toyota");
        fill(reg, R.id.edtBrandModel, "Axio");
        // btnUploadDoc moves on to the documents step, and its layoutStep3 must be showing before
        // the six images are picked.
        click(reg, R.id.btnUploadDoc);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layoutStep3).getVisibility());

        for (int id : new int[]{R.id.ivUpVehicleImage, R.id.ivUpVehicleCerti, R.id.ivUpRevenueLicence, R.id.ivUpDisk,
                R.id.ivUpInsuranceCerti, R.id.ivUpDriverPhoto})
            pickImage(id);
        ((Spinner) reg.findViewById(R.id.spVehicle)).setSelection(2);
        ((CheckBox) reg.findViewById(R.id.cbTerms)).setChecked(true);
        host.settle(100);
        click(reg, R.id.btnSubmit);
        host.settle(2000);
        // After submit, the identity step in layoutStep2 is shown for the card's two sides.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layoutStep2).getVisibility());

        pickImage(R.id.ivUpIdentityFront);
        pickImage(R.id.ivUpIdentityBack);
        click(reg, R.id.btnNext);
        host.settle(2000);
        enterOtp(smsCode("0765554443"));
        // A newly verified driver is sent back to the login screen rather than home; the last
        // lines then log in with the mobile number.
        assertEquals(login, host.current());

        JSONObject user = server.first("users", "Email_Id", "ruwan@mail.lk");
        assertEquals("1", user.getString("Is_Verified"));
        // Spinner position 2 was stored as Vehicle_Id 2 here.
        assertEquals("2", user.getString("Vehicle_Id"));
        assertEquals("CAB-1234", user.getString("Vehicle_Reg_Number"));
        // Three of the uploaded images must be served with HTTP 200 from the driver images URL,
        // showing the files reached the server.
        for (String image : new String[]{user.getString("Profile_Image"), user.getString("National_Identity_Card_Back"), user.getString("Car_Image")})
            assertEquals(200, ((HttpURLConnection) new URL(Services.DRIVER_VEHICLE_IMAGES + image).openConnection()).getResponseCode());

        logIn(login, false, "0765554443", "drive1");
        assertTrue(host.current() instanceof DriverMainActivity);
    }

    @Test
    public void passwordResetSendsANewPasswordByMail() throws Exception {
        JSONObject user = user("Client", "1");
        click(login(), R.id.tvForgot);
        host.settle(500);
        Activity reset = host.current();
        assertTrue(reset instanceof ResetActivity);
        fill(reset, R.id.edtEmail, "nimal@mail.lk");
        click(reset, R.id.btnReset);
        host.settle(1500);

        assertEquals("A new password has been sent to you", ShadowToast.getTextOfLatestToast());
        String mail = server.first("mails", "Email_Id", "nimal@mail.lk").getString("Message");
        // The Password is read from the row after the reset, so the mail must name the password
        // the server now holds.
        assertEquals("Your new password is " + user.getString("Password"), mail);
    }

    @Test
    public void driverReadsTheTermsAndTheGuideFromTheDrawer() throws Exception {
        // Drawer entry 3 opens the terms, whose text must begin with the drivers' terms; back
        // returns to the home screen before entry 4.
        driverLoggedIn();
        drawer(3);
        assertTrue(host.current() instanceof TOCActivity);
        assertTrue(((TextView) host.current().findViewById(R.id.tvDesc)).getText().toString().startsWith("Drivers keep the vehicle"));
        host.current().onBackPressed();
        host.settle(500);

        drawer(4);
        Activity guide = host.current();
        assertTrue(guide instanceof GuideActivity);
        click(guide, R.id.ivPlay);
        // ivPlay starts an outside activity, and peekNextStartedActivity reads its intent without
        // removing it.
        assertTrue(shadowOf(guide).peekNextStartedActivity().getDataString().contains("v=driver-guide"));
        host.settle(300);
        click(guide, R.id.ivSlip);
        host.settle(500);
        assertTrue(host.current() instanceof ImageShowActivity);
    }

    @Test
    public void languageScreenContinuesInEnglishAndSaveKeepsIt() throws Exception {
        // With no saved language, the language screen goes straight on to login and sets the
        // default locale to English; the earlier LangActivity instance is still usable for
        // btnSave.
        prefs.setLang("");
        LangActivity lang = host.launch(LangActivity.class, null);
        host.settle(500);
        assertTrue(host.current() instanceof LoginActivity);
        assertEquals("en", java.util.Locale.getDefault().getLanguage());

        click(lang, R.id.btnSave);
        assertEquals("en", prefs.getLang());
    }

    @Test
    public void driverLogsOutFromTheDrawerPopup() throws Exception {
        driverLoggedIn();
        // Drawer entry 7 opens a popup that holds both the logout and reset buttons; here logout
        // clears the saved user id.
        drawer(7);
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).getRootView();
        popup.findViewById(R.id.btnLogout).performClick();
        host.settle(500);

        assertTrue(host.current() instanceof LoginActivity);
        assertEquals("", prefs.getUserId());
    }

    @Test
    public void driverResetFromTheDrawerPopupGoesOfflineAndLogsOut() throws Exception {
        driverLoggedIn();
        // The driver's row is forced online first, so the assertion can see the reset switch it
        // off.
        JSONObject driver = server.first("users", "Id", prefs.getUserId()).put("Is_Online", "1");
        drawer(7);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReset).performClick();
        host.settle(1000);

        assertEquals("0", driver.getString("Is_Online"));
        assertTrue(host.current() instanceof LoginActivity);
    }

    /** The state a driver's verified login leaves (the user on the server, its id and type saved), then the app's start. */
    private void driverLoggedIn() throws Exception {
        // Device_Id already matches the fixed ANDROID_ID, so the splash screen can take the saved
        // id and type as a session and open the driver home.
        JSONObject user = user("Driver", "1").put("Device_Id", "a1b2c3d4");
        prefs.setUserId(user.getString("Id"));
        prefs.setUserType("Driver");
        host.launch(SplashActivity.class, null);
        host.settle(2000);
        assertTrue(host.current() instanceof DriverMainActivity);
    }
}
