package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;


import static com.ixbera.server.StandInServer.status;
import static com.ixbera.server.StandInServer.money;
import static com.ixbera.server.StandInServer.km;
import static com.ixbera.server.StandInServer.outstanding;
import static com.ixbera.server.StandInServer.rate;
import static com.ixbera.server.StandInServer.pending;
/**
 * Stand-in server: shared rides. A driver (users row with Vehicle_Id, Vehicle_Reg_Number, Vehicle_Brand, Brand_Model,
 * Seats, Share_Status "1") offers a ride (share_rides: start, stop, Legs, Seats_Offer, Booked_Seats, Share_Ride_Status
 * "1" active / "0" deactivated, Ride_Distance km, Last_Latitude, Last_Longitude); a passenger asks for a seat
 * (share_requests: Status "Pending", "Accepted", "Cancel" declined, "Reject" cancelled, "Arrived", "Started",
 * "Stopped", "Completed"; Request_Time ms, a Pending request older than the Alert_Gap_Seconds_Share setting is no longer open:
 * both sides of the app have ended it); the driver runs one meter per passenger (share_meters: Start_Distance, Distance,
 * Distance_Price, Start_Time and Stop_Time (ms), Status "Started", "Stopped", "Paid"). Vehicle types and tariffs come from the seed.
 */
class ShareApi {

