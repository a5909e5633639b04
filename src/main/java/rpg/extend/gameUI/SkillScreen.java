/*
 * Shows each unlocked hero's skills and lets the player cast skills that restore HP or MP. enter()
 * builds per-hero arrays of skill ids, names, icon frames and labels and hands names and icons to
 * a PagedListView whose group index is the hero. In mode 0, key codes 1 and 2 switch heroes, other
 * keys move the list, and fire calls tryCast, which enters mode 1 if canCast passes. Mode 1 draws
 * joined members as actors with HP, MP and energy bars; fire calls castSkill and back returns to
 * mode 0.
 */
package rpg.extend.gameUI;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.db.DbRecord;
import rpg.basic.gameUtil.DialogListener;
import rpg.extend.db.Database;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.HeroState;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.gameUtils.UiRenderer;

public class SkillScreen implements Screen, DialogListener {
	private int mode;
	private PagedListView cursor;
	private GameData gameState;
	/**
	 * roles is the whole party; activeRoles holds only joined members, in the same order as
	 * actors.
	 */
	private HeroState[] roles;
	private HeroState[] activeRoles;
	private int[] roleIndexes;
	/**
	 * Index into roleIndexes for the portrait and bar; canCast and castSkill pick the caster by
	 * the list's group index.
	 */
	private int roleCursor;
	private int portraitY;
	private int barX;
	private int listY;
	private int currentMp;
	private int maxMp;
	private int leftX;
	private int infoY;
	private int panelWidth;
	private int rowHeight;
	private int selectedSkill;
	private int skillCount;
	private String roleName;
	private String roleLevel;
	/**
	 * Index into actors and activeRoles for a kind 1 skill.
	 */
	private int targetCursor;
	private int detailX;
	private int detailY;
	private String[][] skillNames;
	private String[][] skillIcons;
	/**
	 * Set by canCast; when true every actor is marked and the target keys are ignored.
	 */
	private boolean targetsParty;
	private DbRecord selectedRecord;
	private String[][] skillLabels;
	private int[][] skillIds;
	/**
	 * Maps record column 2 to an icon frame, so that column must lie in 0..15.
	 */
	private static final int[] SKILL_ICONS = {
			40, 40, 42, 43, 42, 46,
			46, 46, 43, 42, 46, 46,
			42, 42, 46, 43
	};
	private Actor[] actors;
	private int animOffsetX;
	private HintBubble popup;

	public SkillScreen() {
		cursor = new PagedListView();
		initLayout();
	}

	/**
	 * panelWidth is 240 - 100 = 140, infoY 158, detailX 95 and detailY 163; list icons sit 25
	 * pixels left of detailX, at x 70.
	 */
	private void initLayout() {
		portraitY = 25;
		barX = 60;
		listY = 140;
		animOffsetX = 0;
		leftX = 50;
		infoY = listY + 18;
		panelWidth = 240 - leftX * 2;
		rowHeight = 80;
		detailX = leftX + 45;
		detailY = infoY + 5;
	}

	public void paint(Graphics graphics) {
		UiRenderer.drawPanel(graphics, true);
		UiRenderer.drawPortraitDialog(graphics, portraitY, roleIndexes[roleCursor], roleName, roleLevel);
		UiRenderer.drawIconBar(graphics, barX, listY, currentMp, maxMp, 1, 2);
		UiRenderer.drawScrollBar(graphics, leftX, infoY, panelWidth, rowHeight, selectedSkill, skillCount);
		UiRenderer.drawBevelBox(graphics, leftX, 250, panelWidth, 50);
		GameDrawUtil.drawScrollingText(graphics,
				skillLabels[cursor.getGroupIndex()][cursor.getSelectedIndex()],
				leftX + 2, 252, 46, 16777215);
		cursor.paint(graphics);
		if (mode == 1)
			paintActors(graphics);
		if (popup != null)
			popup.paint(graphics);
	}

