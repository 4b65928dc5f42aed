package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Random;

import static com.ixbera.server.StandInServer.status;
import static com.ixbera.server.StandInServer.pick;
import static com.ixbera.server.StandInServer.rate;
/**
 * Stand-in server: settings and the account calls. Users (users: the registered fields, Category Client/Driver,
 * Login_Type App/FB/Google, Is_Verified, the login's Device_Id and Token, the defaults of user_defaults; a driver's
 * active vehicle and its uploads on the same row), the driver's vehicles (driver_vehicles, as ProfileApi reads them),
 * and what would go out by SMS (sms: Mobile_No, Message, OTP_Number) or e-mail (mails).
 */
class AccountApi {

    private static final Random RANDOM = new Random();

    static void register(StandInServer s) {
        s.on("settings", r -> new JSONObject().put("Setting", new JSONArray(s.rows("settings"))));
        // A saved login stays valid while the user exists and the device is the one it logged in from.
        s.on("check_verification", r -> {
            JSONObject user = s.first("users", "Id", r.get("User_Id"));
            boolean ok = user != null && user.optString("Device_Id", r.get("Device_Id")).equals(r.get("Device_Id"));
            return new JSONObject().put("Status", ok ? "1" : "0");
        });

        // Phone or e-mail and password, in the category asked; an unverified user is sent an OTP.
        s.on("login", r -> {
            JSONObject user = null;
            for (JSONObject u : s.find("users", "Category", r.get("Category")))
                if (r.get("Email_Id").equalsIgnoreCase(u.optString("Email_Id")) || r.get("Email_Id").equals(u.optString("Mobile_No")))
                    user = u;
            if (user == null || !user.optString("Password").equals(r.get("Password")))
                return status("0", "Invalid username or password");
            device(user, r);
            boolean verified = user.getString("Is_Verified").equals("1");
            return status("1", verified ? "Login successful" : "Please verify your mobile number").put("User_Id", user.getString("Id"))
                    .put("Is_Verified", user.getString("Is_Verified")).put("Mobile_No", user.getString("Mobile_No"))
                    .put("OTP_Number", verified ? "" : otp(s, user.getString("Mobile_No")));
        });
        // A social account is found by its id, then by e-mail, else a passenger is made for it.
        s.on("social_login", r -> {
            JSONObject user = null;
            for (JSONObject u : s.find("users", "Social_Id", r.get("Social_Id")))
                if (u.getString("Login_Type").equals(r.get("Login_Type")))
                    user = u;
            for (JSONObject u : s.find("users", "Category", "Client"))
                if (user == null && r.get("Email_Id").equalsIgnoreCase(u.optString("Email_Id")))
                    user = u;
            if (user == null) {
                user = newUser(s, r, "Client").put("Login_Type", r.get("Login_Type")).put("Social_Id", r.get("Social_Id"))
                        .put("Profile_Image", r.get("Profile_Image"));
            }
            device(user, r);
            return status("1", "Login successful").put("User_Id", user.getString("Id"))
                    .put("Is_Verified", user.getString("Is_Verified")).put("Mobile_No", user.getString("Mobile_No"));
        });
        s.on("resend_otp", r -> status("1", "OTP sent to " + r.get("Mobile_No")).put("OTP_Number", otp(s, r.get("Mobile_No"))));
        // The app checks the OTP itself; this records the verified number.
        s.on("update_verify_status", r -> {
            JSONObject user = s.first("users", "Id", r.get("User_Id"));
            if (user == null)
                return status("0", "User not found");
            user.put("Mobile_No", r.get("Mobile_No")).put("Is_Verified", "1");
            return status("1", "Mobile number verified");
        });

        s.on("register_passenger", r -> {
            if (taken(s, r, "Client"))
                return status("0", "E-mail or mobile number already registered");
            JSONObject user = newUser(s, r, "Client");
            return status("1", "Registered, please verify your mobile number").put("User_Id", user.getString("Id"))
                    .put("OTP_Number", otp(s, user.getString("Mobile_No"))).put("Mobile_No", user.getString("Mobile_No"));
        });
        s.on("register_driver", r -> {
            if (taken(s, r, "Driver"))
                return status("0", "E-mail or mobile number already registered");
            JSONObject user = newUser(s, r, "Driver").put("Owner_NIC", r.get("Owner_NIC"));
            for (String key : new String[]{"Vehicle_Id", "Vehicle_Reg_Number", "Seats", "Vehicle_Brand", "Brand_Model", "Hiring_Insurance"})
                user.put(key, r.get(key));
            for (String key : r.files.keySet())
                user.put(key, r.files.get(key));
            JSONObject vehicle = s.insert("driver_vehicles", pick(user, "Vehicle_Id", "Vehicle_Reg_Number", "Seats", "Vehicle_Brand",
                    "Brand_Model", "Hiring_Insurance", "Car_Image", "Vehicle_Registration_Certificate", "Revenue_Licence", "Operator_Disk",
                    "Insurance_Certificate").put("Driver_Id", user.getString("Id")).put("Status", "0"));
            user.put("Driver_Vehicle_Id", vehicle.getString("Id"));
            return status("1", "Registered, please add your documents").put("User_Id", user.getString("Id"));
        });
        s.on("register_driver_update", r -> {
            JSONObject user = s.first("users", "Id", r.get("User_Id"));
            if (user == null)
                return status("0", "User not found");
            user.put("Owner_NIC", r.get("Owner_NIC"));
            for (String key : r.files.keySet())
                user.put(key, r.files.get(key));
            return status("1", "Documents saved, please verify your mobile number")
                    .put("OTP_Number", otp(s, user.getString("Mobile_No"))).put("Mobile_No", user.getString("Mobile_No"));
        });

        // A new password goes to each account with that e-mail or mobile number, by e-mail and by SMS as given.
        s.on("forgot_password", r -> {
            boolean found = false;
            for (JSONObject u : s.rows("users")) {
                if (!(!r.get("Email_Id").isEmpty() && r.get("Email_Id").equalsIgnoreCase(u.optString("Email_Id")))
                        && !(!r.get("Mobile_No").isEmpty() && r.get("Mobile_No").equals(u.optString("Mobile_No"))))
                    continue;
                found = true;
                String password = String.valueOf(100000 + RANDOM.nextInt(900000));
                u.put("Password", password);
                String text = "Your new password is " + password;
                if (!u.optString("Email_Id").isEmpty())
                    s.insert("mails", new JSONObject().put("Email_Id", u.getString("Email_Id")).put("Subject", "Password reset").put("Message", text));
                if (!u.optString("Mobile_No").isEmpty())
                    s.insert("sms", new JSONObject().put("Mobile_No", u.getString("Mobile_No")).put("Message", text));
            }
            return found ? status("1", "A new password has been sent to you") : status("0", "No account with this e-mail or mobile number");
        });

        // The user without the password, with the driver's vehicle and its status, and the user's rating.
        s.on("user_profile", r -> {
            JSONObject user = s.first("users", "Id", r.get("User_Id"));
            if (user == null)
                return status("0", "User not found");
            if (!r.get("Token").isEmpty())
                user.put("Token", r.get("Token"));
            JSONObject out = withDefaults(s, new JSONObject(user.toString()));
            out.remove("Password");
            if (!s.find("users", "Parent_Id", user.getString("Id")).isEmpty())
                out.put("Sub_Corporate_Show", "1");
            JSONObject vehicle = pick(out, "Vehicle_Id", "Vehicle_Reg_Number", "Vehicle_Brand", "Brand_Model", "Seats",
                    "Is_Online", "Trip_Mode", "DT_Active", "Share_Status");
            return status("1", "").put("User", out).put("Vehicle", vehicle).put("Rate", rate(s, user.getString("Id")));
        });
    }


