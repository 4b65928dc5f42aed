package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.ixbera.server.StandInServer.now;

/**
 * Stand-in server: calls and messages. SEND_PUSH rings the callee with a QB_Call push and keeps the call (call_logs:
 * Caller, Callee, Time, Date_Time); CALL_LIST takes each call's outcome from the calling service's session between the
 * two (qb_calls, nearest in time). The admins are the users named in the Admin_List setting. Messages (messages:
 * User_Id, "0" for everyone, Title, Image, Message, Date) are entered by an admin.
 */
class CallApi {

    static void register(StandInServer s) {
        s.on("send_push", r -> {
            JSONObject caller = s.first("users", "Id", r.get("Login_User_Id"));
            s.insert("call_logs", new JSONObject().put("Caller", r.get("Login_User_Id")).put("Callee", r.get("User_Id"))
                    .put("Time", System.currentTimeMillis()).put("Date_Time", now()));
            s.push(r.get("User_Id"), "QB_Call", r.get("Login_User_Id"),
                    "Incoming call from " + (caller == null ? "" : caller.optString("User_Name")));
            return new JSONObject().put("Status", "1").put("Message", "Push sent");
        });
        s.on("call_list", r -> {
            String me = r.get("Login_User_Id");
            JSONArray list = new JSONArray();
            List<JSONObject> logs = s.rows("call_logs");
            for (int i = logs.size() - 1; i >= 0; i--) {
                JSONObject log = logs.get(i);
                if (!me.equals(log.getString("Caller")) && !me.equals(log.getString("Callee")))
                    continue;
                String other = me.equals(log.getString("Caller")) ? log.getString("Callee") : log.getString("Caller");
                JSONObject user = s.first("users", "Id", other);
                list.put(new JSONObject().put("Call_Log_Id", log.getString("Id")).put("Status", status(s, log))
                        .put("Date_Time", log.getString("Date_Time")).put("User_Id", other)
                        .put("User_Name", user == null ? "" : user.optString("User_Name")));
            }
            return new JSONObject().put("Call_Log", list);
        });
        // A user gets the admins; an admin searches the users by name or mobile number.
        s.on("admin_list", r -> {
            JSONObject setting = s.first("settings", "Name", "Admin_List");
            List<String> admins = Arrays.asList(setting == null ? new String[0] : setting.getString("Value").replace(" ", "").split(","));
            String search = r.get("User_Name").toLowerCase(Locale.ENGLISH);
            JSONArray list = new JSONArray();
            for (JSONObject user : s.rows("users")) {
                boolean found = r.get("Admin").equals("Yes")
                        ? user.optString("User_Name").toLowerCase(Locale.ENGLISH).contains(search) || user.optString("Mobile_No").contains(search)
                        : admins.contains(user.getString("Id"));
                if (found)
                    list.put(new JSONObject().put("User_Id", user.getString("Id")).put("User_Name", user.optString("User_Name")));
            }
            return new JSONObject().put("Users", list);
        });
        s.on("get_msg", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject msg : s.rows("messages"))
                if (msg.getString("User_Id").equals("0") || msg.getString("User_Id").equals(r.get("User_Id")))
                    list.put(new JSONObject().put("Message_Id", msg.getString("Id")).put("Title", msg.getString("Title"))
                            .put("Image", msg.getString("Image")).put("Message", msg.getString("Message")).put("Date", msg.getString("Date")));
            return new JSONObject().put("Message_Array", list);
        });
    }

    /** Receive when the callee answered, Reject when rejected, else Missed. */
    private static String status(StandInServer s, JSONObject log) throws Exception {
        JSONObject session = null;
        for (JSONObject call : s.find("qb_calls", "CallerLogin", log.getString("Caller")))
            if (call.getString("Logins").contains("," + log.getString("Callee") + ",") && (session == null
                    || Math.abs(call.getLong("Time") - log.getLong("Time")) < Math.abs(session.getLong("Time") - log.getLong("Time"))))
                session = call;
        if (session != null && session.optBoolean("Answered"))
            return "Receive";
        return session != null && session.getString("State").equals("rejected") ? "Reject" : "Missed";
    }

}
