/*
 * Keeps one level's units in static lists and moves them every frame. initUnits turns each def in
 * GameCanvas.unitDefs into a unit through makeUnit, which files it by type into the enemy, item,
 * trigger or platform list. It then places the companion beside the player, so the player def must
 * already have been built. updateAll moves platforms first, then the player, companion and
 * enemies, and in game state 14 it also handles pickups, checkpoints, the exit, effect lifetimes
 * and the camera. drawWorld paints the background buffer and the lists from cameraX and cameraY.
 * Positions are fixed-point, with tile collision read by cellAt from 16-pixel cells.
 */
import java.util.Vector;

// The units of a level (player, companion, enemies, items, secrets, checkpoints, exit, moving platforms, effects) and the world they move in.
public final class GameUnit {
    // Def types (level pack entry 9, written by tools/levels.py; a def is [0] type, [1] id, [2] x, [3] y in pixels,
    // the unit's feet, then per type):
    //   1 player, 2 enemy walking between walls and edges ([4] speed in pixels a frame), 3 coin (score),
    //   4 heart, 5 gem (stats[3] and bonus points), 6 the level's special item, 7 secret, 8 checkpoint, 9 exit,
    //   10 companion (14 shorts, [13] its state), 18 moving platform (14 shorts, [4] speed, [9] first node),
    //   64 patrolling enemy (14 shorts, [4] speed, [8] first node), 99 node ([2], [3] and [6] the next node id),
    //   200 the sparkle effect (added by GameCanvas, id 8192: [4] its length in frames); 201 and 202 are not used.
    // Sprite slots in /16 by type 0-10, then 18 -> 8 and 64 -> 7; nodes and effect templates have none (-1).
    private static final byte[] typeSlots = {-1, 1, 2, 4, 16, 17, 13, 9, 11, 12, 5};
    /**
     * Speeds are written as pixels << 8: walking moves 4 pixels a frame, a jump starts 16 pixels a
     * frame upward, and each frame adds 2 to the fall speed, up to 12.
     */
    private static final int walkSpeed = 4 << 8;
    private static final int jumpSpeed = 16 << 8;
    private static final int gravity = 2 << 8;
    private static final int fallSpeed = 12 << 8;
    /**
     * Bits of flags: onGround is set only by land during moveBody, and hurting is the blink and
     * no-damage period after a hit.
     */
    private static final int onGround = 1;
    private static final int hurting = 2;
    // The opening transition covers the HUD too: it is drawn whole again once the transition is over.
    private static boolean opening;

    static GameUnit player;
    static GameUnit companion;
    /**
     * [1] lives (a copy of GameCanvas.playerStats[1]), [2] coins, [3] gems, [4] secrets still to
     * find in this level.
     */
    static int[] stats = new int[5];
    static boolean itemCollected;
    static int collectedItems;
    static int bonusPoints;
    static int cameraX;
    static int cameraY;
    static int scrollDX;
    static int scrollDY;
    static Vector dialogUnits;
    static Vector enemyList;
    static Vector itemList;
    static Vector bulletList;
    static Vector effectList;
    static Vector triggerList;
    static Vector platformList;
    /**
     * Every unit built by makeUnit, searched by def id in findUnit; effects and nodes never enter
     * it.
     */
    static Vector spawnList;
    static Vector pathCache;
    static int enemyCount;
    static int spawnCount;
    static int loadedCount;

    int defId;
    int state;
    int x;
    int y;
    /**
     * Body box relative to the feet point: 6 pixels either side and 14 pixels up.
     */
    int[] bounds = {-6 << 8, -14 << 8, 6 << 8, 0};
    short[] params;
    int health;
    int checkLow;
    int checkHigh;
    private int type;
    private int velocityX;
    private int velocityY;
    private int flags;
    /**
     * For the player, the frames of hurting left; for an effect, its age in frames.
     */
    private int timer;
    private int action;
    private int holdFrames;
    private boolean facingLeft;
    /**
     * Def id of the node a platform or patrolling enemy is heading to.
     */
    private int nextNode;

    private GameUnit(short[] def) {
        params = def;
        type = def[0];
        defId = def[1];
        x = GameBase.toFixed(def[2]);
        y = GameBase.toFixed(def[3]);
        // Path units start on their first node, not on their own def position, and head for the
        // node after it.
        if (type == 18 || type == 64) {
            short[] node = findDef(def[type == 18 ? 9 : 8]);
            x = GameBase.toFixed(node[2]);
            y = GameBase.toFixed(node[3]);
            nextNode = node[6];
        }
        if (type == 1) {
            health = 3;
        }
        facingLeft = type == 2;
    }

