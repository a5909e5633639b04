package module.ekernel.container;

import javax.microedition.lcdui.Graphics;

/**
 * The game as GameContainer drives it: one paint per frame (the game reads its keys while it
 * paints), and a pause when the canvas is hidden.
 */
public interface Container {
    public void paint(Graphics g);

    public void pause();
}
