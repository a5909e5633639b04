/*
 * Runs the in-game pause menu: a vertical list of six entries with icons, plus sound, help and
 * save sub-views that are drawn and driven by the GameScreen returned from the controller's
 * getLoader. update and paint both branch on inSubMenu, which confirmSelection sets and enter
 * clears. Saving and returning to the main menu go through a GameDialog created with this menu as
 * its listener. The dialog reports back through onDialogResult or onDialogCancel, and the entry
 * still held in selectedIndex decides what the chosen option does.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.GameScene;
import rpg.extend.game.GameScreen;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

/**
 * 暂停菜单
 * 
 * 功能：游戏内暂停、设置、存档、退出
 */
public class PauseMenu implements Screen, ChoiceListener {

    private GameController gameState = GameController.getInstance();

    // ==================== 菜单项定义 ====================
    public static final String[] menuItems = new String[]{
        "继续游戏", "声音", "帮助", "存档", "返回主菜单", "退出游戏"
    };
    
    // 菜单项对应的图标ID
    public static final int[] menuIconIds = new int[]{
        17, 14, 22, 18, 23, 23
    };

    // ==================== 状态 ====================
    private int selectedIndex;           // 当前选中项
    private int menuX, menuY;            // 菜单起始位置
    private int itemSpacing;             // 项目间距

    private boolean inSubMenu;           // 是否在子菜单中
    private GameScreen subScreen;        // 子界面
    /**
     * Non-null while a confirmation is pending; paint draws it and both dialog callbacks set it
     * back to null.
     */
    public GameDialog dialog;          // 确认对话框

    // ==================== 构造与初始化 ====================

    public PauseMenu() {
        initLayout();
    }

    private void initLayout() {
        menuX = 60;
        menuY = 80;
        itemSpacing = 36;
    }

    // ==================== 更新 ====================

    public void update() {
        if (!inSubMenu) {
            // 主菜单更新逻辑
            updateMenu();
        } else {
            // 子菜单更新逻辑
            updateSubMenu();
        }
    }


    private void updateMenu() {
        // 返回键：回到主界面
        if (GameController.isBackPressed()) {
            ScreenManager.showMain();
        }
        // 确认键：执行菜单项
        else if (GameController.isFirePressed()) {
            confirmSelection();
        }

        // 方向键：移动选中项
        switch(GameController.getKeyCode()){
            // Key code 4 moves up and 8 moves down, wrapping at both ends. This switch runs even
            // on a frame where fire or back was already handled.
            case 4:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = menuItems.length - 1;
                }
                break;
            case 8:
                this.selectedIndex++;
                if (this.selectedIndex > menuItems.length - 1) {
                    this.selectedIndex = 0;
                }
                break;
            default:
                break;
        }

