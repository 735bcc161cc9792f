package game;

public final class Menu {
    // true while a wait screen runs
    public static boolean DO_SHOW_CONTENIDO_URL = false;
}
