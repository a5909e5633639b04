package rpg.extend.gLogo;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import module.utils.ResourceUtil;
import rpg.basic.util.RandomUtil;

/**
 * Plays the start logos: the first count images of /res/logo.bin, each centred on white for
 * 1700 ms from the start time. The sequence is finished after the last one, or as soon as the
 * listener gives an exit code (a soft key).
 */
public class LogoPlayer {
    private static final int SHOW_MS = 1700;
    private Image[] logos;
    private LogoListener listener;
    private int startTime;
    private int width;
    private int height;
    private boolean finished;

    public static LogoPlayer create(int count, LogoListener listener, int timeMs, int width,
            int height, MIDlet midlet) {
        LogoPlayer player = new LogoPlayer();
        player.logos = new Image[count];
        for (int i = 0; i < count; i++) {
            // A failed image is reported and left null, as GameScreen.loadLogoImages does.
            try {
                player.logos[i] = ResourceUtil.loadImage("/res/logo.bin", i);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        player.listener = listener;
        player.startTime = timeMs;
        player.width = width;
        player.height = height;
        return player;
    }

    public void render(Graphics g) {
        int index = (RandomUtil.getTickCount() - startTime) / SHOW_MS;
        if (listener.getExitCode() != 0 || index >= logos.length) {
            finished = true;
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(logos[index], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public boolean isFinished() {
        return finished;
    }
}
