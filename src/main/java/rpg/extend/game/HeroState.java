/*
 * Keeps one hero's level, experience, hp, mp, energy, skills and equipment, and derives its seven
 * stats from a per-level database record plus the equipped items. Stats are cached: markDirty
 * clears dataLoaded, and the next getStats or loadData rebuilds them and clamps hp and mp down to
 * the new maxima. Instances come only from create, which runs init and reset. save and load write
 * and read the fields in the same order, and equip, unequip and useItem move items through
 * GameData.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import rpg.basic.db.DbRecord;
import rpg.extend.db.Database;

public class HeroState
{
    private int heroId;
    private DbRecord levelData;
    private DbRecord curSkill;
    private int faction;
    private String factionName;
    private boolean dataLoaded;
    /**
     * Slot 0 caps hp and slot 2 caps mp. Read the stats through getStats when they must reflect
     * the latest level and equipment.
     */
    public int[] stats;
    private int hp;
    private int mp;
    private int energy;
    public int level;
    private int oldLevel;
    private int exp;
    /**
     * Keyed by Integer skill id, with the table-4 record as value, so adding an id twice keeps one
     * entry.
     */
    private Hashtable skills;
    private int[] equipSlots;
    
    public final int getFaction() {
        return this.faction;
    }
    
    public final String getFactionName() {
        return this.factionName;
    }
    
    public void collectSkills() {
        final Database instance = Database.getInstance();
        // Scans skill ids 1 to 24 of table 4 and keeps those whose column 1 equals this hero's id.
        // Repeated calls only put the same keys again.
        for (int i = 1; i < 25; ++i) {
            this.curSkill = instance.getRecord(4, i);
            if (this.curSkill.getInt(1) == this.heroId) {
                this.addSkill(i);
            }
        }
    }
    
    public final void addSkill(final int n) {
        final Database instance = Database.getInstance();
        this.skills.put(new Integer(n), instance.getRecord(4, n));
    }
    
    public final int getSkillCount() {
        return this.skills.size();
    }
    
    public final Hashtable getSkills() {
        return this.skills;
    }
    
    public final void clearSkills() {
        this.skills.clear();
    }
    
    public final void refreshStats() {
        // Clearing the flag first makes getStats in syncVitals reload, so hp and mp are refilled
        // to the new maxima rather than the cached ones.
        this.markDirty();
        this.syncVitals();
    }
    
    public final void syncVitals() {
        final int[] stats = this.getStats();
        this.collectSkills();
        this.hp = stats[0];
        this.mp = stats[2];
    }
    
    private final void markDirty() {
        this.dataLoaded = false;
    }
    
    public final void loadData() {
        if (this.dataLoaded) {
            return;
        }
        // The table is the hero id and the row is the level, so a level change takes effect only
        // after markDirty.
        this.levelData = Database.getInstance().getRecord(this.heroId, this.level);
        this.dataLoaded = true;
        this.stats[0] = this.levelData.getInt(0);
        // Column 1 goes to slot 2 and column 2 goes to slot 1, so slot order differs from column
        // order.
        this.stats[2] = this.levelData.getInt(1);
        this.stats[1] = this.levelData.getInt(2);
        this.stats[3] = this.levelData.getInt(3);
        this.stats[4] = this.levelData.getInt(4);
        this.stats[5] = this.levelData.getInt(5);
        this.stats[6] = this.levelData.getInt(6);
        // The base values were overwritten just above, so each reload counts every item once
        // instead of stacking bonuses.
        this.applyEquipStats();
        // Lowers hp and mp when a maximum has dropped, for example after unequipping an item that
        // raised it. They are never raised here.
        this.hp = Math.min(this.hp, this.stats[0]);
        this.mp = Math.min(this.mp, this.stats[2]);
    }
    
    public final int[] getStats() {
        this.loadData();
        return this.stats;
    }
    
    public final int getHp() {
        return this.hp;
    }
    
    public final void setHp(final int hp) {
        // hp has a floor of 1 and mp a floor of 0. The cap is the stats array as last loaded, with
        // no reload. With a maximum of 200, setHp(-5) gives 1 and setHp(250) gives 200.
        this.hp = Math.max(hp, 1);
        this.hp = Math.min(this.hp, this.stats[0]);
    }
    
    public final int getMp() {
        return this.mp;
    }
    
    public final void setMp(final int mp) {
        this.mp = Math.max(mp, 0);
        this.mp = Math.min(this.mp, this.stats[2]);
    }
    
    public final int getEnergy() {
        return this.energy;
    }
    
    public final void setEnergy(final int energy) {
        this.energy = Math.max(energy, 0);
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    public final void setLevel(final int level) {
        this.level = level;
        this.markDirty();
        this.refreshStats();
    }
    
    public final int getExp() {
        return this.exp;
    }
    
    /**
     * Nothing is gained at level 60. Each pass uses the current level's threshold, because
     * loadData and refreshStats reload levelData. With a threshold of 100, 90 exp plus 30 gives
     * one level and 20 exp left over. Returns one message row per level gained, or null.
     */
    public final String[][] addExp(final int amount) {
        this.oldLevel = this.level;
        if (this.level == 60) {
            return null;
        }
        this.loadData();
        this.exp += amount;
        if (this.exp >= this.levelData.getInt(6)) {
            // The level check in the condition stops the loop at 60 and keeps any leftover exp.
            while (this.exp >= this.levelData.getInt(6) && this.level < 60) {
                ++this.level;
                this.exp -= this.levelData.getInt(6);
                this.refreshStats();
            }
            return this.buildLevelUpMessages();
        }
        return null;
    }
    
    private final String[][] buildLevelUpMessages() {
        // Makes one row per level gained. Each row is filled in a 40-wide scratch array, then
        // trimmed to the two entries set: the faction name and a text built from the old and new
        // level. Going from level 3 to 5 gives a row for 3 to 4 and a row for 4 to 5.
        final String[][] array = new String[this.level - this.oldLevel][40];
        final String[][] array2 = new String[array.length][];
        int n = 0;
        for (int n2 = 0; n2 < this.level - this.oldLevel; ++n2) {
            int n3 = 0;
            final int n4 = this.oldLevel + n2;
            final int n5 = this.oldLevel + n2 + 1;
            array[n2][n3++] = this.factionName;
            array[n2][n3++] = n4 + "\u7ea7\u5347\u81f3" + n5 + "\u7ea7";
            array2[n2] = new String[n3];
            System.arraycopy(array[n2], 0, array2[n2], 0, n3);
        }
        return array2;
    }
    
    public final int[] getEquipSlots() {
        return this.equipSlots;
    }
    
    private final void applyEquipStats() {
        final Database instance = Database.getInstance();
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            // -1 marks an empty slot.
            if (this.equipSlots[i] >= 0) {
                final DbRecord record = instance.getRecord(6, this.equipSlots[i]);
                // Column 3 is the bonus amount and column 4 picks which stat receives it. Kinds
                // not listed add nothing.
                n = record.getInt(3);
                switch (record.getInt(4)) {
                    case 2: {
                        final int[] stats = this.stats;
                        final int n2 = 0;
                        stats[n2] += n;
                        break;
                    }
                    case 3: {
                        final int[] stats2 = this.stats;
                        final int n3 = 2;
                        stats2[n3] += n;
                        break;
                    }
                    case 4: {
                        final int[] stats3 = this.stats;
                        final int n4 = 4;
                        stats3[n4] += n;
                        break;
                    }
                    case 5: {
                        final int[] stats4 = this.stats;
                        final int n5 = 5;
                        stats4[n5] += n;
                        break;
                    }
                    case 11:
                    case 21:
                    case 31:
                    case 41: {
                        final int[] stats5 = this.stats;
                        final int n6 = 1;
                        stats5[n6] += n;
                        break;
                    }
                }
            }
        }
    }
    
    public final void unequip(final int slot) {
        final int oldItemId = this.equipSlots[slot];
        this.equipSlots[slot] = -1;
        // Unequipping an empty slot returns nothing to the inventory but still marks the stats
        // dirty.
        if (oldItemId != -1) {
            GameData.getInstance().addItem(oldItemId);
        }
        this.markDirty();
    }
    
    public final void equip(final int slot, final int itemId) {
        // The new item leaves the inventory and any replaced item goes back into it. hp and mp are
        // clamped only at the next stats reload.
        final int oldItemId = this.equipSlots[slot];
        this.equipSlots[slot] = itemId;
        final GameData gameData = GameData.getInstance();
        gameData.removeItem(itemId);
        if (oldItemId != -1) {
            gameData.addItem(oldItemId);
        }
        this.markDirty();
    }
    
    public final void useItem(final int itemId) {
        final DbRecord record = Database.getInstance().getRecord(5, itemId);
        final int[] stats = this.getStats();
        int hpGain = 0;
        int mpGain = 0;
        int energy = 0;
        // Column 3 picks the target: 1 for hp, 2 for mp and anything else for energy. Column 4 is
        // the amount.
        final int effect = record.getInt(3);
        final int amount = record.getInt(4);
        if (effect == 1) {
            hpGain = amount;
        }
        else if (effect == 2) {
            mpGain = amount;
        }
        else {
            energy = amount;
        }
        // An hp or mp item used on a full bar returns here and is not consumed. Energy items are
        // consumed even at the cap.
        if (this.hp == stats[0] && hpGain > 0) {
            return;
        }
        if (this.mp == stats[2] && mpGain > 0) {
            return;
        }
        // Values up to 10 are tenths of the maximum, larger values are absolute
        final int hpHeal = (hpGain > 10) ? hpGain : (stats[0] * hpGain / 10);
        final int mpHeal = (mpGain > 10) ? mpGain : (stats[2] * mpGain / 10);
        // With an hp maximum of 200, amount 3 heals 60 and amount 50 heals 50. The result never
        // exceeds the maximum, and energy stops at 100.
        this.hp = Math.min(stats[0], this.hp + hpHeal);
        this.mp = Math.min(stats[2], this.mp + mpHeal);
        this.energy = Math.min(100, this.energy + energy);
        GameData.getInstance().removeKey(itemId);
    }
    
    public static final HeroState create(final int n) {
        // The private constructor only allocates stats, so init must run before the object is
        // usable.
        final HeroState heroState = new HeroState();
        heroState.init(n);
        return heroState;
    }
    
    /**
     * skills and equipSlots must exist before collectSkills and reset use them.
     */
    private final void init(final int heroId) {
        this.heroId = heroId;
        // Hero ids outside 0 to 3 fail here, since these GameTables arrays have four entries.
        this.faction = GameTables.factionIndexes[heroId];
        this.factionName = GameTables.factionNames[heroId];
        this.levelData = Database.getInstance().getRecord(this.heroId, this.level);
        this.skills = new Hashtable(30);
        this.equipSlots = new int[5];
        this.collectSkills();
        this.reset();
    }
    
    private final void initEquipSlots(final int heroId) {
        // Slot 1 starts with the same item for all four heroes. Any other id leaves both slots at
        // -1, as reset set them.
        switch (heroId) {
            case 0: {
                this.equipSlots[0] = 0;
                this.equipSlots[1] = 20;
                break;
            }
            case 1: {
                this.equipSlots[0] = 5;
                this.equipSlots[1] = 20;
                break;
            }
            case 2: {
                this.equipSlots[0] = 10;
                this.equipSlots[1] = 20;
                break;
            }
            case 3: {
                this.equipSlots[0] = 15;
                this.equipSlots[1] = 20;
                break;
            }
        }
    }
    
    private HeroState() {
        this.stats = new int[7];
    }
    
    /**
     * Layout: level, hp, mp, energy and exp as ints, an item count byte, one id byte per item,
     * then one int per equip slot. load reads the same order. Ids are cut to a byte, and a write
     * that fails gives false.
     */
    public final boolean save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.level);
            dataOutputStream.writeInt(this.hp);
            dataOutputStream.writeInt(this.mp);
            dataOutputStream.writeInt(this.energy);
            dataOutputStream.writeInt(this.exp);
            // Hashtable key order is unspecified. That does no harm, because load adds each id
            // again and the table is keyed by id.
            dataOutputStream.writeByte(this.skills.size());
            final Enumeration keys = this.skills.keys();
            while (keys.hasMoreElements()) {
                dataOutputStream.writeByte(((Integer) keys.nextElement()).byteValue());
            }
            for (int length = this.equipSlots.length, i = 0; i < length; ++i) {
                dataOutputStream.writeInt(this.equipSlots[i]);
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public final boolean load(final DataInputStream in) {
        try {
            this.level = in.readInt();
            this.hp = in.readInt();
            this.mp = in.readInt();
            this.energy = in.readInt();
            this.exp = in.readInt();
            this.clearSkills();
            // The count and ids are read as signed bytes, and each skill record is fetched again
            // from table 4.
            for (int i = in.readByte(), j = 0; j < i; ++j) {
                this.addSkill(in.readByte());
            }
            for (int length = this.equipSlots.length, k = 0; k < length; ++k) {
                this.equipSlots[k] = in.readInt();
            }
            // hp and mp are restored as saved. The dirty flag makes the next getStats rebuild the
            // stats for the loaded level and equipment and clamp hp and mp. A failure partway
            // through leaves the fields read so far already overwritten.
            this.markDirty();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public void refreshHp() {
        // Refills to the maximum, reloading the stats first if they are dirty.
        this.hp = this.getStats()[0];
    }
    
    public void refreshMp() {
        this.mp = this.getStats()[2];
    }
    
    /**
     * Slots are cleared before the starting equipment is set. refreshStats then re-collects this
     * hero's skills and refills hp and mp.
     */
    public final void reset() {
        this.level = 1;
        this.exp = 0;
        for (int i = this.equipSlots.length, j = 0; j < i; ++j) {
            this.equipSlots[j] = -1;
        }
        this.initEquipSlots(this.heroId);
        this.clearSkills();
        this.refreshStats();
    }
}
