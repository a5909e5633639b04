/*
 * Builds the sell list from everything the player owns. load reads the item kinds and then the key
 * kinds from GameData, fetches each record from the Database and fills the shared BaseList arrays,
 * with items first and keys after them in one index range. purchase then adds count times the unit
 * price to the gold and removes that many of the selected entry from the inventory.
 */
package rpg.extend.gameUI;

import rpg.basic.db.DbRecord;
import rpg.basic.other.BaseList;
import rpg.extend.db.Database;
import rpg.extend.game.GameData;

public class ShopItemList extends BaseList {

    private int[] ownedCounts;

    public int getMaxCount(int index) {
        return ownedCounts[index];
    }

    public String purchase(int itemIndex, int count) {
        // A zero count changes nothing and returns null instead of the result text.
        if (count == 0) return null;

        // 计算总价
        int totalPrice = count * getUnitPrice(itemIndex);

        // 更新游戏数据
        GameData gameData = GameData.getInstance();
        gameData.addGold(totalPrice);

        // Indices below the item kind count are items and the rest are keys, following the order
        // load uses.
        if (itemIndex < gameData.getItemKindCount())
            gameData.removeItems(ids[itemIndex], count);
        else
            gameData.removeKeys(ids[itemIndex], count);

        return this.resultText;
    }

    public void load() {
        GameData gameData = GameData.getInstance();
        int itemKindCount = gameData.getItemKindCount();
        int keyKindCount = gameData.getKeyKindCount();

        // 创建数据缓冲区
        this.database = Database.getInstance();
        this.itemCount = itemKindCount + keyKindCount;
        this.items = new DbRecord[itemCount];
        this.descriptions = new String[itemCount];
        this.values = new int[itemCount];
        this.ids = new int[itemCount];
        this.rows = new String[itemCount][2];

        // getMaxCount returns these entries, which are the owned counts from getItemCount and
        // getKeyCount.
        this.ownedCounts = new int[itemCount];

        int dbIdx = 0;
        // dbIdx advances in step with idx, so ids shares the same index range as the other arrays.
        int idx = 0;

        // 加载道具
        for (; idx < itemKindCount; idx++) {
            byte itemId = gameData.getItemTable()[idx][0];
            this.items[idx] = this.database.getRecord(6, itemId);
            this.descriptions[idx] = this.items[idx].getString(1);
            this.values[idx] = this.items[idx].getInt(7);
            this.ids[dbIdx++] = itemId;
            // Each row pairs the record's first string column with the value as text.
            this.rows[idx][0] = this.items[idx].getString(0);
            this.rows[idx][1] = Integer.toString(this.values[idx]);
            this.ownedCounts[idx] = gameData.getItemCount(itemId);
        }

        // 加载钥匙
        for (; (idx - itemKindCount) < keyKindCount; idx++) {
            byte keyId = gameData.getKeyTable()[idx - itemKindCount][0];
            this.items[idx] = this.database.getRecord(5, keyId);
            this.descriptions[idx] = this.items[idx].getString(1);
            this.values[idx] = this.items[idx].getInt(6);
            this.ids[dbIdx++] = keyId;
            this.rows[idx][0] = this.items[idx].getString(0);
            this.rows[idx][1] = Integer.toString(this.values[idx]);
            this.ownedCounts[idx] = gameData.getKeyCount(keyId);
        }
    }
}
