// Stand-in for the QuickBlox SDK: com.quickblox.videochat.webrtc.QBRTCSession, a call kept by the
// stand-in server with its state (ringing, accepted, rejected, hangup); no media. While the call is
// open, the server is asked every second for the other side's answer, which reaches the client's listeners.
package com.quickblox.videochat.webrtc;

import android.util.Log;

import com.quickblox.core.server.Performer;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QBRTCSession {

    private final QBRTCClient client;
    private final String sessionId;
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final Integer me;
    private Map<String, String> userInfo;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile boolean closed;

    QBRTCSession(QBRTCClient client, String sessionId, Integer callerId, List<Integer> opponents,
                 QBRTCTypes.QBConferenceType conferenceType, Integer me, Map<String, String> userInfo) {
        this.client = client;
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.opponents = opponents;
        this.conferenceType = conferenceType;
        this.me = me;
        this.userInfo = userInfo;
    }

    static QBRTCSession fromServer(QBRTCClient client, JSONObject row, Integer me) throws Exception {
        List<Integer> opponents = new ArrayList<>();
        for (String id : row.getString("Opponents").split(","))
            opponents.add(Integer.valueOf(id));
        Map<String, String> info = new HashMap<>();
        JSONObject json = new JSONObject(row.getString("Info"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, json.getString(key));
        }
        return new QBRTCSession(client, row.getString("SessionId"), Integer.valueOf(row.getString("Caller")), opponents,
                QBRTCTypes.QBConferenceType.valueOf(row.getString("Type")), me, info);
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    /** What the caller sent with startCall. */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    /** Rings the opponents. */
    public void startCall(Map<String, String> userInfo) {
        this.userInfo = userInfo;
        StringBuilder ids = new StringBuilder();
        for (Integer id : opponents)
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        final String info = new JSONObject(userInfo == null ? new HashMap<String, String>() : userInfo).toString();
        final String opponentIds = ids.toString();
        sender.execute(() -> {
            try {
                Performer.post("qb_call_start", "SessionId", sessionId, "Caller", String.valueOf(callerId),
                        "Opponents", opponentIds, "Type", conferenceType.name(), "Info", info);
                watch();
            } catch (Exception e) {
                Log.w("QBRTCSession", String.valueOf(e));
            }
        });
    }

    /**
     * The userInfo map is dropped here, as in rejectCall and hangUp, while in QuickBlox it travels
     * with the signal to the other side.
     */
    public void acceptCall(Map<String, String> userInfo) {
        send("accepted");
    }

    public void rejectCall(Map<String, String> userInfo) {
        send("rejected");
        close();
    }

    public void hangUp(Map<String, String> userInfo) {
        send("hangup");
        close();
    }

    private void send(final String state) {
        if (closed)
            return;
        sender.execute(() -> {
            try {
                Performer.post("qb_call_state", "SessionId", sessionId, "State", state, "By", String.valueOf(me));
            } catch (Exception e) {
                Log.w("QBRTCSession", String.valueOf(e));
            }
        });
    }

    private void close() {
        if (closed)
            return;
        closed = true;
        sender.shutdown();
        client.main.post(() -> {
            for (QBRTCClientSessionCallbacks listener : client.listeners)
                listener.onSessionClosed(this);
        });
    }

    /** Follows the call's state on the server until it closes. */
    void watch() {
        Thread watcher = new Thread(() -> {
            String known = "ringing";
            while (!closed) {
                try {
                    Thread.sleep(1000);
                    JSONObject row = Performer.post("qb_call_state", "SessionId", sessionId);
                    final String state = row.getString("State");
                    final String by = row.getString("By");
                    if (closed || state.equals(known))
                        continue;
                    known = state;
                    if (!by.equals(String.valueOf(me)))
                        client.main.post(() -> answered(state, Integer.valueOf(by)));
                    // Any state other than accepted closes the session here, even when only one of
                    // several opponents rejected, while QuickBlox keeps a group call open for the
                    // opponents still in it.
                    if (!state.equals("accepted"))
                        close();
                } catch (Exception e) {
                    Log.w("QBRTCSession", String.valueOf(e));
                }
            }
        }, "qbrtc-session");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void answered(String state, Integer userId) {
        for (QBRTCClientSessionCallbacks listener : client.listeners) {
            if (state.equals("accepted"))
                listener.onCallAcceptByUser(this, userId);
            else if (state.equals("rejected"))
                listener.onCallRejectByUser(this, userId);
            else
                listener.onReceiveHangUpFromUser(this, userId);
        }
    }
}
