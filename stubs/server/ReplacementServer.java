/*
 * Stand-in, not part of the app: a small working replacement of the app's own server (the one the
 * option option_server_url points at), so that the server jobs can run on this machine. Plain Java
 * on the JDK's com.sun.net.httpserver plus Gson; it listens on 127.0.0.1 only and keeps everything
 * in memory (received CSV files are also written to a folder if one is given).
 *
 *   GET  /api/ping             -> "pong"
 *   POST /api/busstops         {"busstop":{name,latitude,longitude}} -> the bus stop with its id
 *                              (a name already held keeps its id and gets the new position)
 *   POST /api/routes           {"route":{name,weekdays,stops:[{id,hour,minute,busstop_id,on_demand}]}}
 *                              -> the route with its id; every busstop_id must be one this server gave
 *   GET  /api/on_demand_stops  -> {"data":[{date,hour,minute,routeName,busstopName,...}]}: today's bookings
 *   POST /api/on_demand_stops  a booking shaped like the app's RegisteredOnDemandStopDto
 *                              {passengerCount,departureStopName,routeName,hour,minute,date,driverName}
 *                              -> the stored booking (no date: today)
 *   DELETE /api/on_demand_stops?routeName=R&busstopName=B&hour=H&minute=M
 *                              removes today's bookings of route R at bus stop B at H:M ->
 *                              {"deleted":n}; 404 when none matched
 *   POST /api/csv_statistics   {"csv_statistic":{type,content}} -> {"data":{type,crc32}}, the CRC32 of
 *                              the content's UTF-8 bytes in the app's form (upper-case hex, no padding)
 * Every request must carry the header X-Api-Key with the key given at start, else 401.
 *
 * It also stands in for the routing service (OSRM API) that AddStopActivity asks for travel times
 * (point openStreetMap.rest.RestClient at this server with -Dosrm.url=http://127.0.0.1:<port>/):
 *   GET  /route/v1/driving/{lon,lat;lon,lat[;...]}  (no API key needed)
 *                              -> {"code":"Ok","routes":[{distance,duration,...}],"waypoints":[...]}
 *                              distance: straight-line (great-circle) metres between the points in
 *                              turn; duration: distance / SPEED_METRES_PER_SECOND seconds
 *
 * Start: server.ReplacementServer <port> <apiKey> [--bookings FILE] [--csv-dir DIR]
 *   FILE holds bookings in the GET answer's form ({"data":[...]}) or as a plain JSON array.
 * New endpoints: one more route(...) line in the constructor.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Serves the endpoints through one HttpServer context per path: route() registers a
 * method-to-Endpoint map, and answer() checks the exact path, the method and the X-Api-Key header,
 * parses a non-empty body as a JSON object and runs the handler while holding this object's lock.
 * The public getters take the same lock, so the in-memory maps, lists and id counters are touched
 * by one request at a time. Handlers report errors by throwing BadRequest, which answer() turns
 * into an {"error":...} reply with its status; other runtime exceptions become 500. The routing
 * context, answerRoute, checks no key and takes no lock, as it reads no shared state.
 */
public class ReplacementServer {

    /** The fixed speed of the routing stand-in: 10 m/s = 36 km/h. */
    public static final double SPEED_METRES_PER_SECOND = 10.0;
    private static final String ROUTE_PATH = "/route/v1/driving/";
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    /** Answers a request; the body is null for requests without one. */
    public interface Endpoint {
        Reply handle(HttpExchange exchange, JsonObject body) throws BadRequest;
    }

    public static final class Reply {
        final int status;
        final JsonElement json;

        public Reply(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }
    }

    public static final class BadRequest extends Exception {
        final int status;

        public BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final String apiKey;
    private final File csvDir;
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Endpoint>> endpoints = new LinkedHashMap<>();

    private final Map<String, JsonObject> busStopsByName = new LinkedHashMap<>();
    private final Map<String, JsonObject> routesByName = new LinkedHashMap<>();
    private final List<JsonObject> bookings = new ArrayList<>();
    private final List<JsonObject> csvStatistics = new ArrayList<>();
    private long nextBusStopId = 1;
    private long nextRouteId = 1;

