/*
 * Exercises battle arithmetic and turn rules by calling the hero BattleScene and Monster units
 * directly, with no key presses. Before each test, party slot 0 and the StatTable contents are
 * saved, and a level-1 hero 0 is entered into battle; afterwards both are put back, so the state
 * shared through the singletons does not leak between tests. Monsters come from the monster
 * helper, which overwrites StatTable before loading. The checks trace numbers: attack less
 * defense, the 1.5 critical factor, skill power as a percent, buff turns and level thresholds.
 */
package rpg.extend.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rpg.extend.db.Database;
import rpg.test.Phone;

/**
 * The rules a battle rests on, played on a hero (BattleScene) and monsters (Monster) built the way
 * BattleScreen builds them, with the game's tables (data.bin) loaded by the start-up.
 */
public class BattleRulesTest {

    /**
     * The party member this test replaces; restore puts it back.
     */
    private HeroState member;
    /**
     * A copy of StatTable's entries taken before any test writes to it, handed back to setup in
     * restore.
     */
    private int[] group;
    private BattleScene hero;

    @BeforeClass
    public static void game() {
        Phone.title();
    }

    /** Hero 0 at level 1 in party slot 0, for this test only; no monster group yet. */
    @Before
    public void heroAtLevel1() {
        member = GameData.getInstance().getParty()[0];
        GameData.getInstance().getParty()[0] = HeroState.create(0);
        StatTable table = StatTable.getInstance();
        group = new int[table.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = table.get(i);
        }
        hero = new BattleScene(BattleScreen.getInstance());
        hero.enterBattle(0, 0, true);
    }

    @After
    public void restore() {
        GameData.getInstance().getParty()[0] = member;
        StatTable.getInstance().setup(group);
        // Clears what is pending on the shared BattleScreen, such as the pendingKind the last test
        // checks, so the next test starts without it.
        BattleScreen.getInstance().clearPending();
    }

    /** The monster-th member (0-2) of a three-monster group, as BattleScreen.createMonsters loads it. */
    private static Monster monster(int id, int unit) {
        // Three copies of the same id make unit indexes 0 to 2 all load that one monster.
        StatTable.getInstance().setup(new int[] { id, id, id });
        Monster m = new Monster(BattleScreen.getInstance());
        m.load(id, unit);
        return m;
    }

    /** A plain attack of the source (loadStats), with or without the critical flag. */
    private static int[] attackOf(BattleUnit source, boolean critical) {
        source.loadStats();
        // The registers are cloned, so setting the critical slot 17 leaves the source's own regs
        // unchanged.
        int[] hit = (int[]) source.regs.clone();
        hit[17] = critical ? 1 : 0;
        return hit;
    }

    @Test
    public void targetRowsFollowInitiativeHighestFirst() {
        Monster a = monster(0, 0), b = monster(0, 1), c = monster(0, 2); // places 0, 2, 4
        hero.sortedSlots[0] = a;
        hero.sortedSlots[1] = b;
        hero.sortedSlots[2] = c;
        hero.slotCount = 3;
        // After the sort the order is c, b, a, and the checks below show the first of that order
        // filling row 0.
        hero.sortByOrder(hero.sortedSlots);
        hero.fillSlotsSorted(); // one target a row: the single-target choice
        hero.countRows();
        assertEquals(3, hero.rowCount);
        assertSame(c, hero.slots[0][0]);
        assertSame(b, hero.slots[1][0]);
        assertSame(a, hero.slots[2][0]);
        hero.fillSlotsRowWise(); // a whole side in one row: the all-target choice
        hero.countRows();
        assertEquals(1, hero.rowCount);
    }

