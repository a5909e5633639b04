/*
 * Shows a list of text rows, optionally paired with a second column, one page at a time, over
 * several groups of rows that keys 1 and 2 cycle through. setData or setDataWithOffset stores the
 * groups and screen position, loadGroup copies the current group into itemTexts and itemValues,
 * and refreshPage turns selectedIndex into the page number, the row on that page and the
 * pageItems/pageValues slices that paint draws. Every selection change goes back through
 * refreshPage, which also clamps selectedIndex into the current group. A null pageItems marks an
 * empty group.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.util.RandomUtil;
import rpg.extend.gameUtils.GameDrawUtil;

/**
 * 分页列表视图组件
 * 支持多组数据分页显示和选择
 */
public class PagedListView {
    // 屏幕位置
    private int originX;
    private int originY;
    
    // 当前页显示的项目
    private String[] pageItems;
    private String[] pageValues;
    
    // 当前组数据
    private String[] itemTexts;
    private String[] itemValues;
    
    // 行高
    private int lineHeight;
    
    // 选择状态
    private int selectedIndex;    // 总项目中的索引
    private int selectedRow;      // 当前页中的行
    
    // 分页参数
    private int height;
    private int pageSize;         // 每页项目数
    private int itemCount;        // 总项目数
    private int pageCount;        // 总页数
    private int currentPage;      // 当前页码
    private int pageItemCount;    // 当前页项目数
    private String pageLabel;     // 页码标签
    
    // 组数据
    private int groupIndex;       // 当前组索引
    private int groupCount;       // 总组数
    private String[][] groupTexts;
    private String[][] groupValues;
    
    private boolean columnMode;   // 是否使用列模式
    private int columnOffset;     // 列偏移量

    private static final SpriteSet spriteSheet = GameDrawUtil.hudSprites;

    public PagedListView() {
        initDefaults();
    }

    /**
     * 设置数据（文本+值）
     */
    public void setData(String[][] texts, String[][] values, int originX,int originY, int cellHeight) {
        columnMode = false;
        // A null texts array gives zero groups, and loadGroup then treats the view as empty.
        groupCount = (texts == null) ? 0 : texts.length;
        groupTexts = texts;
        groupValues = values;
        
        this.originX = originX;
        this.originY = originY;
        this.height = cellHeight;
        
        // refreshPage divides by pageSize, so cellHeight must be at least lineHeight. Unlike
        // setDataWithOffset, this keeps groupIndex from the previous data.
        pageSize = this.height / lineHeight;
        loadGroup();
        refreshPage();
    }

    /**
     * 设置数据（带列偏移）
     */
    public void setDataWithOffset(String[][] texts, String[][] values, int originX, int originY,int cellHeight, int colOffset) {
        // Column mode draws the values as sprite frames at x colOffset instead of as right-aligned
        // text, so every value must parse as an integer.
        columnMode = true;
        groupCount = texts.length;
        columnOffset = colOffset;
        groupTexts = texts;
        groupValues = values;
        
        this.originX = originX;
        this.originY = originY;
        this.height = cellHeight;
        
        pageSize = this.height / lineHeight;
        groupIndex = 0;
        loadGroup();
        refreshPage();
    }

    // ==================== 初始化 ====================

    private void initDefaults() {
        // Row pitch is the font height plus 3 pixels of spacing, and pageSize is derived from it.
        lineHeight = RandomUtil.fontHeight + 3;
        groupIndex = 0;
        selectedIndex = 0;
        selectedRow = 0;
    }

    // ==================== 页面刷新 ====================

    private void refreshPage() {
        // 边界检查
        selectedIndex = Math.min(selectedIndex, itemCount - 1);
        selectedIndex = Math.max(selectedIndex, 0);
        selectedRow = selectedIndex % pageSize;
        currentPage = 1 + (selectedIndex - selectedRow) / pageSize;

        // 计算页数
        int remainder = itemCount % pageSize;
        if (remainder == 0) {
            pageCount = itemCount / pageSize;
            if (itemCount <= 0) pageCount = 1;
            remainder = pageSize;
        } else {
            pageCount = 1 + itemCount / pageSize;
        }
        
        pageLabel = new StringBuffer()
            .append(currentPage).append("/").append(pageCount).toString();

        // 当前页项目数
        pageItemCount = (currentPage == pageCount) ? remainder : pageSize;
        
        // For an empty group pageItems stays null because loadGroup cleared it, and paint and
        // hasItems read that as the empty state.
        if (itemCount <= 0) return;

        // 填充页面数据
        pageItems = new String[pageItemCount];
        // Values are copied only when both the group table and the current group supply them;
        // otherwise pageValues stays null and paint skips the second column.
        if (itemValues != null && groupValues != null) {
            pageValues = new String[pageItemCount];
        }

        // Page 2 in the example copies indices 3 to 5.
        int start = (currentPage - 1) * pageSize;
        int end = start + pageItemCount;

        int destIdx = 0;
        for (int i = start; i < end; i++, destIdx++) {
            pageItems[destIdx] = itemTexts[i];
            if (itemValues != null && groupValues != null) {
                pageValues[destIdx] = itemValues[i];
            }
        }
    }

