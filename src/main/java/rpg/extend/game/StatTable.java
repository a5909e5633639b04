package rpg.extend.game;

import java.io.IOException;
import java.util.Vector;

import module.utils.ResourceLoader;
import rpg.basic.db.DbRecord;
import rpg.basic.scene.Scene;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;

/**
 * Battle tables and the monster group of the coming battle. loadSection(11..14) reads the text
 * tables of /res/data.bin entries 9 to 12: monsters, unit actions, battle places and portraits.
 */
public class StatTable {
    /** Action ids of each unit type (one row per row of the action table), read by getStat. */
    public static int[][] actionTable;
    private static int[] actionTypes;
    private static boolean[] approaching;

    private static DbRecord[] monsters;
    /** Places rows: column 0 side (1 heroes, 0 monsters), column 1 place index, then the layouts. */
    private static DbRecord[] places;
    private static int[] faceIds;

    private static StatTable instance;

    /** Monster ids of the coming battle, set by setup or prepare. */
    private int[] ids = new int[0];

    public static void loadSection(int section) {
        DbRecord[] rows;
        try {
            rows = Database.parseTable(ResourceLoader.readText("/res/data.bin", section - 2));
        } catch (IOException e) {
            e.printStackTrace();
            rows = new DbRecord[0];
        }
        switch (section) {
            case 11:
                monsters = rows;
                break;
            case 12:
                actionTable = new int[rows.length][];
                actionTypes = new int[rows.length];
                approaching = new boolean[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    actionTypes[i] = rows[i].getInt(0);
                    approaching[i] = rows[i].getInt(1) != 0;
                    actionTable[i] = rows[i].getArray(2);
                }
                break;
            case 13:
                places = rows;
                break;
            case 14:
                faceIds = new int[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    faceIds[i] = rows[i].getInt(0);
                }
                break;
        }
    }

    public static StatTable getInstance() {
        if (instance == null) {
            instance = new StatTable();
        }
        return instance;
    }

    /** The encounter list of the current scene, as Integer monster ids. */
    public static Vector enemyList() {
        Vector list = new Vector();
        int[] encounters = Scene.encounters;
        for (int i = 0; encounters != null && i < encounters.length; i++) {
            list.addElement(new Integer(encounters[i]));
        }
        return list;
    }

    /** Row of the action table that holds the unit type. */
    public static int indexOf(int type) {
        for (int i = 0; i < actionTypes.length; i++) {
            if (actionTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a unit of this type walks up to its target to attack. */
    public static boolean isApproaching(int type) {
        return approaching[indexOf(type)];
    }

    /** Layout column of a battle place: {x, y, place} in pixels. */
    public static int[] getPoint(boolean heroSide, int place, int layout) {
        int side = heroSide ? 1 : 0;
        for (int i = 0; i < places.length; i++) {
            if (places[i].getInt(0) == side && places[i].getInt(1) == place) {
                return places[i].getArray(2 + layout);
            }
        }
        return null;
    }

    /** A fresh copy of getPoint(heroSide, place, layout), as initFromData takes it. */
    public static int[] copyPoint(boolean heroSide, int place, int layout) {
        int[] point = getPoint(heroSide, place, layout);
        int[] data = new int[point.length];
        System.arraycopy(point, 0, data, 0, point.length);
        return data;
    }

    public void setup(int[] data) {
        ids = data;
    }

    public void prepare(int[] data) {
        setup(data);
    }

    /** True when data is the group set up for the battle and holds at least one monster. */
    public boolean isReady(int[] data) {
        return data == ids && ids.length > 0;
    }

    public int size() {
        return ids.length;
    }

    public int get(int index) {
        return ids[index];
    }

    public DbRecord record(int id) {
        return monsters[id];
    }

    /** Place of the unit-th monster: a lone monster stands in the middle place. */
    public int placeOf(int unit) {
        return ids.length == 1 ? 2 : unit * 2;
    }

    /** Start of hero slot place: {x, y, place}. */
    public int[] getRow(int place, int layout) {
        return getPoint(true, place, layout);
    }

    public int getFaceId(int index) {
        return faceIds[index];
    }

    /** A percent chance; always makes the roll succeed. */
    public boolean rollDodge(int percent, boolean always) {
        return always || RandomUtil.randomInt(100, true) < percent;
    }

    public boolean rollCritical(int percent, boolean always) {
        return rollDodge(percent, always);
    }

    /** A critical hit counts one and a half times. */
    public int applyCritical(int value) {
        return value * 3 / 2;
    }
}
