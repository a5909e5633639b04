/*
 * Runs one battle participant: it picks targets into a 3×3 slot grid, steps an action state
 * machine kept in the regs array, and applies damage, skill and item effects with hp, mp and rage
 * clamped to their ranges. Each frame, resetTurnState runs onAttackStep while phase is 2. That
 * method counts timer down, and finishAttackStep then advances the sub-step held in regs[2].
 * queueSkillEffects copies regs into the static savedRegs array and hands it to the battle's
 * EffectPlayer, and those arrays come back through applyEffect. Every hit or heal also pushes a
 * floating number into a 6-slot ring that paintAt draws and ages each paint, and a unit only dies
 * when such a float ends with hp at 0. Subclasses supply positions, ally and enemy collection,
 * escape rolls and body drawing.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.db.DbRecord;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.script.PlayerSession;

/**
 * Subclasses must supply the abstract hooks: target collection, screen anchor points, escape, kill
 * and buff-expiry callbacks.
 */
public abstract class BattleUnit {

	/**
	 * Static, so every unit shares it: skill effect 4 on any unit sets it, and clearBuffs in any
	 * unit's initFromData clears it.
	 */
	public static boolean stunnedAll;
	protected int entryId;
	/**
	 * Phase values used here: 0 idle (returnToIdle), 2 acting (beginAction, isWaiting), 4 dodge or
	 * ending (startDodge, handleEnding), 5 dead (die), 6 escaped (setPhaseFinished).
	 */
	protected int phase;
	/**
	 * While set, damage aimed at this unit is applied to the source through changeHpWithSource,
	 * and paintOverlay draws animation 45 over it.
	 */
	public boolean stunned;
	/**
	 * Target grid: chooseRow picks one row as activeRow, and every non-null unit in that row is a
	 * target. Column 0 is the row's head, which fill and prune loops rely on.
	 */
	protected BattleUnit[][] slots = new BattleUnit[3][3];
	protected int rowCount;
	protected int activeRow;
	/**
	 * Candidate units; the fill methods read only the first slotCount entries.
	 */
	protected BattleUnit[] sortedSlots = new BattleUnit[6];
	protected int slotCount;
	/**
	 * Shared by all units: each queueSkillEffects call overwrites it before passing it to the
	 * effect player, so the player always gets the same array object.
	 */
	private static int[] savedRegs = new int[22];
	/**
	 * Action registers, also passed around as effect data: [0] action kind (0 attack, 1 skill, 3
	 * item, 4 cast wait, 5 no command, 7 frame hook), [1] targeting mode, [2] sub-step, [11] raw
	 * damage, [12] skill id, [13] skill parameter, [16] item id, [17] critical flag.
	 */
	protected int[] regs = new int[22];
	/**
	 * [4] is set by queueSkillEffects to 0, 1 or 2 and [10] is cleared there; a fresh copy goes to
	 * the effect player each time.
	 */
	protected int[] auxRegs = new int[14];
	/**
	 * Rest countdown for countRemaining: loaded with the rest animation's frame count, then parked
	 * at 1000 after it fires so it cannot fire again until beginRest reloads it.
	 */
	protected int cooldown;
	/**
	 * Decremented by countdownDone before the check; it also divides travel distance into
	 * per-frame velocity in the dash code.
	 */
	protected int timer;
	/**
	 * When set, the unit strikes target directly instead of the head of its active row, and
	 * handleWaiting applies dispatchTurn to it.
	 */
	public boolean controlled;
	public BattleUnit target;
	/**
	 * Read by applyDamage with the regs layout: [11] raw damage, [17] critical flag.
	 */
	public int[] dispatchTurn = new int[22];
	public final int kindFront;
	public final int kindBack;
	public final int beginDefeat;
	public final int kindSupport;
	public final int kindHealer;
	public final int kindBoss;
	public final int kindExtra;
	/**
	 * Keeps handleWaiting from queuing effects more than once per wait; cleared when
	 * countRemaining fires or by finishAndIdle.
	 */
	private boolean initialized;
	/**
	 * Set by a dodge so drawHighlight skips the hit flash.
	 */
	private boolean dodged;
	/**
	 * Only row 0 exists; resetMarks writes -1 into its first cell.
	 */
	private int[][] resetMarks;
	/**
	 * Per-hit amounts from splitDamage. queueScatterEffect sizes its lane arrays from this, so
	 * splitDamage must run first.
	 */
	private int[] damageList;
	private boolean suspended;
	public boolean isSelected;

	/** 动画实例 */
	protected Animation sprite;

	/**
	 * Row selector for StatTable via indexOf. Types 0 to 3 get a fixed label height and no hp bar,
	 * and types 0 to 2 a shorter rest wait.
	 */
	public int type;

	// 动画状态
	protected int frameIndex;
	/**
	 * Frame count of the current animation; stepAnimation wraps frameIndex back to 0 on reaching
	 * it.
	 */
	protected short frameLen;
	protected int animId;
	protected int animIndex;
	protected int animFlags;

	// 状态属性
	protected int maxHp;
	protected int hp;
	protected int maxMp;
	protected int mp;
	protected int maxRage;
	protected int rage;

	public int order;
	public int offsetX;
	public int offsetY;
	protected int attack;
	protected int defense;
	protected int agility;
	protected int dodgeRate;
	protected int critRate;
	protected int initiative;
	public boolean flipped;
	private int hasAction;

	/**
	 * 17 timers indexed by skill effect index; a value above 0 means active. isStunned reads [0],
	 * hasShield [3] and notSilenced [13].
	 */
	protected int[] buffTimers;
	private int[] cooldowns;
	private int frameTotal;

	// 飘字偏移
	private int[] offsetsX;
	/**
	 * offsetsX and offsetsY hold the 5 per-frame offsets of a single float; the 2-D arrays below
	 * hold a scatter's [frame][lane] points.
	 */
	private int[] offsetsY;
	/**
	 * yPositions holds horizontal coordinates (from getScreenX) and xPositions vertical ones (from
	 * getTopY); drawEffect passes them in that crossed order.
	 */
	private int[][] yPositions;
	private int[][] xPositions;
	private int[] onEffectStart;
	private int[] yTargets;
	private int[] dyStep;
	private int[] dxStep;
	private int[] yShift;
	private int[] xShift;
	private boolean[] reached;

	/**
	 * Once set inside initRandomOffsets, the float's vertical offset turns back down; startEffect
	 * clears it first.
	 */
	private boolean reversed;
	/**
	 * Every entry is 10, so each random pick from these tables yields the same limit or step (4
	 * for jitterStepY).
	 */
	private static final int[] jitterLimits = { 10, 10, 10 };
	private static final int[] jitterStepX = { 10, 10, 10 };
	private static final int[] jitterStepY = { 4, 4, 4, 4 };
	/**
	 * Current frame of the highlight animation drawn by drawHighlight.
	 */
	public int animCounter;

	private static final int[] scratch = new int[5];
	/**
	 * Ring of 6 float effects. In each entry, [0] is the frame counter (negative means delay), [1]
	 * the draw style, [3] the value and, for scatters, [10] the length.
	 */
	protected int[][] effectQueue;
	protected int queueIndex;
	private boolean highlight;
	protected BattleScreen battle;

	// 显示相关
	protected int spawnX;
	protected int spawnY;
	protected int posX;
	protected int posY;
	protected int velX;
	protected int velY;

