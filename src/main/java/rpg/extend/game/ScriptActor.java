/*
 * Runs the scripts of the actor's SceneRecord when that record's trigger condition holds, then
 * waits for the script engine to finish before it can trigger again. onTick drives a small state
 * machine: state 0 (no event) and state 1 (event present) both test the trigger each tick. A
 * successful run moves to state 3 through enterState, and state 3 polls ScriptEngine until it
 * stops running, then recomputes 0 or 1 through updateState. Actors of kind 100 skip the state
 * machine and test the trigger on every ready tick. Clearing sceneRecord in removeSelf or
 * deactivate turns triggering off.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.scene.SceneRecord;
import rpg.basic.util.RandomUtil;
import rpg.extend.script.Script;
import rpg.extend.script.ScriptRunner;
import rpg.extend.script.ScriptEngine;

public class ScriptActor
extends Actor {
    /**
     * Holds 0, 1 or 3, as set by updateState and enterState. onTick does nothing for any other
     * value.
     */
    private int actorState;
    private int stateTimer;
    /**
     * Flags captured when a script starts and passed to resetVelocity once the script has ended.
     */
    private int savedFlags;
    /**
     * Source of the trigger type, the event and the scripts. A null value makes both canTrigger
     * and runScript return false.
     */
    protected SceneRecord sceneRecord;
    private static final int[] stateValues = new int[]{1, -2147483647, 0, 2};

    public boolean applyInfo(SceneRecord info) {
        this.sceneRecord = info;
        return super.applyInfo(info);
    }

    public void placeAt(int x, int y, int flags) {
        super.placeAt(x, y, flags);
        this.updateState();
    }

    /**
     * State 1 also restarts the random timer. This runs on placement and again after each script
     * finishes.
     */
    private final void updateState() {
        if (this.hasEvent()) {
            this.actorState = 1;
            this.resetStateTimer();
        } else {
            this.actorState = 0;
        }
    }

    /**
     * Ignores its argument here and only stops movement; subclasses can make use of the saved
     * flags.
     */
    public void resetVelocity(int state) {
        this.velX = 0;
        this.velY = 0;
    }

    private final boolean hasEvent() {
        return this.sceneRecord != null && this.sceneRecord.getEvent() != null;
    }

    private final void resetStateTimer() {
        this.stateTimer = RandomUtil.randomInt(20, true) + 20;
    }

    /**
     * sceneRecord is cleared first so that canTrigger and runScript see no scene from here on.
     */
    public void removeSelf() {
        this.sceneRecord = null;
        super.removeSelf();
    }

    /**
     * Velocity is zeroed before the readiness check, so a stopping slide takes effect even on
     * ticks when the actor is not ready.
     */
    public void onTick() {
        if (this.shouldStopSlide()) {
            this.velX = 0;
            this.velY = 0;
        }
        if (!this.isReady()) {
            return;
        }
        if (this.isKind100()) {
            if (this.checkTrigger()) {
                this.enterState();
            }
            return;
        }
        switch (this.actorState) {
            case 0: {
                this.idleState();
                break;
            }
            case 1: {
                this.checkAndEnter();
                break;
            }
            case 3: {
                this.resumeAfterScript();
            }
        }
    }

    public boolean isKind100() {
        switch (this.kind) {
            case 100: {
                return true;
            }
        }
        return false;
    }

    public void checkAndEnter() {
        if (this.checkTrigger()) {
            this.enterState();
        }
    }

    public final void idleState() {
        if (this.checkTrigger()) {
            this.enterState();
        }
    }

    /**
     * Waits as long as the engine is running. resetVelocity then receives the flags saved in
     * enterState.
     */
    public final void resumeAfterScript() {
        if (!ScriptEngine.getInstance().isRunning()) {
            this.updateState();
            this.resetVelocity(this.savedFlags);
        }
    }

    /**
     * Flags are saved before the onStateChanged2 hook runs, so a hook that changes the flags
     * cannot alter the saved value.
     */
    public final void enterState() {
        this.savedFlags = this.flags;
        this.onStateChanged2();
        this.actorState = 3;
    }

    /**
     * With a path set, the two handled direction values also set a horizontal speed of 7168, with
     * opposite signs, and are replaced by other flag values. applyFlags is skipped when the result
     * matches the current flags.
     */
    protected void onStep(int targetFlags) {
        if (this.getPath() != null) {
            switch (targetFlags) {
                case 4: {
                    this.velX = 7168;
                    this.velY = 0;
                    targetFlags = -2147483647;
                    break;
                }
                case -2147483644: {
                    this.velX = -7168;
                    this.velY = 0;
                    targetFlags = 1;
                }
            }
        }
        if (this.flags == targetFlags) {
            return;
        }
        this.applyFlags(targetFlags);
    }

    /**
     * Stops movement and replaces the two listed flag values with others; any other flags are left
     * as they are.
     */
    protected void onStateChanged() {
        this.velX = this.velY = 0;
        switch (this.flags) {
            case 1: {
                this.applyFlags(0);
                break;
            }
            case -2147483647: {
                this.applyFlags(Integer.MIN_VALUE);
            }
        }
    }

    public void deactivate() {
        this.sceneRecord = null;
        super.deactivate();
    }

    protected boolean checkTrigger() {
        if (this.canTrigger()) {
            return this.runScript();
        }
        return false;
    }

    /**
     * Type 1 needs fire pressed and contact with the player, and type 2 needs only contact. Type 3
     * falls through to true, so it fires whenever it is checked. Any other type never fires.
     */
    protected boolean canTrigger() {
        if (this.sceneRecord == null) {
            return false;
        }
        switch (this.sceneRecord.getTriggerType()) {
            default: {
                return false;
            }
            case 1: {
                return this.isFirePressed() && this.touchesPlayer();
            }
            case 2: {
                return this.touchesPlayer();
            }
            case 3: {
            }
        }
        return true;
    }

    public void draw(Graphics g, int row, int col, int alt) {
        super.draw(g, row, col, alt);
    }

    /**
     * Returns false when there is no record or no scripts. Otherwise it returns the result of
     * ScriptEngine.run, which checkTrigger passes on to decide whether enterState runs.
     */
    protected boolean runScript() {
        if (this.sceneRecord == null) {
            return false;
        }
        Script[] scripts = this.sceneRecord.getScripts();
        if (scripts != null) {
            ScriptEngine engine = ScriptEngine.getInstance();
            // One ScriptRunner per GameScene is created on first use and reused. The cast means
            // this actor's scene must be a GameScene.
            if (((GameScene) this.scene).scriptRunner == null) {
                ((GameScene) this.scene).scriptRunner = new ScriptRunner(GameController.getInstance().getGraphics(), (GameScene) this.scene);
            }
            return engine.run(scripts, ((GameScene) this.scene).scriptRunner);
        }
        return false;
    }

    public void onStateChanged2() {
    }

    /**
     * Kinds in the inclusive range ANIM_NONE..ANIM_ROCK are category 1; every other kind is 0.
     */
    public int getCategory() {
        if (this.kind >= ANIM_NONE && this.kind <= ANIM_ROCK) {
            return 1;
        }
        return 0;
    }

    public ScriptActor(int kind, Animation animation) {
        super(kind, animation);
    }

    public ScriptActor() {
    }
}
