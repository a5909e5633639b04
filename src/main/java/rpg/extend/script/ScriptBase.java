/*
 * Base class for scripts, holding the Graphics passed to its constructor and forwarding colour,
 * clip and drawing calls to it. It declares many hook and query methods with empty bodies or fixed
 * answers, which subclasses override as needed. Seven methods are abstract and every concrete
 * script must supply them. A few helpers act on the game directly: loading text and images through
 * ResourceLoader, starting a scene transition, changing party membership in GameData and turning
 * the input key state into a direction code.
 */
package rpg.extend.script;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.ResourceLoader;
import rpg.basic.actor.Actor;
import rpg.extend.game.GameController;
import rpg.extend.game.GameData;

public abstract class ScriptBase {

    private Graphics graphics;

    /**
     * Every drawing wrapper below uses this Graphics, so a script draws onto whatever context it
     * was constructed with.
     */
    public ScriptBase(Graphics g) {
        graphics = g;
    }

    /**
     * Point, area and region hooks do nothing by default; a script overrides only the ones it
     * reacts to.
     */
    public void onPointEvent(int eventType, int x, int y) {
    }

    public void onPointUpdate(int eventType, int x, int y) {
    }

    public void onPosition(int x, int y) {
    }

    public void onRectChanged(int mode, int x, int y, int w) {
    }

    public void onAreaEvent(int mode, int x, int y, int range) {
    }

    public void onRegionChanged(int mode, int x, int y, int w, int h) {
    }

    public void onRegionEvent(int mode, int x, int y, int w, int h) {
    }

    /**
     * Among the permission queries, canProceed, canStart, canContinue, isReady and isActive answer
     * true by default, while canMoveTo answers false until overridden.
     */
    public boolean canProceed(int direction) {
        return true;
    }

    public void onCue(int param, int tileX, int tileY) {}

    public void onCueStart(int phase) {}

    public void onScroll(int step, int amount) {}

    /**
     * The count, counter and flag queries all answer 0 unless a subclass supplies real values.
     */
    public int getCount(int countId) {
        return 0;
    }

    public int getCounter(int countId) {
        return 0;
    }

    public int getFlag(int flagId) {
        return 0;
    }

    public void onSelectStart(int selectType) {}

    public void onSelectEnd(int selectType) {}

    public void onPause(int reason) {}

    public void onSpawn(int objectId, int tileX, int tileY) {}

    public void onLink(int linkType, int value) {}

    public boolean canMoveTo(int tileX, int tileY) {
        return false;
    }

    public boolean canStart(int actionId) {
        return true;
    }

    public void onGroupEvent(int groupId, int action, int x, int y, int range) {}

    public boolean isPending() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public void onMessage(String message) {}

    public boolean canContinue() {
        return true;
    }

    public void onStart() {}

    public void onStop() {}

    public void onResume() {}

    public abstract void onCommand(String command);

    public void onReset() {}

    public void onTick(int deltaTime) {}

    public void onClear() {}

    public void onNamedEvent(int eventType, String positionKey, int tileX, int tileY) {}

    public void onSchedule(int flag, int index, int duration) {}

    public void onAnimate(int mode, int x, int y) {}

    public void onRepeat(int times, int count) {}

    public void onEnter() {}

    public void onExit() {}

    public void onUpdate() {}

    public void onWait(int duration) {}

    public void onPlace(int x, int y, int size) {}

    public int getMode() {
        return 0;
    }

    public int getPriority() {
        return 0;
    }

    public int getSlot() {
        return 0;
    }

    public int getTimer() {
        return 0;
    }

    public void onScrollTo(int step, int target) {}

    public void onFinish() {}

    public boolean isActive() {
        return true;
    }

    public abstract int getLayer();

    public abstract void onAction(String action, String tx, String ty);

    public void onLoad(int slot) {}

    public void onSave() {}

    public void onRestore() {}

    public void onSkip(int amount) {}

    public void onRangeChanged(int min, int max) {}

    public void onSegment(int type, int x, int y, int size) {}

    public void onSpan(int type, int x, int y, int w, int h) {}

    public void onFrame(int frameId) {}

    public void onPrepare() {}

    public void onDispose() {}

    public void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y,int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * When ResourceLoader throws IOException, the trace is printed and null is returned, so
     * callers must handle null.
     */
    public String loadText(String location, int id) {
        String text = null;
        try {
            text = ResourceLoader.readText(location, id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Like loadText, this returns null after printing the trace when the read fails.
     */
    public Image loadImage(String location, int id) {
        Image image = null;

        try {
            image = ResourceLoader.readImage(location, id);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Returns null unless a subclass supplies animations; getSpriteSet and getActor also return
     * null by default.
     */
    public Animation getAnimation(int id) {
        return null;
    }

    public SpriteSet getSpriteSet(int id) {
        return null;
    }

    public void onTileChanged(int x, int y) {}

    public void changeScene(int sceneId) {
        // Hands the scene id to the scene manager with -1 for both remaining arguments.
        GameController.getInstance().getSceneManager().beginTransition(sceneId, -1, -1);
    }

    public Actor getActor(int id) {
        return null;
    }

    public void onObjectTouched(int objectId, int eventType) {}

    public abstract void onActorMoved(int mode, int actorId, int index);

    public abstract void onDialog(int code, String text, int sourceId, int type);

    public abstract boolean isBusy();

    public abstract boolean isFinished();
    
    public void onMemberChange(int mode, int memberId)
    {
        // mode 0 removes the member, and any other mode adds it.
        GameData d = GameData.getInstance();

        if (mode == 0) {
            d.leaveMember(memberId);
        }

        else {
            d.joinMember(memberId);

            // Case 0 falls through into the shared break, so ids other than 0 only join, with no
            // further change.
            switch (memberId) {
            case 0:
                // 队员0取队员1的等级
                d.getMember(memberId).setLevel(d.getMember(1).getLevel());
            case 1:
            case 2:
                break;
            }
        }
    }

    public int getDirectionKey() {
        int key = -1;

        // Only an exact single-bit state maps: 1, 2, 4, 8 and 16 become 4, 6, 2, 8 and 5. A
        // combined state such as 1 | 4 = 5, or no key at all, matches no case and returns -1.
        switch (InputManager.getInstance().getKeyState()) {
        case 1:
            key = 4;
            break;
        case 2:
            key = 6;
            break;
        case 4:
            key = 2;
            break;
        case 8:
            key = 8;
            break;
        case 16:
            key = 5;
            break;

        }

        return key;
    }

    /**
     * Delegates to GameController.clearInput, the same reset HintBubble uses after reading a key.
     */
    public void clearInput() {
        GameController.clearInput();
    }

}