	protected void syncBattle() { battle.markDirty(); }

	/**
	 * Columns read here: 0 idle, 2 death, 3 low hp, 4 stunned, 5 wait, 7 dash, 8 rest, 9 attack
	 * end, with 6 to 9 also copied into regs. The low 16 bits select the animation.
	 */
	public final int getStat(int stat) {
		return StatTable.actionTable[StatTable.indexOf(this.type)][stat];
	}

	/**
	 * regs[0] = 4 sends the next finishAttackStep to routeAction (the escape roll) and makes
	 * syncAnimPos use the cast anchor.
	 */
	protected final void beginCastWait() {
		regs[0] = 4;
		timer = 4;
	}

	/**
	 * 填充普通攻击时的寄存器
	 */
    protected final void loadStats() {
        // A normal attack is kind 0 with targeting mode 3, a single enemy through targetEnemy.
        regs[0] = 0;
		regs[1] = 3;
		regs[9] = this.getAgility();
		// Stored negative so applyDamage can add the defender's defense to it directly.
		regs[11] = -this.attack;
        regs[18] = this.initiative;
		// Rolled once here; a critical later makes applyDamage skip the dodge roll.
		regs[17] = this.rollCritical(this.critRate) ? 1 : 0;
		regs[3] = this.getStat(6);
        regs[4] = this.getStat(7);
        regs[5] = this.getStat(8);
		regs[6] = this.getStat(9);
	}

	private final int getAgility() {
		return this.agility;
	}

	// ==================== 昵称/名称/标签管理 ====================

	public void resetLabel() { label = null; labelVisible = false; }

	// 标签/名字缓存
	private String displayName;
	protected String label;
	private boolean labelVisible = false;

