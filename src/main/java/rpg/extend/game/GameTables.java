/*
 * Holds fixed lookup tables that other code reads by index: per-hero names and values, region
 * names and MIDI resource paths.
 */
package rpg.extend.game;

public class GameTables
{
    public static final String[] factionNames;
    public static final int[] factionIndexes;
    public static final int[] tierValues;
    public static final int[] slotCounts;
    public static final int[] spriteIds;
    public static final int[] heroSkillIds;
    public static final int[] iconFrames;
    public static final String[] regionNames;
    public static final String[] musicPaths;
    
    static {
        // HeroState.init reads factionNames and factionIndexes by hero id, so these four-entry
        // arrays fit only ids 0 to 3.
        factionNames = new String[] { "\u516c\u5b59\u5bfb", "\u9ece\u7476", "\u8981\u79bb", "\u6d1b\u59ec" };
        factionIndexes = new int[] { 0, 1, 2, 3 };
        tierValues = new int[] { 1, 2, 3, 4 };
        // slotCounts has five entries, while the per-hero tables have four.
        slotCounts = new int[] { 4, 3, 0, 1, 0 };
        spriteIds = new int[] { 51, 52, 53, 54 };
        heroSkillIds = new int[] { 5, 10, 15, 20 };
        iconFrames = new int[] { 92, 60, 62, 39 };
        // Some region entries are empty strings, so an index can land on a name with no text.
        regionNames = new String[] { "\u9b3c\u5f71\u6797", "\u5929\u754c\u5be8", "", "", "\u4e07\u52ab\u8c37", "", "\u767e\u866b\u5cf0", "\u708e\u534e\u90e8\u65cf", "", "\u5357\u6d77", "\u743c\u708e\u5cad", "", "\u962a\u6cc9\u6cb3\u8c37", "\u9ec4\u590f\u90e8\u65cf", "", "\u8352\u539f", "\u8ff7\u5fc3\u5c45", "\u7384\u51b0\u6cb3", "", "\u8ff7\u4e91\u6da7", "", "\u8d64\u708e\u6cb3", "\u5fd8\u751f\u6c60", "\u5851\u751f\u6d1e", "\u5f80\u751f\u6bbf", "\u86ca\u9b54\u6bbf", "\u4e1c\u6597", "\u897f\u6597", "\u5357\u6597", "\u5317\u6597", "\u6df7\u5929\u4eea" };
        musicPaths = new String[] { "/res/0.mid", "/res/1.mid", "/res/2.mid", "/res/3.mid", "/res/g+.mid" };
    }
}
