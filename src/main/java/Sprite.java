import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite block: frames, animations and palettes; a block used as a font also draws text.
 *
 * Block format (all numbers unsigned bytes unless said otherwise):
 *   u8 frameCount
 *   frameCount times: u8 width, u8 height, s8 offsetX, s8 offsetY
 *       (the frame's anchor offset: drawn at x, y its top-left corner is x + offsetX, y + offsetY)
 *   u8 animCount
 *   animCount times: u8 n, then n times u8 frame index
 *   u8 paletteCount (at least 1)
 *   paletteCount times: u32 big-endian colour 0xRRGGBB
 * A font block has the same layout; its palettes are the text colours.
 *
 * The art is missing: a frame is a flat box of its size in the palette's colour. Flag bit 1
 * mirrors the box around the anchor horizontally, bit 2 vertically. Text is drawn with a MIDP
 * system font. In a string, '\n' breaks the line and '\u0001' followed by a char c switches to
 * palette c (c == 0 goes back to the colour the string started with). An empty line takes half
 * a line's height. '\u00b0' is no letter: it keeps room for an icon drawn over it (the message
 * panel's marker, the summary's coins).
 */
public class Sprite {
    public static byte[] rawData;
    /** [0]: number of lines of the last wrapText. */
    public static int[] lineCounts = new int[1];
    /** End of the last drawn text line: x after its last character, y of its bottom. */
    public static int textEndX;
    public static int textEndY;
    /** Width of the widest line of the last measure. */
    public static int measuredWidth;
    private static Graphics target;
    /** Line starts and ends (pairs) of the last wrapText. */
    private static short[] lines;
    private static int[] box = new int[4];

    private byte[] frameW, frameH, offX, offY;
    private byte[][] anims;
    private int[] palettes;
    public int paletteCount;
    public int currentPalette;
    private int color;
    /** Prepared frame images, by palette then frame: a flat box is its colour, {0xRR, 0xGGBB}. */
    public short[][][] frames;
    /** Kept by releaseFrames. */
    public boolean persistent;
    /** 0x4000: draw frames without keeping their images. */
    public int flags;
    public int lineSpacing;
    private int spacing;
    private Font face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static Graphics getGraphics() {
        return target;
    }

