package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.ixbera.server.StandInServer.km;
/**
 * Stand-in server: the passenger's booking calls. Home tiles, slider, vehicle types, tariffs, discount codes,
 * packages and courier types (courier_types) come from the seed; drivers are user rows (Category "Driver") with the
 * vehicle they drive, the position they last posted (Latitude, Longitude) and Is_Online; requests, bookings (and the
 * courier job of a courier booking, couriers), favourites and instant-booking slots are stored per user.
 */
class BookingApi {

    static void register(StandInServer s) {
        s.on("slider", r -> new JSONObject().put("Slider", new JSONArray(s.rows("slider"))));
        s.on("passenger_home", r -> new JSONObject().put("Icons", new JSONArray(s.rows("home"))));

        // The vehicle types of the named home; a name that is no home (a demo or "") gets them all.
        s.on("vehicle_list", r -> {
            boolean home = s.first("home", "Home_Name", r.get("Home_Name")) != null;
            JSONArray out = new JSONArray();
            for (JSONObject v : s.rows("vehicles"))
                if (!home || Arrays.asList(v.getString("Home_Name").split(",")).contains(r.get("Home_Name")))
                    out.put(v);
            return new JSONObject().put("Vehicles", out);
        });

        s.on("driver_vehicle", r -> {
            List<JSONObject> near = nearDrivers(s, Arrays.asList(r.get("Vehicle_Id")), r.get("Pickup_Latitude"), r.get("Pickup_Longitude"),
                    r.get("Max_Radius"), r.get("Vehicle_Brand"), r.get("Brand_Model"));
            double nearest = Double.MAX_VALUE;
            for (JSONObject d : near)
                nearest = Math.min(nearest, km(d.getString("Latitude"), d.getString("Longitude"), r.get("Pickup_Latitude"), r.get("Pickup_Longitude")));
            // at 30 km/h in town
            String time = near.isEmpty() ? "" : Math.max(1, Math.round(nearest * 2)) + " mins";
            return new JSONObject().put("Time", time).put("Driver_Vehicles", driverArray(s, near));
        });

        s.on("driver_details", r -> {
            JSONObject d = s.first("users", "Id", r.get("User_Id"));
            if (d == null)
                return new JSONObject().put("Status", "0").put("Message", "No such driver");
            JSONObject v = s.first("vehicles", "Vehicle_Id", d.optString("Vehicle_Id"));
            JSONObject out = new JSONObject();
            for (String key : new String[]{"Vehicle_Reg_Number", "Car_Image", "Vehicle_Brand", "Brand_Model", "User_Name", "Profile_Image",
                    "Login_Type", "Mobile_No", "Last_Update_At", "Category"})
                out.put(key, d.optString(key));
            out.put("Rate", StandInServer.rate(s, d.getString("Id")));
            out.put("Vehicle_Name", v == null ? "" : v.getString("Vehicle_Name"));
            out.put("Vehicle_Icon", v == null ? "" : v.getString("Vehicle_Icon"));
            return new JSONObject().put("Status", "1").put("Driver", out);
        });

        s.on("book_later_check", r -> {
            JSONObject v = s.first("vehicles", "Vehicle_Id", r.get("Vehicle_Id"));
            boolean ok = v != null && v.optString("Book_Later").equals("1");
            return new JSONObject().put("Status", ok ? "1" : "0").put("Message", ok ? "" : "Booking ahead is not offered for this vehicle");
        });

        // The discount codes of places near the destination (within 5 km).
        s.on("discount_code", r -> {
            JSONArray out = new JSONArray();
            if (!r.get("Drop_Latitude").isEmpty())
                for (JSONObject d : s.rows("discounts"))
                    if (!d.getString("Discount_Latitude").isEmpty() && forVehicle(d, r.get("Vehicle_Id"))
                            && km(d.getString("Discount_Latitude"), d.getString("Discount_Longitude"), r.get("Drop_Latitude"), r.get("Drop_Longitude")) <= 5)
                        out.put(d);
            return new JSONObject().put("Discount_Code", out);
        });

        s.on("check_promo_code", r -> {
            JSONObject d = s.first("discounts", "Code", r.get("Code"));
            if (d == null || !forVehicle(d, r.get("Vehicle_Id")))
                return new JSONObject().put("Status", "0").put("Message", "Invalid promo code");
            return new JSONObject().put("Status", "1").put("Message", "Promo code applied: " + d.getString("Dis_Amount") + "% off").put("Discount", d);
        });

        s.on("get_tariff", r -> {
            JSONObject t = new JSONObject(s.first("tariffs", "Tariff_Id", r.get("Tariff_Id")).toString());
            double distance = distance(r);
            double price = fare(t, distance);
            t.put("Distance", String.format(java.util.Locale.US, "%.2f", distance));
            t.put("Price", String.format(java.util.Locale.US, "%.2f", price));
            t.put("Express_Price", String.format(java.util.Locale.US, "%.2f", price + Double.parseDouble(t.getString("Pick_Charge_Express"))));
            return new JSONObject().put("Tariff", t);
        });

        s.on("vehicle_packages", r -> new JSONObject().put("Packages", new JSONArray(s.find("packages", "Vehicle_Id", r.get("Vehicle_Id")))));
        s.on("courier_list", r -> new JSONObject().put("Courier", new JSONArray(s.rows("courier_types"))));

        s.on("book_later", r -> {
            JSONObject b = new JSONObject(r.p);
            b.remove("Accesskey");
            b.remove("Id");
            JSONObject pack = s.first("packages", "Package_Id", r.get("Package_Id"));
            JSONObject v = s.first("vehicles", "Vehicle_Id", r.get("Vehicle_Id"));
            JSONObject t = s.first("tariffs", "Tariff_Id", v.getString("Tariff_Id"));
            double distance = distance(r);
            // as the estimate: an express booking (home 3) adds the tariff's express pick charge
            double price = pack != null ? Double.parseDouble(pack.getString("Price"))
                    : fare(t, distance) + (r.get("Home_Id").equals("3") ? t.getDouble("Pick_Charge_Express") : 0);
            // the nearest online driver of the booked vehicle type takes the booking
            List<JSONObject> near = nearDrivers(s, Arrays.asList(r.get("Vehicle_Id")), r.get("Pick_Latitude"), r.get("Pick_Longitude"),
                    StandInServer.user(s, r.get("Passenger_Id")).optString("Max_Radius"), "", "");
            String driverId = near.isEmpty() ? "0" : near.get(0).getString("Id"), courierId = "0";
            b.put("Driver_Id", driverId).put("Estimated_Price", String.format(java.util.Locale.US, "%.2f", price));
            if (!r.get("Courier_Type").isEmpty()) {
                JSONObject c = new JSONObject();
                for (String key : new String[]{"Courier_Type", "Courier_Weight", "Receiver_Name", "Receiver_Contact", "Courier_Remarks", "Passenger_Id",
                        "Driver_Id", "Pick_Locations", "Drop_Locations", "Estimated_Price"})
                    c.put(key, b.optString(key));
                courierId = s.insert("couriers", c.put("Estimated_Distance", String.format(java.util.Locale.US, "%.2f", distance))).getString("Id");
            }
            b.put("Courier_Id", courierId).put("Payment_Type", "Cash").put("Status", "Booked");
            s.insert("book_later", b);
            return new JSONObject().put("Status", "1").put("Message", "Your booking is placed")
                    .put("Book_Later_Id", b.getString("Id")).put("Courier_Id", courierId);
        });

        s.on("book_later_list", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject b : s.find("book_later", r.get("Category").equals("Driver") ? "Driver_Id" : "Passenger_Id", r.get("User_Id")))
                if (b.getString("Status").equals("Booked"))
                    out.put(new JSONObject(b.toString()).put("Book_Later_Id", b.getString("Id")));
            return new JSONObject().put("Book_Later", out);
        });

        s.on("book_later_del", r -> {
            JSONObject b = s.first("book_later", "Id", r.get("Book_Later_Id"));
            if (b == null)
                return new JSONObject().put("Status", "0").put("Message", "No such booking");
            b.put("Status", "Cancelled");
            return new JSONObject().put("Status", "1").put("Message", "Booking cancelled");
        });

        s.on("favorite", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject f : s.find("favorites", "User_Id", r.get("User_Id")))
                out.put(new JSONObject(f.toString()).put("Favorite_Id", f.getString("Id")));
            return new JSONObject().put("Favorite", out);
        });

        s.on("favorite_add_del", r -> {
            if (r.get("Type").equals("Del")) {
                JSONObject f = s.first("favorites", "Id", r.get("Favorite_Id"));
                if (f == null || !f.getString("User_Id").equals(r.get("User_Id")))
                    return new JSONObject().put("Status", "0").put("Message", "No such favourite");
                s.rows("favorites").remove(f);
                return new JSONObject().put("Status", "1").put("Message", "Favourite removed");
            }
            JSONObject f = new JSONObject();
            for (String key : new String[]{"Favorite_Name", "Favorite_Latitude", "Favorite_Longitude", "Favorite_Gps", "User_Id"})
                f.put(key, r.get(key));
            s.insert("favorites", f);
            return new JSONObject().put("Status", "1").put("Message", "Favourite added");
        });

        // The brands and models that online drivers of the vehicle type drive.
        s.on("get_brand_model", r -> {
            Set<String> brands = new LinkedHashSet<>(), models = new LinkedHashSet<>();
            for (JSONObject d : s.find("users", "Vehicle_Id", r.get("Vehicle_Id")))
                if (d.optString("Category").equals("Driver") && d.optString("Is_Online").equals("1")) {
                    brands.add(d.optString("Vehicle_Brand"));
                    models.add(d.optString("Brand_Model"));
                }
            return new JSONObject().put("Vehicle_Brand", new JSONArray(brands)).put("Brand_Model", new JSONArray(models));
        });

        s.on("instant_booking_get", r -> {
            JSONObject ib = s.first("instant_bookings", "User_Id", r.get("User_Id"));
            if (ib == null) {
                ib = new JSONObject().put("User_Id", r.get("User_Id"));
                for (String n : new String[]{"1", "2"})
                    for (String key : new String[]{"Vehicle_Id", "Latitude", "Longitude", "Gps", "Name"})
                        ib.put("IB_" + n + "_" + key, "");
                s.insert("instant_bookings", ib);
            }
            return new JSONObject().put("Status", "1").put("Message", "")
                    .put("Instant_Booking", new JSONObject(ib.toString()).put("Booking_Id", ib.getString("Id")));
        });

        s.on("instant_booking_update", r -> {
            JSONObject ib = s.first("instant_bookings", "Id", r.get("Booking_Id"));
            if (ib == null || !ib.getString("User_Id").equals(r.get("User_Id")))
                return new JSONObject().put("Status", "0").put("Message", "No such instant booking");
            String slot = "IB_" + r.get("Instant_Booking").substring(2) + "_";
            boolean del = r.get("Delete").equals("Yes");
            for (String key : new String[]{"Vehicle_Id", "Latitude", "Longitude", "Gps", "Name"})
                ib.put(slot + key, del ? "" : r.get("IB_" + key));
            return new JSONObject().put("Status", "1").put("Message", del ? "Instant booking removed" : "Instant booking saved");
        });

        // An instant booking: the slot's place is the destination, its vehicle types pick the drivers near the pickup.
        s.on("instant_booking", r -> {
            JSONObject ib = s.first("instant_bookings", "User_Id", r.get("User_Id"));
            String slot = "IB_" + r.get("Instant_Booking").substring(2) + "_";
            if (ib == null || ib.getString(slot + "Latitude").isEmpty())
                return new JSONObject().put("Status", "0").put("Message", "Set up this instant booking in your profile first");
            List<String> vehicles = Arrays.asList(ib.getString(slot + "Vehicle_Id").split(","));
            List<JSONObject> near = nearDrivers(s, vehicles, r.get("Pickup_Latitude"), r.get("Pickup_Longitude"), r.get("Max_Radius"), "", "");
            if (near.isEmpty())
                return new JSONObject().put("Status", "0").put("Message", "No driver near you at the moment");
            String vehicleId = near.get(0).getString("Vehicle_Id");
            return new JSONObject().put("Status", "1").put("Message", "")
                    .put("Drop_Latitude", ib.getString(slot + "Latitude")).put("Drop_Longitude", ib.getString(slot + "Longitude"))
                    .put("Drop_Address", ib.getString(slot + "Gps")).put("Vehicle_Id", vehicleId)
                    .put("Tariff_Id", s.first("vehicles", "Vehicle_Id", vehicleId).getString("Tariff_Id"))
                    .put("Driver_Vehicles", driverArray(s, near));
        });

    }

    /** The Id of the user's newest row in the table with that status, or "0". */
    static String latest(StandInServer s, String table, String who, String id, String status) {
        String found = "0";
        for (JSONObject row : s.find(table, who, id))
            if (row.optString("Status").equals(status))
                found = row.optString("Id");
        return found;
    }

    private static boolean forVehicle(JSONObject discount, String vehicleId) {
        String only = discount.optString("Vehicle_Id");
        return only.isEmpty() || Arrays.asList(only.split(",")).contains(vehicleId);
    }

    /** The estimate's distance from pickup to drop in km, two decimals; 0 without a drop. */
    private static double distance(StandInServer.Req r) {
        return r.get("Drop_Latitude").isEmpty() ? 0
                : Math.round(km(r.get("Pick_Latitude"), r.get("Pick_Longitude"), r.get("Drop_Latitude"), r.get("Drop_Longitude")) * 100) / 100.0;
    }

    /** Online drivers of the vehicle types with a posted position within the radius (km, 5 when unset) of the pickup, nearest first. */
    private static List<JSONObject> nearDrivers(StandInServer s, List<String> vehicles, String lat, String lng, String radius,
                                                String brand, String model) throws Exception {
        List<JSONObject> near = new ArrayList<>();
        if (lat.isEmpty())
            return near;
        double max = radius.isEmpty() ? 5 : Double.parseDouble(radius);
        for (JSONObject d : s.rows("users"))
            if (d.optString("Category").equals("Driver") && d.optString("Is_Online").equals("1") && vehicles.contains(d.optString("Vehicle_Id"))
                    && !d.optString("Latitude").isEmpty() && km(d.getString("Latitude"), d.getString("Longitude"), lat, lng) <= max
                    && (brand.isEmpty() || brand.equals(d.optString("Vehicle_Brand"))) && (model.isEmpty() || model.equals(d.optString("Brand_Model"))))
                near.add(d);
        near.sort((a, b) -> Double.compare(km(a.optString("Latitude"), a.optString("Longitude"), lat, lng),
                km(b.optString("Latitude"), b.optString("Longitude"), lat, lng)));
        return near;
    }

    /** A driver is busy while a ride of theirs runs. */
    private static JSONArray driverArray(StandInServer s, List<JSONObject> drivers) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject d : drivers) {
            boolean busy = !latest(s, "rides", "Driver_Id", d.getString("Id"), "Running").equals("0");
            JSONObject o = new JSONObject().put("User_Id", d.getString("Id")).put("Available", busy ? "0" : "1")
                    .put("Commission_Block", d.optString("Commission_Block", "0"));
            for (String key : new String[]{"Latitude", "Longitude", "Vehicle_Id", "Vehicle_Brand", "Brand_Model", "Vehicle_Reg_Number",
                    "Profile_Image", "Login_Type", "User_Name"})
                o.put(key, d.optString(key));
            out.put(o);
        }
        return out;
    }

    /** The distance price by the tariff: the first block, each distance block, then the price per km after them. */
    static double fare(JSONObject tariff, double distance) throws Exception {
        double first = tariff.getDouble("First_Km_Distance_Block"), price = tariff.getDouble("First_Distance_Block_Price");
        if (distance > first) {
            double range = 0;
            JSONArray blocks = tariff.getJSONArray("Distance_Blocks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.getJSONObject(i);
                double start = b.getDouble("Start_KM_Block"), stop = b.getDouble("Stop_KM_Block");
                double km = (start > distance || stop > distance ? distance : stop) - start;
                price += km * b.getDouble("Price_Per_KM_Block");
                range += km;
                if (start > distance || stop > distance)
                    break;
            }
            if (first + range < distance)
                price += (distance - first - range) * tariff.getDouble("Additional_Distance_Price");
        }
        return price;
    }

}
