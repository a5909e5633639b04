package module.ekernel.animation;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.utils.ResourceLoader;

/**
 * An animation of /res/ani.bin. Its entry is UTF-8 text, one item per line ('#' starts a comment):
 *   frame W H X Y [RRGGBB]  the next frame: a flat W x H rectangle at X, Y from the anchor point
 *   action F F*N ...        the next action: the frame shown on each tick (F*N shows F for N ticks)
 *   hit L T R B             the hit box of the action above, in pixels from the anchor point
 *   body L T R B            the body box of the action above
 * The action argument of the draw calls picks the action with its low 16 bits; bit 31 mirrors
 * the frame across the anchor's x, bit 30 across its y. Mode 1 keeps an animation by id, mode 2
 * gives the caller a copy of its own.
 */
public class Animation {
    private static final String PACK = "/res/ani.bin";
    private static final Hashtable cache = new Hashtable();

    public boolean hasHitBoxes;
    public boolean hasBodyBoxes;
    public short[] hitLefts;
    public short[] hitRights;
    public short[] hitTops;
    public short[] hitBottoms;
    public short[] bodyLefts;
    public short[] bodyRights;
    public short[] bodyTops;
    public short[] bodyBottoms;
    /** Bounds of all frames around the anchor point. */
    public short minX;
    public short maxX;
    public short minY;
    public short maxY;
    public int width;
    public int height;
    /** Per action: the top of its first frame, from the anchor point. */
    public short[] offsets;

    /** Per frame: x, y, width and height. */
    private short[][] frames;
    private int[] colors;
    /** Per action: the frame of each tick. */
    private short[][] actions;

