/*
 * Tests the passenger's wallet, rewards, trip history, receipts and corporate sub-users, and the
 * driver's earnings and ratings screens. They run under Robolectric against a local server, and
 * each test fills the server's tables first. Setup stores a vehicle, a passenger, a driver, one
 * finished wallet-paid ride and two wallet entries, so the passenger's balance starts at 1000.00 -
 * 550.00 = 450.00. Tests log in by writing SharedPrefs, launch a screen through AppHost and let it
 * settle, then click views found by id and shown text and compare screen texts or server rows. The
 * web top-up is played by handing the checkout page's links to the screen's WebViewClient and
 * fetching them by hand.
 */
package com.ixbera.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbera.app.Helpers.SharedPrefs;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 29-32: wallet and rewards with the web top-up, trip history and receipts, earnings and ratings, sub-corporate users. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Launched before each test and stopped after it, so rows inserted by one test do not reach
     * the next through this field.
     */
    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Epoch-millisecond base for every ride and shared-meter time inserted in this class.
     */
    private static final long START = 1714644000000L; // 2024-05-02, 20 minutes of ride

    @Before
    public void start() throws Exception {
        server = StandInServer.launch();
        server.insert("vehicles", new JSONObject().put("Vehicle_Id", "1").put("Vehicle_Name", "Car"));
        // User 81 is the passenger most tests log in as; the corporate test adds a sub-user whose
        // Parent_Id points back to it.
        server.insert("users", new JSONObject().put("Id", "81").put("Category", "Client").put("User_Name", "Ana Silva").put("Email_Id", "ana@example.com")
                .put("Mobile_No", "0774444444").put("Login_Type", "App").put("Profile_Image", "").put("Corporate", "1"));
        // User 82 drives every ride() row and points to vehicle 1 through Vehicle_Id.
        server.insert("users", new JSONObject().put("Id", "82").put("Category", "Driver").put("User_Name", "Kamal Fernando").put("Login_Type", "App")
                .put("Profile_Image", "").put("Vehicle_Id", "1").put("Vehicle_Reg_Number", "CAB-1234").put("Vehicle_Brand", "Toyota").put("Brand_Model", "Axio"));
        // Ride 91's fare parts agree with each other: 200 for the first 2 km plus 3.2 km at 100
        // gives 520.00, and 3 waiting minutes with 2 free at 30 gives 30.00, for the 550.00 total
        // passed here.
        ride("91", "81", "IX10091", "Galle Face", "Fort Station", "550.00");
        // The credit and the debit leave 450.00, the balance the finance screen must show before
        // any top-up; the debit links to ride 91, so its row opens that trip.
        money("81", "+", "1000.00", "Wallet top-up", "0");
        money("81", "-", "550.00", "Ride IX10091", "91");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Inserts a stopped, wallet-paid ride by driver 82 with fixed fare parts; only the id,
     * passenger, code, places and total vary, and it ends 20 × 60000 ms after START.
     */
    private void ride(String id, String passenger, String code, String pick, String drop, String total) throws Exception {
        server.insert("rides", new JSONObject().put("Id", id).put("Driver_Id", "82").put("Passenger_Id", passenger).put("Ride_Code", code)
                .put("Pick_Locations", pick).put("Drop_Locations", drop).put("Start_Time", START).put("Stop_Time", START + 20 * 60000)
                .put("Distance", "5.20").put("Wait_Time", "00:03:00").put("First_Km_Distance_Block", "2").put("First_Distance_Block_Price", "200")
                .put("Additional_Distance_Price", "100").put("Free_Waiting_Min", "2").put("Price_Per_Waiting_Min", "30").put("Distance_Price", "520.00")
                .put("Waiting_Price", "30.00").put("Discount_Amount_Value", "0.00").put("Commission_Amount", "55.00").put("Grand_Total", total)
                .put("Payment_Type", "Wallet").put("Status", "Stopped"));
    }

    /**
     * Inserts one wallet movement: sign "+" credits the amount and "-" debits it; rideId links the
     * entry to a ride, "0" meaning none, and Share_Meter_Id is always "0".
     */
    private void money(String user, String sign, String amount, String text, String rideId) throws Exception {
        server.insert("finance", new JSONObject().put("User_Id", user).put("Amount_Sign", sign).put("Amount", amount).put("Descriptions", text)
                .put("Date", "2024-05-02 10:30:00").put("Ride_Id", rideId).put("Share_Meter_Id", "0"));
    }

    /**
     * Logs in without a screen by writing id, type and name to SharedPrefs, then copies each
     * settings row's Name and Value into the first data page, so screens read the server's
     * settings from there.
     */
    private void login(String id, String type, String name) throws Exception {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId(id);
        prefs.setUserType(type);
        prefs.setUserData("User_Name", name);
        for (JSONObject setting : server.rows("settings")) // as the start stores them
            prefs.setDataPage1(setting.optString("Name"), setting.optString("Value"));
    }

    /**
     * Throws ClassCastException when the id is not a TextView and NullPointerException when no
     * view has it.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view with this id on the screen whose texts hold the given text. */
    private static View find(View view, int id, String text) {
        // Depth-first, parent before children: a view matches when its id is equal and
        // AppHost.texts for it holds the text, so the first match in layout order wins.
        if (view.getId() == id && AppHost.texts(view).contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        // Null when nothing matches; callers either assert that or click the result, which then
        // fails with a NullPointerException.
        return null;
    }

    private static View find(Activity a, int id, String text) {
        // Only the activity's own window is searched, so views inside dialogs are not found here.
        return find(a.getWindow().getDecorView(), id, text);
    }

    /** The passenger's trip history, then the trip with this code. */
    private Activity openTrip(String code) throws Exception {
        login("81", "Client", "Ana Silva");
        host.launch(TripHistoryActivity.class, new Intent(app, TripHistoryActivity.class).putExtra("Book_Later", false)
                .putExtra("Driver_Id", "0").putExtra("Category", ""));
        host.settle(2000);
        // Clicks the first layoutRide row whose texts hold the code and returns whatever screen is
        // current once things settle.
        find(host.current(), R.id.layoutRide, code).performClick();
        host.settle(2000);
        return host.current();
    }

    /** Tops up the wallet: amount in the popup, then the checkout page opens in PaymentActivity. */
    private WebView topUp(FinanceHistoryActivity finance, String amount) throws Exception {
        // ivAdd opens the amount popup, taken as the latest dialog Robolectric recorded.
        finance.findViewById(R.id.ivAdd).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtAmt)).setText(amount);
        popup.findViewById(R.id.btnSubmit).performClick();
        host.settle(2000);
        // Fails unless submitting the amount led to PaymentActivity.
        assertTrue(host.current() instanceof PaymentActivity);
        return host.current().findViewById(R.id.webView);
    }

    /** The user taps a link of the page; the web view opens it, following the billing host's redirect. Returns the page then shown. */
    private String tap(WebView web, String page, String label) throws Exception {
        // The href of the first anchor with exactly this label, or null when none matches.
        String url = link(page, label);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The URL goes to the app's own WebViewClient first, as a real link tap would, and the
        // client may finish the payment screen.
        client.shouldOverrideUrlLoading(web, url);
        // A finishing screen means the client acted on the URL, so nothing is fetched and the page
        // passed in is returned unchanged.
        if (!host.current().isFinishing()) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a Location header can be handed to the client as a
            // second navigation.
            c.setInstanceFollowRedirects(false);
            // With no redirect the body becomes the new page; the \A delimiter makes Scanner
            // return the whole stream as one token.
            if (c.getHeaderField("Location") != null)
                client.shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
            else
                page = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        }
        host.settle(2000);
        return page;
    }

    private static String page(WebView web) {
        // Reads the HTML the app last passed to loadDataWithBaseURL, not a page loaded by URL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String link(String page, String label) {
        // Matches only anchors written exactly as <a href="...">label</a>, with no other
        // attributes or spacing.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + label + "</a>").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void rewardsAndWalletShownAndAPaidTopUpIsCredited() throws Exception {
        login("81", "Client", "Ana Silva");
        // A 40.00 reward linked to ride 91; the screen launched with isFinance false must total
        // 40.00 and list its description.
        server.insert("rewards", new JSONObject().put("User_Id", "81").put("Amount_Sign", "+").put("Reward_Amount", "40.00")
                .put("Reward_Decription", "Ride IX10091 points").put("Reward_Date", "2024-05-02 10:30:00").put("Ride_Id", "91").put("Share_Meter_Id", "0"));
        FinanceHistoryActivity rewards = host.launch(FinanceHistoryActivity.class, new Intent(app, FinanceHistoryActivity.class).putExtra("isFinance", false));
        host.settle(2000);
        assertTrue(text(rewards, R.id.tvAmount).endsWith("40.00"));
        assertTrue(find(rewards, R.id.layoutFinance, "Ride IX10091 points") != null);

        // A null intent opens the wallet list, which must show the 450.00 from setup.
        FinanceHistoryActivity finance = host.launch(FinanceHistoryActivity.class, null);
        host.settle(2000);
        assertTrue(text(finance, R.id.tvAmount).endsWith("450.00"));
        WebView web = topUp(finance, "500");
        // The checkout row is found by custom_int1 holding the user id; the amount typed as 500 is
        // stored as 500.0.
        JSONObject checkout = server.first("checkouts", "custom_int1", "81");
        assertEquals("500.0", checkout.getString("amount"));
        // With the checkout marked paid before Pay is tapped, the app must return to the same
        // finance screen showing 450.00 + 500.00 = 950.00 and a Wallet top-up row.
        checkout.put("Paid", "1");
        tap(web, page(web), "Pay");
        assertTrue(host.current() == finance);
        assertTrue(text(finance, R.id.tvAmount).endsWith("950.00"));
        assertTrue(find(finance, R.id.layoutFinance, "Wallet top-up") != null);
    }

    @Test
    public void anUnpaidTopUpCreditsNothing() throws Exception {
        login("81", "Client", "Ana Silva");
        FinanceHistoryActivity finance = host.launch(FinanceHistoryActivity.class, null);
        host.settle(2000);
        // a lone decimal point is no amount: the popup refuses it and stays open
        finance.findViewById(R.id.ivAdd).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtAmt)).setText(".");
        popup.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please provide proper amount to add wallet", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        popup.dismiss();
        WebView web = topUp(finance, "500");
        // Without Paid set, Pay must answer with a page body that says the payment was declined.
        String declined = tap(web, page(web), "Pay");
        assertTrue(declined.contains("The payment was declined."));
        // The declined page's Back link must bring the finance screen back.
        tap(web, declined, "Back");
        assertTrue(host.current() == finance);
        // Only the two setup entries remain for user 81, so nothing was credited and the balance
        // stays 450.00.
        assertEquals(2, server.find("finance", "User_Id", "81").size());
        assertTrue(text(finance, R.id.tvAmount).endsWith("450.00"));
    }

    @Test
    public void tripHistoryInfoReceiptByEmailAndTheRideOfAFinanceEntry() throws Exception {
        Activity info = openTrip("IX10091");
        assertTrue(info instanceof TripInfoActivity);
        assertEquals("Kamal Fernando", text(info, R.id.tvName));
        // The vehicle line joins model, plate and brand with hyphens in that order.
        assertEquals("Axio-CAB-1234-Toyota", text(info, R.id.tvInfo));

        info.findViewById(R.id.btnReceipt).performClick();
        host.settle(2000);
        Activity receipt = host.current();
        // The receipt total is ride 91's Grand_Total of 550.00 with the LKR prefix.
        assertEquals("LKR 550.00", text(receipt, R.id.tvTotal));
        assertEquals("Ana Silva", text(receipt, R.id.tvCustomerName));
        // The email popup sends to the typed address, and the server's emails table is searched by
        // To.
        receipt.findViewById(R.id.layoutEmailReceipt).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtEmail)).setText("ana.receipts@example.com");
        popup.findViewById(R.id.btnSubmit).performClick();
        host.settle(1500);
        JSONObject mail = server.first("emails", "To", "ana.receipts@example.com");
        assertEquals("Receipt IX10091", mail.getString("Subject"));

        FinanceHistoryActivity finance = host.launch(FinanceHistoryActivity.class, null);
        host.settle(2000);
        // The debit row opens TripDetailActivity for ride 91, since money() linked that entry to
        // it.
        find(finance, R.id.layoutFinance, "Ride IX10091").performClick();
        host.settle(2000);
        Activity detail = host.current();
        assertTrue(detail instanceof TripDetailActivity);
        assertEquals("IX10091", text(detail, R.id.tvRideCode));
        assertEquals("00:20:00", text(detail, R.id.tvDuration));
        // Duration is the 20-minute span from ride(), and commission is the stored
        // Commission_Amount of 55.00.
        assertEquals("LKR 55.00", text(detail, R.id.tvCommission));
    }

    @Test
    public void aSharedTripIsListedWithItsInfoAndReceipt() throws Exception {
        // Each insert returns the stored row with its assigned Id, which the meter row uses to
        // link the request and the shared ride.
        JSONObject ride = server.insert("share_rides", new JSONObject().put("Driver_Id", "82"));
        JSONObject req = server.insert("share_requests", new JSONObject().put("Passenger_Id", "81").put("Pick_Locations", "Town Hall").put("Payment_Type", "Cash"));
        JSONObject meter = server.insert("share_meters", new JSONObject().put("Share_Request_Id", req.getString("Id")).put("Share_Ride_Id", ride.getString("Id"))
                .put("Driver_Id", "82").put("Passenger_Id", "81").put("Passenger_Ride_Code", "204060").put("Distance", "3.3")
                .put("Distance_Price", "165.00").put("Grand_Total", "165.00").put("Drop_Address", "Museum").put("Status", "Paid")
                .put("Start_Time", START + 3600000).put("Stop_Time", START + 4800000));
        // The meter's Passenger_Ride_Code is the trip code in the list; the pick address comes
        // from the request row and the drop address from the meter.
        openTrip("204060");
        assertEquals("Share", text(host.current(), R.id.tvTripType));
        assertEquals("Town Hall", text(host.current(), R.id.tvPickAddress));

        host.current().findViewById(R.id.btnReceipt).performClick();
        host.settle(2000);
        assertEquals("LKR 165.00", text(host.current(), R.id.tvTotal));
        assertEquals("Museum", text(host.current(), R.id.tvDropAddress));

        // its wallet payment's trip detail, as the finance list opens it
        JSONObject paid = server.insert("finance", new JSONObject().put("User_Id", "81").put("Amount_Sign", "-").put("Amount", "165.00")
                .put("Date", "2024-05-02 12:00:00").put("Ride_Id", "0").put("Share_Meter_Id", meter.getString("Id")));
        // Ride_Id "0" together with a Share_Meter_Id points the detail at the meter, whose times
        // START + 3600000 and START + 4800000 differ by 1200000 ms, shown as 00:20:00.
        host.launch(TripDetailActivity.class, new Intent(app, TripDetailActivity.class).putExtra("Finance_Id", paid.getString("Id"))
                .putExtra("Ride_Id", "0").putExtra("Share_Meter_Id", meter.getString("Id")));
        host.settle(2000);
        assertEquals("204060", text(host.current(), R.id.tvRideCode));
        assertEquals("00:20:00", text(host.current(), R.id.tvDuration));
    }

    @Test
    public void driverSeesEarningsPromosAndRatings() throws Exception {
        login("82", "Driver", "Kamal Fernando");
        // Ratings of 5 and 4 average (5 + 4) / 2 = 4.5 over 2 ratings; their tags are Clean once
        // and Polite twice, so there are two tag rows and the Polite one reads [Polite] [+2].
        server.insert("ratings", new JSONObject().put("Rated_Id", "82").put("Rating", "5").put("Comments", "Smooth ride").put("Rate_Tag", "Clean,Polite"));
        server.insert("ratings", new JSONObject().put("Rated_Id", "82").put("Rating", "4").put("Comments", "").put("Rate_Tag", "Polite"));
        // Two accepted requests and one cancelled request, shown as 2 of 3 and 1 of 3.
        for (String status : new String[]{"Accept", "Accept", "Cancel"})
            server.insert("requests", new JSONObject().put("Driver_Id", "82").put("Status", status));
        // A paid shared trip joins ride 91 from setup: earnings 550.00 + 165.00 = 715.00 and
        // distance 5.20 + 3.3 = 8.50 km.
        server.insert("share_meters", new JSONObject().put("Driver_Id", "82").put("Distance", "3.3").put("Grand_Total", "165.00").put("Status", "Paid"));
        TripEarningActivity earning = host.launch(TripEarningActivity.class, null);
        host.settle(2000);
        assertEquals("LKR 715.00", text(earning, R.id.tvCrrEarn));
        assertEquals("8.50 km", text(earning, R.id.tvDistance));
        // Two promo pages are expected, though this test inserts none.
        assertEquals(2, ((android.support.v4.view.ViewPager) earning.findViewById(R.id.vpPromo)).getAdapter().getCount());

        RatingActivity rating = host.launch(RatingActivity.class, null);
        host.settle(2000);
        assertEquals("4.5", text(rating, R.id.tvShowRating));
        assertEquals("2", text(rating, R.id.tvTotalRating));
        assertEquals("2 of 3", text(rating, R.id.tvConfirm));
        assertEquals("1 of 3", text(rating, R.id.tvCancel));
        assertEquals(2, ((RecyclerView) rating.findViewById(R.id.rvTags)).getAdapter().getItemCount());
        assertTrue(AppHost.texts(rating.findViewById(R.id.rvTags)).contains("[Polite] [+2]"));
        assertTrue(AppHost.texts(rating.findViewById(R.id.vpComments)).contains("Smooth ride"));
    }

    @Test
    public void corporateUserSeesSubUsersAndTheirRides() throws Exception {
        login("81", "Client", "Ana Silva");
        // User 83 has Parent_Id 81, which makes it a sub-user of the logged-in passenger; ride 92
        // belongs to it.
        server.insert("users", new JSONObject().put("Id", "83").put("Category", "Client").put("User_Name", "Ravi Silva").put("Parent_Id", "81")
                .put("Credit_Limit", "5000").put("Login_Type", "App").put("Profile_Image", ""));
        ride("92", "83", "IX10092", "Kandy Road", "Airport", "1800.00");
        host.launch(CoUsersActivity.class, null);
        host.settle(2000);
        // The sub-user's row shows the name with the id in parentheses; clicking it opens that
        // user's history, which must list ride 92 and not the parent's ride 91.
        find(host.current(), R.id.layoutUsers, "Ravi Silva(83)").performClick();
        host.settle(2000);
        assertTrue(host.current() instanceof TripHistoryActivity);
        assertTrue(find(host.current(), R.id.layoutRide, "IX10092") != null);
        assertTrue(find(host.current(), R.id.layoutRide, "IX10091") == null);
    }
}
