/*
 * Lets the player pick which party members fight. enter reads which of the four slots have joined
 * and their levels, update moves the cursor over joined slots and toggles a member's active flag,
 * and paint draws one row per slot. slotEnabled marks joined members and gates both the cursor and
 * the toggle, while the active flags are read straight from GameData on every paint. partyData is
 * only set in enter, so update and paint depend on enter having run first.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.extend.game.GameController;
import rpg.extend.game.GameData;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;
import rpg.extend.game.GameTables;

/**
 * 队伍界面
 * 
 * 功能：选择出战人员
 */
public class TeamScreen implements Screen {

    // ==================== 布局配置 ====================
    private int titleY;
    private int selectedIndex;
    private boolean[] slotEnabled;
    
    private int listX;
    private int rowY;
    private int rowHeight;
    private int rowGap;
    /**
     * Shared scratch value recomputed per row by both paint methods as (50 + 6) * i, so row 2
     * starts 112 pixels below row 0.
     */
    private int rowOffset;
    
    private int iconX;
    private int iconY;

    // ==================== 数据 ====================
    private GameData partyData;
    private static final String[] categoryNames = new String[]{"神力", "巫术", "蛊术", "守护"};
    private int[] levels = new int[4];

    // ==================== 构造与初始化 ====================

    public TeamScreen() {
        initLayout();
    }

    private void initLayout() {
        titleY = 30;
        slotEnabled = new boolean[4];
        
        listX = 50;
        rowY = titleY + 30;
        rowHeight = 50;
        // With titleY 30 the first row starts at y 60, and the status icons sit at y 90 and x 160.
        iconY = rowY + rowY / 2;
        
        rowGap = 6;
        
        iconX = listX + 110;
    }

    // ==================== 渲染 ====================

    public void paint(Graphics g) {
        paintTeam(g);
        paintSlots(g);
    }

    // ==================== 生命周期 ====================

    public void enter() {
        UiRenderer.fadeIn();
        selectedIndex = 0;
        partyData = GameData.getInstance();
        // levels and categoryNames hold 4 entries, so getJoinedMembers must return at most 4.
        slotEnabled = partyData.getJoinedMembers();

        // 初始化等级数组
        for (int i = 0; i < slotEnabled.length; i++) {
            if (slotEnabled[i]) {
                levels[i] = partyData.getMember(i).getLevel();
            } else {
                levels[i] = 0;
            }
        }
    }

    // ==================== 更新 ====================

    public void update() {
        // 返回键：回到主菜单
        if (GameController.isBackPressed()) {
            // Back does not return early, so fire and the arrow keys are still handled in the same
            // frame.
            ScreenManager.showMain();
        }

        // 确认键：切换成员状态
        if (GameController.isFirePressed()) {
            // Only joined members can be toggled. The toggle is undone when it brings the count to
            // 4 or more, so at most three stay active: turning on a fourth member when three are
            // active is reverted, while turning one off is kept.
            if (slotEnabled[selectedIndex]) {
                partyData.toggleActiveMember(selectedIndex);
                // 限制出战人数
                if (countActiveMembers() >= 4) {
                    partyData.toggleActiveMember(selectedIndex);
                }
            }
        }

        // 方向键：移动选中项
        switch(GameController.getKeyCode()){
            case 4:
                // The do-while skips slots that have not joined, wrapping at both ends, and stops
                // only when it reaches a joined slot.
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = slotEnabled.length - 1;
                    }
                } while (!slotEnabled[selectedIndex]);
                break;
            case 8:
                do {
                    selectedIndex++;
                    if (selectedIndex > slotEnabled.length - 1) {
                        selectedIndex = 0;
                    }
                } while (!slotEnabled[selectedIndex]);
                break;
        }

        GameController.clearInput();
    }


    // ==================== 绘制方法 ====================

    private void paintTeam(Graphics g) {
        UiRenderer.drawPanel(g, true);
        UiRenderer.drawTitleBar(g, titleY, "队伍编程");

        for (int i = 0; i < slotEnabled.length; i++) {
            // Row i is a 140 by 50 bevel box at x 50, y 60 + 56*i, with a dark and a light line
            // across its middle.
            rowOffset = (rowHeight + rowGap) * i;

            // 分隔线
            g.setClip(0, 0, 240, 320);
            g.setColor(0x012B4B);
            g.drawLine(listX + 1, rowY + rowHeight / 2 + rowOffset,
                      listX + 140 - 1, rowY + rowHeight / 2 + rowOffset);
            g.setColor(0xACD1AB);
            g.drawLine(listX + 1, rowY - 1+ rowHeight / 2 + rowOffset,
                      listX + 140 - 1, rowY - 1 + rowHeight / 2 + rowOffset);

            UiRenderer.drawBevelBox(g, listX, rowY + rowOffset, 140, rowHeight);
            GameDrawUtil.hudSprites.drawFrame(g, iconX, iconY + rowOffset, 7, 0);

            if (slotEnabled[i]) {
                GameDrawUtil.hudSprites.drawFrame(g, iconX + 3, iconY + rowOffset + 3, 4, 0);
            }
        }
    }

    private void paintSlots(Graphics g) {
        for (int i = 0; i < slotEnabled.length; i++) {
            if (slotEnabled[i]) {
                rowOffset = (rowHeight + rowGap) * i;
                // Frame 7 is drawn again here for each joined slot before the active-flag check
                // decides on frame 4, which paintTeam drew for every joined slot.
                GameDrawUtil.hudSprites.drawFrame(g, iconX, iconY + rowOffset, 7, 0);

                g.setClip(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawString(GameTables.factionNames[i],
                            listX + 10, rowY + rowHeight / 2 + 2 + rowOffset, 4 | 0x10);

                g.drawString(categoryNames[i], listX + 40, rowY + 5 + rowOffset, 0x10 | 4);
                // Levels are right-aligned at x 180, mirroring listX from the right edge.
                g.drawString(levels[i] + "级", 240 - listX - 10, rowY + 5 + rowOffset, 0x10 | 8);

                // The selected slot's icon gets the highlighted border.
                UiRenderer.drawBorderedIcon(g, listX + 10, rowY + 1 + rowOffset, i, selectedIndex == i);
            }

            // 显示出战状态
            if (partyData.getActiveMembers()[i]) {
                // The active flag is checked for every slot, joined or not.
                GameDrawUtil.hudSprites.drawFrame(g, iconX + 3, iconY + rowOffset + 3, 4, 0);
            }
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 统计启用的成员数量
     */
    private int countActiveMembers() {
        int count = 0;
        // Counts true entries in GameData's active flags after the toggle has been applied.
        for (int i = 0; i < partyData.getActiveMembers().length; i++) {
            if (partyData.getActiveMembers()[i]) {
                count++;
            }
        }
        return count;
    }

}
