/*
 * Shows the current quest text, chosen on entry from getPartyStats()[0] in GameData.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameData;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

public class TaskScreen implements Screen {

    /**
     * Consecutive entries bound half-open ranges: range i, levelBounds[i] up to but not including
     * levelBounds[i+1], selects taskTexts[i].
     */
    public static int[] levelBounds = {
            20,
            35,
            40,
            55,
            70,
            75,
            80,
            90,
            95,
            100,
            105,
            110,
            120
    };
    /**
     * 任务说明
     */
    public static String[] taskTexts = {
            "前往天界寨消灭冰冥兽（从鬼影林西北方向，前往天界寨）",
            "赶回往生殿向熊长老说明情况（从塑生洞北面入口进入往生殿）",
            "前往蛊魔殿消灭心蛊魔（万劫谷以东进入蛊魔殿）",
            "前往炎华部族向炎帝说明情况（从鬼影林往北，前往炎华部族）",
            "前往琼炎岭寻找上古神兵——星煌（鬼影林以南就是琼炎岭）",
            "赶回炎华部族帮助炎帝击败蚩尤",
            "赶往轩辕部族寻找炎帝下落（鬼影林以东可以前往轩辕部族）",
            "赶往迷心居请风后出山（鬼影林东南方向前往迷心居）",
            "消灭位于荒漠的欲兽",
            "前往玄冰河消灭冰蛟龙（玄冰河位于鬼影林西北的天界寨西面）",
            "赶回黄夏部族通知轩辕进攻蚩尤",
            "前往浑天仪阵中消灭蚩尤（做好战斗准备后与风后对话）",
            "" };

    private int titleY;

    private String currentText;

    // 构造函数
    public TaskScreen() {
        resetLayout();
    }

    private void resetLayout() {
        titleY = 50;
    }

    public void paint(Graphics g) {
        UiRenderer.drawPanel(g, false);

        UiRenderer.drawTitleBar(g, titleY, "任务说明");

        // Text box height is 320 - 50 - 60 = 210.
        GameDrawUtil.drawScrollingText(g, currentText, UiRenderer.panelX + 20, titleY + 30, 320 - titleY - 60, 0xEBF57B);

    }

    public void enter() {
        UiRenderer.fadeIn();

        // For a value of 37, i = 1 matches (35 <= 37 < 40) and taskTexts[1] is shown; values below
        // 20 or at least 120 match nothing and leave the text empty.
        for (int i = 0; i < levelBounds.length - 1; i++) {
            if (GameData.getInstance().getPartyStats()[0] >= levelBounds[i] &&
                    GameData.getInstance().getPartyStats()[0] < levelBounds[i + 1]) {
                currentText = taskTexts[i];
                return;
            }
        }
        currentText = "";
    }

    /**
     * Nothing per frame; the text changes only on enter.
     */
    public void update() {

    }
}
