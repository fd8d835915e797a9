/*
 * A small working replacement of the app's joke server, for the tests and for trying the app out;
 * it is not the real server. It serves dataDir/jokes.json (a JSON array of flat objects, one per
 * line, read again on every request) and the pictures in dataDir/pic:
 *   GET /joke/list?type=T&lastId=L&size=N  -> {"data":[...]} newest (highest id) first, ids < L when L > 0
 *   GET /pic/NAME                          -> the picture's bytes
 * picUrl and headUrl hold a picture file name in the data file and go out as base + "/pic/NAME".
 * Run: java -cp target/classes jokeserver.JokeServer [port] [dataDir]  (defaults 8686, stubs/data)
 */
package jokeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JokeServer {
    // "key": then a string (escapes kept as they are) or an integer
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+)");

    private final HttpServer mServer;
    private final File mDataDir;

    private JokeServer(HttpServer server, File dataDir) {
        mServer = server;
        mDataDir = dataDir;
    }

    /** Starts a server on 127.0.0.1:port (0 takes any free port). */
    public static JokeServer start(int port, File dataDir) {
        try {
            HttpServer sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            JokeServer sJokeServer = new JokeServer(sServer, dataDir);
            sServer.createContext("/joke/list", sJokeServer::list);
            sServer.createContext("/pic/", sJokeServer::picture);
            sServer.start();
            return sJokeServer;
        } catch (IOException e) {
            throw new IllegalStateException("joke server cannot listen on port " + port, e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> sQuery = new HashMap<>();
        String sRaw = exchange.getRequestURI().getRawQuery();
        for (String sPair : sRaw == null ? new String[0] : sRaw.split("&")) {
            int i = sPair.indexOf('=');
            if (i > 0) {
                sQuery.put(sPair.substring(0, i), URLDecoder.decode(sPair.substring(i + 1), "UTF-8"));
            }
        }
        String sType = sQuery.getOrDefault("type", "0");
        long sLastId = Long.parseLong(sQuery.getOrDefault("lastId", "0"));
        int sSize = Integer.parseInt(sQuery.getOrDefault("size", "20"));

        List<Map<String, String>> sJokes = readJokes();
        sJokes.removeIf(j -> !sType.equals(j.get("type")) || (sLastId > 0 && id(j) >= sLastId));
        sJokes.sort((a, b) -> Long.compare(id(b), id(a)));
        StringBuilder sOut = new StringBuilder("{\"data\":[");
        for (int n = 0; n < sJokes.size() && n < sSize; n++) {
            sOut.append(n == 0 ? "{" : ",{");
            boolean sFirst = true;
            for (Map.Entry<String, String> sField : sJokes.get(n).entrySet()) {
                String sValue = sField.getValue();
                boolean sPicture = sField.getKey().equals("picUrl") || sField.getKey().equals("headUrl");
                if (sPicture && sValue.length() > 2) {
                    sValue = "\"" + getBaseUrl() + "/pic/" + sValue.substring(1);
                }
                sOut.append(sFirst ? "" : ",").append('"').append(sField.getKey()).append("\":").append(sValue);
                sFirst = false;
            }
            sOut.append('}');
        }
        sOut.append("]}");
        send(exchange, 200, "application/json; charset=utf-8", sOut.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange exchange) throws IOException {
        String sName = exchange.getRequestURI().getPath().substring("/pic/".length());
        File sFile = new File(new File(mDataDir, "pic"), sName);
        if (sName.isEmpty() || !sFile.getName().equals(sName) || !sFile.isFile()) {
            send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sType = sName.endsWith(".gif") ? "image/gif" : sName.endsWith(".png") ? "image/png" : "image/jpeg";
        send(exchange, 200, sType, Files.readAllBytes(sFile.toPath()));
    }

    /** Each joke's fields in file order, values as raw JSON text (strings keep their quotes). */
    private List<Map<String, String>> readJokes() throws IOException {
        List<Map<String, String>> sJokes = new ArrayList<>();
        for (String sLine : Files.readAllLines(new File(mDataDir, "jokes.json").toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> sJoke = new LinkedHashMap<>();
            Matcher sMatcher = FIELD.matcher(sLine);
            while (sMatcher.find()) {
                sJoke.put(sMatcher.group(1), sMatcher.group(2));
            }
            if (sJoke.containsKey("id") && sJoke.containsKey("type")) {
                sJokes.add(sJoke);
            }
        }
        return sJokes;
    }

    private static long id(Map<String, String> joke) {
        return Long.parseLong(joke.get("id"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream sOut = exchange.getResponseBody()) {
            sOut.write(body);
        }
    }

    public static void main(String[] args) {
        int sPort = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        File sDataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        JokeServer sServer = start(sPort, sDataDir);
        System.out.println("Joke server at " + sServer.getBaseUrl() + ", data from " + sDataDir.getAbsolutePath());
    }
}
