// Stand-in for an analytics service: records nothing.
package game;

public final class Tracker {
    public static void record(long time, int a, int b, int c) {
    }
}
