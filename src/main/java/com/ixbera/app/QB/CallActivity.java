/*
 * Shows and controls one QuickBlox call: it reads the current session from WebRtcSessionManager
 * and listens to client-wide session callbacks, keeping only those for its own session. The layout
 * is built in code. An outgoing call sends the caller's name in the user info and starts a
 * no-answer timer, which is cancelled once the call connects. endCall runs at most once, choosing
 * reject or hang-up. The static showing field makes sure only the live screen unregisters itself
 * in onDestroy.
 */
package com.ixbera.app.QB;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.DriverMainActivity;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.MainActivity;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.HashMap;

/**
 * The call screen for WebRtcSessionManager's current session. An outgoing call rings the opponent
 * (a minute at most); an incoming one can be accepted or rejected; either side hangs up. After an
 * incoming call that opened the app, the user's home screen follows.
 */
public class CallActivity extends AppCompatActivity implements QBRTCClientSessionCallbacks {

    private static final String EXTRA_IS_INCOMING_CALL = "is_incoming_call";
    private static final long RING_MILLIS = 60000;

    // The call screen on show; a second start for the same call closes at once.
    private static CallActivity showing;

    QBRTCSession session;
    boolean isIncomingCall;
    boolean isConnected;
    boolean isEnded;
    TextView tvStatus;
    Button btnAccept, btnHangUp;
    Handler handler = new Handler();
    /**
     * Posted on the main-thread handler after RING_MILLIS. It hangs up unless connected() removes
     * it first.
     */
    Runnable noAnswer = () -> {
        Toast.makeText(CallActivity.this, "No answer", Toast.LENGTH_LONG).show();
        endCall(true);
    };

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        // Closes a duplicate screen at once. isEnded makes any later endCall a no-op, and
        // onDestroy returns early because showing is not this screen.
        if (session == null || (showing != null && showing.session == session)) {
            isEnded = true;
            finish();
            return;
        }
        showing = this;
        isIncomingCall = getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);
        // Stays registered until onDestroy of the showing screen.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);

        // Converts 24 dp to pixels; at density 2 this gives 48 px of padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView tvName = new TextView(this);
        tvName.setTextSize(24);
        tvName.setGravity(Gravity.CENTER);
        layout.addView(tvName);

        tvStatus = new TextView(this);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, pad / 2, 0, pad);
        layout.addView(tvStatus);

        btnAccept = new Button(this);
        btnAccept.setText("Accept");
        // Updates the screen as soon as the call is accepted locally, without waiting for a
        // callback.
        btnAccept.setOnClickListener(view -> {
            session.acceptCall(new HashMap<>());
            connected();
        });
        layout.addView(btnAccept);

        btnHangUp = new Button(this);
        btnHangUp.setOnClickListener(view -> endCall(true));
        layout.addView(btnHangUp);
        setContentView(layout);

        // Any conference type other than video is labelled audio.
        String kind = session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO ? "video" : "audio";
        if (isIncomingCall) {
            // Reads the "name" entry that the calling side puts into the user info below.
            tvName.setText(session.getUserInfo().get("name"));
            tvStatus.setText("Incoming " + kind + " call");
            btnHangUp.setText("Reject");
        } else {
            // Looks up the first opponent in SharedPrefs. With no opponents, the name stays blank.
            QBUser opponent = session.getOpponents().isEmpty() ? null : new SharedPrefs(this).getUserById(session.getOpponents().get(0));
            tvName.setText(opponent == null ? "" : opponent.getFullName());
            tvStatus.setText("Calling (" + kind + ")...");
            btnAccept.setVisibility(View.GONE);
            btnHangUp.setText("Hang up");

            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("name", new SharedPrefs(this).getUserData("User_Name"));
            session.startCall(userInfo);
            handler.postDelayed(noAnswer, RING_MILLIS);
        }
    }

    void connected() {
        isConnected = true;
        handler.removeCallbacks(noAnswer);
        tvStatus.setText("Connected");
        btnAccept.setVisibility(View.GONE);
        btnHangUp.setText("Hang up");
    }

    /**
     * hangUp is false when the session has already closed, so only local cleanup runs. An incoming
     * call that never connected is rejected; anything else is hung up.
     */
    void endCall(boolean hangUp) {
        if (isEnded)
            return;
        isEnded = true;
        if (hangUp) {
            if (isIncomingCall && !isConnected)
                session.rejectCall(new HashMap<>());
            else
                session.hangUp(new HashMap<>());
        }
        // isTaskRoot means no screen lies beneath this one, for example when the call opened the
        // app. The user's home screen is then chosen by user type.
        if (isIncomingCall && isTaskRoot()) {
            if (new SharedPrefs(this).getUserType().equals("Driver"))
                DriverMainActivity.start(this, false);
            else
                MainActivity.start(this, false);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        endCall(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the screen recorded in showing cleans up, so a duplicate that closed at once leaves
        // the live call's listener and timer alone.
        if (showing != this)
            return;
        showing = null;
        handler.removeCallbacks(noAnswer);
        QBRTCClient.getInstance(this).removeSessionCallbacksListener(this);
        // A destroy that did not go through endCall still hangs up the call.
        if (!isEnded)
            session.hangUp(new HashMap<>());
    }

    @Override
    public void onReceiveNewSession(QBRTCSession newSession) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession s, Integer userId) {
        // The listener is client-wide, so each callback checks that the session is this screen's
        // own.
        if (s == session)
            connected();
    }

    @Override
    public void onCallRejectByUser(QBRTCSession s, Integer userId) {
        // Only shows a toast; the screen closes when onSessionClosed arrives for this session.
        if (s == session)
            Toast.makeText(this, "Call rejected", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession s, Integer userId) {
        if (s == session)
            Toast.makeText(this, "Call ended", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSessionClosed(QBRTCSession s) {
        // The session has already closed, so the screen is finished without sending a reject or
        // hang-up.
        if (s == session)
            endCall(false);
    }
}
