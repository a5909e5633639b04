/*
 * Fills a BaseList with every record of tables 6 and 5 as one buy list and applies purchases to
 * GameData. load() must run first: it sets gold, names, prices and ids, and bagItemCount, the
 * index where table-6 entries end and table-5 entries begin. getMaxCount and purchase use that
 * split to pick key counts or item counts.
 */
package rpg.extend.gameUI;

import rpg.basic.db.DbRecord;
import rpg.basic.other.BaseList;
import rpg.extend.db.Database;
import rpg.extend.game.GameData;

public class ShopPanel extends BaseList {
	private int bagItemCount;
	private int keyKindCount;

	/**
	 * The limit is the lower of what gold buys and what fits under 99 owned; e.g. gold 250, price
	 * 30 and 95 owned give min(8, 4) = 4.
	 */
	public int getMaxCount(int i) {
		GameData gameData = GameData.getInstance();
		maxQuantity = i >= bagItemCount
				? 99 - gameData.getKeyCount(ids[i])
				: 99 - gameData.getItemCount(ids[i]);
		return Math.min(gold / values[i], maxQuantity);
	}

	/**
	 * Quantity 0 returns null and changes nothing; otherwise it pays quantity times getUnitPrice
	 * and adds to the side chosen by bagItemCount.
	 */
	public String purchase(int index, int quantity) {
		if (quantity == 0)
			return null;
		int totalCost = quantity * getUnitPrice(index);
		GameData gameData = GameData.getInstance();
		gameData.spendGold(totalCost);
		if (index >= bagItemCount)
			gameData.addKeys(ids[index], quantity);
		else
			gameData.addItems(ids[index], quantity);
		return resultText;
	}

	public void load() {
		gold = GameData.getInstance().getGold();
		database = Database.getInstance();
		keyKindCount = database.getRecordCount(5);
		bagItemCount = database.getRecordCount(6);
		itemCount = keyKindCount + bagItemCount;
		items = new DbRecord[itemCount];
		descriptions = new String[itemCount];
		values = new int[itemCount];
		ids = new int[itemCount];
		rows = new String[itemCount][2];
		// entries below bagItemCount come from table 6, the rest from table 5
		int slot = 0;
		for (int i = 0; i < bagItemCount; i++) {
			items[i] = database.getRecord(6, i);
			descriptions[i] = items[i].getString(1);
			// Table 6 keeps its price in column 6, and table 5 in column 5.
			values[i] = items[i].getInt(6);
			// ids holds the row within its own table, so entries 0 and bagItemCount both store
			// id 0, read from different tables.
			ids[slot++] = i;
			rows[i][0] = items[i].getString(0);
			rows[i][1] = Integer.toString(values[i]);
		}
		for (int i = bagItemCount; i < itemCount; i++) {
			items[i] = database.getRecord(5, i - bagItemCount);
			descriptions[i] = items[i].getString(1);
			values[i] = items[i].getInt(5);
			ids[slot++] = i - bagItemCount;
			rows[i][0] = items[i].getString(0);
			rows[i][1] = Integer.toString(values[i]);
		}
	}
}
