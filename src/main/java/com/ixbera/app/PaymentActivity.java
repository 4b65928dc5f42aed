/*
 * Takes a ride or wallet payment for the signed-in user and reports the outcome to the activity
 * that started it. onCreate reads the amount, ride and type extras and turns the passed location
 * into an address. getUserProfile then fetches the user's name, email and phone and hands them to
 * payFast, which posts a checkout form and shows the returned page in the WebView. Reaching the
 * configured return or cancel URL ends the screen, and makePay offers a second route through the
 * PayHere SDK screen, whose answer arrives in onActivityResult. Each exit sets RESULT_OK with a
 * boolean Success extra, so callers must read that extra rather than the result code.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lk.payhere.androidsdk.PHConfigs;
import lk.payhere.androidsdk.PHMainActivity;
import lk.payhere.androidsdk.PHResponse;
import lk.payhere.androidsdk.model.InitRequest;
import lk.payhere.androidsdk.model.Item;
import lk.payhere.androidsdk.model.StatusResponse;

import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Request code that links the SDK screen launched by makePay to the branch in
     * onActivityResult; replies with any other code are ignored there.
     */
    private static final int PAYHERE_REQUEST = 11010;
    /**
     * Checkout endpoint posted to by setPayment; payFast declares its own local url and does not
     * read this field.
     */
    String url = "https://www.payhere.lk/pay/checkout";
    WebView webView;
    /**
     * Address holds the geocoded text from onCreate and is copied into both the billing and
     * delivery address in makePay. Pay_Type decides in payFast whether the item is a metered ride
     * or a wallet top-up.
     */
    String Pay_Type, Address;
    String Ride_Id,Code,Type;
    /**
     * Read with a default of 0, so a missing extra posts an amount of 0.0.
     */
    Double Pay_Amount;
    /**
     * Filled as a side effect of getAddressFromLatLng and reset to empty strings when geocoding
     * fails.
     */
    String city_nm = "", state_nm = "", country_nm = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        //keepScreenON
        if (new SharedPrefs(getActivity()).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Pay_Type = getIntent().getStringExtra("Pay_Type");
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Code = getIntent().getStringExtra("Code");
        Type = getIntent().getStringExtra("Type");
        Pay_Amount = getIntent().getDoubleExtra("Pay_Amount",0);

        // The location must arrive as a parcelable LatLng under "latLng". If it is absent, the
        // lookup below fails inside its own try block and leaves Address empty.
        LatLng latLng = getIntent().getParcelableExtra("latLng");
        Address = getAddressFromLatLng(latLng);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport and overview mode make the loaded checkout page scale to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //PayFast
        getUserProfile();
    }

    /**
     * Returns this activity as a Context. This also works inside anonymous callbacks, where a bare
     * this would refer to the callback object.
     */
    private Context getActivity() {
        return PaymentActivity.this;
    }

    /**
     * Reports failure with RESULT_OK plus Success=false and closes the screen; called when the
     * profile cannot be loaded or parsed.
     */
    private void failPayment() {
        Intent intent = new Intent();
        intent.putExtra("Success", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Posts a fixed form to the url field and shows the HTML response in the WebView. Only the
     * name and email come from stored user data.
     */
    private void setPayment() {
        String mName = new SharedPrefs(getActivity()).getUserData("User_Name");
        String lName = "";
        // The single-space split keeps only the first two parts: "Ann Lee Ray" gives first name
        // "Ann" and last name "Lee".
        if (mName.contains(" ")) {
            String[] yourString = mName.split(" ");
            mName = yourString[0];
            lName = yourString[1];
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("merchant_id", "YOUR_MERCHANT_ID");
        map.put("return_url", "");
        map.put("cancel_url", "");
        map.put("notify_url", "");
        map.put("order_id", "12345Item");
        map.put("items", "test item");
        map.put("currency", "LKR");
        map.put("amount", "1000");
        map.put("first_name", mName);
        map.put("last_name", lName);
        map.put("email", new SharedPrefs(getActivity()).getUserData("Email_Id"));
        map.put("phone", "0771234567");
        map.put("address", "No.1, Galle Road");
        map.put("city", "Colombo");
        map.put("country", "Sri Lanka");

        Log.e("post", map.toString());

        new AsyncTaskImage(getActivity(), url, map, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {

                        try {
                            webView.loadData(response, "text/html; charset=UTF-8", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds an SDK InitRequest from stored merchant settings and the fields set in onCreate, then
     * launches the SDK checkout screen for a result, which onActivityResult reports back. Address,
     * city_nm and country_nm must already have been set by getAddressFromLatLng.
     */
    private void makePay(String userNm, String userEmail,String phone) {
        String Mer_Id = new SharedPrefs(getActivity()).getDataPage1("MerchantId");
        String Mer_App_Secret = new SharedPrefs(getActivity()).getDataPage1("MerchantSecret");
        String Pay_Mode = new SharedPrefs(getActivity()).getDataPage1("PaymentMode").trim();

        String mName = userNm;
        String lName = "";
        // Uses the same first-two-words split as setPayment; payFast uses a whitespace split that
        // keeps the rest of the name together.
        if (userNm.contains(" ")) {
            String[] yourString = userNm.split(" ");
            mName = yourString[0];
            lName = yourString[1];
        }

        InitRequest req = new InitRequest();
        // Empty stored settings fall back to the fixed values shown, so the request is still built
        // and launched.
        req.setMerchantId(Mer_Id.equals("") ? "YOUR_MERCHANT_ID" : Mer_Id);
        req.setMerchantSecret(Mer_App_Secret.equals("") ? "YOUR_MERCHANT_SECRET" : Mer_App_Secret);

        req.setAmount(Pay_Amount);
        req.setCurrency("LKR");
        // The ride id is used as the order id, and Code and Type are also carried in the two
        // custom fields.
        req.setOrderId(Ride_Id);
        req.setItemsDescription("Your " + Type + " Ride " + Code);
        req.setCustom1(Code);
        req.setCustom2(Type);

        req.getCustomer().setFirstName(mName);
        req.getCustomer().setLastName(lName);
        req.getCustomer().setEmail(userEmail);
        // The stored phone is sent with +94 prepended, so a 9-digit local number becomes +94
        // followed by those nine digits.
        req.getCustomer().setPhone("+94" + phone);

        req.getCustomer().getAddress().setAddress(Address);
        req.getCustomer().getAddress().setCity(city_nm);
        req.getCustomer().getAddress().setCountry(country_nm);
        req.getCustomer().getDeliveryAddress().setAddress(Address);
        req.getCustomer().getDeliveryAddress().setCity(city_nm);
        req.getCustomer().getDeliveryAddress().setCountry(country_nm);

        req.getItems().add(new Item(null, "Your " + Type + " Ride " + Code, 1));

        Intent intent = new Intent(getActivity(), PHMainActivity.class);
        intent.putExtra("INTENT_EXTRA_DATA", req);

        // The base URL is a static SDK setting, so it is set just before launching. Any
        // PaymentMode other than exactly "Live" after trimming, including an empty one, selects
        // the sandbox host.
        PHConfigs.setBaseUrl(Pay_Mode.equals("Live") ? "https://www.payhere.lk/pay/" : "https://sandbox.payhere.lk/pay/");
        startActivityForResult(intent, PAYHERE_REQUEST);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYHERE_REQUEST && data != null) {
            if (data.hasExtra("INTENT_EXTRA_RESULT")) {
                PHResponse<StatusResponse> response = (PHResponse<StatusResponse>)data.getSerializableExtra("INTENT_EXTRA_RESULT");
                // On success the SDK payment number is passed back as a string along with the
                // amount. This matches the extras of the WebView return path, which sends "0"
                // instead of a number.
                if (response.isSuccess()){

                    Log.e("pay_here", "Activity result:"+response.getData().toString());
                    long paymentNo = response.getData().getPaymentNo();
                    Intent intent = new Intent();
                    intent.putExtra("Success", true);
                    intent.putExtra("Pay_Amount", Pay_Amount);
                    intent.putExtra("PaymentNo", String.valueOf(paymentNo));
                    setResult(RESULT_OK, intent);
                    finish();

                }else{
                    Log.e("pay_here", "Result:"+response.toString());
                    Intent intent = new Intent();
                    intent.putExtra("Success", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

    }


    /**
     * Fetches the signed-in user's profile. Status "1" continues into payFast with name, email and
     * mobile. Any other status, or a parse error such as a missing field, fails the payment and
     * closes the screen.
     */
    public void getUserProfile() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", new SharedPrefs(getActivity()).getUserId());

        new AsyncTaskImage(getActivity(), Services.USER_PROFILE, map, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("Status").equals("1")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("User");

                                String User_Name = jsonObject1.getString("User_Name");
                                String Email_Id = jsonObject1.getString("Email_Id");
                                String Mobile_No = jsonObject1.getString("Mobile_No");

                                payFast(User_Name,Email_Id,Mobile_No);

                            } else {
                                failPayment();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failPayment();
                        }
                    }
                });
    }

    /**
     * Posts the checkout form built from stored merchant settings and the ride fields, renders the
     * server's HTML reply in the WebView, and watches navigation for the return and cancel URLs.
     */
    public void payFast(String userNm,String userEmail,String phone) {

        String mName = userNm;
        String lName = "";
        if (userNm.contains(" ")) {
            // A trimmed whitespace split into at most two parts keeps the rest of the name
            // together: "Ann Lee Ray" gives "Ann" and "Lee Ray". "Ann " trims to a single part, so
            // the last name is empty.
            String[] yourString = userNm.trim().split("\\s+", 2);
            mName = yourString[0];
            lName = yourString.length > 1 ? yourString[1] : "";
        }

        // Each setting falls back to a fixed value when empty. The return and cancel values also
        // decide below which navigation ends the payment, so changing them changes when the screen
        // closes.
        String mId = new SharedPrefs(getActivity()).getDataPage1("MerchantId");
        if (mId.equals("")){ mId = "YOUR_MERCHANT_ID"; }
        String mKey = new SharedPrefs(getActivity()).getDataPage1("MerchantKey");
        if(mKey.equals("")){ mKey = "YOUR_MERCHANT_KEY"; }

        String returnUrl = new SharedPrefs(getActivity()).getDataPage1("ReturnUrl");
        if (returnUrl.equals("")){ returnUrl = "https://www.twilio.com/"; }
        String cancelUrl = new SharedPrefs(getActivity()).getDataPage1("CancelUrl");
        if (cancelUrl.equals("")){ cancelUrl = "https://www.google.com/"; }
        String notifyUrl = new SharedPrefs(getActivity()).getDataPage1("NotifyUrl");
        if (notifyUrl.equals("")){ notifyUrl = "https://notify.example/notify.php"; }
        String url = new SharedPrefs(getActivity()).getDataPage1("PayUrl");

        if (url.equals(""))
            url = "https://sandbox.payfast.co.za/eng/process";

        String User_Id = new SharedPrefs(getActivity()).getUserId();

        String itemDes = "", itemName = "";
        // Only an exact "Meter" pay type is described as a ride; anything else is described as a
        // wallet top-up. For example, Pay_Amount 150.0 gives the item name "Your Wallet Add R -
        // 150.0".
        if (Pay_Type.equals("Meter")){
            itemDes = "Your " + Type + " Ride - " + Code;
            itemName = "Your Ride - " + Code;
        }else {
            itemDes = "Your Wallet Add For User - " + User_Id;
            itemName = "Your Wallet Add R - " + Pay_Amount;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("merchant_id", mId);
        map.put("merchant_key", mKey);
        map.put("return_url", returnUrl);
        map.put("cancel_url", cancelUrl);
        map.put("notify_url", notifyUrl);
        map.put("name_first", mName);
        map.put("name_last", lName);
        map.put("email_address", userEmail);
        map.put("cell_number", phone);
        map.put("m_payment_id", Ride_Id);
        // The amount is the Double's string form, so 150 is sent as "150.0".
        map.put("amount", String.valueOf(Pay_Amount));
        map.put("item_name", itemName);
        map.put("item_description", itemDes);
        map.put("custom_int1", User_Id);
        map.put("custom_str1", itemDes);
        map.put("email_confirmation", "1");
        map.put("confirmation_address", userEmail);
        map.put("payment_method", "cc");

        // the merchant key is kept out of the log
        HashMap<String, String> logMap = new HashMap<>(map);
        // Removing the key from the copy keeps merchant_key in the map that is actually posted.
        logMap.remove("merchant_key");
        Log.e("post", logMap.toString());

        // Effectively final copies are needed because cancelUrl, returnUrl and url are reassigned
        // above, and the callback classes below capture them.
        String finalCancelUrl = cancelUrl;
        String finalReturnUrl = returnUrl;
        String finalUrl = url;
        new AsyncTaskImage(getActivity(), url, map, true,
                new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {

                        try {
                            // Using the form URL as the base lets relative links and form actions
                            // in the returned HTML resolve against the payment host.
                            webView.loadDataWithBaseURL(finalUrl,response, "text/html","UTF-8",null);

                            // The client intercepts each later navigation, loads it in this same
                            // view and returns true, so no external browser opens.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                    view.loadUrl(url);

                                    // Only an exact string match ends the screen. The return URL
                                    // reports success with payment number "0" and the amount; the
                                    // cancel URL reports failure. Any other URL, such as the
                                    // return URL with extra query parameters, keeps the page open.
                                    if (url.equals(finalReturnUrl)){

                                        Intent intent = new Intent();
                                        intent.putExtra("Success", true);
                                        intent.putExtra("PaymentNo", "0");
                                        intent.putExtra("Pay_Amount", Pay_Amount);
                                        setResult(RESULT_OK, intent);
                                        finish();

                                    }
                                    if (url.equals(finalCancelUrl)){

                                        Intent intent = new Intent();
                                        intent.putExtra("Success", false);
                                        setResult(RESULT_OK, intent);
                                        finish();

                                    }
                                    Log.e("url", url);
                                    return true;
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }
    /**
     * Reverse-geocodes one result for the point and returns it as a single comma-separated string,
     * also setting city_nm, state_nm and country_nm from that result. Null input, an empty result
     * list or a geocoder error all land in the catch, which clears the three fields and returns an
     * empty string.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            String address = "";
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            int page = addresses.get(0).getMaxAddressLineIndex();
            // A max index of 0 means a single address line, so the text is built from parts. The
            // variable named city holds the country name and country holds the postal code, giving
            // "line, locality, admin area, country name-postal code".
            if (page == 0) {
                String sub_add = addresses.get(0).getAddressLine(0);
                String nearBy = addresses.get(0).getLocality();
                String subCity = addresses.get(0).getAdminArea();
                String city = addresses.get(0).getCountryName();
                String country = addresses.get(0).getPostalCode();
                city_nm = nearBy;
                state_nm = subCity;
                country_nm = city;

                address = sub_add + ", " + nearBy + ", " + subCity + ", " + city + "-" + country;

            } else {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i <= page; i++) {
                    stringBuilder.append(addresses.get(0).getAddressLine(i));
                    city_nm = addresses.get(0).getLocality();
                    state_nm = addresses.get(0).getAdminArea();
                    country_nm = addresses.get(0).getCountryName();
                    if (i != addresses.get(0).getMaxAddressLineIndex())
                        stringBuilder.append(", ");
                }
                address = stringBuilder.toString();
            }

            return address;
        } catch (Exception e) {
            e.printStackTrace();
            city_nm = "";
            state_nm = "";
            country_nm = "";
            return "";
        }
    }

}