    static void register(StandInServer s) {

        s.on("share_vehicle_check", r -> {
            JSONObject d = s.first("users", "Id", r.get("User_Id"));
            boolean ok = d != null && d.optString("Share_Status").equals("1") && !d.optString("Vehicle_Reg_Number").isEmpty();
            return status(ok ? "1" : "0", ok ? "" : "Your vehicle is not approved for shared rides");
        });

        s.on("get_share_ride", r -> {
            JSONObject d = s.first("users", "Id", r.get("User_Id"));
            JSONObject v = s.first("vehicles", "Vehicle_Id", d.optString("Vehicle_Id"));
            String active = "0";
            JSONArray rides = new JSONArray();
            for (JSONObject ride : s.find("share_rides", "Driver_Id", d.getString("Id"))) {
                if (ride.getString("Share_Ride_Status").equals("1"))
                    active = ride.getString("Id");
                rides.put(rideJson(ride));
            }
            JSONObject data = new JSONObject().put("_Share_Ride_Id", active).put("Vehicle_Reg_Number", d.optString("Vehicle_Reg_Number"))
                    .put("Vehicle_Name", v == null ? "" : v.getString("Vehicle_Name")).put("Seats", d.optString("Seats"));
            return new JSONObject().put("Driver_Data", data).put("Share_Ride", rides);
        });

        // Creates the driver's offer, or with Share_Ride_Id deactivates it.
        s.on("add_share_ride", r -> {
            if (!r.get("Share_Ride_Id").isEmpty()) {
                JSONObject ride = s.first("share_rides", "Id", r.get("Share_Ride_Id"));
                if (ride == null || !ride.getString("Driver_Id").equals(r.get("User_Id")))
                    return status("0", "No such share ride");
                ride.put("Share_Ride_Status", "0");
                return status("1", "Share ride deactivated");
            }
            for (JSONObject ride : s.find("share_rides", "Driver_Id", r.get("User_Id")))
                if (ride.getString("Share_Ride_Status").equals("1"))
                    return status("0", "You already have an active share ride");
            JSONObject ride = new JSONObject().put("Driver_Id", r.get("User_Id")).put("Share_Ride_Status", "1").put("Booked_Seats", "0")
                    .put("Ride_Distance", "0").put("Last_Latitude", "").put("Last_Longitude", "");
            for (String k : new String[]{"Trip_Name", "Start_Date", "Start_Time", "Seats_Offer", "Start_Latitude", "Start_Longitude",
                    "Start_Address", "Stop_Latitude", "Stop_Longitude", "Stop_Address", "Estimate_Distance"})
                ride.put(k, r.get(k));
            JSONArray legs = new JSONArray();
            for (int i = 0; r.p.containsKey("Legs_Location[" + i + "]"); i++) {
                String leg = r.get("Legs_Location[" + i + "]");
                String[] at = leg.substring(0, leg.indexOf("**")).split("\\|");
                legs.put(new JSONObject().put("Leg_Id", String.valueOf(i + 1)).put("Latitude", at[0]).put("Longitude", at[1])
                        .put("Address", leg.substring(leg.indexOf("**") + 2)));
            }
            s.insert("share_rides", ride.put("Legs", legs));
            return status("1", "Share ride added");
        });

        // Active offers of the vehicle type with a seat left whose route passes the pickup, and then the drop, within the radius.
        s.on("get_share_drivers", r -> {
            double radius = r.get("Max_Radius").isEmpty() ? 5 : Double.parseDouble(r.get("Max_Radius"));
            JSONArray out = new JSONArray();
            for (JSONObject ride : s.find("share_rides", "Share_Ride_Status", "1")) {
                JSONObject d = s.first("users", "Id", ride.getString("Driver_Id"));
                if (!d.optString("Vehicle_Id").equals(r.get("Vehicle_Id")) || seatsLeft(ride) <= 0)
                    continue;
                double pick = along(ride, r.get("Pickup_Latitude"), r.get("Pickup_Longitude"), radius);
                double drop = r.get("Drop_Latitude").isEmpty() ? pick : along(ride, r.get("Drop_Latitude"), r.get("Drop_Longitude"), radius);
                if (pick < 0 || drop < pick)
                    continue;
                JSONObject o = rideJson(ride).put("_Driver_Id", d.getString("Id")).put("Booked_Seats", ride.getString("Booked_Seats"))
                        .put("Commission_Block", d.optString("Commission_Block", "0"))
                        .put("Latitude", d.optString("Latitude")).put("Longitude", d.optString("Longitude"));
                for (String k : new String[]{"Vehicle_Brand", "Brand_Model", "Vehicle_Reg_Number", "Profile_Image", "Login_Type", "User_Name"})
                    o.put(k, d.optString(k));
                out.put(o);
            }
            return new JSONObject().put("Share_Ride", out);
        });

        s.on("send_share_request", r -> {
            JSONObject ride = s.first("share_rides", "Id", r.get("Share_Ride_Id"));
            if (ride == null || seatsLeft(ride) <= 0)
                return status("0", "No seats left on this ride");
            JSONObject req = new JSONObject().put("Status", "Pending").put("Request_Time", System.currentTimeMillis());
            for (String k : new String[]{"Pick_Latitude", "Pick_Longitude", "Pick_Locations", "Drop_Latitude", "Drop_Longitude", "Drop_Locations",
                    "Passenger_Id", "Driver_Id", "Vehicle_Id", "Home_Id", "Share_Ride_Id", "Estimated_Price", "Payment_Type"})
                req.put(k, r.get(k));
            s.insert("share_requests", req);
            s.push(r.get("Driver_Id"), "New_Share_Request", req.getString("Id"), "New share ride request");
            return status("1", "Request sent");
        });

        // The other side of the request: the passenger for a driver, the driver for a passenger.
        s.on("get_single_share_request", r -> {
            JSONObject req = s.first("share_requests", "Id", r.get("Share_Request_Id"));
            if (req == null)
                return status("0", "No such request");
            if (r.get("Driver_Home").equals("Yes") && !pending(s, req, "Alert_Gap_Seconds_Share"))
                return status("0", "This request is no longer open");
            JSONObject driver = s.first("users", "Id", req.getString("Driver_Id"));
            JSONObject other = r.get("Category").equals("Driver") ? s.first("users", "Id", req.getString("Passenger_Id")) : driver;
            JSONObject home = s.first("home", "Home_Id", req.getString("Home_Id"));
            String time = driver.optString("Latitude").isEmpty() ? ""
                    : Math.max(1, Math.round(km(driver.getString("Latitude"), driver.getString("Longitude"), req.getString("Pick_Latitude"), req.getString("Pick_Longitude")) * 2)) + " mins";
            JSONObject o = new JSONObject().put("_Share_Ride_Id", req.getString("Share_Ride_Id")).put("Time", time)
                    .put("Distance", req.getString("Drop_Latitude").isEmpty() ? "" : money(km(req.getString("Pick_Latitude"), req.getString("Pick_Longitude"),
                            req.getString("Drop_Latitude"), req.getString("Drop_Longitude"))) + " KM")
                    .put("Home_Icon", home == null ? "" : home.optString("Home_Icon")).put("Trip_Display", home == null ? "Share" : home.optString("Home_Name"))
                    .put("Corporate", other.optString("Corporate", "0")).put("Trip_Mode", driver.optString("Trip_Mode", "2"))
                    .put("Rate", rate(s, other.getString("Id"))).put("User_Id", other.getString("Id"))
                    .put("Latitude", driver.optString("Latitude")).put("Longitude", driver.optString("Longitude"));
            for (String k : new String[]{"Pick_Latitude", "Pick_Longitude", "Pick_Locations", "Drop_Locations"})
                o.put(k, req.getString(k));
            for (String k : new String[]{"User_Name", "Profile_Image", "Login_Type", "Mobile_No", "Car_Image", "Vehicle_Reg_Number", "Vehicle_Brand", "Brand_Model"})
                o.put(k, other.optString(k));
            return new JSONObject().put("Status", "1").put("Request", o);
        });

        // The driver accepts (a seat is taken) or declines; either side cancels an accepted request (Reject, the seat is freed).
        s.on("change_share_request_status", r -> {
            JSONObject req = s.first("share_requests", "Id", r.get("Share_Request_Id"));
            JSONObject ride = s.first("share_rides", "Id", req.getString("Share_Ride_Id"));
            String id = req.getString("Id"), passenger = req.getString("Passenger_Id");
            String want = r.get("Request_Status");
            if (!want.equals("Reject") && !pending(s, req, "Alert_Gap_Seconds_Share"))
                return status("0", "This request is no longer open");
            if (want.equals("Accept") && seatsLeft(ride) <= 0) {
                req.put("Status", "Cancel");
                s.push(passenger, "Share_Request_Cancel", id, "No seats left on this ride");
                return status("0", "No seats left on this ride");
            }
            req.put("Cancel_Reason", r.get("Cancel_Reason"));
            if (want.equals("Accept")) {
                req.put("Status", "Accepted");
                ride.put("Booked_Seats", String.valueOf(Integer.parseInt(ride.getString("Booked_Seats")) + 1));
                s.push(passenger, "Share_Request_Accept", id, "Your share ride request was accepted");
            } else if (want.equals("Cancel")) {
                req.put("Status", "Cancel");
                s.push(passenger, "Share_Request_Cancel", id, "The driver declined your request");
            } else {
                req.put("Status", "Reject");
                ride.put("Booked_Seats", String.valueOf(Integer.parseInt(ride.getString("Booked_Seats")) - 1));
                if (r.get("Category").equals("Driver"))
                    s.push(passenger, "Share_Request_Reject", id, "The driver cancelled the trip: " + r.get("Cancel_Reason"));
                else
                    s.push(req.getString("Driver_Id"), "Share_Request_Reject_Client", id, "The passenger cancelled the trip: " + r.get("Cancel_Reason"));
            }
            return status("1", "Request updated");
        });

        // The ride with its passengers; a Share_Request_Id other than "0" starts that passenger's meter at the ride's distance.
        s.on("get_share_meter", r -> {
            JSONObject ride = s.first("share_rides", "Id", r.get("Share_Ride_Id"));
            JSONObject req0 = s.first("share_requests", "Id", r.get("Share_Request_Id"));
            if (req0 != null && s.first("share_meters", "Share_Request_Id", req0.getString("Id")) == null) {
                JSONObject meter = new JSONObject().put("Share_Request_Id", req0.getString("Id")).put("Share_Ride_Id", ride.getString("Id"))
                        .put("Driver_Id", ride.getString("Driver_Id")).put("Passenger_Id", req0.getString("Passenger_Id"))
                        .put("Start_Distance", ride.getString("Ride_Distance")).put("Distance", "0")
                        .put("Distance_Price", money(fare(tariff(s, ride), 0))).put("Status", "Started").put("Start_Time", System.currentTimeMillis()).put("Payments_Received", "0")
                        .put("Passenger_Ride_Code", String.valueOf(100000 + new java.util.Random().nextInt(900000)));
                s.insert("share_meters", meter);
                req0.put("Status", "Started");
                s.push(req0.getString("Passenger_Id"), "Share_Meter_Start", meter.getString("Id"), "Your shared ride has started");
            }
            JSONObject t = tariff(s, ride);
            JSONObject o = rideJson(ride).put("Ride_Distance", ride.getString("Ride_Distance"))
                    .put("Last_Latitude", ride.getString("Last_Latitude")).put("Last_Longitude", ride.getString("Last_Longitude"));
            for (String k : new String[]{"First_Km_Distance_Block", "First_Distance_Block_Price", "Additional_Distance_Price", "Max_Speed", "Min_Speed", "Accuracy"})
                o.put(k, t.optString(k));
            JSONArray passengers = new JSONArray();
            for (JSONObject req : s.find("share_requests", "Share_Ride_Id", ride.getString("Id"))) {
                JSONObject meter = s.first("share_meters", "Share_Request_Id", req.getString("Id"));
                if (!req.getString("Status").matches("Accepted|Arrived|Started|Stopped") || meter != null && meter.getString("Status").equals("Paid"))
                    continue;
                JSONObject p = s.first("users", "Id", req.getString("Passenger_Id"));
                JSONObject row = new JSONObject().put("Share_Request_Id", req.getString("Id")).put("Pick_Latitude", req.getString("Pick_Latitude"))
                        .put("Pick_Longitude", req.getString("Pick_Longitude")).put("Pick_Locations", req.getString("Pick_Locations"))
                        .put("User_Name", p.optString("User_Name")).put("User_Id", p.getString("Id")).put("Mobile_No", p.optString("Mobile_No"));
                if (meter != null)
                    row.put("Share_Meter_Data", new JSONObject().put("Share_Meter_Id", meter.getString("Id"))
                            .put("Passenger_Ride_Code", meter.getString("Passenger_Ride_Code")).put("Distance", meter.getString("Distance"))
                            .put("Distance_Price", meter.getString("Distance_Price")).put("Share_Meter_Status", meter.getString("Status").equals("Started") ? "0" : "1")
                            .put("Payments_Received", meter.getString("Payments_Received")));
                passengers.put(row);
            }
            return new JSONObject().put("Share_Ride", o.put("Share_Meter", passengers));
        });

        s.on("share_meter_update", r -> {
            JSONObject ride = updateRide(s, r);
            for (String id : r.get("Share_Meter_Id").split(","))
                if (!id.isEmpty())
                    measure(s, ride, s.first("share_meters", "Id", id));
            return status("1", "Updated");
        });

        s.on("share_meter_update_stop", r -> {
            JSONObject ride = updateRide(s, r);
            JSONObject meter = s.first("share_meters", "Id", r.get("Share_Meter_Id"));
            measure(s, ride, meter);
            meter.put("Status", "Stopped").put("Stop_Time", System.currentTimeMillis()).put("Drop_Address", r.get("Drop_Address")).put("Drop_Latitude", r.get("Latitude"))
                    .put("Drop_Longitude", r.get("Longitude")).put("Grand_Total", meter.getString("Distance_Price"));
            s.first("share_requests", "Id", meter.getString("Share_Request_Id")).put("Status", "Stopped");
            s.push(meter.getString("Passenger_Id"), "Share_Meter_Stop", meter.getString("Id"), "Your shared ride has ended");
            return status("1", "Meter stopped");
        });

        s.on("get_single_share_ride", r -> {
            JSONObject meter = s.first("share_meters", "Id", r.get("Share_Meter_Id"));
            JSONObject req = s.first("share_requests", "Id", meter.getString("Share_Request_Id"));
            JSONObject ride = s.first("share_rides", "Id", meter.getString("Share_Ride_Id"));
            JSONObject d = s.first("users", "Id", meter.getString("Driver_Id"));
            JSONObject p = s.first("users", "Id", meter.getString("Passenger_Id"));
            JSONObject o = new JSONObject().put("Distance", meter.getString("Distance")).put("Distance_Price", meter.getString("Distance_Price"))
                    .put("Price", meter.getString("Distance_Price")).put("Grand_Total", meter.optString("Grand_Total", meter.getString("Distance_Price")))
                    .put("Passenger_Ride_Code", meter.getString("Passenger_Ride_Code")).put("Payment_Type", req.getString("Payment_Type"))
                    .put("Passenger_Outstanding", outstanding(s, p.getString("Id"), meter.getString("Id"))).put("Passenger_Corporate", p.optString("Corporate", "0"))
                    .put("Driver_Id", d.getString("Id")).put("Last_Latitude", ride.getString("Last_Latitude")).put("Last_Longitude", ride.getString("Last_Longitude"));
            for (String k : new String[]{"Pick_Latitude", "Pick_Longitude", "Drop_Latitude", "Drop_Longitude"})
                o.put(k, req.getString(k));
            for (String k : new String[]{"User_Name", "Profile_Image", "Mobile_No", "Vehicle_Reg_Number", "Vehicle_Brand", "Brand_Model", "Login_Type"})
                o.put(k, d.optString(k));
            return new JSONObject().put("Ride", o).put("Rate", rate(s, d.getString("Id")));
        });

        s.on("accept_payment_share", r -> {
            JSONObject meter = s.first("share_meters", "Id", r.get("Share_Meter_Id"));
            if (r.get("Payment_Type").equals("Wallet") && !RideApi.payByWallet(s, meter, "Shared ride " + meter.getString("Passenger_Ride_Code"), "0", meter.getString("Id")))
                return status("0", "The wallet balance is not enough");
            meter.put("Status", "Paid").put("Payments_Received", "1").put("Payment_Type", r.get("Payment_Type"));
            s.first("share_requests", "Id", meter.getString("Share_Request_Id")).put("Status", "Completed");
            return status("1", "Payment accepted").put("Share_Ride_Id", meter.getString("Share_Ride_Id"));
        });

    }


