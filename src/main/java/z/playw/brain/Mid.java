/*
 * MIDlet entry point. The first startApp reads app properties into static fields, restores the
 * nickname from record store "mid", then creates and shows the GameCanvas and runs its loop on a
 * new thread. When that loop returns, the MIDlet ends. destroyApp stops the loop by clearing
 * GameCanvas.running. Static helpers save the nickname, read and write single-record stores,
 * append a checksum byte, hex-encode bytes, stop sound and open the pause page.
 */
package z.playw.brain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.GameCanvas;
import game.PageView;
import game.SoundPlayer;

public class Mid extends MIDlet {
    public static Mid instance;
    public static GameCanvas canvas;
    public static String nickname = "";
    public static String pendingNickname = "";
    public static short[] extrasItems;
    public static String[] customTitles;
    public static int customTitleIndex = 0;
    public static String[] altTexts;
    public static String productCode;
    public static String serverUrl;
    public static boolean extrasEnabled = false;
    public static boolean soundEnabled = true;

    public Mid() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so a non-null canvas keeps the set-up to one run.
        if (canvas != null) {
            return;
        }
        // GameCanvas's static initialiser reads extrasItems, so set it before the canvas exists
        customTitles = split(getAppProperty("Extras-Title"));
        altTexts = split(getAppProperty("Extras-Items"));
        // There is one extras item per Extras-Items text, numbered in order, so three texts give
        // {0, 1, 2}.
        extrasItems = new short[altTexts.length];
        for (int i = 0; i < extrasItems.length; ++i) {
            extrasItems[i] = (short) i;
        }
        productCode = getAppProperty("Product-Code");
        serverUrl = getAppProperty("Server-URL");
        // Only the exact text true turns extras on. A missing property gives null, and
        // "true".equals(null) is false.
        extrasEnabled = "true".equals(getAppProperty("Extras"));
        // If the store is missing, the result is null and the nickname stays empty.
        DataInputStream saved = openRecordStream("mid");
        if (saved != null) {
            try {
                nickname = saved.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(new Runnable() {
            public void run() {
                // notifyDestroyed follows canvas.run on the same thread, so ending the game loop
                // ends the MIDlet.
                canvas.run();
                notifyDestroyed();
            }
        }).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }

    public static void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF stores a two-byte length followed by modified UTF-8, the form that startApp
        // reads back with readUTF.
        new DataOutputStream(bytes).writeUTF(nickname);
        writeRecordStream("mid", bytes.toByteArray());
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /**
     * Copies data and appends the sum of all its bytes, wrapping modulo 256. For example, {0x7F,
     * 0x02} gives {0x7F, 0x02, 0x81}, and empty data gives {0}.
     */
    public static byte[] pack(byte[] data) {
        byte[] packed = new byte[data.length + 1];
        byte sum = 0;
        for (int i = 0; i < data.length; ++i) {
            packed[i] = data[i];
            sum += data[i];
        }
        packed[data.length] = sum;
        return packed;
    }

    public static String encode(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; ++i) {
            // The shift sign-extends, but & 15 still keeps only the high nibble. For example, 0xA3
            // (-93) gives -6 & 15 = 10, so "A", then "3".
            hex.append(digits.charAt(data[i] >> 4 & 15));
            hex.append(digits.charAt(data[i] & 15));
        }
        return hex.toString();
    }

    public static DataInputStream openRecordStream(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Each store holds a single record with id 1. Any RecordStoreException, including a
            // missing store or record, makes this return null.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeRecordStream(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void closeMedia() {
        SoundPlayer.getInstance().stop();
    }

    public static void pauseGame() {
        // Reads GameCanvas.labels, font and canvas, so it must only be called after startApp has
        // built the canvas.
        PageView.showPage(0, 1, GameCanvas.labels[47].toCharArray(), GameCanvas.labels[46].toCharArray(), GameCanvas.font, canvas, 1);
    }

    // Stand-in for an analytics event: sends nothing.
    public static void sendEvent(String channel) {
    }

    // The texts of an app property, separated by '|' (GameCanvas.split would load GameCanvas
    // before extrasItems is set).
    private static String[] split(String list) {
        // The part count is the number of bars plus one. For example, "a|" gives "a" and "", and
        // an empty text gives one empty part. A missing property (null) throws here.
        int count = 1;
        for (int i = list.indexOf('|'); i >= 0; i = list.indexOf('|', i + 1)) {
            ++count;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = list.indexOf('|', start);
            if (end < 0) {
                end = list.length();
            }
            parts[i] = list.substring(start, end);
            start = end + 1;
        }
        return parts;
    }
}
