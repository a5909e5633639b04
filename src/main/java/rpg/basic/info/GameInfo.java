package rpg.basic.info;

import module.ekernel.sptset.midp2image.SpriteSet;

/**
 * Loading step 8: the hero icons, sprite sets 0-3 of /res/spt.bin, that the save slot previews
 * (prepared in step 9) and the team screen draw through SpriteSet.get(hero id).
 */
public class GameInfo {
    public static void load() {
        for (int i = 0; i < 4; ++i) {
            SpriteSet.load("/res/spt.bin", i, 1);
        }
    }
}
