/*
 * Shared base for actors on a 16-pixel tile map. move() turns the current direction and moveBudget
 * into a pixel step: probeDistance() measures free room, findClearance() finds a sideways slide
 * when the way ahead is shut, and the subclass's tryMoveBy() decides how much of the step it
 * accepts. After moving, step() runs runScript(), a byte-code interpreter over
 * GameEngine.eventData that starts at scriptPos on each call and can change this actor, the hero
 * and engine globals. paint() draws the current frame and advances the animation timer that
 * setAnimation() and resetState() reset. writeState() and readState() store, in matching order,
 * the 18 bytes reported by getDataSize().
 */
import javax.microedition.lcdui.Graphics;

public abstract class ActorBase 
{
    /**
     * Centre of the actor. Collision boxes span posX±radius and posY±radius, and the save format
     * keeps only the low 16 bits of each coordinate.
     */
    protected int posX;
    protected int posY;
    /**
     * Half-width of the square collision box. It is saved as one byte and read back unsigned, so
     * values from 0 to 255 round-trip.
     */
    protected int radius;
    /**
     * Index of the next instruction in GameEngine.eventData, or -1 when the actor has no script.
     * runScript() restarts from here on every call.
     */
    protected int scriptPos = -1;
    protected int kind;
    /**
     * Animation frame passed to SpriteAtlas.drawFrame. It stays -1 until resetState() or
     * setAnimation() sets it.
     */
    protected int frame = -1;
    /**
     * Ticks since the current frame started. paint() increments it and setAnimation() zeroes it
     * when the frame changes.
     */
    protected int timer;
    /**
     * Direction read by move(): 0 is -x, 2 is +x, 1 is +y and 3 is -y. The value -1, or any other
     * value, means idle.
     */
    protected int direction;
    /**
     * Last real direction, kept unchanged while direction is -1.
     */
    public int lastDirection;
    /**
     * Mode code set by script opcode 1. move() treats 10 as frozen, 21 and 22 as speeds of 2 and
     * 6, and 9 as steering toward a point stored in the script.
     */
    protected int action;
    protected boolean animationDone;
    /**
     * Pixels the actor may move per move() call. move() may override it for one call, but restores
     * the saved value before returning.
     */
    protected int moveBudget = 4;

    public final int getPosY() {
        return posY;
    }
    
    /**
     * Default answer is -1. With this default, script opcode 15 (queryValue(1) <= 0) passes for
     * actors that do not override it.
     */
    public int queryValue(final int key) {
        return -1;
    }
    
    /**
     * Does nothing by default. Opcode 1 with action 20 calls it with key 1.
     */
    public void setParam(final int key, final int value) {
    }

    public abstract void onHit(final int delta);

    /**
     * Serialises the actor into buffer at offset and returns the offset just past the 18 written
     * bytes. The caller must leave room for getDataSize() bytes, and readState() must read them
     * back in this order.
     */
    public int writeState(final byte[] buffer, final int offset) {
        int pos = offset;
        buffer[pos++] = (byte)this.frame;
        buffer[pos++] = (byte)(this.animationDone ? 1 : 0);
        buffer[pos++] = (byte)this.kind;
        buffer[pos++] = (byte)this.direction;
        buffer[pos++] = (byte)this.lastDirection;
        // Timer is stored as four bytes, high byte first.
        buffer[pos++] = (byte)(this.timer >> 24);
        buffer[pos++] = (byte)(this.timer >> 16);
        buffer[pos++] = (byte)(this.timer >> 8);
        // When the script sits on a wait instruction (opcode 14) whose counter is not negative,
        // the low timer byte is saved one lower, e.g. timer 7 is stored as 6. The three upper
        // bytes are written unadjusted.
        if (this.scriptPos >= 0 && GameEngine.eventData[this.scriptPos] == 14 && GameEngine.eventData[this.scriptPos + 1] >= 0) {
            buffer[pos++] = (byte)(this.timer - 1);
        }
        else {
            buffer[pos++] = (byte)this.timer;
        }
        buffer[pos++] = (byte)this.radius;
        buffer[pos++] = (byte)this.moveBudget;
        buffer[pos++] = (byte)this.action;
        // scriptPos, posX and posY are each stored as two bytes, high byte first, so only their
        // low 16 bits are kept.
        buffer[pos++] = (byte)(this.scriptPos >> 8);
        buffer[pos++] = (byte)this.scriptPos;
        buffer[pos++] = (byte)(this.posX >> 8);
        buffer[pos++] = (byte)this.posX;
        buffer[pos++] = (byte)(this.posY >> 8);
        buffer[pos++] = (byte)this.posY;
        return pos;
    }

