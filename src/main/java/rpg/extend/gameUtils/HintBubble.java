/*
 * Draws and drives one shared dialog in one of three modes, chosen by state. The first is a
 * speaker bubble across the bottom of a 240 by 320 screen whose body is shown chunk by chunk. The
 * second is a centred message box, and the third is a list of option strings. showBubble,
 * showBubbleStr and showOptions set state and the fields that mode reads. Each paint call then
 * draws the current mode and runs its update, which reads a key from GameController, clears input
 * and calls close() when the mode is done. All three modes share one instance, so they reuse the
 * same fields.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.gameUtil.BaseDialog;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameController;

/**
 * 游戏中显示交互信息提示组件 状态0：对话框提示（提示对象名称）状态1：窗体显示文本（提示文本）状态2：窗体显示选项（提示选项）
 */
public class HintBubble extends BaseDialog {

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	public static HintBubble instance;

    public int state;

    private int bubbleLineCount;
    private String bubbleName;
    private int bubbleType;
	private int bubbleTypeLine;
    private int bubbleLineIndex;
    /**
     * Holds the chunks of the current bubble body; capacity is fixed at 100, so splitBody needs a
     * body that yields at most 100 chunks.
     */
    private String[] bubbleLines = new String[100];
    private boolean bubbleLineEnd;
    private int bubblePanelTop;
    private int bubblePanelLeft;
    private int bubblePanelWidth;
    private int bubblePanelHeight;
    private int bubblePadding;
	private int bubbleLineWordWidth;
    private int bubbleTextY;
    private int linesPerBubblePage;
	private int bubbleLineRight;
	/**
	 * Horizontal position of the speaker portrait; drawBubbleTitle moves it 40 pixels per frame
	 * toward its resting x until it gets there.
	 */
	private int trackX;
    private int bubbleNameTop;
    private int bubbleWidth;
    private int bubbleNameBoxHeight;
    private int bubbleMargin;
	private Animation playerAnim;
	private int closeCountdown = 0;
	/**
	 * Tap point id of the previous showBubble call; starting at -1 makes the first bubble with a
	 * positive id count as a new speaker.
	 */
	private int previousTapPointId = -1;
    private int tapPointId;
    private int messageWidth;
	private int limitHeight;
    private int maskY;
	private int showTick;
    private int messageTextX;
    private int messageTextTop;
    private int messagePanelX;
	
	private String bubbleString[];

	/**
	 * While true, updateBubbleLine still advances showTick but ignores keys; showBubble sets it
	 * back to false.
	 */
	private boolean blockInput;
	private boolean waitForKey = false;
	
	private int menuOptionsTop;
	private String menuOptions[];
	private int menuOptionsLeft;
	private int optionSpacing;
    private int optionCount;
    
    private HintBubble(){
    	initAll();
    }
    
	private final void initAll(){
		initBubble();
		initShowMsg();
	}
	
    /**
     * Draw runs before update within each call, so a nextLine() or close() triggered by this
     * frame's key shows on the following paint.
     */
    public final void paint(Graphics g){
		switch (this.state) {
		case STATE_BUBBLE:// 对话框提示（提示对象名称）
			drawBubble(g);
			updateBubbleLine();
			break;
		case STATE_MESSAGE:
			drawMessage(g);// 窗体显示文本（提示文本）
			updateMessage();
			break;
		case STATE_OPTIONS:
			drawOptions(g);// 窗体显示选项（提示选项）
			updateOptions();
			break;
		}
    }

    /**
     * Each call replaces the listener on the shared instance, so only the latest caller's listener
     * is kept.
     */
    public static final HintBubble getInstance(DialogListener lis){
    	if(instance==null)
    		instance = new HintBubble();
    	instance.setListener(lis);
    	return instance;
    }
    
