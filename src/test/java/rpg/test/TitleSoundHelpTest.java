/*
 * Checks the sound, help, about and more-games entries of the title menu. open returns to the
 * title, steps right until the loader's menuIndex equals the entry and fires. Each test then
 * asserts the screen reached: 12 for sound, 9 for help, 10 for about, 29 for more games. After
 * each answer the tests check the title screen (3) again.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.GameScreen;
import rpg.extend.gameUtils.GameDrawUtil;

/** The title menu's sound switch, help and about, and more games, played on the phone. */
public class TitleSoundHelpTest {

    private static void open(int entry) {
        Phone.title();
        while (((Integer) Phone.get(GameController.getInstance().getLoader(), "menuIndex")).intValue() != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void soundEntrySwitchesTheMusicOnAndOff() {
        open(3);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.LEFT); // 开
        Phone.press(Phone.FIRE);
        assertTrue(RandomUtil.isSoundOn());
        // Turning sound on sets RandomUtil's private clip to 0 (the title music). Turning it off
        // leaves the player field null.
        assertEquals(new Integer(0), Phone.get(RandomUtil.class, "clip")); // the title music
        open(3);
        Phone.press(Phone.RIGHT); // 关
        Phone.press(Phone.FIRE);
        assertFalse(RandomUtil.isSoundOn());
        assertNull(Phone.get(RandomUtil.class, "player"));
    }

    @Test
    public void helpPagesAndAboutFitsOnePage() {
        Phone.title();
        // Leaves a white fade at 100 in place, and the help panel's first buffer pixel must still
        // not be white.
        Phone.run(() -> RandomUtil.setFade(0xffffff, 100)); // as the intro's last fade leaves it
        open(4);
        assertEquals(9, Phone.screen());
        int fill = GameDrawUtil.bufferA[0];
        assertTrue((fill & 0xffffff) != 0xffffff); // the panel's own fill, not white
        GameScreen screen = GameController.getInstance().getLoader();
        // A static array that the about screen rewrites later: params[0] reads 5 after open(5)
        // with no new lookup.
        int[] params = (int[]) Phone.get(GameScreen.class, "textParams");
        assertEquals(14, params[0]); // 14 lines, 9 a page: "1/2"
        assertEquals(9, params[1]);
        assertTrue(((String) Phone.get(screen, "textContent")).startsWith("方向键"));
        Phone.press(Phone.DOWN);
        // 14 lines with 9 per page: one DOWN moves the offset to 9, and a second DOWN leaves it at
        // 9 because no third page exists.
        assertEquals(new Integer(9), Phone.get(screen, "textOffset"));
        Phone.press(Phone.DOWN); // already on the last page
        assertEquals(new Integer(9), Phone.get(screen, "textOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        open(5);
        assertEquals(10, Phone.screen());
        assertEquals(5, params[0]); // one page: no page count
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
    }

    @Test
    public void moreGamesAsksThenHandsTheUrlToThePhone() {
        open(2);
        assertEquals(29, Phone.screen()); // "是否进入更多游戏"
        // No URL is requested before the answer or after "no". After "yes" the loader hands the
        // fixed address to the phone.
        assertNull(Phone.requestedUrl);
        Phone.press(Phone.RIGHT_SOFT); // no
        assertEquals(3, Phone.screen());
        assertNull(Phone.requestedUrl);
        open(2);
        Phone.press(Phone.LEFT_SOFT); // yes
        assertEquals("http://games.example/go", Phone.requestedUrl);
    }
}
