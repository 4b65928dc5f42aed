/*
 * Registers handlers on the in-memory server for courier jobs, help topics and requests, pickup
 * hot spots, fleet drivers and near-by adverts. Each handler reads the posted fields and stored
 * upload names from the request, reads or updates rows of the server's shared tables under the
 * server's lock, and returns a JSONObject, most of them with a Status of "1" or "0".
 */
package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.ixbera.server.StandInServer.now;
import static com.ixbera.server.StandInServer.status;
/**
 * Stand-in server: the driver's tools and the remaining calls (courier, help, hot spots, fleet, near-by adverts).
 * Rows it reads and writes:
 * - users: Id, User_Name, Mobile_No, Latitude, Longitude (last position), Vehicle_Reg_Number; a fleet driver has
 *   Fleet_Owner_Id (the owner's Id), a fleet owner Fleet_Expiry_Date (yyyy-MM-dd).
 * - couriers (a courier booking): Id, Driver_Id, Passenger_Id, Courier_Type, Courier_Weight, Receiver_Name,
 *   Receiver_Contact, Courier_Remarks, Pick_Locations, Drop_Locations, Estimated_Distance, Estimated_Price; the
 *   collection adds Sender_Name, Sender_NIC, Collection_Remarks, Collection_Location/_Latitude/_Longitude,
 *   Collection_Image_1..4, Collection_Date_Time; the delivery adds Delivered_To (the receiver's name at the door),
 *   Receiver_NIC, Delivery_Remarks, Delivery_Location/_Latitude/_Longitude, Delivery_Image_1..4, Delivery_Date_Time.
 * - requests: Pick_Latitude, Pick_Longitude, Pick_Locations (as SEND_REQUEST posts them).
 * - help_topics (seed): Category ("Driver"/"Client"), Comment. help_requests: User_Id, Comment, Help_Image, Date_Time.
 * - ads: Id, Ad_Name, Ad_Image, Ad_Address, Ad_Tel_1, Ad_Tel_2, Ad_Email, Ad_Website, Ad_Link, Ad_Desc, Ad_Latitude,
 *   Ad_Longitude.
 */
class ToolsApi {

    static final double NEAR_BY_KM = 5;

