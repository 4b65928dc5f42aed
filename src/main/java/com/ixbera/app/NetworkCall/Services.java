/*
 * Holds every server address the app uses as constants, plus a handful of static device helpers
 * that share no state. All addresses are built once, when the class is loaded, from one base
 * string, so they stay fixed for the life of the process. The API endpoints and the upload folders
 * each sit under their own prefix below that base. The helpers hide the soft keyboard, shrink a
 * photo into the cache directory, report the device's ID and name, open the dialer, and stop fused
 * location updates.
 */
package com.ixbera.app.NetworkCall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The server's addresses and a few small device helpers. Every address is built from one setting,
 * the system property ixbera.server.
 */
public class Services {

    /**
     * Read once during class initialisation, so changing the property later has no effect on any
     * address here. The value must end with a slash, because each path below is appended straight
     * after it: a base of "B/" gives "B/api/login" for LOGIN.
     */
    public static final String SERVER = System.getProperty("ixbera.server", "http://127.0.0.1:8080/");
    /**
     * These two prefixes depend on SERVER being set above them, since static fields are
     * initialised in textual order. They are private, so other code reaches them only through the
     * constants built from them.
     */
    private static final String URL = SERVER + "api/";
    private static final String IMAGES = SERVER + "uploads/";

    /**
     * Sent as the "Accesskey" field of every request map that PassengerRegActivity builds.
     */
    public static final String Accesskey = "IxBeraApp";
    public static final String CURRENCY = "LKR";
    public static final boolean QB_CALL = true;

    // Trip share link: ride code and open type.
    public static final String SHARE = SERVER + "share/%s/%s";

    /**
     * Each endpoint is the API prefix plus one path segment with no trailing slash.
     * PassengerRegActivity hands REGISTER_PASSENGER, RESEND_OTP and UPDATE_VERIFY_STATUS to
     * AsyncTaskImage together with a field map.
     */
    public static final String ACCEPT_PAYMENT = URL + "accept_payment";
    public static final String ACCEPT_PAYMENT_SHARE = URL + "accept_payment_share";
    public static final String ADD_DRIVER_RIDE = URL + "add_driver_ride";
    public static final String ADD_HELP_COMMENTS = URL + "add_help_comments";
    public static final String ADD_RATINGS = URL + "add_ratings";
    public static final String ADD_ROAD_HIRE = URL + "add_road_hire";
    public static final String ADD_SHARE_RIDE = URL + "add_share_ride";
    public static final String ADD_WALLET = URL + "add_wallet";
    public static final String ADMIN_LIST = URL + "admin_list";
    public static final String BOOK_LATER = URL + "book_later";
    public static final String BOOK_LATER_CHECK = URL + "book_later_check";
    public static final String BOOK_LATER_DEL = URL + "book_later_del";
    public static final String BOOK_LATER_LIST = URL + "book_later_list";
    public static final String CALL_LIST = URL + "call_list";
    public static final String CANCEL_REASON = URL + "cancel_reason";
    public static final String CHANGE_PASS = URL + "change_pass";
    public static final String CHANGE_REQUEST_STATUS = URL + "change_request_status";
    public static final String CHANGE_SHARE_REQUEST_STATUS = URL + "change_share_request_status";
    public static final String CHECK_PENDING_RIDE_REQUEST = URL + "check_pending_ride_request";
    public static final String CHECK_PROMO_CODE = URL + "check_promo_code";
    public static final String CHECK_VERIFICATION = URL + "check_verification";
    public static final String COURIER_LIST = URL + "courier_list";
    public static final String DISCOUNT_CODE = URL + "discount_code";
    public static final String DRIVER_DETAILS = URL + "driver_details";
    public static final String DRIVER_DT_UPDATE = URL + "driver_dt_update";
    public static final String DRIVER_HOME_UPDATE = URL + "driver_home_update";
    public static final String DRIVER_VEHICLE = URL + "driver_vehicle";
    public static final String FAVORITE = URL + "favorite";
    public static final String FAVORITE_ADD_DEL = URL + "favorite_add_del";
    public static final String FINANCE_LIST = URL + "finance_list";
    public static final String FLEET = URL + "fleet";
    public static final String FORGOT_PASSWORD = URL + "forgot_password";
    public static final String GET_BRAND_MODEL = URL + "get_brand_model";
    public static final String GET_COURIER_DATA = URL + "get_courier_data";
    public static final String GET_DRIVER_RATING = URL + "get_driver_rating";
    public static final String GET_MSG = URL + "get_msg";
    public static final String GET_SHARE_DRIVERS = URL + "get_share_drivers";
    public static final String GET_SHARE_METER = URL + "get_share_meter";
    public static final String GET_SHARE_RIDE = URL + "get_share_ride";
    public static final String GET_SINGLE_REQUEST = URL + "get_single_request";
    public static final String GET_SINGLE_RIDE = URL + "get_single_ride";
    public static final String GET_SINGLE_RIDE_DETAIL = URL + "get_single_ride_detail";
    public static final String GET_SINGLE_RIDE_METER = URL + "get_single_ride_meter";
    public static final String GET_SINGLE_SHARE_REQUEST = URL + "get_single_share_request";
    public static final String GET_SINGLE_SHARE_RIDE = URL + "get_single_share_ride";
    public static final String GET_TARIFF = URL + "get_tariff";
    public static final String HEAT_MAP = URL + "heat_map";
    public static final String HELP_COMMENTS = URL + "help_comments";
    public static final String INSTANT_BOOKING = URL + "instant_booking";
    public static final String INSTANT_BOOKING_GET = URL + "instant_booking_get";
    public static final String INSTANT_BOOKING_UPDATE = URL + "instant_booking_update";
    public static final String LOGIN = URL + "login";
    public static final String NEAR_BY_ALERTS = URL + "near_by_alerts";
    public static final String NEAR_BY_ALERTS_SINGLE = URL + "near_by_alerts_single";
    public static final String PASSENGER_HOME = URL + "passenger_home";
    public static final String PROFILE_ADD_VEHICLE = URL + "profile_add_vehicle";
    public static final String PROFILE_DRIVER = URL + "profile_driver";
    public static final String PROMO_LIST = URL + "promo_list";
    public static final String RATINGS_TAGS = URL + "ratings_tags";
    public static final String REGISTER_DRIVER = URL + "register_driver";
    public static final String REGISTER_DRIVER_UPDATE = URL + "register_driver_update";
    public static final String REGISTER_PASSENGER = URL + "register_passenger";
    public static final String REQUEST_LIST = URL + "request_list";
    public static final String REQUEST_LIST_SINGLE = URL + "request_list_single";
    public static final String RESEND_OTP = URL + "resend_otp";
    public static final String RESUME_RIDE = URL + "resume_ride";
    public static final String REWARDS = URL + "rewards";
    public static final String SEND_ARRIVAL = URL + "send_arrival";
    public static final String SEND_PAY_NOTIFICATION = URL + "send_pay_notification";
    public static final String SEND_PUSH = URL + "send_push";
    public static final String SEND_REQUEST = URL + "send_request";
    public static final String SEND_RIDE_EMAIL = URL + "send_ride_email";
    public static final String SEND_SHARE_REQUEST = URL + "send_share_request";
    public static final String SETTINGS = URL + "settings";
    public static final String SHARE_METER_UPDATE = URL + "share_meter_update";
    public static final String SHARE_METER_UPDATE_STOP = URL + "share_meter_update_stop";
    public static final String SHARE_VEHICLE_CHECK = URL + "share_vehicle_check";
    public static final String SLIDER = URL + "slider";
    public static final String SOCIAL_LOGIN = URL + "social_login";
    public static final String SUB_CORPORATE = URL + "sub_corporate";
    public static final String UPDATE_COURIER_DATA = URL + "update_courier_data";
    public static final String UPDATE_GPS = URL + "update_gps";
    public static final String UPDATE_PROFILE = URL + "update_profile";
    public static final String UPDATE_PROFILE_VEHICLE = URL + "update_profile_vehicle";
    public static final String UPDATE_RIDE = URL + "update_ride";
    public static final String UPDATE_ROAD_HIRE = URL + "update_road_hire";
    public static final String UPDATE_VERIFY_STATUS = URL + "update_verify_status";
    public static final String USER_PROFILE = URL + "user_profile";
    public static final String VEHICLE_LIST = URL + "vehicle_list";
    public static final String VEHICLE_PACKAGES = URL + "vehicle_packages";