    public ReplacementServer(int port, String apiKey, File bookingsFile, File csvDir) throws IOException {
        this.apiKey = apiKey;
        this.csvDir = csvDir;
        if (bookingsFile != null) {
            JsonElement data = new JsonParser().parse(new String(Files.readAllBytes(bookingsFile.toPath()), StandardCharsets.UTF_8));
            JsonArray list = data.isJsonArray() ? data.getAsJsonArray() : data.getAsJsonObject().getAsJsonArray("data");
            for (JsonElement booking : list) {
                try {
                    addBooking(booking.getAsJsonObject());
                } catch (BadRequest e) {
                    throw new IOException(bookingsFile + ": " + e.getMessage());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("GET", "/api/ping", (ex, body) -> new Reply(200, new JsonPrimitive("pong")));
        route("POST", "/api/busstops", (ex, body) -> storeBusStop(member(body, "busstop")));
        route("POST", "/api/routes", (ex, body) -> storeRoute(member(body, "route")));
        route("GET", "/api/on_demand_stops", (ex, body) -> listTodaysBookings());
        route("POST", "/api/on_demand_stops", (ex, body) -> new Reply(200, addBooking(body)));
        route("DELETE", "/api/on_demand_stops", (ex, body) -> deleteBookings(query(ex)));
        route("POST", "/api/csv_statistics", (ex, body) -> storeCsv(member(body, "csv_statistic")));
        http.createContext(ROUTE_PATH, this::answerRoute);
    }

    /** Adds an endpoint: exact path and method, API key checked, JSON in and out. */
    public void route(String method, String path, Endpoint endpoint) {
        Map<String, Endpoint> methods = endpoints.get(path);
        if (methods == null) {
            methods = new LinkedHashMap<>();
            endpoints.put(path, methods);
            final Map<String, Endpoint> byMethod = methods;
            http.createContext(path, exchange -> answer(exchange, path, byMethod));
        }
        methods.put(method, endpoint);
    }

    private void answer(HttpExchange exchange, String path, Map<String, Endpoint> byMethod) throws IOException {
        Reply reply;
        try {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                throw new BadRequest(404, "not found");
            }
            Endpoint endpoint = byMethod.get(exchange.getRequestMethod());
            if (endpoint == null) {
                throw new BadRequest(405, "method not allowed");
            }
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                throw new BadRequest(401, "missing or wrong X-Api-Key");
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonObject body = null;
            if (raw.length > 0) {
                try {
                    body = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new BadRequest(400, "body is no JSON object");
                }
            }
            synchronized (this) {
                reply = endpoint.handle(exchange, body);
            }
        } catch (BadRequest e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            reply = new Reply(e.status, error);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            reply = new Reply(500, error);
        }
        send(exchange, reply);
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        byte[] out = gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public void start() {
        http.start();
        log("listening on http://127.0.0.1:" + getPort() + "/");
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private Reply storeBusStop(JsonObject busStop) throws BadRequest {
        String name = string(busStop, "name");
        double latitude = number(busStop, "latitude");
        double longitude = number(busStop, "longitude");
        JsonObject stored = busStopsByName.get(name);
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("id", nextBusStopId++);
            stored.addProperty("name", name);
            busStopsByName.put(name, stored);
        }
        stored.addProperty("latitude", latitude);
        stored.addProperty("longitude", longitude);
        log("bus stop " + stored);
        return new Reply(200, stored);
    }

    private Reply storeRoute(JsonObject route) throws BadRequest {
        String name = string(route, "name");
        if (!(route.get("stops") instanceof JsonArray)) {
            throw new BadRequest(400, "route without stops");
        }
        for (JsonElement stop : route.getAsJsonArray("stops")) {
            long busStopId = (long) number(stop.getAsJsonObject(), "busstop_id");
            if (busStopsByName.values().stream().noneMatch(b -> b.get("id").getAsLong() == busStopId)) {
                throw new BadRequest(422, "unknown busstop_id " + busStopId);
            }
        }
        JsonObject stored = route.deepCopy();
        JsonObject old = routesByName.get(name);
        stored.addProperty("id", old != null ? old.get("id").getAsLong() : nextRouteId++);
        routesByName.put(name, stored);
        log("route " + name + " (id " + stored.get("id") + ") with " + stored.getAsJsonArray("stops").size() + " stops");
        return new Reply(200, stored);
    }

    /** Stores a booking given as the app's OnDemandStopDto or RegisteredOnDemandStopDto. */
    private JsonObject addBooking(JsonObject booking) throws BadRequest {
        if (booking == null) {
            throw new BadRequest(400, "no booking");
        }
        JsonObject stored = booking.deepCopy();
        if (!stored.has("busstopName") && stored.has("departureStopName")) {
            stored.add("busstopName", stored.get("departureStopName"));
        }
        string(stored, "routeName");
        string(stored, "busstopName");
        int hour = (int) number(stored, "hour");
        int minute = (int) number(stored, "minute");
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new BadRequest(400, "no time of day: " + hour + ":" + minute);
        }
        String date = stored.has("date") && !stored.get("date").isJsonNull() ? stored.get("date").getAsString() : today();
        stored.addProperty("date", isoDate(date));
        bookings.add(stored);
        log("booking " + stored);
        return stored;
    }

    private Reply deleteBookings(Map<String, String> query) throws BadRequest {
        String routeName = query.get("routeName");
        String busstopName = query.get("busstopName");
        if (routeName == null || busstopName == null || !query.containsKey("hour") || !query.containsKey("minute")) {
            throw new BadRequest(400, "needs routeName, busstopName, hour and minute");
        }
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(query.get("hour"));
            minute = Integer.parseInt(query.get("minute"));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "hour and minute must be numbers");
        }
        String today = today();
        int before = bookings.size();
        bookings.removeIf(b -> today.equals(b.get("date").getAsString())
                && routeName.equals(b.get("routeName").getAsString())
                && busstopName.equals(b.get("busstopName").getAsString())
                && b.get("hour").getAsInt() == hour && b.get("minute").getAsInt() == minute);
        int deleted = before - bookings.size();
        if (deleted == 0) {
            throw new BadRequest(404, "no booking of " + routeName + " at " + busstopName + " " + hour + ":" + minute);
        }
        log("deleted " + deleted + " booking(s) of " + routeName + " at " + busstopName + " " + hour + ":" + minute);
        JsonObject answer = new JsonObject();
        answer.addProperty("deleted", deleted);
        return new Reply(200, answer);
    }

