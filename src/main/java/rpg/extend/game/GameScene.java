/*
 * Runs the map scene of the game. Each frame, tick updates the scene and paintScene draws it, and
 * both switch on the integer state, which the menu, task, shop, wipe and cover methods set.
 * Scripts run on the shared ScriptEngine. GameScene.instance is built by runStartup over several
 * calls and is the scene that updateScript and drawMenuBar consult. Dialogs report back through
 * the DialogListener and ChoiceListener callbacks, and soft keys are acted on only when no dialog
 * is open and the engine is idle. Per-scene integer variables live in a static table keyed by
 * scene id, which saveVariables and loadVariables write and read in a compact binary layout.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.gameUtil.ChoiceListener;
import rpg.basic.scene.Scene;
import rpg.basic.scene.SceneRecord;
import rpg.basic.util.RandomUtil;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;
import rpg.extend.gameUI.ShopPanel;
import rpg.extend.gameUI.TaskScreen;
import rpg.extend.gameUtils.GameDialog;
import rpg.extend.gameUtils.HintBubble;
import rpg.extend.script.Script;
import rpg.extend.script.ScriptEngine;
import rpg.extend.script.ScriptRunner;
import module.ekernel.animation.Animation;
import module.ekernel.map.mutilayers.TileMap;
import module.utils.ResourceLoader;

public class GameScene extends Scene implements DialogListener, ChoiceListener
{
    /**
     * Tab labels drawn by drawMenuBar: index 0 at the bottom left and index 1 at the bottom right,
     * matching the left and right soft keys handled in processInput.
     */
    private static String[] menuTabs = new String[]{"菜单", "任务"};

    /**
     * Rebuilt by each initScene call and handed to the script engine with every script list that
     * loadScriptScene starts.
     */
    ScriptRunner scriptRunner;

    private HintBubble messageDialog;

    private GameDialog choiceDialog;

    private ControlledActor controlledActor;

    /**
     * Static, so every GameScene shares it; each constructor call assigns it again from
     * ScreenManager.getInstance().
     */
    private static ScreenManager screenManager;

    private TaskScreen taskScreen;

    ScriptEngine scriptManager;

    private static int scriptHoldFrames;

    /**
     * Set by runStartup in phase 0; updateScript, drawMenuBar and getInstance all read it, so
     * those paths need startup to have reached that phase.
     */
    public static GameScene instance = null;

    /**
     * Holds -1 after a cancelled choice, otherwise the index of the chosen answer; it keeps that
     * value until the next dialog callback.
     */
    private int choiceResult;

    private int sceneId;

    private int shopId;

    private byte fadeSpeed;

    private byte menuState;

    private int prevSceneState;

    private int menuCursor;

    private static final String[] menuLabels = new String[] {
        "返回游戏",
        "保存游戏",
        "声音",
        "帮助",
        "关于",
        "返回主菜单"
    };

    private boolean blackScreen;

    private boolean flashing;

    private boolean flashOn;

    private boolean darkOverlay;

    private int wipeCount;

    private int wipeStep;

    private int wipeLimit;

    /**
     * The record whose scripts loadScriptScene last started; records without scripts do not
     * replace it.
     */
    public SceneRecord pendingScene;

    /**
     * Ring of three effect slots. addEffect writes at effectCursor and updateEffects frees a slot
     * once its effect is no longer active.
     */
    private EffectAnimator[] effects;

    private int effectCursor = 0;

    private Image coverImage;

    private boolean coverShown;

    private boolean coverReady;

    /**
     * Values 1 and 2 make drawFade open the iris and 3 makes it close; startFade and fadeOut set
     * it.
     */
    private int transitionMode;

    public final int modeOne = 1;

    public final int modeTwo = 2;

    public final int modeThree = 3;

    /**
     * Arc span in degrees, kept between 0 and 60 by irisOpen and irisClose; at 60 the six arcs
     * cover the whole ellipse.
     */
    private int irisAngle;

    /**
     * Static map from a scene id (Integer) to that scene's Hashtable of Integer keys to Integer
     * values; it outlives any single scene object.
     */
    private static Hashtable savedVariables = new Hashtable();

    private Hashtable currentVariables;

    private int animFrame;

    /**
     * Blend level for the scene animation, stepped by 25 per painted frame and kept within 0 to
     * 255.
     */
    private int animAlpha;

    private Animation animation;

    private int animAction;

    private int animX;

    private int animY;

    /**
     * True while a scene animation fades in after startAnimation, false while it fades out after
     * placeAnimation.
     */
    private boolean animFadeIn;

    /**
     * 构造GameScene对象
     */
    public GameScene()
    {
        // Only fields are set here; no map or script data is loaded until runStartup or the load
        // methods run. The effect array has three slots to match the fixed loop bound in
        // updateEffects and drawEffects.
        this.scriptManager = ScriptEngine.getInstance();
        this.fadeSpeed = 50;
        this.menuState = 0;
        this.effects = new EffectAnimator[3];
        this.coverShown = false;
        this.coverReady = false;
        this.currentVariables = new Hashtable();
        this.animFrame = 0;
        this.animAlpha = 0;
        this.controller = GameController.getInstance();
        screenManager = ScreenManager.getInstance();
        ScriptEngine.getInstance();
    }

    /**
     * 设置地图位置并切换场景
     * @param sceneId 指定场景ID
     * @param tileX 位置参数
     * @param tileY 位置参数
     */
    public void beginTransition(int sceneId, int tileX, int tileY)
    {
        // Records the target map and tile position and the leader's kind and flags in GameData. It
        // then puts the scene into state 1, which tick updates like state 0, and passes key code 6
        // to the controller. The leader is read three times, so getLeader must return an actor
        // here.
        GameData gameData = GameData.getInstance();
        gameData.setMapPosition(sceneId, tileX, tileY);
        gameData.setLeaderSlot(getLeader().getKind());
        this.state = 1;
        getLeader().notifyChanged();
        gameData.setPlayerFlags(getLeader().getFlags());
        this.controller.handleKey(6);
    }

    /**
     * 设置玩家角色
     * @param actor 玩家角色
     */
    public void setPlayerActor(Actor actor)
    {
        this.playerActor = actor;
    }

    /**
     * 初始化控制形象
     * @param controlledActor 控制形象
     */
    public void setControlledActor(ControlledActor controlledActor)
    {
        this.controlledActor = controlledActor;
        // Keeps GameData's leader index in step with the controlled actor's kind each time the
        // actor is replaced.
        GameData.getInstance().setLeaderIndex(controlledActor.getKind());
    }

    public void updateView()
    {
        super.updateView();
    }

    /**
     * 核心刷新逻辑
     * 按不同状态更新场景
     */
    public final void tick()
    {
        // States 0 and 1 run the full update chain, state 2 updates only the scene, 18 advances
        // the wipe, and 21, the cover state set by showCover, only steps scripts. Other states,
        // such as 4 for menus and shops or 20 for the task screen, get no update here.
        // processInput runs after the switch in every state.
        switch (this.state)
        {
        case 0:
        case 1:
            updateScene();
            this.updateView();
            this.updateScript();
            updateEvents();
            updateEffects();
            this.checkAutoRun();
            break;

        case 2:
            updateScene();
            this.noop();
            break;

        case 18:
            this.updateTransition();
            break;

        case 21:
            this.updateScript();
            break;
        }
        this.processInput();
    }

    /**
     * Fires only when party stat 0 is exactly 120 and a script runs; it is checked on every tick
     * in states 0 and 1, so handleKey(20) repeats each tick while both hold.
     */
    private void checkAutoRun()
    {
        GameData gameData = GameData.getInstance();
        int[] stats = gameData.getPartyStats();

        if (stats[0] == 120 && isScriptRunning())
        {
            this.controller.handleKey(20);
        }
    }

    private final boolean canProceed()
    {
        return this.isIdle();
    }

    private final boolean isIdle()
    {
        // Idle means no message bubble or choice dialog is open and the shared script engine does
        // not report busy.
        if (hasNoDialog() == false)
        {
            return false;
        }

        return !ScriptEngine.getInstance().isBusy();
    }

    private final void processInput()
    {
        // While a dialog is open or the script engine is busy, the soft keys are not read, so they
        // are not cleared here either.
        if (!this.canProceed())
        {
            return;
        }

        switch (this.state)
        {
        case 0:
        case 1:
            // In states 0 and 1 the left soft key opens the main menu (state 4) and the right soft
            // key opens the task screen (state 20). Input is cleared after each so the same press
            // is not handled again on the next frame.
            if (GameController.isLeftSoftKeyPressed())
            {
                this.openMainMenu();
                GameController.clearInput();
            }
            if (GameController.isRightSoftKeyPressed())
            {
                this.openTaskScreen();
                GameController.clearInput();
            }
            break;

        case 20:
            // On the task screen only the back key is checked; it returns the scene to state 0
            // through exitMenu.
            if (GameController.isBackPressed())
            {
                this.exitMenu();
                GameController.clearInput();
            }
            break;
        }
    }

    /**
     * Steps the running script (map and cover states). scriptHoldFrames is static and shared by all
     * scenes; it is held at 1 while a script runs. When none runs it drops to 0 and the script
     * manager is reset on every tick. Reads GameScene.instance, which must already be set.
     */
    private final void updateScript()
    {
        this.scriptManager.update();
        if (GameScene.instance.isScriptRunning())
        {
            scriptHoldFrames++;
            if (scriptHoldFrames > 1)
            {
                scriptHoldFrames = 1;
            }
        }
        else
        {
            GameScene.scriptHoldFrames = 0;
            this.scriptManager.reset();
        }
    }

    public boolean isScriptRunning()
    {
        return this.scriptManager.isRunning();
    }

    /**
     * While the debug settings are active and settingValues[5] is nonzero this returns false;
     * otherwise it is true once updateScript has counted a frame.
     */
    public static boolean isScriptHeld()
    {
        boolean bool = GameScreen.isDebugSettingsActive();

        if (bool)
        {
            int sValue = GameScreen.settingValues[5];
            if (sValue == 0)
            {
                bool = GameScene.scriptHoldFrames >= 1;
                return bool;
            }
            bool = false;
        }
        else
        {
            bool = GameScene.scriptHoldFrames >= 1;
        }
        return bool;
    }

    public final void paintScene(Graphics g)
    {
        // States 0 to 3 and 15 draw the world with effects and any scene animation. State 4 draws
        // the world under the ScreenManager UI, 18 draws only the wipe bands, 20 draws the world
        // under the task screen, and 21 draws only the cover. Any other state paints nothing.
        switch (this.state)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 15:
            this.paintWorld(g);
            this.drawEffects(g);
            if (this.animation != null)
            {
                this.drawAnimation(g);
            }
            break;

        case 4:
            this.paintWorld(g);
            drawUI(g);
            break;

        case 18:
            drawWipe(g);
            break;

        case 20:
            this.paintWorld(g);
            this.drawTaskScreen(g);
            break;

        case 21:
            drawCover(g);
            break;
        }
    }

    private final void paintWorld(Graphics g)
    {
        // Drawing order decides what covers what. The dark overlay hides only the map, because
        // actors are drawn after it, while the flash fill also covers the actors. The menu bar is
        // left out in state 4, and the dialogs are drawn last so they stay on top.
        resetScene();
        drawMap(g);
        this.drawDarkOverlay(g);
        this.drawActors(g);
        this.drawFlash(g);
        this.drawPlaceholder(g);
        if (this.state == 4)
        {
            /*跳过*/
        }
        else
        {
            this.drawMenuBar(g);
        }
        this.drawOverlays(g);
    }

    public final void drawFlash(Graphics g)
    {
        // Both fills cover the full 240x320 screen. With flashing set, each paint call flips
        // flashOn, so the screen alternates black and white once per painted frame; blackScreen
        // alone gives a steady black.
        if (this.blackScreen)
        {
            RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
        }

        if (this.flashing)
        {
            if (this.flashOn)
            {
                RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
                this.flashOn = false;
            }
            else
            {
                RandomUtil.fillRect(g, 0, 0, 240, 320, 16777215);
                this.flashOn = true;
            }
        }
    }

    public void drawDarkOverlay(Graphics g)
    {
        if (this.darkOverlay)
        {
            RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
        }
    }

    private final void drawPlaceholder(Graphics g)
    {
    }

    private final void openTaskScreen()
    {
        // A new TaskScreen is built on each opening, so no task-screen state carries over from one
        // opening to the next.
        this.state = 20;
        this.taskScreen = new TaskScreen();
        this.taskScreen.enter();
    }

    private final void drawTaskScreen(Graphics g)
    {
        // Painting also advances the task screen, once per paint in state 20, because tick has no
        // case for that state.
        this.taskScreen.paint(g);
        this.taskScreen.update();
    }

    public void initScene()
    {
        // Resets per-visit state: the script runner is recreated, every region event is marked
        // untriggered, scene items are reset and entry actors are loaded. Null rows of
        // regionEvents are skipped.
        prepareScene();
        this.scriptRunner = null;
        this.scriptRunner = new ScriptRunner(GameController.getGraphics(), this);

        for (int i = 0; i < regionEvents.length; i++)
        {
            for (int j = 0; regionEvents[i] != null && j < regionEvents[i].length; j++)
            {
                regionEvents[i][j].triggered = false;
            }
        }

        refreshTiles();
        int count = sceneItems.length;

        for (int i = 0; i < count; i++)
        {
            sceneItems[i].reset();
        }

        for (int i = 0; i < Scene.entryActorCount; i++)
        {
            loadActor(-1, Scene.entryActorIds[i]);
        }

        // The debug block below applies only while debug settings are active and only until
        // startupDone is set. The third block sets it, so these values affect just the first
        // initScene after startup.
        GameData gameData;

        if (GameScreen.isDebugSettingsActive())
        {
            if (!GameScreen.startupDone && GameScreen.settingValues[2] > 0)
            {
                GameData.getInstance().setPartyStat(0, GameScreen.settingValues[2]);
            }

            if (GameScreen.settingsOpen && !GameScreen.startupDone)
            {
                // memberMode 0 to 3 joins that one member, and 4 to 6 join all four. Example:
                // settingValues[3] = 9 gives 9 % 7 = 2, so only member 2 joins. The gold added is
                // settingValues[7] times 100, and keys 0 to 3 are removed before members join.
                int memberMode = GameScreen.settingValues[3] % 7;
                gameData = GameData.getInstance();
                gameData.addGold(GameScreen.settingValues[7] * 100);
                gameData.removeKey(0);
                gameData.removeKey(1);
                gameData.removeKey(2);
                gameData.removeKey(3);
                switch (memberMode)
                {
                case 0:
                    gameData.joinMember(0);
                    break;

                case 1:
                    gameData.joinMember(1);
                    break;

                case 2:
                    gameData.joinMember(2);
                    break;

                case 3:
                    gameData.joinMember(3);
                    break;

                default:
                    gameData.joinMember(0);
                    gameData.joinMember(1);
                    gameData.joinMember(2);
                    gameData.joinMember(3);
                    break;
                }
            }

            if (GameScreen.settingValues != null && !GameScreen.startupDone)
            {
                GameScreen.startupDone = true;
                // A configured level of zero or less becomes level 1; otherwise all four members
                // get the configured level, for example 15.
                if (GameScreen.settingValues[1] <= 0)
                {
                    GameData.getInstance().getMember(0).setLevel(1);
                    GameData.getInstance().getMember(1).setLevel(1);
                    GameData.getInstance().getMember(2).setLevel(1);
                    GameData.getInstance().getMember(3).setLevel(1);
                }
                else
                {
                    GameData.getInstance().getMember(0).setLevel(GameScreen.settingValues[1]);
                    GameData.getInstance().getMember(1).setLevel(GameScreen.settingValues[1]);
                    GameData.getInstance().getMember(2).setLevel(GameScreen.settingValues[1]);
                    GameData.getInstance().getMember(3).setLevel(GameScreen.settingValues[1]);
                }
            }
        }

        // Leaves the scene in state 0, the normal map state that tick and processInput handle.
        this.state = 0;
    }

    public void reloadMap()
    {
        // The camera is focused on the player first, so the view origin is already at the player's
        // position before the tile map is placed. That origin is in pixels, taken from the
        // fixed-point scroll shifted right by 10.
        focusActor(playerActor, getScrollX(), getScrollY());
        int x = scrollX >> 10;
        int y = scrollY >> 10;
        tileMap.setView(x, y);
        // The region index is row * regions per row + column, with pixel y divided by regionHeight and
        // pixel x by regionWidth. Example: view at pixel (250,130), regionWidth 120, regionHeight 160 and a
        // 480-pixel-wide map give column 2, row 0, 4 per row, index 2.
        y /= regionHeight;
        x /= regionWidth;
        int region = y * (tileMap.getWidth() / regionWidth) + x;
        // Every actor id registered for that region is loaded. A null row loads nothing, but
        // currentRegion is still updated.
        for (int i = 0; regionActorIds[region] != null && i < regionActorIds[region].length; i++)
        {
            loadActor(-1, regionActorIds[region][i]);
        }

        currentRegion = region;
        // Actors, view, script and events are stepped once right away, without waiting for the
        // next tick.
        this.updateActors();
        this.updateView();
        this.updateScript();
        updateEvents();
    }

    public void handleSceneEvent(SceneRecord event)
    {
        // Only records whose first definition value is 1 are handled, by starting their scripts;
        // other types are ignored.
        int[] definitions = event.getDefinitions();
        int type = definitions[0];
        switch (type)
        {
        case 1:
            loadScriptScene(event);
            break;
        }
    }

    public void startBattle(int[] data, int sceneId, boolean transitionType)
    {
        // The caller chooses the transition type, and StatTable is set up from data before the
        // controller is asked to switch scene.
        this.sceneId = sceneId;
        StatTable.getInstance().setup(data);
        switchScene(transitionType);
    }

    public void startEncounter(int[] data, int sceneId)
    {
        // Unlike startBattle, the transition type comes from StatTable.isReady(data) after
        // prepare, and BattleScreen.counter is reset to 0 after the switch request.
        this.sceneId = sceneId;
        StatTable statTable = StatTable.getInstance();
        statTable.prepare(data);
        switchScene(statTable.isReady(data));
        BattleScreen.counter = 0;
    }

    private final void switchScene(boolean transitionType)
    {
        controller.enterScene(this.sceneId, transitionType);
    }

    private final void loadScriptScene(SceneRecord s)
    {
        // The record is activated even when it has no scripts; pendingScene changes only when a
        // script list is actually started.
        s.activate();
        Script[] scripts = s.getScripts();
        if (scripts != null)
        {
            ScriptEngine.getInstance().run(scripts, this.scriptRunner);
            this.pendingScene = s;
        }
    }

    /**
     * 分阶段加载场景，加载完成时返回true
     */
    public static boolean runStartup(GameController controller, int startMapId)
    {
        // Each call does one loading phase and returns false until phase 5, so the caller polls it
        // repeatedly. While Scene.phase stays 5, each call returns true without loading again. An
        // exception is printed and returns false with Scene.phase unchanged, so the same phase is
        // retried on the next call. The debug map override applies only before startupDone is set.
        if (GameScreen.isDebugSettingsActive() && !GameScreen.startupDone && GameScreen.settingValues[0] >= 0)
        {
            startMapId = GameScreen.settingValues[0];
        }

        try
        {
            switch (Scene.phase)
            {
            case 0:
                instance = createScene(controller, startMapId);
                Scene.currentId = startMapId;
                Scene.phase = 1;
                break;

            case 1:
                instance.loadMapData();
                Scene.phase = 2;
                break;

            case 2:
                instance.loadTileSet();
                Scene.phase = 3;
                break;

            case 3:
                instance.loadActorData();
                Scene.phase = 4;
                break;

            case 4:
                instance.loadScriptData();
                instance.finishLoading();
                Scene.phase = 5;
                break;

            case 5:
                resetRuntime();
                return true;

            default:
                break;
            }

            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static void resetRuntime()
    {
    }

    public static GameScene createScene(GameController controller, int mapId)
    {
        // Map ids pack a file number and an entry: id 23 loads entry 3 of /res/scene2.bin. A load
        // failure is printed, the scene is still returned, and Scene.mapData keeps whatever it
        // held. The 240x320 screen size used throughout this class is passed to the tile map.
        if (GameScreen.isDebugSettingsActive() && !GameScreen.startupDone && GameScreen.settingValues[0] >= 0)
        {
            mapId = GameScreen.settingValues[0];
        }

        GameScene scene = new GameScene();
        scene.tileMap = new TileMap(240, 320);
        scene.controller = controller;
        int fileIndex = mapId / 10;
        int entryIndex = mapId % 10;
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("/res/scene");
            sb.append(fileIndex);
            sb.append(".bin");
            String path = sb.toString();
            Scene.mapData = ResourceLoader.loadData(path, entryIndex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return scene;
    }

    /**
     * 绘制角色
     * @param g
     */
    public void drawActors(Graphics g)
    {
        // The shared actors array is sorted in place on every call, so its order follows the
        // actors as they move.
        Actor[] list = this.actors;
        int count = actorCount;
        sortActorArray(list, count);
        // 滚动坐标为左移10位的定点数
        int x1 = scrollX >> 10;
        int y1 = scrollY >> 10;

        for (int i = 0; i < count; i++)
        {
            // The clip is reset before each actor, so each draw starts from the full screen
            // whatever the previous draw left set.
            g.setClip(0, 0, 240, 320);
            list[i].draw(g, x1, y1, layer);
            // No shadow is drawn while the dark overlay is on, nor for actors of kind
            // ANIM_SKEL_DOGMA.
            if (this.darkOverlay == false && list[i].getKind() != Actor.ANIM_SKEL_DOGMA)
            {
                list[i].drawShadow(g);
            }
        }
    }

    /**
     * 绘制地图
     * @param g
     */
    public void drawMap(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        tileMap.paint(g, layer);
    }

    /**
     * 按图块坐标对角色进行选择排序
     * @param list
     * @param count
     */
    private final void sortActors(Actor[] list, int count)
    {
        // Selection sort over the first count entries. Each pass finds the element that isBefore
        // ranks earliest among the rest and swaps it into position i; equal actors can change
        // relative order through these swaps.
        for (int i = 0; i < count - 1; i++)
        {
            int min = i;
            for (int j = i + 1; j < count; j++)
            {
                Actor a2 = list[j];
                Actor a1 = list[min];
                if (isBefore(a2, a1))
                {
                    min = j;
                }
            }

            if (i != min)
            {
                Actor temp = list[i];
                list[i] = list[min];
                list[min] = temp;
            }
        }
    }

    private boolean isBefore(Actor actor, Actor other)
    {
        // Null on either side is never before, so a null entry is never chosen as a minimum unless
        // it already sits at the pass position. Order is by tile X, then posY: tile 3 comes before
        // tile 4, and at the same tile X posY 100 comes before posY 200. Equal keys return false.
        if (actor == null || other == null)
        {
            return false;
        }

        int value = actor.getTileX();
        int otherValue = other.getTileX();
        if (value < otherValue)
        {
            return true;
        }
        if (value > otherValue)
        {
            return false;
        }

        value = actor.posY;
        otherValue = other.posY;
        if (value < otherValue)
        {
            return true;
        }
        return false;
    }

    public final void sortActorArray(Actor[] a, int b)
    {
        sortActors(a, b);
    }

    private final void drawOverlays(Graphics g)
    {
        // The choice dialog is painted after the message bubble, so it appears above it when both
        // are open.
        if (this.messageDialog != null)
        {
            this.messageDialog.paint(g);
        }
        if (this.choiceDialog != null)
        {
            this.choiceDialog.paint(g);
        }
    }

    public final void showMessage(String text)
    {
        // HintBubble.getInstance is given this scene as its listener. The field stays set until
        // clearMessage runs, and while it is set processInput ignores the soft keys.
        this.messageDialog = HintBubble.getInstance(this);
        this.messageDialog.showBubbleStr(text, 20);
    }

    public final void showDialog(int faceId, String speaker, String text, int bubbleType, int side)
    {
        this.messageDialog = HintBubble.getInstance(this);
        this.messageDialog.showBubble(faceId, speaker, text, bubbleType, side);
    }

    /**
     * 按全角冒号拆分说话人与内容并显示对话
     */
    public void showScriptDialog(int code, String text, int side, int type)
    {
        // code packs the face-table index in its tens and a value in its units: 37 gives face
        // index 3 and value 7. The text is split at the full-width colon "：" into speaker and
        // line; without one, substring throws, the error is printed and no dialog is shown.
        int faceRow = code / 10;
        code %= 10;
        int index = text.indexOf("：");

        String line;
        String speaker;

        try
        {
            speaker = text.substring(0, index);

            line = text.substring(index + 1);
            StatTable statTable = StatTable.getInstance();
            int faceId = statTable.getFaceId(faceRow);
            showDialog(faceId, speaker, line, code, side);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public final boolean hasNoDialog()
    {
        if (this.messageDialog == null && this.choiceDialog == null)
        {
            return true;
        }
        return false;
    }

    public final void showChoice(String question, String firstAnswer, String secondAnswer)
    {
        // Always two answers. The result arrives through onDialogResult or onDialogCancel, which
        // also clear choiceDialog.
        String[] answers = new String[2];
        answers[0] = firstAnswer;
        answers[1] = secondAnswer;

        GameController.clearInput();
        this.choiceDialog = GameDialog.getInstance(this);
        this.choiceDialog.showMessage(question, answers);
    }

    public final int getChoiceResult()
    {
        return this.choiceResult;
    }

    public final void setChoiceResult(int index)
    {
        this.choiceResult = index;
    }

    public final void enterMenu()
    {
    }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    public final boolean allMembersReady()
    {
        // Only joined slots are checked, so with no members joined the result is true. Each joined
        // slot's actor is looked up by member id and must be loaded in this scene.
        GameData gameData = GameData.getInstance();
        boolean[] pSlot = gameData.getJoinedMembers();
        int length = pSlot.length;

        for (int i = 0; i < length; i++)
        {
            boolean pValue = pSlot[i];
            if (pValue != false)
            {
                int pmId = gameData.getMemberId(i);
                Actor pm = getActor(pmId);
                boolean result = pm.isReady();
                if (result == false)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void clearMessage()
    {
        // Clears only the message bubble; an open choice dialog stays.
        this.messageDialog = null;
    }

    public final void showShop(int shopId)
    {
        // Switches to state 4, where paintScene draws the map under the ScreenManager shop UI and
        // paintWorld leaves out the menu bar. The shop id is kept in shopId.
        this.shopId = shopId;
        ShopPanel shopPanel = new ShopPanel();
        ShopItemList itemList = new ShopItemList();
        this.state = 4;
        ScreenManager.showShop(shopPanel, itemList);
        GameController.clearInput();
    }

    private final void noop()
    {
    }

    /**
     * 绘制屏幕顶部的场景名称与底部的菜单栏
     * @param g
     */
    private final void drawMenuBar(Graphics g)
    {
        // Anchor 1|16 is HCENTER|TOP, so the title is centred at x 120 on the top edge. The tabs
        // use LEFT|BOTTOM and RIGHT|BOTTOM at the bottom corners, are drawn only while no script
        // runs, and sit on the same sides as the left and right keys in processInput.
        String text = controller.getRegionName();
        int color = 0;
        int outlineColor = 16777215;
        RandomUtil.drawText(g, text, 120, 0, Graphics.HCENTER | Graphics.TOP, color, outlineColor);

        boolean result = GameScene.instance.isScriptRunning();
        if (result)
        {
            return;
        }

        String menu1 = menuTabs[0];
        RandomUtil.drawText(g, menu1, 3, 317, Graphics.LEFT | Graphics.BOTTOM, color, outlineColor);

        String menu2 = menuTabs[1];
        RandomUtil.drawText(g, menu2, 237, 317, Graphics.RIGHT | Graphics.BOTTOM, color, outlineColor);
    }

    public final void openMainMenu()
    {
        // prevSceneState records the state the menu was opened from, which is 0 or 1 when opened
        // through processInput; the menu cursor starts at the first entry.
        this.prevSceneState = this.state;
        this.state = 4;
        ScreenManager.showMain();
        this.menuCursor = 0;
    }

    public final void exitMenu()
    {
        // prevSceneState is overwritten with the state being left, such as 20 for the task screen,
        // and the scene returns to state 0 rather than to any earlier state.
        this.prevSceneState = this.state;
        this.state = 0;
    }

    public void onCustomEvent(int value)
    {
    }

    /**
     * 绘制界面
     * @param g
     */
    private final void drawUI(Graphics g)
    {
        screenManager.paint(g);
    }

    public void handleEvent(int event, int value)
    {
        // Event codes: 1 sets the black screen (value 1 on, anything else off). 2 starts flashing
        // on 1 and stops it on 2; other values leave it unchanged. 4 starts a shake at the current
        // view origin in pixels, and 5 stops it. 7 passes the value to onCustomEvent. 10 sets the
        // dark overlay and opens or closes the iris, and 11 does the iris alone. Other codes are
        // ignored.
        switch (event)
        {
        case 1:
            if (value == 1)
            {
                this.blackScreen = true;
            }
            else
            {
                this.blackScreen = false;
            }
            break;

        case 2:
            if (value == 1)
            {
                this.flashing = true;
            }
            else if (value == 2)
            {
                this.flashing = false;
            }
            break;

        case 4:
            int px = scrollX >> 10;
            int py = scrollY >> 10;
            startShake(px, py);
            break;

        case 5:
            stopShake();
            break;

        case 7:
            onCustomEvent(value);
            break;

        case 10:
            if (value == 1)
            {
                this.darkOverlay = true;
            }
            else
            {
                this.darkOverlay = false;
            }
            if (value == 1)
            {
                startFade();
            }
            else
            {
                fadeOut();
            }
            break;

        case 11:
            if (value == 1)
            {
                startFade();
            }
            else
            {
                fadeOut();
            }
            break;
        }
    }

    private void updateTransition()
    {
        // Runs once per tick in state 18. When wipeCount reaches wipeLimit it is held there and
        // the scene returns to state 0. Example: wipeCount 0 and wipeLimit 8 give eight ticks of
        // wipe.
        this.wipeCount++;

        if (this.wipeCount >= this.wipeLimit)
        {
            this.wipeCount = this.wipeLimit;
            this.state = 0;
        }
    }

    private void drawWipe(Graphics g)
    {
        // Bands are placed every wipeStep pixels from y = wipeLimit to 320 + wipeLimit. Each band
        // is 2*wipeCount tall and starts wipeCount above its anchor, so the bands grow as
        // wipeCount rises. Example: wipeLimit 10, wipeStep 20 and wipeCount 5 give 10-pixel bands
        // at y 5, 25, 45 and so on. wipeStep must be positive or the loop does not end.
        int idx = this.wipeLimit;
        int stop = 320 + this.wipeLimit;

        while (idx <= stop)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);

            int x = 0;
            int y = idx - this.wipeCount;
            int width = 240;
            int height = this.wipeCount * 2;
            g.fillRect(x, y, width, height);

            idx += this.wipeStep;
        }
    }

    public boolean isBusy()
    {
        return false;
    }

    public final boolean isCurrentScene()
    {
        Scene sc = getCurrentScene();
        boolean isCurrent = equals(sc);

        return isCurrent;
    }

    /**
     * Keeps the actor's current x (posX shifted from fixed point to pixels) and passes range and
     * speed on to startSlide. The actor must be a ControlledActor or ScriptActor; any other type
     * fails the cast.
     */
    public void slideActor(int actorId, int speed, int range)
    {
        Actor pActor = this.getActor(actorId);

        if (pActor instanceof ControlledActor)
        {
            Actor target = pActor;
            int x = target.posX;
            x >>= 10;
            target.startSlide(x, range, speed);
        }
        else
        {
            Actor target = (ScriptActor)pActor;
            int pX = target.posX;
            pX >>= 10;
            target.startSlide(pX, range, speed);
        }
    }

    public static GameScene getInstance()
    {
        return GameScene.instance;
    }

    public void addEffect(int x, int y, int animId, int action)
    {
        // The cursor wraps after slot 2, so a fourth effect replaces whatever is in slot 0, active
        // or not. Example: with the cursor at 2 the effect goes into slot 2 and the cursor wraps
        // to 0.
        this.effects[this.effectCursor++] = new EffectAnimator(x, y, animId, action);

        if (this.effectCursor >= 3)
        {
            this.effectCursor = 0;
        }
    }

    public void updateEffects()
    {
        // Effects that report inactive after their update are dropped in the same pass, so
        // drawEffects does not draw them again.
        for (int i = 0; i < 3; i++)
        {
            if (this.effects[i] != null)
            {
                this.effects[i].update();

                if (this.effects[i].active == false)
                {
                    this.effects[i] = null;
                }
            }
        }

    }

    public void drawEffects(Graphics g)
    {
        for (int i = 0; i < 3; i++)
        {
            if (this.effects[i] != null)
            {
                this.effects[i].draw(g);
            }
        }

    }

    public void showCover(int index)
    {
        try
        {
            // Loads /res/c<index>.png. On an IOException the error is printed and coverImage keeps
            // its previous value. The iris is then reset to open from 0, and state 21 makes tick
            // step only scripts and paintScene draw only the cover.
            StringBuffer sb = new StringBuffer();
            sb.append("/res/c");
            sb.append(index);
            sb.append(".png");
            this.coverImage = Image.createImage(sb.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        startFade();
        this.coverShown = true;
        this.state = 21;
    }

    public void hideCover()
    {
        // Returns to state 0 and clears the readiness flag, so the next showCover runs the iris
        // again before its image appears.
        this.state = 0;
        this.coverShown = false;
        this.coverReady = false;
        this.coverImage = null;
    }

    public void drawCover(Graphics g)
    {
        // The image is drawn only after the iris has fully opened, centred on x 120 and vertically
        // centred: an image 200 pixels tall is placed at y 60. Until then drawFade runs, one iris
        // step per paint. coverImage must be non-null once coverReady is set.
        if (this.coverShown)
        {
            if (this.coverReady)
            {
                int y = (320 - this.coverImage.getHeight()) / 2;
                g.drawImage(this.coverImage, 120, y, Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                drawFade(g);
            }
        }
    }

    private final void startFade()
    {
        // Mode 1 with the angle reset to 0 makes drawFade open the iris from nothing.
        this.transitionMode = 1;
        resetIris();
    }

    public void fadeOut()
    {
        // The angle is left unchanged, so the close starts from wherever the open stopped.
        this.transitionMode = 3;

    }

    private final void drawFade(Graphics g)
    {
        // Modes 1 and 2 both open the iris; any other value, including 0 before a fade has
        // started, draws nothing.
        switch (this.transitionMode)
        {
        case 1:
        case 2:
            irisOpen(g);
            break;
        case 3:
            irisClose(g);
            break;
        }
    }

    /**
     * Six arcs start 60 degrees apart and each spans irisAngle degrees, so at 60 they join
     * into a full ellipse. The 400x532 ellipse at (-80,-106) is centred on the screen centre
     * (120,160) and is larger than the screen, so its edge stays outside the corners.
     */
    private final void drawIris(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        int x = -80;
        int y = -106;

        for (int i = 0; i < 6; i++)
        {
            g.fillArc(x, y, 400, 532, 60 * i, irisAngle);
        }
    }

    private final void resetIris()
    {
        this.irisAngle = 0;
    }

    private final void irisOpen(Graphics g)
    {
        // Ten degrees per call: from 0 the angle reads 10, 20 and so on up to 60 over six calls.
        // The seventh call goes past 60, is held at 60 and sets coverReady, so the cover image
        // appears from the following paint.
        this.irisAngle += 10;
        if (this.irisAngle > 60)
        {
            this.irisAngle = 60;
            this.coverReady = true;
        }
        drawIris(g);
    }

    private final void irisClose(Graphics g)
    {
        // Shrinks by 10 degrees per call and stops at 0; it never sets or clears coverReady.
        this.irisAngle -= 10;
        if (this.irisAngle < 0)
        {
            this.irisAngle = 0;
        }
        drawIris(g);
    }

    /**
     * Variables are kept per scene, keyed by Scene.currentId. When the current scene already has a
     * table, it becomes currentVariables before the write, otherwise a new table does, and the
     * table is put back under the same id afterwards.
     */
    public void setVariable(int key, int value)
    {
        Integer id = new Integer(Scene.currentId);
        boolean result = savedVariables.containsKey(id);
        if (result)
        {
            Object obj = savedVariables.get(id);
            this.currentVariables = (Hashtable)obj;
        }
        else
        {
            this.currentVariables = new Hashtable();
        }

        this.currentVariables.put(new Integer(key), new Integer(value));
        savedVariables.put(id, this.currentVariables);
    }

    /**
     * Replaces the table; a currentVariables already held by a scene is not cleared, and the next
     * setVariable starts a new one.
     */
    public static void clearVariables()
    {
        savedVariables = null;
        savedVariables = new Hashtable();
    }

    /**
     * Returns the value stored under key for scene sceneId, or -1 when the scene has no
     * table or the key is absent, so a stored -1 reads the same as "not set".
     */
    public static int getVariable(int sceneId, int key)
    {
        Integer prop = new Integer(sceneId);
        Object pHash = savedVariables.get(prop);

        if (pHash == null)
        {
            return -1;
        }

        Hashtable table = (Hashtable)pHash;
        prop = new Integer(key);
        boolean result = table.containsKey(prop);
        if (result)
        {
            Object pValue = table.get(prop);
            String strValue = pValue.toString();
            // The stored value is read back through its string form and parsed into an int.
            return Integer.valueOf(strValue);
        }
        return -1;
    }

    public static void loadVariables(InputStream is)
    {
        // Reads the layout that saveVariables writes. A flag byte of 0 leaves the current table
        // untouched. Otherwise it reads a one-byte scene count and, per scene, a one-byte id, an
        // int entry count and that many pairs of a one-byte key and an int value.
        DataInputStream dis = new DataInputStream(is);

        try
        {
            byte pHeadFlag = dis.readByte();
            if (pHeadFlag == 0)
            {
                return;
            }

            if (savedVariables == null)
            {
                savedVariables = new Hashtable();
            }
            else
            {
                // Scenes present before loading are discarded, so only the stream's scenes remain.
                savedVariables.clear();
            }

            byte size = dis.readByte();

            for (int varCount = 0; varCount < size; varCount++)
            {
                byte identity = dis.readByte();
                Hashtable table = new Hashtable();
                int payloadLength = dis.readInt();

                for (int n = 0; n < payloadLength; n++)
                {
                    byte data = dis.readByte();
                    Integer pData = new Integer(data);
                    int pValue = dis.readInt();
                    Integer wContinue = new Integer(pValue);
                    table.put(pData, wContinue);
                }

                savedVariables.put(new Integer(identity), table);
            }
        }
        catch (Exception e)
        {
            // On a read error the error is printed, and the scenes read before it stay in the
            // table.
            e.printStackTrace();
        }

    }

    public void saveVariables(OutputStream os)
    {
        // Scene ids and variable keys are each written as their low byte, and the scene count as
        // one byte, while entry counts and values use four-byte ints. Example: scene 5 with key 2
        // set to 300 writes the bytes 1, 1, 5, then int 1, then byte 2 and int 300.
        DataOutputStream dos = new DataOutputStream(os);
        int size;
        int id2;

        try
        {
            // A null table is written as the single flag byte 0, which loadVariables reads as
            // nothing to restore.
            if (savedVariables == null)
            {
                byte pHead = 0;
                dos.writeByte(pHead);
                return;
            }

            int pHead = 1;
            dos.writeByte(pHead);
            size = savedVariables.size();
            byte len = (byte)(size);
            dos.writeByte(len);

            Enumeration keys = savedVariables.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                Integer identity = (Integer)key;
                pHead = identity.byteValue();
                dos.writeByte(pHead);

                Hashtable table = (Hashtable)savedVariables.get(identity);
                size = table.size();
                dos.writeInt(size);

                Enumeration eKeys = table.keys();

                while (eKeys.hasMoreElements())
                {
                    Object key1 = eKeys.nextElement();
                    Integer id = (Integer)key1;
                    pHead = id.byteValue();
                    dos.writeByte(pHead);

                    id2 = (Integer)table.get(id);
                    dos.writeInt(id2);
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

    }

    public void onDialogCancel()
    {
        this.choiceDialog = null;
        this.setChoiceResult(-1); // neither answer
    }

    public void onDialogResult(int index)
    {
        // Clears the choice dialog before storing the answer index, so hasNoDialog reports true
        // again once no message bubble is open.
        this.choiceDialog = null;
        this.setChoiceResult(index);
    }

    /**
     * Converts tile (tileX, tileY) to the screen position of that tile's centre. Example: tile
     * (3,2) with 16x16 tiles and a scroll of (32,0) pixels gives (3*16+8-32, 2*16+8) = (24,40).
     * The animation then fades in.
     */
    public void startAnimation(int animationId, int action, int tileX, int tileY)
    {
        this.animAlpha = 0;
        this.animFrame = 0;
        this.animation = Animation.load(animationId);
        int pX = tileX;
        int pY = tileY;
        pX *= tileMap.tileWidth;
        pY *= tileMap.tileHeight;
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        tileW /= 2;
        tileH /= 2;
        pX = pX + tileW;
        pX -= (scrollX >> 10);
        pY = pY + tileH;
        pY -= (scrollY >> 10);
        this.animX = pX;
        this.animY = pY;
        this.animAction = action;
        this.animFadeIn = true;
    }

    /**
     * 设置动画淡出的位置与起始透明度
     * @param tileX
     * @param tileY
     * @param alpha
     */
    public void placeAnimation(int tileX, int tileY, int alpha)
    {
        // Uses the same tile-centre arithmetic as startAnimation but keeps the loaded animation
        // and its action, restarting at frame 0 and fading out from alpha. An animation must
        // already be loaded, because paintScene draws only while animation is non-null.
        this.animAlpha = alpha;
        this.animFrame = 0;
        int pX = tileX;
        int pY = tileY;
        pX *= tileMap.tileWidth;
        pY *= tileMap.tileHeight;
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        tileW /= 2;
        tileH /= 2;
        pX = pX + tileW;
        pX -= (scrollX >> 10);
        pY = pY + tileH;
        pY -= (scrollY >> 10);
        this.animX = pX;
        this.animY = pY;
        this.animFadeIn = false;
    }

    public void drawAnimation(Graphics g)
    {
        // A fade-in from 0 reaches 250 on the tenth frame and is held at 255 from the eleventh. A
        // fade-out from 100 draws at 75, 50, 25 and 0, and the next call clears the animation and
        // draws nothing.
        if (this.animFadeIn)
        {
            this.animAlpha += 25;
            if (this.animAlpha > 255)
            {
                this.animAlpha = 255;
            }
        }
        else
        {
            this.animAlpha -= 25;
            if (this.animAlpha < 0)
            {
                this.animAlpha = 0;
                this.animation = null;
                return;
            }
        }

        g.setClip(0, 0, 240, 320);

        if (this.animAlpha <= 255)
        {
            this.animation.paintBlended(g, this.animX, this.animY, this.animAction, this.animFrame, 0, 0, 0, 0, this.animAlpha);
        }
        else
        {
            this.animation.draw(g, this.animX, this.animY, this.animAction, this.animFrame, 0);
        }

        this.animFrame++;
        int frameCount = this.animation.getFrameCount(this.animAction);

        // The frame index wraps to 0 at the frame count of animAction.
        if (this.animFrame >= frameCount)
        {
            this.animFrame = 0;
        }
    }

    public static final boolean isSpecialScene()
    {
        // Checks Scene.currentId against a fixed list of ten scene ids; any other id gives false.
        switch (Scene.currentId)
        {
        case 0:
        case 7:
        case 13:
        case 16:
        case 24:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
            return true;
        default:
            return false;
        }
    }

}
