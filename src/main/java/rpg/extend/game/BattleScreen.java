/*
 * Runs one turn-based battle as a frame-driven state machine: render is called every frame, draws
 * the layered scene and advances whichever phase the state field names. enterStage starts a random
 * screen-covering transition; once it covers the screen, beginBattle fills units with party heroes
 * followed by monsters, and the transition then plays in reverse over the battle. Rounds alternate
 * between a command phase (state 0), where each unit that canAttack chooses until finishCommand,
 * and an action phase (state 1), where each unit that canMoveAndAct acts and the code waits for
 * scroll, dialogs, effects and animations to settle before checking pending victory or defeat.
 * Victory, escape and defeat lead to result dialogs and paged experience messages, then a return
 * to the world or the defeat screen. The single shared instance reuses fixed pools of three
 * heroes, three monsters and six unit slots across battles.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rpg.basic.db.DbRecord;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.script.ScriptEngine;

/**
 * One instance is shared through getInstance; the private constructor leaves all setup to
 * createInstance.
 */
public class BattleScreen implements DialogListener {
    // --- Fields ------------------------------------------------------------

    private static final String[] resultTexts = {
            "逃跑成功！",
            "失败了！请重新开始",
            "获得：",
            "经验",
            "金钱：",
            "钱"
    };

    /**
     * Phase that render dispatches on: 9 and 10 play the opening transition, 0 collects commands,
     * 1 runs actions, 11 pauses between actions, 4 ends a round, 8 waits before the next command
     * round, 12, 2 and 6 lead to the results, 13 and 3 handle defeat, 14 shows a failed escape and
     * 7 runs a script.
     */
    protected int state;
    private int limit = 2;

    private boolean stopped;

    public int stageId;
    public int prevStageId;
    public int mode;
    public boolean randomEncounter;

    private static Image background;
    private boolean showBackground;

    public static HintBubble dialog;

    public static int counter = 0;

    public int scrollX;
    public int scrollY;
    public int anchor;

    private boolean dirty;
    private boolean suspended;

    /**
     * 0 means nothing pending, 1 a defeat check and 2 a victory check; hasPendingResult consumes
     * it.
     */
    private int pendingKind;
    private int expGained;
    /**
     * Experience handed to each unit's gainExp while the result pages run; set to zero by an
     * escape or a defeat.
     */
    private int reward;
    private int goldGained;

    /**
     * Victory summary lines; buildResultMessages fills at most 3 fixed lines plus 6 drops, within
     * the 20 entries.
     */
    private String[] messageLines = new String[20];
    private String[] logLines = new String[20];
    private int lineCount;
    /**
     * Pages returned by the current unit's gainExp, shown one per dialog with lineIndex as the
     * cursor; null means the next unit must be asked.
     */
    String[][] pendingLines;
    private int lineIndex;
    /**
     * Item ids won in this battle, with -1 marking an empty slot.
     */
    private int[] dropIds = new int[6];

    private int effectType;
    /**
     * Set by the opening transition once the screen is fully covered; render state 9 then builds
     * the battle.
     */
    private boolean effectDone;

    // Battle run-in effect types
    private static final int FX_WIPE = 0;
    private static final int FX_SPIN = 1;
    private static final int FX_SLIDE = 2;
    private static final int FX_BLINDS = 3;
    private static final int FX_SHUTTER = 4;

    // Effect type pool
    private static final int[] effectTypes = {
            FX_WIPE, FX_SPIN, FX_SLIDE, FX_BLINDS, FX_SHUTTER
    };

    // Wipe and spin effect parameters
    private int wipeOffset;
    private int rotation;

    // Slide effect parameters
    private int slideX;

    // Venetian blinds parameters
    private int stripeOffset;
    // Shutter parameters
    private int wipeShift;

    private static EffectPlayer effectPlayer = new EffectPlayer();
    private GameController controller;

    // Status panel for the battle units
    private StatusPanel statusPanel;

    /**
     * Fixed pools reused for every battle; units holds the current fighters in turn order, heroes
     * first, and sortedUnits the same references reordered for drawing.
     */
    private BattleScene[] heroes;
    public Monster[] monsters;
    public BattleUnit[] units;
    /**
     * Number of filled entries at the front of units and sortedUnits.
     */
    private int unitCount;
    /**
     * Index into units of the acting unit, -1 before the first; the result pages reuse it as their
     * unit cursor.
     */
    public int currentUnit;
    private BattleUnit[] sortedUnits;

    private static BattleScreen instance;
    private static boolean quickBattle;

    /**
     * Frame countdown shared by states 8, 11 and 12 through tickTimer.
     */
    private int timer;
    public rpg.basic.scene.SceneObject[] extraScenes;

    public int targetIndex;
    public int turnFlag;

    // --- Core logic --------------------------------------------------------
    public void requestExit() {
        stopped = true;
    }

