/*
 * Draws shared interface pieces for a 240 by 320 screen through static methods: framed panels,
 * bevel boxes, scroll bars, tab strips, title bars, portrait cards, a six-icon selection wheel,
 * labelled value bars and outlined item icons. Most methods reset the clip to the full screen
 * before their plain line drawing. Shared state is limited to the default panel geometry and the
 * wheel animation fields. setWheelTarget must run before stepWheel, which divides by the step
 * count it stored, while drawWheel draws the wheel at its target pose.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameTables;

public class UiRenderer {
    /**
     * These set the default panel for drawPanel: width 240 - 40 = 200 and height 320 - 15 - 5 =
     * 300. panelWidth can use panelX because static fields initialise in declaration order.
     */
    public static int panelX = 20;
    public static int panelY = 15;
    public static int panelWidth = 240 - panelX * 2;
    public static int panelHeight = 320 - panelY - 5;
    /**
     * These hold the references GameDrawUtil had when UiRenderer was initialised.
     */
    private static final SpriteSet hudSprites = GameDrawUtil.hudSprites;
    private static final SpriteSet digitSprites = GameDrawUtil.digitSprites;
    
    /**
     * This array runs parallel to selectedWheelIcons: slot i draws wheelIcons[i], or
     * selectedWheelIcons[i] when it is the selected slot. Both need six entries, spaced 60 angle
     * units apart.
     */
    private static int[] wheelIcons = new int[]{
        51, 58, 53, 49, 52, 50
    };
    
    private static int[] selectedWheelIcons = new int[]{
        55, 54, 56, 57, 48, 37
    };
    
    /**
     * Wheel animation state written by setWheelTarget. radiusStep and angleStep hold the whole
     * distance to travel, not a per-step amount.
     */
    private static int targetRadius;
    private static int targetAngle;
    private static int currentRadius;
    private static int currentAngle;
    private static int animSteps;
    private static int radiusStep;
    private static int angleStep;
    private static boolean reverseSpin;
    
    /**
     * Indexed by the iconIndex of drawIconBar, so that index must be 0 to 3.
     */
    private static final int[] buttonIcons = new int[]{
        43, 44, 58, 60
    };
    
    public static final int[] numberIconIds = new int[]{
        48, 49, 55, 54, 53, 52, 51, 50
    };
    
    /**
     * Constructing an instance only reapplies the panel fill through the static init.
     */
    public UiRenderer() {
        this.init();
    }
    
    /** The panels' own fill, whatever fill was set last (such as the intro's last fade). */
    public static void init() {
        fadeIn();
    }
    
    /**
     * fadeIn sets fill colour 0x1A3A19 and fadeOut sets black, both with the same remaining
     * arguments.
     */
    public static void fadeIn() {
        GameDrawUtil.setFill(0x1A3A19, 50, 1);
    }
    
    public static void fadeOut() {
        GameDrawUtil.setFill(0, 50, 1);
    }
    
    /**
     * Fills the default panel area, then draws three outlines at 0, 1 and 2 pixels outside its
     * edges in dark teal, pale green and near-black. The edges start inset from the corners, where
     * corner sprites cover the gaps. Frame 61 goes at the bottom right, and frame 6 is added at
     * the bottom left only when focused is true.
     */
    public static void drawPanel(Graphics graphics, boolean focused) {
        int inset = 3;
        GameDrawUtil.drawBufferA(graphics, panelX, panelY, panelWidth, panelHeight);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x12B4B);
        graphics.drawLine(panelX + inset, panelY, panelX + panelWidth - inset * 2, panelY);
        graphics.drawLine(panelX, panelY + inset, panelX, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + panelWidth, panelY + inset, panelX + panelWidth, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + inset, panelY + panelHeight, panelX + panelWidth - inset * 2, panelY + panelHeight);
        graphics.setColor(0xACD1AB);
        graphics.drawLine(panelX + inset, panelY - 1, panelX + panelWidth - inset * 2, panelY - 1);
        graphics.drawLine(panelX - 1, panelY + inset, panelX - 1, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + panelWidth + 1, panelY + inset, panelX + panelWidth + 1, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + inset, panelY + panelHeight + 1, panelX + panelWidth - inset * 2, panelY + panelHeight + 1);
        graphics.setColor(0x1C1F20);
        graphics.drawLine(panelX + inset, panelY - 2, panelX + panelWidth - inset * 2, panelY - 2);
        graphics.drawLine(panelX - 2, panelY + inset, panelX - 2, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + panelWidth + 2, panelY + inset, panelX + panelWidth + 2, panelY + panelHeight - inset * 2);
        graphics.drawLine(panelX + inset, panelY + panelHeight + 2, panelX + panelWidth - inset * 2, panelY + panelHeight + 2);
        hudSprites.drawFrame(graphics, panelX + hudSprites.getFrameWidth(12) - 2, panelY - 2, -2147483636, 0);
        hudSprites.drawFrame(graphics, panelX + panelWidth - hudSprites.getFrameWidth(12) + 3, panelY - 2, 12, 0);
        hudSprites.drawFrame(graphics, panelX + panelWidth - hudSprites.getFrameWidth(12) + 3, panelY + panelHeight + 3, 0x4000000C, 0);
        hudSprites.drawFrame(graphics, panelX + hudSprites.getFrameWidth(12) - 2, panelY + panelHeight + 3, -1073741812, 0);
        hudSprites.drawFrame(graphics, panelX + panelWidth - 20, panelY + panelHeight - 20, 61, 0);
        if (focused) {
            hudSprites.drawFrame(graphics, panelX + 20 - hudSprites.getFrameWidth(6), panelY + panelHeight - 20, 6, 0);
        }
    }
    
    /**
     * Draws the same three-layer outline as drawPanel around any rectangle, but with full-length
     * edges, no fill and sprites at all four corners.
     */
    public static void drawBevelBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x12B4B);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y, x, y + h);
        graphics.drawLine(x + w, y, x + w, y + h);
        graphics.drawLine(x, y + h, x + w, y + h);
        graphics.setColor(0xACD1AB);
        graphics.drawLine(x, y - 1, x + w, y - 1);
        graphics.drawLine(x - 1, y, x - 1, y + h);
        graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
        graphics.setColor(0x1C1F20);
        graphics.drawLine(x, y - 2, x + w, y - 2);
        graphics.drawLine(x - 2, y, x - 2, y + h);
        graphics.drawLine(x + w + 2, y, x + w + 2, y + h);
        graphics.drawLine(x, y + h + 2, x + w, y + h + 2);
        hudSprites.drawFrame(graphics, x - 2, y - 2, 2, 0);
        hudSprites.drawFrame(graphics, x + w + 3, y - 2, -2147483646, 0);
        hudSprites.drawFrame(graphics, x - 2, y + h + 3, 0x40000002, 0);
        hudSprites.drawFrame(graphics, x + w + 3, y + h + 3, -1073741822, 0);
    }
    
    /**
     * Draws the outline on three sides and a three-colour track on the right edge, capped top and
     * bottom, with a thumb whose top moves over h - 22 pixels. For example, h 100, value 4 and max
     * 9 give y + 3 + 78 * 4 / 8 = y + 42. A max of 1 or less keeps the thumb at the top and avoids
     * dividing by max - 1 = 0.
     */
    public static void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int value, int max) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x12B4B);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y, x, y + h);
        graphics.drawLine(x, y + h, x + w, y + h);
        graphics.setColor(0xACD1AB);
        graphics.drawLine(x, y - 1, x + w, y - 1);
        graphics.drawLine(x - 1, y, x - 1, y + h);
        graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
        graphics.setColor(0x1C1F20);
        graphics.drawLine(x, y - 2, x + w, y - 2);
        graphics.drawLine(x - 2, y, x - 2, y + h);
        graphics.drawLine(x, y + h + 2, x + w, y + h + 2);
        graphics.setColor(0x1C2A21);
        graphics.drawLine(x + w, y, x + w, y + h);
        graphics.setColor(0x079692);
        graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        graphics.setColor(0x69665C);
        graphics.drawLine(x + w + 2, y, x + w + 2, y + h);
        hudSprites.drawFrame(graphics, x - 2, y - 2, 2, 0);
        hudSprites.drawFrame(graphics, x - 2, y + h + 3, 0x40000002, 0);
        hudSprites.drawFrame(graphics, x + w - hudSprites.getFrameWidth(5) / 2 + 1, y - 3, 5, 0);
        hudSprites.drawFrame(graphics, x + w - hudSprites.getFrameWidth(5) / 2 + 1, y + h + 4, 0x40000005, 0);
        if (max > 1) {
            hudSprites.drawFrame(graphics, x + w - hudSprites.getFrameWidth(10) / 2 + 2, y + 3 + (h - 22) * value / (max - 1), 10, 0);
        } else {
            hudSprites.drawFrame(graphics, x + w - hudSprites.getFrameWidth(10) / 2 + 2, y + 3, 10, 0);
        }
    }
    
    /**
     * items needs at least one entry, because items[0] is always drawn. Each tab is sized for two
     * characters: tabWidth = 7 + 2 * charWidth, and x advances by tabWidth plus the separator
     * frame width per tab.
     */
    public static void drawTabs(Graphics g,int x, int y, String[] items, int index) {
        int i = 0;
        g.setClip(0, 0, 240, 320);
        int tabWidth = 7 + RandomUtil.charWidth * 2;
        int h = RandomUtil.fontHeight + 4;
        int margin = 20;
        g.setColor(0x74D0AF);
        g.drawLine(x, y, x, y + h);
        // The border length grows with items.length: with charWidth 12 and three tabs, tabWidth is
        // 31 and the top line runs 24 + 20 + (31 + 20) * 2 = 146 pixels.
        g.drawLine(x, y, x + RandomUtil.charWidth * 2 + margin + (tabWidth + margin) * (items.length - 1), y);
        g.drawLine(x, y + (h - 1), x + RandomUtil.charWidth * 2 + 10 + (tabWidth + 20) * (items.length - 1), y + (h - 1));
        g.setColor(0x0F0D0B);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x, y - 1, x + RandomUtil.charWidth * 2 + margin + (tabWidth + margin) * (items.length - 1), y - 1);
        g.drawLine(x, y + h, x + RandomUtil.charWidth * 2 + 10 + (tabWidth + 20) * (items.length - 1), y + h);
        // The selected tab goes through RandomUtil.drawText in red and white, and other tabs are
        // plain green. An index outside 0 to items.length - 1 highlights no tab.
        if (index == 0) {
            RandomUtil.drawText(g, items[0], x + 7, y + 2, 4 | 0x10, 0xFF0000, 0xFFFFFF);
        } else {
            g.setColor(0x5FF46D);
            g.drawString(items[0], x + 7, y + 2, 4 | 0x10);
        }
        hudSprites.drawFrame(g, x + RandomUtil.charWidth * 2 + 10 + hudSprites.getFrameWidth(1), y - 1, -2147483647, 0);
        for (i = 1; i < items.length; ++i) {
            // Each further tab starts tabWidth plus one separator width to the right, and its
            // separator is drawn at its right end.
            x = x + tabWidth + hudSprites.getFrameWidth(1);
            g.setClip(0, 0, 240, 320);
            if (index == i) {
                RandomUtil.drawText(g, items[i], x + 7, y + 2, 4 | 0x10, 0xFF0000, 0xFFFFFF);
            } else {
                g.setColor(0x5FF46D);
                g.drawString(items[i], x + 10, y + 2, 4 | 0x10);
            }
            hudSprites.drawFrame(g, x + tabWidth + hudSprites.getFrameWidth(1), y - 1, -2147483647, 0);
        }
    }
    
    /**
     * Draws a bar centred on x 120, with height taken from frame 1. The top line pair spans x 68
     * to 172 and the bottom pair x 75 to 165, end caps sit at x 60 and 180, and the title is drawn
     * HCENTER | TOP between them.
     */
    public static void drawTitleBar(Graphics graphics, int y, String title) {
        int marginX = 60;
        int height = hudSprites.getFrameHeight(1);
        int arrowMargin = 8;
        int arrowInset = 15;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x161A16);
        graphics.drawLine(marginX + arrowMargin, y, 240 - marginX - arrowMargin, y);
        graphics.drawLine(marginX + arrowInset, y + height, 240 - marginX - arrowInset, y + height);
        graphics.setColor(0x74D0AF);
        graphics.drawLine(marginX + arrowMargin, y + 1, 240 - marginX - arrowMargin, y + 1);
        graphics.drawLine(marginX + arrowInset, y + height - 1, 240 - marginX - arrowInset, y + height - 1);
        RandomUtil.drawText(graphics, title, 120, y + 4, 1 | 0x10, 0x12B4B, 0xEBF57B);
        hudSprites.drawFrame(graphics, marginX, y, 1, 0);
        hudSprites.drawFrame(graphics, 240 - marginX, y, -2147483647, 0);
    }
    
    /**
     * Frame 0 is the card background, centred horizontally. A portraitId of 0 to 3 picks a
     * portrait frame with its own offset inside the card, and any other id draws none. The side
     * arrows use a fixed y of 100 whatever y is. The name and skill strip at y + 90 is drawn only
     * when both strings are non-null.
     */
    public static void drawPortraitDialog(Graphics graphics, int y, int portraitId, String name, String skill) {
        int panelW = hudSprites.getFrameWidth(0);
        int panelX2 = (240 - panelW) / 2;
        int portraitOffset = 0;
        int arrowY = 100;
        int statsOffset = arrowY - 10;
        hudSprites.drawFrame(graphics, panelX2, y, 0, 0);
        switch (portraitId) {
            case 0: {
                GameDrawUtil.digitSprites.drawFrame(graphics, panelX2 + 18, y + 15, 39, 0);
                break;
            }
            case 1: {
                GameDrawUtil.digitSprites.drawFrame(graphics, panelX2 + 13, y + 18, 40, 0);
                break;
            }
            case 2: {
                GameDrawUtil.digitSprites.drawFrame(graphics, panelX2 + 30, y + 22, 42, 0);
                break;
            }
            case 3: {
                GameDrawUtil.digitSprites.drawFrame(graphics, panelX2 + 18, y + 18, 41, 0);
                break;
            }
        }
        hudSprites.drawFrame(graphics, panelX2 - 20, arrowY, 17, 0);
        hudSprites.drawFrame(graphics, 240 - panelX2 + 20, arrowY, -2147483631, 0);
        if (name != null && skill != null) {
            hudSprites.drawFrame(graphics, panelX2 + 15, y + statsOffset, 21, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(panelX2 + 35, y + statsOffset, 60, hudSprites.getFrameHeight(21));
            graphics.setColor(0x85EFC9);
            graphics.drawLine(panelX2 + 35, y + statsOffset + 1, panelX2 + 95, y + statsOffset + 1);
            graphics.setColor(0x149375);
            graphics.drawLine(panelX2 + 35, y + statsOffset + hudSprites.getFrameHeight(21) - 2, panelX2 + 95, y + statsOffset + hudSprites.getFrameHeight(21) - 2);
            hudSprites.drawFrame(graphics, panelX2 + panelW - hudSprites.getFrameWidth(20), y + statsOffset + hudSprites.getFrameHeight(21) - hudSprites.getFrameHeight(20), -2147483628, 0);
            hudSprites.drawFrame(graphics, panelX2 + panelW - hudSprites.getFrameWidth(20), y + statsOffset + hudSprites.getFrameHeight(21) - hudSprites.getFrameHeight(20), 20, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(name, panelX2 + 55, y + statsOffset + 2, 1 | 0x10);
            graphics.drawString(skill, panelX2 + 100, y + statsOffset - 2, 1 | 0x10);
        }
    }
    
    /**
     * Uses the target radius and angle, so it shows the settled pose rather than the animation.
     * Slot i sits at angle targetAngle + 60 * i; x adds the sine and y subtracts the cosine, both
     * scaled by radius / 1024, and each icon is centred on that point by half its frame size. The
     * local angleStep hides the static field.
     */
    public static void drawWheel(Graphics graphics, int centerX, int centerY, int selectedIndex) {
        int radius = targetRadius;
        int angleOffset = targetAngle;
        int angleStep = 60;
        int i = 0;
        int iconX = 0;
        int sin = 0;
        int cos = 0;
        hudSprites.drawFrame(graphics, centerX - hudSprites.getFrameWidth(19) / 2, centerY - hudSprites.getFrameHeight(19) / 2, 19, 0);
        for (i = 0; i < wheelIcons.length; ++i) {
            sin = RandomUtil.sin(angleOffset + angleStep * i) * radius / 1024;
            cos = RandomUtil.cos(angleOffset + angleStep * i) * radius / 1024;
            if (i == selectedIndex) {
                iconX = centerX + sin - hudSprites.getFrameWidth(selectedWheelIcons[selectedIndex]) / 2;
                int iconY = centerY - cos - hudSprites.getFrameHeight(selectedWheelIcons[selectedIndex]) / 2;
                hudSprites.drawFrame(graphics, iconX, iconY, selectedWheelIcons[selectedIndex], 0);
                continue;
            }
            iconX = centerX + sin - hudSprites.getFrameWidth(wheelIcons[i]) / 2;
            int iconY = centerY - cos - hudSprites.getFrameHeight(wheelIcons[i]) / 2;
            hudSprites.drawFrame(graphics, iconX, iconY, wheelIcons[i], 0);
        }
    }
    
    /**
     * steps must be nonzero because stepWheel divides by it. reverse selects which side the clamps
     * in stepWheel test: true when radius and angle grow toward the target, false when they
     * shrink.
     */
    public static void setWheelTarget(int radius, int angle, int startRadius, int startAngle, int steps, boolean reverse) {
        targetRadius = radius;
        targetAngle = angle;
        currentRadius = startRadius;
        currentAngle = startAngle;
        animSteps = steps;
        radiusStep = targetRadius - currentRadius;
        angleStep = targetAngle - currentAngle;
        reverseSpin = reverse;
    }
    
    // Advances the wheel one animation step; true once the target radius is reached.
    public static boolean stepWheel(Graphics graphics, int centerX, int centerY) {
        int radius = targetRadius;
        int angleTarget = targetAngle;
        int angleStep = 60;
        int i = 0;
        int iconX = 0;
        int sin = 0;
        int cos = 0;
        // Each call moves by the whole distance divided by animSteps, and integer division rounds
        // toward zero, so the clamps catch the overshoot. For example, shrinking from radius 80 to
        // 40 in 3 steps moves -13 per call, giving 67, 54, 41 and then 28, which clamps to 40 on
        // the fourth call.
        currentRadius += radiusStep / animSteps;
        // The class name selects the static field, because the local angleStep holds the fixed
        // 60-unit slot spacing.
        currentAngle += UiRenderer.angleStep / animSteps;
        if (reverseSpin) {
            if (currentAngle > angleTarget) {
                currentAngle = angleTarget;
            }
            if (currentRadius >= radius) {
                currentRadius = radius;
            }
        } else {
            if (currentAngle < angleTarget) {
                currentAngle = angleTarget;
            }
            if (currentRadius < radius) {
                currentRadius = radius;
            }
        }
        // Unlike drawWheel, every icon uses its unselected frame together with the animated radius
        // and angle.
        for (i = 0; i < wheelIcons.length; ++i) {
            sin = RandomUtil.sin(currentAngle + angleStep * i) * currentRadius / 1024;
            cos = RandomUtil.cos(currentAngle + angleStep * i) * currentRadius / 1024;
            iconX = centerX + sin - hudSprites.getFrameWidth(wheelIcons[i]) / 2;
            int iconY = centerY - cos - hudSprites.getFrameHeight(wheelIcons[i]) / 2;
            hudSprites.drawFrame(graphics, iconX, iconY, wheelIcons[i], 0);
        }
        // Only the radius decides completion, so the angle may still be short of its target when
        // this returns true.
        if (currentRadius == radius) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the button icon, the bar background from frame 0, and the anim frame clipped to
     * current / max of its width, so max must be nonzero. For example, a 60-pixel frame at 30 of
     * 120 shows 15 pixels. Every digit is measured at the width of frame 45.
     */
    public static void drawIconBar(Graphics graphics, int x, int y, int current, int max, int iconIndex, int anim) {
        int curDigits = GameDrawUtil.countDigits(current);
        int curWidth = curDigits * GameDrawUtil.digitSprites.getFrameWidth(45);
        int maxDigits = GameDrawUtil.countDigits(max);
        int maxWidth = maxDigits * GameDrawUtil.digitSprites.getFrameWidth(45);
        int slashWidth = GameDrawUtil.digitSprites.getFrameWidth(56);
        int slashGap = 3;
        int iconGap = 5;
        int totalWidth = curWidth + maxWidth + slashWidth + slashGap;
        GameDrawUtil.digitSprites.drawFrame(graphics, x, y, buttonIcons[iconIndex], 0);
        int iconW = GameDrawUtil.digitSprites.getFrameWidth(buttonIcons[iconIndex]);
        int barX = x + iconW + iconGap;
        digitSprites.drawFrame(graphics, barX, y, 0, 0);
        digitSprites.drawFrameClipped(graphics, barX, y, anim, 0, 100, barX, y, digitSprites.getFrameWidth(anim) * current / max, digitSprites.getFrameHeight(anim));
        int textY = y + 1;
        // This centres the current/max text on the anim frame, working positions from the right.
        // With 2 and 3 digits 6 wide, a slash 5 wide and a 60-wide frame, totalWidth is 12 + 18 +
        // 5 + 3 = 38 and extra is 11. maxX is then barX + 49 and slashX is maxX - 26.
        int extra = (digitSprites.getFrameWidth(anim) - totalWidth) / 2;
        int maxX = barX + extra + totalWidth;
        GameDrawUtil.drawNumberWith(graphics, GameDrawUtil.digitSprites, maxX, textY, max, 45, false);
        int slashX = maxX - (maxWidth + slashWidth + slashGap);
        GameDrawUtil.digitSprites.drawFrame(graphics, slashX, textY, 56, 0);
        GameDrawUtil.drawNumberWith(graphics, GameDrawUtil.digitSprites, slashX, textY, current, 45, false);
    }
    
    /**
     * The frame comes from GameTables.iconFrames[id], so id must index both SpriteSet.get and that
     * table. The icon is inset 2 pixels. The black outline is drawn first, then the coloured one
     * (yellow when selected) one pixel inside it.
     */
    public static void drawBorderedIcon(Graphics graphics, int x, int y, int id, boolean selected) {
        SpriteSet sprite = SpriteSet.get(id);
        // Width and height come from the same frame that is drawn, so both outlines fit that icon.
        int w = sprite.getFrameWidth(GameTables.iconFrames[id]);
        int h = sprite.getFrameHeight(GameTables.iconFrames[id]);
        sprite.drawFrame(graphics, x + 2, y + 2, GameTables.iconFrames[id], 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawRect(x,y,w+2,h+2);
        if (selected) {
            graphics.setColor(0xF2FF27);
        } else {
            graphics.setColor(0x83EDC7);
        }
        graphics.drawRect(x+1,y+1,w+1,h+1);
    }
}