    static void register(StandInServer s) {
        s.on("get_courier_data", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : s.find("couriers", "Driver_Id", r.get("User_Id"))) {
                if (!c.optString("Delivery_Date_Time").isEmpty())
                    continue;
                JSONObject passenger = s.first("users", "Id", c.optString("Passenger_Id"));
                JSONObject item = new JSONObject()
                        .put("Title", "Ref " + c.getString("Id") + " - " + c.optString("Courier_Type"))
                        .put("Courier_Id", c.getString("Id"))
                        .put("Receiver_Name_Book_Later", c.optString("Receiver_Name"))
                        .put("Passenger_Name", passenger == null ? "" : passenger.optString("User_Name"))
                        .put("Passenger_Mobile_No", passenger == null ? "" : passenger.optString("Mobile_No"))
                        .put("Receiver_Name", c.optString("Delivered_To"));
                for (String key : new String[]{"Courier_Type", "Courier_Weight", "Receiver_Contact", "Courier_Remarks",
                        "Estimated_Distance", "Estimated_Price", "Drop_Locations", "Pick_Locations", "Sender_Name",
                        "Sender_NIC", "Collection_Remarks", "Collection_Date_Time", "Receiver_NIC", "Delivery_Remarks",
                        "Delivery_Date_Time"})
                    item.put(key, c.optString(key));
                for (int i = 1; i <= 4; i++) {
                    item.put("Collection_Image_" + i, c.optString("Collection_Image_" + i));
                    item.put("Delivery_Image_" + i, c.optString("Delivery_Image_" + i));
                }
                list.put(item);
            }
            return new JSONObject().put("Status", list.length() > 0 ? "1" : "0")
                    .put("Message", list.length() > 0 ? "" : "No courier jobs assigned to you").put("Express", list);
        });
        s.on("update_courier_data", r -> {
            JSONObject c = s.first("couriers", "Id", r.get("Courier_Id"));
            boolean collection = r.get("Update_Type").equals("C");
            if (c == null)
                return status("0", "Courier job not found");
            if (!collection && c.optString("Collection_Date_Time").isEmpty())
                return status("0", "The collection is not recorded yet");
            String stage = collection ? "Collection" : "Delivery";
            if (collection)
                c.put("Sender_Name", r.get("Sender_Name")).put("Sender_NIC", r.get("Sender_NIC"));
            else
                c.put("Delivered_To", r.get("Receiver_Name")).put("Receiver_NIC", r.get("Receiver_NIC"));
            for (String key : new String[]{"_Remarks", "_Location", "_Latitude", "_Longitude"})
                c.put(stage + key, r.get(stage + key));
            for (int i = 1; i <= 4; i++)
                if (r.files.containsKey(stage + "_Image_" + i))
                    c.put(stage + "_Image_" + i, r.files.get(stage + "_Image_" + i));
            c.put(stage + "_Date_Time", now());
            return status("1", stage + " recorded");
        });

        s.on("help_comments", r -> {
            JSONArray topics = new JSONArray();
            for (JSONObject t : s.find("help_topics", "Category", r.get("Category")))
                topics.put(t.getString("Comment"));
            return new JSONObject().put("Help_Comments", topics);
        });
        s.on("add_help_comments", r -> {
            s.insert("help_requests", new JSONObject().put("User_Id", r.get("User_Id")).put("Comment", r.get("Comment"))
                    .put("Help_Image", r.files.containsKey("Help_Image") ? r.files.get("Help_Image") : "").put("Date_Time", now()));
            return status("1", "Your request was sent to the help desk");
        });

        // Hot spots: the stored pickups grouped into cells of about a kilometre, busiest first, each at the cell's mean.
        s.on("heat_map", r -> {
            Map<String, List<JSONObject>> cells = new LinkedHashMap<>();
            for (JSONObject q : s.rows("requests")) {
                if (q.optString("Pick_Latitude").isEmpty() || q.optString("Pick_Longitude").isEmpty())
                    continue;
                String cell = Math.round(q.getDouble("Pick_Latitude") * 100) + ":" + Math.round(q.getDouble("Pick_Longitude") * 100);
                cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(q);
            }
            List<List<JSONObject>> spots = new ArrayList<>(cells.values());
            spots.sort((a, b) -> b.size() - a.size());
            JSONArray out = new JSONArray();
            for (List<JSONObject> spot : spots) {
                double lat = 0, lng = 0;
                for (JSONObject q : spot) {
                    lat += q.getDouble("Pick_Latitude") / spot.size();
                    lng += q.getDouble("Pick_Longitude") / spot.size();
                }
                out.put(new JSONObject().put("Pick_Latitude", String.valueOf(lat)).put("Pick_Longitude", String.valueOf(lng))
                        .put("Pick_Locations", spot.get(0).optString("Pick_Locations") + " (" + spot.size() + " pickups)"));
            }
            return new JSONObject().put("Status", "1").put("Pick_Array", out);
        });

        s.on("fleet", r -> {
            JSONObject owner = s.first("users", "Id", r.get("User_Id"));
            String expiry = owner == null ? "" : owner.optString("Fleet_Expiry_Date");
            List<JSONObject> drivers = s.find("users", "Fleet_Owner_Id", r.get("User_Id"));
            String message = "";
            if (drivers.isEmpty())
                message = "You have no fleet";
            else if (expiry.isEmpty() || expiry.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date())) < 0)
                message = "Your fleet subscription has expired. Please renew it to see your drivers";
            JSONArray users = new JSONArray();
            if (message.isEmpty())
                for (JSONObject d : drivers)
                    users.put(new JSONObject().put("User_Id", d.getString("Id")).put("Latitude", d.optString("Latitude"))
                            .put("Longitude", d.optString("Longitude")).put("Vehicle_Reg_Number", d.optString("Vehicle_Reg_Number")));
            return new JSONObject().put("Status", message.isEmpty() ? "1" : "0").put("Message", message)
                    .put("Fleet_Expiry_Date", expiry).put("Users", users);
        });

        s.on("near_by_alerts", r -> {
            JSONArray near = new JSONArray();
            double lat = Double.parseDouble(r.get("Latitude")), lng = Double.parseDouble(r.get("Longitude"));
            for (JSONObject ad : s.rows("ads"))
                if (km(lat, lng, ad.getDouble("Ad_Latitude"), ad.getDouble("Ad_Longitude")) <= NEAR_BY_KM)
                    near.put(new JSONObject().put("Ad_Id", ad.getString("Id")).put("Ad_Name", ad.optString("Ad_Name")));
            return new JSONObject().put("Status", near.length() > 0 ? "1" : "0").put("Nearby_Alerts", near);
        });
        s.on("near_by_alerts_single", r -> {
            JSONObject ad = s.first("ads", "Id", r.get("Ad_Id"));
            if (ad == null)
                return status("0", "This advert is no longer available");
            JSONObject out = new JSONObject();
            for (String key : new String[]{"Ad_Name", "Ad_Image", "Ad_Address", "Ad_Tel_1", "Ad_Tel_2", "Ad_Email",
                    "Ad_Website", "Ad_Link", "Ad_Desc", "Ad_Latitude", "Ad_Longitude"})
                out.put(key, ad.optString(key));
            return status("1", "").put("Nearby_Alerts", out);
        });
    }


    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
