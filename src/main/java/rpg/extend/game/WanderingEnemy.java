/*
 * Runs a roaming map enemy that starts a random battle on contact with the player. On each onTick
 * while GameScene is active, it steers toward the player if the player is inside a square reaching
 * 51200 units each way from its start point; otherwise it randomly flips direction. It is then
 * held inside that square, and contact is checked. update moves it: edge clamps may reverse its
 * velocity, then the velocity is copied into slideX/slideY and added to the position. On contact
 * it picks an enemy count from the party size, draws ids from the scene's enemy list, starts the
 * encounter and removes itself.
 */
package rpg.extend.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.scene.Scene;
import rpg.basic.util.RandomUtil;

public class WanderingEnemy
        extends Actor {
    // 指定战斗
    private int[] enemyIds;
    private GameScene gameScene = GameScene.getInstance();

    public WanderingEnemy(int id, Animation animation) {
        super(id, animation);
    }

    public void placeAt(int x, int y, int flags) {
        super.placeAt(x, y, flags);
    }

    public void draw(Graphics g, int mapx, int mapy, int halfImgSize) {
        if (GameScene.isActive()) {
            super.draw(g, mapx, mapy, halfImgSize);
        }
    }

    public void onTick() {
        if (GameScene.isActive()) {
            // Chasing replaces random wandering for this tick; clampToRange runs after either one.
            if (!chasePlayerIfClose()) {
                randomizeX();
                randomizeY();
            }
            clampToRange();
            startBattle();
        }
    }

    public void update() {
        advanceFrame();
        // Edge clamps run before saveVelocity, so a reversed velocity already moves the enemy in
        // this frame.
        clampLeftward();
        clampDownward();
        clampRightward();
        clampUpward();
        saveVelocity();
        posX += slideX;
        posY += slideY;
    }

    /**
     * 记录速度。
     */
    public void saveVelocity() {
        slideX = velX;
        slideY = velY;
    }

    public int getBattleSceneId() {
        // The switch has no cases, so every scene gives battle scene 2.
        switch (Scene.currentId) {
        }
        return 2;
    }

    /**
     * 开始战斗。
     */
    public  void startBattle() {
        if (GameScene.isActive() && gameScene.hasNoDialog()) {
            // Contact is tested only while the scene is active and no dialog is open.
            if (!touchesPlayer()) {
                return;
            }
            int enemyInx = 1;
            int rand = RandomUtil.randomInt(100, true);
            int memberCount = GameData.getInstance().countActiveMembers();
            // The roll sets how many enemies appear. Example with two active members and a roll of
            // 35: it is not below 20 but is below 50, so one enemy appears. Party sizes other than
            // 1 to 3 keep the default of one.
            switch (memberCount) {
                case 1: {
                    if (rand > 50) {
                        enemyInx = 1;
                    } else {
                        enemyInx = 2;
                    }
                    break;
                }
                case 2: {
                    if (rand < 20) {
                        enemyInx = 3;
                    } else if (rand >= 20 && rand < 50) {
                        enemyInx = 1;
                    } else {
                        enemyInx = 2;
                    }
                    break;
                }
                case 3: {
                    if (rand < 5) {
                        enemyInx = 1;
                    } else if (rand >= 5 && rand < 15) {
                        enemyInx = 2;
                    } else {
                        enemyInx = 3;
                    }
                    break;
                }
            }
            gameScene.startEncounter(chooseEnemies(enemyInx), getBattleSceneId());
            // removeSelf then takes this enemy off the map, so the same contact can't start a
            // second battle.
            BattleScreen.getInstance().extraScenes = SceneQueue.create();
            BattleScreen.getInstance().setTarget(SceneQueue.take());
            removeSelf();
        }
    }

    public int[] chooseEnemies(int enemyNum) {
        enemyIds = new int[enemyNum];
        Vector enemyList = StatTable.enemyList();
        // With no enemy ids for the scene, every slot falls back to id 1.
        if (enemyList.isEmpty()) {
            System.out.println(" scene.id:  " + GameData.getInstance().getPartyStats()[0] + "  enemyInx: isEmpty");
            for (int i = 0; i < enemyIds.length; i++) {
                enemyIds[i] = 1;
            }
            return enemyIds;
        }
        int[] acceptableEnemies = new int[enemyList.size()];
        Object[] objects = new Object[acceptableEnemies.length];
        enemyList.copyInto(objects);
        for (int i = 0; i < objects.length; i++) {
            acceptableEnemies[i] = ((Integer) objects[i]).intValue();
        }
        int validCount = 0;
        // Refills the same array through elementAt and leaves validCount equal to the list size.
        for (int i = 0; i < acceptableEnemies.length; validCount++) {
            acceptableEnemies[validCount] = ((Integer) enemyList.elementAt(i++)).intValue();
        }
        if (validCount <= 0) {
            System.out.println(" scene.id:  " + Scene.currentId + "  validCount: isEmpty");
            return null;
        }
        int[] tempArray = new int[validCount];
        System.arraycopy(acceptableEnemies, 0, tempArray, 0, validCount);
        // Ids are drawn independently, so the same enemy can appear more than once.
        for (int i = 0; i < enemyNum; i++) {
            enemyIds[i] = tempArray[RandomUtil.randomInt(tempArray.length, true)];
        }
        return enemyIds;
    }

    /**
     * 确保角色活动范围。
     */
    public void clampToRange() {
        // Leaving the square snaps the enemy to its edge and points the velocity back inward.
        // Example: with startX 100000, a posX of 40000 is below 48800, so posX becomes 48800 and
        // velX 3072.
        if (posX < startX - 800 * 64) {
            posX = startX - 800 * 64;
            velX = 3072;
        }
        else if (posX > startX + 800 * 64) {
            posX = startX + 800 * 64;
            velX = -3072;
        }
        if (posY < startY - 800 * 64) {
            posY = startY - 800 * 64;
            velY = 3072;
        }
        else if (posY > startY + 800 * 64) {
            posY = startY + 800 * 64;
            velY = -3072;
        }
    }

    public void randomizeX() {
        // A stopped enemy first gets speed 3072 so the flip has something to reverse. Rolls above
        // 88 reverse X, while randomizeY needs rolls above 95, so horizontal turns happen more
        // often.
        if (velX == 0) {
            velX = 3072;
        }
        int randomNum = RandomUtil.randomInt(100, true);
        if (randomNum > 88) {
            velX = -velX;
        }
    }

    public void randomizeY() {
        if (velY == 0) {
            velY = 3072;
        }
        int randomNum = RandomUtil.randomInt(100, true);
        if (randomNum > 95) {
            velY = -velY;
        }
    }

    public boolean clampLeftward() {
        // When the inherited clamp reports hitting an edge, velocity is set to move away from it,
        // even if it was 0.
        if (super.clampLeftward()) {
            velX = 3072;
            return true;
        }
        return false;
    }

    public boolean clampRightward() {
        if (super.clampRightward()) {
            velX = -3072;
            return true;
        }
        return false;
    }

    public boolean clampDownward() {
        if (super.clampDownward()) {
            velY = -3072;
            return true;
        }
        return false;
    }

    /**
     * 如果接近，追逐。
     */
    private boolean chasePlayerIfClose() {
        if (isNearPlayer()) {
            chasePlayer();
            return true;
        }
        return false;
    }

    private boolean isNearPlayer() {

        // The zone is measured from the start point, not the current position, so it is the same
        // square that clampToRange enforces.
        int leftCloseZone = startX - 800 * 64;
        int rightCloseZone = startX + 800 * 64;
        int topCloseZone = startY - 800 * 64;
        int bottomCloseZone = startY + 800 * 64;


        int targetX = scene.getPlayer().posX;
        int targetY = scene.getPlayer().posY;

        if (targetX <= rightCloseZone && targetX >= leftCloseZone && targetY <= bottomCloseZone && targetY >= topCloseZone) {
            return true;
        }
        return false;
    }

    public void chasePlayer() {
        Actor hero = scene.getPlayer();

        // On an axis where the coordinates are equal, the previous velocity is kept.
        if (posX < hero.posX) {
            velX = 3072;
        }
        else if (posX > hero.posX) {
            velX = -3072;
        }
        if (posY < hero.posY) {
            velY = 3072;
        }
        else if (posY > hero.posY) {
            velY = -3072;
        }
    }

}
