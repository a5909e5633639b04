package rpg.extend.db;

import java.io.IOException;
import java.util.Vector;

import module.utils.ResourceLoader;
import rpg.basic.db.DbRecord;

/**
 * The game's data tables, entries 0.. of /res/data.bin: 0-3 hero level rows, 4 skills, 5
 * consumables and keys, 6 equipment and items, 7 unused, 8 story flags. Each entry is a text table:
 * one row per line, fields separated by '|', lines starting with '#' and blank lines skipped.
 */
public class Database {
    private static Database instance;
    private DbRecord[][] tables;

    public static void load(int tableCount) {
        Database db = new Database();
        db.tables = new DbRecord[tableCount][];
        for (int i = 0; i < tableCount; ++i) {
            try {
                db.tables[i] = parseTable(ResourceLoader.readText("/res/data.bin", i));
            } catch (IOException e) {
                e.printStackTrace();
                db.tables[i] = new DbRecord[0];
            }
        }
        instance = db;
    }

    public static Database getInstance() {
        return instance;
    }

    /**
     * Returns null for a row outside the table, as callers test (a skill id of -1, say).
     */
    public DbRecord getRecord(int table, int row) {
        DbRecord[] rows = this.tables[table];
        if (row < 0 || row >= rows.length) {
            return null;
        }
        return rows[row];
    }

    public int getRecordCount(int table) {
        return this.tables[table].length;
    }

    public static DbRecord[] parseTable(String text) {
        Vector lines = ResourceLoader.readLines(text);
        DbRecord[] table = new DbRecord[lines.size()];
        for (int i = 0; i < table.length; i++) {
            Vector fields = ResourceLoader.split((String) lines.elementAt(i), '|');
            String[] values = new String[fields.size()];
            fields.copyInto(values);
            table[i] = new DbRecord(values);
        }
        return table;
    }
}
