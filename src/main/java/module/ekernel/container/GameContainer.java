package module.ekernel.container;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputHandler;
import module.ekernel.input.InputManager;

/**
 * The full-screen 240x320 canvas the game runs on. Its thread repaints it about 15 times a
 * second; each paint hands the Graphics to the registered Container and then ends the frame for
 * the key state. Key presses and releases go to InputHandler.
 */
public class GameContainer extends Canvas implements Runnable {
    private static final int FRAME_MS = 1000 / 15;
    private Container controller;
    private boolean running;

    public GameContainer() {
        setFullScreenMode(true);
    }

    public void setController(Container controller) {
        this.controller = controller;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        controller.paint(g);
        InputManager.getInstance().endFrame();
    }

    protected void keyPressed(int keyCode) {
        InputHandler.getInstance().keyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        InputHandler.getInstance().keyReleased(keyCode, getGameAction(keyCode));
    }

    protected void hideNotify() {
        controller.pause();
    }
}
