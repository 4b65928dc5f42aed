// Stand-in for the QuickBlox SDK: com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks,
// the call events, given on the main thread.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks {

    void onReceiveNewSession(QBRTCSession session);

    void onCallAcceptByUser(QBRTCSession session, Integer userId);

    void onCallRejectByUser(QBRTCSession session, Integer userId);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId);

    void onSessionClosed(QBRTCSession session);
}
