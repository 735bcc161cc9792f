package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * .ajo and .aej data, all numbers big-endian: u8 frame count; per frame a 13-byte record
 * (u8 flag, s16 x0, s16 y0 = offset of the top-left corner from the reference point, s16 u, v = the
 * frame's corner in the atlas, s16 w, h); u8 animation count; per animation u8 n and n pairs
 * (u8 frame, s16 ms); u8 palette count (1 in an .ajo); per palette s32 length and a PNG atlas.
 * Every palette's atlas has the same layout.
 */
public final class Sprite {
    private static final int RECORD = 13;

    public short[] frameOffsets;
    public byte[] frameData;
    private int[][] animFrames;
    // end time of each animation step in ms, counted from the animation's start
    private int[][] animEnds;
    private Image[] atlases;
    private Image atlas;

    public Sprite(byte[] data, int p) {
        this(data, p, false);
    }

    // p and b come from the callers' format; every palette is always loaded.
    public Sprite(byte[] data, int p, boolean b) {
        frameData = data;
        int frames = data[0] & 0xFF;
        frameOffsets = new short[frames];
        for (int f = 0; f < frames; f++) {
            frameOffsets[f] = (short) (1 + f * RECORD);
        }
        int pos = 1 + frames * RECORD;
        int anims = data[pos++] & 0xFF;
        animFrames = new int[anims][];
        animEnds = new int[anims][];
        for (int a = 0; a < anims; a++) {
            int n = data[pos++] & 0xFF;
            animFrames[a] = new int[n];
            animEnds[a] = new int[n];
            int end = 0;
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = data[pos] & 0xFF;
                end += readValue(data, pos + 1);
                animEnds[a][i] = end;
                pos += 3;
            }
        }
        atlases = new Image[data[pos++] & 0xFF];
        for (int i = 0; i < atlases.length; i++) {
            int length = (readValue(data, pos) << 16) | (readValue(data, pos + 2) & 0xFFFF);
            atlases[i] = Image.createImage(data, pos + 4, length);
            pos += 4 + length;
        }
        atlas = atlases[0];
    }

    public int readValue(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public void setPalette(int palette) {
        atlas = atlases[palette];
    }

    public int getFrameWidth(int frame) {
        return readValue(frameData, frameOffsets[frame] + 9);
    }

    public int getFrameHeight(int frame) {
        return readValue(frameData, frameOffsets[frame] + 11);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
        if (frame >= frameOffsets.length) {
            frame = frameOffsets.length - 1;
        }
        int o = frameOffsets[frame];
        int x0 = readValue(frameData, o + 1);
        int w = readValue(frameData, o + 9);
        int trans = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (transform == 1) {
            // mirrored about the reference point
            x0 = -x0 - w;
            trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        g.drawRegion(atlas, readValue(frameData, o + 5), readValue(frameData, o + 7), w,
                readValue(frameData, o + 11), trans, x + x0, y + readValue(frameData, o + 3),
                Graphics.TOP | Graphics.LEFT);
    }

    public int drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
        return drawAnimation(g, anim, time, x, y, (byte) 0, loop);
    }

    public int drawAnimation(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
        int[] frames = animFrames[anim];
        int[] ends = animEnds[anim];
        int length = ends[ends.length - 1];
        if (time < 0) {
            time = 0;
        } else if (loop) {
            time %= length;
        } else if (time >= length) {
            drawFrame(g, frames[frames.length - 1], x, y, transform);
            return -1;
        }
        int i = 0;
        while (time >= ends[i]) {
            i++;
        }
        drawFrame(g, frames[i], x, y, transform);
        return i;
    }
}
