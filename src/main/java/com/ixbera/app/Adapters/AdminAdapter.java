/*
 * Lists people by name in a RecyclerView and lets the user place an audio or video call to anyone
 * except themselves. A tap either hands off to Services.normalCall or, when Services.QB_CALL is
 * set, looks the target up in the chat SDK by login. In that second path it stores the found user
 * locally, checks the chat connection and opens a WebRTC session whose opponents are read back
 * from SharedPrefs. A push request for the called user is sent before CallActivity starts, and one
 * shared ProgressDialog covers the lookup.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.QB.CallActivity;
import com.ixbera.app.QB.CallService;
import com.ixbera.app.QB.WebRtcSessionManager;
import com.ixbera.app.R;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

@SuppressLint("RecyclerView")
public class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.MyViewHolder> {

    /**
     * Display names, one per row; its size alone sets the item count.
     */
    private ArrayList<String> dataList;
    /**
     * Parallel to dataList: the id at each index belongs to the name at the same index. It is
     * compared with the signed-in user's id and used as the lookup login, so it needs at least as
     * many entries as dataList.
     */
    private ArrayList<String> userIdList;
    private Context context;
    /**
     * Built once per adapter and non-cancelable, so the user cannot dismiss it while a lookup is
     * in flight; only the callbacks in startLoadUsers close it.
     */
    private ProgressDialog progressDialog;

    public AdminAdapter(Context context, ArrayList<String> dataList, ArrayList<String> userIdList) {
        this.context = context;
        this.dataList = dataList;
        this.userIdList = userIdList;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.admin_item, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        holder.tvName.setText(dataList.get(position));

        // The first icon places an audio call (false); the self check stops a user from calling
        // their own id.
        holder.ivCall.setOnClickListener(v -> {
            String Passenger_Id = new SharedPrefs(context).getUserId();
            if (userIdList.get(position).equals(Passenger_Id)) {
                Toast.makeText(context, "You cant call your self", Toast.LENGTH_LONG).show();
            } else {
                // With QB_CALL off, the call goes through normalCall with an empty string instead
                // of the SDK path.
                if (Services.QB_CALL)
                    startLoadUsers(userIdList.get(position), false);
                else
                    Services.normalCall((Activity) context, "");
            }
        });

        // The second icon runs the same flow as a video call (true).
        holder.ivCall1.setOnClickListener(v -> {
            String Passenger_Id = new SharedPrefs(context).getUserId();
            if (userIdList.get(position).equals(Passenger_Id)) {
                Toast.makeText(context, "You cant call your self", Toast.LENGTH_LONG).show();
            } else {
                if (Services.QB_CALL)
                    startLoadUsers(userIdList.get(position), true);
                else
                    Services.normalCall((Activity) context, "");
            }

        });

    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView ivCall, ivCall1;

        MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            ivCall = view.findViewById(R.id.ivCall);
            ivCall1 = view.findViewById(R.id.ivCall1);
        }
    }


    /**
     * Restarts CallService with the stored chat user, when one is saved, so the connection can
     * recover for a later tap; the current call is not retried.
     */
    private void tryReLoginToChat() {
        if (new SharedPrefs(context).hasQbUser()) {
            QBUser qbUser = new SharedPrefs(context).getQbUser();
            CallService.start(context, qbUser);
        }
    }

    /**
     * Collects the numeric ids of the given users in iteration order; an empty collection gives an
     * empty list.
     */
    private ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                opponentsIds.add(user.getId());
            }
        }
        return opponentsIds;
    }

    /**
     * Builds an audio or video session and records it as the current one with
     * WebRtcSessionManager, then sends the push. Only after that does it start CallActivity, so
     * the session is set before the call screen opens.
     */
    private void startCall(boolean isVideoCall, String User_Id) {
        Log.d("Main", "startCall()");
        QBRTCTypes.QBConferenceType conferenceType;
        // getAllUsers is read right after startLoadUsers cleared the store and saved the looked-up
        // user.
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(context).getAllUsers());
        if (isVideoCall) {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        } else {
            conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }

        QBRTCSession newQbRtcSession = QBRTCClient.getInstance(context).createNewSessionWithOpponents(opponentsIds, conferenceType);
        WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);
        sendPush(User_Id);
        CallActivity.start(context, false);
        Log.d("Main", "conferenceType = " + conferenceType);

    }

    /**
     * Sends the called user's id and the signed-in user's id to SEND_PUSH; the response is only
     * logged.
     */
    private void sendPush(String User_Id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", User_Id);
        params.put("Login_User_Id", new SharedPrefs(context).getUserId());
        new AsyncTaskImage(context, Services.SEND_PUSH, params, true, new AsyncTaskImage.MultiPartRequest() {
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
     * When the chat service reports it is not logged in, this shows a toast, restarts CallService
     * and returns false, so callers skip the call.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(context, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Id is used as the login for getUserByLogin; Video picks the conference type passed on to
     * startCall.
     */
    private void startLoadUsers(final String Id, final boolean Video) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        QBUsers.getUserByLogin(Id).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle params) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The local store is cleared and replaced with this user before the null check,
                // and before startCall reads it back.
                new SharedPrefs(context).clearDB();
                new SharedPrefs(context).saveUser(user);
                if (user != null) {
                    if (Video) {
                        if (isLoggedInChat()) {
                            startCall(true, Id);
                        }
                        // PermissionCheck runs after each attempt, whether or not the call
                        // started.
                        new PermissionCheck((Activity) context, "ALL");
                    } else {
                        if (isLoggedInChat()) {
                            startCall(false, Id);
                        }
                        new PermissionCheck((Activity) context, "ALL");
                    }
                } else {
                    // A null user means the lookup found nothing, so no call starts.
                    Toast.makeText(context, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Shows the SDK's error message; the dialog is already dismissed and no call
                // starts.
                Toast.makeText(context, errors.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

}
