/*
 * Reads classpath resources, named without the leading slash, into byte arrays and decodes them
 * into images. A missing or unreadable resource becomes a RuntimeException rather than a null. The
 * shared instance holds no state, since every method is static.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static final ResourceLoader instance = new ResourceLoader();

    public static ResourceLoader getInstance() {
        return instance;
    }

    public static Image loadImage(String name) {
        byte[] data = loadData(name);
        // The whole resource is loaded into memory before decoding, so a file that is not a valid
        // image fails inside Image.createImage.
        return Image.createImage(data, 0, data.length);
    }

    public static byte[] loadData(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read signals end of stream with -1, so resources of any
            // size are collected whole.
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot read resource " + name);
        }
    }
}
