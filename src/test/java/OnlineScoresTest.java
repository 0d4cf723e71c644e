/*
 * Sends the game's HTTP traffic to local servers through the JVM's proxy settings and fetches the
 * online table three times from the scores screen. The first server holds two scores. These come
 * back sorted high first, with names upper-cased and cut to six letters, and the rows after them
 * stay Pixel. A server replying with code 101, and then no server at all, each leave that table
 * unchanged.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest {
    @Test
    public void starFetchesTheTableUpperCasedAndCutAndAnErrorReplyOrNoServerKeepsIt() throws Exception {
        ScoreNetServer server = new ScoreNetServer(0);
        // These are fed to the server directly, so its table is filled before the game asks.
        server.answer("req=scoreadd&pid=alexandra&score=500");
        server.answer("req=scoreadd&pid=bo&score=900");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        Phone.startToMenu(false);
        fetch();
        // Row 0 is bo with 900, then alexandra with 500, cut to ALEXAN.
        assertArrayEquals(new String[] {"BO", "ALEXAN", "Pixel", "Pixel"}, names());
        assertEquals(900, ((int[]) Phone.get("scoreValues"))[0]);
        assertEquals(500, ((int[]) Phone.get("scoreValues"))[1]);
        server.stop();

        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Code 101 comes with a well-formed row, and the unchanged table checked later
                // shows that the row is not taken.
                byte[] reply = "101 0000001;ZED;".getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        failing.start();
        System.setProperty("http.proxyPort", Integer.toString(failing.getAddress().getPort()));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        fetch();
        assertArrayEquals(new String[] {"BO", "ALEXAN", "Pixel", "Pixel"}, names());
        failing.stop(0);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        fetch();
        assertArrayEquals("no server keeps the table", new String[] {"BO", "ALEXAN", "Pixel", "Pixel"}, names());
    }

    /**
     * Opens the second menu item (state 96) and asks with the left softkey. The box must already
     * be closed before the wait of up to ten seconds for state 96 after the request.
     */
    private static void fetch() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(96, 3000);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("the box asked and was answered", (Boolean) Phone.get("showingScores"));
        Phone.waitFor(96, 10000);
    }

    /**
     * Only the first four rows are compared.
     */
    private static String[] names() {
        String[] names = new String[4];
        System.arraycopy((String[]) Phone.get("scoreNames"), 0, names, 0, 4);
        return names;
    }
}
