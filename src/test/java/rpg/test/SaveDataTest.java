/*
 * Checks the game's data rules and its save and load on the emulated phone by driving the real
 * game through Phone. Each test first brings the game to the title menu or to a fresh new game. It
 * then changes GameData and the related singletons inside Phone.run, so each change lands on the
 * event thread between paints, and asserts on the test thread afterwards. Waits use Phone.until
 * with a frame limit, so a map that is never reached fails the assert instead of hanging. One game
 * runs per JVM with in-memory record stores, so tests reset what they rely on with
 * GameDrawUtil.resetState or, for the slot list, by deleting the slot stores.
 */
package rpg.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import rpg.basic.scene.Scene;
import rpg.extend.db.Database;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.game.HeroState;
import rpg.extend.gameUtils.GameDrawUtil;

/** The game's data, save and load on the phone and the rules under them. */
public class SaveDataTest {

    private static GameData data() {
        return GameData.getInstance();
    }

    /**
     * True once the controller is in the world state (1), Scene is at phase 5 for the given scene
     * and the player stands on column tileX; tests poll it frame by frame to wait out loading and
     * transitions.
     */
    private static boolean onMap(int sceneId, int tileX) {
        return Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == sceneId
                && GameScene.getInstance().getPlayer() != null
                && GameScene.getInstance().getPlayer().getTileX() == tileX;
    }

    private static void openTitleEntry(int entry) {
        Phone.title();
        // RIGHT is pressed until the loader's menuIndex equals entry, so the cursor position an
        // earlier test left behind does not matter; FIRE then picks that entry.
        while (((Integer) Phone.get(GameController.getInstance().getLoader(), "menuIndex")).intValue() != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** A new game on scene 1, moved to tile (12, 6). */
    private static void newGameAtTile12() {
        Phone.title();
        // After this load the player stands on scene 1 at tile x 5, the same starting point other
        // tests wait for; only then is the transition to (12, 6) started.
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameController.getInstance().getLoader().showSceneLoading();
        });
        assertTrue(Phone.until(() -> onMap(1, 5), 300));
        Phone.run(() -> GameScene.getInstance().beginTransition(1, 12, 6));
        assertTrue(Phone.until(() -> onMap(1, 12), 300));
    }

