/*
 * Holds the menu screens in a static array and forwards painting to the current one. Slot 0 is the
 * selection screen made by the private constructor; switchTo maps a tab index to slot tab + 1 and
 * creates that screen lazily, while showShop always puts a new shop in slot 7. The static methods
 * use the array that getInstance creates, so getInstance must run first. Each paint draws the
 * current screen and then runs its update.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.other.BaseList;

public class ScreenManager {
    // 状态
    private int state;

    // 当前选中的选项
    private static int currentIndex;
    // 显示
    private static Screen[] screens;

    public boolean needsRefresh;

    private final void reset() {
        // 重置到初始状态并同步状态
        state = 0;
        needsRefresh = true;
        currentIndex = 0;
        screens[0].enter();
    }

    // 切换到指定标签
    public static final void switchTo(int tabIndex) {
        // 创建对应标签的界面
        currentIndex = tabIndex + 1;
        // 生成界面（已创建的界面直接复用）
        if (screens[currentIndex] == null) {
            switch (currentIndex) {
                case 1: {
                    // Slot 1 also creates slot 2, replacing any screen already stored there.
                    screens[1] = new AttributeScreen();
                    screens[2] = new EquipScreen();
                    break;
                }
                case 2: {
                    screens[2] = new EquipScreen();
                    break;
                }
                case 3: {
                    screens[3] = new PartyScreen();
                    break;
                }
                case 4: {
                    screens[4] = new TeamScreen();
                    break;
                }
                case 5: {
                    screens[5] = new SkillScreen();
                    break;
                }
                case 6: {
                    screens[6] = new PauseMenu();
                    break;
                }
            }
        }
        // A slot with no screen falls back to slot 0 without calling its enter.
        if (screens[currentIndex] == null) {
            currentIndex = 0;
            System.out.print("该界面正在制作");
            return;
        }
        // 初始化界面数据
        screens[currentIndex].enter();
    }

    // 返回主界面
    public static final void showMain() {
        currentIndex = 0;
        screens[currentIndex].enter();
    }

    // --------------------------------商店界面--------------------------------
    public static void showShop(BaseList leftListObj, BaseList rightListObj) {
        // 创建对应选项的界面
        currentIndex = 7;
        screens[currentIndex] = new ShopScreen(leftListObj, rightListObj);
        screens[currentIndex].enter();
    }

    // 绘制
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // 0时绘制主界面
                paintCurrent(g);
                break;
        }
    }

    private final void paintCurrent(Graphics g) {
        screens[currentIndex].paint(g);
        // Logic runs here, right after drawing, once per paint call.
        screens[currentIndex].update();
    }

    // 单例，没有公共构造函数，通过getInstance获取
    private static ScreenManager instance;

    public static final ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
            instance.reset();
        }
        return instance;
    }

    private ScreenManager() {
        screens = new Screen[9];
        screens[0] = new SelectionScreen(this);
    }
}