    static void initUnits() {
        spawnList = new Vector();
        enemyList = new Vector();
        itemList = new Vector();
        triggerList = new Vector();
        platformList = new Vector();
        effectList = new Vector();
        enemyCount = 0;
        for (int index = 0; index < GameCanvas.defCount; index++) {
            short[] def = GameCanvas.unitDefs[index];
            // The companion def is skipped here and built by spawnCompanion once the player
            // exists; defs with no sprite (nodes, effect templates) give null and are not counted.
            if (def[0] != 10 && makeUnit(def) != null) {
                loadedCount++;
            }
        }
        companion = spawnCompanion();
        stats[1] = GameCanvas.playerStats[1];
        stats[2] = 0;
        stats[3] = 0;
        bonusPoints = 0;
    }

    private static GameUnit makeUnit(short[] def) {
        int type = def[0];
        // A def with no sprite slot becomes no unit at all, so nodes and the sparkle template stay
        // plain defs read through findDef.
        if (getSpriteIndex(def) < 0) {
            return null;
        }
        GameUnit unit = new GameUnit(def);
        spawnList.addElement(unit);
        if (type == 1) {
            player = unit;
        } else if (type == 10) {
            companion = unit;
        } else if (type == 2 || type == 64) {
            enemyList.addElement(unit);
            enemyCount++;
        } else if (type == 18) {
            platformList.addElement(unit);
        } else if (type == 8 || type == 9) {
            triggerList.addElement(unit);
        } else {
            itemList.addElement(unit);
        }
        return unit;
    }

    /**
     * Sets a level up for play or a retry: removes secrets found on an earlier run, reloads the
     * count of secrets left, snaps the camera onto the player, and with full starts the opening
     * transition.
     */
    static void resetWorld(boolean full) {
        // Walks backwards so removing an element does not skip the one after it.
        for (int index = itemList.size() - 1; index >= 0; index--) {
            GameUnit item = (GameUnit) itemList.elementAt(index);
            if (item.type == 7 && secretFound(item.defId)) {
                itemList.removeElementAt(index);
            }
        }
        stats[4] = GameCanvas.levelSlots[GameCanvas.selectedIndex * GameCanvas.slotStride];
        player.state = 0;
        focusCamera(player, true);
        if (full) {
            GameCanvas.setTransition(1, 1);
            opening = true;
        }
    }

    static void unloadAll() {
        spawnList = null;
        enemyList = null;
        itemList = null;
        triggerList = null;
        platformList = null;
        effectList = null;
        companion = null;
        enemyCount = 0;
    }

    /**
     * Platforms move before the player so moveBody sees their new position and velocity for this
     * frame.
     */
    static void updateAll() {
        if (opening) {
            opening = false;
            GameCanvas.hudFlags = 15;
        }
        // State 1 is set by the exit trigger one frame earlier; nothing else moves on this frame.
        if (player.state == 1) {
            finishLevel();
            return;
        }
        for (int index = 0; index < platformList.size(); index++) {
            ((GameUnit) platformList.elementAt(index)).followPath();
        }
        player.updatePlayer();
        if (companion != null) {
            companion.follow();
        }
        // While an intro script shows, the enemies wait with the player.
        if (GameCanvas.scriptActive) {
            return;
        }
        for (int index = 0; index < enemyList.size(); index++) {
            GameUnit enemy = (GameUnit) enemyList.elementAt(index);
            if (enemy.type == 64) {
                enemy.followPath();
            } else {
                enemy.walk();
            }
            if (enemy.touches(player)) {
                player.hurt();
            }
        }
        // Outside state 14 (for example after hurt sets 15), pickups, triggers, effects and the
        // camera stay frozen.
        if (GameCanvas.gameState != 14) {
            return;
        }
        for (int index = itemList.size() - 1; index >= 0; index--) {
            GameUnit item = (GameUnit) itemList.elementAt(index);
            if (item.touches(player)) {
                itemList.removeElementAt(index);
                collect(item);
            }
        }
        for (int index = 0; index < triggerList.size(); index++) {
            GameUnit trigger = (GameUnit) triggerList.elementAt(index);
            // A trigger fires only once: state 1 marks it used.
            if (trigger.state == 0 && trigger.touches(player)) {
                trigger.state = 1;
                if (trigger.type == 8) {
                    GameCanvas.saveSnapshot(trigger.defId);
                    GameCanvas.showPopup(6);
                    GameCanvas.playSoundEffect(1, 1);
                } else {
                    player.state = 1;
                    player.stopMovement();
                    GameCanvas.setTransition(2, 1);
                }
            }
        }
        // An effect is removed on the update where its age reaches params[4]; with a length of 6
        // it is drawn for 6 frames.
        for (int index = effectList.size() - 1; index >= 0; index--) {
            GameUnit effect = (GameUnit) effectList.elementAt(index);
            if (++effect.timer >= effect.params[4]) {
                effectList.removeElementAt(index);
            }
        }
        focusCamera(player, false);
        // While popup 2, 3, 4 or 6 is showing, HUD bit 4 is redrawn each frame.
        if (GameCanvas.popupTimers[2] + GameCanvas.popupTimers[3] + GameCanvas.popupTimers[4] + GameCanvas.popupTimers[6] > 0) {
            GameCanvas.hudFlags |= 4;
        }
    }

