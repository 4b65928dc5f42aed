/*
 * Drives the passenger home screen. It fills the navigation drawer, an image slider and a list of
 * service tiles from server responses, and it tracks device location. When Services.QB_CALL is
 * set, it also signs the user into QuickBlox voice calling. After onCreate, the server requests
 * run as a chain in which each response handler's finally block starts the next: passenger home
 * tiles, then the user profile, then pending rides, then a GPS upload; the slider loads on its
 * own. SharedPrefs is the shared store: the profile response writes the name and commission flag
 * there, and the tile click and the QuickBlox user builder read them back. Location arrives
 * through a Google API client into the Latitude and Longitude fields, which updateGps reads. A
 * broadcast receiver, registered only between onResume and onPause, redirects to trip or message
 * screens when push messages arrive.
 */
package com.ixbera.app;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.Adapters.DrawerAdapter;
import com.ixbera.app.Adapters.HomeAdapter;
import com.ixbera.app.Adapters.SliderPagerAdapter;
import com.ixbera.app.BackServices.UpdateGps;
import com.ixbera.app.DataUtils.PassengerHomeUtils;
import com.ixbera.app.DataUtils.SliderUtils;
import com.ixbera.app.Helpers.CircleIndicator;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.JsonParser;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.QBResRequestExecutor;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Google API connection callbacks and the location listener, so the client built in
 * buildGoogleApiClient reports back to onConnected and onLocationChanged on this activity.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    DrawerLayout drawer;
    LinearLayout layoutDrawer;
    RecyclerView rvNavDrawer;
    TextView tvUserEmail, tvUserName;
    ImageView ivUser;
    TextView tvBottom;
    RecyclerView rvHome;

    ImageView ivRequest, ivRide, ivRidePayment, ivMeterPayment, ivShareRequest, ivShareMeter;
    ImageView ivOnlineOffline;
    ViewPager vpHomeSlider;
    CircleIndicator indicator;
    LinearLayout layoutHelp;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Holds the user handed to CallService in loginToChat, so onActivityResult can save it and
     * sign it in once the service reports success.
     */
    QBUser userForSave;
    WebRtcSessionManager webRtcSessionManager;
    QBUser currentUser;

    /**
     * Becomes true only when signInCreatedUser finishes a plain sign-in. It picks the online or
     * offline icon and blocks repeat sign-ins from the icon click. Nothing shown sets it back to
     * false.
     */
    boolean isOnlineStatus = false;
    /**
     * Set by initFields when the launching intent carries Type "QB_Call", as start(context, true)
     * does. It makes loginToChat sign in the stored user at once, and it makes a successful
     * sign-in open CallActivity and close this screen.
     */
    public boolean isRunForCall = false;

    protected QBResRequestExecutor requestExecutor;
    /**
     * Request code given to createPendingResult for the CallService login; onActivityResult
     * compares the returned result code against this same value.
     */
    int EXTRA_LOGIN_RESULT_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        layoutDrawer = findViewById(R.id.layoutDrawer);
        rvNavDrawer = findViewById(R.id.rvNavDrawer);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvUserName = findViewById(R.id.tvUserName);
        ivUser = findViewById(R.id.ivUser);
        tvBottom = findViewById(R.id.tvBottom);
        rvHome = findViewById(R.id.rvHome);


        ivRequest = findViewById(R.id.ivRequest);
        ivRide = findViewById(R.id.ivRide);
        layoutHelp = findViewById(R.id.layoutHelp);
        ivRidePayment = findViewById(R.id.ivRidePayment);
        ivShareRequest = findViewById(R.id.ivShareRequest);
        ivOnlineOffline = findViewById(R.id.ivOnlineOffline);
        ivShareMeter = findViewById(R.id.ivShareMeter);
        ivMeterPayment = findViewById(R.id.ivMeterPayment);

        vpHomeSlider = findViewById(R.id.vpHomeSlider);
        indicator = findViewById(R.id.indicator);

        if (Services.QB_CALL) {

            requestExecutor = new QBResRequestExecutor();

            // initFields must run before the sign-in so that isRunForCall is already decided when
            // loginToChat and signInCreatedUser read it.
            initFields();
            runOnUiThread(this::signinQuickblocks);

            ivOnlineOffline.setVisibility(View.VISIBLE);
            // The icon retries the sign-in chain only while offline; once online, taps do nothing.
            ivOnlineOffline.setOnClickListener(view -> {
                if (!isOnlineStatus) {
                    signinQuickblocks();
                }
            });
        } else {
            ivOnlineOffline.setVisibility(View.GONE);
        }

        try {
            // A push that opened this screen can carry one of five Type values that go straight to
            // MessageActivity. When the extra is missing, getStringExtra returns null, the equals
            // call throws, and the catch skips the redirect.
            String type = getIntent().getStringExtra("Type");
            if (type.equals("Meter_Start") || type.equals("Driver_Arrival") || type.equals("Share_Driver_Arrival") || type.equals("Share_Meter_Start") || type.equals("Admin_Msg")) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From Android 6.0, location permission is granted at runtime, so the client is built only
        // if fine location is already allowed; otherwise onResume builds it once permission
        // appears. Older versions grant the permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

        try {
            // The UpdateGps service is started once and its intent is recorded in SharedPrefs. If
            // an intent is already stored, the service is not started here, though updateGps
            // restarts it when it is no longer running.
            if (new SharedPrefs(MainActivity.this).getUserService() == null) {
                Intent intent = new Intent(MainActivity.this, UpdateGps.class);
                new SharedPrefs(MainActivity.this).setUserService(intent);
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Requests the "ALL" permission group; the tile click later uses the same check to gate
        // navigation.
        new PermissionCheck(MainActivity.this, "ALL");

        tvBottom.setText(new SharedPrefs(MainActivity.this).getDataPage1("Bottom Number"));

        rvNavDrawer.setHasFixedSize(true);
        rvNavDrawer.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        rvNavDrawer.setAdapter(new DrawerAdapter(MainActivity.this, drawer, false));

        rvHome.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(MainActivity.this, 2);
        // Every item spans both columns of the two-column grid, so the tiles stack one per row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return 2;
            }
        });
        rvHome.setLayoutManager(manager);

        layoutDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.START);
            }
        });

        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
            }
        });

        // The slider request runs independently. getPassengerHome starts the chain that ends in
        // the GPS upload. generateFireBase here only initializes Firebase; getUserProfile reads
        // its token again.
        getSlider();
        getPassengerHome();
        generateFireBase();
    }

    /**
     * Starts the QuickBlox chain: it builds a user from stored profile data and tries to register
     * it, and startSignUpNewUser falls back to sign-in when the login exists.
     */
    void signinQuickblocks() {
        QBUser quickBlockUser = createQBUserWithCurrentData();
        startSignUpNewUser(quickBlockUser);
    }

    /**
     * Lets other code reopen this screen. Passing true sets Type to "QB_Call", so initFields marks
     * the run as one for a call. REORDER_TO_FRONT brings an existing instance forward instead of
     * stacking a new one.
     */
    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("Type", isRunForCall ? "QB_Call" : "");
        intent.putExtra("Id", "0");
        context.startActivity(intent);
    }

    /**
     * Hands the registered user to CallService for chat login; the answer comes back through
     * onActivityResult. On a call launch, the stored QuickBlox user, if any, is signed in at once
     * without waiting for that answer.
     */
    private void loginToChat(final QBUser qbUser) {
        qbUser.setPassword("12345678");
        userForSave = qbUser;
        startLoginService(qbUser);
        if (isRunForCall) {
            QBUser userFromSharedPrefs = new SharedPrefs(MainActivity.this).getQbUser();
            if (userFromSharedPrefs != null) {
                signInCreatedUser(userFromSharedPrefs, false);
            }
        }
    }

    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, CallService.class);
        // createPendingResult makes CallService's reply arrive in this activity's
        // onActivityResult, tagged with EXTRA_LOGIN_RESULT_CODE.
        PendingIntent pendingIntent = createPendingResult(EXTRA_LOGIN_RESULT_CODE, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }

    /**
     * Registers the user with QuickBlox. Success continues to chat login. Status 422 leads to a
     * sign-in with the same credentials, followed by deletion of that account and a fresh
     * registration. Any other error shows the offline icon and a message.
     */
    private void startSignUpNewUser(final QBUser newUser) {
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                loginToChat(result);
            }

            @Override
            public void onError(QBResponseException e) {
                // 422: the login already exists, so sign in with it instead
                if (e.getHttpStatusCode() == 422) {
                    // Passing true makes the sign-in delete the existing account and start a new
                    // sign-up, so the account is recreated from current profile data.
                    signInCreatedUser(newUser, true);
                } else {
                    setOfflineStatusMenuIcon();
                    Toast.makeText(MainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Deletes the signed-in account by id and, on success, registers a new one from current
     * SharedPrefs data through startSignUpNewUser. A failed deletion shows the offline icon and a
     * message instead.
     */
    private void removeAllUserData(final QBUser user) {
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                startSignUpNewUser(createQBUserWithCurrentData());
            }

            @Override
            public void onError(QBResponseException responseException) {
                setOfflineStatusMenuIcon();
                Toast.makeText(MainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Signs in with QuickBlox. With deleteCurrentUser true, the result only feeds the
     * delete-and-recreate cycle. With false, this is the final step: it marks the user online,
     * refreshes the icon and, on a call launch, switches to CallActivity and finishes this screen.
     */
    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {
        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                if (deleteCurrentUser) {
                    removeAllUserData(result);
                } else {

                    isOnlineStatus = true;
                    // The icon helper shows the online image here because isOnlineStatus was just
                    // set true.
                    setOfflineStatusMenuIcon();
                    Toast.makeText(MainActivity.this, "Voice Login Success", Toast.LENGTH_LONG).show();

                    if (isRunForCall) {
                        CallActivity.start(MainActivity.this, true);
                        finish();
                    }
                }
            }

            @Override
            public void onError(QBResponseException responseException) {
                setOfflineStatusMenuIcon();
                Toast.makeText(MainActivity.this, "Error creating new user, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives CallService's login outcome through the pending result from startLoginService.
     * Success saves userForSave to SharedPrefs and signs it in as the last step. Failure shows the
     * offline icon and the error text taken from the extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == EXTRA_LOGIN_RESULT_CODE) {
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");

            if (isLoginSuccess) {
                SharedPrefs sharedPrefs = new SharedPrefs(MainActivity.this);
                sharedPrefs.saveUserData(userForSave);
                signInCreatedUser(userForSave, false);
            } else {
                setOfflineStatusMenuIcon();
                Toast.makeText(MainActivity.this, "Login Chat error. Please relogin. Error " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds the QuickBlox user from SharedPrefs. The app user id becomes the login, and, with an
     * "ID" prefix, the single tag. The full name comes from the User_Name stored by
     * getUserProfile. For user id 42, the login is "42" and the tag is "ID42".
     */
    private QBUser createQBUserWithCurrentData() {
        StringifyArrayList<String> userTags = new StringifyArrayList<>();
        userTags.add("ID" + new SharedPrefs(MainActivity.this).getUserId());
        QBUser qbUser = new QBUser();
        qbUser.setFullName(new SharedPrefs(MainActivity.this).getUserData("User_Name"));
        qbUser.setLogin(new SharedPrefs(MainActivity.this).getUserId());
        qbUser.setPassword("12345678");
        qbUser.setTags(userTags);
        return qbUser;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches slider entries and turns each image name into a full URL by prefixing
     * Services.SLIDER_IMAGES, then hands the list to the pager adapter. Any parse error leaves the
     * pager without an adapter.
     */
    private void getSlider() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.SLIDER, map, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {

                    JSONArray jsonArray = new JSONObject(response).getJSONArray("Slider");
                    ArrayList<SliderUtils> sliderData = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SliderUtils sliderUtils = (SliderUtils) JsonParser.parseJson(jsonArray.getJSONObject(i), new SliderUtils());
                        sliderUtils.setSlider_Image(Services.SLIDER_IMAGES + sliderUtils.getSlider_Image());
                        sliderData.add(sliderUtils);
                    }

                    SliderPagerAdapter sliderPagerAdapter = new SliderPagerAdapter(MainActivity.this, sliderData);
                    vpHomeSlider.setAdapter(sliderPagerAdapter);
                    indicator.setViewPager(vpHomeSlider);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the service tiles and builds the home list. Its finally block calls getUserProfile
     * whether or not parsing succeeds, which keeps the request chain going after a bad response.
     */
    public void getPassengerHome() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.PASSENGER_HOME, hashMap, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray("Icons");
                    ArrayList<PassengerHomeUtils> homeList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String Home_Id = jsonObject.getString("Home_Id");
                        String Home_Icon = jsonObject.getString("Home_Icon");
                        String Home_Name = jsonObject.getString("Home_Name");
                        String Is_Active = jsonObject.getString("Is_Active");

                        PassengerHomeUtils homeUtils = new PassengerHomeUtils();
                        homeUtils.setHome_Icon(Services.PASSENGER_HOME_IMAGES + Home_Icon);
                        homeUtils.setHome_Name(Home_Name);
                        // Is_Active arrives as a string; only "1" counts as active, so "0" or any
                        // other value disables the tile.
                        homeUtils.setIs_Active(Is_Active.equals("1"));
                        homeUtils.setHome_Id(Home_Id);

                        homeList.add(homeUtils);
                    }

                    HomeAdapter homeAdapter = new HomeAdapter(MainActivity.this, homeList);
                    rvHome.setAdapter(homeAdapter);
                    homeAdapter.setListener(new HomeAdapter.OnClick() {
                        @Override
                        public void OnClickMethod(int position) {
                            // Clicks do nothing while the "ALL" permission check fails.
                            if (new PermissionCheck(MainActivity.this, "ALL").checkPermission()) {

                                boolean isActive = homeList.get(position).getIs_Active();
                                String homeName = homeList.get(position).getHome_Name();
                                String homeId = homeList.get(position).getHome_Id();

                                // Checks run in order. An inactive tile stops navigation with a
                                // message, and so does a Commission_Block of "1" from the last
                                // profile response. Only after both checks pass does the tile name
                                // choose the screen.
                                if (!isActive) {
                                    Toast.makeText(MainActivity.this, "This function is not enabled. Pls contact Admin on 0100 000 000", Toast.LENGTH_LONG).show();
                                } else if (new SharedPrefs(MainActivity.this).getUserData("Commission_Block").equals("1")) {
                                    Toast.makeText(MainActivity.this, "You have unsettled outstanding amount. Pls settle to continue. Tks.", Toast.LENGTH_LONG).show();
                                } else {

                                    // Routing matches exact tile names. Two names open the
                                    // shared-ride map and six others open the standard map, each
                                    // with the tile's name and id; any other name does nothing.
                                    if (homeName.equals("Yann Share") || homeName.equals("Yann Shuttle")) {

                                        Intent intent = new Intent(MainActivity.this, PassengerMapShareActivity.class);
                                        intent.putExtra("Home_Name", homeName);
                                        intent.putExtra("Home_Id", homeId);
                                        startActivity(intent);
                                    }

                                    if (homeName.equals("Yann Texi") || homeName.equals("Yann Cargo") || homeName.equals("Yann Express")) {

                                        Intent intent = new Intent(MainActivity.this, PassengerMapActivity.class);
                                        intent.putExtra("Home_Name", homeName);
                                        intent.putExtra("Home_Id", homeId);
                                        startActivity(intent);
                                    }

                                    if (homeName.equals("Scholar Transport") || homeName.equals("Group Trips") || homeName.equals("Flight")) {

                                        Intent intent = new Intent(MainActivity.this, PassengerMapActivity.class);
                                        intent.putExtra("Home_Name", homeName);
                                        intent.putExtra("Home_Id", homeId);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getUserProfile();
                }
            }
        });
    }

    /**
     * Initializes Firebase from the application context and returns this install's messaging
     * token, or an empty string if anything throws. getUserProfile sends the result to the server
     * as Token.
     */
    public String generateFireBase() {
        try {
            FirebaseApp app = FirebaseApp.initializeApp(getApplicationContext());
            String myToken = FirebaseInstanceId.getInstance(app).getToken();
            return myToken;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the user id and the current Firebase token. On Status "1", it stores profile fields in
     * SharedPrefs and fills the drawer header. Its finally block moves on to getPending whatever
     * the outcome.
     */
    public void getUserProfile() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());
        map.put("Token", generateFireBase());

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.USER_PROFILE, map, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String Status = object.getString("Status");

                    if (Status.equals("1")) {
                        JSONObject user = object.getJSONObject("User");
                        String User_Name = user.getString("User_Name");
                        String Email_Id = user.getString("Email_Id");
                        String Profile_Image = user.getString("Profile_Image");
                        String Max_Radius = user.getString("Max_Radius");
                        String Login_Type = user.getString("Login_Type");
                        String Commission_Block = user.getString("Commission_Block");
                        String IB = user.getString("IB");

                        // Other code reads these stored values: createQBUserWithCurrentData reads
                        // User_Name, and the home tile click reads Commission_Block.
                        new SharedPrefs(MainActivity.this).setUserData("IB", IB);
                        new SharedPrefs(MainActivity.this).setUserData("Max_Radius", Max_Radius);
                        new SharedPrefs(MainActivity.this).setUserData("User_Name", User_Name);
                        new SharedPrefs(MainActivity.this).setUserData("Commission_Block", Commission_Block);

                        tvUserEmail.setText(Email_Id);
                        tvUserName.setText(User_Name);

                        // App-registered users have a bare file name that needs the server's image
                        // base; other login types already carry a full address. For Login_Type
                        // "App" and image "a.jpg", the load target is Services.USER_IMAGES +
                        // "a.jpg".
                        String image = Login_Type.equals("App") ? Services.USER_IMAGES + Profile_Image : Profile_Image;

                        // The placeholder user icon shows as a thumbnail until the profile image
                        // loads, and both are cropped to a circle.
                        Glide.with(MainActivity.this)
                                .load(image)
                                .thumbnail(Glide.with(MainActivity.this)
                                        .load(R.drawable.ic_user_main))
                                .apply(RequestOptions.circleCropTransform())
                                .into(ivUser);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getPending();
                }
            }
        });
    }

    /**
     * Reads Type from the launch intent to set isRunForCall; a missing Type falls into the catch
     * and counts as a normal launch. It also loads the stored QuickBlox user and the shared WebRTC
     * session manager.
     */
    private void initFields() {
        if (getIntent().getExtras() != null) {

            try {

                String Type = getIntent().getStringExtra("Type");
                isRunForCall = (Type.equals("QB_Call"));

            } catch (Exception e) {
                isRunForCall = false;
            }
        }

        currentUser = new SharedPrefs(MainActivity.this).getQbUser();
        webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());
    }

    /**
     * Looks up the callee by QuickBlox login and replaces the stored user list with just that
     * user. It then starts a video or audio call if chat is logged in; otherwise isLoggedInChat
     * shows a message and starts a re-login. The permission check runs in both branches after the
     * attempt.
     */
    private void startLoadUsers(final String opponent_ID, final boolean isvideoCall) {

        QBUsers.getUserByLogin(opponent_ID)
                .performAsync(new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser user, Bundle args) {
                        // Clearing before saving leaves the callee as the only stored user, and
                        // startCall builds its opponent list from that store.
                        new SharedPrefs(MainActivity.this).clearDB();
                        new SharedPrefs(MainActivity.this).saveUser(user);

                        if (user != null) {

                            if (isvideoCall) {
                                if (isLoggedInChat()) {
                                    startCall(true, opponent_ID);
                                }
                                new PermissionCheck(MainActivity.this, "ALL");

                            } else {
                                if (isLoggedInChat()) {
                                    startCall(false, opponent_ID);
                                }
                                new PermissionCheck(MainActivity.this, "ALL");
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Collects the QuickBlox ids of the given users in iteration order; an empty collection gives
     * an empty list.
     */
    public ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                opponentsIds.add(user.getId());
            }
        }
        return opponentsIds;
    }

    /**
     * Creates a new WebRTC session with every stored user as an opponent and registers it with
     * WebRtcSessionManager as the current session. It then asks the server to push a notification
     * to the given id and opens CallActivity with false, unlike the true used after a call-launch
     * sign-in.
     */
    private void startCall(boolean isVideoCall, String ID) {
        Log.d("Main", "startCall()");
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(MainActivity.this).getAllUsers());

        QBRTCTypes.QBConferenceType conferenceType;
        if (isVideoCall) {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        } else {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }

        QBRTCClient rtcClient = QBRTCClient.getInstance(getApplicationContext());
        QBRTCSession newQbRtcSession = rtcClient.createNewSessionWithOpponents(opponentsIds, conferenceType);
        WebRtcSessionManager.getInstance(MainActivity.this).setCurrentSession(newQbRtcSession);

        sendPush(ID);

        CallActivity.start(this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }

    /**
     * Posts the callee's id and the current user's id to the push endpoint; the response is only
     * logged.
     */
    private void sendPush(String ID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", ID);
        map.put("Login_User_Id", new SharedPrefs(MainActivity.this).getUserId());
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.SEND_PUSH, map, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    Log.e("res_Push", response + "_");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the chat service is not logged in, it shows a message, starts a re-login and returns
     * false, so the caller skips the call this time.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(MainActivity.this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Restarts CallService with the saved QuickBlox user if one exists; without a saved user,
     * nothing happens.
     */
    private void tryReLoginToChat() {
        SharedPrefs sharedPrefs = new SharedPrefs(MainActivity.this);
        if (sharedPrefs.hasQbUser()) {
            QBUser qbUser = sharedPrefs.getQbUser();
            CallService.start(MainActivity.this, qbUser);
        }
    }

    /**
     * Asks the server for the user's unfinished items by user id and category. The response holds
     * six ids, where "0" means none. Each nonzero id shows its shortcut icon and binds it to open
     * the matching screen with that id, passing "0" for the other id extra. For Ride_Id "57", the
     * ride icon appears and opens MeterPassengerActivity with Ride_Id 57 and Share_Meter_Id 0.
     */
    public void getPending() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());
        map.put("Category", new SharedPrefs(MainActivity.this).getUserType());

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.CHECK_PENDING_RIDE_REQUEST, map, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    final String Request_Id = object.getString("Request_Id");
                    final String Ride_Id = object.getString("Ride_Id");
                    final String Payment_Ride_Id = object.getString("Payment_Ride_Id");
                    final String Payment_Share_Meter_Id = object.getString("Payment_Share_Meter_Id");
                    final String Share_Request_Id = object.getString("Share_Request_Id");
                    final String Share_Meter_Id = object.getString("Share_Meter_Id");

                    // Ride and shared-meter payments both go to MeterEndActivity. The shared case
                    // adds Share_Meter_Id and sets Ride_Id to "0".
                    if (Payment_Share_Meter_Id.equals("0")) {
                        ivMeterPayment.setVisibility(View.GONE);
                    } else {
                        ivMeterPayment.setVisibility(View.VISIBLE);
                        ivMeterPayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, MeterEndActivity.class);
                                intent.putExtra("Ride_Id", "0");
                                intent.putExtra("Share_Meter_Id", Payment_Share_Meter_Id);
                                intent.putExtra("Road_Hire", "No");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Request_Id.equals("0")) {
                        ivRequest.setVisibility(View.GONE);
                    } else {
                        ivRequest.setVisibility(View.VISIBLE);
                        ivRequest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, TripPassengerActivity.class);
                                intent.putExtra("Request_Id", Request_Id);
                                intent.putExtra("Share_Request_Id", "0");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Ride_Id.equals("0")) {
                        ivRide.setVisibility(View.GONE);
                    } else {
                        ivRide.setVisibility(View.VISIBLE);
                        ivRide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, MeterPassengerActivity.class);
                                intent.putExtra("Ride_Id", Ride_Id);
                                intent.putExtra("Share_Meter_Id", "0");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Share_Meter_Id.equals("0")) {
                        ivShareMeter.setVisibility(View.GONE);
                    } else {
                        ivShareMeter.setVisibility(View.VISIBLE);
                        ivShareMeter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, MeterPassengerActivity.class);
                                intent.putExtra("Ride_Id", "0");
                                intent.putExtra("Share_Meter_Id", Share_Meter_Id);
                                startActivity(intent);
                            }
                        });
                    }

                    if (Payment_Ride_Id.equals("0")) {
                        ivRidePayment.setVisibility(View.GONE);
                    } else {
                        ivRidePayment.setVisibility(View.VISIBLE);
                        ivRidePayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, MeterEndActivity.class);
                                intent.putExtra("Ride_Id", Payment_Ride_Id);
                                intent.putExtra("Road_Hire", "No");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Share_Request_Id.equals("0")) {
                        ivShareRequest.setVisibility(View.GONE);
                    } else {
                        ivShareRequest.setVisibility(View.VISIBLE);
                        ivShareRequest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, TripPassengerActivity.class);
                                intent.putExtra("Request_Id", "0");
                                intent.putExtra("Share_Request_Id", Share_Request_Id);
                                startActivity(intent);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The GPS upload is the last link in the chain and runs even when parsing
                    // fails.
                    updateGps();
                }
            }
        });
    }

    /**
     * Last known position as strings, null until onLocationChanged receives the first fix;
     * updateGps sends nothing while either value is null.
     */
    String Latitude, Longitude;

    /**
     * Active only between onResume and onPause. Admin messages open MessageActivity and keep this
     * screen. Meter start messages open the meter screen for the ride or shared meter id and
     * finish this screen.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            final String Id = bundle.getString("Id");
            final String Type = bundle.getString("Type");

            if (Type.equals("Admin_Msg")) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }

            if (Type.equals("Meter_Start")) {
                Intent i = new Intent(context, MeterPassengerActivity.class);
                i.putExtra("Ride_Id", Id);
                i.putExtra("Share_Meter_Id", "0");
                startActivity(i);

                finish();
            }

            if (Type.equals("Share_Meter_Start")) {
                Intent i = new Intent(context, MeterPassengerActivity.class);
                i.putExtra("Share_Meter_Id", Id);
                i.putExtra("Ride_Id", "0");
                startActivity(i);

                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the client and this listener to Services.releaseLocation when the screen is
        // destroyed.
        Services.releaseLocation(mGoogleApiClient, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so push broadcasts are handled only while this
        // screen is in the foreground.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));
        // Builds the client here if onCreate skipped it for lack of permission and permission has
        // since been granted. The null check prevents a second client when one already exists.
        if (mGoogleApiClient == null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        }
    }

    /**
     * Uploads the last position. After a response, it restarts UpdateGps if the system no longer
     * lists it as running, and records its intent again. Nothing is sent before the first location
     * fix.
     */
    public void updateGps() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Latitude", Latitude);
        map.put("Longitude", Longitude);
        map.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());

        Log.e("update_Data", map.toString() + "_");

        if (Latitude != null && Longitude != null) {
            AsyncTaskImage asyncTaskImage = new AsyncTaskImage(MainActivity.this, Services.UPDATE_GPS, map, false, new AsyncTaskImage.MultiPartRequest() {
                @Override
                public void myResponseMethod(String response) {
                    try {
                        Log.e("update_Res", response + "_");

                        if (!isServiceRunning()) {
                            Intent intent = new Intent(MainActivity.this, UpdateGps.class);
                            new SharedPrefs(MainActivity.this).setUserService(intent);
                            startService(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services for the UpdateGps class name; Integer.MAX_VALUE requests the
        // whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateGps.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a client with only the location API and this activity as the connection callback,
     * then connects; onConnected starts the updates.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        // Requests updates every 100 ms at balanced power accuracy. The permission is checked
        // again because it may have been revoked since the client was built.
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Relabels the fix as GPS when the GPS provider is enabled and as network otherwise,
        // including when the check throws. It then stores the coordinates as strings, so a
        // latitude of 6.5 becomes "6.5".
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (gpsEnabled)
            location.setProvider(LocationManager.GPS_PROVIDER);
        else
            location.setProvider(LocationManager.NETWORK_PROVIDER);

        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
    }

    /**
     * Shows the online or offline image according to isOnlineStatus. It runs after every sign-in
     * outcome, so failures leave the offline image in place.
     */
    private void setOfflineStatusMenuIcon() {
        ivOnlineOffline.setImageResource(isOnlineStatus ? R.drawable.ic_menu_online : R.drawable.ic_menu_offline);
    }
}
