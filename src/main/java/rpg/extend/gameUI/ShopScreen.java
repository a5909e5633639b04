/*
 * Shop that first shows a menu dialog with buy, sell and leave, then a paged list of goods from
 * the chosen BaseList with a quantity dialog for trades. In state 0 a dialog result picks the
 * list; in state 1 it goes to purchase for the selected row, and cancel in the list returns to
 * state 0. Rows live in group 0 of the inherited name, price and description arrays.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.other.BaseList;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.gameUtils.UiRenderer;

public class ShopScreen extends BaseShopScreen implements ChoiceListener, DialogListener {

    private int marginX, marginY, panelWidth;
    private int labelX, labelY, listX, bottomY, rowHeight2;

    private GameDialog messageDialog;
    private HintBubble infoBox;

    private static final String[] buttonLabels = { "买", "卖", "离开" };

    // 条目在对话框中的标签（名称，数量，钱数）
    private static final String[] attrLabels = { "名称:", "数量:", "钱数:" };

    private String goldText;

    // 用于存储对话框索引
    private int dialogAction;

    /**
     * These follow the order of buttonLabels: result 0 is buy, 1 is sell, and any other value is
     * leave.
     */
    private static int actionSell = 1;
    private static int actionBuy = 0;

    public ShopScreen(BaseList leftListObj, BaseList rightListObj) {
        setLists(leftListObj, rightListObj);
    }

    // --------------------渲染--------------------
    protected void setupLayout() {
        // innerX and innerY get 55 and 75 and go to setData in the positions PartyScreen
        // uses for innerX and innerY.
        owner = new PagedListView();
        // panelWidth is 240 - 100 = 140 and bottomY is 70 + 150 + 10 = 230, the same frame as
        // PartyScreen.
        marginX = 50;
        marginY = 70;
        panelWidth = 240 - (marginX * 2);
        panelHeight = 150;
        // 内部偏移
        innerX = marginX + 5;
        innerY = marginY + 5;

        listX = marginX;
        bottomY = marginY + panelHeight + 10;
        rowHeight2 = 50;

        labelX = marginX;
        labelY = marginY - 30;
    }

    protected void paintIntro(Graphics g) {
        if (messageDialog == null) {
            // The menu dialog is created on first paint, and again each time a callback has
            // cleared it.
            openShopDialog();
        }
        messageDialog.paint(g);
    }

    protected void paintMain(Graphics g) {
        UiRenderer.drawPanel(g, true);

        g.setClip(0, 0, 240, 320);

        g.setColor(0xFFE880);// 黄色
        g.drawString(goldText, 120, UiRenderer.panelY + UiRenderer.panelHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);// 绘制标签

        UiRenderer.drawTabs(g, labelX, labelY, shopNames, owner.getGroupIndex());

        UiRenderer.drawBevelBox(g, marginX, marginY, panelWidth, panelHeight);
        UiRenderer.drawBevelBox(g, marginX, bottomY, panelWidth, rowHeight2);

        owner.paint(g);

        if (!owner.hasItems()) {
            return;
        }
        // 保证描述文本是选项的一个
        if (owner.getSelectedIndex() < descRows[owner.getGroupIndex()].length)
            GameDrawUtil.drawScrollingText(g, descRows[owner.getGroupIndex()][owner.getSelectedIndex()], listX + 2,
                    bottomY + 2, rowHeight2 - 4, 0xFFFFFF);

        g.setClip(0, 0, 240, 320);

        GameDrawUtil.drawArrows(g, 120, marginY + panelHeight - RandomUtil.arrowRowHeight, RandomUtil.unitSize * 5);

        g.setColor(0x9FFFB3);
        g.drawString(owner.getPageLabel(), 120, marginY + panelHeight, Graphics.HCENTER | Graphics.BOTTOM);

        // A dialog opened from the list is drawn over it only while there are rows.
        if (messageDialog != null && hasRows()) {
            // 有对话框显示
            messageDialog.paint(g);
        }
        // 显示提示框
        if (infoBox != null) {
            infoBox.paint(g);
        }
    }

    // --------------------更新--------------------
    protected void updateMain() {
        // Follows the list cursor every frame and is the row that openBuyDialog and canAfford use.
        scrollOffset = owner.getSelectedIndex();
        if (isConfirmPressed() && hasRows()) {
            if (dialogAction == actionBuy) {
                // 检查金钱是否足够
                if (canAfford(scrollOffset)) {
                    openBuyDialog();
                } else {
                    infoBox = HintBubble.getInstance(this);
                    infoBox.showBubbleStr("金钱不够", 10);
                }
            } else {
                openBuyDialog();
            }
        }
        if (isCancelPressed()) {
            // From state 0, the next dialog result is read as a menu choice again.
            state = 0;
        }

        owner.handleKey(inputManager.getKeyState());

        // Keys 1 and 2 also turn the page after the list has handled them.
        if (inputManager.getKeyState() == 1) {
            owner.previousPage();
        } else if (inputManager.getKeyState() == 2) {
            owner.nextPage();
        }
        inputManager.clearKeys();
    }

    // --------------------流程--------------------
    public void enter() {
        state = 0;
        selectedRow = 0;
        scrollOffset = 0;
        confirmed = false;
        // 每次打开都会正确更新了金币
        refreshGold();

    }

    // 刷新金币数量
    private void refreshGold() {
        int gold = GameData.getInstance().getGold();
        goldText = "金钱：" + gold;
    }

    // 打开购物对话框
    private void openShopDialog() {
        messageDialog = GameDialog.getInstance(this);
        messageDialog.showMessage("商店", buttonLabels);
    }

    // 打开购买数量框
    private void openBuyDialog() {
        messageDialog = GameDialog.getInstance(this);
        // Prices are stored as strings and parsed here, so a non-numeric price throws
        // NumberFormatException; the counter's upper bound comes from getMaxCount for the selected
        // row.
        messageDialog.showCounter(nameRows[0][scrollOffset], Integer.parseInt(priceRows[0][scrollOffset]), attrLabels,
                itemList.getMaxCount(owner.getSelectedIndex()));
    }

    // 重新加载选项条目
    protected void reloadItems() {
        // 读取商品和价格
        UiRenderer.fadeIn();

        // 刷新商品列表
        itemList.load();

        // Only group 0 is filled; prices are passed to setData as the second column.
        nameRows[0] = new String[itemList.size()];
        priceRows[0] = new String[itemList.size()];
        descRows[0] = new String[itemList.size()];
        for (int i = 0; i < nameRows[0].length; i++) {

            nameRows[0][i] = itemList.getRow(i)[0];// 名称
            priceRows[0][i] = itemList.getRow(i)[1];// 价格
            descRows[0][i] = itemList.getDescription(i);
        }
        owner.setData(nameRows, priceRows, innerX, innerY, panelHeight - RandomUtil.arrowRowHeight);
    }

    protected boolean isConfirmPressed() {
        // Tests for exact equality, so a code with other bits set does not count.
        return ((GameController.getKeyCode() == 262144) || GameController.getKeyCode() == 16);
    }

    protected boolean isCancelPressed() {
        return GameController.getKeyCode() == 524288;
    }

    protected void exitShop() {
        GameScene.getInstance().exitMenu();
    }

    public void onDialogCancel() {
        messageDialog = null;

        // Cancelling the menu leaves the shop; cancelling a quantity dialog only closes it.
        if (state == 0) {
            exitShop();
        }
    }

    public void onDialogResult(int result) {
        messageDialog = null;

        if (state == 0) {
            this.dialogAction = result;
            // 默认是买或卖，而不是离开
            if (result == actionBuy) {
                itemList = buyList;
            } else if (result == actionSell) {
                itemList = sellList;
            } else {
                // Leave returns before refreshGold below.
                exitShop();
                return;
            }
            owner.resetSelection();
            // 重新加载条目
            reloadItems();

            state = 1;
        }
        else {
            // In the list state the dialog result goes with the selected row to purchase, then the
            // rows are rebuilt to reflect the trade.
            itemList.purchase(owner.getSelectedIndex(),result);
            // 交易后刷新条目
            reloadItems();
        }
    // 总是更新金币数量
    refreshGold();
    }


    private boolean canAfford(int index) {
        return GameData.getInstance().getGold() >= Integer.parseInt(priceRows[0][index]);
    }

    public void clearMessage() {
        infoBox = null;
    }

}
