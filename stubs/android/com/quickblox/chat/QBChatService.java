// Stand-in for the QuickBlox SDK: com.quickblox.chat.QBChatService. Logging in checks the user's id
// and password with the stand-in server; once logged in, QBRTCClient can take calls for the user.
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class QBChatService {

    private static final QBChatService instance = new QBChatService();

    private volatile QBUser user;

    public static QBChatService getInstance() {
        return instance;
    }

    public void login(final QBUser qbUser, final QBEntityCallback<Void> callback) {
        new Performer<Void>("qb_chat_login", answer -> {
            user = qbUser;
            return null;
        }, "id", String.valueOf(qbUser.getId()), "password", qbUser.getPassword()).performAsync(callback);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    public void logout() {
        user = null;
    }
}
