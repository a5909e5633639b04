/*
 * Base game object on a tile map: it keeps a fixed-point position (1024 units per pixel), takes
 * per-frame hit, body and sprite boxes from an Animation, and mirrors them by flag bits. create
 * picks the subclass for an actor kind, bindScene attaches the scene and tile map, and applyInfo
 * or placeAt sets the position and frame. Each tick the actor moves in one of three ways: path
 * following (loadPath, then followPath and moveByVelocity), a timed move toward a tile (startMove,
 * then advanceMove), or plain velocity and acceleration in update. The clamp methods shorten a
 * pending slideX or slideY so the hit box stops at wall or special tiles, and may add a half-tile
 * corner nudge. draw culls against a 240x320 view and renders the frame normally, as a wave fade,
 * or shifted for a shake.
 */
package rpg.basic.actor;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import module.ekernel.map.mutilayers.TileMap;

import rpg.basic.gameUtil.MapLoader;
import rpg.basic.scene.Scene;
import rpg.basic.scene.SceneRecord;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.ControlledActor;
import rpg.extend.game.GameScene;
import rpg.extend.game.RewardEvent;
import rpg.extend.game.ScriptActor;
import rpg.extend.game.WanderingEnemy;

public class Actor {
	/**
	 * Right edge of the hit box in pixels, relative to posX >> 10; applyFlags sets it with
	 * hitLeft, hitTop and hitBottom from the current frame, and every overlap and tile clamp test
	 * adds these to the pixel position.
	 */
	public int hitRight;
	/**
	 * Kind codes used by create and getCategory; kinds 28 through 50 form the range getCategory
	 * reports as 1.
	 */
	public static final int ANIM_NONE = 28;
	public static final int ANIM_SKEL_DOGMA = 30;
	public static final int ANIM_ROCK = 50;
	public static final int ACTOR_MAIN_PLAYER = 0;
	public static final int ACTOR_HEART = 23;

	public boolean active;
	public boolean looping;
	protected boolean atLastFrame;
	protected boolean flagged;
	protected boolean enabled;
	protected boolean visible;
	public int repeatCount;
	public int hitLeft;
	public int hitBottom;
	public int hitTop;
	protected int kind;
	protected int actionCount;
	/**
	 * Packed frame word: the low 16 bits index the animation's per-frame box arrays, bit 31
	 * mirrors horizontally and bit 30 mirrors vertically.
	 */
	protected int flags;
	protected int frame;
	protected int tagBits;
	public int actorId;
	protected int frameTick;
	protected int spriteLeft;
	protected int spriteRight;
	protected int spriteTop;
	protected int spriteBottom;
	protected int bodyLeft;
	protected int bodyRight;
	protected int bodyTop;
	protected int bodyBottom;
	private int dstX;
	private int dstY;
	public int startX;
	/**
	 * Number of ticks the current frame lasts, read from the animation by applyFlags.
	 */
	protected short frameLength;
	public int startY;
	/**
	 * posX and posY are fixed point with 1024 units per pixel, so >> 10 gives the pixel coordinate
	 * used for drawing, tiles and collision.
	 */
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int blend;
	/**
	 * 1 while a startMove tween is running; reachedTarget sets it back to 0.
	 */
	public int moveState;
	/**
	 * Pending displacement in 1/1024 pixel that the clamp methods shorten against walls; each one
	 * acts only when slideX or slideY points in its own direction.
	 */
	public int slideX;
	public int slideY;
	protected Animation animation;
	protected TileMap tileMap;
	protected Scene scene;
	protected SceneRecord sceneInfo;
	protected int[] scratch = new int[8];
	private boolean arrived;
	/**
	 * Tile steps from findPath, with [i][0] as tile x and [i][1] as tile y; while it is non-null
	 * the actor is in path mode and canMove and isReady report false.
	 */
	private byte[][] path;
	private boolean pathPending;

	/**
	 * Shared one-slot output of scanForBlock and findCollision; each new probe overwrites it, so a
	 * result must be used before the next probe.
	 */
	int[] hitResult = new int[1];

	private int fadeStep;
	private int fadeDelay;
	private int fadeMode;
	private boolean fading;
	private boolean fadeDone;
	private int fadeFlags;

	public boolean offsetActive;
	public int offsetX;
	public int maxOffsetX;
	public int offsetY;
	public int maxOffsetY;

	/**
	 * Pixel x that startSlide records; shouldStopSlide measures the distance travelled from it
	 * against moveRange.
	 */
	private int slideOriginX;
	private int moveRange;

