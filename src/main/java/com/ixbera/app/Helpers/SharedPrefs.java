/*
 * Persists app state in Android SharedPreferences across three preference files: one for the
 * language, one holding only the Page1 JSON object, and a main file for user records, service
 * intents and ride data. Most values are kept as JSON text under a single preference key. Each
 * setter reads that string, parses it, changes one entry and writes the whole string back with
 * apply. Each getter parses the same string and falls back to an empty string, empty array, zero
 * or null when the key is missing or the text fails to parse, printing any exception instead of
 * throwing it. Cached QuickBlox users form a JSON array that saveUser appends to and getUserById
 * and getAllUsers turn back into QBUser objects. Ride data is a JSON object whose Ride_Array holds
 * points in append order, with other keys beside it, and the Share methods repeat that layout
 * under a key the caller names.
 */
package com.ixbera.app.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Keeps no data of its own: every call goes straight to SharedPreferences, so separate instances
 * built on the same context see the same values.
 */
public class SharedPrefs{

    /**
     * Name of the main preference file; clearStorage wipes only this file, so Page1 and the
     * language survive it.
     */
    private String APP_NAME = "YANN";
    /**
     * Name of a second preference file, used only by the Page1 methods.
     */
    private String APP_NAME_ = "YANN1";

    /**
     * Used for every preference lookup and held for the lifetime of this object.
     */
    private Context context;

    public SharedPrefs(Context context) {
        this.context = context;
    }

    /**
     * The language has its own file, so clearStorage leaves it in place; getLang returns an empty
     * string until this has been called.
     */
    public void setLang(String intent) {
        SharedPreferences prefs = context.getSharedPreferences("APP_LANG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Lang", intent);
        editor.apply();
    }
    public String getLang(){
        SharedPreferences prefs = context.getSharedPreferences("APP_LANG", MODE_PRIVATE);
        return prefs.getString("Lang", "");
    }

    // PAGE 1

    public void setDataPage1(String key, String value) {
        // Read-modify-write: the stored Page1 object, or an empty one when nothing is stored, is
        // parsed, one key is replaced and the whole object is written back. If the stored text is
        // not valid JSON the exception is only printed and nothing is saved.
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME_, Context.MODE_PRIVATE);
        String temp = prefs.getString("Page1", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            jsonObject.put(key,value);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Page1", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearDataPage1(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME_, Context.MODE_PRIVATE);
        // With the key gone, later reads start from "{}", so every getDataPage1 call returns an
        // empty string.
        prefs.edit().remove("Page1").apply();
    }

