/*
 * Shows one party member's stats: a portrait dialog with name and level, HP, MP and experience
 * bars, and four labelled base values. enter reads the unlocked ids and the party from the shared
 * GameData and fills the cached fields. update moves the selection with up and down and calls
 * refreshValues after each move, so paint only draws values that are already cached. enter must
 * run before paint, because paint reads roleIndexes[selectedIndex].
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.game.HeroState;
import rpg.extend.gameUtils.UiRenderer;

public class AttributeScreen implements Screen {

    private GameData gameData;// 游戏数据

    /**
     * Indexed through roleIndexes, never by selectedIndex directly.
     */
    private HeroState[] roles;

    private int portraitY;
    private int rowX, rowY, rowGap;

    private static final String[] labels = {
            "攻击:",
            "暴击:",
            "防御:",
            "闪避:"
    };
    /**
     * Static, but every constructor call allocates a new array, so all instances share the one
     * created last; entries line up with labels by index.
     */
    private static String[] valueTexts;

    private int hp,
            maxHp,
            mp,
            maxMp,
            exp,
            nextExp;

    /**
     * With rowY 140 and rowGap 20, firstRowY is 140 + 60 + 27 = 227, so the four base rows sit at
     * 227, 247, 267 and 287, below the title bar drawn at y 200.
     */
    private int labelX, firstRowY, valueX;

    private int selectedIndex;

    /**
     * Each entry is a position in the party array from getParty.
     */
    private int[] roleIndexes;

    private String factionName;
    private String levelText;

    // 构造函数
    public AttributeScreen() {
        initLayout();
    }

    // 初始化
    private void initLayout() {
        // 头像对话框Y坐标
        portraitY = 25;
        // 基本属性条左侧文字标签X
        rowX = 60;
        // 基本属性条第一行Y
        rowY = 140;
        // 基本属性条间的Y间隔
        rowGap = 20;

        // 初始化变量
        valueTexts = new String[labels.length];

        // 基本信息条文字标签X
        labelX = 70;
        // 文字标签Y坐标
        firstRowY = rowY + (rowGap * 3) + 27;
        // 文字标签数值X
        valueX = 170;

        gameData = GameData.getInstance();
    }

    public void paint(Graphics g) {

        UiRenderer.drawPanel(g, false);

        UiRenderer.drawPortraitDialog(g, portraitY, // dialogY
                roleIndexes[selectedIndex], // 角色索引
                factionName, // 名称
                levelText);

        // ------------------绘制属性条------------------
        g.setClip(0, 0, 240, 320);

        // 属性条
        UiRenderer.drawIconBar(g, rowX, rowY, hp, maxHp, 0, 3);
        // The three bars sit rowGap apart at y 140, 160 and 180; current values come from the hero
        // and limits from its stats array.
        UiRenderer.drawIconBar(g, rowX, rowY + rowGap, mp, maxMp, 1, 2);
        UiRenderer.drawIconBar(g, rowX, rowY + (rowGap * 2), exp, nextExp, 3, 1);

        // 绘制基础属性标题条
        UiRenderer.drawTitleBar(g, rowY + (rowGap * 3), "基本属性");

        // ------------------绘制基础属性------------------
        g.setClip(0, 0, 240, 320);

        for (int row = 0; row < labels.length; row++) {
            // 文字标签
            g.setColor(0xFFE25D);// 黄色
            g.drawString(labels[row], labelX, firstRowY + (row * rowGap), Graphics.LEFT | Graphics.TOP);

            // 数值
            g.setColor(0xFFFFFF);// 白色
            g.drawString(valueTexts[row], valueX, firstRowY + (row * rowGap), Graphics.LEFT | Graphics.TOP);
        }

    }

    // 进入界面
    public void enter() {
        selectedIndex = 0;
        UiRenderer.fadeIn();

        // 获取解锁的成员
        roleIndexes = gameData.getUnlockedIds();
        // 获取角色队伍
        roles = gameData.getParty();

        // 刷新值标签
        refreshValues();
    }

    // 更新
    public void update() {
        if (GameController.isBackPressed()) {
            // 通过返回键释放
            ScreenManager.showMain();
        }
        int keyCode = GameController.getKeyCode();
        // Key code 1 moves up and 2 moves down, both wrapping, so up from 0 goes to the last
        // unlocked member; other codes leave the selection unchanged.
        switch (keyCode) {
            case 1: {
                // 向上
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = roleIndexes.length - 1;
                }
                // 切换角色后刷新值
                refreshValues();
                break;
            }
            case 2: {
                // 向下
                selectedIndex++;
                if (selectedIndex > roleIndexes.length - 1) {
                    selectedIndex = 0;
                }
                // 切换角色后刷新值
                refreshValues();
                break;
            }
        }
        // Input is cleared at the end of every update, whichever branch ran.
        GameController.clearInput();
    }

    /**
     * Stats slots used here: 0 is max HP, 2 max MP, 6 the experience limit, and 1, 4, 3, 5 feed
     * the attack, crit, defence and dodge rows in label order.
     */
    private void refreshValues() {
        // 名称
        factionName = roles[roleIndexes[selectedIndex]].getFactionName();
        // HP/MP属性
        int[] stats = roles[roleIndexes[selectedIndex]].

                getStats();

        hp = roles[roleIndexes[selectedIndex]].

                getHp();

        maxHp = stats[0];
        mp = roles[roleIndexes[selectedIndex]].

                getMp();

        maxMp = stats[2];

        exp = roles[roleIndexes[selectedIndex]].

                getExp();
        // 最大经验值
        nextExp = stats[6];

        // 基础属性
        valueTexts[0] = String.valueOf(stats[1]);
        valueTexts[1] = String.valueOf(stats[4]);
        valueTexts[2] = String.valueOf(stats[3]);
        valueTexts[3] = String.valueOf(stats[5]);

        // Kept as text because the portrait dialog takes a string.
        levelText = String.valueOf(roles[roleIndexes[selectedIndex]].getLevel());
    }
}