    // The exit was reached and its transition has run: the result screen, or after the last level the ending.
    private static void finishLevel() {
        player.state = 0;
        // Index 9 is the last level here: advanceStage runs instead of the result screen.
        if (GameCanvas.selectedIndex == 9) {
            GameCanvas.advanceStage();
            return;
        }
        GameCanvas.pendingMode = 16;
        GameCanvas.loadProgress = -10;
        GameCanvas.gameState = 13;
    }

    private static void collect(GameUnit item) {
        switch (item.type) {
            case 3:
                stats[2]++;
                GameCanvas.hudFlags |= 1;
                break;
            case 4:
                if (player.health < 5) {
                    player.health++;
                }
                GameCanvas.hudFlags |= 2;
                break;
            case 5:
                stats[3]++;
                bonusPoints++;
                GameCanvas.showPopup(2);
                break;
            case 6:
                itemCollected = true;
                collectedItems = 1;
                GameCanvas.showPopup(3);
                break;
            default:
                if (secretFound(item.defId)) {
                    return;
                }
                // Secret pairs fill from the top: with 3 left, the first find makes the count 2
                // and writes id and type to base + 5 and base + 6.
                int base = GameCanvas.selectedIndex * GameCanvas.slotStride;
                int left = --GameCanvas.levelSlots[base];
                GameCanvas.levelSlots[base + left * 2 + 1] = (short) item.defId;
                GameCanvas.levelSlots[base + left * 2 + 2] = (short) item.type;
                stats[4] = left;
                GameCanvas.showPopup(4);
                break;
        }
        // The sparkle is built straight from def 8192, so it joins only effectList; a secret found
        // before returns above and gets no sparkle or sound.
        short[] sparkle = findDef(8192);
        if (sparkle != null) {
            GameUnit effect = new GameUnit(sparkle);
            effect.setPosition(item.x, item.y);
            effectList.addElement(effect);
            spawnCount++;
        }
        GameCanvas.playSoundEffect(1, 1);
    }

