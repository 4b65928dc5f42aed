/*
 * Runs the driver's home screen: it shows the driver's position on a map, keeps the server
 * informed of location, online status, trip mode and DT state, and pops up incoming ride and
 * share-ride requests. Startup loads the profile from the server, then getPending checks for open
 * requests or rides, and that check in turn calls updateGps, which starts the UpdateGps background
 * service once the server has answered. Location flows from the fused location client into
 * currentLatLng, the map marker and updateGps. Push messages arrive through the Intent extras in
 * onCreate or through fcmReceiver, and both paths open the same request popups. When
 * Services.QB_CALL is set, a separate QuickBlox chain signs the driver up or in and starts
 * CallService for voice calls.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Adapters.BottomAdapterDriver;
import com.ixbera.app.Adapters.DrawerAdapter;
import com.ixbera.app.Adapters.DriverHomeAdapter;
import com.ixbera.app.BackServices.UpdateGps;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.AsyncTaskImage.MultiPartRequest;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.QBResRequestExecutor;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Suppresses lint warnings about concatenated setText strings, such as the status label built from
 * a string resource plus two spaces.
 */
@SuppressLint("SetTextI18n")
public class DriverMainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		LocationListener
{
	/**
	 * Last known device position, or null until the first fix arrives. Road hire and updateGps
	 * both need it, and onResume uses null as the cue to build the location client.
	 */
	LatLng currentLatLng;
	LinearLayout layoutDrawer, layoutHelp, layoutDt;
	DrawerLayout drawer;
	RecyclerView rvNavDrawer;
	TextView tvUserEmail, tvUserName, tvBackStatus;
	Button btnRoadHire;
	
	ImageView ivUser, ivRequest, ivRide, ivDt, ivOnlineOffline, ivShareRequest;
	CheckBox cbStatus, cbDt;
	Spinner spHome;
	SupportMapFragment mapFragment;
	GoogleMap mMap;
	/**
	 * These hold milliseconds, not seconds. They are derived in onCreate from stored second counts
	 * and passed to callMethod as the auto-dismiss delay for the request popups.
	 */
	int ALERT_GAP_SECONDS = 0, ALERT_GAP_SECONDS_SHARE = 0;
	
	/**
	 * Becomes true only after a successful QuickBlox sign-in, and nothing shown sets it back. The
	 * online/offline icon uses it to choose its image and to decide whether a tap retries sign-in.
	 */
	boolean isOnlineStatus = false;
	
	/**
	 * Request code for DtSelectActivity; onActivityResult matches on it to read the chosen DT
	 * location.
	 */
	int OPEN_DT = 2002;
	