    /**
     * Restores the fields written by writeState() from buffer at offset and returns the offset
     * just past them. Single bytes other than radius come back sign-extended, so a frame or
     * direction of -1 survives the round trip.
     */
    public int readState(final byte[] buffer, final int offset) {
        int pos = offset;
        this.frame = buffer[pos++];
        this.animationDone = (buffer[pos++] != 0);
        this.kind = buffer[pos++];
        this.direction = buffer[pos++];
        this.lastDirection = buffer[pos++];
        // The helpers take a position by value and cannot advance it, so pos is moved here by each
        // field's width.
        this.timer = GameUtil.readIntAt(buffer, pos);
        pos += 4;
        // Masked so radii from 128 to 255 are not read as negative.
        this.radius = (buffer[pos++] & 0xFF);
        this.moveBudget = buffer[pos++];
        this.action = buffer[pos++];
        this.scriptPos = GameUtil.readShortAt(buffer, pos);
        pos += 2;
        this.posX = GameUtil.readShortAt(buffer, pos);
        pos += 2;
        this.posY = GameUtil.readShortAt(buffer, pos);
        pos += 2;
        return pos;
    }

    /**
     * Must equal the bytes writeState() writes: five single bytes, four for timer, three more
     * single bytes and three two-byte values.
     */
    public int getDataSize() {
        return 18;
    }

