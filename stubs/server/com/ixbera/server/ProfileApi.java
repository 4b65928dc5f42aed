/*
 * Registers the profile, vehicle, password, wallet, web-checkout, trip-history, rating and
 * sub-corporate handlers on the given server. Each handler works on the server's rows and answers
 * with a status JSON object; the checkout pages answer with HTML or a redirect instead. Before
 * registering, register prefixes each Pay, Return, Cancel and Notify URL setting with the
 * ixbera.server system property, so a second call would prefix them again. shareTrip reshapes
 * shared-meter rows into ride-shaped rows, so history, receipts and ride details read them like
 * taxi rides.
 */
package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import static com.ixbera.server.StandInServer.now;
import static com.ixbera.server.StandInServer.status;
import static com.ixbera.server.StandInServer.pick;
import static com.ixbera.server.StandInServer.user;
import static com.ixbera.server.StandInServer.money;
import static com.ixbera.server.StandInServer.rate;
import static com.ixbera.server.StandInServer.balance;
import static com.ixbera.server.StandInServer.outstanding;
/**
 * Stand-in server: profiles, money and history, and the web checkout (the billing host) of the wallet top-up.
 *
 * Rows this file reads and writes:
 * - users: Id, Category ("Driver"/"Client"), User_Name, Email_Id, Mobile_No, Password, Gender, NIC, Profile_Image,
 *   Login_Type ("App" or a social sign-in), Is_Verified, OTP, Max_Radius, IB, Corporate, Parent_Id (the corporate
 *   user of a sub-corporate user), Credit_Limit, Fleet_Show; drivers also Company_Name, Owner_NIC, Referred_By,
 *   Subscription_Expiry, Driver_Vehicle_Id (the active vehicle), Vehicle_Id (its vehicle type) and the documents
 *   National_Identity_Card_Front/_Back, Licence_Front/_Back, Billing_Proof, No_Objection_Letter, Bank_Book_Copy
 *   (uploaded file names).
 * - driver_vehicles: Id, Driver_Id, Vehicle_Id, Vehicle_Reg_Number, Vehicle_Brand, Brand_Model, Seats, Hiring_Insurance,
 *   Car_Image, Vehicle_Registration_Certificate, Revenue_Licence, Operator_Disk, Insurance_Certificate (file names),
 *   Status ("1" once the admin has checked it).
 * - rides: Id, Driver_Id, Passenger_Id, Ride_Code, Pick_Locations, Drop_Locations, Start_Time and Stop_Time (ms),
 *   Distance (km), Wait_Time, the tariff fields, Distance_Price, Waiting_Price, Discount_Amount_Value,
 *   Commission_Amount, Grand_Total, Payment_Type, Status ("Stopped" once done).
 * - requests: Driver_Id, Status ("Cancel" = declined by the driver, "Pending" = not answered).
 * - finance (the wallet): User_Id, Amount_Sign ("+"/"-"), Amount, Descriptions, Date ("yyyy-MM-dd HH:mm:ss"),
 *   Ride_Id, Share_Meter_Id. rewards: User_Id, Amount_Sign, Reward_Amount, Reward_Decription, Reward_Date, Ride_Id,
 *   Share_Meter_Id.
 * - ratings: Rated_Id, Rating, Comments, Rate_Tag (comma-joined tags). emails: To, Subject, Body (receipts sent).
 * - checkouts (the billing host): the fields PaymentActivity posts, Paid ("0"; only a test sets "1"), Credited.
 * - seed: vehicles (Vehicle_Id, Vehicle_Name), promos (Title, Description, Promo_Image).
 */
class ProfileApi {

