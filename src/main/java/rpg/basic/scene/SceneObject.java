package rpg.basic.scene;

/**
 * A scene object a battle keeps beside its units (BattleScreen.extraScenes, queued by
 * SceneQueue). The battles of this game queue none, so it carries nothing.
 */
public class SceneObject {
}