        // Cleared every frame so the same key state is not handled again on the next update.
        GameController.clearInput();
    }

    private void updateSubMenu() {
        // 返回键：关闭子菜单
        if (GameController.isBackPressed()) {
            ScreenManager.switchTo(5);
        }
        // 确认键：执行子菜单操作
        else if (GameController.isFirePressed()) {
            // In the save view, fire opens a confirmation whose wording depends on whether the
            // highlighted slot already holds a save. The save itself happens in onDialogResult.
            if (selectedIndex == 3) {
                // 存档操作
                dialog = GameDialog.getInstance(this);
                if (GameDrawUtil.hasSlot(subScreen.getSelectedSlot())) {
                    dialog.showMessage("是否覆盖存档？", new String[]{"是", "否"});
                } else {
                    dialog.showMessage("是否存档？", new String[]{"是", "否"});
                }
            } else if (selectedIndex == 1) {
                // 切换声音
                subScreen.applySoundToggle(1);
            }
        }

        // 方向键操作
        switch(GameController.getKeyCode()){
            // Codes 1 and 2 set the toggle on or off in whichever sub-view is open; 4 and 8 move
            // the slot cursor only in the save view.
            case 1:
                subScreen.setToggleOn();
                break;
            case 2:
                subScreen.setToggleOff();
                break;
            case 4:
                if (selectedIndex == 3) {
                    subScreen.moveSlotUp();
                }
                break;
            case 8:
                if (selectedIndex == 3) {
                    subScreen.moveSlotDown();
                }
                break;
            default:
                break;
        }

        GameController.clearInput();
    }

    // ==================== 渲染 ====================

    public void paint(Graphics g) {
        if (!inSubMenu) {
            paintMenu(g);
        } else {
            paintSubMenu(g);
        }
    }

    private void paintMenu(Graphics g) {
        // 绘制面板背景
        UiRenderer.drawPanel(g, true);

        // 绘制菜单项
        for (int i = 0; i < menuItems.length; i++) {
            g.setClip(0, 0, 240, 320);

            // Each entry is laid out against a horizontal rule at itemY: item 2 has its rule at y
            // 80 + 36*2 = 152, spanning x 60 to 180.
            int itemY = menuY + itemSpacing * i;
            int iconHeight = GameDrawUtil.hudSprites.getFrameHeight(menuIconIds[i]);
            int iconWidth = GameDrawUtil.hudSprites.getFrameWidth(menuIconIds[i]);

            // 边框线
            g.setColor(0x081011);
            g.drawLine(menuX, itemY, 240 - menuX, itemY);
            g.setColor(0x7FE6C1);
            g.drawLine(menuX, itemY + 1, 240 - menuX, itemY + 1);
            g.setColor(0x0C2920);
            g.drawLine(menuX, itemY + 2, 240 - menuX, itemY + 2);


            // 文字
            g.setColor(0xFFE25D);

            // 选中项高亮
            if (selectedIndex == i) {
                g.setColor(0x2838C5);
                // The highlight fills the 30 pixels above the rule and is 240 - 2*60 = 120 pixels
                // wide.
                g.fillRect(menuX, itemY -30, 240 - menuX * 2, 30);
                g.setColor(0xffffff);
            }

            // Text is anchored bottom-centre and shifted right by half the icon width, so text and
            // icon stay centred together. The icon sits at the left edge with its bottom 5 pixels
            // above the rule.
            g.drawString(menuItems[i], 120 + iconWidth / 2, itemY - 1, 1 | 0x20);
            GameDrawUtil.hudSprites.drawFrame(g, menuX + 3, itemY - iconHeight - 5, menuIconIds[i], 0);
        }

        // 绘制对话框
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    private void paintSubMenu(Graphics g) {
        // Only the save view draws the dialog, because the sound and help views never open one.
        switch (selectedIndex) {
            case 1: subScreen.drawToggles(g); break;
            case 2: subScreen.drawHelp(g); break;
            case 3:
                subScreen.drawSaveSlots(g);
                if (dialog != null) {
                    dialog.paint(g);
                }
                break;
        }
    }

    // ==================== 生命周期 ====================

    public void enter() {
        UiRenderer.fadeIn();
        selectedIndex = 0;
        inSubMenu = false;
        // The sub-view object is fetched on every entry, and the sub-menu handlers use it, so
        // enter must run before update or paint.
        subScreen = gameState.getLoader();
    }

    // ==================== 菜单操作 ====================

    /**
     * 确认当前选项
     */
    private void confirmSelection() {
        switch (selectedIndex) {
            case 0: // 继续游戏
                GameScene.getInstance().exitMenu();
                break;
            case 1: // 声音
                inSubMenu = true;
                // Each sub-view option first switches update and paint over to the sub-menu, then
                // asks the loader to prepare its view.
                subScreen.openSettings();
                break;
            case 2: // 帮助
                inSubMenu = true;
                subScreen.initHelp();
                break;
            case 3: // 存档
                inSubMenu = true;
                subScreen.openSaveScreen();
                break;
            case 4: // 返回主菜单
                dialog = GameDialog.getInstance(this);
                dialog.showMessage("是否返回主菜单", new String[]{"是", "否"});
                break;
            case 5: // 退出游戏
                gameState.handleKey(13);
                RandomUtil.exitGame();
                break;
        }
    }

    /**
     * 关闭对话框
     */
    public void onDialogCancel() {
        // Drops the pending dialog without acting on it.
        dialog = null;
    }

    /**
     * 对话框选择回调
     */
    public void onDialogResult(int selectedOption) {
        dialog = null;

        // Option 0 is the first button, the yes answer. selectedIndex still names the entry that
        // opened the dialog: 4 for returning to the main menu and 3 for saving.
        if (selectedIndex == 4) {
            // 返回主菜单
            if (selectedOption == 0) {
                gameState.handleKey(3);
            }
        }
        else if (selectedIndex == 3) {
            // 存档
            if (selectedOption == 0) {
                GameDrawUtil.saveSlot(subScreen.getSelectedSlot());
            }
        }
    }
}
