/*
 * Runs a single-threaded screen state machine for the front end of the game, outside play itself.
 * paint dispatches on screenState once per frame, and each draw method both renders and polls
 * input through GameController, so input is handled during painting. Start-up runs in this order:
 * the logo player (27), the logo step (0), loading (1), the sound prompt (11), the scripted intro
 * (2), and then the main menu (3). From the menu the code reaches help, about, sound settings, the
 * save-slot list, a more-games page and quit confirmation. Most paths come back to the menu
 * through switchScreen(3). Scene loading (4) hands control back to the host once its progress bar
 * fills.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSheet;
import module.utils.ResourceUtil;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.util.RandomUtil;
import rpg.extend.gLogo.LogoListener;
import rpg.extend.gLogo.LogoPlayer;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.FloatingSprite;
import rpg.extend.gameUtils.UiRenderer;

public class GameScreen implements ChoiceListener, LogoListener {
	/**
	 * 0 creates the logo player and 1 renders it until it reports finished.
	 */
	private int logoPhase;
	private LogoPlayer logoScreen;
	/**
	 * Used as the drawLogo stage, and also overwritten by updateLoadProgress with the current
	 * loadProgress, so both paths share it.
	 */
	private int logoStage;
	private int loadProgress;
	/**
	 * The value paint switches on; values with no case in paint draw nothing.
	 */
	private int screenState;
	GameController host;
	/**
	 * When true, declining on the quit screen hands control to the host instead of returning to
	 * the menu; the menu's quit entry clears it.
	 */
	public static boolean quitFromGame;
	private long nowMillis;
	private long startMillis;
	private static Image[] logoImages;
	private int menuIndex;
	private boolean toggleOn;
	private int toggleX;
	private int toggleY;
	private int toggleWidth;
	private GameDialog activeDialog;
	private static final String[] choiceLabels;
	public static boolean debugAll;
	private int endingStep;
	private static String[] settingNames;
	public static int[] settingValues;
	/**
	 * Set by initDebugSettings and cleared only when every debug value is still zero on leaving
	 * that screen.
	 */
	public static boolean settingsActive;
	public static boolean settingsSaved;
	private int selectedSetting;
	private int digitCount;
	private int labelX;
	private int rowY;
	public static boolean settingsOpen;
	public static boolean startupDone;
	/**
	 * Filled by GameDrawUtil.loadTextHeader. Index 0 is compared with index 1 for paging, index 1
	 * is the page step, and indexes 3 and 4 are passed to drawPagedText.
	 */
	private static int[] textParams;
	private int textOffset;
	private String textContent;
	private String title;
	public int screenTimer;
	private int dotCount;
	/**
	 * Holds the last eight recorded direction codes for checkCheatCode; keyCount is the next free
	 * index.
	 */
	private int[] keyBuffer;
	private int keyCount;
	private Font font;
	private int panelRight;
	private int labelWidth;
	private int panelBottom;
	private int gapWidth;
	private int subMode;
	public static final String[] panelTitles;
	private String[] tabLabels;
	private int tabsX;
	private int captionY;
	private int selectedSlot;
	private int panelX;
	private int listTop;
	private int rowWidth;
	private int rowHeight;
	private int rowGap;
	private static String[] dialogLines;
	private static int[] spriteFrames;
	private static int[] spriteIds;
	private SpriteSheet[] spriteSets;
	private static int[][] spriteCoords;
	/**
	 * Index of the intro sprite currently being revealed; it also selects the matching
	 * spriteCoords, spriteSets and spriteFrames entries.
	 */
	private int spriteIndex;
	private Animation animation;
	private int stepSize;
	private int counter;
	public static Image snowBigImage;
	public static Image snowMidImage;
	public static Image snowSmallImage;
	private int sceneStep;
	/**
	 * Fixed pool of up to 20 particles, filled in order by spawnParticle and drawn by
	 * drawParticles.
	 */
	private FloatingSprite[] spriteBuffer;
	private int particleCount;
	private int spawnTimer;
	private int revealHeight;
	private int revealStep;
	private String[] storyLines;
	private int fadeLevel;
	private int fadeSpeed;
	/**
	 * Overlay level used by fadeInDialog: it falls from 100 to 0, holds, then climbs back to 100.
	 */
	private int dialogPos;
	private int dialogStep;
	private int blinkCount;
	/**
	 * Alpha for the sprite being faded in by animateSprite, clamped at 255.
	 */
	private int flashAlpha;
	private int alphaStep;
	private int holdFrames;
	private Image otherImage1;
	private Image otherImage;
	/**
	 * logoX and centerX both start at 120 and move apart by slideSpeed each frame in
	 * drawOtherSlide.
	 */
	private int logoX;
	private int centerX;
	private int slideSpeed;
	/**
	 * Vertical position of the storm animation; it starts at 320 and moves up by stormStep each
	 * frame.
	 */
	private int stormY;
	private int stormStep;
	private int frame;
	private int fadeY;
	private int fadeStep;
	private Image backgroundImage;
	private SpriteSheet menuSprites;
	private static final int[] menuFrames;
	private int selectorWidth;
	private int selectorY;
	private static final String[] moreGamesLines;
	private static final String[] moreGamesPrompt;
	private static final String[] confirmLabels;
	Image closingImage;

	/**
	 * Only sets per-instance counters and buffers; the intro assets are loaded later by
	 * resetStoryState and the menu assets by loadStartAssets.
	 */
	public GameScreen(GameController controller) {
		this.endingStep = 0;
		this.dotCount = 0;
		this.keyBuffer = new int[8];
		this.keyCount = 0;
		this.subMode = 0;
		this.selectedSlot = 0;
		this.spriteIndex = 0;
		this.spriteBuffer = new FloatingSprite[20];
		this.particleCount = 0;
		this.spawnTimer = 0;
		this.host = controller;
		this.logoStage = 0;
		// Start-up begins with the logo player screen, drawLogoSequence.
		this.screenState = 27;
		this.font = Font.getFont(0, 0, 8);
	}

	final public void paint(Graphics g) {
		switch (screenState) {
		case 0:
			drawLogo(g);
			break;
		case 1:
			drawLoading(g);
			break;
		case 2:
			drawIntro(g);
			break;
		case 3:
			drawMainMenu(g);
			break;
		case 4:
			drawSceneLoading(g);
			break;
		case 5:
			drawIdle(g);
			break;
		case 6:
			drawTransition(g);
			break;
		case 7:
			drawDefeatPrompt(g);
			break;
		// Help (9) and about (10) share drawHelp. handleCancel runs after it and clears input, so
		// any key drawHelp read is used up in the same frame.
		case 9:
			drawHelp(g);
			handleCancel();
			break;
		case 10:
			drawHelp(g);
			handleCancel();
			break;
		case 11:
			drawSoundPrompt(g);
			break;
		case 12:
			drawStartBackground(g);
			drawToggleScreen(g);
			break;
		case 13:
			drawQuitConfirm(g);
			break;
		case 14:
			drawSettingsPlaceholder(g);
			break;
		case 16:
			drawEmptySlot(g);
			break;
		case 18:
			drawDebugSettings(g);
			break;
		case 19:
			drawStartBackground(g);
			drawSaveSlots(g);
			handleSaveInput();
			break;
		case 20:
			drawEnding(g);
			break;
		case 27:
			drawLogoSequence(g);
			break;
		case 28:
			drawClosingScreen(g);
			break;
		case 29:
			drawMoreGamesPrompt(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the screen each frame. Step 0 scrolls the closing text until the helper reports it
	 * has finished; step 1 shows the end caption and waits for back.
	 */
	public void drawEnding(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		switch (endingStep) {
		case 0:
			mainloop: {
				boolean isRoll;
				isRoll = GameDrawUtil.drawScrollingText(g, "虽然击败了蚩尤，天下暂时恢复了太平，但是事情远远没有结束。轩辕敬重蚩尤之魂，发展自己的势力，最终将九黎教与黄夏部族合并，欲与炎帝决战。炎黄之战蓄势待发，天下苍生又将面临一场浩劫！欲知后事发展，敬请期待续作！", 20, 106, 106, 0x37bfa7);
				if (isRoll) {
					endingStep = 1;
				}
			}
			break;
		case 1:
			g.setColor(0x37bfa7);
			g.drawString("恭喜通关", 120, 106, Graphics.TOP | Graphics.HCENTER);
			g.drawString("退出", 240, 315, Graphics.BOTTOM | Graphics.RIGHT);
			// Going back resets endingStep so the scroll starts over next time this screen is
			// shown.
			if (GameController.isBackPressed()) {
				switchScreen(3);
				endingStep = 0;
			}
			break;
		default:
			break;
		}
	}

	private void drawEmptySlot(Graphics g) {
	}

	/**
	 * Draws the title menu and its selector, then either paints an open dialog, which takes all
	 * input, or moves the cursor and acts on the choice.
	 */
	private void drawMainMenu(Graphics g) {
		// The key is polled before clearKeys() below, which would otherwise discard it.
		int rawKey = InputManager.getInstance().getKeyState();
		drawTitleMenu(g);
		drawMenuSelector(g, selectorWidth, selectorY);
		if (activeDialog != null) {
			activeDialog.paint(g);
		} else {
			// The confirm soft key and key code 16 both select the highlighted entry.
			if (GameController.isConfirmSoftKeyPressed()) {
				menuChoiceAt(menuIndex);
			}
			// Must match the length of menuFrames, because drawTitleMenu indexes it with
			// menuIndex. Key 1 moves up and wraps 0 to 6, and key 2 moves down and wraps 6 to 0.
			int menuCount = 7;
			InputManager.getInstance().clearKeys();
			switch (rawKey) {
			case 1:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuCount - 1;
				}
				break;
			case 2:
				menuIndex++;
				if (menuIndex >= menuCount) {
					menuIndex = 0;
				}
				break;
			case 16:
				menuChoiceAt(menuIndex);
			default:
				break;
			}
		}
	}

	/**
	 * Resets the draw state and moves to the scene loading screen (state 4).
	 */
	private final void startNewGame() {
		GameDrawUtil.resetState();
		showSceneLoading();
	}

	/**
	 * Entries 1, 3 and 6 assign screenState directly, so they skip the side effects of
	 * switchScreen. Entry 0 asks through a dialog only when a save exists; otherwise it starts a
	 * new game at once.
	 */
	private final void menuChoiceAt(int choice) {

		switch (choice) {
		case 0:
			if (GameDrawUtil.hasAnySave()) {
				activeDialog = GameDialog.getInstance(this);
				activeDialog.showMessage("是否载入存档？", choiceLabels);
			} else {
				startNewGame();
			}
			break;
		case 1:
			screenState = 19;
			UiRenderer.init();
			openLoadList();
			break;
		case 2:
			switchScreen(29);
			RandomUtil.resetInput();
			break;
		case 3:
			screenState = 12;
			openSettings();
			break;
		case 4:
			switchScreen(9);
			break;
		case 5:
			switchScreen(10);
			break;
		case 6:
			screenState = 13;
			RandomUtil.resetInput();
			quitFromGame = false;
			break;
		}
	}

	/**
	 * Every value starts at zero so that appendDigit can treat the first digit as the whole value.
	 * rowY spreads the rows evenly: with a lineHeight of 20 and 11 names, it is (320 - 220) / 12 =
	 * 8.
	 */
	private void initDebugSettings() {
		settingsOpen = true;
		screenState = 18;
		settingsActive = true;
		settingsSaved = false;
		labelX = 10;
		rowY = (320 - (settingNames.length * RandomUtil.lineHeight)) / (settingNames.length + 1);
		selectedSetting = 0;
		settingValues = new int[settingNames.length];
		for (int i = 0; i < settingNames.length; i++) {
			settingValues[i] = 0;
		}
		digitCount = 0;
	}

	/**
	 * Draws eight rows, inverting the colours of the selected one, then handles one key per frame:
	 * 262144 moves to the next field, 524288 leaves, and any digit key edits the value.
	 */
	private void drawDebugSettings(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		for (int i = 0; i < 8; i++) {
			if (selectedSetting == i) {
				RandomUtil.drawText(g, settingNames[i], labelX, (rowY + (i * RandomUtil.lineHeight)), 0x10 | Graphics.LEFT, 0xffffff,
						0x000000);
				RandomUtil.drawText(g, String.valueOf(settingValues[i]), 240 - labelX, (rowY + (i * RandomUtil.lineHeight)), 0x10 | Graphics.RIGHT, 0xffffff,
						0x000000);
			} else {
				RandomUtil.drawText(g, settingNames[i], labelX, (rowY + (i * RandomUtil.lineHeight)), 0x10 | Graphics.LEFT, 0x000000,
						0xffffff);
				RandomUtil.drawText(g, String.valueOf(settingValues[i]), 240 - labelX, (rowY + (i * RandomUtil.lineHeight)), 0x10 | Graphics.RIGHT, 0x000000,
						0xffffff);
			}
		}
		RandomUtil.drawText(g, "下一项", 2, 318, 0x20 | Graphics.LEFT, 0xffffff, 0x000000);
		RandomUtil.drawText(g, "继续", 238, 318, 0x20 | Graphics.RIGHT, 0xffffff, 0x000000);
		int key = GameController.getKeyCode();
		switch (key) {
		case 262144:
			selectedSetting++;
			// The selection wraps from 7 back to 0, and a new field restarts digit entry.
			if (selectedSetting > 7) {
				selectedSetting = 0;
			}
			digitCount = 0;
			GameController.clearInput();
			break;
		case 524288:
			// This finds the first non-zero value. Only when every value is still zero are the
			// settings switched off and marked saved. Any non-zero value leaves settingsActive,
			// and so isDebugSettingsActive, true.
			int i = 0;
			for (; (i < settingValues.length) && (settingValues[i] == 0); i++) {
			}
			if (i >= settingValues.length) {
				settingsActive = false;
				settingsSaved = true;
			}
			startNewGame();
			GameController.clearInput();
			break;
		default:
			appendDigit(keyToDigit(key));
			GameController.clearInput();
			break;
		}
	}

	/**
	 * Builds a value of up to three digits. For keys 1, 2 and 3 the value goes 1, 12, 123; a
	 * fourth digit makes 1234, which pushes digitCount past 3 and resets the value to 0.
	 */
	private void appendDigit(int digit) {
		if (digit < 0) {
			return;
		} else {
			// The first digit after a field change is added to the current value without shifting.
			// The value starts at 0 from initDebugSettings, so it simply becomes that digit.
			if (digitCount > 0) {
				settingValues[selectedSetting] *= 10;
			}
			settingValues[selectedSetting] += digit;
			digitCount++;
			if (digitCount > 3) {
				digitCount = 0;
				settingValues[selectedSetting] = 0;
			}
		}
	}

	/**
	 * Maps input key codes to digits 0 to 9. Unmapped codes give -1, which appendDigit ignores.
	 * The codes 1, 2, 4 and 8 that move cursors on other screens type digits here.
	 */
	private int keyToDigit(int key) {
		switch (key) {
		case 1:
			return 4;
		case 2:
			return 6;
		case 4:
			return 2;
		case 8:
			return 8;
		case 16:
			return 5;
		case 512:
			return 0;
		case 1024:
			return 1;
		case 4096:
			return 3;
		case 32768:
			return 7;
		case 131072:
			return 9;
		default:
			break;
		}
		return -1;
	}

	final public void drawLogo(Graphics g) {
		// the stage is forced to 4, so the splash images are skipped
		logoStage = 4;
		// Stage 4 fills black and calls restartGame, which moves screenState to 1, so the loading
		// screen is drawn on the next frame.
		if (logoStage == 0) {
			loadLogoImages();
			logoStage++;
			startMillis = System.currentTimeMillis();
		} else if (logoStage == 1) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImages[0], 240 / 2, (320 - logoImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - startMillis > 1700) {
				logoStage++;
				startMillis = System.currentTimeMillis();
				logoImages[0] = null;
			}
		} else if (logoStage == 2) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImages[1], 6, 6, Graphics.LEFT | Graphics.TOP);
			g.drawImage(logoImages[2], 240 / 2, (320 - logoImages[2].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(155, 166, 173);
			g.drawString("星辰网络代理发行", 240 / 2, (320 - logoImages[2].getHeight()) / 2 + logoImages[2].getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - startMillis > 1700) {
				logoStage++;
				startMillis = System.currentTimeMillis();
				logoImages[1] = null;
				logoImages[2] = null;
			}
		} else if (logoStage == 3) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImages[3], 240 / 2, (320 - logoImages[3].getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - startMillis > 1700) {
				logoStage++;
				logoImages[3] = null;
			}
		} else if (logoStage == 4) {
			RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
			restartGame();
		}
	}

	/**
	 * Loads one image per logoImages entry from a single resource by index. A failed load is
	 * printed and leaves that entry as it was.
	 */
	private final void loadLogoImages() {
		for (int i = 0; i < logoImages.length; i++) {
			try {
				logoImages[i] = ResourceUtil.loadImage("/res/logo.bin", i);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on every loading frame. Nothing happens until host.loadResources() returns true;
	 * after that the menu graphics and animations are loaded once and the screen moves on to the
	 * sound prompt.
	 */
	private void loadStartAssets() {
		if (host.loadResources()) {
			GameDrawUtil.loadResources();
			try {
				backgroundImage = Image.createImage("/res/startBK.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			menuSprites = SpriteSheet.load(85);
			for (int i = 5; i < 19; i++) {
				Animation.load("/res/ani.bin", i, 1);
			}
			enterSoundPrompt();
			return;
		}
	}

	private final void enterSoundPrompt() {
		menuIndex = 0;
		GameController.clearInput();
		// The intro reads spriteCoords, spriteSets and the images set here, so this must happen
		// before the sound prompt switches to screen 2.
		resetStoryState();
		switchScreen(11);
	}

	/**
	 * textParams is filled from string entry 0 for help; initAbout uses entry 1. Both reset the
	 * page offset to 0.
	 */
	public void initHelp() {
		title = "帮助";
		captionY = 45;
		textContent = GameDrawUtil.loadTextHeader("/res/string.bin", 0, textParams);
		textOffset = 0;
		UiRenderer.init();
	}

	final public void drawHelp(Graphics g) {
		drawStartBackground(g);
		UiRenderer.drawPanel(g, false);
		UiRenderer.drawTitleBar(g, captionY, title);
		// Page numbers appear only when the text is longer than one page. With textParams {25, 10,
		// ...}, offsets 0, 10 and 20 show 1/3, 2/3 and 3/3.
		if (textParams[0] > textParams[1]) {
			int curPage = textOffset / textParams[1] + 1;
			int totalPages = textParams[0] / textParams[1] + 1;
			StringBuffer stringbuffer = new StringBuffer().append(curPage).append("/").append(totalPages);
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.drawString(stringbuffer.toString(), 240 / 2, 320 - RandomUtil.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		boolean lastPage = RandomUtil.drawPagedText(g, textContent, textOffset, textParams[1], 240 / 2, textParams[3], textParams[4], Graphics.TOP | Graphics.HCENTER);
		int key = GameController.getKeyCode();
		// Key 8 moves forward only while drawPagedText reports that this is not the last page; key
		// 4 moves back only while the offset is above 0.
		if (key == 8) {
			if (!lastPage) {
				textOffset += textParams[1];
			}
		} else if (key == 4) {
			if (textOffset > 0) {
				textOffset -= textParams[1];
			}
		}
	}

	private void handleCancel() {
		if (GameController.isBackPressed()) {
			switchScreen(3);
		}
		GameController.clearInput();
	}

	public void initAbout() {
		title = "关于";
		textContent = GameDrawUtil.loadTextHeader("/res/string.bin", 1, textParams);
		textOffset = 0;
		captionY = 45;
		UiRenderer.init();
	}

	private final void resetScreenTimer() {
		screenTimer = 0;
		resetProgress();
	}

	/**
	 * The dot count cycles from 0 to 6. With a charWidth of 12, the first dot sits at 120 + 30 =
	 * 150 and each next dot 6 px further right.
	 */
	private void drawLoading(Graphics g) {
		dotCount++;
		if (dotCount > 6) {
			dotCount = 0;
		}
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		g.setColor(0xffffff);
		g.drawString("加载数据中", (240 / 2), 240, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < dotCount; i++) {
			g.drawString(".", (240 / 2) + (RandomUtil.charWidth * 5 / 2) + (i * RandomUtil.charWidth / 2), 240, Graphics.TOP | Graphics.LEFT);
		}
		loadStartAssets();
	}

	/**
	 * Each step calls a helper that returns true when its effect has finished. Even steps from 2
	 * to 8 fade in sprite spriteIndex over the ones already shown. Odd steps from 3 to 7 show a
	 * caption 5 px below that sprite and then advance spriteIndex. Steps 9 to 16 fade to black,
	 * show captions, reveal the last sprite, run the storm, show a two-line caption, slide the
	 * image apart and fade into the menu.
	 */
	private void drawIntro(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		switch (sceneStep) {
		case 0:
			if (scrollText(g, 0x37bfa7)) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 1:
			if (fadeInDialog(g, (240 / 2), 140, dialogLines[0], null)) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 2:
			if (animateSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex])) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 3:
			drawSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex]);
			if (fadeInDialog(g, (240 / 2), spriteCoords[spriteIndex][1] + spriteSets[spriteIndex].getHeight(spriteFrames[spriteIndex]) + 5, dialogLines[1], null)) {
				sceneStep++;
				spriteIndex++;
			}
			drawParticles(g);
			break;
		case 4:
			for (int i = 0; i < spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			if (animateSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex])) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 5:
			for (int i = 0; i <= spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			if (fadeInDialog(g, (240 / 2), spriteCoords[spriteIndex][1] + spriteSets[spriteIndex].getHeight(spriteFrames[spriteIndex]) + 5, dialogLines[2], null)) {
				sceneStep++;
				spriteIndex++;
			}
			drawParticles(g);
			break;
		case 6:
			for (int i = 0; i < spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			if (animateSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex])) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 7:
			for (int i = 0; i <= spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			if (fadeInDialog(g, (240 / 2), spriteCoords[spriteIndex][1] + spriteSets[spriteIndex].getHeight(spriteFrames[spriteIndex]) + 5, dialogLines[3], null)) {
				sceneStep++;
				spriteIndex++;
			}
			drawParticles(g);
			break;
		case 8:
			for (int i = 0; i < spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			if (animateSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex])) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 9:
			for (int i = 0; i <= spriteIndex; i++) {
				drawSprite(g, spriteCoords[i][0], spriteCoords[i][1], spriteSets[i], spriteFrames[i]);
			}
			// counter rises by stepSize (20) each frame, so this fade takes five frames to reach
			// 100.
			counter += stepSize;
			GameDrawUtil.setFill(0x000000, counter, 1);
			GameDrawUtil.drawBufferA(g, 0, 0, 240, 320);
			drawParticles(g);
			if (counter >= 100) {
				counter = 0;
				sceneStep++;
				spriteIndex++;
			}
			break;
		case 10:
			if (fadeInDialog(g, (240 / 2), 140, dialogLines[4], null)) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 11:
			if (fadeInDialog(g, (240 / 2), 140, dialogLines[5], null)) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 12:
			if (animateSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex])) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 13:
			drawSprite(g, spriteCoords[spriteIndex][0], spriteCoords[spriteIndex][1], spriteSets[spriteIndex], spriteFrames[spriteIndex]);
			// Blacks out everything from just above the storm down to the bottom of the screen,
			// using the storm position from before drawStorm moves it.
			RandomUtil.fillRect(g, 0, stormY - 15, 240, 320 - stormY, 0x000000);
			if (drawStorm(g)) {
				sceneStep++;
			}
			drawParticles(g);
			break;
		case 14:
			drawParticles(g);
			if (fadeInDialog(g, (240 / 2), 140, dialogLines[6], dialogLines[7])) {
				sceneStep++;
			}
			break;
		case 15:
			if (drawOtherSlide(g)) {
				sceneStep++;
			}
			break;
		case 16:
			// The menu is drawn under the fade-out. releaseAssets does not touch menuSprites or
			// backgroundImage, so the menu still has its graphics afterwards.
			drawTitleMenu(g);
			if (drawFadeOut(g)) {
				releaseAssets();
				screenState = 3;
			}
			break;
		default:
			break;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("跳过", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
		// Skipping is possible from any step before the intro has ended. It frees the intro
		// assets, so the intro needs resetStoryState (via enterSoundPrompt) before it can run again.
		if (screenState != 3 && GameController.isBackPressed()) {
			releaseAssets();
			screenState = 3;
		}
	}

	private void drawSettingsPlaceholder(Graphics g) {
	}

	/**
	 * The host loading step runs before drawProgressBar advances the percentage.
	 */
	private void drawSceneLoading(Graphics g) {
		drawStartBackground(g);
		drawMenuHeader(g, 80);
		host.updateLoading();
		drawProgressBar(g);
	}

	/**
	 * Progress rises by 2 per frame, so it fills in 50 frames. At 100 it hands the host state 1,
	 * picks sound 1 when the first party stat is above 5 and sound 3 otherwise, and clears pending
	 * input.
	 */
	private void updateLoadProgress() {
		loadProgress += 2;
		if (loadProgress >= 100) {
			loadProgress = 100;
			host.setState(1);
			if (GameData.getInstance().getPartyStats()[0] > 5) {
				RandomUtil.playSound(1, -1);
			} else {
				RandomUtil.playSound(3, -1);
			}
			host.resetLoading();
			GameController.clearInput();
		}
		logoStage = loadProgress;
	}

	public void resetProgress() {
		loadProgress = 0;
		logoStage = 0;
	}

	/**
	 * Centers frame 37 as the bar frame, then draws frame 36 clipped to a share of its width. With
	 * a width of 160 at 50 percent, 80 px are shown.
	 */
	final private void drawProgressBar(Graphics g) {
		int x = (240 - GameDrawUtil.digitSprites.getFrameWidth(37)) / 2;
		int y = 270;
		updateLoadProgress();
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString(host.getRegionName(), 240 / 2, 40, Graphics.TOP | Graphics.HCENTER);
		GameDrawUtil.digitSprites.drawFrame(g, x, y, 37, 0);
		GameDrawUtil.digitSprites.drawFrameClipped(g, x + 40, y + 8, 36, 0, 0, x + 40, y + 8, GameDrawUtil.digitSprites.getFrameWidth(36) * loadProgress / 100, GameDrawUtil.digitSprites.getFrameHeight(36));
	}

	private void drawQuitConfirm(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		RandomUtil.drawText(g, "是否退出", 240 / 2, 160,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		final int rowPos = 318;
		RandomUtil.drawText(g, "是", 2, rowPos, 0x20 | Graphics.LEFT, 0xffffff, 0x000000);
		RandomUtil.drawText(g, "否", 238, rowPos, 0x20 | Graphics.RIGHT, 0xffffff, 0x000000);
		if (GameController.isFirePressed()) {
			switchScreen(28);
		} else if (GameController.isBackPressed()) {
			// quitFromGame is cleared when this screen is entered from the menu, so back returns
			// to the menu unless the flag is set in between.
			if (quitFromGame) {
				host.setState(1);
				RandomUtil.stopAllSound();
			} else {
				switchScreen(3);
			}
		}
		GameController.clearInput();
	}

	/**
	 * Fire opens the save-slot list and back returns to the menu. Input is cleared each frame
	 * either way.
	 */
	final private void drawDefeatPrompt(Graphics g) {
		drawStartBackground(g);
		RandomUtil.drawText(g, "您已战败，是否读取存档？", 240 / 2, 130,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xa06811);
		RandomUtil.drawText(g, "是", 3, 317, 0x20 | Graphics.LEFT, 0xffffff, 0xa06811);
		RandomUtil.drawText(g, "否", 237, 317, 0x20 | Graphics.RIGHT, 0xffffff, 0xa06811);
		if (GameController.isFirePressed()) {
			switchScreen(19);
			openLoadList();
		}
		if (GameController.isBackPressed()) {
			switchScreen(3);
		}
		GameController.clearInput();
	}

	/**
	 * State 6 only redirects to scene loading, which resets the progress bar.
	 */
	private void drawTransition(Graphics g) {
		showSceneLoading();
	}

	private void drawToggleScreen(Graphics g) {
		drawToggles(g);
		handleToggles();
	}

	// key sequence that opens the debug settings screen
	private boolean checkCheatCode() {
		if (GameController.getKeyCode() == 0x100) {
			for (int i = 0; i < keyBuffer.length; i++) {
				keyBuffer[i] = 0;
			}
			keyCount = 0;
		}
		// Once the buffer is full this returns before clearInput, leaving the input for the
		// caller.
		if (keyCount >= keyBuffer.length) {
			return false;
		}
		switch (GameController.getKeyCode()) {
		case 0x1:
			keyBuffer[keyCount++] = 3;
			break;
		case 0x2:
			keyBuffer[keyCount++] = 4;
			break;
		case 0x4:
			keyBuffer[keyCount++] = 2;
			break;
		case 0x8:
			keyBuffer[keyCount++] = 1;
			break;
		default:
			break;
		}
		GameController.clearInput();
		if ((keyBuffer[0] == 1) && (keyBuffer[1] == 1)
				&& (keyBuffer[2] == 2)
				&& (keyBuffer[3] == 2)
				&& (keyBuffer[4] == 3)
				&& (keyBuffer[5] == 3)
				&& (keyBuffer[6] == 4)
				&& (keyBuffer[7] == 4)) {
			return true;
		}
		return false;
	}

	private void drawSoundPrompt(Graphics g) {
		drawBackdrop(g);
		RandomUtil.drawText(g, "是否开启声音", 240 / 2, 160,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		g.setColor(0xffffff);
		g.drawString("关闭声音可提高游戏速度", (240 / 2), 190, Graphics.TOP
				| Graphics.HCENTER);
		final int rowPos = 318;
		final int textColor = 0xffffff;
		final int bgColor = 0x000000;
		String leftLabel;
		String rightLabel;
		// The two labels swap sides when host.getDirection() is not 0. Fire still turns sound on
		// and back still turns it off.
		if (host.getDirection() == 0) {
			leftLabel = "是";
			rightLabel = "否";
		} else {
			leftLabel = "否";
			rightLabel = "是";
		}
		RandomUtil.drawText(g, leftLabel, 2, rowPos, 0x20 | Graphics.LEFT, textColor,
				bgColor);
		RandomUtil.drawText(g, rightLabel, 238, rowPos, 0x20 | Graphics.RIGHT, textColor,
				bgColor);
		boolean complete = false;
		if (GameController.isFirePressed()) {
			RandomUtil.setSoundEnabled(true);
			setToggleOn();
			complete = true;
		} else if (GameController.isBackPressed()) {
			RandomUtil.setSoundEnabled(false);
			setToggleOff();
			complete = true;
		}
		// A completed key sequence opens the debug settings screen (18). The code checks the
		// sequence after fire and back.
		if (checkCheatCode()) {
			initDebugSettings();
		}
		// Leaving starts the intro (2) with sound 0. resetStoryState has already been run by
		// enterSoundPrompt.
		if (complete) {
			GameController.clearInput();
			switchScreen(2);
			RandomUtil.playSound(0, -1);
		}
	}

	private final void drawIdle(Graphics g) {
	}

	public void showLoading() {
		screenState = 1;
		resetScreenTimer();
	}

	public void showSceneLoading() {
		screenState = 4;
		resetScreenTimer();
	}

	public void restartGame() {
		showLoading();
	}

	public void drawBackdrop(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
	}

	/**
	 * Only screens 9, 10 and 3 have side effects here: help and about load their text, and the
	 * menu plays sound 0. Code that assigns screenState directly skips these.
	 */
	final public void switchScreen(int screen) {
		screenState = screen;
		if (screenState == 9) {
			initHelp();
		} else if (screenState == 10) {
			initAbout();
		} else if (screenState == 3) {
			RandomUtil.playSound(0, -1);
		}
	}

	/**
	 * subMode 0 marks the list as a load list and openSaveScreen uses 1. Each uses one tab label
	 * taken from panelTitles.
	 */
	public void openLoadList() {
		applySlotLayout();
		subMode = 0;
		resetMenuCursor();
		tabLabels = new String[] { panelTitles[0] };
	}

	public void openSaveScreen() {
		applySlotLayout();
		subMode = 1;
		resetMenuCursor();
		tabLabels = new String[] { panelTitles[1] };
	}

	public void drawSaveSlots(Graphics g) {
		UiRenderer.drawPanel(g, true);
		UiRenderer.drawTabs(g, tabsX, captionY, tabLabels, 0);
		drawSaveEntries(g);
	}

	/**
	 * Fire loads the selected slot only when it exists and loadSlot reports success; otherwise
	 * fire does nothing. Back returns to the menu. Keys 4 and 8 move the cursor with wrap-around.
	 */
	public void handleSaveInput() {
		if (GameController.isFirePressed()) {
			// An empty slot, or one that cannot be read, ignores fire, but the input is still cleared.
			if (GameDrawUtil.hasSlot(selectedSlot) && GameDrawUtil.loadSlot(selectedSlot)) {
				showSceneLoading();
			}
			GameController.clearInput();
			return;
		}
		if (GameController.isBackPressed()) {
			switchScreen(3);
			GameController.clearInput();
			return;
		}
		int key = GameController.getKeyCode();
		GameController.clearInput();
		switch (key) {
		case 4:
			moveSlotUp();
			break;
		case 8:
			moveSlotDown();
			break;
		default:
			break;
		}
	}

	/**
	 * Slots are stacked every rowHeight + rowGap = 75 px from listTop, at y = 65, 140 and 215. A
	 * saved slot shows its time, its level, one icon per member flag set, each 25 px apart, and
	 * its region name. An empty slot shows a placeholder.
	 */
	private void drawSaveEntries(Graphics g) {
		for (int slot = 0; slot < 3; slot++) {
			int slotX = panelX;
			int slotY = listTop + (rowHeight + rowGap) * slot;
			int maxProfile = 0;
			UiRenderer.drawBevelBox(g, slotX, slotY, rowWidth, rowHeight);
			g.setClip(0, 0, 240, 320);
			if (GameDrawUtil.slotSaved[slot]) {
				GameDrawUtil.drawTime(g, panelX + 13, slotY + rowHeight - 12, GameDrawUtil.slotHours[slot], GameDrawUtil.slotMinutes[slot], 45);
				GameDrawUtil.drawNumberWith(g, GameDrawUtil.digitSprites, (slotX + rowWidth) - 20, slotY + rowHeight - 12, GameDrawUtil.slotLevel[slot], 45, false);
				GameDrawUtil.digitSprites.drawFrame(g, (slotX + rowWidth) - 15, slotY + rowHeight - 12, 57, 0);
				for (int i = 0; i < GameDrawUtil.slotMembers[slot].length; i++) {
					// Icons are packed left to right, so a gap in the member flags leaves no gap
					// on screen.
					if (GameDrawUtil.slotMembers[slot][i]) {
						UiRenderer.drawBorderedIcon(g, (slotX + 20)
								+ (maxProfile * 25), slotY + 1, i, false);
						maxProfile++;
					}
					if (selectedSlot == slot) {
						g.setColor(0xFFE880);
					} else {
						g.setColor(0xffffff);
					}
					g.drawString(GameTables.regionNames[GameDrawUtil.slotSceneId[slot]],
							240 / 2, slotY + 25, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				if (selectedSlot == slot) {
					g.setColor(0xFFE880);
				} else {
					g.setColor(0x85efc9);
				}
				g.drawString("无存档", (240 / 2),
						slotY + (rowHeight / 3), Graphics.TOP
								| Graphics.HCENTER);
			}
		}
	}

	/**
	 * With these values panelRight = 240 - 50 - 5 = 185 and panelBottom = 65 + 65 - 15 = 115.
	 * gapWidth divides what is left right of labelWidth, which is 75 plus two character widths,
	 * into four.
	 */
	private void applySlotLayout() {
		tabsX = 60;
		captionY = 35;
		panelX = 50;
		listTop = 65;
		rowGap = 10;
		rowWidth = 140;
		rowHeight = 65;
		panelRight = 240 - panelX - 5;
		panelBottom = (listTop + rowHeight) - 15;
		labelWidth = (panelX + 25) + (RandomUtil.charWidth * 2);
		gapWidth = (240 - panelX - labelWidth) / 4;
	}

	public void resetMenuCursor() {
		UiRenderer.init();
	}

	/**
	 * The slot cursor wraps over 0 to 2, matching the three slots drawn by drawSaveEntries.
	 */
	public void moveSlotUp() {
		selectedSlot--;
		if (selectedSlot < 0) {
			selectedSlot = 2;
		}
	}

	public void moveSlotDown() {
		selectedSlot++;
		if (selectedSlot > 2) {
			selectedSlot = 0;
		}
	}

	public int getSelectedSlot() {
		return selectedSlot;
	}

	/**
	 * The toggle starts from the current sound state, so fire with no change leaves sound as it
	 * is.
	 */
	public void openSettings() {
		captionY = 45;
		toggleX = 80;
		toggleWidth = 80;
		toggleY = 150;
		if (RandomUtil.isSoundOn()) {
			setToggleOn();
		} else {
			setToggleOff();
		}
		UiRenderer.init();
	}

	/**
	 * Two box frames are drawn at toggleX and toggleX + toggleWidth (80 and 160). The marker frame
	 * sits 3 px inside whichever box matches toggleOn.
	 */
	public void drawToggles(Graphics g) {
		UiRenderer.drawPanel(g, true);
		UiRenderer.drawTitleBar(g, captionY, panelTitles[2]);
		GameDrawUtil.hudSprites.drawFrame(g, toggleX, toggleY, 7, 0);
		GameDrawUtil.hudSprites.drawFrame(g, toggleX + toggleWidth, toggleY, 7, 0);
		if (toggleOn) {
			GameDrawUtil.hudSprites.drawFrame(g, toggleX + 3, toggleY + 3, 4, 0);
		} else {
			GameDrawUtil.hudSprites.drawFrame(g, toggleX + toggleWidth + 3, toggleY + 3, 4, 0);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("开", toggleX - 20, toggleY, Graphics.TOP | Graphics.LEFT);
		g.drawString("关", toggleX + toggleWidth - 20, toggleY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fire applies the toggle and returns to the menu, while back returns without applying it.
	 * Keys 1 and 2 only move the marker.
	 */
	public void handleToggles() {
		if (GameController.isFirePressed()) {
			applySoundToggle(0);
			switchScreen(3);
		}
		if (GameController.isBackPressed()) {
			switchScreen(3);
		}
		switch (GameController.getKeyCode()) {
		case 1:
			setToggleOn();
			break;
		case 2:
			setToggleOff();
			break;
		default:
			break;
		}
		GameController.clearInput();
	}

	public void setToggleOn() {
		toggleOn = true;
	}

	public void setToggleOff() {
		toggleOn = false;
	}

	/**
	 * Changes the sound setting only when it differs from the toggle. Turning sound on also plays
	 * the given clip, while turning it off plays nothing.
	 */
	public void applySoundToggle(int clip) {
		if (toggleOn) {
			if (!RandomUtil.isSoundOn()) {
				RandomUtil.setSoundEnabled(true);
				RandomUtil.playSound(clip, -1);
			}
		} else {
			if (RandomUtil.isSoundOn()) {
				RandomUtil.setSoundEnabled(false);
			}
		}
	}

	public static boolean isDebugSettingsActive() {
		return settingsActive;
	}

	/**
	 * Resets every intro counter and loads the intro assets. The coordinates work out to (120,10),
	 * (20,40), (100,100), (-30,120) and (20,30), paired by index with spriteIds and spriteFrames.
	 * The image loads share one try block, so the first IOException skips every load after it.
	 */
	private void resetStoryState() {
		int baseX = 120;
		int baseY = 10;
		spriteCoords = new int[][] {
				{ baseX, baseY },
				{ baseX - 100, baseY + 30 },
				{ baseX - 20, baseY + 90 },
				{ baseX - 150, baseY + 110 },
				{ baseX - 100, baseY + 20 } };
		revealHeight = 0;
		revealStep = 2;
		storyLines = new String[] { "创始之初，", "世间混沌，",
				"上天派女娲下界造人创生。", "不料女娲急功心切，使柳", "条撒泥成人，却也将混沌",
				"之中的各种欲念一同封入", "人体。自私与贪婪的欲念", "终于孕育出欲念之兽，贻",
				"害人间。三界之乱，", "至此展开······" };
		fadeLevel = 0;
		fadeSpeed = 20;
		// dialogPos 100 with a step of -20 and blinkCount 15 set how long fadeInDialog takes to
		// fade in and hold the first caption.
		dialogStep = -20;
		blinkCount = 15;
		dialogPos = 100;
		flashAlpha = 0;
		alphaStep = 40;
		holdFrames = 15;
		spriteSets = new SpriteSheet[5];
		for (int i = 0; i < 5; i++) {
			spriteSets[i] = SpriteSheet.load(spriteIds[i]);
		}
		stepSize = 20;
		counter = 0;
		try {
			otherImage = Image.createImage("/res/other.png");
			otherImage1 = Image.createImage("/res/other1.png");
			snowSmallImage = Image.createImage("/res/snowSmall.png");
			snowMidImage = Image.createImage("/res/snowMid.png");
			snowBigImage = Image.createImage("/res/snowBig.png");
			animation = Animation.load("/res/ani.bin", 86, 2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		centerX = 120;
		logoX = 120;
		slideSpeed = 40;
		selectorWidth = 100;
		selectorY = 246;
		fadeY = 100;
		fadeStep = -10;
		stormY = 320;
		stormStep = 30;
		frame = 0;
	}

	/**
	 * The decrement runs on every call. The first particle appears on the second call; after each
	 * spawn the timer goes back to 20, so the next one appears 22 calls later, up to 20 particles.
	 */
	private void spawnParticle() {
		if ((spawnTimer--) < 0 && particleCount < 20) {
			spawnTimer = 20;
			spriteBuffer[particleCount++] = new FloatingSprite();
		}
	}

	private void drawParticles(Graphics g) {
		g.setClip(0, 0, 240, 320);
		spawnParticle();
		for (int i = 0; i < 20; i++) {
			if (spriteBuffer[i] != null) {
				spriteBuffer[i].draw(g);
			}
		}
	}

	/**
	 * The clip height grows by revealStep each frame, uncovering the lines from the top; the clip
	 * uses the height from before this frame's increase. Once the whole block is uncovered, the
	 * fade rises by 20 per frame and returns true at 100. For example, with a lineHeight of 16 the
	 * block is 180 px tall and starts at y = 70.
	 */
	private boolean scrollText(Graphics g, int color) {
		int charsPerLine = 11;
		int lineStep = RandomUtil.lineHeight + 2;
		int startX = (240 - charsPerLine * RandomUtil.charWidth) / 2;
		int startY = (320 - storyLines.length * lineStep) / 2;
		g.setClip(0, startY, 240, revealHeight);
		g.setColor(color);
		revealHeight += revealStep;
		for (int i = 0; i < storyLines.length; i++) {
			g.drawString(storyLines[i], startX,
					(startY + i * lineStep),
					Graphics.TOP | Graphics.LEFT);
		}
		if (revealHeight > storyLines.length * lineStep) {
			fadeLevel += fadeSpeed;
			RandomUtil.setFade(0, fadeLevel);
			RandomUtil.drawFade(g, 0, 0, 240, 320);
			if (fadeLevel >= 100) {
				fadeLevel = 0;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The level starts at 100 and steps down by 20 per frame to 0, where it stays while blinkCount
	 * counts down past 0. It then climbs back to 100 and returns true. The step and level are
	 * reset for the next caption, but blinkCount stays at 20, so later captions hold a little
	 * longer than the first.
	 */
	private boolean fadeInDialog(Graphics g, int x, int y, String line1, String line2) {
		GameDrawUtil.setFill(0x000000, dialogPos, 1);
		dialogPos += dialogStep;
		RandomUtil.drawText(g, line1, x, y,
				(Graphics.TOP | Graphics.HCENTER), 0x893a00, 0xFFD497);
		GameDrawUtil.drawBufferA(g, 0, y - 2, 240,
				RandomUtil.lineHeight + 6);
		if (line2 != null) {
			RandomUtil.drawText(g, line2, x, (y + 40),
					(Graphics.TOP | Graphics.HCENTER), 0x893a00, 0xFFD497);
			GameDrawUtil.drawBufferA(g, 0, (y + 38), 240,
					RandomUtil.lineHeight + 6);
		}
		if (dialogPos < 0) {
			dialogPos = 0;
			blinkCount--;
		}
		if (blinkCount < 0) {
			dialogStep = -dialogStep;
			blinkCount = 20;
		}
		if (dialogStep > 0 && dialogPos >= 100) {
			dialogStep = -20;
			dialogPos = 100;
			return true;
		}
		return false;
	}

	/**
	 * Alpha rises by 40 per frame (0, 40, ..., 240) and is clamped to 255 on the seventh frame.
	 * holdFrames then counts down each frame at full alpha; when it drops below 0 the method
	 * resets alpha and the hold and returns true.
	 */
	private boolean animateSprite(Graphics g, int x, int y, SpriteSheet sprite, int spriteFrame) {
		flashAlpha += alphaStep;
		if (flashAlpha > 255) {
			flashAlpha = 255;
			holdFrames--;
		}
		g.setClip(0, 0, 240, 320);
		sprite.drawAlpha(g, x, y, spriteFrame, 0, 0, 0, 0, flashAlpha);
		// The BOTTOM anchor lines the image's bottom edge up with the sprite's bottom edge.
		g.drawImage(otherImage1, x, y + sprite.getHeight(spriteFrame), Graphics.BOTTOM | Graphics.LEFT);
		if (holdFrames < 0) {
			flashAlpha = 0;
			holdFrames = 20;
			return true;
		}
		return false;
	}

	private void drawSprite(Graphics g, int x, int y, SpriteSheet sprite, int spriteFrame) {
		sprite.draw(g, x, y, spriteFrame, 0);
		g.drawImage(otherImage1, x, y + sprite.getHeight(spriteFrame),
				Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * The two halves move apart by 40 px per frame, with centerX going 160, 200, 240, 280. The
	 * slide returns true on the fourth call and resets both positions to 120.
	 */
	private boolean drawOtherSlide(Graphics g) {
		RandomUtil.fillRect(g, logoX + otherImage.getWidth(),
				0,
				(centerX - logoX) - otherImage.getWidth() * 2,
				320, 0xffffff);
		g.setClip(0, 0, 240, 320);
		g.drawImage(otherImage, logoX, 0, Graphics.LEFT
				| Graphics.TOP);
		// transform 3 draws the image rotated by 180 degrees
		g.drawRegion(otherImage, 0, 0, otherImage.getWidth(), otherImage
				.getHeight(), 3, (centerX - otherImage
				.getWidth()), 0, Graphics.LEFT | Graphics.TOP);
		logoX -= slideSpeed;
		centerX += slideSpeed;
		if (centerX > 240) {
			logoX = 120;
			centerX = 120;
			return true;
		}
		return false;
	}

	/**
	 * Draws three copies of the animation 63 px apart. The position goes 320, 290, ..., and the
	 * method first returns true on the eleventh call, when it reaches -10. The frame index wraps
	 * at the frame count of sequence 0.
	 */
	private boolean drawStorm(Graphics g) {
		animation.draw(g, 63, stormY, 0, frame, 0);
		animation.draw(g, 126, stormY, 0, frame, 0);
		animation.draw(g, 189, stormY, 0, frame, 0);
		stormY -= stormStep;
		frame++;
		if (frame >= animation.getFrameCount(0)) {
			frame = 0;
		}
		if (stormY < 20) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the intro images, text, sprite sheets, particle pool and animation. dialogLines,
	 * spriteFrames and spriteIds are assigned only in the static initializer.
	 */
	private void releaseAssets() {
		snowBigImage = null;
		snowMidImage = null;
		snowSmallImage = null;
		dialogLines = null;
		storyLines = null;
		spriteFrames = null;
		spriteIds = null;
		spriteCoords = null;
		otherImage = null;
		spriteBuffer = null;
		spriteSets = null;
		otherImage1 = null;
		animation.release();
		animation = null;
	}

	/**
	 * The white overlay drops from 100 by 10 per frame and returns true on the eleventh call, when
	 * it goes below 0. It then resets to 100.
	 */
	private boolean drawFadeOut(Graphics g) {
		RandomUtil.setFade(0xffffff, fadeY);
		RandomUtil.drawFade(g, 0, 0, 240, 320);
		fadeY += fadeStep;
		if (fadeY < 0) {
			fadeY = 100;
			return true;
		}
		return false;
	}

	private void drawTitleMenu(Graphics g) {
		int headerY = 20;
		drawStartBackground(g);
		drawMenuHeader(g, headerY);
		// Frame 2 is drawn at 120 minus its width and its mirrored copy at 120 plus its width. The
		// highlighted entry's label frame, menuFrames[menuIndex], is centered 8 px lower.
		int menuX = 120 - menuSprites.getWidth(2);
		int menuY = 240;
		menuSprites.draw(g, menuX, menuY, 2, 0);
		// the high bit draws the frame mirrored
		menuSprites.draw(g, menuX + menuSprites.getWidth(2) * 2, menuY, -2147483646, 0);
		int frameX = (240 - menuSprites.getWidth(menuFrames[menuIndex])) / 2;
		menuY += 8;
		menuSprites.draw(g, frameX, menuY, menuFrames[menuIndex], 0);
	}

	public void drawStartBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawMenuHeader(Graphics g, int y) {
		menuSprites.draw(g, (240 - menuSprites.getWidth(0)) / 2, y, 0, 0);
		int rightX = 240 - menuSprites.getWidth(1) - 20;
		int textY = y + (menuSprites.getHeight(0) + 10);
		menuSprites.draw(g, rightX, textY, 1, 0);
		menuSprites.draw(g, rightX - menuSprites.getWidth(9) - 25, textY + 8, 12, 0);
	}

	/**
	 * Each arrow normally uses frame 10 and switches to frame 11 while key 1 (left) or key 2
	 * (right) is held. Both offsets use the left frame's width, and the right arrow is drawn with
	 * the high bit set.
	 */
	private void drawMenuSelector(Graphics g, int width, int y) {
		int centerPos = 240 / 2;
		int leftFrame = 10;
		int rightFrame = 10;
		if (GameController.getKeyCode() == 0x1) {
			leftFrame = 11;
		} else if (GameController.getKeyCode() == 0x2) {
			rightFrame = 11;
		}
		menuSprites.draw(g, centerPos - width / 2 - menuSprites.getWidth(leftFrame), y, leftFrame, 0);
		menuSprites.draw(g, centerPos + width / 2 + menuSprites.getWidth(leftFrame), y, rightFrame | 0x80000000, 0);
	}

	/**
	 * Closing the dialog returns the menu to normal input; no menu entry reacts to a cancel.
	 */
	public void onDialogCancel() {
		activeDialog = null;
		switch (menuIndex) {
		default:
			return;
		}
	}

	/**
	 * Only menu entry 0 opens a dialog. Its first choice opens the load list, and any other choice
	 * starts through startNewGame.
	 */
	public void onDialogResult(int choice) {
		activeDialog = null;
		switch (menuIndex) {
		case 0:
			if (choice == 0) {
				// As with menu entry 1, this assigns screenState directly instead of calling
				// switchScreen.
				screenState = 19;
				UiRenderer.init();
				openLoadList();
				break;
			}
			startNewGame();
			break;
		default:
			break;
		}
	}

	final public void drawLogoSequence(Graphics g) {
		switch (logoPhase) {
		case 0:
		{
			// The logo player gets the current tick count, the 240 x 320 screen size and the
			// midlet. When it finishes, showLogoScreen moves to state 0.
			int timeMs = RandomUtil.getTickCount();
			GameController.getInstance();
			int screenW = 240;
			logoScreen = LogoPlayer.create(3, this, timeMs, screenW, 320, GameController.midlet);
			logoPhase++;
			break;
		}
		case 1:
			RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
			logoScreen.render(g);
			if (logoScreen.isFinished()) {
				showLogoScreen();
				logoScreen = null;
			}
			break;
		default:
			break;
		}
	}

	final public void showLogoScreen() {
		logoStage = 0;
		screenState = 0;
	}

	/**
	 * Maps key code 262144 to 65536 and 524288 to 131072; every other code gives 0.
	 */
	public int getExitCode() {
		switch (GameController.getKeyCode()) {
		case 262144:
			return 65536;
		case 524288:
			return 131072;
		default:
			return 0;
		}
	}

	public void openGameWebsite() {
		openUrl("http://games.example/go", false);
	}

	public void openUrl(String url, boolean exitAfter) {
		try {
			GameController.getInstance();
			boolean openedUrl = GameController.midlet.platformRequest(url);
			// exitGame runs only when exitAfter is true, whatever platformRequest returned. Any
			// exception is dropped.
			if (openedUrl || exitAfter) {
				if (!exitAfter) {
					return;
				}
				host.exitGame();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The one prompt line is drawn one lineHeight above y = 160 because of the i - 1 offset. Fire
	 * opens the site and stays on this screen, only clearing input, while back returns to the
	 * menu.
	 */
	public void drawMoreGamesPrompt(Graphics g) {
		drawBackdrop(g);
		for (int i = 0; i < moreGamesPrompt.length; i++) {
			RandomUtil.drawText(g, moreGamesPrompt[i], 240 / 2, 160
					+ ((i - 1) * RandomUtil.lineHeight), Graphics.TOP | Graphics.HCENTER, 0xB54121, 0xffffff);
		}
		final int rowPos = 312;
		String leftLabel = "是";
		String rightLabel = "否";
		RandomUtil.drawText(g, leftLabel, 10, rowPos, 0x20 | Graphics.LEFT, 0xB54121,
				0xffffff);
		RandomUtil.drawText(g, rightLabel, 230, rowPos, 0x20 | Graphics.RIGHT, 0xB54121,
				0xffffff);
		boolean complete = false;
		if (GameController.isFirePressed()) {
			openGameWebsite();
			complete = true;
		} else if (GameController.isBackPressed()) {
			switchScreen(3);
			complete = true;
		}
		if (complete) {
			GameController.clearInput();
		}
	}

	/**
	 * The image loads on the first frame only. Because - binds tighter than >>, the position is
	 * (240 - width) >> 1; a width of 200 gives 20. Both fire and back end with host.exitGame(),
	 * and fire first tries the URL without exiting in openUrl.
	 */
	public void drawClosingScreen(Graphics g) {
		RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
		if (closingImage == null) {
			try {
				closingImage = ResourceUtil.loadImage("/res/logoPng.bin", 14);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		g.drawImage(closingImage, 240 - closingImage.getWidth() >> 1, 320 - closingImage.getHeight() >> 1, 0);
		for (int i = 0; i < GameScreen.moreGamesLines.length; i++) {
			RandomUtil.drawText(g, GameScreen.moreGamesLines[i], 120, 130
					+ (i * (RandomUtil.lineHeight + 2)), Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
		}
		final int rowPos = 312;
		final int textColor = 0;
		final int outlineColor = 0xFFE931;
		RandomUtil.drawText(g, GameScreen.confirmLabels[0], 10, rowPos, 0x20 | Graphics.LEFT, textColor,
				outlineColor);
		RandomUtil.drawText(g, GameScreen.confirmLabels[1], 230, rowPos, 0x20 | Graphics.RIGHT, textColor,
				outlineColor);
		boolean complete = false;
		if (GameController.isFirePressed()) {
			openUrl("http://games.example/go", false);
			complete = true;
		} else if (GameController.isBackPressed()) {
			complete = true;
		}
		if (complete) {
			host.exitGame();
		}
	}

	static {
		// logoImages sets how many entries loadLogoImages reads, and menuFrames has one entry per
		// main menu item. spriteFrames and spriteIds have one entry for each of the five intro
		// sprites.
		logoImages = new Image[4];
		choiceLabels = new String[] { "是", "否" };
		debugAll = false;
		settingNames = new String[] { "场景切换", "主角等级", "剧情之修改", "战斗中主角控制",
				"场景中的主角控制", "怪物触发战斗", "主角经验", "人民币", "是否直接进入战斗场景",
				"怪物DB索引", "怪物数量" };
		settingsOpen = false;
		textParams = new int[5];
		panelTitles = new String[] { "读档", "存档", "声音" };
		// The intro uses all eight lines: indexes 0 to 5 as single captions and 6 and 7 as the
		// final pair.
		dialogLines = new String[] { "神罪天惩四海坟", "狼烟遍野荡孤魂", "月淡婴啼心凝血",
				"怒捣苍穹葬残身", "乱世之中", "你是谁······", "天地为炉兮 造化为工",
				"阴阳为碳兮 万物为铜" };
		spriteFrames = new int[] { 4, 5, 6, 4, 3 };
		spriteIds = new int[] { 53, 54, 52, 51, 55 };
		menuFrames = new int[] { 8, 7, 13, 4, 5, 3, 6 };
		moreGamesLines = new String[] { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };
		moreGamesPrompt = new String[] { "是否进入更多游戏" };
		confirmLabels = new String[] { "确认", "退出" };
	}
}
