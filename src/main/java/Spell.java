/*
 * Runs a fixed pool of spell and projectile slots, each holding an int state array whose entry 0
 * is the active kind or -1 when free. Pool slot 0 belongs to the player and is filled only through
 * castFromPlayer from a spellTable row; the other slots are handed out by findFree to launch,
 * fireArc, fireLine and fireBolt. Each frame, updateAll runs every slot's tick and then sorts the
 * pool by depth, while draw renders a slot and advances its frame counters, which tick reads for
 * motion and timing. save and load write and rebuild the whole pool, and initPool or load must run
 * before any cast or spawn.
 */
import javax.microedition.lcdui.Graphics;

public final class Spell {
    /**
     * After updateAll sorts by depth the player's slot can sit at any index, so code finds it
     * through player rather than pool[0].
     */
    public static Spell[] pool;
    public static Spell player;
    /**
     * Raised by launch, fireArc and fireLine but not by fireBolt; only reset sets it back, to 0.
     */
    public static int count;

    // Columns: [0] spell kind, [1] cost, [5] sprite, [6] frame set / duration, [7] extra parameter
    private static byte[][] spellTable = {
        {4,-56,20,5,2,52,0,40},
        {5,50,20,5,5,53,10,4},
        {8,-6,10,5,5,90,8},
        {9,16,50,5,5,53,10,20},
    };

    /**
     * Has 12 entries in the player slot and 14 elsewhere (see setKind); the meaning of entries 1
     * and up depends on the kind in entry 0.
     */
    public int[] state; // state[0] = current kind, -1 when the slot is free

    // 0 -> player slot, 1 -> other slots
    private byte kind;