    /**
     * A missing key and unparsable stored text both give an empty string, so callers cannot tell
     * them apart from a stored empty value.
     */
    public String getDataPage1(String key){
        String resp = "";

        SharedPreferences prefs = context.getSharedPreferences(APP_NAME_, MODE_PRIVATE);
        String temp = prefs.getString("Page1", "{}");
        try {
            JSONObject jsonObject = new JSONObject(temp);

            if (jsonObject.has(key))
                resp = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    // USER CONFIGS

    public void setUserData(String keye, String value) {
        // Same read-modify-write as setDataPage1, but on the User_Data object in the main file;
        // saveUserData stores the numeric id here as text.
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString("User_Data", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            jsonObject.put(keye,value);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("User_Data", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserData(String keye){
        String resp = "";

        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("User_Data", "{}");
        try {
            JSONObject jsonObject = new JSONObject(temp);

            if (jsonObject.has(keye))
                resp = jsonObject.getString(keye);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    // HAS A SAVED QB USER
    public boolean hasQbUser(){

        // The stored id must be empty or a decimal integer, because Integer.valueOf runs outside
        // any try and other text throws NumberFormatException to the caller. A stored "0" counts
        // the same as no user.
        Integer user = getUserData("id").equals("") ? 0 : Integer.valueOf(getUserData("id"));
        return user != 0;
    }

    /**
     * Each setUserData call is its own read-modify-write, and apply updates the in-memory
     * preferences at once, so each call sees the key written by the one before. The user must
     * carry at least one tag, since the first tag is read unchecked, and only that first tag is
     * kept. A null user writes nothing.
     */
    public void saveUserData(QBUser qbUser){
        if (qbUser != null) {
            setUserData("id", String.valueOf(qbUser.getId()));
            setUserData("name",qbUser.getFullName());
            setUserData("login",qbUser.getLogin());
            setUserData("tag",qbUser.getTags().get(0));
        }
    }

    public QBUser getQbUser(){

        // Always returns a non-null QBUser, left empty when no id is stored, so callers need
        // hasQbUser to tell whether it is real.
        QBUser qbUser = new QBUser();
        Integer userId = getUserData("id").equals("") ? 0 : Integer.valueOf(getUserData("id"));
        if (userId != 0) {
            String login = getUserData("login");
            String name = getUserData("name");
            String tag = getUserData("tag");
            qbUser.setId(userId);
            // Every rebuilt user gets this same fixed password, as in getUserById and getAllUsers,
            // since no password is ever stored.
            qbUser.setPassword("12345678");
            qbUser.setLogin(login);
            qbUser.setFullName(name);
            // Only the single tag kept by saveUserData is restored.
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.add(tag);
            qbUser.setTags(tags);
        }

        return qbUser;
    }

    /**
     * Scans the whole User_QB array without stopping at a match, so when saveUser appended the
     * same id more than once, the last entry wins. Returns null when nothing matches or the text
     * fails to parse. Entries without an id count as id 0, so a lookup of 0 can match them.
     */
    public QBUser getUserById(Integer userId) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("User_QB", "[]");

        QBUser qbUser = null;

        try {
            JSONArray jsonArray = new JSONArray(temp);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Integer id = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
                if (id.equals(userId)) {
                    qbUser = new QBUser();
                    String name = jsonObject.has("name") ? jsonObject.getString("name") : "";
                    String login = jsonObject.has("login") ? jsonObject.getString("login") : "";
                    String tag = jsonObject.has("tag") ? jsonObject.getString("tag") : "";

                    qbUser.setFullName(name);
                    qbUser.setLogin(login);
                    qbUser.setId(id);
                    qbUser.setPassword("12345678");
                    StringifyArrayList<String> tags = new StringifyArrayList<>();
                    tags.add(tag);
                    qbUser.setTags(tags);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  qbUser;
    }

    /**
     * Builds one QBUser per array entry in stored order, duplicates included. An entry that is not
     * a JSON object ends the loop through the catch, and the users read before it are still
     * returned.
     */
    public ArrayList<QBUser> getAllUsers() {
        ArrayList<QBUser> qbUsers = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("User_QB", "[]");

        try {
            JSONArray jsonArray = new JSONArray(temp);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Integer id = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
                QBUser qbUser = new QBUser();
                String name = jsonObject.has("name") ? jsonObject.getString("name") : "";
                String login = jsonObject.has("login") ? jsonObject.getString("login") : "";
                String tag = jsonObject.has("tag") ? jsonObject.getString("tag") : "";

                qbUser.setFullName(name);
                qbUser.setLogin(login);
                qbUser.setId(id);
                qbUser.setPassword("12345678");
                StringifyArrayList<String> tags = new StringifyArrayList<>();
                tags.add(tag);
                qbUser.setTags(tags);
                qbUsers.add(qbUser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qbUsers;
    }

    /**
     * With clear false the users are appended after those already cached, so repeated calls grow
     * the array with duplicate ids. Each saveUser call parses and rewrites the whole array, so n
     * users cost n full cycles.
     */
    public void saveAllUsers(ArrayList<QBUser> qbUsers, boolean clear){
        // clear json db
        if (clear)
            clearDB();
        // add each usr to db
        for (QBUser user: qbUsers){
            saveUser(user);
        }

    }

    /**
     * Writes an empty array rather than removing the key; readers default to "[]", so both look
     * the same to them.
     */
    public void clearDB(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_QB","[]");
        editor.apply();
    }

    /**
     * Appends one entry with id, name, login and first tag; nothing checks for an existing entry
     * with the same id. A user whose tags are null or empty throws inside the try, and because
     * Exception is caught, that user is skipped unsaved.
     */
    public void saveUser(QBUser user){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("User_QB","[]");

            try {
                JSONArray jsonArray = new JSONArray(temp);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",user.getId());
                jsonObject.put("name",user.getFullName());
                jsonObject.put("login",user.getLogin());
                jsonObject.put("tag",user.getTags().get(0));

                jsonArray.put(jsonObject);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("User_QB",jsonArray.toString());
                editor.apply();

            }catch (Exception e){
                e.printStackTrace();
            }

    }

    /**
     * Kept under its own key, apart from the "id" inside User_Data that hasQbUser and getQbUser
     * read.
     */
    public void setUserId(String UserId) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_Id", UserId);
        editor.apply();
    }
    public String getUserId(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        return prefs.getString("User_Id", "");
    }


    /**
     * Clears every key in the main file: user data, cached users, user id and type, stored
     * intents, Ride_Temp and every Share key. The Page1 file and the language file are untouched.
     */
    public void clearStorage() {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public void setUserType(String UserType) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_Type", UserType);
        editor.apply();
    }
    public String getUserType(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        return prefs.getString("User_Type", "");
    }

    /**
     * The intent is kept as the string from toURI, which getRideService turns back into an Intent
     * with Intent.getIntent.
     */
    public void setRideService(Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RideService", intent.toURI());
        editor.apply();
    }
    /**
     * Returns null when the stored text fails URI parsing.
     */
    public Intent getRideService(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String result = prefs.getString("RideService", "");
        try {
            return Intent.getIntent(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same URI round trip as setRideService, under a separate key.
     */
    public void setUserService(Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserService", intent.toURI());
        editor.apply();
    }
    public Intent getUserService(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String result = prefs.getString("UserService", "");
        try {
            return Intent.getIntent(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    // JSON ARRAY SET
    public void addRideData(JSONObject object) {
        // This overload appends a point to Ride_Array inside the Ride_Temp object, creating the
        // array when absent. A new array is put into the object before the point is added, which
        // still works because the object holds that same array and serializes its contents only
        // when written. If another call stored a non-array value under Ride_Array, getJSONArray
        // throws and nothing is appended.
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);
            // Logs the length before the append, at error level.
            Log.e("len",jsonArray.length()+"_");
            jsonArray.put(object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Ride_Temp", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Leaves Ride_Array either removed or empty, which every reader treats as no points; other
     * keys in Ride_Temp are kept, unlike clearRideData.
     */
    public void clearRideArray(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonObject.remove("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Ride_Temp", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a top-level string beside Ride_Array; using the key "Ride_Array" would replace the
     * point list with a string.
     */
    public void addRideData(String key, String object) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            jsonObject.put(key,object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Ride_Temp", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores an array under any key, but getRideData() reads back only the one under
     * "Distance_Blocks".
     */
    public void addRideData(String key, JSONArray object) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            jsonObject.put(key,object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Ride_Temp", jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the Distance_Blocks array, or a new empty array when it is missing or the text fails
     * to parse, so it never returns null.
     */
    public JSONArray getRideData() {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");
        try {
            JSONObject jsonObject = new JSONObject(temp);

            if (jsonObject.has("Distance_Blocks"))
                return jsonObject.getJSONArray("Distance_Blocks");
            else
                return new JSONArray();

        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * getString coerces non-string values to text, so a number or array stored here comes back in
     * its JSON form; a missing key or parse failure gives an empty string.
     */
    public String getRideData(String key){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");
        try {
            JSONObject jsonObject = new JSONObject(temp);

            if (jsonObject.has(key))
                return jsonObject.getString(key);
            else
                return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Drops the whole Ride_Temp object, points and keyed values alike.
     */
    public void clearRideData(){

        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("Ride_Temp").apply();
    }

    /**
     * Sums Distance over every point but the last: distances 1.5, 2.0 and 0.7 give 3.5, while one
     * point or none gives 0.0. A missing Distance counts as 0, and getDouble accepts numeric
     * strings. If an exception occurs mid-loop, the sum collected so far is returned.
     */
    public Double getRideDataDistance(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");
        Double dist = 0.0;
        try {
            JSONObject jsonObject = new JSONObject(temp);

            JSONArray jsonArray = new JSONArray();
            // The put on a missing array changes only this local object and is never written back.
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            // sums the Distance of every entry except the last one
            for (int i = 0;i < jsonArray.length(); i++){
                if (!(i+1 == jsonArray.length())) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Double distance = object.has("Distance") ? object.getDouble("Distance") : 0.0;
                    dist += distance;
                }
            }
            return dist;
        } catch (Exception e) {
            e.printStackTrace();
            return dist;
        }
    }

    /**
     * Returns the last point's JSON text, or "{}" when there are no points or the stored text
     * fails to parse.
     */
    public String getRideDataLast(){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString("Ride_Temp", "{}");
        String dist = "{}";
        try {
            JSONObject jsonObject = new JSONObject(temp);

            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            JSONObject object = new JSONObject();
            if (!(jsonArray.length() == 0)) {
                object = jsonArray.getJSONObject(jsonArray.length() - 1);
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return dist;
        }
    }





    // SAME RIDE DATA, STORED UNDER A GIVEN PREF KEY
    // JSON ARRAY SET
    public void addShareRideData(JSONObject object, String prefName) {
        // Same layout as addRideData(JSONObject), but stored in the main file under the caller's
        // key, so prefName must not match keys such as User_QB or User_Data. Passing "Ride_Temp"
        // makes these methods work on the same data as the plain ride methods.
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            jsonArray.put(object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefName, jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like clearRideArray: Ride_Array ends up removed or empty and the other keys under prefName
     * are kept.
     */
    public void clearShareRideArray(String prefName){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonObject.remove("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefName, jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores a top-level string beside Ride_Array under prefName; the key "Ride_Array" would
     * replace the point list.
     */
    public void addShareRideData(String key, String object,String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");

        try {
            JSONObject jsonObject = new JSONObject(temp);
            jsonObject.put(key,object);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefName, jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same coercion and empty-string fallbacks as getRideData(String), read from the object under
     * prefName.
     */
    public String getShareRideData(String key,String prefName){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");
        try {
            JSONObject jsonObject = new JSONObject(temp);

            if (jsonObject.has(key))
                return jsonObject.getString(key);
            else
                return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Removes the whole object under prefName, points and keyed values alike.
     */
    public void clearShareRideData(String prefName){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(prefName).apply();
    }


    /**
     * Same rule as getRideDataDistance: the last point is left out, so a single point gives 0.0,
     * and a partial sum is returned on error.
     */
    public Double getShareRideDataDistance(String prefName){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");
        Double dist = 0.0;
        try {
            JSONObject jsonObject = new JSONObject(temp);

            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            // sums the Distance of every entry except the last one
            for (int i = 0;i < jsonArray.length(); i++){
                if (!(i+1 == jsonArray.length())) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Double distance = object.has("Distance") ? object.getDouble("Distance") : 0.0;
                    dist += distance;
                }
            }

            return dist;
        } catch (Exception e) {
            e.printStackTrace();
            return dist;
        }
    }

    /**
     * Returns the last point under prefName as JSON text, or "{}" when there are none or parsing
     * fails.
     */
    public String getShareRideDataLast(String prefName){
        SharedPreferences prefs = context.getSharedPreferences(APP_NAME, MODE_PRIVATE);
        String temp = prefs.getString(prefName, "{}");
        String dist = "{}";
        try {
            JSONObject jsonObject = new JSONObject(temp);

            JSONArray jsonArray = new JSONArray();
            if (jsonObject.has("Ride_Array"))
                jsonArray = jsonObject.getJSONArray("Ride_Array");
            else
                jsonObject.put("Ride_Array",jsonArray);

            JSONObject object = new JSONObject();
            if (!(jsonArray.length() == 0)) {
                object = jsonArray.getJSONObject(jsonArray.length() - 1);
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return dist;
        }
    }

}
