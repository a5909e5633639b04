package rpg.extend.game;

import rpg.basic.scene.SceneObject;

/**
 * What a wandering enemy hands a new battle: an empty queue for the scene objects the battle
 * keeps beside its units (BattleScreen.extraScenes, emptied by clearBattle), and the queue's
 * first index as the battle's target.
 */
public class SceneQueue {
    public static SceneObject[] create() {
        return new SceneObject[3];
    }

    public static int take() {
        return 0;
    }
}
