package rpg.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rpg.basic.scene.Scene;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.BattleScene;
import rpg.extend.game.BattleScene2;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.game.Monster;
import rpg.extend.game.StatTable;
import rpg.extend.gameUtils.GameDrawUtil;

/**
 * Battles (job 15) as a wandering enemy starts them: GameScene.applyPlayback hands StatTable the
 * monster ids and GameController.enterScene opens BattleScene2. Monster 0 is weak, 5 the boss.
 */
public class BattleTest {

    private static BattleScene2 battle() {
        return BattleScene2.getInstance();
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
            GameScene.getInstance().applyPlayback(monsters, 2);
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
        return Phone.get(BattleScene2.class, "dialog");
    }

    @Test
    public void winGivesExperienceGoldAndLevelPagesThenTheMap() {
        fight(new int[] { 0 }, 999);
        GameData.getInstance().getMember(0).addExp(20); // 12 more reach level 2
        int gold = GameData.getInstance().getGold();
        while (Phone.until(() -> menu() || state() == 2, 300) && state() != 2) {
            command(0);
        }
        String[] lines = (String[]) Phone.get(battle(), "messageLines");
        assertEquals("战斗胜利", lines[0]);
        assertEquals("获得经验值12", lines[1]);
        assertEquals("打败敌人获得20文钱", lines[2]);
        assertEquals(gold + 20, GameData.getInstance().getGold());
        Phone.press(Phone.FIRE);
        assertArrayEquals(new String[] { "公孙寻", "1级升至2级" }, (String[]) Phone.get(dialog(), "menuOptions"));
        assertEquals(2, GameData.getInstance().getMember(0).getLevel());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state()); // the map, with the map music
        assertEquals(3, Phone.get(RandomUtil.class, "clip"));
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

    /** Monster records, and where a group of one or three stands (StatTable.profile). */
    @Test
    public void monstersLoadTheirRecordAndPlace() {
        Phone.title();
        int[][] stand = new int[3][];
        Phone.run(() -> {
            StatTable.getInstance().setup(new int[] { 5 });
            Monster boss = new Monster(battle());
            boss.load(5, 0);
            stand[0] = new int[] { boss.getHp(), boss.getMaxHp(), boss.type, boss.getX() >> 10, boss.getY() >> 10 };
            StatTable.getInstance().setup(new int[] { 0, 1, 2 });
            Monster last = new Monster(battle());
            last.load(2, 2);
            stand[1] = new int[] { last.getHp(), last.type, last.getX() >> 10, last.getY() >> 10 };
        });
        assertArrayEquals(new int[] { 400, 400, 65, 60, 160 }, stand[0]); // a lone one in the middle
        assertArrayEquals(new int[] { 90, 62, 90, 100 }, stand[1]); // the third of three on top
        assertEquals(15, StatTable.getInstance().record(1).getInt(1)); // experience
        assertArrayEquals(new int[] { 0, 3 }, StatTable.getInstance().record(1).getArray(8)); // drops
    }

    @Test
    public void aWanderingGroupIsReadyOnlyAsPrepared() {
        StatTable table = StatTable.getInstance();
        int[] group = { 1, 2 };
        table.prepare(group);
        assertTrue(table.isReady(group));
        assertEquals(2, table.size());
        assertEquals(2, table.get(1));
        assertFalse(table.isReady(new int[] { 1, 2 }));
        table.setup(new int[0]);
        assertFalse(table.isReady(new int[0]));
    }
}
