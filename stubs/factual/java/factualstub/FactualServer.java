/*
 * Stand-in for the Factual read API, which can't be had here: a small HTTP server on loopback that
 * serves GET /t/{table} from the JSON data file factual/{table}.json on the classpath. It evaluates
 * the filters that the factual-java-driver sends ($and, $eq, $in, $lte, $gte, $search), the sort
 * (field:asc or field:desc; $distance, with no geo filter, keeps the file's order) and the limit,
 * and answers as the API does. Started by the tests and the start runner.
 */
package factualstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FactualServer {

    private static final int DEFAULT_LIMIT = 20;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/t/", FactualServer::handle);
        server.start();
        return server;
    }

    /**
     * Requests are answered without checking any OAuth signature or key, unlike the Factual API,
     * which needs signed requests from a known key.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String table = exchange.getRequestURI().getPath().substring("/t/".length());
            List<JSONObject> rows = read(table);
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if (rows == null) {
                status = 404;
                answer.put("version", 3).put("status", "error").put("error_type", "Api::Error::NotFound")
                        .put("message", "No table " + table);
            } else {
                List<JSONObject> found = new ArrayList<>();
                JSONObject filters = params.containsKey("filters") ? new JSONObject(params.get("filters")) : new JSONObject();
                for (JSONObject row : rows) {
                    if (matches(row, filters)) found.add(row);
                }
                if (params.containsKey("sort")) found.sort(order(params.get("sort")));
                int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
                JSONArray data = new JSONArray();
                for (JSONObject row : found.subList(0, Math.min(limit, found.size()))) data.put(row);
                answer.put("version", 3).put("status", "ok")
                        .put("response", new JSONObject().put("data", data).put("included_rows", data.length()));
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("version", 3).put("status", "error").put("error_type", "InvalidArgument").put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
                // Plain strings always go into a JSONObject.
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<JSONObject> read(String table) throws IOException, JSONException {
        InputStream in = FactualServer.class.getClassLoader().getResourceAsStream("factual/" + table + ".json");
        if (in == null) return null;
        JSONArray array;
        try (InputStream data = in) {
            array = new JSONArray(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        return rows;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean matches(JSONObject row, JSONObject filter) throws JSONException {
        Iterator<?> keys = filter.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.equals("$and")) {
                JSONArray all = filter.getJSONArray(key);
                for (int i = 0; i < all.length(); i++) {
                    if (!matches(row, all.getJSONObject(i))) return false;
                }
                continue;
            }
            JSONObject condition = filter.getJSONObject(key);
            Object value = row.opt(key);
            Iterator<?> operators = condition.keys();
            while (operators.hasNext()) {
                String operator = (String) operators.next();
                if (!test(value, operator, condition.get(operator))) return false;
            }
        }
        return true;
    }

    private static boolean test(Object value, String operator, Object argument) throws JSONException {
        if (value == null) return false;
        switch (operator) {
            case "$eq":
                return equal(value, argument);
            case "$in":
                JSONArray choices = (JSONArray) argument;
                for (int i = 0; i < choices.length(); i++) {
                    if (equal(value, choices.get(i))) return true;
                }
                return false;
            case "$lte":
                return compare(value, argument) <= 0;
            case "$gte":
                return compare(value, argument) >= 0;
            case "$search":
                String text = String.valueOf(value).toLowerCase();
                for (String word : String.valueOf(argument).toLowerCase().split("\\s+")) {
                    if (!text.contains(word)) return false;
                }
                return true;
            default:
                throw new IllegalArgumentException("Unsupported operator " + operator);
        }
    }

    /** A list value, such as a place's cuisines, is equal when any of its entries is. */
    private static boolean equal(Object value, Object argument) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) {
                if (equal(values.get(i), argument)) return true;
            }
            return false;
        }
        return String.valueOf(value).equalsIgnoreCase(String.valueOf(argument));
    }

    /** Numbers compare as numbers, whether they are sent as numbers or as strings. */
    private static int compare(Object a, Object b) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static Comparator<JSONObject> order(String sort) {
        Comparator<JSONObject> order = (a, b) -> 0;
        for (String part : sort.split(",")) {
            String[] fieldAndWay = part.split(":");
            String field = fieldAndWay[0];
            if (field.equals("$distance")) continue;
            int way = fieldAndWay.length > 1 && fieldAndWay[1].equals("desc") ? -1 : 1;
            // Rows without the field come last either way.
            order = order.thenComparing((a, b) -> {
                Object x = a.opt(field), y = b.opt(field);
                if (x == null || y == null) return x == null ? (y == null ? 0 : 1) : -1;
                return way * compare(x, y);
            });
        }
        return order;
    }
}
