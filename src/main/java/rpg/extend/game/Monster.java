package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.db.DbRecord;
import rpg.basic.util.RandomUtil;

public class Monster
        extends BattleUnit {
    private int[] scratch2 = new int[3];
    private int currentSkillIndex;
    private int[] skillChances;
    /**
     * While isNotDone() holds, the turn is skipped and the AI is only reset.
     */
    protected void doTurn() {
        if (isNotDone()) {
            resetBattleAi();
            return;
        }
        chooseAction();
    }

    /**
     * Order: advance the skill index, roll for that skill, apply the mode result, then reset the
     * AI.
     */
    private final void chooseAction() {
        if (hasShield()) {
            return;
        }
        trySkill();
        useRandomSkill();
        updateState();
        resetBattleAi();
    }

    public DbRecord data;
    private int[] skillIds;
    private int level;
    protected void onStart() {
    }

    private final boolean isValidSkill(int skillId) {
        switch (skillId) {
            // Only -1 is rejected, so nextSkill steps over those entries.
            case -1: {
                return false;
            }
            case 0: {
                return true;
            }
            default: {
                return true;
            }
        }
    }

    private final void trySkill() {
        if (hasShield()) {
            return;
        }
        nextSkill();
    }

    /**
     * Steps to the next valid entry. Past the last entry it sets -1, meaning no skill this turn,
     * and the next call starts again at 0. Example: ids {5, -1, 7} give 0, then 2, then -1. An
     * empty array always gives -1.
     */
    private final void nextSkill() {
        do {
            if (this.currentSkillIndex >= skillIds.length - 1) {
                this.currentSkillIndex = -1;
                return;
            }
        } while (!isValidSkill(skillIds[++currentSkillIndex]));
    }

    private final void useRandomSkill() {
        if (hasShield()) {
            return;
        }
        int defaultSkillId = 0;
        int skillId;
        // skillChances is indexed like skillIds and is compared with a roll of 100. A failed roll
        // or isSelected leaves id 0, which means noAction. The else branch clears isSelected.
        if (currentSkillIndex != -1 && notSilenced() && !isSelected) {
            if (
                    RandomUtil.randomInt(100, true) < skillChances[currentSkillIndex]
            ) {
                defaultSkillId = skillIds[currentSkillIndex];
            }
            skillId = defaultSkillId;
        } else {
            skillId = 0;
            isSelected = false;
        }
        switch (skillId) {
            case 0: {
                noAction();
                break;
            }
            default: {
                loadEntry(skillId, 0);
                break;
            }
        }
    }

    private final void updateState() {
        if (isMoving()) {
            clearSlots();
            resetRow();
            return;
        } else if (isWaiting()) {
            beginAttack();
            return;
        }
        endTurn();
    }

    private final void beginAttack() {
        // This unit goes in slot 0 before the others are filled in.
        sortedSlots[0] = this;
        slotCount = 1;
        fillSlotsSorted();
        activeRow = 0;
    }

    private final void finishTurn() {
        clearSlots();
        resetRow();
    }

    private final void endTurn() {
        finishTurn();
    }

    private final boolean isWaiting() {
        return modes[1] == 1;
    }

    private final boolean isMoving() {
        return modes[1] == 4 || modes[1] == 2;
    }

    protected boolean isDisabled() {
        return false;
    }

    public boolean isBlocked() {
        switch (StateTable.kind) {
            case 4 :
            case 13 :
            case 14 :
            case 16 :
            case 18 :
            case 19 : {
                return true;
            }
            default : {
                return false;
            }
        }
    }

    protected final void prepareSkill() {
        slotCount = BattleHelper.sortSlots(sortedSlots);
    }

    protected final void prepareRows() {
        slotCount = BattleHelper.countSlots(sortedSlots);
    }

    protected boolean isTargetable() {
        return true;
    }

    protected void resetState() {
        modes[0] = 5;
    }

    protected int getAttack() {
        if (isHurt()) {
            return data.getInt(1);
        }
        return 0;
    }

    public void resetSpeed() {
        // Integer division truncates toward zero. Example: getFrontX() of 9000 gives velX -3000.
        velX = -getFrontX() / 3;
        velY = -getPosY() / 3;
        onEnd = 3;
    }

    protected int[] getAnimFrames() {
        if (!isHurt()) {
            return null;
        }
        return data.getArray(8);
    }

    public int getStatC() {
        return this.level;
    }

    protected int getDefense() {
        if (isHurt()) {
            return data.getInt(2);
        }
        return 0;
    }

    protected String[][] getDescriptionRows(int i) {
        return null;
    }

    /**
     * Buffs 2 and 9 restore attack from record field 4. Buff 4 clears both this unit's stun and
     * the shared flag.
     */
    protected final void onBuffExpire(int i) {
        switch (i) {
            case 2 :
            case 9 : {
                attack = data.getInt(4);
                break;
            }
            case 4 : {
                stunned = false;
                BattleUnit.stunnedAll = false;
                break;
            }
        }
    }

    public void onUpdateEnd() {
    }

    protected int getRightBound() {
        return posX + 800 * 64;
    }

    protected int getBottomBound() {
        return getStatA + 5120;
    }

    protected int getFrontX() {
        return posX + 2048 * 4;
    }

    protected int getPosY() {
        return getStatA;
    }

    protected int getLeftBound() {
        return posX - 800 * 64;
    }

    protected int getTopBound() {
        return getStatA - 5120;
    }

    protected void paintOverlayAt(Graphics g, int x, int y) {
        if (!notSilenced()) {
            paintSprite(g, 60, x, y);
        }
    }

    protected void onDie() {
    }

    public boolean isBoss() {
        return false;
    }

    protected boolean canContinue() {
        return true;
    }

    protected void resetAi() {
        BattleHelper.clearSuspended();
    }

    protected void paintBody(Graphics g, int x, int y) {
    }

    protected void paintFocus(Graphics g) {
    }

    public  void load(int id, int unit) {
        StatTable table = StatTable.create();
        data = table.record(id);
        this.level = data.getInt(9);
        // skillIds gets its own array, so writes to it never reach the array getArray returned.
        skillIds = new int[data.getArray(10).length];
        System.arraycopy(data.getArray(10), 0, skillIds, 0, skillIds.length);
        skillChances = data.getArray(11);
        int index = data.getInt(12);
        this.type = index;
        this.sprite = Animation.load("/res/ani.bin", index, 2);
        isNotDone = data.getInt(3);
        attack = data.getInt(4);
        defense = data.getInt(5);
        dispatchState = data.getInt(6);
        extraStat = data.getInt(7);
        // hp starts equal to record field 3.
        hp = isNotDone;
        // -1 makes the first nextSkill call start at index 0.
        currentSkillIndex = -1;
        initiative = table.profile(unit);
        initFromData(StatTable.buildArray(false, initiative, 1));
        finishLoad();
        animFlags = 0;
    }

    public final void release() {
        data = null;
        sprite = null;
    }

    protected int getSpecialCount() {
        return 0;
    }

    protected void onKnockback() {
        phase = 4;
        onEnd = 5;
        velX = -3072;
    }

    public void onRecover() {
        onEnd = 0;
        modes[2] = 1;
    }

    public Monster(BattleContext context) {
        super(context);
    }
}
