/*
 * Registers the ride handlers. send_request stores a Pending request, first expiring that
 * passenger's older pending ones, and pushes it to the driver. change_request_status and
 * send_arrival then move the request on. add_driver_ride or add_road_hire start a Running ride,
 * priced from the vehicle's tariff and any discount. update_ride and update_road_hire recompute
 * the fare on each report and stop the ride when Stop_Ride is "Yes". The payment and rating
 * handlers then settle the ride and record ratings. All state lives in the server's rows and in
 * its pushes to the other side.
 */
package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;


import static com.ixbera.server.StandInServer.status;
import static com.ixbera.server.StandInServer.pick;
import static com.ixbera.server.StandInServer.user;
import static com.ixbera.server.StandInServer.money;
import static com.ixbera.server.StandInServer.now;
import static com.ixbera.server.StandInServer.km;
import static com.ixbera.server.StandInServer.rate;
import static com.ixbera.server.StandInServer.balance;
import static com.ixbera.server.StandInServer.outstanding;
import static com.ixbera.server.StandInServer.pending;
/**
 * Stand-in server: the ride between passenger and driver (driver home, request, arrival, meter, payment, rating, GPS).
 *
 * Rows this file reads and writes (other handlers store the same shapes):
 * - users: Id, Token, Device_Id, Category ("Driver"/"Client"), User_Name, Email_Id, Mobile_No, Profile_Image,
 *   Login_Type, Corporate ("1"), Latitude, Longitude; drivers also Vehicle_Id (the vehicle type of the tariff),
 *   Vehicle_Reg_Number, Vehicle_Brand, Brand_Model, Car_Image, Is_Online, Trip_Mode, DT_Active, DT_GPS_Latitude,
 *   DT_GPS_Longitude, DT_GPS_Text, Share_Status, Road_Hire, Commission_Block.
 * - requests (one row per SEND_REQUEST, i.e. per driver asked): Id, Passenger_Id, Driver_Id, Vehicle_Id, Home_Id,
 *   Pick_Latitude, Pick_Longitude, Pick_Locations, Drop_Latitude, Drop_Longitude, Drop_Locations, Estimated_Price,
 *   Discount_Id, Payment_Type, Courier_Id, Book_Later_Id, Status ("Pending", "Accept", "Cancel" = declined by the
 *   driver, "Reject" = cancelled after acceptance, "Arrived", "Started", "Expired" = still pending at the passenger's next
 *   request), Cancel_Reason, Request_Time (ms). SEND_REQUEST stores it and pushes New_Request to the driver. A Pending
 *   request older than the Alert_Gap_Seconds setting is no longer available: both sides of the app have ended it.
 * - rides: Id, Request_Id ("0" road hire), Driver_Id, Passenger_Id ("0" road hire), Ride_Code, the pick and drop
 *   fields of the request, Last_Latitude, Last_Longitude, Distance (km), Wait_Time ("HH:mm:ss"), Start_Time (ms),
 *   the tariff fields, Distance_Price, Waiting_Price, Grand_Total, Dis_Amount (the percent of the request's discount),
 *   Discount_Amount_Value, Status ("Running", "Stopped"), Stop_Time (ms), Payment_Type, Payment_Status ("Unpaid"/"Paid"),
 *   PaymentNo.
 * - tariffs (seed): Vehicle_Id, First_Km_Distance_Block, First_Distance_Block_Price, Additional_Distance_Price,
 *   Free_Waiting_Min, Price_Per_Waiting_Min, Waiting_Mode, Max_Speed, Min_Speed, Accuracy, Distance_Blocks.
 * - finance: User_Id, Amount_Sign, Amount, Descriptions, Date, Ride_Id, Share_Meter_Id.
 * - ratings, help_comments, emails (the receipts sent); cancel_reasons and rating_tags (seed, per Category).
 */
class RideApi {

