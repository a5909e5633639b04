/*
 * Drives an enemy combatant in battle: load fills its stats, skill list and sprite from a
 * StatTable record, and the turn logic picks an action and targets when a command begins.
 * beginCommand leads to chooseAction, which moves a cycling skill index, rolls against that
 * skill's chance to use it or falls back to loadStats, then sets target slots from regs[1].
 * Rewards and drops read the same record, and only once the unit is dead. The record and sprite
 * are held from load until release clears them.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.db.DbRecord;
import rpg.basic.util.RandomUtil;

public class Monster
        extends BattleUnit {
    private int[] scratch2 = new int[3];
    /**
     * Position in skillIds for this turn; -1 means no skill is queued, which useRandomSkill treats
     * as the default loadStats action.
     */
    private int currentSkillIndex;
    /**
     * Percent chances from record column 11, read at the same index as skillIds, so it must be at
     * least as long as skillIds.
     */
    private int[] skillChances;
    /**
     * While hasCommand() holds, the turn is skipped and the AI is only reset.
     */
    protected void beginCommand() {
        // The AI runs only when no command is pending; with one, only the current targets are
        // highlighted.
        if (hasCommand()) {
            highlightTargets();
            return;
        }
        chooseAction();
    }

    private final void chooseAction() {
        if (hasShield()) {
            return;
        }
        // Order matters: the skill index must move before the roll reads it, and targets are set
        // from regs[1] only after the action is loaded.
        trySkill();
        useRandomSkill();
        updateState();
        highlightTargets();
    }

    public DbRecord data;
    private int[] skillIds;
    private int dropChance;
    protected void resetAnim() {
    }

    /**
     * Only -1 marks an empty skill slot; every other id, including 0, counts as usable.
     */
    private final boolean isValidSkill(int skillId) {
        switch (skillId) {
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
     * Moves to the next entry that is not -1, and goes back to -1 after the last one. Example with
     * skillIds {5, -1, 7}: from -1 it stops at 0, the next call skips index 1 and stops at 2, and
     * the call after that resets to -1. An empty array also gives -1, because length - 1 is -1.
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
        // or isSelected leaves id 0, which means loadStats. The else branch clears isSelected.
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
        // Id 0 is never passed to loadEntry; it always means the loadStats action.
        switch (skillId) {
            case 0: {
                loadStats();
                break;
            }
            default: {
                loadEntry(skillId, 0);
                break;
            }
        }
    }

    private final void updateState() {
        // regs[1] of 2 or 4, and any value other than 1, all end in clearSlots and resetActiveRow;
        // only 1 makes the monster its own single target.
        if (targetsWholeSide()) {
            clearSlots();
            resetActiveRow();
            return;
        } else if (targetsOneAlly()) {
            targetSelf();
            return;
        }
        endTurn();
    }

    private final void targetSelf() {
        sortedSlots[0] = this;
        slotCount = 1;
        fillSlotsSorted();
        activeRow = 0;
    }

    private final void finishTurn() {
        clearSlots();
        resetActiveRow();
    }

    private final void endTurn() {
        finishTurn();
    }

    private final boolean targetsOneAlly() {
        return regs[1] == 1;
    }

    private final boolean targetsWholeSide() {
        return regs[1] == 4 || regs[1] == 2;
    }

    protected boolean isLowHp() {
        return false;
    }

    public boolean isBlocked() {
        // type comes from record column 12, the same number that picks the sprite in load.
        switch (this.type) {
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

    protected final void collectEnemies() {
        // From a monster's side, the players are the enemies and the other monsters are the
        // allies; both calls fill sortedSlots and return the count.
        slotCount = battle.collectReadyPlayers(sortedSlots);
    }

    protected final void collectAllies() {
        slotCount = battle.collectMonsters(sortedSlots);
    }

    protected boolean isVisible() {
        return true;
    }

    protected void onReset() {
        regs[0] = 5;
    }

    protected int getExpReward() {
        // Experience (column 1) and gold (column 2) are paid only once dead; a live monster yields
        // 0, just as getDropIds gives null.
        if (isDead()) {
            return data.getInt(1);
        }
        return 0;
    }

    public void onEscaped() {
        // Integer division truncates toward zero. Example: onSkillCastX() of 9000 gives velX -3000.
        velX = -onSkillCastX() / 3;
        // velY takes the same truncated third, but of getAttackY, which is posY with no offset.
        velY = -getAttackY() / 3;
        timer = 3;
    }

    protected int[] getDropIds() {
        if (!isDead()) {
            return null;
        }
        return data.getArray(8);
    }

    public int getDropChance() {
        return this.dropChance;
    }

    protected int getGoldReward() {
        if (isDead()) {
            return data.getInt(2);
        }
        return 0;
    }

    protected String[][] gainExp(int exp) {
        return null;
    }

    protected final void onBuffExpire(int buffId) {
        switch (buffId) {
            case 2 :
            case 9 : {
                // Restores the base attack from column 4, the value load set, so any change the
                // buff made to attack is discarded.
                attack = data.getInt(4);
                break;
            }
            case 4 : {
                stunned = false;
                // Also clears the static stunnedAll flag, which all BattleUnits share.
                BattleUnit.stunnedAll = false;
                break;
            }
        }
    }

    public void onSkillCastEnd() {
    }

    protected int getPosX() {
        // Anchor points are fixed offsets from posX/posY: 800 * 64 is 51200 and 2048 * 4 is 8192,
        // so getPosX and getSkillX lie 102400 apart.
        return posX + 800 * 64;
    }

    protected int getTargetY() {
        return posY + 5120;
    }

    protected int onSkillCastX() {
        return posX + 2048 * 4;
    }

    protected int getAttackY() {
        return posY;
    }

    protected int getSkillX() {
        return posX - 800 * 64;
    }

    protected int getSkillY() {
        return posY - 5120;
    }

    protected void paintFocus(Graphics g, int x, int y) {
        // Effect 60 is drawn only while the unit is silenced, that is, when notSilenced() is
        // false.
        if (!notSilenced()) {
            drawEffectAt(g, 60, x, y);
        }
    }

    protected void onDie() {
    }

    public boolean escapeSucceeds() {
        return false;
    }

    protected boolean canContinue() {
        return true;
    }

    protected void onKilled() {
        battle.setPendingVictoryCheck();
    }

    protected void paintBody(Graphics g, int x, int y) {
    }

    protected void paintFocus(Graphics g) {
    }

    public  void load(int id, int slot) {
        StatTable table = StatTable.getInstance();
        data = table.record(id);
        this.dropChance = data.getInt(9);
        // skillIds is a copy of column 10, while skillChances keeps the array that column 11
        // returns.
        skillIds = new int[data.getArray(10).length];
        System.arraycopy(data.getArray(10), 0, skillIds, 0, skillIds.length);
        skillChances = data.getArray(11);
        int index = data.getInt(12);
        this.type = index;
        this.sprite = Animation.load("/res/ani.bin", index, 2);
        maxHp = data.getInt(3);
        attack = data.getInt(4);
        defense = data.getInt(5);
        critRate = data.getInt(6);
        dodgeRate = data.getInt(7);
        hp = maxHp;
        // Starting at -1 makes the first nextSkill pick the first entry that is not -1.
        currentSkillIndex = -1;
        initiative = table.placeOf(slot);
        initFromData(StatTable.copyPoint(false, initiative, 1));
        resetLabel();
        animFlags = 0;
    }

    public final void release() {
        // Once data is null, the reward, drop and buff-expiry methods that read it must not run
        // until load is called again.
        data = null;
        sprite = null;
    }

    protected int getCasterLevel() {
        return 0;
    }

    public void onHurt() {
        phase = 4;
        timer = 5;
        velX = -3072;
    }

    public void onActionReady() {
        timer = 0;
        regs[2] = 1;
    }

    public Monster(BattleScreen context) {
        super(context);
    }
}