    public static Animation load(String path, int id, int mode) {
        Integer key = new Integer(id);
        Animation animation = (Animation) cache.get(key);
        if (animation == null || mode != 1) {
            try {
                animation = new Animation(ResourceLoader.readText(path, id));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (mode == 1) {
                cache.put(key, animation);
            }
        }
        return animation;
    }

    public static Animation load(int id) {
        return load(PACK, id, 1);
    }

    /** The animation kept by id, loaded on first use. */
    public static Animation get(int id) {
        return load(PACK, id, 1);
    }

    private Animation(String text) {
        Vector frameRows = new Vector();
        Vector actionRows = new Vector();
        Vector hitRows = new Vector();
        Vector bodyRows = new Vector();
        Vector lines = ResourceLoader.readLines(text);
        for (int l = 0; l < lines.size(); l++) {
            Vector words = ResourceLoader.split((String) lines.elementAt(l), ' ');
            String key = (String) words.elementAt(0);
            if (key.equals("frame")) {
                frameRows.addElement(words);
            } else if (key.equals("action")) {
                actionRows.addElement(words);
                hitRows.addElement(new short[4]);
                bodyRows.addElement(new short[4]);
            } else if (key.equals("hit")) {
                box((short[]) hitRows.lastElement(), words);
                hasHitBoxes = true;
            } else if (key.equals("body")) {
                box((short[]) bodyRows.lastElement(), words);
                hasBodyBoxes = true;
            }
        }

        frames = new short[frameRows.size()][];
        colors = new int[frames.length];
        minX = minY = Short.MAX_VALUE;
        maxX = maxY = Short.MIN_VALUE;
        for (int i = 0; i < frames.length; i++) {
            Vector words = (Vector) frameRows.elementAt(i);
            short[] f = frames[i] = new short[] { number(words, 3), number(words, 4), number(words, 1), number(words, 2) };
            colors[i] = words.size() > 5 ? Integer.parseInt((String) words.elementAt(5), 16) : 0x808080;
            minX = (short) Math.min(minX, f[0]);
            minY = (short) Math.min(minY, f[1]);
            maxX = (short) Math.max(maxX, f[0] + f[2]);
            maxY = (short) Math.max(maxY, f[1] + f[3]);
        }
        width = maxX - minX;
        height = maxY - minY;

        int count = actionRows.size();
        actions = new short[count][];
        offsets = new short[count];
        hitLefts = new short[count];
        hitTops = new short[count];
        hitRights = new short[count];
        hitBottoms = new short[count];
        bodyLefts = new short[count];
        bodyTops = new short[count];
        bodyRights = new short[count];
        bodyBottoms = new short[count];
        for (int i = 0; i < count; i++) {
            Vector ticks = new Vector();
            Vector words = (Vector) actionRows.elementAt(i);
            for (int w = 1; w < words.size(); w++) {
                String word = (String) words.elementAt(w);
                int star = word.indexOf('*');
                int repeat = star < 0 ? 1 : Integer.parseInt(word.substring(star + 1));
                Short frame = new Short(Short.parseShort(star < 0 ? word : word.substring(0, star)));
                for (int r = 0; r < repeat; r++) {
                    ticks.addElement(frame);
                }
            }
            actions[i] = new short[ticks.size()];
            for (int t = 0; t < actions[i].length; t++) {
                actions[i][t] = ((Short) ticks.elementAt(t)).shortValue();
            }
            offsets[i] = frames[actions[i][0]][1];
            short[] hit = (short[]) hitRows.elementAt(i);
            hitLefts[i] = hit[0];
            hitTops[i] = hit[1];
            hitRights[i] = hit[2];
            hitBottoms[i] = hit[3];
            short[] body = (short[]) bodyRows.elementAt(i);
            bodyLefts[i] = body[0];
            bodyTops[i] = body[1];
            bodyRights[i] = body[2];
            bodyBottoms[i] = body[3];
        }
    }

    /** Reads the four numbers of a hit or body line: left, top, right, bottom. */
    private static void box(short[] box, Vector words) {
        for (int i = 0; i < 4; i++) {
            box[i] = number(words, i + 1);
        }
    }

    private static short number(Vector words, int index) {
        return Short.parseShort((String) words.elementAt(index));
    }

    /** The number of actions. */
    public int getActionCount() {
        return actions.length;
    }

    /** The length of an action in ticks. */
    public short getFrameCount(int action) {
        return (short) actions[action].length;
    }

    public short getFrameLength(int action) {
        return getFrameCount(action);
    }

    public int getAction(int action) {
        return getFrameCount(action);
    }

    /** Draws tick frame of the action; blend (0 in every call) does not change a flat frame. */
    public void draw(Graphics g, int x, int y, int action, int frame, int blend) {
        fill(g, x, y, action, frame, 0xff);
    }

    /** Draws with alpha 0..255; the four values before it (0 in every call) are not used. */
    public void paintBlended(Graphics g, int x, int y, int action, int frame, int a, int b, int c, int d, int alpha) {
        fill(g, x, y, action, frame, alpha);
    }

    /** Draws only inside the clip rectangle and keeps the clip it found. */
    public void drawClipped(Graphics g, int x, int y, int flags, int frame, int blend, int clipX, int clipY, int clipW, int clipH) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        draw(g, x, y, flags, frame, blend);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /** Shake: draws offX, offY away, on the other side each time the offset grows by step. */
    public void drawShifted(Graphics g, int x, int y, int flags, int frame, int blend, int offX, int offY, int step, int alpha) {
        int side = ((offX + offY) / step & 1) == 0 ? 1 : -1;
        fill(g, x + side * offX, y + side * offY, flags, frame, alpha);
    }

    /** Frees a copy of its own (mode 2) that is no longer drawn. */
    public void release() {
        frames = null;
        actions = null;
    }

    private void fill(Graphics g, int x, int y, int action, int tick, int alpha) {
        int index = actions[action & 0xffff][tick];
        short[] f = frames[index];
        int w = f[2];
        int h = f[3];
        x = (action & 0x80000000) != 0 ? x - f[0] - w : x + f[0];
        y = (action & 0x40000000) != 0 ? y - f[1] - h : y + f[1];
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
