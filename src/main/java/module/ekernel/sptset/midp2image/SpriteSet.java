package module.ekernel.sptset.midp2image;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.utils.ResourceLoader;

/**
 * A set of frames of /res/spt.bin. Its entry is UTF-8 text, one line per frame or range of frames
 * ('#' starts a comment), a later line overriding an earlier one:
 *   F W H [RRGGBB]     frame F is a flat W x H rectangle
 *   F-G W H [RRGGBB]   frames F to G are
 * A frame is drawn from x, y to the right and down (anchor 0); bit 31 of the frame id mirrors it
 * to the left of x, bit 30 above y. Mode 1 keeps a set by id.
 */
public class SpriteSet {
    protected static final String PACK = "/res/spt.bin";
    private static final Hashtable cache = new Hashtable();

    private short[] widths;
    private short[] heights;
    private int[] colors;

    public static SpriteSet load(String path, int id, int mode) {
        Integer key = new Integer(id);
        SpriteSet set = (SpriteSet) cache.get(key);
        if (set == null || mode != 1) {
            try {
                set = new SpriteSet(ResourceLoader.readText(path, id));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (mode == 1) {
                cache.put(key, set);
            }
        }
        return set;
    }

    /** The set kept by id, loaded on first use. */
    public static SpriteSet get(int id) {
        return load(PACK, id, 1);
    }

    protected SpriteSet(String text) {
        Vector rows = new Vector();
        int count = 0;
        Vector lines = ResourceLoader.readLines(text);
        for (int l = 0; l < lines.size(); l++) {
            Vector split = ResourceLoader.split((String) lines.elementAt(l), ' ');
            int n = split.size();
            String[] words = new String[Math.max(4, n)];
            split.copyInto(words);
            int dash = words[0].indexOf('-');
            int first = Integer.parseInt(dash < 0 ? words[0] : words[0].substring(0, dash));
            int last = dash < 0 ? first : Integer.parseInt(words[0].substring(dash + 1));
            rows.addElement(new int[] { first, last, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    n > 3 ? Integer.parseInt(words[3], 16) : 0x808080 });
            count = Math.max(count, last + 1);
        }
        widths = new short[count];
        heights = new short[count];
        colors = new int[count];
        for (int r = 0; r < rows.size(); r++) {
            int[] row = (int[]) rows.elementAt(r);
            for (int f = row[0]; f <= row[1]; f++) {
                widths[f] = (short) row[2];
                heights[f] = (short) row[3];
                colors[f] = row[4];
            }
        }
    }

    public int getFrameWidth(int frame) {
        return widths[frame & 0xffff];
    }

    public int getFrameHeight(int frame) {
        return heights[frame & 0xffff];
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        fill(g, x, y, frame, anchor, 0xff);
    }

    /** Draws only inside the clip rectangle and keeps the clip it found; blend (0 or 100) does not change a flat frame. */
    public void drawFrameClipped(Graphics g, int x, int y, int frame, int anchor, int blend, int clipX, int clipY, int clipW, int clipH) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        drawFrame(g, x, y, frame, anchor);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /** Fills the frame with its colour at alpha 0..255; the anchor moves it as in Graphics.drawImage. */
    protected void fill(Graphics g, int x, int y, int frame, int anchor, int alpha) {
        int index = frame & 0xffff;
        int w = widths[index];
        int h = heights[index];
        if ((frame & 0x80000000) != 0) {
            x -= w;
        }
        if ((frame & 0x40000000) != 0) {
            y -= h;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // Only the part inside the clip is drawn: MicroEmulator's drawRGB does not clip.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (alpha >= 0xff) {
            g.setColor(colors[index]);
            g.fillRect(x, y, w, h);
        } else if (w > 0 && h > 0) {
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = alpha << 24 | colors[index];
            }
            g.drawRGB(rgb, 0, w, x, y, w, h, true);
        }
    }
}
