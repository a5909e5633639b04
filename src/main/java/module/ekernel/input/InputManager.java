package module.ekernel.input;

/**
 * The key state the game reads: the state of the one key pressed last (left 1, right 2, up 4,
 * down 8, fire 16, * 256, 0/1/3/7/9 512/1024/4096/32768/131072, left soft key 262144, right
 * soft key 524288) or 0. A press stays until the game clears it or the key is released; a
 * released key is dropped at the end of the next frame, so even a short tap is seen for a frame.
 */
public class InputManager {
    private static InputManager instance;
    private int keyState;
    private boolean released;

    public static InputManager getInstance() {
        if (instance == null) {
            instance = new InputManager();
        }
        return instance;
    }

    public int getKeyState() {
        return keyState;
    }

    public void clearKeys() {
        keyState = 0;
        released = false;
    }

    public void press(int state) {
        if (state != 0) {
            keyState = state;
            released = false;
        }
    }

    public void release(int state) {
        if (state == keyState) {
            released = true;
        }
    }

    /** Called after each frame: drops a key that was released. */
    public void endFrame() {
        if (released) {
            clearKeys();
        }
    }
}
