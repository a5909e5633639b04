/*
 * Provides the shared frame for a shop screen. Subclasses hand over the two lists through
 * setLists, which then asks them to lay out the screen, and they supply the intro painter, the
 * main painter and the main update. A state of 0 shows the intro and 1 shows the main view. enter
 * puts the screen back in state 0 with the first row selected, no scroll and nothing confirmed.
 * Input keys are cleared at the end of every update.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputManager;
import rpg.basic.other.BaseList;

public abstract class BaseShopScreen implements Screen {
    protected BaseList buyList;      // 左侧列表
    protected BaseList sellList;     // 右侧列表
    protected BaseList itemList;      // 物品列表
    /**
     * 0 paints the intro and 1 paints the main view; update only calls updateMain in state 1.
     */
    protected int state;

    protected int anchorY;

    // ==================== 布局配置 ====================
    protected int innerY;
    protected int innerX;
    protected int panelHeight;

    protected PagedListView owner;

    // ==================== UI 常量 ====================
    public static final String[] shopNames = new String[]{"商店"};

    // ==================== 构造与初始化 ====================
    protected void setLists(BaseList buyList, BaseList sellList) {
        this.buyList = buyList;
        this.sellList = sellList;
        // Runs after both fields are assigned so the subclass layout can read either list.
        setupLayout();
    }

    protected abstract void setupLayout();

    // ==================== 渲染 ====================
    public void paint(Graphics g) {
        switch (this.state) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                paintMain(g);
                break;
        }
    }

    protected abstract void paintIntro(Graphics g);
    protected abstract void paintMain(Graphics g);


    public void enter() {
        this.state = 0;
        selectedRow = 0;
        scrollOffset = 0;
        confirmed = false;
    }

    // ==================== 更新 ====================
    public void update() {
        switch (state){
            case 1: updateMain(); break;
        }

        // This runs in every state, so keys pressed during the intro are dropped rather than
        // carried into the main view.
        inputManager.clearKeys();
    }

    protected abstract void updateMain();

    // ==================== 商品列表管理 ====================

    protected boolean hasRows() {
        // nameRows[0] starts null, so it must be filled before this is called.
        return nameRows[0].length > 0;
    }



    // ==================== 数据字段 ====================
    protected String[][] descRows = new String[1][];
    /**
     * Name, description and price rows each hold one inner array that stays null until a subclass
     * fills it.
     */
    protected String[][] nameRows = new String[1][];
    protected String[][] priceRows = new String[1][];

    protected int selectedRow;
    protected int scrollOffset;
    protected boolean confirmed;

    protected InputManager inputManager = InputManager.getInstance();
}