    @Test
    public void damageIsAttackLessDefenseButAtLeastOne() {
        Monster m = monster(2, 0); // attack 18
        hero.dodgeRate = 0; // dodge 0 %
        hero.defense = 10;
        int hp = hero.getHp();
        // Attack 18 against defense 10 takes 18 - 10 = 8 hp, and with dodge at 0 the hit lands.
        hero.applyEffect(attackOf(m, false), m);
        assertEquals(hp - 8, hero.getHp());
        // After a hit, the unit's hp and its battleData hp must agree.
        assertEquals(hero.getHp(), hero.battleData.getHp());
        hero.defense = 100;
        // Defense 100 exceeds attack 18, so the raw difference is negative and the floor of 1
        // applies.
        hero.applyEffect(attackOf(m, false), m);
        assertEquals(hp - 8 - 1, hero.getHp());
    }

    @Test
    public void aDamageSkillTakesAtLeastOneHp() {
        Monster m = monster(2, 0); // attack 18
        m.loadEntry(26, 0); // 撕咬: power 120, one hit
        hero.defense = 10;
        int hp = hero.getHp();
        hero.applyEffect(m.regs, m);
        // Skill damage is the power percent of attack less defense: 120 * 8 / 100 = 960 / 100 = 9
        // in integer division.
        assertEquals(hp - 120 * 8 / 100, hero.getHp());
        hero.defense = 100;
        hero.applyEffect(m.regs, m);
        // With defense 100 the raw value is negative, and the skill still takes 1.
        assertEquals(hp - 120 * 8 / 100 - 1, hero.getHp());
    }

    @Test
    public void aMultiHitBesideAPendingSingleFloatAndAnInstantKillPlayOut() {
        Monster m = monster(2, 0);
        hero.dodgeRate = 0;
        hero.defense = 10;
        hero.applyEffect(attackOf(m, false), m); // a single float
        m.loadEntry(25, 0); // 魔爪: two hits
        // The two-hit skill is applied while the float of the plain attack is still queued.
        hero.applyEffect(m.regs, m);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Twenty paints drain both the single float and the two hits from the queue.
        for (int i = 0; i < 20; i++) {
            hero.paintAt(g, 0);
        }
        assertTrue(hero.isQueueEmpty());
        hero.loadEntry(14, 1); // 夺命: kills
        m.applyEffect(hero.regs, hero);
        // Six paints let the killing hit play out before isDead turns true, the same count the
        // reward test uses.
        for (int i = 0; i < 6; i++) {
            m.paintAt(g, 0);
        }
        assertTrue(m.isDead());
    }

    @Test
    public void aSpriteEffectPlaysOverATargetBehindAnEmptySlot() {
        Monster m = monster(2, 0);
        // The hero's own attack with the critical flag set; slots 7 and 8 then pick the skill
        // effect.
        int[] hit = attackOf(hero, true);
        hit[7] = 6; // skill effect 6: 8 ticks
        hit[8] = 0;
        int[] mode = new int[11];
        mode[4] = 1; // one sprite a target
        EffectPlayer effect = new EffectPlayer();
        int hp = m.getHp();
        // The target list starts with null, so the player must pass the empty slot and still reach
        // m at index 1.
        effect.start(mode, hit, hero, new BattleUnit[] { null, m });
        effect.update();
        // After one update the effect is still running and no damage has landed. Ten more updates
        // carry it past its 8 ticks.
        assertEquals(hp, m.getHp()); // still playing
        for (int i = 0; i < 10; i++) {
            effect.update();
        }
        assertTrue(m.getHp() < hp);
    }

    @Test
    public void criticalHitsCountOneAndAHalfAndADodgeTakesNothing() {
        Monster m = monster(2, 0);
        hero.dodgeRate = 0;
        hero.defense = 10;
        int hp = hero.getHp();
        hero.applyEffect(attackOf(m, true), m);
        // Critical: 18 * 3 / 2 = 27, less defense 10, takes 17.
        assertEquals(hp - (18 * 3 / 2 - 10), hero.getHp());
        hero.dodgeRate = 100; // dodge 100 %
        hero.applyEffect(attackOf(m, false), m);
        // With dodge at 100 the second hit misses, and hp stays at hp - 17.
        assertEquals(hp - (18 * 3 / 2 - 10), hero.getHp());
    }