    /**
     * Each upload folder ends with a slash, so callers append a stored file name directly, for
     * example USER_IMAGES + name.
     */
    public static final String AD_IMAGES = IMAGES + "ad/";
    public static final String COURIER_IMAGES = IMAGES + "courier/";
    public static final String DOCUMENTS_IMAGES = IMAGES + "documents/";
    public static final String DRIVER_VEHICLE_IMAGES = IMAGES + "driver_vehicle/";
    public static final String MSG_IMAGES = IMAGES + "msg/";
    public static final String PASSENGER_HOME_IMAGES = IMAGES + "passenger_home/";
    public static final String PROMO_IMAGES = IMAGES + "promo/";
    public static final String SETTINGS_IMAGES = IMAGES + "settings/";
    public static final String SLIDER_IMAGES = IMAGES + "slider/";
    public static final String USER_IMAGES = IMAGES + "user/";
    public static final String VEHICLE_IMAGES = IMAGES + "vehicle/";

    /**
     * Does nothing when the view or the input service is null. The view's window token names the
     * window whose keyboard is hidden, and the flag 0 hides it however it was opened.
     */
    public static void closeKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Scales the image down to at most 1024 px on its longer side and saves it as a JPEG in the cache.
    public static File compressImage(Context context, File file) {
        // decodeFile returns null for a missing or undecodable file. In that case the original
        // file is handed back unchanged and nothing is written.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            return file;
        // Capped at 1, so smaller images are never enlarged. A 3000x2000 photo gets 1024/3000 ≈
        // 0.341 and becomes 1024x683, while an 800x600 one keeps its size but is still re-encoded.
        float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // The Math.max(1, …) keeps a very thin image valid: 4000x1 would round its height 0.256
        // down to 0, but here it stays 1.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The output goes into the app's cache directory, under a name taken from the current time
        // in milliseconds.
        File out = new File(context.getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Re-encoded as JPEG at quality 80, whatever the input format was. Any exception while
            // writing is logged, and the original file is returned in place of the new one.
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return file;
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, which registration sends as Device_Id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by a single space; registration sends this as Device_Name.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void normalCall(Activity activity, String number) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
        // press call. For that reason it does not need the call-phone permission.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /** Stops the listener's location updates and disconnects the client, if one was built. */
    public static void releaseLocation(GoogleApiClient client, LocationListener listener) {
        if (client != null) {
            // Removing updates requires a connected client, so that step is skipped when the
            // client is not connected. The client is still disconnected either way.
            if (client.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
            client.disconnect();
        }
    }
}
