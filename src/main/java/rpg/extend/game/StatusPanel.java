/*
 * Draws the battle status panel for up to three party units. paint draws a panel from panelY to
 * the bottom of a 240x320 screen, five action icons, and HP, MP and rage bars plus the level of
 * the unit at currentIndex. Units are registered with addUnit in slot order, each with its id, and
 * their displayed bar values start at the unit's real values. highlightUnit raises one icon and
 * calls animateBars, which chooses currentIndex and moves each displayed value toward the unit's
 * real value by up to 99 per call. One instance is shared through getInstance, and currentIndex
 * and active are static.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import rpg.basic.util.RandomUtil;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

class StatusPanel {
    /**
     * Slots 0..unitCount-1 are in use. clearUnits leaves the entries set and only resets
     * unitCount.
     */
    private BattleUnit[] units = new BattleUnit[3];
    private int unitCount;
    /**
     * For each slot, the displayed HP, MP and rage, which lag behind the unit's real values while
     * animating.
     */
    private int[][] unitStats;
    private int panelY;
    private int textX;
    private int textY;
    private int level;
    private int faction;
    /**
     * factionFrames and factionOffsets are both indexed by faction, so only faction values 0..3 can
     * be drawn.
     */
    private int[] factionFrames = new int[]{39, 40, 42, 41};
    private int[] factionOffsets = new int[]{-8, 0, 10, 0};
    /**
     * Decides how animateBars picks currentIndex: true walks past dead units, false matches
     * unitIds against the battle's current unit.
     */
    public static boolean active = false;
    public boolean[] unitReady = new boolean[3];
    public static int currentIndex;
    /**
     * Battle id for each slot. After reset every entry is -1, so nothing matches until addUnit
     * stores ids.
     */
    private int[] unitIds;
    /**
     * Pixel lift for each of the five icons. highlightUnit sets one entry to 8 and the others to
     * 0.
     */
    private int[] hitFlash = new int[5];
    GameController controller;
    private static StatusPanel instance;
    BattleScreen battle;

    /**
     * All positions are in pixels on a 240x320 screen. Each icon is drawn at its base height minus
     * its hitFlash entry, so a highlighted icon sits 8 pixels higher. The rage bar is drawn
     * against a fixed 100, where the HP and MP bars use the unit's maximums.
     */
    public final void paint(Graphics g) {
        int yOffset = 13;
        RandomUtil.fillRect(g, 0, this.panelY + 2, 240, 320 - this.panelY + 3, 2118200);
        g.setClip(0, 0, 240, 320);
        g.setColor(76619);
        g.drawLine(0, this.panelY, 240 - 4, this.panelY);
        g.drawLine(240, this.panelY + 4, 240, 320);
        g.setColor(11325867);
        g.drawLine(0, this.panelY + 1, 240 - 4, this.panelY + 1);
        g.drawLine(239, this.panelY + 4, 239, 320);
        g.setColor(1842976);
        g.drawLine(0, this.panelY + 2, 240 - 4, this.panelY + 2);
        g.drawLine(238, this.panelY + 4, 238, 320);
        GameDrawUtil.hudSprites.drawFrame(g, -20, 320 - GameDrawUtil.hudSprites.getFrameHeight(0), 0, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 240 - GameDrawUtil.hudSprites.getFrameWidth(12) + 1, this.panelY, 12, 0);
        GameDrawUtil.digitSprites.drawFrame(g, this.factionOffsets[this.faction], 320 - GameDrawUtil.digitSprites.getFrameHeight(this.factionFrames[this.faction]), this.factionFrames[this.faction], 0);
        GameDrawUtil.hudSprites.drawFrame(g, 80, 320 - GameDrawUtil.hudSprites.getFrameHeight(20) + 6, -2147483628, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 80, 320 - GameDrawUtil.hudSprites.getFrameHeight(20) + 6, 20, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 90, this.panelY - 24 - this.hitFlash[0], 28, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 122, this.panelY - 24 - this.hitFlash[1], 27, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 150, this.panelY - 28 - this.hitFlash[2], 26, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 180, this.panelY - 26 - this.hitFlash[3], 30, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 210, this.panelY - 24 - this.hitFlash[4], 29, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 95, this.panelY - 12 - this.hitFlash[0], 32, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 123, this.panelY - 12 - this.hitFlash[1], 33, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 157, this.panelY - 12 - this.hitFlash[2], 34, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 183, this.panelY - 12 - this.hitFlash[3], 35, 0);
        GameDrawUtil.hudSprites.drawFrame(g, 210, this.panelY - 12 - this.hitFlash[4], 36, 0);
        UiRenderer.drawIconBar(g, 105, this.panelY + 30 - yOffset, this.unitStats[currentIndex][0], this.units[currentIndex].getMaxHp(), 0, 3);
        UiRenderer.drawIconBar(g, 105, this.panelY + 45 - yOffset, this.unitStats[currentIndex][1], this.units[currentIndex].getMaxMp(), 1, 2);
        UiRenderer.drawIconBar(g, 105, this.panelY + 60 - yOffset, this.unitStats[currentIndex][2], 100, 2, 4);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(String.valueOf(this.level), this.textX, this.textY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * For example, index 2 gives {0,0,8,0,0}, while an index outside 0..4 leaves every icon level.
     * The method then advances the bar animation.
     */
    public void highlightUnit(int index) {
        for (int i = 0; i < this.hitFlash.length; ++i) {
            this.hitFlash[i] = 0;
            if (index != i) continue;
            this.hitFlash[i] = 8;
        }
        this.animateBars();
    }

    /**
     * Both branches cast the unit to BattleScene to read its level and faction, so every
     * registered unit must be a BattleScene.
     */
    private final void animateBars() {
        if (active) {
            // currentIndex only moves forward here and stops at the first unit that is not dead,
            // so such a unit has to exist at or after it.
            while (this.units[currentIndex].isDead()) {
                ++currentIndex;
            }
            this.level = ((BattleScene) this.units[currentIndex]).battleData.level;
            this.faction = ((BattleScene) this.units[currentIndex]).battleData.getFaction();
        } else {
            // Picks the slot whose id equals battle.currentUnit. When currentUnit is -1 or nothing
            // matches, currentIndex, level and faction keep their earlier values.
            for (int i = 0; i < this.unitIds.length; ++i) {
                if (this.unitIds[i] != this.battle.currentUnit || this.battle.currentUnit == -1) continue;
                currentIndex = i;
                this.level = ((BattleScene) this.units[currentIndex]).battleData.level;
                this.faction = ((BattleScene) this.units[currentIndex]).battleData.getFaction();
            }
        }
        // each displayed value moves toward its target by at most 99 per step
        for (int i = 0; i < this.unitCount; ++i) {
            BattleUnit entity = this.units[i];
            int target = entity.getHp();
            // For example, a displayed 50 with a target of 300 becomes 149, then 248, then 300
            // once Math.min clamps it.
            if (this.unitStats[i][0] < target) {
                int[] unitStat = this.unitStats[i];
                unitStat[0] = unitStat[0] + 99;
                this.unitStats[i][0] = Math.min(this.unitStats[i][0], target);
            } else if (target < this.unitStats[i][0]) {
                int[] unitStat = this.unitStats[i];
                unitStat[0] = unitStat[0] - 99;
                this.unitStats[i][0] = Math.max(this.unitStats[i][0], target);
            }
            target = entity.getMp();
            if (this.unitStats[i][1] < target) {
                int[] unitStat = this.unitStats[i];
                unitStat[1] = unitStat[1] + 99;
                this.unitStats[i][1] = Math.min(this.unitStats[i][1], target);
            } else if (target < this.unitStats[i][1]) {
                int[] unitStat = this.unitStats[i];
                unitStat[1] = unitStat[1] - 99;
                this.unitStats[i][1] = Math.max(this.unitStats[i][1], target);
            }
            target = entity.getRage();
            if (this.unitStats[i][2] < target) {
                int[] unitStat = this.unitStats[i];
                unitStat[2] = unitStat[2] + 99;
                this.unitStats[i][2] = Math.min(this.unitStats[i][2], target);
                continue;
            }
            if (target >= this.unitStats[i][2]) continue;
            int[] unitStat = this.unitStats[i];
            unitStat[2] = unitStat[2] - 99;
            this.unitStats[i][2] = Math.max(this.unitStats[i][2], target);
        }
    }

    /**
     * A panelY of 260 leaves a 60-pixel strip at the bottom of the 320-pixel screen, and the level
     * text is anchored by its bottom centre at (80, 318). The constructor calls this before the
     * unit arrays exist, so it touches only unitReady.
     */
    private final void initPanel() {
        this.panelY = 260;
        this.textX = 80;
        this.textY = 318;
        UiRenderer.fadeIn();
        int i = 0;
        while (i < 3) {
            this.unitReady[i] = false;
            ++i;
        }
        this.controller = GameController.getInstance();
    }

    /**
     * Allows at most three calls between clearUnits calls, since a fourth slot would overflow the
     * arrays. Copying the real values lets the bars start without animating.
     */
    public final void addUnit(BattleUnit entity, int index) {
        this.unitStats[this.unitCount][0] = entity.getHp();
        this.unitStats[this.unitCount][1] = entity.getMp();
        this.unitStats[this.unitCount][2] = entity.getRage();
        this.unitIds[this.unitCount] = index;
        this.units[this.unitCount++] = entity;
    }

    public final void setMonster(Monster entity) {
    }

    /**
     * Disposes every non-null entry in units, then sets unitCount to 0 without clearing the
     * entries.
     */
    public final void clearUnits() {
        int i = this.units.length;
        int j = 0;
        while (j < i) {
            if (this.units[j] != null) {
                ((BattleScene) this.units[j]).disposeBattle();
            }
            ++j;
        }
        this.unitCount = 0;
    }

    public static final StatusPanel getInstance() {
        if (instance == null) {
            instance = new StatusPanel();
        }
        return instance;
    }

    /**
     * Leaves currentIndex, unitCount and the displayed values unchanged.
     */
    public final void reset() {
        int i = 0;
        while (i < this.unitIds.length) {
            this.unitIds[i] = -1;
            ++i;
        }
        this.faction = 0;
        active = false;
    }

    /**
     * initPanel runs first and needs only the field initializers. The id and stat arrays are
     * allocated after it, and BattleScreen is fetched for animateBars.
     */
    private StatusPanel() {
        this.initPanel();
        this.units = new BattleUnit[3];
        this.battle = BattleScreen.getInstance();
        this.unitIds = new int[3];
        this.unitStats = new int[3][3];
    }
}