    // A secret whose def id stands in one of the level's recorded pairs (from [0], the count left, up to 3) was found before.
    private static boolean secretFound(int id) {
        int base = GameCanvas.selectedIndex * GameCanvas.slotStride;
        // Scans the filled pairs from the count left up to slot 2; with the count at 2, only base
        // + 5 is compared.
        for (int slot = GameCanvas.levelSlots[base]; slot < 3; slot++) {
            if (GameCanvas.levelSlots[base + slot * 2 + 1] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw order sets the overlap: triggers at the back, the player on top.
     */
    static void drawWorld() {
        int left = GameBase.fromFixed(cameraX);
        int top = GameBase.fromFixed(cameraY);
        SoundPlayer.setLayerOffset(0, left, top);
        SoundPlayer.setLayerOffset(1, left, top);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        GameCanvas.mainGraphics.drawImage(SoundPlayer.getBufferImage(0), 0, 0, 20);
        drawList(triggerList);
        drawList(platformList);
        drawList(itemList);
        drawList(enemyList);
        if (companion != null) {
            companion.draw();
        }
        player.draw();
    }

    private static void drawList(Vector units) {
        for (int index = 0; index < units.size(); index++) {
            ((GameUnit) units.elementAt(index)).draw();
        }
    }

    /**
     * kind -1 draws every effect; the frame loops through animation 2 of sprite 15 by the effect's
     * age.
     */
    static void drawEffects(int kind) {
        for (int index = 0; index < effectList.size(); index++) {
            GameUnit effect = (GameUnit) effectList.elementAt(index);
            if (kind == -1 || effect.type == kind) {
                GameCanvas.drawSprite(15, 2, effect.timer % GameCanvas.sprites[15].getAnimFrameCount(2), effect.x, effect.y, 0);
            }
        }
    }

    private void draw() {
        int screenX = GameBase.fromFixed(x - cameraX);
        // Only x is culled: a unit more than 24 pixels off either side of the 128-pixel view is
        // skipped, and a hurting unit blinks by skipping even frames.
        if (screenX < -24 || screenX > 152 || hasFlag(hurting) && GameCanvas.frameCounter % 2 == 0) {
            return;
        }
        int slot = getSpriteIndex(params);
        // Each animation shows its frames 0 and 1 on alternate game frames.
        int frame = GameCanvas.frameCounter & 1;
        if (type == 18) {
            GameCanvas.drawSprite(slot, 0, frame, x - (8 << 8), y, 0);
            GameCanvas.drawSprite(slot, 0, frame, x + (8 << 8), y, 0);
            return;
        }
        int anim = state;
        if (type == 1) {
            // Player animation priority: a held action, then hurt (3), in the air (2), walking
            // (1), idle (0).
            anim = holdFrames > 0 ? action : hasFlag(hurting) ? 3 : !hasFlag(onGround) ? 2 : velocityX != 0 ? 1 : 0;
        }
        GameCanvas.drawSprite(slot, anim, frame, x, y, facingLeft ? 1 : 0);
    }

    static void focusCamera(GameUnit unit, boolean snap) {
        // Keeps the unit 64 pixels from the left and 88 from the top, clamped to the map: a
        // 20-tile map is 320 pixels wide, so x stays between 0 and 192 pixels.
        int maxX = GameBase.toFixed((GameCanvas.mapWidth << 4) - 128);
        int maxY = GameBase.toFixed((GameCanvas.mapHeight << 4) - 136);
        int targetX = Math.max(0, Math.min(maxX, unit.x - (64 << 8)));
        int targetY = Math.max(0, Math.min(maxY, unit.y - (88 << 8)));
        // Without snap the camera covers half the remaining distance each frame.
        if (!snap) {
            targetX = cameraX + (targetX - cameraX) / 2;
            targetY = cameraY + (targetY - cameraY) / 2;
        }
        // Clears the low 8 bits, the fraction in the << 8 scale, so the view scrolls by whole
        // pixels; scrollDX and scrollDY keep this frame's move.
        targetX &= ~0xff;
        targetY &= ~0xff;
        scrollDX = targetX - cameraX;
        scrollDY = targetY - cameraY;
        cameraX = targetX;
        cameraY = targetY;
    }

    static short[] findDef(int id) {
        return (short[]) GameCanvas.defTable.get(new Integer(id));
    }

    /**
     * Returns an existing unit with that def id, or with create builds one from its def; the
     * result is null when the def is missing or has no sprite slot.
     */
    static GameUnit findUnit(int id, boolean create) {
        if (spawnList != null) {
            for (int index = 0; index < spawnList.size(); index++) {
                GameUnit unit = (GameUnit) spawnList.elementAt(index);
                if (unit.defId == id) {
                    return unit;
                }
            }
        }
        short[] def;
        if (!create || (def = findDef(id)) == null) {
            return null;
        }
        spawnCount++;
        return makeUnit(def);
    }

    // The companion of the level (its def of type 10), placed beside the player.
    static GameUnit spawnCompanion() {
        for (int index = 0; index < GameCanvas.defCount; index++) {
            short[] def = GameCanvas.unitDefs[index];
            if (def[0] == 10) {
                GameUnit unit = findUnit(def[1], true);
                unit.setPosition(player.x - (18 << 8), player.y - (20 << 8));
                return unit;
            }
        }
        return null;
    }

    /**
     * Types 18 and 64 lie past the table and map to slots 8 and 7; anything else out of range
     * gives -1.
     */
    static int getSpriteIndex(short[] def) {
        int type = def[0];
        if (type == 18) {
            return 8;
        }
        if (type == 64) {
            return 7;
        }
        return type >= 0 && type < typeSlots.length ? typeSlots[type] : -1;
    }

    /**
     * One bit per sprite slot, 0 for no slot.
     */
    static long spriteMask(int index) {
        return index < 0 ? 0L : 1L << index;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        velocityX = 0;
        velocityY = 0;
    }

    void stopMovement() {
        velocityX = 0;
        velocityY = 0;
    }

    // Shows animation action and takes no keys for param frames.
    void setAction(int action, int param) {
        this.action = action;
        holdFrames = param;
    }

    void activate() {
        flags = 0;
        timer = 0;
        stopMovement();
    }

    /**
     * Compares feet points only: closer than 12 pixels across and 14 pixels up or down.
     */
    private boolean touches(GameUnit other) {
        return Math.abs(x - other.x) < 12 << 8 && Math.abs(y - other.y) < 14 << 8;
    }

    /**
     * Horizontal speed is rebuilt from the keys each frame, so releasing a key stops at once; a
     * held action ignores input until holdFrames runs out.
     */
    private void updatePlayer() {
        velocityX = 0;
        if (holdFrames > 0) {
            holdFrames--;
        } else {
            // Key 3 is LEFT or digit 4 and key 4 is RIGHT or digit 6; left wins when both are
            // held.
            if (GameBase.isKeyDown(3)) {
                velocityX = -walkSpeed;
                facingLeft = true;
            } else if (GameBase.isKeyDown(4)) {
                velocityX = walkSpeed;
                facingLeft = false;
            }
            // Key 1 (UP or digit 2) or key 5 (FIRE or digit 5) jumps only if the previous moveBody
            // landed.
            if ((GameBase.isKeyDown(1) || GameBase.isKeyDown(5)) && hasFlag(onGround)) {
                velocityY = -jumpSpeed;
            }
        }
        moveBody();
        // Counts the 16 frames set by hurt down to 0, then clears the hurting bit.
        if (timer > 0 && --timer == 0) {
            flags &= ~hurting;
        }
    }

    /**
     * Repeated hits while hurting are ignored; a hit bounces the player 6 pixels a frame upward.
     */
    private void hurt() {
        if (hasFlag(hurting)) {
            return;
        }
        health--;
        flags |= hurting;
        timer = 16;
        velocityY = -(6 << 8);
        GameCanvas.hudFlags |= 2;
        GameCanvas.playSoundEffect(1, 2);
        // At zero health one life is spent and the game switches to state 15 from
        // GameCanvas.frameTime.
        if (health <= 0) {
            GameCanvas.playerStats[1]--;
            stats[1] = GameCanvas.playerStats[1];
            GameCanvas.waitStart = GameCanvas.frameTime;
            GameCanvas.gameState = 15;
        }
    }

    /**
     * Turns around when a wall stops it or when the ground cell ahead at foot level is empty while
     * it stands.
     */
    private void walk() {
        velocityX = facingLeft ? -GameBase.toFixed(params[4]) : GameBase.toFixed(params[4]);
        // The probe is one pixel past the body box edge (6 pixels right, 7 left).
        int front = GameBase.fromFixed(x) + (facingLeft ? -7 : 6);
        if (moveBody() || hasFlag(onGround) && !groundAt(front, GameBase.fromFixed(y))) {
            facingLeft = !facingLeft;
        }
    }

    /**
     * Eases a quarter of the gap each frame toward a point 18 pixels behind the player and 20 up,
     * with no collision.
     */
    private void follow() {
        int targetX = player.x + (player.facingLeft ? 18 << 8 : -18 << 8);
        int targetY = player.y - (20 << 8);
        x += (targetX - x) / 4;
        y += (targetY - y) / 4;
        facingLeft = player.facingLeft;
    }

    /**
     * Each axis moves at most speed toward the node, so it lands on it exactly: a gap of 5 at
     * speed 2 takes steps of 2, 2 and 1.
     */
    private void followPath() {
        short[] node = findDef(nextNode);
        int speed = GameBase.toFixed(params[4]);
        velocityX = Math.max(-speed, Math.min(speed, GameBase.toFixed(node[2]) - x));
        velocityY = Math.max(-speed, Math.min(speed, GameBase.toFixed(node[3]) - y));
        x += velocityX;
        y += velocityY;
        if (x == GameBase.toFixed(node[2]) && y == GameBase.toFixed(node[3])) {
            // Only an exact hit advances to the node's [6] link.
            nextNode = node[6];
        }
        if (velocityX != 0) {
            facingLeft = velocityX < 0;
        }
    }

    // Moves by the velocity against the collision layer and the moving platforms; true when a wall stopped it.
    private boolean moveBody() {
        // Horizontal motion is resolved first, then gravity and vertical motion, each against the
        // 16-pixel collision cells.
        boolean blocked = false;
        x += velocityX;
        int top = GameBase.fromFixed(y + bounds[1]);
        int bottom = GameBase.fromFixed(y) - 1;
        int left = GameBase.fromFixed(x + bounds[0]);
        int right = GameBase.fromFixed(x + bounds[2]) - 1;
        // Side walls are tested at the top and bottom rows of the body; only cell value 1 blocks.
        if (velocityX > 0 && (cellAt(right, top) == 1 || cellAt(right, bottom) == 1)) {
            // Pushes back flush: a right edge at pixel 37 hits the cell starting at 32, so x
            // becomes 26 and the edge ends at 31.
            x = GameBase.toFixed((right >> 4 << 4) - 6);
            blocked = true;
        } else if (velocityX < 0 && (cellAt(left, top) == 1 || cellAt(left, bottom) == 1)) {
            // Against a wall on the left, a left edge at pixel 20 puts x at 38, so the body starts
            // at 32.
            x = GameBase.toFixed((left >> 4) + 1 << 4) + (6 << 8);
            blocked = true;
        }
        left = GameBase.fromFixed(x + bounds[0]);
        right = GameBase.fromFixed(x + bounds[2]) - 1;
        int oldFoot = GameBase.fromFixed(y);
        velocityY = Math.min(fallSpeed, velocityY + gravity);
        y += velocityY;
        int foot = GameBase.fromFixed(y);
        // onGround is cleared each call; gravity pushes a standing body 2 pixels into the floor
        // every frame, where it lands again and keeps the flag.
        flags &= ~onGround;
        if (velocityY > 0) {
            int edge = foot >> 4 << 4;
            // Lands if the feet were at or above the cell top before this step; for example, feet
            // at 30 falling 4 pixels reach 34, the edge is 32, and any nonzero cell under a corner
            // stops them at 32.
            if (oldFoot <= edge && (groundAt(left, foot) || groundAt(right, foot))) {
                land(edge);
            } else if (platformList != null) {
                for (int index = 0; index < platformList.size(); index++) {
                    GameUnit platform = (GameUnit) platformList.elementAt(index);
                    int surface = GameBase.fromFixed(platform.y) - 16;
                    // A platform's top is 16 pixels above its y and 22 pixels either side; feet up
                    // to 4 pixels below it still land, and the body is carried by the platform's
                    // horizontal step.
                    if (Math.abs(x - platform.x) < 22 << 8 && oldFoot <= surface + 4 && foot >= surface) {
                        land(surface);
                        x += platform.velocityX;
                    }
                }
            }
        } else if (velocityY < 0) {
            // Rising into a solid cell at the head row puts the head on that cell's bottom edge
            // and stops the rise.
            int head = foot - 14;
            if (cellAt(left, head) == 1 || cellAt(right, head) == 1) {
                y = GameBase.toFixed((head >> 4) + 1 << 4) + (14 << 8);
                velocityY = 0;
            }
        }
        return blocked;
    }

    /**
     * Puts the feet on the given pixel row and stops the fall.
     */
    private void land(int foot) {
        y = GameBase.toFixed(foot);
        velocityY = 0;
        flags |= onGround;
    }

    private static boolean groundAt(int pixelX, int pixelY) {
        return cellAt(pixelX, pixelY) != 0;
    }

    // The collision cell under a pixel of the level: outside the map's sides and bottom counts as solid.
    private static int cellAt(int pixelX, int pixelY) {
        if (pixelX < 0 || pixelX >= GameCanvas.mapWidth << 4 || pixelY >= GameCanvas.mapHeight << 4) {
            return 1;
        }
        // Above the map is open, so jumps may leave the top.
        if (pixelY < 0) {
            return 0;
        }
        // Cells are row-major: pixel (37, 50) on a 20-cell-wide map reads index 3 * 20 + 2 = 62.
        return GameCanvas.collisionMap[(pixelY >> 4) * GameCanvas.mapWidth + (pixelX >> 4)];
    }
}
