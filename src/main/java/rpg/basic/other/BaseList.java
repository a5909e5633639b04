package rpg.basic.other;

import rpg.basic.db.DbRecord;
import rpg.extend.db.Database;

/**
 * A shop list (the buy list ShopPanel, the sell list ShopItemList): load() fills the rows, and
 * the shop screen reads them by index.
 */
public abstract class BaseList {
    protected Database database;
    protected int itemCount;
    protected int gold;
    protected int maxQuantity;
    protected DbRecord[] items;
    /** Column 1 of each row's record, the description. */
    protected String[] descriptions;
    /** Unit price of each row. */
    protected int[] values;
    /** Row id within its own table. */
    protected int[] ids;
    /** {name, price text} of each row. */
    protected String[][] rows;
    protected String resultText;

    public abstract void load();

    /**
     * The most the count dialog offers for a row.
     */
    public abstract int getMaxCount(int index);

    /**
     * Trades count of a row and returns resultText.
     */
    public abstract String purchase(int index, int count);

    public int size() {
        return itemCount;
    }

    public String[] getRow(int index) {
        return rows[index];
    }

    public String getDescription(int index) {
        return descriptions[index];
    }

    public int getUnitPrice(int index) {
        return values[index];
    }
}
