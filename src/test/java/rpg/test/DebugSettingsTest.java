/*
 * Drives the start-up to the sound prompt and enters the eight-key direction sequence there. It
 * then edits three debug settings with soft keys and digits and continues into the world. The test
 * checks that level and gold took the set values, and that the chosen scene 0 is left through its
 * east exit into scene 1.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import module.ekernel.input.InputManager;
import rpg.basic.scene.Scene;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScreen;

/** The key sequence on the sound prompt opens the debug settings; their values apply on entry. */
public class DebugSettingsTest {

    @Test
    public void keySequenceOpensTheSettingsAndTheValuesApplyOnEntry() {
        Phone.start();
        assertTrue(Phone.until(() -> Phone.screen() == 11, 900)); // "是否开启声音"
        int[] sequence = { Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT,
                Phone.RIGHT, Phone.RIGHT };
        // Every key but the last leaves the prompt on screen 11; only the eighth switches to
        // screen 18.
        for (int i = 0; i < sequence.length - 1; i++) {
            Phone.press(sequence[i]);
            assertEquals(11, Phone.screen());
        }
        Phone.press(sequence[sequence.length - 1]);
        assertEquals(18, Phone.screen());
        Phone.press(Phone.LEFT_SOFT); // 场景切换 left at 0: scene 0
        Phone.press(Phone.NUM7); // 主角等级: 7
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        // Digits append to the value, so 3 then 0 gives 30, which becomes 3000 gold at 100 a unit.
        Phone.press(Phone.NUM3); // 人民币: 3, i.e. 300 gold
        Phone.press(Phone.NUM0); // then 30, i.e. 3000 gold
        assertEquals(0, GameScreen.settingValues[0]);
        assertEquals(7, GameScreen.settingValues[1]);
        assertEquals(30, GameScreen.settingValues[7]);
        Phone.press(Phone.RIGHT_SOFT); // 继续: straight into the world
        assertTrue(Phone.until(() -> Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == 0, 600));
        assertEquals(7, GameData.getInstance().getMember(0).getLevel());
        assertEquals(3000, GameData.getInstance().getGold());
        // Holding RIGHT walks the player. The key is cleared once state 0 is seen, so it does not
        // carry into the next scene.
        Phone.run(() -> InputManager.getInstance().press(Phone.RIGHT)); // through its exit east
        boolean left = Phone.until(() -> Phone.state() == 0, 100);
        Phone.run(() -> InputManager.getInstance().clearKeys());
        assertTrue(left);
        assertTrue(Phone.until(() -> Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == 1, 600));
    }
}
