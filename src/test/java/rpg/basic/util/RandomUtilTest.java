/*
 * Checks text helpers and fixed-point trigonometry: line splitting, paged drawing that reports
 * whether the last line has been drawn, and sin and cos of whole degrees scaled so that 1.0 is
 * 1024.
 */
package rpg.basic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import rpg.test.Phone;

/** Wrapping, paging and the 1024 scale of sin and cos. */
public class RandomUtilTest {

    @BeforeClass
    public static void phone() {
        Phone.device();
    }

    @Test
    public void linesBreakAtNewlinesAndAfterCharsPerLine() {
        // At 2 characters a line, 一二三四五 breaks into 一二, 三四 and 五, and the newline puts 六 on a line
        // of its own.
        assertArrayEquals(new String[] { "一二", "三四", "五", "六" }, RandomUtil.splitLines("一二三四五\n六", 2));
    }

    @Test
    public void pagedTextIsDoneOnlyOnThePageWithTheLastLine() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The text has three lines. Only the call whose third argument is 2 reaches c, the last
        // line, and returns true.
        assertFalse(RandomUtil.drawPagedText(g, "a\nb\nc", 0, 2, 120, 80, 6, Graphics.TOP | Graphics.HCENTER));
        assertTrue(RandomUtil.drawPagedText(g, "a\nb\nc", 2, 2, 120, 80, 6, Graphics.TOP | Graphics.HCENTER));
    }

    @Test
    public void sinAndCosOfDegreesAreScaledBy1024() {
        assertEquals(1024, RandomUtil.sin(90));
        assertEquals(512, RandomUtil.sin(30));
        assertEquals(-1024, RandomUtil.sin(-90));
        assertEquals(-1024, RandomUtil.cos(180));
        // 420 degrees wraps to 60, and cos 60 is 0.5, so the result is 512.
        assertEquals(512, RandomUtil.cos(420));
    }
}
