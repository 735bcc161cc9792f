package game;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * .pifont, big-endian: u16 n; n u16 chars; n u8 glyph widths; u8 height; u8 lineSpacing; then a PNG
 * strip to the end: the glyphs side by side in list order, one row of height pixels per style.
 * .ajofont: the same header up to lineSpacing, then Sprite data to the end whose frame i is the
 * glyph of char i, with its reference point at the top-left of the line.
 * A char missing from the list is drawn as the first one (a space).
 */
public final class BitmapFont {
    public int height;
    public int lineSpacing;
    public int color;
    public int spacing;
    public int effectTimer;
    public int loopTimer;
    private String chars;
    private int[] widths;
    private int[] starts;
    private Image strip;
    private Sprite glyphs;
    private int style;

    public static BitmapFont load(byte[] data) {
        BitmapFont font = new BitmapFont();
        int pos = font.readHeader(data);
        font.strip = Image.createImage(data, pos, data.length - pos);
        return font;
    }

    public static BitmapFont loadSprite(byte[] data) {
        BitmapFont font = new BitmapFont();
        int pos = font.readHeader(data);
        byte[] sprite = new byte[data.length - pos];
        System.arraycopy(data, pos, sprite, 0, sprite.length);
        font.glyphs = new Sprite(sprite, 0);
        return font;
    }

    private int readHeader(byte[] data) {
        int n = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < n; i++) {
            list.append((char) (((data[2 + 2 * i] & 0xFF) << 8) | (data[3 + 2 * i] & 0xFF)));
        }
        chars = list.toString();
        int pos = 2 + 2 * n;
        widths = new int[n];
        starts = new int[n];
        for (int i = 0; i < n; i++) {
            widths[i] = data[pos + i] & 0xFF;
            if (i > 0) {
                starts[i] = starts[i - 1] + widths[i - 1];
            }
        }
        pos += n;
        height = data[pos] & 0xFF;
        lineSpacing = data[pos + 1] & 0xFF;
        return pos + 2;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    private int glyph(char c) {
        int i = chars.indexOf(c);
        return i < 0 ? 0 : i;
    }

    private int width(char[] s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += widths[glyph(s[i])] + spacing;
        }
        return end > start ? w - spacing : 0;
    }

    public int charsWidth(char[] s) {
        return width(s, 0, s.length);
    }

    private void drawGlyph(Graphics g, int i, int x, int y) {
        if (glyphs != null) {
            glyphs.drawFrame(g, i, x, y, (byte) 0);
        } else {
            g.drawRegion(strip, starts[i], style * height, widths[i], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // draws s[start..end) as one line; anchor picks the horizontal alignment only. With hop the
    // glyphs rise 0, 1, 2, 1 pixels in a wave that moves one glyph per 3 of loopTimer (the loop effect).
    private int drawLine(Graphics g, char[] s, int start, int end, int x, int y, int anchor, boolean hop) {
        int w = width(s, start, end);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        for (int i = start; i < end; i++) {
            int c = glyph(s[i]);
            int rise = hop ? (loopTimer / 3 + i) & 3 : 0;
            drawGlyph(g, c, x, y - (rise == 3 ? 1 : rise));
            x += widths[c] + spacing;
        }
        return w;
    }

    public int drawString(Graphics g, String s, int x, int y, int anchor) {
        return draw(g, s.toCharArray(), x, y, anchor, false);
    }

    public int drawChars(Graphics g, char[] s, int x, int y, int anchor) {
        return draw(g, s, x, y, anchor, true);
    }

    private int draw(Graphics g, char[] s, int x, int y, int anchor, boolean hop) {
        int lines = 1;
        for (int i = 0; i < s.length; i++) {
            if (s[i] == '\n') {
                lines++;
            }
        }
        int h = lines * (height + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= s.length; i++) {
            if (i == s.length || s[i] == '\n') {
                int w = drawLine(g, s, start, i, x, y, anchor, hop);
                if (w > widest) {
                    widest = w;
                }
                y += height + lineSpacing;
                start = i + 1;
            }
        }
        return widest;
    }

    public void drawCharsAt(Graphics g, char[] s, int x, int y) {
        y -= (s.length * (height + lineSpacing) - lineSpacing) >> 1;
        for (int i = 0; i < s.length; i++) {
            drawLine(g, s, i, i + 1, x, y, Graphics.HCENTER, false);
            y += height + lineSpacing;
        }
    }

    public void drawTable(Graphics g, String[] row1, int y1, String[] row2, int y2, int width, int centreX) {
        int column = width / row1.length;
        int x = centreX - (width >> 1) + (column >> 1);
        for (int i = 0; i < row1.length; i++) {
            drawString(g, row1[i], x, y1, Graphics.TOP | Graphics.HCENTER);
            drawString(g, row2[i], x, y2, Graphics.TOP | Graphics.HCENTER);
            x += column;
        }
    }

    // one {start, end} pair per line; breaks at '\n' and at the last space that keeps the line in width
    public short[][] wrapLines(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines.addElement(new short[] {(short) start, (short) i});
                start = i + 1;
                space = -1;
            } else {
                if (text[i] == ' ') {
                    space = i;
                }
                if (space > start && width(text, start, i + 1) > width) {
                    lines.addElement(new short[] {(short) start, (short) space});
                    start = space + 1;
                    space = -1;
                }
            }
        }
        lines.addElement(new short[] {(short) start, (short) text.length});
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // The effects of the modes are not drawn: the text is static and every mode is done at once.
    public boolean drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int align, int firstLine, int count, byte mode) {
        if ((align & Graphics.RIGHT) != 0) {
            x += width;
        } else if ((align & Graphics.HCENTER) != 0) {
            x += width >> 1;
        }
        int last = Math.min(firstLine + count, lines.length);
        for (int i = firstLine; i < last; i++) {
            drawLine(g, text, lines[i][0], lines[i][1], x, y, align, false);
            y += height + lineSpacing;
        }
        return true;
    }

    public boolean drawBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor, byte mode) {
        short[][] lines = wrapLines(text, w);
        int textHeight = lines.length * (height + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - textHeight) >> 1;
        }
        return drawLines(g, text, lines, x, y, w, anchor, 0, lines.length, mode);
    }

    public boolean drawStringBox(Graphics g, String s, int x, int y, int w, int h, int anchor, byte mode) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += h >> 1;
        }
        drawString(g, s, x, y, anchor);
        return true;
    }
}
