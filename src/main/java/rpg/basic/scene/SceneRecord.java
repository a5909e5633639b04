package rpg.basic.scene;

import java.util.Vector;

import rpg.extend.script.Script;

/**
 * One record of a scene file: an actor (its id, kind, animation, tile, facing, mirror bits,
 * visibility, trigger type and treasure reward) or an event (a tile area that runs its scripts
 * when the hero steps in), with the script blocks that follow it.
 */
public class SceneRecord {
    /** Set while the hero stands in an event's area after the event ran; cleared when he leaves. */
    public boolean triggered;

    private boolean event;
    private int id;
    private int kind;
    private int animationId;
    private int x;
    private int y;
    private int flags;
    private boolean mirroredX;
    private boolean mirroredY;
    private boolean visible = true;
    private int triggerType;
    private short[] rect;
    private int[] definitions;
    private byte[] rewardData;
    private Vector scriptBlocks = new Vector();
    private Script[] scripts;

    /**
     * words is one statement split at spaces:
     * "actor id kind ani tileX tileY [face f] [mirror] [flip] [hidden] [trigger fire|touch|auto]
     * [reward item|key|flag|gold id count]" or "event tileX tileY width height".
     */
    SceneRecord(String[] words, int tileWidth, int tileHeight) {
        int w = 1;
        int tileX, tileY, width = 1, height = 1;
        event = words[0].equals("event");
        if (event) {
            definitions = new int[] {1};
        } else {
            id = Integer.parseInt(words[w++]);
            kind = Integer.parseInt(words[w++]);
            animationId = Integer.parseInt(words[w++]);
        }
        tileX = Integer.parseInt(words[w++]);
        tileY = Integer.parseInt(words[w++]);
        if (event) {
            width = Integer.parseInt(words[w++]);
            height = Integer.parseInt(words[w++]);
        }
        while (w < words.length) {
            String word = words[w++];
            if (word.equals("face")) {
                flags = Integer.parseInt(words[w++]);
            } else if (word.equals("mirror")) {
                mirroredX = true;
            } else if (word.equals("flip")) {
                mirroredY = true;
            } else if (word.equals("hidden")) {
                visible = false;
            } else if (word.equals("trigger")) {
                triggerType = indexOf(new String[] {"fire", "touch", "auto"}, words[w++]) + 1;
            } else if (word.equals("reward")) {
                rewardData = new byte[3];
                rewardData[0] = (byte) indexOf(new String[] {"item", "key", "flag", "gold"}, words[w++]);
                rewardData[1] = (byte) Integer.parseInt(words[w++]);
                rewardData[2] = (byte) Integer.parseInt(words[w++]);
            } else {
                throw new IllegalArgumentException(word);
            }
        }
        // An actor stands on the centre of its tile; rect is left, right, top, bottom in pixels.
        x = tileX * tileWidth + (tileWidth >> 1);
        y = tileY * tileHeight + (tileHeight >> 1);
        rect = new short[] {(short) (tileX * tileWidth), (short) ((tileX + width) * tileWidth),
                (short) (tileY * tileHeight), (short) ((tileY + height) * tileHeight)};
    }

    private static int indexOf(String[] names, String word) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(word)) {
                return i;
            }
        }
        throw new IllegalArgumentException(word);
    }

    void addScript(Script script) {
        scriptBlocks.addElement(script);
        scripts = new Script[scriptBlocks.size()];
        scriptBlocks.copyInto(scripts);
    }

    boolean isEvent() {
        return event;
    }

    int getId() {
        return id;
    }

    int getKind() {
        return kind;
    }

    int getAnimationId() {
        return animationId;
    }

    /** {type, id, count} of a treasure: type 0 item, 1 key, 2 flag, 3 gold; null without one. */
    public byte[] getRewardData() {
        return rewardData;
    }

    /** Pixel x of the tile centre. */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isMirroredX() {
        return mirroredX;
    }

    public boolean isMirroredY() {
        return mirroredY;
    }

    public boolean isVisible() {
        return visible;
    }

    public short[] getRect() {
        return rect;
    }

    public Script[] getScripts() {
        return scripts;
    }

    /** The scripts an actor runs when triggered, or null when it has none. */
    public Object getEvent() {
        return scripts;
    }

    /** 1 fire beside the hero, 2 touching the hero, 3 always, 0 never. */
    public int getTriggerType() {
        return triggerType;
    }

    /** An event that runs: it stays triggered until the hero leaves its area. */
    public void activate() {
        triggered = true;
    }

    /** {1} for an event (definition type 1 runs its scripts); null for an actor. */
    public int[] getDefinitions() {
        return definitions;
    }

    /** Back to the state of a scene just entered. */
    public void reset() {
        triggered = false;
    }
}
