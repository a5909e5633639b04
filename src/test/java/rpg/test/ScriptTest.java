/*
 * These tests drive the shared script engine with the runner taken from GameScene's private field.
 * A test either starts an actor's own scripts from its scene record or builds a one-off Script
 * from command lines. newGame reaches scene 1's map and then resets the engine, so no earlier
 * test's script is still active. From there a test presses keys and waits on visible state, or
 * calls engine.update by hand to step commands one update at a time. Checks read the story stage
 * (party stat 0), gold, flags and private fields of the scene and the speech bubble.
 */
package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import rpg.basic.scene.Scene;
import rpg.basic.scene.SceneRecord;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.game.StatTable;
import rpg.extend.gameUI.TaskScreen;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.script.Script;
import rpg.extend.script.ScriptEngine;
import rpg.extend.script.ScriptRunner;

/**
 * Scripts on the phone through the runner GameScene makes,
 * with the world's scripts of scene 1 (villager 4, merchant 5, companion 6) and scene 4 (actor
 * 10), and the engine's rules: order, waiting, branches, the script chosen, reset.
 */
public class ScriptTest {

    /**
     * One instance serves every test, so each test depends on the reset that newGame performs.
     */
    private static final ScriptEngine engine = ScriptEngine.getInstance();

    private static GameScene scene() {
        return GameScene.getInstance();
    }

    private static ScriptRunner runner() {
        // Read from the scene's private field so that tests hand the engine the same runner the
        // scene itself uses.
        return (ScriptRunner) Phone.get(scene(), "scriptRunner");
    }

    private static int stage() {
        // Party stat 0 is the story stage: "stage" commands set it and "when stage" or "if stage"
        // lines test it.
        return GameData.getInstance().getPartyStats()[0];
    }

