package rpg.extend.game;

import javax.microedition.midlet.MIDletStateChangeException;

import module.ekernel.container.BaseMidlet;
import module.ekernel.container.GameContainer;

/**
 * MIDlet for the RPG Game
 */
public class RPGGameMidlet extends BaseMidlet {

    /**
     * Static, so a later MIDlet instance reuses the controller created by the first
     * createController call.
     */
    private static GameController engine;

    /**
     * Create the game controller if it does not exist yet.
     */
    protected BaseMidlet createController() {
        if (engine == null)
            engine = GameController.create(this);
        return this;
    }

    /**
     * Register the game controller with the container.
     */
    protected void registerEngine(GameContainer container) {
        container.setController(engine);
    }

    public void exit() {
        try {
            // If destroyApp refuses with MIDletStateChangeException, notifyDestroyed is skipped
            // and the MIDlet keeps running.
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call the game controller to handle the pause signal.
     */
    public void pauseApp() {
        engine.pause();
    }
}