	public void enter() {
		roleCursor = 0;
		UiRenderer.fadeIn();
		gameState = GameData.getInstance();
		roleCursor = 0;
		selectedSkill = 0;
		targetCursor = 0;
		roles = gameState.getParty();
		loadActors();
		roleIndexes = gameState.getUnlockedIds();
		skillNames = new String[roleIndexes.length][];
		skillLabels = new String[roleIndexes.length][];
		skillIcons = new String[roleIndexes.length][];
		skillIds = new int[roleIndexes.length][];
		// First pass sizes the four arrays for each hero; the second pass fills them.
		for (int rIdx = 0; rIdx < roleIndexes.length; rIdx++) {
			int count = roles[roleIndexes[rIdx]].getSkillCount();
			skillNames[rIdx] = new String[count];
			skillLabels[rIdx] = new String[count];
			skillIcons[rIdx] = new String[count];
			skillIds[rIdx] = new int[count];
		}
		for (int rIdx = 0; rIdx < roleIndexes.length; rIdx++) {
			int count = roles[roleIndexes[rIdx]].getSkillCount();
			// keys() and elements() are walked together, so the nth key is paired with the nth
			// record, and the key text is parsed as the skill id.
			Enumeration values = roles[roleIndexes[rIdx]].getSkills().elements();
			Enumeration keys = roles[roleIndexes[rIdx]].getSkills().keys();
			while (values.hasMoreElements()) {
				selectedRecord = (DbRecord) values.nextElement();
				// Fills from the end: with 3 skills the first one enumerated goes to index 2, then
				// 1, then 0.
				skillIds[rIdx][--count] = Integer.parseInt(keys.nextElement().toString());
				skillNames[rIdx][count] = selectedRecord.getString(0);
				skillIcons[rIdx][count] = String.valueOf(SKILL_ICONS[selectedRecord.getInt(2)]);
				skillLabels[rIdx][count] = selectedRecord.getString(3);
			}
		}
		cursor.setDataWithOffset(skillNames, skillIcons, detailX, detailY, rowHeight, detailX - 25);
		refreshRoleInfo();
	}

	/**
	 * Counts joined members, at least one, and builds an actor per member. Coordinates are shifted
	 * left by 10 after adding: the first actor gets x 45 << 10 = 46080, the value the fallback
	 * uses, and y 174080 = 170 << 10.
	 */
	public void loadActors() {
		int count = 0;
		boolean[] slots = GameData.getInstance().getJoinedMembers();
		for (int idx = 0; idx < slots.length; idx++)
			if (slots[idx])
				count++;
		if (count == 0)
			count = 1;
		actors = new Actor[count];
		activeRoles = new HeroState[count];
		int filled = 0;
		for (int slotIdx = 0; slotIdx < slots.length; slotIdx++)
			if (slots[slotIdx]) {
				activeRoles[filled] = GameData.getInstance().getMember(slotIdx);
				actors[filled] = new Actor(activeRoles[filled].getFaction(),
						Animation.load(activeRoles[filled].getFaction()));
				actors[filled].resetState();
				actors[filled].placeAt(animOffsetX + 45 * (filled + 1) << 10, 174080, 0);
				filled++;
			}
		// With nobody joined, party position 0 fills the single slot.
		if (filled == 0) {
			activeRoles[0] = GameData.getInstance().getMember(0);
			actors[0] = new Actor(activeRoles[0].getFaction(),
					Animation.load(activeRoles[0].getFaction()));
			actors[0].resetState();
			actors[0].placeAt(46080, 174080, 3);
		}
	}