	/** 绘制标签 */
	public void drawLabel(Graphics g) {
		if (this.label != null && labelVisible)
			RandomUtil.drawText(g, this.label, 120, 5, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
	}

	/**
	 * 加载并初始化单位的状态/技能数据
	 * 
	 * @param entryId 技能id
	 */
	protected final void loadEntry(int entryId, int level) {
		Database database = Database.getInstance();
		this.entryId = entryId;

		// Table 4 is the skill table; when the row is missing the registers keep their previous
		// values.
		DbRecord effectRow = database.getRecord(4, entryId);
		if (effectRow == null) {
			System.out.println();
			return;
		}
		// regs初始化
		regs[0] = 1;
		// Column 5 is the targeting mode read by selectTargets, and column 8 the parameter that
		// applySkillEffect takes as effParam.
		regs[1] = effectRow.getInt(5);
		regs[12] = entryId;
		regs[13] = effectRow.getInt(8);
		regs[14] = this.getCasterLevel();

		// 标签/名字
		label = effectRow.getString(0);
	}

	protected final void loadItem(int itemId) {
		Database database = Database.getInstance();
		// Table 5 holds items. regs[0] = 3 routes applyEffect to applyConsumable, which reads the
		// id back from [16].
		DbRecord itemRow = database.getRecord(5, itemId);
		this.displayName = itemRow.getString(0);
		regs[0] = 3;
		regs[1] = itemRow.getInt(2);
		regs[16] = itemId;
	}

	// ==================== 行列槽位 ====================

	/** 重置行选中索引 */
	protected final void resetActiveRow() {
		activeRow = 0;
	}

	/** 清空槽位 */
	protected final void clearSlots() {
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				slots[row][col] = null;
	}

	/** 按先手值行填槽 */
	private final void insertIntoRow(BattleUnit unit) {
		// Skips leading rows whose head has the same initiative, then appends to the first free
		// column of the row it stops on. Example: initiatives 1, 2, 1 fill [0][0], then [0][1],
		// then [1][0].
		BattleUnit[][] grid = slots;
		int order = unit.getInitiative();
		int row = 0;
		while (grid[row][0] != null && grid[row][0].getInitiative() == order)
			row++;
		int col = 0;
		while (grid[row][col] != null)
			col++;
		grid[row][col] = unit;
	}

	/** 直接按顺序添加 */
	private final void appendSlot(BattleUnit unit) {
		// Each call opens the next empty row, so every unit becomes a one-unit row and a random
		// row means a random single target.
		BattleUnit[][] grid = slots;
		int row = 0;
		while (grid[row][0] != null)
			row++;
		grid[row][0] = unit;
	}

	/** 按行添加 */
	private final void insertIntoSlotRow(BattleUnit unit, int row) {
		BattleUnit[][] grid = slots;
		int unitOrder = unit.getInitiative();
		int col = 0;
		// Units not reachable from the row head's initiative are left out of the row.
		if (!this.isReachable(grid[row][0].getInitiative(), unitOrder))
			return;

		while (grid[row][col] != null)
			col++;

		grid[row][col] = unit;
	}

	/** 判断两个索引是否可达（在同一排） */
	private final boolean isReachable(int from, int to) {
		// Even from reaches from+1, from+2 and from-2; odd from reaches from-1, from+2 and from-2.
		// Example: 0 reaches 1 and 2, and 1 reaches 0 and 3.
		if (from % 2 == 0)
			switch (from - to) {
			case -2:
			case -1:
			case 2:
				return true;
			}
		else
			switch (from - to) {
			case -2:
			case 1:
			case 2:
				return true;
			}
		return false;
	}

	/** 按顺序插排 */
	protected final void sortByOrder(BattleUnit[] units) {
		// Insertion sort in descending initiative over the first slotCount entries; nulls count as
		// -1 and sink. Example: 2, 5, 3 becomes 5, 3, 2.
		for (int i = 1; i < slotCount; i++) {
			BattleUnit current = units[i];
			int j;
			for (j = i; j > 0 && orderOf(units[j - 1]) < orderOf(current); j--)
				units[j] = units[j - 1];
			units[j] = current;
		}
	}

	/** 根据顺序提取 */
	public int orderOf(BattleUnit unit) {
		if (unit == null)
			return -1;

		return unit.getInitiative();
	}

	/** 按顺序填充槽 */
	protected final void fillSlotsSorted() {
		clearSlots();
		int i = 0;
		for (; i < slotCount; i++)
			this.appendSlot(this.sortedSlots[i]);
	}

	/** 单独添加排序 */
	protected final void fillSlotsGrid() {
		clearSlots();
		// Each unit first heads its own row, then every candidate reachable from a row's head is
		// appended to that row.
		for (int i = 0; i < slotCount; i++)
			appendSlot(sortedSlots[i]);
		for (int row = 0; row < slotCount; row++)
			for (int col = 0; col < slotCount; col++)
				insertIntoSlotRow(sortedSlots[col], row);
	}

	/** 行填充 */
	protected final void fillSlotsRowWise() {
		this.clearSlots();
		for (int i = 0; i < this.slotCount; i++) {
			this.insertIntoRow(this.sortedSlots[i]);
		}
	}

	/** 计算有效行数 */
	protected final void countRows() {
		int count = 0;
		// Counts only leading rows with a head and stops at the first empty one, so chooseRow
		// stays within filled rows.
		for (int row = 0; row < 3 && slots[row][0] != null; row++)
			count++;
		rowCount = count;
	}

	/** 剪枝 - 行内按存活过滤 */
	protected final boolean pruneRowByLife() {
		boolean alive = false;
		BattleUnit[] units = slots[activeRow];
		// Dead units are nulled in place. The scan stops at the first null, so once a row's head
		// is removed a later call reads the row as empty and forces a new pick.
		for (int i = 0; i < 3 && units[i] != null; i++)
			if (units[i].isAlive())
				alive = true;
			else
				units[i] = null;
		return alive;
	}

	/**
	 * 移除无法继续的单位（按行处理）
	 * 
	 * @return 该行是否至少还有一个可继续的单位
	 */
	protected final boolean pruneRowByAlive() {
		boolean alive = false;
		BattleUnit[] units = this.slots[this.activeRow];

		// Same as pruneRowByLife but the test is the subclass's canContinue.
		for (int i = 0; i < 3 && units[i] != null; i++) {
			if (units[i].canContinue())
				alive = true;
			else
				units[i] = null;
		}
		return alive;
	}

	// ==================== 帧分发 ====================

	public final void resetTurnState() {
		// Per-frame driver: phase 2 advances the action, phase 4 waits out a dodge or ending, and
		// other phases do nothing.
		switch (this.phase) {
		case 2:
			// 行动阶段
			onAttackStep();
			break;
		case 4:
			// 倒计时结束阶段
			this.handleEnding();
			break;
		}
	}

	public final void tickAndUpdate() {
		this.runPhase();
		this.beginAction();
	}

	public final boolean countdownDone() {
		// Decrements before testing: a timer of 5 reports done on the 5th call, and a timer of 0
		// or less on the first.
		this.timer--;
		return this.timer <= 0;
	}

	/** 切换位置 */
	public final void syncAnimPos() {
		switch (regs[0]) {
		case 4:
			posX = onSkillCastX();
			posY = this.getAttackY();
			break;
		case 7:
			posX = getSkillX();
			posY = this.getSkillY();
		default:
		}
	}

	/** 还原xy */
	public final void resetPosition() {
		posX = spawnX;
		posY = spawnY;
		velX = 0;
		velY = 0;
	}

	/** 按状态分发子程序 */
	public final void runPhase() {
		// Kinds 0, 1 and 3 pick fresh targets; other kinds keep the previous targets.
		switch (regs[0]) {
		case 0:
			selectTargets();
			break;
		case 1:
			selectTargets();
			break;
		case 3:
			selectTargets();
		default:
		}
	}

	/** 按轮次分发子程序 */
	public final void selectTargets() {
		// Mode 1 is a single ally, 2 an ally row, 3 a single enemy and 4 an enemy row.
		switch (regs[1]) {
		case 1:
			targetAlly();
			break;
		case 2:
			targetAllyGroup();
			break;
		case 3:
			targetEnemy();
			break;
		case 4:
			targetEnemyGroup();
		default:
		}
	}

	// ==================== 状态栏 ====================

	/** 根据剩余容量绘制状态栏 */
	public void paintStatusBars(Graphics g) {
		// Walks every slot of the active row, nulls included, and draws a bar only for living
		// units whose type is above 3.
		BattleUnit[] units = this.slots[this.activeRow];
		int count = units.length;

		for (int i = 0; i < count; ++i) {
			if (units[i] != null && units[i].hp > 0) {
				if (units[i].type != 0 && units[i].type != 1 && units[i].type != 2 && units[i].type != 3) {
				
					GameDrawUtil.drawBar(g, (units[i].getX() >> 10) - 5, units[i].getTopY() + 18, units[i].hp, units[i].maxHp, 1, 40);
				
					}
			}
		}
	}

	// ==================== 阶段 ====================

	public final void targetAllyGroup() {
		this.collectAllies();
		// Row-wise fill groups units into rows, so the random row makes a whole group the target.
		this.fillSlotsRowWise();
		this.countRows();
		this.chooseRow();
	}

	public final void targetEnemyGroup() {
		collectEnemies();
		fillSlotsRowWise(); // 行优先填充
		countRows();
		chooseRow();
	}

	public final void targetAlly() {
		// The current row is kept while any unit in it can continue; otherwise single-unit rows
		// are rebuilt and one picked at random.
		if (pruneRowByAlive())
			return;
		this.collectAllies();
		this.fillSlotsSorted();
		this.countRows();
		this.chooseRow();
	}

	public final void targetEnemy() {
		if (this.pruneRowByLife()) {
			return;
		} else {
			this.collectEnemies();
			this.fillSlotsSorted();
			this.countRows();
			this.chooseRow();
		}
	}

	public final void chooseRow() {
		// A row index from RandomUtil bounded by rowCount, which countRows must have set first.
		this.activeRow = RandomUtil.randomInt(this.rowCount, true);
	}

	public void onFrameAdvance() {
	}

	public abstract void onActionReady();

	public boolean isBlocked() {
		return false;
	}

	public void startAttackMove() {
		// The dash target is the controlled target or the head of the active row.
		BattleUnit actor;
		if (controlled) {
			actor = target;
		} else {
			actor = this.slots[this.activeRow][0];
		}

		timer = 5;
		// Velocity covers the gap in 5 steps: from x 10240 to 61440 gives 10240 per frame, which
		// is 10 pixels. Integer division can leave the unit a few units short.
		if (StatTable.isApproaching(this.type)) {
			velX = (actor.getPosX() - this.getX()) / timer;
			velY = (actor.getTargetY() - this.getY()) / timer;
		}
		this.setAnimIndex(getStat(7));

		// Sub-step 2 makes the next handleWaiting stop the dash and start the rest wait.
		regs[2] = 2;
	}

	public void onAttackEnd() {
		// Sub-step 4 with timer 0 lets the very next frame reset the position and return to idle.
		regs[2] = 4;
		timer = 0;
		this.setAnimIndex(getStat(9));
	}

	public void beginWaitAnim() {
		this.setAnimIndex(getStat(5));
		timer = sprite.getFrameCount(getStat(5) & 0xffff);
	}

	public void beginHitWait() {
		this.setAnimIndex(getStat(5));
		timer = sprite.getFrameCount(getStat(5) & 0xffff);
	}

	protected void beginRest() {
		regs[2] = 0;
		// The rest animation length feeds countRemaining, and timer gets about half of it.
		// Example: 12 frames gives timer 6 (4 for types 0 to 2); once timer runs out,
		// countRemaining fires on the 10th call.
		cooldown = sprite.getFrameCount(getStat(8) & 0xffff);
		timer = this.computeDescent(cooldown);
		this.setAnimIndex(getStat(8));
	}

	protected void beginAction() {
		// Phase 2 makes resetTurnState drive onAttackStep from the next frame.
		phase = 2;
		if (controlled) {
			onActionReady();
		} else {
			switch (regs[0]) {
			case 0:
				onActionReady();
				return;
			case 1:
				// A magic skill waits 10 frames and pays its cost in dispatchByState step 3; other
				// skills pay at once, which sets step 1.
				if (this.isMagicSkill()) {
					timer = 10;
					regs[2] = 3;
				} else {
					applyConsume();
				}
				break;
			case 3:
				beginHitWait();
				break;
			case 4:
				onSkillCastEnd();
				break;
			case 7:
				onFrameAdvance();
			}
		}
	}

	/**
	 * 判定当前使用的技能id是否为魔法类型
	 * 
	 * @return true为魔法，false为物理
	 */
	public boolean isMagicSkill() {
		// The same id list makes queueSkillEffects set auxRegs[4] to 2.
		switch (regs[12]) {
		case 3:
		case 8:
		case 13:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			return true;
		default:
			return false;
		}
	}

	public abstract void onSkillCastEnd();

	private final void onAttackStep() {
		if (regs[2] == 0) {

		}

		if (this.countdownDone()) {
			this.finishAttackStep();
			// Once the step has left phase 2 without dying or escaping, the unit gets its prepare
			// hook and an idle pose.
			if (!isFinishing()) {
				if (!isWaiting()) {
					if (!isDead()) {
						this.onPrepare();
						this.returnToIdle();
					}
				}
			}
		}
	}

	private final void finishAttackStep() {
		if (controlled) {
			handleWaiting();
		} else {
			switch (regs[0]) {
			case 0:
				handleWaiting();
				break;
			case 1:
				dispatchByState();
				break;
			case 3:
				// Items reuse skill row 7 for their effect visuals.
				entryId = 7;
				queueSkillEffects();
				returnToIdle();
				break;
			case 4:
				routeAction();
				break;
			}
			// Any unit not left waiting, stunned or hurt gets state 5, which makes hasCommand and
			// canMoveAndAct false.
			if (!isWaiting() && !isStunned()) {
				if (!isDead()) {
					regs[0] = 5;
				}
			}
		}
	}

	public void applyConsume() {
		int skill = regs[12];
		// Magic skills switch on the battle background before the costs are paid.
		if (this.isMagicSkill())
			battle.enableBackground();

		regs[2] = 1;

		DbRecord effectRow = Database.getInstance().getRecord(4, skill);
		// Columns 6 and 7 are mp and rage costs. A pool smaller than its cost is left untouched
		// and the skill still goes ahead.
		if (mp >= effectRow.getInt(6)) {
			mp -= effectRow.getInt(6);
		}

		if (rage >= effectRow.getInt(7)) {
			rage -= effectRow.getInt(7);
		}
	}

	protected void beginAttackAnim() {
		regs[2] = 2;
		BattleUnit unit = slots[activeRow][0];
		// Skill id 111 dashes to the row head like a normal attack; all others play the wait
		// animation in place.
		switch (regs[12]) {
		case 111:
			timer = 5;
			velX = (unit.getPosX() - this.getX()) / timer;
			velY = (unit.getTargetY() - this.getY()) / timer;
			this.setAnimIndex(getStat(5));
			break;
		default:
			beginWaitAnim();
		}
	}

	protected void beginRecover() {
		regs[2] = 0;
		this.setAnimIndex(getStat(0));
	}

	protected void beginCast() {
		if (this.isMagicSkill()) {
		}
		timer = 10;
		regs[2] = 4;

		// regs[15] 7 ends the cast wait at once; queueSkillEffects clears regs[15] just before
		// this call.
		switch (regs[15]) {
		case 7:
			timer = 0;
		}
	}

	protected void dispatchByState() {
		// Skill sub-steps run 3 (pay), 1 (attack animation), 2 (recover), 0 (queue effects and
		// cast) and 4 (idle); each case sets the next value.
		switch (regs[2]) {
		case 0:
			queueSkillEffects();
			beginCast();
			break;
		case 1:
			beginAttackAnim();
			labelVisible = true;
			break;
		case 2:
			beginRecover();
			break;
		case 3:
			applyConsume();
			labelVisible = true;
			break;
		case 4:
			returnToIdle();
			break;
		case 8:
			// Step 8 keeps calling paintExtra while the session engine is idle and drops to idle
			// when it is busy.
			if (!PlayerSession.getInstance().getEngine().isBusy()) {
				paintExtra(PlayerSession.getGraphics());
			} else {
				returnToIdle();
			}
			break;
		}
	}

	public void onPrepare() {
	}

	public void paintExtra(Graphics g) {
	}

	private final void handleWaiting() {
		switch (regs[2]) {
		case 0:
			if (controlled) {
				// A controlled unit skips the effect player and applies dispatchTurn to its target
				// directly.
				target.applyDamage(dispatchTurn, null);
				resetPosition();
			} else {
				// initialized limits the effect queueing to once per wait, until countRemaining
				// fires or the strike lands (finishAndIdle) and clears it.
				if (!initialized) {
					entryId = -1;
					highlightTargets();
					queueSkillEffects();
					initialized = true;
				}
			}
			if (countRemaining()) {
				initialized = false;
				onAttackEnd();
			}
			break;
		case 1:
			startAttackMove();
			break;
		case 2:
			resetMovement();
			beginRest();
			break;
		case 4:
			if (controlled) {
				controlled = false;
			}
			resetPosition();
			returnToIdle();
		}
	}

	protected void resetMovement() {
		velX = 0;
		velY = 0;
	}

	protected final void queueSkillEffects() {
		// entryId -1 marks a normal attack, which adds no skill visuals.
		if (entryId < 0) {
			auxRegs[4] = 0;
			auxRegs[10] = 0;
		}
		regs[15] = 0;
		auxRegs[10] = 0;
		Database database = Database.getInstance();
		DbRecord effectRow = database.getRecord(4, entryId);
		switch (entryId) {
		case -1:
			break;
		case 3:
		case 8:
		case 13:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			regs[7] = effectRow.getInt(9);
			regs[8] = effectRow.getInt(10);
			auxRegs[4] = 2;
			break;
		default:
			regs[7] = effectRow.getInt(9);
			regs[8] = effectRow.getInt(10);
			regs[19] = 0;
			regs[20] = 0;
			auxRegs[4] = 1;
		}

		EffectPlayer effectTable = battle.getEffectPlayer();
		int[] is = new int[this.auxRegs.length];
		// The effect player gets snapshots: regs go through the shared savedRegs and auxRegs
		// through a fresh array, so later register changes do not reach it.
		System.arraycopy(this.regs, 0, savedRegs, 0, this.regs.length);
		System.arraycopy(this.auxRegs, 0, is, 0, this.auxRegs.length);
		effectTable.start(is, savedRegs, this, slots[activeRow]);
	}

	private final void routeAction() {
		// Success marks phase 6 so isFinishing holds. Failure suspends the unit, which makes
		// canAttack false, and ends the action.
		if (escapeSucceeds()) {
			setPhaseFinished();
			onEscaped();
		} else {
			suspendNow();
			finishAndIdle();
		}
	}
	
	protected void clearMotion() {
		velX = 0;
		velY = 0;
	}

	public abstract boolean escapeSucceeds();

	private final void setPhaseFinished() {
		phase = 6;
	}

	protected void returnToIdle() {
		phase = 0;
		// Pose priority is stun timer, then low hp, then normal idle.
		if (isStunned()) {
			this.setAnimIndex(getStat(4));
		} else if (isLowHp()) {
			this.setAnimIndex(getStat(3));
		} else {
			this.setAnimIndex(getStat(0));
		}
	}

	protected abstract boolean isLowHp();

	private final void handleEnding() {
		if (countdownDone()) {
			// A controlled unit starts its next action right away and queues a style-2 slot.
			// drawEffect draws nothing for that style, but the slot still runs the 5-frame death
			// check.
			if (controlled) {
				tickAndUpdate();
				int[] is = new int[6];
				is[1] = 2;
				enqueueEffect(is);
			} else {
				returnToIdle();
				resetPosition();
			}
		}
	}

	public final boolean isIdle() {
		// Dead, escaped and stunned units all count as idle for turn flow.
		if (!this.isNormalPhase()) {
			return true;
		} else if (isStunned()) {
			return true;
		} else {
			return this.isPhaseIdle();
		}
	}

	private final boolean isPhaseIdle() {
		return this.phase == 0;
	}

	private final void resetMarks() {
		for (int i = 0; i < 1; i++) {
			this.resetMarks[i][0] = -1;
		}
	}

	// ==================== 效果应用 ====================

	/**
	 * 应用一个效果数据到该单位上
	 * 
	 * @param effectData 效果参数数组, [0] = 效果类别, 其余为参数
	 * @param source     施加效果的来源单位
	 */
	public final void applyEffect(int[] effectData, BattleUnit source) {
		// The category matches regs[0]: 0 from loadStats, 1 from loadEntry and 3 from loadItem.
		switch (effectData[0]) {
		case 0:
			this.applyDamage(effectData, source);
			break;
		case 1:
			applySkillEffect(effectData, source);
			break;
		case 3:
			this.applyConsumable(effectData);
		}
	}

	private final void handleDamageTick(int delta) {
		// A heal or zero change returns to the idle pose. A hit on a unit with hp left calls
		// onHurt, and death waits for the float to finish.
		if (delta >= 0) {
			returnToIdle();
		} else if (hp > 0) {
			this.onHurt();
		}
	}

	private final void applyDamage(int[] effectData, BattleUnit source) {
		int rawDamage = effectData[11];
		StatTable table = StatTable.getInstance();
		int kind = 5;
		dodged = false;
		if (stunned) {
			// A stunned defender makes the attacker lose its own attack value.
			changeHpWithSource(source, -source.attack);
			return;
		}
		if (effectData[17] == 0) {
			if (table.rollDodge(this.dodgeRate, false)) {
				dodged = true;
				startDodge();
				return;
			}
		} else {
			kind = 4;
			rawDamage = table.applyCritical(rawDamage);
		}

		// Every hit costs at least 1: attack 30 against defense 12 gives -18, while defense 40
		// gives min(-1, 10) = -1.
		int delta = Math.min(-1, rawDamage + this.defense);
		if (delta < 0) {
			this.changeRage(5);
		}
		queueEffect(kind, 0, delta);
		this.changeHp(delta);
		handleDamageTick(delta);
		// Both sides gain 5 rage per landed hit.
		source.changeRage(5);
	}

	private final boolean rollCritical(int value) {
		StatTable table = StatTable.getInstance();
		return table.rollCritical(value, false) ? true : false;
	}

	private void startEffect(int[] effectData) {
		// Single float with a random drift lasting 5 frames; see initRandomOffsets.
		xPositions = new int[5][1];
		this.frameTotal = 5;
		this.offsetsY = new int[5];
		this.offsetsX = new int[5];
		this.reversed = false;
		this.initRandomOffsets();
		this.enqueueEffect(effectData);
	}

	public void startDodge() {
		// Timer 0 lets handleEnding finish on the next frame; style 0 draws the dodge text.
		this.phase = 4;
		this.timer = 0;
		int[] effectData = new int[6];
		effectData[1] = 0;
		this.startEffect(effectData);
	}

	private final void queueEffect(int kind, int skill, int value) {
		int[] is = new int[5];
		is[0] = skill;
		is[3] = value;
		// Value kinds map to draw styles: 0 to 5, 1 to 7, 2 to 8, 4 to 4 and 5 to 6. Any other
		// kind keeps style 0.
		switch (kind) {
		case 0:
			is[1] = 5;
			break;
		case 1:
			is[1] = 7;
			break;
		case 2:
			is[1] = 8;
			break;
		case 4:
			is[1] = 4;
			break;
		case 5:
			is[1] = 6;
		default:
		}
		this.startEffect(is);
	}

	private final void queueEffectAndStart(int kind, int skill, int value) {
		int[] is = new int[5];
		is[0] = skill;
		is[3] = value;
		switch (kind) {
		case 0:
			is[1] = 5;
			break;
		case 1:
			is[1] = 7;
			break;
		case 2:
			is[1] = 8;
			break;
		case 4:
			is[1] = 4;
			break;
		case 5:
			is[1] = 6;
			break;
		}
		// Same styles as queueEffect, but the number rises straight up; this is used for heals and
		// gains.
		this.frameTotal = 5;
		this.offsetsY = new int[5];
		this.offsetsX = new int[5];
		this.initRiseOffsets();
		this.enqueueEffect(is);
	}

	private final void queueScatterEffect(int kind, int skill, int[] values) {
		int[] is = new int[11];
		is[0] = skill;
		is[3] = -1;

		// Style 9 or 10; its length is 6 frames per hit, so 3 hits last 18 frames. One lane is
		// built per entry in damageList.
		if (kind == 3)
			is[1] = 9;
		else
			is[1] = 10;
		is[10] = values.length * 30 / Math.abs(-5);
		this.frameTotal = is[10];
		this.xPositions = new int[is[10]][damageList.length];
		this.yPositions = new int[is[10]][damageList.length];
		this.onEffectStart = new int[damageList.length];
		this.yTargets = new int[damageList.length];
		this.dxStep = new int[damageList.length];
		this.dyStep = new int[damageList.length];
		this.xShift = new int[damageList.length];
		this.yShift = new int[damageList.length];
		this.reached = new boolean[damageList.length];
		this.buildPositions(is[10]);
		this.enqueueEffect(is);
	}

	private final void applySkillEffect(int[] effectData, BattleUnit source) {
		Database database = Database.getInstance();
		// Column 2 picks the effect, column 12 the hit count and column 4 the buff duration;
		// effParam comes from the caster's regs[13].
		DbRecord effectRow = database.getRecord(4, effectData[12]);
		int effectIndex = effectRow.getInt(2);
		int effParam = effectData[13];
		int hitCount = effectRow.getInt(12);
		int buffDuration = effectRow.getInt(4);
		int delta = 0;
		// Units already in the dead phase (5) ignore skill effects entirely.
		if (isDead())
			return;

		switch (effectIndex) {
		case 1:
			if (hitCount == 1) {
				// Percent of the stat gap: effParam 150, attack 40, defense 10 gives -(150 × 30) /
				// 100 = -45. A gap of zero or less still deals 1.
				delta = -effParam * (source.attack - this.defense) / 100;
				if (delta >= 0)
					delta = -1;
				if (stunned) {
					changeHpWithSource(source, delta);
					break;
				} else {
					this.queueEffect(5, 0, delta);
					this.changeHp(delta);
					handleDamageTick(delta);
				}
			} else {
				// Several hits are summed by splitDamage, which also fills damageList for the
				// scatter float.
				delta = -this.splitDamage(effParam * (source.attack - this.defense) / 100, hitCount);
				if (delta >= 0)
					delta = -1;
				if (stunned) {
					changeHpWithSource(source, delta);
				} else {
					this.queueScatterEffect(3, 0, damageList);
					this.changeHp(delta);
					handleDamageTick(delta);
				}
			}
			break;
		case 2:
			// The bonus is added only when the buff is not running, so a recast refreshes the
			// duration without stacking: attack 40 and effParam 25 gives 50.
			if (buffTimers[effectIndex] <= 0)
				this.attack += effParam * this.attack / 100;
			buffTimers[effectIndex] = buffDuration;
			break;
		case 3:
			// effParam is a percent chance to raise timer 3, the one hasShield reads.
			if (RandomUtil.randomInt(100, true) < effParam)
				buffTimers[effectIndex] = buffDuration;
			break;
		case 4:
			buffTimers[effectIndex] = buffDuration;
			stunned = true;
			stunnedAll = true;
			break;
		case 5:
			// Drain scales with the source's maxHp: the target loses what the source gains.
			delta = -effParam * source.maxHp / 100;
			this.queueEffect(5, 0, delta);
			this.changeHp(delta);
			handleDamageTick(delta);
			source.queueEffectAndStart(0, 0, -delta);
			source.changeHp(-delta);
			source.handleDamageTick(-delta);
			break;
		case 6:
			delta = effParam * source.maxMp / 100;
			this.queueEffect(1, 0, -delta);
			this.changeMp(-delta);
			source.queueEffectAndStart(1, 0, delta);
			source.changeMp(delta);
			break;
		case 7:
			if (!isBlocked()) {
				// Takes exactly the current hp unless the subclass reports isBlocked.
				delta = -hp;
				this.queueEffect(5, 0, delta);
				changeHp(delta);
				this.handleDamageTick(delta);
			}
			break;
		case 8:
			delta = effParam * this.maxHp / 100;
			this.queueEffectAndStart(0, 0, delta);
			this.changeHp(delta);
			this.handleDamageTick(delta);
			break;
		case 9:
			if (buffTimers[effectIndex] <= 0)
				this.attack -= effParam * this.attack / 100;
			buffTimers[effectIndex] = buffDuration;
			break;
		case 11:
			delta = maxHp - hp;
			this.queueEffectAndStart(0, 0, delta);
			this.changeHp(delta);
			this.handleDamageTick(delta);
			break;
		case 12:
			// Same non-stacking rule as the attack buff.
			if (buffTimers[effectIndex] <= 0)
				this.defense += this.defense * effParam / 100;
			buffTimers[effectIndex] = buffDuration;
			break;
		case 13:
			// Timer 13 is what notSilenced reads.
			buffTimers[effectIndex] = buffDuration;
			break;
		case 15:
			int gap = this.maxHp - this.hp;
			queueEffectAndStart(0, 0, gap);
			this.changeHp(gap);
			this.handleDamageTick(gap);
			delta = this.maxMp - this.mp;
			this.queueEffectAndStart(1, 0, delta);
			this.changeMp(delta);
			break;
		case 16:
			delta = -10000;
			this.queueEffect(5, 0, delta);
			this.changeHp(delta);
			this.handleDamageTick(delta);
		}
		// Rage is handed out even after a stunned hit breaks out of the switch. Only the early
		// isDead return skips it.
		if (delta < 0) {
			changeRage(5);
		}
		source.changeRage(5);
	}

	/** 把伤害拆成多段，返回总伤害 */
	private int splitDamage(int amount, int count) {
		StatTable table = StatTable.getInstance();
		damageList = new int[count];
		// Each hit is the even share plus a random roll, may be critical, and is at least 1.
		// Example: 45 over 3 hits gives shares of 15.
		int step = amount / count;
		int total = 0;
		for (int i = 0; i < count; i++) {
			int roll = RandomUtil.randomInt(2, false);
			if (this.rollCritical(this.critRate))
				damageList[i] = table.applyCritical(step + roll);
			else
				damageList[i] = step + roll;
			if (damageList[i] <= 0)
				damageList[i] = 1;
			total += damageList[i];
		}
		return total;
	}

	private final void applyConsumable(int[] effectData) {
		Database database = Database.getInstance();
		int itemId = effectData[16];
		DbRecord row = database.getRecord(5, itemId);
		int kind = row.getInt(3);
		int amount = row.getInt(4);
		if (isDead())
			return;
		if (kind == 1) {
			// The float shows the real gain: maxHp 100, hp 90 and amount 30 heal to 100 and show
			// 10.
			int min = Math.min(this.maxHp - this.hp, amount);
			this.hp += amount;
			this.hp = Math.min(this.maxHp, this.hp);
			this.queueEffectAndStart(0, 0, min);
		} else if (kind == 2) {
			int min = Math.min(this.maxMp - this.mp, amount);
			this.mp += amount;
			this.mp = Math.min(this.maxMp, this.mp);
			this.queueEffectAndStart(1, 0, min);
		} else {
			// Any other item kind drops hp to 0, since changeHp clamps it.
			int big = 99999;
			this.changeHp(-big);
			this.queueEffectAndStart(5, 0, big);
		}
	}

	private final void die() {
		// Runs only from runEffectSlot, once a float finishes with hp at 0.
		phase = 5;
		hp = 0;
		rage = 0;
		setAnimIndex(getStat(2));
		onKilled();
	}

	public abstract void onHurt();

	public final boolean isFinishing() {
		return this.phase == 6;
	}

	public final boolean isSuspended() {
		return suspended;
	}

	public final void suspendNow() {
		suspended = true;
	}

	public void resume() {
		this.suspended = false;
	}

	public final boolean isDead() {
		return this.phase == 5;
	}

	public final boolean isNormalPhase() {
		return !isDead() && !isFinishing();
	}

	public final boolean canMoveAndAct() {
		// Needs a living unit, no shield timer and a command (regs[0] not 5).
		return isNormalPhase() && !hasShield() && hasCommand();
	}

	public boolean notSilenced() {
		return buffTimers[13] <= 0;
	}

	protected final boolean hasCommand() {
		return regs[0] != 5;
	}

	public final boolean hasShield() {
		return buffTimers[3] > 0;
	}

	public final boolean isStunned() {
		return buffTimers[0] > 0;
	}

	public final boolean canAttack() {
		return isNormalPhase() && !hasShield() && !isSuspended();
	}

	public final boolean isReady() {
		return isNormalPhase();
	}

	public final boolean isAlive() {
		return isNormalPhase();
	}

	// ==================== 动画帧 ====================

	protected final void setAnimation(int frame) {
		if (this.sprite == null)
			return;
		// animId keeps the whole value for drawing; only the low 16 bits select the frame count.
		this.animId = frame;
		frameIndex = 0;
		frameLen = this.sprite.getFrameCount(frame & 0xffff);
		animIndex = (frame & 0xffff);
	}

	public final void stepAnimation() {
		// Called once per frame, so a dash moves velX and velY each tick and the frame index wraps
		// at frameLen.
		posX += velX;
		posY += velY;
		frameIndex++;
		if (isFrameDone())
			frameIndex = 0;
	}

	public final boolean isFrameDone() {
		return frameIndex >= frameLen;
	}

	public final void tickAnim() {
		stepAnimation();
	}

	public void paintAt(Graphics g, int offset) {
		// The same offset is added to both axes; floats and the highlight are drawn after the
		// body, so they sit on top.
		int x = (posX >> 10) + offset;
		int y = (posY >> 10) + offset;

		if (isDead())
			paintBody(g, x, y);
		else
			this.paintSprite(g, x, y);
		this.drawHighlight(g);
		this.runEffectQueue(g);
	}

	protected abstract void paintBody(Graphics g, int x, int y);

	private final void paintSprite(Graphics g, int x, int y) {
		if (sprite == null)
			return;
		sprite.draw(g, x, y, this.animId, this.frameIndex, this.animFlags);
		this.paintFocus(g, x + 20, y - 5);
		this.paintOverlay(g);
	}

	// ==================== 属性访问 ====================

	public final int getRowIndex() {
		return getY();
	}

	public final void paintIfTurn(Graphics g) {
		if (isWaiting()) {
		}
	}

	public final boolean isWaiting() {
		return this.phase == 2;
	}

	public final boolean isSkillChosen() {
		return regs[2] == 8;
	}

	private final void paintOverlay(Graphics g) {
		this.drawLabel(g);
		if (stunned)
			Animation.get(45).draw(g, getScreenX(), posY >> 10, 0, 0, 0);
	}

	public final int getMaxHp() {
		return maxHp;
	}

	protected void changeHp(int delta) {
		// Clamped to 0..maxHp: hp 10 with delta -45 ends at 0.
		hp += delta;
		hp = Math.max(0, hp);
		hp = Math.min(maxHp, hp);
	}

	public final int getHp() {
		return hp;
	}

	public final int getMp() {
		return mp;
	}

	public final int getMaxMp() {
		return maxMp;
	}

	private void changeMp(int delta) {
		mp += delta;
		mp = Math.max(0, mp);
		mp = Math.min(maxMp, mp);
	}

	public final int getRage() {
		return rage;
	}

	private void changeRage(int delta) {
		rage += delta;
		rage = Math.max(0, rage);
		rage = Math.min(maxRage, rage);
	}

	public int getOrder() {
		return this.order;
	}

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void resetOffset() {
		this.offsetX = 0;
		this.offsetY = 0;
	}

	// ==================== 行为 ====================

	protected final int getInitiative() {
		return initiative;
	}

	public final void setSlot(int value) {
		this.hasAction = value;
	}

	protected final void initFromData(int[] data) {
		// Pixel coordinates are shifted into fixed-point. regs[0] = 5 leaves the unit without a
		// command until an action loader runs.
		spawnX = data[0] << 10;
		spawnY = data[1] << 10;
		posX = spawnX;
		posY = spawnY;
		initiative = data[2];
		phase = 0;
		setAnimIndex(getStat(0));
		clearBuffs();
		clearEffectQueue();
		regs[0] = 5;
		this.resetMarks();
	}

	private final void clearBuffs() {
		for (int i = 0; i < 17; i++) {
			buffTimers[i] = 0;
		}
		stunned = false;
		stunnedAll = false;
	}

	public final void updateBuffs() {
		applyBuffs();
	}

	private final void applyBuffs() {
		// Tick hooks run on every active timer before any timer is decremented.
		for (int i = 0; i < 17; i++)
			if (buffTimers[i] > 0)
				this.onBuffTick(i);
		this.tickBuffDurations();
	}

	private final void tickBuffDurations() {
		for (int i = 0; i < 17; i++)
			if (buffTimers[i] > 0)
				if (--buffTimers[i] == 0)
					this.onBuffExpire(i);
	}

	protected abstract void onBuffExpire(int buffIdx);

	private final void onBuffTick(int index) {
	}

	private final void initRiseOffsets() {
		int value = 0;
		int step = -5;

		for (int i = 0; i < 5; i++) {
			value += step;
			this.offsetsY[i] = value;
			this.offsetsX[i] = 0;
		}
	}

	private final void initRandomOffsets() {
		int offsetY = 0;
		int offsetX = 0;
		int stepY = -5;
		int stepX = -5;
		// With every limit at 10 the offsets run y -5, -10, -15, -10, -5; x runs +5 to +25 for a
		// Monster and -5 to -25 otherwise.
		for (int i = 0; i < 5; i++) {
			if (Math.abs(offsetY) > jitterLimits[RandomUtil.randomInt(jitterLimits.length, true)])
				reversed = true;
			if (!reversed)
				offsetY += stepY;
			else
				offsetY -= stepY;

			if (this instanceof Monster)
				offsetX -= stepX;
			else
				offsetX += stepX;

			this.offsetsY[i] = offsetY;
			this.offsetsX[i] = offsetX;
		}
	}

	private final void buildPositions(int count) {
		for (int frame = 0; frame < count; frame++) {
			for (int lane = 0; lane < reached.length; lane++) {
				int stepA = jitterStepY[RandomUtil.randomInt(jitterStepY.length, true)];
				int stepB = jitterStepX[RandomUtil.randomInt(jitterStepX.length, true)];
				onEffectStart[lane] = this.getTopY() + lane * 30;
				// The check uses last frame's shift: lane 0 goes -10, -20, then turns back by 10
				// per frame, and lane n turns n×30 further out.
				if (Math.abs(xShift[lane]) > jitterLimits[RandomUtil.randomInt(jitterLimits.length, true)] + lane * 30
						&& !reached[lane])
					reached[lane] = true;
				if (!reached[lane])
					dxStep[lane] = -stepB;
				else
					dxStep[lane] = stepB;
				// Monster lanes fan left of the unit and drift down 4 per frame; other units fan
				// right and drift up.
				if (this instanceof Monster) {
					yTargets[lane] = this.getScreenX() - lane * 16;
					dyStep[lane] = stepA;
				} else {
					yTargets[lane] = this.getScreenX() + lane * 16;
					dyStep[lane] = -stepA;
				}
				xShift[lane] += dxStep[lane];
				yShift[lane] += dyStep[lane];
				xPositions[frame][lane] = onEffectStart[lane] + xShift[lane];
				yPositions[frame][lane] = yTargets[lane] + yShift[lane];
			}
		}
	}

	protected final void enqueueEffect(int[] eff) {
		// Writes at queueIndex and wraps after 6, so a seventh effect overwrites the oldest slot.
		effectQueue[queueIndex] = eff;
		queueIndex++;
		if (queueIndex >= 6)
			queueIndex = 0;
	}

	private final void clearEffectQueue() {
		for (int i = 0; i < 6; i++) {
			effectQueue[i] = null;
		}
		queueIndex = 0;
	}

	public final boolean isQueueEmpty() {
		int i;
		for (i = 0; i < 6 && effectQueue[i] == null; i++) {
		}
		if (i >= 6)
			return true;
		return false;
	}

	private final void runEffectQueue(Graphics g) {
		// Starts at queueIndex, the oldest slot, and visits all 6 once per paint.
		int index = queueIndex;
		do {
			runEffectSlot(g, index);
			index++;
			if (index >= 6)
				index = 0;
		} while (index != queueIndex);
	}

	private final void runEffectSlot(Graphics g, int index) {
		int[][] queue = effectQueue;
		if (queue[index] == null)
			return;
		// A negative counter only counts toward 0, delaying the effect without drawing.
		if (queue[index][0] < 0) {
			queue[index][0]++;
			return;
		}
		drawEffect(g, queue[index]);
		queue[index][0]++;
		// Each slot ends at its own length: 5 frames for a single float (the offset tables), slot
		// 10 for a scatter. Death (die) waits until a float finishes with hp at 0.
		if (queue[index][0] >= (queue[index][1] == 9 || queue[index][1] == 10 ? queue[index][10] : 5)) {
			if (queue[index] != null && hp <= 0) {
				die();
			}
			queue[index] = null;
		}
	}

	private final void drawEffect(Graphics g, int[] eff) {
		int[] xs = null;
		int[] ys = null;
		int[] prevYs = null;
		int x = 0;
		int y = 0;
		if (eff[1] != 9 && eff[1] != 10) {
			// Index 0 is the frame counter, used to index the 5-entry offset tables. A single
			// float's slot ends after 5 frames, which keeps it in range.
			x = this.getFloatX(eff[3], eff[4], eff[0]);
			y = this.getFloatY(eff[0]);
		} else {
			xs = this.getYPositions(eff[0]);
			ys = this.getXPositions(eff[0]);
			if (eff[0] > 0)
				prevYs = this.getXPositions(eff[0] - 1);
		}
		switch (eff[1]) {
		case 0:
			RandomUtil.drawText(g, "闪避", x, y, Graphics.LEFT | Graphics.TOP, 0, 16777215);
			break;
		case 4:
			this.drawEffectBase(g);
			GameDrawUtil.drawNumber(g, x, y, eff[3], 5, 0);
			break;
		case 5:
			GameDrawUtil.drawNumber(g, x, y, eff[3], 25, 0);
			break;
		case 6:
			this.drawEffectBase(g);
			GameDrawUtil.drawNumber(g, x, y, eff[3], 25, 0);
			break;
		case 7:
			GameDrawUtil.drawNumber(g, x - 10, y + 5, eff[3], 15, 0);
			break;
		case 8:
			GameDrawUtil.drawNumber(g, x, y, eff[3], 25, 0);
			break;
		case 9:
			this.drawEffectBase(g);
			GameDrawUtil.drawFloatingDamage(g, xs, ys, damageList, 25, 0, this.getTopY(), prevYs);
			break;
		case 10:
			this.drawEffectBase(g);
			GameDrawUtil.drawFloatingDamage(g, xs, ys, damageList, 5, 0, this.getTopY(), prevYs);
		}
	}

	private void drawEffectBase(Graphics g) {
	}

	public void setHighlight(boolean b) {
		this.highlight = b;
	}

	public boolean isHighlighted() {
		return highlight;
	}

	private void drawHighlight(Graphics g) {
		// Plays animation 35 once over the unit, then clears the highlight and resets the frame
		// counter.
		if (isHighlighted() && !dodged) {
			if (animCounter < Animation.get(35).getFrameCount(0)) {
				Animation.get(35).draw(g, posX >> 10, (posY >> 10) - 20, 0, this.animCounter, 0);
				this.animCounter++;
			}
			if (this.animCounter >= Animation.get(35).getFrameCount(0)) {
				this.animCounter = 0;
				setHighlight(false);
			}
		}
	}

	public boolean countRemaining() {
		cooldown--;
		if (cooldown <= 2) {
			cooldown = 1000;
			return true;
		}
		return false;
	}

	public void highlightTargets() {
		// Restarts the hit flash on every unit in the target row.
		for (int i = 0; i < slots[activeRow].length; i++) {
			if (slots[activeRow][i] != null) {
				slots[activeRow][i].animCounter = 0;
				slots[activeRow][i].setHighlight(true);
			}
		}
	}

	private int computeDescent(int value) {
		switch (this.type) {
		case 0:
		case 1:
		case 2:
			return value / 2 - 2;
		default:
			return value / 2;
		}
	}

	private final int getFloatX(int value, int kind, int index) {
		boolean positive = false;
		// Digits of the absolute value shift the number right by half their width: -45 shows 2
		// digits, so 8 × 2 / 2 = 8 pixels; 9 per digit is used when kind is 4.
		int digits = 0;
		if (value > 0)
			positive = true;
		for (int i = positive ? value : -value; i > 0; i /= 10)
			digits++;

		if (kind == 4)
			return (posX >> 10) + 9 * digits / 2 + offsetsX[index];
		else
			return (posX >> 10) + 8 * digits / 2 + offsetsX[index];
	}

	private final int[] getYPositions(int index) {
		return this.yPositions[index];
	}

	private final int[] getXPositions(int index) {
		return this.xPositions[index];
	}

	private final int getFloatY(int index) {
		return this.getTopY() + this.offsetsY[index];
	}

	protected abstract void paintFocus(Graphics g, int x, int y);

	protected void drawEffectAt(Graphics g, int value, int x, int y) {
		GameDrawUtil.hudSprites.drawFrame(g, x, y, value, 0);
	}

	public final int getScreenX() {
		return posX >> 10;
	}

	public final int getTopY() {
		// Types 0 to 3 use a fixed 70 pixels above the position; type 4 and others use sprite
		// offset 4 or 0, less 21.
		switch (this.type) {
		case 0:
		case 1:
		case 2:
		case 3:
			return (posY >> 10) - 70;
		case 4:
			return (posY >> 10) + sprite.offsets[4] - 21;
		default:
			return (posY >> 10) + sprite.offsets[0] - 21;
		}
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public BattleUnit(BattleScreen battle) {
		this.kindFront = 1;
		this.kindBack = 2;
		this.beginDefeat = 3;
		this.kindSupport = 4;
		this.kindHealer = 5;
		this.kindBoss = 6;
		this.kindExtra = 7;
		this.initialized = false;
		this.dodged = false;

		this.resetMarks = new int[1][3];

		this.suspended = false;
		this.animCounter = 0;

		this.effectQueue = new int[6][];
		this.highlight = false;

		this.battle = battle;
		// Seventeen entries, matching every buff loop.
		this.buffTimers = new int[17];
		this.cooldowns = new int[17];
	}

	protected abstract int getPosX();

	protected abstract int getTargetY();

	protected abstract int onSkillCastX();

	protected abstract int getAttackY();

	protected abstract int getSkillY();

	protected abstract int getSkillX();

	protected abstract void collectAllies();

	protected abstract void collectEnemies();

	protected abstract void onEscaped();

	public void finishAndIdle() {
		// The strike or skill has landed: the next attack queues its own, and the name goes.
		this.initialized = false;
		this.labelVisible = false;
		this.resetPosition();
		battle.resetScroll();
		syncBattle();
		this.returnToIdle();
	}

	/** One frame of the unit's command turn (BattleScreen state 0); a unit without a menu ends it at once. */
	public void runTurn() {
		battle.finishCommand();
	}

	/** The escape command, the unit's whole turn: gone at once, or "逃跑失败" and the round goes on. */
	protected final void tryEscape() {
		// The command is spent before the roll, so hasCommand is false whichever way the roll
		// goes.
		regs[0] = 5;
		if (escapeSucceeds())
			onEscaped();
		else
			battle.onEscapeFailed();
	}

	public void setAnimIndex(int idx) {
            setAnimation(idx);
        }

	protected abstract void onKilled();

	protected abstract void onReset();

	protected abstract void beginCommand();

	protected abstract void paintFocus(Graphics g);

	protected abstract boolean isVisible();

	protected abstract boolean canContinue();

	protected abstract int getExpReward();

	protected abstract int getGoldReward();

	protected abstract int[] getDropIds();

	protected abstract int getDropChance();

	protected abstract String[][] gainExp(int index);

	protected abstract void resetAnim();

	protected abstract int getCasterLevel();

	private void changeHpWithSource(BattleUnit source, int delta) {
		// The float and the hp change land on the source, not on this unit.
		source.queueEffect(5, 0, delta);
		source.changeHp(delta);
	}
}
