/*
 * Lists call-log entries and lets the user call back the person in a tapped entry. Binding fills
 * in the reference, user, date and status, and colours the status by its value. A tap opens an
 * audio/video chooser in selectCall. When Services.QB_CALL is set, startLoadUsers looks up the
 * QuickBlox user by login and stores it through SharedPrefs; startCall then builds an RTC session
 * from the stored users, registers it with WebRtcSessionManager, sends a push and opens
 * CallActivity. Otherwise Services.normalCall is used. One progress dialog, created in the
 * constructor, is reused for every lookup.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.DataUtils.CallUtils;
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
public class CallAdapter extends RecyclerView.Adapter<CallAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<CallUtils> dataList;
    /**
     * Created once and not cancelable, so the user cannot dismiss it while a lookup runs; both
     * callbacks in startLoadUsers dismiss it.
     */
    private ProgressDialog progressDialog;

    public CallAdapter(Context context, ArrayList<CallUtils> dataList) {
        this.context = context;
        this.dataList = dataList;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_item,parent,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // This adapter only fills the call layout; the contact layout is hidden on every bind so a
        // recycled row never shows it.
        holder.layoutCall.setVisibility(View.VISIBLE);
        holder.layoutContact.setVisibility(View.GONE);

        holder.tvRef.setText(dataList.get(position).getCall_Log_Id());
        holder.tvBCID.setText(dataList.get(position).getUser_Name());
        holder.tvDate.setText(dataList.get(position).getDate_Time());

        // The lambda captures the bind-time position and later uses it to read that row's user id.
        holder.layoutCall.setOnClickListener(view -> selectCall(position));

        String status = dataList.get(position).getStatus();

        holder.tvStatus.setText(status);

        // Matching is exact and case-sensitive: "Reject" gives red, "Receive" gives green, and any
        // other value, including a differently cased one, gives yellow. The status must not be
        // null, because a switch on a null String throws NullPointerException.
        switch (status)
        {
            case "Reject":
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.red1));
                break;

            case "Receive":
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.green1));
                break;

            default:
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.yellow));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView tvRef,tvDate,tvBCID,tvStatus;

        LinearLayout layoutCall;

        TextView tvRef1,tvRename,tvName;
        LinearLayout layoutContact,layoutRemove;


        MyViewHolder(View view)
        {
            super(view);

            tvRef = view.findViewById(R.id.tvRef);
            tvDate = view.findViewById(R.id.tvDate);
            tvBCID = view.findViewById(R.id.tvBCID);
            tvStatus = view.findViewById(R.id.tvStatus);
            layoutCall = view.findViewById(R.id.layoutCall);


            tvRef1 = view.findViewById(R.id.tvRef1);
            layoutContact = view.findViewById(R.id.layoutContact);
            tvName = view.findViewById(R.id.tvName);
            tvRename = view.findViewById(R.id.tvRename);
            layoutRemove = view.findViewById(R.id.layoutRemove);
        }
    }

    private void selectCall(int position)
    {
        // Item 0 is audio and item 1 is video; the click handler treats which == 0 as audio and
        // any other index as video.
        final CharSequence[] dialogItem = {"Audio Call","Video Call"};
        AlertDialog.Builder builder  = new AlertDialog.Builder(context);
        builder.setTitle("Select!");
        builder.setItems(dialogItem, (dialog, which) ->
        {
            if(which == 0)
            {
                if(Services.QB_CALL)
                {
                    startLoadUsers(dataList.get(position).getUser_Id(),false);
                }
                else {
                    // The context is cast to Activity, so the adapter must be built with an
                    // Activity context or this throws ClassCastException.
                    Services.normalCall((Activity) context, "");
                }
            }
            else {
                if(Services.QB_CALL)
                {
                    startLoadUsers(dataList.get(position).getUser_Id(),true);
                }
                else {
                    Services.normalCall((Activity) context,"");
                }
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }


    /**
     * Does nothing unless SharedPrefs reports a saved QuickBlox user.
     */
    private void tryReLoginToChat() {
        if (new SharedPrefs(context).hasQbUser()) {
            QBUser qbUser = new SharedPrefs(context).getQbUser();
            CallService.start(context, qbUser);
        }
    }

    /**
     * Returns each user's id in the collection's iteration order; an empty collection gives an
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

    private void startCall(boolean isVideoCall,String userId)
    {
        Log.d("Main", "startCall()");

        // Opponents are read back from SharedPrefs rather than passed in; startLoadUsers calls
        // clearDB and then saveUser with the looked-up user just before this runs.
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(context).getAllUsers());

        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        QBRTCSession newQbRtcSession = QBRTCClient.getInstance(context)
                .createNewSessionWithOpponents(opponentsIds, conferenceType);

        // The session becomes the current one before the push is sent and CallActivity is started.
        WebRtcSessionManager.getInstance(context).setCurrentSession(newQbRtcSession);

        // The push identifies the callee by the login id from the call log, not by the numeric
        // QuickBlox ids used to build the session.
        sendPush(userId);

        CallActivity.start(context, false);

        Log.d("Main", "conferenceType = " + conferenceType);
    }

    /**
     * Posts the access key, the logged-in user's id and the callee's id to Services.SEND_PUSH; the
     * response is only logged.
     */
    private void sendPush(String userId)
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("Accesskey",Services.Accesskey);
        map.put("Login_User_Id",new SharedPrefs(context).getUserId());
        map.put("User_Id",userId);

        new AsyncTaskImage(context, Services.SEND_PUSH, map, true, response -> {
            try {
                Log.e("res_Push", response+"_");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * When chat is disconnected, shows a toast, starts a re-login attempt and returns false, so
     * the caller skips the call and the user must tap again.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(context, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    private void startLoadUsers(String Id,boolean isvideoCall) {
        if(progressDialog != null){
            progressDialog.show();
        }
        // The lookup is asynchronous; the dialog shown above stays up until one of the two
        // callbacks dismisses it.
        QBUsers.getUserByLogin(Id).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle params) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                // The stored users are replaced before the null check, so a null result still runs
                // clearDB and saveUser.
                new SharedPrefs(context).clearDB();
                new SharedPrefs(context).saveUser(user);
                if(user!= null){
                    if(isvideoCall)
                    {
                        if(isLoggedInChat()){
                            startCall(true,Id);
                        }
                        // PermissionCheck is created with "ALL" whether or not the call started.
                        new PermissionCheck((Activity) context,"ALL");
                    }else
                    {
                        if(isLoggedInChat()){
                            startCall(false,Id);
                        }
                        new PermissionCheck((Activity) context,"ALL");
                    }
                }
                else
                {
                    // A null user is reported by toast, and no call is made.
                    Toast.makeText(context, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                // On failure the error message is shown and no call is attempted.
                Toast.makeText(context, errors.getMessage(), Toast.LENGTH_LONG).show();

            }
        });


    }
}