    static void register(StandInServer s) throws Exception {
        String base = System.getProperty("ixbera.server", "http://127.0.0.1:8080/");
        // The seed holds the checkout paths; the addresses are this server's own.
        for (JSONObject row : s.rows("settings"))
            if (row.getString("Name").matches("(Pay|Return|Cancel|Notify)Url"))
                row.put("Value", base + row.getString("Value"));

        s.on("profile_driver", r -> {
            JSONObject u = s.first("users", "Id", r.get("User_Id"));
            if (u == null)
                return status("0", "User not found");
            JSONObject user = pick(u, "User_Name", "Email_Id", "Mobile_No", "Gender", "Profile_Image", "Login_Type",
                    "Subscription_Expiry", "Referred_By", "Company_Name", "National_Identity_Card_Front", "National_Identity_Card_Back",
                    "Licence_Front", "Licence_Back", "Billing_Proof", "No_Objection_Letter", "Bank_Book_Copy", "Owner_NIC")
                    .put("_Driver_Vehicle_Id", u.optString("Driver_Vehicle_Id", "0")).put("Is_Verified", u.optString("Is_Verified", "0"))
                    .put("Finance_Show", u.optString("Finance_Show", "0")).put("Reward_Show", u.optString("Reward_Show", "0")).put("Fleet_Show", u.optString("Fleet_Show", "0"))
                    .put("Sub_Corporate_Show", s.find("users", "Parent_Id", u.getString("Id")).isEmpty() ? "0" : "1");
            JSONArray vehicles = new JSONArray();
            for (JSONObject v : s.find("driver_vehicles", "Driver_Id", u.getString("Id")))
                vehicles.put(pick(v, "Vehicle_Reg_Number", "Car_Image", "Vehicle_Brand", "Brand_Model", "Seats", "Vehicle_Registration_Certificate",
                        "Revenue_Licence", "Operator_Disk", "Insurance_Certificate", "Hiring_Insurance", "Status")
                        .put("Driver_Vehicle_Id", v.getString("Id")).put("_Vehicle_Id", v.optString("Vehicle_Id")));
            return status("1", "").put("User", user).put("Driver_Vehicle", vehicles);
        });
        s.on("update_profile", r -> {
            JSONObject u = s.first("users", "Id", r.get("User_Id"));
            String column = r.get("Column_Name"), value = r.files.containsKey("Value") ? r.files.get("Value") : r.get("Value");
            JSONObject out = status("1", column.replace('_', ' ') + " updated");
            if (column.equals("Mobile_No") && !value.equals(u.optString("Mobile_No"))) {
                u.put("Is_Verified", "0");
                out.put("Is_Verified", "0").put("OTP_Number", AccountApi.otp(s, value));
            } else if (column.equals("Mobile_No"))
                out.put("Is_Verified", u.optString("Is_Verified", "0"));
            u.put(column, value);
            return out.put("Path", value);
        });
        s.on("update_profile_vehicle", r -> {
            JSONObject v = s.first("driver_vehicles", "Id", r.get("Driver_Vehicle_Id"));
            String value = r.files.containsKey("Value") ? r.files.get("Value") : r.get("Value");
            v.put(r.get("Column_Name").replaceFirst("^_", ""), value);
            return status("1", "Vehicle updated").put("Path", value);
        });
        s.on("profile_add_vehicle", r -> {
            JSONObject v = new JSONObject().put("Driver_Id", r.get("User_Id")).put("Status", "0").put("Operator_Disk", "");
            for (String k : new String[]{"Vehicle_Id", "Vehicle_Reg_Number", "Vehicle_Brand", "Brand_Model", "Seats", "Hiring_Insurance"})
                v.put(k, r.get(k));
            for (Map.Entry<String, String> f : r.files.entrySet())
                v.put(f.getKey(), f.getValue());
            s.insert("driver_vehicles", v);
            return status("1", "Vehicle added, it waits for checking");
        });
        s.on("change_pass", r -> {
            JSONObject u = s.first("users", "Id", r.get("User_Id"));
            if (!u.optString("Password").equals(r.get("Old_Password")))
                return status("0", "The current password is wrong");
            u.put("Password", r.get("New_Password"));
            return status("1", "Password changed");
        });

        // ---- money ----
        s.on("finance_list", r -> {
            String uid = r.get("User_Id");
            JSONArray list = new JSONArray();
            for (JSONObject f : s.find("finance", "User_Id", uid))
                list.put(pick(f, "Amount_Sign", "Amount", "Descriptions", "Date", "Ride_Id", "Share_Meter_Id").put("Finance_Id", f.getString("Id")));
            double km = 0, earned = 0;
            List<JSONObject> trips = s.find("rides", "Driver_Id", uid);
            trips.addAll(s.find("share_meters", "Driver_Id", uid));
            for (JSONObject ride : trips)
                if (ride.optString("Status").matches("Stopped|Paid")) {
                    km += ride.optDouble("Distance", 0);
                    earned += ride.optDouble("Grand_Total", 0);
                }
            return status("1", "").put("Finance", list).put("Finance_Total", money(balance(s, uid)))
                    .put("Total_Distance", money(km)).put("Total_Amount", money(earned));
        });
        s.on("rewards", r -> {
            JSONArray list = new JSONArray();
            double total = 0;
            for (JSONObject f : s.find("rewards", "User_Id", r.get("User_Id"))) {
                list.put(pick(f, "Amount_Sign", "Reward_Amount", "Reward_Decription", "Reward_Date", "Ride_Id", "Share_Meter_Id").put("Reward_Id", f.getString("Id")));
                total += (f.getString("Amount_Sign").equals("-") ? -1 : 1) * f.getDouble("Reward_Amount");
            }
            return status("1", "").put("Rewards", list).put("Rewards_Total", money(total));
        });
        // The wallet is credited only with a top-up that the billing host reports paid.
        s.on("add_wallet", r -> {
            for (JSONObject c : s.find("checkouts", "custom_int1", r.get("User_Id")))
                if (c.getString("Paid").equals("1") && !c.has("Credited") && c.getDouble("amount") == Double.parseDouble(r.get("Pay_Amount"))) {
                    c.put("Credited", "1");
                    s.insert("finance", new JSONObject().put("User_Id", r.get("User_Id")).put("Amount_Sign", "+").put("Amount", money(c.getDouble("amount")))
                            .put("Descriptions", "Wallet top-up").put("Date", now()).put("Ride_Id", "0").put("Share_Meter_Id", "0"));
                    return status("1", "Your wallet was topped up");
                }
            return status("0", "No payment was received for this top-up");
        });
        // The web checkout: a page with Pay and Cancel; Pay returns to the shop's return address only when the payment went through.
        s.on("pay", r -> {
            JSONObject c = s.insert("checkouts", new JSONObject(r.p).put("Paid", "0"));
            return html("<h3>" + r.get("item_name") + "</h3><p>Amount " + r.get("amount") + "</p><a href=\"" + base + "pay/confirm?Id="
                    + c.getString("Id") + "\">Pay</a> <a href=\"" + r.get("cancel_url") + "\">Cancel</a>");
        });
        s.on("pay/confirm", r -> {
            JSONObject c = s.first("checkouts", "Id", r.get("Id"));
            // Nothing in this file sets Paid to "1", so following the Pay link alone always gives
            // the declined page. A checkout reaches the redirect to return_url only when its row
            // was marked paid elsewhere. A real billing host would record the payment itself when
            // Pay is used.
            if (!c.getString("Paid").equals("1"))
                return html("<p>The payment was declined.</p><a href=\"" + c.getString("cancel_url") + "\">Back</a>");
            NanoHTTPD.Response back = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.REDIRECT, NanoHTTPD.MIME_HTML, "");
            back.addHeader("Location", c.getString("return_url"));
            return back;
        });

