package rpg.basic.util;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import module.ekernel.input.InputManager;
import rpg.extend.game.GameController;
import rpg.extend.game.GameTables;
import rpg.extend.gameUtils.GameDrawUtil;

/**
 * The game's shared helpers: random numbers, sin and cos of degrees scaled by 1024, the metrics
 * of the default font, outlined text, fills, wrapped and paged text, and the music: one MIDI
 * player that plays GameTables.musicPaths[clip] while sound is on.
 */
public class RandomUtil {
    public static int fontHeight;
    public static int lineHeight;
    /** Width of one Chinese character. */
    public static int charWidth;
    /** Height kept at the bottom of a list panel for its arrows: one line. */
    public static int arrowRowHeight;
    /** Spacing unit of the list arrows: one character. */
    public static int unitSize;

    private static final Random RANDOM = new Random();
    private static final int[] SINES = new int[360];

    private static boolean soundOn;
    private static Player player;
    private static int clip = -1;
    private static int loops;

    static {
        Font font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        lineHeight = fontHeight;
        charWidth = font.charWidth('中');
        arrowRowHeight = fontHeight;
        unitSize = charWidth;
        for (int i = 0; i < 360; i++) {
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /** 0 to n - 1 when positive, otherwise -(n - 1) to n - 1. */
    public static int randomInt(int n, boolean positive) {
        return positive ? RANDOM.nextInt(n) : RANDOM.nextInt() % n;
    }

    public static int sin(int degrees) {
        degrees %= 360;
        return SINES[degrees < 0 ? degrees + 360 : degrees];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** Darkens a rectangle with a checker of color, every other pixel. */
    public static void drawChecker(Graphics g, int x, int y, int w, int h, int color) {
        int[] rows = new int[w * 2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((i % w + i / w) & 1) == 0 ? 0xff000000 | color : 0;
        }
        g.setClip(0, 0, 240, 320);
        for (int j = 0; j < h; j += 2) {
            g.drawRGB(rows, 0, w, x, y + j, w, Math.min(2, h - j), true);
        }
    }

    /** Text in color with a one-pixel outline in outlineColor, anchored as Graphics.drawString. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws lines offset to offset + perPage - 1 of the text's own lines in the current colour,
     * each lineGap below the one before; true when the last line is among them.
     */
    public static boolean drawPagedText(Graphics g, String text, int offset, int perPage, int x, int y, int lineGap, int anchor) {
        String[] lines = splitLines(text, Integer.MAX_VALUE);
        for (int i = offset; i < offset + perPage && i < lines.length; i++) {
            g.drawString(lines[i], x, y + (i - offset) * (fontHeight + lineGap), anchor);
        }
        return offset + perPage >= lines.length;
    }

    /** The dark see-through panel behind a menu (style 0, the only one). */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        GameDrawUtil.applyDarkFill();
        GameDrawUtil.drawBufferB(g, x, y, w, h);
    }

    /** Sets the colour and level (0 to 100) of the screen fade. */
    public static void setFade(int color, int level) {
        GameDrawUtil.setFill(color, level, 1);
    }

    public static void drawFade(Graphics g, int x, int y, int w, int h) {
        GameDrawUtil.drawBufferA(g, x, y, w, h);
    }

    /** Breaks the text at each '\n' and after every charsPerLine characters. */
    public static String[] splitLines(String text, int charsPerLine) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        do {
            end = text.indexOf('\n', start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            do {
                int cut = Math.min(charsPerLine, part.length());
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut);
            } while (part.length() > 0);
            start = end + 1;
        } while (end >= 0);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static StringBuffer newBuffer() {
        return new StringBuffer();
    }

    public static int getTickCount() {
        return (int) System.currentTimeMillis();
    }

    public static void resetInput() {
        InputManager.getInstance().clearKeys();
    }

    public static void exitGame() {
        GameController.midlet.exit();
    }

    /** Plays GameTables.musicPaths[clip] loops times (-1 endless) once sound is on. */
    public static void playSound(int clip, int loops) {
        stopAllSound();
        RandomUtil.clip = clip;
        RandomUtil.loops = loops;
        resumeMusic();
    }

    /** Stops the music; a later resumeMusic does not bring it back. */
    public static void stopAllSound() {
        pauseMusic();
        clip = -1;
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on) {
            pauseMusic();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /** Stops the player while the game pauses or loads; resumeMusic starts the same music again. */
    public static void pauseMusic() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Starts the current music if sound is on and nothing plays. */
    public static void resumeMusic() {
        if (soundOn && player == null && clip >= 0) {
            try {
                player = Manager.createPlayer(RandomUtil.class.getResourceAsStream(GameTables.musicPaths[clip]), "audio/midi");
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                // A machine without a sound device refuses to play; the game goes on silent.
                e.printStackTrace();
            }
        }
    }
}
