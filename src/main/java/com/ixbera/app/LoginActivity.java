/*
 * Runs the sign-in screen for passengers and drivers: a username and password form, Facebook and
 * Google sign-in for passengers, and a check of a code sent to the user's mobile for accounts not
 * yet verified. Each path builds a map of form fields (access key, device id and name, push token,
 * the latest latitude and longitude) and posts it through AsyncTaskImage, whose MultiPartRequest
 * callback parses the JSON reply. A reply with Status "1" for a verified account stores the user
 * id and type in SharedPrefs, starts the UpdateGps service and opens the driver or passenger home
 * screen. Unverified accounts first go through showOTPPopup, resendOtp and updateStatus. A
 * separate location client fills the shared Latitude and Longitude fields from a single fix, so a
 * login sent before that fix carries empty coordinates.
 */
package com.ixbera.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.BackServices.UpdateGps;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.AsyncTaskImage.MultiPartRequest;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the connection and location listener for the location client mGoogleApiClient, and as
 * the connection-failure listener for the sign-in client mGoogleApiClient1.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        LocationListener,
        GoogleApiClient.OnConnectionFailedListener{
    RadioButton rbPassenger,rbDriver;
    EditText edtPassword,edtUsername;
    ImageView ivFb,ivGoogle;
    Button btnLogin;
    TextView tvForgot,tvReg;
    LinearLayout layoutSocial;
    ImageView ivLogo;
    CallbackManager callbackManager;
    LoginButton loginButton;
    /**
     * Request code that onActivityResult uses to tell a Google sign-in result apart from the
     * Facebook results, which are handed to callbackManager.
     */
    private static final int RC_SIGN_IN = 1234;
    /**
     * Location client. It is built only when location permission is already held at creation, so
     * it can stay null; enableLoc and onDestroy check for that.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Sign-in client for the Google sign-in API, created in onCreate and used by signIn and by the
     * silent sign-in in onStart.
     */
    private GoogleApiClient mGoogleApiClient1;
    /**
     * Registered on the hidden LoginButton by callFb. A successful Facebook login triggers a Graph
     * "me" request whose reply is passed to socialLogin with type "FB".
     */
    private FacebookCallback<LoginResult> mCallBack =new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                Log.e("social_fb",object.toString());
                                // getString throws JSONException when a key is absent, for example
                                // when no email is returned, and the catch below turns any such
                                // failure into a toast instead of a login.
                                String Social_Id = object.getString("id");
                                String Email_Id = object.getString("email");
                                String User_Name = object.getString("name");
                                // The picture URL is built from the social id rather than read
                                // from the Graph reply, so it needs only the id field.
                                String Profile_Image = "https://graph.facebook.com/"+Social_Id+"/picture?type=large";
                                socialLogin(User_Name,Email_Id,Profile_Image,Social_Id,"FB");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(LoginActivity.this, "Facebook Login Fail Try Again", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Limits the Graph reply to these fields; only id, email and name are read in
            // onCompleted.
            parameters.putString("fields", "id,name,email,gender, birthday");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {
            // Facebook errors are only printed; no toast is shown for them.
            e.printStackTrace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        rbPassenger = findViewById(R.id.rbPassenger);
        rbDriver = findViewById(R.id.rbDriver);
        edtPassword = findViewById(R.id.edtPassword);
        edtUsername = findViewById(R.id.edtUsername);
        ivFb = findViewById(R.id.ivFb);
        ivGoogle = findViewById(R.id.ivGoogle);
        tvForgot = findViewById(R.id.tvForgot);
        tvReg = findViewById(R.id.tvReg);
        btnLogin = findViewById(R.id.btnLogin);
        layoutSocial = findViewById(R.id.layoutSocial);
        ivLogo = findViewById(R.id.ivLogo);
        //asking for permissions
        new PermissionCheck(this,"ALL");
        // Called before any field has focus, so the screen opens without the soft keyboard.
        Services.closeKeyboard(this,btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and the network request both run from validAll on the main thread's
                // click.
                validAll();
            }
        });

        //---------------EXACT POSITION----------------------
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permissionLocation = ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionLocation2 = ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionLocation == PackageManager.PERMISSION_GRANTED &&
                    permissionLocation2 == PackageManager.PERMISSION_GRANTED){
                buildGoogleApiClient();
            }
        }else{
            buildGoogleApiClient();
        }
        //-----------------------------------------------------

        tvReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults to passenger registration; the radio buttons decide which registration
                // screen opens.
                Class cl = PassengerRegActivity.class;
                if(rbPassenger.isChecked())
                    cl = PassengerRegActivity.class;
                else
                    cl = DriverRegActivity2.class;

                Intent intent = new Intent(LoginActivity.this,cl);
                startActivity(intent);
            }
        });
        tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,ResetActivity.class);
                // Passes the same "Client" or "Driver" value that submitLogin sends as Category.
                intent.putExtra("Category",rbPassenger.isChecked()?"Client":"Driver");
                startActivity(intent);
            }
        });

        ivFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              callFb();
            }
        });
        //fb
        callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.login_button);
        // Email is requested here because mCallBack reads the email field and fails without it.
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email", "user_friends"));

       // Fetches and logs the push token early; the value is discarded here, and submitLogin and
       // socialLogin fetch it again when they build their requests.
       generateFireBase();

        //Google Start
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // connection failures to onConnectionFailed.
        mGoogleApiClient1 = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // Gives the stock button the same scopes as the sign-in options above.
        signInButton.setScopes(gso.getScopeArray());

        // The custom icon and the stock SignInButton start the same Google flow.
        ivGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        //google End

        rbPassenger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                layoutSocial.setVisibility(b?View.VISIBLE:View.GONE);
            }
        });

        SharedPrefs sharedPrefs1 = new SharedPrefs(this);
        // The stored logo file name is joined to the SETTINGS_IMAGES base URL; an empty name keeps
        // the layout's default image.
        String logo = sharedPrefs1.getDataPage1("Home Logo");
        Log.e("LOGO",logo);
        if(!logo.equals("")){
            Glide.with(this).
                    load(Services.SETTINGS_IMAGES+logo).into(ivLogo);
        }
    }

