/*
 * Plays the in-game menus and the shop by key presses and checks the game data after each step. It
 * covers the six-entry menu wheel and its screens, the system menu with sound, help, save and
 * quit, buying and selling, and dialog callbacks, and it also calls the rules under them directly.
 * ScreenManager's screens array holds the wheel in slot 0 and the screen of wheel entry i in slot
 * i + 1, and the helpers read their private fields by name through Phone.get. Each test starts a
 * new game, so gold, bag and party are those of a fresh start unless the test changes them.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import module.ekernel.input.InputManager;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.game.HeroState;
import rpg.extend.gameUI.EquipScreen;
import rpg.extend.gameUI.PagedListView;
import rpg.extend.gameUI.PartyScreen;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;
import rpg.extend.gameUI.ShopPanel;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;

/** The game menu, the system menu and the shop on the phone, and the rules under them. */
public class MenuShopTest {

    private static GameData data() {
        return GameData.getInstance();
    }

    private static HeroState hero(int i) {
        return data().getMember(i);
    }

    /**
     * Slot 0 holds the wheel, wheel entry i opens slot i + 1, and the shop sits in slot 7.
     */
    private static Object screen(int slot) {
        return ((Object[]) Phone.get(ScreenManager.class, "screens"))[slot];
    }

    private static int current() {
        return ((Integer) Phone.get(ScreenManager.class, "currentIndex")).intValue();
    }

    private static int field(Object o, String name) {
        return ((Integer) Phone.get(o, name)).intValue();
    }

    /** The text of the message box on show. */
    private static String hint() {
        // Only the first line of the bubble is read, and the tests compare it whole.
        String[] lines = (String[]) Phone.get(HintBubble.instance, "bubbleString");
        return lines[0];
    }

