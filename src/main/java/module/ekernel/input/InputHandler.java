package module.ekernel.input;

import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's key codes into the game's key states and feeds them to InputManager: the
 * number keys first (2, 4, 6, 8 and 5 act as up, left, right, down and fire), then the soft keys
 * (-6 left, -7 right, as MicroEmulator's devices send them), then the game actions.
 */
public class InputHandler {
    private static InputHandler instance;

    public static InputHandler getInstance() {
        if (instance == null) {
            instance = new InputHandler();
        }
        return instance;
    }

    public void keyPressed(int keyCode, int gameAction) {
        InputManager.getInstance().press(keyState(keyCode, gameAction));
    }

    public void keyReleased(int keyCode, int gameAction) {
        InputManager.getInstance().release(keyState(keyCode, gameAction));
    }

    /** The key state of a key code and its game action; 0 for a key the game does not use. */
    public static int keyState(int keyCode, int gameAction) {
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            return 512;
        case Canvas.KEY_NUM1:
            return 1024;
        case Canvas.KEY_NUM2:
            return 4;
        case Canvas.KEY_NUM3:
            return 4096;
        case Canvas.KEY_NUM4:
            return 1;
        case Canvas.KEY_NUM5:
            return 16;
        case Canvas.KEY_NUM6:
            return 2;
        case Canvas.KEY_NUM7:
            return 32768;
        case Canvas.KEY_NUM8:
            return 8;
        case Canvas.KEY_NUM9:
            return 131072;
        case Canvas.KEY_STAR:
            return 256;
        case -6:
            return 262144;
        case -7:
            return 524288;
        }
        switch (gameAction) {
        case Canvas.LEFT:
            return 1;
        case Canvas.RIGHT:
            return 2;
        case Canvas.UP:
            return 4;
        case Canvas.DOWN:
            return 8;
        case Canvas.FIRE:
            return 16;
        }
        return 0;
    }
}
