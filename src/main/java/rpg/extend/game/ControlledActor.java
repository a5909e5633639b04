/*
 * Moves the player-controlled actor. Construction registers it with the shared GameScene both as
 * an ordinary actor and as the controlled actor. Each tick, onTick turns the pressed key into a
 * velocity and a facing stored in flags. Each update then adds that velocity to the position and
 * pushes the actor out of the first actor it overlaps. Positions are fixed point with 10
 * fractional bits, so hit-box offsets are shifted left by 10 before being combined with them.
 */
package rpg.extend.game;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import rpg.basic.actor.Actor;
import rpg.extend.script.PlayerSession;

/**
 * Actor controlled via input.
 * Moves and collides with other actors.
 */
public class ControlledActor extends Actor {

    private GameScene gameScene;

    /**
     * Walking speed in position units per update; 7168 equals 7 << 10, so an unclamped step moves
     * the actor 7 hit-box units.
     */
    private static final int WALK_LIMIT = 7168;

    /**
     * Create a new controlled actor with the given kind and animation.
     *
     * @param kind   The kind of actor to create.
     * @param sprite The animation to use for rendering.
     */
    public ControlledActor(int kind, Animation sprite) {
        super(kind, sprite);

        // The scene must already exist, and every new instance is handed to setControlledActor
        // during construction.
        this.gameScene = GameScene.getInstance();
        gameScene.addActor(this);
        gameScene.setControlledActor(this);
    }

    /** {@inheritDoc} */
    public void onTick() {
        // Velocity is cleared before input is read, so a key held this tick can still set a fresh
        // velocity in handleInput.
        if (shouldStopSlide()) {
            velY = 0;
            velX = 0;
        }
        if (isReady()) {
            onIdle();
            handleInput();
        }
    }

    /** {@inheritDoc} */
    public void update() {
        if (canMove()) {
            advanceFrame();

            velX += accelX;
            velY += accelY;

            // Position advances by slideX and slideY, not by velocity directly, so whatever the
            // clamp calls leave in them is the step actually taken while velX and velY keep the
            // velocity.
            slideX = velX;
            slideY = velY;

            clampLeftward();
            clampRightward();
            clampUpward();
            clampDownward();

            posX += slideX;
            posY += slideY;

            // Collision is resolved after the move, so the snap corrects the new position.
            handleCollisions();
        }
    }

    private final boolean isScriptRunning() {
        return PlayerSession.getInstance().isBusy();
    }

    private final void handleCollisions() {
        // While a script is running the actor can pass through other actors.
        if (isScriptRunning())
            return;

        // collectActors reports how many entries of the returned array are valid through this
        // one-element array.
        int[] count = {0};
        Actor[] actors = gameScene.collectActors(count);

        for (int i = 0; i < count[0]; i++) {
            Actor other = actors[i];
            // Actors of kind ANIM_SKEL_DOGMA are never collided with.
            if (other.active && other != this && other.getKind() != ANIM_SKEL_DOGMA) {
                if (overlapsActor(other)) {
                    // Only the first overlapping actor is resolved per update; any further overlap
                    // waits for a later update.
                    snapToActor(other);
                    return;
                }
            }
        }
    }

    /** Hook called every tick before input is processed. */
    public void onIdle() {
    }

    protected final void snapToActor(Actor actor) {
        // The facing in flags picks the axis: the first group holds the horizontal walking and
        // standing facings set by onStep and onStateChanged, the second group the vertical ones.
        switch (flags) {
            case 1:
            case 4:
            case -2147483644:
            case -2147483647:
                // Places this actor against the side it came from; for example, when it is left of
                // the other, posX + (hitRight << 10) ends equal to actor.posX + (actor.hitLeft <<
                // 10).
                if (posX < actor.posX)
                    posX = actor.posX + (actor.hitLeft << 10) - (hitRight << 10);
                else
                    posX = actor.posX + (actor.hitRight << 10) - (hitLeft << 10);
                velX = 0;
                break;
            case 0:
            case 2:
            case 3:
            case 5:
                if (posY < actor.posY)
                    posY = actor.posY + (actor.hitTop << 10) - (hitBottom << 10);
                else
                    posY = actor.posY + (actor.hitBottom << 10) - (hitTop << 10);
                velY = 0;
                break;
        }
    }

    /** Read the input direction and move accordingly. */
    public void handleInput() {
        readInputDirection();
    }

    private final void readInputDirection() {
        // Only a single key-state value of 1, 2, 4 or 8 moves the actor; 0 or any other value,
        // such as two bits set at once, stops it through onStateChanged.
        switch (InputManager.getInstance().getKeyState()) {
            case 1:
                // Key 1 gives negative X velocity, 2 positive X, 4 negative Y and 8 positive Y, as
                // set in onStep.
                onStep(-2147483644);
                break;
            case 2:
                onStep(4);
                break;
            case 4:
                onStep(5);
                break;
            case 8:
                onStep(3);
                break;
            default:
                onStateChanged();
                break;
        }
    }

    /**
     * Handle a movement step in the given direction.
     *
     * @param direction The direction of movement.
     */
    protected void onStep(int direction) {
        // Both branches set the same velocity: the full WALK_LIMIT along one axis and zero along
        // the other.
        if ((getPath() != null)) {
            switch (direction) {
                case -2147483644:
                    velX = -WALK_LIMIT;
                    velY = 0;
                    break;
                case 4:
                    velX = WALK_LIMIT;
                    velY = 0;
                    break;
                case 3:
                    velX = 0;
                    velY = WALK_LIMIT;
                    break;
                case 5:
                    velX = 0;
                    velY = -WALK_LIMIT;
                    break;
            }
        } else {
            int mx = 1;
            switch (direction) {
                case -2147483644:
                    velX = -WALK_LIMIT * mx;
                    velY = 0 * mx;
                    break;
                case 4:
                    velX = WALK_LIMIT * mx;
                    velY = 0 * mx;
                    break;
                case 3:
                    velX = 0 * mx;
                    velY = WALK_LIMIT * mx;
                    break;
                case 5:
                    velX = 0 * mx;
                    velY = -WALK_LIMIT * mx;
                    break;
            }
        }

        // applyFlags runs only when the facing changes, so holding a key does not reapply it every
        // tick.
        if (flags == direction) {
            return;
        }

        applyFlags(direction);
    }

    /** Called when no directional input is pressed; stops and switches to the idle state. */
    protected void onStateChanged() {
        velY = 0;
        velX = 0;
        // Each walking facing maps to its standing counterpart: -2147483644 to -2147483647, 3 to
        // 0, 4 to 1 and 5 to 2; a facing that is already standing is left as is.
        switch (flags) {
            case -2147483644:
                applyFlags(-2147483647);
                break;
            case 3:
                applyFlags(0);
                break;
            case 4:
                applyFlags(1);
                break;
            case 5:
                applyFlags(2);
                break;
        }
    }
}
