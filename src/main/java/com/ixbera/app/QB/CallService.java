/*
 * Starts and stops the calling session for a user. The static start and logout helpers send this
 * service an intent carrying a command, and onStartCommand either logs in to the chat service or
 * logs out and stops. On a successful login, WebRtcSessionManager's singleton is hooked into the
 * RTC client before the client is prepared for calls, so incoming calls reach that manager. Either
 * outcome is reported back through the optional PendingIntent, and the service keeps running after
 * a login, returning START_NOT_STICKY.
 */
package com.ixbera.app.QB;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

/**
 * Logs the user in to the calling service (or out) and keeps the app ready for incoming calls. When
 * started with a PendingIntent, the login result goes back through it with result code 1002 and the
 * extras login_result / login_error_message.
 */
public class CallService extends Service {

    /**
     * Keys and command values shared by the static helpers that build intents and by
     * onStartCommand that reads them; a missing command reads as 0 and falls to the logout branch.
     */
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_QB_USER = "qb_user";
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    private static final int COMMAND_LOGIN = 1;
    private static final int COMMAND_LOGOUT = 2;
    /**
     * Result code handed to PendingIntent.send, letting the receiver tell the login reply apart
     * from other results.
     */
    private static final int EXTRA_LOGIN_RESULT_CODE = 1002;

    public static void start(Context context, QBUser qbUser, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_LOGIN);
        // QBUser goes in as a Serializable extra and is read back with getSerializableExtra.
        intent.putExtra(EXTRA_QB_USER, qbUser);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    /**
     * Without a PendingIntent the login still runs, but sendResult has nowhere to report to.
     */
    public static void start(Context context, QBUser qbUser) {
        start(context, qbUser, null);
    }

    public static void logout(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_LOGOUT);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra(EXTRA_COMMAND, 0) == COMMAND_LOGIN) {
            login((QBUser) intent.getSerializableExtra(EXTRA_QB_USER), (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
        } else {
            // Any intent that is not a login command, including a null one, logs out and ends the
            // service.
            QBChatService.getInstance().logout();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void login(QBUser qbUser, final PendingIntent pendingIntent) {
        QBChatService.getInstance().login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                QBRTCClient rtcClient = QBRTCClient.getInstance(getApplicationContext());
                // The listener is attached before prepareToProcessCalls, so it is in place once
                // the client starts taking calls.
                rtcClient.addSessionCallbacksListener(WebRtcSessionManager.getInstance(getApplicationContext()));
                rtcClient.prepareToProcessCalls();
                sendResult(pendingIntent, true, null);
            }

            @Override
            public void onError(QBResponseException e) {
                sendResult(pendingIntent, false, e.getMessage());
            }
        });
    }

    private void sendResult(PendingIntent pendingIntent, boolean isSuccess, String errorMessage) {
        if (pendingIntent == null)
            return;
        Intent result = new Intent();
        result.putExtra("login_result", isSuccess);
        result.putExtra("login_error_message", errorMessage);
        try {
            pendingIntent.send(this, EXTRA_LOGIN_RESULT_CODE, result);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
