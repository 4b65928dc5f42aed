package com.ixbera.app.QB;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

/**
 * Holds the call in progress. CallService registers it for the call events once logged in: a call
 * that comes in while there is none becomes the current one and opens the call screen.
 */
public class WebRtcSessionManager implements QBRTCClientSessionCallbacks {

    private static WebRtcSessionManager instance;

    private Context context;
    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null)
            instance = new WebRtcSessionManager();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession currentSession) {
        this.currentSession = currentSession;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        if (currentSession == null) {
            setCurrentSession(session);
            CallActivity.start(context, true);
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (session == currentSession)
            setCurrentSession(null);
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId) {
    }
}