    /**
     * Default priority of 1; subclasses may override it.
     */
    public int getPriority() {
        return 1;
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public void setPosX(final int posX) {
        this.posX = posX;
    }

    /**
     * Switches to a new sprite kind and frame and restarts the animation, even when both are
     * unchanged. Script opcode 2 calls it.
     */
    public void resetState(final int kind, final int frame) {
        this.kind = kind;
        this.frame = frame;
        this.animationDone = false;
        this.timer = 0;
    }

    /**
     * Called by move() with the intended direction after tryMoveBy() accepts a step, including a
     * sideways slide.
     */
    protected abstract void onStep(final int direction);

    /**
     * Restarts the timer only when the frame actually changes, so calling this every tick with the
     * same frame keeps the animation playing.
     */
    protected void setAnimation(final int frame) {
        if (this.frame != frame) {
            this.timer = 0;
            this.frame = frame;
        }
    }

    /**
     * Moves by at most moveBudget pixels in direction and returns true only if the position
     * changed. Each move first asks probeDistance() how far the actor can go, then tryMoveBy() how
     * much of that it accepts. When the room ahead is zero, it uses findClearance() to slide
     * sideways instead.
     */
    public boolean move() {
        // Saved so that speed changes made below, whether from the action or from vertical
        // movement, last for this call only.
        final int moveBudget = this.moveBudget;
        // Action 10 freezes the actor: no hook runs and nothing moves.
        if (this.action == 10) {
            return false;
        }
        // Actions 21 and 22 set speeds of 2 and 6 but leave a zero budget at zero, so a stopped
        // actor stays stopped. Action 9 forces 6 whatever the budget was.
        if (this.action == 21) {
            if (this.moveBudget > 0) {
                this.moveBudget = 2;
            }
        }
        else if (this.action == 22) {
            if (this.moveBudget > 0) {
                this.moveBudget = 6;
            }
        }
        else if (this.action == 9) {
            this.moveBudget = 6;
        }
        // A zero budget returns before direction or lastDirection is touched.
        if (this.moveBudget == 0) {
            return false;
        }
        // Action 9 heads for the point stored as two words right after the current script
        // instruction, settling x before y. E.g. at (100,40) with target (100,50), dx is 0 and dy
        // is 10, so the direction becomes 1. Standing on the target gives -1, which leads to
        // onIdle().
        if (this.action == 9) {
            final int dx = GameEngine.readWord(this.scriptPos + 1) - this.posX;
            final int dy = GameEngine.readWord(this.scriptPos + 3) - this.posY;
            int direction = 0;
            if (dx > 0) {
                direction = 2;
            }
            else if (dx != 0) {
                direction = 0;
            }
            else if (dy == 0) {
                direction = -1;
            }
            else if (dy > 0) {
                direction = 1;
            }
            else if (dy < 0) {
                direction = 3;
            }
            this.setDirection(direction);
        }
        int stepX = 0;
        int stepY = 0;
        // Only real directions are remembered, so lastDirection keeps the previous heading while
        // idle.
        if (this.direction != -1) {
            this.lastDirection = this.direction;
        }
        switch (this.direction) {
            case 0: {
                // Clamps the free room to the budget. Only a positive return from tryMoveBy()
                // counts as a step; zero or less leads to onBlocked().
                int distance = this.probeDistance(0, this.posX, this.posY);
                distance = Math.min(this.moveBudget, distance);
                if (distance > 0) {
                    distance = this.tryMoveBy(distance, 0);
                    if (distance > 0) {
                        stepX = -distance;
                        this.onStep(0);
                        break;
                    }
                    this.onBlocked(0);
                    break;
                }
                else {
                    // Blocked ahead: try to slide sideways around the obstacle
                    int freeStep = this.findClearance(this.direction);
                    if (freeStep > 0) {
                        // A sideways slide during a horizontal move is limited to two-thirds of
                        // the budget when it exceeds 2, e.g. 6 gives 4 and 4 gives 2. A positive
                        // clearance slides toward +y, a negative one toward -y.
                        final int budget = (this.moveBudget > 2) ? (this.moveBudget / 3 * 2) : this.moveBudget;
                        freeStep = this.tryMoveBy(Math.min(budget, freeStep), 1);
                        if (freeStep > 0) {
                            stepY = freeStep;
                            this.onStep(0);
                            break;
                        }
                    }
                    else if (freeStep < 0) {
                        final int budget = (this.moveBudget > 2) ? (this.moveBudget / 3 * 2) : this.moveBudget;
                        freeStep = this.tryMoveBy(Math.min(budget, -freeStep), 3);
                        if (freeStep > 0) {
                            stepY = -freeStep;
                            this.onStep(0);
                            break;
                        }
                    }
                    // Reached when the clearance was zero or tryMoveBy() refused the slide.
                    // onBlocked() then runs once, with the original direction.
                    if (freeStep <= 0) {
                        this.onBlocked(0);
                        break;
                    }
                    break;
                }
            }
            // Right mirrors the left case, moving toward +x with the same slide rules.
            case 2: {
                int distance = this.probeDistance(2, this.posX, this.posY);
                distance = Math.min(this.moveBudget, distance);
                if (distance > 0) {
                    distance = this.tryMoveBy(distance, 2);
                    if (distance > 0) {
                        stepX = distance;
                        this.onStep(2);
                        break;
                    }
                    this.onBlocked(2);
                    break;
                }
                else {
                    int freeStep = this.findClearance(this.direction);
                    if (freeStep > 0) {
                        final int budget = (this.moveBudget > 2) ? (this.moveBudget / 3 * 2) : this.moveBudget;
                        freeStep = this.tryMoveBy(Math.min(budget, freeStep), 1);
                        if (freeStep > 0) {
                            stepY = freeStep;
                            this.onStep(2);
                            break;
                        }
                    }
                    else if (freeStep < 0) {
                        final int budget = (this.moveBudget > 2) ? (this.moveBudget / 3 * 2) : this.moveBudget;
                        freeStep = this.tryMoveBy(Math.min(budget, -freeStep), 3);
                        if (freeStep > 0) {
                            stepY = -freeStep;
                            this.onStep(2);
                            break;
                        }
                    }
                    if (freeStep <= 0) {
                        this.onBlocked(2);
                        break;
                    }
                    break;
                }
            }
            case 3: {
                // Vertical moves run at two-thirds of the budget when it exceeds 2, e.g. 4 becomes
                // 2. The sideways slide along x then uses this reduced budget with no further cut.
                if (this.moveBudget > 2) {
                    this.moveBudget = this.moveBudget / 3 * 2;
                }
                int distance = this.probeDistance(3, this.posX, this.posY);
                distance = Math.min(this.moveBudget, distance);
                if (distance > 0) {
                    distance = this.tryMoveBy(distance, 3);
                    if (distance > 0) {
                        stepY = -distance;
                        this.onStep(3);
                        break;
                    }
                    this.onBlocked(3);
                    break;
                }
                else {
                    int freeStep = this.findClearance(this.direction);
                    if (freeStep > 0) {
                        freeStep = this.tryMoveBy(Math.min(this.moveBudget, freeStep), 2);
                        if (freeStep > 0) {
                            stepX = freeStep;
                            this.onStep(3);
                            break;
                        }
                    }
                    else if (freeStep < 0) {
                        freeStep = this.tryMoveBy(Math.min(this.moveBudget, -freeStep), 0);
                        if (freeStep > 0) {
                            stepX = -freeStep;
                            this.onStep(3);
                            break;
                        }
                    }
                    if (freeStep <= 0) {
                        this.onBlocked(3);
                        break;
                    }
                    break;
                }
            }
            // Down mirrors the up case, moving toward +y.
            case 1: {
                if (this.moveBudget > 2) {
                    this.moveBudget = this.moveBudget / 3 * 2;
                }
                int distance = this.probeDistance(1, this.posX, this.posY);
                distance = Math.min(this.moveBudget, distance);
                if (distance > 0) {
                    distance = this.tryMoveBy(distance, 1);
                    if (distance > 0) {
                        stepY = distance;
                        this.onStep(1);
                        break;
                    }
                    this.onBlocked(1);
                    break;
                }
                else {
                    int freeStep = this.findClearance(this.direction);
                    if (freeStep > 0) {
                        freeStep = this.tryMoveBy(Math.min(this.moveBudget, freeStep), 2);
                        if (freeStep > 0) {
                            stepX = freeStep;
                            this.onStep(1);
                            break;
                        }
                    }
                    else if (freeStep < 0) {
                        freeStep = this.tryMoveBy(Math.min(this.moveBudget, -freeStep), 0);
                        if (freeStep > 0) {
                            stepX = -freeStep;
                            this.onStep(1);
                            break;
                        }
                    }
                    if (freeStep <= 0) {
                        this.onBlocked(1);
                        break;
                    }
                    break;
                }
            }
            // Direction -1, or any value other than 0 to 3, lands here, so onIdle() runs instead
            // of a move.
            default: {
                this.onIdle();
                break;
            }
        }
        // onStep() and onBlocked() have already run at this point, before posX and posY take the
        // accepted step.
        this.posX += stepX;
        this.posY += stepY;
        // Restores the budget saved on entry, undoing the per-call overrides.
        this.moveBudget = moveBudget;
        if (stepX == 0 && stepY == 0) {
            return false;
        }
        return true;
    }
    
    // Called after move() each frame: runs the actor's event script
    public void step(final boolean moved) {
        this.runScript(moved);
    }

    // Interprets the actor's event script; stops at the end or at the first unmet condition.
    protected final void runScript(final boolean checkRange) {
        // An actor with no script runs nothing.
        if (this.scriptPos < 0) {
            return;
        }
        // Execution starts at scriptPos on every call, so instructions before a blocking test run
        // again each frame until opcode 5 moves scriptPos past them.
        int pc = this.scriptPos;
        while (true) {
            // Each opcode reads its operands from eventData, advances pc past them and continues.
            // Condition opcodes return to stop the run, and so does any unknown opcode.
            final byte op = GameEngine.eventData[pc++];
            switch (op) {
                // Sets where the next call will start; this run still carries on from pc.
                case 5: {
                    this.scriptPos = GameEngine.readWord(pc);
                    pc += 2;
                    continue;
                }
                // Stores a word into the engine-wide GameEngine.scriptPos, not this actor's.
                case 10: {
                    GameEngine.scriptPos = GameEngine.readWord(pc);
                    pc += 2;
                    continue;
                }
                // Writes the operand byte into eventData one past the given word address. When
                // that address holds an opcode, this overwrites that instruction's first operand.
                case 11: {
                    GameEngine.eventData[GameEngine.readWord(pc) + 1] = GameEngine.eventData[pc + 2];
                    pc += 3;
                    continue;
                }
                // Drops the script for later calls; this run still continues with the instructions
                // that follow.
                case 12: {
                    this.scriptPos = -1;
                    continue;
                }
                // Index -1 requires at least amount*1000 gold, e.g. amount 3 needs 3000. Any other
                // index is checked with hero.hasSlot(). Amount is read unsigned, so it ranges from
                // 0 to 255.
                case 31: {
                    final byte statIndex = GameEngine.eventData[pc++];
                    final int amount = GameEngine.eventData[pc++] & 0xFF;
                    if (statIndex == -1) {
                        if (GameEngine.hero.gold < amount * 1000) {
                            return;
                        }
                        continue;
                    }
                    else {
                        if (!GameEngine.hero.hasSlot(statIndex, amount)) {
                            return;
                        }
                        continue;
                    }
                }
                // Operands are quest id, expected value and a skip length. On a match, execution
                // falls into the next instruction; otherwise it jumps over skip-length bytes. E.g.
                // with skip 3, a mismatch moves pc from the length byte to four bytes later, past
                // the three guarded bytes.
                case 23: {
                    // Java evaluates the operands left to right, so the quest id is read before
                    // the expected value.
                    if (GameEngine.getQuestState(GameEngine.eventData[pc++]) == GameEngine.eventData[pc++]) {
                        ++pc;
                        continue;
                    }
                    pc += GameEngine.eventData[pc] + 1;
                    continue;
                }
                // Continues only if itemFlags[13] shares at least one bit with the mask operand.
                case 32: {
                    if ((XConnection.canvas.itemFlags[13] & GameEngine.eventData[pc++]) == 0x0) {
                        return;
                    }
                    continue;
                }
                case 33: {
                    if (GameEngine.lastChoice == 0) {
                        continue;
                    }
                    return;
                }
                // Sets the engine state that paint() and opcodes 18 and 21 read.
                case 9: {
                    GameEngine.state = GameEngine.eventData[pc++];
                    continue;
                }
                // Sets this actor's action. Action 15 also sets sleepTimer to 36000, which needs
                // this actor to be an Enemy or the cast throws ClassCastException. Action 20
                // becomes 0 after copying queryValue(9) into parameter 1.
                case 1: {
                    action = GameEngine.eventData[pc++];
                    if (action == 15) {
                        ((Enemy)this).sleepTimer = 36000;
                        continue;
                    }
                    if (action == 20) {
                        action = 0;
                        setParam(1, queryValue(9));
                        continue;
                    }
                    continue;
                }
                case 2: {
                    resetState(GameEngine.eventData[pc++], GameEngine.eventData[pc++]);
                    continue;
                }
                // Operand 4 switches the hero to animation 51; any other value becomes the hero's
                // action.
                case 20: {
                    if (GameEngine.eventData[pc++] == 4) {
                        GameEngine.hero.setAnimation(51);
                        continue;
                    }
                    GameEngine.hero.action = GameEngine.eventData[pc - 1];
                    continue;
                }
                // Sets x through setPosX(), which subclasses may override, while opcode 17 assigns
                // y directly.
                case 16: {
                    this.setPosX(GameEngine.readWord(pc));
                    pc += 2;
                    continue;
                }
                case 17: {
                    this.posY = GameEngine.readWord(pc);
                    pc += 2;
                    continue;
                }
                case 7: {
                    GameEngine.focusObject = this;
                    continue;
                }
                // Continues only when the flag at the unsigned index operand equals 1.
                case 24: {
                    if (GameEngine.getFlag(GameEngine.eventData[pc++] & 0xFF) == 1) {
                        continue;
                    }
                    return;
                }
                case 15: {
                    if (queryValue(1) <= 0) {
                        continue;
                    }
                    return;
                }
                // With checkRange true, the actor must lie within 5 pixels horizontally and 2
                // vertically of the stored point. With checkRange false the test passes. Either
                // way, a pass skips the four coordinate bytes. step() passes its moved argument
                // here.
                case 0: {
                    if (!checkRange || (Math.abs(posX - GameEngine.readWord(pc)) < 6 && Math.abs(posY - GameEngine.readWord(pc + 2)) < 3)) {
                        pc += 4;
                        continue;
                    }
                    return;
                }
                // Continues only when TileMap reports the camera at this actor's position.
                case 13: {
                    if (TileMap.isCameraAt(posX, posY)) {
                        continue;
                    }
                    return;
                }
                // Fires only when Clock.phase is 4, the engine state is 1, the hero's cooldown is
                // 0 and the hero is within 11+radius pixels, e.g. radius 5 allows 16 (squared
                // 256). Setting phase to -1 then makes the first test fail on later runs until
                // something sets it back to 4.
                case 18: {
                    if (Clock.phase != 4 || GameEngine.state != 1 || GameEngine.hero.cooldown != 0 || GameUtil.distanceSquared(posX, posY, GameEngine.hero.posX, GameEngine.hero.posY) > (11 + radius) * (11 + radius)) {
                        return;
                    }
                    Clock.phase = -1;
                    GameEngine.hero.resetLife();
                    continue;
                }
                // Goes through setAnimation(), so the timer resets only if the frame changes.
                case 19: {
                    setAnimation(GameEngine.eventData[pc++]);
                    continue;
                }
                case 14: {
                    // Wait counter: counts down and blocks the script until it reaches zero
                    if (GameEngine.eventData[pc] > 0) {
                        --GameEngine.eventData[pc];
                    }
                    if (GameEngine.eventData[pc] == 0) {
                        ++pc;
                        continue;
                    }
                    return;
                }
                // Continues only in engine state 1 with the hero's position inside this actor's
                // square box, of side 2*radius with its corner at posX-radius, posY-radius.
                case 21: {
                    if (GameEngine.state != 1 || !GameUtil.pointInRect(GameEngine.hero.posX, GameEngine.hero.posY, posX - radius, posY - radius, radius * 2, radius * 2)) {
                        return;
                    }
                    continue;
                }
                default: {
                    return;
                }
            }
        }
    }

    // Finds the nearest sideways offset from which the given direction is passable; negative means the backward side.
    public int findClearance(final int dir) {
        int offset = 0;
        int backDir;
        int forwardDir;
        int stepX;
        int stepY;
        // For vertical movement the search runs along x (back is -x, forward is +x); for
        // horizontal movement it runs along y (back is -y, forward is +y).
        if (dir == 1 || dir == 3) {
            backDir = 0;
            forwardDir = 2;
            stepX = 1;
            stepY = 0;
        }
        else {
            backDir = 3;
            forwardDir = 1;
            stepX = 0;
            stepY = 1;
        }
        // Room on each side caps how far the probe point may be shifted.
        final int backRoom = this.probeDistance(backDir, this.posX, this.posY);
        final int forwardRoom = this.probeDistance(forwardDir, this.posX, this.posY);
        // The nearest backward offset at which dir has free room is kept as a negative number.
        if (backRoom > 0) {
            for (int i = 1; i <= backRoom; ++i) {
                if (this.probeDistance(dir, this.posX - i * stepX, this.posY - i * stepY) > 0) {
                    offset = -i;
                    break;
                }
            }
        }
        // The first passable forward offset wins only if it is strictly closer, so ties go
        // backward. Back at 3 and forward at 2 returns 2; both at 3 returns -3; 0 means neither
        // side has an opening.
        if (forwardRoom > 0) {
            for (int i = 1; i <= forwardRoom; ++i) {
                if (this.probeDistance(dir, this.posX + i * stepX, this.posY + i * stepY) > 0) {
                    if (offset == 0 || i < Math.abs(offset)) {
                        offset = i;
                        break;
                    }
                    break;
                }
            }
        }
        return offset;
    }

    private static int getCellType(final int column, final int row) {
        return TileMap.getCell(column, row);
    }

    // Returns how far the actor can move from (x, y) in the given direction before a blocking tile.
    protected final int probeDistance(final int dir, final int x, final int y) {
        // The result is edge + room. Edge is the distance from the box side to the boundary of its
        // current cell. Room is 16 for a free neighbour cell, 8 for a half-passable one and 0 for
        // a blocked one.
        int edge = 0;
        int room = 16;
        switch (dir) {
            case 0: {
                // Left scans every row the box spans, checking the column holding its left side
                // and the column beyond it.
                final int firstRow = (y - this.radius) / 16;
                final int column = (x - this.radius) / 16;
                final int nextColumn = column - 1;
                final int lastRow = (y + this.radius) / 16;
                // E.g. x 40 and radius 6 give left side 34, column 2 and edge 2. A free next
                // column then returns 18, a type-4 cell 10 and a blocked cell 2.
                edge = (x - this.radius) % 16;
                for (int row = firstRow; row <= lastRow; ++row) {
                    // If the box reaches at least 8 pixels into a type-4 cell, only the remainder
                    // beyond 8 counts and the result returns at once.
                    if (edge >= 8 && getCellType(column, row) == 4) {
                        edge -= 8;
                        return edge;
                    }
                    final int cellType = getCellType(nextColumn, row);
                    // Types 1 and 5 block. Type 2 passes only on the first row when the top edge
                    // is at least 8 into its cell; type 3 passes only on the last row when the
                    // bottom edge is less than 8 into its cell.
                    if (cellType == 1 || cellType == 5) {
                        // Once room is 0, no later row can raise it, because the cap at 8 can only
                        // lower room.
                        room = 0;
                    }
                    if (cellType == 2) {
                        if (row != firstRow) {
                            room = 0;
                        }
                        else {
                            final int rowOffset = (y - this.radius) % 16;
                            if (rowOffset < 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 3) {
                        if (row != lastRow) {
                            room = 0;
                        }
                        else {
                            final int rowOffset = (y + this.radius) % 16;
                            if (rowOffset >= 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 4 && room > 8) {
                        room = 8;
                    }
                }
                break;
            }
            // Up mirrors the left case on columns. The row above is checked, type 3 blocks
            // alongside 1, types 4 and 5 depend on the first and last columns, and type 2 caps
            // room at 8.
            case 3: {
                final int firstColumn = (x - this.radius) / 16;
                final int row = (y - this.radius) / 16;
                final int nextRow = row - 1;
                final int lastColumn = (x + this.radius) / 16;
                edge = (y - this.radius) % 16;
                for (int column = firstColumn; column <= lastColumn; ++column) {
                    if (edge >= 8 && getCellType(column, row) == 2) {
                        edge -= 8;
                        return edge;
                    }
                    final int cellType = getCellType(column, nextRow);
                    if (cellType == 1 || cellType == 3) {
                        room = 0;
                    }
                    if (cellType == 4) {
                        if (column != firstColumn) {
                            room = 0;
                        }
                        else {
                            final int columnOffset = (x - this.radius) % 16;
                            if (columnOffset < 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 5) {
                        if (column != lastColumn) {
                            room = 0;
                        }
                        else {
                            final int columnOffset = (x + this.radius) % 16;
                            if (columnOffset >= 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 2 && room > 8) {
                        room = 8;
                    }
                }
                break;
            }
            // Down measures edge from the bottom side, e.g. y+radius of 45 gives 15 - 13 = 2. Type
            // 2 blocks alongside 1, and type 3 caps room at 8.
            case 1: {
                final int firstColumn = (x - this.radius) / 16;
                final int row = (y + this.radius) / 16;
                final int nextRow = row + 1;
                final int lastColumn = (x + this.radius) / 16;
                edge = 15 - (y + this.radius) % 16;
                for (int column = firstColumn; column <= lastColumn; ++column) {
                    if (edge >= 8 && getCellType(column, row) == 3) {
                        edge -= 8;
                        return edge;
                    }
                    final int cellType = getCellType(column, nextRow);
                    if (cellType == 1 || cellType == 2) {
                        room = 0;
                    }
                    if (cellType == 4) {
                        if (column != firstColumn) {
                            room = 0;
                        }
                        else {
                            final int columnOffset = (x - this.radius) % 16;
                            if (columnOffset < 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 5) {
                        if (column != lastColumn) {
                            room = 0;
                        }
                        else {
                            final int columnOffset = (x + this.radius) % 16;
                            if (columnOffset >= 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 3 && room > 8) {
                        room = 8;
                    }
                }
                break;
            }
            // Right, and any direction other than 0, 1 or 3, checks the column past the right
            // side. Type 4 blocks alongside 1, and type 5 caps room at 8.
            default: {
                final int firstRow = (y - this.radius) / 16;
                final int column = (x + this.radius) / 16;
                final int nextColumn = column + 1;
                final int lastRow = (y + this.radius) / 16;
                edge = 15 - (x + this.radius) % 16;
                for (int row = firstRow; row <= lastRow; ++row) {
                    if (edge >= 8 && getCellType(column, row) == 5) {
                        edge -= 8;
                        return edge;
                    }
                    final int cellType = getCellType(nextColumn, row);
                    if (cellType == 1 || cellType == 4) {
                        room = 0;
                    }
                    if (cellType == 2) {
                        if (row != firstRow) {
                            room = 0;
                        }
                        else {
                            final int rowOffset = (y - this.radius) % 16;
                            if (rowOffset < 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 3) {
                        if (row != lastRow) {
                            room = 0;
                        }
                        else {
                            final int rowOffset = (y + this.radius) % 16;
                            if (rowOffset >= 8) {
                                room = 0;
                            }
                        }
                    }
                    else if (cellType == 5 && room > 8) {
                        room = 8;
                    }
                }
                break;
            }
        }
        return edge + room;
    }

    /**
     * The subclass decides how much of a proposed distance in a direction it accepts. move()
     * treats a positive return as the distance moved and anything else as a refusal.
     */
    protected abstract int tryMoveBy(final int distance, final int direction);

    // Shrinks the step in steps of 2 until the actor no longer overlaps the target's box.
    protected final int findFreeStep(int distance, final int dir, final int targetX, final int targetY, final int targetRadius) {
        // Adding 2 first means the first test uses the requested distance unchanged. E.g. 5 is
        // tried, then 3, then 1, and the first one whose box clears the target is returned.
        distance += 2;
        int posX;
        int posY;
        // Each pass tests the actor's square at the shifted position against the target's square
        // of half-width targetRadius.
        do {
            distance -= 2;
            posX = this.posX;
            posY = this.posY;
            switch (dir) {
                case 0: {
                    posX -= distance;
                    // A continue inside do-while jumps straight to the overlap test.
                    continue;
                }
                case 2: {
                    posX += distance;
                    continue;
                }
                case 1: {
                    posY += distance;
                    continue;
                }
                case 3: {
                    posY -= distance;
                    continue;
                }
            }
        } while (GameUtil.rectsIntersect(posX - radius, posY - radius, posX + radius, posY + radius, targetX - targetRadius, targetY - targetRadius, targetX + targetRadius, targetY + targetRadius));
        return distance;
    }

    /**
     * Called by move() when the direction is not 0 to 3.
     */
    protected abstract void onIdle();

    /**
     * Called by move() with the intended direction when neither a forward step nor a sideways
     * slide was accepted.
     */
    protected abstract void onBlocked(final int direction);

    /**
     * Draws at the position relative to the camera and records whether the animation has finished.
     * For kind 112, frames whose index is 2 modulo 5 add a circle 47 pixels lower once timer
     * passes 17.
     */
    public void paint(final Graphics graphics, final int cameraX, final int cameraY) {
        animationDone = SpriteAtlas.drawFrame(graphics, kind, frame, timer, posX - cameraX, posY - cameraY, 0);
        if (kind == 112 && frame % 5 == 2 && timer > 17) {
            SpriteAtlas.drawShadowCircle(graphics, posX - cameraX, posY - cameraY + 47, 10, SpriteAtlas.barColors);
        }
        // The timer advances only while the engine state is 3 or lower, so animations pause in
        // higher states.
        if (GameEngine.state <= 3) {
            ++timer;
        }
    }

    /**
     * Draws a plus sign with arms of size pixels; a negative size draws nothing.
     */
    public static void drawCrosshair(final Graphics graphics, final int x, final int y, final int size) {
        if (size < 0) {
            return;
        }
        graphics.drawLine(x - size, y, x + size, y);
        graphics.drawLine(x, y - size, x, y + size);
    }
    
    /**
     * move() reads the new value on its next call, and under action 9 move() overwrites it every
     * call.
     */
    public final void setDirection(final int direction) {
        this.direction = direction;
    }
}
