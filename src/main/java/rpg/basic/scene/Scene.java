package rpg.basic.scene;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.map.mutilayers.TileMap;
import rpg.basic.actor.Actor;
import rpg.extend.game.GameController;
import rpg.extend.game.GameScene;
import rpg.extend.script.Script;

/**
 * The map scene GameScene extends: it loads a scene file (/res/scene<id/10>.bin entry id%10, UTF-8
 * text) in the phases GameScene.runStartup calls, holds its tile map, actors and view, loads the
 * actors of the regions the view reaches, runs the actors and the events the hero steps on, and
 * drives GameScene's hooks tick, paintScene and initScene.
 *
 * Scene text, one statement a line; blank lines and lines starting with # are skipped:
 * <pre>
 * map cols rows tileWidth tileHeight   followed by rows lines of cols map characters
 * tile char kind colour                what a map character is: cell kind (0 floor, 1 or 30 wall,
 *                                      9 door, 10 hole, 11 bridge, 12 stairs), flat colour 0xRRGGBB
 * encounter id ...                     monster ids the scene's wandering enemies fight
 * actor id kind ani tileX tileY [face f] [mirror] [flip] [hidden] [trigger fire|touch|auto]
 *       [reward item|key|flag|gold id count]
 * event tileX tileY width height       a tile area whose scripts run when the hero steps in
 * script                               a script block of the actor or event above, up to a line
 * ...                                  "end"
 * end
 * </pre>
 * The map's pixel width is a whole number of regions (240 pixels). The hero (kind 0) is loaded on
 * entry; every other actor when the view reaches its region.
 */
public abstract class Scene {
    /** The one current scene id; currentMap is its copy for Actor.applyInfo (updateCurrentMap). */
    public static int currentId;
    public static int currentMap;
    /** Loading phase 0..5 of runStartup. */
    public static int phase;
    public static byte[] mapData;
    /** The actors loaded on entry, whatever the view. */
    public static int entryActorCount;
    public static int[] entryActorIds;
    /** Monster ids of the current scene's encounters (StatTable.enemyList). */
    public static int[] encounters;

    private static Scene current;

    public GameController controller;
    public int state;
    public Actor playerActor;
    /** The actors drawn and collided with: loaded, active and visible. */
    public Actor[] actors = new Actor[0];
    public int actorCount;
    public TileMap tileMap;
    /** View position, 1/1024 pixel. */
    public int scrollX;
    public int scrollY;
    public int layer;
    /** Region height and width in pixels. */
    public int regionHeight = 320;
    public int regionWidth = 240;
    public int currentRegion;
    /** Per region: the ids of the actors standing in it, and the events reaching into it. */
    public int[][] regionActorIds;
    public SceneRecord[][] regionEvents;
    /** Every record of the scene. */
    public SceneRecord[] sceneItems;

    private Vector statements;
    private String[] grid;
    private Vector records;
    private Actor[] loaded = new Actor[0];
    private Hashtable removedIds = new Hashtable();
    private Actor focus;
    private boolean shaking;
    private int effectX;
    private int effectY;
    private int shake = 3;

    protected Scene() {
        current = this;
    }

    public abstract void tick();

    public abstract void paintScene(Graphics g);

    public abstract void initScene();

    public abstract void handleSceneEvent(SceneRecord event);

    /**
     * Wandering enemies act while no script holds the map; with the debug setting "怪物触发战斗"
     * (settingValues[5]) on, always.
     */
    public static boolean isActive() {
        return !GameScene.isScriptHeld();
    }

    public static void updateCurrentMap() {
        currentMap = currentId;
    }

    public void update() {
        tick();
    }

    public void drawWorld(Graphics g) {
        paintScene(g);
    }

    public void initialize() {
        initScene();
    }

    /** Lets runStartup load the next scene from its first phase. */
    public void refresh() {
        phase = 0;
    }

    // ---------------------------------------------------------------- loading

