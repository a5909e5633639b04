package module.ekernel.sptset.midp2image;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import module.utils.ResourceLoader;

/**
 * A sprite set of /res/spt.bin loaded for one screen (the title menu, the intro pictures) and
 * dropped with it, so not kept by id.
 */
public class SpriteSheet extends SpriteSet {

    private SpriteSheet(String text) {
        super(text);
    }

    public static SpriteSheet load(int id) {
        try {
            return new SpriteSheet(ResourceLoader.readText(PACK, id));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getWidth(int frame) {
        return getFrameWidth(frame);
    }

    public int getHeight(int frame) {
        return getFrameHeight(frame);
    }

    public void draw(Graphics g, int x, int y, int frame, int anchor) {
        drawFrame(g, x, y, frame, anchor);
    }

    /** Draws at alpha 0..255; the three values before it (0 in the call) are not used. */
    public void drawAlpha(Graphics g, int x, int y, int frame, int anchor, int a, int b, int c, int alpha) {
        fill(g, x, y, frame, anchor, alpha);
    }
}
