/*
 * Shows one party member's five equipment slots and lets the player equip or remove an item in the
 * highlighted slot. enter() fills slotIndexes with the party positions of joined members, and
 * refreshSlots() reads the member at slotCursor into slotNames and slotDescs. The field state
 * picks the view: 0 paints the slot rows and reads keys, and 1 shows a paged list of items from
 * the shared item table that canUse accepts for the slot. Fire in state 0 opens a three-choice
 * popup whose answer arrives in onDialogResult, and update() does nothing while that popup is
 * open.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.db.DbRecord;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.HeroState;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.gameUtils.UiRenderer;

public class EquipScreen implements Screen, ChoiceListener, DialogListener {
	/**
	 * 0 is the slot view and 1 is the item list; paint and update act on no other value.
	 */
	public int state;
	/**
	 * Index into slotIndexes, not a party position, so it also indexes unlockedIds for the
	 * portrait.
	 */
	public int slotCursor;
	/**
	 * Slot 0..4 in the order of slotTitles; it is not reset on enter or when switching members,
	 * and it feeds equip, unequip and canUse.
	 */
	public int selectedSlot;
	public HeroState role;
	/**
	 * Display text for the current member's slots, rewritten by refreshSlots; length 5 matches
	 * slotTitles and slotIconFrames.
	 */
	public String[] slotNames = new String[5];
	public String[] slotDescs = new String[5];
	/**
	 * Party positions of joined members; refreshIndexes keeps at least one entry so slotCursor 0
	 * is always valid.
	 */
	public int[] slotIndexes;
	GameData gameState;
	private GameDialog popupMenu;
	private HintBubble messageBox;
	public static final String[] slotTitles = { "\u6b66\u5668 ", "\u8863\u670d ",
			"\u88e4\u5b50 ", "\u978b\u5b50 ", "\u88c5\u9970 " };
	public static final int[] slotIconFrames = { 8, 13, 15, 9, 3 };
	private int panelX;
	private int panelY;
	private int listX;
	private int listY;
	private int panelWidth;
	private int panelHeight;
	private int iconX;
	private int iconY;
	private int iconSize;
	private int menuX;
	private int menuY;
	private int infoX;
	private int infoY;
	private int[] unlockedIds;
	public static final String[] titles = { "\u88c5\u5907" };
	/**
	 * canUse switches its rule when selectedSlot equals this value.
	 */
	private static int WEAPON_SLOT = 0;
	private static int MODE_SELECT = 2;
	private static int MODE_ACTION = 1;
	private static int MODE_SKILL = 3;
	private static int MODE_EXTRA = 4;
	/**
	 * Its selected index indexes itemIds, requiredLevels and itemDescs[0] together.
	 */
	private PagedListView itemCursor;
	/**
	 * Each holds one group at index 0, matching the single tab in titles; set to null when no item
	 * fits the slot.
	 */
	private String[][] itemNames = new String[1][];
	private String[][] itemCounts = new String[1][];
	private String[][] itemDescs = new String[1][];
	private int[] itemIds;
	private int[] requiredLevels;

	public EquipScreen() {
		panelX = 50;
		panelY = 70;
		// 240 - 2 * 50 = 140, so the panel keeps equal margins on a 240-wide screen.
		panelWidth = 240 - panelX * 2;
		panelHeight = 150;
		listX = panelX + 5;
		listY = 140;
		// The description box sits one line per slot (five) below listY, plus 5 pixels.
		iconY = listY + RandomUtil.lineHeight * 5 + 5;
		menuX = panelX + 5;
		menuY = panelY + 5;
		iconX = panelX;
		iconSize = 50;
		infoX = panelX;
		infoY = panelY - 30;
		itemCursor = new PagedListView();
	}

	public void paint(Graphics graphics) {
		switch (state) {
		case 0:
			paintMain(graphics);
			break;
		case 1:
			paintDetail(graphics);
			break;
		}
	}

	/**
	 * The popup is drawn last so it covers the slot view.
	 */
	public void paintMain(Graphics graphics) {
		UiRenderer.drawPanel(graphics, true);
		UiRenderer.drawPortraitDialog(graphics, 25, unlockedIds[slotCursor],
				role.getFactionName(), String.valueOf(role.getLevel()));
		paintSlots(graphics, listX, listY, RandomUtil.lineHeight);
		int offset = 0;
		UiRenderer.drawBevelBox(graphics, panelX, iconY, panelWidth, iconSize - offset);
		GameDrawUtil.drawScrollingText(graphics, slotDescs[selectedSlot],
				iconX + 2, iconY + 2, iconSize - 4 - offset, 16777215);
		if (popupMenu != null)
			popupMenu.paint(graphics);
	}

	/**
	 * Draws in three passes over all five rows: icon frames at startX, titles at startX + 20, and
	 * names at startX + 60.
	 */
	public void paintSlots(Graphics graphics, int startX, int startY, int rowSpacing) {
		for (int i = 0; i < slotNames.length; i++)
			GameDrawUtil.hudSprites.drawFrame(graphics,
					startX, startY + 3 + rowSpacing * i, slotIconFrames[i], 0);
		// Resets the clip to the full 240x320 area before the text passes.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16769629);
		for (int i = 0; i < slotNames.length; i++)
			graphics.drawString(slotTitles[i],
					startX + 20, startY + rowSpacing * i, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < slotNames.length; i++) {
			if (i == selectedSlot) {
				graphics.setColor(2635973);
				// The highlight fits the name: with charWidth 12 and a 3-character name the box is
				// 40 pixels wide.
				graphics.fillRect(startX + 20 + 40 - 2,
						startY + rowSpacing * i - 1,
						RandomUtil.charWidth * slotNames[i].length() + 4,
						RandomUtil.lineHeight + 2);
				graphics.setColor(16777215);
			} else
				graphics.setColor(16777215);
			graphics.drawString(slotNames[i],
					startX + 20 + 40, startY + rowSpacing * i, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Example: joined flags {true, false, true} give slotIndexes {0, 2}; with none joined it falls
	 * back to {0}. It builds nothing unless state is 0, which enter sets first.
	 */
	private void refreshIndexes() {
		switch (state) {
		case 0:
			int[] indexes = new int[gameState.getParty().length];
			int count = 0;
			for (int idx = 0; idx < gameState.getParty().length; idx++)
				if (gameState.getJoinedMembers()[idx])
					indexes[count++] = idx;
			if (count <= 0)
				indexes[count++] = 0;
			slotIndexes = new int[count];
			System.arraycopy(indexes, 0, slotIndexes, 0, count);
		}
	}

	public void enter() {
		state = 0;
		slotCursor = 0;
		// gameState must be set before refreshIndexes, and slotIndexes must exist before
		// refreshSlots reads slotIndexes[slotCursor].
		gameState = GameData.getInstance();
		unlockedIds = gameState.getUnlockedIds();
		refreshIndexes();
		refreshSlots();
		UiRenderer.fadeIn();
	}

	/**
	 * A negative equip-slot entry means the slot is empty and gets a fixed label and an empty
	 * description; otherwise name and text come from columns 0 and 1 of the record. slot advances
	 * with idx, so each slot's text lands at its own index.
	 */
	public void refreshSlots() {
		role = GameData.getInstance().getMember(slotIndexes[slotCursor]);
		Database db = Database.getInstance();
		int[] slots = role.getEquipSlots();
		int slot = 0;
		for (int idx = 0; idx < slotNames.length; idx++)
			if (slots[idx] >= 0) {
				slotNames[slot] = db.getRecord(6, slots[idx])
						.getString(0);
				slotDescs[slot++] = db.getRecord(6, slots[idx])
						.getString(1);
			} else {
				slotNames[slot] = "\u672a\u88c5\u5907";
				slotDescs[slot++] = "";
			}
	}

	public void update() {
		if (popupMenu != null)
			return;
		switch (state) {
		case 0:
			handleMainInput();
			break;
		case 1:
			handleDetailInput();
			break;
		}
	}

	private final void openMenu() {
		String[] ss = { "\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88" };
		popupMenu = GameDialog.getInstance(this);
		popupMenu.showMessage(null, ss);
	}

	/**
	 * Each branch clears input so one press acts only once.
	 */
	private final void handleMainInput() {
		if (popupMenu != null)
			return;
		GameController.getInstance();
		if (GameController.isFirePressed()) {
			openMenu();
			GameController.clearInput();
		} else if (GameController.isBackPressed()) {
			ScreenManager.showMain();
			GameController.clearInput();
		} else {
			int key = GameController.getKeyCode();
			GameController.clearInput();
			switch (key) {
			// Key codes 1 and 2 cycle members with wraparound, e.g. with two members 0 - 1 becomes
			// 1, then reload that member's slots; 4 and 8 cycle the slot.
			case 1:
				slotCursor--;
				if (slotCursor < 0)
					slotCursor = slotIndexes.length - 1;
				refreshSlots();
				break;
			case 2:
				slotCursor++;
				if (slotCursor > slotIndexes.length - 1)
					slotCursor = 0;
				refreshSlots();
				break;
			case 4:
				prevSlot();
				break;
			case 8:
				nextSlot();
				break;
			}
		}
	}

	/**
	 * Wraps from 0 to the last slot, 4.
	 */
	private final void prevSlot() {
		selectedSlot--;
		if (selectedSlot < 0)
			selectedSlot = slotTitles.length - 1;
	}

	private final void nextSlot() {
		selectedSlot++;
		if (selectedSlot > slotTitles.length - 1)
			selectedSlot = 0;
	}

	/**
	 * Removes the item in selectedSlot from the member under slotCursor and reloads the slot text.
	 */
	public final void unequipSelected() {
		GameData.getInstance().getMember(
				slotIndexes[slotCursor]).unequip(selectedSlot);
		refreshSlots();
	}

	/**
	 * requiredLevels holds the level an item needs. The hero equips only at or above it; below it, a
	 * hint is shown and the list stays open.
	 */
	public final void applyItem() {
		HeroState hero = GameData.getInstance()
				.getMember(slotIndexes[slotCursor]);
		// An empty list leaves itemIds null, so fire does nothing.
		if (itemIds != null && itemIds.length > 0) {
			if (hero.level >= requiredLevels[itemCursor
					.getSelectedIndex()]) {
				// Equips the stored item id at the list index, then backToMain returns to state 0
				// with fresh slot text.
				hero.equip(selectedSlot,
						itemIds[itemCursor.getSelectedIndex()]);
				backToMain();
			}
			if (hero.level < requiredLevels[itemCursor
					.getSelectedIndex()]) {
				// Passing this lets the bubble call back into clearMessage; paintDetail draws it
				// while set.
				messageBox = HintBubble.getInstance(this);
				messageBox.showBubbleStr("\u7b49\u7ea7\u4e0d\u591f",
						10);
			}
		}
	}

	public void openDetail() {
		// state must be 1 before the list is rebuilt for the current member and selectedSlot.
		state = 1;
		refreshDetailList();
	}

	public void paintDetail(Graphics graphics) {
		UiRenderer.drawPanel(graphics, true);
		UiRenderer.drawTabs(graphics, infoX, infoY, titles, itemCursor.getGroupIndex());
		UiRenderer.drawBevelBox(graphics,
				panelX, panelY, panelWidth, panelHeight - RandomUtil.lineHeight);
		UiRenderer.drawBevelBox(graphics,
				panelX, iconY, panelWidth, iconSize);
		itemCursor.paint(graphics);
		// With no usable item, the description, page label and hint are not drawn.
		if (itemNames[0] != null && itemNames != null) {
			if (itemCursor.getSelectedIndex() < itemDescs[0].length)
				GameDrawUtil.drawScrollingText(graphics,
						itemDescs[0][itemCursor.getSelectedIndex()],
						iconX + 2, iconY + 2, iconSize - 4, 16777215);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(10485683);
			graphics.drawString(itemCursor.getPageLabel(),
					120, panelY + panelHeight, Graphics.HCENTER | Graphics.BOTTOM);
			if (messageBox != null)
				messageBox.paint(graphics);
		}
	}

	public void refreshDetailList() {
		loadUsableItems();
		// The list height is one line shorter than the panel, leaving room for the page label
		// drawn at the panel bottom.
		itemCursor.setData(itemNames, itemCounts, menuX, menuY,
				panelHeight - RandomUtil.lineHeight);
	}

	/**
	 * First pass of loadUsableItems, used to size its arrays; it applies the same canUse filter to
	 * column 4 so the counts agree.
	 */
	private final int countUsable() {
		int count = 0;
		Database db = Database.getInstance();
		byte[][] items = GameData.getInstance().getItemTable();
		for (int i = 0; i < items.length; i++) {
			int equip = db.getRecord(6, items[i][0]).getInt(4);
			if (canUse(equip))
				count++;
		}
		return count;
	}

	/**
	 * Other slots accept param == selectedSlot + 1, e.g. slot 2 takes 3. WEAPON_SLOT uses the tens
	 * digit against party position + 1: the member at position 1 takes 20..29, as 25 / 10 = 2.
	 */
	public boolean canUse(int param) {
		if (selectedSlot != WEAPON_SLOT)
			return param == selectedSlot + 1;
		return param / 10 == slotIndexes[slotCursor] + 1;
	}

	/**
	 * Two passes: count, then fill in table order. A zero count nulls every list array; any
	 * exception is printed and swallowed, leaving what was filled.
	 */
	public void loadUsableItems() {
		try {
			byte[][] items = GameData.getInstance().getItemTable();
			Database db = Database.getInstance();
			int count = countUsable();
			if (count == 0) {
				itemNames[0] = null;
				itemCounts[0] = null;
				itemDescs[0] = null;
				itemIds = null;
				requiredLevels = null;
				return;
			}
			itemNames[0] = new String[count];
			itemCounts[0] = new String[count];
			itemDescs[0] = new String[count];
			itemIds = new int[count];
			requiredLevels = new int[count];
			int filled = 0;
			for (int i = 0; i < items.length; i++) {
				DbRecord record = db.getRecord(6, items[i][0]);
				int equip = record.getInt(4);
				if (canUse(equip)) {
					itemIds[filled] = items[i][0];
					// Column 5 holds the required level, and the count label is "x" plus the
					// quantity, e.g. "x3".
					requiredLevels[filled] = record.getInt(5);
					itemNames[0][filled] = record.getString(0);
					itemCounts[0][filled] = new StringBuffer().append(
							"x").append(
									String.valueOf(items[i][1]))
							.toString();
					itemDescs[0][filled++] = record.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void handleDetailInput() {
		int key = GameController.getKeyCode();
		// Every key goes to the list first; back is checked before fire, so back wins when both
		// are set.
		itemCursor.handleKey(key);
		if (GameController.isBackPressed())
			backToMain();
		else if (GameController.isFirePressed())
			applyItem();
		GameController.clearInput();
	}

	public void backToMain() {
		state = 0;
		refreshSlots();
	}

	public void onDialogCancel() {
		popupMenu = null;
	}

	/**
	 * The popup is cleared first so update resumes; choice 0 opens the item list, 1 unequips, and
	 * the third choice only closes.
	 */
	public void onDialogResult(int index) {
		popupMenu = null;
		switch (index) {
		case 0:
			openDetail();
			break;
		case 1:
			unequipSelected();
			break;
		}
	}

	/**
	 * Drops the hint so paintDetail stops drawing it.
	 */
	public void clearMessage() {
		messageBox = null;
	}
}
