/*
 * Shows a list of user names from the server and picks its mode by checking whether the stored
 * user id is in the comma-separated "Admin_List" preference. onCreate sets the mode and wires the
 * views. In non-admin mode it loads the list at once; in admin mode it waits for a search term.
 * getAdminList sends the request through AsyncTaskImage and fills the RecyclerView with an
 * AdminAdapter built from parallel name and id lists. getNearBy calls sendNotification once for
 * each alert the nearby-alerts service returns, and each notification opens SplashActivity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.Adapters.AdminAdapter;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class AdminListActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance. It goes up once per sendNotification call and is
     * only written to the log; the notification id itself comes from the ad id.
     */
    public static int nId;
    boolean isAdmin = false;
    EditText edtHelp;
    RecyclerView rvHelp;
    Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);

        if (new SharedPrefs(this).getUserType().equals("Driver"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String userId = new SharedPrefs(this).getUserId();
        // Spaces are removed before splitting, so "12, 34" becomes ["12","34"]. The later contains
        // check is an exact string match against the user id.
        String strListAdmin = new SharedPrefs(this).getDataPage1("Admin_List").replaceAll(" ", "");
        List<String> items = Arrays.asList(strListAdmin.split("\\s*,\\s*"));

        // In admin mode the title shows user_list and the search layout is shown; otherwise the
        // title is admin_list and the layout is hidden.
        isAdmin = items.contains(userId);

        findViewById(R.id.ivBack).setOnClickListener((v) -> onBackPressed());
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(isAdmin ? R.string.user_list : R.string.admin_list));

        findViewById(R.id.layoutAdmin).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        edtHelp = findViewById(R.id.edtHelp);
        rvHelp = findViewById(R.id.rvHelp);
        btnSubmit = findViewById(R.id.btnSubmit);

        rvHelp.setHasFixedSize(true);
        rvHelp.setLayoutManager(new LinearLayoutManager(this));
        rvHelp.setNestedScrollingEnabled(false);

        btnSubmit.setOnClickListener((v) -> {
            String search = edtHelp.getText().toString().trim();
            // Only lengths under 4 are rejected, so "abcd" is searched while "abc" shows the
            // toast.
            if (search.length() < 4) {
                Toast.makeText(this, "Please provide more than 4 chars", Toast.LENGTH_LONG).show();
            } else {
                getAdminList(search);
            }
        });

        // Non-admins get the list right away with an empty name filter; admins get it only after
        // submitting a search.
        if (!isAdmin) {
            getAdminList("");
        }
    }

    private void getAdminList(String user_name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);

        // The Admin flag tells the server which list to return. User_Name is empty on the
        // non-admin path.
        map.put("Admin", isAdmin ? "Yes" : "No");
        map.put("User_Name", user_name);
        map.put("User_Id", new SharedPrefs(this).getUserId());

        // The callback expects JSON with a "Users" array of objects that carry User_Id and
        // User_Name. listId and listName stay index-aligned for the adapter. A missing key or a
        // parse error goes to the catch, which shows a toast and leaves the current adapter in
        // place.
        new AsyncTaskImage(this, Services.ADMIN_LIST, map, true, s -> {
            try {
                JSONObject obj = new JSONObject(s);
                JSONArray array = obj.getJSONArray("Users");

                ArrayList<String> listId = new ArrayList<>();
                ArrayList<String> listName = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String UserId = object.getString("User_Id");
                    String UserName = object.getString("User_Name");

                    listId.add(UserId);
                    listName.add(UserName);
                }

                rvHelp.setAdapter(new AdminAdapter(this, listName, listId));

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to load the list, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getNearBy() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);

        map.put("Latitude", "7.114417");
        map.put("Longitude", "79.911387");

        new AsyncTaskImage(this, Services.NEAR_BY_ALERTS, map, true, s -> {
            try {
                JSONObject obj = new JSONObject(s);

                // Alerts are handled only when Status is "1". Any other status, and any exception,
                // gives no visible feedback.
                if (obj.getString("Status").equals("1")) {

                    JSONArray array = obj.getJSONArray("Nearby_Alerts");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String Ad_Id = object.getString("Ad_Id");
                        String Ad_Name = object.getString("Ad_Name");

                        sendNotification(Ad_Name, Ad_Id);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void sendNotification(String Ad_Name, String adId) {
        // The parsed ad id is used as both the PendingIntent request code and the notification id.
        // A repeat alert for the same ad therefore replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT refreshes its extras. A non-numeric id throws NumberFormatException,
        // which getNearBy's catch handles, ending its loop.
        int innote = Integer.parseInt(adId);

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Id", adId);
        intent.putExtra("Type", "Near_By");

        PendingIntent pIntent = PendingIntent.getActivity(this, innote, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Ad Near By You")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Ad_Name))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pIntent);

        // Both branches set the same small icon; the accent color is applied only on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        nId++;
        // getSystemService can return null, in which case nothing is posted but the counter has
        // still gone up.
        if (notificationManager != null) {
            notificationManager.notify(innote, mBuilder.build());
        }
        Log.e("nId", nId + "_");
    }
}