        // ---- history ----
        // The finished trips, oldest first: taxi rides and shared meters.
        s.on("request_list", r -> {
            String who = r.get("Category").equals("Driver") ? "Driver_Id" : "Passenger_Id";
            List<JSONObject> trips = new ArrayList<>();
            for (JSONObject ride : s.find("rides", who, r.get("User_Id")))
                if (ride.optString("Status").equals("Stopped"))
                    trips.add(new JSONObject(ride.toString()).put("Open_Type", "Ride"));
            for (JSONObject meter : s.find("share_meters", who, r.get("User_Id")))
                if (meter.optString("Status").matches("Stopped|Paid"))
                    trips.add(shareTrip(s, meter));
            trips.sort(Comparator.comparingLong(t -> t.optLong("Start_Time")));
            JSONArray list = new JSONArray();
            for (JSONObject ride : trips)
                list.put(pick(ride, "Ride_Code", "Payment_Type", "Open_Type").put("Ride_Id", ride.getString("Id"))
                        .put("Start_Time", time(ride, "Start_Time")).put("Stop_Time", time(ride, "Stop_Time")).put("Price", ride.optString("Grand_Total"))
                        .put("Pick_Address", ride.optString("Pick_Locations")).put("Drop_Address", ride.optString("Drop_Locations")));
            return status("1", "").put("Requests", list);
        });
        s.on("request_list_single", r -> {
            JSONObject ride = trip(s, r);
            if (ride == null)
                return status("0", "Ride not found");
            JSONObject d = user(s, ride.getString("Driver_Id"));
            JSONObject vehicle = s.first("vehicles", "Vehicle_Id", d.optString("Vehicle_Id"));
            JSONObject out = pick(ride, "First_Km_Distance_Block", "First_Distance_Block_Price", "Additional_Distance_Price", "Free_Waiting_Min",
                    "Price_Per_Waiting_Min", "Waiting_Price", "Discount_Amount_Value", "Distance", "Distance_Price", "Ride_Code", "Payment_Type", "Grand_Total")
                    .put("Trip_Mode", r.get("Open_Type").equals("Share_Meter") ? "2" : "1").put("Vehicle_Name", vehicle == null ? "" : vehicle.getString("Vehicle_Name"))
                    .put("Pick_Address", ride.optString("Pick_Locations")).put("Drop_Address", ride.optString("Drop_Locations"))
                    .put("Start_Time", time(ride, "Start_Time")).put("Stop_Time", time(ride, "Stop_Time")).put("Waiting_Time", ride.optString("Wait_Time"))
                    .put("Rate", rate(s, d.optString("Id")));
            for (String k : new String[]{"User_Name", "Profile_Image", "Login_Type", "Brand_Model", "Vehicle_Brand", "Vehicle_Reg_Number"})
                out.put(k, d.optString(k));
            return status("1", "").put("Requests", out);
        });
        s.on("send_ride_email", r -> {
            JSONObject ride = trip(s, r);
            String to = r.get("Email_Id").isEmpty() ? user(s, r.get("User_Id")).optString("Email_Id") : r.get("Email_Id");
            if (ride == null || to.isEmpty())
                return status("0", "No receipt could be sent");
            s.insert("emails", new JSONObject().put("To", to).put("Subject", "Receipt " + ride.getString("Ride_Code"))
                    .put("Body", "From " + ride.optString("Pick_Locations") + " to " + ride.optString("Drop_Locations") + ", "
                            + ride.optString("Distance") + " km, total " + ride.optString("Grand_Total") + " by " + ride.optString("Payment_Type")));
            return status("1", "The receipt was sent to " + to);
        });
        s.on("get_single_ride_detail", r -> {
            JSONObject f = s.first("finance", "Id", r.get("Finance_Id"));
            JSONObject meter = s.first("share_meters", "Id", r.get("Share_Meter_Id"));
            JSONObject ride = meter == null ? s.first("rides", "Id", r.get("Ride_Id")) : shareTrip(s, meter);
            long travel = (ride.optLong("Stop_Time", 0) - ride.optLong("Start_Time", 0)) / 1000;
            JSONObject out = pick(ride, "Distance", "Discount_Amount_Value", "Ride_Code", "Grand_Total", "Payment_Type")
                    .put("Date", f.getString("Date")).put("Amount", f.getString("Amount")).put("Commission_Amount", ride.optString("Commission_Amount", "0.00"))
                    .put("Pick_Address", ride.optString("Pick_Locations")).put("Drop_Address", ride.optString("Drop_Locations"))
                    .put("Travel_Time", String.format("%02d:%02d:%02d", travel / 3600, travel / 60 % 60, travel % 60))
                    .put("Passenger_Outstanding", outstanding(s, ride.getString("Passenger_Id"), ride.getString("Id")))
                    .put("Passenger_Ride_Code", ride.getString("Ride_Code"));
            return status("1", "").put("Ride", out);
        });
        s.on("promo_list", r -> status("1", "").put("Promo", new JSONArray(s.rows("promos"))));
        s.on("get_driver_rating", r -> {
            JSONObject u = user(s, r.get("User_Id"));
            JSONArray comments = new JSONArray();
            Map<String, Integer> tags = new LinkedHashMap<>();
            List<JSONObject> ratings = s.find("ratings", "Rated_Id", r.get("User_Id"));
            for (JSONObject rating : ratings) {
                if (!rating.optString("Comments").isEmpty())
                    comments.put(rating.getString("Comments"));
                for (String tag : rating.optString("Rate_Tag").split(","))
                    if (!tag.isEmpty())
                        tags.merge(tag, 1, Integer::sum);
            }
            JSONArray tagArray = new JSONArray();
            for (Map.Entry<String, Integer> t : tags.entrySet())
                tagArray.put(new JSONObject().put("Tag", t.getKey()).put("Tag_Count", String.valueOf(t.getValue())));
            int all = 0, rejected = 0;
            for (JSONObject q : s.find("requests", "Driver_Id", r.get("User_Id"))) {
                all++;
                if (q.optString("Status").equals("Cancel"))
                    rejected++;
            }
            return status("1", "").put("Rate", rate(s, r.get("User_Id"))).put("Count_Rate", String.valueOf(ratings.size()))
                    .put("All_Rides", String.valueOf(all)).put("Reject_Rides", String.valueOf(rejected)).put("Confirm_Rides", String.valueOf(all - rejected))
                    .put("Reject_Rides_Rate", String.valueOf(all == 0 ? 0 : 100 * rejected / all))
                    .put("Confirm_Rides_Rate", String.valueOf(all == 0 ? 0 : 100 * (all - rejected) / all))
                    .put("Profile_Image", u.optString("Profile_Image")).put("Login_Type", u.optString("Login_Type"))
                    .put("Rate_Comments", comments).put("Tags_Array", tagArray);
        });
        s.on("sub_corporate", r -> {
            JSONArray users = new JSONArray();
            for (JSONObject u : s.find("users", "Parent_Id", r.get("User_Id")))
                users.put(pick(u, "User_Name", "Credit_Limit", "Profile_Image", "Login_Type").put("User_Id", u.getString("Id"))
                        .put("Category", u.optString("Category", "Client")).put("Finance_Total", money(balance(s, u.getString("Id")))));
            return status(users.length() > 0 ? "1" : "0", users.length() > 0 ? "" : "No sub-corporate users").put("Users", users);
        });
    }



    private static NanoHTTPD.Response html(String body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_HTML, "<html><body>" + body + "</body></html>");
    }

    /** The trip that Ride_Id and Open_Type name: a ride, or a shared meter in the shape of a ride. */
    private static JSONObject trip(StandInServer s, StandInServer.Req r) throws Exception {
        if (!r.get("Open_Type").equals("Share_Meter"))
            return s.first("rides", "Id", r.get("Ride_Id"));
        JSONObject meter = s.first("share_meters", "Id", r.get("Ride_Id"));
        return meter == null ? null : shareTrip(s, meter);
    }

    /** A passenger's shared meter as a ride: the request's pickup, the meter's drop, distance, fare and times, the ride's tariff; no waiting. */
    private static JSONObject shareTrip(StandInServer s, JSONObject meter) throws Exception {
        JSONObject req = s.first("share_requests", "Id", meter.getString("Share_Request_Id"));
        JSONObject trip = pick(ShareApi.tariff(s, s.first("share_rides", "Id", meter.getString("Share_Ride_Id"))), "First_Km_Distance_Block",
                "First_Distance_Block_Price", "Additional_Distance_Price", "Free_Waiting_Min", "Price_Per_Waiting_Min")
                .put("Open_Type", "Share_Meter").put("Ride_Code", meter.getString("Passenger_Ride_Code"))
                .put("Payment_Type", meter.optString("Payment_Type", req.getString("Payment_Type"))).put("Pick_Locations", req.getString("Pick_Locations"))
                .put("Drop_Locations", meter.optString("Drop_Address")).put("Waiting_Price", "0.00").put("Discount_Amount_Value", "0.00").put("Wait_Time", "00:00:00");
        for (String k : new String[]{"Id", "Driver_Id", "Passenger_Id", "Distance", "Distance_Price", "Grand_Total", "Start_Time", "Stop_Time"})
            trip.put(k, meter.opt(k));
        return trip;
    }

    private static String time(JSONObject row, String key) {
        return row.has(key) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(row.optLong(key))) : "";
    }


}