    /**
     * Frees every slot except the player's, so a spell the player has cast keeps running; does
     * nothing before initPool.
     */
    public static void clearAll() {
        if (pool == null) return;

        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != player) pool[i].state[0] = -1;
        }
    }

    public static boolean isHealing() {
        if (player != null && player.state[0] == 8) return true;
        else return false;
    }

    /**
     * True only while kind 9 is active and its cooldown counter in state[6] has reached 0.
     */
    public static boolean isShieldIdle() {
        if (player != null && player.state[0] == 9 && player.state[6] == 0) return true;
        else return false;
    }

    public static boolean isShielding() {
        if (player != null && player.state[0] == 9) return true;
        else return false;
    }

    /**
     * size must be at least 1: slot 0 becomes the 12-entry player slot and the rest are 14-entry
     * slots, all starting free.
     */
    public static void initPool(int size) {
        pool = new Spell[size];
        pool[0] = new Spell(0);
        player = pool[0];

        for (int i = 1; i < size; i++) {
            pool[i] = new Spell(1);
        }
    }

    public static void reset() {
        pool = null;
        player = null;
        count = 0;
    }

    /**
     * player must already be set by initPool or load.
     */
    public static boolean castFromPlayer(int charge, int row, int level, int x, int y) {
        return player.cast(charge, row, level, x, y);
    }

    /**
     * Never returns the player slot, so the 14-entry layouts written by initArc only land in slots
     * that have room for index 13. Returns -1 when all are busy, and callers then drop the
     * request.
     */
    private static int findFree() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != player && pool[i].state[0] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts a kind 11 effect; when draw reaches its frame 8 it fires an arc at the hero.
     */
    public static void launch(int sheet, int animation, int damage, int x, int y) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initSimple(sheet, animation, damage, x, y, 11);
        }
    }

    /**
     * Maps the vector from (x1,y1) to (x2,y2) to one of 8 directions: 0 left, 2 down (dy > 0), 4
     * right, 6 up, with odd values for the diagonals between them.
     */
    private static int direction(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1, dy = y2 - y1, dir, tan;

        if (dx == 0) {
            if (dy < 0) dir = 6;
            else dir = 2;
        } else if (dy == 0) {
            if (dx < 0) dir = 0;
            else dir = 4;
        } else {
            // tan is |dy|/|dx| scaled by 10000. For dx=-10, dy=3 it is 3000, below 4142, so the
            // result is 0. For dx=10, dy=-5 it is 5000, which falls in the diagonal band, and dx>0
            // with dy<0 gives 5.
            if ((tan = Math.abs(dy) * 10000 / Math.abs(dx)) < 4142) {
                if (dx < 0) dir = 0;
                else dir = 4;
            } else if (tan > 24142) {
                if (dy < 0) dir = 6;
                else dir = 2;
            } else {
                if (dx < 0) {
                    if (dy < 0) dir = 7;
                    else dir = 1;
                } else {
                    if (dy < 0) dir = 5;
                    else dir = 3;
                }
            }
        }

        return dir;
    }

    /**
     * Spawns a kind 1 projectile at speed 4 that flies with animation+direction (0..7) and
     * switches to animation+8 as its impact animation. Returns false when the pool is full.
     */
    public static boolean fireArc(int sheet, int animation, int damage, int x, int y, int targetX, int targetY) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initArc(sheet, animation + direction(x, y, targetX, targetY), animation + 8, damage, x, y, targetX, targetY, 1, 4);
            return true;
        }
        return false;
    }

    /**
     * Like fireArc but with a fixed flight animation, animation+1 for impact, and a caller-chosen
     * kind (tick handles 1 and 12).
     */
    public static boolean fireLine(int sheet, int animation, int damage, int x, int y, int targetX, int targetY, int spellKind) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initArc(sheet, animation, animation + 1, damage, x, y, targetX, targetY, spellKind, 4);
            return true;
        }
        return false;
    }

    /**
     * Places an immediate kind 0 blast; unlike the other spawners it leaves count unchanged.
     */
    public static boolean fireBolt(int sheet, int animation, int damage, int x, int y) {
        int f;

        if ((f = findFree()) >= 0) {
            pool[f].initSimple(sheet, animation, damage, x, y, 0);
            return true;
        }
        return false;
    }

    public static void updateAll() {
        if (pool == null) return;

        // This local shadows the static count and is only the pool length.
        int count = pool.length;

        // Every slot ticks before sorting, so depth reflects positions after this frame's
        // movement.
        for (int i = 0; i < pool.length; i++) pool[i].tick();

        Spell tmp;

        // bubble sort by draw depth (back to front)
        for (int i = 0; i < count; i++) {
            for (int j = count - 1; j > i; j--) {
                // Swaps only on a strictly smaller depth, so slots with equal depth keep their
                // order.
                if (pool[j].getDepth() < pool[j - 1].getDepth()) {
                    tmp = pool[j];
                    pool[j] = pool[j - 1];
                    pool[j - 1] = tmp;
                }
            }
        }
    }

    /**
     * Two bytes for the slot count and the player index, plus each slot's size. For example, one
     * 12-entry slot and two 14-entry slots give 2 + 25 + 29 + 29 = 85.
     */
    public static int totalSize() {
        int size = 2;

        if (pool != null) {
            for (int i = 0; i < pool.length; i++) size = size + pool[i].byteLength();
        }

        return size;
    }

    /**
     * Layout is the slot count byte, then each slot as written by write, then the player's index
     * byte. With no pool, 0 and -1 are written, which load reads as no slots and no player.
     */
    public static int save(int offset, byte[] buffer) {
        int i;

        if (pool == null) {
            buffer[offset++] = 0;
            buffer[offset++] = -1;
        } else {
            buffer[offset++] = (byte) pool.length;

            int idx = -1;
            for (i = 0; i < pool.length; i++) {
                offset = pool[i].write(offset, buffer);
                // Records the player's current index, because sorting moves the player slot
                // around.
                if (pool[i] == player) idx = i;
            }
            buffer[offset++] = (byte) idx;
        }

        return offset;
    }

    /**
     * Mirrors save. With a count of 0 or less, pool is not replaced, and a stored index of -1
     * leaves player unchanged.
     */
    public static int load(int offset, byte[] buffer) {
        int count = buffer[offset++], i;

        if (count > 0) pool = new Spell[count];

        for (i = 0; i < count; i++) {
            // The constructor reads the kind byte first, and that byte fixes the state length, so
            // byteLength gives exactly how far to advance.
            pool[i] = new Spell(offset, buffer);
            offset += pool[i].byteLength();
        }

        if ((count = buffer[offset++]) >= 0) player = pool[count];

        return offset;
    }

    // Cost column of the table, read as unsigned.
    public static int getCost(int index) {
        // Row 0's -56 reads as 200 and row 2's -6 as 250, while row 1 stays 50.
        return spellTable[index][1] & 0xff;
    }

    /**
     * kind 0 is used only for the player slot by initPool.
     */
    private Spell(int kind) {
        setKind(kind);
        state[0] = -1; // free
    }

    /**
     * Each state entry takes two bytes, high byte first, matching write. write keeps only the low
     * 16 bits of each entry.
     */
    private Spell(int offset, byte[] buffer) {
        setKind(buffer[offset++]);
        for (int i = 0; i < state.length; i++) {
            state[i] = GameUtil.readShortAt(buffer, offset);
            offset = offset + 2;
        }
    }

    private int write(int offset, byte[] buffer) {
        buffer[offset++] = (byte) kind;
        for (int i = 0; i < state.length; i++) {
            buffer[offset++] = (byte) (state[i] >> 8);
            buffer[offset++] = (byte) state[i];
        }
        return offset;
    }

    private int byteLength() {
        return 1 + state.length * 2;
    }

    /**
     * The kind also serves as a faction: tick and findTarget skip actors whose getPriority()
     * equals it.
     */
    private void setKind(int value) {
        kind = (byte) value;

        if (kind == 0) state = new int[12];
        else state = new int[14];
    }

    // Casts the table's row if the charge covers its cost. Returns true if the spell was cast.
    private boolean cast(int charge, int row, int level, int x, int y) {
        if ((state[0] != -1) && (state[0] != 9) && (state[0] != 8 || spellTable[row][0] != 4)) return false; // one spell at a time; anything may follow kind 9, kind 4 may follow kind 8

        // charge must reach the row's unsigned cost, e.g. 200 for row 0.
        if (charge >= getCost(row)) {

            // Stat 6 must be at least 20 + 2 × stat 0; with stat 0 at 5 that is 30. The stat is
            // only spent outside stage 0.
            if (20 + GameEngine.hero.queryValue(0) * 2 <= GameEngine.hero.queryValue(6)) {
                if (GameEngine.stage != 0) {
                    GameEngine.hero.addStat(6, -(20 + GameEngine.hero.queryValue(0) * 2));
                }

                GameEngine.hero.startAction(spellTable[row][0]);

                switch (spellTable[row][0]) {
                    case 4:
                        state[1] = x; // x
                        state[2] = y; // y
                        state[3] = spellTable[row][5]; // sprite
                        state[4] = spellTable[row][6];
                        state[5] = 0; // age counter
                        // Java evaluates left to right: with stat 10 at 50 and level 2 this is 10
                        // + 150*2/100 + 20 = 10 + 3 + 20 = 33.
                        state[6] = 10 + GameEngine.hero.queryValue(10) * 3 * level / 100 + level * 10; // bonus damage
                        // state[0] still holds the previous kind here, so casting this over an
                        // active kind 8 doubles the bonus.
                        if (state[0] == 8) state[6] *= 2;
                        state[7] = spellTable[row][7] & 0xff;
                        state[8] = 8; // wave frame; above 7 picks a new wave center
                        // state[9], state[10] = current wave center
                        // state[11] = index to continue the target search from
                        state[11] = 0;
                        break;

                    case 5:
                        state[1] = x; // x
                        state[2] = y; // y
                        state[3] = spellTable[row][5]; // sprite
                        state[4] = spellTable[row][6]; // speed
                        state[5] = -12; // age counter; moves once it reaches 0
                        state[6] = x; // start x
                        state[7] = y; // start y
                        // Even lastDirection gives horizontal travel (0 gives -30, other even
                        // values +30). Odd gives vertical travel (3 gives -30, others +30). One
                        // component is always 0, so the length in state[10] depends only on the
                        // nonzero one.
                        state[8] = GameEngine.hero.lastDirection % 2 == 0 ?
                            (GameEngine.hero.lastDirection == 0 ? -30 : 30) : 0; // x direction
                        state[9] = GameEngine.hero.lastDirection % 2 == 1 ?
                            (GameEngine.hero.lastDirection == 3 ? -30 : 30) : 0; // y direction
                        state[10] = GameUtil.distance(0, 0, state[8], state[9]); // length of the direction vector
                        state[11] = spellTable[row][7]; // remaining retargets
                        break;

                    case 8:
                        state[1] = 0; // elapsed ticks
                        // Row 2's value 8 gives 160 ticks.
                        state[2] = spellTable[row][6] * 20; // duration
                        break;

                    case 9:
                        state[1] = x; // center x
                        state[2] = y; // center y
                        state[3] = spellTable[row][5]; // sprite
                        state[4] = 0; // age counter
                        state[5] = spellTable[row][6] * 20; // duration
                        state[6] = 0; // cooldown
                        state[7] = spellTable[row][7];
                        break;
                }

                // The kind is written last, so the checks and the doubling above saw the previous
                // kind.
                state[0] = spellTable[row][0];

                return true;
            } else { // stat 6 too low
                GameEngine.queueMessage(ScreenRenderer.resources[56]);

                return false;
            }
        }

        return false;
    }

    /**
     * Picks the nearest living actor inside the 240×283 view, excluding priority 3, kind 104 and
     * the caster's own priority. Its squared distance must be over 400 and under 300000. On
     * success it restarts straight-line motion from the current position toward that actor, with
     * age 0, so tick's position formula follows the new line.
     */
    private boolean findTarget() {
        int nearest, target, dist;
        nearest = 300000; // nearest squared distance so far
        target = -1; // index of the nearest target

        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i].getPriority() != 3 &&
                    GameEngine.objects[i].kind != 104 &&
                    GameEngine.objects[i].getPriority() != kind &&
                    GameUtil.pointInRect(GameEngine.objects[i].posX - TileMap.cameraX, GameEngine.objects[i].posY - TileMap.cameraY, 0, 0, 240, 283) &&
                    GameEngine.objects[i].queryValue(1) > 0 &&
                    (dist = GameUtil.distanceSquared(state[1], state[2], GameEngine.objects[i].posX, GameEngine.objects[i].posY)) < nearest &&
                    dist > 400) {
                nearest = dist;
                target = i;
            }
        }

        if (target >= 0) {
            state[5] = 0;
            state[6] = state[1];
            state[7] = state[2];
            state[8] = GameEngine.objects[target].posX - state[1];
            state[9] = GameEngine.objects[target].posY - state[2];
            state[10] = GameUtil.distance(state[1], state[2], GameEngine.objects[target].posX, GameEngine.objects[target].posY);

            return true;
        } else return false;
    }

    /**
     * Uses up one of the remaining retargets and frees the slot when they run out. Otherwise it
     * pulls the position back inside the view before searching, and frees the slot if nothing is
     * found.
     */
    private void retarget() {
        if (--state[11] == 0) {
            state[0] = -1;
        } else {
            state[1] = GameUtil.clamp(state[1], TileMap.cameraX, TileMap.cameraX + 240);
            state[2] = GameUtil.clamp(state[2], TileMap.cameraY, TileMap.cameraY + 283);

            if (!findTarget()) state[0] = -1;
        }
    }

    /**
     * Layout for kinds 0 and 11: 1,2 position, 3 sheet, 4 animation, 5 frame counter advanced by
     * draw, 6 damage, raised to at least 1.
     */
    private void initSimple(int sheet, int animation, int damage, int x, int y, int spellKind) {
        state[0] = spellKind;
        state[1] = x;
        state[2] = y;
        state[3] = sheet;
        state[4] = animation;
        state[5] = 0;
        state[6] = Math.max(1, damage);
    }

    /**
     * Layout for kinds 1 and 12: 7,8 start, 9 step counter advanced by draw, 10,11 offset to the
     * target, 12 its length, 13 damage. The position is start + step × speed × offset / length.
     * For an offset of (30,40), length 50 and speed 4, step 5 gives start + (12,16).
     */
    private void initArc(int sheet, int animation, int impactAnimation, int damage, int x, int y, int targetX, int targetY, int spellKind, int speed) {
        state[0] = spellKind;
        state[1] = x;
        state[2] = y;
        state[3] = sheet;
        state[4] = animation;
        state[5] = impactAnimation;
        state[6] = speed;
        state[7] = x;
        state[8] = y;
        state[9] = 0;
        state[10] = targetX - x;
        state[11] = targetY - y;
        state[12] = GameUtil.distance(x, y, targetX, targetY);
        state[13] = Math.max(1, damage);
    }

    private void tick() {
        int i;

        if (state[0] == -1) return;

        if (state[0] == 0 && state[6] > 0) {
            // damage every actor overlapping the current frame, once: a blast that has struck is spent
            int damage = state[6];
            for (i = 0; i < GameEngine.objectCount; i++) {
                if (GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].action != 2 &&
                        GameEngine.objects[i].getPriority() != kind && // not on the caster's side
                        SpriteAtlas.collidesCell(state[3], state[4], state[5], state[1], state[2], GameEngine.objects[i])) {
                    GameEngine.objects[i].onHit(-damage);
                    state[6] = 0;
                }
            }

            return;
        }

        // state[4] counts ticks and the slot frees on the tick it equals the duration in state[5].
        if (state[0] == 9) {
            if (state[4]++ == state[5]) { // duration over
                state[0] = -1;

                return;
            }

            // When the cooldown is 0, nothing more happens in this tick; isShieldIdle reports
            // exactly this condition.
            if (state[6] > 0) {
                state[6]--; // cooldown
                return;
            }

        } else if (state[0] == 8) {
            // countdown timer
            if (state[1]++ == state[2]) state[0] = -1;

            return;
        } else if (state[0] == 4) {
            // Ends once the age passes 50 and the current wave has played out; the rest of this
            // tick still runs on the freed slot.
            if (state[5] >= 50 && state[8] > 7) state[0] = -1;

            for (i = 0; i != GameEngine.objectCount; i++) {
                // draw advances state[8], so actors within 9 units of the wave centre (squared
                // distance < 81) are struck on each tick spent on frames 2 and 3.
                if (state[8] > 1 && state[8] < 4) { // damage on wave frames 2..3
                    if (
                        GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].action != 2 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        GameUtil.distanceSquared(state[9], state[10], GameEngine.objects[i].posX, GameEngine.objects[i].posY) < 81) {

                        // Damage is max(1, hero stat 2 − target stat 3) plus the bonus. For
                        // example, 12 against 15 gives 1 + 33 = 34.
                        GameEngine.objects[i].onHit(-(Math.max(1, GameEngine.hero.queryValue(2) - GameEngine.objects[i].queryValue(3)) + state[6]));
                    }
                } else if (state[8] > 7) { // pick the next target as the wave center
                    // The scan starts at the index saved in state[11] and wraps, and the next
                    // search resumes just after the chosen actor, so successive waves cycle
                    // through targets. With no objects the loop does not run.
                    int j = (i + state[11]) % GameEngine.objectCount;

                    if (GameEngine.objects[j].getPriority() != 3 && GameEngine.objects[j].getPriority() != kind) {
                        state[9] = GameEngine.objects[j].posX;
                        state[10] = GameEngine.objects[j].posY;
                        state[8] = 0;
                        state[11] = (j + 1) % GameEngine.objectCount;

                        break;
                    }
                }
            }

            // no target found: center the wave near the hero
            if (state[8] > 7) {
                // Reached when no actor qualified or there are no objects.
                state[8] = 0;
                state[9] = GameEngine.hero.posX + GameUtil.randomInRange(10, 20);
                state[10] = GameEngine.hero.posY + GameUtil.randomInRange(10, 20);
            }

            return;
        } else if (state[0] == 5) {
            // Starts at -12, and draw counts it up, so the projectile holds still for 12 drawn
            // frames.
            if (state[5] >= 0) {
                for (i = 0; i < GameEngine.objectCount; i++) {
                    if (GameEngine.objects[i] == GameEngine.mainMonster) continue;

                    if (GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].kind != 104 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        hits(state[1], state[2], GameEngine.objects[i]) && GameEngine.objects[i].queryValue(1) > 0) {

                        ((Enemy) GameEngine.objects[i]).sleep();
                        findTarget();

                        return;
                    }
                }

                // Leaving the view costs a retarget, or frees the slot if none remain.
                if (state[1] < TileMap.cameraX || state[1] > TileMap.cameraX + 240 ||
                        state[2] < TileMap.cameraY || state[2] > TileMap.cameraY + 283) {
                    retarget();
                }

                // Row 1 gives speed 10. At age 3 with direction (30,0) and length 30, x is
                // 3*10*30/30 = 90 past the start.
                state[1] = state[5] * state[4] * state[8] / state[10] + state[6];
                state[2] = state[5] * state[4] * state[9] / state[10] + state[7];

                return;
            }
        } else if (state[0] == 1) {
            // A kind 1 projectile that hits an actor replaces itself with a kind 0 blast at that
            // actor, using its impact animation and damage.
            for (i = 0; i < GameEngine.objectCount; i++) {
                if (GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].action != 2 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        hits(state[1], state[2], GameEngine.objects[i])) {

                    state[0] = -1;

                    initSimple(state[3], state[5], state[13], GameEngine.objects[i].posX, GameEngine.objects[i].posY, 0);

                    return;
                }
            }

            // In stage 22 solid tiles do not stop the projectile.
            if (GameEngine.stage != 22) {
                if (TileMap.hasSolidCell(state[1], state[2], state[1] + 1, state[2] + 1)) {
                    state[0] = -1;

                    initSimple(state[3], state[5], state[13], state[1], state[2], 0);

                    return;
                }
            }

            // The off-screen test applies only after more than 100 units of travel, so a shot
            // spawned just outside the view is not removed at once.
            if (state[6] * state[9] > 100 && !SpriteAtlas.overlapsScreen(state[1] - 10 - TileMap.cameraX, state[2] - 10 - TileMap.cameraY, 20, 20)) {
                state[0] = -1;

                return;
            }

            state[1] = state[9] * state[6] * state[10] / state[12] + state[7];
            state[2] = state[9] * state[6] * state[11] / state[12] + state[8];
        } else if (state[0] == 12) {
            for (i = 0; i < GameEngine.objectCount; i++) {
                if (GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].action != 2 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        hits(state[1], state[2], GameEngine.objects[i])) {

                    // Unary minus binds first, so a damage of 12 takes 2 from stat 6.
                    GameEngine.hero.addStat(6, -state[13] / 5);
                    state[0] = -1;

                    initSimple(state[3], state[5], state[13], GameEngine.objects[i].posX, GameEngine.objects[i].posY, 0);

                    return;
                }
            }

            // off screen: fire again towards a random spot around the hero
            if (state[6] * state[9] > 100 && !SpriteAtlas.overlapsScreen(state[1] - TileMap.cameraX, state[2] - TileMap.cameraY, 2, 2)) {
                state[0] = -1;

                fireLine(state[3], state[4], state[13], state[1], state[2], GameEngine.hero.posX + GameUtil.randomInRange(-2, 2) * 40, GameEngine.hero.posY + GameUtil.randomInRange(-2, 2) * 40, 1);

                return;
            }

            // A kind 12 shot that has not hit anything expires after 100 steps.
            if (state[9] > 100) {
                state[0] = -1;

                return;
            }

            state[1] = state[9] * state[6] * state[10] / state[12] + state[7];
            state[2] = state[9] * state[6] * state[11] / state[12] + state[8];
        }
    }

    // Whether (x, y) lies within the actor's bounding box
    private static boolean hits(int x, int y, ActorBase actor) {
        // The box is a square of side 4 × radius around the actor's position.
        return GameUtil.pointInRect(x, y, actor.posX - actor.radius * 2, actor.posY - actor.radius * 2, actor.radius * 4, actor.radius * 4);
    }

    /**
     * Kind 4 sorts by its wave centre's y plus 8; every other slot, free ones included, sorts by
     * whatever state[2] holds.
     */
    public final int getDepth() {
        if (state[0] == 4) return state[10] + 8;
        else return state[2];
    }

    /**
     * Besides rendering, this advances frame and step counters, but only while GameEngine.state is
     * 3 or less, so motion that tick derives from them pauses otherwise. Kinds 0 and 11 free their
     * slot when drawFrame returns true.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (state[0] == 0) {
            if (SpriteAtlas.drawFrame(graphics, state[3], state[4], state[5], state[1] - cameraX, state[2] - cameraY, 0)) {
                state[0] = -1;
            } else {
                if (GameEngine.state <= 3) state[5]++;
            }
        } else if (state[0] == 11) {
            if (SpriteAtlas.drawFrame(graphics, state[3], state[4], state[5], state[1] - cameraX, state[2] - cameraY, 0)) {
                state[0] = -1;
            } else {
                if (GameEngine.state <= 3) {
                    state[5]++;
                    // Frame 8 is reached once, so each kind 11 effect fires one arc at the hero,
                    // using animation base 24 and its own damage.
                    if (state[5] == 8) fireArc(state[3], 24, state[6], state[1], state[2], GameEngine.hero.posX, GameEngine.hero.posY);
                }
            }
        } else if (state[0] == 4) {
            // Before frame 1 the shadow bar is drawn 50 units above the wave centre; on frames 1
            // to 3 it is drawn at the centre.
            if (state[8] < 1) {
                SpriteAtlas.drawShadowBar(graphics, state[9] - cameraX, state[10] - cameraY - 50, state[8] + 1, 2, SpriteAtlas.barColors);
            } else if (state[8] < 4) {
                SpriteAtlas.drawShadowBar(graphics, state[9] - cameraX, state[10] - cameraY, Math.min(3, state[8]), 2, SpriteAtlas.barColors);
            }

            SpriteAtlas.drawFrame(graphics, state[3], state[4], state[8], state[9] - cameraX, state[10] - cameraY, 0);

            if (GameEngine.state <= 3) {
                state[5]++;
                state[8]++;
            }
        } else if (state[0] == 5) {
            // The age counter doubles as the frame, and drawing starts only once it exceeds 2,
            // always from animation 2.
            if (state[5] > 2) SpriteAtlas.drawFrame(graphics, state[3], 2, state[5], state[1] - cameraX, state[2] - cameraY, 0);

            if (GameEngine.state <= 3) state[5]++;
        } else if (state[0] == 9 && state[4] < 5) { // only the first frames are drawn
            SpriteAtlas.drawFrame(graphics, state[3], 0, state[4], state[1] - cameraX, state[2] - cameraY, 0);
        } else if (state[0] == 1 || state[0] == 12) {
            // The step counter that drives motion is also the animation frame.
            SpriteAtlas.drawFrame(graphics, state[3], state[4], state[9], state[1] - cameraX, state[2] - cameraY, 0);
            if (GameEngine.state <= 3) state[9]++;
        }
    }
}
