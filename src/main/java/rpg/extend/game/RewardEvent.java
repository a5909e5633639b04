/*
 * Acts as a scene actor that hands out one reward and then goes away. The scene variable for the
 * actor's id is -1 until the reward is granted. checkTrigger grants it in frame 1 and sets the
 * variable to 1, and after that onTick and draw remove the actor once no dialog is open. The
 * reward type, id and count come from the byte data SceneCache keeps for the actor.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.scene.Scene;
import rpg.basic.scene.SceneCache;
import rpg.basic.scene.SceneRecord;
import rpg.extend.db.Database;

public class RewardEvent extends ScriptActor
{
    private GameScene gameScene;
    private int rewardType;
    private int rewardId;
    private int rewardCount;
    
    public RewardEvent(final int id, final Animation animation) {
        super(id, animation);
    }
    
    public boolean applyInfo(final SceneRecord info) {
        super.applyInfo(info);
        this.gameScene = GameScene.getInstance();
        return true;
    }
    
    public void onTick() {
        // Only frame 1 is handled here; every tick still reaches the checkTrigger call below when
        // no dialog is open.
        switch (this.frame) {
            case 1: {
                // Removed only once granted, so checkTrigger below still has its scene for the
                // script.
                if (this.gameScene.hasNoDialog() && GameScene.getVariable(Scene.currentId, this.actorId) != -1) {
                    this.removeSelf();
                    break;
                }
                break;
            }
        }
        if (this.gameScene.hasNoDialog()) {
            this.checkTrigger();
        }
    }
    
    public void draw(final Graphics graphics, int i, int i2, final int n) {
        // Already collected in this scene: remove instead of drawing
        if (GameScene.getVariable(Scene.currentId, this.actorId) != -1 && this.gameScene.hasNoDialog()) {
            this.removeSelf();
            return;
        }
        super.draw(graphics, i, i2, n);
    }
    
    protected boolean checkTrigger() {
        final byte[] s = SceneCache.getInstance().get(this.actorId).getRewardData();
        switch (this.frame) {
            // Frame 0 sets flags only when canTrigger allows it, and the value passed depends on
            // flagged.
            case 0: {
                if (this.canTrigger()) {
                    if (this.flagged) {
                        this.applyFlags(-2147483647);
                        break;
                    }
                    this.applyFlags(1);
                    break;
                }
                break;
            }
            case 1: {
                if (!this.isReady2()) {
                    return false;
                }
                // Checking the variable means the grant happens only while it is still -1, even if
                // checkTrigger runs again in frame 1.
                if (GameScene.getVariable(Scene.currentId, this.actorId) == -1) {
                    // Reward data: type, id, count
                    if (s != null) {
                        // Bytes are signed, so stored values above 127 read as negative. If no
                        // data is cached, the fields keep their previous values.
                        this.rewardType = s[0];
                        this.rewardId = s[1];
                        this.rewardCount = s[2];
                    }
                    this.grantReward(this.rewardType, this.rewardId, this.rewardCount);
                    this.runScript();
                    this.gameScene.setVariable(this.actorId, 1);
                    break;
                }
                return false;
            }
        }
        // Every path returns false.
        return false;
    }
    
    protected boolean isReady2() {
        // Always ready here. Subclasses can override it to hold back the grant.
        return true;
    }
    
    protected void grantReward(final int type, final int id, final int count) {
        final GameData gameData = GameData.getInstance();
        final Database database = Database.getInstance();
        // Types 0 and 2 take the shown name from table 6, and type 1 takes it from table 5. Type 3
        // pays count times 100 gold, so count 5 gives 500. Any other type grants nothing and shows
        // no message.
        switch (type) {
            case 0: {
                gameData.addItems(id, count);
                this.gameScene.showMessage("\u83b7\u5f97\uff1a" + database.getRecord(6, id).getString(0) + "x" + count);
                break;
            }
            case 1: {
                gameData.addKeys(id, count);
                this.gameScene.showMessage("\u83b7\u5f97\uff1a" + database.getRecord(5, id).getString(0) + "x" + count);
                break;
            }
            case 2: {
                gameData.setFlag(id);
                this.gameScene.showMessage("\u83b7\u5f97\uff1a" + database.getRecord(6, id).getString(0));
                break;
            }
            case 3: {
                gameData.addGold(count * 100);
                this.gameScene.showMessage("\u83b7\u5f97\uff1a" + count * 100 + "\u94b1");
                break;
            }
        }
    }
}