    private static int seatsLeft(JSONObject ride) throws Exception {
        return Integer.parseInt(ride.getString("Seats_Offer")) - Integer.parseInt(ride.getString("Booked_Seats"));
    }

    private static JSONObject rideJson(JSONObject ride) throws Exception {
        JSONObject o = new JSONObject().put("Share_Ride_Id", ride.getString("Id")).put("Share_Ride_Legs", ride.getJSONArray("Legs"));
        for (String k : new String[]{"Trip_Name", "Start_Date", "Start_Time", "Seats_Offer", "Start_Latitude", "Start_Longitude", "Start_Address",
                "Stop_Latitude", "Stop_Longitude", "Stop_Address", "Estimate_Distance", "Share_Ride_Status"})
            o.put(k, ride.getString(k));
        return o;
    }

    static JSONObject tariff(StandInServer s, JSONObject ride) throws Exception {
        JSONObject v = s.first("vehicles", "Vehicle_Id", s.first("users", "Id", ride.getString("Driver_Id")).optString("Vehicle_Id"));
        return s.first("tariffs", "Tariff_Id", v.getString("Tariff_Id"));
    }

    private static JSONObject updateRide(StandInServer s, StandInServer.Req r) throws Exception {
        return s.first("share_rides", "Id", r.get("Share_Ride_Id")).put("Ride_Distance", r.get("Distance"))
                .put("Last_Latitude", r.get("Latitude")).put("Last_Longitude", r.get("Longitude"));
    }

