package com.ixbera.server;

import org.json.JSONObject;

/**
 * Stand-in server: the calling service that the app's QuickBlox stand-in talks to. Users (qb_users:
 * login, password, full_name, tags) and call sessions (qb_calls: SessionId, Caller, Opponents, the
 * opponents' Logins, the CallerLogin, Type, Info, State ringing/accepted/rejected/hangup, By, Answered, Time). An error answers
 * {"error", "code"} with the HTTP status the calling service would give.
 */
class QbApi {

    /** A call rings for a minute at most. */
    private static final long RING_MILLIS = 60_000;

    static void register(StandInServer s) {
        s.on("qb_signup", r -> {
            if (s.first("qb_users", "login", r.get("login")) != null)
                return error(422, "login has already been taken");
            return user(s.insert("qb_users", new JSONObject().put("login", r.get("login")).put("password", r.get("password"))
                    .put("full_name", r.get("full_name")).put("tags", r.get("tags"))));
        });
        s.on("qb_signin", r -> {
            JSONObject user = s.first("qb_users", "login", r.get("login"));
            if (user == null || !user.getString("password").equals(r.get("password")))
                return error(401, "Unauthorized");
            return user(user);
        });
        s.on("qb_user_by_login", r -> {
            JSONObject user = s.first("qb_users", "login", r.get("login"));
            return user == null ? error(404, "Entity you are looking for was not found.") : user(user);
        });
        s.on("qb_delete_user", r -> {
            JSONObject user = s.first("qb_users", "Id", r.get("id"));
            if (user == null)
                return error(404, "Entity you are looking for was not found.");
            s.rows("qb_users").remove(user);
            return new JSONObject();
        });
        s.on("qb_chat_login", r -> {
            JSONObject user = s.first("qb_users", "Id", r.get("id"));
            if (user == null || !user.getString("password").equals(r.get("password")))
                return error(401, "Unauthorized");
            return user(user);
        });

        // A call rings for its opponents by login, so a callee who signs up again still gets it.
        s.on("qb_call_start", r -> {
            JSONObject caller = s.first("qb_users", "Id", r.get("Caller"));
            StringBuilder logins = new StringBuilder(",");
            for (String id : r.get("Opponents").split(",")) {
                JSONObject user = s.first("qb_users", "Id", id);
                if (user != null)
                    logins.append(user.getString("login")).append(',');
            }
            return s.insert("qb_calls", new JSONObject().put("SessionId", r.get("SessionId")).put("Caller", r.get("Caller"))
                    .put("Opponents", r.get("Opponents")).put("Logins", logins.toString())
                    .put("CallerLogin", caller == null ? "" : caller.getString("login")).put("Type", r.get("Type"))
                    .put("Info", r.get("Info")).put("State", "ringing").put("By", r.get("Caller"))
                    .put("Time", System.currentTimeMillis()));
        });
        s.on("qb_call_incoming", r -> {
            JSONObject found = new JSONObject();
            for (JSONObject call : s.rows("qb_calls"))
                if (call.getString("State").equals("ringing") && call.getString("Logins").contains("," + r.get("login") + ",")
                        && System.currentTimeMillis() - call.getLong("Time") < RING_MILLIS)
                    found = call;
            return found;
        });
        // With State, the session's state changes (By is who changed it); without, it is only read.
        s.on("qb_call_state", r -> {
            JSONObject call = s.first("qb_calls", "SessionId", r.get("SessionId"));
            if (call == null)
                return error(404, "Entity you are looking for was not found.");
            if (!r.get("State").isEmpty())
                call.put("State", r.get("State")).put("By", r.get("By")).put("Answered", call.optBoolean("Answered") || r.get("State").equals("accepted"));
            return call;
        });
    }

    private static JSONObject user(JSONObject row) throws Exception {
        return new JSONObject().put("id", row.getString("Id")).put("login", row.getString("login"))
                .put("full_name", row.getString("full_name")).put("tags", row.getString("tags"));
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", message).put("code", code);
    }
}
