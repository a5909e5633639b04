package rpg.extend.script;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameController;

/**
 * The player's side of the script engine, as actors and battle units see it: whether a script
 * holds the game, and the graphics being painted.
 */
public class PlayerSession {

    private static PlayerSession instance;

    public static PlayerSession getInstance() {
        if (instance == null) {
            instance = new PlayerSession();
        }
        return instance;
    }

    public boolean isBusy() {
        return getEngine().isBusy();
    }

    public ScriptEngine getEngine() {
        return ScriptEngine.getInstance();
    }

    public static Graphics getGraphics() {
        return GameController.getGraphics();
    }
}
