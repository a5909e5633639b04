/*
 * The world is exercised both through real key presses on the phone and through direct calls to
 * the scene's rules. Positions use fixed point with 10 fraction bits: posX >> 10 gives pixels, and
 * tiles are 16 pixels wide. newGame and enter wait until onMap confirms the wanted scene is shown
 * with actor 0 as the player. hold presses a key until a check holds, then always clears the keys.
 * Treasure state is stored per scene through scene variables, and the tests check that it survives
 * leaving the scene and a save and load round trip.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import module.ekernel.input.InputManager;
import rpg.basic.actor.Actor;
import rpg.basic.scene.Scene;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.game.StatTable;
import rpg.extend.game.WanderingEnemy;
import rpg.extend.gameUI.TaskScreen;
import rpg.extend.gameUtils.GameDrawUtil;

/**
 * The world on the phone and the rules under it. Scene 1: the hero
 * (actor 0) at tile (5, 8), the treasure (actor 7, item 1) at (24, 4), the exit east at (29, 12)
 * and (29, 13); scene 4: wandering enemies 8 at (12, 6) and 9, the exit west at (0, 12) and (0, 13).
 */
public class WorldTest {

    private static GameScene scene() {
        return GameScene.getInstance();
    }

    private static Actor hero() {
        return scene().getPlayer();
    }

    private static boolean onMap(int sceneId) {
        // Actor 0 must also be the current player, so a half-built scene does not count.
        return Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == sceneId && hero() != null
                && GameScene.getInstance().getActor(0) == hero();
    }

