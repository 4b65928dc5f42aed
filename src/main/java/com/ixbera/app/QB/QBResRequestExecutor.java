/*
 * Wraps three user requests to the calling service's backend; each starts asynchronously and
 * returns at once, and its outcome reaches only the given callback.
 */
package com.ixbera.app.QB;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

/**
 * The calling service's user requests. Each answers its callback on the main thread.
 */
public class QBResRequestExecutor {

    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newUser).performAsync(callback);
    }

    public void signInUser(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(user).performAsync(callback);
    }

    /**
     * Targets the user whose id is passed in.
     */
    public void deleteCurrentUser(int currentQbUserId, QBEntityCallback<Void> callback) {
        QBUsers.deleteUser(currentQbUserId).performAsync(callback);
    }
}
