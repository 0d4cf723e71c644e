/*
 * Joins the player id and achievement key into a form query and sends it through the HttpWorker
 * set by the one-argument constructor, as request kind 7 with action "ach".
 */
package app.net;

public final class AchievementReporter {
    private static HttpWorker httpWorker;

    public AchievementReporter() {}

    public AchievementReporter(HttpWorker worker) {
        AchievementReporter.httpWorker = worker;
    }

    public static void report(String playerId, String achievementKey) {
        String query = "pid=" + playerId;
        query = query + "&aid=" + achievementKey;
        AchievementReporter.httpWorker.sendRequest(query, "ach", 7);
    }
}