    private static boolean taken(StandInServer s, StandInServer.Req r, String category) {
        for (JSONObject u : s.find("users", "Category", category))
            if (r.get("Email_Id").equalsIgnoreCase(u.optString("Email_Id")) || r.get("Mobile_No").equals(u.optString("Mobile_No")))
                return true;
        return false;
    }

    /** Gives the user each field of user_defaults that it lacks. */
    private static JSONObject withDefaults(StandInServer s, JSONObject user) throws Exception {
        JSONObject defaults = s.rows("user_defaults").get(0);
        for (Iterator<String> it = defaults.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("Id") && !user.has(key))
                user.put(key, defaults.get(key));
        }
        return user;
    }

    /** A new, unverified user from the posted fields, with the defaults of user_defaults. */
    private static JSONObject newUser(StandInServer s, StandInServer.Req r, String category) throws Exception {
        JSONObject user = withDefaults(s, new JSONObject());
        for (String key : new String[]{"User_Name", "Email_Id", "Mobile_No", "Password", "Gender", "Referred_By"})
            user.put(key, r.get(key));
        user.put("Category", category).put("Login_Type", "App").put("Is_Verified", "0");
        device(user, r);
        return s.insert("users", user);
    }

    /** Keeps the device a user logs in from: CHECK_VERIFICATION compares Device_Id, pushes go to the Token. */
    private static void device(JSONObject user, StandInServer.Req r) throws Exception {
        for (String key : new String[]{"Device_Id", "Device_Name", "Token", "Latitude", "Longitude"})
            user.put(key, r.get(key));
    }

    /** A new OTP for the number, sent by SMS. */
    static String otp(StandInServer s, String mobile) throws Exception {
        String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
        s.insert("sms", new JSONObject().put("Mobile_No", mobile).put("Message", "Your verification code is " + otp).put("OTP_Number", otp));
        return otp;
    }
}