	public void update() {
		switch (mode) {
		case 0:
			// Back and fire are both checked, and the key is still handled in the same frame.
			if (GameController.isBackPressed())
				ScreenManager.showMain();
			if (GameController.isFirePressed())
				tryCast();
			int key = GameController.getKeyCode();
			switch (key) {
			case 1:
				roleCursor--;
				if (roleCursor < 0)
					roleCursor = roleIndexes.length - 1;
				refreshRoleInfo();
				break;
			case 2:
				roleCursor++;
				if (roleCursor > roleIndexes.length - 1)
					roleCursor = 0;
				refreshRoleInfo();
			}
			// Every key also reaches the list, and selectedSkill follows it for the scroll bar.
			cursor.handleKey(key);
			selectedSkill = cursor.getSelectedIndex();
			break;
		case 1:
			int key2 = GameController.getKeyCode();
			if (GameController.isBackPressed())
				backToSkills();
			if (GameController.isFirePressed())
				castSkill();
			// A party skill leaves no target to choose, so it breaks out to the clearInput at the
			// end.
			if (targetsParty)
				break;
			switch (key2) {
			// Key codes 1 and 2 cycle targetCursor over actors with wraparound.
			case 1:
				targetCursor--;
				if (targetCursor < 0)
					targetCursor = actors.length - 1;
				GameController.clearInput();
				return;
			case 2:
				targetCursor++;
				if (targetCursor > actors.length - 1)
					targetCursor = 0;
				GameController.clearInput();
				return;
			default:
				GameController.clearInput();
				return;
			}
		}
		GameController.clearInput();
	}

	/**
	 * Kind 2 affects the whole party: effect 8 needs enough MP, effect 15 enough energy, and
	 * targetsParty is set true. Kind 1 targets one member and is allowed only for effect 8 with enough
	 * MP. Any other kind is refused.
	 */
	public boolean canCast() {
		// Reads columns 5, 2, 6 and 7 of the selected skill's table-4 record as kind, effect, MP
		// cost and energy cost.
		HeroState hero = roles[roleIndexes[cursor.getGroupIndex()]];
		DbRecord skill = Database.getInstance().getRecord(
				4, skillIds[cursor.getGroupIndex()][cursor
						.getSelectedIndex()]);
		int kind = skill.getInt(5);
		int effect = skill.getInt(2);
		int mpCost = skill.getInt(6);
		int spCost = skill.getInt(7);
		if (kind == 2) {
			if ((effect == 8 && mpCost <= hero.getMp())
					|| (effect == 15 && spCost <= hero.getEnergy())) {
				targetsParty = true;
				return true;
			}
			// A hint is shown only for an MP or energy shortfall; any other kind 2 effect is
			// refused with no message.
			if (effect == 8) {
				if (mpCost > hero.getMp()) {
					popup = HintBubble.getInstance(this);
					popup.showBubbleStr("\u5f53\u524d\u6cd5\u529b\u4e0d\u8db3", 0);
				}
			} else if (effect == 15 && spCost > hero.getEnergy()) {
				popup = HintBubble.getInstance(this);
				popup.showBubbleStr("\u5f53\u524d\u6012\u6c14\u4e0d\u8db3", 0);
			}
			targetsParty = false;
			return false;
		}
		if (kind == 1) {
			targetsParty = false;
			if (effect == 8 && mpCost <= hero.getMp())
				return true;
			// A kind 1 skill whose effect is not 8 but has enough MP is refused with no message.
			if (mpCost > hero.getMp()) {
				popup = HintBubble.getInstance(this);
				popup.showBubbleStr("\u5f53\u524d\u6cd5\u529b\u4e0d\u8db3", 0);
			}
			return false;
		}
		targetsParty = false;
		return false;
	}

