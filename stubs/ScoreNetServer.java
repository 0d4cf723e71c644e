/*
 * Runs an HTTP server on the loopback address that keeps submitted scores in descending order,
 * along with each player's cleared stages, in memory. It answers each form-encoded request body
 * with a three-digit code, a space and a message. The answer method is synchronized, so the
 * server's handler threads and tests calling it directly share the same lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ScoreNet score server (http://scores.example/api.php), which cannot be had
 * here. A small HTTP server on this machine that answers the game's form requests (req =
 * scoreadd, scoreget, ach) from what it was sent while it runs. The game reaches it through
 * the JVM's http.proxyHost and http.proxyPort settings. Replies are a 3-digit result code
 * (000 is success), a space, then the message.
 */
public final class ScoreNetServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();
    private final Map<String, TreeSet<Integer>> clearedStages = new HashMap<String, TreeSet<Integer>>();

    public ScoreNetServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int read; (read = in.read()) >= 0;) {
            body.write(read);
        }
        byte[] reply = answer(body.toString("UTF-8")).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Answers one request body of form fields. */
    synchronized String answer(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(field.substring(0, equals), decode(field.substring(equals + 1)));
            }
        }
        String request = form.get("req");
        String player = form.get("pid");
        try {
            if ("scoreadd".equals(request) && player != null) {
                int score = Integer.parseInt(form.get("score"));
                int row = 0;
                while (row < scores.size() && scores.get(row) >= score) {
                    row++;
                }
                names.add(row, player);
                scores.add(row, score);
                return "000 ok";
            }
            if ("scoreget".equals(request)) {
                StringBuilder rows = new StringBuilder();
                int end = Math.min(scores.size(), Integer.parseInt(form.get("end")));
                for (int row = Integer.parseInt(form.get("start")); row < end; row++) {
                    rows.append(String.format("%07d;%s;", scores.get(row), names.get(row)));
                }
                return "000 " + rows;
            }
            if ("ach".equals(request) && player != null) {
                TreeSet<Integer> stages = clearedStages.get(player);
                if (stages == null) {
                    clearedStages.put(player, stages = new TreeSet<Integer>());
                }
                for (String stage : form.get("aid").split(";")) {
                    if (stage.length() > 0) {
                        stages.add(Integer.valueOf(stage));
                    }
                }
                StringBuilder entries = new StringBuilder();
                for (Integer stage : stages) {
                    entries.append(stage).append(';');
                }
                return "000 " + entries;
            }
        } catch (RuntimeException badField) {
            return "101 bad field";
        }
        return "100 unknown request";
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception notEncoded) {
            return value;
        }
    }

    public static void main(String[] args) throws IOException {
        ScoreNetServer server = new ScoreNetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ScoreNet stand-in on 127.0.0.1:" + server.port());
    }
}