    private static void newGame() {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameController.getInstance().getLoader().showSceneLoading();
        });
        // Waits for controller state 1, scene phase 5, scene 1 and a player, and fails the test if
        // that does not happen within the bound.
        assertTrue(Phone.until(() -> Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == 1
                && scene().getPlayer() != null, 300));
        // Drops any script still running from an earlier test in the shared engine.
        Phone.run(() -> engine.reset());
    }

    private static void enter(int sceneId, int x, int y) {
        Phone.run(() -> scene().beginTransition(sceneId, x, y));
        assertTrue(Phone.until(() -> Phone.state() == 1 && Scene.phase == 5
                && Scene.currentId == sceneId && scene().getPlayer() != null, 300));
    }

    /** Starts the scripts of actor id as its trigger does. */
    private static void talkTo(int id) {
        // The private scene record holds the same script array that the actor's trigger passes.
        // engine.run returns false when it refuses to start, so the assertion catches a refusal.
        SceneRecord info = (SceneRecord) Phone.get(scene().getActor(id), "sceneRecord");
        Phone.run(() -> assertTrue(engine.run(info.getScripts(), runner())));
    }

    private static void run(String... lines) {
        // Wraps the given lines in one Script, which is the only candidate passed to the engine.
        Phone.run(() -> assertTrue(engine.run(new Script[] {new Script(lines)}, runner())));
    }

    private static boolean dialogOpen() {
        return !scene().hasNoDialog();
    }

    /** The page of the open speech bubble. */
    private static String line() {
        // With no message dialog this returns "", so any startsWith check fails and the caller's
        // wait keeps going.
        if (Phone.get(scene(), "messageDialog") == null) {
            return "";
        }
        String[] lines = (String[]) Phone.get(HintBubble.instance, "bubbleLines");
        // The visible page is the bubble's line array at its current index.
        return lines[((Integer) Phone.get(HintBubble.instance, "bubbleLineIndex")).intValue()];
    }

    private static boolean fireUntil(Phone.Check c, int presses) {
        // The check runs before each press, so nothing is pressed once it already holds. The
        // result is the check after the last press.
        for (int i = 0; i < presses && !c.ok(); i++) {
            Phone.press(Phone.FIRE);
        }
        return c.ok();
    }

    private static void choose(int answer) {
        // Fire pages through any speech that comes before the choice until the choice dialog
        // exists.
        assertTrue(fireUntil(() -> Phone.get(scene(), "choiceDialog") != null, 40));
        Object dialog = Phone.get(scene(), "choiceDialog");
        // Steps down until the highlighted answer equals the wanted one, then confirms it with
        // fire.
        while (((Integer) Phone.get(dialog, "selectedIndex")).intValue() != answer) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void fireBesideAPersonTalksAndTheChoiceChangesWhatFollows() {
        newGame();
        int gold = GameData.getInstance().getGold();
        // The villager stands three tiles above this spot, so holding UP for 20 frames brings the
        // hero to face him before the keys are released.
        enter(1, 10, 7); // below the villager at (10, 4)
        Phone.run(() -> InputManager.getInstance().press(Phone.UP));
        Phone.frames(20);
        Phone.run(() -> InputManager.getInstance().clearKeys());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> line().startsWith("年轻人"), 30));
        assertEquals("村长", Phone.get(HintBubble.instance, "bubbleName"));
        // The portrait is the entry of GameDrawUtil.animations at the face id of stat 2 minus one,
        // so face ids count from 1.
        assertSame(GameDrawUtil.animations[StatTable.getInstance().getFaceId(2) - 1],
                Phone.get(HintBubble.instance, "playerAnim"));
        assertTrue(fireUntil(() -> line().startsWith("天界寨"), 40));
        // The second answer takes the refusing branch, which leaves both stage and gold untouched
        // (checked below).
        choose(1); // 再想想
        assertTrue(Phone.until(() -> line().startsWith("唉"), 30));
        assertTrue(fireUntil(() -> !engine.isRunning(), 40));
        assertEquals(0, stage());
        assertEquals(gold, GameData.getInstance().getGold());

        // The same actor's script runs again. This time answer 0 sets stage 20 and gives 500 gold.
        talkTo(4);
        choose(0); // 愿意
        assertTrue(Phone.until(() -> line().startsWith("好！"), 30));
        assertTrue(fireUntil(() -> !engine.isRunning(), 40));
        assertEquals(20, stage());
        assertEquals(gold + 500, GameData.getInstance().getGold());
        // Only answer 0 would add gold, so the gold check below shows which branch ran.
        run("choice 去吗？|去|不去", "if choice 0", "gold 1", "endif");
        assertTrue(Phone.until(() -> Phone.get(scene(), "choiceDialog") != null, 10));
        // After the cancel, gold stays at gold + 500: the if-branch for choice 0 did not run, so a
        // cancel does not count as answer 0.
        Phone.press(Phone.RIGHT_SOFT); // cancelled: neither answer
        assertTrue(Phone.until(() -> !engine.isRunning(), 10));
        assertEquals(gold + 500, GameData.getInstance().getGold());
        // With no bubble instance left, the next say must create a new one.
        Phone.run(() -> HintBubble.instance = null); // the first bubble of a run
        run("say 0 3 旁白：夜深了。"); // face row 0: a speaker without a portrait
        assertTrue(Phone.until(() -> line().startsWith("夜深"), 30));
        assertTrue(fireUntil(() -> !engine.isRunning(), 40));
    }

    @Test
    public void memberJoinsWithAFlashTheStageChangesTheTaskAndKeysWaitForTheEnd() {
        newGame();
        // Stage 20 is the condition the companion's script meets.
        GameData.getInstance().setPartyStat(0, 20);
        talkTo(6);
        assertTrue(fireUntil(() -> ((Boolean) Phone.get(scene(), "flashing")).booleanValue(), 40));
        // The engine reports busy while the join flash plays, and the right soft key is ignored
        // meanwhile: the scene stays in state 0.
        assertTrue(engine.isBusy());
        Phone.press(Phone.RIGHT_SOFT); // no task screen while the script runs
        assertEquals(0, scene().state);
        assertTrue(Phone.until(() -> !engine.isRunning(), 100));
        assertFalse(((Boolean) Phone.get(scene(), "flashing")).booleanValue());
        assertTrue(GameData.getInstance().getJoinedMembers()[1]);
        assertTrue(GameData.getInstance().getMember(1).getSkills().containsKey(new Integer(17))); // 甘霖, a heal
        // Joining moves the stage from 20 to 35.
        assertEquals(35, stage());
        assertNull(Phone.get(scene(), "animation")); // her shine has faded out
        // Shows animation 35, waits 5 updates, then fades it out. The scene's animation field is
        // first Animation.get(35) and becomes null by the time the script ends.
        run("anim 35 0 7 12", "wait 5", "animout 7 12 255");
        assertTrue(Phone.until(() -> Phone.get(scene(), "animation") == Animation.get(35), 5));
        assertTrue(Phone.until(() -> Phone.get(scene(), "animation") == null && !engine.isRunning(), 40));
        // flag sets flags[2], and var stores 7 in variable 3 of the current scene 1. cover holds
        // the scene in state 21 until uncover returns it to 0.
        run("flag 2", "var 3 7", "cover 1", "wait 20", "uncover");
        assertTrue(Phone.until(() -> scene().state == 21, 20));
        assertTrue(GameData.getInstance().flags[2]);
        assertEquals(7, GameScene.getVariable(1, 3));
        assertTrue(Phone.until(() -> ((Boolean) Phone.get(scene(), "coverReady")).booleanValue(), 20));
        assertTrue(Phone.until(() -> scene().state == 0 && !engine.isRunning(), 30));
        // Once the script has ended, the right soft key opens the task screen (state 20). At stage
        // 35 it shows task text 1.
        Phone.press(Phone.RIGHT_SOFT); // the map takes keys again
        assertEquals(20, scene().state);
        assertEquals(TaskScreen.taskTexts[1], Phone.get(Phone.get(scene(), "taskScreen"), "currentText"));
        Phone.press(Phone.RIGHT_SOFT);
        // At stage 35 the villager's script removes member 1 from the party and sets the stage
        // back to 20.
        talkTo(4); // the villager keeps her in the village until she joins again
        assertTrue(fireUntil(() -> !engine.isRunning(), 40));
        assertFalse(GameData.getInstance().getJoinedMembers()[1]);
        assertEquals(20, stage());
    }

    @Test
    public void merchantOpensTheShop() {
        newGame();
        talkTo(5);
        assertTrue(Phone.until(() -> line().startsWith("客官"), 30));
        // The shop is scene state 4, and the script stays running while the shop is open.
        assertTrue(fireUntil(() -> scene().state == 4, 40));
        assertTrue(engine.isRunning());
        // Two steps down select the leave entry. Closing the shop ends the script and returns the
        // scene to state 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 离开
        assertTrue(Phone.until(() -> scene().state == 0 && !engine.isRunning(), 10));
    }

    @Test
    public void scriptedBattleAndTheScriptGoesOnAfterVictory() throws Exception {
        newGame();
        // Stage 35 is what actor 10's battle script requires.
        GameData.getInstance().setPartyStat(0, 35);
        enter(4, 24, 4);
        talkTo(10);
        assertTrue(fireUntil(() -> Phone.state() == 2, 40));
        assertTrue(engine.isRunning());
        // During the battle the script is running but not busy. An update leaves it held and opens
        // no dialog.
        assertFalse(engine.isBusy());
        Phone.run(() -> engine.update()); // held while the battle is fought
        assertTrue(scene().hasNoDialog());
        // StatTable entry 0 holds the monster id 5 that the script chose.
        assertEquals(5, StatTable.getInstance().get(0));
        BattleScreen battle = BattleScreen.getInstance();
        // Waits until the battle has built its first monster with positive hp.
        assertTrue(Phone.until(() -> battle.monsters[0] != null
                && ((Integer) Phone.get(battle.monsters[0], "hp")).intValue() > 0, 200));
        // BattleUnit.hp is private, so reflection sets it to 1 and one hit wins the fight.
        Field hp = Class.forName("rpg.extend.game.BattleUnit").getDeclaredField("hp");
        hp.setAccessible(true);
        Phone.run(() -> {
            try {
                hp.setInt(battle.monsters[0], 1);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Fire attacks until the controller is back on the map (state 1).
        assertTrue(fireUntil(() -> Phone.state() == 1, 400));
        // The script resumes with its line after the battle, and the stage stays 35.
        assertTrue(Phone.until(() -> line().startsWith("可恶"), 60));
        assertEquals(35, stage());
    }

    @Test
    public void lastStoryStageShowsTheEndingThenBackToTitle() {
        newGame();
        // Stage 120 sends the controller to state 0 and screen 20, the ending.
        run("stage 120");
        assertTrue(Phone.until(() -> Phone.state() == 0 && Phone.screen() == 20, 30));
        Object loader = GameController.getInstance().getLoader();
        // The ending sequence takes a long time, hence the wait bound of 3000. Once endingStep
        // reaches 1, the right soft key leads to title screen 3.
        assertTrue(Phone.until(() -> ((Integer) Phone.get(loader, "endingStep")).intValue() == 1, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
    }

    @Test
    public void commandsRunInOrderOneAnUpdateAndWaitWhileADialogIsOpen() {
        newGame();
        int gold = GameData.getInstance().getGold();
        Phone.run(() -> {
            // Traced below: update 1 sets stage 3, and update 2 opens the message. Updates 3 and 4
            // wait on the open dialog. After it closes, update 5 adds the gold, update 6 sets
            // stage 4, and update 7 finds no line left and stops.
            assertTrue(engine.run(new Script[] {new Script(new String[] {"stage 3", "msg 你好",
                    "gold 100", "stage 4"})}, runner()));
            engine.update();
            assertEquals(3, stage());
            engine.update();
            assertTrue(dialogOpen());
            engine.update();
            engine.update();
            assertEquals(gold, GameData.getInstance().getGold());
            scene().clearMessage(); // the message box closes
            engine.update();
            assertEquals(gold + 100, GameData.getInstance().getGold());
            assertEquals(3, stage());
            engine.update();
            assertEquals(4, stage());
            assertTrue(engine.isRunning());
            engine.update();
            assertFalse(engine.isRunning());
        });
    }

    @Test
    public void theChoiceTakesItsBranch() {
        newGame();
        // Collects the stage reached after answer 0 and after answer 1.
        int[] stages = new int[2];
        for (int answer = 0; answer < 2; answer++) {
            // A copy of the loop variable for the lambda.
            int a = answer;
            Phone.run(() -> {
                // Answer 1 runs stage 1. Its nested if fails because the stage is not 9, so stage
                // 9 is skipped. Answer 0 takes the else branch and sets stage 2.
                engine.run(new Script[] {new Script(new String[] {"choice 去吗？|去|不去",
                        "if choice 1", "stage 1", "if stage = 9", "stage 9", "endif", "else",
                        "stage 2", "endif", "gold 0"})}, runner());
                engine.update();
                scene().onDialogResult(a);
                // Twelve updates are more than the ten lines need to finish.
                for (int i = 0; i < 12; i++) {
                    engine.update();
                }
                assertFalse(engine.isRunning());
                stages[a] = stage();
            });
        }
        assertEquals(2, stages[0]);
        assertEquals(1, stages[1]);
    }

    @Test
    public void anActorRunsItsFirstScriptThatAppliesAndOneScriptAtATime() {
        newGame();
        // At stage 0 only early's when-condition holds, so late is skipped even though it comes
        // first in the array.
        Script late = new Script(new String[] {"when stage >= 20", "stage 50"});
        Script early = new Script(new String[] {"when stage < 20", "stage 30"});
        Phone.run(() -> {
            assertTrue(engine.run(new Script[] {late, early}, runner()));
            // Refused because a script is already running: one script at a time.
            assertFalse(engine.run(new Script[] {early}, runner()));
            engine.update();
            engine.update();
            assertEquals(30, stage());
            // Still refused after early's commands have set the stage to 30.
            assertFalse(engine.run(new Script[] {early}, runner()));
        });
    }

    @Test
    public void resetDropsTheScript() {
        newGame();
        Phone.run(() -> {
            engine.run(new Script[] {new Script(new String[] {"msg 你好", "stage 5"})}, runner());
            engine.update();
            // The reset happens while the message is open. After the message closes, "stage 5"
            // never runs and the stage stays 0.
            engine.reset();
            scene().clearMessage();
            engine.update();
            assertFalse(engine.isRunning());
            assertFalse(engine.isBusy());
            assertEquals(0, stage());
        });
    }
}
