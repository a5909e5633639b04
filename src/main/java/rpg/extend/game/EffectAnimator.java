/*
 * Runs a short burst of ten sprite particles around a point and draws them with an Animation. Each
 * particle lives in one row of particles. spawn fills the rows, update switches particles on one
 * at a time, counts down their lifetimes and ends the burst, and draw advances each live
 * particle's animation frame. Call update and draw every frame; both do nothing once active is
 * false.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.util.RandomUtil;

public class EffectAnimator
{
    // Per particle: [0] animation, [1] action, [2]/[3] position (<<10 fixed point),
    // [4]/[5] velocity, [6] lifetime, [8] alive flag, [9] current frame
    private int[][] particles;
    public int count;
    /**
     * The number of leading rows update considers. It grows by one per update up to count, so
     * particle i is first switched on at update i+1.
     */
    public int visibleCount;
    public boolean active;
    
    public EffectAnimator(final int x, final int y, final int animId, final int action) {
        this.particles = new int[300][10];
        this.start(x, y, animId, action);
    }
    
    public void start(final int x, final int y, final int animId, final int action) {
        this.active = true;
        this.spawn(10, x, y, animId, action);
    }
    
    private void spawn(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.count = n;
        for (int i = 0; i < this.count; ++i) {
            this.particles[i][8] = 0;
            this.particles[i][6] = 10;
            // Position and offset are added before the shift, because + binds tighter than <<; the
            // scene scroll is subtracted after the shift.
            this.particles[i][2] = (n2 + RandomUtil.randomInt(40, false) << 10) - GameScene.getInstance().scrollX;
            this.particles[i][3] = (n3 + RandomUtil.randomInt(40, false) << 10) - GameScene.getInstance().scrollY;
            this.particles[i][4] = 0;
            this.particles[i][5] = 0;
            this.particles[i][0] = n4;
            this.particles[i][1] = n5;
            this.particles[i][9] = 0;
        }
        this.visibleCount = 0;
    }
    
    public void update() {
        if (!this.active) {
            return;
        }
        ++this.visibleCount;
        if (this.visibleCount > this.count) {
            this.visibleCount = this.count;
        }
        for (int i = 0; i < this.visibleCount; ++i) {
            if (this.particles[i][8] > 0) {
                // A lifetime of 10 keeps a particle alive for ten updates. On the eleventh the
                // count reaches -1 and the flag clears, and the negative count keeps the else
                // branch below from reviving it.
                if (this.particles[i][6]-- > 0) {
                    final int[] array = this.particles[i];
                    final int n = 2;
                    array[n] += this.particles[i][4];
                    final int[] array2 = this.particles[i];
                    final int n2 = 3;
                    array2[n2] += this.particles[i][5];
                }
                else {
                    this.particles[i][8] = 0;
                }
            }
            else if (this.particles[i][6] > 0) {
                this.particles[i][8] = 1;
            }
        }
        int firstAlive;
        // Looks for any live particle. When none is left, the burst ends.
        for (firstAlive = 0; firstAlive < this.count && this.particles[firstAlive][8] == 0; ++firstAlive) {}
        if (firstAlive >= this.count) {
            this.active = false;
        }
    }
    
    public void draw(final Graphics graphics) {
        if (!this.active) {
            return;
        }
        for (int i = 0; i < this.count; ++i) {
            final Animation a = Animation.get(this.particles[i][0]);
            // The frame counter moves only here, once per drawn frame, so a particle that runs out
            // of frames stops drawing even while its lifetime lasts.
            if (this.particles[i][9] < a.getFrameCount(this.particles[i][1])) {
                if (this.particles[i][8] != 1) {
                    continue;
                }
                a.draw(graphics, this.particles[i][2] >> 10, this.particles[i][3] >> 10, this.particles[i][1], this.particles[i][9], 0);
                final int[] array = this.particles[i];
                final int n = 9;
                ++array[n];
            }
        }
    }
}
