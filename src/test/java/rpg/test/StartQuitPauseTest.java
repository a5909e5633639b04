/*
 * Start, the intro, quitting and pausing are played through the phone harness, with tests run in
 * name order. In that order freshStart comes first, and it skips itself unless the phone still
 * shows the first start screen (27). midletEndsOnQuit ends the MIDlet and then calls Phone.title
 * again, so the pause test that follows has a running MIDlet.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameController;

/** Start, quit and pause, played on the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartQuitPauseTest {

    @Test
    public void freshStartReachesTitleThroughPromptAndIntro() {
        Phone.start();
        // the start screens run once per game: only a fresh JVM shows them
        Assume.assumeTrue(Phone.screen() == 27);
        // Waits through the logos and loading for screen 1, then for screen 11, the sound prompt.
        assertTrue(Phone.until(() -> Phone.screen() == 1, 300)); // logos, then "加载数据中"
        assertTrue(Phone.until(() -> Phone.screen() == 11, 600));
        // Answering no leaves sound off and moves to screen 2, the intro. Another right soft key
        // skips the intro to the title, screen 3.
        Phone.press(Phone.RIGHT_SOFT); // "no": sound stays off
        assertFalse(RandomUtil.isSoundOn());
        assertEquals(2, Phone.screen()); // the intro
        Phone.press(Phone.RIGHT_SOFT); // skips it
        assertEquals(3, Phone.screen());
    }

    @Test
    public void introBackOnItsLastFrameEndsItOnce() {
        Phone.title();
        Object loader = GameController.getInstance().getLoader();
        Phone.run(() -> {
            try {
                Field animation = loader.getClass().getDeclaredField("animation");
                animation.setAccessible(true);
                // Loads the animation the intro draws, so drawIntro can run outside its normal
                // path.
                animation.set(loader, Animation.load("/res/ani.bin", 86, 2)); // as the intro holds it
                String[] names = { "screenState", "sceneStep", "fadeY" };
                // Sets screenState 2, sceneStep 16 and fadeY 0 on the loader, then holds back and
                // calls drawIntro once on an offscreen 240 by 320 image. The keys are cleared
                // afterwards so the press does not carry into later frames.
                int[] values = { 2, 16, 0 }; // the intro's closing fade, at its last frame
                for (int i = 0; i < names.length; i++) {
                    Field f = loader.getClass().getDeclaredField(names[i]);
                    f.setAccessible(true);
                    f.setInt(loader, values[i]);
                }
                InputManager.getInstance().press(Phone.RIGHT_SOFT);
                Method intro = loader.getClass().getDeclaredMethod("drawIntro", Graphics.class);
                intro.setAccessible(true);
                intro.invoke(loader, Image.createImage(240, 320).getGraphics());
                InputManager.getInstance().clearKeys();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(3, Phone.screen());
    }

    @Test
    public void midletEndsOnQuit() {
        Phone.title();
        // Steps right through the title menu until entry 6, quit, is selected.
        while (((Integer) Phone.get(GameController.getInstance().getLoader(), "menuIndex"))
                .intValue() != 6) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.screen()); // "是否退出"
        Phone.press(Phone.LEFT_SOFT); // yes
        assertEquals(28, Phone.screen()); // the closing screen
        // The MIDlet keeps running on the closing screen (28) and ends only after the right soft
        // key.
        assertTrue(Phone.running());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.running());
        Phone.title(); // a new MIDlet for the tests that follow
    }

    @Test
    public void pauseShowsPauseScreenAndBackResumes() throws Exception {
        Phone.title();
        Phone.pause();
        Phone.frames(2);
        // While paused the controller is in state 5, and a resume alone does not leave it.
        assertEquals(5, Phone.state()); // paints "暂停游戏"
        Phone.resume();
        Phone.frames(2);
        assertEquals(5, Phone.state()); // still paused until back
        // Back returns the controller to state 0 on title screen 3.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.state());
        assertEquals(3, Phone.screen());
    }
}
