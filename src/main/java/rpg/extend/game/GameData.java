/*
 * Holds the player's persistent game state as a lazily built singleton: a fixed four-hero party
 * with joined and active flags, gold, per-id item and key counts, event flags, three party stats
 * and the player's saved tile position. Item and key counts change one unit at a time and are
 * summarised on demand into compact id/count tables, which are rebuilt only after a change. save
 * writes every field in one fixed order and load reads it back in the same order, leaving the tile
 * position for applyMapPosition to use later. The readSlot methods read only the leading header,
 * for save-slot previews, and resetData returns everything to a new-game state with slot 0 as the
 * sole member.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import rpg.basic.actor.Actor;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.GameDrawUtil;

public class GameData {
    private static GameData instance;
    /**
     * Four heroes, indexed by slot. joinMember, leaveMember and setLeaderSlot take a hero's
     * faction, not its slot.
     */
    private HeroState[] party;
    /**
     * One signed count per item record, indexed by item id. addItem and removeItem keep each count
     * within 0..99.
     */
    private byte[] itemCounts;
    /**
     * Compact view of itemCounts: one {itemId, count} pair for each id with a positive count, in
     * ascending id order.
     */
    private byte[][] itemTable;
    /**
     * True means itemTable already matches itemCounts. Every change to itemCounts sets it false,
     * so the next read rebuilds. keyTableValid works the same way for keyTable.
     */
    private boolean itemTableValid;
    private int gold;
    /**
     * One flag per record of database table 8, indexed directly. The array is public, so callers
     * can set entries without going through setFlag.
     */
    public boolean[] flags;
    private boolean flagsDirty;
    /**
     * Three ints that are saved and restored as they are. setPartyStat writes them and
     * getPartyStats returns this same array.
     */
    private int[] partyStats = new int[3];
    private int[] unlockedIds;
    private static int[] statIds;
    private byte[] keyCounts;
    private byte[][] keyTable;
    private boolean keyTableValid;
    /**
     * joinedMembers marks heroes that are in the party at all. activeMembers marks those taking
     * part, which joinMember limits to three. Both are indexed by slot.
     */
    private boolean[] joinedMembers;
    /**
     * A slot index, not a faction; setLeaderSlot converts a faction to its slot.
     */
    private int leaderIndex;
    private int sceneId;
    /**
     * A value of -1 in tileX or tileY means no position is stored.
     */
    private int tileX;
    private int tileY;
    private int playerFlags;
    private boolean[] activeMembers;
    private Vector messages = new Vector();

    /**
     * The first call constructs the instance and runs init, whose array sizes come from the
     * Database record counts at that moment.
     */
    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
            instance.init();
        }
        return instance;
    }

    /**
     * Returns the level of the first hero whose faction is 0, or 0 if there is none. save stores
     * this value as the slot preview level.
     */
    private int mainHeroLevel() {
        int i = 0;
        while (i < this.party.length) {
            if (this.party[i].getFaction() == 0) {
                return this.party[i].level;
            }
            ++i;
        }
        return 0;
    }

    private final void init() {
        Database db = Database.getInstance();
        // Party size. save copies exactly four joined flags into the slot preview, so this must
        // stay at 4.
        int n = 4;
        this.party = new HeroState[n];
        int i = 0;
        while (i < n) {
            this.party[i] = HeroState.create(i);
            ++i;
        }
        this.joinedMembers = new boolean[n];
        this.activeMembers = new boolean[n];
        // The count arrays are sized from Database tables 5 (keys), 6 (items) and 8 (flags). save
        // writes no lengths, so a save loads correctly only against the same record counts.
        this.keyCounts = new byte[db.getRecordCount(5)];
        this.itemCounts = new byte[db.getRecordCount(6)];
        this.flags = new boolean[db.getRecordCount(8)];
        statIds = new int[8];
    }

    private GameData() {
    }

    public final HeroState getMember(int idx) {
        return this.party[idx];
    }

    /**
     * Calls loadData on every hero before returning the array, so every call has that side effect,
     * including the calls made from rebuildUnlockedIds.
     */
    public final HeroState[] getParty() {
        int i = 0;
        while (i < this.party.length) {
            this.party[i].loadData();
            ++i;
        }
        return this.party;
    }

    public final int getGold() {
        return this.gold;
    }

    /**
     * The whole deposit is refused if the total would pass 999999. With gold at 999990, adding 20
     * would give 1000010, so nothing is added rather than capping at 999999. A negative amount
     * adds 0, so spendGold is the way to lower gold.
     */
    public final void addGold(int amount) {
        if (this.gold + amount > 999999) {
            return;
        }
        this.gold += amount < 0 ? 0 : amount;
    }

    /**
     * Subtracts the amount as given; no balance check is made here.
     */
    public final void spendGold(int amount) {
        this.gold -= amount;
    }

    /**
     * Counts the strictly positive entries, which sets the size of the compact tables. Bytes are
     * signed, so a negative count is skipped just like zero.
     */
    private final int countPositive(byte[] arr) {
        int cnt = 0;
        byte[] arrn = arr;
        int n = arr.length;
        int n2 = 0;
        while (n2 < n) {
            int i = arrn[n2];
            if (i > 0) {
                ++cnt;
            }
            ++n2;
        }
        return cnt;
    }

    /**
     * Adds one of the item and stops at 99. An id outside the array throws
     * ArrayIndexOutOfBoundsException. Clearing itemTableValid makes the next table read rebuild.
     */
    public final void addItem(int itemId) {
        if (this.itemCounts[itemId] >= 99) {
            return;
        }
        ++this.itemCounts[itemId];
        this.itemTableValid = false;
    }

    /**
     * Repeats addItem, so the cap applies to each unit: holding 98 and adding 5 gives 99, not 103.
     */
    public final void addItems(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.addItem(idx);
            ++i;
        }
    }

    /**
     * Repeats removeItem, which stops at 0, so removing more than is held empties the count
     * without an error.
     */
    public final void removeItems(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.removeItem(idx);
            ++i;
        }
    }

    public final void removeItem(int itemId) {
        if (this.itemCounts[itemId] <= 0) {
            return;
        }
        --this.itemCounts[itemId];
        this.itemTableValid = false;
    }

    public final int getItemCount(int idx) {
        return this.itemCounts[idx];
    }

    /**
     * Returns the shared table. When the number of kinds is unchanged, the next rebuild overwrites
     * these same arrays, so a caller that keeps the table sees later counts.
     */
    public final byte[][] getItemTable() {
        this.rebuildItemTable();
        return this.itemTable;
    }

    public final int getItemKindCount() {
        this.rebuildItemTable();
        return this.itemTable.length;
    }

    /**
     * Builds the pairs in two passes: countPositive sizes the table, then a scan fills it. For
     * example, counts {0,3,0,5} give {{1,3},{3,5}}. The old arrays are reused when the number of
     * kinds has not changed.
     */
    private final void rebuildItemTable() {
        if (this.itemTableValid) {
            return;
        }
        this.itemTableValid = true;
        int nonZeroCount = this.countPositive(this.itemCounts);
        if (this.itemTable == null || this.itemTable.length != nonZeroCount) {
            this.itemTable = null;
            this.itemTable = new byte[nonZeroCount][2];
        }
        byte[] arrby = this.itemCounts;
        byte[][] dst = this.itemTable;
        int n = arrby.length;
        int outIdx = 0;
        int idx = 0;
        while (idx < n) {
            if (arrby[idx] > 0) {
                // Both the id and the count are stored as bytes. The count stays within 0..99 when
                // it is changed only through addItem.
                dst[outIdx][0] = (byte)idx;
                byte[] arrby2 = dst[outIdx++];
                int n2 = 1;
                arrby2[n2] = (byte)arrby[idx];
            }
            ++idx;
        }
    }

    public final void setFlag(int idx) {
        this.flags[idx] = true;
        this.flagsDirty = false;
    }

    /**
     * Follows the same 0..99 rule and cache invalidation as addItem, applied to keyCounts and
     * keyTable.
     */
    public final void addKey(int idx) {
        if (this.keyCounts[idx] >= 99) {
            return;
        }
        ++this.keyCounts[idx];
        this.keyTableValid = false;
    }

    public final void addKeys(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.addKey(idx);
            ++i;
        }
    }

    public final void removeKey(int idx) {
        if (this.keyCounts[idx] <= 0) {
            return;
        }
        --this.keyCounts[idx];
        this.keyTableValid = false;
    }

    public final void removeKeys(int idx, int count) {
        int i = 0;
        while (i < count) {
            this.removeKey(idx);
            ++i;
        }
    }

    public final int getKeyCount(int idx) {
        return this.keyCounts[idx];
    }

    public final byte[][] getKeyTable() {
        this.rebuildKeyTable();
        return this.keyTable;
    }

    public final int getKeyKindCount() {
        this.rebuildKeyTable();
        return this.keyTable.length;
    }

    /**
     * Counts the held key kinds whose table-5 record has a nonzero int at field 2. locked counts
     * the zeros, and that number is subtracted from the number of held kinds. For example, three
     * kinds held with one record showing 0 gives 2.
     */
    public final int countUnlockedKeys() {
        int locked = 0;
        this.rebuildKeyTable();
        int i = 0;
        while (i < this.keyTable.length) {
            if (Database.getInstance().getRecord(5, this.keyTable[i][0]).getInt(2) == 0) {
                ++locked;
            }
            ++i;
        }
        return this.keyTable.length - locked;
    }

    /**
     * Same two-pass build as rebuildItemTable, run over keyCounts.
     */
    private final void rebuildKeyTable() {
        if (this.keyTableValid) {
            return;
        }
        this.keyTableValid = true;
        int nonZeroCount = this.countPositive(this.keyCounts);
        if (this.keyTable == null || this.keyTable.length != nonZeroCount) {
            this.keyTable = null;
            this.keyTable = new byte[nonZeroCount][2];
        }
        byte[] arrby = this.keyCounts;
        byte[][] dst = this.keyTable;
        int n = arrby.length;
        int outIdx = 0;
        int idx = 0;
        while (idx < n) {
            if (arrby[idx] > 0) {
                dst[outIdx][0] = (byte)idx;
                byte[] arrby2 = dst[outIdx++];
                int n2 = 1;
                arrby2[n2] = (byte)arrby[idx];
            }
            ++idx;
        }
    }

    /**
     * resetData sets both coordinates to -1 to mean no stored position; load replaces them with
     * the saved values.
     */
    public final boolean hasMapPosition() {
        return this.tileX != -1 && this.tileY != -1;
    }

    public final void setMapPosition(int sceneId, int tileX, int tileY) {
        this.sceneId = sceneId;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public final int getSceneId() {
        return this.sceneId;
    }

    public final void setPlayerFlags(int playerFlags) {
        this.playerFlags = playerFlags;
    }

    /**
     * Moves the scene's focus actor to the stored tile only when a position is stored. Otherwise
     * the actor stays where the scene placed it.
     */
    public final void applyMapPosition() {
        Actor actor = GameController.getInstance().getSceneManager().getFocusActor();
        if (this.hasMapPosition()) {
            actor.setTileCenter(this.tileX, this.tileY);
            // playerFlags holds the player flags read from the save and is applied as the
            // actor's flags.
            actor.applyFlags(this.playerFlags);
        }
    }

    /**
     * Throws when no hero has this faction, because findMemberSlot then returns -1. If three
     * members are already active, the new one joins inactive as a reserve. Its level is set to
     * slot 0's level, and unlockedIds is rebuilt.
     */
    public final void joinMember(int faction) {
        int idx = this.findMemberSlot(faction);
        this.joinedMembers[idx] = true;
        if (this.countActiveMembers() >= 3) {
            this.activeMembers[idx] = false;
        } else {
            this.activeMembers[idx] = true;
        }
        this.getMember(idx).setLevel(this.getMember(0).getLevel());
        this.rebuildUnlockedIds();
    }

    /**
     * Linear search by faction that returns the first matching slot, or -1.
     */
    private final int findMemberSlot(int faction) {
        int n = this.party.length;
        int i = 0;
        while (i < n) {
            if (this.party[i].getFaction() == faction) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * After this hero is cleared, every remaining joined hero is made active again. With four
     * joined and one leaving, the other three all end up active.
     */
    public final void leaveMember(int faction) {
        int idx = this.findMemberSlot(faction);
        this.joinedMembers[idx] = false;
        this.activeMembers[idx] = false;
        this.activateJoinedMembers();
        this.rebuildUnlockedIds();
    }

    private final void activateJoinedMembers() {
        int i = 0;
        while (i < this.joinedMembers.length) {
            if (this.joinedMembers[i]) {
                this.activeMembers[i] = true;
            }
            ++i;
        }
    }

    /**
     * Returns a byte; with four slots the result is at most 4.
     */
    public final byte countActiveMembers() {
        byte active = 0;
        int i = 0;
        while (i < this.activeMembers.length) {
            if (this.activeMembers[i]) {
                ++active;
            }
            ++i;
        }
        return active;
    }

    public final void setLeaderSlot(int faction) {
        this.leaderIndex = this.findMemberSlot(faction);
    }

    public final void setLeaderIndex(int idx) {
        this.leaderIndex = idx;
    }

    public final int getMemberId(int idx) {
        return this.party[idx].getFaction();
    }

    /**
     * Returns activeMembers, while getJoinedMembers returns joinedMembers. Both are the live arrays.
     */
    public final boolean[] getActiveMembers() {
        return this.activeMembers;
    }

    public final boolean[] getJoinedMembers() {
        return this.joinedMembers;
    }

    /**
     * Slot 0 cannot be toggled. Any other slot flips whatever the number of active members.
     */
    public final void toggleActiveMember(int idx) {
        if (idx == 0) {
            return;
        }
        this.activeMembers[idx] = !this.activeMembers[idx];
    }

    public final void setPartyStat(int idx, int value) {
        this.partyStats[idx] = value;
    }

    public final int[] getPartyStats() {
        return this.partyStats;
    }

    /**
     * Layout: level byte, two play-time bytes, four joinedMembers, int scene id, partyStats ints,
     * activeMembers, int leaderIndex, int gold, key counts, item counts, flags, player tile x,
     * tile y and flags as ints, scene variables, then each hero. load and the readSlot methods
     * read this same order.
     */
    public final boolean save(DataOutputStream os, int slot) {
        try {
            HeroState hero;
            GameController ctrl = GameController.getInstance();
            GameScene scene = ctrl.getSceneManager();
            // The slot preview arrays are updated too; slotSceneId receives the scene id.
            System.arraycopy(this.joinedMembers, 0, GameDrawUtil.slotMembers[slot], 0, 4);
            GameDrawUtil.slotSceneId[slot] = scene.getSceneId();
            GameDrawUtil.slotHours[slot] = ctrl.getPlayTime()[0];
            GameDrawUtil.slotMinutes[slot] = ctrl.getPlayTime()[1];
            // The preview arrays are filled before anything is written to the stream, so they hold
            // the new values even if a later write fails.
            GameDrawUtil.slotLevel[slot] = this.mainHeroLevel();
            os.writeByte(this.mainHeroLevel());
            os.writeByte(ctrl.getPlayTime()[0]);
            os.writeByte(ctrl.getPlayTime()[1]);
            int i = 0;
            int n = this.joinedMembers.length;
            while (i < n) {
                os.writeBoolean(this.joinedMembers[i]);
                ++i;
            }
            os.writeInt(scene.getSceneId());
            i = 0;
            n = this.partyStats.length;
            while (i < n) {
                os.writeInt(this.partyStats[i]);
                ++i;
            }
            i = 0;
            n = this.activeMembers.length;
            while (i < n) {
                os.writeBoolean(this.activeMembers[i]);
                ++i;
            }
            os.writeInt(this.leaderIndex);
            os.writeInt(this.gold);
            i = 0;
            n = this.keyCounts.length;
            while (i < n) {
                os.writeByte(this.keyCounts[i]);
                ++i;
            }
            i = 0;
            n = this.itemCounts.length;
            while (i < n) {
                os.writeByte(this.itemCounts[i]);
                ++i;
            }
            i = 0;
            n = this.flags.length;
            while (i < n) {
                os.writeBoolean(this.flags[i]);
                ++i;
            }
            // The position is taken from the live scene player. load, in contrast, keeps it in
            // tileX, tileY and playerFlags for applyMapPosition.
            Actor actor = scene.getPlayer();
            os.writeInt(actor.getTileX());
            os.writeInt(actor.getTileY());
            os.writeInt(actor.getFlags());
            scene.saveVariables(os);
            i = 0;
            n = this.party.length;
            while (i < n) {
                hero = this.party[i];
                // A hero that fails to write ends the save with false, leaving the stream partly
                // written.
                if (!hero.save(os)) {
                    return false;
                }
                ++i;
            }
            return true;
        }
        catch (Exception ex) {
            // Any exception, including an IOException from the stream, is printed and the method
            // returns false.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Preview readers consume the header in order: readSlotLevel, readSlotPlayTime, readSlotMembers,
     * then readSlotSceneId.
     */
    public final void readSlotPlayTime(DataInputStream is, int slot) {
        // On failure the preview entries keep their previous values and the exception is dropped.
        try {
            GameDrawUtil.slotHours[slot] = is.readByte();
            GameDrawUtil.slotMinutes[slot] = is.readByte();
        }
        catch (Exception exception) {
        }
    }

    public final void readSlotLevel(DataInputStream is, int slot) {
        try {
            GameDrawUtil.slotLevel[slot] = is.readByte();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads exactly four booleans. Each failed read is printed and the loop goes on, so the
     * remaining reads are still attempted.
     */
    public final void readSlotMembers(DataInputStream is, int slot) {
        int i = 0;
        int n = 4;
        while (i < n) {
            try {
                GameDrawUtil.slotMembers[slot][i] = is.readBoolean();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            ++i;
        }
    }

    /**
     * Reads the int that follows the four joined flags in the save header.
     */
    public final void readSlotSceneId(DataInputStream is, int slot) {
        try {
            GameDrawUtil.slotSceneId[slot] = is.readInt();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean load(DataInputStream is) {
        try {
            GameController ctrl = GameController.getInstance();
            // Skips the level byte, which only readSlotLevel needs for the slot preview.
            is.skipBytes(1);
            int[] time = new int[2];
            time[0] = is.readByte();
            time[1] = is.readByte();
            ctrl.setPlayTime(time);
            int i = 0;
            int n = this.joinedMembers.length;
            while (i < n) {
                this.joinedMembers[i] = is.readBoolean();
                ++i;
            }
            // The scene id is only stored here; getSceneId hands it to whatever loads the scene.
            this.sceneId = is.readInt();
            i = 0;
            n = this.partyStats.length;
            while (i < n) {
                this.partyStats[i] = is.readInt();
                ++i;
            }
            i = 0;
            n = this.activeMembers.length;
            while (i < n) {
                this.activeMembers[i] = is.readBoolean();
                ++i;
            }
            this.leaderIndex = is.readInt();
            this.gold = is.readInt();
            i = 0;
            // Counts are read straight into the arrays without the 0..99 check. Their lengths must
            // match the save exactly, because no lengths were written.
            n = this.keyCounts.length;
            while (i < n) {
                this.keyCounts[i] = is.readByte();
                ++i;
            }
            i = 0;
            n = this.itemCounts.length;
            while (i < n) {
                this.itemCounts[i] = is.readByte();
                ++i;
            }
            i = 0;
            n = this.flags.length;
            while (i < n) {
                this.flags[i] = is.readBoolean();
                ++i;
            }
            this.tileX = is.readInt();
            this.tileY = is.readInt();
            this.playerFlags = is.readInt();
            // Must consume exactly what GameScene.saveVariables wrote, or the hero data that
            // follows is misread.
            GameScene.loadVariables((InputStream)is);
            // The counts were replaced directly, bypassing addItem and addKey, so both caches are
            // marked stale here.
            this.keyTableValid = false;
            this.itemTableValid = false;
            i = 0;
            n = this.party.length;
            while (i < n) {
                HeroState hero = this.party[i];
                // A hero that fails to load returns false, with the earlier fields already
                // overwritten.
                if (!hero.load(is)) {
                    return false;
                }
                ++i;
            }
            return true;
        }
        catch (Exception ex) {
            // As in save, exceptions are printed and turned into false.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Heroes are reset before joinMember(0), which then copies member 0's reset level onto itself
     * and leaves member 0 as the only joined and active member. tileX and tileY become -1, so
     * applyMapPosition does nothing.
     */
    public final void resetData() {
        int i = 0;
        int n = this.partyStats.length;
        while (i < n) {
            this.partyStats[i] = 0;
            ++i;
        }
        i = 0;
        n = this.joinedMembers.length;
        while (i < n) {
            this.joinedMembers[i] = false;
            ++i;
        }
        i = 0;
        n = this.activeMembers.length;
        while (i < n) {
            this.activeMembers[i] = false;
            ++i;
        }
        this.leaderIndex = 0;
        this.gold = 0;
        i = 0;
        n = this.keyCounts.length;
        while (i < n) {
            this.keyCounts[i] = 0;
            ++i;
        }
        i = 0;
        n = this.itemCounts.length;
        while (i < n) {
            this.itemCounts[i] = 0;
            ++i;
        }
        i = 0;
        n = this.flags.length;
        while (i < n) {
            this.flags[i] = false;
            ++i;
        }
        i = 0;
        n = this.party.length;
        while (i < n) {
            this.party[i].reset();
            ++i;
        }
        this.sceneId = 1;
        this.tileX = -1;
        this.tileY = -1;
        this.joinMember(0);
    }

    /**
     * Builds a new array on every call, through rebuildUnlockedIds.
     */
    public final int[] getUnlockedIds() {
        this.rebuildUnlockedIds();
        return this.unlockedIds;
    }

    /**
     * Makes two passes over joinedMembers: the first counts, the second fills, mapping each joined
     * slot through GameTables.factionIndexes. For example, joined {true,false,true,false} gives
     * {factionIndexes[0], factionIndexes[2]}. getParty is used only for its length but still
     * triggers loadData on each hero.
     */
    public final void rebuildUnlockedIds() {
        int unlockedCount = 0;
        HeroState[] members = this.getParty();
        int i = 0;
        while (i < members.length) {
            if (this.getJoinedMembers()[i]) {
                ++unlockedCount;
            }
            ++i;
        }
        this.unlockedIds = new int[unlockedCount];
        unlockedCount = 0;
        i = 0;
        while (i < members.length) {
            if (this.getJoinedMembers()[i]) {
                int[] arrn = this.unlockedIds;
                int n = unlockedCount++;
                int n2 = GameTables.factionIndexes[i];
                arrn[n] = n2;
            }
            ++i;
        }
    }
}
