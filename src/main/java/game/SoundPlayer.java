/*
 * Keeps loaded MIDI tunes as byte arrays and plays one at a time through a single MMAPI Player.
 * load returns the id that play later takes. Every method is synchronized on the shared instance.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();

    private Vector tunes = new Vector();
    private Player player;

    public static SoundPlayer getInstance() {
        return instance;
    }

    public synchronized byte load(String name) {
        tunes.addElement(ResourceLoader.loadData(name));
        // Ids are list positions in load order, so the first tune is 0, the second 1. Past 127 the
        // byte cast wraps to negative values.
        return (byte) (tunes.size() - 1);
    }

    public synchronized void play(byte id) {
        // Closing the old player first means a new tune always cuts off the current one.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tunes.elementAt(id)), "audio/midi");
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
