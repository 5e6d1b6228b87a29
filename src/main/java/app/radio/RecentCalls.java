/*
 * Keeps the last three call signs, trimmed, in one static list shared by all callers. Adding a
 * fourth drops the oldest, and duplicates are kept.
 */
package app.radio;

import java.util.ArrayList;
import java.util.List;

public abstract class RecentCalls {
    private static List recentCalls = new ArrayList();

    public static void addRecent(String call) {
        recentCalls.add(call.trim());
        if (recentCalls.size() > 3)
            recentCalls.remove(0);
    }

    public static List getRecent() {
        if (recentCalls == null) {
            recentCalls.add(" ");
        }
        return recentCalls;
    }

}
