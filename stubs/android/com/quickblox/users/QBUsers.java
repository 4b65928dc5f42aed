// Stand-in for the QuickBlox SDK: com.quickblox.users.QBUsers. The users live in the stand-in server.
package com.quickblox.users;

import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public final class QBUsers {

    /**
     * Tags are optional in QuickBlox, but here a user whose getTags() is null throws
     * NullPointerException.
     */
    public static Performer<QBUser> signUp(QBUser user) {
        return new Performer<>("qb_signup", QBUser::new, "login", user.getLogin(), "password", user.getPassword(),
                "full_name", user.getFullName(), "tags", user.getTags().getItemsAsString());
    }

    public static Performer<QBUser> signIn(QBUser user) {
        return new Performer<>("qb_signin", QBUser::new, "login", user.getLogin(), "password", user.getPassword());
    }

    public static Performer<QBUser> getUserByLogin(String login) {
        return new Performer<>("qb_user_by_login", QBUser::new, "login", login);
    }

    public static Performer<Void> deleteUser(int userId) {
        return new Performer<>("qb_delete_user", answer -> null, "id", String.valueOf(userId));
    }
}