    /** Loading step 9 of GameController.loadResources: the slot previews. */
    private static void runLoadingStep9() {
        Phone.run(() -> {
            try {
                // initStep is private, so reflection sets it to 9 for a single loadResources call
                // that performs that step; putting the old value back leaves the controller's own
                // loading sequence where it was.
                Field step = GameController.class.getDeclaredField("initStep");
                step.setAccessible(true);
                Object before = step.get(GameController.getInstance());
                step.setInt(GameController.getInstance(), 9);
                GameController.getInstance().loadResources();
                step.set(GameController.getInstance(), before);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void newGameResetsPartyGoldItemsKeysFlagsAndScene() {
        Phone.title();
        // Every kind of state is changed before the reset, so each assert below shows that the
        // reset clears it rather than that it was never set.
        Phone.run(() -> {
            data().joinMember(2);
            data().getMember(0).setLevel(9);
            data().addGold(500);
            data().addItem(3);
            data().addKey(0);
            data().setFlag(4);
            data().setMapPosition(2, 7, 7);
            GameDrawUtil.resetState(); // what title entry 0 does
        });
        assertArrayEquals(new boolean[] { true, false, false, false }, data().getJoinedMembers());
        assertArrayEquals(new boolean[] { true, false, false, false }, data().getActiveMembers());
        HeroState hero = data().getMember(0);
        assertEquals(1, hero.getLevel());
        assertEquals(hero.getStats()[0], hero.getHp());
        // The starting equipment is 0 and 20 in the first two slots and -1 in the other three; 20
        // is the armour row the experience test reads from table 6.
        assertArrayEquals(new int[] { 0, 20, -1, -1, -1 }, hero.getEquipSlots());
        assertEquals(0, data().getGold());
        assertEquals(0, data().getItemKindCount());
        assertEquals(0, data().getKeyKindCount());
        assertFalse(data().flags[4]);
        assertEquals(1, data().getSceneId()); // the start scene
        assertFalse(data().hasMapPosition());
    }

    @Test
    public void titleAsksOnlyWithASaveAndListsThreeSlots() throws Exception {
        Phone.title();
        for (int i = 0; i < 3; i++) {
            try {
                // Slot 0 is the store "Legend" and slots 1 and 2 are "Legend1" and "Legend2";
                // deleting all three removes saves left by earlier tests in this JVM.
                RecordStore.deleteRecordStore(i == 0 ? "Legend" : "Legend" + i);
            } catch (Exception e) {
                // no such store yet
            }
        }
        assertFalse(GameDrawUtil.hasAnySave());
        openTitleEntry(0); // no "是否载入存档？": straight to the loading screen
        assertNull(Phone.get(GameController.getInstance().getLoader(), "activeDialog"));
        assertTrue(Phone.until(() -> onMap(1, 5), 300));
        newGameAtTile12();
        Phone.run(() -> GameDrawUtil.saveSlot(1));
        // The slot previews are read in loading step 9, so that step is run by hand after saving
        // to refresh slotSaved, slotLevel, slotMembers and slotSceneId.
        runLoadingStep9();
        assertFalse(GameDrawUtil.slotSaved[0]);
        assertTrue(GameDrawUtil.slotSaved[1]);
        assertFalse(GameDrawUtil.slotSaved[2]);
        assertEquals(1, GameDrawUtil.slotLevel[1]);
        assertArrayEquals(new boolean[] { true, false, false, false }, GameDrawUtil.slotMembers[1]);
        assertEquals(1, GameDrawUtil.slotSceneId[1]); // the region: scene 1

        openTitleEntry(0);
        assertNotNull(Phone.get(GameController.getInstance().getLoader(), "activeDialog"));
        Phone.press(Phone.FIRE); // "是否载入存档？" yes: the slot list
        assertEquals(19, Phone.screen());
        // DOWN is pressed until selectedSlot is 0, whichever slot the list opened on.
        while (((Integer) Phone.get(GameController.getInstance().getLoader(), "selectedSlot")).intValue() != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // slot 0 is empty: nothing happens
        assertEquals(19, Phone.screen());
        // One DOWN from slot 0 reaches slot 1, the slot saved above; loading it must put the
        // player back on (12, 6).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> onMap(1, 12), 300));
        assertEquals(6, GameScene.getInstance().getPlayer().getTileY());
    }

    @Test
    public void saveAndLoadBringBackTheGameState() {
        newGameAtTile12();
        // Each value set here differs from what resetState gives, so after the reset and the
        // reload every assert below passes only if the save carried that value.
        Phone.run(() -> {
            data().joinMember(1);
            data().getMember(1).setLevel(7);
            data().getMember(1).setHp(20);
            data().getMember(0).addExp(10);
            data().addItems(5, 3);
            data().addKeys(3, 4);
            data().addGold(1234);
            data().setFlag(6);
            data().setPartyStat(0, 3);
            GameScene.getInstance().setVariable(9, 5);
            GameController.getInstance().setPlayTime(new int[] { 100, 42 });
            GameDrawUtil.saveSlot(2); // the system menu's "存档"
            GameDrawUtil.resetState();
            // Moving to tile 5 after the reset changes the position visibly, so reaching tile 12
            // later shows that the saved position came back.
            GameScene.getInstance().beginTransition(1, 5, 8);
        });
        assertTrue(Phone.until(() -> onMap(1, 5), 300));
        assertEquals(0, data().getGold());
        Phone.run(() -> {
            // State 0 is set before loading, as when a slot is picked from the title list; the
            // scene load then starts from the loaded data.
            GameController.getInstance().setState(0);
            GameDrawUtil.loadSlot(2); // fire on a used slot of the list
            GameController.getInstance().getLoader().showSceneLoading();
        });
        assertTrue(Phone.until(() -> onMap(1, 12), 300));
        assertEquals(6, GameScene.getInstance().getPlayer().getTileY());
        assertArrayEquals(new boolean[] { true, true, false, false }, data().getJoinedMembers());
        assertEquals(7, data().getMember(1).getLevel());
        assertEquals(20, data().getMember(1).getHp());
        assertEquals(10, data().getMember(0).getExp());
        assertEquals(3, data().getItemCount(5));
        assertEquals(4, data().getKeyCount(3));
        assertEquals(1234, data().getGold());
        assertTrue(data().flags[6]);
        assertEquals(3, data().getPartyStats()[0]);
        assertEquals(5, GameScene.getVariable(1, 9));
        assertEquals(100, GameController.getInstance().getPlayTime()[0]);
        assertEquals(42, GameController.getInstance().getPlayTime()[1]);
        // The hours are one signed byte in the save: 200 comes back as -56.
        Phone.run(() -> {
            GameController.getInstance().setPlayTime(new int[] { 200, 5 });
            GameDrawUtil.saveSlot(2);
            GameDrawUtil.loadSlotPreview(2);
        });
        // 200 does not fit in a signed byte, so it reads back as 200 - 256 = -56, while 5 minutes
        // fits and comes back unchanged.
        assertEquals(-56, GameDrawUtil.slotHours[2]);
        assertEquals(5, GameDrawUtil.slotMinutes[2]);
    }

    @Test
    public void itemAndKeyCountsStayWithin0To99() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            // Counts are clamped rather than refused: 120 items become 99, 100 keys become 99, and
            // removing 30 of them leaves 69.
            data().addItems(2, 120);
            data().addKeys(1, 100);
            data().removeKeys(1, 30);
        });
        assertEquals(99, data().getItemCount(2));
        assertEquals(69, data().getKeyCount(1));
        // Removing more than is held stops at 0, and an item at 0 no longer counts as a held kind.
        Phone.run(() -> data().removeItems(2, 150));
        assertEquals(0, data().getItemCount(2));
        assertEquals(0, data().getItemKindCount());
    }

    @Test
    public void goldPastTheCapIsRefusedWhole() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            // 999950 + 100 = 1000050 is past the 999999 cap, so the whole addition is refused
            // rather than clipped; 999950 + 49 = 999999 lands exactly on the cap and is accepted.
            data().addGold(999950);
            data().addGold(100);
        });
        assertEquals(999950, data().getGold());
        Phone.run(() -> data().addGold(49));
        assertEquals(999999, data().getGold());
    }

    @Test
    public void membersJoinAtTheLeadersLevelAndAFourthWaitsInReserve() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            // The leader is raised to level 6 first because joining copies the leader's level;
            // members 1 to 3 all join, but only three can be active, so member 3 joins into
            // reserve.
            data().getMember(0).setLevel(6);
            data().joinMember(1);
            data().joinMember(2);
            data().joinMember(3);
        });
        assertEquals(6, data().getMember(3).getLevel());
        assertArrayEquals(new boolean[] { true, true, true, false }, data().getActiveMembers());
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, data().getUnlockedIds());
        // When member 1 leaves, its active place goes to the reserve member 3.
        Phone.run(() -> data().leaveMember(1));
        assertArrayEquals(new boolean[] { true, false, true, true }, data().getJoinedMembers());
        assertArrayEquals(new boolean[] { true, false, true, true }, data().getActiveMembers());
    }

    @Test
    public void experienceRaisesTheLevelByTheLevelTable() {
        Phone.title();
        Phone.run(() -> GameDrawUtil.resetState());
        HeroState hero = data().getMember(0);
        // Column 6 of table 0 row n is the experience that takes a hero from level n to n + 1; one
        // point short of the row 1 value gives no level-up, so addExp returns null.
        int toLevel2 = Database.getInstance().getRecord(0, 1).getInt(6);
        assertNull(hero.addExp(toLevel2 - 1));
        // One point completes level 2, the row 2 value completes level 3 and 3 points are left
        // over, so the level is 3 and exp starts again at 3; one page comes back for each level
        // gained.
        String[][] pages = hero.addExp(1 + Database.getInstance().getRecord(0, 2).getInt(6) + 3);
        assertEquals(2, pages.length); // 1 -> 2 -> 3
        assertEquals(3, hero.getLevel());
        assertEquals(3, hero.getExp());
        // level 3 hp plus the starting armour (table 6 row 20)
        assertEquals(Database.getInstance().getRecord(0, 3).getInt(0)
                + Database.getInstance().getRecord(6, 20).getInt(3), hero.getStats()[0]);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The loaded hero must take its level and experience from the stream rather than keep the
        // level 1 it was created with.
        hero.save(new DataOutputStream(saved));
        HeroState loaded = HeroState.create(0); // at level 1
        loaded.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertNull(loaded.addExp(toLevel2)); // level 3 needs more
        assertEquals(3, loaded.getLevel());
    }

    @Test
    public void countUnlockedKeysCountsHeldKindsWithAUse() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            data().addKeys(0, 2); // 金创药, usable
            data().addKey(3); // 清心露, usable
            data().addKey(5); // 古玉, a story key
        });
        assertEquals(3, data().getKeyKindCount());
        // Three kinds are held but only two have a use, so countUnlockedKeys gives 2 while
        // getKeyKindCount gives all 3.
        assertEquals(2, data().countUnlockedKeys());
    }
}
