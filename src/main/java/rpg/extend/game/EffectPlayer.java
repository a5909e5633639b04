/*
 * Plays one battle effect at a time, then applies its data to the targets. start keeps the
 * caller's params and data arrays by reference and writes back into params. params[4] picks the
 * mode that update and render follow each frame: 0 applies at once, 1 plays one animation over
 * each target, and 2 plays a staggered burst of particles. Each mode ends in applyToTargets
 * followed by reset, which clears active so update and render do nothing until the next start.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.util.RandomUtil;

public class EffectPlayer {

    /**
     * When 1, update does nothing and the next render call resets the player instead of drawing.
     */
    private int state;
    private int[] params;
    private int[] data;
    private BattleUnit caller;
    private BattleUnit[] targets;

    private static final int MAX_SPRITES = 300;
    private static final int SPRITE_FIELDS = 14;
    /**
     * Each row holds one sprite: field 0 is the alive flag, 2 and 3 the position with 10
     * fractional bits, 9 the current frame and 10 the frame count.
     */
    private int[][] spriteData = new int[MAX_SPRITES][SPRITE_FIELDS];
    private int[][] spriteTemp = new int[MAX_SPRITES][SPRITE_FIELDS];
    private int spriteCount;
    private boolean active;

    private static final int SLOT_FIELDS = 5;
    private int[][] slots = new int[MAX_SPRITES][SLOT_FIELDS];
    private boolean ready;

    public final void update() {

        if (!active)
            return;
        if (state == 1)
            return;

        // Mode 0 completes on the first update, so its effect lands one frame after start with
        // nothing drawn.
        switch (params[4]) {

            case 0:
                complete();
                break;

            case 1:
                updateSprites();
                break;

            case 2:
                updateEffects();
        }

    }

    public final void render(Graphics g) {

        if (!active)
            return;
        if (state == 1) {
            reset();
            return;
        }

        switch (params[4]) {

            case 0:
                renderNone(g);
                break;

            case 1:
                renderSprites(g);
                break;

            case 2:
                renderEffects(g);
        }

    }

    public final void start(int[] p, int[] d, BattleUnit caller, BattleUnit[] t) {

        clearBuffers();
        state = 0;
        clearFlags();
        params = p;
        data = d;
        this.caller = caller;
        targets = t;
        active = true;
        // Caps the sprite count in the caller's own array, since params is kept by reference.
        params[5] = Math.min(params[5], MAX_SPRITES);
        // Only action 1 does anything, setting scene variable 6 to 1; other values are ignored.
        applyStartAction(params[10]);
        dispatchMode(params[4]);

    }

    private final void applyStartAction(int action) {

        switch (action) {

            case 1:
                notifyStartEvent();
                break;

            default:
                break;
        }

    }

    private final void notifyStartEvent() {
        GameController.getInstance().getSceneManager().setVariable(6, 1);
    }

    private final void dispatchMode(int mode) {

        switch (mode) {

            case 0:
                doNothing();
                break;

            case 1:
                setupSprites();
                break;

            case 2:
                setupTarget();
        }

    }

    public final boolean isActive() {
        return active;
    }

    private final void applyToTargets() {

        // Null entries in targets are skipped, so the array may hold gaps.
        int len = targets.length;
        for (int i = 0; i < len; i++)
            if (targets[i] != null)
                targets[i].applyEffect(data, caller);

        // The caller is finished only if it has not chosen a skill and is not dead.
        if ((caller != null) && (!caller.isSkillChosen()) && (!caller.isDead()))
            caller.finishAndIdle();

    }

    private final void reset() {
        // The player no longer holds the arrays or units, and with active false, update and render
        // return at once until start is called again.
        params = null;
        data = null;
        caller = null;
        targets = null;
        active = false;
    }

    private final void clearFlags() {
        // Marks every slot row unused by setting its first field to -1.
        ready = false;
        int len = slots.length;
        for (int i = 0; i < len; i++)
            slots[i][0] = -1;
    }

    public void clearBuffers() {
        // Zeroing matters: updateSprites reads row 0 even when no sprite was set up, and a zero
        // there means finished.
        for (int i = 0; i < 300; i++)
            for (int j = 0; j < 14; j++)
                spriteData[i][j] = 0;

        for (int i = 0; i < 300; i++)
            for (int j = 0; j < 14; j++)
                spriteTemp[i][j] = 0;

        spriteCount = 0;
    }

    private final void complete() {
        applyToTargets();
        reset();
    }

    private final void renderNone(Graphics g) {
    }

    private final void doNothing() {
    }

    private void setupSprites() {
        params[5] = 0;
        // The count written by start is replaced by targets.length, which bounds the loop below.
        params[5] = targets.length;
        spriteCount = 0;
        // params[0] and params[1] now hold the animation and sequence taken from data[7] and
        // data[8], and both the frame-count lookup and render read them from here.
        params[0] = data[7];
        params[1] = data[8];
        for (int i = 0; i < params[5]; i++) {
            if (targets[i] != null) {
                // Sprites are packed in the first spriteCount rows, which update and render walk.
                spriteData[spriteCount][0] = 1;
                spriteData[spriteCount][2] = (targets[i].getX() + (data[19] << 10));
                spriteData[spriteCount][3] = (targets[i].getY() + (data[20] << 10));
                // The frame starts at -1 because updateSprites increments before the next render,
                // so the first drawn frame is 0.
                spriteData[spriteCount][9] = -1;
                spriteData[spriteCount][10] = Animation.get(params[0]).getFrameCount(params[1]);
                spriteCount++;
            }
        }
    }

    private void updateSprites() {
        int[][] sprites = spriteData;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] == 1) {
                sprites[i][9]++;
                // With a frame count of 3, the frame goes from -1 to 0, 1 and 2 over three
                // updates, and the fourth update reaches 3 and kills the sprite, so frames 0 to 2
                // are drawn.
                if (sprites[i][9] >= spriteData[i][10])
                    sprites[i][0] = 0;
            }
        }
        // Only row 0 is checked, since all sprites share one animation and start on the same
        // frame, so they end together. Setting spriteCount to -1 marks the effect as applied and
        // empties the loops, and the next update resets. With no non-null target, row 0 is already
        // 0, so the effect applies on the first update.
        if (spriteCount != -1) {
            if (sprites[0][0] == 0) {
                spriteCount = -1;
                applyToTargets();
            }
        } else if (sprites[0][0] == 0)
            reset();
    }

    private void renderSprites(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            // Positions are shifted right by 10 to get drawing coordinates.
            if (spriteData[i][0] == 1)
                Animation.get(params[0]).draw(g, spriteData[i][2] >> 10, spriteData[i][3] >> 10, params[1], spriteData[i][9], 0);
        }
    }

    private void setupTarget() {
        int x = 0;
        int y = 0;
        // The first argument to StatTable.getPoint depends on whether caller is a BattleScene; x
        // is taken from the point for index 1 and y from the point for index 0.
        if ((caller instanceof BattleScene)) {
            x = (StatTable.getPoint(false, 1, 0)[0]);
            y = (StatTable.getPoint(false, 0, 0)[1]);
        } else {
            x = (StatTable.getPoint(true, 1, 0)[0]);
            y = (StatTable.getPoint(true, 0, 0)[1]);
        }
        launch(x, y, data[7], data[8]);
    }

    private void updateEffects() {
        updateParticles();
    }

    private void renderEffects(Graphics g) {
        renderParticles(g);
    }

    private static final int PARTICLE_COUNT = 300;
    private static final int PARTICLE_FIELDS = 10;
    public boolean running;
    public int particleCount;
    public int particleIndex;
    private int[][] particles = new int[PARTICLE_COUNT][PARTICLE_FIELDS];

    public void launch(int x, int y, int animId, int animFrame) {
        running = true;
        // The burst is always 15 particles; launch is public, so it can also start a burst outside
        // start.
        initParticles(15, x, y, animId, animFrame);
    }

    private void initParticles(int count, int x, int y, int animId, int animFrame) {
        particleCount = count;
        for (int i = 0; i < particleCount; i++) {
            particles[i][8] = 0;
            // Each particle lives for 10 countdown steps once shown, and its velocities in fields
            // 4 and 5 are zero, so it stays where it spawns.
            particles[i][6] = 10;
            // Spawn positions are scattered around the given point on both axes by
            // RandomUtil.randomInt(40, false).
            particles[i][2] = (x + (RandomUtil.randomInt(40, false)));
            particles[i][3] = (y + (RandomUtil.randomInt(40, false)));
            particles[i][4] = 0;
            particles[i][5] = 0;
            particles[i][0] = animId;
            particles[i][1] = animFrame;
            particles[i][9] = 0;
        }
        particleIndex = 0;
    }

    public void updateParticles() {
        if (!running)
            return;
        // particleIndex grows by one per update, so particle k is first considered on update k + 1
        // and the burst appears one particle at a time.
        particleIndex++;
        if (particleIndex > particleCount) {
            particleIndex = particleCount;
        }
        for (int i = 0; i < particleIndex; i++) {
            if (particles[i][8] > 0) {
                // Post-decrement: a particle shown with life 10 moves on ten updates, leaving life
                // 0; on the next update it reads 0, drops to -1 and is hidden for good, since
                // showing again needs life above 0.
                if ((particles[i][6]--) > 0) {
                    particles[i][2] += particles[i][4];
                    particles[i][3] += particles[i][5];
                } else {
                    particles[i][8] = 0;
                }
            } else if (particles[i][6] > 0) {
                particles[i][8] = 1;
            }
        }
        // finished once no particle is still visible
        int i;
        // Particle 0 is shown on the first update, and each particle stays up for 11 updates while
        // a new one appears every update, so with 15 particles the scan only passes after particle
        // 14 hides on update 26.
        for (i = 0; (i < particleCount) && (particles[i][8] == 0); i++) {
        }
        if (i >= particleCount) {
            running = false;
            applyToTargets();
            reset();
        }
    }


    public void renderParticles(Graphics g) {
        if (!running) {
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            Animation a1 = Animation.get(particles[i][0]);
            // Frames advance per render call, not per update; once a particle has played all its
            // frames it still counts as visible but is no longer drawn.
            if (particles[i][9] < a1.getFrameCount(particles[i][1])) {
                if (particles[i][8] == 1) {
                    // Coordinates are passed as stored, without the >> 10 shift used for sprites.
                    a1.draw(g, particles[i][2], particles[i][3], particles[i][1], particles[i][9], 0);
                    particles[i][9]++;
                }
            }
        }
    }


}