	/**
	 * Costs are checked again before paying. Effects add a share of a maximum stat: effect 8 adds
	 * stats[0] * power / 100 HP, e.g. 200 * 30 / 100 = 60, and effect 15 adds stats[2] * power /
	 * 100 MP, both with integer division.
	 */
	public void castSkill() {
		HeroState hero = roles[roleIndexes[cursor.getGroupIndex()]];
		DbRecord skill = Database.getInstance().getRecord(
				4, skillIds[cursor.getGroupIndex()][cursor
						.getSelectedIndex()]);
		int kind = skill.getInt(5);
		int effect = skill.getInt(2);
		int power = skill.getInt(8);
		int mpCost = skill.getInt(6);
		int spCost = skill.getInt(7);
		int target = targetCursor;
		if (kind == 2) {
			if (effect == 8) {
				if (mpCost > hero.getMp()) {
					popup = HintBubble.getInstance(this);
					popup.showBubbleStr("\u5f53\u524d\u6cd5\u529b\u4e0d\u8db3", 0);
					return;
				}
				// A kind 2 effect 8 skill heals every joined member, then the caster pays MP.
				for (int idx = 0; idx < activeRoles.length; idx++)
					activeRoles[idx].setHp(activeRoles[idx].getHp() + activeRoles[idx]
							.getStats()[0] * power / 100);
				hero.setMp(hero.getMp() - mpCost);
			}
			if (effect == 15) {
				if (spCost > hero.getEnergy()) {
					popup = HintBubble.getInstance(this);
					popup.showBubbleStr("\u5f53\u524d\u6012\u6c14\u4e0d\u8db3", 0);
					return;
				}
				// A kind 2 effect 15 skill restores MP to every joined member, paid with the
				// caster's energy.
				for (int idx = 0; idx < activeRoles.length; idx++)
					activeRoles[idx].setMp(activeRoles[idx].getMp() + activeRoles[idx]
							.getStats()[2] * power / 100);
				hero.setEnergy(hero.getEnergy() - spCost);
				return;
			}
		} else if (kind == 1) {
			if (mpCost > hero.getMp()) {
				popup = HintBubble.getInstance(this);
				popup.showBubbleStr("\u5f53\u524d\u6cd5\u529b\u4e0d\u8db3", 0);
				return;
			}
			// A kind 1 skill heals only the member at targetCursor.
			activeRoles[target].setHp(activeRoles[target].getHp() + activeRoles[target].getStats()[0]
					* power / 100);
			hero.setMp(hero.getMp() - mpCost);
		}
		refreshRoleInfo(); // the caster's mp after the cost
	}

	/**
	 * Reads the hero under roleCursor; stats[2] is used as the MP bar maximum, and the skill count
	 * sizes the scroll bar.
	 */
	private void refreshRoleInfo() {
		roleName = roles[roleIndexes[roleCursor]].getFactionName();
		roleLevel = String.valueOf(roles[roleIndexes[roleCursor]].getLevel());
		int[] stats = roles[roleIndexes[roleCursor]].getStats();
		currentMp = roles[roleIndexes[roleCursor]].getMp();
		maxMp = stats[2];
		skillCount = skillNames[roleCursor].length;
	}

	public void paintActors(Graphics graphics) {
		GameDrawUtil.drawFramedBar(graphics, 80, 120);
		// Each paint also advances every actor's animation through update().
		for (int idx = 0; idx < actors.length; idx++) {
			// Marks every actor for a party skill, otherwise only the one at targetCursor.
			if (targetsParty || targetCursor == idx)
				GameDrawUtil.hudSprites.drawFrame(graphics,
						animOffsetX + 37 + 45 * idx, 95, 25, 0);
			actors[idx].draw(graphics, 0, 0, 0);
			actors[idx].update();
			graphics.setClip(0, 0, 240, 320);
			// Bars show HP against stats[0], MP against stats[2] and energy against a fixed 100.
			GameDrawUtil.drawBar(graphics,
					animOffsetX + 45 * (idx + 1), 180,
					activeRoles[idx].getHp(),
					activeRoles[idx].getStats()[0], 1, 20);
			GameDrawUtil.drawBar(graphics,
					animOffsetX + 45 * (idx + 1), 185,
					activeRoles[idx].getMp(),
					activeRoles[idx].getStats()[2], 2, 20);
			GameDrawUtil.drawBar(graphics,
					animOffsetX + 45 * (idx + 1), 190,
					activeRoles[idx].getEnergy(),
					100, 3, 20);
		}
	}

	public void tryCast() {
		// Mode stays 0 when canCast refuses, so any hint it set shows over the skill list.
		if (canCast()) {
			mode = 1;
			GameDrawUtil.setFill(0, 50, 2);
		}
	}

	public void backToSkills() {
		mode = 0;
	}

	public void clearMessage() {
		// Drops the hint so paint stops drawing it.
		popup = null;
	}
}