    /** A passenger's distance is what the ride ran since their meter started; the fare is the shared meter's for that distance. */
    private static void measure(StandInServer s, JSONObject ride, JSONObject meter) throws Exception {
        double km = Math.round(Math.max(0, Double.parseDouble(ride.getString("Ride_Distance")) - Double.parseDouble(meter.getString("Start_Distance"))) * 100000) / 100000.0;
        meter.put("Distance", String.valueOf(km)).put("Distance_Price", money(fare(tariff(s, ride), km)));
    }

    /** The fare as the app's shared meter counts it from the fields it is given: the first block's price, then the price per km after it. */
    private static double fare(JSONObject tariff, double km) throws Exception {
        return tariff.getDouble("First_Distance_Block_Price")
                + Math.max(0, km - tariff.getDouble("First_Km_Distance_Block")) * tariff.getDouble("Additional_Distance_Price");
    }

    /**
     * Where along the ride's route (start, legs, stop) the point passes within radius km: the index of the nearest
     * segment plus the fraction along it, or -1 when the route does not pass near.
     */
    private static double along(JSONObject ride, String lat, String lng, double radius) throws Exception {
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        pts.add(new double[]{Double.parseDouble(ride.getString("Start_Latitude")), Double.parseDouble(ride.getString("Start_Longitude"))});
        JSONArray legs = ride.getJSONArray("Legs");
        for (int i = 0; i < legs.length(); i++)
            pts.add(new double[]{legs.getJSONObject(i).getDouble("Latitude"), legs.getJSONObject(i).getDouble("Longitude")});
        pts.add(new double[]{Double.parseDouble(ride.getString("Stop_Latitude")), Double.parseDouble(ride.getString("Stop_Longitude"))});
        double py = Double.parseDouble(lat), px = Double.parseDouble(lng), best = radius, at = -1;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            // plane in km around the point
            double k = Math.cos(Math.toRadians(py)) * 111.2;
            double ax = (a[1] - px) * k, ay = (a[0] - py) * 111.2, bx = (b[1] - px) * k, by = (b[0] - py) * 111.2;
            double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
            double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / len));
            double dist = Math.hypot(ax + f * (bx - ax), ay + f * (by - ay));
            if (dist <= best) {
                best = dist;
                at = i + f;
            }
        }
        return at;
    }


}
