package module.ekernel.input;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key mapping and how long a key stays in the state. */
public class InputTest {

    @Test
    public void keyCodesGiveTheGameKeyStates() {
        int[] codes = { Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
                Canvas.KEY_NUM8, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM3,
                Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR, -6, -7, Canvas.KEY_POUND };
        int[] states = { 4, 1, 16, 2, 8, 512, 1024, 4096, 32768, 131072, 256, 262144, 524288, 0 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals(states[i], InputHandler.keyState(codes[i], 0));
        }
        // MicroEmulator gives '1' the game action GAME_A: the digit wins
        assertEquals(1024, InputHandler.keyState(Canvas.KEY_NUM1, Canvas.GAME_A));
        int[] actions = { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE };
        for (int i = 0; i < actions.length; i++) {
            assertEquals(1 << i, InputHandler.keyState(-1 - i, actions[i]));
        }
    }

    @Test
    public void pressStaysUntilClearedOrReleasedAndFrameEnds() {
        InputManager m = new InputManager();
        m.press(16);
        m.endFrame();
        assertEquals(16, m.getKeyState()); // held
        m.release(16);
        assertEquals(16, m.getKeyState()); // a tap is seen for one frame
        m.endFrame();
        assertEquals(0, m.getKeyState());
        m.press(2);
        m.press(8);
        m.release(2); // not the key in the state
        m.endFrame();
        assertEquals(8, m.getKeyState());
        m.clearKeys();
        assertEquals(0, m.getKeyState());
    }
}
