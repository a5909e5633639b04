package module.ekernel.animation;

/**
 * Animations by id for the party screens: the one Animation keeps.
 */
public class AnimationManager {

    public static Animation forId(int id) {
        return Animation.load(id);
    }
}
