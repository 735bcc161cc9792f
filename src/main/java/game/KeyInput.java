package game;

import java.util.Vector;

public final class KeyInput {
    // key codes of the MicroEmulator default device that become the chars '\0'..'\u0006'
    private static final int[] SPECIAL_KEYS = {-6, -7, -5, -3, -4, -1, -2};

    public volatile boolean hasEvents = false;
    public int eventType = -100;
    public StringBuffer buffer = new StringBuffer();
    private String[] groups = new String[12];
    private Vector queue = new Vector();
    private boolean textEntry = false;
    private int lastKey = -1;
    private int tapIndex = 0;
    private long lastTapTime = 0L;

    public KeyInput(String map) {
        int start = 0;
        for (int i = 0; i < groups.length; ++i) {
            int end = map.indexOf('^', start);
            if (end < 0) {
                end = map.length();
            }
            groups[i] = map.substring(start, end);
            start = end + 1;
        }
    }

    public synchronized void press(int keyCode) {
        int key = translate(keyCode);
        if (key < 0) {
            return;
        }
        if (textEntry && key >= '0' && key <= '9') {
            type(key - '0');
            return;
        }
        lastKey = -1;
        queue.addElement(new Integer(key));
        hasEvents = true;
    }

    public synchronized void release(int keyCode) {
        int key = translate(keyCode);
        if (key < 0) {
            return;
        }
        queue.addElement(new Integer(1 << 16 | key));
        hasEvents = true;
    }

    public synchronized void reset() {
        queue.removeAllElements();
        hasEvents = false;
        lastKey = -1;
    }

    public synchronized char nextKey() {
        int event = ((Integer) queue.elementAt(0)).intValue();
        queue.removeElementAt(0);
        hasEvents = queue.size() > 0;
        eventType = event >> 16;
        return (char) (event & 0xFFFF);
    }

    public synchronized void setTextEntry(boolean on, int mode) {
        textEntry = on;
        lastKey = -1;
    }

    // Multi-tap: the same key within a second replaces the last char by the next one of its group.
    private void type(int key) {
        String group = groups[key];
        long now = System.currentTimeMillis();
        if (key == lastKey && now - lastTapTime < 1000) {
            tapIndex = (tapIndex + 1) % group.length();
            buffer.setCharAt(buffer.length() - 1, group.charAt(tapIndex));
        } else {
            tapIndex = 0;
            buffer.append(group.charAt(0));
        }
        lastKey = key;
        lastTapTime = now;
    }

    private static int translate(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        if (keyCode == -8) {
            return '\t';
        }
        for (int i = 0; i < SPECIAL_KEYS.length; ++i) {
            if (SPECIAL_KEYS[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }
}
