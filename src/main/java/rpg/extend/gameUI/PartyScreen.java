/*
 * Party and inventory screen with two tabs, items and equipment, shown through a PagedListView
 * with a scrolling description box below it. enter rebuilds the member and actor arrays from the
 * joined flags, builds item and equipment strings from GameData and the Database, and hands both
 * groups to the list. In mode 0 keys drive the list; fire on the item tab switches to mode 1,
 * where up and down pick a member and fire applies the selected item to that member, after which
 * the item strings and the list are rebuilt.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.AnimationManager;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.HeroState;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

// 同伴界面
public class PartyScreen implements Screen, ChoiceListener {
    private GameController gameCore;
    /**
     * 0 browses the list; 1 shows the member strip to choose who gets an item.
     */
    private int mode;

    /**
     * From the constructor: panelWidth is 240 - 100 = 140, innerX and innerY are 55 and 75,
     * bottomY is 70 + 150 + 10 = 230, and labelY is 40.
     */
    private int marginX, marginY, innerX, innerY, panelWidth, panelHeight;
    private int labelX, labelY, listX, bottomY, rowHeight;

    // 选项菜单
    private PagedListView tabMenu = new PagedListView();

    // 对话框
    private GameDialog dialog;

    /**
     * Filled by loadRoles in the same order and length as actors, so roles[i] and actors[i] are
     * the same member.
     */
    public HeroState[] roles;

    public Actor[] actors;

    private int selectedIndex;

    public static final String[] tabNames = { "物品", "装备" };

    private String goldText;
    private String errorText;
    private int errorCode = 0;

    /**
     * Outer index is the tab group, 0 for items and 1 for equipment, matching tabNames; a null
     * itemNames entry marks an empty group.
     */
    String[][] itemDescs = new String[2][];
    String[][] itemNames = new String[2][];
    String[][] itemCounts = new String[2][];

    public PartyScreen() {
        gameCore = GameController.getInstance();
        marginX = 50;
        marginY = 70;
        panelWidth = 240 - (marginX * 2);
        panelHeight = 150;
        // 内部偏移
        innerX = marginX + 5;
        innerY = marginY + 5;

        listX = marginX;
        offsetX = 0;

        bottomY = marginY + panelHeight + 10;
        rowHeight = 50;

        labelX = marginX;
        labelY = marginY - 30;
    }

    public void paint(Graphics g) {
        if (tabMenu.getGroupIndex() == 0) {
            UiRenderer.drawPanel(g, true);
        } else {
            UiRenderer.drawPanel(g, false);
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0xFFE880);// 黄色
        // Any exception while drawing is caught, and its text and errorCode are drawn in red at
        // the top instead of leaving paint.
        try {
            g.drawString(goldText, 120, UiRenderer.panelY + UiRenderer.panelHeight - 5,
                    Graphics.BOTTOM | Graphics.HCENTER);
            // 绘制标签

            UiRenderer.drawTabs(g, labelX, labelY, tabNames, tabMenu.getGroupIndex());
            UiRenderer.drawBevelBox(g, marginX, marginY, panelWidth, panelHeight);
            UiRenderer.drawBevelBox(g, marginX, bottomY, panelWidth, rowHeight);

            tabMenu.paint(g);

            // With an empty list only the frames, tabs and gold are drawn; the description, page
            // label and member strip are skipped.
            if (!tabMenu.hasItems()) {
                return;
            }

            // Descriptions are built apart from the names the list holds, so the selected index is
            // checked against the description array of the current group.
            if (tabMenu.getSelectedIndex() < itemDescs[tabMenu.getGroupIndex()].length) {
                // 保证描述文本是选项的一个
                GameDrawUtil.drawScrollingText(g, itemDescs[tabMenu.getGroupIndex()][tabMenu.getSelectedIndex()],
                        listX + 2, bottomY + 2, rowHeight - 4, 0xFFFFFF);
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(0x9FFFB3);
            g.drawString(tabMenu.getPageLabel(), 120, marginY + panelHeight, Graphics.HCENTER | Graphics.BOTTOM);

            if (mode == 1) {
                paintRoles(g);
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorText = e.toString();
            g.setColor(0xFF0000);
            g.drawString(errorText, 120, 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + errorCode, 120, 35, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws each member's actor and calls its update inside paint, so animations advance once per
     * paint. Bar columns are 45 apart: member 0 at x 45, member 1 at x 90, plus offsetX. HP and MP
     * are measured against stats[0] and stats[2], energy against a fixed 100, and the highlight
     * frame is drawn only at selectedIndex, at x offsetX + 37 + 45i.
     */
    public void paintRoles(Graphics g) {
        int y = 95;
        GameDrawUtil.drawFramedBar(g, 80, 120);

        for (int i = 0; i < actors.length; i++) {
            if (selectedIndex == i) {
                // 绘制角色选择框
                GameDrawUtil.hudSprites.drawFrame(g, offsetX + 37 + (45 * i), y, 25, 0);
            }
            actors[i].draw(g, 0, 0, 0);
            actors[i].update();
            g.setClip(0, 0, 240, 320);
            // 绘制血
            GameDrawUtil.drawBar(g, offsetX + (45 * (i + 1)), 180, roles[i].getHp(), roles[i].getStats()[0], 1, 20);
            // 绘制魔
            GameDrawUtil.drawBar(g, offsetX + (45 * (i + 1)), 185, roles[i].getMp(), roles[i].getStats()[2], 2, 20);
            // 绘制气槽
            GameDrawUtil.drawBar(g, offsetX + (45 * (i + 1)), 190, roles[i].getEnergy(), 100, 3, 20);
        }
    }

    /**
     * Added to each member's x position; stays 0 after the constructor here.
     */
    private int offsetX;

    // 初始化界面
    public void enter() {
        mode = 0;
        selectedIndex = 0;
        // 加载真实数据
        loadRoles();
        // Both groups must be filled before setData below reads them.
        loadItems();
        loadEquips();

        // 初始化选择表
        tabMenu.setData(itemNames, itemCounts, innerX, innerY, panelHeight - RandomUtil.arrowRowHeight);

        UiRenderer.fadeIn();
        // Built once per entry, so the gold shown changes only when the screen is entered again.
        goldText = "金钱：" + GameData.getInstance().getGold();
    }

    /**
     * Counts the joined flags to size both arrays, with a minimum of one, then builds an actor for
     * each joined member from its faction. With no joined member, the single slot gets member 0.
     */
    public void loadRoles() {
        // 获取成员的主数据
        int partyCount = 0;
        boolean[] truthyValues;
        truthyValues = GameData.getInstance().getJoinedMembers();
        for (int index = 0; index < truthyValues.length; index++) {
            if (truthyValues[index]) {
                partyCount++;
            }
        }
        if (partyCount == 0) {
            partyCount = 1;
        }
        actors = new Actor[partyCount];
        roles = new HeroState[partyCount];
        int cursor = 0;
        for (int slot = 0; slot < truthyValues.length; slot++) {
            if (truthyValues[slot]) {
                this.roles[cursor] = GameData.getInstance().getMember(slot);
                // 创建角色
                this.actors[cursor] = new Actor(roles[cursor].getFaction(),
                        AnimationManager.forId(roles[cursor].getFaction()));
                this.actors[cursor].resetState();
                // 设置坐标
                this.actors[cursor].placeAt(offsetX + 45 * (cursor + 1) << 10, 85 * 2 << 10, 0);
                cursor++;
            }
        }
        if (cursor == 0) {
            // 没有队伍成员,创建默认角色
            this.roles[cursor] = GameData.getInstance().getMember(0);
            this.actors[cursor] = new Actor(roles[cursor].getFaction(),
                    AnimationManager.forId(roles[cursor].getFaction()));
            this.actors[cursor].resetState();
            // 设置坐标
            this.actors[cursor].placeAt(45 * 1 << 10, 85 * 2 << 10, 3);
        }

    }

    /**
     * Key table rows are [id, count], resolved through database table 5. An empty table sets
     * itemNames[0] to null, so the list empties once the last item is used.
     */
    public void loadItems() {
        // 读取并存到数组
        byte[][] items = GameData.getInstance().getKeyTable();
        Database db = Database.getInstance();
        int itemCount = items.length;
        if (itemCount == 0) {
            itemNames[0] = null;
            return;
        }
        itemNames[0] = new String[itemCount];
        itemCounts[0] = new String[itemCount];
        itemDescs[0] = new String[itemCount];
        for (int i = 0; i < items.length; i++) {
            itemNames[0][i] = db.getRecord(5, items[i][0]).getString(0);
            itemCounts[0][i] = "x" + items[i][1];
            itemDescs[0][i] = db.getRecord(5, items[i][0]).getString(1);// 描述
        }
    }

    /**
     * Same scheme as loadItems, but uses the item table and database table 6 to fill group 1; an
     * empty table nulls both names and counts, and any exception is printed and leaves group 1 as
     * far as it got.
     */
    public void loadEquips() {
        try {
            byte[][] items = GameData.getInstance().getItemTable();
            Database db = Database.getInstance();

            int itemCount = items.length;

            if (itemCount == 0) {
                itemNames[1] = null;
                itemCounts[1] = null;
                return;
            }
            itemNames[1] = new String[itemCount];
            itemCounts[1] = new String[itemCount];
            itemDescs[1] = new String[itemCount];
            for (int i = 0; i < items.length; i++) {
                itemNames[1][i] = db.getRecord(6, items[i][0]).getString(0);
                itemCounts[1][i] = "x" + items[i][1];
                itemDescs[1][i] = db.getRecord(6, items[i][0]).getString(1);// 描述
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        mode = 1;
        GameDrawUtil.setFill(0, 50, 2);
    }

    public void hide() {
        mode = 0;
    }

    public void update() {
        switch (mode) {
            case 0: {
                // 自动切换标签
                int keyCode = GameController.getKeyCode();
                tabMenu.handleKey(keyCode);

                if (GameController.isBackPressed()) {
                    // 通过返回键释放
                    ScreenManager.showMain();
                }
                // With no items, fire is ignored and input is cleared before returning.
                if (itemNames[0] == null || itemNames == null) {
                    GameController.clearInput();
                    return;
                }
                if (GameController.isFirePressed()) {
                    // Only the item tab enters target selection; fire on the equipment tab does
                    // nothing here.
                    if (tabMenu.getGroupIndex() == 0) {
                        show();
                    }
                }
                break;
            }
            case 1: {
                int keyCode = GameController.getKeyCode();

                if (GameController.isBackPressed()) {
                    if (tabMenu.getGroupIndex() == 0) {
                        hide();
                    }
                }
                if (GameController.isFirePressed()) {
                    equipSelected();
                }

                // Up and down cycle the target over actors.length with wraparound.
                switch (keyCode) {
                    case 1: {
                        selectedIndex--;// 切换角色
                        if (selectedIndex < 0) {
                            selectedIndex = actors.length - 1;
                        }
                        GameController.clearInput();
                        break;
                    }
                    case 2: {
                        selectedIndex++;
                        if (selectedIndex > actors.length - 1) {
                            selectedIndex = 0;
                        }
                        GameController.clearInput();
                        break;
                    }
                }
                break;
            }
        }

        GameController.clearInput();
    }

    /**
     * Reads the key table at the list's selected row, so row i of the list must match row i of the
     * table, as loadItems builds it. After use, the strings and list are rebuilt and the old row
     * index is restored, so the cursor stays in place.
     */
    public void equipSelected() {
        byte[][] items = GameData.getInstance().getKeyTable();

        if (items.length == 0) {
            // 没有物品
            return;
        }
        // 应用道具
        // 获取目标id
        int itemIndex = tabMenu.getSelectedIndex();
        // 使用道具
        roles[selectedIndex].useItem(items[itemIndex][0]);
        loadItems();
        // 更新选择
        int previousIndex = tabMenu.getSelectedIndex();
        tabMenu.setData(itemNames, itemCounts, innerX, innerY, panelHeight - RandomUtil.arrowRowHeight);
        tabMenu.setSelectedIndex(previousIndex);
    }

    public void onDialogCancel() {
        dialog = null;
    }

    public void onDialogResult(int index) {
        dialog = null;
    }
}
