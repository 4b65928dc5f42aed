/*
 * Stand-in for the app's backend server (the real one cannot be had here): NanoHTTPD, in memory.
 * api/<name> answers the app's calls (one handler per Services URL, registered by the *Api classes),
 * uploads/<kind>/<file> serves the files the app uploaded (by file name), else the placeholder image of that name that
 * the seed's rows name (images/), push/<token> drains the push queue that the
 * Firebase stand-in reads. The address comes from the system property ixbera.server.
 */
package com.ixbera.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class StandInServer extends NanoHTTPD {

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One call: its posted fields, and its uploaded files under their field names (stored file names). */
    public static class Req {
        public final Map<String, String> p = new HashMap<>();
        public final Map<String, String> files = new HashMap<>();

        public String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }
    }

    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, JSONArray> pushes = new HashMap<>();
    private final File uploads;
    private int nextId = 1;

    public StandInServer(int port) throws Exception {
        super("127.0.0.1", port);
        uploads = Files.createTempDirectory("ixbera-uploads").toFile();
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject seed = new JSONObject(s.next());
            for (java.util.Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONArray rows = seed.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++)
                    insert(table, rows.getJSONObject(i));
            }
        }
        AccountApi.register(this);
        QbApi.register(this);
        ToolsApi.register(this);
        CallApi.register(this);
        BookingApi.register(this);
        RideApi.register(this);
        ProfileApi.register(this);
        ShareApi.register(this);
    }

    /** Starts a server on the port of the ixbera.server setting. */
    public static StandInServer launch() throws Exception {
        StandInServer server = new StandInServer(new URL(System.getProperty("ixbera.server", "http://127.0.0.1:8080/")).getPort());
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public void on(String name, Handler handler) {
        api.put(name, handler);
    }

    // ---- the store: tables of JSON rows, each with a generated Id ----

    public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
        if (!row.has("Id"))
            row.put("Id", String.valueOf(nextId++));
        rows(table).add(row);
        return row;
    }

    public synchronized List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public synchronized List<JSONObject> find(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table))
            if (value.equals(row.optString(key)))
                found.add(row);
        return found;
    }

    public synchronized JSONObject first(String table, String key, String value) {
        List<JSONObject> found = find(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- pushes: queued per device token of the user, drained by the app's Firebase stand-in ----

    public synchronized void push(String userId, String type, String id, String msg) throws Exception {
        JSONObject user = first("users", "Id", userId);
        if (user == null || user.optString("Token").isEmpty())
            return;
        pushes.computeIfAbsent(user.getString("Token"), k -> new JSONArray())
                .put(new JSONObject().put("Type", type).put("Id", id).put("msg", msg));
    }

    // Every answer closes its connection: a kept-alive one can outlive stop() and be answered by an old server.
    @Override
    public Response serve(IHTTPSession session) {
        Response response = answer(session);
        response.closeConnection(true);
        return response;
    }

    private Response answer(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith("/push/")) {
                synchronized (this) {
                    JSONArray queue = pushes.remove(uri.substring(6));
                    return json(queue == null ? "[]" : queue.toString());
                }
            }
            if (uri.startsWith("/uploads/")) {
                String name = uri.substring(uri.lastIndexOf('/') + 1);
                File file = new File(new File(uploads, "files"), name);
                if (!file.isFile()) {
                    InputStream placeholder = name.isEmpty() ? null : StandInServer.class.getResourceAsStream("images/" + name);
                    return placeholder == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
                            : newChunkedResponse(Response.Status.OK, "image/jpeg", placeholder);
                }
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new FileInputStream(file), file.length());
            }
            Handler handler = api.get(uri.startsWith("/api/") ? uri.substring(5) : uri.substring(1));
            if (handler == null)
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no handler for " + uri);
            Req req = new Req();
            Map<String, String> tmpFiles = new HashMap<>();
            String type = session.getHeaders().getOrDefault("content-type", "");
            if (session.getMethod() == Method.POST && type.startsWith("multipart/form-data"))
                readMultipart(session, type, req, tmpFiles);
            else if (session.getMethod() == Method.POST)
                session.parseBody(tmpFiles);
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet())
                req.p.put(e.getKey(), e.getValue().get(0));
            for (Map.Entry<String, String> e : tmpFiles.entrySet()) {
                String name = System.nanoTime() + ".jpg";
                File dir = new File(uploads, "files");
                dir.mkdirs();
                Files.copy(new File(e.getValue()).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                req.files.put(e.getKey(), name);
            }
            Object answer;
            synchronized (this) {
                answer = handler.handle(req);
            }
            return answer instanceof Response ? (Response) answer : json(String.valueOf(answer));
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    // NanoHTTPD keeps a multipart part as a file only when the part has a Content-Type; Ion's file parts carry a file
    // name and no type. So multipart bodies are read here: a part with a file name is a file, the others are fields.
    private static void readMultipart(IHTTPSession session, String type, Req req, Map<String, String> files) throws Exception {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find())
                continue;
            byte[] data = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, end).contains("filename=")) {
                File tmp = File.createTempFile("part", ".jpg");
                tmp.deleteOnExit();
                Files.write(tmp.toPath(), data);
                files.put(name.group(1), tmp.getPath());
            } else
                req.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }

    private Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    // ---- small helpers of the *Api classes ----

    static JSONObject status(String status, String message) throws Exception {
        return new JSONObject().put("Status", status).put("Message", message);
    }

    /** The row's values of the keys, "" where it has none. */
    static JSONObject pick(JSONObject from, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys)
            out.put(k, from.optString(k));
        return out;
    }

    static JSONObject user(StandInServer s, String id) {
        JSONObject u = s.first("users", "Id", id);
        return u == null ? new JSONObject() : u;
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH).format(new java.util.Date());
    }

    /** Great-circle distance in km; 0 where a position is missing. */
    static double km(String lat1, String lng1, String lat2, String lng2) {
        try {
            double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
            double dLat = a2 - a1, dLng = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 2 * 6371 * Math.asin(Math.sqrt(h));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A request still open to its driver: Pending, and sent no longer ago than the gap setting's seconds. */
    static boolean pending(StandInServer s, JSONObject req, String gapSetting) throws Exception {
        return req.getString("Status").equals("Pending") && System.currentTimeMillis() - req.optLong("Request_Time")
                <= 1000 * Long.parseLong(s.first("settings", "Name", gapSetting).getString("Value"));
    }

    /** The user's average rating, one decimal. */
    static String rate(StandInServer s, String userId) throws Exception {
        List<JSONObject> rows = s.find("ratings", "Rated_Id", userId);
        double sum = 0;
        for (JSONObject row : rows)
            sum += row.getDouble("Rating");
        return String.format(java.util.Locale.US, "%.1f", rows.isEmpty() ? 0 : sum / rows.size());
    }

    /** The user's wallet: the signed sum of the finance rows. */
    static double balance(StandInServer s, String userId) throws Exception {
        double total = 0;
        for (JSONObject f : s.find("finance", "User_Id", userId))
            total += (f.getString("Amount_Sign").equals("-") ? -1 : 1) * f.getDouble("Amount");
        return total;
    }

    /**
     * What the passenger owes: the rides and shared meters that have stopped and are still unpaid, but the one on
     * screen (row ids are unique across tables). Passenger "0" is a road hire's, whom nobody bills.
     */
    static String outstanding(StandInServer s, String userId, String onScreen) throws Exception {
        double owed = 0;
        if (userId.equals("0"))
            return money(owed);
        List<JSONObject> trips = s.find("rides", "Passenger_Id", userId);
        trips.addAll(s.find("share_meters", "Passenger_Id", userId));
        for (JSONObject trip : trips)
            if (!trip.getString("Id").equals(onScreen) && trip.optString("Status").equals("Stopped")
                    && !trip.optString("Payment_Status").equals("Paid"))
                owed += trip.getDouble("Grand_Total");
        return money(owed);
    }

    public static void main(String[] args) throws Exception {
        launch();
        System.out.println("stand-in server on " + System.getProperty("ixbera.server", "http://127.0.0.1:8080/"));
        Thread.currentThread().join();
    }
}