    /**
     * Every state except 9 draws the full battle layers first and then advances its phase; a state
     * change made inside an update call takes effect from the next frame.
     */
    public final void render(Graphics g) throws Exception {
        switch (state) {
            case 1:
                drawLayers(g);
                drawAllUnits(g);
                updateBattle();
                updateEffectPlayer();
                break;

            case 0:
                drawLayers(g);
                // Only the unit choosing a command gets its focus painted.
                drawCurrentUnit(g);
                updateRound();
                break;

            case 2:
                drawLayers(g);
                updateUnits();
                BattleScene.setHideEffects(false);
                break;

            case 14:
                drawLayers(g);
                updateUnits();
                updateRound();
                BattleScene.setHideEffects(false);
                break;

            case 3:
                drawLayers(g);
                updateUnits();
                BattleScene.setHideEffects(false);
                break;

            case 8:
                drawLayers(g);
                updateWait();
                break;

            case 12:
                drawLayers(g);
                updateResult();
                break;

            case 4:
                drawLayers(g);
                updateRoundEnd();
                break;

            case 6:
                drawLayers(g);
                updateUnits();
                BattleScene.setHideEffects(false);
                break;

            case 9:
                // The transition runs before any battle data exists, so no layers are drawn
                // beneath it.
                drawEffect(g);

                if (isEffectDone()) {
                    // beginBattle reads the stage fields saved by enterStage.
                    beginBattle(stageId, mode, randomEncounter);
                }
                break;

            case 10:
                // Draws the new battle with the same transition running backwards on top.
                drawStage(g);
                break;

            case 7:
                drawLayers(g);
                updateScript();
                break;

            case 11:
                drawLayers(g);
                if (currentUnit < units.length && currentUnit >= 0 && units != null) {
                    // Shows the status bars of the unit that just acted while the pause between
                    // actions runs.
                    units[currentUnit].paintStatusBars(g);
                }
                updateSpecial();

                BattleScene.setHideEffects(false);
                break;

            case 13:
                drawLayers(g);
                // updateDefeat moves to state 3 or leaves the battle at once, so this state lasts
                // a single frame.
                updateDefeat(g);
                updateUnits();
                break;
        }
    }

    /**
     * Paints back to front: background image, checker cover, overlay, units, effects, dialog, then
     * the status panel on top.
     */
    private void drawLayers(Graphics g) {
        drawBackgroundImage(g);
        drawBackground(g);
        drawOverlay(g);
        drawUnits(g);
        drawEffectPlayer(g);
        drawDialog(g);
        drawStatusPanel(g);
    }

    public void enableBackground() {
        showBackground = true;
    }

    public void disableBackground() {
        showBackground = false;
    }

    public void drawBackground(Graphics g) {
        if (showBackground) {
            // Black checker over the whole 240 by 320 screen while showBackground is set;
            // checkBattleEnd turns it off once the effect player is idle.
            RandomUtil.drawChecker(g, 0, 0, 240, 320, 0x000000);
        }
    }

    /**
     * The panel repaints every frame only while the dialog is closed. Otherwise it paints once per
     * repaintPanel, and the flag is cleared so it does not paint again next frame.
     */
    private void drawStatusPanel(Graphics g) {
        if (BattleScene.isDialogClosed()) {
            statusPanel.highlightUnit(BattleScene.getMenuIndex());
            statusPanel.paint(g);
        } else {
            if (BattleScene.repaintPanel) {
                statusPanel.highlightUnit(BattleScene.getMenuIndex());
                statusPanel.paint(g);
                BattleScene.repaintPanel = false;
            }
        }
    }

    public void onEscapeFailed() {
        // State 14 keeps running the command round underneath the message; clearMessage moves it
        // back to state 0 once the message is closed.
        state = 14;
        showMessage("逃跑失败");
    }

    private void startResultDelay() {
        // tickTimer fires on the 10th frame, and enterResultPhase then shows the summary.
        timer = 10;
        state = 12;
    }

    private void updateResult() {
        updateUnits();

        if (tickTimer()) {
            enterResultPhase();
        }
    }

    private void startDefeat() {
        state = 13;
    }

    private void updateDefeat(Graphics g) {
        handleDefeat();
    }

    private void showMessage(String text) {
        showText(text);
    }

    private void showDialog(String[] lines, int count) {
        dialog = HintBubble.getInstance(this);
        dialog.showOptions(lines, count);
    }

