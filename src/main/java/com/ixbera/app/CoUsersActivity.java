/*
 * Shows the sub-users linked to the current user's account. On creation it sets up the list and
 * posts the stored user id to the sub-corporate endpoint. The callback turns each entry of the
 * "Users" array into a UsersUtils record and hands the list to UsersAdapter. A server message is
 * shown as a toast when the status is not "1".
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.Adapters.UsersAdapter;
import com.ixbera.app.DataUtils.UsersUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class CoUsersActivity extends AppCompatActivity {
    RecyclerView rvUsers;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co_users);
        // Drivers keep the screen awake here, as on CancelActivity.
        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        TextView tvTitle = findViewById(R.id.tvTitle);
        // The title comes from a string resource because the layout's title view is shared.
        tvTitle.setText(R.string.sub_co_user);

        rvUsers = findViewById(R.id.rvUsers);

        rvUsers.setHasFixedSize(true);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));
        rvUsers.setNestedScrollingEnabled(false);

        getCoUsers();
    }

    private void getCoUsers() {
        HashMap<String, String> post = new HashMap<>();
        post.put("Accesskey", Services.Accesskey);
        // The user id comes from SharedPrefs, so this screen needs a stored login to fetch
        // anything useful.
        post.put("User_Id", new SharedPrefs(this).getUserId());
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(this,
                Services.SUB_CORPORATE, post,
                true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // "Users", "Status" and "Message" are all required. If any is missing, the catch
                // below skips both the toast and the adapter, and the list stays empty.
                JSONArray Users = jsonObject.getJSONArray("Users");
                String Status = jsonObject.getString("Status");
                String Message = jsonObject.getString("Message");

                ArrayList<UsersUtils> usersList = new ArrayList<>();
                for (int i = 0; i < Users.length(); i++) {
                    JSONObject user = Users.getJSONObject(i);
                    String User_Id = user.getString("User_Id");
                    String User_Name = user.getString("User_Name");
                    String Credit_Limit = user.getString("Credit_Limit");
                    String Profile_Image = user.getString("Profile_Image");
                    // Login_Type only decides how the image path is built and is not stored on the
                    // record.
                    String Login_Type = user.getString("Login_Type");
                    String Finance_Total = user.getString("Finance_Total");
                    String Category = user.getString("Category");

                    // For "App" logins the server sends a bare file name, which is prefixed with
                    // USER_IMAGES to form the image address. For example, "a.jpg" becomes
                    // USER_IMAGES + "a.jpg". Other login types keep the value unchanged.
                    if (Login_Type.equals("App")) {
                        Profile_Image = Services.USER_IMAGES + Profile_Image;
                    }

                    UsersUtils usersUtils = new UsersUtils();
                    usersUtils.setUser_Id(User_Id);
                    usersUtils.setUser_Name(User_Name);
                    usersUtils.setCredit_Limit(Credit_Limit);
                    usersUtils.setFinance_Total(Finance_Total);
                    usersUtils.setProfile_Image(Profile_Image);
                    usersUtils.setCategory(Category);
                    usersList.add(usersUtils);
                }

                // A status other than "1" shows the server message, but the adapter is still set,
                // so any users parsed are listed anyway.
                if (!Status.equals("1")) {
                    Toast.makeText(CoUsersActivity.this, Message, Toast.LENGTH_LONG).show();
                }
                UsersAdapter usersAdapter = new UsersAdapter(CoUsersActivity.this, usersList);
                rvUsers.setAdapter(usersAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }
}
