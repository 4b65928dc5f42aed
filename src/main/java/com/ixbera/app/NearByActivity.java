/*
 * Shows one nearby-alert advertisement fetched by its id and lets the user act on it: dial its
 * numbers, open its website or link, email it, or view its position on a map screen. Both onCreate
 * and onNewIntent pass the intent's "Id" extra to init, which binds the views, starts a Play
 * services location client when fine-location permission is held (or always below API 23), and
 * then requests the ad. The client's first fix is stored in latLng and updates are then removed.
 * The navigation button needs that fix before it can open the map with both points.
 */
package com.ixbera.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own connection callback and location listener, so the client built in
 * buildGoogleApiClient reports to onConnected and onLocationChanged here.
 */
public class NearByActivity
        extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, LocationListener {
  ImageView ivAd;
  TextView tvAdName, tvAdAddr, tvAdTel1, tvAdTel2, tvAdEmail, tvAdWeb, tvAdLink, tvAdDesc;
  /**
   * Stays null when init's permission check fails. enableLoc tests for that, and onDestroy passes
   * it to Services.releaseLocation either way.
   */
  private GoogleApiClient mGoogleApiClient;
  /**
   * Request code for the settings resolution dialog started in enableLoc.
   */
  private final int REQUEST_LOCATION = 10001;
  /**
   * The user's fix, written by onLocationChanged. It is null until then, which openMap1 checks
   * before routing.
   */
  LatLng latLng;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_near_by);
    // The id is passed on unchanged as the Ad_Id request field, even if the extra is missing.
    String id = getIntent().getStringExtra("Id");
    init(id);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Re-runs init with the new intent's id so a reused instance shows the new ad. The views are
    // looked up again and another location client may be built.
    String id = intent.getStringExtra("Id");
    init(id);
  }

  private void init(String id) {
    // For the Driver user type the screen is kept on while this page is visible.
    boolean isDriver = new SharedPrefs(this).getUserType().equals("Driver");
    if (isDriver) {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    ivAd = findViewById(R.id.ivAd);
    tvAdName = findViewById(R.id.tvAdName);
    tvAdAddr = findViewById(R.id.tvAdAddr);
    tvAdTel1 = findViewById(R.id.tvAdTel1);
    tvAdTel2 = findViewById(R.id.tvAdTel2);
    tvAdEmail = findViewById(R.id.tvAdEmail);
    tvAdWeb = findViewById(R.id.tvAdWeb);
    tvAdLink = findViewById(R.id.tvAdLink);
    tvAdDesc = findViewById(R.id.tvAdDesc);

    // Below API 23 permissions are granted at install, so the client is built without a runtime
    // check. On 23 and above without fine-location permission, no client is built and no fix
    // arrives.
    if (Build.VERSION.SDK_INT >= 23) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
              PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
      }
    } else {
      buildGoogleApiClient();
    }
    // The home button uses the same routing as the failure path of the ad request.
    findViewById(R.id.btnHome).setOnClickListener(view -> callPage());
    // The ad request runs whatever the location state.
    getNearBy(id);
  }

  //--location--//
  private synchronized void buildGoogleApiClient() {
    // The client reports back to this activity. Once it connects, onConnected asks for updates.
    mGoogleApiClient =
            new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
    mGoogleApiClient.connect();
    // gps runs right after connect is started, without waiting for onConnected.
    gps();
  }

  /**
   * If GPS is off, enableLoc asks for it. An exception while reading the provider leaves
   * gpsEnabled false, which also leads to the prompt.
   */
  public void gps() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean gpsEnabled = false;
    try {
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (!gpsEnabled) enableLoc();
  }

  private void enableLoc() {
    if (mGoogleApiClient != null) {
      mGoogleApiClient.connect();
      LocationRequest locationRequest = LocationRequest.create();
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // A 30 s interval with a 5 s fastest interval. This request is used only for the settings
      // check, not for the updates requested in onConnected.
      locationRequest.setInterval(30 * 1000).setFastestInterval(5 * 1000);
      LocationSettingsRequest.Builder builder =
              new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
      builder.setAlwaysShow(true);
      PendingResult<LocationSettingsResult> result =
              LocationServices.SettingsApi.checkLocationSettings(
                      mGoogleApiClient, builder.build());
      result.setResultCallback(
              result1 -> {
                final Status status = result1.getStatus();
                // Only RESOLUTION_REQUIRED is acted on. Success or an unresolvable status does
                // nothing here.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                  try {
                    // Shows the system dialog to turn location on, hosted by this activity under
                    // REQUEST_LOCATION.
                    status.startResolutionForResult(NearByActivity.this, REQUEST_LOCATION);
                  } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                  }
                }
              });
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    LocationRequest locationRequest = new LocationRequest();
    // Updates are asked for every 100 ms, but onLocationChanged removes the listener after the
    // first fix, so in effect a single fix is taken.
    locationRequest.setInterval(100).setFastestInterval(100);
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    // requestLocationUpdates needs the permission at call time, so it is checked again here.
    if (ContextCompat.checkSelfPermission(getApplicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
              locationRequest, this);
    }
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  protected void onDestroy() {
    // Releases the client and this listener before the activity is destroyed.
    Services.releaseLocation(mGoogleApiClient, this);
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    location.setProvider("gps");
    // Only latitude and longitude are kept from the fix.
    latLng = new LatLng(location.getLatitude(), location.getLongitude());
    // Because updates stop after the first fix, latLng is not refreshed if the user moves.
    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
            this);
  }

  /**
   * Posts the access key and Ad_Id to the single-alert endpoint. The callback parses Status,
   * Message and the Nearby_Alerts object, then fills the screen and wires its click listeners.
   */
  private void getNearBy(String id) {
    HashMap<String, String> map = new HashMap<>();
    map.put("Accesskey", Services.Accesskey);
    map.put("Ad_Id", id);
    new AsyncTaskImage(this, Services.NEAR_BY_ALERTS_SINGLE, map, true, (response) -> {
      try {
        JSONObject json = new JSONObject(response);
        // getString throws when a key is absent, so a reply without Status or Message falls to the
        // catch and leaves the screen unfilled.
        String status = json.getString("Status");
        String message = json.getString("Message");
        // Only Status "1" fills the screen. Any other value shows Message and leaves through
        // callPage.
        if (status.equals("1")) {
          JSONObject object = json.getJSONObject("Nearby_Alerts");
          String name = object.getString("Ad_Name");
          String image = object.getString("Ad_Image");
          String address = object.getString("Ad_Address");
          String tel1 = object.getString("Ad_Tel_1");
          String tel2 = object.getString("Ad_Tel_2");
          String mail = object.getString("Ad_Email");
          String website = object.getString("Ad_Website");
          String link = object.getString("Ad_Link");
          String desc = object.getString("Ad_Desc");
          // Latitude and longitude stay strings here; openMap1 parses them on click.
          String lat = object.getString("Ad_Latitude");
          String log = object.getString("Ad_Longitude");

          tvAdName.setText(name);
          tvAdAddr.setText(address);
          tvAdTel1.setText(tel1);
          tvAdTel2.setText(tel2);
          tvAdEmail.setText(mail);
          tvAdWeb.setText(website);
          tvAdLink.setText(link);
          tvAdDesc.setText(desc);
          // The image URL is AD_IMAGES plus the file name. The logo shows as a thumbnail while it
          // loads.
          Glide.with(this).load(Services.AD_IMAGES + image).thumbnail
                  (Glide.with(this).load(R.drawable.logo)).into(ivAd);
          ivAd.setOnClickListener(view -> {
            Intent intent = new Intent(this, ImageShowActivity.class);
            intent.putExtra("Url", Services.AD_IMAGES + image);
            startActivity(intent);
          });
          // Each listener captures this response's values, so a later init with a new id replaces
          // them.
          tvAdTel1.setOnClickListener(view -> {
            call(tel1);
          });
          tvAdTel2.setOnClickListener(view -> {
            call(tel2);
          });
          // The map button shows only the ad's point. The navigation button below also sends the
          // user's fix.
          findViewById(R.id.btnMap)
                  .setOnClickListener(
                          view -> {
                            openMap1(true, lat, log, name);
                          });
          findViewById(R.id.btnNavigation)
                  .setOnClickListener(
                          view -> {
                            openMap1(false, lat, log, name);
                          });
          tvAdWeb.setOnClickListener(
                  (view -> {
                    openWeb(website);
                  }));
          tvAdLink.setOnClickListener(
                  (view -> {
                    openWeb(link);
                  }));
          tvAdEmail.setOnClickListener(
                  (view -> {
                    sendMail(mail, name, desc);
                  }));
        } else {
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          callPage();
        }
      } catch (Exception ex) {
        // Any JSON or key error is only printed. No toast or navigation follows, so the screen
        // stays as it was.
        ex.printStackTrace();
      }
    });
  }
  //=========================================================PHONE-CALL=========================================================

  private void call(String mobileNo) {
    // Nothing happens unless PermissionCheck for CALL passes. ACTION_DIAL opens the dialer with
    // the number filled in and does not place the call itself.
    PermissionCheck check = new PermissionCheck(this, "CALL");
    if (check.checkPermission()) {
      if (mobileNo.equals("")) {
        Toast.makeText(
                this, "Mobile number not available", Toast.LENGTH_LONG)
                .show();
      } else {
        String p = mobileNo;
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + p));
        try {
          startActivity(callIntent);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(
                  this, "Please provide permission", Toast.LENGTH_LONG)
                  .show();
        }
      }
    }
  }

  /**
   * An empty user id means no session, so login opens. Otherwise Driver users go to
   * DriverMainActivity and all others to MainActivity, both with empty Type and Id extras. finish
   * removes this screen so back does not return to it.
   */
  public void callPage() {
    if (new SharedPrefs(this).getUserId().equals("")) {
      startActivity(new Intent(this, LoginActivity.class));
      finish();
    } else {
      if (new SharedPrefs(this).getUserType().equals("Driver")) {
        Intent intent = new Intent(this, DriverMainActivity.class);
        intent.putExtra("Type", "");
        intent.putExtra("Id", "");
        startActivity(intent);
        finish();
      } else {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Type", "");
        intent.putExtra("Id", "");
        startActivity(intent);
        finish();
      }
    }
  }

  /**
   * With showOnly true, only the ad position is passed. With false, the user's fix is also passed
   * as "Your", so a fix is needed first. If lat and log do not parse as doubles, a toast is
   * shown instead.
   */
  private void openMap1(boolean showOnly, String lat, String log, String name) {
    LatLng ad;
    try {
      // Example: lat "12.5" and log "x" throw NumberFormatException on the second value, so the
      // toast shows and nothing opens.
      ad = new LatLng(Double.valueOf(lat), Double.valueOf(log));
    } catch (NumberFormatException e) {
      Toast.makeText(this, "Location not available", Toast.LENGTH_LONG).show();
      return;
    }
    if (!showOnly) {
      if (latLng == null) {
        Toast.makeText(this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
      } else {
        // ImageShowActivity gets Url "map" with both LatLng values as Parcelable extras.
        Intent intent = new Intent(this, ImageShowActivity.class);
        intent.putExtra("Url", "map");
        intent.putExtra("Title", name);
        intent.putExtra("Your", latLng);
        intent.putExtra("Ad", ad);
        startActivity(intent);
      }
    } else {
      Intent intent = new Intent(this, ImageShowActivity.class);
      intent.putExtra("Url", "map");
      intent.putExtra("Title", name);
      intent.putExtra("Ad", ad);
      startActivity(intent);
    }
  }

  /**
   * Hands a Google Maps web URL to any ACTION_VIEW handler. With showOnly it marks the ad's point
   * labelled with the encoded name. Otherwise saddr is the ad and daddr is the user's fix, so the
   * route runs from the ad to the user.
   */
  private void openMap(boolean showOnly, String lat, String log, String name) {
    if (showOnly) {
      // Example: lat 12.5, log 77.6 and name "A B" give ...?q=loc:12.5,77.6 (A%20B).
      String geoUrl = "http://maps.google.com/maps?q=loc:" + lat + "," + log + " (" + Uri.encode(name) + ")";
      try {
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(geoUrl)));
      } catch (Exception ex) {
        // Any exception here, including no app for the intent, shows this toast.
        Toast.makeText(this, "Google map app not installed", Toast.LENGTH_LONG).show();
      }
    } else {
      if (latLng == null) {
        Toast.makeText(this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
      } else {
        String geoUrl = "http://maps.google.com/maps?saddr=" + lat + "," + log + "&daddr=" + latLng.latitude + "," + latLng.longitude;
        try {
          startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                  Uri.parse(geoUrl)));
        } catch (Exception ex) {
          Toast.makeText(this, "Google map app not installed", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  private void openWeb(String url) {
    try {
      // The url is parsed as it is. A value without a scheme may find no handler and fall to the
      // toast.
      startActivity(new Intent(android.content.Intent.ACTION_VIEW,
              Uri.parse(url)));
    } catch (Exception ex) {
      Toast.makeText(this, "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
      ex.printStackTrace();
    }
  }

  private void sendMail(String mail, String subject, String body) {
    try {
      // With ACTION_SENDTO and mailto data, the chooser offers email apps. The address is also put
      // in EXTRA_EMAIL, with the ad name as subject and its description as body.
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:" + mail));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      startActivity(Intent.createChooser(intent, "Send Email"));
    } catch (Exception ex) {
      Toast.makeText(this, "No application can handle this request. Please install any email application", Toast.LENGTH_LONG).show();
      ex.printStackTrace();
    }
  }
}