    private static void newGame() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameController.getInstance().getLoader().showSceneLoading();
        });
        // Waits until the map is up with scene state 0 and a player, then lets five more frames
        // run before any key is pressed.
        assertTrue(Phone.until(() -> Phone.state() == 1 && GameScene.getInstance().state == 0
                && GameScene.getInstance().getPlayer() != null, 300));
        Phone.frames(5);
    }

    /** From the map or a wheel screen: opens wheel entry i (tab i, screen slot i + 1). */
    private static void wheel(int i) {
        // State 4 means the wheel is already open. From the map, the left soft key opens it first.
        if (GameScene.getInstance().state != 4) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue(Phone.until(() -> current() == 0 && field(screen(0), "state") == 1, 100));
        // Only LEFT is pressed. The six entries wrap, so any i from 0 to 5 is reached.
        while (field(screen(0), "index") != i) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(i + 1, current());
    }

    private static void gold(int g) {
        Phone.run(() -> {
            // Spending all gold first makes the total exactly g, whatever the start held.
            data().spendGold(data().getGold());
            data().addGold(g);
        });
    }

    @Test
    public void gameMenuWheel() {
        newGame();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScene.getInstance().state);
        assertTrue(Phone.until(() -> field(screen(0), "state") == 1, 100));
        int at = field(screen(0), "index");
        Phone.press(Phone.RIGHT);
        // RIGHT steps the index back by one modulo 6, so from 0 it goes to 5.
        assertEquals((at + 5) % 6, field(screen(0), "index"));
        Phone.press(Phone.LEFT);
        assertEquals(at, field(screen(0), "index"));
        // attributes of member 0
        wheel(0);
        // The first value text shows stat 1 of member 0 as a plain number.
        assertEquals(String.valueOf(hero(0).getStats()[1]), ((String[]) Phone.get(screen(1), "valueTexts"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, current());
        // equipment: 玄铁剑 (item 1) needs level 5
        Phone.run(() -> data().addItem(1));
        wheel(1);
        Phone.press(Phone.FIRE); // the equip menu: equip, take off, cancel
        Phone.press(Phone.FIRE); // 装备: the weapons held
        Phone.press(Phone.FIRE);
        // Below level 5 the equip is refused: a message box opens and weapon slot 0 keeps item 0.
        assertNotNull(Phone.get(screen(2), "messageBox")); // the level is too low
        assertEquals(0, hero(0).getEquipSlots()[0]);
        Phone.run(() -> hero(0).setLevel(5));
        // The message box closes by itself within 60 frames, with no key pressed.
        assertTrue(Phone.until(() -> Phone.get(screen(2), "messageBox") == null, 60));
        Phone.press(Phone.FIRE);
        assertEquals(1, hero(0).getEquipSlots()[0]);
        // Equipping swaps: item 1 leaves the bag, and item 0, the former weapon, comes back with
        // count 1.
        assertEquals(1, data().getItemCount(0)); // the old sword is back in the bag
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // take off
        // Taking the weapon off sets the slot to -1 and puts item 1 back in the bag.
        assertEquals(-1, hero(0).getEquipSlots()[0]);
        assertEquals(1, data().getItemCount(1));
        Phone.press(Phone.RIGHT_SOFT);
        // items: 金创药 on member 0
        Phone.run(() -> {
            data().addKeys(0, 2);
            hero(0).setHp(1);
        });
        wheel(2);
        Phone.press(Phone.FIRE); // pick a member
        Phone.press(Phone.FIRE); // use
        // The potion heals 100 from hp 1 and is capped at the maximum, hence min(101, max).
        assertEquals(Math.min(101, hero(0).getStats()[0]), hero(0).getHp());
        // Two were added and one was used, so one is left.
        assertEquals(1, data().getKeyCount(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // team: member 1 joins, then is taken out of the fight and put back
        Phone.run(() -> data().joinMember(1));
        wheel(3);
        assertEquals(hero(1).getLevel(), ((int[]) Phone.get(screen(4), "levels"))[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // FIRE on member 1 turns its active flag off, and a second FIRE turns it back on.
        assertFalse(data().getActiveMembers()[1]);
        Phone.press(Phone.FIRE);
        assertTrue(data().getActiveMembers()[1]);
        Phone.press(Phone.RIGHT_SOFT);
        // skills: hero 3 heals member 0 with skill 16 (10 mp, 30 %)
        Phone.run(() -> data().joinMember(3));
        wheel(4);
        Object skills = screen(5);
        // RIGHT moves the role cursor until the entry of roleIndexes under it is hero 3.
        while (((int[]) Phone.get(skills, "roleIndexes"))[field(skills, "roleCursor")] != 3) {
            Phone.press(Phone.RIGHT);
        }
        select(skills, 16);
        Phone.run(() -> hero(3).setMp(0));
        Phone.press(Phone.FIRE);
        // With mp 0 the cost of 10 is not covered, so a popup opens instead of the target mode.
        assertNotNull(Phone.get(skills, "popup")); // too little mp
        // The text is kept so that the rage refusal below can be shown to differ from it.
        String noMp = hint();
        Phone.press(Phone.FIRE); // closes it
        assertNull(Phone.get(skills, "popup"));
        Phone.run(() -> {
            hero(3).setMp(hero(3).getStats()[2]);
            hero(0).setHp(1);
        });
        Phone.press(Phone.FIRE); // target mode
        Phone.press(Phone.FIRE); // member 0
        // The heal adds 30 % of max hp to hp 1; with a max of 200 that is 1 + 60 = 61.
        assertEquals(1 + hero(0).getStats()[0] * 30 / 100, hero(0).getHp());
        assertEquals(hero(3).getStats()[2] - 10, hero(3).getMp());
        Phone.press(Phone.RIGHT_SOFT);
        select(skills, 20); // 60 rage
        Phone.run(() -> hero(3).setEnergy(0));
        Phone.press(Phone.FIRE);
        assertNotNull(Phone.get(skills, "popup"));
        assertFalse(noMp.equals(hint())); // too little rage, not mp
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        // The first back leaves the skill list and the second leaves the wheel.
        Phone.press(Phone.RIGHT_SOFT); // the wheel turns away: back on the map
        assertTrue(Phone.until(() -> GameScene.getInstance().state == 0, 100));
    }

    /** Moves the skill list of the current member to the skill with id. */
    private static void select(Object skills, int id) {
        // skillIds is indexed by the role cursor and then by the list row, so DOWN is pressed
        // until the selected row holds id.
        int[] ids = ((int[][]) Phone.get(skills, "skillIds"))[field(skills, "roleCursor")];
        PagedListView list = (PagedListView) Phone.get(skills, "cursor");
        while (ids[list.getSelectedIndex()] != id) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void systemMenu() {
        newGame();
        wheel(5);
        Object menu = screen(6);
        Phone.press(Phone.FIRE); // 继续游戏
        assertTrue(Phone.until(() -> GameScene.getInstance().state == 0, 10));
        wheel(5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 声音
        Phone.press(Phone.LEFT); // 开
        Phone.press(Phone.FIRE);
        assertTrue(RandomUtil.isSoundOn());
        Phone.press(Phone.RIGHT); // 关
        Phone.press(Phone.FIRE);
        assertFalse(RandomUtil.isSoundOn());
        Phone.press(Phone.RIGHT_SOFT);
        // Backing out of the sound setting leaves the menu selection on 0, the first entry, not on
        // the sound row.
        assertEquals(0, field(menu, "selectedIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 帮助
        Object loader = GameController.getInstance().getLoader();
        assertEquals("帮助", Phone.get(loader, "title"));
        Phone.press(Phone.DOWN);
        // One DOWN moves the help text offset to 9.
        assertEquals(new Integer(9), Phone.get(loader, "textOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // 存档
        int slot = GameController.getInstance().getLoader().getSelectedSlot();
        // Whether the slot already held a save decides which prompt appears, so the check holds
        // for a fresh slot or a used one.
        boolean used = GameDrawUtil.hasSlot(slot);
        Phone.press(Phone.FIRE);
        assertEquals(used ? "是否覆盖存档？" : "是否存档？", Phone.get(Phone.get(menu, "dialog"), "message"));
        Phone.press(Phone.FIRE); // 是
        assertTrue(GameDrawUtil.hasSlot(slot));
        Phone.press(Phone.FIRE);
        // The slot now holds a save, so the same action asks to overwrite.
        assertEquals("是否覆盖存档？", Phone.get(Phone.get(menu, "dialog"), "message"));
        Phone.press(Phone.RIGHT_SOFT); // cancels the prompt only
        // RIGHT_SOFT removes the dialog but leaves the menu open.
        assertNull(Phone.get(menu, "dialog"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("是否返回主菜单", Phone.get(Phone.get(menu, "dialog"), "message"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> Phone.state() == 0 && Phone.screen() == 3, 30));
        newGame();
        wheel(5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 退出游戏
        // Quitting ends the running app. Phone.title() follows, as newGame and the other tests
        // start from it.
        assertTrue(Phone.until(() -> !Phone.running(), 30));
        Phone.title();
    }

    @Test
    public void shopBuysAndSells() {
        newGame();
        gold(300);
        Phone.run(() -> GameScene.getInstance().showShop(0));
        assertEquals(7, current());
        Phone.press(Phone.FIRE); // 买: row 0 is 青锋剑 at 60
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        // At 60 each, four RIGHT presses set a count of 4: 240 spent from 300 leaves 60.
        Phone.press(Phone.FIRE); // 4 of the 5 that 300 pays for
        assertEquals(60, data().getGold());
        assertEquals(4, data().getItemCount(0));
        Phone.press(Phone.FIRE); // gold just the price
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        // After six RIGHT presses the count is 1, the most that 60 gold pays for.
        Phone.press(Phone.FIRE); // 1
        assertEquals(0, data().getGold());
        assertEquals(5, data().getItemCount(0));
        Phone.press(Phone.FIRE);
        // With 0 gold a further buy is refused, with an info box that closes by itself.
        assertEquals("金钱不够", hint());
        assertTrue(Phone.until(() -> Phone.get(screen(7), "infoBox") == null, 60));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 卖: row 0 is 青锋剑 at 30
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Selling 5 at 30 each brings in 150.
        Phone.press(Phone.FIRE); // all 5 held
        assertEquals(150, data().getGold());
        assertEquals(0, data().getItemCount(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 离开
        // Leaving the shop puts the scene back in state 0.
        assertEquals(0, GameScene.getInstance().state);
    }

    @Test
    public void dialogAnswersReachTheirOwner() {
        Phone.title();
        final String[] got = new String[1];
        Phone.run(() -> {
            // The listener given to getInstance is the one the dialog reports its answer to.
            GameDialog d = GameDialog.getInstance(new ChoiceListener() {
                public void onDialogCancel() {
                    got[0] = "cancel";
                }

                public void onDialogResult(int index) {
                    got[0] = "choice " + index;
                }
            });
            d.showMessage("?", new String[] { "a", "b", "c" });
            key(Phone.UP);
            // UP from the first option wraps to the last, index 2, which FIRE then reports.
            d.updateMessage(); // wraps to the last
            key(Phone.FIRE);
            d.updateMessage();
            assertEquals("choice 2", got[0]);
            // RIGHT_SOFT calls onDialogCancel rather than reporting a choice.
            key(Phone.RIGHT_SOFT);
            d.updateMessage();
            assertEquals("cancel", got[0]);
            HintBubble h = HintBubble.getInstance(new DialogListener() {
                public void clearMessage() {
                    got[0] = "closed";
                }
            });
            h.showBubbleStr("!", 0);
            key(Phone.FIRE);
            // The FIRE press takes effect in paint, which closes the bubble through clearMessage.
            h.paint(Image.createImage(240, 320).getGraphics());
            assertEquals("closed", got[0]);
        });
    }

    private static void key(int state) {
        // The press goes straight into InputManager's state, where the dialogs read it on their
        // next update.
        InputManager.getInstance().press(state);
    }

    @Test
    public void buyMaximumIsWhatGoldPaysAndRoomUnder99() {
        newGame();
        Phone.run(() -> {
            data().spendGold(data().getGold());
            data().addGold(250);
            // With 97 swords held, the room under 99 is 2, though 250 gold would pay for 4.
            data().addItems(0, 97);
            ShopPanel buy = new ShopPanel();
            buy.load();
            assertEquals(2, buy.getMaxCount(0)); // room for 2 more swords
            // Table 5's rows follow the others in the buy list, so its row 0 sits at size less the
            // table 5 count.
            int potion = buy.size() - Database.getInstance().getRecordCount(5); // table 5 row 0
            // 250 / 30 = 8 in integer division.
            assertEquals(8, buy.getMaxCount(potion)); // 金创药 at 30: gold pays for 8
            buy.purchase(0, 2);
            // 2 swords at 60: 250 - 120 = 130.
            assertEquals(130, data().getGold());
            assertEquals(99, data().getItemCount(0));
        });
    }

    @Test
    public void sellingRemovesWhatIsSold() {
        newGame();
        Phone.run(() -> {
            data().addItems(3, 3);
            data().addKeys(1, 2);
            ShopItemList sell = new ShopItemList();
            sell.load();
            // One row holds the items of id 3 and one the keys of id 1.
            assertEquals(2, sell.size());
            assertEquals(3, sell.getMaxCount(0));
            sell.purchase(0, 2); // 湛卢剑 at 1645
            sell.purchase(1, 2); // 回春丹 at 40, the key table after the items
            // 3290 + 80 = 3370; the total equals the sales alone, so this new game holds no gold
            // beforehand.
            assertEquals(2 * 1645 + 2 * 40, data().getGold());
            assertEquals(1, data().getItemCount(3));
            assertEquals(0, data().getKeyCount(1));
        });
    }

    @Test
    public void equipNeedsTheItemLevelAndSwapsWithTheBag() {
        newGame();
        Phone.run(() -> {
            data().addItem(6); // 紫竹杖: hero 1's staff, level 5
            data().joinMember(1);
            hero(1).setLevel(4);
            EquipScreen e = new EquipScreen();
            e.enter();
            // Cursor 1 is member 1, whose equipment is then opened in detail.
            e.slotCursor = 1;
            e.refreshSlots();
            e.openDetail();
            Image shot = Image.createImage(240, 320);
            e.paint(shot.getGraphics());
            int[] rgb = new int[240 * 320];
            shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            int label = 0;
            for (int i = 0; i < rgb.length; i++) {
                // Counts the pixels drawn in the one exact RGB value of the page label.
                label += (rgb[i] & 0xFFFFFF) == 10485683 ? 1 : 0;
            }
            assertTrue(label > 0); // the page label "1/1" is on screen
            // At level 4 the level-5 staff is refused, and weapon slot 0 keeps item 5.
            e.applyItem();
            assertEquals(5, hero(1).getEquipSlots()[0]);
            hero(1).setLevel(5);
            e.applyItem();
            // At level 5 it goes on: item 6 leaves the bag and the old item 5 comes back with
            // count 1.
            assertEquals(6, hero(1).getEquipSlots()[0]);
            assertEquals(0, data().getItemCount(6));
            assertEquals(1, data().getItemCount(5));
        });
    }

    @Test
    public void cursorsStartOnTheFirstMemberAfterOneLeaves() {
        newGame();
        Phone.run(() -> {
            data().joinMember(1);
            data().joinMember(3);
            hero(3).setMp(hero(3).getStats()[2]);
            data().addKeys(0, 1);
            hero(0).setHp(1);
        });
        wheel(2);
        Phone.press(Phone.FIRE);
        // LEFT wraps from member 0 to member 3, the last of the three, so the picker is left on a
        // later member.
        Phone.press(Phone.LEFT); // the item picker on member 3
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        wheel(4);
        Object skills = screen(5);
        Phone.press(Phone.LEFT); // member 3's skills
        select(skills, 16);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT); // the heal's target on member 3
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // With member 1 gone the pickers must open on member 0 again, so a plain FIRE reaches
        // member 0.
        Phone.run(() -> data().leaveMember(1));
        wheel(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // member 0
        // The only potion was used on member 0.
        assertEquals(0, data().getKeyCount(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.run(() -> hero(0).setHp(1));
        wheel(4);
        Phone.press(Phone.LEFT);
        select(skills, 16);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // member 0
        assertEquals(1 + hero(0).getStats()[0] * 30 / 100, hero(0).getHp());
    }

    @Test
    public void itemUseCapsAtTheMaximumAndFullHpKeepsTheItem() {
        newGame();
        Phone.run(() -> {
            data().addKeys(1, 2); // 回春丹: 300 hp
            int max = hero(0).getStats()[0];
            hero(0).setHp(max - 1);
            PartyScreen p = new PartyScreen();
            p.enter();
            // equipSelected here uses the held potion on member 0, one hp short: hp reaches the
            // maximum and one of the two is spent.
            p.equipSelected();
            assertEquals(max, hero(0).getHp());
            assertEquals(1, data().getKeyCount(1));
            // At full hp the second use spends nothing, and the count stays at 1.
            p.equipSelected();
            assertEquals(1, data().getKeyCount(1));
        });
    }
}
