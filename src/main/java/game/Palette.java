package game;

public final class Palette {
    // header bar colour of the result panels
    public static int frame = 0x71B5BD;
}
