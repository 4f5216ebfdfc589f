/*
 * Runs one game session. It loads a stage from bundled data files, runs the stage's bytecode
 * script, moves and draws the actors, and drives the pause menu, shops, dialogs and save slots as
 * one state machine. The static field state decides what update, draw and handleKey do. Script
 * opcodes, key handlers and tick checks move state between values, and setState also marks
 * ScreenRenderer for a full redraw. loadItemNames and loadMonsters read tables that loadLevel
 * fills, loadLevel needs the sheetSet created by initGame, and loadViewImages needs the TileMap
 * created by enterScreen. Each save slot is four records in the RecordStore "vgm": saveGame writes
 * them, and readSlotHeader, loadObjects and loadEvents read them back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine {
    /**
     * Set of indexes gathered while a level loads. It holds the id list at the head of the stage
     * block in /s.dat, the first byte of each chosen monster record, and fixed ids added at the
     * end of loadLevel. It is cleared when the pause menu opens and dropped by unloadLevel.
     */
    public static BitArray sheetSet;
    /**
     * Marks which of the 32 monster records in /p.dat the stage's spawn list uses. loadLevel
     * builds it, and loadMonsters consumes it and then releases it.
     */
    public static BitArray monsterSet;
    /**
     * Three bytes per spawn entry read from /s.dat. Bytes 0 and 2 are copied from the file. Byte 1
     * is overwritten with the compact index of the entry's monster record, counted in 28-byte
     * records of monsterRecords.
     */
    public static byte[] spawnKinds;
    /**
     * Four bytes per stage event read from /s.dat; runEvent reads only bytes 2 and 3 of an entry.
     */
    public static byte[] eventTable;
    /**
     * Item codes listed by the stage. runEvent treats codes of 128 and up as energy or mana
     * refills and lower codes as inventory ids; stageItemNames holds a name at the same index.
     */
    public static byte[] stageItems;
    /**
     * Category tab shown in the item and shop lists, 0 to 7; categoryOf turns it into the item
     * category that the range searches use.
     */
    private int subIndex;
    /**
     * Bag or shop index of the first entry in the current tab, or -1 when the tab has no entries.
     */
    private int firstVisible;
    /**
     * Exclusive end of the current tab's range, or -1 for an empty tab, so the "lastVisible > 0"
     * tests in handleKey also mean "tab not empty".
     */
    private int lastVisible;
    /**
     * Names for stageItems at matching indexes, filled by loadItemNames.
     */
    private static byte[][] stageItemNames;
    /**
     * After script opcode 31: three bytes per shop entry, the item id and then a big-endian price.
     * Opcode 52 reuses the field as a plain byte list for TileMap.loadMarkers.
     */
    public static byte[] slotData;
    /**
     * Two text arrays per shop entry, the name at 2*i and the description at 2*i+1, read from
     * /gs.dat beside slotData.
     */
    private byte[][] slotChunks;
    /**
     * 28 bytes per distinct monster used by the stage, stored in ascending monster id order, which
     * is the order of the compact indexes in spawnKinds.
     */
    public static byte[] monsterRecords;
    /**
     * Actor slots, created by script opcodes or by loadObjects. The first objectCount entries are
     * the active ones that update moves and sortObjects keeps; later slots wait to be activated.
     */
    public static ActorBase[] objects;
    public static int objectCount;
    /**
     * Selects the branch taken by update, draw and handleKey. setState also raises
     * ScreenRenderer.dirty, while the many direct assignments to this field leave the redraw flag
     * alone.
     */
    public static int state;
    /**
     * Set by script opcode 35, stored in the slot header and passed to TileMap.loadMarkers when
     * the pause menu or opcode 52 loads markers.
     */
    private byte mode;
    /* Two-bit status fields */
    private static byte[] questStates = new byte[7];
    /**
     * 24 one-bit flags, eight per byte. Flag 0 is set by applyStage and cleared by applyPending,
     * and it marks that a return to the saved stage is due.
     */
    private static byte[] flagBits = new byte[3];
    /**
     * Tile map of the current stage; it is created on the first enterScreen and then reused across
     * stages.
     */
    private TileMap screen;
    /**
     * Stage property read from /s.dat. When set, key 4 talks instead of attacking, spells and
     * quick item 3 are blocked, only actors past objectCount run step, and the combat digit images
     * and extra sheet ids are not loaded.
     */
    private boolean peaceful;
    /**
     * Tile column and row read from the stage block; applyStage copies them into savedCol and
     * savedRow as the place to come back to.
     */
    private static byte returnCol;
    private static byte returnRow;
    /**
     * Return point used by applyPending: the stage number, that stage's name text, and the tile
     * column and row. All four are written into the save header.
     */
    private static byte savedStage;
    private static byte[] savedStageName;
    private static byte savedCol;
    private static byte savedRow;
    /**
     * Stage bytecode run by runScript from scriptPos. Operands follow each opcode inline, and
     * two-byte values are big-endian.
     */
    private byte[] script;
    /**
     * Event bytecode of the stage. saveGame walks it to store the byte after each opcode 14, and
     * loadEvents writes those bytes back to the same positions.
     */
    public static byte[] eventData;
    /**
     * Stage text strings, each stored as two bytes per character. Entry 0 also serves as the stage
     * name kept in save chunk 0 and in savedStageName.
     */
    public static byte[][] messages;
    /**
     * In dialog states, the wrapped text lines. While the pause menu is open, title and
     * description pairs with two entries per active quest. A null value tells update that the
     * pause menu data still needs loading.
     */
    public byte[][] menuItems;
    /**
     * Wrapped lines of the highlighted quest's description, prefixed with resource 36 and wrapped
     * to 132 pixels.
     */
    private byte[][] subItems;
    /**
     * Dialog style code. In draw, the low byte chooses a portrait (255 means none) and bit 0x100
     * moves the portrait to x 240. handleKey and update compare the whole value with fixed codes
     * to decide how and when the dialog closes.
     */
    public int menuType;
    /**
     * Two text arrays per item, in itemData order: the name at 2*i and the description at 2*i+1.
     */
    private byte[][] itemNames;
    /**
     * One record per distinct owned or equipped item. Bytes: [0] effect count, [1]
     * level-requirement count, [2] category, [3..4] big-endian price, then three bytes per effect
     * (stat code, value high, value low), then two bytes per requirement.
     */
    private byte[][] itemData;
    /**
     * One byte per equipment category 4 to 8 (index 0 to 4): the 1-based itemData index of the
     * equipped item, or 0 when the slot is empty.
     */
    private byte[] equipSlots;
    /**
     * For each bag position, the index into itemData of that position's item, so the names and
     * records can be reached from a bag row.
     */
    private byte[] itemIndex;
    /**
     * Charge of the three spells. Each gameplay frame adds 1 up to 1000, and a successful
     * castSpell resets the slot to 0.
     */
    private int[] counters;
    /**
     * Row count of the current list or dialog. In state 65 it is reused as the screen y of an
     * effect, with cursor as the x.
     */
    public int menuSize;
    /**
     * Current row, tab or dialog line. Its meaning depends on state: pause tab 0 to 5, first shown
     * dialog line, or bag index.
     */
    public int cursor;
    /**
     * First row shown by the three-row lists and the quest list.
     */
    private int scrollOffset;
    /**
     * Result of the last yes/no dialog (types 5 and 7): 0 after key 9, 1 after key 10.
     */
    public static byte lastChoice;
    /**
     * Index into messages shown as a header during gameplay; update resets it to -1 at the start
     * of each gameplay frame.
     */
    public static int activeIndex = -1;
    /**
     * Highlighted row in the choice popups drawn by drawChoices and drawSlotList.
     */
    private int selection;
    /**
     * Number of selectable rows in options; an extra entry at this index, when present, is the
     * popup's title.
     */
    private int optionCount;
    private byte[][] options;
    /**
     * Highlighted row in labels lists, the buy list and the equipment item list.
     */
    private int optionIndex;
    /**
     * Number of rows in labels, or the number of items in the equipment category list.
     */
    private int optionSize;
    private byte[][] labels;
    /**
     * Chosen quantity in the quantity dialogs. In the equipment item list it is instead the first
     * bag index of the category.
     */
    private int firstValue;
    /**
     * Largest allowed quantity, except in buy state 44, where it holds the total price plus one.
     */
    private int maxValue;
    /**
     * Read position in script; it is public static so other classes can read or reset it.
     */
    public static int scriptPos;
    /**
     * First used as a counter of distinct monsters while loadLevel sorts spawns, then overwritten
     * with the tile map index passed to TileMap.loadLevel.
     */
    private int mapIndex;
    /**
     * Index of the stage block in /s.dat; loadLevel skips the blocks before it.
     */
    public static int stage;
    /**
     * Ring buffer positions over the seven entries of messageQueue. head == tail means empty, and
     * one entry always stays unused, so at most six messages wait.
     */
    private static int queueHead;
    private static int queueTail;
    public static byte[][] messageQueue;
    /**
     * Frame timer of the head message. Positive values run the bottom banner and count down.
     * Negative values show a centered box and count up. After each message it restarts at 16.
     */
    private static byte messageTimer = 12;
    public byte[] message;
    public static Image hudBar;
    public static Image[] hudIcons;
    public static Image[] uiImages;
    public Image portrait;
    public static Image digitImage;
    public static Image costDigits;
    public static Image largeCostDigits;
    public static Image hpDigits;
    public static Image mpDigits;
    public static Image damageDigits;
    /**
     * Actor the camera centres on in centerView and eases toward in state 2.
     */
    public static ActorBase focusObject;
    public static PlayerUnit hero;
    /**
     * Enemy whose health bar drawHud shows. It is never removed by sortObjects, and it is set by
     * the first opcode 33 enemy or by a loaded save.
     */
    public static Enemy mainMonster;
    /**
     * Set just before a menu save; saveGame clears it and refreshes the canvas only after a
     * successful write.
     */
    public boolean pendingSave = false;
    /**
     * Tells drawMap to repaint only the minimap on frames where no full redraw is pending.
     */
    private boolean needsRedraw;
    /**
     * Animation counter increased once per full menu redraw and passed to the scrolling text
     * calls; pause tab changes reset it to 0.
     */
    public static int frame = 0;

    /**
     * Applies a pickup event from eventTable and queues a notice. When byte 2 of the entry is 0,
     * byte 3 is an unsigned gold amount; for example, 0x96 adds 150 gold. Otherwise, byte 2 is the
     * amount and byte 3 indexes stageItems, whose code selects the effect.
     */
    public static void runEvent(int eventIndex) {
        if (GameEngine.eventTable[eventIndex * 4 + 2] == 0) {
            int amount = GameEngine.eventTable[eventIndex * 4 + 3] & 255;
            GameEngine.hero.gold += amount;
            byte[] bs = BitmapFont.encodeNumber(amount);
            // The gold notice nests resource 19, the amount digits, and the first four bytes of
            // resource 20.
            GameEngine.queueMessage(BitmapFont.appendSlice(
                    BitmapFont.appendSlice(ScreenRenderer.resources[19], bs, 0, bs.length),
                    ScreenRenderer.resources[20], 0, 4));
            return;
        }
        int id = GameEngine.eventTable[eventIndex * 4 + 2] & 255;
        int kind = GameEngine.eventTable[eventIndex * 4 + 3] & 255;
        int code;
        // Codes 130 and up refill mana by the amount, and codes 128 and 129 refill energy. Neither
        // branch queues text here; the hero's gain display is triggered instead.
        if ((code = GameEngine.stageItems[kind] & 255) >= 130) {
            GameEngine.hero.restoreMana(id);
            GameEngine.hero.showMpGain(id);
            return;
        }
        if (code >= 128) {
            GameEngine.hero.addEnergy(id);
            GameEngine.hero.showHpGain(id);
            return;
        }
        // Lower codes are inventory ids. addSlot's return value becomes the count in the message,
        // which nests resource 19, the amount, the item name, resource 21 and that count.
        byte[] countText = BitmapFont.encodeNumber(GameEngine.hero.addSlot(code, id));
        byte[] withSuffix = BitmapFont.appendSlice(ScreenRenderer.resources[21], countText, 0,
                countText.length);
        byte[] withName = BitmapFont.appendSlice(GameEngine.stageItemNames[kind], withSuffix, 0,
                withSuffix.length);
        byte[] withAmount = BitmapFont.appendSlice(BitmapFont.encodeNumber(id), withName, 0,
                withName.length);
        GameEngine.queueMessage(BitmapFont.appendSlice(ScreenRenderer.resources[19], withAmount, 0,
                withAmount.length));
    }

    public static void queueMessage(byte[] message) {
        // The queue is full when tail sits one step behind head modulo 7, and a message arriving
        // then is dropped. Example: head 0, tail 6 gives (6 + 1) % 7 = 0, so the message is
        // discarded.
        if (GameEngine.queueHead != (GameEngine.queueTail + 1) % 7) {
            GameEngine.messageQueue[GameEngine.queueTail] = message;
            GameEngine.queueTail = (GameEngine.queueTail + 1) % 7;
        }
    }

    /**
     * Draws the head message once per call and advances its timer. A positive timer shows a bottom
     * banner that slides up while the timer falls from 16 to 12 and then holds. A timer of 0 or
     * below shows a centered box. The head is removed when the timer reaches 0.
     */
    private static void drawMessage(Graphics g) {
        if (GameEngine.queueHead != GameEngine.queueTail) {
            if (GameEngine.messageTimer > 0) {
                // Hidden rows of the 22-pixel banner: timer 16 gives (4 * 22) / 5 = 17, timer 14
                // gives 8, and timer 12 or below gives 0, so the banner is fully shown.
                int max = Math.max(0, (GameEngine.messageTimer - 12) * 22 / 5);
                g.setClip(0, 261 + max, 240, 22 - max);
                ScreenRenderer.drawFrame(g, 0, 261 + max, 240, 22, 5787514);
                // Messages that start with resource 22 are drawn with the gradient colors; all
                // others are drawn in plain white.
                if (BitmapFont.startsWith(GameEngine.messageQueue[GameEngine.queueHead],
                        ScreenRenderer.resources[22])) {
                    BitmapFont.drawTextWithColor(g,
                            GameEngine.messageQueue[GameEngine.queueHead], 120, 267 + max,
                            ScreenRenderer.gradientTopColors, 2);
                } else {
                    g.setColor(16777215);
                    BitmapFont.drawTextWithColor(g,
                            GameEngine.messageQueue[GameEngine.queueHead], 120, 267 + max, null,
                            2);
                }
            } else {
                g.setClip(0, 0, 240, 283);
                // The box width is the text width plus 12, and at least 68. The length is shifted
                // right by one because text arrays store two bytes per character.
                int max = Math.max(68, 12 + BitmapFont
                        .measureWidth(GameEngine.messageQueue[GameEngine.queueHead], 0,
                                GameEngine.messageQueue[GameEngine.queueHead].length >> 1));
                ScreenRenderer.drawDialog(g, (240 - max) / 2, 126, max, 31, 5787514);
                g.setClip(0, 0, 240, 283);
                BitmapFont.drawTextWithColor(g,
                        GameEngine.messageQueue[GameEngine.queueHead], 120, 136,
                        ScreenRenderer.gradientTopColors, 2);
            }
            // Positive timers count down and negative ones count up, so both reach 0. A message
            // queued after opcode 25 set the timer to -30 stays in the centered box for 30 calls.
            GameEngine.messageTimer += GameEngine.messageTimer > 0 ? -1 : 1;
            if (GameEngine.messageTimer == 0) {
                GameEngine.messageQueue[GameEngine.queueHead] = null;
                GameEngine.queueHead = (GameEngine.queueHead + 1) % 7;
                // The next message starts at 16, so it slides in from the 17-row offset instead of
                // appearing at once.
                GameEngine.messageTimer = 16;
            }
        }
    }

    /**
     * Reads save chunk 1 (record 2 + 4 * slotIndex) into flags, quest states, spell counters,
     * stage, mode and the return point. Returns false when the store holds fewer than four records
     * per slot up to this one, or when the read throws. The byte layout must mirror chunk 1 as
     * saveGame writes it.
     */
    public final boolean readSlotHeader(int slotIndex) {
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore("vgm", true);
            if (store.getNumRecords() < (slotIndex + 1) * 4) {
                store.closeRecordStore();
                return false;
            }
            record = store.getRecord(2 + slotIndex * 4);
            store.closeRecordStore();
        } catch (Exception ignored) {
            return false;
        }
        int pos = 0;
        for (int k = 0; k < 3; ++k) {
            GameEngine.flagBits[k] = record[pos++];
        }
        // Byte 3 is objectCount, which is read directly on the next line, so the cursor only steps
        // over it.
        ++pos;
        GameEngine.objectCount = record[3];
        for (int k = 0; k < 7; ++k) {
            GameEngine.questStates[k] = record[pos++];
        }
        // Counters are stored as unsigned 16-bit big-endian values, two bytes each.
        this.counters = new int[3];
        for (int k = 0; k < 3; ++k) {
            this.counters[k] = GameUtil.readShortAt(record, pos);
            pos += 2;
        }
        GameEngine.stage = GameUtil.readShortAt(record, pos);
        pos += 2;
        this.mode = record[pos++];
        GameEngine.savedCol = record[pos++];
        GameEngine.savedRow = record[pos++];
        GameEngine.savedStage = record[pos++];
        byte len;
        // A zero name length leaves savedStageName with whatever value it already had.
        if ((len = record[pos++]) > 0) {
            GameEngine.savedStageName = new byte[len];
            System.arraycopy(record, pos, GameEngine.savedStageName, 0, len);
        }
        return true;
    }

    /**
     * Rebuilds the actor array from chunk 2 (record 3 + 4 * slotIndex). The record holds a length
     * byte, then a tag per slot (0 empty, 1 PlayerUnit, 2 Enemy, 3 Signpost) followed by that
     * actor's own bytes, then the focus, hero and main-monster indexes (negative for none), then
     * the Spell data. Returns silently when the record cannot be read.
     */
    public static void loadObjects(int slotIndex) {
        byte[] record;
        try {
            RecordStore store;
            record = (store = RecordStore.openRecordStore("vgm", true))
                    .getRecord(3 + slotIndex * 4);
            store.closeRecordStore();
        } catch (Exception ignored) {
            return;
        }
        int pos = 1;
        // The array keeps its saved length, so empty slots stay null.
        GameEngine.objects = new ActorBase[record[0]];
        for (int k = 0; k < GameEngine.objects.length; ++k) {
            byte kind;
            // A tag outside 1 to 3 leaves the slot null and consumes only the tag byte.
            if ((kind = record[pos++]) != 0) {
                if (kind == 1) {
                    GameEngine.objects[k] = new PlayerUnit(false);
                    // readState returns the offset just past the actor's bytes, so entries must be
                    // parsed in slot order.
                    pos = GameEngine.objects[k].readState(record, pos);
                } else if (kind == 2) {
                    GameEngine.objects[k] = new Enemy(false);
                    pos = GameEngine.objects[k].readState(record, pos);
                } else if (kind == 3) {
                    GameEngine.objects[k] = new Signpost(false);
                    pos = GameEngine.objects[k].readState(record, pos);
                }
            }
        }
        byte focusIndex;
        if ((focusIndex = record[pos++]) >= 0) {
            GameEngine.focusObject = GameEngine.objects[focusIndex];
        }
        byte heroIndex;
        // Restoring the hero also moves focus to the hero, whatever focus index was stored.
        if ((heroIndex = record[pos++]) >= 0) {
            GameEngine.hero = (PlayerUnit) GameEngine.objects[heroIndex];
            if (GameEngine.focusObject != GameEngine.hero) {
                GameEngine.focusObject = GameEngine.hero;
            }
        }
        byte monsterIndex;
        if ((monsterIndex = record[pos++]) >= 0) {
            GameEngine.mainMonster = (Enemy) GameEngine.objects[monsterIndex];
        }
        // Spell data starts right after the three index bytes, matching where saveGame calls
        // Spell.save.
        Spell.load(pos, record);
    }

    /**
     * Restores event bytes from chunk 3 (record 4 + 4 * slotIndex): a count byte, then entries of
     * a big-endian offset and one byte, written to eventData at offset + 1. Example: the entry 00
     * 2A 05 sets eventData[43] to 5. Must run after loadLevel has created eventData.
     */
    public static void loadEvents(int slotIndex) {
        byte[] record;
        try {
            RecordStore store;
            record = (store = RecordStore.openRecordStore("vgm", true))
                    .getRecord(4 + slotIndex * 4);
            store.closeRecordStore();
        } catch (Exception ignored) {
            return;
        }
        int pos = 1;
        for (int k = 0; k < record[0]; ++k) {
            GameEngine.eventData[GameUtil.readShortAt(record, pos) + 1] = record[pos + 2];
            pos += 3;
        }
    }

    public final void centerView() {
        // Needs both screen and focusObject to be set, so it is usable only after enterScreen and
        // an actor load.
        this.screen.centerOn(GameEngine.focusObject.posX, GameEngine.focusObject.posY);
    }

    /**
     * Writes a slot as four records: chunk 0 holds level and name, chunk 1 the header, chunk 2 the
     * actors, and chunk 3 the saved event bytes. Sets message to resource 24 on success or
     * resource 23 when the store throws, and returns the matching boolean.
     */
    private boolean saveGame(int slotIndex) {
        byte[][] chunks;
        (chunks = new byte[4][])[0] = new byte[2 + GameEngine.messages[0].length];
        // Chunk 0 holds the hero's queryValue(0) as one byte, the name length, then the stage name
        // messages[0]; Clock.encodeSlot receives the same values.
        chunks[0][0] = (byte) GameEngine.hero.queryValue(0);
        chunks[0][1] = (byte) GameEngine.messages[0].length;
        System.arraycopy(GameEngine.messages[0], 0, chunks[0], 2,
                GameEngine.messages[0].length);
        Clock.encodeSlot(chunks[0][0], GameEngine.messages[0], slotIndex);
        // Chunk 1 size: 3 flag bytes, 1 objectCount byte, 7 quest bytes, 6 counter bytes, 2 stage
        // bytes, and the mode, column, row and stage bytes, plus a length byte and the name. A
        // 10-byte name gives 34 bytes.
        chunks[1] = new byte[7 + GameEngine.questStates.length + 2 *
                this.counters.length + GameEngine.flagBits.length +
                (GameEngine.savedStageName == null ? 1 : GameEngine.savedStageName.length + 1)];
        int pos = 0;
        for (int k = 0; k < GameEngine.flagBits.length; ++k) {
            chunks[1][pos++] = GameEngine.flagBits[k];
        }
        chunks[1][pos++] = (byte) GameEngine.objectCount;
        for (int k = 0; k < GameEngine.questStates.length; ++k) {
            chunks[1][pos++] = GameEngine.questStates[k];
        }
        for (int k = 0; k < this.counters.length; ++k) {
            chunks[1][pos++] = (byte) (this.counters[k] >> 8);
            chunks[1][pos++] = (byte) this.counters[k];
        }
        chunks[1][pos++] = (byte) (GameEngine.stage >> 8);
        chunks[1][pos++] = (byte) GameEngine.stage;
        chunks[1][pos++] = this.mode;
        chunks[1][pos++] = GameEngine.savedCol;
        chunks[1][pos++] = GameEngine.savedRow;
        chunks[1][pos++] = GameEngine.savedStage;
        if (GameEngine.savedStageName != null) {
            chunks[1][pos++] = (byte) GameEngine.savedStageName.length;
            System.arraycopy(GameEngine.savedStageName, 0, chunks[1], pos,
                    GameEngine.savedStageName.length);
        } else {
            // No name: a single zero length byte ends the chunk, and pos does not need to move.
            chunks[1][pos] = 0;
        }
        // The actor area holds one length byte, one tag byte per empty slot, and getDataSize bytes
        // per actor; the three index bytes and Spell.totalSize are added below.
        int size = 1;
        for (int k = 0; k < GameEngine.objects.length; ++k) {
            if (GameEngine.objects[k] == null) {
                ++size;
            } else {
                size += GameEngine.objects[k].getDataSize();
            }
        }
        chunks[2] = new byte[size + 3 + Spell.totalSize()];
        int objPos = 0;
        int indexFocus = -1;
        int indexHero = -1;
        int indexMain = -1;
        // An object equal to mainMonster is not tested against focusObject or hero, so it can only
        // fill indexMain.
        for (int k = 0; k < GameEngine.objects.length; ++k) {
            if (GameEngine.objects[k] != null) {
                if (indexMain == -1 && GameEngine.objects[k] == GameEngine.mainMonster) {
                    indexMain = k;
                } else {
                    if (indexFocus == -1 && GameEngine.objects[k] == GameEngine.focusObject) {
                        indexFocus = k;
                    }
                    if (indexHero == -1 && GameEngine.objects[k] == GameEngine.hero) {
                        indexHero = k;
                    }
                }
            }
        }
        chunks[2][objPos++] = (byte) GameEngine.objects.length;
        for (int k = 0; k < GameEngine.objects.length; ++k) {
            if (GameEngine.objects[k] == null) {
                chunks[2][objPos++] = 0;
            } else {
                // writeState returns the next free offset. Its output must begin with the tag byte
                // that loadObjects reads.
                objPos = GameEngine.objects[k].writeState(chunks[2], objPos);
            }
        }
        chunks[2][objPos++] = (byte) indexFocus;
        chunks[2][objPos++] = (byte) indexHero;
        chunks[2][objPos++] = (byte) indexMain;
        Spell.save(objPos, chunks[2]);
        // First pass: counts opcode 14 in eventData by skipping each opcode's operand bytes.
        // Opcode 0 skips 4 bytes; opcodes 1, 9, 19, 20, 24 and 32 skip 1; opcodes 2, 5, 10, 16, 17
        // and 31 skip 2; opcodes 11 and 23 skip 3; opcode 14 skips 1; all others skip none. The
        // second pass must use the same lengths so the positions match.
        int waitCount = 0;
        for (int k = 0; k < GameEngine.eventData.length; ++k) {
            switch (GameEngine.eventData[k]) {
                case 0:
                    k += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 32:
                    ++k;
                    break;
                case 2:
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    k += 2;
                    break;
                case 11:
                case 23:
                    k += 3;
                    break;
                case 14:
                    ++waitCount;
                    ++k;
                    break;
                default:
                    break;
            }
        }
        // Three bytes per opcode 14: the big-endian position of the opcode and the byte after it.
        // loadEvents writes that byte back at position + 1.
        chunks[3] = new byte[1 + waitCount * 3];
        chunks[3][0] = (byte) waitCount;
        int w = 1;
        for (int k = 0; k < GameEngine.eventData.length; ++k) {
            switch (GameEngine.eventData[k]) {
                case 0:
                    k += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 32:
                    ++k;
                    break;
                case 2:
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    k += 2;
                    break;
                case 11:
                case 23:
                    k += 3;
                    break;
                case 14:
                    chunks[3][w++] = (byte) (k >> 8);
                    chunks[3][w++] = (byte) k;
                    chunks[3][w++] = GameEngine.eventData[++k];
                    break;
                default:
                    break;
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("vgm", true);
            // When the store has fewer records than this slot needs, the four chunks are appended
            // and take the next free ids. Those ids are this slot's only when the store holds
            // exactly slotIndex * 4 records. Otherwise, ids slotIndex * 4 + 1 through + 4 are
            // overwritten in place.
            if (store.getNumRecords() < (slotIndex + 1) * chunks.length) {
                for (int k = 0; k < chunks.length; ++k) {
                    store.addRecord(chunks[k], 0, chunks[k].length);
                }
            } else {
                for (int k = 0; k < chunks.length; ++k) {
                    store.setRecord(slotIndex * chunks.length + k + 1,
                            chunks[k], 0, chunks[k].length);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {
            // If opening the store failed, store is still null; the resulting exception is
            // swallowed by the inner catch.
            try {
                store.closeRecordStore();
            } catch (Exception notOpen) {
            }
            this.message = ScreenRenderer.resources[23];
            return false;
        }
        // The canvas refresh happens only for saves started from the save menu, which set
        // pendingSave first.
        if (this.pendingSave) {
            this.pendingSave = false;
            XConnection.canvas.refresh();
        }
        this.message = ScreenRenderer.resources[24];
        return true;
    }

    /**
     * Loads the images shared by every stage and creates a fresh 128-bit sheetSet: the HUD bar
     * from atlas 1, seven icons from group 10, four UI images from group 11, and digits from group
     * 3. A fresh start also clears the spell counters and selects stage 0.
     */
    public final void initGame(boolean freshStart) {
        GameEngine.sheetSet = new BitArray(128);
        GameEngine.hudBar = SpriteAtlas.loadImage(1, 0);
        GameEngine.hudIcons = new Image[7];
        for (int k = 0; k < GameEngine.hudIcons.length; ++k) {
            GameEngine.hudIcons[k] = SpriteAtlas.loadImage(10, k);
        }
        GameEngine.uiImages = new Image[4];
        for (int k = 0; k < GameEngine.uiImages.length; ++k) {
            GameEngine.uiImages[k] = SpriteAtlas.loadImage(11, k);
        }
        GameEngine.digitImage = SpriteAtlas.loadImage(3, 0);
        if (freshStart) {
            this.counters = new int[3];
            GameEngine.stage = 0;
        }
    }

    public static int getQuestState(int bitIndex) {
        // Two bits per quest: byte bitIndex / 4, shifted by (bitIndex % 4) * 2. Example: quest 5
        // reads bits 2 and 3 of byte 1, giving 0 to 3.
        return GameEngine.questStates[bitIndex / 4] >>> bitIndex % 4 * 2 & 3;
    }

    private static void setQuestState(int bitIndex, int value) {
        // OR with the mask sets both bits, subtracting the mask clears them, and adding value <<
        // shift writes the new value. Example: byte 0b0100 (quest 5 = 1) set to 2 gives 0b1100 -
        // 0b1100 + 0b1000 = 0b1000. Values outside 0 to 3 carry into the neighbouring quest.
        GameEngine.questStates[bitIndex / 4] = (byte) ((GameEngine.questStates[bitIndex / 4] |
                3 << bitIndex % 4 * 2) - (3 << bitIndex % 4 * 2) +
                (value << bitIndex % 4 * 2));
    }

    public static int getFlag(int bitIndex) {
        // Byte bitIndex / 8, bit bitIndex % 8; for example, flag 10 is bit 2 of byte 1.
        return GameEngine.flagBits[bitIndex / 8] >>> bitIndex % 8 & 1;
    }

    private static void setFlag(int bitIndex, int value) {
        // Only a value of 1 sets the flag; any other value clears it.
        if (value == 1) {
            GameEngine.flagBits[bitIndex / 8] |= 1 << bitIndex % 8;
        } else {
            GameEngine.flagBits[bitIndex / 8] &= ~(1 << bitIndex % 8);
        }
    }

    /**
     * Copies the 28-byte records of the monsters marked in monsterSet from /p.dat into
     * monsterRecords, in ascending id order, which matches the compact indexes loadLevel assigned.
     * Each record's first byte is also added to sheetSet. Does nothing when the stage has no spawn
     * list.
     */
    public final void loadMonsters() {
        if (GameEngine.spawnKinds == null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/p.dat"));
            int pos = 0;
            for (int k = 0; k < 32; ++k) {
                if (GameEngine.monsterSet.getBit(k)) {
                    for (int j = 0; j < 28; ++j) {
                        GameEngine.monsterRecords[pos] = stream.readByte();
                        if (j == 0) {
                            GameEngine.sheetSet.setBit(GameEngine.monsterRecords[pos]);
                        }
                        ++pos;
                    }
                    // Stops reading once every distinct record has been copied, without scanning
                    // the rest of the 32.
                    if (pos == GameEngine.monsterRecords.length) {
                        break;
                    }
                } else {
                    stream.skip(28L);
                }
            }
            stream.close();
            // monsterSet is released here, so it must be rebuilt by loadLevel before the next
            // call.
            GameEngine.monsterSet = null;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads this stage's block from /s.dat. The header is a count and 16-bit block sizes, and the
     * earlier blocks are skipped. The block holds: sheet ids, spawn entries, stage items, events,
     * tile map index, music number, peaceful flag, return column and row, script, event data and
     * texts. Any read failure is swallowed, leaving fields as far as reading got.
     */
    public final void loadLevel() {
        try {
            DataInputStream stream;
            int count;
            int[] sizes = new int[count =
                    GameUtil.readUByte(stream = new DataInputStream(this.getClass()
                            .getResourceAsStream("/s.dat")))];
            for (int k = 0; k < count; ++k) {
                sizes[k] = GameUtil.readUShort(stream);
            }
            for (int k = 0; k < GameEngine.stage; ++k) {
                stream.skip(sizes[k]);
            }
            // The leading list of ids goes straight into sheetSet, which initGame must already
            // have created.
            byte flagCount = stream.readByte();
            for (int k = 0; k < flagCount; ++k) {
                GameEngine.sheetSet.setBit(stream.readByte());
            }
            byte chunkCount;
            if ((chunkCount = stream.readByte()) > 0) {
                GameEngine.spawnKinds = new byte[chunkCount * 3];
                // (monster id, entry) pairs, sorted below by id; the monster id is the middle byte
                // of each three-byte spawn entry.
                int[] pairs = new int[(chunkCount + 1) * 2];
                for (int k = 0; k < chunkCount; ++k) {
                    GameEngine.spawnKinds[k * 3] = stream.readByte();
                    pairs[k * 2] = stream.readByte();
                    pairs[k * 2 + 1] = k;
                    GameEngine.spawnKinds[k * 3 + 2] = stream.readByte();
                }
                // bubble sort of (key, index) pairs; the last pair is swap space
                for (int k = 0; k < chunkCount; ++k) {
                    for (int j = chunkCount - 1; j > k; --j) {
                        if (pairs[j * 2] < pairs[(j - 1) * 2]) {
                            pairs[chunkCount * 2] = pairs[j * 2];
                            pairs[chunkCount * 2 + 1] = pairs[j * 2 + 1];
                            pairs[j * 2] = pairs[(j - 1) * 2];
                            pairs[j * 2 + 1] = pairs[(j - 1) * 2 + 1];
                            pairs[(j - 1) * 2] = pairs[chunkCount * 2];
                            pairs[(j - 1) * 2 + 1] = pairs[chunkCount * 2 + 1];
                        }
                    }
                }
                // After sorting, equal ids sit together, so each new id raises the compact index.
                // Example: ids 5, 2, 5 sort to 2, 5, 5. Entry 1 gets index 0, entries 0 and 2 get
                // index 1, and monsterRecords gets 2 * 28 = 56 bytes.
                this.mapIndex = 0;
                GameEngine.monsterSet = new BitArray(32);
                GameEngine.monsterSet.setBit(pairs[0]);
                GameEngine.spawnKinds[pairs[1] * 3 + 1] = (byte) this.mapIndex;
                for (int k = 1; k < chunkCount; ++k) {
                    if (pairs[k * 2] != pairs[(k - 1) * 2]) {
                        GameEngine.monsterSet.setBit(pairs[k * 2]);
                        ++this.mapIndex;
                    }
                    GameEngine.spawnKinds[pairs[k * 2 + 1] * 3 + 1] = (byte) this.mapIndex;
                }
                GameEngine.monsterRecords = new byte[(this.mapIndex + 1) * 28];
            }
            byte recordCount;
            if ((recordCount = stream.readByte()) > 0) {
                GameEngine.stageItems = new byte[recordCount];
                GameEngine.stageItemNames = new byte[recordCount][];
                for (int k = 0; k < recordCount; ++k) {
                    GameEngine.stageItems[k] = stream.readByte();
                }
            }
            byte eventCount;
            if ((eventCount = stream.readByte()) > 0) {
                GameEngine.eventTable = new byte[eventCount * 4];
                for (int k = 0; k < eventCount * 4; ++k) {
                    GameEngine.eventTable[k] = stream.readByte();
                }
            }
            // mapIndex is repurposed here as the tile map index that enterScreen passes to
            // TileMap.
            this.mapIndex = stream.readByte() & 0xFF;
            // The music file is named by a signed byte; a byte of 7 gives "/7.mid".
            Clock.musicPath = new StringBuffer().append("/").append(stream.readByte()).append(".mid").toString();
            this.peaceful = stream.readBoolean();
            GameEngine.returnCol = stream.readByte();
            GameEngine.returnRow = stream.readByte();
            this.script = new byte[stream.readInt()];
            stream.readFully(this.script);
            GameEngine.eventData = new byte[stream.readInt()];
            stream.readFully(GameEngine.eventData);
            int msgCount;
            GameEngine.messages = new byte[msgCount = GameUtil.readUByte(stream)][];
            for (int k = 0; k < msgCount; ++k) {
                // The stored length counts 16-bit units, so each text takes twice that many bytes.
                GameEngine.messages[k] = new byte[stream.readShort() * 2];
                stream.readFully(GameEngine.messages[k]);
            }
            stream.close();
            System.gc();
        } catch (Exception ignored) {
        }
        // Fixed sheet ids: 50 for stage 26, and 48, 51, 52, 53 and 104 for every non-peaceful
        // stage.
        if (GameEngine.stage == 26) {
            GameEngine.sheetSet.setBit(50);
        }
        if (!this.peaceful) {
            GameEngine.sheetSet.setBit(48);
            GameEngine.sheetSet.setBit(51);
            GameEngine.sheetSet.setBit(53);
            GameEngine.sheetSet.setBit(52);
            GameEngine.sheetSet.setBit(104);
        }
    }

    /**
     * Fills stageItemNames from /gs.dat. The file starts with a count; each record has 2 price
     * bytes, then a name and a description, each preceded by a 16-bit length in two-byte units.
     * The next stageItems entry is matched only on equality, so stageItems must list ascending ids
     * for every name to be found.
     */
    public final void loadItemNames() {
        if (GameEngine.stageItems == null) {
            return;
        }
        try {
            DataInputStream stream;
            int count =
                    (stream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/gs.dat"))).readByte() & 255;
            int idx = 0;
            for (int k = 0; k < count; ++k) {
                stream.skip(2L);
                if (k == (GameEngine.stageItems[idx] & 255)) {
                    GameEngine.stageItemNames[idx] = new byte[stream.readShort() * 2];
                    stream.readFully(GameEngine.stageItemNames[idx]);
                    stream.skip(stream.readShort() * 2);
                    ++idx;
                    // Stops once every stage item has a name.
                    if (idx == GameEngine.stageItemNames.length) {
                        break;
                    }
                } else {
                    stream.skip(stream.readShort() * 2);
                    stream.skip(stream.readShort() * 2);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void enterScreen() {
        // The TileMap is created once and then reloaded with mapIndex on every stage entry.
        if (this.screen == null) {
            this.screen = new TileMap();
        }
        this.screen.loadLevel(this.mapIndex);
    }

    public final void stepScreen() {
        this.screen.update();
    }

    public final void loadViewImages() {
        // Non-peaceful stages also load the three combat digit strips (group 3, frames 1, 2 and
        // 5). Stage 0 loads the portrait that intro state 80 shows. HP and MP digits load for
        // every stage.
        if (!this.peaceful) {
            GameEngine.costDigits = SpriteAtlas.loadImage(3, 1);
            GameEngine.largeCostDigits = SpriteAtlas.loadImage(3, 2);
            GameEngine.damageDigits = SpriteAtlas.loadImage(3, 5);
        }
        if (GameEngine.stage == 0) {
            this.portrait = SpriteAtlas.loadImage(12, 0);
        }
        GameEngine.hpDigits = SpriteAtlas.loadImage(3, 3);
        GameEngine.mpDigits = SpriteAtlas.loadImage(3, 4);
        this.screen.loadTileImage();
    }

    public final void resetState() {
        // Returns to script mode and restarts the stage script from its first byte.
        setState(0);
        GameEngine.scriptPos = 0;
    }

    private static void setState(int state) {
        // Only a real change raises the redraw flag, so repeated calls with the same state do not
        // force full menu redraws.
        if (state == GameEngine.state) {
            return;
        }
        GameEngine.state = state;
        ScreenRenderer.dirty = true;
    }

    /**
     * Releases per-stage data: images, tables, texts, message queue, actors and spells. It keeps
     * hero, the return point, quests, flags and counters so the next stage or a save can use them.
     * The hero's script position and gain timers are reset, and state returns to 0 directly.
     */
    public final void unloadLevel() {
        if (GameEngine.hero != null) {
            GameEngine.hero.resetFrame();
            GameEngine.hero.scriptPos = -1;
            GameEngine.hero.hpGainTimer = 0;
            GameEngine.hero.mpGainTimer = 0;
        }
        Spell.reset();
        GameEngine.activeIndex = -1;
        GameEngine.hudBar = null;
        GameEngine.hudIcons = null;
        GameEngine.uiImages = null;
        GameEngine.digitImage = null;
        GameEngine.costDigits = null;
        GameEngine.largeCostDigits = null;
        GameEngine.hpDigits = null;
        GameEngine.mpDigits = null;
        GameEngine.damageDigits = null;
        this.portrait = null;
        SpriteAtlas.clearAll();
        this.screen.unload();
        this.script = null;
        GameEngine.eventData = null;
        GameEngine.messages = null;
        GameEngine.messageTimer = 12;
        GameEngine.queueHead = 0;
        GameEngine.queueTail = 0;
        GameEngine.messageQueue = null;
        this.message = null;
        GameEngine.sheetSet = null;
        GameEngine.objects = null;
        GameEngine.objectCount = 0;
        GameEngine.spawnKinds = null;
        GameEngine.eventTable = null;
        GameEngine.stageItems = null;
        GameEngine.stageItemNames = null;
        GameEngine.slotData = null;
        this.slotChunks = null;
        GameEngine.monsterRecords = null;
        GameEngine.focusObject = null;
        GameEngine.mainMonster = null;
        GameEngine.state = 0;
    }

    /**
     * Full reset for a new game or a load. On top of unloadLevel, it drops the hero and the saved
     * return name, zeroes every quest and flag byte, and clears the counters.
     */
    public final void resetAll() {
        this.unloadLevel();
        GameEngine.hero = null;
        GameEngine.savedStageName = null;
        for (int k = 0; k < GameEngine.questStates.length; ++k) {
            GameEngine.questStates[k] = 0;
        }
        for (int k = 0; k < GameEngine.flagBits.length; ++k) {
            GameEngine.flagBits[k] = 0;
        }
        this.counters = null;
    }

    /**
     * Activates the next pre-created actor at index objectCount with a position, kind and frame.
     * When all slots are active the call does nothing. The slot must already hold an actor from a
     * script opcode.
     */
    private static void spawnObject(int posX, int posY, int kind, int frame) {
        if (GameEngine.objectCount == GameEngine.objects.length) {
            return;
        }
        GameEngine.objects[GameEngine.objectCount].setPosition(posX, posY);
        GameEngine.objects[GameEngine.objectCount++].resetState(kind, frame);
    }

    private static void spawnObjectStep(int posX, int posY, int kind, int frame, int flag) {
        if (GameEngine.objectCount == GameEngine.objects.length) {
            return;
        }
        GameEngine.objects[GameEngine.objectCount].setPosition(posX, posY);
        // Variant for opcode 40: when the given flag is set, the actor starts one frame later.
        if (GameEngine.getFlag(flag) == 1) {
            ++frame;
        }
        GameEngine.objects[GameEngine.objectCount++].resetState(kind, frame);
    }

    private static void spawnAt(int kind, int frame) {
        if (GameEngine.objectCount == GameEngine.objects.length) {
            return;
        }
        if (frame >= 0) {
            // The frame is rounded down to a multiple of 13, so 30 becomes 26. A negative frame
            // only counts the slot as active, without resetting it.
            GameEngine.objects[GameEngine.objectCount++].resetState(kind, frame / 13 * 13);
            return;
        }
        ++GameEngine.objectCount;
    }

    /**
     * Two passes. First, live actors move to the front: non-null and either hero, mainMonster, or
     * not in action 5. The others are swapped behind the new objectCount. Then a bubble sort
     * orders the active part by ascending getPosY.
     */
    private static void sortObjects() {
        int keep = 0;
        for (int k = 0; k < GameEngine.objectCount; ++k) {
            if (GameEngine.objects[k] != null && (GameEngine.objects[k] == GameEngine.mainMonster
                    || GameEngine.objects[k] == GameEngine.hero
                    || GameEngine.objects[k].action != 5)) {
                if (keep != k) {
                    ActorBase temp = GameEngine.objects[keep];
                    GameEngine.objects[keep] = GameEngine.objects[k];
                    GameEngine.objects[k] = temp;
                }
                ++keep;
            }
        }
        GameEngine.objectCount = keep;
        for (int k = 0; k < GameEngine.objectCount; ++k) {
            for (int j = GameEngine.objectCount - 1; j > k; --j) {
                if (GameEngine.objects[j].getPosY() < GameEngine.objects[j - 1].getPosY()) {
                    ActorBase temp = GameEngine.objects[j];
                    GameEngine.objects[j] = GameEngine.objects[j - 1];
                    GameEngine.objects[j - 1] = temp;
                }
            }
        }
    }

    private void unequipSlot(int slot) {
        // Callers pass a category from 4 to 8, so subtracting 4 gives the equipSlots index. An
        // empty slot returns before anything changes.
        slot -= 4;
        int idx;
        if ((idx = (this.equipSlots[slot] & 255) - 1) < 0) {
            return;
        }
        GameEngine.hero.unequip(slot);
        // Each effect is removed by adding -((high << 8) + low); the bytes 0x01 0x2C subtract 300
        // from that stat.
        for (int k = 0; k < this.itemData[idx][0]; ++k) {
            GameEngine.hero.changeStat(this.itemData[idx][5 + k * 3], -((this.itemData
                    [idx][6 + k * 3] & 255) << 8) - (this.itemData[idx][7 + k * 3] & 255));
        }
    }

    /**
     * Equips the bag entry under cursor into the slot named by the item's category. The previous
     * item is unequipped first so its bonuses are not added twice.
     */
    private void equipItem() {
        int idx = this.itemIndex[this.cursor] & 255;
        byte slot = this.itemData[idx][2];
        this.unequipSlot(slot);
        GameEngine.hero.equip(this.cursor, slot);
        for (int j = 0; j < this.itemData[idx][0]; ++j) {
            GameEngine.hero.changeStat(this.itemData[idx][5 + j * 3], ((this.itemData
                    [idx][6 + j * 3] & 255) << 8) + (this.itemData[idx][7 + j * 3] & 255));
        }
    }

    private void dropItem(int amount) {
        GameEngine.hero.reduceSlot(this.cursor, amount);
    }

    private void sellItem(int amount) {
        int idx = this.itemIndex[this.cursor] & 255;
        // Each unit sells for a quarter of the price, rounded down: price 250 and 3 units give 62
        // * 3 = 186 gold.
        GameEngine.hero.gold += amount * (GameUtil.readShortAt(this.itemData[idx], 3) / 4);
        GameEngine.hero.reduceSlot(this.cursor, amount);
    }

    /**
     * Rebuilds the item tables after the bag changed. With reset, it recomputes the tab range and
     * keeps the cursor in the three-row window. Example: scrollOffset 4 and new lastVisible 6 give
     * 6 - 3 = 3 < 4, so the cursor moves up, scrollOffset becomes max(firstVisible, 3), and the
     * cursor is clamped to rows 3 to 5.
     */
    public final void reloadItems(int state, boolean reset) {
        this.itemData = null;
        this.itemNames = null;
        this.equipSlots = null;
        this.itemIndex = null;
        this.loadItemTables();
        if (reset) {
            this.findFirstVisible();
            if (this.lastVisible > 0) {
                if (this.lastVisible - 3 < this.scrollOffset) {
                    if (this.scrollOffset > this.firstVisible) {
                        --this.cursor;
                    }
                    this.scrollOffset = Math.max(this.firstVisible, this.lastVisible - 3);
                }
                this.cursor = GameUtil.clamp(this.cursor, this.scrollOffset,
                        this.lastVisible - 1);
            }
        }
        setState(state);
    }

    private void initOptions() {
        // Quantity dialog for the bag entry under cursor: rows are resources 25, 26 and 0, with a
        // quantity from 1 up to that entry's stack count.
        this.optionSize = 3;
        this.optionIndex = 0;
        this.labels = new byte[][]{ScreenRenderer.resources[25], ScreenRenderer.resources[26],
                ScreenRenderer.resources[0]};
        this.firstValue = 1;
        this.maxValue = GameEngine.hero.slotCounts[this.cursor] & 255;
    }

    /**
     * Lists the bag items of category kind for an equipment slot. The matching entries must be
     * contiguous, since the scan stops at the first mismatch after the run. When the slot holds an
     * item, row 0 is resource 27 and the item rows shift down one. With nothing to list and
     * nothing equipped, optionSize is 0 and optionIndex ends at -1.
     */
    private void loadOptions(int kind) {
        this.scrollOffset = 0;
        this.optionSize = 0;
        this.firstValue = -1;
        byte[] ids = GameEngine.hero.slotData;
        for (int k = 0; k < GameEngine.hero.getSlotCount(); ++k) {
            if (GameEngine.hero.categoryOf(ids[k * 2] & 255) == kind) {
                if (this.firstValue == -1) {
                    this.firstValue = k;
                }
                ++this.optionSize;
            } else if (this.firstValue != -1) {
                break;
            }
        }
        // kind - 4 turns category 4 to 8 into the equipSlots index.
        if ((this.equipSlots[kind - 4] & 255) != 0) {
            this.labels = new byte[this.optionSize + 1][];
            this.labels[0] = ScreenRenderer.resources[27];
            for (int k = 1; k < this.optionSize + 1; ++k) {
                this.labels[k] = this.itemNames[(this.itemIndex[this.firstValue + k - 1] & 255) * 2];
            }
            ++this.optionSize;
        } else {
            this.labels = new byte[this.optionSize][];
            for (int k = 0; k < this.optionSize; ++k) {
                this.labels[k] = this.itemNames[(this.itemIndex[this.firstValue + k] & 255) * 2];
            }
        }
        if (this.optionIndex >= this.optionSize) {
            this.optionIndex = this.optionSize - 1;
        }
    }

    private static boolean isActionKey(int key) {
        // Key code 9 is the action key; states 46 and 64 compare against 9 and 10 directly.
        if (key == 9) {
            return true;
        }
        return false;
    }

    private static boolean isCancelKey(int key) {
        if (key == 10) {
            return true;
        }
        return false;
    }

    /**
     * Handles one key for the current state. Returns -1 when the key was used; otherwise returns
     * the key for the caller, as for gameplay movement, non-paging keys in state 7, and minimap
     * panning. In lists, key 1 moves back, key 7 moves forward, and keys 3 and 5 change tabs or
     * quantities.
     */
    public final int handleKey(int key) {
        switch (GameEngine.state) {
            case 1: {
                // The action key opens the system menu (33) and the cancel key opens the pause
                // menu (13); both stop the hero first.
                if (GameEngine.isActionKey(key)) {
                    GameEngine.setState(33);
                    this.cursor = 0;
                    GameEngine.hero.setDirection(-1);
                    return -1;
                }
                if (GameEngine.isCancelKey(key)) {
                    GameEngine.setState(13);
                    this.cursor = 0;
                    GameEngine.hero.setDirection(-1);
                    return -1;
                }
                int dir;
                // Keys 1, 3, 5 and 7 set directions 3, 0, 2 and 1. Keys 0, 2 and 8 use quick
                // items, and keys 11 to 13 cast spells 1, 0 and 2.
                switch (key) {
                    case 0:
                        GameEngine.hero.useQuickItem(1);
                        return -1;
                    case 1:
                        dir = 3;
                        break;
                    case 2:
                        GameEngine.hero.useQuickItem(0);
                        return -1;
                    case 3:
                        dir = 0;
                        break;
                    case 4:
                        // In combat stages, key 4 starts an attack only from action 0 and then
                        // falls through to stop movement. In peaceful stages it starts a talk and
                        // returns 4.
                        if (!this.peaceful) {
                            if (GameEngine.hero.action == 0) {
                                GameEngine.hero.startAttack();
                            }
                            dir = -1;
                            break;
                        }
                        GameEngine.hero.startTalk();
                        return 4;
                    case 5:
                        dir = 2;
                        break;
                    case 6:
                        // Quick item 2 needs confirmation. It is blocked on stages 1 and 32, and
                        // on stage 8 while quest 0 is 3, unless bit 0 of doubleRewards[13] is set.
                        // The popup has two rows with resource 83 as its title, and starts on row
                        // 1.
                        if (GameEngine.hero.action == 0 && GameEngine.stage != 1
                                && GameEngine.stage != 32
                                && (GameEngine.stage != 8 || GameEngine.getQuestState(0) != 3
                                        || (XConnection.canvas.doubleRewards[13] & 1) != 0)
                                && GameEngine.hero.slotValue(2) > 0) {
                            this.options = new byte[][]{ScreenRenderer.resources[12],
                                    ScreenRenderer.resources[13], ScreenRenderer.resources[83]};
                            this.optionCount = 2;
                            this.selection = 1;
                            GameEngine.setState(77);
                        }
                        return -1;
                    case 7:
                        dir = 1;
                        break;
                    case 8:
                        if (!this.peaceful) {
                            GameEngine.hero.useQuickItem(3);
                        }
                        return -1;
                    case 11:
                        this.castSpell(1);
                        return -1;
                    case 12:
                        this.castSpell(0);
                        return -1;
                    case 13:
                        this.castSpell(2);
                        return -1;
                    default:
                        dir = -1;
                        break;
                }
                GameEngine.hero.setDirection(dir);
                break;
            }
            // Key 4 shows the next two lines of the dialog. Past the last pair, play resumes in
            // state 1 with the hero's action reset.
            case 7:
                if (key == 4) {
                    if (this.cursor + 2 >= this.menuSize) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.hero.action = 0;
                    } else {
                        this.cursor += 2;
                        ScreenRenderer.dirty = true;
                    }
                    return -1;
                }
                break;
            // Quest detail list: back, or moving above the first quest, returns to the pause menu
            // with tab 3 selected.
            case 9:
                if (Clock.isBackKey(key)) {
                    GameEngine.setState(13);
                    this.cursor = 3;
                    this.scrollOffset = 0;
                    this.selection = 0;
                    this.subItems = null;
                } else {
                    if (key == 7) {
                        if (this.menuSize <= 0) {
                            return -1;
                        }
                        // Moving down wraps nothing. The three-row window scrolls when the cursor
                        // passes its last row, and the detail text is rewrapped to 132 pixels.
                        this.cursor = Math.min(this.cursor + 1, this.menuSize - 1);
                        if (this.cursor > this.scrollOffset + 2) {
                            ++this.scrollOffset;
                        }
                        this.subItems = BitmapFont.wrapLines(BitmapFont
                                .appendSlice(ScreenRenderer.resources[36],
                                        this.menuItems[this.cursor * 2 + 1], 0,
                                        this.menuItems[this.cursor * 2 + 1].length), 132);
                    } else {
                        if (key != 1) {
                            return -1;
                        }
                        --this.cursor;
                        if (this.cursor < 0) {
                            GameEngine.setState(13);
                            this.cursor = 3;
                            this.subItems = null;
                        } else {
                            if (this.cursor < this.scrollOffset) {
                                --this.scrollOffset;
                            }
                            this.subItems = BitmapFont.wrapLines(BitmapFont
                                    .appendSlice(ScreenRenderer.resources[36],
                                            this.menuItems[this.cursor * 2 + 1], 0,
                                            this.menuItems[this.cursor * 2 + 1].length), 132);
                        }
                    }
                    ScreenRenderer.dirty = true;
                }
                return -1;
            // Equipment slot list with five slots. Each move reloads the item list for category
            // cursor + 4.
            case 11:
                if (Clock.isBackKey(key)) {
                    this.scrollOffset = 0;
                    GameEngine.setState(13);
                    this.cursor = 1;
                    this.labels = null;
                } else if (key == 1) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.scrollOffset = 0;
                        GameEngine.setState(13);
                        this.cursor = 1;
                    } else {
                        this.loadOptions(this.cursor + 4);
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 7) {
                    if (this.cursor < 4) {
                        ++this.cursor;
                        this.loadOptions(this.cursor + 4);
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 5 || Clock.isConfirmKey(key)) {
                    this.optionIndex = 0;
                    if (this.optionSize > 0) {
                        GameEngine.setState(61);
                    }
                }
                return -1;
            // Pause menu tabs 0 to 5 wrap with keys 3 and 5. Key 7 or confirm enters: tab 1 opens
            // equipment (11), tab 2 items (76), tab 3 quests (9, only if any), tab 4 the map (59).
            // Tab 5 resets Clock.selected and sets a 32-step fade, and tab 0 has no sub-screen.
            case 13:
                if (key == 3) {
                    // Adding 6 - 1 keeps the value non-negative, so tab 0 wraps to 5.
                    this.cursor = (this.cursor + 6 - 1) % 6;
                    if (this.cursor == 2) {
                        this.subIndex = 0;
                        this.findFirstVisible();
                    } else if (this.cursor == 5) {
                        Clock.selected = 0;
                    }
                    frame = 0;
                    ScreenRenderer.dirty = true;
                } else if (key == 5) {
                    this.cursor = (this.cursor + 1) % 6;
                    if (this.cursor == 2) {
                        this.subIndex = 0;
                        this.findFirstVisible();
                    } else if (this.cursor == 5) {
                        Clock.selected = 0;
                    }
                    frame = 0;
                    ScreenRenderer.dirty = true;
                } else if (key != 7 && !Clock.isConfirmKey(key)) {
                    if (Clock.isBackKey(key)) {
                        GameEngine.setState(1);
                        this.clearMenu();
                    }
                } else if (this.cursor == 1) {
                    GameEngine.setState(11);
                    this.cursor = 0;
                    this.menuSize = 5;
                    this.loadOptions(4);
                } else if (this.cursor == 3 && this.menuItems.length > 0) {
                    GameEngine.setState(9);
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length / 2;
                    this.subItems = BitmapFont.wrapLines(BitmapFont
                            .appendSlice(ScreenRenderer.resources[36],
                                    this.menuItems[this.cursor * 2 + 1], 0,
                                    this.menuItems[this.cursor * 2 + 1].length), 132);
                } else if (this.cursor == 2) {
                    this.cursor = this.firstVisible;
                    this.scrollOffset = this.firstVisible;
                    GameEngine.setState(76);
                } else if (this.cursor == 4) {
                    GameEngine.setState(59);
                } else if (this.cursor == 5) {
                    Clock.selected = 0;
                    ScreenRenderer.dirty = true;
                    Clock.fadeSteps = 32;
                }
                return -1;
            // Item list for the current tab. Movement stays within [firstVisible, lastVisible),
            // and key 3 or back returns to tab selection (76).
            case 17:
                if (key != 3 && !Clock.isBackKey(key)) {
                    if (this.lastVisible > 0 && key == 7) {
                        this.cursor = Math.min(this.cursor + 1, this.lastVisible - 1);
                        if (this.cursor > this.scrollOffset + 3 - 1) {
                            ++this.scrollOffset;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (this.lastVisible > 0 && key == 1) {
                        this.cursor = Math.max(this.cursor - 1, this.firstVisible);
                        if (this.cursor < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (this.lastVisible > 0 && Clock.isConfirmKey(key)) {
                        int idx = this.itemIndex[this.cursor] & 255;
                        this.selection = 0;
                        // The item category decides the popup. Categories 0, 2 and 4 to 8 get
                        // resources 31, 32 and 0; category 1 gets 32 and 0; category 3 opens
                        // nothing.
                        switch (this.itemData[idx][2]) {
                            case 0:
                            case 2:
                                this.optionCount = 3;
                                this.options = new byte[][]{ScreenRenderer.resources[31],
                                        ScreenRenderer.resources[32], ScreenRenderer.resources[0]};
                                break;
                            case 1:
                                this.optionCount = 2;
                                this.options = new byte[][]{ScreenRenderer.resources[32],
                                        ScreenRenderer.resources[0]};
                                break;
                            case 3:
                                return -1;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                this.optionCount = 3;
                                this.options = new byte[][]{ScreenRenderer.resources[31],
                                        ScreenRenderer.resources[32], ScreenRenderer.resources[0]};
                                break;
                            default:
                                break;
                        }
                        GameEngine.setState(19);
                    }
                } else {
                    GameEngine.setState(76);
                }
                return -1;
            // Item action popup. The last row always cancels back to the list.
            case 19:
                if (key == 1) {
                    this.selection = (this.selection + this.optionCount - 1) % this.optionCount;
                } else if (key == 7) {
                    this.selection = (this.selection + 1) % this.optionCount;
                } else if (Clock.isBackKey(key)) {
                    GameEngine.setState(17);
                    this.options = null;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.selection == this.optionCount - 1) {
                        GameEngine.setState(17);
                        this.options = null;
                    } else {
                        int idx = this.itemIndex[this.cursor] & 255;
                        switch (this.itemData[idx][2]) {
                            case 0:
                                if (this.selection == 0) {
                                    // Category 0, first row: uses the item if hasLevelFor passes.
                                    // Effect code 2 refills energy, code 12 refills mana, and any
                                    // other code changes a stat. One unit is then consumed and the
                                    // list refreshed. On failure, hasLevelFor has set message and
                                    // state 23 shows it.
                                    if (this.hasLevelFor(idx)) {
                                        for (int k = 0; k < this.itemData[idx][0]; ++k) {
                                            byte code;
                                            if ((code = this.itemData[idx][5 + k * 3]) == 2) {
                                                int amount = ((this.itemData[idx][6 + k * 3] & 255) << 8)
                                                        + (this.itemData[idx][7 + k * 3] & 255);
                                                GameEngine.hero.addEnergy(amount);
                                                GameEngine.hero.showHpGain(amount);
                                            } else if (code == 12) {
                                                int amount = ((this.itemData[idx][6 + k * 3] & 255) << 8)
                                                        + (this.itemData[idx][7 + k * 3] & 255);
                                                GameEngine.hero.restoreMana(amount);
                                                GameEngine.hero.showMpGain(amount);
                                            } else {
                                                GameEngine.hero.changeStat(code,
                                                        ((this.itemData[idx][6 + k * 3] & 255) << 8)
                                                                + (this.itemData[idx][7 + k * 3] & 255));
                                            }
                                        }
                                        this.dropItem(1);
                                        this.reloadItems(17, true);
                                        break;
                                    }
                                    GameEngine.state = 23;
                                    break;
                                }
                                // The other row of categories 0, 1, 2 and 4 to 8 opens the discard
                                // quantity dialog.
                                this.initOptions();
                                GameEngine.state = 21;
                                break;
                            case 1:
                                this.initOptions();
                                GameEngine.state = 21;
                                break;
                            case 2:
                                if (this.selection == 0) {
                                    // Category 2, first row: same stage restriction as gameplay
                                    // key 6. When allowed, one unit is consumed, the menu is
                                    // freed, and applyStage switches stage; otherwise resource 33
                                    // is shown.
                                    if (GameEngine.stage != 1 && GameEngine.stage != 32
                                            && (GameEngine.stage != 8 || GameEngine.getQuestState(0) != 3
                                                    || (XConnection.canvas.doubleRewards[13] & 1) != 0)) {
                                        this.dropItem(1);
                                        this.clearMenu();
                                        GameEngine.applyStage();
                                        GameEngine.setState(1);
                                        break;
                                    }
                                    this.message = ScreenRenderer.resources[33];
                                    GameEngine.state = 23;
                                    break;
                                }
                                this.initOptions();
                                GameEngine.state = 21;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // Equipment categories, first row: equips if hasLevelFor passes,
                                // else shows its message in state 23.
                                if (this.selection == 0) {
                                    if (this.hasLevelFor(idx)) {
                                        this.equipItem();
                                        this.reloadItems(17, true);
                                        break;
                                    }
                                    GameEngine.state = 23;
                                    break;
                                }
                                this.initOptions();
                                GameEngine.state = 21;
                                break;
                            default:
                                break;
                        }
                    }
                }
                return -1;
            // Discard quantity dialog. Rows wrap with keys 1 and 7; on row 0, keys 3 and 5 change
            // the quantity within 1 to maxValue. Confirm on row 1 drops that many, and row 2
            // cancels.
            case 21:
                if (key == 7) {
                    this.optionIndex = (this.optionIndex + 1) % this.optionSize;
                } else if (key == 1) {
                    this.optionIndex = (this.optionIndex + this.optionSize - 1) % this.optionSize;
                } else if (key == 3) {
                    if (this.optionIndex == 0 && this.firstValue > 1) {
                        --this.firstValue;
                    }
                } else if (key == 5) {
                    if (this.optionIndex == 0 && this.firstValue < this.maxValue) {
                        ++this.firstValue;
                    }
                } else if (Clock.isBackKey(key)) {
                    GameEngine.setState(19);
                    this.labels = null;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.optionIndex == 1) {
                        this.dropItem(this.firstValue);
                        this.reloadItems(17, true);
                    } else if (this.optionIndex == 2) {
                        GameEngine.setState(19);
                        this.labels = null;
                    }
                }
                return -1;
            case 23:
                // Any real key dismisses the message, since -1 stands for no key.
                if (key != -1) {
                    GameEngine.setState(19);
                    this.message = null;
                }
                return -1;
            // System menu with five wrapping rows. Row 0 opens save slots, rows 1 to 3 set states
            // 56, 63 and 34, and row 4 asks to quit with resource 30 as the title.
            case 33:
                if (key == 1) {
                    this.cursor = (this.cursor + 5 - 1) % 5;
                    ScreenRenderer.dirty = true;
                } else if (key == 7) {
                    this.cursor = (this.cursor + 1) % 5;
                    ScreenRenderer.dirty = true;
                } else if (Clock.isBackKey(key)) {
                    GameEngine.state = 1;
                } else if (Clock.isConfirmKey(key)) {
                    switch (this.cursor) {
                        case 0:
                            this.optionIndex = 0;
                            GameEngine.state = 39;
                            break;
                        case 1:
                            GameEngine.state = 56;
                            break;
                        case 2:
                            GameEngine.state = 63;
                            break;
                        case 3:
                            GameEngine.state = 34;
                            break;
                        case 4:
                            this.options = new byte[][]{ScreenRenderer.resources[12],
                                    ScreenRenderer.resources[13], ScreenRenderer.resources[30]};
                            this.optionCount = 2;
                            this.selection = 1;
                            GameEngine.state = 35;
                            break;
                        default:
                            break;
                    }
                }
                return -1;
            // Quit confirmation: row 1, the starting row, goes back; row 0 sets state 36.
            case 35:
                if (key == 1) {
                    this.selection = (this.selection + this.optionCount - 1) % this.optionCount;
                } else if (key == 7) {
                    this.selection = (this.selection + 1) % this.optionCount;
                } else if (Clock.isConfirmKey(key)) {
                    this.options = null;
                    if (this.selection == 1) {
                        GameEngine.setState(33);
                    } else {
                        GameEngine.state = 36;
                    }
                } else if (Clock.isBackKey(key)) {
                    this.options = null;
                    GameEngine.setState(33);
                }
                return -1;
            case 38:
                if (key != -1) {
                    GameEngine.setState(33);
                    this.message = null;
                }
                return -1;
            // Two save slots; moving between them is allowed only when Clock.savedCount is above
            // 0. Slots below Clock.savedCount ask for confirmation (title resource 29) before
            // saving; others save at once and show the result in state 38.
            case 39:
                if (key == 1 && Clock.savedCount > 0) {
                    this.optionIndex = (this.optionIndex + 2 - 1) % 2;
                } else if (key == 7 && Clock.savedCount > 0) {
                    this.optionIndex = (this.optionIndex + 1) % 2;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.optionIndex < Clock.savedCount) {
                        this.options = new byte[][]{ScreenRenderer.resources[12],
                                ScreenRenderer.resources[13], ScreenRenderer.resources[29]};
                        this.optionCount = 2;
                        this.selection = 1;
                        GameEngine.state = 40;
                    } else {
                        this.pendingSave = true;
                        this.saveGame(this.optionIndex);
                        GameEngine.state = 38;
                    }
                } else if (Clock.isBackKey(key)) {
                    GameEngine.setState(33);
                }
                return -1;
            // Overwrite confirmation: row 1 goes back to the slot list, and row 0 saves into the
            // chosen slot.
            case 40:
                if (key == 1) {
                    this.selection = (this.selection + this.optionCount - 1) % this.optionCount;
                } else if (key == 7) {
                    this.selection = (this.selection + 1) % this.optionCount;
                } else if (Clock.isConfirmKey(key)) {
                    this.options = null;
                    if (this.selection == 1) {
                        GameEngine.state = 39;
                    } else {
                        this.pendingSave = true;
                        this.saveGame(this.optionIndex);
                        GameEngine.state = 38;
                    }
                } else if (Clock.isBackKey(key)) {
                    this.options = null;
                    GameEngine.state = 39;
                }
                return -1;
            // Like state 7, but closing returns to script mode (state 0), and all keys are used.
            case 41:
                if (key == 4) {
                    if (this.cursor + 2 >= this.menuSize) {
                        GameEngine.setState(0);
                        this.menuItems = null;
                    } else {
                        this.cursor += 2;
                        ScreenRenderer.dirty = true;
                    }
                }
                return -1;
            // Shop menu built by opcode 31. Row 0 opens the buy list on tab 0 (74). Row 1 loads
            // the bag tables and opens the sell list (75). Row 2 or back leaves and frees the shop
            // data.
            case 42:
                if (key == 1) {
                    this.selection = (this.selection + this.optionCount - 1) % this.optionCount;
                } else if (key == 7) {
                    this.selection = (this.selection + 1) % this.optionCount;
                } else if (Clock.isBackKey(key)) {
                    this.options = null;
                    GameEngine.slotData = null;
                    this.slotChunks = null;
                    GameEngine.state = 1;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.selection == 0) {
                        this.subIndex = 0;
                        this.findFirstVisibleItem();
                        this.scrollOffset = this.firstVisible;
                        this.optionIndex = this.firstVisible;
                        GameEngine.setState(74);
                    } else if (this.selection == 1) {
                        this.loadItemTables();
                        this.subIndex = 0;
                        this.findFirstVisible();
                        this.cursor = this.firstVisible;
                        this.scrollOffset = this.firstVisible;
                        GameEngine.setState(75);
                    } else if (this.selection == 2) {
                        this.options = null;
                        GameEngine.slotData = null;
                        this.slotChunks = null;
                        GameEngine.state = 1;
                    }
                }
                return -1;
            // Buy list: moves within the tab's range with a three-row window. Confirm opens the
            // buy quantity dialog (44), and key 3 or back returns to the tabs (74).
            case 43:
                if (key == 1) {
                    if (this.optionIndex > this.firstVisible) {
                        --this.optionIndex;
                        if (this.optionIndex < this.scrollOffset) {
                            this.scrollOffset = this.optionIndex;
                        }
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 7) {
                    if (this.optionIndex < this.lastVisible - 1) {
                        ++this.optionIndex;
                        if (this.optionIndex > this.scrollOffset + 2) {
                            this.scrollOffset = this.optionIndex - 2;
                        }
                        ScreenRenderer.dirty = true;
                    }
                } else if (Clock.isConfirmKey(key)) {
                    // The purchase starts at quantity 0 with maxValue 1, so the shown cost,
                    // maxValue - 1, is 0.
                    this.firstValue = 0;
                    this.maxValue = 1;
                    this.cursor = 0;
                    this.menuSize = 3;
                    this.labels = new byte[][]{ScreenRenderer.resources[25],
                            ScreenRenderer.resources[26], ScreenRenderer.resources[0]};
                    GameEngine.setState(44);
                } else if (key == 3 || Clock.isBackKey(key)) {
                    GameEngine.setState(74);
                }
                return -1;
            // Each step on row 0 adds or removes one unit of the item's price. Example: price 40
            // and three presses of key 5 give quantity 3, maxValue 121, and a cost of 120.
            case 44:
                // Key 3 is tested before the row, so on rows 1 and 2 it does nothing instead of
                // reaching the other branches.
                if (key == 3) {
                    if (this.cursor == 0 && this.firstValue > 0) {
                        --this.firstValue;
                        this.maxValue -= GameUtil.readShortAt(GameEngine.slotData,
                                this.optionIndex * 3 + 1);
                    }
                } else if (this.cursor == 0 && key == 5) {
                    ++this.firstValue;
                    this.maxValue += GameUtil.readShortAt(GameEngine.slotData,
                            this.optionIndex * 3 + 1);
                } else if (key == 1) {
                    this.cursor = (this.cursor + this.menuSize - 1) % this.menuSize;
                } else if (key == 7) {
                    this.cursor = (this.cursor + 1) % this.menuSize;
                } else if (Clock.isBackKey(key)) {
                    this.labels = null;
                    GameEngine.setState(43);
                } else if (Clock.isConfirmKey(key)) {
                    // Buying needs a quantity above 0. A cost above the hero's gold opens the
                    // warning in state 46; otherwise the items are added and the cost deducted.
                    if (this.cursor == 1 && this.firstValue > 0) {
                        if (this.maxValue - 1 > GameEngine.hero.gold) {
                            GameEngine.setState(46);
                        } else {
                            GameEngine.hero.addSlot(GameEngine.slotData[this.optionIndex * 3],
                                    this.firstValue);
                            GameEngine.hero.gold -= this.maxValue - 1;
                            this.labels = null;
                            GameEngine.setState(43);
                        }
                    } else if (this.cursor == 2) {
                        this.labels = null;
                        GameEngine.setState(43);
                    }
                }
                return -1;
            // Gold warning: key 10 returns to the quantity dialog, and key 9 sets state 71.
            case 46:
                if (key == 10) {
                    GameEngine.setState(44);
                } else if (key == 9) {
                    GameEngine.state = 71;
                }
                return -1;
            // Sell list: same movement as the item list. Confirm opens the sell popup except on
            // tab 7, whose items are shown without a price.
            case 47:
                if (key != 3 && !Clock.isBackKey(key)) {
                    if (this.lastVisible > 0 && key == 7) {
                        this.cursor = Math.min(this.cursor + 1, this.lastVisible - 1);
                        if (this.cursor > this.scrollOffset + 3 - 1) {
                            ++this.scrollOffset;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (this.lastVisible > 0 && key == 1) {
                        this.cursor = Math.max(this.firstVisible, this.cursor - 1);
                        if (this.cursor < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (Clock.isConfirmKey(key) && this.lastVisible > 0 && this.subIndex != 7) {
                        this.optionSize = 2;
                        this.optionIndex = 0;
                        this.labels = new byte[][]{ScreenRenderer.resources[28],
                                ScreenRenderer.resources[0]};
                        GameEngine.state = 48;
                    }
                } else {
                    GameEngine.setState(75);
                }
                return -1;
            // Sell popup with resource 28 and cancel; the first row opens the quantity dialog.
            case 48:
                if (key == 1) {
                    this.optionIndex = (this.optionIndex + this.optionSize - 1) % this.optionSize;
                } else if (key == 7) {
                    this.optionIndex = (this.optionIndex + 1) % this.optionSize;
                } else if (Clock.isBackKey(key)) {
                    GameEngine.setState(47);
                    this.labels = null;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.optionIndex == this.optionSize - 1) {
                        GameEngine.setState(47);
                        this.labels = null;
                    } else if (this.optionIndex == 0) {
                        this.initOptions();
                        GameEngine.state = 49;
                    }
                }
                return -1;
            // Sell quantity dialog, same controls as state 21; row 1 sells and refreshes the list.
            case 49:
                if (key == 7) {
                    this.optionIndex = (this.optionIndex + 1) % this.optionSize;
                } else if (key == 1) {
                    this.optionIndex = (this.optionIndex + this.optionSize - 1) % this.optionSize;
                } else if (key == 3) {
                    if (this.optionIndex == 0 && this.firstValue > 1) {
                        --this.firstValue;
                    }
                } else if (key == 5) {
                    if (this.optionIndex == 0 && this.firstValue < this.maxValue) {
                        ++this.firstValue;
                    }
                } else if (Clock.isBackKey(key)) {
                    GameEngine.setState(47);
                    this.labels = null;
                } else if (Clock.isConfirmKey(key)) {
                    if (this.optionIndex == 1) {
                        this.sellItem(this.firstValue);
                        this.reloadItems(47, true);
                    } else if (this.optionIndex == 2) {
                        GameEngine.setState(47);
                        this.labels = null;
                    }
                }
                return -1;
            // Pause-menu minimap. Panning moves 4 pixels per key and only along an axis where the
            // world plus 50 exceeds the 240x320 screen. Y is clamped to -25 through worldHeight -
            // 129, and X to -25 through worldWidth - 125. Pan keys return the key to the caller.
            case 59:
                if (Clock.isBackKey(key)) {
                    this.screen.computeMinimapOffset();
                    GameEngine.setState(13);
                    return -1;
                }
                if (this.screen.worldHeight + 50 > 320) {
                    if (key == 1) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetY = Math.max(-25, this.screen.minimapOffsetY - 4);
                        break;
                    }
                    if (key == 7) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetY = Math.min(this.screen.worldHeight - 129,
                                this.screen.minimapOffsetY + 4);
                        break;
                    }
                }
                if (this.screen.worldWidth + 50 > 240) {
                    if (key == 3) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetX = Math.max(-25, this.screen.minimapOffsetX - 4);
                        break;
                    }
                    if (key == 5) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetX = Math.min(this.screen.worldWidth - 125,
                                this.screen.minimapOffsetX + 4);
                        break;
                    }
                }
                // Confirm recentres the minimap through computeMinimapOffset.
                if (Clock.isConfirmKey(key)) {
                    this.needsRedraw = true;
                    this.screen.computeMinimapOffset();
                    return -1;
                }
                break;
            // Equipment item chooser. Key 3 or back returns to the slot list, and key 1 or 7 moves
            // with a three-row window.
            case 61:
                if (key != 3 && !Clock.isBackKey(key)) {
                    if (key == 1) {
                        this.optionIndex = Math.max(this.optionIndex - 1, 0);
                        if (this.optionIndex < this.scrollOffset) {
                            this.scrollOffset = this.optionIndex;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (key == 7) {
                        this.optionIndex = Math.min(this.optionIndex + 1, this.optionSize - 1);
                        if (this.optionIndex > this.scrollOffset + 2) {
                            this.scrollOffset = this.optionIndex - 2;
                        }
                        ScreenRenderer.dirty = true;
                    } else if (Clock.isConfirmKey(key)) {
                        // With a filled slot, row 0 unequips. Other rows map to bag index
                        // firstValue + optionIndex - 1, because the unequip row sits above them.
                        if ((this.equipSlots[this.cursor] & 255) > 0) {
                            if (this.optionIndex == 0) {
                                this.unequipSlot(this.cursor + 4);
                                this.reloadItems(61, false);
                                GameEngine.setState(11);
                                this.loadOptions(this.cursor + 4);
                            } else if ((this.equipSlots[this.cursor] & 255) - 1 !=
                                    (this.itemIndex[this.firstValue + this.optionIndex - 1] & 255)) {
                                // A different item is equipped only if its level requirements
                                // pass: the old item's effects are removed, then the new item's
                                // effects are added. Failure shows the message in state 62.
                                if (this.hasLevelFor(this.itemIndex[this.firstValue +
                                        this.optionIndex - 1] & 255)) {
                                    this.unequipSlot(this.cursor + 4);
                                    GameEngine.hero.equip(
                                            this.firstValue + this.optionIndex - 1,
                                            this.cursor + 4);
                                    for (int k = 0; k < this.itemData[this.itemIndex[this.firstValue
                                            + this.optionIndex - 1] & 255][0]; ++k) {
                                        GameEngine.hero.changeStat(this.itemData[this
                                                .itemIndex[this.firstValue + this
                                                .optionIndex - 1] & 255][5 + k * 3],
                                                ((this.itemData[this.itemIndex[this.firstValue
                                                        + this.optionIndex - 1] & 255][6 +
                                                        k * 3] & 255) << 8) +
                                                        (this.itemData[this.itemIndex[this
                                                                .firstValue + this
                                                                .optionIndex - 1] & 255][7 +
                                                                k * 3] & 255));
                                    }
                                    this.reloadItems(61, false);
                                    GameEngine.setState(11);
                                    this.loadOptions(this.cursor + 4);
                                } else {
                                    GameEngine.state = 62;
                                }
                            } else {
                                GameEngine.setState(11);
                            }
                        } else if (this.hasLevelFor(this.itemIndex[this.firstValue +
                                this.optionIndex] & 255)) {
                            GameEngine.hero.equip(this.firstValue + this.optionIndex,
                                    this.cursor + 4);
                            for (int k = 0; k < this.itemData[this.itemIndex[this
                                    .firstValue + this.optionIndex] & 255][0]; ++k) {
                                GameEngine.hero.changeStat(this.itemData[this
                                                .itemIndex[this
                                                .firstValue + this.optionIndex] & 255][5 +
                                                k * 3],
                                        ((this.itemData[this.itemIndex[this.firstValue +
                                                this.optionIndex] & 255][5 + k * 3 +
                                                1] & 255) << 8) +
                                                (this.itemData[this.itemIndex[this
                                                        .firstValue +
                                                        this.optionIndex] & 255][5 + k *
                                                        3 + 2] & 255));
                            }
                            this.reloadItems(61, false);
                            GameEngine.setState(11);
                            this.loadOptions(this.cursor + 4);
                        } else {
                            GameEngine.state = 62;
                        }
                        ScreenRenderer.dirty = true;
                    }
                } else {
                    GameEngine.setState(11);
                }
                return -1;
            case 62:
                if (key != -1) {
                    GameEngine.setState(61);
                    this.message = null;
                }
                return -1;
            // Script dialog of up to five lines, or four for types 0, 5, 6 and 7, matching what
            // draw shows. Key 7 scrolls while lines remain below.
            case 64:
                if (key == 1) {
                    if (this.cursor > 0) {
                        --this.cursor;
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 7) {
                    if (this.cursor + (this.menuType != 0 && this.menuType != 6
                            && this.menuType != 5 && this.menuType != 7 ? 5 : 4) < this.menuSize) {
                        ++this.cursor;
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 4) {
                    // Key 4 is ignored until Clock.ticks reaches 1020; the opcodes that open this
                    // dialog set it to 1000.
                    if (Clock.ticks < 1020) {
                        return -1;
                    }
                    if (this.menuType == 1) {
                        GameEngine.setState(0);
                        this.menuItems = null;
                    } else if (this.menuType == 2) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.hero.action = 0;
                    } else if (this.menuType == 0) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.hero.action = 0;
                    } else if (this.menuType == 6) {
                        GameEngine.setState(0);
                        this.menuItems = null;
                        GameEngine.hero.action = 0;
                    }
                } else if (key == 9) {
                    if (this.menuType == 7) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.lastChoice = 0;
                    } else if (this.menuType == 5) {
                        GameEngine.setState(0);
                        this.menuItems = null;
                        GameEngine.lastChoice = 0;
                    }
                } else if (key == 10) {
                    if (this.menuType == 7) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.lastChoice = 1;
                    } else if (this.menuType == 5) {
                        GameEngine.setState(0);
                        this.menuItems = null;
                        GameEngine.lastChoice = 1;
                    }
                }
                return -1;
            // Buy tabs 0 to 7 wrap. Each change finds the new range and puts the cursor and window
            // at its first entry; key 5 or confirm enters a non-empty tab.
            case 74:
                if (key == 1) {
                    this.subIndex = (this.subIndex + 7) % 8;
                    this.findFirstVisibleItem();
                    this.scrollOffset = this.firstVisible;
                    this.optionIndex = this.firstVisible;
                    ScreenRenderer.dirty = true;
                } else if (key == 7) {
                    this.subIndex = (this.subIndex + 1) % 8;
                    this.findFirstVisibleItem();
                    this.scrollOffset = this.firstVisible;
                    this.optionIndex = this.firstVisible;
                    ScreenRenderer.dirty = true;
                } else if (key != 5 && !Clock.isConfirmKey(key)) {
                    if (Clock.isBackKey(key)) {
                        GameEngine.state = 42;
                    }
                } else if (this.lastVisible > 0) {
                    GameEngine.setState(43);
                }
                return -1;
            // Sell tabs work like the buy tabs. Back also frees the bag tables loaded for selling.
            case 75:
                if (key == 1) {
                    this.subIndex = (this.subIndex + 7) % 8;
                    this.findFirstVisible();
                    this.scrollOffset = this.firstVisible;
                    this.cursor = this.firstVisible;
                    ScreenRenderer.dirty = true;
                } else if (key == 7) {
                    this.subIndex = (this.subIndex + 1) % 8;
                    this.findFirstVisible();
                    this.scrollOffset = this.firstVisible;
                    this.cursor = this.firstVisible;
                    ScreenRenderer.dirty = true;
                } else if (key != 5 && !Clock.isConfirmKey(key)) {
                    if (Clock.isBackKey(key)) {
                        this.itemData = null;
                        this.itemNames = null;
                        this.equipSlots = null;
                        this.itemIndex = null;
                        GameEngine.state = 42;
                    }
                } else if (this.lastVisible > 0) {
                    GameEngine.setState(47);
                }
                return -1;
            // Item tabs do not wrap. Moving back from tab 0, or pressing back, returns to the
            // pause menu on tab 2.
            case 76:
                if (key == 1) {
                    if (this.subIndex == 0) {
                        GameEngine.setState(13);
                        this.cursor = 2;
                        this.scrollOffset = 0;
                        this.findFirstVisible();
                    } else {
                        --this.subIndex;
                        this.findFirstVisible();
                        this.scrollOffset = this.firstVisible;
                        this.cursor = this.firstVisible;
                        ScreenRenderer.dirty = true;
                    }
                } else if (key == 7) {
                    if (this.subIndex < 7) {
                        ++this.subIndex;
                        this.findFirstVisible();
                        this.scrollOffset = this.firstVisible;
                        this.cursor = this.firstVisible;
                        ScreenRenderer.dirty = true;
                    }
                } else if (key != 5 && !Clock.isConfirmKey(key)) {
                    if (Clock.isBackKey(key)) {
                        GameEngine.setState(13);
                        this.cursor = 2;
                        this.scrollOffset = 0;
                        this.subIndex = 0;
                        this.findFirstVisible();
                    }
                } else if (this.lastVisible > 0) {
                    GameEngine.setState(17);
                }
                return -1;
            // Confirmation for quick item 2. Row 1, the starting row, or back resumes play. Row 0
            // uses the item and does not change state here.
            case 77:
                if (key == 1) {
                    this.selection = (this.selection + this.optionCount - 1) % this.optionCount;
                } else if (key == 7) {
                    this.selection = (this.selection + 1) % this.optionCount;
                } else if (Clock.isConfirmKey(key)) {
                    this.options = null;
                    if (this.selection == 1) {
                        GameEngine.state = 1;
                    } else {
                        GameEngine.hero.useQuickItem(2);
                    }
                } else if (Clock.isBackKey(key)) {
                    this.options = null;
                    GameEngine.state = 1;
                }
                return -1;
            // Back during the intro text jumps Clock.ticks forward to 180, where the text starts
            // to fade.
            case 80:
                if (Clock.ticks < 180 && Clock.isBackKey(key)) {
                    Clock.ticks = 180;
                }
                return -1;
            // Minimap opened from the script, with the same panning as state 59. Back frees the
            // marker bytes and resumes the script.
            case 82:
                if (Clock.isBackKey(key)) {
                    GameEngine.slotData = null;
                    GameEngine.setState(0);
                    return -1;
                }
                if (this.screen.worldHeight + 50 > 320) {
                    if (key == 1) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetY = Math.max(-25, this.screen.minimapOffsetY - 4);
                        break;
                    }
                    if (key == 7) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetY = Math.min(this.screen.worldHeight - 129,
                                this.screen.minimapOffsetY + 4);
                        break;
                    }
                }
                if (this.screen.worldWidth + 50 > 240) {
                    if (key == 3) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetX = Math.max(-25, this.screen.minimapOffsetX - 4);
                        break;
                    }
                    if (key == 5) {
                        this.needsRedraw = true;
                        this.screen.minimapOffsetX = Math.min(this.screen.worldWidth - 125,
                                this.screen.minimapOffsetX + 4);
                        break;
                    }
                }
                if (Clock.isConfirmKey(key)) {
                    this.needsRedraw = true;
                    this.screen.computeMinimapOffset();
                    return -1;
                }
                break;
            default:
                return -1;
        }
        return key;
    }

    /**
     * Sends the hero to a side stage and records where to return. Quest 1 in state 1 selects stage
     * 30 at (320, 272); otherwise stage 1 at (240, 320). Flag 0 is set so applyPending can later
     * restore the saved stage, column and row.
     */
    public static void applyStage() {
        GameEngine.setFlag(0, 1);
        boolean wide;
        if (wide = GameEngine.getQuestState(1) == 1) {
            GameEngine.hero.posX = 320;
            GameEngine.hero.posY = 272;
        } else {
            GameEngine.hero.posX = 240;
            GameEngine.hero.posY = 320;
        }
        GameEngine.savedStage = (byte) GameEngine.stage;
        GameEngine.savedStageName = GameEngine.messages[0];
        GameEngine.savedCol = GameEngine.returnCol;
        GameEngine.savedRow = GameEngine.returnRow;
        if (wide) {
            GameEngine.stage = 30;
        } else {
            GameEngine.stage = 1;
        }
        Clock.fadeSteps = 3;
    }

    private void applyPending() {
        // Runs only while flag 0 is set. Tile coordinates become pixels at 16 per tile, so column
        // 5 and row 9 put the hero at (80, 144).
        if (GameEngine.getFlag(0) != 0) {
            GameEngine.setFlag(0, 0);
            GameEngine.hero.posX = GameEngine.savedCol * 16;
            GameEngine.hero.posY = GameEngine.savedRow * 16;
            GameEngine.stage = GameEngine.savedStage;
            GameEngine.savedStageName = null;
            Clock.fadeSteps = 3;
            GameEngine.setState(1);
        }
    }

    /**
     * Interprets stage bytecode until an opcode leaves state 0. Each pass reads one opcode and its
     * inline operands. Java evaluates call arguments left to right, so operands are taken in the
     * order they appear. Unknown opcodes consume only their own byte.
     */
    private void runScript() {
        while (GameEngine.state == 0) {
            switch (this.script[GameEngine.scriptPos++] & 255) {
                // 1 slot: creates the hero on first use and places it in the slot.
                case 1:
                    if (GameEngine.hero == null) {
                        GameEngine.hero = new PlayerUnit(true);
                    }
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = GameEngine.hero;
                    break;
                // 2 slot: places a new Enemy.
                case 2:
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = new Enemy(true);
                    break;
                // 7 slot: makes that actor the focus, centres the camera on it, and sets clock
                // phase 2.
                case 7:
                    GameEngine.focusObject = GameEngine.objects[this.script[GameEngine.scriptPos++]];
                    this.screen.centerOn(GameEngine.focusObject.posX, GameEngine.focusObject.posY);
                    Clock.setPhase(2);
                    break;
                // 8 value: sets state without the redraw flag; any value other than 0 ends the
                // loop.
                case 8:
                    GameEngine.state = this.script[GameEngine.scriptPos++];
                    break;
                // 9 x y kind frame: activates the next actor slot with two big-endian coordinates.
                case 9:
                    GameEngine.spawnObject(this.readShort(), this.readShort(),
                            this.script[GameEngine.scriptPos++], this.script[GameEngine.scriptPos++]);
                    break;
                // 12 slot address: a non-negative slot gets a 16-bit script position. A negative
                // value names Signpost -1 - slot (-3 means slot 2) and is followed by a count and
                // that many trigger bytes.
                case 12: {
                    byte slot;
                    if ((slot = this.script[GameEngine.scriptPos++]) >= 0) {
                        GameEngine.objects[slot].scriptPos = this.readShort();
                        break;
                    }
                    byte count = this.script[GameEngine.scriptPos++];
                    ((Signpost) GameEngine.objects[-1 - slot]).triggers = new byte[count];
                    for (int k = 0; k < count; ++k) {
                        ((Signpost) GameEngine.objects[-1 - slot]).triggers[k] =
                                this.script[GameEngine.scriptPos++];
                    }
                    break;
                }
                // 14 slot radius budget: places a new Signpost with raw radius and move budget
                // bytes.
                case 14: {
                    Signpost sign = new Signpost(true);
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = sign;
                    sign.radius = this.script[GameEngine.scriptPos++];
                    sign.moveBudget = this.script[GameEngine.scriptPos++];
                    break;
                }
                // 16 count: replaces the actor array with count empty slots, so it must come
                // before the opcodes that fill slots.
                case 16:
                    GameEngine.objects = new ActorBase[this.script[GameEngine.scriptPos++]];
                    break;
                // 18 stage: switches to an unsigned stage number with a 3-step fade and resumes
                // play.
                case 18:
                    GameEngine.stage = this.script[GameEngine.scriptPos++] & 0xFF;
                    Clock.fadeSteps = 3;
                    GameEngine.setState(1);
                    break;
                case 19: {
                    byte[] bs = GameEngine.messages[this.script[GameEngine.scriptPos++] & 255];
                    this.menuItems = BitmapFont.wrapLines(BitmapFont.appendSlice(
                            ScreenRenderer.resources[36], bs, 0, bs.length), 216);
                    this.menuType = this.script[GameEngine.scriptPos++] & 255;
                    this.menuType |= this.script[GameEngine.scriptPos++] << 8;
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length;
                    // 19 text type-low type-high: shows messages[text] with resource 36 prefixed,
                    // wrapped to 216 pixels, in paged dialog state 7.
                    GameEngine.setState(7);
                    break;
                }
                // 20 slot x y radius: places a Signpost with 16-bit coordinates, radius byte * 8,
                // move budget -1 and action 10.
                case 20: {
                    Signpost sign = new Signpost(true);
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = sign;
                    sign.posX = GameUtil.readShortAt(this.script, GameEngine.scriptPos);
                    GameEngine.scriptPos += 2;
                    sign.posY = GameUtil.readShortAt(this.script, GameEngine.scriptPos);
                    GameEngine.scriptPos += 2;
                    sign.radius = this.script[GameEngine.scriptPos++] * 8;
                    sign.moveBudget = -1;
                    sign.action = 10;
                    break;
                }
                // 21 quest value: sets a quest's two-bit state.
                case 21:
                    GameEngine.setQuestState(this.script[GameEngine.scriptPos++],
                            this.script[GameEngine.scriptPos++]);
                    break;
                // 22 kind frame: activates the next slot without moving it.
                case 22:
                    GameEngine.spawnAt(this.script[GameEngine.scriptPos++],
                            this.script[GameEngine.scriptPos++]);
                    break;
                // 23 x y: moves the hero to two 16-bit coordinates.
                case 23:
                    GameEngine.hero.posX = this.readShort();
                    GameEngine.hero.posY = this.readShort();
                    break;
                // 24 slot: places the existing hero into another slot.
                case 24:
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = GameEngine.hero;
                    break;
                // 25 text: queues messages[text] with the timer at -30, so it shows centered for
                // 30 frames.
                case 25:
                    GameEngine.messageTimer = -30;
                    GameEngine.queueMessage(GameEngine.messages[this.script[GameEngine.scriptPos++]]);
                    break;
                // 26 flag value: flag index is unsigned, and only value 1 sets the flag.
                case 26:
                    GameEngine.setFlag(this.script[GameEngine.scriptPos++] & 255,
                            this.script[GameEngine.scriptPos++]);
                    break;
                // 27 count value: count 0 adds a 16-bit amount of gold; otherwise adds count units
                // of stageItems[value].
                case 27: {
                    byte count = this.script[GameEngine.scriptPos++];
                    int value = this.readShort();
                    if (count == 0) {
                        GameEngine.hero.gold += value;
                        break;
                    }
                    int code = GameEngine.stageItems[value] & 255;
                    GameEngine.hero.addSlot(code, count);
                    break;
                }
                // 28 count value: count -2 takes value * 1000 gold, so value 3 costs 3000;
                // otherwise removes count units of stageItems[value].
                case 28: {
                    byte count = this.script[GameEngine.scriptPos++];
                    int value = this.script[GameEngine.scriptPos++] & 255;
                    if (count == -2) {
                        GameEngine.hero.gold -= value * 1000;
                        break;
                    }
                    GameEngine.hero.consumeSlot(GameEngine.stageItems[value] & 255, count);
                    break;
                }
                // 29 n: passes the operand to Spell.initPool.
                case 29:
                    Spell.initPool(this.script[GameEngine.scriptPos++]);
                    break;
                // 30 text type-low type-high: like opcode 19, but the dialog is state 41, which
                // returns to the script when closed.
                case 30: {
                    byte[] bs = GameEngine.messages[this.script[GameEngine.scriptPos++] & 255];
                    this.menuItems = BitmapFont.wrapLines(BitmapFont.appendSlice(
                            ScreenRenderer.resources[36], bs, 0, bs.length), 216);
                    this.menuType = this.script[GameEngine.scriptPos++] & 255;
                    this.menuType |= this.script[GameEngine.scriptPos++] << 8;
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length;
                    if (GameEngine.hero != null) {
                        GameEngine.hero.resetFrame();
                    }
                    GameEngine.setState(41);
                    break;
                }
                // 31 count ids: builds the shop. It reads price, name and description for each
                // listed id from /gs.dat, matching ids in ascending order, then prepares the buy,
                // sell and leave choices. The state is not changed here, so the script keeps
                // running.
                case 31: {
                    byte count;
                    GameEngine.slotData = new byte[(count = this.script[GameEngine.scriptPos++]) * 3];
                    this.slotChunks = new byte[count * 2][];
                    for (int k = 0; k < count; ++k) {
                        GameEngine.slotData[k * 3] = this.script[GameEngine.scriptPos++];
                    }
                    GameEngine.hero.action = 0;
                    try {
                        DataInputStream stream;
                        int total = (stream = new DataInputStream(this.getClass()
                                .getResourceAsStream("/gs.dat"))).readByte() & 255;
                        int idx = 0;
                        for (int k = 0; k < total; ++k) {
                            if (k == (GameEngine.slotData[idx * 3] & 255)) {
                                GameEngine.slotData[idx * 3 + 1] = stream.readByte();
                                GameEngine.slotData[idx * 3 + 2] = stream.readByte();
                                if (!this.peaceful) {
                                    // Non-peaceful stages charge 3/2 of the file price, rounded
                                    // down: 100 becomes 150 and 45 becomes 67.
                                    int scaled = GameUtil.readShortAt(GameEngine.slotData,
                                            idx * 3 + 1) * 3 / 2;
                                    GameEngine.slotData[idx * 3 + 1] = (byte) (scaled >> 8);
                                    GameEngine.slotData[idx * 3 + 2] = (byte) scaled;
                                }
                                this.slotChunks[idx * 2] = new byte[stream.readShort() * 2];
                                stream.readFully(this.slotChunks[idx * 2]);
                                this.slotChunks[idx * 2 + 1] = new byte[stream.readShort() * 2];
                                stream.readFully(this.slotChunks[idx * 2 + 1]);
                                ++idx;
                                // Stops once every listed id has been found.
                                if (idx == this.slotChunks.length / 2) {
                                    break;
                                }
                            } else {
                                stream.skip(2L);
                                stream.skip(stream.readShort() * 2);
                                stream.skip(stream.readShort() * 2);
                            }
                        }
                        stream.close();
                        System.gc();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.options = new byte[][]{ScreenRenderer.resources[37],
                            ScreenRenderer.resources[28], ScreenRenderer.resources[0]};
                    this.optionCount = 3;
                    this.selection = 0;
                    this.scrollOffset = 0;
                    break;
                }
                // 33 slot kind param x y: places an Enemy with action 20; the first one becomes
                // mainMonster.
                case 33: {
                    Enemy enemy = new Enemy(false);
                    GameEngine.objects[this.script[GameEngine.scriptPos++]] = enemy;
                    enemy.kindIndex = this.script[GameEngine.scriptPos++];
                    enemy.setParam(0, this.readShort());
                    enemy.setPosition(this.readShort(), this.readShort());
                    enemy.action = 20;
                    if (GameEngine.mainMonster == null) {
                        GameEngine.mainMonster = enemy;
                    }
                    break;
                }
                // 35 mode: sets the marker mode saved with the slot.
                case 35:
                    this.mode = this.script[GameEngine.scriptPos++];
                    break;
                // 36 text type: shows messages[text] wrapped to 192 pixels in state 64 with a
                // one-byte type. Ticks start at 1000, so key 4 works after 20 more ticks.
                case 36: {
                    byte[] bs = GameEngine.messages[this.script[GameEngine.scriptPos++] & 255];
                    this.menuItems = BitmapFont.wrapLines(BitmapFont.appendSlice(
                            ScreenRenderer.resources[36], bs, 0, bs.length), 192);
                    this.menuType = this.script[GameEngine.scriptPos++];
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length;
                    Clock.ticks = 1000;
                    GameEngine.hero.resetFrame();
                    GameEngine.setState(64);
                    break;
                }
                // 37 n: sets the tile map shake timer.
                case 37:
                    TileMap.shakeTimer = this.script[GameEngine.scriptPos++];
                    break;
                // 38 type x y: starts an effect in state 65 at screen coordinates; ticks start at
                // 1008 and update returns to the script after 1019.
                case 38:
                    this.menuType = this.script[GameEngine.scriptPos++];
                    this.cursor = this.readShort();
                    if (this.cursor == 0) {
                        GameEngine.hero.resetFrame();
                        // An x of 0 places the effect at the hero: x relative to the camera, y 33
                        // above the camera-relative hero, or 66 above for hero frames 52 and 54.
                        this.cursor = GameEngine.hero.posX - TileMap.cameraX;
                        this.menuSize = GameEngine.hero.posY - (TileMap.cameraY + 33)
                                - (GameEngine.hero.frame != 52 && GameEngine.hero.frame != 54 ? 0 : 33);
                        // Skips the unused y operand.
                        GameEngine.scriptPos += 2;
                    } else {
                        this.cursor -= TileMap.cameraX;
                        this.menuSize = this.readShort() - TileMap.cameraY;
                    }
                    Clock.ticks = 1008;
                    GameEngine.state = 65;
                    break;
                // 39 stage x y: sets the hero's home stage and 16-bit home coordinates.
                case 39:
                    GameEngine.hero.homeStage = this.script[GameEngine.scriptPos++];
                    GameEngine.hero.homeX = this.readShort();
                    GameEngine.hero.homeY = this.readShort();
                    break;
                // 40 x y kind frame flag: like opcode 9, with the frame raised by one when the
                // flag is set.
                case 40:
                    GameEngine.spawnObjectStep(this.readShort(), this.readShort(),
                            this.script[GameEngine.scriptPos++], this.script[GameEngine.scriptPos++],
                            this.script[GameEngine.scriptPos++] & 255);
                    break;
                // 44: returns from a side stage if flag 0 is set.
                case 44:
                    this.applyPending();
                    break;
                // 45: asks a yes/no question built from resource 34, the saved stage name and six
                // bytes of resource 35; savedStageName must not be null here.
                case 45:
                    this.menuItems = BitmapFont.wrapLines(BitmapFont.appendSlice(
                            BitmapFont.appendSlice(ScreenRenderer.resources[34],
                                    GameEngine.savedStageName, 0, GameEngine.savedStageName.length),
                            ScreenRenderer.resources[35], 0, 6), 192);
                    this.menuType = 7;
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length;
                    Clock.ticks = 1000;
                    GameEngine.hero.resetFrame();
                    GameEngine.setState(64);
                    break;
                // 46 n: adds fame only below rank 6, but the operand is consumed either way.
                case 46:
                    if (GameEngine.hero.rank < 6) {
                        GameEngine.hero.fame += this.script[GameEngine.scriptPos++];
                        break;
                    }
                    GameEngine.scriptPos++;
                    break;
                // 47 rank: sets the hero's rank directly.
                case 47:
                    GameEngine.hero.rank = this.script[GameEngine.scriptPos++];
                    break;
                // 48 n: grants n * 100 experience.
                case 48:
                    GameEngine.hero.gainExp(this.script[GameEngine.scriptPos++] * 100);
                    break;
                // 49: clears every spell.
                case 49:
                    Spell.clearAll();
                    break;
                // 50 kind: forces an attack (0), a full-charge cast of spell 0 (1) or of spell 2
                // (any other value), then switches to scripted play (state 2).
                case 50:
                    switch (this.script[GameEngine.scriptPos++]) {
                        case 0:
                            GameEngine.hero.startAttack();
                            break;
                        case 1:
                            GameEngine.castFullCharge(0);
                            break;
                        default:
                            GameEngine.castFullCharge(2);
                            break;
                    }
                    GameEngine.setState(2);
                    break;
                // 51 text: shows messages[text] wrapped to 216 pixels as the intro screen (state
                // 80).
                case 51:
                    this.menuItems = BitmapFont.wrapLines(
                            GameEngine.messages[this.script[GameEngine.scriptPos++] & 255], 216);
                    GameEngine.setState(80);
                    break;
                // 52 count bytes: stores marker bytes and has the tile map load markers for the
                // current mode.
                case 52: {
                    byte count;
                    GameEngine.slotData = new byte[count = this.script[GameEngine.scriptPos++]];
                    for (int k = 0; k < count; ++k) {
                        GameEngine.slotData[k] = this.script[GameEngine.scriptPos++];
                    }
                    this.screen.loadMarkers(this.mode);
                    ScreenRenderer.dirty = true;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Casts spell slot 0 to 2 with its current charge. Needs a combat stage, an idle hero, and
     * Spell.castFromPlayer to return true. Only then does the stat rise and the charge restart
     * from 0.
     */
    private void castSpell(int slot) {
        if (!this.peaceful && GameEngine.hero.action == 0
                && Spell.castFromPlayer(this.counters[slot], GameEngine.hero.statBonus(slot),
                        GameEngine.hero.statLevel(slot), GameEngine.hero.posX,
                        GameEngine.hero.posY)) {
            GameEngine.hero.raiseStat(slot);
            this.counters[slot] = 0;
            GameEngine.hero.setDirection(-1);
        }
    }

    private static void castFullCharge(int slot) {
        // Casts with the maximum charge of 1000 without reading or resetting counters.
        Spell.castFromPlayer(1000, GameEngine.hero.statBonus(slot),
                GameEngine.hero.statLevel(slot), GameEngine.hero.posX,
                GameEngine.hero.posY);
        GameEngine.hero.setDirection(-1);
    }

    private int readShort() {
        // Big-endian read that advances scriptPos by two; the bytes 0x01 0x40 give 320.
        return ((this.script[GameEngine.scriptPos++] & 255) << 8) +
                (this.script[GameEngine.scriptPos++] & 255);
    }

    public static int readWord(int index) {
        // Same big-endian read on eventData at a given index, without moving any cursor.
        return ((GameEngine.eventData[index++] & 255) << 8) +
                (GameEngine.eventData[index] & 255);
    }

    /**
     * Builds the quest list from /t.dat, which holds 28 records, each a title and a description
     * with a 16-bit length in two-byte units. Only quests in state 1 or 2 are kept, as pairs in
     * menuItems, and menuSize is set to their count.
     */
    private void loadQuests() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/t.dat"));
            BitArray set = new BitArray(28);
            this.menuSize = 0;
            for (int k = 0; k < 28; ++k) {
                if (GameEngine.getQuestState(k) == 1 || GameEngine.getQuestState(k) == 2) {
                    ++this.menuSize;
                    set.setBit(k);
                }
            }
            this.menuItems = new byte[this.menuSize * 2][];
            int idx = 0;
            for (int k = 0; k < 28; ++k) {
                if (set.getBit(k)) {
                    this.menuItems[idx * 2] = new byte[stream.readShort() * 2];
                    stream.readFully(this.menuItems[idx * 2]);
                    this.menuItems[idx * 2 + 1] = new byte[stream.readShort() * 2];
                    stream.readFully(this.menuItems[idx * 2 + 1]);
                    ++idx;
                } else {
                    stream.skip(stream.readShort() * 2);
                    stream.skip(stream.readShort() * 2);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads records for every distinct item in the bag or equipped, stored in ascending id order.
     * itemIndex and equipSlots then point into that order. Example: bag ids 7 and 3, plus an
     * equipped item 12 stored as 13, give ids [3, 7, 12], itemIndex [1, 0], and equipSlots value 3
     * for that slot.
     */
    private void loadItemTables() {
        byte[] bag = GameEngine.hero.slotData;
        int count = GameEngine.hero.getSlotCount();
        byte[] owned = GameEngine.hero.equipped;
        // 256 bits cover every unsigned byte id.
        BitArray used = new BitArray(256);
        int found = 0;
        for (int k = 0; k < count; ++k) {
            int id = bag[k * 2] & 255;
            if (!used.getBit(id)) {
                used.setBit(id);
                ++found;
            }
        }
        for (int k = 0; k < 5; ++k) {
            int id;
            // Equipped ids are stored plus one, with 0 meaning empty, so subtracting one gives -1
            // for empty slots.
            if ((id = (owned[k] & 255) - 1) >= 0 && !used.getBit(id)) {
                used.setBit(id);
                ++found;
            }
        }
        this.itemData = new byte[found][];
        this.itemNames = new byte[found * 2][];
        byte[] ids = new byte[found];
        try {
            DataInputStream stream;
            int total = (stream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/g.dat"))).readByte() & 255;
            int idx = 0;
            for (int k = 0; k < total; ++k) {
                // Each /g.dat record starts with the effect and requirement counts. Unused records
                // skip the category byte plus 3 bytes per effect and 2 per requirement.
                byte effectCount = stream.readByte();
                byte costCount = stream.readByte();
                if (used.getBit(k)) {
                    ids[idx] = (byte) k;
                    // Bytes 3 and 4 stay free here and are filled with the price from /gs.dat
                    // below.
                    this.itemData[idx] = new byte[effectCount * 3 + costCount * 2 + 5];
                    this.itemData[idx][0] = effectCount;
                    this.itemData[idx][1] = costCount;
                    this.itemData[idx][2] = stream.readByte();
                    for (int j = 0; j < effectCount * 3 + costCount * 2; ++j) {
                        this.itemData[idx][5 + j] = stream.readByte();
                    }
                    ++idx;
                    if (idx == this.itemData.length) {
                        break;
                    }
                } else {
                    stream.skip(effectCount * 3 + costCount * 2 + 1);
                }
            }
            stream.close();
            System.gc();
            DataInputStream nameStream;
            (nameStream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/gs.dat"))).skip(1L);
            int nameIdx = 0;
            for (int k = 0; k < total; ++k) {
                if (used.getBit(k)) {
                    this.itemData[nameIdx][3] = nameStream.readByte();
                    this.itemData[nameIdx][4] = nameStream.readByte();
                    this.itemNames[nameIdx * 2] = new byte[nameStream.readShort() * 2];
                    nameStream.readFully(this.itemNames[nameIdx * 2]);
                    this.itemNames[nameIdx * 2 + 1] = new byte[nameStream.readShort() * 2];
                    nameStream.readFully(this.itemNames[nameIdx * 2 + 1]);
                    ++nameIdx;
                    if (nameIdx == this.itemData.length) {
                        break;
                    }
                } else {
                    nameStream.skip(2L);
                    nameStream.skip(nameStream.readShort() * 2);
                    nameStream.skip(nameStream.readShort() * 2);
                }
            }
            nameStream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each equipped item's slot gets its compact index plus one, so 0 still means empty.
        this.equipSlots = new byte[5];
        for (int k = 0; k < 5; ++k) {
            int id;
            if ((id = (owned[k] & 255) - 1) >= 0) {
                for (int j = 0; j < ids.length; ++j) {
                    if ((ids[j] & 255) == id) {
                        this.equipSlots[k] = (byte) (j + 1);
                    }
                }
            }
        }
        this.itemIndex = new byte[count];
        for (int k = 0; k < count; ++k) {
            int id = bag[k * 2] & 255;
            for (int j = 0; j < ids.length; ++j) {
                if ((ids[j] & 255) == id) {
                    this.itemIndex[k] = (byte) j;
                }
            }
        }
    }

    private void clearMenu() {
        // Leaves the pause or shop screens: resets the view and frees the menu tables. menuItems
        // becomes null, so the next visit to state 13 reloads everything.
        this.screen.resetView();
        this.menuItems = null;
        this.subItems = null;
        this.equipSlots = null;
        this.itemIndex = null;
        this.itemData = null;
        this.itemNames = null;
        this.scrollOffset = 0;
    }

    /**
     * Advances one frame for the current state, mostly for actor movement and for timed
     * transitions on Clock.ticks.
     */
    public final void update() {
        switch (GameEngine.state) {
            case 0:
                this.runScript();
                return;
            case 1:
                GameEngine.activeIndex = -1;
                // Spell charges grow by one per gameplay frame, capped at 1000.
                for (int k = 0; k < 3; ++k) {
                    this.counters[k] = Math.min(1000, this.counters[k] + 1);
                }
                for (int k = 0; k < GameEngine.objects.length; ++k) {
                    if (GameEngine.objects[k] == null) {
                        continue;
                    }
                    // In peaceful stages, active actors only move, and the result of move() is
                    // ignored; actors past objectCount also step. In combat stages every actor
                    // steps. Any actor reaching action 7 is swapped into index objectCount and
                    // counted as active.
                    if (this.peaceful) {
                        if (k < GameEngine.objectCount) {
                            GameEngine.objects[k].move();
                        } else {
                            GameEngine.objects[k].step(GameEngine.objects[k].move());
                        }
                    } else {
                        GameEngine.objects[k].step(GameEngine.objects[k].move());
                        if (GameEngine.objects[k].action == 7) {
                            if (k != GameEngine.objectCount) {
                                ActorBase temp = GameEngine.objects[k];
                                GameEngine.objects[k] = GameEngine.objects[GameEngine.objectCount];
                                GameEngine.objects[GameEngine.objectCount] = temp;
                            }
                            ++GameEngine.objectCount;
                        }
                    }
                }
                // Spells update after the actors, then the camera follows the hero, and
                // sortObjects drops finished actors and orders the rest.
                Spell.updateAll();
                TileMap.followTarget(GameEngine.hero.posX, GameEngine.hero.posY);
                GameEngine.sortObjects();
                return;
            // Scripted play: every actor steps as in combat, but the camera eases toward
            // focusObject and spell charges do not grow.
            case 2:
                for (int k = 0; k < GameEngine.objects.length; ++k) {
                    if (GameEngine.objects[k] == null) {
                        continue;
                    }
                    GameEngine.objects[k].step(GameEngine.objects[k].move());
                    if (GameEngine.objects[k].action == 7) {
                        if (k != GameEngine.objectCount) {
                            ActorBase temp = GameEngine.objects[k];
                            GameEngine.objects[k] = GameEngine.objects[GameEngine.objectCount];
                            GameEngine.objects[GameEngine.objectCount] = temp;
                        }
                        ++GameEngine.objectCount;
                    }
                }
                Spell.updateAll();
                TileMap.easeCamera(GameEngine.focusObject.posX, GameEngine.focusObject.posY);
                GameEngine.sortObjects();
                break;
            case 13:
                // On the first pause-menu frame this loads quests, item tables and markers, and
                // clears sheetSet. Loading waits for the next frame to draw.
                if (this.menuItems == null) {
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    this.loadQuests();
                    this.loadItemTables();
                    this.screen.loadMarkers(this.mode);
                    GameEngine.sheetSet.clearAll();
                    return;
                }
                break;
            case 64:
                // Type 4 dialogs close by themselves once ticks pass 1020 and resume play; type 3
                // closes the same way and resumes the script.
                if (this.menuType == 4) {
                    if (Clock.ticks > 1020) {
                        GameEngine.setState(1);
                        this.menuItems = null;
                        GameEngine.hero.action = 0;
                        return;
                    }
                    break;
                }
                if (this.menuType == 3 && Clock.ticks > 1020) {
                    GameEngine.setState(0);
                    this.menuItems = null;
                    return;
                }
                break;
            case 65:
                if (Clock.ticks > 1019) {
                    GameEngine.setState(0);
                    return;
                }
                break;
            // Checks whether the hero may advance: if not, play resumes; if so, energy is refilled
            // and the rank-up sequence starts.
            case 78:
                if (!GameEngine.hero.canAdvance()) {
                    GameEngine.state = 1;
                    return;
                }
                GameEngine.hero.addEnergy(9999);
                GameEngine.state = 79;
                return;
            case 79:
                // After 34 ticks the rank rises, 1000 gold is added, and resource 92 + rank is
                // shown. menuType -1 has low byte 255, so draw shows no portrait.
                if (Clock.ticks > 34) {
                    GameEngine.hero.updateRank();
                    GameEngine.hero.gold += 1000;
                    this.menuItems = BitmapFont.wrapLines(
                            ScreenRenderer.resources[92 + GameEngine.hero.rank], 224);
                    this.menuType = -1;
                    this.cursor = 0;
                    this.menuSize = this.menuItems.length;
                    GameEngine.setState(7);
                    return;
                }
                break;
            case 80:
                // Intro timing: phase 4 after tick 260. After tick 300, scripted play starts and
                // the portrait and text are freed.
                if (Clock.ticks > 300) {
                    Clock.setPhase(0);
                    GameEngine.state = 2;
                    this.portrait = null;
                    this.menuItems = null;
                    return;
                }
                if (Clock.ticks > 260) {
                    Clock.setPhase(4);
                    return;
                }
                break;
            // Every actor runs step(false) and nothing else moves.
            case 81:
                for (int k = 0; k < GameEngine.objects.length; ++k) {
                    if (GameEngine.objects[k] != null) {
                        GameEngine.objects[k].step(false);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws the six tab labels (resources 58 to 63) with a frame behind the selected one. Tab i
     * spans stops[i] to stops[i + 1]; for tab 2, x = 32 + 68 = 100 and width = 94 - 68 + 2 = 28.
     */
    private static void drawMenuTabs(Graphics g, int index) {
        g.setClip(0, 0, 240, 320);
        int[] stops = {2, 35, 68, 94, 122, 145, 172};
        ScreenRenderer.drawHintScreen(g);
        ScreenRenderer.drawFramePanel(g, 32 + stops[index], 50, stops[index + 1] - stops[index] + 2);
        g.setClip(0, 0, 240, 320);
        for (int k = 0; k < 6; ++k) {
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[58 + k], 35 + stops[k], 54,
                    ScreenRenderer.gradientTopColors);
        }
    }

    /**
     * Highlights tab index only when dim is true. The label bobs one pixel: y 54 for Clock.ticks %
     * 8 below 4, and y 53 otherwise.
     */
    private static void drawSelector(Graphics g, int index, boolean dim) {
        if (dim) {
            g.setColor(5984134);
            int[] stops = {2, 35, 68, 94, 122, 145, 172};
            g.fillRect(32 + stops[index] + 3, 53, stops[index + 1] - stops[index] - 3, 13);
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[58 + index], 32 + stops[index] +
                    3, 54 - Clock.ticks % 8 / 4, ScreenRenderer.gradientTopColors);
        }
    }

    private static void drawNumber(Graphics g, int value, int x, int y, int limit) {
        // Clamps to 0 through limit, then shifts short values right in 4-pixel digit cells. With
        // limit 99, one digit moves 4 pixels. With limit 999, one digit moves 4 and two digits
        // move 2.
        if (value > limit) {
            value = limit;
        } else if (value < 0) {
            value = 0;
        }
        if (limit == 99) {
            if (value < 10) {
                x += 4;
            }
        } else if (limit == 999) {
            if (value < 10) {
                x += 4;
            } else if (value < 100) {
                x += 2;
            }
        }
        // Anchor 20 is TOP | LEFT in MIDP Graphics.
        drawDigits(g, value, x, y, 4, 5, GameEngine.digitImage, 0, 20);
    }

    public static void drawDigits(Graphics g, int value, int x, int y, int cellWidth,
                                  int cellHeight, Image sprite, int offsetLeft, int anchor) {
        // Values are capped at 99999, since the digit loop starts at the ten-thousands place.
        if (value > 99999) {
            value = 99999;
        }
        // The width is one cell per digit, plus a cell for the prefix glyph when offsetLeft is not
        // 0; RIGHT and HCENTER anchors then shift x by all or half of it.
        int width = GameUtil.digitCount(value) * cellWidth;
        if (offsetLeft != 0) {
            width += cellWidth;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        // Offsets 1 and 2 both draw the glyph found at cell 10 of the strip before the digits.
        if (offsetLeft == 1) {
            SpriteAtlas.drawClipped(g, sprite, cellWidth * 10, 0, cellWidth, cellHeight, 0, x, y);
            x += cellWidth;
        } else if (offsetLeft == 2) {
            SpriteAtlas.drawClipped(g, sprite, cellWidth * 10, 0, cellWidth, cellHeight, 0, x, y);
            x += cellWidth;
        }
        boolean leading = true;
        // Leading zeros are skipped, but the ones place is always drawn. Example: 305 draws
        // nothing for 10000 and 1000, then 3, 0 (drawn because a digit came before) and 5; 0 draws
        // a single 0.
        for (int place = 10000; place > 0; place /= 10) {
            int digit;
            if ((digit = value / place) > 0) {
                leading = false;
                SpriteAtlas.drawClipped(g, sprite, digit * cellWidth, 0, cellWidth, cellHeight, 0,
                        x, y);
                value -= digit * place;
                x += cellWidth;
            } else if (!leading || place == 1) {
                SpriteAtlas.drawClipped(g, sprite, digit * cellWidth, 0, cellWidth, cellHeight, 0,
                        x, y);
                x += cellWidth;
            }
        }
    }

    public static void drawCostTag(Graphics g, int cost, int x, int y, boolean large) {
        // Draws the negated cost with the prefix glyph, centered at the top (anchor 17 is TOP |
        // HCENTER), using the 16x19 or 9x12 digit strip.
        GameEngine.drawDigits(g, -cost, x, y, large ? 16 : 9, large ? 19 : 12,
                large ? GameEngine.largeCostDigits : GameEngine.costDigits, 1, 17);
    }

    /**
     * Equipment tab. dim means a slot is selected (states 11 and 61), and focused means its item
     * list is active (state 61). Without a pending full redraw, only the tab selector is
     * refreshed.
     */
    private void drawEquipment(Graphics g, boolean dim, boolean focused) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 1, !dim);
            return;
        }
        this.drawBackground(g);
        GameEngine.drawMenuTabs(g, 1);
        GameEngine.drawSelector(g, 1, !dim);
        for (int k = 0; k < 3; ++k) {
            g.setClip(0, 0, 240, 320);
            // Three item rows; the row under optionIndex gets the highlight color only while
            // choosing.
            if (focused && k == this.optionIndex - this.scrollOffset) {
                ScreenRenderer.drawTitleBar(g, 117, 92 + k * 17, 82, 20, 6502009);
            } else {
                ScreenRenderer.drawTitleBar(g, 117, 92 + k * 17, 82, 20, 3942742);
            }
        }
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawScrollbar(g, 193, 92, 54, focused ? this.optionIndex : 0,
                dim ? this.optionSize : 0);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 117, 159, 81, 80);
        g.setClip(0, 0, 240, 320);
        // Five slot panels; the selected one is drawn wider afterwards.
        for (int k = 0; k < 5; ++k) {
            if (!dim || k != this.cursor) {
                ScreenRenderer.drawPanel(g, 40, 92 + k * 32, 71, 28, 3875674);
            }
        }
        if (dim) {
            ScreenRenderer.drawPanel(g, 38, 92 + this.cursor * 32, 75, 28,
                    focused ? 3875674 : 6502009);
        }
        for (int k = 0; k < 5; ++k) {
            SpriteAtlas.drawClipped(g, GameEngine.hudIcons[6], k * 17, 0, 17, 17, 0, 41,
                    98 + k * 32);
        }
        g.setClip(0, 0, 240, 320);
        if (dim) {
            g.setColor(7773925);
            if (this.optionSize == 0) {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[48], 126, 96, null);
            } else {
                // Labels start at scrollOffset while choosing; otherwise the first three are
                // shown.
                int min = Math.min(this.optionSize, 3);
                for (int k = 0; k < min; ++k) {
                    if (focused && k == this.optionIndex - this.scrollOffset) {
                        g.setColor(16777215);
                    }
                    BitmapFont.drawClippedLine(g,
                            this.labels[(focused ? this.scrollOffset : 0) + k],
                            126, 96 + k * 17, 65, 14, null, 4, frame);
                    if (focused && k == this.optionIndex - this.scrollOffset) {
                        g.setColor(7773925);
                    }
                }
            }
            // While choosing, the bottom box previews stat changes for the highlighted row. The
            // unequip row (optionIndex 0 with a filled slot) previews removal with -1. Otherwise
            // the box shows the equipped item's name and description.
            int slotType = this.equipSlots[this.cursor] & 255;
            if (focused) {
                if (slotType > 0) {
                    if (this.optionIndex == 0) {
                        this.drawStats(g, this.cursor + 4, -1);
                    } else {
                        this.drawStats(g, this.cursor + 4,
                                this.itemIndex[this.firstValue + this.optionIndex - 1] & 255);
                    }
                } else {
                    this.drawStats(g, this.cursor + 4,
                            this.itemIndex[this.firstValue + this.optionIndex] & 255);
                }
            } else if (slotType > 0) {
                // The description of 1-based item slotType sits at (slotType - 1) * 2 + 1 =
                // slotType * 2 - 1. It is split into 14-pixel lines at each character code 4.
                int lines = BitmapFont.drawBlockLines(g, this.itemNames[(slotType - 1) * 2], 121,
                        163, 72, 14, ScreenRenderer.gradientTopColors, 12);
                int start = 0;
                int y = 0;
                g.setColor(16777215);
                int breakAt;
                while ((breakAt = BitmapFont.indexOfCode(this.itemNames[slotType * 2 - 1], 4,
                        start)) >= 0) {
                    BitmapFont.drawRange(g, this.itemNames[slotType * 2 - 1], 123,
                            163 + 14 * lines + y, null, start, breakAt);
                    start = breakAt + 1;
                    y += 14;
                }
                BitmapFont.drawRange(g, this.itemNames[slotType * 2 - 1], 123,
                        163 + 14 * lines + y, null, start,
                        this.itemNames[slotType * 2 - 1].length / 2);
            }
        }
        for (int k = 0; k < 5; ++k) {
            int kind;
            if ((kind = this.equipSlots[k] & 255) > 0) {
                BitmapFont.drawWrappedBlock(g, this.itemNames[(kind - 1) * 2], 85,
                        94 + k * 32, 50, 12, 2, ScreenRenderer.gradientTopColors, 2, frame);
            } else {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[41], 68, 100 + k * 32,
                        ScreenRenderer.gradientTopColors);
            }
        }
        // The confirm softkey is hidden when a slot is selected but has nothing to choose.
        if (dim && this.optionSize <= 0) {
            Clock.drawSoftkeys(g, false, true);
        } else {
            Clock.drawSoftkeys(g, true, true);
        }
        ++frame;
    }

    /**
     * Status tab: rank, level, fame and experience bars, energy, mana, two stats from queryValue,
     * and three stat bars. Without a pending full redraw, only the selector is refreshed.
     */
    private void drawStatus(Graphics g, boolean dim) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 0, !dim);
            return;
        }
        this.drawBackground(g);
        GameEngine.drawMenuTabs(g, 0);
        GameEngine.drawSelector(g, 0, !dim);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 44, 92, 152, 46);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 44, 167, 152, 87);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawHeader(g, 107, 94, 90);
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[17], 48, 125,
                ScreenRenderer.gradientTopColors);
        // The level is shown as queryValue(0) + 1, the same offset used in the item list footer
        // and the HUD.
        BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(GameEngine.hero.queryValue(0) + 1), 72,
                125, ScreenRenderer.gradientBottomColors);
        ScreenRenderer.drawArrows(g, 131, 116, 57);
        ScreenRenderer.drawArrows(g, 131, 130, 57);
        for (int k = 0; k < 3; ++k) {
            ScreenRenderer.drawArrows(g, 72, 187 + k * 28, 110);
        }
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[84 + GameEngine.hero.rank],
                152, 97, ScreenRenderer.gradientBottomColors, 2);
        for (int k = 0; k < 3; ++k) {
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[64 + k], 48 + 50 * (k / 2),
                    97 + k * 14, ScreenRenderer.gradientTopColors);
        }
        // Fame fills 57 pixels at 100, and experience fills 57 pixels at getNextLevelCost.
        ScreenRenderer.drawProgressBar(g, 131, 116, 57, 57 * GameEngine.hero.fame / 100,
                ScreenRenderer.dangerBarColors);
        ScreenRenderer.drawProgressBar(g, 131, 130, 57, GameEngine.hero.queryValue(7) * 57 /
                GameEngine.hero.getNextLevelCost(), ScreenRenderer.midBarColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[5], 48, 141,
                ScreenRenderer.gradientTopColors);
        byte[] maxHp = BitmapFont.encodeNumber(GameEngine.hero.queryValue(9));
        BitmapFont.drawTextLine(g, BitmapFont.appendSlice(BitmapFont.appendSlice(
                BitmapFont.encodeNumber(GameEngine.hero.queryValue(1)),
                ScreenRenderer.resources[6], 0, 6), maxHp, 0, maxHp.length), 76, 141,
                ScreenRenderer.gradientBottomColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[40], 136, 141,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(GameEngine.hero.queryValue(3)), 164,
                141, ScreenRenderer.gradientBottomColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[4], 48, 154,
                ScreenRenderer.gradientTopColors);
        byte[] maxMp = BitmapFont.encodeNumber(GameEngine.hero.queryValue(10));
        BitmapFont.drawTextLine(g, BitmapFont.appendSlice(BitmapFont.appendSlice(
                BitmapFont.encodeNumber(GameEngine.hero.queryValue(6)),
                ScreenRenderer.resources[6], 0, 6), maxMp, 0, maxMp.length), 76, 154,
                ScreenRenderer.gradientBottomColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[39], 136, 154,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(GameEngine.hero.queryValue(2)), 164,
                154, ScreenRenderer.gradientBottomColors);
        g.setColor(13950461);
        for (int k = 0; k < 3; ++k) {
            g.drawImage(GameEngine.hudIcons[k + 3], 47, 175 + k * 28, 20);
            BitmapFont.drawClippedLine(g, ScreenRenderer.resources[67 + k], 68, 174 + k * 28, 116,
                    14, null, 4, frame);
        }
        // Stat values and their thresholds [1] and [3] are scaled from 0 to 100 onto the 110-pixel
        // bar.
        for (int k = 0; k < 3; ++k) {
            ScreenRenderer.drawSegmentedBar(g, 72, 187 + k * 28, 110,
                    GameEngine.hero.statValues[k] * 110 / 100,
                    GameEngine.hero.statThresholds[k][1] * 110 / 100,
                    GameEngine.hero.statThresholds[k][3] * 110 / 100);
        }
        Clock.drawSoftkeys(g, false, true);
        ++frame;
    }

    /**
     * Checks each level requirement of item idx, stored as big-endian pairs after the effect
     * triples. Owning at least one unit of item 16 bypasses every requirement. On failure, message
     * becomes resource 42 plus the level shown one higher, matching the level display.
     */
    private boolean hasLevelFor(int idx) {
        for (int k = 0; k < this.itemData[idx][1]; ++k) {
            int level = ((this.itemData[idx][5 + this.itemData[idx][0] * 3 + k * 2] & 255) << 8)
                    + (this.itemData[idx][5 + this.itemData[idx][0] * 3 + k * 2 + 1] & 255);
            if (GameEngine.hero.countSlot(16) <= 0 && GameEngine.hero.queryValue(0) < level) {
                byte[] bs = BitmapFont.encodeNumber(level + 1);
                this.message = BitmapFont.appendSlice(ScreenRenderer.resources[42], bs, 0,
                        bs.length);
                return false;
            }
        }
        return true;
    }

    /**
     * Item tab. selectedRow below 0 means tab selection at the pause menu level, where the list
     * starts at firstVisible. Otherwise the cursor row is highlighted.
     */
    private void drawItems(Graphics g, boolean dim, int selectedRow) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 2, selectedRow < 0);
            return;
        }
        this.drawBackground(g);
        GameEngine.drawMenuTabs(g, 2);
        this.drawItemList(g, selectedRow < 0 ? this.firstVisible : this.cursor, this.firstVisible,
                this.lastVisible, this.itemNames, -1, GameEngine.hero.slotCounts, this.itemIndex,
                dim, selectedRow);
        GameEngine.drawSelector(g, 2, selectedRow < 0);
        ++frame;
    }

    /**
     * Shared list drawing. It shows three rows from scrollOffset, eight category labels (resources
     * 70 to 77) with activeRow raised when not focused, and a description box. price at 0 or above
     * shows resource 45 with the price, -2 shows resource 44, and other values show nothing. The
     * footer shows level and gold.
     */
    private void drawItemList(Graphics g, int focusRow, int first, int last,
                              byte[][] names, int price, short[] counts,
                              byte[] indexes, boolean focused, int activeRow) {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 42, 231, 156, 19);
        // The visible rows end at the earlier of scrollOffset + 3 and the exclusive end of the
        // range.
        int min = Math.min(this.scrollOffset + 3, last);
        for (int k = 0; k < 3; ++k) {
            g.setClip(0, 0, 240, 320);
            if (focused && k == focusRow - this.scrollOffset) {
                ScreenRenderer.drawTitleBar(g, 99, 95 + k * 17, 95, 20, 6502009);
            } else {
                ScreenRenderer.drawTitleBar(g, 101, 95 + k * 17, 93, 20, 3942742);
            }
        }
        for (int k = 0; k < 8; ++k) {
            g.setClip(0, 0, 240, 320);
            ScreenRenderer.drawPanel(g, 42, 95 + k * 16,
                    !focused && k == activeRow ? 53 : 51, 14,
                    !focused && k == activeRow ? 6502009 : 3942742);
        }
        g.setClip(0, 0, 240, 320);
        for (int k = 0; k < 8; ++k) {
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[70 + k],
                    32 + (!focused && k == activeRow ? 19 : 18),
                    97 + k * 16, ScreenRenderer.gradientTopColors);
        }
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawScrollbar(g, 193, 95, 54, this.scrollOffset - first, last - first - 2);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 101, 159, 97, 62);
        g.setClip(0, 0, 240, 320);
        if (!focused || this.scrollOffset != focusRow) {
            g.setColor(7773925);
        }
        for (int row = this.scrollOffset; row < min; ++row) {
            if (focused && row == focusRow) {
                g.setColor(16777215);
            }
            // With indexes, names are looked up through the bag-to-item map; without them, row r
            // uses names[2r] directly, as in the shop list.
            if (indexes != null) {
                BitmapFont.drawClippedLine(g, names[(indexes[row] & 255) * 2],
                        114, 99 + (row - this.scrollOffset) * 17, 48, 14, null, 4, frame);
            } else {
                BitmapFont.drawClippedLine(g, names[row * 2], 114,
                        99 + (row - this.scrollOffset) * 17, 76, 14, null, 4, frame);
            }
            if (counts != null) {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[43], 165,
                        99 + (row - this.scrollOffset) * 17, null);
                BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(counts[row]), 174,
                        99 + (row - this.scrollOffset) * 17, null);
            }
            if (focused && row == focusRow) {
                g.setColor(7773925);
            }
        }
        if (focused && min > this.scrollOffset) {
            g.setColor(14999037);
            byte[] desc;
            if (indexes != null) {
                desc = names[(indexes[focusRow] & 255) * 2 + 1];
            } else {
                desc = names[focusRow * 2 + 1];
            }
            BitmapFont.drawWrappedBlock(g, desc, 103, 163, 96, 14, 3, null, 12, frame);
            if (price >= 0) {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[45], 103, 205,
                        ScreenRenderer.gradientBottomColors);
                BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(price), 151, 205,
                        ScreenRenderer.gradientBottomColors);
            } else if (price == -2) {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[44], 103, 205,
                        ScreenRenderer.gradientBottomColors);
            }
        }
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[17], 55, 235,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(GameEngine.hero.queryValue(0) + 1), 83,
                235, ScreenRenderer.gradientBottomColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[38], 136, 235,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(GameEngine.hero.gold), 164, 235,
                ScreenRenderer.gradientBottomColors);
    }

    /**
     * Sell screen on the shared list. The price shown is a quarter of the item price, matching
     * sellItem; tab 7 shows resource 44 instead of a price.
     */
    private void drawSellList(Graphics g, boolean dim) {
        if (!ScreenRenderer.dirty) {
            return;
        }
        this.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawInfoPanel(g);
        ScreenRenderer.drawCorner(g, 43, 50);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[28], 47, 54,
                ScreenRenderer.gradientTopColors);
        if (this.lastVisible > 0) {
            if (this.subIndex == 7) {
                this.drawItemList(g, this.cursor, this.firstVisible, this.lastVisible,
                        this.itemNames, dim ? -2 : -1, GameEngine.hero.slotCounts, this.itemIndex,
                        dim, dim ? -1 : this.subIndex);
            } else {
                this.drawItemList(g, this.cursor, this.firstVisible, this.lastVisible,
                        this.itemNames, dim ? GameUtil
                                .readShortAt(this.itemData[this.itemIndex[this.cursor] & 255], 3) /
                                4 : -1,
                        GameEngine.hero.slotCounts, this.itemIndex, dim,
                        dim ? -1 : this.subIndex);
            }
        } else {
            this.drawItemList(g, this.cursor, this.firstVisible, this.lastVisible, this.itemNames,
                    -1, GameEngine.hero.slotCounts, this.itemIndex, dim, this.subIndex);
        }
        ++frame;
    }

    /**
     * Finds the first bag entry of the current tab's category. Tab 1 accepts categories 1 and 2.
     * findLastVisible then sets the exclusive end, relying on the bag being grouped by ascending
     * category.
     */
    private void findFirstVisible() {
        int category = GameEngine.categoryOf(this.subIndex);
        this.firstVisible = -1;
        int span = 1;
        if (category == 1) {
            span = 2;
        }
        search:
        for (int k = 0; k < GameEngine.hero.getSlotCount(); ++k) {
            for (int j = 0; j < span; ++j) {
                if (GameEngine.hero.categoryOf(GameEngine.hero.slotData[k * 2] & 255) == category + j) {
                    this.firstVisible = k;
                    break search;
                }
            }
        }
        this.findLastVisible(category);
    }

    /**
     * The end is the first later entry whose category is above the tab's (2 for tab 1), or the bag
     * size; -1 when the tab is empty.
     */
    private void findLastVisible(int category) {
        if (this.firstVisible == -1) {
            this.lastVisible = -1;
            return;
        }
        if (category == 1) {
            category = 2;
        }
        for (int k = this.firstVisible; k < GameEngine.hero.getSlotCount(); ++k) {
            if (GameEngine.hero.categoryOf(GameEngine.hero.slotData[k * 2] & 255) > category) {
                this.lastVisible = k;
                return;
            }
        }
        this.lastVisible = GameEngine.hero.getSlotCount();
    }

    /**
     * Same search over the shop's entries, three bytes each in slotData, with slotChunks.length /
     * 2 as the entry count.
     */
    private void findFirstVisibleItem() {
        int category = GameEngine.categoryOf(this.subIndex);
        this.firstVisible = -1;
        int span = 1;
        if (category == 1) {
            span = 2;
        }
        search:
        for (int k = 0; k < this.slotChunks.length / 2; ++k) {
            int itemCategory = GameEngine.hero.categoryOf(GameEngine.slotData[k * 3] & 255);
            for (int j = 0; j < span; ++j) {
                if (itemCategory == category + j) {
                    this.firstVisible = k;
                    break search;
                }
            }
        }
        this.findLastVisibleItem(category);
    }

    /**
     * Maps tabs to categories: 0 and 1 stay, 2 to 6 become 4 to 8, and 7 becomes 3.
     */
    private static int categoryOf(int tab) {
        if (tab == 7) {
            tab = 3;
        } else if (tab > 1) {
            tab += 2;
        }
        return tab;
    }

    private void findLastVisibleItem(int category) {
        if (this.firstVisible == -1) {
            this.lastVisible = -1;
            return;
        }
        if (category == 1) {
            category = 2;
        }
        for (int k = this.firstVisible; k < this.slotChunks.length / 2; ++k) {
            if (GameEngine.hero.categoryOf(GameEngine.slotData[k * 3] & 255) > category) {
                this.lastVisible = k;
                return;
            }
        }
        this.lastVisible = this.slotChunks.length / 2;
    }

    /**
     * Buy screen on the shared list with no counts. While dim, it shows the per-unit price of the
     * highlighted entry.
     */
    private void drawBuyList(Graphics g, boolean dim) {
        if (!ScreenRenderer.dirty) {
            return;
        }
        this.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawInfoPanel(g);
        ScreenRenderer.drawCorner(g, 43, 50);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[37], 47, 54,
                ScreenRenderer.gradientTopColors);
        this.drawItemList(g, this.optionIndex, this.firstVisible, this.lastVisible, this.slotChunks,
                dim ? GameUtil.readShortAt(GameEngine.slotData, this.optionIndex * 3 + 1) : -1,
                null, null, dim, this.subIndex);
        ++frame;
    }

    /**
     * Quest tab. dim means the list is active, with cursor highlighted and the description lines
     * drawn below.
     */
    private void drawQuests(Graphics g, boolean dim) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 3, !dim);
            return;
        }
        this.drawBackground(g);
        GameEngine.drawMenuTabs(g, 3);
        GameEngine.drawSelector(g, 3, !dim);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 44, 158, 152, 88);
        for (int k = 0; k < 3; ++k) {
            g.setClip(0, 0, 240, 320);
            if (dim && k == this.cursor - this.scrollOffset) {
                ScreenRenderer.drawTitleBar(g, 42, 95 + k * 16, 151, 19, 6502009);
            } else {
                ScreenRenderer.drawTitleBar(g, 44, 95 + k * 16, 149, 19, 3942742);
            }
        }
        g.setClip(0, 0, 240, 320);
        // The scrollbar range is the quest count minus 4.
        ScreenRenderer.drawScrollbar(g, 193, 95, 51, this.scrollOffset,
                this.menuItems.length / 2 - 4);
        g.setClip(0, 0, 240, 320);
        if (this.menuItems.length / 2 > 0) {
            g.setClip(0, 0, 240, 320);
            int min = Math.min(this.scrollOffset + 3, this.menuItems.length / 2);
            for (int row = this.scrollOffset; row < min; ++row) {
                if (dim && row == this.cursor) {
                    BitmapFont.drawClippedLine(g, this.menuItems[row * 2], 58,
                            99 + (row - this.scrollOffset) * 16, 135, 14,
                            ScreenRenderer.gradientTopColors, 4, frame);
                } else {
                    g.setColor(7773925);
                    BitmapFont.drawClippedLine(g, this.menuItems[row * 2], 58,
                            99 + (row - this.scrollOffset) * 16, 135, 14, null, 4, frame);
                }
            }
            if (dim) {
                g.setColor(16777215);
                for (int k = 0; k < this.subItems.length; ++k) {
                    BitmapFont.drawTextTagged(g, this.subItems[k], 54, 163 + k * 14);
                }
            }
        }
        ++frame;
    }

    /**
     * Popup of count rows centered on a 323-pixel span. Example: 3 rows give top (323 - 54) / 2 =
     * 134 and height 87, with row 0 highlighted at y 152.
     */
    private static void drawSlotList(Graphics g, int selectedRow, int count, byte[][] names) {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 76, (323 - count * 18) / 2, 88, count * 18 + 33, 5787514);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 91, (323 - count * 18) / 2 + 18 + selectedRow * 18, 58, 14);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        for (int k = 0; k < count; ++k) {
            BitmapFont.drawTextLine(g, names[k], 108, (323 - count * 18) / 2 + 20 + k * 18, null);
        }
    }

    /**
     * Choice popup sized for every entry in options. When dim, options[optionCount] is drawn as
     * the title and the choices shift down one row.
     */
    private void drawChoices(Graphics g, boolean dim) {
        int height = 33 + 18 * this.options.length;
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 70, (320 - height) / 2, 100, height, 5787514);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 80,
                (320 - height) / 2 + 18 + (this.selection + (dim ? 1 : 0)) * 18, 80, 14);
        g.setClip(0, 0, 240, 320);
        if (dim) {
            BitmapFont.drawTextWithColor(g, this.options[this.optionCount], 120,
                    (320 - height) / 2 + 20, ScreenRenderer.gradientTopColors, 2);
        }
        g.setColor(16777215);
        for (int k = 0; k < this.optionCount; ++k) {
            BitmapFont.drawTextWithColor(g, this.options[k], 120,
                    (320 - height) / 2 + 20 + (k + (dim ? 1 : 0)) * 18, null, 2);
        }
    }

    /**
     * Frame plus quantity labels for a dialog with count rows.
     */
    private void drawDialogBox(Graphics g, int selectedRow, int count) {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 76, (323 - count * 18) / 2, 88, count * 18 + 33, 5787514);
        this.drawDialogLabel(g, selectedRow, count);
    }

    /**
     * Quantity dialog body. Row 0 gets a wider highlight, the quantity is drawn at x 139 on row 0,
     * and the arrows appear only while it can still go down (above 1) or up (below maxValue).
     */
    private void drawDialogLabel(Graphics g, int selectedRow, int count) {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, (240 - (selectedRow == 0 ? 78 : 58)) / 2,
                (359 - count * 18) / 2 + selectedRow * 18, selectedRow == 0 ? 77 : 57, 14);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        for (int k = 0; k < count; ++k) {
            BitmapFont.drawTextLine(g, this.labels[k], 120 - (k == 0 ? 24 : 12),
                    (363 - count * 18) / 2 + k * 18, null);
        }
        BitmapFont.drawTextWithColor(g, BitmapFont.encodeNumber(this.firstValue), 139,
                (363 - count * 18) / 2, null, 2);
        if (selectedRow == 0) {
            if (this.firstValue > 1) {
                g.fillTriangle(124, (375 - count * 18) / 2, 128, (367 - count * 18) / 2, 128,
                        (383 - count * 18) / 2);
            }
            if (this.firstValue < this.maxValue) {
                g.fillTriangle(154, (375 - count * 18) / 2, 150, (367 - count * 18) / 2, 150,
                        (383 - count * 18) / 2);
            }
        }
    }

    /**
     * One-line message in a fixed box at y 145, centered at x 120.
     */
    private static void drawMessageBox(Graphics g, byte[] text) {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 37, 145, 165, 28, 3942742);
        g.setColor(16711680);
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawTextWithColor(g, text, 120, 154, null, 2);
    }

    /**
     * System menu with five rows. Row 1 (resource 79) is drawn separately in gradient colors, and
     * dirty is cleared so the menu is not redrawn every frame.
     */
    private void drawSystemMenu(Graphics g) {
        if (!ScreenRenderer.dirty) {
            return;
        }
        this.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 70, 98, 100, 123, 5787514);
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawBox(g, 85, 116 + this.cursor * 18, 70, 14);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        for (int k = 0; k < 5; ++k) {
            if (k != 1) {
                BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[78 + k], 120,
                        118 + k * 18, null, 2);
            }
        }
        BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[79], 120, 136,
                ScreenRenderer.gradientTopColors, 2);
        ScreenRenderer.dirty = false;
    }

    public final void drawBackground(Graphics g) {
        // The tile map is painted first so the HUD lands on top of it.
        this.screen.paint(g);
        this.drawHud(g);
    }

    /**
     * HUD overlay. It shows a hero action icon, the main monster's health bar while that monster
     * is alive and active, the experience line, energy and mana bars, level, four quick item
     * counts, and spell cooldown icons.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameEngine.hudBar, 0, 283, 20);
        g.drawImage(GameEngine.uiImages[0], 0, 0, 20);
        if (GameEngine.hero.action == 1 && GameEngine.hero.turnCount % 3 == 2
                || GameEngine.hero.action == 18 || Spell.isHealing()) {
            g.drawImage(GameEngine.uiImages[2], 10, 8, 20);
        } else if (GameEngine.hero.action == 2 || GameEngine.hero.action == 4) {
            g.drawImage(GameEngine.uiImages[1], 10, 8, 20);
        }
        if (GameEngine.mainMonster != null && GameEngine.mainMonster.action != 10
                && GameEngine.mainMonster.action != 7 && GameEngine.mainMonster.queryValue(1) > 0) {
            g.setColor(0);
            g.fillRect(11, 271, 33, 10);
            g.drawRect(43, 273, 180, 4);
            g.drawRect(43, 273, 180, 5);
            g.setColor(4473666);
            g.fillRect(44, 274, 179, 3);
            g.setColor(14297622);
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[98], 12, 270, null);
            // The bar fills 179 pixels in proportion to current over maximum from queryValue(1)
            // and queryValue(9).
            g.fillRect(44, 274, 179 * GameEngine.mainMonster.queryValue(1) /
                    GameEngine.mainMonster.queryValue(9), 3);
        }
        int barWidth = GameEngine.hero.queryValue(7) * 166 / GameEngine.hero.getNextLevelCost();
        g.setColor(3726361);
        g.drawLine(37, 285, 37 + barWidth, 285);
        g.setColor(1942016);
        g.drawLine(37, 286, 37 + barWidth, 286);
        ScreenRenderer.drawProgressBar(g, 33, 6, 65, 65 * GameEngine.hero.queryValue(1) /
                GameEngine.hero.queryValue(9), ScreenRenderer.highBarColors);
        // Mana adds manaTicks as a fraction in thousandths and is capped at 40 pixels. Example:
        // mana 5, manaTicks 500 and maximum 20 give 5500 * 40 / 20 / 1000 = 11.
        ScreenRenderer.drawProgressBar(g, 33, 13, 40,
                Math.min((GameEngine.hero.queryValue(6) * 1000 + GameEngine.hero.manaTicks) * 40
                        / GameEngine.hero.queryValue(10) / 1000, 40), ScreenRenderer.lowBarColors);
        GameEngine.drawNumber(g, GameEngine.hero.queryValue(0) + 1, 25, 23, 999);
        for (int k = 0; k < 2; ++k) {
            GameEngine.drawNumber(g, GameEngine.hero.slotValue(k), 51 + k * 23, 290, 99);
        }
        for (int k = 2; k < 4; ++k) {
            GameEngine.drawNumber(g, GameEngine.hero.slotValue(k), 120 + k * 23, 290, 99);
        }
        for (int k = 0; k < 3; ++k) {
            int w;
            // The cooldown icon shrinks as charge builds: cost 300 and charge 150 give 18 - 9 = 9
            // pixels, and nothing is drawn once the charge reaches the cost.
            if ((w = 18 - this.counters[k] * 18 / Spell.getCost(k)) > 0) {
                SpriteAtlas.drawClipped(g, GameEngine.hudIcons[k], 0, 0, w, 18, 0,
                        88 + k * 23, 298);
            }
        }
    }

    /* Shows the stat change from replacing the item in a slot with the selected one. */
    private void drawStats(Graphics g, int slot, int selectedRow) {
        // Callers pass a category from 4 to 8. Effects are grouped by stat code / 2: group 9 goes
        // to row 0, 10 to row 1, 2 to row 2, and 3 to row 3. Example: equipped code 18 worth 20
        // and selected code 19 worth 35 give row 0 a total of +15.
        slot -= 4;
        int idx = (this.equipSlots[slot] & 255) - 1;
        int[] totals = new int[4];
        if (idx >= 0) {
            for (int k = 0; k < this.itemData[idx][0]; ++k) {
                int kind;
                if ((kind = this.itemData[idx][5 + k * 3] / 2) == 9) {
                    totals[0] += -((this.itemData[idx][6 + k * 3] & 255) << 8) -
                            (this.itemData[idx][7 + k * 3] & 255);
                } else if (kind == 10) {
                    totals[1] += -((this.itemData[idx][6 + k * 3] & 255) << 8) -
                            (this.itemData[idx][7 + k * 3] & 255);
                } else if (kind == 2) {
                    totals[2] += -((this.itemData[idx][6 + k * 3] & 255) << 8) -
                            (this.itemData[idx][7 + k * 3] & 255);
                } else if (kind == 3) {
                    totals[3] += -((this.itemData[idx][6 + k * 3] & 255) << 8) -
                            (this.itemData[idx][7 + k * 3] & 255);
                }
            }
        }
        // selectedRow is an itemData index, or -1 to preview plain removal.
        if (selectedRow >= 0) {
            for (int k = 0; k < this.itemData[selectedRow][0]; ++k) {
                int kind;
                if ((kind = this.itemData[selectedRow][5 + k * 3] / 2) == 9) {
                    totals[0] += ((this.itemData[selectedRow][6 + k * 3] & 255) << 8) +
                            (this.itemData[selectedRow][7 + k * 3] & 255);
                } else if (kind == 10) {
                    totals[1] += ((this.itemData[selectedRow][6 + k * 3] & 255) << 8) +
                            (this.itemData[selectedRow][7 + k * 3] & 255);
                } else if (kind == 2) {
                    totals[2] += ((this.itemData[selectedRow][6 + k * 3] & 255) << 8) +
                            (this.itemData[selectedRow][7 + k * 3] & 255);
                } else if (kind == 3) {
                    totals[3] += ((this.itemData[selectedRow][6 + k * 3] & 255) << 8) +
                            (this.itemData[selectedRow][7 + k * 3] & 255);
                }
            }
        }
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[46], 121, 162,
                ScreenRenderer.gradientTopColors);
        g.setColor(16777215);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[5], 143, 179,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[4], 143, 193,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[39], 143, 207,
                ScreenRenderer.gradientTopColors);
        BitmapFont.drawTextLine(g, ScreenRenderer.resources[40], 143, 221,
                ScreenRenderer.gradientTopColors);
        for (int k = 0; k < 4; ++k) {
            // Totals of 0 or more get resource 47 in front; negative totals carry their own sign.
            if (totals[k] >= 0) {
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[47], 171, 179 + k * 14,
                        ScreenRenderer.gradientBottomColors);
                BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(totals[k]), 177,
                        179 + k * 14, ScreenRenderer.gradientBottomColors);
            } else {
                BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(totals[k]), 171,
                        179 + k * 14, ScreenRenderer.gradientBottomColors);
            }
        }
    }

    /**
     * Tips list with nine rows (resources 134, 136 and so on). Under the pause menu it shows the
     * tabs; otherwise it shows a titled info panel.
     */
    public final void drawTips(Graphics g, boolean dim, boolean focused) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 5, !dim);
            return;
        }
        this.drawBackground(g);
        if (focused) {
            GameEngine.drawMenuTabs(g, 5);
            GameEngine.drawSelector(g, 5, !dim);
        } else {
            g.setClip(0, 0, 240, 320);
            ScreenRenderer.drawInfoPanel(g);
            BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[79], 120, 54,
                    ScreenRenderer.gradientTopColors, 2);
        }
        for (int k = 0; k < 9; ++k) {
            g.setClip(0, 0, 240, 320);
            if (dim && k == Clock.selected) {
                ScreenRenderer.drawTitleBar(g, 42, 95 + k * 16, 151, 19, 6502009);
            } else {
                ScreenRenderer.drawTitleBar(g, 44, 95 + k * 16, 149, 19, 3942742);
            }
        }
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawScrollbar(g, 193, 95, 147, Clock.selected, 9);
        g.setClip(0, 0, 240, 320);
        for (int k = 0; k < 9; ++k) {
            g.setColor(16777215);
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[134 + k * 2], 62, 99 + k * 16,
                    dim && k == Clock.selected ? ScreenRenderer.gradientTopColors : null);
        }
        ScreenRenderer.dirty = false;
    }

    /**
     * Map tab. Without a full redraw, only the selector is refreshed, and the minimap is repainted
     * when panning set needsRedraw.
     */
    private void drawMap(Graphics g, boolean focused) {
        if (!ScreenRenderer.dirty) {
            GameEngine.drawSelector(g, 4, !focused);
            if (this.needsRedraw) {
                this.screen.paintMinimap(g, focused);
                this.needsRedraw = false;
            }
            return;
        }
        this.drawBackground(g);
        GameEngine.drawMenuTabs(g, 4);
        this.screen.paintMinimap(g, focused);
        Clock.drawSoftkeys(g, true, true);
        ++frame;
        GameEngine.drawSelector(g, 4, !focused);
    }

    /**
     * Draws the current state. Menu states mostly redraw fully only while ScreenRenderer.dirty is
     * set. The message banner is drawn last, in states 0 to 7 and 79.
     */
    public final void draw(Graphics g) {
        switch (GameEngine.state) {
            case 1:
                this.drawBackground(g);
                if (GameEngine.activeIndex >= 0) {
                    // The header width grows 3 pixels per text byte plus 28, and the header is
                    // placed against the right edge.
                    int width = GameEngine.messages[GameEngine.activeIndex].length * 3 + 28;
                    ScreenRenderer.drawHeader(g, 236 - width, 4, width);
                    g.setClip(0, 0, 240, 320);
                    BitmapFont.drawTextLine(g, GameEngine.messages[GameEngine.activeIndex],
                            250 - width, 8, ScreenRenderer.gradientTopColors);
                }
                Clock.drawGameKeys(g, true, true);
                break;
            case 2:
                this.drawBackground(g);
                break;
            case 7:
            case 41: {
                if (!ScreenRenderer.dirty) {
                    return;
                }
                this.screen.paint(g);
                g.setClip(0, 0, 240, 320);
                // With no hero yet, black bars cover the top and bottom 80 rows.
                if (GameEngine.hero == null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 80);
                    g.fillRect(0, 240, 240, 80);
                }
                ScreenRenderer.drawDialog(g, 0, 272, 240, 48, 5787514);
                g.setClip(0, 0, 240, 320);
                // Two lines are shown from cursor, matching the two-line paging in handleKey.
                int min = Math.min(this.cursor + 2, this.menuSize);
                g.setColor(16777215);
                for (int p = this.cursor; p < min; ++p) {
                    BitmapFont.drawText(g, this.menuItems[p], 12, 282 + (p - this.cursor) * 17);
                }
                int menuFlags;
                // Low byte 255 means no portrait. The high nibble + 74 picks the sprite group and
                // the low nibble the frame. Example: type 0x123 draws group 76, frame 3, at x 240.
                if ((menuFlags = this.menuType & 255) != 255) {
                    SpriteAtlas.drawFrame(g, (menuFlags >>> 4) + 74, menuFlags & 15, 0,
                            (this.menuType & 0x100) == 0 ? 0 : 240, 272,
                            (this.menuType & 0x100) == 0 ? 0 : 1);
                }
                ScreenRenderer.dirty = false;
                break;
            }
            case 9:
                this.drawQuests(g, true);
                Clock.drawSoftkeys(g, false, true);
                break;
            case 11:
                this.drawEquipment(g, true, false);
                break;
            case 13:
                if (this.cursor == 0) {
                    this.drawStatus(g, false);
                    break;
                }
                if (this.cursor == 1) {
                    this.drawEquipment(g, false, false);
                    break;
                }
                // The quests tab shows the confirm softkey only when there is a quest to open.
                if (this.cursor == 3) {
                    this.drawQuests(g, false);
                    if (this.menuItems.length > 0) {
                        Clock.drawSoftkeys(g, true, true);
                        break;
                    }
                    Clock.drawSoftkeys(g, false, true);
                    break;
                }
                if (this.cursor == 2) {
                    this.drawItems(g, false, -1);
                    Clock.drawSoftkeys(g, true, true);
                    break;
                }
                if (this.cursor == 4) {
                    this.drawMap(g, false);
                    break;
                }
                if (this.cursor == 5) {
                    this.drawTips(g, false, true);
                    Clock.drawSoftkeys(g, true, true);
                }
                break;
            case 17:
                this.drawItems(g, true, this.subIndex);
                Clock.drawSoftkeys(g, this.lastVisible > 0 && this.subIndex != 7, true);
                break;
            case 19:
                this.drawItems(g, true, this.subIndex);
                GameEngine.drawSlotList(g, this.selection, this.optionCount, this.options);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 21:
                this.drawItems(g, true, this.subIndex);
                this.drawDialogBox(g, this.optionIndex, this.optionSize);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 23:
                this.drawItems(g, true, this.subIndex);
                GameEngine.drawSlotList(g, this.selection, this.optionCount, this.options);
                GameEngine.drawMessageBox(g, this.message);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 33:
                this.drawSystemMenu(g);
                Clock.drawHints(g, true, true);
                break;
            case 35:
            case 40:
                this.drawBackground(g);
                this.drawChoices(g, true);
                Clock.drawHints(g, true, true);
                break;
            case 38:
                this.drawBackground(g);
                g.setClip(0, 0, 240, 320);
                GameEngine.drawMessageBox(g, this.message);
                break;
            case 39:
                this.drawBackground(g);
                Clock.drawSaveSlots(g, this.optionIndex);
                Clock.drawHints(g, true, true);
                break;
            case 42:
                this.drawBackground(g);
                this.drawChoices(g, false);
                Clock.drawHints(g, true, true);
                break;
            case 43:
                this.drawBuyList(g, true);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 44:
                this.drawBuyList(g, true);
                // The buy dialog also shows the total cost, maxValue - 1, in a separate box; the
                // total is drawn in the warning color when it exceeds the hero's gold.
                ScreenRenderer.drawFrame(g, 76, (323 - this.menuSize * 18) / 2, 87,
                        this.menuSize * 18 + 33, 5787514);
                this.drawDialogLabel(g, this.cursor, this.menuSize);
                ScreenRenderer.drawDialog(g, 76, 111, 88, 23, 5787514);
                g.setClip(0, 0, 240, 320);
                if (this.maxValue - 1 > GameEngine.hero.gold) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                BitmapFont.drawTextLine(g, BitmapFont.encodeNumber(this.maxValue - 1), 124, 117,
                        null);
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[50], 96, 117,
                        ScreenRenderer.gradientTopColors);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 46:
                this.drawBuyList(g, true);
                g.setClip(0, 0, 240, 320);
                ScreenRenderer.drawDialog(g, 42, 107, 156, 105, 3942742);
                g.setClip(0, 0, 240, 320);
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[12], 54, 193,
                        ScreenRenderer.gradientTopColors);
                BitmapFont.drawTextLine(g, ScreenRenderer.resources[13], 174, 193,
                        ScreenRenderer.gradientTopColors);
                g.setColor(16777215);
                BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[132], 120, 127, null, 2);
                BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[133], 120, 145, null, 2);
                break;
            case 47:
                this.drawSellList(g, true);
                Clock.drawSoftkeys(g, this.lastVisible > 0 && this.subIndex != 7, true);
                break;
            case 48:
                this.drawSellList(g, true);
                GameEngine.drawSlotList(g, this.optionIndex, this.optionSize, this.labels);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 49:
                this.drawSellList(g, true);
                this.drawDialogBox(g, this.optionIndex, this.optionSize);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 59:
            case 82:
                this.drawMap(g, true);
                break;
            case 61:
                this.drawEquipment(g, true, true);
                break;
            case 62:
                GameEngine.drawMessageBox(g, this.message);
                Clock.drawSoftkeys(g, true, true);
                break;
            case 64:
                if (ScreenRenderer.dirty) {
                    this.drawBackground(g);
                    int height;
                    // Non-choice dialogs size to their text: 3 lines give 3 * 13 - 2 + 20 = 57
                    // pixels. Types 0, 5, 6 and 7 use a fixed 87 and show four lines.
                    if (this.menuType != 0 && this.menuType != 6 && this.menuType != 5
                            && this.menuType != 7) {
                        height = Math.min(5, this.menuItems.length) * 13 - 2 + 20;
                    } else {
                        height = 87;
                    }
                    g.setClip(0, 0, 240, 320);
                    ScreenRenderer.drawDialog(g, 12, (320 - height) / 2, 216, height, 3942742);
                    g.setClip(0, 0, 240, 320);
                    int top;
                    int min;
                    // Types 0 and 6 add a title line (resource 51). Types 5 and 7 add the labels
                    // of resources 12 and 13 at the bottom, and type 7 centers its lines.
                    if (this.menuType != 0 && this.menuType != 6) {
                        if (this.menuType != 5 && this.menuType != 7) {
                            top = (320 - height) / 2 + 10;
                            min = Math.min(this.cursor + 5, this.menuSize);
                        } else {
                            g.setColor(16777215);
                            BitmapFont.drawTextLine(g, ScreenRenderer.resources[12], 30,
                                    (320 + height) / 2 - 22, null);
                            BitmapFont.drawTextLine(g, ScreenRenderer.resources[13], 198,
                                    (320 + height) / 2 - 22, null);
                            top = (320 - height) / 2 + 10;
                            min = Math.min(this.cursor + 4, this.menuSize);
                        }
                    } else {
                        top = (320 - height) / 2 + 8;
                        BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[51], 120, top,
                                ScreenRenderer.gradientTopColors, 2);
                        top += 15;
                        min = Math.min(this.cursor + 4, this.menuSize);
                    }
                    g.setColor(16777215);
                    for (int p = this.cursor; p < min; ++p) {
                        if (this.menuType == 7) {
                            BitmapFont.drawTextCentered(g, this.menuItems[p], 120,
                                    top + (p - this.cursor) * 13);
                        } else {
                            BitmapFont.drawText(g, this.menuItems[p], 24,
                                    top + (p - this.cursor) * 13);
                        }
                    }
                    ScreenRenderer.dirty = false;
                }
                break;
            case 65:
                this.drawBackground(g);
                // Effect frame at the screen position that opcode 38 stored in cursor and
                // menuSize, animated by Clock.ticks.
                SpriteAtlas.drawFrame(g, 49, this.menuType, Clock.ticks, this.cursor, this.menuSize, 0);
                break;
            case 74:
                this.drawBuyList(g, false);
                Clock.drawSoftkeys(g, this.lastVisible > 0, true);
                break;
            case 75:
                this.drawSellList(g, false);
                Clock.drawSoftkeys(g, this.lastVisible > 0, true);
                break;
            case 76:
                this.drawItems(g, false, this.subIndex);
                Clock.drawSoftkeys(g, this.lastVisible > 0, true);
                break;
            case 77:
                this.drawBackground(g);
                this.drawChoices(g, true);
                Clock.drawHints(g, true, true);
                break;
            case 78:
            case 79:
                this.drawBackground(g);
                break;
            case 80:
                // After tick 200 the intro shows the portrait, or black when none is loaded.
                // Before that, the text is centered at 14 pixels per line, and after tick 180 its
                // color value drops by 460551 per tick.
                if (Clock.ticks > 200) {
                    if (this.portrait != null) {
                        ScreenRenderer.drawCenteredImage(g, this.portrait, 0);
                        break;
                    }
                    ScreenRenderer.fillScreen(g, 0);
                    break;
                }
                if (this.menuItems != null) {
                    ScreenRenderer.fillScreen(g, 0);
                    g.setColor(16777215 - Math.max(0, (Clock.ticks - 180) * 460551));
                    for (int k = 0; k < this.menuItems.length; ++k) {
                        BitmapFont.drawTextOffsetByTag(g, this.menuItems[k], 12,
                                (320 - this.menuItems.length * 14) / 2 + k * 14, null);
                    }
                    Clock.drawHints(g, false, true);
                }
                break;
            default:
                break;
        }
        // The queued message banner is drawn over gameplay, scripted play and dialog states, and
        // over the rank-up state.
        if (GameEngine.state <= 7 || GameEngine.state == 79) {
            GameEngine.drawMessage(g);
        }
    }
}