    /** The routing stand-in: straight-line distance between the given points at a fixed speed. */
    private void answerRoute(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new BadRequest(405, "method not allowed");
            }
            String[] points = exchange.getRequestURI().getPath().substring(ROUTE_PATH.length()).split(";");
            if (points.length < 2) {
                throw new BadRequest(400, "needs at least two points lon,lat;lon,lat");
            }
            double[][] lonLat = new double[points.length][];
            JsonArray waypoints = new JsonArray();
            for (int i = 0; i < points.length; i++) {
                String[] parts = points[i].split(",");
                try {
                    lonLat[i] = new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
                } catch (RuntimeException e) {
                    throw new BadRequest(400, "no point lon,lat: " + points[i]);
                }
                if (parts.length != 2 || Math.abs(lonLat[i][0]) > 180 || Math.abs(lonLat[i][1]) > 90) {
                    throw new BadRequest(400, "no point lon,lat: " + points[i]);
                }
                JsonObject waypoint = new JsonObject();
                waypoint.addProperty("name", "");
                JsonArray location = new JsonArray();
                location.add(lonLat[i][0]);
                location.add(lonLat[i][1]);
                waypoint.add("location", location);
                // Always 0 here, as each point is used as given; OSRM gives the metres between the
                // given point and the place it was snapped to on the road network.
                waypoint.addProperty("distance", 0);
                waypoint.addProperty("hint", "");
                waypoints.add(waypoint);
            }
            double distance = 0;
            for (int i = 1; i < lonLat.length; i++) {
                distance += greatCircleMetres(lonLat[i - 1], lonLat[i]);
            }
            double duration = distance / SPEED_METRES_PER_SECOND;
            JsonObject route = new JsonObject();
            route.addProperty("distance", distance);
            route.addProperty("duration", duration);
            route.addProperty("weight", duration);
            route.addProperty("weight_name", "duration");
            route.addProperty("geometry", "");
            route.add("legs", new JsonArray());
            JsonArray routes = new JsonArray();
            routes.add(route);
            JsonObject answer = new JsonObject();
            answer.addProperty("code", "Ok");
            answer.add("routes", routes);
            answer.add("waypoints", waypoints);
            reply = new Reply(200, answer);
        } catch (BadRequest e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "InvalidQuery");
            error.addProperty("message", e.getMessage());
            reply = new Reply(e.status, error);
        }
        send(exchange, reply);
    }

    private static double greatCircleMetres(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[1]);
        double lat2 = Math.toRadians(to[1]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to[0] - from[0]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Map<String, String> query(HttpExchange exchange) throws BadRequest {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new BadRequest(400, "query part without value: " + pair);
                }
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private Reply listTodaysBookings() {
        JsonArray data = new JsonArray();
        String today = today();
        for (JsonObject booking : bookings) {
            if (today.equals(booking.get("date").getAsString())) {
                data.add(booking);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Reply(200, answer);
    }

    private Reply storeCsv(JsonObject csvStatistic) throws BadRequest {
        String type = string(csvStatistic, "type");
        String content = string(csvStatistic, "content");
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        String crc32 = Long.toHexString(crc.getValue()).toUpperCase();
        JsonObject stored = new JsonObject();
        stored.addProperty("type", type);
        stored.addProperty("content", content);
        stored.addProperty("crc32", crc32);
        csvStatistics.add(stored);
        if (csvDir != null) {
            File file = new File(csvDir, csvStatistics.size() + "_" + new File(type).getName());
            try {
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new BadRequest(500, "cannot write " + file + ": " + e.getMessage());
            }
        }
        log("csv statistic " + type + ": " + content.length() + " chars, CRC32 " + crc32);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("crc32", crc32);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Reply(200, answer);
    }

    /** The bus stops held, in the order they arrived. */
    public synchronized List<JsonObject> getBusStops() {
        return new ArrayList<>(busStopsByName.values());
    }

    /** The routes held, in the order they arrived. */
    public synchronized List<JsonObject> getRoutes() {
        return new ArrayList<>(routesByName.values());
    }

    /** The bookings held (all days), in the order they arrived. */
    public synchronized List<JsonObject> getBookings() {
        return new ArrayList<>(bookings);
    }

    /** The CSV statistics received, each with type, content and crc32. */
    public synchronized List<JsonObject> getCsvStatistics() {
        return new ArrayList<>(csvStatistics);
    }

    private static JsonObject member(JsonObject body, String name) throws BadRequest {
        if (body == null || !(body.get(name) instanceof JsonObject)) {
            throw new BadRequest(400, "body needs an object \"" + name + "\"");
        }
        return body.getAsJsonObject(name);
    }

    private static String string(JsonObject object, String name) throws BadRequest {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            throw new BadRequest(400, "missing \"" + name + "\"");
        }
        return value.getAsString();
    }

    private static double number(JsonObject object, String name) throws BadRequest {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new BadRequest(400, "missing number \"" + name + "\"");
        }
        return value.getAsDouble();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Takes yyyy-MM-dd or dd.MM.yyyy and gives yyyy-MM-dd. */
    private static String isoDate(String date) throws BadRequest {
        for (String pattern : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return new SimpleDateFormat("yyyy-MM-dd").format(format.parse(date));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new BadRequest(400, "date neither yyyy-MM-dd nor dd.MM.yyyy: " + date);
    }

    private static void log(String message) {
        System.out.println("[ReplacementServer] " + message);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: server.ReplacementServer <port> <apiKey> [--bookings FILE] [--csv-dir DIR]");
            System.exit(2);
        }
        File bookingsFile = null;
        File csvDir = null;
        for (int i = 2; i < args.length; i += 2) {
            if (i + 1 == args.length) {
                System.err.println("option " + args[i] + " needs a value");
                System.exit(2);
            } else if (args[i].equals("--bookings")) {
                bookingsFile = new File(args[i + 1]);
            } else if (args[i].equals("--csv-dir")) {
                csvDir = new File(args[i + 1]);
                csvDir.mkdirs();
            } else {
                System.err.println("unknown option " + args[i]);
                System.exit(2);
            }
        }
        new ReplacementServer(Integer.parseInt(args[0]), args[1], bookingsFile, csvDir).start();
    }
}