    public void load(byte[] d, int p) {
        int n = d[p++] & 0xff;
        frameW = new byte[n];
        frameH = new byte[n];
        offX = new byte[n];
        offY = new byte[n];
        for (int i = 0; i < n; i++) {
            frameW[i] = d[p++];
            frameH[i] = d[p++];
            offX[i] = d[p++];
            offY[i] = d[p++];
        }
        anims = new byte[d[p++] & 0xff][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new byte[d[p++] & 0xff];
            System.arraycopy(d, p, anims[i], 0, anims[i].length);
            p += anims[i].length;
        }
        paletteCount = d[p++] & 0xff;
        palettes = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++, p += 4) {
            palettes[i] = (d[p] & 0xff) << 24 | (d[p + 1] & 0xff) << 16 | (d[p + 2] & 0xff) << 8 | d[p + 3] & 0xff;
        }
        setPalette(0);
    }

    /** Makes this the bold font (menus and titles). */
    public void initFont() {
        face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** A palette past the block's count falls back to palette 0. */
    private int palette(int p) {
        return p < paletteCount ? p : 0;
    }

    public void setPalette(int p) {
        currentPalette = p;
        color = palettes[palette(p)];
    }

    public int getColor() {
        return color;
    }

    public void setColor(int c) {
        color = c;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int s) {
        spacing = s;
    }

    /** A character's width plus the spacing; a space keeps its width, so narrowed words stay apart. */
    private int advance(char c) {
        return c == '\u00b0' ? 6 : face.charWidth(c) + (c == ' ' ? 0 : spacing);
    }

    public int getLineHeight() {
        return face.getHeight();
    }

    public int getFrameCount() {
        return frameW.length;
    }

    public int getFrameWidth(int f) {
        return frameW[f] & 0xff;
    }

    public int getFrameHeight(int f) {
        return frameH[f] & 0xff;
    }

    public int getAnimLength(int a) {
        return anims[a].length;
    }

    public int getAnimFrame(int a, int i) {
        return anims[a][i % anims[a].length] & 0xff;
    }

    /** Image used by a module of a frame: this format has one image, the frame itself. */
    public int indexAt(int f, int module) {
        return f;
    }

    /** Sets out[image] = value for the images of the first modules of frame f. */
    public void readInto(int f, int value, int modules, byte[] out) {
        for (int m = 0; m < modules; m++) {
            out[indexAt(f, m)] = (byte) value;
        }
    }

    /** Prepares the images of frames first..last (last -1: to the end) in palette p. */
    public void prepareFrames(int p, int first, int last, int unused) {
        p = palette(p);
        if (frames == null) {
            frames = new short[paletteCount][][];
        }
        if (frames[p] == null) {
            frames[p] = new short[frameW.length][];
        }
        int c = palettes[p];
        for (int f = first; f <= (last < 0 ? frameW.length - 1 : last); f++) {
            frames[p][f] = new short[] {(short) (c >> 16 & 0xff), (short) c};
        }
    }

    public boolean isPrepared() {
        for (int p = 0; frames != null && p < frames.length; p++) {
            if (frames[p] != null) {
                return true;
            }
        }
        return false;
    }

    public void releaseFrames(int p) {
        if (frames != null && !persistent) {
            frames[palette(p)] = null;
        }
    }

    /** Writes the frame's box x1, y1, x2, y2 (pixels, x2 and y2 exclusive) into r. */
    public void getFrameRect(int[] r, int f, int x, int y, int flip) {
        int w = frameW[f] & 0xff, h = frameH[f] & 0xff;
        r[0] = x + ((flip & 1) != 0 ? -offX[f] - w : offX[f]);
        r[1] = y + ((flip & 2) != 0 ? -offY[f] - h : offY[f]);
        r[2] = r[0] + w;
        r[3] = r[1] + h;
    }

    public void drawFrame(int f, int x, int y, int flip) {
        int p = palette(currentPalette);
        short[] image = frames != null && frames[p] != null ? frames[p][f] : null;
        if (image == null) {
            short[][] saved = frames != null ? frames[p] : null;
            prepareFrames(p, f, f, 0);
            image = frames[p][f];
            if ((flags & 0x4000) != 0) {
                if (saved == null) {
                    frames[p] = null;
                } else {
                    frames[p][f] = null;
                }
            }
        }
        getFrameRect(box, f, x, y, flip);
        target.setColor(image[0] << 16 | image[1] & 0xffff);
        target.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    public void drawAnimFrame(int a, int i, int x, int y, int flip) {
        drawFrame(getAnimFrame(a, i), x, y, flip);
    }

    /** Splits s into lines no wider than max: pairs of start and end offsets. */
    private short[] breakLines(String s, int max) {
        int len = s.length(), n = 0;
        short[] b = new short[2 * len + 2];
        for (int a = 0; len > 0;) {
            int e = a, space = -1, w = 0;
            while (e < len) {
                char c = s.charAt(e);
                if (c == '\n') {
                    break;
                }
                if (c == 1) {
                    e = e + 2 > len ? len : e + 2;
                    continue;
                }
                int cw = advance(c);
                if (w + cw > max && e > a) {
                    if (c != ' ' && space > a) {
                        e = space;
                    }
                    break;
                }
                if (c == ' ') {
                    space = e;
                }
                w += cw;
                e++;
            }
            b[n++] = (short) a;
            b[n++] = (short) e;
            if (e >= len) {
                break;
            }
            char c = s.charAt(e);
            a = c == '\n' || c == ' ' ? e + 1 : e;
            if (a >= len && c != '\n') {
                break;
            }
        }
        short[] r = new short[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    private int width(String s, int a, int e) {
        int w = 0;
        for (int i = a; i < e; i++) {
            char c = s.charAt(i);
            if (c == 1) {
                i++;
            } else {
                w += advance(c);
            }
        }
        return w;
    }

    private int escape(char c, int start) {
        return c == 0 ? start : palettes[palette(c)];
    }

    /** Draws lines first.. (at most max, -1: all) of s broken at b; anchor as in Graphics. */
    private void drawLines(String s, short[] b, int x, int y, int first, int max, int anchor) {
        int n = b.length / 2 - first, lh = getLineHeight() + lineSpacing, col = color;
        if (max >= 0 && max < n) {
            n = max;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= n * lh;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= n * lh / 2;
        }
        for (int i = 0; n > 0 && i < b[2 * first] - 1; i++) {
            if (s.charAt(i) == 1) {
                col = escape(s.charAt(++i), color);
            }
        }
        textEndX = x;
        textEndY = y;
        for (int l = first; l < first + n; l++) {
            int e = b[2 * l + 1], px = x, w = width(s, b[2 * l], e);
            boolean shown = false;
            if ((anchor & Graphics.HCENTER) != 0) {
                px -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                px -= w;
            }
            for (int i = b[2 * l]; i < e; i++) {
                char c = s.charAt(i);
                if (c == 1) {
                    if (++i < e) {
                        col = escape(s.charAt(i), color);
                    }
                    continue;
                }
                target.setColor(col);
                if (c != '\u00b0') {
                    target.drawChar(c, px, y, Graphics.LEFT | Graphics.TOP);
                }
                px += advance(c);
                shown = true;
            }
            textEndX = px;
            textEndY = y + getLineHeight();
            y += shown ? lh : lh / 2;
        }
    }

    /** Draws s with its own line breaks only. */
    public void drawString(String s, int x, int y, int anchor) {
        drawLines(s, breakLines(s, Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }

    /** Breaks s into lines of at most width pixels for drawWrappedText; sets lineCounts[0]. */
    public short[] wrapText(String s, int width) {
        lines = breakLines(s, width);
        lineCounts[0] = lines.length / 2;
        return lines;
    }

    /** Draws the lines of s as broken by wrapText (breaks null: by the last wrapText). */
    public void drawWrappedText(String s, short[] breaks, int x, int y, int first, int max, int anchor) {
        drawLines(s, breaks != null ? breaks : lines, x, y, first, max, anchor);
    }

    public void measure(byte[] text) {
        String s = new String(text);
        short[] b = breakLines(s, Integer.MAX_VALUE);
        measuredWidth = 0;
        for (int l = 0; l < b.length; l += 2) {
            measuredWidth = Math.max(measuredWidth, width(s, b[l], b[l + 1]));
        }
    }
}
