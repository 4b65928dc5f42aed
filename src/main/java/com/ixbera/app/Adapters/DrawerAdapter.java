/*
 * Builds the navigation drawer menu and runs the action for each tapped row. The constructor fills
 * two parallel lists, one of labels and one of icons. Their order must match the case numbers in
 * callClient and callDriver, because a row's position is the only thing passed on click. Each tap
 * closes the drawer first, then sends the position to the passenger or the driver dispatcher. The
 * last row logs out: passengers are signed out at once, while drivers get a dialog that can sign
 * out locally or through a server call.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.CallHistoryActivity;
import com.ixbera.app.CourierActivity;
import com.ixbera.app.FinanceHistoryActivity;
import com.ixbera.app.GuideActivity;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.LoginActivity;
import com.ixbera.app.MessageActivity;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.ProfileActivity;
import com.ixbera.app.ProfileDriverActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.QBResRequestExecutor;
import com.ixbera.app.R;
import com.ixbera.app.TOCActivity;
import com.ixbera.app.ToolsActivity;
import com.ixbera.app.TripHistoryActivity;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("RecyclerView")
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.MyViewHolder> {

    private Context context;
    private DrawerLayout drawer;
    /**
     * Chooses which eight rows the constructor builds, which dispatcher handles clicks and which
     * logout path logoutUser takes.
     */
    private boolean isDriver;
    /**
     * Parallel to icons: index n of each list describes the same row, so both must always grow
     * together.
     */
    private ArrayList<String> names;
    private ArrayList<Integer> icons;

    public DrawerAdapter(Context context, DrawerLayout drawer, boolean isDriver) {
        this.context = context;
        this.drawer = drawer;
        this.isDriver = isDriver;
        names = new ArrayList<>();
        icons = new ArrayList<>();

        // Both branches add exactly eight rows, and the last one is always logout, to match case 7
        // in both dispatchers.
        if (!isDriver) {
            names.add(context.getResources().getString(R.string.profile));
            icons.add(R.drawable.ic_acct);

            // Position 1 for passengers; callClient opens trip history with Book_Later set to true
            // for this row.
            names.add(context.getResources().getString(R.string.schedule_trip));
            icons.add(R.drawable.ic_schedule);

            names.add(context.getResources().getString(R.string.trip_history));
            icons.add(R.drawable.ic_history);

            names.add(context.getResources().getString(R.string.noti_inbox));
            icons.add(R.drawable.ic_noti);

            names.add(context.getResources().getString(R.string.terms_con));
            icons.add(R.drawable.ic_terms);

            names.add(context.getResources().getString(R.string.call_history));
            icons.add(R.drawable.ic_call);

            names.add(context.getResources().getString(R.string.wallet));
            icons.add(R.drawable.ic_wallet);

            names.add(context.getResources().getString(R.string.logout));
            icons.add(R.drawable.ic_logout);
        } else {
            names.add(context.getResources().getString(R.string.up_profile));
            icons.add(R.drawable.ic_acct);

            // The driver list reuses icons from the passenger list, so index 1 here shares the
            // schedule icon and index 2 below shares the notification icon.
            names.add(context.getResources().getString(R.string.heat_map));
            icons.add(R.drawable.ic_schedule);

            names.add(context.getResources().getString(R.string.co_track));
            icons.add(R.drawable.ic_noti);

            // Terms and call history keep the same positions for both roles (3 or 4, and 5), but
            // their case numbers are set separately in each dispatcher.
            names.add(context.getResources().getString(R.string.terms_con));
            icons.add(R.drawable.ic_terms);

            names.add(context.getResources().getString(R.string.user_guide));
            icons.add(R.drawable.ic_guide);

            names.add(context.getResources().getString(R.string.call_history));
            icons.add(R.drawable.ic_call);

            // Position 6 in both lists; both dispatchers open the finance history screen with
            // isFinance set to true.
            names.add(context.getResources().getString(R.string.wallet));
            icons.add(R.drawable.ic_wallet);

            names.add(context.getResources().getString(R.string.logout));
            icons.add(R.drawable.ic_logout);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        holder.tvDrawer.setText(names.get(i));
        holder.ivDrawer.setImageResource(icons.get(i));

        // The lambda keeps the position from bind time, and the drawer closes before the new
        // screen or the logout dialog appears.
        holder.layoutDrawer.setOnClickListener(view -> {
            drawer.closeDrawer(GravityCompat.START);
            if (!isDriver)
                callClient(i);
            else
                callDriver(i);
        });
    }

    @Override
    public int getItemCount() {
        // Equal to names.size() because the constructor adds to both lists in pairs, which gives 8
        // in either role.
        return icons.size();
    }

    /**
     * Holds the label, the icon and the clickable row container that onBindViewHolder wires up.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvDrawer;
        ImageView ivDrawer;
        LinearLayout layoutDrawer;

        MyViewHolder(View itemView) {
            super(itemView);
            tvDrawer = itemView.findViewById(R.id.tvDrawer);
            ivDrawer = itemView.findViewById(R.id.ivDrawer);
            layoutDrawer = itemView.findViewById(R.id.layoutDrawer);
        }
    }

    /**
     * Stops the stored user service first. A failure there is only printed, so the rest of logout
     * still runs.
     */
    private void logoutUser() {
        try {
            Intent mServiceIntent = new SharedPrefs(context).getUserService();
            context.stopService(mServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passengers are logged out and sent to login right away, while drivers must choose in the
        // showLogout dialog.
        if (!isDriver) {
            logOut();
            // logOut runs before clearStorage, so the stored QuickBlox user can still be read
            // while the chat session is removed.
            new SharedPrefs(context).clearStorage();
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK starts login in a fresh task with the old
            // activities removed, so Back cannot return to the signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // finish() casts the context to Activity, so this adapter must be built with an
            // Activity context, or the cast throws.
            context.startActivity(intent);
            ((Activity) context).finish();
        } else {
            showLogout();
        }
    }

    /**
     * Shows a driver-only logout dialog with three actions: close, a server-side logout through
     * updateDriverHome, and a local-only logout.
     */
    private void showLogout() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_logout, null);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps cannot dismiss it, so the driver must pick one of the buttons.
        dialog.setCancelable(false);
        dialog.setContentView(popupView);

        popupView.findViewById(R.id.ivClose).setOnClickListener(view -> dialog.dismiss());

        // The dialog stays open until the server confirms; only then does updateDriverHome dismiss
        // it and log out.
        popupView.findViewById(R.id.btnReset).setOnClickListener(view -> updateDriverHome(dialog));

        // Logs out on the device only, with no server request, using the same steps as the
        // passenger path.
        popupView.findViewById(R.id.btnLogout).setOnClickListener(view -> {
            dialog.dismiss();
            dialog.cancel();
            logOut();
            new SharedPrefs(context).clearStorage();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            ((Activity) context).finish();
        });

        dialog.show();
    }

    /**
     * Sends a logout update for this driver to the home-update endpoint and finishes the local
     * logout only when the reply succeeds.
     */
    private void updateDriverHome(Dialog dialog) {
        HashMap<String, String> hmap = new HashMap<>();
        hmap.put("Accesskey", Services.Accesskey);
        hmap.put("Update_Type", "Logout");
        // The user id is read before any storage is cleared; once clearStorage runs later, it
        // cannot be read again.
        hmap.put("User_Id", new SharedPrefs(context).getUserId());

        // The reply string is parsed as JSON; a parse error or a missing Status key is printed and
        // leaves the dialog open.
        new AsyncTaskImage(context, Services.DRIVER_HOME_UPDATE, hmap, true, s -> {
            try {
                JSONObject object = new JSONObject(s);
                Log.e("res_Update", object.toString());
                // Any Status other than "1" does nothing, so the driver can retry or close the
                // dialog.
                if (object.getString("Status").equals("1")) {
                    dialog.dismiss();
                    dialog.cancel();
                    logOut();
                    new SharedPrefs(context).clearStorage();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Ends the call service session first and then removes the QuickBlox user data.
     */
    private void logOut() {
        CallService.logout(context);

        removeAllUserData();
    }

    /**
     * Clears the local store and asks QuickBlox to delete the current user; the result is only
     * logged.
     */
    private void removeAllUserData() {
        QBResRequestExecutor requestExecutor = new QBResRequestExecutor();

        // The current user is read before clearDB runs, and its id is then used for the delete
        // request.
        QBUser currentUser = new SharedPrefs(context).getQbUser();
        new SharedPrefs(context).clearDB();

        // Any exception thrown while starting the delete is swallowed, so logout still goes on to
        // clear storage and open login.
        try {
            requestExecutor.deleteCurrentUser(currentUser.getId(), new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    Log.d("Main", "Current user was deleted from QB");
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.d("Main", "Current user wasn't deleted from QB " + e);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Case numbers match the driver row order from the constructor; a position with no case does
     * nothing.
     */
    private void callDriver(int i) {
        switch (i) {
            case 0:
                //Profile
                context.startActivity(new Intent(context, ProfileDriverActivity.class));
                break;
            case 1:
                //Heat Map
                context.startActivity(new Intent(context, ToolsActivity.class));
                break;
            case 2:
                //CoTrack
                context.startActivity(new Intent(context, CourierActivity.class));
                break;
            case 3:
                //Terms and Conditions
                context.startActivity(new Intent(context, TOCActivity.class));
                break;
            case 4:
                //User Guide
                context.startActivity(new Intent(context, GuideActivity.class));
                break;
            case 5:
                //Call History
                Intent call = new Intent(context, CallHistoryActivity.class);
                // The "type" extra is "call" here, the same value the passenger dispatcher sends.
                call.putExtra("type", "call");
                context.startActivity(call);
                break;
            case 6:
                //Finance History
                Intent fin = new Intent(context, FinanceHistoryActivity.class);
                fin.putExtra("isFinance", true);
                context.startActivity(fin);
                break;
            case 7:
                //Logout
                logoutUser();
                break;
        }
    }

    /**
     * Case numbers match the passenger row order from the constructor; positions 1 and 2 both open
     * TripHistoryActivity and differ only in Book_Later.
     */
    private void callClient(int i) {
        switch (i) {
            case 0:
                //Profile
                context.startActivity(new Intent(context, ProfileActivity.class));
                break;
            case 1:
                // Schedule trip: Book_Later true with Driver_Id "0" and an empty Category.
                Intent intent = new Intent(context, TripHistoryActivity.class);
                intent.putExtra("Book_Later", true);
                intent.putExtra("Driver_Id", "0");
                intent.putExtra("Category", "");
                context.startActivity(intent);
                break;
            case 2:
                // Trip history: the same extras as case 1, except Book_Later is false.
                intent = new Intent(context, TripHistoryActivity.class);
                intent.putExtra("Book_Later", false);
                intent.putExtra("Driver_Id", "0");
                intent.putExtra("Category", "");
                context.startActivity(intent);
                break;
            case 3:
                //Noti
                context.startActivity(new Intent(context, MessageActivity.class));
                break;
            case 4:
                //Terms and Condition
                context.startActivity(new Intent(context, TOCActivity.class));
                break;
            case 5:
                //Call History
                intent = new Intent(context, CallHistoryActivity.class);
                intent.putExtra("type", "call");
                context.startActivity(intent);
                break;
            case 6:
                //Finance History
                intent = new Intent(context, FinanceHistoryActivity.class);
                intent.putExtra("isFinance", true);
                context.startActivity(intent);
                break;
            case 7:
                //Logout
                logoutUser();
                break;
        }
    }
}
