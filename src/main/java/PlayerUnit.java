/*
 * The player actor keeps its inventory of item stacks with four quick-use shortcuts, an attribute
 * table whose effective values are base times a per-mille multiplier, equipment, stat levels and a
 * fame-based rank, and saves all of it to a byte array. Each frame, move() advances the current
 * action state (dying, reviving, attacking, hurt, talking), calls the base movement, then accrues
 * HP regeneration, mana and cooldown. The inventory methods share slotData, slotCounts, slotCount
 * and quickSlots; removeSlot and placeSlot shift entries and adjust quickSlots so each shortcut
 * keeps pointing at the same stack. readState must consume fields in exactly the order writeState
 * emits them, then rebuilds the shortcuts. paint draws the sprite, effects and the floating
 * numbers started by showHpGain and showMpGain, and counts their timers down.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends ActorBase {
    /**
     * When set, gainExp doubles every positive amount before levelling.
     */
    public static boolean doubleRewards;
    private int hpGain;
    /**
     * Frames left for the floating HP number; paint draws it while positive and decrements it once
     * per paint.
     */
    public int hpGainTimer;
    private int hpGainX;
    private int hpGainY;
    private int mpGain;
    public int mpGainTimer;
    private int mpGainX;
    private int mpGainY;
    /**
     * Three values grown by raiseStat and mapped to a level and bonus through the matching
     * statThresholds row.
     */
    public byte[] statValues;
    public byte fame;
    public byte rank;
    /**
     * Each row is {default bonus, threshold, bonus, threshold, bonus}; statLevel and statBonus
     * scan the odd positions.
     */
    public byte[][] statThresholds;
    /**
     * Fame needed per rank index, descending, so a lower index needs more fame.
     */
    private byte[] rankThresholds;
    /**
     * Counts finished attacks and actions; its value mod 3 picks the attack frame, and the step
     * where it equals 2 deals 1.5 times damage.
     */
    public int turnCount;
    // Pairs of (base value, multiplier in thousandths) per attribute
    private int[] attributes;
    // Pairs of (item id, placed flag) per slot
    public byte[] slotData;
    /**
     * Count per stack, parallel to the pairs in slotData; a stack is removed once its count
     * reaches 0 or below.
     */
    public short[] slotCounts;
    /**
     * Stack indices for the four shortcuts, -1 when unassigned; shortcut 1 holds item kind 0,
     * shortcut 0 kind 1, shortcut 2 kind 3 and shortcut 3 kind 2.
     */
    private short[] quickSlots;
    /**
     * Exclusive upper item-id bounds per category; ids of 128 or more fall outside every category.
     */
    private final byte[] categoryBounds = {2, 3, 4, 19, 41, 63, 85, 106, (byte) 128};
    /**
     * While positive, onHit ignores hits and paint draws sparkles; move lowers it by one per
     * frame.
     */
    public short cooldown;
    /**
     * Damage of the last accepted hit, drawn by paint while the hurt action runs.
     */
    private int pendingDelta;
    /**
     * Stage and position that move() returns the player to after a death without the revival item.
     */
    public byte homeStage = -1;
    public int homeX;
    public int homeY;
    /**
     * Number of used stacks; slotData holds two bytes per stack, so 128 stacks at most.
     */
    private int slotCount;
    /**
     * Stores item id plus one per equipment slot, with 0 meaning empty.
     */
    public byte[] equipped;
    /**
     * Per-mille accumulator: each full 1000 becomes one point of attribute 1 in move(); negative
     * values delay regeneration.
     */
    private int regenTicks;
    public int manaTicks;
    /**
     * Pool that speeds regeneration; each point restored while it is positive uses up one point of
     * it.
     */
    private int energy;
    public int gold;
    public int maxHp;

    /**
     * Returns false at rank 6 or above; otherwise true when fame reaches any threshold with an
     * index below the current rank.
     */
    public final boolean canAdvance() {
        if (this.rank >= 6) {
            return false;
        }
        for (int idx = 0; idx < this.rank; idx++) {
            if (this.fame >= this.rankThresholds[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigning rank ends the loop at the first index whose threshold fame meets, i.e. the highest
     * threshold reached; e.g. rank 6 with fame 40 stops at index 3 (threshold 37).
     */
    public final void updateRank() {
        for (int idx = 0; idx < this.rank; idx++) {
            if (this.fame >= this.rankThresholds[idx]) {
                this.rank = (byte) idx;
            }
        }
    }

    /**
     * Grows by 3 below 30 and by 1 below 100, then stops; e.g. 29 becomes 32, the next call 33.
     */
    public final void raiseStat(int idx) {
        if (this.statValues[idx] < 30) {
            this.statValues[idx] += 3;
        } else if (this.statValues[idx] < 100) {
            this.statValues[idx]++;
        }
    }

    /**
     * Level is half of (matching position + 1): with row {0,30,0,70,0}, value 50 fails 30 and
     * matches 70 at position 3, giving level 2; values up to 30 give 1, above 70 keep the default
     * 3.
     */
    public final int statLevel(int idx) {
        byte value = this.statValues[idx];
        int level = 3;
        for (int pos = 1; pos < this.statThresholds[idx].length; pos += 2) {
            if (this.statThresholds[idx][pos] >= value) {
                level = (pos + 1) / 2;
                break;
            }
        }
        return level;
    }

    /**
     * Uses the same scan as statLevel but returns the byte after the matching threshold, or row[0]
     * when the value exceeds all thresholds.
     */
    public final int statBonus(int idx) {
        byte value = this.statValues[idx];
        byte bonus = this.statThresholds[idx][0];
        for (int pos = 1; pos < this.statThresholds[idx].length; pos += 2) {
            if (this.statThresholds[idx][pos] >= value) {
                bonus = this.statThresholds[idx][pos + 1];
                break;
            }
        }
        return bonus;
    }

    /**
     * Count of the stack a shortcut points to, or 0 when the shortcut is unassigned.
     */
    public final int slotValue(int idx) {
        if (this.quickSlots[idx] < 0) {
            return 0;
        }
        return this.slotCounts[this.quickSlots[idx]];
    }

    /**
     * Works only while idle; each shortcut uses its own effect and consumes one item, except
     * shortcut 3, which consumes only when the spell cast succeeds.
     */
    public final void useQuickItem(int idx) {
        if (this.action != 0) {
            return;
        }
        if (this.quickSlots[idx] >= 0) {
            if (idx == 1) {
                this.addEnergy(300);
                this.showHpGain(300);
                this.reduceSlot(this.quickSlots[idx], 1);
                return;
            }
            if (idx == 0) {
                this.restoreMana(200);
                this.showMpGain(200);
                this.reduceSlot(this.quickSlots[idx], 1);
                return;
            }
            if (idx == 2) {
                this.reduceSlot(this.quickSlots[idx], 1);
                GameEngine.applyStage();
                return;
            }
            if (idx == 3 && Spell.castFromPlayer(1000, 1, this.queryValue(0), this.posX, this.posY)) {
                this.setDirection(-1);
                this.reduceSlot(this.quickSlots[idx], 1);
            }
        }
    }

    /**
     * First category whose bound exceeds the id, e.g. id 20 passes 2, 3, 4 and 19 and lands in
     * category 4 (bound 41); ids of 128 or more return -1.
     */
    public final int categoryOf(int idx) {
        for (int pos = 0; pos < 9; pos++) {
            if ((this.categoryBounds[pos] & 255) > idx) {
                return pos;
            }
        }
        return -1;
    }

    public final int getSlotCount() {
        return this.slotCount;
    }

    /**
     * Writes a leading 1, then the base state, then the player fields; the fixed part is 110 bytes
     * plus 4 per stack, matching getDataSize. Multi-byte values are big-endian.
     */
    public final int writeState(byte[] data, int offset) {
        data[offset++] = 1;
        int pos = super.writeState(data, offset);
        data[pos++] = (byte) (this.energy >> 8);
        data[pos++] = (byte) this.energy;
        // Only the combo position is kept, so a restored turnCount is 0, 1 or 2.
        data[pos++] = (byte) (this.turnCount % 3);
        for (int idx = 0; idx < 5; idx++) {
            data[pos++] = this.equipped[idx];
        }
        data[pos++] = (byte) this.slotCount;
        for (int idx = 0; idx < this.slotCount * 2; idx++) {
            data[pos++] = this.slotData[idx];
        }
        for (int idx = 0; idx < this.slotCount; idx++) {
            data[pos++] = (byte) (this.slotCounts[idx] >> 8);
            data[pos++] = (byte) this.slotCounts[idx];
        }
        data[pos++] = (byte) (this.maxHp >> 8);
        data[pos++] = (byte) this.maxHp;
        data[pos++] = (byte) (this.gold >> 24);
        data[pos++] = (byte) (this.gold >> 16);
        data[pos++] = (byte) (this.gold >> 8);
        data[pos++] = (byte) this.gold;
        for (int idx = 0; idx < 13; idx++) {
            data[pos++] = (byte) (this.attributes[idx * 2] >> 24);
            data[pos++] = (byte) (this.attributes[idx * 2] >> 16);
            data[pos++] = (byte) (this.attributes[idx * 2] >> 8);
            data[pos++] = (byte) this.attributes[idx * 2];
            data[pos++] = (byte) (this.attributes[idx * 2 + 1] >> 8);
            data[pos++] = (byte) this.attributes[idx * 2 + 1];
        }
        data[pos++] = (byte) (this.regenTicks >> 8);
        data[pos++] = (byte) this.regenTicks;
        data[pos++] = (byte) (this.manaTicks >> 8);
        data[pos++] = (byte) this.manaTicks;
        data[pos++] = (byte) (this.cooldown >> 8);
        data[pos++] = (byte) this.cooldown;
        data[pos++] = this.homeStage;
        data[pos++] = (byte) (this.homeX >> 8);
        data[pos++] = (byte) this.homeX;
        data[pos++] = (byte) (this.homeY >> 8);
        data[pos++] = (byte) this.homeY;
        for (int idx = 0; idx < 3; idx++) {
            data[pos++] = this.statValues[idx];
        }
        data[pos++] = this.fame;
        data[pos++] = this.rank;
        return pos;
    }

    /**
     * Reads fields in writeState's order starting at the base state, so offset must point past the
     * leading byte writeState emits.
     */
    public final int readState(byte[] data, int offset) {
        int pos = super.readState(data, offset);
        this.energy = GameUtil.readShortAt(data, pos);
        pos += 2;
        this.turnCount = data[pos++];
        for (int idx = 0; idx < 5; idx++) {
            this.equipped[idx] = data[pos++];
        }
        // Masked so a count written as a negative byte still reads as 128 or below.
        this.slotCount = data[pos++] & 255;
        for (int idx = 0; idx < this.slotCount * 2; idx++) {
            this.slotData[idx] = data[pos++];
        }
        for (int idx = 0; idx < this.slotCount; idx++) {
            this.slotCounts[idx] = (short) GameUtil.readShortAt(data, pos);
            pos += 2;
        }
        this.maxHp = GameUtil.readShortAt(data, pos);
        pos += 2;
        this.gold = GameUtil.readIntAt(data, pos);
        pos += 4;
        for (int idx = 0; idx < 13; idx++) {
            this.attributes[idx * 2] = GameUtil.readIntAt(data, pos);
            pos += 4;
            this.attributes[idx * 2 + 1] = GameUtil.readShortAt(data, pos);
            pos += 2;
        }
        this.regenTicks = GameUtil.readShortAt(data, pos);
        pos += 2;
        this.manaTicks = GameUtil.readShortAt(data, pos);
        pos += 2;
        this.cooldown = (short) GameUtil.readShortAt(data, pos);
        pos += 2;
        this.homeStage = data[pos++];
        this.homeX = GameUtil.readShortAt(data, pos);
        pos += 2;
        this.homeY = GameUtil.readShortAt(data, pos);
        pos += 2;
        for (int idx = 0; idx < 3; idx++) {
            this.statValues[idx] = data[pos++];
        }
        this.fame = data[pos++];
        this.rank = data[pos++];
        // Shortcuts are not saved; they are rebuilt from the first stacks after loading.
        this.rebuildQuickSlots();
        return pos;
    }

    public final int getDataSize() {
        // 110 fixed bytes: marker 1, energy 2, combo 1, equipment 5, stack count 1, maxHp 2, gold
        // 4, 13 attributes at 6 each (78), two tick counters 4, cooldown 2, home 5, stats 3, fame
        // and rank 2; each stack adds 2 id bytes and 2 count bytes.
        return 110 + (this.slotCount * 4) + super.getDataSize();
    }

    /**
     * Resetting regenTicks drops any negative delay, so regeneration resumes at once.
     */
    public final void addEnergy(int amount) {
        this.energy += amount;
        this.regenTicks = 0;
    }

    /**
     * Stores screen coordinates taken when the number is started, so it stays put on screen even
     * if the camera moves.
     */
    public final void showHpGain(int amount) {
        this.hpGain = amount;
        this.hpGainTimer = 10;
        this.hpGainX = this.posX - TileMap.cameraX;
        this.hpGainY = this.posY - 30 - TileMap.cameraY;
    }

    public final void showMpGain(int amount) {
        this.mpGain = amount;
        this.mpGainTimer = 10;
        this.mpGainX = this.posX - TileMap.cameraX;
        this.mpGainY = this.posY - 25 - TileMap.cameraY;
    }

    /**
     * Clamps attribute 6 to the effective value of attribute 10, so large amounts such as 9999
     * simply refill it.
     */
    public final void restoreMana(int amount) {
        this.setParam(6, Math.min(this.queryValue(6) + amount, this.queryValue(10)));
    }

    /**
     * Returns the item to a placed stack of the same id if there is one; otherwise appends a
     * one-item stack and lets placeSlot sort it. The break leaves pos below slotCount, which skips
     * the append.
     */
    public final void unequip(int idx) {
        int pos;
        for (pos = 0; pos < this.slotCount; pos++) {
            if ((this.slotData[pos * 2] & 255) == (this.equipped[idx] & 255) - 1 && this.slotData[pos * 2 + 1] > 0) {
                this.slotCounts[pos]++;
                break;
            }
        }
        if (pos == this.slotCount) {
            this.slotCount++;
            this.slotData[pos * 2] = (byte) ((this.equipped[idx] & 255) - 1);
            this.slotCounts[pos] = 1;
            this.slotData[(pos * 2) + 1] = 0;
            this.placeSlot(this.slotCount - 1);
        }
        this.equipped[idx] = 0;
    }

    /**
     * idx is offset by 4, so it addresses equipment slots 4 to 8; the stored value is item id plus
     * one.
     */
    public final void equip(int slot, int idx) {
        this.equipped[idx - 4] = (byte) ((this.slotData[slot * 2] & 255) + 1);
        if (--this.slotCounts[slot] <= 0) {
            this.removeSlot(slot);
        }
    }

    /**
     * Shifts later pairs and counts down one place; shortcuts past the removed stack move down
     * with it and a shortcut on it becomes -1, e.g. removing stack 2 turns {3,2,-1,0} into
     * {2,-1,-1,0}.
     */
    private void removeSlot(int slot) {
        for (int pos = slot * 2; pos < (this.slotCount - 1) * 2; pos++) {
            this.slotData[pos] = this.slotData[pos + 2];
        }
        for (int pos = slot; pos < this.slotCount - 1; pos++) {
            this.slotCounts[pos] = this.slotCounts[pos + 1];
        }
        for (int pos = 0; pos < 4; pos++) {
            if (this.quickSlots[pos] > slot) {
                this.quickSlots[pos]--;
            } else if (this.quickSlots[pos] == slot) {
                this.quickSlots[pos] = -1;
            }
        }
        this.slotCount--;
    }

    /**
     * A count that reaches 0 or below removes the stack.
     */
    public final void reduceSlot(int slot, int amount) {
        this.slotCounts[slot] -= amount;
        if (this.slotCounts[slot] <= 0) {
            this.removeSlot(slot);
        }
    }

    /**
     * Scans only the first min(slotCount, category bound) stacks; e.g. id 17 is category 3 with
     * bound 19, so 19 stacks at most. The id must be below 128 for categoryOf to return a valid
     * index.
     */
    public final boolean consumeSlot(int id, int amount) {
        int category = this.categoryOf(id);
        int limit = this.categoryBounds[category] & 255;
        for (int pos = 0; pos < Math.min(this.slotCount, limit); pos++) {
            if ((this.slotData[pos * 2] & 255) == id && this.slotCounts[pos] >= amount) {
                this.reduceSlot(pos, amount);
                return true;
            }
        }
        return false;
    }

    /**
     * Any stack with this id and at least amount items qualifies, without the category limit
     * consumeSlot uses.
     */
    public final boolean hasSlot(int id, int amount) {
        for (int pos = 0; pos < this.slotCount; pos++) {
            if ((this.slotData[pos * 2] & 255) == id && this.slotCounts[pos] >= amount) {
                return true;
            }
        }
        return false;
    }

    // Merges the slot into an existing stack or moves it to its sorted position
    private int placeSlot(int slot) {
        // Marks the stack placed so it counts as a merge target for later items.
        this.slotData[(slot * 2) + 1] = 1;
        for (int pos = 0; pos < this.slotCount; pos++) {
            if (pos != slot && this.slotData[pos * 2] == this.slotData[(slot * 2)] && this.slotData[pos * 2 + 1] > 0) {
                this.slotCounts[pos] += this.slotCounts[slot];
                this.removeSlot(slot);
                return this.slotCounts[pos];
            }
        }
        // Moves the stack before the first other stack that is unplaced or of a higher category;
        // the shift loop runs downwards, so callers pass the last stack, putting target below
        // slot.
        int target = slot;
        int category = this.categoryOf(this.slotData[slot * 2] & 255);
        for (int pos = 0; pos < this.slotCount; pos++) {
            if (pos != slot && (this.slotData[pos * 2 + 1] == 0 || this.categoryOf(this.slotData[pos * 2] & 255) > category)) {
                target = pos;
                break;
            }
        }
        if (target != slot) {
            byte[] saved = new byte[3];
            for (int pos = 0; pos < 2; pos++) {
                saved[pos] = this.slotData[slot * 2 + pos];
            }
            short count = this.slotCounts[slot];
            for (int pos = slot; pos > target; pos--) {
                this.slotData[pos * 2] = this.slotData[(pos - 1) * 2];
                this.slotData[(pos * 2) + 1] = this.slotData[(pos - 1) * 2 + 1];
                this.slotCounts[pos] = this.slotCounts[pos - 1];
            }
            for (int pos = 0; pos < 2; pos++) {
                this.slotData[target * 2 + pos] = saved[pos];
            }
            this.slotCounts[target] = count;
        }
        // A stack of kinds 0 to 3 becomes the shortcut for that kind; setQuickSlot also shifts the
        // other shortcuts past the insertion point.
        int kind;
        if ((kind = this.slotData[target * 2] & 255) == 0) {
            this.setQuickSlot(1, target);
        } else if (kind == 1) {
            this.setQuickSlot(0, target);
        } else if (kind == 3) {
            this.setQuickSlot(2, target);
        } else if (kind == 2) {
            this.setQuickSlot(3, target);
        }
        return this.slotCounts[target];
    }

    /**
     * Because a stack was inserted at slot, other shortcuts at or after it move up one; e.g.
     * {4,-1,-1,-1} with kind 0 placed at 2 becomes {5,2,-1,-1}.
     */
    private void setQuickSlot(int index, int slot) {
        for (int pos = 0; pos < 4; pos++) {
            if (pos == index) {
                this.quickSlots[index] = (short) slot;
            } else if (this.quickSlots[pos] >= slot) {
                this.quickSlots[pos]++;
            }
        }
    }

    /**
     * Appends an unplaced stack, then placeSlot merges or sorts it; the result is the count of the
     * stack holding the item.
     */
    public final int addSlot(int id, int count) {
        this.slotData[this.slotCount * 2] = (byte) id;
        this.slotCounts[this.slotCount] = (short) count;
        this.slotData[(this.slotCount * 2) + 1] = 0;
        this.slotCount++;
        return this.placeSlot(this.slotCount - 1);
    }

    /**
     * Count of the first stack with this id, or 0 when none exists.
     */
    public final int countSlot(int id) {
        for (int pos = 0; pos < this.slotCount; pos++) {
            if ((this.slotData[pos * 2] & 255) == id) {
                return this.slotCounts[pos];
            }
        }
        return 0;
    }

    public final int getPriority() {
        return 0;
    }

    /**
     * Effective value is base times multiplier over 1000, e.g. base 181 with multiplier 1500 gives
     * 271.
     */
    public final int queryValue(int idx) {
        return this.attributes[idx * 2] * this.attributes[idx * 2 + 1] / 1000;
    }

    /**
     * The base is kept at 0 or above; the new base is returned, not the effective value.
     */
    public final int addStat(int idx, int amount) {
        this.attributes[idx * 2] = Math.max(0, this.attributes[idx * 2] + amount);
        return this.attributes[idx * 2];
    }

    public final void setParam(int idx, int value) {
        this.attributes[idx * 2] = value;
    }

    /**
     * idx indexes the raw array, so even values change a base and odd ones a multiplier; lowering
     * attribute 9 or 10 lowers attribute 1 or 6 to the new effective limit.
     */
    public final int changeStat(int idx, int amount) {
        this.attributes[idx] += amount;
        if (idx / 2 == 9 && amount < 0) {
            int limit;
            if ((limit = this.queryValue(9)) < this.queryValue(1)) {
                this.setParam(1, limit);
            }
        } else if (idx / 2 == 10 && amount < 0) {
            int limit;
            if ((limit = this.queryValue(10)) < this.queryValue(6)) {
                this.setParam(6, limit);
            }
        }
        return this.attributes[idx];
    }

    /**
     * A new player gets rank 6, all multipliers at 1000 and starting bases; otherwise the arrays
     * stay zeroed for readState to fill.
     */
    public PlayerUnit(boolean isNew) {
        this.statValues = new byte[3];
        this.gold = 0;
        this.maxHp = 100;
        this.statThresholds = new byte[][]{{0, 30, 0, 70, 0}, {3, 30, 3, 70, 3}, {2, 30, 2, 70, 2}};
        this.rankThresholds = new byte[]{100, 81, 55, 37, 22, 10};
        this.radius = 5;
        this.slotData = new byte[256];
        this.slotCounts = new short[128];
        this.attributes = new int[26];
        this.equipped = new byte[5];
        this.quickSlots = new short[]{-1, -1, -1, -1};
        if (isNew) {
            this.rank = 6;
            this.moveBudget = 6;
            for (int idx = 0; idx < 13; idx++) {
                this.attributes[idx * 2 + 1] = 1000;
            }
            this.setParam(9, 181);
            this.setParam(1, 181);
            this.setParam(3, 55);
            this.setParam(12, 600);
            this.setParam(2, 24);
            this.setParam(10, 74);
            this.setParam(6, 74);
            this.setParam(4, 50);
            this.setParam(5, 100);
            this.gold = 100;
            // Stored as id plus one, so these equip items 19, 41, 63 and 106.
            this.equipped[0] = 20;
            this.equipped[1] = 42;
            this.equipped[2] = 64;
            this.equipped[4] = 107;
            this.rebuildQuickSlots();
        }
    }

    /**
     * Only the first four stacks are checked, and a later stack of the same kind overrides an
     * earlier one.
     */
    private void rebuildQuickSlots() {
        int limit = Math.min(this.slotCount, 4);
        for (int pos = 0; pos < limit; pos++) {
            int kind;
            if ((kind = this.slotData[pos * 2] & 255) == 0) {
                this.quickSlots[1] = (short) pos;
            } else if (kind == 1) {
                this.quickSlots[0] = (short) pos;
            } else if (kind == 3) {
                this.quickSlots[2] = (short) pos;
            } else if (kind == 2) {
                this.quickSlots[3] = (short) pos;
            }
        }
    }

    public final void resetState(int kind, int frame) {
        super.resetState(kind, frame);
        this.action = 0;
        this.direction = -1;
    }

    /**
     * Shortens the step so it does not enter any other object except those in actions 15, 16, 5 or
     * 29, returning 0 as soon as one blocks it completely.
     */
    protected final int tryMoveBy(int dist, int dir) {
        if (dist < 1) {
            return 0;
        }
        for (int idx = 0; idx < GameEngine.objectCount; idx++) {
            int otherAction = GameEngine.objects[idx].action;
            if (GameEngine.objects[idx] != this && otherAction != 15 && otherAction != 16 && otherAction != 5 && otherAction != 29) {
                dist = Math.min(dist, this.findFreeStep(dist, dir, GameEngine.objects[idx].posX, GameEngine.objects[idx].posY, GameEngine.objects[idx].radius));
                if (dist < 1) {
                    return 0;
                }
            }
        }
        return dist;
    }

    protected final void onBlocked(int step) {
        this.onStep(step);
        this.onIdle();
    }

    /**
     * Animations are laid out in rows of 13 frames per direction; frame 1 of the row is the step
     * frame.
     */
    protected final void onStep(int step) {
        this.setAnimation(step * 13 + 1);
    }

    protected final int getFrameIndex() {
        return this.frame / 13;
    }

    /**
     * Ignored during an attack so the swing cannot be replaced; only the four direction rows
     * (below 52) update lastDirection.
     */
    protected final void setAnimation(int animation) {
        if (this.action == 1) {
            return;
        }
        if (animation < 52) {
            this.lastDirection = animation / 13;
        }
        super.setAnimation(animation);
    }

    /**
     * Keeps the direction row and picks frame 2, 3 or 4 from the combo position; the animation is
     * set before action becomes 1 because setAnimation ignores calls during an attack.
     */
    public final void startAttack() {
        this.animationDone = false;
        this.setAnimation((this.frame / 13) * 13 + this.turnCount % 3 + 2);
        this.action = 1;
    }

    /**
     * Kind 4 uses frame 54 when Spell.isHealing() is true and 52 otherwise, kind 8 uses 53, kind 9
     * keeps the current animation, and others use frame 5 of the row.
     */
    public final void startAction(int kind) {
        this.action = 18;
        this.animationDone = false;
        if (kind == 4) {
            if (Spell.isHealing()) {
                this.setAnimation(54);
            } else {
                this.setAnimation(52);
            }
        } else if (kind == 8) {
            this.setAnimation(53);
        } else if (kind == 9) {
        } else {
            this.setAnimation((this.frame / 13) * 13 + 5);
        }
    }

    public final void startTalk() {
        this.action = 11;
    }

    /**
     * Hits are ignored while hurt or dying, during cooldown and on stage 0; change is clamped to
     * at most -1, so a hit of 0 or +5 still removes one point.
     */
    public final void onHit(int change) {
        if (this.action != 2 && this.action != 4 && this.cooldown <= 0 && GameEngine.stage != 0) {
            int delta = Math.min(change, -1);
            this.pendingDelta = delta;
            this.addStat(1, delta);
            int row = this.frame / 13;
            this.animationDone = false;
            if (this.queryValue(1) <= 0) {
                this.action = 4;
                this.setAnimation(row * 13 + 7);
            } else {
                this.action = 2;
                this.setAnimation(row * 13 + 6);
            }
        }
    }

    /**
     * Snaps to the first frame of the last facing row, only when the engine state is 1 and the
     * player is idle.
     */
    protected final void onIdle() {
        if (GameEngine.state == 1 && this.action == 0) {
            this.frame = this.lastDirection * 13;
        }
    }

    protected final void resetFrame() {
        this.frame = (this.frame / 13) * 13;
        this.direction = -1;
    }

    /**
     * With L as attribute 0 plus one, cost is 8L² + 18L + 25: L=1 gives 51, L=2 gives 93.
     */
    public final int getNextLevelCost() {
        int level = this.queryValue(0) + 1;
        return 8 * level * level + 18 * level + 25;
    }

    /**
     * Attribute 1 is set to 0 and refilled through the 9999 energy over the following frames,
     * while cooldown 200 keeps hits away meanwhile.
     */
    public final void resetLife() {
        this.cooldown = 200;
        this.action = 19;
        this.setAnimation(0);
        this.animationDone = false;
        this.lastDirection = 0;
        this.setParam(1, 0);
        this.addEnergy(9999);
        this.restoreMana(9999);
    }

    public final boolean move() {
        // Dying waits for its animation, then revives on the spot if item 17 is held, or switches
        // to action 5 and engine state 58.
        if (this.action == 4) {
            if (this.animationDone) {
                if (this.hasSlot(17, 1)) {
                    this.resetLife();
                    this.consumeSlot(17, 1);
                    GameEngine.queueMessage(ScreenRenderer.resources[52]);
                } else {
                    this.action = 5;
                    GameEngine.state = 58;
                }
                return false;
            }
            this.direction = -1;
            return false;
        }
        // Revives at the home position with attribute 7 cleared, then continues into movement and
        // regeneration this frame.
        if (this.action == 5) {
            this.resetLife();
            this.setParam(7, 0);
            GameEngine.stage = this.homeStage;
            this.posX = this.homeX;
            this.posY = this.homeY;
            GameEngine.state = 70;
        } else if (this.action == 18) {
            if (this.animationDone) {
                this.action = 0;
                // Frame 52 is the animation chosen for kind 4 when Spell.isHealing() is false;
                // finishing it leaves a 40-frame cooldown.
                if (this.frame == 52) {
                    this.cooldown = 40;
                }
                this.turnCount++;
                this.onIdle();
            } else {
                this.direction = -1;
            }
        } else if (this.action == 19) {
            if (this.animationDone) {
                this.action = 0;
                this.setAnimation(0);
                this.onIdle();
            } else {
                this.direction = -1;
            }
        } else if (this.action == 1) {
            if (this.animationDone) {
                if (Spell.isShielding()) {
                    Spell.player.state[6] = Spell.player.state[7];
                }
                this.turnCount++;
                this.action = 0;
                this.onIdle();
            } else if (this.turnCount % 3 == 2) {
                this.direction = this.lastDirection;
            } else {
                this.direction = -1;
            }
            // Targets that are dead or already in action 2, 21 or 22 are skipped, which stops one
            // swing from hitting twice; attacking targets are hit only when a 0 to 100 roll is at
            // most 60.
            for (int idx = 0; idx < GameEngine.objectCount; idx++) {
                if (GameEngine.objects[idx] != this && GameEngine.objects[idx].queryValue(1) > 0 && GameEngine.objects[idx].action != 2 && GameEngine.objects[idx].action != 21 && GameEngine.objects[idx].action != 22 && (GameEngine.objects[idx].action != 1 || GameUtil.randomInRange(0, 100) <= 60L) && SpriteAtlas.collides(this, GameEngine.objects[idx])) {
                    long damage;
                    if (Spell.isHealing()) {
                        GameEngine.objects[idx].action = 22;
                        // When Spell.isHealing() is true, attack is raised by half before defence
                        // is subtracted and the result is scaled by 1.3.
                        damage = (this.queryValue(2) * 15 / 10 - GameEngine.objects[idx].queryValue(3)) * 13 / 10;
                    } else {
                        int blockChance = GameEngine.objects[idx].queryValue(4);
                        long roll;
                        // A roll below blockChance is a block; between blockChance and blockChance
                        // + attr5 * (1000 - blockChance) / 1000 is the +100 branch, e.g. block 200
                        // with attr5 100 covers rolls 200 to 279.
                        if ((roll = GameUtil.randomInRange(0, 1000)) >= blockChance) {
                            if (roll >= blockChance + this.queryValue(5) * (1000 - blockChance) / 1000) {
                                GameEngine.objects[idx].action = 21;
                                damage = (this.queryValue(2) - GameEngine.objects[idx].queryValue(3)) * 13 / 10;
                            } else {
                                GameEngine.objects[idx].action = 22;
                                damage = (this.queryValue(2) - GameEngine.objects[idx].queryValue(3)) * 13 / 10 + 100;
                            }
                        } else {
                            GameEngine.objects[idx].action = 21;
                            // A blocked hit deals the full 1.3 scale only on the third combo step,
                            // half of that otherwise.
                            if (this.turnCount % 3 == 2) {
                                damage = (this.queryValue(2) - GameEngine.objects[idx].queryValue(3)) * 13 / 10;
                            } else {
                                damage = (this.queryValue(2) - GameEngine.objects[idx].queryValue(3)) * 13 / 20;
                            }
                        }
                    }
                    long capped = Math.min(99999L, damage);
                    // Damage is capped at 99999 and raised to at least 2 * attribute 0 + 2, so a
                    // level value of 4 always deals 10 even when defence exceeds attack.
                    long dealt = Math.max(this.queryValue(0) * 2 + 2, capped);
                    if (this.turnCount % 3 == 2) {
                        GameEngine.objects[idx].onHit((int) (-dealt * 3 / 2));
                    } else {
                        GameEngine.objects[idx].onHit((int) (-dealt));
                    }
                }
            }
        } else if (this.action == 2) {
            if (this.animationDone) {
                this.action = 0;
                this.setAnimation((this.frame / 13) * 13);
                this.onIdle();
            } else {
                this.direction = -1;
            }
        } else if (this.action == 11) {
            // Talks to the first living object with a script that lies within 11 plus its radius
            // of the player, then returns to idle this frame.
            for (int idx = 0; idx < GameEngine.objectCount; idx++) {
                if (GameEngine.objects[idx] != this && GameEngine.objects[idx].action != 4 && GameEngine.objects[idx].scriptPos >= 0 && GameUtil.distanceSquared(this.posX, this.posY, GameEngine.objects[idx].posX, GameEngine.objects[idx].posY) <= (11 + GameEngine.objects[idx].radius) * (11 + GameEngine.objects[idx].radius)) {
                    GameEngine.objects[idx].runScript(false);
                    break;
                }
            }
            this.action = 0;
            this.onIdle();
        } else {
            // Any other action, idle included, resets turnCount, ending the combo.
            this.turnCount = 0;
        }
        boolean moved = super.move();
        // Standing idle accrues attr9*1000/attr12 per frame (181 and 600 give 301) and mana
        // attr10*1000/1800 (74 gives 41); moving or busy with no energy sets a delay, e.g. 181
        // gives -1000*9 = -9000.
        if (this.action == 0 && !moved) {
            this.regenTicks += this.queryValue(9) * 1000 / this.queryValue(12);
            this.manaTicks += this.queryValue(10) * 1000 / 1800;
        } else if (this.energy <= 0) {
            this.regenTicks = -1000 * (this.queryValue(9) / 20);
        }
        if (this.energy > 0) {
            // Energy adds attr9*1000/60 per frame on top, e.g. 3016 for 181, about three points
            // each frame.
            this.regenTicks += this.queryValue(9) * 1000 / 60;
        }
        // Whole thousands become points, capped at the missing amount; at full value the energy
        // pool is discarded.
        if (this.regenTicks >= 1000) {
            int gain = this.regenTicks / 1000;
            this.regenTicks %= 1000;
            if (this.queryValue(1) < this.queryValue(9)) {
                this.addStat(1, Math.min(gain, this.queryValue(9) - this.queryValue(1)));
                if (this.energy > 0) {
                    this.energy -= gain;
                }
            } else {
                this.energy = 0;
            }
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.manaTicks >= 1000) {
            // At most one mana point per frame; the remainder carries over.
            this.manaTicks -= 1000;
            this.restoreMana(1);
        }
        return moved;
    }

    /**
     * Levels up while the total reaches the cost, recomputing it each time; e.g. from attr0 0 with
     * 150 experience: 51 leaves 99, 93 leaves 6, then 151 stops, giving two levels.
     */
    public final void gainExp(int amount) {
        if (amount <= 0) {
            return;
        }
        int count = 0;
        if (doubleRewards) {
            amount *= 2;
        }
        byte[] bytes = BitmapFont.encodeNumber(amount);
        GameEngine.queueMessage(BitmapFont.appendSlice(ScreenRenderer.resources[53], bytes, 0, bytes.length));
        int remaining = this.queryValue(7) + amount;
        int need = this.getNextLevelCost();
        for (; need <= remaining; remaining -= need, need = this.getNextLevelCost()) {
            count++;
            this.addStat(0, 1);
        }
        this.setParam(7, remaining);
        if (count > 0) {
            // Each level adds 16, 8, 6 and 9 to attributes 9, 2, 3 and 10, and refills energy and
            // attribute 6.
            this.addStat(9, 16 * count);
            this.addStat(2, 8 * count);
            this.addStat(3, 6 * count);
            this.addStat(10, 9 * count);
            this.addEnergy(9999);
            this.setParam(6, this.queryValue(10));
            this.cooldown = 60;
            byte[] levelData = ScreenRenderer.resources[55];
            byte[] levelBytes = BitmapFont.appendSlice(BitmapFont.encodeNumber(this.queryValue(0) + 1), levelData, 0, levelData.length);
            GameEngine.queueMessage(BitmapFont.appendSlice(ScreenRenderer.resources[54], levelBytes, 0, levelBytes.length));
        }
    }

    /**
     * Applies amount levels directly with the same gains as gainExp, leaving attribute 7
     * unchanged.
     */
    public final void gainBonus(int amount) {
        this.addStat(0, amount);
        this.addStat(9, 16 * amount);
        this.addStat(2, 8 * amount);
        this.addStat(3, 6 * amount);
        this.addStat(10, 9 * amount);
        this.addEnergy(9999);
        this.setParam(6, this.queryValue(10));
        this.cooldown = 60;
        byte[] data = ScreenRenderer.resources[55];
        byte[] levelBytes = BitmapFont.appendSlice(BitmapFont.encodeNumber(this.queryValue(0) + 1), data, 0, data.length);
        GameEngine.queueMessage(BitmapFont.appendSlice(ScreenRenderer.resources[54], levelBytes, 0, levelBytes.length));
    }

    private boolean showsShield() {
        if (this.action == 0 && Spell.isShieldIdle()) {
            return true;
        }
        return false;
    }

    /**
     * Temporarily adds 8 to the frame for alternate walking frames when Spell.isHealing() is true,
     * restoring it at the end so the animation state is unchanged.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        boolean shielded;
        int shift;
        shift = Spell.isHealing() && this.frame / 13 < 4 && this.frame % 13 < 5 ? 1 : 0;
        shielded = this.showsShield();
        if (shift != 0) {
            this.frame += 8;
        }
        if (this.action == 18 && Spell.player.state[0] == 4 && this.timer < 20) {
            SpriteAtlas.drawShadowBar(graphics, this.posX - offsetX, this.posY - offsetY, Math.min(6, this.timer - 5), 2, SpriteAtlas.barColors);
        }
        if (GameEngine.stage == 26) {
            SpriteAtlas.drawFrame(graphics, 50, 0, this.timer, this.posX - offsetX, this.posY - offsetY, 0);
        }
        if (!shielded) {
            super.paint(graphics, offsetX, offsetY);
        } else {
            // Near the end (within 20 of state[5]) the shield blinks every two ticks; its own
            // timer marks animationDone every fourth paint.
            if (Spell.player.state[4] < Spell.player.state[5] - 20 || Clock.ticks % 4 < 2) {
                SpriteAtlas.drawFrame(graphics, 53, 1, this.timer, this.posX - offsetX, this.posY - offsetY, 0);
            }
            this.timer++;
            if (this.timer % 4 == 3) {
                this.animationDone = true;
            }
        }
        if (this.action == 2 && GameEngine.damageDigits != null) {
            // The damage number rises as the hurt animation's timer grows.
            GameEngine.drawDigits(graphics, -this.pendingDelta, this.posX - offsetX, (this.posY - offsetY) - 45 - this.timer, 11, 11, GameEngine.damageDigits, 1, 17);
        }
        if (this.cooldown > 0 || Spell.isHealing()) {
            graphics.setColor(16776960);
            // The clip is reset to 240 by 320 so sparkles can draw outside the sprite's bounds;
            // offsets cycle with Clock.ticks.
            graphics.setClip(0, 0, 240, 320);
            int tick = Clock.ticks;
            drawCrosshair(graphics, this.posX - 8 - offsetX, this.posY - 4 - offsetY, (tick + 4) % 6 - 3);
            drawCrosshair(graphics, this.posX - 4 - offsetX + ((tick + 3) % 10 / 5) * 5, this.posY - 19 - offsetY, (tick + 3) % 5);
            drawCrosshair(graphics, this.posX + 6 - offsetX, this.posY - 7 - offsetY, (tick + 2) % 6 - 3);
            drawCrosshair(graphics, this.posX + 8 - offsetX, this.posY - 23 - offsetY, (tick + 3) % 6 - 3);
            drawCrosshair(graphics, this.posX - 10 - offsetX, this.posY - 26 - offsetY, tick % 6 - 3);
            drawCrosshair(graphics, this.posX + 3 - offsetX - ((tick + 3) % 10 / 5) * 5, this.posY - offsetY, tick % 10 - 5);
        }
        // The post-decrement lowers y by one pixel each paint, so the number drifts upward until
        // the timer runs out.
        if (this.hpGainTimer-- > 0) {
            GameEngine.drawDigits(graphics, this.hpGain, this.hpGainX, this.hpGainY + this.hpGainTimer, 11, 11, GameEngine.hpDigits, 2, 17);
        }
        if (this.mpGainTimer-- > 0) {
            GameEngine.drawDigits(graphics, this.mpGain, this.mpGainX, this.mpGainY + this.mpGainTimer, 11, 11, GameEngine.mpDigits, 2, 17);
        }
        if (shift != 0) {
            this.frame -= 8;
        }
    }
}