    /** Splits mapData into statements and reads the map's size and characters. */
    public void loadMapData() throws Exception {
        String text = new String(mapData, "UTF-8");
        statements = new Vector();
        int gridLeft = 0;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (gridLeft > 0) {
                grid[grid.length - gridLeft--] = line;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                String[] words = split(line);
                if (words[0].equals("map")) {
                    grid = new String[Integer.parseInt(words[2])];
                    gridLeft = grid.length;
                    tileMap.tileWidth = Integer.parseInt(words[3]);
                    tileMap.tileHeight = Integer.parseInt(words[4]);
                } else {
                    statements.addElement(line);
                }
            }
        }
    }

    /** Turns the map characters into cell kinds and colours by the tile statements. */
    public void loadTileSet() throws Exception {
        Hashtable kinds = new Hashtable();
        Hashtable colours = new Hashtable();
        for (int i = 0; i < statements.size(); i++) {
            String[] words = split((String) statements.elementAt(i));
            if (words[0].equals("tile")) {
                Character c = new Character(words[1].charAt(0));
                kinds.put(c, new Integer(Integer.parseInt(words[2])));
                colours.put(c, new Integer(Integer.parseInt(words[3].substring(2), 16)));
            }
        }
        int cols = grid[0].length();
        byte[][] cells = new byte[grid.length][cols];
        int[][] tileColours = new int[grid.length][cols];
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < cols; col++) {
                Character c = new Character(grid[row].charAt(col));
                cells[row][col] = (byte) ((Integer) kinds.get(c)).intValue();
                tileColours[row][col] = ((Integer) colours.get(c)).intValue();
            }
        }
        tileMap.setCells(cells, tileColours, tileMap.tileWidth, tileMap.tileHeight);
    }

    /** Reads the actor and event records and the encounter list. */
    public void loadActorData() throws Exception {
        records = new Vector();
        encounters = null;
        boolean inScript = false;
        for (int i = 0; i < statements.size(); i++) {
            String line = (String) statements.elementAt(i);
            String[] words = split(line);
            if (inScript) {
                inScript = !line.equals("end");
            } else if (line.equals("script")) {
                inScript = true;
            } else if (words[0].equals("actor") || words[0].equals("event")) {
                records.addElement(new SceneRecord(words, tileMap.tileWidth, tileMap.tileHeight));
            } else if (words[0].equals("encounter")) {
                encounters = new int[words.length - 1];
                for (int j = 1; j < words.length; j++) {
                    encounters[j - 1] = Integer.parseInt(words[j]);
                }
            }
        }
    }

    /** Builds the script blocks and gives each to the record above it. */
    public void loadScriptData() throws Exception {
        int record = -1;
        Vector block = null;
        for (int i = 0; i < statements.size(); i++) {
            String line = (String) statements.elementAt(i);
            if (block != null) {
                if (line.equals("end")) {
                    String[] lines = new String[block.size()];
                    block.copyInto(lines);
                    ((SceneRecord) records.elementAt(record)).addScript(new Script(lines));
                    block = null;
                } else {
                    block.addElement(line);
                }
            } else if (line.equals("script")) {
                block = new Vector();
            } else if (line.startsWith("actor ") || line.startsWith("event ")) {
                record++;
            }
        }
    }

    /** Sorts the records into regions and the actors loaded on entry. */
    public void finishLoading() throws Exception {
        sceneItems = new SceneRecord[records.size()];
        records.copyInto(sceneItems);
        int perRow = tileMap.getWidth() / regionWidth;
        int regions = perRow * ((tileMap.getHeight() + regionHeight - 1) / regionHeight);
        Vector[] actorLists = new Vector[regions];
        Vector[] eventLists = new Vector[regions];
        Vector always = new Vector();
        SceneCache cache = SceneCache.getInstance();
        for (int i = 0; i < sceneItems.length; i++) {
            SceneRecord item = sceneItems[i];
            if (item.isEvent()) {
                short[] r = item.getRect();
                for (int y = r[2] / regionHeight; y <= (r[3] - 1) / regionHeight; y++) {
                    for (int x = r[0] / regionWidth; x <= (r[1] - 1) / regionWidth; x++) {
                        add(eventLists, y * perRow + x, item);
                    }
                }
            } else {
                cache.put(item);
                if (item.getKind() == Actor.ACTOR_MAIN_PLAYER) {
                    always.addElement(new Integer(item.getId()));
                } else {
                    add(actorLists, regionIndex(item.getX(), item.getY()), new Integer(item.getId()));
                }
            }
        }
        regionActorIds = new int[regions][];
        regionEvents = new SceneRecord[regions][];
        for (int i = 0; i < regions; i++) {
            regionActorIds[i] = toIds(actorLists[i]);
            if (eventLists[i] != null) {
                regionEvents[i] = new SceneRecord[eventLists[i].size()];
                eventLists[i].copyInto(regionEvents[i]);
            }
        }
        entryActorIds = toIds(always);
        entryActorCount = entryActorIds.length;
        statements = null;
        grid = null;
    }

    private static void add(Vector[] lists, int index, Object o) {
        if (lists[index] == null) {
            lists[index] = new Vector();
        }
        lists[index].addElement(o);
    }

    private static int[] toIds(Vector list) {
        if (list == null) {
            return null;
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) list.elementAt(i)).intValue();
        }
        return result;
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** Region of map pixel (x, y): row * regions per row + column. */
    public int regionIndex(int x, int y) {
        return y / regionHeight * (tileMap.getWidth() / regionWidth) + x / regionWidth;
    }

    // ---------------------------------------------------------------- actors

    /**
     * Creates actor actorId from its record unless it is already loaded or was removed in this
     * visit; flags other than -1 replace its recorded flags.
     */
    public void loadActor(int flags, int actorId) {
        SceneRecord info = SceneCache.getInstance().get(actorId);
        if (info == null || getActor(actorId) != null || removedIds.containsKey(new Integer(actorId))) {
            return;
        }
        Actor actor = Actor.create(info.getKind(), Animation.get(info.getAnimationId()));
        actor.bindScene(this, actorId);
        actor.applyInfo(info);
        if (flags != -1) {
            actor.applyFlags(flags);
        }
        if (info.getKind() == Actor.ACTOR_MAIN_PLAYER) {
            playerActor = actor;
        }
        addActor(actor);
    }

    public void addActor(Actor actor) {
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] == actor) {
                refreshVisibleActors();
                return;
            }
        }
        Actor[] list = new Actor[loaded.length + 1];
        System.arraycopy(loaded, 0, list, 0, loaded.length);
        list[loaded.length] = actor;
        loaded = list;
        refreshVisibleActors();
    }

    /** The actor is gone for the rest of this visit. */
    public void removeActor(int actorId) {
        Actor[] list = new Actor[loaded.length];
        int n = 0;
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i].actorId == actorId) {
                loaded[i].active = false;
            } else {
                list[n++] = loaded[i];
            }
        }
        loaded = new Actor[n];
        System.arraycopy(list, 0, loaded, 0, n);
        removedIds.put(new Integer(actorId), removedIds);
        refreshVisibleActors();
    }

    /** The actor stays in the scene but no longer moves, shows or collides. */
    public void deactivateActor(int actorId) {
        Actor actor = getActor(actorId);
        if (actor != null) {
            actor.active = false;
            refreshVisibleActors();
        }
    }

    public void refreshVisibleActors() {
        Actor[] list = new Actor[loaded.length];
        int n = 0;
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i].active && loaded[i].isVisible()) {
                list[n++] = loaded[i];
            }
        }
        actors = list;
        actorCount = n;
    }

    /** The actors the hero collides with; count[0] receives how many. */
    public Actor[] collectActors(int[] count) {
        count[0] = actorCount;
        return actors;
    }

    public Actor getActor(int id) {
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i].actorId == id) {
                return loaded[i];
            }
        }
        return null;
    }

    public Actor getPlayer() {
        return playerActor;
    }

    /** The party's leader walks the map as the hero. */
    public Actor getLeader() {
        return playerActor;
    }

    public Actor getFocusActor() {
        return focus != null ? focus : playerActor;
    }

    // ---------------------------------------------------------------- running

    /** A fresh visit: no actors loaded or removed yet, view at the map's corner. */
    public void prepareScene() {
        current = this;
        loaded = new Actor[0];
        removedIds.clear();
        refreshVisibleActors();
        focus = null;
        playerActor = null;
        scrollX = scrollY = 0;
        shaking = false;
    }

    /** Runs every active actor: its own logic, then its move. */
    public void updateScene() {
        Actor[] list = loaded;
        for (int i = 0; i < list.length; i++) {
            if (list[i].active) {
                list[i].onTick();
                list[i].update();
            }
        }
    }

    /**
     * Runs the events the hero steps into; an event stays triggered until he has left its area.
     */
    public void updateEvents() {
        Actor hero = playerActor;
        if (hero == null) {
            return;
        }
        int region = regionIndex(hero.posX >> 10, hero.posY >> 10);
        if (region < 0 || region >= regionEvents.length || regionEvents[region] == null) {
            return;
        }
        SceneRecord[] group = regionEvents[region];
        for (int i = 0; i < group.length; i++) {
            if (!hero.overlapsInfo(group[i])) {
                group[i].triggered = false;
            } else if (!group[i].triggered) {
                handleSceneEvent(group[i]);
            }
        }
    }

    /** The view follows the focus actor (or shakes in place) and brings in the actors it reaches. */
    public void updateView() {
        if (shaking) {
            shake = -shake;
            scrollX = effectX + shake << 10;
            scrollY = effectY << 10;
        } else {
            scrollX = getScrollX();
            scrollY = getScrollY();
        }
        refreshTiles();
        updateActors();
    }

    /** Loads the actors of every region the view reaches. */
    public void updateActors() {
        int x = Math.max(0, scrollX >> 10);
        int y = Math.max(0, scrollY >> 10);
        int perRow = tileMap.getWidth() / regionWidth;
        for (int row = y / regionHeight; row <= (y + 319) / regionHeight; row++) {
            for (int col = x / regionWidth; col < perRow && col <= (x + 239) / regionWidth; col++) {
                int region = row * perRow + col;
                for (int i = 0; region < regionActorIds.length && regionActorIds[region] != null
                        && i < regionActorIds[region].length; i++) {
                    loadActor(-1, regionActorIds[region][i]);
                }
            }
        }
        currentRegion = regionIndex(x, y);
    }

    public void focusActor(Actor actor, int scrollX, int scrollY) {
        focus = actor;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    /** The view x (1/1024 pixel) that centres the focus actor, kept inside the map. */
    public int getScrollX() {
        Actor actor = getFocusActor();
        if (actor == null) {
            return scrollX;
        }
        int x = Math.min((actor.posX >> 10) - 120, tileMap.getWidth() - 240);
        return Math.max(0, x) << 10;
    }

    public int getScrollY() {
        Actor actor = getFocusActor();
        if (actor == null) {
            return scrollY;
        }
        int y = Math.min((actor.posY >> 10) - 160, tileMap.getHeight() - 320);
        return Math.max(0, y) << 10;
    }

    /** Puts the map's view where the scene's view is. */
    public void refreshTiles() {
        tileMap.setView(scrollX >> 10, scrollY >> 10);
    }

    /** Before each paint: the map is drawn at the current view. */
    public void resetScene() {
        refreshTiles();
    }

    /** Shakes the view around map pixel (x, y) until stopShake. */
    public void startShake(int x, int y) {
        effectX = x;
        effectY = y;
        shaking = true;
    }

    public void stopShake() {
        shaking = false;
    }

    public Scene getCurrentScene() {
        return current;
    }

    public int getSceneId() {
        return currentId;
    }
}