    /** A new game, started as title entry 0 starts it, on the map of scene 1. */
    private static void newGame() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameController.getInstance().getLoader().showSceneLoading();
        });
        assertTrue(Phone.until(() -> onMap(1), 300));
    }

    /** Enters a scene at a tile through the loading screen, as an exit's "goto" does. */
    private static void enter(int sceneId, int x, int y) {
        Phone.run(() -> scene().beginTransition(sceneId, x, y));
        // Also waits for the hero's tile column to match, so the placement has taken effect.
        assertTrue(Phone.until(() -> onMap(sceneId) && hero().getTileX() == x, 300));
    }

    /** Holds a key down until c holds (at most max frames). */
    private static boolean hold(int key, Phone.Check c, int max) {
        Phone.run(() -> InputManager.getInstance().press(key));
        boolean ok = Phone.until(c, max);
        // Keys are cleared even when the check timed out, so no key stays down into the next step.
        Phone.run(() -> InputManager.getInstance().clearKeys());
        return ok;
    }

    @Test
    public void newGameReachesSceneOneWithTheHero() {
        Phone.title();
        while (((Integer) Phone.get(GameController.getInstance().getLoader(), "menuIndex")).intValue() != 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        // When a save exists, a load prompt comes first: DOWN then FIRE answers no.
        if (Phone.screen() == 3) { // "是否载入存档？": no
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        assertEquals(4, Phone.screen()); // the loading screen
        assertTrue(Phone.until(() -> onMap(1), 300));
        assertEquals(0, hero().getKind());
        assertEquals(5, hero().getTileX());
        assertEquals(8, hero().getTileY());
    }

    @Test
    public void keysWalkTheHeroAndTheViewFollows() {
        newGame();
        int x = hero().posX;
        assertTrue(hold(Phone.RIGHT, () -> hero().getTileX() >= 14, 60));
        assertTrue(hero().posX > x);
        // The view keeps the hero 120 pixels from its left edge, half of the 240-pixel screen.
        assertEquals((hero().posX >> 10) - 120, scene().scrollX >> 10);
        assertTrue(hold(Phone.UP, () -> hero().getTileY() <= 6, 60));
    }

    @Test
    public void wallsAndSpecialCellsStopTheHero() {
        newGame();
        enter(1, 1, 8);
        // The check never holds, so LEFT is held for the full 10 frames.
        hold(Phone.LEFT, () -> false, 10);
        assertEquals(1, hero().getTileX()); // the wall of column 0
        // The hero's left hit edge stays at pixel 16 or beyond, clear of tiles in column 0.
        assertTrue((hero().posX >> 10) + hero().hitLeft >= 16);
        enter(1, 18, 13);
        hold(Phone.DOWN, () -> false, 15);
        // The bottom edge stays above pixel 240, the top of row 15.
        assertTrue((hero().posY >> 10) + hero().hitBottom < 15 * 16); // the holes of row 15
    }

    @Test
    public void exitsLeadToTheOtherSceneAtTheirTileAndBack() {
        newGame();
        // From row 13, walking right enters the east exit and ends in scene 4 at (2, 12).
        enter(1, 27, 13); // the exits' second row
        assertTrue(hold(Phone.RIGHT, () -> Phone.state() == 0, 60));
        assertTrue(Phone.until(() -> onMap(4), 300));
        assertEquals(2, hero().getTileX());
        assertEquals(12, hero().getTileY());
        enter(4, 2, 13);
        assertTrue(hold(Phone.LEFT, () -> Phone.state() == 0, 60));
        assertTrue(Phone.until(() -> onMap(1), 300));
        // The west exit of scene 4 leads back to scene 1 at column 27.
        assertEquals(27, hero().getTileX());
    }

    @Test
    public void treasureOnceAlsoAfterLeavingAndAfterSaveAndLoad() throws Exception {
        newGame();
        int held = GameData.getInstance().getItemCount(1);
        enter(1, 22, 4);
        assertNotNull(scene().getActor(7));
        // The treasure at column 24 adds one item 1 when reached, and its actor is then removed.
        assertTrue(hold(Phone.RIGHT, () -> GameData.getInstance().getItemCount(1) == held + 1, 60));
        assertTrue(Phone.until(() -> scene().getActor(7) == null, 30));
        enter(4, 2, 12);
        enter(1, 22, 4);
        Phone.frames(3);
        // Leaving and coming back does not bring the treasure back.
        assertNull(scene().getActor(7));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saves into memory, resets, loads and reloads the scene. The hero reappears at column 22,
        // and walking right gains no second item.
        Phone.run(() -> GameData.getInstance().save(new DataOutputStream(saved), 0));
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameData.getInstance().load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
            GameController.getInstance().setState(0);
            GameController.getInstance().getLoader().showSceneLoading();
        });
        assertTrue(Phone.until(() -> onMap(1), 300));
        assertEquals(22, hero().getTileX());
        hold(Phone.RIGHT, () -> false, 15);
        assertNull(scene().getActor(7));
        assertEquals(held + 1, GameData.getInstance().getItemCount(1));
    }

    @Test
    public void treasureIsTakenPerScene() {
        newGame();
        int held = GameData.getInstance().getItemCount(1);
        Phone.run(() -> {
            // Sets variable 7 under scene id 4, so only scene 4's actor 7 is marked. Scene 1's
            // treasure is still shown.
            Scene.currentId = 4;
            scene().setVariable(7, 1); // actor 7 of scene 4
            Scene.currentId = 1;
        });
        enter(1, 22, 4);
        assertNotNull(scene().getActor(7));
        // Marking it in scene 1 removes the actor without adding an item.
        Phone.run(() -> scene().setVariable(7, 1)); // taken in scene 1
        hold(Phone.RIGHT, () -> false, 15);
        assertNull(scene().getActor(7));
        assertEquals(held, GameData.getInstance().getItemCount(1));
    }

    @Test
    public void regionsLoadTheirActorsWhenTheViewReachesThem() {
        newGame();
        // Regions are 240 by 320 pixels, two to a row. (479, 399) is column 1, row 1: 1 + 2 * 1 =
        // 3.
        assertEquals(0, scene().regionIndex(239, 319));
        assertEquals(1, scene().regionIndex(240, 0));
        assertEquals(3, scene().regionIndex(479, 399));
        // The treasure at tile 24 (pixel 384) lies in region 1, so it is not loaded until the view
        // reaches that region.
        assertNull(scene().getActor(7)); // region 1, out of view
        assertNotNull(scene().getActor(4));
        enter(1, 22, 4);
        assertEquals(1, scene().currentRegion);
        assertNotNull(scene().getActor(7));
    }

    @Test
    public void enemiesRoamChaseAndStartABattleOnContact() {
        newGame();
        enter(4, 11, 8);
        Actor roamer = scene().getActor(9);
        assertNotNull(roamer); // the other wandering enemy
        int x = roamer.posX;
        boolean[] roamed = new boolean[1]; // it roams: seen on each frame, as a random walk can come back to x
        // The non-short-circuit & evaluates the |= on every frame, so the check holds once the
        // roamer has moved at least once and a battle (state 2) has started.
        assertTrue(Phone.until(() -> (roamed[0] |= roamer.posX != x) & Phone.state() == 2, 200)); // and enemy 8 chases the hero
        // The chasing enemy is removed from the scene once contact starts the battle.
        assertNull(scene().getActor(8));
        int size = StatTable.getInstance().size();
        assertTrue(size == 1 || size == 2); // one member
        for (int i = 0; i < size; i++) {
            assertTrue(StatTable.getInstance().get(i) <= 2); // scene 4's encounter list
        }
    }

    @Test
    public void encounterGroupGrowsWithTheParty() {
        newGame();
        enter(4, 2, 12);
        int[] seen = new int[4];
        Phone.run(() -> {
            // Runs first with one member and then with three after members 1 and 2 join.
            for (int members = 1; members <= 3; members += 2) {
                if (members == 3) {
                    GameData.getInstance().joinMember(1);
                    GameData.getInstance().joinMember(2);
                }
                for (int i = 0; i < 40; i++) {
                    WanderingEnemy enemy = (WanderingEnemy) Actor.create(30, module.ekernel.animation.Animation.get(30));
                    enemy.bindScene(scene(), 100 + i);
                    enemy.placeAt(hero().posX, hero().posY, 0);
                    enemy.startBattle();
                    // Indexes seen by group size: bit 1 marks a group seen with one member, bit 2
                    // a group seen with three.
                    seen[StatTable.getInstance().size()] |= members == 1 ? 1 : 2;
                    // Returns the controller to the map state before the next enemy's battle.
                    GameController.getInstance().setState(1);
                }
            }
        });
        assertEquals(1, seen[1] & 1); // one member: one or two monsters
        assertEquals(1, seen[2] & 1);
        // A group of three appears only with three members, and one member gets groups of one and
        // two.
        assertEquals(2, seen[3]); // three only with three members
    }

    @Test
    public void rightSoftKeyShowsTheTaskOfTheStoryStage() {
        newGame();
        // Stage 37 also maps to task text 1, and the second right soft key closes the task screen
        // again.
        GameData.getInstance().setPartyStat(0, 37);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, scene().state);
        assertEquals(TaskScreen.taskTexts[1], Phone.get(Phone.get(scene(), "taskScreen"), "currentText"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, scene().state);
    }
}
