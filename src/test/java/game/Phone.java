package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.brain.Mid;

/** Starts the MIDlet in MicroEmulator without a window, presses its keys and waits on its state. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

    private Phone() {
    }

    /** Starts z.playw.brain.Mid with a record store "memory" or "file" (under user.home). */
    public static void start(String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", "brain.jad", "z.playw.brain.Mid"});
        until("the game loop", () -> Mid.canvas != null && GameCanvas.running);
    }

    /** Starts the MIDlet and skips the logo and the splash screen with a key each, then the welcome page. */
    public static void startToMenu(String rms) {
        start(rms);
        until("the logo", () -> GameCanvas.splashStep == 1);
        press('5');
        until("the splash screen", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1);
        press('5');
        closePage(LEFT_SOFT);
        until("the main menu", () -> GameCanvas.phase == 1 && canvas().alert == null);
    }

    public static GameCanvas canvas() {
        return Mid.canvas;
    }

    public static void press(int... keys) {
        for (int key : keys) {
            canvas().keyPressed(key);
            canvas().keyReleased(key);
        }
    }

    /** Types the digits of a number string, e.g. "0945". */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    public static void until(String what, BooleanSupplier condition) {
        until(what, condition, 30000);
    }

    public static void until(String what, BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (phase " + GameCanvas.phase + ", subState "
                        + GameCanvas.subState + ", page " + (canvas() != null && canvas().alert != null) + ")");
            }
            pause(10);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for a page (not a wait page, which closes by itself when its request ends), presses
     * the key until that page closes and returns the page.
     */
    public static PageView closePage(int key) {
        until("a page", () -> canvas().alert != null && canvas().alert.state != 2);
        PageView page = canvas().alert;
        until("the page to close", () -> {
            press(key);
            long end = System.currentTimeMillis() + 1000;
            while (canvas().alert == page && System.currentTimeMillis() < end) {
                pause(10);
            }
            return canvas().alert != page;
        });
        return page;
    }

    /** Closes with the left softkey every page that comes until the condition holds. */
    public static void closePagesUntil(String what, BooleanSupplier done) {
        until(what, () -> {
            if (canvas().alert != null) {
                closePage(LEFT_SOFT);
            }
            return canvas().alert == null && done.getAsBoolean();
        });
    }

    public static String text(PageView page) {
        return new String(page.text);
    }

    /** From the main menu: Play, Choose a game, the game, the level; then the instructions page. */
    public static PageView play(int world, int level) {
        choose(17);
        choose(33);
        choose(49 + world);
        choose(57 + level);
        return closePage(LEFT_SOFT);
    }

    /** Waits until the game runs its rounds. */
    public static void awaitRounds() {
        until("the rounds", () -> GameCanvas.phase == 2 && GameCanvas.subState >= 5 && canvas().alert == null);
    }

    /**
     * Ends the game with a key of the cheat mode (3: ten right answers, 7: five right and five
     * wrong) and returns the result page. The mode is set here (MenusTest types its code), and the
     * 2.5 s that the last answer stays on screen are cut short.
     */
    public static PageView cheat(char key) {
        canvas().cheatEnabled = true;
        press(key);
        until("the result page", () -> {
            if (GameCanvas.phase == 2 && GameCanvas.subState == 8 && GameCanvas.actionCount < 2400) {
                GameCanvas.actionCount = 2400;
            }
            return GameCanvas.phase == 3 && canvas().alert != null;
        });
        canvas().cheatEnabled = false;
        return canvas().alert;
    }

    /** Moves the menu selection to the item with this lang.dat line and takes it. */
    public static void choose(int item) {
        GameCanvas c = canvas();
        until("a menu with item " + item, () -> GameCanvas.phase == 1 && c.alert == null && indexOf(c.currentItems, item) >= 0);
        int target = indexOf(c.currentItems, item);
        int row = (Integer) get(c, "selectedRow");
        for (; row < target; row++) {
            press(DOWN);
        }
        for (; row > target; row--) {
            press(UP);
        }
        until("the selection on item " + item, () -> (Integer) get(c, "selectedRow") == target);
        press(FIRE);
    }

    private static int indexOf(short[] items, int item) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Calls a private method of GameCanvas: static ones with a null target. */
    public static Object call(Object target, String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Reads a private field of an object. */
    public static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }
}