    static void register(StandInServer s) {
        // The drawer's Reset (Update_Type "Logout") takes the driver offline.
        s.on("driver_home_update", r -> {
            boolean reset = r.get("Update_Type").equals("Logout");
            s.first("users", "Id", r.get("User_Id")).put(reset ? "Is_Online" : r.get("Update_Type"), reset ? "0" : r.get("Value"));
            return status("1", "Updated");
        });
        s.on("driver_dt_update", r -> {
            JSONObject u = s.first("users", "Id", r.get("User_Id"));
            for (String k : new String[]{"DT_Active", "DT_GPS_Latitude", "DT_GPS_Longitude", "DT_GPS_Text"})
                u.put(k, r.get(k));
            return status("1", "Destination trip updated");
        });
        s.on("update_gps", r -> {
            s.first("users", "Id", r.get("User_Id")).put("Latitude", r.get("Latitude")).put("Longitude", r.get("Longitude"));
            return status("1", "");
        });

        // ---- the request ----
        s.on("send_request", r -> {
            JSONObject req = new JSONObject();
            for (String k : new String[]{"Passenger_Id", "Driver_Id", "Vehicle_Id", "Home_Id", "Pick_Latitude", "Pick_Longitude",
                    "Pick_Locations", "Drop_Latitude", "Drop_Longitude", "Drop_Locations", "Estimated_Price", "Discount_Id",
                    "Payment_Type", "Courier_Id", "Book_Later_Id"})
                req.put(k, r.get(k));
            req.put("Status", "Pending").put("Cancel_Reason", "").put("Request_Time", System.currentTimeMillis());
            for (JSONObject earlier : s.find("requests", "Passenger_Id", r.get("Passenger_Id")))
                if (earlier.getString("Status").equals("Pending"))
                    earlier.put("Status", "Expired");
            s.insert("requests", req);
            s.push(r.get("Driver_Id"), "New_Request", req.getString("Id"), "You have a new ride request");
            return status("1", "Request sent").put("Request_Id", req.getString("Id"));
        });
        s.on("get_single_request", r -> {
            JSONObject req = s.first("requests", "Id", r.get("Request_Id"));
            if (req == null || (r.get("Driver_Home").equals("Yes") && !pending(s, req, "Alert_Gap_Seconds")))
                return status("0", "This request is no longer available");
            boolean driver = r.get("Category").equals("Driver");
            JSONObject d = user(s, req.getString("Driver_Id")), p = user(s, req.getString("Passenger_Id"));
            JSONObject other = driver ? p : d;
            JSONObject out = pick(req, "Pick_Latitude", "Pick_Longitude", "Pick_Locations", "Drop_Latitude", "Drop_Longitude", "Drop_Locations")
                    .put("User_Id", other.optString("Id")).put("User_Name", other.optString("User_Name"))
                    .put("Profile_Image", other.optString("Profile_Image")).put("Login_Type", other.optString("Login_Type"))
                    .put("Mobile_No", other.optString("Mobile_No")).put("Rate", rate(s, other.optString("Id")))
                    .put("Trip_Mode", d.optString("Trip_Mode", "1")).put("Car_Image", d.optString("Car_Image"))
                    .put("Vehicle_Reg_Number", d.optString("Vehicle_Reg_Number")).put("Vehicle_Brand", d.optString("Vehicle_Brand"))
                    .put("Brand_Model", d.optString("Brand_Model"))
                    .put("Latitude", d.optString("Latitude")).put("Longitude", d.optString("Longitude"))
                    .put("Corporate", p.optString("Corporate", "0"));
            JSONObject home = s.first("home", "Home_Id", req.getString("Home_Id"));
            out.put("Home_Icon", home == null ? "" : home.optString("Home_Icon")).put("Trip_Display", home == null ? "Taxi" : home.optString("Home_Name"));
            // distance and time of the driver to the pickup, at 30 km/h through town
            double km = km(d.optString("Latitude"), d.optString("Longitude"), req.getString("Pick_Latitude"), req.getString("Pick_Longitude"));
            out.put("Distance", String.format("%.2f km", km)).put("Time", Math.round(km * 2) + " mins");
            return status("1", "").put("Request", out);
        });
        s.on("change_request_status", r -> {
            JSONObject req = s.first("requests", "Id", r.get("Request_Id"));
            String to = r.get("Request_Status"), id = req.getString("Id");
            if (!to.equals("Reject") && !pending(s, req, "Alert_Gap_Seconds"))
                return status("0", "This request is no longer available");
            req.put("Status", to).put("Cancel_Reason", r.get("Cancel_Reason"));
            String passenger = req.getString("Passenger_Id"), driver = req.getString("Driver_Id");
            if (to.equals("Accept"))
                s.push(passenger, "Request_Accept", id, "Your driver " + user(s, driver).optString("User_Name") + " is on the way");
            else if (to.equals("Cancel"))
                s.push(passenger, "Request_Cancel", id, "The driver declined the request");
            else if (r.get("Category").equals("Driver"))
                s.push(passenger, "Request_Reject", id, "The driver cancelled the trip: " + r.get("Cancel_Reason"));
            else
                s.push(driver, "Request_Reject_Client", id, "The passenger cancelled the trip: " + r.get("Cancel_Reason"));
            return status("1", "Request updated");
        });
        // A taxi request's arrival, or a shared ride's (Request_Id "0") for one passenger's seat.
        s.on("send_arrival", r -> {
            boolean share = r.get("Request_Id").equals("0");
            JSONObject req = share ? s.first("share_requests", "Id", r.get("Share_Request_Id")) : s.first("requests", "Id", r.get("Request_Id"));
            req.put("Status", "Arrived");
            s.push(req.getString("Passenger_Id"), share ? "Share_Driver_Arrival" : "Driver_Arrival", req.getString("Id"), "Your driver has arrived");
            return status("1", "Arrival sent");
        });
        s.on("check_pending_ride_request", r -> {
            String uid = r.get("User_Id"), own = r.get("Category").equals("Driver") ? "Driver_Id" : "Passenger_Id";
            String request = "0", ride = "0", unpaid = "0";
            for (JSONObject q : s.find("requests", own, uid))
                if (q.getString("Status").matches("Accept|Arrived"))
                    request = q.getString("Id");
            for (JSONObject q : s.find("rides", own, uid)) {
                if (q.getString("Status").equals("Running"))
                    ride = q.getString("Id");
                else if (q.getString("Payment_Status").equals("Unpaid"))
                    unpaid = q.getString("Id");
            }
            String shareRide = "0";
            for (JSONObject offer : s.find("share_rides", "Driver_Id", uid))
                if (offer.optString("Share_Ride_Status").equals("1") && offer.optInt("Booked_Seats") > 0)
                    shareRide = offer.getString("Id");
            return new JSONObject().put("Request_Id", request).put("Ride_Id", ride).put("Payment_Ride_Id", unpaid)
                    .put("Share_Ride_Id", shareRide).put("Share_Request_Id", BookingApi.latest(s, "share_requests", own, uid, "Accepted"))
                    .put("Share_Meter_Id", BookingApi.latest(s, "share_meters", own, uid, "Started"))
                    .put("Payment_Share_Meter_Id", BookingApi.latest(s, "share_meters", own, uid, "Stopped"));
        });
        s.on("cancel_reason", r -> {
            JSONArray reasons = new JSONArray();
            for (JSONObject row : s.find("cancel_reasons", "Category", r.get("Category")))
                reasons.put(row.getString("Reason"));
            return status("1", "").put("Reason", reasons);
        });

        // ---- the meter ----
        s.on("add_driver_ride", r -> {
            JSONObject req = s.first("requests", "Id", r.get("Request_Id"));
            if (req == null || !req.getString("Status").matches("Accept|Arrived"))
                return status("0", "This request can not be started");
            req.put("Status", "Started");
            JSONObject ride = startRide(s, req.getString("Driver_Id"), req.getString("Passenger_Id"), req.getString("Vehicle_Id"), req);
            ride.put("Request_Id", req.getString("Id")).put("Payment_Type", req.getString("Payment_Type"))
                    .put("Pick_Latitude", r.get("Pick_Latitude")).put("Pick_Longitude", r.get("Pick_Longitude"))
                    .put("Pick_Locations", r.get("Pick_Address"));
            s.push(req.getString("Passenger_Id"), "Meter_Start", ride.getString("Id"), "Your ride has started");
            return status("1", "Ride started").put("Ride", meter(ride));
        });
        s.on("add_road_hire", r -> {
            JSONObject hire = new JSONObject().put("Pick_Latitude", r.get("Pick_Latitude")).put("Pick_Longitude", r.get("Pick_Longitude"))
                    .put("Pick_Locations", r.get("Pick_Locations")).put("Drop_Latitude", "").put("Drop_Longitude", "").put("Drop_Locations", "");
            JSONObject ride = startRide(s, r.get("Driver_Id"), "0", user(s, r.get("Driver_Id")).optString("Vehicle_Id"), hire);
            ride.put("Request_Id", "0").put("Payment_Type", "Cash");
            return status("1", "Road hire started").put("Ride", meter(ride));
        });
        StandInServer.Handler update = r -> {
            JSONObject ride = s.first("rides", "Id", r.get("Ride_Id"));
            if (ride == null || !ride.getString("Status").equals("Running"))
                return status("0", "The ride is not running");
            ride.put("Distance", r.get("Distance")).put("Wait_Time", r.get("Wait_Time"))
                    .put("Last_Latitude", r.get("Latitude")).put("Last_Longitude", r.get("Longitude"));
            fare(ride);
            if (r.get("Stop_Ride").equals("Yes")) {
                ride.put("Status", "Stopped").put("Stop_Time", System.currentTimeMillis()).put("Drop_Locations", r.get("Drop_Address"))
                        .put("Drop_Latitude", r.get("Latitude")).put("Drop_Longitude", r.get("Longitude"));
                s.push(ride.getString("Passenger_Id"), "Meter_Stop", ride.getString("Id"), "Your ride has ended: " + ride.getString("Grand_Total"));
            }
            return status("1", "Ride updated");
        };
        s.on("update_ride", update);
        s.on("update_road_hire", update);
        s.on("resume_ride", r -> {
            JSONObject ride = s.first("rides", "Id", r.get("Ride_Id"));
            if (ride == null || !ride.getString("Status").equals("Running"))
                return status("0", "The ride is not running");
            if (!r.get("Latitude").isEmpty())
                ride.put("Last_Latitude", r.get("Latitude")).put("Last_Longitude", r.get("Longitude"))
                        .put("Distance", r.get("Distance")).put("Wait_Time", hms(Long.parseLong(r.get("Wait_Seconds"))));
            fare(ride);
            return status("1", "");
        });
        s.on("get_single_ride_meter", r -> {
            JSONObject ride = s.first("rides", "Id", r.get("Ride_Id"));
            return status("1", "").put("Ride", meter(ride).put("Distance", ride.getString("Distance")).put("Price", ride.getString("Grand_Total"))
                    .put("_Passenger_Id", ride.getString("Passenger_Id"))
                    .put("Waiting_Time_Seconds", seconds(ride.getString("Wait_Time")))
                    .put("Start_Time_Seconds", (System.currentTimeMillis() - ride.getLong("Start_Time")) / 1000)
                    .put("Drop_Latitude", ride.getString("Drop_Latitude")).put("Drop_Longitude", ride.getString("Drop_Longitude"))
                    .put("Pick_Latitude", ride.getString("Pick_Latitude")).put("Pick_Longitude", ride.getString("Pick_Longitude"))
                    .put("Last_Latitude", ride.getString("Last_Latitude")).put("Last_Longitude", ride.getString("Last_Longitude")));
        });
        s.on("get_single_ride", r -> {
            JSONObject ride = s.first("rides", "Id", r.get("Ride_Id"));
            if (ride == null)
                return status("0", "Ride not found");
            JSONObject d = user(s, ride.getString("Driver_Id"));
            JSONObject out = pick(ride, "Distance", "Distance_Price", "Waiting_Price", "Grand_Total", "Discount_Amount_Value", "Payment_Type",
                    "Ride_Code", "Driver_Id", "Passenger_Id", "Pick_Latitude", "Pick_Longitude", "Drop_Latitude", "Drop_Longitude",
                    "Last_Latitude", "Last_Longitude")
                    .put("Waiting_Time", ride.getString("Wait_Time")).put("Price", ride.getString("Grand_Total"))
                    .put("Passenger_Outstanding", outstanding(s, ride.getString("Passenger_Id"), ride.getString("Id")))
                    .put("Passenger_Corporate", user(s, ride.getString("Passenger_Id")).optString("Corporate", "0"));
            for (String k : new String[]{"User_Name", "Profile_Image", "Mobile_No", "Login_Type", "Vehicle_Reg_Number", "Vehicle_Brand", "Brand_Model"})
                out.put(k, d.optString(k));
            return status("1", "").put("Ride", out).put("Rate", rate(s, d.optString("Id")));
        });

        // ---- payment and rating ----
        // A taxi ride's payment, or with a Share_Meter_Id other than "0" a shared seat's.
        s.on("send_pay_notification", r -> {
            boolean share = !r.get("Share_Meter_Id").equals("0");
            JSONObject ride = share ? s.first("share_meters", "Id", r.get("Share_Meter_Id")) : s.first("rides", "Id", r.get("Ride_Id"));
            String type = r.get("Payment_Type");
            if (type.equals("Wallet") && balance(s, ride.getString("Passenger_Id")) < ride.getDouble("Grand_Total"))
                return status("0", "Your wallet balance is not enough");
            ride.put("Payment_Type", type).put("PaymentNo", r.get("PaymentNo"));
            s.push(ride.getString("Driver_Id"), (share ? "Share_Pay_" : "Pay_") + type, ride.getString("Id"), "The passenger pays by " + type);
            return status("1", "The driver has been told");
        });
        s.on("accept_payment", r -> {
            JSONObject ride = s.first("rides", "Id", r.get("Ride_Id"));
            if (ride.getString("Payment_Status").equals("Paid"))
                return status("0", "This ride is already paid");
            String type = r.get("Payment_Type");
            if (type.equals("Wallet") && !payByWallet(s, ride, "Ride " + ride.getString("Ride_Code"), ride.getString("Id"), "0"))
                return status("0", "The wallet balance is not enough");
            ride.put("Payment_Type", type).put("Payment_Status", "Paid");
            s.push(ride.getString("Passenger_Id"), "Payment_Accept", ride.getString("Id"), "The driver accepted your payment");
            return status("1", "Payment accepted");
        });
        s.on("ratings_tags", r -> {
            JSONArray tags = new JSONArray();
            for (JSONObject row : s.find("rating_tags", "Category", r.get("Category")))
                tags.put(row.getString("Tag"));
            return status("1", "").put("Rating_Comments", tags);
        });
        s.on("add_ratings", r -> {
            boolean driver = r.get("Category").equals("Driver");
            s.insert("ratings", new JSONObject().put("Driver_Id", r.get("Driver_Id")).put("Passenger_Id", r.get("Passenger_Id"))
                    .put("Rated_Id", driver ? r.get("Passenger_Id") : r.get("Driver_Id")).put("Rating", r.get("Rating"))
                    .put("Comments", r.get("Comments")).put("Rate_Tag", r.get("Rate_Tag")).put("Category", r.get("Category")));
            return status("1", "Thank you for your rating");
        });
    }