    @Test
    public void skillsCostMpOrRageOnlyWhenThePoolCoversIt() {
        int mp = hero.getMp();
        hero.loadEntry(1, 1); // mp 6
        hero.applyConsume();
        assertEquals(mp - 6, hero.getMp());
        hero.rage = 60;
        hero.loadEntry(5, 1); // rage 50
        hero.applyConsume();
        // Rage 60 less the cost of 50 leaves 10.
        assertEquals(10, hero.getRage());
        // With 10 rage left, below the cost of 50, canUse gives -1 for record 5 of table 4.
        assertEquals(-1, hero.canUse(Database.getInstance().getRecord(4, 5))); // menu refuses
        hero.applyConsume();
        assertEquals(10, hero.getRage()); // a short pool is left as it is
    }

    @Test
    public void anItemHealsUpToTheMaximumAndIsUsedUp() throws Exception {
        GameData.getInstance().addKey(0); // 金创药, 100 hp
        int held = GameData.getInstance().getKeyCount(0);
        hero.hp = hero.maxHp - 30;
        // useItem is private, so it is reached by reflection with setAccessible.
        java.lang.reflect.Method use = BattleScene.class.getDeclaredMethod("useItem", new Class[] { int.class });
        use.setAccessible(true);
        use.invoke(hero, new Object[] { Integer.valueOf(0) }); // the item command
        StatusPanel.active = false;
        assertEquals(held - 1, GameData.getInstance().getKeyCount(0));
        // Applying the loaded item heals 100 on a hero who is 30 short, and the result stops at
        // maxHp.
        hero.applyEffect(hero.regs, hero);
        assertEquals(hero.maxHp, hero.getHp());
    }

    @Test
    public void buffsWearOffAfterTheirTurns() {
        int attack = hero.attack;
        int[] skill = new int[22];
        skill[0] = 1;
        skill[12] = 18; // 鼓舞: attack up 25 % for 3 turns
        skill[13] = 25;
        hero.applyEffect(skill, hero);
        // The 25 % is added with integer division; an attack of 40 would become 40 + 10 = 50.
        assertEquals(attack + attack * 25 / 100, hero.attack);
        hero.updateBuffs();
        hero.updateBuffs();
        // After two of the three turns the buff still holds. The third updateBuffs removes it, and
        // attack returns exactly to its old value.
        assertEquals(attack + attack * 25 / 100, hero.attack);
        hero.updateBuffs();
        assertEquals(attack, hero.attack);
    }

    @Test
    public void experienceRaisesTheLevelAndGivesOnePagePerLevel() {
        // 30 experience is exactly the level-1 threshold, which gives one level and therefore one
        // page.
        String[][] pages = hero.gainExp(30); // level 1 needs 30
        assertEquals(2, hero.battleData.getLevel());
        assertEquals(1, pages.length);
        // 10 more does not reach the next threshold, so null comes back rather than an empty
        // array.
        assertNull(hero.gainExp(10));
    }

    @Test
    public void aBeatenMonsterGivesItsExperienceGoldAndDropsAndEndsTheCheck() {
        Monster m = monster(5, 0); // 妖王: exp 200, gold 300, drops 1 and 2 at 100 %
        // Before the monster dies, its rewards read 0 and null; they are filled in only when it
        // dies.
        assertEquals(0, m.getExpReward());
        assertNull(m.getDropIds());
        // With attack 10000 the single plain hit is enough to kill.
        hero.attack = 10000;
        m.dodgeRate = 0;
        m.applyEffect(attackOf(hero, false), hero);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 6; i++) {
            m.paintAt(g, 0); // the damage float runs out, then the monster dies
        }
        assertTrue(m.isDead());
        assertEquals(200, m.getExpReward());
        assertEquals(300, m.getGoldReward());
        assertArrayEquals(new int[] { 1, 2 }, m.getDropIds());
        assertEquals(100, m.getDropChance());
        // pendingKind 2 on the shared BattleScreen is read by field name, and restore clears it.
        assertEquals(Integer.valueOf(2), Phone.get(BattleScreen.getInstance(), "pendingKind"));
    }
}
