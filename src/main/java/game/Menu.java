package game;

public final class Menu {
    // true while a wait screen runs
    public static boolean waitScreenShown = false;
}