//-----------------------------------Google Start---------------------------------------------
    private void signIn() {
        // The chosen account comes back through onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient1);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    /**
     * With silent set to true, the result is only logged. Only an interactive sign-in (silent
     * false) goes on to socialLogin or shows the failure toast.
     */
    private void handleGPlusSignInResult(GoogleSignInResult result,boolean silent) {
        Log.e("Google_Login", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String User_Name = acct.getDisplayName();
            String Profile_Image = "";
            // An account without a photo gives a null photo URL, so toString throws; the catch
            // keeps Profile_Image as "" and sign-in goes on.
            try{
                Profile_Image =acct.getPhotoUrl().toString();
            }catch (Exception e){
                e.printStackTrace();
            }
            String Email_Id = acct.getEmail();
            String Social_Id = acct.getId();
            Log.e("Google_Login","Name: "+User_Name+", email: " + Email_Id+ ", Image: " + Profile_Image+" Id : "+Social_Id);
            if(!silent)
                socialLogin(User_Name,Email_Id,Profile_Image,Social_Id,"Google");
        } else {
            if(!silent)
            Toast.makeText(LoginActivity.this, "Google Login Fail Try Again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts Facebook login by clicking the hidden LoginButton. The callback can be registered
     * after performClick because the login result arrives later, through onActivityResult and
     * callbackManager.
     */
    public void callFb(){
        loginButton.performClick();
        loginButton.setPressed(true);
        loginButton.invalidate();
        loginButton.registerCallback(callbackManager,mCallBack);
        loginButton.setPressed(false);
        loginButton.invalidate();
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Clears any Facebook session every time the screen becomes visible, so a Facebook tap
        // always runs the full login and reaches mCallBack.
        LoginManager.getInstance().logOut();
        // Silent Google sign-in runs on each start, but handleGPlusSignInResult is called with
        // silent true, so its result is only logged and no login request is sent.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient1);
        // isDone is true when a cached result is available at once; otherwise the callback
        // receives the result later.
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleGPlusSignInResult(result,true);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    handleGPlusSignInResult(googleSignInResult,true);
                }
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is passed to Facebook's callbackManager, which fires mCallBack
        // for a Facebook login.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGPlusSignInResult(result,false);
        }else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    //-----------------------------------Google End------------------------------------------------
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(LoginActivity.this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    public void gps(){
        // If the GPS provider is off, or the check throws, enableLoc asks Play services to show
        // its turn-on-location dialog.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;

        try {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!gpsEnabled) {
            enableLoc();
        }
    }

    private void enableLoc() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // This request, every 30 s with 5 s as the fastest, is used only to check the device
            // settings; the actual updates use the request built in onConnected.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            // setAlwaysShow shows the settings dialog without a "never" option.
            builder.setAlwaysShow(true); //this is the key ingredient

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // Only RESOLUTION_REQUIRED is acted on; a satisfied or unfixable settings
                    // result does nothing here.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(LoginActivity.this, REQUEST_LOCATION);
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
     * Shared by onLocationChanged, which writes them, and by submitLogin and socialLogin, which
     * send them; they stay "" until the first fix.
     */
    String Latitude="",Longitude="";
    /**
     * Inputs are trimmed, so a value of only spaces counts as empty. Username is checked before
     * password, so only one toast shows at a time.
     */
    public void validAll(){

        Services.closeKeyboard(this,btnLogin);
        String Username = edtUsername.getText().toString().trim();
        String Password = edtPassword.getText().toString().trim();
        if(Username.equals(""))
            Toast.makeText(this, "Please provide username", Toast.LENGTH_LONG).show();
        else if(Password.equals(""))
            Toast.makeText(this, "Please provide password", Toast.LENGTH_LONG).show();
        else{
            String Category = rbPassenger.isChecked()?"Client":"Driver";
            submitLogin(Username,Password,Category);
        }

    }
    /**
     * Returns the push token, or "" if fetching it throws; initializeApp is called on each use to
     * pass an app to FirebaseInstanceId.
     */
    public String generateFireBase(){
        //firebase
        try{
        String token = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(getApplicationContext())).getToken();
        Log.e("key_Login",""+token);
        return token;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Request code for the location-settings dialog started in enableLoc.
     */
    private final int REQUEST_LOCATION = 10001;
    /**
     * Posts the credentials with device details, push token and current coordinates to the login
     * endpoint. On success the reply either opens the home screen for the given Category or, for
     * an unverified account, starts the code check.
     */
    public void submitLogin(String Username,String Password,String Category){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("Accesskey",Services.Accesskey);
        hashMap.put("Email_Id",Username);
        hashMap.put("Password",Password);
        hashMap.put("Category",Category);
        hashMap.put("Device_Id",Services.getDeviceId(this));
        hashMap.put("Device_Name",Services.getDeviceName());
        hashMap.put("Token",generateFireBase());
        hashMap.put("Latitude",Latitude);
        hashMap.put("Longitude",Longitude);


        // Logs only the key names, not the values.
        Log.e("post_Login",hashMap.keySet().toString());

        MultiPartRequest multiPartRequest = new MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try{
                    Log.e("res_Login",response);
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    Toast.makeText(LoginActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    // Anything other than Status "1" ends after the Message toast. A reply missing
                    // a key throws and is only printed in the catch.
                    if(Status.equals("1")){
                        String User_Id = jsonObject.getString("User_Id");
                        String Is_Verified = jsonObject.getString("Is_Verified");
                        String OTP_Number = jsonObject.getString("OTP_Number");
                        String Mobile_No = jsonObject.getString("Mobile_No");
                        // Is_Verified "1" logs the user straight in; any other value opens the
                        // popup with the OTP_Number and Mobile_No from this reply.
                        if(Is_Verified.equals("1")) {
                            SharedPrefs sharedPrefs = new SharedPrefs(LoginActivity.this);
                            sharedPrefs.setUserId(User_Id);
                            sharedPrefs.setUserType(Category);
                            // Failure to start the UpdateGps service is printed but does not stop
                            // the move to the home screen.
                            try {
                                Intent intent = new Intent(LoginActivity.this, UpdateGps.class);
                                SharedPrefs p1 = new SharedPrefs(LoginActivity.this);
                                p1.setUserService(intent);
                                startService(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = null;
                            if (Category.equals("Driver")) {
                                intent = new Intent(LoginActivity.this, DriverMainActivity.class);
                                startActivity(intent);
                                // finish removes this screen so Back from the home screen does not
                                // return to login.
                                finish();
                            } else {
                                intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }else{
                            showOTPPopup(User_Id,Category,OTP_Number,Mobile_No);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // The request object is not kept; the reply reaches this activity only through
        // multiPartRequest.
        new AsyncTaskImage(this,Services.LOGIN,hashMap,true,multiPartRequest);
    }

   /**
    * Social accounts always log in as "Client" with no password. The server tells them apart by
    * Social_Id and Login_Type ("FB" or "Google").
    */
   public void socialLogin(String User_Name,String Email_Id,String Profile_Image,String Social_Id,String Login_Type){
       HashMap<String,String> hashMap = new HashMap<>();
       hashMap.put("Accesskey",Services.Accesskey);
       hashMap.put("Email_Id",Email_Id);
       hashMap.put("Category","Client");
       hashMap.put("Device_Id",Services.getDeviceId(this));
       hashMap.put("Device_Name",Services.getDeviceName());
       hashMap.put("Token",generateFireBase());
       hashMap.put("Latitude",Latitude);
       hashMap.put("Longitude",Longitude);
       hashMap.put("Profile_Image",Profile_Image);
       hashMap.put("Social_Id",Social_Id);
       hashMap.put("Login_Type",Login_Type);
       hashMap.put("User_Name",User_Name);
       MultiPartRequest multiPartRequest = new MultiPartRequest() {
           @Override
           public void myResponseMethod(String response) {
               try{
                   JSONObject jsonObject = new JSONObject(response);
                   String Status = jsonObject.getString("Status");
                   Toast.makeText(LoginActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                   if(Status.equals("1")){
                       String User_Id = jsonObject.getString("User_Id");
                       String Is_Verified = jsonObject.getString("Is_Verified");
                       String Mobile_No = jsonObject.getString("Mobile_No");
                       // An empty Mobile_No means the social account has no number yet, so
                       // showInfo collects one. A number with Is_Verified "0" sends a fresh code.
                       // Otherwise the user is logged in.
                       if(Mobile_No.equals("")){
                           showInfo(User_Id);
                       }
                       else{
                           if(Is_Verified.equals("0")){
                               // No dialog is open at this point, so null tells resendOtp there is
                               // nothing to dismiss.
                               resendOtp(Mobile_No,null,User_Id,"Client");
                           }else{
                               SharedPrefs sharedPrefs = new SharedPrefs(LoginActivity.this);
                               sharedPrefs.setUserId(User_Id);
                               sharedPrefs.setUserType("Client");
                               try {
                                   Intent intent1 = new Intent(LoginActivity.this, UpdateGps.class);
                                   SharedPrefs p1 = new SharedPrefs(LoginActivity.this);
                                   p1.setUserService(intent1);
                                   startService(intent1);
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                               Intent  intent = new Intent(LoginActivity.this, MainActivity.class);
                               startActivity(intent);
                               finish();
                           }
                       }

                   }
               }catch (Exception e){
                   e.printStackTrace();
               }
           }
       };
       new AsyncTaskImage(this,Services.SOCIAL_LOGIN,hashMap,true,multiPartRequest);
   }



    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a fix every second, but onLocationChanged removes the listener after the first
        // one.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Updates are requested only with fine location granted; without it no fix arrives and the
        // coordinates stay "".
        if (ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, locationRequest,
                            this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        location.setProvider(LocationManager.GPS_PROVIDER);
        // Stored as strings because the request maps take only String values.
        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
        // Stops after the first fix, so the coordinates sent are the ones from when the screen
        // opened, not live values.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called for the sign-in client set up with enableAutoManage; the failure is only logged.
        Log.e("Google_Login", "onConnectionFailed:" + connectionResult);
    }

    @Override
    protected void onDestroy() {
        // Skips cleanup when the location client was never built or never connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }


//!-------------------------------------OTP-----------------------------------------------------!

    private void showOTPPopup(String User_Id,String Category,String Otp,String Mobile_No){
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentView = li.inflate(R.layout.popup_otp, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(parentView);

        TextView tvResend = parentView.findViewById(R.id.tvResend);
        Button btnVerify = parentView.findViewById(R.id.btnVerify);
        final EditText edtOTP = parentView.findViewById(R.id.edtOTP);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is trimmed before the compare, so spaces around it still match.
                if(!edtOTP.getText().toString().trim().equals(Otp)){
                    Toast.makeText(LoginActivity.this, "OTP Entered is incorrect. Pls check again & re-enter. Tks", Toast.LENGTH_LONG).show();
                }
                else{
                    updateStatus(dialog,User_Id,Category,Mobile_No);
                }
            }
        });

        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp(Mobile_No,dialog,User_Id,Category);
            }
        });
        dialog.show();
    }
    /**
     * Collects a mobile number for a social account that has none and sends it to resendOtp as a
     * "Client". The dialog stays open until a code is sent.
     */
    private void showInfo(final String User_Id){
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentView = li.inflate(R.layout.popup_info, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(parentView);
        final EditText edtMobile = parentView.findViewById(R.id.edtMobile);
        Button btnSubmit = parentView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               String Mobile_No = edtMobile.getText().toString().trim();
               if(Mobile_No.equals(""))
                   Toast.makeText(LoginActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
               else{
                   resendOtp(Mobile_No,dialog,User_Id,"Client");
               }
            }
        });

       dialog.show();
    }

    /**
     * Asks the server to send a code to Mobile_No. On Status "1" it closes the given dialog, if
     * any, and opens a fresh popup with the returned OTP_Number. On failure only the message is
     * shown and any open dialog stays.
     */
    public void resendOtp(final String Mobile_No,final Dialog dialog, final String User_Id,final String Category){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Mobile_No",Mobile_No);
        MultiPartRequest multiPartRequest = new MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try{
                    Log.e("res_otp",response);
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(LoginActivity.this, Message, Toast.LENGTH_LONG).show();
                    if(Status.equals("1")){
                        String Otp = jsonObject.getString("OTP_Number");
                        // dialog is null when called from socialLogin, where no popup is open yet.
                        if(dialog!=null){
                            dialog.dismiss();
                            dialog.cancel();
                        }
                       showOTPPopup(User_Id,Category,Otp,Mobile_No);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        new AsyncTaskImage(this, Services.RESEND_OTP,hashMap,true,multiPartRequest);
    }

    /**
     * Marks the account verified on the server. On Status "1" it closes the popup, stores the
     * user, starts UpdateGps and opens the home screen as a verified login does.
     */
    public void updateStatus(final Dialog dialog, final String User_Id,final String Category,String Mobile_No){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id",User_Id);
        hashMap.put("Mobile_No",Mobile_No);
        MultiPartRequest multiPartRequest = new MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String Message = jsonObject.getString("Message");
                    Toast.makeText(LoginActivity.this, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        dialog.dismiss();
                        dialog.cancel();
                        SharedPrefs sharedPrefs = new SharedPrefs(LoginActivity.this);
                        sharedPrefs.setUserId(User_Id);
                        sharedPrefs.setUserType(Category);
                        try {
                            Intent intent = new Intent(LoginActivity.this, UpdateGps.class);
                            SharedPrefs p1 = new SharedPrefs(LoginActivity.this);
                            p1.setUserService(intent);
                            startService(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = null;
                        if (Category.equals("Driver")) {
                            intent = new Intent(LoginActivity.this, DriverMainActivity.class);
                            // CLEAR_TASK, which takes effect only together with NEW_TASK, clears
                            // the whole task, so Back cannot return to login or the popup.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // On any other Status the popup stays open so the user can retry or resend.
        new AsyncTaskImage(this, Services.UPDATE_VERIFY_STATUS,hashMap,true,multiPartRequest);
    }


//!--------------------------------------END--------------------------------------------------!
}