	public Actor(int kind, Animation animation) {
		this.kind = kind;
		this.animation = animation;
		actionCount = animation.getActionCount();
		active = false;
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Kinds 28 to 50 become plain actors, except 30, which is left out of the range so the switch
	 * can give it a WanderingEnemy; 0 and 23 get their own subclasses, and any other kind becomes
	 * a ScriptActor.
	 */
	public static final Actor create(int actKind, Animation animation) {
		if (actKind >= ANIM_NONE && actKind <= ANIM_ROCK && actKind != ANIM_SKEL_DOGMA) {
			return new Actor(actKind, animation);
		}
		switch (actKind) {
			case Actor.ACTOR_MAIN_PLAYER:
				return new ControlledActor(actKind, animation);
			case Actor.ACTOR_HEART:
				return new RewardEvent(actKind, animation);
			case Actor.ANIM_SKEL_DOGMA:
				return new WanderingEnemy(actKind, animation);
			default:
				return new ScriptActor(actKind, animation);
		}
	}

	public boolean applyInfo(SceneRecord info) {
		sceneInfo = info;
		resetState();
		final int x, y;
		// The record's pixel coordinates are shifted into fixed point and also kept as the start
		// position.
		posX = x = info.getX() << 10;
		startX = x;
		posY = y = info.getY() << 10;
		startY = y;
		blend = 0;
		// Mirror state is folded into the two top flag bits that applyFlags reads.
		int fl = info.getFlags() | (info.isMirroredX() ? 0x80000000 : 0) | (info.isMirroredY() ? 0x40000000 : 0);
		visible = info.isVisible();
		applyFlags(fl);
		Scene.updateCurrentMap();
		// A stored value of -1 means nothing is recorded. Otherwise, in a special scene, the
		// stored flags replace the record's flags for every kind except 23.
		int storedFlags = GameScene.getVariable(Scene.currentMap, actorId);
		if (GameScene.isSpecialScene() && storedFlags != -1 && getKind() != Actor.ACTOR_HEART) {
			applyFlags(storedFlags);
		}
		return true;
	}

	public void resetState() {
		enabled = true;
		visible = true;
		velX = velY = 0;
		looping = true;
	}

	// in 1/1024 of a pixel.
	public void placeAt(int x, int y, int flags) {
		this.posX = x;
		this.posY = y;
		this.startX = x;
		this.startY = y;
		applyFlags(flags);
	}

	public void setEnabled(boolean aEnabled) {
		this.enabled = aEnabled;
		onStateChanged();
	}

	public Actor bindScene(Scene scene, int actorId) {
		this.actorId = actorId;
		this.active = true;
		this.scene = scene;
		this.tileMap = scene.tileMap;
		return this;
	}

	public final void setVisible(boolean aVisible) {
		this.visible = aVisible;
		scene.refreshVisibleActors();
	}

	public void removeSelf() {
		sceneInfo = null;
		this.scene.removeActor(this.actorId);
	}

	public void deactivate() {
		sceneInfo = null;
		this.scene.deactivateActor(this.actorId);
	}

	/**
	 * Mirroring negates and swaps the edges, e.g. a frame with hitLefts -5 and hitRights 7 gives
	 * hitLeft -7 and hitRight 5 when bit 31 is set. The body box is copied only when the animation
	 * has body boxes, and the hit box only when it has hit boxes.
	 */
	public void applyFlags(int fl) {
		flags = fl;
		int frame = flags & 0xffff;
		if ((flags & 0x80000000) == 0) {
			if (animation.hasHitBoxes) {
				hitLeft = animation.hitLefts[frame];
				hitRight = animation.hitRights[frame];
			}
			if (animation.hasBodyBoxes) {
				bodyLeft = animation.bodyLefts[frame];
				bodyRight = animation.bodyRights[frame];
			}
			spriteLeft = animation.minX;
			spriteRight = animation.maxX;
		} else {
			if (animation.hasHitBoxes) {
				hitLeft = -animation.hitRights[frame];
				hitRight = -animation.hitLefts[frame];
			}
			if (animation.hasBodyBoxes) {
				bodyLeft = -animation.bodyRights[frame];
				bodyRight = -animation.bodyLefts[frame];
			}
			spriteLeft = -animation.maxX;
			spriteRight = -animation.minX;
		}
		if ((flags & 0x40000000) == 0) {
			if (animation.hasHitBoxes) {
				hitTop = animation.hitTops[frame];
				hitBottom = animation.hitBottoms[frame];
			}
			if (animation.hasBodyBoxes) {
				bodyTop = animation.bodyTops[frame];
				bodyBottom = animation.bodyBottoms[frame];
			}
			// spriteBottom takes minY and spriteTop takes maxY; draw and drawWave use spriteTop -
			// spriteBottom as the height.
			spriteBottom = animation.minY;
			spriteTop = animation.maxY;
		} else {
			if (animation.hasHitBoxes) {
				hitTop = -animation.hitBottoms[frame];
				hitBottom = -animation.hitTops[frame];
			}
			if (animation.hasBodyBoxes) {
				bodyTop = -animation.bodyBottoms[frame];
				bodyBottom = -animation.bodyTops[frame];
			}
			spriteBottom = -animation.maxY;
			spriteTop = -animation.minY;
		}
		// Switching frames restarts frame timing, so calling this again on the same frame replays
		// it from tick 0.
		frameLength = animation.getFrameLength(frame);
		frameTick = 0;
		this.frame = frame;
		atLastFrame = false;
		// tagBits keeps the top four flag bits, and flagged is true when any of them is set,
		// including the mirror bits.
		tagBits = flags & 0xf0000000;
		flagged = (flags & 0xf0000000) != 0;
	}

	/**
	 * With frameLength 4, frameTick goes 1, 2, 3 and atLastFrame turns true at 3; the next call
	 * reaches 4, which wraps to 0 if looping or if repeatCount is still positive after its
	 * decrement.
	 */
	public final void advanceFrame() {
		if (++frameTick >= frameLength) {
			if (looping) {
				frameTick = 0;
				atLastFrame = false;
			} else if (--repeatCount > 0) {
				frameTick = 0;
				atLastFrame = false;
			} else {
				// Once repeats run out, the tick is held at the last one, so the final frame stays
				// on screen; actors with an id above 0xfffffff remove themselves instead.
				--frameTick;
				if (actorId > 0xfffffff) {
					removeSelf();
				}
			}
		}
		if (frameTick == frameLength - 1) {
			atLastFrame = true;
		}
	}

	/**
	 * Plain physics runs only when canMove reports that neither path nor tween movement used this
	 * tick. Acceleration is added to velocity before velocity is added to position.
	 */
	public void update() {
		if (canMove()) {
			advanceFrame();
			velX += accelX;
			velY += accelY;
			posX += velX;
			posY += velY;
		}
	}

	public void onTick() {}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * followPath returns true whenever a path exists and, when a node is pending, also picks the
	 * next node and steers, so this call has side effects.
	 */
	public final boolean isReady() {
		return !followPath() && enabled;
	}

	/**
	 * Not a pure query: moveByVelocity and advanceMove both move the actor when they apply, so
	 * each call can advance the actor by one tick.
	 */
	public final boolean canMove() {
		if (!moveByVelocity()) {
			if (!advanceMove()) {
				return true;
			}
		}
		return false;
	}

	public void draw(Graphics g, int rX, int rY, int bY) {
		// World pixel position minus the camera offset, with bY subtracted from both axes.
		rX = (posX >> 10) - rX - bY;
		rY = (posY >> 10) - rY - bY;
		// The frame is drawn only if its sprite bounds touch the 240x320 view. A fade takes
		// priority over a shake.
		if (rX + spriteRight - 0 >= 0 && rX + spriteLeft <= 240 && rY + spriteTop - 0 >= 0 && rY + spriteBottom <= 320) {
			if (fading) {
				drawFade(g, rX, rY, flags, frameTick,
						blend, -spriteLeft + spriteRight, -spriteBottom + spriteTop);
			} else {
				if (this.offsetActive) {
					drawShake(g, rX, rY, flags, frameTick, blend);
				} else {
					animation.draw(g, rX, rY, flags, frameTick, blend);
				}
			}
		}
	}


	/**
	 * Asks the tile map to draw the region from 12 pixels left to 12 right and from 56 above to 4
	 * below the actor's pixel position; it does nothing before a tile map is bound.
	 */
	public void drawShadow(Graphics g) {
		if (tileMap == null)
			return;
		int posX = this.posX >> 10;
		int posY = this.posY >> 10;
		tileMap.drawRegion(g, posX - (3 << 2), posY - (14 << 2), posX + (3 << 2), posY + (1 << 2));
	}

	/**
	 * Boxes of zero width or height never overlap, and the comparisons are strict, so boxes that
	 * only share an edge do not count.
	 */
	public boolean overlaps(int left, int top, int right, int bottom) {
		if (hitLeft == hitRight || hitTop == hitBottom || left == right || top == bottom) {
			return false;
		}
		int ownLeft = (posX >> 10) + hitLeft;
		int ownRight = (posX >> 10) + hitRight;
		int ownTop = (posY >> 10) + hitTop;
		int ownBottom = (posY >> 10) + hitBottom;
		return ownRight > left && ownLeft < right && ownBottom > top && ownTop < bottom;
	}

	/**
	 * The record's rect is laid out as left, right, top, bottom, and is reordered here into
	 * overlaps' left, top, right, bottom.
	 */
	public final boolean overlapsInfo(SceneRecord info) {
		short[] rect = info.getRect();
		return overlaps(rect[0], rect[2], rect[1], rect[3]);
	}

	/**
	 * Builds this actor's hit box in world pixels and lets the other actor test it against its
	 * own, so both boxes must be non-empty.
	 */
	public boolean overlapsActor(Actor other) {
		int left = 0, top = 0, right = 0, bottom = 0;
		left = hitLeft;
		bottom = hitBottom;
		top = hitTop;
		right = hitRight;
		if (left == right || top == bottom) {
			return false;
		}
		left += posX >> 10;
		right += posX >> 10;
		top += posY >> 10;
		bottom += posY >> 10;
		return other.overlaps(left, top, right, bottom);
	}

	/**
	 * width is subtracted without shifting, so the result is in posX's 1/1024 units only when
	 * width is given in them too.
	 */
	public int calcLeft(int width) {
		return posX - (width >> 1);
	}

	public int calcTop(int height) {
		return posY - (height >> 1);
	}


	public final int getTileX() {
		return (posX >> 10) / tileMap.tileWidth;
	}

	public final int getTileY() {
		return (posY >> 10) / tileMap.tileHeight;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	public final void setPosition(int aPosX, int aPosY) {
		this.posX = aPosX;
		this.posY = aPosY;
	}

	protected void onStep(int direction) {

	}

	public final void notifyChanged() {
		onStateChanged();
	}

	protected void onStateChanged() {

	}

	/**
	 * Tween step: unlike moveByVelocity, it also applies acceleration, then stops the velocity
	 * once the target is reached or passed.
	 */
	public boolean advanceMove() {
		if (moveState == 1) {
			advanceFrame();
			velX += accelX;
			velY += accelY;
			posX += velX;
			posY += velY;
			stopIfArrived();
			return true;
		}
		return false;
	}

	/**
	 * The target is the tile's top-left corner, not its centre. Example: tile 2 with tileWidth 16
	 * gives dstX 32768, and from posX 0 over 8 frames velX is 4096, which is 4 pixels a tick.
	 */
	public void startMove(int destX, int destY, int frames) {
		arrived = false;
		moveState = 1;
		dstX = destX << 10;
		dstX *= tileMap.tileWidth;
		dstY = destY << 10;
		dstY *= tileMap.tileHeight;
		// Integer division drops any remainder, and reachedTarget snaps to the exact target;
		// frames must be nonzero.
		velY = (dstY - posY) / frames;
		velX = (dstX - posX) / frames;
	}

	private void stopIfArrived() {
		if (reachedTarget()) {
			velX = 0;
			velY = 0;
		}
	}

	/**
	 * The shift binds after the additions, so tile 3 with width 16 gives (48 + 8) << 10 = 57344,
	 * the tile centre. Unlike placeAt, it leaves startX and startY unchanged.
	 */
	public void placeOnTile(int tileX, int tileY, int flags) {
		this.posX = tileX * tileMap.tileWidth + (tileMap.tileWidth >> 1) << 10;
		this.posY = tileY * tileMap.tileHeight + (tileMap.tileHeight >> 1) << 10;
		applyFlags(flags);
	}

	// centers on a given tile.
	public void setTileCenter(int tileX, int tileY) {
		int x = tileX * tileMap.tileWidth + (tileMap.tileWidth >> 1);
		int y = tileY * tileMap.tileHeight + (tileMap.tileHeight >> 1);
		this.posX = x << 10;
		this.posY = y << 10;
	}

	/**
	 * In path mode the actor moves by its current velocity without acceleration; nothing in this
	 * class sets that velocity for path steps, so it comes from whatever velocity was last set.
	 */
	private boolean moveByVelocity() {
		if (path != null) {
			advanceFrame();
			posX += velX;
			posY += velY;
			reachedTarget();
			return true;
		}
		return false;
	}

	/**
	 * Steering happens only once per node: steerToTarget clears pathPending, and reachedTarget
	 * sets it again when the node is reached.
	 */
	private boolean followPath() {
		if (path == null) {
			return false;
		}
		if (pathPending) {
			advancePathNode();
			steerToTarget();
		}
		return true;
	}

	public final byte[][] getPath() {
		return path;
	}

	public final boolean hasNoPath() {
		return path == null;
	}

	/**
	 * Searches from the actor's current tile to the given tile. A null result leaves the actor
	 * pathless. The target is set to the current position so the first step starts from here.
	 */
	public final void loadPath(int dstX, int dstY) {
		path = MapLoader.getInstance().findPath((posX >> 10) / tileMap.tileWidth, (posY >> 10) / tileMap.tileHeight, dstX, dstY, tileMap);
		this.dstX = posX;
		this.dstY = posY;
		pathPending = true;
		// Index 0 is skipped; the first node steered to is path[1].
		pathIndex = 1;
	}

	public boolean hasArrived() {
		return arrived;
	}

	private int pathIndex;

	/**
	 * When the nodes run out, it notifies the state change and clears the path; otherwise the next
	 * target is that tile's centre in fixed point.
	 */
	private final void advancePathNode() {
		if (pathIndex >= path.length) {
			onStateChanged();
			path = null;
			return;
		}
		dstX = tileMap.tileWidth * path[pathIndex][0] + (tileMap.tileWidth >> 1);
		dstX <<= 10;
		dstY = tileMap.tileHeight * path[pathIndex][1] + (tileMap.tileHeight >> 1);
		dstY <<= 10;
		pathIndex++;
	}

	/**
	 * An x difference is settled before any y difference, and one direction code goes to onStep;
	 * when the actor is already on the target, only the state change is signalled.
	 */
	private final void steerToTarget() {
		pathPending = false;
		if (posX > dstX) {
			onStep(-2147483644);
			return;
		}
		if (posX < dstX) {
			onStep(4);
			return;
		}
		if (posY > dstY) {
			onStep(5);
			return;
		}
		if (posY < dstY) {
			onStep(3);
			return;
		}
		onStateChanged();
	}

	/**
	 * Only one axis is checked, chosen by velocity sign in the order +x, -x, +y, -y, with zero
	 * velocity never counting as arrived. On arrival both coordinates snap to the target and the
	 * flags for tween and path are updated.
	 */
	private final boolean reachedTarget() {
		if (velX > 0) {
			if (posX < dstX) return false;

		} else if (velX < 0) {
			if (posX > dstX) return false;

		} else if (velY > 0) {
			if (posY < dstY) return false;

		} else if (velY < 0) {
			if (posY > dstY) return false;

		} else {
			return false;
		}

		posX = dstX;
		posY = dstY;
		moveState = 0;
		pathPending = true;
		arrived = true;
		return true;
	}

	protected Actor() {

	}

	/**
	 * Returns 1 for kinds 28 to 50 inclusive, including 30, and 0 otherwise.
	 */
	public int getCategory() {
		if (kind < ANIM_NONE || kind > ANIM_ROCK) {
			return 0;
		} else {
			return 1;
		}
	}

	public void onInit() {

	}

	public static boolean isSpecialKind(int actKind) {
		return false;
	}

	/**
	 * Requires the whole key state to equal 16, so holding another key at the same time makes this
	 * false.
	 */
	public final boolean isFirePressed() {
		return InputManager.getInstance().getKeyState() == 16;
	}

	/**
	 * An all-zero own box, or a player box of zero width or height, never touches.
	 */
	public final boolean touchesPlayer() {
		if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0) {
			return false;
		}
		final Actor player = scene.getPlayer();
		final int pLeft = (player.posX >> 10) + player.hitLeft;
		final int pRight = (player.posX >> 10) + player.hitRight;
		final int pTop = (player.posY >> 10) + player.hitTop;
		final int pBottom = (player.posY >> 10) + player.hitBottom;
		if (pLeft == pRight || pTop == pBottom) {
			return false;
		}
		final int left = (posX >> 10) + hitLeft;
		final int right = (posX >> 10) + hitRight;
		final int top = (posY >> 10) + hitTop;
		final int bottom = (posY >> 10) + hitBottom;
		// Inclusive comparisons, unlike overlaps, so boxes that only share an edge count as
		// touching.
		return right >= pLeft && left <= pRight && bottom >= pTop && top <= pBottom;
	}

	/**
	 * Java division truncates toward zero, so a negative x takes one off, e.g. x = -5 with width
	 * 16 gives tile -1 instead of 0.
	 */
	public final int toTileX(int x) {
		int tx = x / tileMap.tileWidth;
		if (x < 0) {
			--tx;
		}
		return tx;
	}

	/**
	 * Treats x as an exclusive right edge: x = 32 with width 16 gives tile 1, not 2.
	 */
	public final int toTileXEnd(int x) {
		--x;
		return x / tileMap.tileWidth;
	}

	public final int toTileY(int y) {
		return y / tileMap.tileHeight;
	}

	public final int toTileYEnd(int y) {
		--y;
		return y / tileMap.tileHeight;
	}

	/**
	 * Cell codes 1 and 30 block movement in scanForBlock; the other predicates below classify the
	 * special cells that findCollision tests.
	 */
	public boolean isWall(int cell) {
		return cell == 1 || cell == 30;
	}

	public boolean isDoor(int cell) {
		return cell == 9;
	}

	public boolean isHole(int cell) {
		return cell == 10;
	}

	public boolean isStairs(int cell) {
		return cell == 12;
	}

	public boolean isBridge(int cell) {
		return cell == 11;
	}

	// Sweeps the tiles from (x1,y1) to (x2,y2) in (dx,dy) steps and stores
	// the position of the first blocking cell in out[0].
	public boolean findCollision(int x1, int y1, int x2, int y2, int dx, int dy, int[] out, int horizontalBias, int verticalBias) {
		final TileMap map = tileMap;
		int x = x1, y = y1;
		// Bias values suppress cell types: horizontalBias 2 ignores doors and 1 ignores holes,
		// while verticalBias 3 ignores stairs and 4 ignores bridges. Any other value suppresses
		// none of them.
		if (dx != 0) {
			if (dx < 0) {
				for (; x >= x2; x += dx) {
					int cell = map.getCell(x, y1);
					if (isDoor(cell) && horizontalBias != 2) {
						out[0] = x;
						return true;
					}
					if (isHole(cell) && horizontalBias != 1) {
						out[0] = x;
						return true;
					}
					if (isStairs(cell)) {
						out[0] = x;
						return true;
					}
					if (isBridge(cell)) {
						out[0] = x - 8;
						return true;
					}
				}
			} else {
				for (; x <= x2; x += dx) {
					int cell = map.getCell(x, y1);
					if (isDoor(cell) && horizontalBias != 2) {
						out[0] = x;
						return true;
					}
					if (isHole(cell) && horizontalBias != 1) {
						out[0] = x;
						return true;
					}
					if (isStairs(cell)) {
						out[0] = x - 8;
						return true;
					}
					if (isBridge(cell)) {
						out[0] = x;
						return true;
					}
				}
			}
		} else if (dy < 0) {
			for (; y >= y2; y += dy) {
				int cell = map.getCell(x1, y);
				if (isDoor(cell)) {
					out[0] = y - 8;
					return true;
				}
				if (isHole(cell)) {
					out[0] = y;
					return true;
				}
				if (isStairs(cell) && verticalBias != 3) {
					out[0] = y;
					return true;
				}
				if (isBridge(cell) && verticalBias != 4) {
					out[0] = y;
					return true;
				}
			}
		} else {
			for (; y <= y2; y += dy) {
				int cell = map.getCell(x1, y);
				if (isDoor(cell)) {
					out[0] = y;
					return true;
				}
				if (isHole(cell)) {
					out[0] = y - 8;
					return true;
				}
				if (isStairs(cell) && verticalBias != 3) {
					out[0] = y;
					return true;
				}
				if (isBridge(cell) && verticalBias != 4) {
					out[0] = y;
					return true;
				}
			}
		}
		return false;
	}

	// moving left!
	public boolean clampLeftward() {
		// Checks rows from the top to the bottom of the hit box, sweeping from the column of the
		// current left edge to the column of the left edge after slideX.
		if (slideX < 0) {
			int left = hitLeft;
			int tileW = tileMap.tileWidth;
			int tileH = tileMap.tileHeight;
			final int minX = toTileX((posX >> 10) + left) * tileW;
			final int nextX = toTileX(((posX + slideX) >> 10) + left) * tileW;
			int minY = toTileY((posY >> 10) + hitTop) * tileH;
			int maxY = toTileYEnd((posY >> 10) + hitBottom) * tileH;
			int y = minY;
			for (; y <= maxY; y += tileH) {
				if (scanForBlock(minX, y, nextX, y, -tileW, 0, hitResult)) {
					velX = 0;
					// Example: posX at pixel 100, hitLeft -4 and a wall tile at 80 with width 16
					// give (96 << 10) - (95 << 10), a slide of one pixel to the right.
					slideX = (hitResult[0] + tileW << 10) - (posX + (hitLeft - 1 << 10));
					// slideX is computed before these corner probes because they overwrite
					// hitResult. When the wall is hit while moving down or level and the tiles
					// below are open, a half-tile downward nudge lets the actor slip past the
					// corner; the upward case mirrors this.
					if (velY >= 0 && !scanForBlock(minX, maxY, minX, maxY + tileH, 0, tileH, hitResult) && !scanForBlock(
							minX - tileW, maxY + tileH, nextX - tileW, maxY + tileH, 0, -tileW, hitResult)) {
						slideY = (tileH / 2) << 10;
						return true;
					}
					if (velY <= 0 && !scanForBlock(minX, minY, minX, minY - tileH, 0, -tileH, hitResult) && !scanForBlock(
							minX - tileW, minY - tileH, nextX - tileW, minY - tileH, 0, -tileW, hitResult)) {
						slideY = -((tileH / 2) << 10);
						return true;
					}
					return true;
				}
			}
			// The second pass handles special cells. The top row ignores doors when the actor's
			// top sits more than 8 pixels into it and ignores holes otherwise, the bottom row uses
			// the reverse test, and middle rows ignore neither.
			y = minY;
			for (; y <= maxY; y += tileH) {
				int bias = -1;
				if (y == minY) {
					bias = ((posY + slideY) >> 10) + hitTop - y > 8 ? 2 : 1;
				} else if (y == maxY) {
					bias = y - (((posY + slideY) >> 10) + hitBottom) > 8 ? 1 : 2;
				}
				if (findCollision(minX, y, nextX, y, -tileW, 0, hitResult, bias, 0)) {
					velX = 0;
					slideX = (hitResult[0] + tileW << 10) - (posX + (hitLeft - 1 << 10));
					return true;
				}
			}
		}
		return false;
	}

	// moving right!
	public boolean clampRightward() {
		// Mirror of clampLeftward that uses the right edge, with toTileXEnd so an edge exactly on
		// a tile boundary stays in the left tile.
		if (slideX > 0) {
			int tileW = tileMap.tileWidth;
			int tileH = tileMap.tileHeight;
			final int minX = toTileXEnd((posX >> 10) + hitRight) * tileW;
			final int nextX = toTileXEnd(((posX + slideX) >> 10) + hitRight) * tileW;
			int minY = toTileY((posY >> 10) + hitTop) * tileH;
			int maxY = toTileYEnd((posY >> 10) + hitBottom) * tileH;
			int y = minY;
			for (; y <= maxY; y += tileH) {
				if (scanForBlock(minX, y, nextX, y, tileW, 0, hitResult)) {
					velX = 0;
					// Puts the right edge one pixel before the blocking tile, e.g. a wall at 112
					// with hitRight 4 makes posX + slideX pixel 107.
					slideX = (hitResult[0] << 10) - (posX + (hitRight + 1 << 10));
					if (velY >= 0 && !scanForBlock(minX, maxY, minX, maxY + tileH, 0, tileH, hitResult) && !scanForBlock(
							minX + tileW, maxY + tileH, nextX + tileW, maxY + tileH, 0, tileW, hitResult)) {
						slideY = (tileH / 2) << 10;
						return true;
					}
					if (velY <= 0 && !scanForBlock(minX, minY, minX, minY - tileH, 0, -tileH, hitResult) && !scanForBlock(
							minX + tileW, minY - tileH, nextX + tileW, minY - tileH, 0, tileW, hitResult)) {
						slideY = -((tileH / 2) << 10);
						return true;
					}
					return true;
				}
			}
			y = minY;
			for (; y <= maxY; y += tileH) {
				int bias = -1;
				if (y == minY) {
					bias = ((posY + slideY) >> 10) + hitTop - y > 8 ? 2 : 1;
				} else if (y == maxY) {
					bias = y - (((posY + slideY) >> 10) + hitBottom) > 8 ? 1 : 2;
				}
				if (findCollision(minX, y, nextX, y, tileW, 0, hitResult, bias, 0)) {
					velX = 0;
					slideX = (hitResult[0] << 10) - (posX + (hitRight + 1 << 10));
					return true;
				}
			}
		}
		return false;
	}

	// moving up
	public boolean clampUpward() {
		// Vertical version of the left and right clamps: it sweeps up each column under the hit
		// box and nudges sideways by half a tile around corners.
		if (slideY >= 0) {
			return false;
		}
		int tileW = tileMap.tileWidth;
		int tileH = tileMap.tileHeight;
		final int minX = toTileX((posX >> 10) + hitLeft) * tileW;
		final int maxX = toTileXEnd((posX >> 10) + hitRight) * tileW;
		final int minY = toTileY((posY >> 10) + hitTop) * tileH;
		final int nextY = toTileY(((posY + slideY) >> 10) + hitTop) * tileH;
		int x = minX;
		for (; x <= maxX; x += tileW) {
			if (scanForBlock(x, minY, x, nextY, 0, -tileH, hitResult)) {
				velY = 0;
				slideY = (hitResult[0] + tileH << 10) - (posY + (hitTop - 1 << 10));
				if (velX <= 0 && !scanForBlock(minX, minY, minX - tileW, minY, -tileW, 0, hitResult) && !scanForBlock(
						minX - tileW, minY - tileH, minX - tileW, nextY - tileH, 0, -tileH, hitResult)) {
					slideX = -((tileW / 2) << 10);
					return true;
				}
				if (velX >= 0 && !scanForBlock(maxX, minY, maxX + tileW, nextY, tileW, 0, hitResult) && !scanForBlock(
						maxX + tileW, minY - tileH, maxX + tileW, nextY - tileH, 0, -tileH, hitResult)) {
					slideX = (tileW / 2) << 10;
					return true;
				}
				return true;
			}
		}
		x = minX;
		for (; x <= maxX; x += tileW) {
			int bias = -1;
			if (x == minX) {
				// The leftmost column ignores bridges when the left edge is more than 8 pixels
				// inside it and ignores stairs otherwise; the rightmost column reverses the test.
				bias = ((posX + slideX) >> 10) + hitLeft - x > 8 ? 4 : 3;
			} else if (x == maxX) {
				bias = x - (((posX + slideX) >> 10) + hitRight) > 8 ? 3 : 4;
			}
			if (findCollision(x, minY, x, nextY, 0, -tileH, hitResult, 0, bias)) {
				velY = 0;
				slideY = (hitResult[0] + tileH << 10) - (posY + (hitTop - 1 << 10));
				return true;
			}
		}
		return false;
	}

	// moving down
	public boolean clampDownward() {
		// Same scheme as clampUpward but downward from the bottom edge; the bottom row comes from
		// toTileYEnd.
		if (slideY <= 0) {
			return false;
		}
		int tileW = tileMap.tileWidth;
		int tileH = tileMap.tileHeight;
		final int minX = toTileX((posX >> 10) + hitLeft) * tileW;
		final int maxX = toTileXEnd((posX >> 10) + hitRight) * tileW;
		final int minY = toTileYEnd((posY >> 10) + hitBottom) * tileH;
		final int nextY = toTileYEnd(((posY + slideY) >> 10) + hitBottom) * tileH;
		int x = minX;
		for (; x <= maxX; x += tileW) {
			if (scanForBlock(x, minY, x, nextY, 0, tileH, hitResult)) {
				velY = 0;
				// Places the bottom edge one pixel above the blocking tile row.
				slideY = (hitResult[0] << 10) - (posY + (hitBottom + 1 << 10));
				if (velX <= 0
                    	&& !scanForBlock(minX, minY, minX - tileW, minY, -tileW, 0, hitResult)
                    	&& !scanForBlock(minX - tileW, minY + tileH, minX - tileW, nextY + tileH, 0, tileH, hitResult)) {
					slideX = -((tileW / 2) << 10);
					return true;
				}
				if (velX >= 0
						&& !scanForBlock(maxX, minY, maxX + tileW, minY, tileW, 0, hitResult)
						&& !scanForBlock(maxX + tileW, minY + tileH, maxX + tileW, nextY + tileH, 0, tileH, hitResult)) {
					slideX = (tileW / 2) << 10;
					return true;
				}
				return true;
			}
		}
		x = minX;
		for (; x <= maxX; x += tileW) {
			int bias = -1;
			if (x == minX) {
				bias = ((posX + slideX) >> 10) + hitLeft - x > 8 ? 4 : 3;
			} else if (x == maxX) {
				bias = x - (((posX + slideX) >> 10) + hitRight) > 8 ? 3 : 4;
			}
			if (findCollision(x, minY, x, nextY, 0, tileH, hitResult, 0, bias)) {
				velY = 0;
				slideY = (hitResult[0] << 10) - (posY + (hitBottom + 1 << 10));
				return true;
			}
		}
		return false;
	}

	// collision walls for clamp
	public boolean scanForBlock(int x, int y, int x2, int y2, int dx, int dy, int[] out) {
		final TileMap map = tileMap;
		int x1 = x, y1 = y;
		// Endpoints are inclusive. out[0] receives the pixel coordinate along the swept axis, not
		// a tile index.
		if (dx != 0) {
			if (dx < 0) {
				for (; x1 >= x2; x1 += dx) {
					if (isWall(map.getCell(x1, y))) {
						out[0] = x1;
						return true;
					}
				}
			} else {
				for (; x1 <= x2; x1 += dx) {
					if (isWall(map.getCell(x1, y))) {
						out[0] = x1;
						return true;
					}
				}
			}
		} else if (dy < 0) {
			for (; y1 >= y2; y1 += dy) {
				if (isWall(map.getCell(x, y1))) {
					out[0] = y1;
					return true;
				}
			}
		} else {
			for (; y1 <= y2; y1 += dy) {
				if (isWall(map.getCell(x, y1))) {
					out[0] = y1;
					return true;
				}
			}
		}
		return false;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Mode 1 fades in, stepping 0 up to 10, and mode 2 fades out, stepping 10 down to 0; fadeDelay
	 * is the total step count that drawWave divides by. The given flags are applied when a
	 * fade-out ends.
	 */
	public void startFade(int mode, int flags) {
		fadeFlags = flags;
		fadeMode = mode;
		fading = true;
		fadeDone = false;
		switch (fadeMode) {
			case 1:
				fadeStep = 0;
				break;
			case 2:
				fadeStep = 10;
				break;
		}
		fadeDelay = 10;
	}

	/**
	 * Each draw advances one step, so a fade lasts ten frames plus a final frame in which nothing
	 * is drawn and the fade state is cleared.
	 */
	public void drawFade(Graphics g, int x, int y, int flags, int frame, int blend, int width, int height) {
		switch (fadeMode) {
			case 1:
				if (fadeStep < 10) {
					fadeStep++;
					drawWave(g, fadeStep, fadeDelay, 0, animation, flags, frame, blend, x, y, width, height, 5);
				} else {
					fadeDone = true;
				}
				break;
			case 2:
				if (fadeStep > 0) {
					fadeStep--;
					drawWave(g, fadeStep, fadeDelay, 0, animation, flags, frame, blend, x, y, width, height, 5);
				} else {
					// A finished fade-out applies the target flags, records them through GameScene
					// under this actor id and removes the actor from the scene.
					fadeDone = true;
					applyFlags(fadeFlags);
					GameScene.getInstance().setVariable(actorId, fadeFlags);
					scene.removeActor(actorId);
				}
				break;
			default:
				break;
		}
		if (fadeDone) {
			fadeDone = false;
			fading = false;
		}
	}

	// Draws the frame line by line, each line shifted along a sine wave.
	public void drawWave(Graphics g, int step, int steps, int axis, Animation anim, int flags, int frame, int blend, int x, int y, int width, int height, int waves) {
		int spanW;
		int spanH;
		if (axis == 0) {
			spanW = width;
			spanH = height;
		} else {
			spanH = height;
			spanW = width;
		}
		int half = spanW / 2;
		int lines = spanH / 1;
		// Example: width 32, steps 10, step 5 gives a visible span of 16 pixels, an amplitude of
		// 32 * 5 / 40 = 4 and a starting angle of 180; the span widens and the wobble shrinks as
		// step rises.
		int size = spanW * step / steps;
		int amplitude = spanW * (steps - step) / (steps * 4);
		int angle = 360 * step / steps;
		// Spreads the given number of sine periods over all lines, so height must be positive.
		int angleStep = 360 * waves / lines;
		for (int i = 0; i < lines; i++) {
			// The sine value is multiplied by the amplitude and shifted down by 10 bits to give a
			// pixel offset for this one-pixel line.
			int shift = amplitude * RandomUtil.sin(angle) >> 10;
			if (axis == 0) {
				anim.drawClipped(g, x + shift, y, flags, frame, blend,
						x + spriteLeft + half - size / 2 + shift, y + spriteBottom + i * 1, size, 1);
			} else {
				anim.drawClipped(g, x, y + shift, flags, frame, blend,
						x + spriteLeft + i * 1, y + spriteBottom + half - size / 2 + shift, 1, size);
			}
			angle += angleStep;
		}
	}

	/**
	 * offsetY is not reset here, so a vertical shake continues from its previous offset.
	 */
	public void startShake(int maxX, int maxY) {
		offsetActive = true;
		offsetX = 0;
		maxOffsetX = maxX;
		maxOffsetY = maxY;
	}

	/**
	 * Grows the offset by 2 pixels per draw along x if maxOffsetX is positive, otherwise along y.
	 * Example: maxX 6 draws at 2, 4, 6 and 8, and the actor removes itself after the fourth draw.
	 */
	public void drawShake(Graphics g, int x, int y, int flags, int frame, int blend) {
		if (maxOffsetX > 0) {
			offsetX += 2;
		} else if (maxOffsetY > 0) {
			offsetY += 2;
		}
		animation.drawShifted(g, x, y, flags, frame, blend, offsetX, offsetY, 2, 0xff);
		if (offsetX > maxOffsetX || offsetY > maxOffsetY) {
			offsetActive = false;
			removeSelf();
		}
	}

	/**
	 * speed is pixels per tick, converted to fixed point; originX and range are pixels.
	 */
	public void startSlide(int originX, int range, int speed) {
		resetSlide();
		velX = speed << 10;
		slideOriginX = originX;
		moveRange = range;
	}

	/**
	 * A range of 0 never stops. Otherwise it stops when the actor is more than range pixels from
	 * the origin, when a clamp against slideX hits a tile (that clamp also zeroes velX and trims
	 * slideX), or when it is back at the origin with no velocity.
	 */
	public boolean shouldStopSlide() {
		int range = moveRange;
		int originX = slideOriginX;
		int point = posX >> 10;
		if (range > 0) {
			if (Math.abs(point - originX) > range || clampRightward() || clampLeftward() || point - originX == 0 && velX == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Zero range turns shouldStopSlide off until the next startSlide.
	 */
	public void resetSlide() {
		moveRange = slideOriginX = 0;
	}
}
