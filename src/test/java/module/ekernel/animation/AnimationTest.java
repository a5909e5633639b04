/*
 * Checks that the mirror bits in the frame argument move what a drawing covers. A hero animation's
 * strike action is drawn plain and with bit 31 set, and a sprite-set frame is drawn with bits 31
 * and 30 both set. Each test draws into a fresh 100x100 image and reads single pixels back.
 */
package module.ekernel.animation;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.test.Phone;

/** The mirror bits: bit 31 flips a frame across x, bit 30 across y. */
public class AnimationTest {

    @BeforeClass
    public static void phone() {
        Phone.device();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off the top byte drops alpha, so the tests compare the 24-bit RGB value only.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void heroStrikeIsDrawnOnTheOtherSideWhenMirrored() {
        Animation hero = Animation.get(0);
        assertEquals(8, hero.getFrameCount(7)); // strike: a 32x32 frame from x - 12
        Image plain = Image.createImage(100, 100);
        hero.draw(plain.getGraphics(), 50, 50, 7, 0, 0);
        Image mirrored = Image.createImage(100, 100);
        hero.draw(mirrored.getGraphics(), 50, 50, 7 | 0x80000000, 0, 0);
        // Plain, the colored pixel is at x 66, 16 right of the anchor at 50, and x 34, 16 left,
        // stays white. Mirrored, the two swap.
        assertEquals(0x3060c0, pixel(plain, 66, 40));
        assertEquals(0xffffff, pixel(plain, 34, 40));
        assertEquals(0x3060c0, pixel(mirrored, 34, 40));
        assertEquals(0xffffff, pixel(mirrored, 66, 40));
    }

    @Test
    public void spriteFrameMirroredOnBothAxesEndsAtThePoint() {
        Image image = Image.createImage(100, 100);
        SpriteSet.get(81).drawFrame(image.getGraphics(), 50, 50, 0xC000000C, 0); // a 10x10 corner
        assertEquals(0xacd1ab, pixel(image, 45, 45));
        assertEquals(0xffffff, pixel(image, 55, 55));
    }
}
