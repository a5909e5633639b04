/*
 * Runs one reusable modal box in three modes: a wrapped message over a selectable option list, a
 * quantity counter with a running cost, and a paged skill menu with a description panel. A show
 * method fills the fields for its mode and sets mode. Each paint call then draws that mode and
 * handles its input, so the layout is fixed at show time. Choices leave through reportChoice, and
 * back calls dismiss. All modes share the instance from getInstance, whose listener is replaced on
 * every call.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import rpg.basic.gameUtil.BaseDialog;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.BattleScene;
import rpg.extend.game.GameController;
import rpg.extend.gameUI.PagedListView;

public class GameDialog extends BaseDialog implements DialogListener {

    // 0: message with options, 1: quantity counter, 2: skill menu
    public int mode;
    private String[] options;
    public int selectedIndex;
    private String[] messageLines;
    private String message;
    private int textY;
    private int optionsY;
    private int dialogHeight;
    private int dialogY;
    private int lineHeight;

    public void paint(Graphics g) {
        switch (mode) {
            case 0:
                drawMessage(g);
                updateMessage();
                break;
            case 2:
                drawSkillMenu(g);
                updateSkillMenu();
                break;
            case 1:
                drawCounter(g);
                updateCounter();
                break;
        }
    }

    /**
     * options must be non-null, since its length sizes the box even without a message. With
     * fontHeight 12 and charWidth 12, lines wrap at (240 - 48) / 12 = 16 characters and lineHeight
     * is 14. Three lines and two options give dialogHeight 5 * 14 + 12 = 82 and dialogY 160 - 41 =
     * 119, which centres the box on the 320-high screen.
     */
    public void showMessage(String msg, String[] options) {
        mode = 0;
        message = msg;
        this.options = options;
        lineHeight = RandomUtil.fontHeight + 2;
        if (message != null) {
            messageLines = RandomUtil.splitLines(message, (240 - 4 * RandomUtil.charWidth) / RandomUtil.charWidth);
            dialogHeight = (options.length + messageLines.length) * lineHeight + RandomUtil.fontHeight;
            dialogY = 160 - dialogHeight / 2;
            textY = dialogY + RandomUtil.fontHeight / 2;
            optionsY = textY + messageLines.length * lineHeight;
        } else {
            // Without a message only the options are laid out, and textY keeps its old value;
            // drawMessage then skips the text.
            dialogHeight = (options.length) * lineHeight + RandomUtil.fontHeight;
            dialogY = (320 - dialogHeight) / 2;
            optionsY = dialogY + RandomUtil.fontHeight / 2;
        }
        GameDrawUtil.setFill(0, 50, 2);
        selectedIndex = 0;
    }

    public void drawMessage(Graphics g) {

        GameDrawUtil.drawFramedPanel(g, dialogY, dialogHeight);
        if (message != null) {
            g.setColor(0x5FF46D);
            for (int i = 0; i < messageLines.length; ++i) {
                g.drawString(messageLines[i], 120, textY + i * (RandomUtil.fontHeight + 1),
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
        GameDrawUtil.drawMenuItems(g, 120, optionsY, options, lineHeight, selectedIndex,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Fire reports the selected index, not the option text, and back dismisses; input is cleared
     * on every path.
     */
    public void updateMessage() {
        int key;
        if (GameController.isFirePressed()) {
            reportChoice(selectedIndex);
            GameController.clearInput();
            return;
        }
        if (GameController.isBackPressed()) {
            dismiss();
            GameController.clearInput();
            return;
        }

        key = GameController.getKeyCode();
        GameController.clearInput();
        // Code 4 steps back and code 8 steps forward through the options, wrapping round: code 4
        // at index 0 goes to options.length - 1, and code 8 on the last option returns to 0.
        switch (key) {
            case 4:
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = options.length - 1;
                }
                break;
            case 8:
                ++selectedIndex;
                if (selectedIndex > options.length - 1) {
                    selectedIndex = 0;
                }
                break;
        }
    }

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private PagedListView selectionList;
    private int optionCount;
    private String[][] optionTexts;
    private int listX;
    private int listY;

    /**
     * Places a 140 by 100 panel at (50, 50), with the list inset 5 pixels at (55, 55).
     */
    private void initLayout() {
        panelX = 50;
        panelY = 50;
        panelWidth = 240 - panelX * 2;
        panelHeight = 100;
        listX = panelX + 5;
        listY = panelY + 5;
    }

    private int[] skillIds;
    private int[] skillStates;
    private HintBubble hintBox;
    private boolean isMagicSkill;

    /**
     * names, mp, desc, ids and states are parallel arrays read at the list's selected index;
     * states may be null, which makes every skill usable. Each array becomes the only page of a
     * one-page table. initLayout must run before setData, which reads listX, listY and
     * panelHeight.
     */
    public void showSkillMenu(String[] names, String[] mp, String[] desc, int[] ids, int[] states, boolean isMagicSkill) {
        this.mode = 2;
        this.skillIds = ids;
        this.skillStates = states;
        this.optionCount = names.length;
        String[][] texts = new String[1][];
        String[][] mps = new String[1][];
        optionTexts = new String[1][];
        texts[0] = names;
        mps[0] = mp;
        optionTexts[0] = desc;
        this.selectionList = new PagedListView();
        this.initLayout();
        this.selectionList.setData(texts, mps, listX, listY, panelHeight);
        this.isMagicSkill = isMagicSkill;
    }

    public void drawSkillMenu(Graphics g) {
        RandomUtil.drawPanel(g, panelX, panelY, panelWidth, panelHeight, 0);
        // The description panel sits 10 pixels below the list, at y 160 and 50 pixels high; the
        // scroll thumb tracks the selected index out of optionCount.
        RandomUtil.drawPanel(g, panelX, panelY + panelHeight + 10, panelWidth, 50, 0);
        UiRenderer.drawScrollBar(g, panelX, panelY, panelWidth, panelHeight,
                selectionList.getSelectedIndex(), optionCount);
        UiRenderer.drawBevelBox(g, panelX, panelY + panelHeight + 10, panelWidth, 50);
        if (optionTexts != null && optionTexts[0] != null) {
            GameDrawUtil.drawScrollingText(g, optionTexts[0][selectionList.getSelectedIndex()], panelX + 2, panelY + panelHeight + 10 + 2, 46, 0xFFFFFF);
        }

        // The hint bubble is painted after the list so that it sits on top.
        selectionList.paint(g);
        if (hintBox != null) {
            hintBox.paint(g);
        }
    }

    public void updateSkillMenu() {
        int key;
        if (GameController.isFirePressed()) {
            useSkill();
            GameController.clearInput();
            return;
        }
        if (GameController.isBackPressed()) {
            dismiss();
            GameController.clearInput();
            return;
        }
        key = GameController.getKeyCode();
        // Codes 4 and 8 only request a battle repaint; handleKey does the moving, using the key
        // read before clearInput.
        switch (key) {
            case 4:
               BattleScene.requestRepaint();
                break;
            case 8:
                BattleScene.requestRepaint();
                break;
        }
        GameController.clearInput();
        selectionList.handleKey(key);
    }

    /**
     * Reports the id from ids, not the list index. With states null every skill is reported;
     * otherwise only state 1 is reported, and any other state opens a hint bubble instead.
     */
    private final void useSkill() {
        if (skillStates == null) {
            reportChoice(skillIds[selectionList.getSelectedIndex()]);
            return;
        }
        if (skillStates[selectionList.getSelectedIndex()] == 1) {
            reportChoice(skillIds[selectionList.getSelectedIndex()]);
        } else {
            hintBox = HintBubble.getInstance(this);
            // The reason is the magic-point message, or the rage message for a non-magic skill;
            // state 2 overrides both with the cannot-reuse message.
            String reason = "魔法值不足";
            if (!isMagicSkill) {
                reason = "怒气不足";
            }
            if (skillStates[selectionList.getSelectedIndex()] == 2) {
                reason = "无法重复使用该技能";
            }
            hintBox.showBubbleStr(reason, 10);
        }

    }
    private int counterHeight;
    private int dialogTopY;
    private int count;
    private String itemName;
    private int unitCost;
    private int maxCount;
    private String[] rowLabels;
    private int labelX;

    /**
     * labels needs at least three entries because drawCounter draws rows 0 to 2. With three labels
     * and fontHeight 12 the box is 4 * 14 = 56 high, and dialogTopY is (320 - 56) >> 1 = 132. The
     * count restarts at 0 on every show.
     */
    public void showCounter(String itemName, int cost, String[] labels, int max) {
        mode = 1;
        this.itemName =itemName;
        this.unitCost = cost;
        this.rowLabels = labels;
        this.maxCount = max;
        count = 0;
        GameDrawUtil.setFill(0, 50, 2);
        counterHeight = ((labels.length + 1) * (RandomUtil.fontHeight + 2));
        labelX = 80;
        dialogTopY = (320 - counterHeight) >> 1;
    }

    public void drawCounter(Graphics g) {
        int rowY;
        int rowLineHeight;
        int colX;
        // Labels are right-aligned at x 80, and values start three character widths further right.
        // Row 0 shows the item name, row 1 the count centred between arrows 40 pixels further on,
        // and row 2 the total unitCost * count, such as 15 * 3 = 45.
        GameDrawUtil.drawFramedPanel(g, dialogTopY, counterHeight);
        rowY = dialogTopY + RandomUtil.fontHeight / 2;
        rowLineHeight = RandomUtil.fontHeight + 2;
        g.setColor(0xFFE880);
        g.drawString(rowLabels[0], labelX, rowY, Graphics.RIGHT | Graphics.TOP);
        g.drawString(rowLabels[1], labelX, rowY + rowLineHeight,
                Graphics.RIGHT | Graphics.TOP);
        g.drawString(rowLabels[2], labelX, rowY + 2 * rowLineHeight,
                Graphics.RIGHT | Graphics.TOP);
        colX = labelX + RandomUtil.charWidth * 3;
        
        g.setColor(0xFFFFFF);
        g.drawString(itemName, colX, rowY, Graphics.LEFT | Graphics.TOP);
        g.drawString(String.valueOf(count), colX + 40, rowY + rowLineHeight, Graphics.HCENTER
                | Graphics.TOP);
        g.drawString(String.valueOf(unitCost * count), colX, rowY + 2 * rowLineHeight, Graphics.LEFT
                | Graphics.TOP);
        GameDrawUtil.drawArrows(g, colX + 40, rowY + rowLineHeight + 2, 40);
    }

    /**
     * Fire reports the count and back dismisses without returning, so the key code is still
     * handled in the same call. Code 1 lowers the count to no less than 0, and code 2 raises it to
     * no more than maxCount.
     */
    public void updateCounter() {
        if (GameController.isFirePressed()) {
            reportChoice(count);
        }
        if (GameController.isBackPressed()) {
            dismiss();

        }
        switch (GameController.getKeyCode()) {
            case 1:
                --count;
                if (count < 0) {
                    count = 0;
                }
                break;
            case 2:
                ++count;
                if (count >= maxCount) {
                    count = maxCount;
                }
                break;
        }
        GameController.clearInput();
    }
    public static GameDialog instance;

    /**
     * Creates the shared dialog on first use and binds the listener on every call, so the latest
     * caller receives the next choice.
     */
    public static final GameDialog getInstance(ChoiceListener listener) {
        if (instance == null) {
            instance = new GameDialog();
        }
        instance.setListener(listener);
        return instance;
    }

    /**
     * Drops the bubble set by useSkill so that drawSkillMenu stops painting it, then requests a
     * battle repaint.
     */
    public void clearMessage() {
        hintBox = null;
        BattleScene.requestRepaint();
    }
}
