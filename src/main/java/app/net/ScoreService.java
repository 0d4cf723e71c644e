/*
 * Builds score submission and score range queries for the shared HttpWorker and reads name and
 * score fields back from its static message. The message is read as rows of a score field and a
 * name field, each ended by ';'.
 */
package app.net;

public final class ScoreService {
    private static HttpWorker httpWorker;
    private static int viewOffset = 0;
    private static int rangeStart;

    public ScoreService() {}

    public ScoreService(HttpWorker worker) {
        ScoreService.httpWorker = worker;
    }

    public static void resetViewOffset(int offset) {
        viewOffset = offset;
    }

    public static void submitScore(String playerId, int score, String checksum) {
        String query = "pid=" + playerId;
        query = query + "&score=" + Integer.toString(score);
        query = query + "&scp=" + checksum;
        ScoreService.httpWorker.sendRequest(query, "scoreadd", 1);
    }

    public static void fetchScores(int start, int end) {
        rangeStart = start;
        String query = "vw=" + viewOffset;
        query = query + "&start=" + Integer.toString(rangeStart);
        query = query + "&end=" + Integer.toString(end);
        ScoreService.httpWorker.sendRequest(query, "scoreget", 2);
    }

    // Fields in the response are separated by ';'
    public static String getNameAt(int rowIndex) {
        // Each loop pass skips one row (two separators). For message "00120;bob;00080;amy;" row 0
        // gives "bob" and row 1 gives "amy"; starting the search at index 4 requires the first
        // score field to be at least five characters long, and every field needs a closing ';'.
        int startPos = 4, endPos = 0;
        for (int i = 0; i < rowIndex; i++) {
            endPos = HttpWorker.message.indexOf(';', startPos + 1);
            startPos = HttpWorker.message.indexOf(';', endPos + 1);
        }
        startPos = HttpWorker.message.indexOf(';', startPos + 1);
        endPos = HttpWorker.message.indexOf(';', startPos + 1);
        return HttpWorker.message.substring(startPos + 1, endPos);
    }

    /**
     * Row 0 returns the text before the first ';'; later rows skip the separator itself, so row 1
     * of "00120;bob;00080;amy;" gives "00080".
     */
    public static String getScoreAt(int rowIndex) {
        int startPos = 0, endPos = 0;
        for (int i = 0; i < rowIndex; i++) {
            endPos = HttpWorker.message.indexOf(';', startPos + 1);
            startPos = HttpWorker.message.indexOf(';', endPos + 1);
        }
        endPos = HttpWorker.message.indexOf(';', startPos + 1);
        return HttpWorker.message.substring(rowIndex <= 0 ? startPos : startPos + 1, endPos);
    }
}
