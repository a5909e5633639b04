/*
 * Owns the game's top-level mode and routes painting by it: 0 GameScreen menus and loading, 1 the
 * world scene, 2 battle, 5 the pause menu, 8 a red message screen. Startup is split into steps.
 * loadResources advances initStep by one per call, updateLoading advances loadStep, and each
 * returns true only when finished. setState and suspend record prevState, which resume restores
 * and handleKey tests. Static helpers turn the input state into fire, back and soft key checks for
 * a fixed key layout, and a seconds counter tracks total play time.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.container.Container;
import module.ekernel.container.ContainerHost;
import module.ekernel.input.InputHandler;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.info.GameInfo;
import rpg.basic.scene.SceneCache;
import rpg.basic.util.RandomUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.GameDrawUtil;
import rpg.extend.gameUtils.UiRenderer;

public class GameController
  implements Container
{
  /**
   * Set by create and returned by getInstance.
   */
  private static GameController instance;
  protected GameScreen sceneLoader;
  protected GameScene sceneManager;
  public BattleScreen battleScene;
  protected static InputManager inputHandler;
  protected static InputHandler keyHandler;
  private int state;
  /**
   * The mode to return to after a pause, written by setState, suspend and handleKey.
   */
  private int prevState;
  private int loadStep;
  private int startSceneId;
  private static Graphics graphics;
  private static boolean loadingDone = false;
  public static boolean initialized;
  public static RPGGameMidlet midlet;
  /**
   * Drawn by the state 8 screen.
   */
  private String pauseMessage;
  public static boolean debugMode = false;
  private int initStep = 0;
  private long lastTimeSec;
  private long playSeconds;
  
  protected GameController(ContainerHost containerHost) {}
  
  public static final GameController create(ContainerHost containerHost)
  {
    // instance is assigned before initGame runs, because initGame works through the static field.
    instance = new GameController(containerHost);
    instance.initGame();
    midlet = (RPGGameMidlet)containerHost;
    return instance;
  }
  
  public void paint(Graphics g)
  {
    // Kept so getGraphics can hand out the current frame's Graphics. An exception during a frame
    // is printed rather than thrown out of paint.
    graphics = g;
    try
    {
      switch (this.state)
      {
      case 1: 
        this.sceneManager.update();
        this.sceneManager.drawWorld(g);
        break;
      case 2: 
        this.battleScene.render(g);
        break;
      case 0: 
        this.sceneLoader.paint(g);
        break;
      case 5: 
        drawPausedMenu(g);
        break;
      case 8: 
        drawPauseScreen(g);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static Graphics getGraphics()
  {
    return graphics;
  }
  
  private void drawPauseScreen(Graphics g)
  {
    // Clips to the full 240 by 320 screen and draws the message in red at 10,10.
    g.setClip(0, 0, 240, 320);
    g.setColor(16711680);
    g.drawString(this.pauseMessage, 10, 10, 0x10 | 0x4);
  }
  
  protected void initGame()
  {
    instance.setState(0);
    
    instance.sceneLoader = new GameScreen(instance);
    
    inputHandler = InputManager.getInstance();
    keyHandler = InputHandler.getInstance();
  }
  
  public void setState(int state)
  {
    this.prevState = this.state;
    this.state = state;
  }
  
  public final void returnToWorld()
  {
    setState(1);
  }
  
  /**
   * prevState is taken before switchScreen so it shows where the call came from. For key 19 a call
   * from state 0 opens the load list and any other state opens the save screen. The mode always
   * ends at 0.
   */
  public final void handleKey(int key)
  {
    this.prevState = this.state;
    this.sceneLoader.switchScreen(key);
    if (key == 19)
    {
      UiRenderer.init();
      if (this.prevState == 0) {
        this.sceneLoader.openLoadList();
      } else {
        this.sceneLoader.openSaveScreen();
      }
    }
    else if (key == 13)
    {
      GameScreen.quitFromGame = true;
    }
    else if (key == 3)
    {
      RandomUtil.playSound(0, -1);
    }
    setState(0);
  }
  
  public GameScene getSceneManager()
  {
    return this.sceneManager;
  }
  
  public BattleScreen getBattleScene()
  {
    return this.battleScene;
  }
  
  /**
   * Each call does one step. The 15th call loads StatTable section 14 and returns true. initStep
   * then stays at 14, so later calls load section 14 again and return true.
   */
  public boolean loadResources()
  {
    switch (this.initStep)
    {
    case 0: 
      this.initStep += 1;
      break;
    case 1: 
      this.initStep += 1;
      break;
    case 2: 
      Database.load(9);
      this.initStep += 1;
      break;
    case 3: 
      // Banks 0 to 3 match the hero types used in battle.
      for (int i = 0; i < 4; i++) {
        Animation.load("/res/ani.bin", i, 1);
      }
      this.initStep += 1;
      break;
    case 4: 
       for (int i = 28; i < 51; i++) {
        Animation.load("/res/ani.bin", i, 1);
      }
      this.initStep += 1;
      break;
    case 5: 
      SpriteSet.load("/res/spt.bin", 85, 1);
      this.initStep += 1;
      break;
    case 6: 
      this.initStep += 1;
      break;
    case 7: 
      startTimer();
      this.initStep += 1;
      break;
    case 8: 
      GameInfo.load();
      BattleScreen.loadBackground();
      this.initStep += 1;
      break;
    case 9: 
      // For each of the three save slots, records whether it exists and loads a preview if it
      // does.
      for (int i = 0; i < 3; i++) {
        if (!GameDrawUtil.hasSlot(i))
        {
          GameDrawUtil.slotSaved[i] = false;
        }
        else
        {
          GameDrawUtil.slotSaved[i] = true;
          GameDrawUtil.loadSlotPreview(i);
        }
      }
      this.initStep += 1;
      break;
    case 10: 
      GameData.getInstance();
      this.initStep += 1;
      break;
    case 11: 
    case 12: 
    case 13: 
      StatTable.loadSection(this.initStep);
      this.initStep += 1;
      break;
    case 14: 
      StatTable.loadSection(this.initStep);
      
      return true;
    }
    return false;
  }
  
  protected boolean updateLoading()
  {
    // Step 2 repeats until runStartup succeeds, and step 4 returns true until resetLoading sets
    // the step back to 0.
    switch (this.loadStep)
    {
    case 0: 
      this.loadStep = 1;
      break;
    case 1: 
      RandomUtil.pauseMusic();
      this.startSceneId = GameData.getInstance().getSceneId();
      GameScene.currentId = 0;
      // When loading again after a game has started, the scene cache is cleared and the scene
      // refreshed first.
      if (initialized)
      {
        SceneCache.getInstance().clear();
        this.sceneManager.refresh();
        this.loadStep = 2;
        break;
      }
      this.loadStep = 2;
      break;
    case 2: 
      if (GameScene.runStartup(this, this.startSceneId))
      {
        this.sceneManager = GameScene.getInstance();
        this.loadStep = 3;
      }
      break;
    case 3: 
      startGame();
      this.loadStep = 4;
      if (GameScreen.debugAll)
      {
        // Debug data sets heroes 0 to 3 to level 20 and adds 20 of items 0 to 47.
        for (int i = 0; i < 4; i++) {
          GameData.getInstance().getMember(i).setLevel(20);
        }
        for (int i = 0; i < 48; i++) {
          GameData.getInstance().addItems(i, 20);
        }
      }
      break;
    case 4: 
      return true;
    }
    return false;
  }
  
  public void resetLoading()
  {
    this.loadStep = 0;
  }
  
  protected void startGame()
  {
    this.sceneManager.initialize();
    GameData.getInstance().applyMapPosition();
    this.sceneManager.reloadMap();
    
    initialized = true;
  }
  
  /**
   * state is set directly, so prevState keeps the mode from before the battle. The stage id is
   * passed as both stage arguments.
   */
  public void enterScene(int stage, boolean bossBattle)
  {
    this.battleScene = BattleScreen.getInstance();
    battleScene.prevStageId = battleScene.stageId;
    battleScene.stageId = stage;
    this.state = 2;
    this.battleScene.enterStage(stage, stage, bossBattle);
  }
  
  public void setInputHandler(InputManager handler)
  {
    inputHandler = handler;
  }
  
  public void setKeyHandler(InputHandler handler)
  {
    keyHandler = handler;
  }
  
  public void pause()
  {
    releaseMedia();
    suspend();
  }
  
  public void releaseMedia()
  {
    RandomUtil.pauseMusic();
  }
  
  public void suspend()
  {
    // A second suspend while paused does nothing, so prevState is not overwritten with the pause
    // state.
    if ((this.state != 5) && (this.state != 6))
    {
      this.prevState = this.state;
      this.state = 5;
    }
  }
  
  public boolean isPaused()
  {
    // Always false. The pause is seen through state 5 instead.
    return false;
  }
  
  public static GameController getInstance()
  {
    return instance;
  }
  
  public final void exitGame()
  {
    try
    {
      midlet.exit();
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
  
  // The key layout is fixed at 0, so only the first group of cases applies.
  public static final boolean isLeftSoftKeyPressed()
  {
    switch (0)
    {
    case 0: 
    case 1: 
    case 4: 
    case 5: 
      return inputHandler.getKeyState() == 262144;
    case 2: 
    case 3: 
      return inputHandler.getKeyState() == 524288;
    }
    return false;
  }
  
  public static final boolean isRightSoftKeyPressed()
  {
    switch (0)
    {
    case 0: 
    case 1: 
    case 4: 
    case 5: 
      return inputHandler.getKeyState() == 524288;
    case 2: 
    case 3: 
      return inputHandler.getKeyState() == 262144;
    }
    return false;
  }
  
  public static final boolean isFirePressed()
  {
    // With layout 0, confirm is the 262144 key state and cancel is 524288.
    return (isFireKeyPressed()) || (isConfirmSoftKeyPressed());
  }
  
  public static final boolean isBackPressed()
  {
    return isCancelSoftKeyPressed();
  }
  
  public static boolean isCancelSoftKeyPressed()
  {
    switch (0)
    {
    case 1: 
      return inputHandler.getKeyState() == 262144;
    case 0: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      return inputHandler.getKeyState() == 524288;
    }
    return false;
  }
  
  public static final boolean isFireKeyPressed()
  {
    return inputHandler.getKeyState() == 16;
  }
  
  public static final boolean isConfirmSoftKeyPressed()
  {
    switch (0)
    {
    case 1: 
      return inputHandler.getKeyState() == 524288;
    case 0: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      return inputHandler.getKeyState() == 262144;
    }
    return false;
  }
  
  public final int getDirection()
  {
    // With layout 0 this always returns 0.
    switch (0)
    {
    case 1: 
      return 1;
    case 0: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
      return 0;
    }
    return 0;
  }
  
  public static void clearInput()
  {
    inputHandler.clearKeys();
  }
  
  public static int getKeyCode()
  {
    return inputHandler.getKeyState();
  }
  
  public GameScreen getLoader()
  {
    return this.sceneLoader;
  }
  
  public void startTimer()
  {
    this.lastTimeSec = (System.currentTimeMillis() / 1000L);
  }
  
  public void stopTimer()
  {
    // Adds the whole seconds passed since the last mark, then sets a new mark so none are counted
    // twice.
    this.playSeconds += System.currentTimeMillis() / 1000L - this.lastTimeSec;
    startTimer();
  }
  
  // Returns the play time as hours and minutes.
  public byte[] getPlayTime()
  {
    byte[] result = new byte[2];
    result[0] = 0;result[1] = 0;
    stopTimer();
    // For 5430 seconds this gives 5430/3600 = 1 hour and (5430/60) % 60 = 30 minutes. The byte
    // cast keeps only the low 8 bits.
    result[0] = ((byte)(int)(this.playSeconds / 60L / 60L));
    result[1] = ((byte)(int)(this.playSeconds / 60L % 60L));
    return result;
  }
  
  public void setPlayTime(int[] time)
  {
    // The inverse of getPlayTime: [1, 30] gives (60 + 30) * 60 = 5400 seconds.
    this.playSeconds = ((time[0] * 60 + time[1]) * 60);
    startTimer();
  }
  
  private void drawPausedMenu(Graphics g)
  {
    // Draws a black screen with the pause text centred and a back label at the bottom right. It
    // also polls the back key while painting.
    RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
    RandomUtil.drawText(g, "暂停游戏", 120, 160, 0x10 | 0x1, 16777215, 0);
    RandomUtil.drawText(g, "返回", 230, 312, 0x8 | 0x20, 16777215, 0);
    
    boolean backPressed = false;
    if (isBackPressed()) {
      backPressed = true;
    }
    if (backPressed)
    {
      clearInput();
      resume();
    }
  }
  
  public void resume()
  {
    // Returning to battle also asks for a full repaint of the battle layers.
    this.state = this.prevState;
    switch (this.state)
    {
    case 1: 
      RandomUtil.resumeMusic();
      break;
    case 2: 
      BattleScene.requestRepaint();
      RandomUtil.resumeMusic();
      break;
    }
    RandomUtil.resumeMusic();
  }
  
  public String getRegionName()
  {
    // startSceneId is the region index read at load step 1.
    return GameTables.regionNames[this.startSceneId];
  }
}
