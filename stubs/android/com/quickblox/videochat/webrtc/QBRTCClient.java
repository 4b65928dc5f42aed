// Stand-in for the QuickBlox SDK: com.quickblox.videochat.webrtc.QBRTCClient. Call signalling goes
// through the stand-in server (no media): once prepareToProcessCalls is called, a thread asks the
// server every 2 s, while the chat user is logged in, for a session ringing for that user and gives
// each new one to the listeners.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBRTCClient {

    private static QBRTCClient instance;

    final List<QBRTCClientSessionCallbacks> listeners = new CopyOnWriteArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> seen = new HashSet<>();
    private boolean polling;

    /**
     * The context is ignored in this stub, while the QuickBlox client uses it to set up WebRTC.
     */
    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null)
            instance = new QBRTCClient();
        return instance;
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        Integer me = QBChatService.getInstance().getUser().getId();
        return new QBRTCSession(this, UUID.randomUUID().toString(), me, opponents, conferenceType, me, null);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        listeners.remove(listener);
    }

    public synchronized void prepareToProcessCalls() {
        if (polling)
            return;
        polling = true;
        Thread poller = new Thread(this::pollIncoming, "qbrtc-incoming");
        poller.setDaemon(true);
        poller.start();
    }

    private void pollIncoming() {
        QBUser user;
        while ((user = QBChatService.getInstance().getUser()) != null) {
            try {
                JSONObject row = Performer.post("qb_call_incoming", "login", user.getLogin());
                if (row.has("SessionId") && seen.add(row.getString("SessionId"))) {
                    final QBRTCSession session = QBRTCSession.fromServer(this, row, user.getId());
                    main.post(() -> {
                        for (QBRTCClientSessionCallbacks listener : listeners)
                            listener.onReceiveNewSession(session);
                    });
                    session.watch();
                }
                Thread.sleep(2000);
            } catch (Exception e) {
                Log.w("QBRTCClient", String.valueOf(e));
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        synchronized (this) {
            polling = false;
        }
    }
}
