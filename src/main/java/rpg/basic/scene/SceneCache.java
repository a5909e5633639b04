package rpg.basic.scene;

import java.util.Hashtable;

/**
 * The actor records of the loaded scene by actor id. Scene fills it when a scene loads, and the
 * controller clears it before the next one loads.
 */
public class SceneCache {
    private static SceneCache instance;
    private Hashtable records = new Hashtable();

    public static SceneCache getInstance() {
        if (instance == null) {
            instance = new SceneCache();
        }
        return instance;
    }

    void put(SceneRecord record) {
        records.put(new Integer(record.getId()), record);
    }

    /** The record of actor id, or null when the loaded scene has none. */
    public SceneRecord get(int id) {
        return (SceneRecord) records.get(new Integer(id));
    }

    public void clear() {
        records.clear();
    }
}
