/*
 * Runs one hero's command phase in battle and draws that hero on the field. Each frame runTurn
 * reads keys only in the command menu (state 2) or on the target cursor (state 4). The skill, rage
 * skill and item lists are shown by a GameDialog, and its onDialogResult and onDialogCancel
 * callbacks lead back into dispatchAction and goBack. changeState pushes the old state on
 * stateStack and goBack pops it, so menu, lists and target choice unwind in reverse order.
 * enterBattle fills battleData from the saved hero, which most methods read, and changeHp, gainExp
 * and the refund helpers write results back into it.
 */
package rpg.extend.game;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import rpg.basic.db.Record;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;

public class BattleScene
  extends BattleUnit
  implements ChoiceListener, DialogListener
{
  module.ekernel.container.Container container;
  /**
   * Values used: -1 outside a command, 2 command menu, 0 skill list, 3 item list, 5 rage skill
   * list, 4 target choice.
   */
  private int state;
  /**
   * Static, so it is shared by every hero's scene and wraps within 0 to 4. handleMenuAction reads
   * it as: 0 loads base stats and goes to targets, 1 skills, 2 rage skills, 3 items, 4 escape.
   */
  private static int menuIndex;
  /**
   * Static. Null means no dialog is open, which isDialogClosed reports.
   */
  public static GameDialog dialog;
  /**
   * Painted only in the menu state. clearMessage sets it to null.
   */
  public static HintBubble overlay;
  /**
   * changeState pushes the current state and goBack pops it, so each step forward is undone
   * by exactly one back.
   */
  private IntStack stateStack = new IntStack(4);
  public HeroState battleData;
  private boolean randomEncounter;
  private int pageIndex = 0;
  private int subState = 0;
  private int chosenSkill = 0;
  private int chosenItem = 0;
  private int lastRound = 0;
  /**
   * These three flags are set together by requestRepaint.
   */
  public static boolean repaintBackground = false;
  public static boolean repaintUnits = false;
  public static boolean repaintPanel = false;
  /**
   * When set, the blinking markers and enemy hp bars are not drawn.
   */
  private static boolean hideEffects = false;
  public static boolean loaded = false;
  
  public BattleScene(BattleScreen container)
  {
    super(container);
    this.container = container.getStage();
  }
  
  protected boolean isLowHp()
  {
    // The multiplication comes before the division so integer math keeps precision. For maxHp 250
    // the limit is 250*20/100 = 50, so hp 49 counts as low and hp 50 does not.
    return this.hp < this.maxHp * 20 / 100;
  }
  
  protected int getDropChance()
  {
    return 0;
  }
  
  protected int getCasterLevel()
  {
    return this.battleData.getLevel();
  }
  
  public static void setHideEffects(boolean flag)
  {
    hideEffects = flag;
  }
  
  /**
   * Restores a stat from the saved hero's base stats when its buff runs out. Buffs 9 and 2 restore
   * attack (index 1) and buff 12 restores defense (index 3). Buff 4 clears both this unit's stun
   * and the shared stunnedAll flag. Buff 0 returns the hero to idle unless the hero is dead.
   */
  protected void onBuffExpire(int buffId)
  {
    int[] value = this.battleData.getStats();
    switch (buffId)
    {
    case 9: 
    case 2: 
      this.attack = value[1];
      break;
    case 0: 
      if (isDead()) {
        return;
      }
      returnToIdle();
      break;
    case 12: 
      this.defense = value[3];
      break;
    case 4: 
      this.stunned = false;
      BattleUnit.stunnedAll = false;
    }
  }
  
  protected final void collectEnemies()
  {
    // slotCount becomes the number of units written into sortedSlots.
    this.slotCount = this.battle.collectReadyMonsters(this.sortedSlots);
  }
  
  protected final void collectAllies()
  {
    this.slotCount = this.battle.collectPlayers(this.sortedSlots);
  }
  
  /**
   * Other states need no key polling here, because the dialog reports through its callbacks.
   */
  public void runTurn()
  {
    switch (this.state)
    {
    case 2: 
      handleMenuInput();
      break;
    case 4: 
      handleTargetInput();
    }
  }
  
  /**
   * A fire press dispatches the highlighted entry and a back press pops one state. Key codes 2 and
   * 1 step menuIndex with wrap-around, so 4 plus one gives 0 and 0 minus one gives 4. Input is
   * cleared on every path so the same key state is not handled twice.
   */
  private final void handleMenuInput()
  {
    if (GameController.isFirePressed())
    {
      dispatchAction(menuIndex);
      GameController.clearInput();
      return;
    }
    if (GameController.isBackPressed())
    {
      goBack();
      requestRepaint();
      GameController.clearInput();
      return;
    }
    switch (GameController.getKeyCode())
    {
    case 2: 
      menuIndex += 1;
      if (menuIndex > 4) {
        menuIndex = 0;
      }
      break;
    case 1: 
      menuIndex -= 1;
      if (menuIndex < 0) {
        menuIndex = 4;
      }
      break;
    }
    GameController.clearInput();
  }
  
  public static int getMenuIndex()
  {
    return menuIndex;
  }
  
  public static void resetMenuIndex()
  {
    menuIndex = 0;
  }
  
  private final void handleTargetInput()
  {
    // On confirm, menuIndex is reset so the next hero's menu opens on the first entry, and
    // lastRound records the chosen row.
    if (GameController.isFirePressed())
    {
      StatusPanel.active = false;
      menuIndex = 0;
      // paintTargetCursor sets flipped on the shown row, so it is cleared before the target is
      // confirmed.
      clearSelection();
      this.battle.finishCommand();
      this.lastRound = this.activeRow;
      GameController.clearInput();
      return;
    }
    if (GameController.isBackPressed())
    {
      clearSelection();
      goBack();
      StatusPanel.active = false;
      GameController.clearInput();
      return;
    }
    switch (InputManager.getInstance().getKeyState())
    {
    // Keys 4 and 8 move between rows. In target mode 1 StatusPanel.currentIndex moves with the row
    // and wraps the same way, from 0 to rowCount - 1.
    case 4: 
      clearSelection();
      previousRow();
      if (this.regs[1] == 1)
      {
        StatusPanel.currentIndex -= 1;
        if (StatusPanel.currentIndex < 0) {
          StatusPanel.currentIndex = this.rowCount - 1;
        }
      }
      break;
    case 8: 
      clearSelection();
      nextRow();
      if (this.regs[1] == 1)
      {
        StatusPanel.currentIndex += 1;
        if (StatusPanel.currentIndex > this.rowCount - 1) {
          StatusPanel.currentIndex = 0;
        }
      }
      break;
    }
    InputManager.getInstance().clearKeys();
  }
  
  /**
   * Rows are filled from index 0, so the first null ends the row. For entry 19 each unit in the
   * row is also marked selected.
   */
  public void clearSelection()
  {
    BattleUnit[] slotRow = this.slots[this.activeRow];
    for (int i = 0; i < 3; i++)
    {
      if (slotRow[i] == null) {
        return;
      }
      slotRow[i].flipped = false;
      if (this.entryId == 19) {
        slotRow[i].isSelected = true;
      }
    }
  }
  
  /**
   * Wraps around. With rowCount 3, row 2 steps to 0.
   */
  private final void nextRow()
  {
    this.activeRow += 1;
    if (this.activeRow > this.rowCount - 1) {
      this.activeRow = 0;
    }
  }
  
  private final void previousRow()
  {
    this.activeRow -= 1;
    if (this.activeRow < 0) {
      this.activeRow = (this.rowCount - 1);
    }
  }
  
  /**
   * onExit sets state to -1 before changeState(2) pushes it. Backing out of the top menu then pops
   * -1, which goBack treats as leaving the menu.
   */
  protected void beginCommand()
  {
    clearStates();
    onExit();
    changeState(2);
  }
  
  /**
   * Leaves the hero without a command and lifts any stun.
   */
  public final void onExit()
  {
    this.state = -1;
    clearStun();
  }
  
  /**
   * The current state is pushed before the new one opens, so goBack returns to it. A value with no
   * case is still pushed but opens nothing.
   */
  private final void changeState(int newState)
  {
    pushState();
    switch (newState)
    {
    case 5: 
      openRageSkillList();
      break;
    case 4: 
      openTargetChoice();
      break;
    case 2: 
      showMenu();
      break;
    case 0: 
      openSkillList();
      break;
    case 3: 
      openItemList();
    }
  }
  
  private final void goBack()
  {
    // The popped value is the state that was active before the last changeState, and it is
    // reopened.
    switch (popState())
    {
    case 2: 
      showMenu();
      break;
    case 5: 
      openRageSkillList();
      break;
    case 0: 
      openSkillList();
      break;
    case 4: 
      openTargetChoice();
      break;
    case -1: 
      if (isStunned()) {
        clearStun();
      }
      backToPreviousHero();
      break;
    // Going back from target choice to the item list gives back the item that useItem removed when
    // it was picked.
    case 3: 
      refundItem();
      openItemList();
    }
  }
  
  private final void refundItem()
  {
    // regs[16] holds the key id that the last item command removed.
    GameData.getInstance().addKey(this.regs[16]);
  }
  
  private final void backToPreviousHero()
  {
    this.battle.previousTurn();
  }
  
  private final void showMenu()
  {
    this.state = 2;
    showMenu2();
  }
  
  private final void openItemList()
  {
    this.state = 3;
    listItems();
  }
  
  private final void openSkillList()
  {
    this.state = 0;
    listSkills();
  }
  
  private final void openRageSkillList()
  {
    this.state = 5;
    // The record is found in table 4 through the hero's faction.
    Record record = Database.getInstance().getRecord(4, GameTables.heroSkillIds[this.battleData.getFaction()]);
    
    int count1 = countRageSkills();
    
    String[] itemNames = new String[count1];
    String[] itemDescs = new String[count1];
    String[] itemCosts = new String[count1];
    int[] itemIds = new int[count1];
    int[] enables = new int[count1];
    
    for (int i = 0; i < count1; i++)
    {
      itemNames[i] = record.getString(0);
      itemDescs[i] = String.valueOf(record.getInt(7));
      itemCosts[i] = record.getString(3);
      itemIds[i] = i;
      // An entry is 1 when the hero has enough mp and rage, and -1 otherwise.
      enables[i] = canUse(record);
    }
    dialog = GameDialog.getInstance(this);
    dialog.showSkillMenu(itemNames, itemDescs, itemCosts, itemIds, enables, false);
  }
  
  private final void openTargetChoice()
  {
    this.state = 4;
    StatusPanel.active = true;
    countRows();
  }
  
  /**
   * Plays the action from stat 10 and sets the wait timer to the length the sprite gives for its
   * low 16 bits.
   */
  public void beginHitWait()
  {
    super.beginHitWait();
    playAction(getStat(10));
    // timer takes the low 16 bits of the same value passed to playAction.
    this.timer = this.sprite.getAction(getStat(10) & 0xFFFF);
  }
  
  public void onActionReady()
  {
    // regs[2] = 1 is the same flag dispatchAction sets once a skill is chosen.
    this.regs[2] = 1;
    this.timer = 5;
    playAction(getStat(6));
  }
  
  /**
   * A stunned hero keeps its pose and only waits. Otherwise the hurt action plays with a push
   * through velX. Both paths enter phase 4 after 5 ticks.
   */
  public void onHurt()
  {
    if (isStunned())
    {
      this.timer = 5;
    }
    else
    {
      playAction(getStat(1));
      this.timer = 5;
      this.velX = 3072;
    }
    this.phase = 4;
  }
  
  public static boolean isDialogClosed()
  {
    return dialog == null;
  }
  
  public static void requestRepaint()
  {
    repaintBackground = true;
    repaintUnits = true;
    repaintPanel = true;
  }
  
  public void onDialogResult(int index)
  {
    // The dialog is cleared first so that dispatchAction can open a new one.
    clearDialog();
    dispatchAction(index);
  }
  
  public void onDialogCancel()
  {
    clearDialog();
    // Once a skill is chosen, cancelling returns the hero to idle instead of unwinding the state
    // stack.
    if (isSkillChosen())
    {
      returnToIdle();
    }
    else
    {
      goBack();
      this.pageIndex = 0;
      requestRepaint();
    }
  }
  
  private final void clearDialog()
  {
    dialog = null;
  }
  
  private final void dispatchAction(int index)
  {
    // The same index means a menu entry in state 2 and a dialog choice in the list states.
    switch (this.state)
    {
    case 2: 
      handleMenuAction(index);
      break;
    case 0: 
      castSkill(index);
      break;
    case 5: 
      loadEntry(GameTables.heroSkillIds[this.battleData.getFaction()], this.battleData.getLevel());
      startTargetChoice();
      break;
    case 3: 
      useItem(index);
    }
    if (isSkillChosen()) {
      this.regs[2] = 1;
    }
  }
  
  private final void handleMenuAction(int index)
  {
    switch (index)
    {
    case 0: 
      loadStats();
      startTargetChoice();
      break;
    case 1: 
      skillCommand();
      break;
    case 2: 
      rageSkillCommand();
      break;
    case 3: 
      itemCommand();
      break;
    case 4: 
      // The escape entry ends the command at once, without target choice.
      this.subState = 4;
      escapeCommand();
    }
  }
  
  private final void escapeCommand()
  {
    tryEscape();
    // turnFlag 1 together with finishCommand hands the turn on.
    this.battle.turnFlag = 1;
    this.battle.finishCommand();
  }
  
  private final void itemCommand()
  {
    // With no keys held the hero stays on the menu, and no state is pushed.
    if (GameData.getInstance().getKeyKindCount() > 0) {
      changeState(3);
    } else {
      showMenu();
    }
  }
  
  private final void skillCommand()
  {
    // notSilenced always returns true here, so the skill list always opens.
    if (notSilenced()) {
      changeState(0);
    } else {
      showMenu();
    }
  }
  
  private final void rageSkillCommand()
  {
    changeState(5);
  }
  
  private final void castSkill(int index)
  {
    this.chosenSkill = index;
    loadEntry(index, this.battleData.getLevel());
    startTargetChoice();
  }
  
  private final void useItem(int index)
  {
    GameData gameData = GameData.getInstance();
    this.chosenItem = index;
    loadItem(index);
    // The key is taken at once. goBack from target choice, onKilled and gainExp give it back
    // through the refund helpers.
    gameData.removeKey(index);
    startTargetChoice();
  }
  
  private final void startTargetChoice()
  {
    // Targets are gathered before changeState(4) pushes the list state, so back returns to the
    // list it came from.
    collectTargets();
    fillSlotsSorted();
    changeState(4);
  }
  
  private final void collectTargets()
  {
    // regs[1] is the target mode. It decides whether rows come from rowCount or skillRowCount and
    // how targets are reset. The cursor starts on the first row that remains.
    resetActiveRow();
    switch (this.regs[1])
    {
    case 1: 
      collectAllies();
      highlightTargets();
      StatusPanel.currentIndex = 0;
      break;
    case 5: 
      collectEnemies();
      sortByOrder(this.sortedSlots);
      // Mode 5 resets the row again after sorting and highlights nothing.
      resetActiveRow();
      break;
    case 2: 
      collectAllies();
      highlightTargets();
      break;
    case 3: 
      collectEnemies();
      sortByOrder(this.sortedSlots);
      highlightTargets();
      break;
    case 4: 
      collectEnemies();
      highlightTargets();
    }
  }
  
  private final void showMenu2() {}
  
  /**
   * The list holds the skills without a rage cost (field 7), the ones countRageSkills leaves
   * out. Rows are filled from the last slot backward, so entries show in reverse order.
   */
  private final void listSkills()
  {
    int count2 = this.battleData.getSkillCount() - countRageSkills();
    
    String[] itemNames = new String[count2];
    String[] itemDescs = new String[count2];
    String[] itemCosts = new String[count2];
    int[] itemIds = new int[count2];
    int[] enables = new int[count2];
    
    Enumeration records = this.battleData.getSkills().elements();
    Enumeration ids = this.battleData.getSkills().keys();
    for (int i = 0; i < this.battleData.getSkills().size(); i++)
    {
      Record record = (Record)records.nextElement();
      // The key is read through its string form to get a numeric skill id.
      int id = Integer.parseInt(ids.nextElement().toString());
      
      if (record.getInt(7) <= 0)
      {
        count2--;
        itemNames[count2] = record.getString(0);
        itemDescs[count2] = String.valueOf(record.getInt(6));
        itemCosts[count2] = record.getString(3);
        enables[count2] = canUseWithTarget(record, id);
        itemIds[count2] = id;
      }
    }
    dialog = GameDialog.getInstance(this);
    dialog.showSkillMenu(itemNames, itemDescs, itemCosts, itemIds, enables, true);
  }
  
  /**
   * Counts the skills that cost rage (field 7 > 0). The rage list is this size and the normal list
   * takes the rest.
   */
  private int countRageSkills()
  {
    int count2 = 0;
    Enumeration records = this.battleData.getSkills().elements();
    for (int i = 0; i < this.battleData.getSkills().size(); i++)
    {
      Record record = (Record)records.nextElement();
      if (record.getInt(7) > 0) {
        count2++;
      }
    }
    return count2;
  }
  
  /**
   * Returns 1 when usable and -1 when mp (field 6) or rage (field 7) is too low. For example, mp
   * 10 against a cost of 12 gives -1. Skill 12 gives 2 while stunnedAll is set.
   */
  public int canUseWithTarget(Record item, int itemId)
  {
    if ((this.mp >= item.getInt(6)) && (this.rage >= item.getInt(7)))
    {
      if ((itemId == 12) && (BattleUnit.stunnedAll)) {
        return 2;
      }
      return 1;
    }
    return -1;
  }
  
  public int canUse(Record item)
  {
    if ((this.mp >= item.getInt(6)) && (this.rage >= item.getInt(7))) {
      return 1;
    }
    return -1;
  }
  
  private final void listItems()
  {
    // Each row is [item id, count]. The name and icon come from table 5, and the description is
    // "x" plus the count, so count 3 shows "x3".
    byte[][] enability = GameData.getInstance().getKeyTable();
    
    int count2 = enability.length;
    Database database = Database.getInstance();
    String[] itemNames = new String[count2];
    String[] itemDescs = new String[count2];
    String[] icons = new String[count2];
    int[] itemIds = new int[count2];
    int[] enables = new int[count2];
    for (int i = 0; i < enability.length; i++)
    {
      enables[i] = enability[i][0];
      itemNames[i] = database.getRecord(5, enability[i][0]).getString(0);
      itemDescs[i] = ("x" + String.valueOf(enability[i][1]));
      icons[i] = database.getRecord(5, enability[i][0]).getString(1);
    }
    dialog = GameDialog.getInstance(this);
    dialog.showSkillMenu(itemNames, itemDescs, icons, enables, null, false);
  }
  
  /**
   * Closes any open dialog and drops the shared reference.
   */
  public void resetAnim()
  {
    if (dialog != null)
    {
      dialog.close();
      dialog = null;
    }
  }
  
  private final void pushState()
  {
    this.stateStack.push(this.state);
  }
  
  private final int popState()
  {
    return this.stateStack.pop();
  }
  
  private final void clearStates()
  {
    this.stateStack.clear();
  }
  
  public void playAction(int value)
  {
    setAnimIndex(value);
  }
  
  protected void paintFocus(Graphics g)
  {
    switch (this.state)
    {
    // The menu state draws a marker 5 left of and 75 above the hero, then the overlay.
    case 2: 
      {
        int x = getX() >> 10;
        if (!hideEffects) {
          GameDrawUtil.drawBlinkingSprite(g, x - 5, (getY() >> 10) - 75, 25);
        }
        if (overlay != null) {
          overlay.paint(g);
        }
      }
      // the menu state also draws the dialog below
    case 0: 
    case 3: 
    case 5: 
      paintDialog(g);
      break;
    case 4: 
      paintTargetCursor(g);
    }
  }
  
  public void paintDialog(Graphics g)
  {
    if (dialog == null) {
      return;
    }
    dialog.paint(g);
  }
  
  protected void paintBody(Graphics g, int mapX, int mapY)
  {
    this.sprite.draw(g, mapX, mapY, this.animId, this.frameIndex, this.animFlags);
  }
  
  /**
   * Marks each unit in the active row as flipped and draws a marker at its top. Non-hero units
   * also get an hp bar 18 below that marker. Drawing stops at the first empty slot.
   */
  private final void paintTargetCursor(Graphics g)
  {
    int cursorY = 0;int barY = 0;
    BattleUnit[] columnSlots = this.slots[this.activeRow];
    for (int teamIdx = 0; teamIdx < 3; teamIdx++)
    {
      if (columnSlots[teamIdx] == null) {
        return;
      }
      columnSlots[teamIdx].flipped = true;
      if (!hideEffects)
      {
        cursorY = columnSlots[teamIdx].getTopY();
        barY = columnSlots[teamIdx].getTopY() + 18;
        GameDrawUtil.drawBlinkingSprite(g, (columnSlots[teamIdx].getX() >> 10) - 5, cursorY, 25);
        if (!isHeroType(columnSlots[teamIdx].type)) {
          GameDrawUtil.drawBar(g, (columnSlots[teamIdx].getX() >> 10) - 5, barY, columnSlots[teamIdx].hp, columnSlots[teamIdx].maxHp, 1, 40);
        }
      }
    }
  }
  
  private boolean isHeroType(int type)
  {
    // enterBattle sets type to the hero's faction. These four types therefore get no hp bar under
    // the target cursor.
    return (type == 0) || (type == 1) || (type == 2) || (type == 3);
  }
  
  protected boolean isVisible()
  {
    return true;
  }
  
  protected void onKilled()
  {
    // An item that was chosen but not used is given back before the defeat check is flagged.
    refundChosenItem();
    this.battle.setPendingDefeatCheck();
  }
  
  public void clearStun()
  {
    if (isStunned())
    {
      // buffTimers[0] is the stun buff's timer, so zeroing it ends the stun at once.
      this.buffTimers[0] = 0;
      returnToIdle();
    }
  }
  
  protected int getExpReward()
  {
    return 0;
  }
  
  protected int[] getDropIds()
  {
    return null;
  }
  
  protected int getGoldReward()
  {
    return 0;
  }
  
  /**
   * Gives back an unused item and saves hp, mp and energy first. A dead hero gains no exp and gets
   * null.
   */
  protected String[][] gainExp(int exp)
  {
    refundChosenItem();
    saveToHeroState();
    if (!isDead()) {
      return this.battleData.addExp(exp);
    }
    return null;
  }
  
  public final void refundChosenItem()
  {
    // regs[0] == 3 marks the loaded entry as an item command.
    if (this.regs[0] == 3) {
      refundItem();
    }
  }
  
  private final void saveToHeroState()
  {
    this.battleData.setHp(this.hp);
    this.battleData.setMp(this.mp);
    this.battleData.setEnergy(this.rage);
  }
  
  protected void changeHp(int value)
  {
    super.changeHp(value);
    // hp is written to the saved hero on every change, not only when the battle ends.
    this.battleData.setHp(this.hp);
  }
  
  protected int getPosX()
  {
    // Offsets are in the scaled units of posX. 40960 is 40 << 10, and the drawing code shifts by
    // 10.
    return this.posX - 40960;
  }
  
  protected int getTargetY()
  {
    return this.posY + 5120;
  }
  
  protected int onSkillCastX()
  {
    return this.posX + 6144;
  }
  
  protected int getAttackY()
  {
    return this.posY + 6144;
  }
  
  protected int getSkillX()
  {
    return this.posX + 40960;
  }
  
  protected int getSkillY()
  {
    return this.posY + 5120;
  }
  
  protected void paintFocus(Graphics g, int x, int y) {}
  
  public void onSkillCastEnd()
  {
    this.battle.requestExit();
  }
  
  public boolean notSilenced()
  {
    return true;
  }
  
  public boolean escapeSucceeds()
  {
    if (this.randomEncounter) {
      // Only random encounters can be escaped. A roll below 20 out of 100 succeeds.
      return RandomUtil.randomInt(100, true) < 20;
    }
    return false;
  }
  
  public void onEscaped()
  {
    this.battle.startEscape();
  }
  
  protected boolean canContinue()
  {
    if (isDead()) {
      return false;
    }
    return true;
  }
  
  protected void onReset()
  {
    this.battle.disableBackground();
  }
  
  /**
   * stats holds maxHp, attack, maxMp, defense, crit and dodge at 0 to 5. Current hp, mp and
   * energy come from the saved hero, so damage carries between battles.
   */
  public void enterBattle(int memberIndex, int slot, boolean random)
  {
    this.battleData = GameData.getInstance().getMember(memberIndex);
    int unitType = this.battleData.getFaction();
    this.type = unitType;
    // The hero's faction picks the animation bank.
    this.sprite = Animation.load("/res/ani.bin", unitType, 1);
    int[] stats = this.battleData.getStats();
    this.maxHp = stats[0];
    this.maxMp = stats[2];
    // Rage is capped at 100 for every hero.
    this.maxRage = 100;
    this.hp = this.battleData.getHp();
    this.mp = this.battleData.getMp();
    this.rage = this.battleData.getEnergy();
    this.attack = stats[1];
    this.defense = stats[3];
    this.critRate = stats[4];
    this.dodgeRate = stats[5];
    
    // The start position is taken from the StatTable row for this slot.
    int[] positions = StatTable.getInstance().getRow(slot, 0);
    this.randomEncounter = random;
    initFromData(positions);
    resetLabel();
  }
  
  public final void disposeBattle()
  {
    // Drops the hero data and sprite when the battle ends.
    this.battleData = null;
    this.sprite = null;
  }
  
  public void clearMessage()
  {
    overlay = null;
  }
}
