// Stand-in for the phone maker's ad / quick-play service: only keeps a counter.
package game;

public final class PlayQP {
    private static int counter = 0;

    public static void advance() {
        ++counter;
    }

    public static int current() {
        return counter;
    }

    public static void apply(int value) {
        counter = value;
    }
}
