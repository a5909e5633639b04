package rpg.basic.db;

/**
 * One row of a database table, read by column.
 */
public interface Record {
    int getInt(int column);

    String getString(int column);
}