	GoogleApiClient mGoogleApiClient;
	private final int REQUEST_LOCATION = 10001;
	/**
	 * While true, the status checkbox and trip-mode spinner listeners do not post updates.
	 * getUserProfile sets it around its programmatic changes so that filling the UI from the
	 * server is not echoed back as a user edit.
	 */
	boolean isFirst = true;
	/**
	 * Filled from the _Share_Ride_Id field of a fetched share request. getPending declares its own
	 * local of the same name, which hides this field inside that callback.
	 */
	String Share_Ride_Id = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_main);
		
		// Keeps the display awake while this screen is in front, so the map and incoming popups
		// stay visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		try {
			// The Id and Type extras come from a notification launch or from start(). With no Type
			// extra, type is null and the first equals call throws; the catch below absorbs that,
			// so onCreate carries on normally.
			String id = getIntent().getStringExtra("Id");
			String type = getIntent().getStringExtra("Type");
			
			if (type.equals("New_Request")) {
				getSingleRequest(id);
			}
			
			if (type.equals("New_Share_Request")) {
				getSingleShareRequest(id);
			}
			
			if (type.equals("Admin_Msg")) {
				startActivity(new Intent(this, MessageActivity.class));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Asks for every permission group the app uses. Location updates later depend on
		// ACCESS_FINE_LOCATION being granted.
		new PermissionCheck(this, "ALL");
		
		// Set ALERT_GAP_SECONDS Time
		String alertGap = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds");
		String alertGapShare = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds_Share");

		// A missing preference comes back as an empty string, so it is mapped to "0" before
		// parsing. Otherwise parseInt would throw.
		alertGap = alertGap.equals("") ? "0" : alertGap;
		alertGapShare = alertGapShare.equals("") ? "0" : alertGapShare;

		// Converts seconds to milliseconds for Handler.postDelayed; for example, a stored "30"
		// becomes 30000.
		ALERT_GAP_SECONDS = Integer.parseInt(alertGap) * 1000;
		ALERT_GAP_SECONDS_SHARE = Integer.parseInt(alertGapShare) * 1000;
		
		drawer = findViewById(R.id.drawer_layout);
		layoutDrawer = findViewById(R.id.layoutDrawer);
		rvNavDrawer = findViewById(R.id.rvNavDrawer);
		tvUserEmail = findViewById(R.id.tvUserEmail);
		tvUserName = findViewById(R.id.tvUserName);
		ivUser = findViewById(R.id.ivUser);
		cbStatus = findViewById(R.id.cbStatus);
		cbDt = findViewById(R.id.cbDt);
		tvBackStatus = findViewById(R.id.tvBackStatus);
		spHome = findViewById(R.id.spHome);
		btnRoadHire = findViewById(R.id.btnRoadHire);
		layoutHelp = findViewById(R.id.layoutHelp);
		ivRequest = findViewById(R.id.ivRequest);
		ivRide = findViewById(R.id.ivRide);
		layoutDt = findViewById(R.id.layoutDt);
		ivDt = findViewById(R.id.ivDt);
		ivOnlineOffline = findViewById(R.id.ivOnlineOffline);
		ivShareRequest = findViewById(R.id.ivShareRequest);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		
		findViewById(R.id.tvEmergency).setOnClickListener(v -> addHelp());
		
		// QB OnlineOffline Manage
		if (Services.QB_CALL) {
			// The executor and fields must exist before signinQuickblocks runs, because the
			// sign-up callbacks use requestExecutor, and isRunForCall is read after sign-in.
			requestExecutor = new QBResRequestExecutor();
			initFields();
			// Called from the main thread, so runOnUiThread runs the sign-in at once rather than
			// queuing it. At this point the profile request has not answered yet, so the full name
			// comes from whatever User_Name was stored before.
			runOnUiThread(this::signinQuickblocks); // call online offline sign in manually
			
			ivOnlineOffline.setVisibility(View.VISIBLE);
			ivOnlineOffline.setOnClickListener(v -> {
				// A tap retries sign-in only while not yet online; once a sign-in succeeds, the
				// icon ignores taps.
				if (!isOnlineStatus) {
					signinQuickblocks();
				}
			});
		} else {
			ivOnlineOffline.setVisibility(View.GONE);
		}
		
		// Drawer Set
		rvNavDrawer.setHasFixedSize(true);
		rvNavDrawer.setLayoutManager(new LinearLayoutManager(this));
		rvNavDrawer.setAdapter(new DrawerAdapter(this, drawer, true));
		
		layoutDrawer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawer.openDrawer(GravityCompat.START);
			}
		});
		
		layoutHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(DriverMainActivity.this, HelpActivity.class));
			}
		});
		
		// Set Online/Offline
		cbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// isFirst is true while getUserProfile applies the server state with setChecked.
				// Skipping then keeps that change from being sent straight back to
				// DRIVER_HOME_UPDATE.
				if (!isFirst) {
					if (isChecked) {
						cbStatus.setText(getString(R.string.online) + "  ");
						tvBackStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
						
					} else {
						cbStatus.setText(getString(R.string.offline) + "  ");
						tvBackStatus.setBackgroundColor(getResources().getColor(R.color.red));
					}
					
					// Sends Is_Online as "1" or "0". The label and colour change locally first,
					// whatever the server replies.
					updateDriverHome("Is_Online", (isChecked ? "1" : "0"));
				}
			}
		});
		
		layoutDt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A checked DT box means DT is active, so a tap turns it off at once with empty
				// coordinates. An unchecked box opens the location picker, and the update happens
				// in onActivityResult.
				if (cbDt.isChecked()) {
					updateDriverDT("0", "", "", "");
				} else {
					startActivityForResult(new Intent(DriverMainActivity.this, DtSelectActivity.class), OPEN_DT);
				}
			}
		});
		
		getUserProfile();
		
		// Map Load
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				mMap = googleMap;
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setMaxZoomPreference(100);
				
				// Below API 23, permissions are granted at install, so the client is built
				// directly. From 23 on, it waits for the runtime grant; otherwise onResume tries
				// again on a later resume.
				if (Build.VERSION.SDK_INT >= 23) {
					if (ContextCompat.checkSelfPermission(DriverMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
						buildGoogleApiClient();
					}
				} else {
					buildGoogleApiClient();
				}
			}
		});
		
		generateFireBase();
	}
	
	private void addHelp()
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Comment", "SOS Driver");
		post.put("User_Id", new SharedPrefs(this).getUserId());
		
		Log.e("post", post.toString());
		
		new AsyncTaskImage(this, Services.ADD_HELP_COMMENTS, post, true, response -> {
			try {
				Log.e("add_help", response);
				Toast.makeText(this, new JSONObject(response).getString("Message"), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker returns a LatLng extra and its text. A null LatLng is treated the same as
		// switching DT off.
		if (requestCode == OPEN_DT && resultCode == RESULT_OK) {
			String str = data.getStringExtra("DT_GPS_Text");
			LatLng DT_GPS = data.getParcelableExtra("DT_GPS");
			
			if (DT_GPS == null) {
				updateDriverDT("0", "", "", "");
			} else {
				updateDriverDT("1", String.valueOf(DT_GPS.latitude), String.valueOf(DT_GPS.longitude), str);
			}
		}
		
		// QB
		if (resultCode == EXTRA_LOGIN_RESULT_CODE) {
			boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
			String errorMessage = data.getStringExtra("login_error_message");
			
			if (isLoginSuccess) {
				new SharedPrefs(this).saveUserData(userForSave);
				signInCreatedUser(userForSave, false);
			} else {
				setOfflineStatusMenuIcon();
				Toast.makeText(this, "Login Chat error. Please relogin. Error " + errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Location updates are removed only while connected, because FusedLocationApi calls need a
		// connected client.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with registerReceiver in onResume, so push broadcasts reach this screen only while
		// it is in the foreground.
		unregisterReceiver(fcmReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));
		
		// The bottom bar adapter is rebuilt on every resume.
		setBottomLayout(this);
		
		// A null position means no fix has come yet. The client is built only if none exists, so
		// an existing client from onMapReady is not replaced.
		if (currentLatLng == null) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
					if (mGoogleApiClient == null) {
						buildGoogleApiClient();
					}
				}
			} else {
				if (mGoogleApiClient == null) {
					buildGoogleApiClient();
				}
			}
		}
	}
	
	private void setBottomLayout(Context context)
	{
		RecyclerView rvBottom = findViewById(R.id.rvBottom);
		rvBottom.setHasFixedSize(true);
		rvBottom.setLayoutManager(new GridLayoutManager(context, 5));
		rvBottom.setNestedScrollingEnabled(false);
		
		BottomAdapterDriver bottomAdapter = new BottomAdapterDriver(context, 0);
		rvBottom.setAdapter(bottomAdapter);
		bottomAdapter.setListener(new BottomAdapterDriver.OnBottomListener()
		{
			@Override
			public void OnBottomClick(int position)
			{
				// Position 0 refreshes the profile, which sets isFirst again, reloads the UI state
				// and re-runs getPending. Positions 1 to 4 open the screens in grid order.
				if (position == 0) {
					getUserProfile();
				} else if (position == 1) {
					Intent intent = new Intent(context, TripEarningActivity.class);
					startActivity(intent);
				} else if (position == 2) {
					Intent intent = new Intent(context, MessageActivity.class);
					startActivity(intent);
				} else if (position == 3) {
					Intent intent = new Intent(context, RatingActivity.class);
					startActivity(intent);
				} else if (position == 4) {
					Intent intent = new Intent(context, ScheduleTripActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Builds the trip-mode spinner from the server state. It has one taxi entry, or three entries
	 * when share_Status is "1", and spinner index 0, 1 and 2 map to Trip_Mode 1, 2 and 3.
	 */
	public void setHomeType(String tripMode, String share_Status)
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.trip_type_taxi));
		
		if (share_Status.equals("1")) {
			list.add(getString(R.string.trip_type_share));
			list.add(getString(R.string.trip_type_any));
		}
		
		DriverHomeAdapter adapter = new DriverHomeAdapter(this, list);
		spHome.setAdapter(adapter);
		spHome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Like the checkbox, a selection made while isFirst is true is not sent to the
				// server.
				if (!isFirst) {
					switch (position) {
						case 0:
							updateDriverHome("Trip_Mode", "1");
							break;
						case 1:
							updateDriverHome("Trip_Mode", "2");
							break;
						case 2:
							updateDriverHome("Trip_Mode", "3");
							break;
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Maps the server's Trip_Mode to a spinner index. For example, "2" gives pos 1 and selects
		// the share entry. Any value other than 1 to 3 leaves pos at -1, so no selection call is
		// made.
		if (share_Status.equals("1")) {
			int pos = -1;
			
			switch (tripMode) {
				case "1":
					pos = 0;
					break;
				case "2":
					pos = 1;
					break;
				case "3":
					pos = 2;
					break;
			}
			
			switch (pos) {
				case 0:
					spHome.setSelection(0);
					break;
				case 1:
					spHome.setSelection(1);
					break;
				case 2:
					spHome.setSelection(2);
					break;
			}
			
		} else {
			// Without share support only the taxi entry exists, so index 0 is the only valid
			// choice.
			spHome.setSelection(0);
		}
	}
	
	private synchronized void buildGoogleApiClient()
	{
		// connect() is asynchronous; location updates start later in onConnected. The GPS check
		// runs right away and does not wait for the connection.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
		mGoogleApiClient.connect();
		gps();
	}
	
	public void gps()
	{
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		
		try {
			// Only the GPS provider is checked; network location alone still counts as disabled
			// here.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!gps_enabled) {
			enableLoc();
		}
	}
	
	private void enableLoc()
	{
		// Calls connect() again in case the client is still connecting; the settings check is
		// queued on the client.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
			
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(30 * 1000);
			locationRequest.setFastestInterval(5 * 1000);
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			// setAlwaysShow makes the resolution dialog offer a simple enable prompt. The driver's
			// answer comes back with request code REQUEST_LOCATION.
			builder.setAlwaysShow(true);
			
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
			
			result.setResultCallback(new ResultCallback<LocationSettingsResult>()
			{
				@Override
				public void onResult(@NonNull LocationSettingsResult result)
				{
					final Status status = result.getStatus();
					
					switch (status.getStatusCode()) {
						// Only RESOLUTION_REQUIRED is acted on; success and other status codes are
						// left as they are.
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								status.startResolutionForResult(DriverMainActivity.this, REQUEST_LOCATION);
							} catch (IntentSender.SendIntentException e) {
								// Ignore the error.
							}
							break;
					}
				}
			});
		}
	}
	
	/**
	 * The single marker for the driver's position; it is removed and re-added on each fix so only
	 * one is ever shown.
	 */
	Marker driverMarker;
	
	@Override
	public void onConnected(Bundle bundle)
	{
		LocationRequest mLocationRequest = new LocationRequest();
		// Asks for fixes as often as every 100 ms at balanced power accuracy. The permission is
		// checked again because onConnected can run on any path that built the client.
		mLocationRequest.setInterval(100).setFastestInterval(100);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
	}
	
	@Override
	public void onConnectionSuspended(int i)
	{
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// The provider is overwritten to "gps" on every fix before its coordinates are copied.
		location.setProvider("gps");
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		currentLatLng = latLng;
		
		if (mMap != null) {
			if (driverMarker != null) {
				driverMarker.remove();
			}
			
			driverMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("Your Location").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			float zoom = mMap.getCameraPosition().zoom;
			// The camera moves only while zoomed out past street level. If the driver has zoomed
			// in to 15 or closer, the view is left alone and only the marker moves.
			if (zoom < 15) {
				CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
		
		// isUpdate turns true after the first UPDATE_GPS response. Until then, every fix retries
		// updateGps, which also starts the UpdateGps service.
		if (!isUpdate) {
			if (currentLatLng != null) {
				updateGps();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
	
	public String generateFireBase()
	{
		try {
			// Initialises the Firebase app on the application context and returns its instance ID
			// token. Any exception yields an empty string, which is then sent as the profile
			// Token.
			String key = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(getApplicationContext())).getToken();
			return key;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public void getUserProfile()
	{
		// Set before the request so that the checkbox and spinner changes made in the response are
		// not posted back. The finally block clears it.
		isFirst = true;
		
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("User_Id", new SharedPrefs(this).getUserId());
		post.put("Token", generateFireBase());
		
		new AsyncTaskImage(this, Services.USER_PROFILE, post, false, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					if (root.getString("Status").equals("1")) {
						JSONObject obj = root.getJSONObject("User");
						
						String User_Name = obj.getString("User_Name");
						String email = obj.getString("Email_Id");
						String profileImage = obj.getString("Profile_Image");
						String Commission_Block = obj.getString("Commission_Block");
						String Login_Type = obj.getString("Login_Type");
						
						String Road_Hire = obj.getString("Road_Hire");
						new SharedPrefs(DriverMainActivity.this).setUserData("Road_Hire", Road_Hire);
						
						tvUserEmail.setText(email);
						tvUserName.setText(User_Name);
						
						// App logins store a bare file name that needs the server image prefix;
						// other login types use the stored value as it is.
						if (Login_Type.equals("App")) {
							profileImage = Services.USER_IMAGES + profileImage;
						}
						
						// The bundled user icon is loaded as a thumbnail, so something shows while
						// the remote image loads or if it fails.
						Glide.with(DriverMainActivity.this).load(profileImage).thumbnail(Glide.with(DriverMainActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);
						
						//Current Status
						JSONObject vehicleObj = root.getJSONObject("Vehicle");
						
						String Is_Online = vehicleObj.getString("Is_Online");//0,1
						String Trip_Mode = vehicleObj.getString("Trip_Mode");//1,2,3
						String DT_Active = vehicleObj.getString("DT_Active");//0,1
						String Share_Status = vehicleObj.getString("Share_Status");
						
						new SharedPrefs(DriverMainActivity.this).setUserData("User_Name", User_Name);
						
						if (Is_Online.equals("1")) {
							cbStatus.setText("Online  ");
							cbStatus.setChecked(true);
							tvBackStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
						} else {
							cbStatus.setText("Offline  ");
							cbStatus.setChecked(false);
							tvBackStatus.setBackgroundColor(getResources().getColor(R.color.red));
						}
						
						// DT state is applied with setChecked; the layoutDt click listener reads
						// this box to decide between turning DT off and opening the picker.
						cbDt.setChecked(DT_Active.equals("1"));
						ivDt.setImageDrawable(getResources().getDrawable(DT_Active.equals("1") ? R.drawable.ic_status_on : R.drawable.ic_status_off));
						
						setHomeType(Trip_Mode, Share_Status);
						
						// Commission_Block is captured from this response, so the road-hire button
						// follows the state from the latest profile load.
						btnRoadHire.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (Commission_Block.equals("1")) {
									Toast.makeText(DriverMainActivity.this, "You are not allowed to use this service. Pls contact Admin. Tks", Toast.LENGTH_LONG).show();
								} else {
									if (currentLatLng == null) {
										Toast.makeText(DriverMainActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
									} else {
										Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
										intent.putExtra("Request_Id", "0");
										intent.putExtra("Pick_Latitude", String.valueOf(currentLatLng.latitude));
										intent.putExtra("Pick_Longitude", String.valueOf(currentLatLng.longitude));
										// Reverse geocoding runs on the main thread during the
										// click, and an empty address is passed when it fails.
										intent.putExtra("Pick_Address", getAddressFromLatLng(currentLatLng));
										intent.putExtra("Pick_Location", currentLatLng);
										intent.putExtra("isMeterStart", false);
										intent.putExtra("Ride_Id", "0");
										startActivity(intent);
									}
								}
							}
						});
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs whether or not the response parsed, so the listeners are always
					// re-enabled and pending rides are still checked even after a failed profile
					// load.
					isFirst = false;
					
					getPending();
				}
			}
		});
	}
	
	/**
	 * Builds a one-line address from the first Geocoder result. With an empty result list, get(0)
	 * throws and the method returns the empty string.
	 */
	private String getAddressFromLatLng(LatLng latLng)
	{
		String addressLine = "";
		
		try {
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			
			int maxAddressLine = addresses.get(0).getMaxAddressLineIndex();
			
			if (maxAddressLine == 0) {
				addressLine = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
				
			} else {
				StringBuilder sb = new StringBuilder();
				
				for (int i = 0; i <= maxAddressLine; i++) {
					sb.append(addresses.get(0).getAddressLine(i));
					
					if (i != addresses.get(0).getMaxAddressLineIndex()) {
						sb.append(", ");
					}
				}
				
				addressLine = sb.toString();
			}
			
			return addressLine;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return addressLine;
	}
	
	/**
	 * Sends one home-screen setting, such as Is_Online or Trip_Mode, to DRIVER_HOME_UPDATE. The
	 * reply is only logged, so the local UI is not rolled back if the server refuses.
	 */
	public void updateDriverHome(String Update_Type, String Value)
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Update_Type", Update_Type);
		post.put("Value", Value);
		post.put("User_Id", new SharedPrefs(this).getUserId());
		
		new AsyncTaskImage(this, Services.DRIVER_HOME_UPDATE, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					Log.e("res_Update", root.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * DT_Active "0" with empty coordinates switches DT off; "1" with coordinates and text switches
	 * it on.
	 */
	public void updateDriverDT(String DT_Active, String Latitude, String Longitude, String Address)
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("DT_Active", DT_Active);
		post.put("DT_GPS_Longitude", Longitude);
		post.put("DT_GPS_Latitude", Latitude);
		post.put("DT_GPS_Text", Address);
		post.put("User_Id", new SharedPrefs(this).getUserId());
		
		new AsyncTaskImage(this, Services.DRIVER_DT_UPDATE, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					Log.e("res_UpdateDT", root.toString());
					
					// On success, the checkbox and icon take the requested state. On any refusal
					// they are forced off and the server message is shown.
					if (root.getString("Status").equals("1")) {
						cbDt.setChecked(DT_Active.equals("1"));
						ivDt.setImageDrawable(getResources().getDrawable(DT_Active.equals("1") ? R.drawable.ic_status_on : R.drawable.ic_status_off));
					} else {
						Toast.makeText(DriverMainActivity.this, root.getString("Message"), Toast.LENGTH_LONG).show();
						cbDt.setChecked(false);
						ivDt.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_off));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Fetches one taxi request and opens the popup with Share_Request_Id set to "0", which
	 * showReqPopup uses to mark it as a normal request.
	 */
	public void getSingleRequest(String Request_Id)
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Request_Id", Request_Id);
		post.put("Require_Time", "Yes");
		post.put("Driver_Home", "Yes");
		
		String Category = new SharedPrefs(this).getUserType();
		post.put("Category", Category);
		
		new AsyncTaskImage(this, Services.GET_SINGLE_REQUEST, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					
					if (root.getString("Status").equals("1")) {
						JSONObject obj = root.getJSONObject("Request");
						
						String Drop_Locations = obj.getString("Drop_Locations");
						String Pick_Locations = obj.getString("Pick_Locations");
						String Distance = obj.getString("Distance");
						String Time = obj.getString("Time");
						String Home_Icon = obj.getString("Home_Icon");
						String Trip_Display = obj.getString("Trip_Display");
						String Corporate = obj.getString("Corporate");
						
						showReqPopup(Home_Icon, Drop_Locations, Pick_Locations, Distance, Trip_Display, Time, Request_Id, "0", Corporate);
						
					} else {
						Toast.makeText(DriverMainActivity.this, root.getString("Message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same as getSingleRequest for share requests, but it passes Request_Id as "0", so the popup
	 * routes its buttons to changeShareRequestStatus.
	 */
	public void getSingleShareRequest(String Share_Request_Id)
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Share_Request_Id", Share_Request_Id);
		post.put("Require_Time", "Yes");
		post.put("Driver_Home", "Yes");
		
		String Category = new SharedPrefs(this).getUserType();
		post.put("Category", Category);
		
		new AsyncTaskImage(this, Services.GET_SINGLE_SHARE_REQUEST, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					
					if (root.getString("Status").equals("1")) {
						JSONObject obj = root.getJSONObject("Request");
						
						String Drop_Locations = obj.getString("Drop_Locations");
						String Pick_Locations = obj.getString("Pick_Locations");
						String Distance = obj.getString("Distance");
						String Time = obj.getString("Time");
						String Home_Icon = obj.getString("Home_Icon");
						String Trip_Display = obj.getString("Trip_Display");
						Share_Ride_Id = obj.getString("_Share_Ride_Id");
						String Corporate = obj.getString("Corporate");
						
						showReqPopup(Home_Icon, Drop_Locations, Pick_Locations, Distance, Trip_Display, Time, "0", Share_Request_Id, Corporate);
						
					} else {
						Toast.makeText(DriverMainActivity.this, root.getString("Message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Shows a non-cancellable request dialog. Exactly one of Request_Id and Share_Request_Id is
	 * expected to be non-"0", and a Request_Id of "0" selects the share path and its alert gap.
	 */
	private void showReqPopup(String imagePath, String dropLocations, String pickLocations, String distance, String tripType, String time, String Request_Id, String Share_Request_Id, String Corporate)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.popup_driver_ride_request, null);
		
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(view);
		
		ImageView ivVehicle = view.findViewById(R.id.ivVehicle);
		TextView tvCorporate = view.findViewById(R.id.tvCorporate);
		TextView tvTripType = view.findViewById(R.id.tvTripType);
		TextView tvAcceptRequest = view.findViewById(R.id.tvAcceptRequest);
		TextView tvPickAddress = view.findViewById(R.id.tvPickAddress);
		TextView tvDropAddress = view.findViewById(R.id.tvDropAddress);
		TextView tvDistance = view.findViewById(R.id.tvDistance);
		TextView tvTime = view.findViewById(R.id.tvTime);
		TextView tvDecline = view.findViewById(R.id.tvDecline);
		
		tvCorporate.setVisibility(Corporate.equals("1") ? View.VISIBLE : View.GONE);
		
		// imagePath is a file name relative to the passenger home image folder.
		String path = Services.PASSENGER_HOME_IMAGES + imagePath;
		Glide.with(this).load(path).into(ivVehicle);
		
		tvDropAddress.setText(dropLocations);
		tvPickAddress.setText(pickLocations);
		tvDistance.setText(distance);
		tvTripType.setText(tripType);
		tvTime.setText(time);
		
		tvDecline.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!Request_Id.equals("0")) {
					changeRequestStatus(Request_Id, "Cancel", dialog);
				} else {
					changeShareRequestStatus(Share_Request_Id, "Cancel", dialog);
				}
			}
		});
		
		tvAcceptRequest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!Request_Id.equals("0")) {
					changeRequestStatus(Request_Id, "Accept", dialog);
				} else {
					changeShareRequestStatus(Share_Request_Id, "Accept", dialog);
				}
			}
		});
		
		// Schedules the auto-dismiss before show(). With a stored gap of 0, the runnable is posted
		// with no delay and runs on the next main-loop pass, right after the dialog appears.
		if (!Request_Id.equals("0")) {
			callMethod(dialog, ALERT_GAP_SECONDS);
		} else {
			callMethod(dialog, ALERT_GAP_SECONDS_SHARE);
		}
		
		dialog.show();
	}
	
	/**
	 * Sends Accept or Cancel for a taxi request. The dialog is closed whatever the server status
	 * is, and only an accepted request opens the trip screen.
	 */
	private void changeRequestStatus(String Request_Id, String Status, Dialog dialog)
	{
		String Category = new SharedPrefs(this).getUserType();
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Request_Id", Request_Id);
		post.put("Cancel_Reason", "");
		post.put("Request_Status", Status);
		post.put("Category", Category);
		
		new AsyncTaskImage(this, Services.CHANGE_REQUEST_STATUS, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					Log.e("update_Request", response);
					JSONObject root = new JSONObject(response);
					
					if (root.getString("Status").equals("1")) {
						dialog.dismiss();
						dialog.cancel();
						
						if (Status.equals("Accept")) {
							Intent intent = new Intent(DriverMainActivity.this, TripDriverActivity.class);
							intent.putExtra("Request_Id", Request_Id);
							startActivity(intent);
						}
					} else {
						dialog.dismiss();
						dialog.cancel();
						
						Toast.makeText(DriverMainActivity.this, root.getString("Message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends Accept or Cancel for a share request. Either reply removes the pending auto-dismiss
	 * runnable, and an accept re-runs getPending so the share ride icon can appear.
	 */
	private void changeShareRequestStatus(String Share_Request_Id, String Status, Dialog dialog)
	{
		String Category = new SharedPrefs(this).getUserType();
		
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Share_Request_Id", Share_Request_Id);
		post.put("Cancel_Reason", "");
		post.put("Request_Status", Status);
		post.put("Category", Category);
		
		new AsyncTaskImage(this, Services.CHANGE_SHARE_REQUEST_STATUS, post, true, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					Log.e("update_Request", response);
					JSONObject root = new JSONObject(response);
					
					if (root.getString("Status").equals("1")) {
						dialog.dismiss();
						dialog.cancel();
						
						ha.removeCallbacks(runnable);
						
						if (Status.equals("Accept")) {
							getPending();
						}
					} else {
						ha.removeCallbacks(runnable);
						dialog.dismiss();
						dialog.cancel();
						
						Toast.makeText(DriverMainActivity.this, root.getString("Message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A Handler created on the main thread, so the dismiss runnables touch the dialog on the UI
	 * thread.
	 */
	final Handler ha = new Handler();
	/**
	 * Holds only the most recently scheduled dismiss runnable; each callMethod call replaces it.
	 */
	Runnable runnable;
	
	/**
	 * Closes the given dialog after delayInMillis. Each call overwrites runnable, so
	 * removeCallbacks(runnable) can cancel only the latest one.
	 */
	public void callMethod(Dialog dialog, int delayInMillis)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				dialog.dismiss();
				dialog.cancel();
				ha.removeCallbacks(this);
			}
		};
		ha.postDelayed(runnable, delayInMillis);
	}
	
	public void getPending()
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("User_Id", new SharedPrefs(this).getUserId());
		post.put("Category", new SharedPrefs(this).getUserType());
		
		// The server returns three ids, and "0" in any of them means nothing of that kind is open.
		// Each non-"0" id shows an icon whose click opens the matching screen.
		new AsyncTaskImage(this, Services.CHECK_PENDING_RIDE_REQUEST, post, false, response -> {
			try {
				JSONObject root = new JSONObject(response);
				
				String Request_Id = root.getString("Request_Id");
				String Ride_Id = root.getString("Ride_Id");
				String Share_Ride_Id = root.getString("Share_Ride_Id");
				
				if (Request_Id.equals("0")) {
					ivRequest.setVisibility(View.GONE);
				} else {
					ivRequest.setVisibility(View.VISIBLE);
					ivRequest.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(DriverMainActivity.this, TripDriverActivity.class);
							intent.putExtra("Request_Id", Request_Id);
							startActivity(intent);
						}
					});
				}
				
				if (Share_Ride_Id.equals("0")) {
					ivShareRequest.setVisibility(View.GONE);
				} else {
					ivShareRequest.setVisibility(View.VISIBLE);
					ivShareRequest.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent(DriverMainActivity.this, MeterShareActivity.class);
							intent.putExtra("Share_Ride_Id", Share_Ride_Id);
							startActivity(intent);
						}
					});
				}
				
				// With no ride in progress, the road-hire button is shown and then kept or hidden
				// by the saved Road_Hire flag. updateGps is also called here, which is the startup
				// path that begins location reporting.
				if (Ride_Id.equals("0")) {
					ivRide.setVisibility(View.GONE);
					btnRoadHire.setVisibility(View.VISIBLE);
					
					updateGps();
					
					String is_Road_Hire = new SharedPrefs(this).getUserData("Road_Hire");
					if (is_Road_Hire.equals("1")) {
						btnRoadHire.setVisibility(View.VISIBLE);
					} else {
						btnRoadHire.setVisibility(View.GONE);
					}
				} else {
					// The stored ride distance is divided by 1000 and rounded to 5 places; for
					// example, 12345.678 becomes 12.345678 and then 12.34568.
					double Distance2 = roundDecimal((new SharedPrefs(this).getRideDataDistance()) / 1000.0);
					String records = new SharedPrefs(this).getRideDataLast();
					
					// The last stored ride point supplies the resume position. Missing keys fall
					// back to empty coordinates and 0 wait seconds.
					JSONObject locObj = new JSONObject(records);
					String Latitude = (locObj.has("Latitude") ? locObj.getString("Latitude") : "");
					String Longitude = (locObj.has("Longitude") ? locObj.getString("Longitude") : "");
					
					long Wait_Seconds = (locObj.has("Wait_Seconds") ? locObj.getLong("Wait_Seconds") : 0);
					resumeRide(Ride_Id, String.valueOf(Wait_Seconds), Latitude, Longitude, String.valueOf(Distance2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Reports the interrupted ride's progress to RESUME_RIDE. On success it shows the ride icon
	 * instead of road hire, and otherwise it restores the road-hire button from the saved flag.
	 */
	private void resumeRide(String Ride_Id, String Wait_Seconds, String Latitude, String Longitude, String Distance)
	{
		HashMap<String, String> post = new HashMap<>();
		post.put("Accesskey", Services.Accesskey);
		post.put("Ride_Id", Ride_Id);
		post.put("Wait_Seconds", Wait_Seconds);
		post.put("Latitude", Latitude);
		post.put("Longitude", Longitude);
		post.put("Distance", Distance);
		
		new AsyncTaskImage(this, Services.RESUME_RIDE, post, false, new MultiPartRequest()
		{
			public void myResponseMethod(String response)
			{
				try {
					JSONObject root = new JSONObject(response);
					
					if (root.getString("Status").equals("1")) {
						ivRide.setVisibility(View.VISIBLE);
						btnRoadHire.setVisibility(View.GONE);
						
						ivRide.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								//Clear Last Ride Track Gps Data
								new SharedPrefs(DriverMainActivity.this).clearRideArray();
								
								try {
									Intent rideService = new SharedPrefs(DriverMainActivity.this).getRideService();
									if (rideService != null) {
										stopService(rideService);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
								intent.putExtra("Ride_Id", Ride_Id);
								startActivity(intent);
								finish();
							}
						});
						
					} else {
						ivRide.setVisibility(View.GONE);
						btnRoadHire.setVisibility(View.VISIBLE);
						
						String is_Road_Hire = new SharedPrefs(DriverMainActivity.this).getUserData("Road_Hire");
						if (is_Road_Hire.equals("1")) {
							btnRoadHire.setVisibility(View.VISIBLE);
						} else {
							btnRoadHire.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even if the response failed to parse, so location reporting still
					// starts after a resume attempt.
					updateGps();
				}
			}
		});
	}
	
	private double roundDecimal(double value)
	{
		// BigDecimal(double) keeps the exact binary value, and HALF_UP at scale 5 then rounds it;
		// for example, 0.0123456 becomes 0.01235.
		BigDecimal toBeTruncated = new BigDecimal(value);
		BigDecimal truncated = toBeTruncated.setScale(5, RoundingMode.HALF_UP);
		return truncated.doubleValue();
	}
	
	/**
	 * Stays false until the first UPDATE_GPS response. onLocationChanged checks it to keep calling
	 * updateGps on each fix until then.
	 */
	private boolean isUpdate = false;
	
	public void updateGps()
	{
		// Does nothing without a fix. getPending and resumeRide may call this before the first
		// location arrives; onLocationChanged covers that case later.
		if (currentLatLng != null) {
			HashMap<String, String> post = new HashMap<>();
			post.put("Accesskey", Services.Accesskey);
			post.put("Latitude", String.valueOf(currentLatLng.latitude));
			post.put("Longitude", String.valueOf(currentLatLng.longitude));
			post.put("User_Id", new SharedPrefs(this).getUserId());
			
			Log.e("update_Data", post.toString() + "_");
			
			new AsyncTaskImage(this, Services.UPDATE_GPS, post, false, new MultiPartRequest()
			{
				@Override
				public void myResponseMethod(String response)
				{
					try {
						isUpdate = true;
						
						Log.e("update_Res", response + "_");
						
						// Starts UpdateGps only when it is not already running, and stores its
						// Intent in SharedPrefs before starting it.
						if (!isServiceRunning()) {
							Intent intent = new Intent(DriverMainActivity.this, UpdateGps.class);
							new SharedPrefs(DriverMainActivity.this).setUserService(intent);
							startService(intent);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running services by class name against UpdateGps.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UpdateGps.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	BroadcastReceiver fcmReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the same Type values as onCreate's launch extras; each type can trigger its
			// own action.
			Bundle extras = intent.getExtras();
			String id = extras.getString("Id");
			String type = extras.getString("Type");
			
			if (type.equals("New_Request")) {
				getSingleRequest(id);
			}
			
			if (type.equals("New_Share_Request")) {
				getSingleShareRequest(id);
			}
			
			if (type.equals("Admin_Msg")) {
				startActivity(new Intent(DriverMainActivity.this, MessageActivity.class));
			}
		}
	};
	
	//Quickblocks
	public static void start(Context context, boolean isRuning)
	{
		Intent intent = new Intent(context, DriverMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("Type", isRuning ? "QB_Call" : "");
		intent.putExtra("Id", "0");
		context.startActivity(intent);
	}
	
	/**
	 * When true, a successful sign-in opens CallActivity and finishes this screen.
	 */
	public boolean isRunForCall = false;
	protected QBResRequestExecutor requestExecutor;
	QBUser currentUser;
	WebRtcSessionManager webRtcSessionManager;
	/**
	 * Used both as the PendingIntent request code in startLoginService and as the result code that
	 * onActivityResult treats as the chat login reply.
	 */
	int EXTRA_LOGIN_RESULT_CODE = 1002;
	
	private void initFields()
	{
		if (getIntent().getExtras() != null) {
			try {
				// A missing Type extra makes equals throw, and the catch treats that as a normal
				// launch.
				isRunForCall = getIntent().getStringExtra("Type").equals("QB_Call");
			} catch (Exception e) {
				isRunForCall = false;
			}
		}
		
		currentUser = new SharedPrefs(this).getQbUser();
		// The session manager is taken from the application context so that it is not tied to this
		// activity.
		webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());
	}
	
	/**
	 * Starts the chain: sign up, then log in through CallService. If the login already exists, it
	 * signs in, deletes that user and signs up again.
	 */
	void signinQuickblocks()
	{
		startSignUpNewUser(createQBUserWithCurrentData());
	}
	
	private void startSignUpNewUser(final QBUser newUser)
	{
		requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>()
		{
			@Override
			public void onSuccess(QBUser result, Bundle params)
			{
				// A fresh account goes straight to the CallService login.
				loginToChat(result);
			}
			
			@Override
			public void onError(QBResponseException responseException)
			{
				// 422: the login is already taken, so sign in with the existing user
				if (responseException.getHttpStatusCode() == 422) {
					// deleteCurrentUser true makes the sign-in success delete the existing
					// account. removeAllUserData then signs up again, and that loops back into
					// loginToChat.
					signInCreatedUser(newUser, true);
				} else {
					setOfflineStatusMenuIcon();
					Toast.makeText(DriverMainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser)
	{
		requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>()
		{
			
			@Override
			public void onSuccess(QBUser result, Bundle params)
			{
				// The delete path happens only after a 422 from sign-up. The plain path marks the
				// driver online for calls.
				if (deleteCurrentUser) {
					removeAllUserData(result);
				} else {
					isOnlineStatus = true;
					setOfflineStatusMenuIcon();
					Toast.makeText(DriverMainActivity.this, "Voice Login Success", Toast.LENGTH_LONG).show();
					
					// If this launch was for an incoming call, control passes to CallActivity and
					// this screen closes.
					if (isRunForCall) {
						CallActivity.start(DriverMainActivity.this, true);
						finish();
					}
				}
			}
			
			@Override
			public void onError(QBResponseException responseException)
			{
				setOfflineStatusMenuIcon();
				Toast.makeText(DriverMainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void removeAllUserData(final QBUser user)
	{
		requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>()
		{
			@Override
			public void onSuccess(Void result, Bundle bundle)
			{
				// After deletion, a new user is built from current data and the sign-up runs
				// again.
				startSignUpNewUser(createQBUserWithCurrentData());
			}
			
			@Override
			public void onError(QBResponseException e)
			{
				setOfflineStatusMenuIcon();
				Toast.makeText(DriverMainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private QBUser createQBUserWithCurrentData()
	{
		// The QuickBlox login is the app user id and the tag is "ID" plus that id. The full name
		// comes from the User_Name stored by getUserProfile, which may be empty before the first
		// profile load.
		StringifyArrayList<String> userTags = new StringifyArrayList<String>();
		userTags.add("ID" + new SharedPrefs(this).getUserId());
		QBUser qbUser = new QBUser();
		qbUser.setFullName(new SharedPrefs(this).getUserData("User_Name"));
		qbUser.setLogin(new SharedPrefs(this).getUserId());
		qbUser.setPassword("12345678");
		qbUser.setTags(userTags);
		return qbUser;
	}
	
	QBUser userForSave;
	
	private void loginToChat(final QBUser user)
	{
		user.setPassword("12345678");
		// The password is set again on the returned user before it is kept in userForSave, which
		// onActivityResult saves and signs in after CallService reports success.
		userForSave = user;
		startLoginService(user);
		
		// On a call launch, sign-in happens at once with the stored QuickBlox user instead of
		// waiting for the CallService reply; nothing happens if none is stored.
		if (isRunForCall) {
			QBUser qbUser = new SharedPrefs(this).getQbUser();
			if (qbUser != null) {
				signInCreatedUser(qbUser, false);
			}
		}
	}
	
	private void startLoginService(QBUser qbUser)
	{
		Intent tempIntent = new Intent(this, CallService.class);
		// createPendingResult routes CallService's reply back into onActivityResult of this
		// activity.
		PendingIntent pendingIntent = createPendingResult(EXTRA_LOGIN_RESULT_CODE, tempIntent, 0);
		CallService.start(this, qbUser, pendingIntent);
	}
	
	/**
	 * Shows the online icon only when isOnlineStatus is true. Error paths call it too, and since
	 * nothing sets the flag back to false, it keeps whatever state was last reached.
	 */
	void setOfflineStatusMenuIcon()
	{
		if (isOnlineStatus) {
			ivOnlineOffline.setImageResource(R.drawable.ic_menu_online);
		} else {
			ivOnlineOffline.setImageResource(R.drawable.ic_menu_offline);
		}
	}
	
}
