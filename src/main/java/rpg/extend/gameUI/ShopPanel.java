package rpg.extend.gameUI;

import rpg.basic.db.DbRecord;
import rpg.basic.other.BaseList;
import rpg.extend.db.Database;
import rpg.extend.game.GameData;

public class ShopPanel extends BaseList {
	private int bagItemCount;
	private int equipItemCount;

	/**
	 * Largest quantity to offer: what the gold covers, capped by room left under 99 held. Entries
	 * at or above bagItemCount count keys, the rest count items. Example: gold 250, price 60,
	 * holding 97 gives min(4, 2) = 2.
	 */
	public int maxAffordable(int i) {
		GameData gameData = GameData.getInstance();
		maxQuantity = i >= bagItemCount
				? 99 - gameData.getKeyCount(itemIds[i])
				: 99 - gameData.getItemCount(itemIds[i]);
		return Math.min(gold / prices[i], maxQuantity);
	}

	public String buy(int index, int quantity) {
		// A zero quantity returns before any gold is spent.
		if (quantity == 0)
			return null;
		int totalCost = quantity * getPrice(index);
		GameData gameData = GameData.getInstance();
		gameData.spendGold(totalCost);
		if (index >= bagItemCount)
			gameData.addKeys(itemIds[index], quantity);
		else
			gameData.addItems(itemIds[index], quantity);
		return resultMessage;
	}

	public void load() {
		gold = GameData.getInstance().getGold();
		database = Database.getInstance();
		equipItemCount = database.getRecordCount(5);
		bagItemCount = database.getRecordCount(6);
		itemCount = equipItemCount + bagItemCount;
		records = new DbRecord[itemCount];
		descriptions = new String[itemCount];
		prices = new int[itemCount];
		itemIds = new int[itemCount];
		rowTexts = new String[itemCount][2];
		// entries below bagItemCount come from table 6, the rest from table 5
		int slot = 0;
		for (int i = 0; i < bagItemCount; i++) {
			records[i] = database.getRecord(6, i);
			descriptions[i] = records[i].getString(1);
			prices[i] = records[i].getInt(6);
			// itemIds holds the row within its own table, so entries 0 and bagItemCount both store
			// id 0, read from different tables.
			itemIds[slot++] = i;
			rowTexts[i][0] = records[i].getString(0);
			rowTexts[i][1] = Integer.toString(prices[i]);
		}
		for (int i = bagItemCount; i < itemCount; i++) {
			records[i] = database.getRecord(5, i - bagItemCount);
			descriptions[i] = records[i].getString(1);
			prices[i] = records[i].getInt(5);
			itemIds[slot++] = i - bagItemCount;
			rowTexts[i][0] = records[i].getString(0);
			rowTexts[i][1] = Integer.toString(prices[i]);
		}
	}
}
