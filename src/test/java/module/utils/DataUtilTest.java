/*
 * Reads single numbered entries out of packed resource files. Text entries of /res/ani.bin are
 * read at the first, a middle and a late index, and an entry of /res/logoPng.bin with no data is
 * read next to one of the same pack decoded as an image.
 */
package module.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import rpg.test.Phone;

/** Reading entry N of a resource pack. */
public class DataUtilTest {

    @BeforeClass
    public static void phone() {
        Phone.device();
    }

    @Test
    public void readsTheFirstAMiddleAndTheLastEntry() throws Exception {
        assertTrue(ResourceLoader.readText("/res/ani.bin", 0).startsWith("# hero 0:"));
        assertTrue(ResourceLoader.readText("/res/ani.bin", 28).startsWith("# 28 "));
        assertTrue(ResourceLoader.readText("/res/ani.bin", 86).startsWith("# the storm"));
    }

    @Test
    public void aGapIsAnEmptyEntryAndAPngEntryIsAnImage() throws Exception {
        // Entry 13 comes back as a zero-length array rather than as null or an exception.
        assertEquals(0, DataUtil.loadEntry("/res/logoPng.bin", 13).length);
        assertEquals(160, ResourceUtil.loadImage("/res/logoPng.bin", 14).getWidth());
    }
}