    private void drawDialog(Graphics g) {
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * The dialog is cleared first, so noDialogShown and isDialogFree see none unless the next
     * result page opens a new one; states 2 and 6 step through the result pages, and state 14
     * returns to command input.
     */
    public void clearMessage() {
        dialog = null;

        switch (state) {
            case 14:
                state = 0;
                break;

            case 2:
                counter = 100;
                showNextPageOrExit();
                counter = 200;
                break;

            case 6:
                showNextPageOrExit();
                break;
        }
    }

    /**
     * The offset goes to every non-null drawn unit; if one throws, the trace is printed and the
     * remaining units keep their old offset.
     */
    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;

        try {
            for (int i = 0; i < sortedUnits.length; i++) {
                if (sortedUnits[i] != null) {
                    sortedUnits[i].setOffset(x, y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetScroll() {
        scrollX = 0;
        anchor = 0;

        // Stops at the first null, relying on filled entries staying at the front of sortedUnits
        // as copyUnits leaves them.
        for (int i = 0; i < sortedUnits.length; i++) {
            if (sortedUnits[i] == null) {
                return;
            }
            sortedUnits[i].resetOffset();
        }
    }

    /**
     * canProceed waits until the scroll is back at 0 or less.
     */
    private boolean isScrollAtStart() {
        return scrollX <= 0;
    }

    /**
     * Same rule as the status panel: draw every frame while the dialog is closed, or once per
     * repaintBackground flag.
     */
    private void drawBackgroundImage(Graphics g) {
        if (BattleScene.isDialogClosed()) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (BattleScene.repaintBackground) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            BattleScene.repaintBackground = false;
        }
    }

    /**
     * Must run before the first battle frame, since drawBackgroundImage draws this image; on an
     * IOException the trace is printed and the image keeps its previous value.
     */
    public static void loadBackground() {
        try {
            background = Image.createImage("/res/b2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * While a dialog is open, units are drawn only on a frame with repaintUnits set, which is
     * then cleared.
     */
    private void drawUnits(Graphics g) {
        if (!BattleScene.isDialogClosed()) {
            if (!BattleScene.repaintUnits) return;
        }
        // Re-sorted on each painted frame, so units with lower row indexes are painted first and
        // higher rows overlap them.
        sortUnits();

        int count = unitCount;
        BattleUnit[] list = sortedUnits;

        for (int i = 0; i < count; i++) {
            if (list[i].isVisible()) {
                g.setClip(0, 0, 240, 320);
                list[i].paintAt(g, list[i].getOrder());
            }
        }

        if (BattleScene.repaintUnits) {
            BattleScene.repaintUnits = false;
        }
    }

    /**
     * Insertion sort is stable, so units on the same row keep their previous order. Example: rows
     * 2, 0, 1 are reordered to 0, 1, 2.
     */
    private void sortUnits() {
        int count = unitCount;
        BattleUnit[] list = sortedUnits;

        // Insertion sort ascending by row index
        for (int i = 1; i < count; i++) {
            BattleUnit key = list[i];
            int keyY = key.getRowIndex();
            int j = i;

            while ((j > 0) && (list[j - 1].getRowIndex() > keyY)) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = key;
        }

        clearDirty();
    }

    public void markDirty() {
        dirty = true;
    }

    private void clearDirty() {
        dirty = false;
    }

    /**
     * In state 1 each unit decides through paintIfTurn whether it paints.
     */
    private void drawAllUnits(Graphics g) {
        for (int i = 0; i < unitCount; i++) {
            sortedUnits[i].paintIfTurn(g);
        }
    }

    private void drawCurrentUnit(Graphics g) {
        units[currentUnit].paintFocus(g);
    }

    /**
     * Starting from -1 makes findNextUnit begin at unit 0.
     */
    private void startCommandRound() {
        state = 0;
        currentUnit = -1;
        advanceTurn();
    }

    /**
     * Order matters: a finishCommand made during runCurrentTurn is seen by checkResume in the same
     * frame, which then moves to the next unit.
     */
    private void updateRound() {
        updateUnits();
        runCurrentTurn();
        checkResume();
    }

    /**
     * suspended here marks that the current unit finished its command; checkResume consumes it.
     */
    private void pause() {
        suspended = true;
    }

    private void resume() {
        suspended = false;
    }

    private void checkResume() {
        if (suspended) {
            resume();
            advanceTurn();
        }
    }

    public void finishCommand() {
        pause();
    }

    private void runCurrentTurn() {
        units[currentUnit].runTurn();
    }

    /**
     * When no later unit canAttack, the command round is over and the action round starts.
     */
    private void advanceTurn() {
        currentUnit = findNextUnit();

        if (currentUnit == -1) {
            startRound();
        } else {
            startCurrentUnit();
        }
    }

    /**
     * Scans forward from the slot after currentUnit, skipping units that fail canAttack, and
     * returns -1 past the last unit.
     */
    private int findNextUnit() {
        int i = currentUnit;
        while (true) {
            i++;
            if (i >= unitCount) return -1;
            if (units[i].canAttack()) return i;
        }
    }

    private void startCurrentUnit() {
        units[currentUnit].beginCommand();
    }

    private void updateUnits() {
        if (this.units == null) {
            return;
        }

        int n = unitCount;
        BattleUnit[] arr = this.units;

        for (int i = 0; i < n; i++) {
            BattleUnit u = arr[i];
            if (u != null) {
                u.tickAnim();
            }
        }
    }

    /**
     * Looks backwards for an earlier hero that canAttack; monsters are never stepped back to.
     */
    private int findPrevPlayer() {
        int i = currentUnit;
        BattleUnit[] arr = this.units;

        while (true) {
            i--;
            if (i < 0) return -1;
            if (arr[i] instanceof BattleScene && arr[i].canAttack()) return i;
        }
    }

    /**
     * If an earlier hero exists, its chosen item is refunded and its command restarts; otherwise
     * the current unit restarts its own command.
     */
    private void selectPrevPlayer() {
        int idx = findPrevPlayer();
        currentUnit = (idx == -1) ? currentUnit : idx;
        if (idx != -1) {
            ((BattleScene) units[currentUnit]).refundChosenItem();
        }
        startCurrentUnit();
    }

    public void previousTurn() {
        selectPrevPlayer();
    }

    private void startRound() {
        state = 1;
        currentUnit = -1;
        checkTurnAdvance();
    }

    /**
     * Each frame of state 1 resets per-turn unit state and then checks whether the current action
     * has settled.
     */
    private void updateBattle() {
        updateUnits();
        prepareUnits();
        checkBattleEnd();
    }

    private void prepareUnits() {
        int count = unitCount;

        for (int i = 0; i < count; i++) {
            units[i].resetTurnState();
        }
    }

    /**
     * Acts only once scroll, dialog, effect player, units and effect queues are all settled. If
     * state was switched to 0 during this frame the command round stands; otherwise, with no
     * victory, defeat or escape, state 11 pauses 6 frames before the next unit acts.
     */
    private void checkBattleEnd() {
        if (canProceed()) {
            if (isDataReady()) {
                disableBackground();
            }

            if (state == 0) {
                return;
            }

            if (!hasPendingResult()) {
                enterSpecialWait();
            }
        }
    }

    private boolean canProceed() {
        if (!isScrollAtStart()) return false;
        if (!isDialogFree()) return false;
        if (!isEffectPlayerIdle()) return false;
        if (!allUnitsReady()) return false;
        return allEffectQueuesEmpty();
    }

    /**
     * Same test canProceed has already passed, so it is true when reached from checkBattleEnd.
     */
    private boolean isDataReady() {
        return isEffectPlayerIdle();
    }

    private boolean allUnitsReady() {
        for (int i = 0; i < unitCount; i++) {
            if (!units[i].isIdle()) return false;
        }
        return true;
    }

    private boolean allEffectQueuesEmpty() {
        for (int i = 0; i < unitCount; i++) {
            if (!units[i].isQueueEmpty()) return false;
        }
        return true;
    }

    /**
     * While a dialog is open nothing advances; the state 1 loop reaches state 11 and retries here
     * once the dialog is gone.
     */
    private void checkTurnAdvance() {
        if (!noDialogShown()) return;

        currentUnit = findNextActive();

        if (currentUnit == -1) {
            enterRoundEndState();
        } else {
            startUnitTurn();
        }
    }

    private boolean noDialogShown() {
        return dialog == null;
    }

    /**
     * Like findNextUnit but filters on canMoveAndAct.
     */
    private int findNextActive() {
        int i = currentUnit;

        while (true) {
            i++;
            if (i >= unitCount) return -1;
            if (units[i].canMoveAndAct()) return i;
        }
    }

    private void startUnitTurn() {
        units[currentUnit].tickAndUpdate();
    }

    /**
     * finishUnits resets the living units before end-of-round buffs apply to ready units.
     */
    private void enterRoundEndState() {
        state = 4;
        finishUnits();
        applyEndEffects();
    }

    /**
     * Waits until every unit is idle, then a 3-frame wait leads to the next command round.
     */
    private void updateRoundEnd() {
        updateUnits();
        prepareUnits();

        if (allUnitsReady()) {
            startRoundDelay();
        }
    }

    private void finishUnits() {
        for (int i = 0; i < unitCount; i++) {
            if (!units[i].isDead()) {
                units[i].onReset();
            }
        }
    }

    private void applyEndEffects() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].isReady()) {
                units[i].updateBuffs();
            }
        }
    }

    public void setPendingDefeatCheck() {
        pendingKind = 1;
    }

    public void setPendingVictoryCheck() {
        pendingKind = 2;
    }

    public void clearPending() {
        pendingKind = 0;
    }

    /**
     * The pending kind is cleared before it is tested, so each setPendingDefeatCheck or setPendingVictoryCheck is
     * checked once. With nothing pending, only the escape state 6 counts as a result.
     */
    public boolean hasPendingResult() {
        switch (pendingKind) {
            case 1:
                clearPending();
                return checkDefeat();
            case 2:
                clearPending();
                return checkVictory();
            default:
                return state == 6;
        }
    }

    /**
     * With no BattleScene unit alive (isAlive), state 13 handles the defeat on the next
     * frame.
     */
    private boolean checkDefeat() {
        if (!anyPlayerAlive()) {
            startDefeat();
            return true;
        }
        return false;
    }

    /**
     * With no Monster alive (isAlive), state 12 waits 10 frames before the result dialog.
     */
    private boolean checkVictory() {
        if (!anyMonsterAlive()) {
            startResultDelay();
            return true;
        }
        return false;
    }

    /**
     * Heroes are the BattleScene units, so this tests the party side.
     */
    private boolean anyPlayerAlive() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof BattleScene && units[i].isAlive()) {
                return true;
            }
        }
        return false;
    }

