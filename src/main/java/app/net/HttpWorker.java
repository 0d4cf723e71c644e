/*
 * Sends form-encoded POST requests on one background thread and publishes each outcome in static
 * fields that callers poll. sendRequest appends the session fields to the caller's query, starts
 * the thread if needed and sets state to 2. run wakes every 100 ms, sends when it sees state 2,
 * and stores the status code in resultCode and the rest of the reply in message. Game id,
 * character id and password must be set before any request, or sendRequest refuses and leaves
 * codes 100, 101 or 102 in resultCode.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable {
    /**
     * 2 means a request is pending or in flight, 1 means a reply was parsed, 0 means idle or
     * failed, and 3 is set after a 9000 ms gap.
     */
    public static int state;
    /**
     * 0 while pending; then the reply's numeric code, 2 for an empty reply or a network error, -1
     * for an unparsable reply, or 100 to 102 for a rejected call.
     */
    public static int resultCode = 0;
    private static int gameId = -99;
    private static int saveSlot = -99;
    private static int characterId = -99;
    private static int retryCount = 0;
    private static String playerPassword = "";
    private static String dumpData = "";
    private static String clientVersion = "22";
    private static String serverUrl = "http://scores.example/api.php";
    private static String requestBody;
    private static HttpConnection connection = null;
    private static DataInputStream inputStream = null;
    private static DataOutputStream outputStream = null;
    private static boolean requestActive;
    private static long lastActivity;
    private static String lastResponse;
    public static String message = "";
    private static boolean finished;
    /**
     * Kind of the last accepted request (1, 2 or 7 as used by the callers), so a poller can tell
     * which request the shared result belongs to.
     */
    public static int requestKind;
    private static boolean running;
    private static Thread thread = null;

    public HttpWorker() {
        thread = null;
        running = false;
    }

    /**
     * Each stream is closed in its own try so that a failure closing one still lets the others be
     * closed and set to null.
     */
    public static void closeConnection() {
        state = 0;
        HttpWorker.requestKind = 0;
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (IOException ignore) {}
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (IOException ignore) {}
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            outputStream = null;
        } catch (IOException ignore) {}
        requestActive = false;
    }

    public static void setGameId(int gid) {
        gameId = gid;
    }

    public static void setCharacterId(int cid) {
        characterId = cid;
    }

    public static void setPassword(String password) {
        playerPassword = password;
    }

    public static void setDumpData(String data) {
        dumpData = data;
    }

    /**
     * Returns false without sending while another request is pending (state 2) or a session field
     * is still unset.
     */
    public final boolean sendRequest(String body, String actionParam, int kind) {
        if (state == 2) return false;
        if (characterId == -99) {
            resultCode = 101;
            return false;
        }
        if (playerPassword == "") {
            resultCode = 102;
            return false;
        }
        if (gameId == -99) {
            resultCode = 100;
            return false;
        }
        requestBody = body;
        requestBody += "&gid=" + gameId;
        requestBody += "&cid=" + characterId;
        requestBody += "&cpw=" + playerPassword;
        // The save slot is sent only when it is zero or more, so its initial -99 leaves sgd out.
        if (saveSlot >= 0) requestBody += "&sgd=" + saveSlot;
        requestBody += "&rxv=" + clientVersion;
        if (dumpData.length() > 0) requestBody += "&dump=" + dumpData;
        requestBody += "&req=" + actionParam;
        // state must become 2 after startThread, because startThread sets it to 0; the thread then
        // picks up the request on its next 100 ms poll.
        startThread();
        resultCode = 0;
        state = 2;
        finished = false;
        lastActivity = System.currentTimeMillis();
        requestKind = kind;
        return true;
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Only one thread is created; while one is running this just resets state to 0.
     */
    public final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            state = 0;
            thread.start();
        } else {
            state = 0;
        }
    }

    /**
     * Loops until stopRunning clears running and acts only on state 2, so states 0, 1 and 3 leave
     * the thread idle between requests.
     */
    public final void run() {
        running = true;
        while (running) {
            switch (state) {
                case 2:
                    StringBuffer responseBuffer = new StringBuffer();
                    lastResponse = "";
                    requestActive = true;
                    resultCode = 0;
                    // The finally block always clears requestActive, so each request gets a single
                    // attempt and the loop does not retry.
                    while (requestActive) {
                        try {
                            connection = (HttpConnection) Connector.open(serverUrl);
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            outputStream = connection.openDataOutputStream();

                            outputStream.write(requestBody.getBytes());
                            outputStream.close();
                            lastActivity = System.currentTimeMillis();
                            inputStream = new DataInputStream(connection.openInputStream());
                            int byteRead;
                            while ((byteRead = inputStream.read()) != -1) {
                                responseBuffer.append((char) byteRead);
                                lastActivity = System.currentTimeMillis();
                            }
                            lastResponse = responseBuffer.toString();
                            try {
                                // An empty body is handled as a failure with code 2, like a
                                // connection error.
                                if (lastResponse.length() == 0) {
                                    // Empty response -> error
                                    resultCode = 2;
                                    state = 0;
                                } else {
                                    // success path: parse numeric result
                                    state = 1;
                                    // The first three characters are the status code and the text
                                    // from index 4 on is the message; for "200;ok" resultCode is
                                    // 200 and message is "ok". A reply exactly four characters
                                    // long is parsed whole as the code, and a three-character
                                    // reply leaves message unchanged.
                                    if (lastResponse.length() > 3) {
                                        message = lastResponse.substring(4, lastResponse.length());
                                    }
                                    if (lastResponse.length() == 4) {
                                        resultCode = Integer.parseInt(lastResponse.substring(0, 4).trim());
                                    } else {
                                        resultCode = Integer.parseInt(lastResponse.substring(0, 3).trim());
                                    }
                                }
                            } catch (Exception parseEx) {
                                // A reply with non-numeric code characters, or one shorter than
                                // three characters, lands here with state already set to 1.
                                resultCode = -1;
                            }
                        } catch (Exception e) {
                            // Any connection or stream error ends the request with code 2 and
                            // returns state to idle.
                            resultCode = 2;
                            state = 0;
                            requestActive = false;
                        } finally {
                            lastActivity = System.currentTimeMillis();
                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                                connection = null;
                            } catch (IOException e2) {
                                // ignore
                            }
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                inputStream = null;
                            } catch (IOException e3) {
                            }
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                outputStream = null;
                            } catch (IOException e4) {
                            }
                            requestActive = false;
                        }

                        if (System.currentTimeMillis() - lastActivity > 9000L) {
                            state = 3; // timeout
                            requestActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e7) {
            }
        }
        // Cleared so a later startThread call can create a new thread after stopRunning.
        thread = null;
    }
}