    private static JSONObject startRide(StandInServer s, String driver, String passenger, String vehicleId, JSONObject from) throws Exception {
        JSONObject tariff = s.first("tariffs", "Tariff_Id", s.first("vehicles", "Vehicle_Id", vehicleId).getString("Tariff_Id"));
        JSONObject ride = pick(from, "Pick_Latitude", "Pick_Longitude", "Pick_Locations", "Drop_Latitude", "Drop_Longitude", "Drop_Locations");
        JSONObject discount = s.first("discounts", "Discount_Id", from.optString("Discount_Id"));
        for (String k : new String[]{"First_Km_Distance_Block", "First_Distance_Block_Price", "Additional_Distance_Price", "Free_Waiting_Min",
                "Price_Per_Waiting_Min", "Waiting_Mode", "Max_Speed", "Min_Speed", "Accuracy"})
            ride.put(k, tariff.getString(k));
        ride.put("Distance_Blocks", tariff.getJSONArray("Distance_Blocks")).put("Driver_Id", driver).put("Passenger_Id", passenger)
                .put("Last_Latitude", from.getString("Pick_Latitude")).put("Last_Longitude", from.getString("Pick_Longitude"))
                .put("Distance", "0").put("Wait_Time", "00:00:00").put("Start_Time", System.currentTimeMillis())
                .put("Dis_Amount", discount == null ? "0" : discount.getString("Dis_Amount")).put("Status", "Running")
                .put("Payment_Status", "Unpaid").put("PaymentNo", "");
        s.insert("rides", ride);
        ride.put("Ride_Code", "IX" + (10000 + Integer.parseInt(ride.getString("Id"))));
        fare(ride);
        return ride;
    }

