package rpg.extend.script;

import javax.microedition.lcdui.Graphics;

import rpg.basic.scene.Scene;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;

/**
 * The runner a GameScene makes for its scripts: carries out one command line at a time on that
 * scene and tells the engine when to wait. A command is a word and its arguments, one space apart:
 *   say face side name：text   dialog; face = row of the face table, side 1 portrait left, 3 right
 *   msg text                   message box
 *   choice question|a|b        two answers, read by the condition "choice 0" or "choice 1"
 *   stage n                    story stage (party stat 0)
 *   join member                a member joins the party
 *   leave member               a member leaves the party
 *   flag id                    sets a story flag
 *   var id value               sets a variable of the current scene
 *   gold n                     adds gold
 *   shop id                    opens the shop
 *   battle monster ...         scripted battle; the script goes on when it is over
 *   goto scene x y             enters the scene at tile x, y; the script ends there
 *   effect event value         screen effect of GameScene.handleEvent
 *   wait frames
 *   cover index                shows /res/c<index>.png over the map; the script goes on
 *   uncover                    back to the map
 *   anim id action x y         plays an animation at tile x, y
 *   animout x y alpha          fades the animation out at tile x, y from alpha
 * Conditions, after "when" (first lines: the script applies) or "if": choice n, stage = n,
 * stage < n, stage >= n.
 */
public class ScriptRunner extends ScriptBase {

    private GameScene scene;

    private int waitFrames;

    private boolean finished;

    public ScriptRunner(Graphics g, GameScene scene) {
        super(g);
        this.scene = scene;
    }

    public void onCommand(String command) {
        String name = word(command, 0);
        if (name.equals("say")) {
            onDialog(number(command, 1) * 10, rest(command, 3), number(command, 2), 0);
        } else if (name.equals("msg")) {
            scene.showMessage(rest(command, 1));
        } else if (name.equals("choice")) {
            String text = rest(command, 1);
            int firstBar = text.indexOf('|');
            int secondBar = text.indexOf('|', firstBar + 1);
            scene.showChoice(text.substring(0, firstBar), text.substring(firstBar + 1, secondBar), text.substring(secondBar + 1));
        } else if (name.equals("stage")) {
            GameData.getInstance().setPartyStat(0, number(command, 1));
        } else if (name.equals("join")) {
            onMemberChange(1, number(command, 1));
        } else if (name.equals("leave")) {
            onMemberChange(0, number(command, 1));
        } else if (name.equals("flag")) {
            GameData.getInstance().setFlag(number(command, 1));
        } else if (name.equals("var")) {
            scene.setVariable(number(command, 1), number(command, 2));
        } else if (name.equals("gold")) {
            GameData.getInstance().addGold(number(command, 1));
        } else if (name.equals("shop")) {
            scene.showShop(number(command, 1));
        } else if (name.equals("battle")) {
            int[] ids = new int[count(command) - 1];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = number(command, i + 1);
            }
            ScriptEngine.getInstance().held = true;
            scene.startBattle(ids, Scene.currentId, false);
        } else if (name.equals("goto")) {
            onAction(word(command, 1), word(command, 2), word(command, 3));
        } else if (name.equals("effect")) {
            scene.handleEvent(number(command, 1), number(command, 2));
        } else if (name.equals("wait")) {
            onWait(number(command, 1));
        } else if (name.equals("cover")) {
            scene.showCover(number(command, 1));
        } else if (name.equals("uncover")) {
            scene.hideCover();
        } else if (name.equals("anim")) {
            scene.startAnimation(number(command, 1), number(command, 2), number(command, 3), number(command, 4));
        } else if (name.equals("animout")) {
            scene.placeAnimation(number(command, 1), number(command, 2), number(command, 3));
        }
    }

    /**
     * Whether a condition of a "when" or "if" line holds.
     */
    boolean holds(String condition) {
        if (word(condition, 0).equals("choice")) {
            return getMode() == number(condition, 1);
        }
        int stage = GameData.getInstance().getPartyStats()[0];
        String op = word(condition, 1);
        int value = number(condition, 2);
        if (op.equals("<")) {
            return stage < value;
        }
        if (op.equals(">=")) {
            return stage >= value;
        }
        return stage == value;
    }

    /** The answer of the last choice. */
    public int getMode() {
        return scene.getChoiceResult();
    }

    public int getLayer() {
        return scene.layer;
    }

    /** goto: action is the scene id, tx and ty the tile the player enters at. */
    public void onAction(String action, String tx, String ty) {
        scene.beginTransition(Integer.parseInt(action), Integer.parseInt(tx), Integer.parseInt(ty));
        finished = true;
    }

    public void onActorMoved(int mode, int actorId, int index) {
        scene.slideActor(actorId, mode, index);
    }

    /** code is the face-table row times ten plus the portrait's action; sourceId the side. */
    public void onDialog(int code, String text, int sourceId, int type) {
        scene.showScriptDialog(code, text, sourceId, type);
    }

    public boolean isBusy() {
        return waitFrames > 0 || !scene.hasNoDialog();
    }

    public boolean isFinished() {
        return finished;
    }

    public void onStart() {
        finished = false;
        waitFrames = 0;
    }

    public void onTick(int deltaTime) {
        if (waitFrames > 0) {
            waitFrames -= deltaTime;
        }
    }

    public void onWait(int duration) {
        waitFrames = duration;
    }

    /** The text after the first n words. */
    private static String rest(String line, int n) {
        int at = 0;
        for (int i = 0; i < n; i++) {
            at = line.indexOf(' ', at) + 1;
            if (at == 0) {
                return "";
            }
        }
        return line.substring(at);
    }

    private static String word(String line, int n) {
        String text = rest(line, n);
        int end = text.indexOf(' ');
        return end < 0 ? text : text.substring(0, end);
    }

    private static int number(String line, int n) {
        return Integer.parseInt(word(line, n));
    }

    private static int count(String line) {
        int words = 1;
        for (int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1)) {
            words++;
        }
        return words;
    }
}
