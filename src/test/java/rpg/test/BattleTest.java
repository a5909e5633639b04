package rpg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import rpg.basic.scene.Scene;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.BattleScene;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.gameUtils.GameDrawUtil;

/**
 * Battles as a wandering enemy starts them: GameScene.startEncounter hands StatTable the
 * monster ids and GameController.enterScene opens BattleScreen. Monster 3 never dodges, 5 is the
 * boss.
 */
public class BattleTest {

    private static BattleScreen battle() {
        return BattleScreen.getInstance();
    }

    private static int state() {
        return ((Integer) Phone.get(battle(), "state")).intValue();
    }

    /** The hero's command menu is up: round state 0, unit 0 in its menu state 2. */
    private static boolean menu() {
        return Phone.state() == 2 && state() == 0 && battle().currentUnit == 0
                && ((Integer) Phone.get(battle().units[0], "state")).intValue() == 2;
    }

    /** A new game on the map of scene 1; hero 0 at hp; then a battle against the monsters. */
    private static void fight(int[] monsters, int hp) {
        Phone.title();
        Phone.run(() -> {
            GameDrawUtil.resetState();
            GameController.getInstance().getLoader().showSceneLoading();
        });
        assertTrue(Phone.until(() -> Phone.state() == 1 && Scene.phase == 5 && Scene.currentId == 1, 300));
        Phone.run(() -> {
            GameData.getInstance().getMember(0).setHp(hp);
            GameScene.getInstance().startEncounter(monsters, 2);
        });
        assertEquals(2, Phone.state());
        assertTrue(Phone.until(BattleTest::menu, 100)); // after the opening effect
        assertEquals(1 + monsters.length, Phone.get(battle(), "unitCount"));
    }

    /** Picks an entry of the five-entry command menu (right moves it); an attack also its target. */
    private static void command(int entry) {
        while (BattleScene.getMenuIndex() != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        if (entry == 0) {
            Phone.press(Phone.FIRE);
        }
    }

    private static Object dialog() {
        return Phone.get(BattleScreen.class, "dialog");
    }

    private static int hp(Object unit) {
        return ((Integer) Phone.get(unit, "hp")).intValue();
    }

    /** Each plain attack of the hero takes the monster's hp, round after round. */
    @Test
    public void winGivesExperienceGoldAndLevelPagesThenTheMap() {
        fight(new int[] { 3 }, 999);
        GameData.getInstance().getMember(0).addExp(20); // 25 reach level 2
        int gold = GameData.getInstance().getGold();
        while (Phone.until(() -> menu() || state() == 2, 300) && state() != 2) {
            int before = hp(battle().units[1]);
            command(0);
            assertTrue(Phone.until(() -> menu() || state() == 2, 300));
            assertTrue("the attack took no hp", hp(battle().units[1]) < before);
            for (int i = 0; i < 2; i++) { // a skill's name is gone once it has played
                assertFalse(((Boolean) Phone.get(battle().units[i], "labelVisible")).booleanValue());
            }
        }
        String[] lines = (String[]) Phone.get(battle(), "messageLines");
        assertEquals("战斗胜利", lines[0]);
        assertEquals("获得经验值25", lines[1]);
        assertEquals("打败敌人获得35文钱", lines[2]);
        assertEquals(gold + 35, GameData.getInstance().getGold());
        Phone.press(Phone.FIRE);
        String[] page = (String[]) Phone.get(dialog(), "menuOptions");
        assertEquals(Phone.get(GameData.getInstance().getMember(0), "factionName"), page[0]);
        assertTrue(page[1].matches("1\\D+2\\D+")); // level 1 to level 2
        assertEquals(2, GameData.getInstance().getMember(0).getLevel());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state()); // the map, with the map music
        assertEquals(3, Phone.get(RandomUtil.class, "clip"));
    }

    @Test
    public void backFromTheTargetOfARageSkillReopensItsList() throws Exception {
        fight(new int[] { 3 }, 999);
        Field rage = Class.forName("rpg.extend.game.BattleUnit").getDeclaredField("rage");
        rage.setAccessible(true);
        Phone.run(() -> {
            try {
                rage.setInt(battle().units[0], 100);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        command(2); // the rage skill list
        Phone.press(Phone.FIRE); // its skill: the target choice
        assertEquals(4, Phone.get(battle().units[0], "state"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.get(battle().units[0], "state"));
        assertTrue(Phone.get(BattleScene.class, "dialog") != null);
    }

    @Test
    public void escapeEndsTheBattleOrTheRoundGoesOn() {
        fight(new int[] { 0 }, 999);
        for (int i = 0; i < 40 && Phone.state() == 2; i++) {
            assertTrue(Phone.until(BattleTest::menu, 300));
            command(4);
            assertTrue(Phone.until(() -> dialog() != null, 30));
            String text = ((String[]) Phone.get(dialog(), "bubbleString"))[0];
            assertEquals(state() == 6 ? "逃跑成功！" : "逃跑失败", text); // failed: the round goes on
            Phone.until(() -> Phone.state() != 2 || dialog() == null, 60);
        }
        assertEquals(1, Phone.state());
    }

    @Test
    public void defeatAsksToLoadASave() {
        fight(new int[] { 5 }, 1);
        while (Phone.until(() -> menu() || Phone.state() != 2, 300) && Phone.state() == 2) {
            command(0);
        }
        assertEquals(7, Phone.screen()); // "您已战败，是否读取存档？"
        Phone.press(Phone.FIRE);
        assertEquals(19, Phone.screen()); // the load list
    }
}
