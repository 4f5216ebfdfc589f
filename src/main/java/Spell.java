import javax.microedition.lcdui.Graphics;

public final class Spell {
    public static Spell[] pool;
    public static Spell player;
    public static int count;

    // Columns: [0] spell kind, [1] cost, [5] sprite, [6] frame set / duration, [7] extra parameter
    private static byte[][] spellTable = {
        {4,-56,20,5,2,52,0,40},
        {5,50,20,5,5,53,10,4},
        {8,-6,10,5,5,90,8},
        {9,16,50,5,5,53,10,20},
    };

    public int[] state; // state[0] = current kind, -1 when the slot is free

    // 0 -> player slot, 1 -> other slots
    private byte kind;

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

    public static boolean isShieldIdle() {
        if (player != null && player.state[0] == 9 && player.state[6] == 0) return true;
        else return false;
    }

    public static boolean isShielding() {
        if (player != null && player.state[0] == 9) return true;
        else return false;
    }

    public static void initPool(int edgeCp) {
        pool = new Spell[edgeCp];
        pool[0] = new Spell(0);
        player = pool[0];

        for (int i = 1; i < edgeCp; i++) {
            pool[i] = new Spell(1);
        }
    }

    public static void reset() {
        pool = null;
        player = null;
        count = 0;
    }

    public static boolean castFromPlayer(int argFlags, int edgePortals, int z, int edgeEi, int edgeSubMask) {
        return player.cast(argFlags, edgePortals, z, edgeEi, edgeSubMask);
    }