    private void loadGroup() {
        // Everything is cleared first so a group without values cannot leave the previous group's
        // values behind.
        pageItems = null;
        pageValues = null;
        itemValues = null;
        itemTexts = null;
        
        // 无分组数据时按空列表处理
        if (groupTexts != null) {
            itemTexts = groupTexts[groupIndex];
        }
        if (groupValues != null) {
            itemValues = groupValues[groupIndex];
        }

        if (itemTexts != null) {
            itemCount = itemTexts.length;
        } else {
            itemCount = 0;
        }
    }

    // ==================== 渲染 ====================

    public void paint(Graphics g) {
        // 空状态
        if (pageItems == null) {
            // The empty marker is centred horizontally on the 240-wide screen, 20 pixels below the
            // list top.
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("空", 120, originY + 20, 0x10 | 1);
        }

        // 绘制列表
        if (pageItems != null) {
            drawTextList(g, originX, originY, pageItems, 
                        lineHeight, selectedRow, 0x10 | 4);
        }

        if (pageValues != null) {
            if (columnMode) {
                // 列模式：绘制图标
                drawIcons(g, columnOffset, originY + 3, pageValues);
            } else {
                // Values are right-aligned at a position mirrored from originX, so the two columns
                // sit symmetrically on screen.
                drawTextList(g, 240 - originX, originY, pageValues, 
                            lineHeight, selectedRow, 0x10 | 8);

            }
        }


    }

    // ==================== 输入处理 ====================

    public void handleKey(int input) {
        // Codes 1 and 2 switch groups but keep selectedIndex, which refreshPage then clamps to the
        // new group's size. Codes 4 and 8 move the selection with wrap-around and do nothing on an
        // empty group.
        switch (input) {
            case 1:
                selectPrevGroup();
                loadGroup();
                refreshPage();
                break;
                
            case 2:
                selectNextGroup();
                loadGroup();
                refreshPage();
                break;
                
            case 4:
                if (itemCount <= 0) return;
                moveUp();
                refreshPage();
                GameDrawUtil.resetScroll();
                break;
                
            case 8:
                if (itemCount <= 0) return;
                moveDown();
                refreshPage();
                GameDrawUtil.resetScroll();
                break;
        }
    }

    // ==================== 静态绘制方法 ====================

    /**
     * 绘制文本列表
     */
    public static void drawTextList(Graphics g, int x, int y, String[] items, int lineHeight, int selectedRow, int anchor) {
        g.setClip(0, 0, 240, 320);
        // The row at selectedRow is drawn in the highlight colour and the rest in white; a row
        // index outside the array highlights nothing.
        for (int i = 0; i < items.length; i++) {
            if (i == selectedRow) {
                g.setColor(0xFFE880);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(items[i], x, y + i * lineHeight, anchor);
        }
    }

    /**
     * 绘制图标列表
     */
    private void drawIcons(Graphics g, int x, int y, String[] iconIds) {
        for (int i = 0; i < iconIds.length; i++) {
            // Each value is parsed as a frame index of the HUD sprite sheet; a value that is not
            // numeric throws NumberFormatException.
            spriteSheet.drawFrame(g, x, y + lineHeight * i, Integer.parseInt(iconIds[i]), 0);
        }
    }

    // ==================== 分组导航 ====================

    private final void selectPrevGroup() {
        groupIndex--;
        // Wraps from the first group round to the last.
        if (groupIndex < 0) {
            groupIndex = groupCount - 1;
        }
    }

    private final void selectNextGroup() {
        groupIndex++;
        if (groupIndex > groupCount - 1) {
            groupIndex = 0;
        }
    }

    // ==================== 选择操作 ====================

    /**
     * 下一页
     */
    public void nextPage() {
        // Jumps one page forward, clamped to the last item: with itemCount 7 and pageSize 3, index
        // 5 becomes 6 on page 3 rather than running past the end.
        selectedIndex += pageSize;
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        selectedRow = selectedIndex % pageSize;
        refreshPage();
        GameDrawUtil.resetScroll();
    }

    /**
     * 上一页
     */
    public void previousPage() {
        // Jumps one page back, stopping at the first item.
        selectedIndex -= pageSize;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        selectedRow = selectedIndex % pageSize;
        refreshPage();
        GameDrawUtil.resetScroll();
    }

    private void moveUp() {
        // Moving up from the first item wraps to the last. refreshPage recomputes selectedRow and
        // the page afterwards in any case.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = itemCount - 1;
        }
        selectedRow = selectedIndex % pageSize;
    }

    private void moveDown() {
        selectedIndex++;
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
        }
        selectedRow = selectedIndex % pageSize;
    }

    /**
     * 设置选中项
     */
    public void setSelectedIndex(int index) {
        // Only the upper bound is checked here; a negative index is raised to 0 by refreshPage.
        selectedIndex = index;
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
        refreshPage();
    }

    // ==================== Getters ====================

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public boolean hasItems() {
        // True once refreshPage has filled a page for a non-empty group.
        return pageItems != null;
    }

    /**
     * 重置选择（返回第一项）
     */
    public void resetSelection() {
        // The page and label are not recomputed until the next refreshPage, for example after a
        // key press or setSelectedIndex.
        selectedIndex = 0;
    }
}