    public final void showBubble(int tapPointId, String speakerName, String body, int bubbleType, int bubbleTypeLineIndex) {
    	this.state = STATE_BUBBLE;
    	this.bubblePadding = 25;
    	// Characters per text row: with charWidth 12 this is (240 - 50) / 12 = 15.
    	this.bubbleLineWordWidth = (240-bubblePadding * 2) / RandomUtil.charWidth;
    	this.tapPointId = tapPointId;
    	this.bubbleName = speakerName.trim();
    	this.bubbleNameTop = this.bubblePanelTop-2;
    	this.bubbleWidth = speakerName.length() * RandomUtil.charWidth+10;
        if (this.tapPointId > 0) {
        	// The portrait is picked from the last decimal digit of tapPointId, e.g. id 23 selects
        	// animations[2]. Ids of zero or less keep the previous playerAnim, and drawBubbleTitle
        	// then skips drawing it.
        	this.playerAnim = GameDrawUtil.animations[(this.tapPointId % 10) - 1];
		}
        
    	this.bubbleType = bubbleType;
    	// Values 1 and 2 put the name box at the right edge and slide the portrait in from x 0; 3
    	// and 4 put the name at x 5 and slide it in from x 240. The slide restarts only when the
    	// tap point id differs from the previous call, so consecutive bubbles of one speaker keep
    	// the portrait where it stopped.
    	switch (bubbleTypeLineIndex) {
    	case 1:
    	case 2:
        	this.bubbleTypeLine = 2;
        	this.bubbleLineRight = 240 - bubbleWidth;
    		if(! isSameBubble() )
    			this.trackX = 0;
    		break;
    	case 3:
    	case 4:
    		this.bubbleTypeLine = 4;
    		this.bubbleLineRight = 5;
    		if(!isSameBubble())
    			this.trackX = 240;
    		break;
        default:
        	// 其他值保留上一次的朝向
        	this.bubbleLineRight = 240 - bubbleWidth;
    		if(! isSameBubble() )
    			this.trackX = 0;
    		break;
    	}
    	// The text must be split before startLines points at chunk 0, and pending input is cleared
    	// so an earlier key press cannot act on the first chunk.
    	splitBody(body);
    	startLines();
    	clearInput();
		setPaused(false);
    }

	private boolean isSameBubble() {
		// Also records the current id, so it must run once per showBubble; each switch branch
		// calls it exactly once.
		boolean issame = previousTapPointId == this.tapPointId;
		previousTapPointId = this.tapPointId;
		return issame;
	}
    
	private final void splitBody(String bodyString) {
		String formatString = GameDrawUtil.parseHighlights(bodyString);
		this.bubbleLineCount = 0;
		int len = formatString.length();
		// Chunk size is one page: 15 characters by 2 rows gives 30, so a 70-character body becomes
		// chunks of 30, 30 and 10 and bubbleLineCount 3. The do-while stores one empty chunk for
		// an empty body, so there is always a chunk 0 to draw.
		int lineTextNum = bubbleLineWordWidth * this.linesPerBubblePage;
		int from = 0;
		int to = 0;
		do {
			to = Math.min(from + lineTextNum, len);
			bubbleLines[this.bubbleLineCount++] = formatString.substring(from, to);
			from = to;
		} while (from < len);
	}
	
	private final void startLines() {
		// Starts at -1 so that nextLine lands on chunk 0 with showTick and bubbleLineEnd reset.
		bubbleLineIndex = -1;
		nextLine();
	}
	
	private final void nextLine() {
		++this.bubbleLineIndex;
		this.showTick = 0;
		this.bubbleLineEnd = false;
	}
	
    public final void setPaused(boolean paused) {
    	this.blockInput = paused;
    }
    
    private final boolean hasMoreLines() {
        // True while a later chunk exists: with 3 chunks, indexes 0 and 1 give true and index 2
        // gives false.
        return this.bubbleLineIndex < this.bubbleLineCount - 1;
    }

	private static final int STATE_BUBBLE = 0;// 对话框提示（提示对象名称）
    private static final int STATE_MESSAGE = 1;//窗体显示文本（提示文本）
    private static final int STATE_OPTIONS = 2;//窗体显示选项（提示选项）
    
