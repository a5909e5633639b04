package module.ekernel.container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet of the engine. The first start lets the game create its controller, makes the
 * GameContainer, lets the game register the controller with it, shows it and starts its frame
 * loop. A later start (after pauseApp) shows the container again; the game leaves its own pause
 * screen by its back key.
 */
public abstract class BaseMidlet extends MIDlet implements ContainerHost {
    private GameContainer container;

    protected abstract BaseMidlet createController();

    protected abstract void registerEngine(GameContainer container);

    protected void startApp() throws MIDletStateChangeException {
        if (container == null) {
            BaseMidlet host = createController();
            container = new GameContainer();
            registerEngine(container);
            Display.getDisplay(host).setCurrent(container);
            container.start();
        } else {
            Display.getDisplay(this).setCurrent(container);
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        container.stop();
    }
}
