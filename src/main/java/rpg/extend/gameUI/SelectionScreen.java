/*
 * Shows a six-option wheel that animates in on enter and out on back, and switches to the screen
 * matching the highlighted option when fire is pressed. State 0 plays the opening animation until
 * stepWheel reports it done. State 1 draws the wheel at the current index and accepts
 * confirmation. State 2 plays the closing animation set by the back key and then leaves the menu.
 * paint advances the states, while update only reads keys.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameController;
import rpg.extend.game.GameScene;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

/**
 * 选择界面类，实现Screen接口
 */
public class SelectionScreen implements Screen {
    private ScreenManager owner;  // 屏幕管理器
    private static final int[] frameDelays = new int[]{10, 10, 10, 10, 10, 10, 10, 10};  // 帧延迟
    private int tick = 0, frames = 0;  // tick计数器和帧计数
    private static final int[][] pairIds = new int[][]{{43, 44}, {45, 46}, {47, 48}, {49, 50}, {51, 52}, {53, 54}};  // ID对
    private int index;  // 当前选择索引
    private int count;  // 选项数量
    private int state;  // 状态

    // 构造函数
    public SelectionScreen(ScreenManager manager) {
        this.owner = manager;
        initCount();
    }

    // 初始化方法
    private final void initCount() {
        this.count = 6;
    }

    // 更新方法
    public final void update() {
        GameController.getInstance();
        // Fire is ignored until the opening animation has finished and state is 1.
        if (GameController.isFirePressed() && this.state == 1) {
            this.confirm();
            GameController.clearInput();
            return;  // 立即返回，避免后续处理
        }
        if (GameController.isBackPressed()) {
            this.state = 2;
            // The closing target reverses the positions given in enter, so the wheel animates back
            // the way it came.
            UiRenderer.setWheelTarget(0, -150, 70, 30, 5, false);  // 设置目标位置
            GameController.clearInput();
            return;
        }

        switch (GameController.getKeyCode()){
            case 1:
                this.stepForward();
                break;
            case 2:
                this.stepBack();
                break;
            default:
                break;
        }

        GameController.clearInput();
    }

    // 重置索引
    private final void resetIndex() {
        GameScene.getInstance().exitMenu();
        this.index = 0;
    }

    // 前进
    private final void stepForward() {
        // Wraps so index stays within 0 to count - 1, one step per option.
        if (++this.index >= this.count) {
            this.index = 0;
        }
    }

    // 后退
    private final void stepBack() {
        if (--this.index < 0) {
            this.index = this.count - 1;
        }
    }
    private final void confirm() {
        // index is passed straight through as the screen id, so option i opens screen i.
        ScreenManager.switchTo(this.index);
    }
    public final void enter() {
        UiRenderer.fadeOut();
        UiRenderer.setWheelTarget(70, 30, 0, -150, 5, true);
        this.state = 0;
    }


    // 渲染方法
    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);


        GameDrawUtil.drawBufferA(g, 0, 0, 240, 320);

        switch (this.state){
            case 0:{
                if (UiRenderer.stepWheel(g, 120, 160)) {  // 绘制转轮动画
                    this.state = 1;
                }
                break;
            }
            case 1:{
                UiRenderer.drawWheel(g, 120, 160, index);  // 绘制转轮
                break;
            }
            case 2:{
                if (UiRenderer.stepWheel(g, 120, 160)) {  // 绘制转轮动画
                    this.resetIndex();
                }
                break;
            }
        }
    }
}