    private final void initBubble() {
        try {
            this.bubbleMargin = 80;
            final int textOffset = 2;
            // With fontHeight 16 this is 16*2 + 6 + 4 + 2 - 3 = 41, so the panel spans y 279 to
            // 320.
            final int panelHeight = RandomUtil.fontHeight*2+6+textOffset*2+2-3;
            final int panelLeft = 0;
            this.bubblePanelHeight = panelHeight;
            this.bubblePanelTop = 320-this.bubblePanelHeight;
            this.bubblePanelWidth = 240-panelLeft*2;
            this.bubblePanelLeft = panelLeft;
            // 此时 bubbleNameBoxHeight 尚未赋值
            this.linesPerBubblePage = (this.bubblePanelHeight - this.bubbleNameBoxHeight - 4) / RandomUtil.fontHeight;
            this.bubbleTextY = this.bubblePanelTop + textOffset;
            this.bubbleNameBoxHeight = RandomUtil.fontHeight + 4;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private final void drawBubble(final Graphics g) {
        drawBubbleBg(g);
        drawBubbleTitle(g);
        drawBubbleLine(g);
    }
    
    private final void drawBubbleBg(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, bubblePanelTop, 240, bubblePanelHeight);
        // The name box is filled black and then outlined, just above the panel at the x chosen by
        // showBubble.
        g.fillRect(this.bubbleLineRight-5, this.bubbleNameTop - RandomUtil.fontHeight - 2, bubbleWidth, this.bubbleNameBoxHeight);
    	g.setColor(0xacd1ab);
        g.drawRect(this.bubbleLineRight-5, this.bubbleNameTop - RandomUtil.fontHeight - 2, bubbleWidth, this.bubbleNameBoxHeight);
        UiRenderer.drawBevelBox(g, 1, bubblePanelTop, 240 - 5, 320-bubblePanelTop - 3);
    }
    
    private final void drawBubbleTitle(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (tapPointId > 0) {
			switch (this.bubbleTypeLine) {
			case 4:
				// Slides left 40 pixels per frame and clamps at 240 minus the portrait width; with
				// width 60, trackX goes 240, 200, 180 and then stays.
				if (this.trackX > 240-this.playerAnim.width) {
					this.trackX -= 40;
					this.trackX = Math.max(this.trackX, 240-this.playerAnim.width);
				}
				this.playerAnim.draw(g, this.trackX, this.bubblePanelTop-this.playerAnim.height-2, this.bubbleType, 0, 0);
				break;
			case 2:
				// Mirror of the case above from the left: with width 60, trackX goes 0, 40, 60 and
				// then stays. The frame argument has its top bit set here but not in case 4.
				if (this.trackX < this.playerAnim.width) {
					this.trackX += 40;
					this.trackX = Math.min(this.trackX, this.playerAnim.width);
				}
				this.playerAnim.draw(g, this.trackX, this.bubblePanelTop-this.playerAnim.height-2, this.bubbleType|0x80000000, 0, 0);
				break;
			}
        }
		// Every branch draws the name the same way, anchored bottom-left at bubbleNameTop.
		switch (this.bubbleTypeLine) {
		case 2:
	        g.setClip(0, 0, 240, 320);
	        g.setColor(0xfc8c04);
	        g.drawString(this.bubbleName, bubbleLineRight, this.bubbleNameTop, Graphics.LEFT | Graphics.BOTTOM);
			break;
		case 4:
	        g.setClip(0, 0, 240, 320);
	        g.setColor(0xfc8c04);
	        g.drawString(this.bubbleName, bubbleLineRight, this.bubbleNameTop, Graphics.LEFT | Graphics.BOTTOM);
			break;
		default:
	        g.setClip(0, 0, 240, 320);
	        g.setColor(0xfc8c04);
	        g.drawString(this.bubbleName, bubbleLineRight, this.bubbleNameTop, Graphics.LEFT | Graphics.BOTTOM);
			break;
		}
    }
    
    private final void drawBubbleLine(final Graphics g) {
		final int leftEdge = bubblePadding;
		switch (this.bubbleTypeLine) {
		case 1:
            // drawHighlightedText reports whether the chunk is fully shown, and that flag is what
            // lets key 16 in updateBubbleLine move on.
            this.bubbleLineEnd = GameDrawUtil.drawHighlightedText(g, leftEdge, 179 - (320 - this.bubbleTextY), RandomUtil.charWidth, RandomUtil.fontHeight, this.bubbleLines[this.bubbleLineIndex], showTick, this.bubbleLineWordWidth, 0xffffff, bubbleLineIndex);
			break;
		case 2:
            this.bubbleLineEnd = GameDrawUtil.drawHighlightedText(g, leftEdge, this.bubbleTextY, RandomUtil.charWidth, RandomUtil.fontHeight, this.bubbleLines[this.bubbleLineIndex], showTick, this.bubbleLineWordWidth, 0xffffff, bubbleLineIndex);
			break;
		case 3:
            this.bubbleLineEnd = GameDrawUtil.drawHighlightedText(g, leftEdge, 179 - (320 - this.bubbleTextY), RandomUtil.charWidth, RandomUtil.fontHeight, this.bubbleLines[this.bubbleLineIndex], showTick, this.bubbleLineWordWidth, 0xffffff, bubbleLineIndex);
			break;
		case 4:
            this.bubbleLineEnd = GameDrawUtil.drawHighlightedText(g, leftEdge, this.bubbleTextY, RandomUtil.charWidth, RandomUtil.fontHeight, this.bubbleLines[this.bubbleLineIndex], showTick, this.bubbleLineWordWidth, 0xffffff, bubbleLineIndex);
			break;
		default:
            this.bubbleLineEnd = GameDrawUtil.drawHighlightedText(g, leftEdge, this.bubbleTextY, RandomUtil.charWidth, RandomUtil.fontHeight, this.bubbleLines[this.bubbleLineIndex], showTick, this.bubbleLineWordWidth, 0xffffff, bubbleLineIndex);
			break;
		}
    }
    
    private final void updateBubbleLine() {
        // showTick grows every frame, even while input is blocked, and is passed to
        // drawHighlightedText along with the current chunk.
        ++this.showTick;
		if (this.blockInput) {
			return;
		}
        final int key = GameController.getKeyCode();
        // Input is cleared right after it is read, so one press acts only once.
        clearInput();
        switch (key) {
	        case 16: {
                // A press on an unfinished chunk only adds 5 ticks. Once drawHighlightedText has
                // reported the chunk done, a press moves to the next chunk, or closes the dialog
                // after the last one.
                this.showTick += 5;
                if (bubbleLineEnd) {
	                if (hasMoreLines()) {
	                	nextLine();
	                	break;
	                }
	                close();
                }
	            break;
	        }
        }
    }
    
	private final void initShowMsg() {
		limitHeight = 30;
        messageWidth = 240;
        messagePanelX = 120;
        maskY = 160 - limitHeight / 2;
        messageTextX = 120;
        // Shift binds more loosely than subtraction, so this is (320 - fontHeight) / 2, e.g. 152
        // for fontHeight 16.
        messageTextTop = 320 - RandomUtil.fontHeight >> 1;
	}
    
    /**
     * closeDelay > 0 auto-closes after that many frames; 0 or less waits for key 16. Lines wrap 4
     * characters narrower than the screen.
     */
    public final void showBubbleStr(final String str, final int closeDelay) {
		// With charWidth 12, lines wrap at 240 / 12 - 4 = 16 characters.
		this.bubbleString = RandomUtil.splitLines(str, (240 - 4 * RandomUtil.charWidth) / RandomUtil.charWidth);
		// The box height is one row of fontHeight + 1 per line plus a fontHeight margin, centred
		// on y 160. With fontHeight 16 and 3 lines this gives height 67, maskY 127 and the first
		// text row at 135.
		limitHeight = (RandomUtil.fontHeight + 1) * bubbleString.length + RandomUtil.fontHeight;
        maskY = 160 - limitHeight / 2;
        messageTextTop = maskY + RandomUtil.fontHeight / 2;
        GameDrawUtil.applyDarkFill();
		this.closeCountdown = closeDelay;
		if(closeDelay<=0) {
			this.waitForKey = true;
		}else{
			waitForKey = false;
		}
		this.state = STATE_MESSAGE;
		clearInput();
    }
    
    private final void drawMessage(final Graphics g) {
    	g.setClip(0, 0, 240, 320);
        GameDrawUtil.drawFramedPanel(g,maskY, limitHeight);
        g.setColor(16777215);
		for (int i = 0; i < bubbleString.length; ++i) {
	        g.drawString(bubbleString[i], messageTextX, messageTextTop + i * (RandomUtil.fontHeight + 1),Graphics.HCENTER | Graphics.TOP);
		}
    }
    
	private final void updateMessage() {
		final int key = GameController.getKeyCode();
		clearInput();
		// The key is read and discarded every frame, even in countdown mode.
		if(waitForKey){
			if (key == 16){
				close();
			}
        }else if(--closeCountdown < 0){
			closeCountdown = 0;
			close();
        }
    }
    /**
     * 显示菜单选项 options: 选项列表，optionCount: 选项数量
     */
	public void showOptions(String[] options, int optionCount) {
		this.state = STATE_OPTIONS;
		// optionCount must not exceed options.length, since drawOptions indexes menuOptions up to
		// it.
		this.optionCount = optionCount;
		this.menuOptionsLeft = 120;
        menuOptionsTop = 100;
        optionSpacing = 20;
        this.menuOptions = options;
        GameDrawUtil.applyDarkFill();
	}

	/**
     * 绘制选项列表
     */
    private void drawOptions(Graphics g) {
        // Each option is drawn centred at x 120, rows 20 pixels apart from y 100, over a frame
        // that starts 5 pixels higher.
        GameDrawUtil.drawFramedPanel(g, menuOptionsTop - 5, optionCount * RandomUtil.fontHeight + 10);
        for (int i = 0; i < optionCount; i++) {
        	RandomUtil.drawText(g, menuOptions[i], menuOptionsLeft, menuOptionsTop + i *optionSpacing, Graphics.TOP | Graphics.HCENTER,
        			0, 0xffffff);
        }
    }
	private void updateOptions() {
		// A fire press closes the dialog; input is cleared every frame whether or not fire was
		// pressed.
		if (GameController.isFirePressed()) {
			close();
		}
		GameController.clearInput();//清空输入
	}
    
}