    private boolean anyMonsterAlive() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof Monster && units[i].isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * reward is 0, so the description pages that follow get 0 from gainExp.
     */
    public void startEscape() {
        state = 6;
        currentUnit = -1;
        reward = 0;

        showMessage(resultTexts[0]);
    }

    /**
     * The battle is torn down before control returns to the world and the world's script runner
     * resumes.
     */
    private void exitBattleScene() {
        clearBattle();

        controller.returnToWorld();
        ScriptEngine.getInstance().resume(controller.sceneManager.scriptRunner); // 脚本

        if (GameData.getInstance().getPartyStats()[0] > 5) {
            RandomUtil.playSound(1, -1);
        } else {
            RandomUtil.playSound(3, -1);
        }
    }

    public void showDefeatScreen() {
        clearBattle();
        controller.sceneManager.scriptManager.reset();
        controller.handleKey(7);
    }

    private void handleDefeat() {
        // State 13 is left at once, so this runs on one frame; state 3 only animates units
        // afterwards.
        state = 3;
        currentUnit = -1;
        reward = 0;

        // A quick battle goes straight back to the world after writing each joined hero's maximum
        // HP and current MP to its party member.
        if (quickBattle) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    // Only unit types up to 3 whose party member is flagged active are copied
                    // back.
                    if (units[i].type <= 3 && GameData.getInstance().getActiveMembers()[units[i].type]) {
                        // Copy the unit's values back to the party member
                        units[i].returnToIdle();
                        // Any pages gainExp returns here are ignored.
                        units[i].gainExp(0);

                        GameData.getInstance().getMember(units[i].type).setHp(units[i].maxHp);
                        GameData.getInstance().getMember(units[i].type).setMp(units[i].mp);
                    }
                }
            }

            exitBattleScene();
        } else {
            showDefeatScreen();
        }
    }

    /**
     * Order matters. reward copies expGained, so sumExp must run first. buildResultMessages reads
     * dropIds and goldGained, so the drops and gold come before it. currentUnit is -1 so
     * showNextResultPage starts at unit 0.
     */
    private void enterResultPhase() {
        state = 2;
        currentUnit = -1;

        clearMessages();
        sumExp();
        setRewardExp();
        rollDrops();
        computeGold();
        buildResultMessages();

        showDialog(messageLines, lineCount);
    }

    private void clearMessages() {
        for (int i = 0; i < messageLines.length; i++) {
            messageLines[i] = null;
        }
    }

    /**
     * Sums the gold reward of all units and adds it to the party at once.
     */
    private void computeGold() {
        goldGained = 0;
        for (int i = 0; i < unitCount; i++) {
            goldGained += units[i].getGoldReward();
        }
        GameData.getInstance().addGold(goldGained);
    }

    /**
     * Each listed item is rolled separately against the unit's drop chance and, on a hit, recorded
     * and added through addKey; for example, with chance 30 an item is kept when its roll is below
     * 30. The method returns after the first unit that has a drop list, so later units are not
     * rolled.
     */
    private void rollDrops() {
        for (int i = 0; i < 6; i++) {
            dropIds[i] = -1;
        }

        GameData data = GameData.getInstance();
        int dropCount = 0;

        for (int i = 0; i < unitCount; i++) {
            int[] flags = units[i].getDropIds();
            if (flags != null) {
                int stat = units[i].getDropChance();

                for (int j = 0; j < flags.length; j++) {
                    if (RandomUtil.randomInt(100, true) < stat) {
                        dropIds[dropCount++] = flags[j];
                        data.addKey(flags[j]);
                    }
                }
                return;
            }
        }
    }

    /**
     * Three fixed lines (victory, experience, gold) followed by one line per won item, leaving
     * lineCount as the number filled. Example: 40 experience, 15 gold and one drop give 4 lines.
     */
    private void buildResultMessages() {
        lineCount = 0;
        StringBuffer sb = RandomUtil.newBuffer();

        sb.append("战斗胜利");
        messageLines[lineCount++] = sb.toString();

        sb = RandomUtil.newBuffer();
        sb.append("获得经验值");
        sb.append(expGained);
        messageLines[lineCount++] = sb.toString();

        sb = RandomUtil.newBuffer();
        sb.append("打败敌人获得");
        sb.append(goldGained);
        sb.append("文钱");
        messageLines[lineCount++] = sb.toString();

        Database db = Database.getInstance();

        for (int i = 0; i < 6; i++) {
            sb = RandomUtil.newBuffer();

            if (dropIds[i] != -1) {
                // Item names come from database table 5, column 0; a missing record yields an
                // empty line.
                DbRecord record = db.getRecord(5, dropIds[i]);
                sb.append(record != null ? record.getString(0) : "");

                messageLines[lineCount++] = sb.toString();
            }
        }
    }

    /**
     * Sums the experience reward of all units into expGained.
     */
    private void sumExp() {
        int total = 0;
        for (int i = 0; i < unitCount; i++) {
            total += units[i].getExpReward();
        }
        expGained = total;
    }

    private void setRewardExp() {
        reward = expGained;
    }

    private void showNextPageOrExit() {
        if (showNextResultPage()) {
            exitBattleScene();
        }
    }

    /**
     * Shows one page per call and returns false. Each unit in turn supplies its pages. It returns
     * true once the last unit has no pages left, which lets showNextPageOrExit leave the battle.
     */
    private boolean showNextResultPage() {
        // Example: with two units, where unit 0 returns 2 pages and unit 1 returns none, the first
        // two calls show those pages and the third returns true.
        while (true) {

            if (pendingLines == null) {
                currentUnit++;
                if (currentUnit >= unitCount) {
                    return true;
                }
                // A null or empty page list makes the loop move on to the next unit.
                pendingLines = units[currentUnit].gainExp(reward);
                continue;
            }

            if (lineIndex < pendingLines.length) {
                showDialog(pendingLines[lineIndex], pendingLines[lineIndex].length);
                lineIndex++;
                return false;
            }

            // Resets the cursor so the next unit's pages start at its first page.
            lineIndex = 0;
            pendingLines = null;
        }
    }

    /**
     * Fills buffer from index 0 with heroes passing canContinue and returns how many; buffer needs
     * room for up to unitCount entries, 6 at most.
     */
    public int collectPlayers(BattleUnit[] buffer) {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof BattleScene && units[i].canContinue()) {
                buffer[count++] = units[i];
            }
        }
        return count;
    }

    /**
     * Like collectPlayers but filters on isAlive.
     */
    public int collectReadyPlayers(BattleUnit[] buffer) {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof BattleScene && units[i].isAlive()) {
                buffer[count++] = units[i];
            }
        }
        return count;
    }

    /**
     * Same as collectPlayers for monsters.
     */
    public int collectMonsters(BattleUnit[] buffer) {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof Monster && units[i].canContinue()) {
                buffer[count++] = units[i];
            }
        }
        return count;
    }

    /**
     * Same as collectReadyPlayers for monsters.
     */
    public int collectReadyMonsters(BattleUnit[] buffer) {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i] instanceof Monster && units[i].isAlive()) {
                buffer[count++] = units[i];
            }
        }
        return count;
    }

    /**
     * Starts the opening transition and records the stage; the battle itself is built later by
     * render state 9 once the transition covers the screen.
     */
    public void enterStage(int id, int mode, boolean randomEncounter) {
        prepareStage();

        this.prevStageId = this.stageId;
        this.stageId = id;
        this.randomEncounter = randomEncounter;

        statusPanel = StatusPanel.getInstance();
        statusPanel.reset();

        BattleScene.resetMenuIndex();

        RandomUtil.playSound(2, -1);
        counter++;
    }

    /**
     * Picks one of the five transitions at random and sets its start value so the screen begins
     * uncovered.
     */
    private void prepareStage() {
        state = 9;
        effectDone = false;
        effectType = effectTypes[RandomUtil.randomInt(effectTypes.length, true)];

        switch (effectType) {
            case FX_WIPE:
                resetWipe();
                break;
            case FX_SPIN:
                resetSpin();
                break;
            case FX_SLIDE:
                resetSlide();
                break;
            case FX_BLINDS:
                resetBlinds();
                break;
            case FX_SHUTTER:
                resetShutter();
                break;
        }
    }

    private boolean isEffectDone() {
        return effectDone;
    }

    private void drawEffect(Graphics g) {
        switch (effectType) {
            case FX_WIPE:
                wipeIn(g);
                break;
            case FX_SPIN:
                spinIn(g);
                break;
            case FX_SLIDE:
                slideIn(g);
                break;
            case FX_BLINDS:
                blindsIn(g);
                break;
            case FX_SHUTTER:
                shutterIn(g);
                break;
        }
    }

    private void drawStage(Graphics g) {
        drawLayers(g);

        switch (effectType) {
            case FX_WIPE:
                wipeOut(g);
                break;
            case FX_SPIN:
                spinOut(g);
                break;
            case FX_SLIDE:
                slideOut(g);
                break;
            case FX_BLINDS:
                blindsOut(g);
                break;
            case FX_SHUTTER:
                shutterOut(g);
                break;
        }
    }

    /**
     * Eleven black bars centred at x = 12, 36, ..., 252, each 2 × wipeOffset wide; at 12 each is
     * 24 wide and together they cover the 240-pixel width.
     */
    private void drawWipeBars(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        for (int cx = 12; cx <= 252; cx += 24) {
            g.fillRect(cx - wipeOffset, 0, wipeOffset << 1, 320);
        }
    }

    private void resetWipe() {
        wipeOffset = 0;
    }

    /**
     * Grows by 1 pixel per side each frame; the 13th call clamps at 12 and reports the screen
     * covered.
     */
    private void wipeIn(Graphics g) {
        wipeOffset++;
        if (wipeOffset > 12) {
            wipeOffset = 12;
            effectDone = true;
        }
        drawWipeBars(g);
    }

    /**
     * Shrinks back one step per frame; the call that drops below 0 ends the transition, 13 frames
     * after it starts.
     */
    private void wipeOut(Graphics g) {
        wipeOffset--;
        if (wipeOffset < 0) {
            wipeOffset = 0;
            finishStage();
        }
        drawWipeBars(g);
    }

    /**
     * Six sectors of one ellipse start at 0, 60, ..., 300 degrees and each spans rotation degrees,
     * so at 60 they form a full ellipse; the 400 by 532 box at (-80, -106) centres it on (120,
     * 160) and reaches past all four screen corners.
     */
    private void drawSpinEffect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        int x = -240 / 3;
        int y = -320 / 3;

        for (int k = 0; k < 6; k++) {
            g.fillArc(x, y, 400, 532, 60 * k, rotation);
        }
    }

    private void resetSpin() {
        rotation = 0;
    }

    /**
     * 10 degrees per frame, so the 7th call clamps at 60 and reports the screen covered.
     */
    private void spinIn(Graphics g) {
        rotation += 10;
        if (rotation > 60) {
            rotation = 60;
            effectDone = true;
        }
        drawSpinEffect(g);
    }

    /**
     * Reverses 10 degrees per frame and ends the transition when rotation falls below 0.
     */
    private void spinOut(Graphics g) {
        rotation -= 10;
        if (rotation < 0) {
            rotation = 0;
            finishStage();
        }
        drawSpinEffect(g);
    }

    /**
     * Alternating 8-pixel rows: those starting at y = 0, 16, ... sit at slideX and the rows
     * between at -slideX; at -240 both sets lie just off screen, at 0 they tile it.
     */
    private void drawSlideStripes(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        // Even stripes enter from the left
        int x = slideX;
        for (int y = 0; y < 320; y += 16) {
            g.fillRect(x, y, 240, 8);
        }

        // Odd stripes enter from the right (mirrored)
        x = -slideX;
        for (int y = 8; y < 320; y += 16) {
            g.fillRect(x, y, 240, 8);
        }
    }

    private void resetSlide() {
        slideX = -240;
    }

    /**
     * 20 pixels per frame; 12 steps reach 0 and the 13th call clamps and reports the screen
     * covered.
     */
    private void slideIn(Graphics g) {
        slideX += 20;
        if (slideX > 0) {
            slideX = 0;
            effectDone = true;
        }
        drawSlideStripes(g);
    }

    /**
     * Moves back 20 pixels per frame and ends the transition once slideX passes -240.
     */
    private void slideOut(Graphics g) {
        slideX -= 20;
        if (slideX < -240) {
            slideX = -240;
            finishStage();
        }
        drawSlideStripes(g);
    }

    /**
     * Thirteen bands centred at y = 13, 39, ..., 325, each 2 × stripeOffset tall; at 13 they are
     * 26 tall and meet, covering the 320-pixel height.
     */
    private void drawBlinds(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        for (int cy = 13; cy <= 333; cy += 26) {
            g.fillRect(0, cy - stripeOffset, 240, stripeOffset << 1);
        }
    }

    private void resetBlinds() {
        stripeOffset = 0;
    }

    /**
     * One pixel per side each frame, so the 14th call clamps at 13 and reports the screen covered.
     */
    private void blindsIn(Graphics g) {
        stripeOffset++;
        if (stripeOffset > 13) {
            stripeOffset = 13;
            effectDone = true;
        }
        drawBlinds(g);
    }

    private void blindsOut(Graphics g) {
        stripeOffset--;
        if (stripeOffset < 0) {
            stripeOffset = 0;
            finishStage();
        }
        drawBlinds(g);
    }

    /**
     * 8-pixel columns: those at x = 0, 16, ... start at y = wipeShift and the others at
     * -wipeShift; at -320 they lie above and below the screen, at 0 both sets fill it.
     */
    private void drawShutters(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        // Even columns come down from above
        for (int x = 0; x < 240; x += 16) {
            g.fillRect(x, wipeShift, 8, 320);
        }

        // Odd columns come up from below
        for (int x = 8; x < 240; x += 16) {
            g.fillRect(x, -wipeShift, 8, 320);
        }
    }

    private void resetShutter() {
        wipeShift = -320;
    }

    /**
     * 20 pixels per frame, so the 17th call clamps at 0 and reports the screen covered.
     */
    private void shutterIn(Graphics g) {
        wipeShift += 20;
        if (wipeShift > 0) {
            wipeShift = 0;
            effectDone = true;
        }
        drawShutters(g);
    }

    private void shutterOut(Graphics g) {
        wipeShift -= 20;
        if (wipeShift < -320) {
            wipeShift = -320;
            finishStage();
        }
        drawShutters(g);
    }

    /**
     * resetState empties unitCount before heroes are added; heroes go before monsters, so they
     * take the lower unit indexes and act first; copyUnits must follow both so resetScroll and
     * drawing see every unit.
     */
    private void beginBattle(int stageId, int mode, boolean randomEncounter) throws Exception {
        noopStage(stageId);

        resetState();
        createHeroes(randomEncounter);
        createMonsters();
        copyUnits();
        onInit();

        resetScroll();
        updateAllUnits();
        waitForEffect();
    }

    /**
     * Walks all slots and skips empty ones, so it works whatever unitCount is.
     */
    public void updateAllUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].onReset();
                units[i].resetAnim();
            }
        }
    }

    /**
     * render calls beginBattle only after isEffectDone is true, so from there the loop exits at
     * once; state 10 then plays the transition in reverse.
     */
    private void waitForEffect() throws Exception {
        while (!isEffectDone()) {
            Thread.sleep(100);
        }
        state = 10;
    }

    /**
     * The reverse effect ends in a 3-frame wait, then startCommandRound starts round state 0. Input is
     * cleared so keys held during the effect are dropped.
     */
    private void finishStage() {
        startRoundDelay();
        clearInput();
    }

    private void clearInput() {
        module.ekernel.input.InputManager.getInstance().clearKeys();
    }

    private void onInit() {

    }

    /**
     * Clears any pending result check and a leftover finished-command flag from the previous
     * battle.
     */
    private void resetState() {
        clearPending();
        resume();
        markDirty();

        unitCount = 0;
    }

    /**
     * Each active party member, in party order, takes the next hero slot; enterBattle gets the
     * member index and the slot, while setSlot and the status panel get the unit index.
     */
    private void createHeroes(boolean randomEncounter) {
        boolean[] joined = GameData.getInstance().getActiveMembers();
        int count = joined.length;
        int slot = 0;

        for (int i = 0; i < count; i++) {
            if (joined[i]) {
                heroes[slot].enterBattle(i, slot, randomEncounter);
                heroes[slot].setSlot(unitCount);
                statusPanel.addUnit(heroes[slot], unitCount);

                units[unitCount++] = heroes[slot];
                slot++;
            }
        }
    }

    /**
     * Loads one monster per StatTable entry into the unit slots after the heroes; slot always
     * equals i, so the panel gets the same monster.
     */
    private void createMonsters() {
        StatTable table = StatTable.getInstance();
        int slot = 0;
        int count = table.size();

        for (int i = 0; i < count; i++) {
            monsters[i].load(StatTable.getInstance().get(i), i);
            units[unitCount++] = monsters[i];

            statusPanel.setMonster(monsters[slot++]);

            if (monsters[i].isBlocked()) {
            }
        }
    }

    private void copyUnits() {
        // sortedUnits starts in turn order; sortUnits later reorders it in place for drawing while
        // units keeps turn order.
        System.arraycopy(units, 0, sortedUnits, 0, unitCount);
    }

    /**
     * Releases all three heroes and monsters however many fought, empties every unit reference and
     * the dialog, and turns quick battle off, so setQuickBattle must be called again for each
     * quick battle.
     */
    public void clearBattle() {
        for (int i = 0; i < 3; i++) {
            heroes[i].disposeBattle();
        }

        for (int i = 0; i < 3; i++) {
            monsters[i].release();
        }

        statusPanel.clearUnits();

        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }

        if (extraScenes != null) {
            for (int i = 0; i < extraScenes.length; i++) {
                extraScenes[i] = null;
            }
        }

        for (int i = 0; i < sortedUnits.length; i++) {
            sortedUnits[i] = null;
        }

        if (dialog != null) {
            dialog = null;
        }

        setQuickBattle(false);
    }

    public module.ekernel.container.Container getStage() {
        return controller;
    }

    public EffectPlayer getEffectPlayer() {
        return effectPlayer;
    }

    private boolean isEffectPlayerIdle() {
        return !effectPlayer.isActive();
    }

    private void updateEffectPlayer() {
        effectPlayer.update();
    }

    private void drawEffectPlayer(Graphics g) {
        effectPlayer.render(g);
    }

    private void drawOverlay(Graphics g) {

    }

    /**
     * Built on the first call by createInstance.
     */
    public static final BattleScreen getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * When set, a defeat restores party members and returns to the world instead of showing the
     * defeat screen; clearBattle turns it off.
     */
    public static void setQuickBattle(boolean quick) {
        quickBattle = quick;
    }

    private void noopStage(int stageId) {

    }

    /**
     * Allocates the fixed pools once: three heroes and three monsters bound to this screen, and
     * six unit slots each for turn order and draw order.
     */
    private static BattleScreen createInstance() {
        BattleScreen scene = new BattleScreen();
        scene.controller = GameController.getInstance();

        scene.heroes = new BattleScene[3];
        for (int i = 0; i < 3; i++) {
            scene.heroes[i] = new BattleScene(scene);
        }

        scene.monsters = new Monster[3];
        for (int i = 0; i < 3; i++) {
            scene.monsters[i] = new Monster(scene);
        }

        scene.units = new BattleUnit[6];
        scene.sortedUnits = new BattleUnit[6];

        scene.onInit();
        return scene;
    }

    private BattleScreen() {

    }

    /**
     * tickTimer is true on the 3rd frame, so the next command round starts 3 frames later.
     */
    private void startRoundDelay() {
        state = 8;
        timer = 3;
    }

    /**
     * Decrements before testing: starting from N it returns true on the Nth call, and a timer
     * already at 1 or below fires at once.
     */
    private boolean tickTimer() {
        return --timer <= 0;
    }

    private void updateWait() {
        updateUnits();
        if (tickTimer()) {
            if (state != 0) {
                startCommandRound();
            }
        }
    }

    /**
     * Fires on the 6th frame, after which resumeBattle picks the next acting unit.
     */
    private void enterSpecialWait() {
        state = 11;
        timer = 6;
    }

    private void updateSpecial() {
        updateUnits();
        if (tickTimer()) {
            resumeBattle();
        }
    }

    private void resumeBattle() {
        state = 1;
        checkTurnAdvance();
    }

    public void setTarget(int idx) {
        targetIndex = idx;
    }

    /**
     * Replaces any shown dialog with a text bubble; while it is shown isDialogFree is false and
     * the action round does not advance.
     */
    public void showText(String text) {
        dialog = HintBubble.getInstance(this);
        dialog.showBubbleStr(text, 10);
    }

    public boolean isDialogFree() {
        return dialog == null;
    }

    /**
     * Advances the script once per frame; when it stops, a new command round begins and
     * requestExit sets stopped.
     */
    private void updateScript() {
        updateUnits();
        ScriptEngine sp = ScriptEngine.getInstance();
        sp.update();
        if (!sp.isRunning()) {
            startCommandRound();
            requestExit();
        }
    }

}
