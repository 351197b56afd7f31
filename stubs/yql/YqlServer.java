/*
 * Replacement for Yahoo's YQL web service (query.yahooapis.com, retired), for HetWeer's runs and tests.
 * Run: java stubs/yql/YqlServer.java [keystore.p12 password]   (from the project's root, as root: ports 80 and 443)
 * It serves GET /v1/public/yql?q=...&format=json on 127.0.0.1:80 (http) and, given the PKCS12 key pair, on
 * 127.0.0.1:443 (https), and answers the four statements that the app's JSONParser builds, from places.tsv:
 *   select * from weather.forecast where woeid = N and u = "c"|"f"
 *   select * from geo.places where text="..."          (every word in the name, region or country)
 *   select * from geo.places where woeid = N
 *   select country,name,admin1,woeid from geo.places where text = "Ams*" limit 5   (a word ending in * is a prefix)
 * It stops when the process that started it ends.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YqlServer {
    static final Pattern WOEID = Pattern.compile("woeid = (\\d+)");
    static final Pattern TEXT = Pattern.compile("text ?= ?\"([^\"]*)\"");
    static final Pattern UNIT = Pattern.compile("u = \"([cf])\"");
    static final Pattern LIMIT = Pattern.compile("limit (\\d+)");
    static final List<String[]> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/yql/places.tsv"), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty()) places.add(line.split("\t"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/v1/public/yql", YqlServer::handle);
        http.start();
        if (args.length == 2) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new FileInputStream(args[0]), args[1].toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, args[1].toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/v1/public/yql", YqlServer::handle);
            https.start();
        }
        System.out.println("YQL replacement listening on 127.0.0.1:80" + (args.length == 2 ? " and :443" : ""));
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
    }

    static void handle(HttpExchange exchange) {
        try {
            String q = "";
            String rawQuery = exchange.getRequestURI().getRawQuery();
            // Only q is read. format and every other parameter are ignored, so the answer is
            // always JSON, unlike YQL, which answered in XML unless format=json was given.
            for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&"))
                if (parameter.startsWith("q=")) q = URLDecoder.decode(parameter.substring(2), "UTF-8");
            String json = answer(q);
            byte[] body = (json == null ? "{\"error\":{\"description\":\"Query syntax error\"}}" : json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(json == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    static String answer(String q) {
        Matcher woeid = WOEID.matcher(q), text = TEXT.matcher(q), unit = UNIT.matcher(q), limit = LIMIT.matcher(q);
        String id = woeid.find() ? woeid.group(1) : null, words = text.find() ? text.group(1) : null;
        if (q.startsWith("select * from weather.forecast where ") && id != null)
            return weather(id, unit.find() && unit.group(1).equals("f"));
        if (!q.matches("select (\\*|country,name,admin1,woeid) from geo\\.places where .*") || (id == null && words == null))
            return null;
        List<String[]> found = new ArrayList<>();
        for (String[] place : places)
            if (id != null ? place[0].equals(id) : matches(place, words))
                found.add(place);
        if (limit.find() && found.size() > Integer.parseInt(limit.group(1)))
            found = found.subList(0, Integer.parseInt(limit.group(1)));
        List<String> results = new ArrayList<>();
        // Each place carries only name, woeid, admin1 content and country content. YQL's
        // geo.places also returned other fields, such as placeTypeName and centroid.
        for (String[] place : found)
            results.add(String.format("{\"name\":\"%s\",\"woeid\":\"%s\",\"admin1\":{\"content\":\"%s\"},\"country\":{\"content\":\"%s\"}}",
                    place[1], place[0], place[2], place[3]));
        String result = results.size() == 1 ? results.get(0) : "[" + String.join(",", results) + "]";
        return query(results.size(), results.isEmpty() ? "null" : "{\"place\":" + result + "}");
    }

    // Every word of the text stands in the place's name, region or country; a word ending in * as a prefix
    static boolean matches(String[] place, String text) {
        List<String> words = Arrays.asList((place[1] + " " + place[2] + " " + place[3]).toLowerCase(Locale.ROOT).split(" "));
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*]+")) {
            if (word.isEmpty()) continue;
            String prefix = word.endsWith("*") ? word.substring(0, word.length() - 1) : null;
            if (prefix != null ? words.stream().noneMatch(w -> w.startsWith(prefix)) : !words.contains(word))
                return false;
        }
        return true;
    }

    static String weather(String woeid, boolean fahrenheit) {
        for (String[] p : places) {
            if (!p[0].equals(woeid)) continue;
            List<String> days = new ArrayList<>();
            String[] forecast = p[14].split(" ");
            for (int i = 0; i < forecast.length; i++) {
                String[] day = forecast[i].split("/");
                // Forecast entries lack YQL's date and text fields. Day names count forward from
                // the server's current date, and the values come from the fixed places.tsv row
                // rather than live data.
                days.add(String.format("{\"day\":\"%s\",\"low\":\"%d\",\"high\":\"%d\",\"code\":\"%s\"}",
                        LocalDate.now().plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                        temperature(day[0], fahrenheit), temperature(day[1], fahrenheit), day[2]));
            }
            long speed = fahrenheit ? Math.round(Integer.parseInt(p[10]) / 1.609344) : Integer.parseInt(p[10]);
            return query(1, String.format("{\"channel\":{\"title\":\"Yahoo! Weather - %s, %s, %s\","
                    + "\"wind\":{\"chill\":\"%d\",\"direction\":\"%s\",\"speed\":\"%d\"},\"atmosphere\":{\"humidity\":\"%s\"},"
                    + "\"astronomy\":{\"sunrise\":\"%s\",\"sunset\":\"%s\"},\"item\":{\"lat\":\"%s\",\"long\":\"%s\","
                    + "\"condition\":{\"code\":\"%s\",\"temp\":\"%d\"},\"forecast\":[%s]}}}",
                    p[1], p[2], p[3], temperature(p[8], fahrenheit), p[9], speed, p[11], p[12], p[13], p[4], p[5],
                    p[7], temperature(p[6], fahrenheit), String.join(",", days)));
        }
        return query(1, "{\"channel\":{\"title\":\"Yahoo! Weather - Error\",\"description\":\"Invalid Input /location " + woeid + "\"}}");
    }

    static long temperature(String celsius, boolean fahrenheit) {
        int c = Integer.parseInt(celsius);
        return fahrenheit ? Math.round(c * 9 / 5.0 + 32) : c;
    }

    static String query(int count, String results) {
        // The envelope lacks the created timestamp that YQL's query object included.
        return "{\"query\":{\"count\":" + count + ",\"lang\":\"en-US\",\"results\":" + results + "}}";
    }
}