    /** Takes the trip's Grand_Total from the passenger's wallet with a "-" finance row; false when the balance is short. */
    static boolean payByWallet(StandInServer s, JSONObject trip, String what, String rideId, String shareMeterId) throws Exception {
        String passenger = trip.getString("Passenger_Id");
        if (balance(s, passenger) < trip.getDouble("Grand_Total"))
            return false;
        s.insert("finance", new JSONObject().put("User_Id", passenger).put("Amount_Sign", "-").put("Amount", trip.getString("Grand_Total"))
                .put("Descriptions", what).put("Date", now()).put("Ride_Id", rideId).put("Share_Meter_Id", shareMeterId));
        return true;
    }

    /** The ride's settings as the meter reads them. */
    private static JSONObject meter(JSONObject ride) throws Exception {
        return pick(ride, "Max_Speed", "Min_Speed", "Accuracy", "First_Distance_Block_Price", "Additional_Distance_Price", "Free_Waiting_Min",
                "Price_Per_Waiting_Min", "First_Km_Distance_Block", "Waiting_Mode", "Ride_Code")
                .put("Ride_Id", ride.getString("Id")).put("Distance_Blocks", ride.getJSONArray("Distance_Blocks"));
    }

    /** The fare by the tariff, as the meter counts it: the distance price, and waiting beyond the free minutes, less the discount's percent. */
    static void fare(JSONObject ride) throws Exception {
        double distance = Double.parseDouble(ride.getString("Distance"));
        double price = BookingApi.fare(ride, distance);
        long waitPaid = Math.max(0, seconds(ride.getString("Wait_Time")) - ride.getLong("Free_Waiting_Min") * 60);
        double waiting = waitPaid * ride.getDouble("Price_Per_Waiting_Min") / 60;
        double off = Math.round((price + waiting) * ride.getDouble("Dis_Amount")) / 100.0;
        ride.put("Distance_Price", money(price)).put("Waiting_Price", money(waiting)).put("Discount_Amount_Value", money(off))
                .put("Grand_Total", money(price + waiting - off));
    }







    private static long seconds(String hms) {
        String[] p = hms.split(":");
        return p.length < 3 ? 0 : Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    private static String hms(long sec) {
        return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

}
