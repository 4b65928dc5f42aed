package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in server: settings and the account calls. */
class AccountApi {

    static void register(StandInServer s) {
        s.on("settings", r -> new JSONObject().put("Setting", new JSONArray(s.rows("settings"))));
        // A saved login stays valid while the user exists and the device is the one it logged in from.
        s.on("check_verification", r -> {
            JSONObject user = s.first("users", "Id", r.get("User_Id"));
            boolean ok = user != null && user.optString("Device_Id", r.get("Device_Id")).equals(r.get("Device_Id"));
            return new JSONObject().put("Status", ok ? "1" : "0");
        });
    }
}