    private static int findFree() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != player && pool[i].state[0] == -1) {
                return i;
            }
        }
        return -1;
    }

    public static void launch(int ck, int edgePortals, int z, int edgeEi, int edgeSubMask) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initSimple(ck, edgePortals, z, edgeEi, edgeSubMask, 11);
        }
    }

    private static int direction(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1, dy = y2 - y1, dir, tan;

        if (dx == 0) {
            if (dy < 0) dir = 6;
            else dir = 2;
        } else if (dy == 0) {
            if (dx < 0) dir = 0;
            else dir = 4;
        } else {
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

    public static boolean fireArc(int ck, int x0, int y0, int x1, int y1, int x2, int y2) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initArc(ck, x0 + direction(x1, y1, x2, y2), x0 + 8, y0, x1, y1, x2, y2, 1, 4);
            return true;
        }
        return false;
    }

    public static boolean fireLine(int ck, int edgePortals, int z, int x1, int y1, int x2, int y2, int argFlags) {
        int f;

        if ((f = findFree()) >= 0) {
            Spell.count++;
            pool[f].initArc(ck, edgePortals, edgePortals + 1, z, x1, y1, x2, y2, argFlags, 4);
            return true;
        }
        return false;
    }

    public static boolean fireBolt(int ck, int x, int y, int x1, int y1) {
        int f;

        if ((f = findFree()) >= 0) {
            pool[f].initSimple(ck, x, y, x1, y1, 0);
            return true;
        }
        return false;
    }

    public static void updateAll() {
        if (pool == null) return;

        int count = pool.length;

        for (int i = 0; i < pool.length; i++) pool[i].tick();

        Spell tmp;

        // bubble sort by draw depth (back to front)
        for (int i = 0; i < count; i++) {
            for (int j = count - 1; j > i; j--) {
                if (pool[j].getDepth() < pool[j - 1].getDepth()) {
                    tmp = pool[j];
                    pool[j] = pool[j - 1];
                    pool[j - 1] = tmp;
                }
            }
        }
    }

    public static int totalSize() {
        int size = 2;

        if (pool != null) {
            for (int i = 0; i < pool.length; i++) size = size + pool[i].byteLength();
        }

        return size;
    }

    public static int save(int edgeYi, byte[] cardiacMuscleBytes) {
        int i;

        if (pool == null) {
            cardiacMuscleBytes[edgeYi++] = 0;
            cardiacMuscleBytes[edgeYi++] = -1;
        } else {
            cardiacMuscleBytes[edgeYi++] = (byte) pool.length;

            int idx = -1;
            for (i = 0; i < pool.length; i++) {
                edgeYi = pool[i].write(edgeYi, cardiacMuscleBytes);
                if (pool[i] == player) idx = i;
            }
            cardiacMuscleBytes[edgeYi++] = (byte) idx;
        }

        return edgeYi;
    }

    public static int load(int edgeYi, byte[] cardiacMuscleBytes) {
        int edgeCp = cardiacMuscleBytes[edgeYi++], i;

        if (edgeCp > 0) pool = new Spell[edgeCp];

        for (i = 0; i < edgeCp; i++) {
            pool[i] = new Spell(edgeYi, cardiacMuscleBytes);
            edgeYi += pool[i].byteLength();
        }

        if ((edgeCp = cardiacMuscleBytes[edgeYi++]) >= 0) player = pool[edgeCp];

        return edgeYi;
    }

    // Cost column of the table, read as unsigned.
    public static int getCost(int index) {
        return (int) spellTable[index][1] & 0xff;
    }

    private Spell(int argk) {
        setKind(argk);
        state[0] = -1; // free
    }

    private Spell(int edgeYi, byte[] cardiacMuscleBytes) {
        setKind(cardiacMuscleBytes[edgeYi++]);
        for (int i = 0; i < state.length; i++) {
            state[i] = GameUtil.readShortAt(cardiacMuscleBytes, edgeYi);
            edgeYi = edgeYi + 2;
        }
    }

    private int write(int edgeYi, byte[] cainMusc) {
        cainMusc[edgeYi++] = (byte) kind;
        for (int i = 0; i < state.length; i++) {
            cainMusc[edgeYi++] = (byte) (state[i] >> 8);
            cainMusc[edgeYi++] = (byte) state[i];
        }
        return edgeYi;
    }

    private int byteLength() {
        return 1 + state.length * 2;
    }

    private void setKind(int argk) {
        kind = (byte) argk;

        if (kind == 0) state = new int[12];
        else state = new int[14];
    }

    // Casts table row edgePortals if argFlags covers its cost. Returns true if the spell was cast.
    private boolean cast(int argFlags, int edgePortals, int z, int edgeEi, int edgeSubMask) {
        if ((state[0] != -1) && (state[0] != 9) && (state[0] != 8 || spellTable[edgePortals][0] != 4)) return false; // one spell at a time; anything may follow kind 9, kind 4 may follow kind 8

        if (argFlags >= getCost(edgePortals)) {

            if (20 + GameEngine.hero.queryValue(0) * 2 <= GameEngine.hero.queryValue(6)) {
                if (GameEngine.stage != 0) {
                    GameEngine.hero.addStat(6, -(20 + GameEngine.hero.queryValue(0) * 2));
                }

                GameEngine.hero.startAction(spellTable[edgePortals][0]);

                switch (spellTable[edgePortals][0]) {
                    case 4:
                        state[1] = edgeEi; // x
                        state[2] = edgeSubMask; // y
                        state[3] = spellTable[edgePortals][5]; // sprite
                        state[4] = spellTable[edgePortals][6];
                        state[5] = 0; // age counter
                        state[6] = 10 + GameEngine.hero.queryValue(10) * 3 * z / 100 + z * 10; // bonus damage
                        if (state[0] == 8) state[6] *= 2;
                        state[7] = spellTable[edgePortals][7] & 0xff;
                        state[8] = 8; // wave frame; above 7 picks a new wave center
                        // state[9], state[10] = current wave center
                        // state[11] = index to continue the target search from
                        state[11] = 0;
                        break;

                    case 5:
                        state[1] = edgeEi; // x
                        state[2] = edgeSubMask; // y
                        state[3] = spellTable[edgePortals][5]; // sprite
                        state[4] = spellTable[edgePortals][6]; // speed
                        state[5] = -12; // age counter; moves once it reaches 0
                        state[6] = edgeEi; // start x
                        state[7] = edgeSubMask; // start y
                        state[8] = GameEngine.hero.lastDirection % 2 == 0 ?
                            (GameEngine.hero.lastDirection == 0 ? -30 : 30) : 0; // x direction
                        state[9] = GameEngine.hero.lastDirection % 2 == 1 ?
                            (GameEngine.hero.lastDirection == 3 ? -30 : 30) : 0; // y direction
                        state[10] = GameUtil.distance(0, 0, state[8], state[9]); // length of the direction vector
                        state[11] = spellTable[edgePortals][7]; // remaining retargets
                        break;

                    case 8:
                        state[1] = 0; // elapsed ticks
                        state[2] = spellTable[edgePortals][6] * 20; // duration
                        break;

                    case 9:
                        state[1] = edgeEi; // center x
                        state[2] = edgeSubMask; // center y
                        state[3] = spellTable[edgePortals][5]; // sprite
                        state[4] = 0; // age counter
                        state[5] = spellTable[edgePortals][6] * 20; // duration
                        state[6] = 0; // cooldown
                        state[7] = spellTable[edgePortals][7];
                        break;
                }

                state[0] = spellTable[edgePortals][0];

                return true;
            } else { // stat 6 too low
                GameEngine.queueMessage(ScreenRenderer.resources[56]);

                return false;
            }
        }

        return false;
    }

    private boolean findTarget() {
        int x, y, dist;
        x = 300000; // nearest squared distance so far
        y = -1; // index of the nearest target

        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i].getPriority() != 3 &&
                    GameEngine.objects[i].kind != 104 &&
                    GameEngine.objects[i].getPriority() != kind &&
                    GameUtil.pointInRect(GameEngine.objects[i].posX - TileMap.cameraX, GameEngine.objects[i].posY - TileMap.cameraY, 0, 0, 240, 283) &&
                    GameEngine.objects[i].queryValue(1) > 0 &&
                    (dist = GameUtil.distanceSquared(state[1], state[2], GameEngine.objects[i].posX, GameEngine.objects[i].posY)) < x &&
                    dist > 400) {
                x = dist;
                y = i;
            }
        }

        if (y >= 0) {
            state[5] = 0;
            state[6] = state[1];
            state[7] = state[2];
            state[8] = GameEngine.objects[y].posX - state[1];
            state[9] = GameEngine.objects[y].posY - state[2];
            state[10] = GameUtil.distance(state[1], state[2], GameEngine.objects[y].posX, GameEngine.objects[y].posY);

            return true;
        } else return false;
    }

    private void retarget() {
        if (--state[11] == 0) {
            state[0] = -1;
        } else {
            state[1] = GameUtil.clamp(state[1], TileMap.cameraX, TileMap.cameraX + 240);
            state[2] = GameUtil.clamp(state[2], TileMap.cameraY, TileMap.cameraY + 283);

            if (!findTarget()) state[0] = -1;
        }
    }

    private void initSimple(int ck, int edgePortals, int z, int edgeEi, int edgeSubMask, int argFlags) {
        state[0] = argFlags;
        state[1] = edgeEi;
        state[2] = edgeSubMask;
        state[3] = ck;
        state[4] = edgePortals;
        state[5] = 0;
        state[6] = Math.max(1, z);
    }

    private void initArc(int ck, int edgePortals, int edgeFog, int z, int edgeEi, int edgeSubMask, int x1, int y1, int argFlags, int argf) {
        state[0] = argFlags;
        state[1] = edgeEi;
        state[2] = edgeSubMask;
        state[3] = ck;
        state[4] = edgePortals;
        state[5] = edgeFog;
        state[6] = argf;
        state[7] = edgeEi;
        state[8] = edgeSubMask;
        state[9] = 0;
        state[10] = x1 - edgeEi;
        state[11] = y1 - edgeSubMask;
        state[12] = GameUtil.distance(edgeEi, edgeSubMask, x1, y1);
        state[13] = Math.max(1, z);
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
                    GameEngine.objects[i].onFacing(-damage);
                    state[6] = 0;
                }
            }

            return;
        }

        if (state[0] == 9) {
            if (state[4]++ == state[5]) { // duration over
                state[0] = -1;

                return;
            }

            if (state[6] > 0) {
                state[6]--; // cooldown
                return;
            }

        } else if (state[0] == 8) {
            // countdown timer
            if (state[1]++ == state[2]) state[0] = -1;

            return;
        } else if (state[0] == 4) {
            if (state[5] >= 50 && state[8] > 7) state[0] = -1;

            for (i = 0; i != GameEngine.objectCount; i++) {
                if (state[8] > 1 && state[8] < 4) { // damage on wave frames 2..3
                    if (
                        GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].action != 2 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        GameUtil.distanceSquared(state[9], state[10], GameEngine.objects[i].posX, GameEngine.objects[i].posY) < 81) {

                        GameEngine.objects[i].onFacing(-(Math.max(1, GameEngine.hero.queryValue(2) - GameEngine.objects[i].queryValue(3)) + state[6]));
                    }
                } else if (state[8] > 7) { // pick the next target as the wave center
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
                state[8] = 0;
                state[9] = GameEngine.hero.posX + GameUtil.randomInRange(10, 20);
                state[10] = GameEngine.hero.posY + GameUtil.randomInRange(10, 20);
            }

            return;
        } else if (state[0] == 5) {
            if (state[5] >= 0) {
                for (i = 0; i < GameEngine.objectCount; i++) {
                    if (GameEngine.objects[i] == GameEngine.mainMonster) continue;

                    if (GameEngine.objects[i].getPriority() != 3 &&
                        GameEngine.objects[i].kind != 104 &&
                        GameEngine.objects[i].getPriority() != kind &&
                        hits(state[1], state[2], GameEngine.objects[i]) && GameEngine.objects[i].queryValue(1) > 0) {

                        ((Enemy) GameEngine.objects[i]).reset();
                        findTarget();

                        return;
                    }
                }

                if (state[1] < TileMap.cameraX || state[1] > TileMap.cameraX + 240 ||
                        state[2] < TileMap.cameraY || state[2] > TileMap.cameraY + 283) {
                    retarget();
                }

                state[1] = state[5] * state[4] * state[8] / state[10] + state[6];
                state[2] = state[5] * state[4] * state[9] / state[10] + state[7];

                return;
            }
        } else if (state[0] == 1) {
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

            if (GameEngine.stage != 22) {
                if (TileMap.hasSolidCell(state[1], state[2], state[1] + 1, state[2] + 1)) {
                    state[0] = -1;

                    initSimple(state[3], state[5], state[13], state[1], state[2], 0);

                    return;
                }
            }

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

            if (state[9] > 100) {
                state[0] = -1;

                return;
            }

            state[1] = state[9] * state[6] * state[10] / state[12] + state[7];
            state[2] = state[9] * state[6] * state[11] / state[12] + state[8];
        }
    }

    // Whether (x, y) lies within the actor's bounding box
    private static boolean hits(int x, int y, ActorBase argRect) {
        return GameUtil.pointInRect(x, y, argRect.posX - argRect.radius * 2, argRect.posY - argRect.radius * 2, argRect.radius * 4, argRect.radius * 4);
    }

    public final int getDepth() {
        if (state[0] == 4) return state[10] + 8;
        else return state[2];
    }

    public final void draw(Graphics argsGame, int cameraOffsetX, int argFlags) {
        if (state[0] == 0) {
            if (SpriteAtlas.drawFrame(argsGame, state[3], state[4], state[5], state[1] - cameraOffsetX, state[2] - argFlags, 0)) {
                state[0] = -1;
            } else {
                if (GameEngine.state <= 3) state[5]++;
            }
        } else if (state[0] == 11) {
            if (SpriteAtlas.drawFrame(argsGame, state[3], state[4], state[5], state[1] - cameraOffsetX, state[2] - argFlags, 0)) {
                state[0] = -1;
            } else {
                if (GameEngine.state <= 3) {
                    state[5]++;
                    if (state[5] == 8) fireArc(state[3], 24, state[6], state[1], state[2], GameEngine.hero.posX, GameEngine.hero.posY);
                }
            }
        } else if (state[0] == 4) {
            if (state[8] < 1) {
                SpriteAtlas.drawShadowBar(argsGame, state[9] - cameraOffsetX, state[10] - argFlags - 50, state[8] + 1, 2, SpriteAtlas.barColors);
            } else if (state[8] < 4) {
                SpriteAtlas.drawShadowBar(argsGame, state[9] - cameraOffsetX, state[10] - argFlags, Math.min(3, state[8]), 2, SpriteAtlas.barColors);
            }

            SpriteAtlas.drawFrame(argsGame, state[3], state[4], state[8], state[9] - cameraOffsetX, state[10] - argFlags, 0);

            if (GameEngine.state <= 3) {
                state[5]++;
                state[8]++;
            }
        } else if (state[0] == 5) {
            if (state[5] > 2) SpriteAtlas.drawFrame(argsGame, state[3], 2, state[5], state[1] - cameraOffsetX, state[2] - argFlags, 0);

            if (GameEngine.state <= 3) state[5]++;
        } else if (state[0] == 9 && state[4] < 5) { // only the first frames are drawn
            SpriteAtlas.drawFrame(argsGame, state[3], 0, state[4], state[1] - cameraOffsetX, state[2] - argFlags, 0);
        } else if (state[0] == 1 || state[0] == 12) {
            SpriteAtlas.drawFrame(argsGame, state[3], state[4], state[9], state[1] - cameraOffsetX, state[2] - argFlags, 0);
            if (GameEngine.state <= 3) state[9]++;
        }
    }
}
