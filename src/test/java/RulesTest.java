/*
 * Checks the rules beneath the menus: key codes mapped to engine key numbers, event script ops run
 * by a trigger area, and combat and experience. It also covers the bag's merging and removal,
 * byte-exact actor state round trips, and the shipped data files, which must read to their ends
 * while each listed stage loads.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class RulesTest extends Harness
{
    @Test
    public void phoneKeysMapToTheEngineNumbers() throws Exception
    {
        fresh();
        // Parallel to keys below. KEY_NUM5 and FIRE both map to 4, matching Harness.code, where
        // the digit keys 1 to 9 stand for numbers 0 to 8.
        int[] codes = { Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND, -6, -7,
            clock.getKeyCode(Canvas.UP), clock.getKeyCode(Canvas.LEFT), clock.getKeyCode(Canvas.RIGHT), clock.getKeyCode(Canvas.DOWN), clock.getKeyCode(Canvas.FIRE) };
        int[] keys = { 0, 4, 8, 11, 12, 13, 9, 10, 1, 3, 5, 7, 4 };
        for (int i = 0; i < codes.length; i++)
        {
            assertEquals(keys[i], clock.mapKey(codes[i]));
        }
        // Fire (4) and the left soft key (9) confirm, and only the right soft key (10) goes back.
        assertTrue(Clock.isConfirmKey(4) && Clock.isConfirmKey(9) && !Clock.isConfirmKey(10));
        assertTrue(Clock.isBackKey(10) && !Clock.isBackKey(9));
    }

    // An event script of its own, run by a trigger area the way the stage runs it
    static Signpost area(int[] script)
    {
        // Each op is cast to a byte, so -1 is stored as 0xFF. The Signpost starts at scriptPos 0
        // with action 10, on the hero's own position with radius 16, so the hero is inside it.
        GameEngine.eventData = new byte[script.length];
        for (int i = 0; i < script.length; i++)
        {
            GameEngine.eventData[i] = (byte) script[i];
        }
        Signpost area = new Signpost(true);
        area.scriptPos = 0;
        area.action = 10;
        area.setPosition(GameEngine.hero.posX, GameEngine.hero.posY);
        area.radius = 16;
        return area;
    }

    @Test
    public void eventScriptsBranchWaitAndRequire() throws Exception
    {
        newGame();
        // op 23 skips its block when the quest state differs; op 1 sets the action
        Signpost area = area(new int[] { 23, 0, 1, 2, 1, 16, 1, 17, 99 });
        area.step(false);
        assertEquals(17, area.action);
        // op 14 holds the script for its count of frames
        area = area(new int[] { 14, 3, 1, 16, 99 });
        // With a count of 3, the first two steps leave action at 10 and the third sets it to 16.
        area.step(false);
        area.step(false);
        assertEquals(10, area.action);
        area.step(false);
        assertEquals(16, area.action);
        // op 31 requires items in the bag (here two potions), gold in thousands with -1
        area = area(new int[] { 31, 0, 2, 1, 16, 99 });
        // Requires two of item 0. With an empty bag action stays 10, and once two potions are
        // added the next step goes on to set 16, so the op is retried on each step.
        area.step(false);
        assertEquals(10, area.action);
        GameEngine.hero.addSlot(0, 2);
        area.step(false);
        assertEquals(16, area.action);
        // Item -1 with 1 asks for a thousand gold, which the hero lacks here, so action stays at
        // 10.
        area = area(new int[] { 31, -1, 1, 1, 16, 99 });
        area.step(false);
        assertEquals(10, area.action);
        // op 21 waits for the hero inside the area, op 12 ends the script
        area = area(new int[] { 21, 1, 16, 12, 99 });
        // Placed 100 away, outside the radius of 16, the script does not move past op 21; back on
        // the hero, it runs to op 12, which sets scriptPos to -1.
        area.setPosition(GameEngine.hero.posX + 100, GameEngine.hero.posY);
        area.step(false);
        assertEquals(0, area.scriptPos);
        area.setPosition(GameEngine.hero.posX, GameEngine.hero.posY);
        area.step(false);
        assertEquals(-1, area.scriptPos);
    }

    @Test
    public void thePortalStoneAsksOnlyAfterAPortalJourney() throws Exception
    {
        newGame();
        toStage(1);
        // its script stops at op 24 while flag 0 (set by the portal scroll) is clear
        TownTest.talkTo(248 - 2, 280, 64);
        assertEquals(1, GameEngine.state);
    }

    @Test
    public void blowsAreWeighedAgainstDefenceAndSlainMonstersGiveExperience() throws Exception
    {
        newGame();
        toStage(2);
        Enemy slime = FightTest.firstSlime();
        int defence = slime.queryValue(3);
        // Defence is 5 plus twice value 0: 5 at value 0, 9 at value 2.
        assertEquals(5 + 2 * slime.queryValue(0), defence);
        int hp = slime.queryValue(1);
        slime.action = 21;
        // A hit of -10 takes exactly 10 hit points, leaves action 21 unchanged and turns the slime
        // toward the hero's last direction.
        slime.onHit(-10);
        assertEquals(hp - 10, slime.queryValue(1));
        assertEquals(21, slime.action);
        assertEquals(GameEngine.hero.lastDirection, slime.direction);
        // a hurt monster is not hit again until it recovers; a slain one gives its experience once
        int exp = GameEngine.hero.queryValue(7);
        // Action is reset to 0 so the slime can be hit. The lethal blow sets action 4 and grants
        // 20 + 5 × value 0 experience, and a second lethal blow adds none.
        slime.action = 0;
        slime.onHit(-9999);
        assertEquals(4, slime.action);
        assertEquals(exp + 20 + 5 * slime.queryValue(0), GameEngine.hero.queryValue(7));
        slime.onHit(-9999);
        assertEquals(exp + 20 + 5 * slime.queryValue(0), GameEngine.hero.queryValue(7));
        // the hero takes at least one point from any blow
        int heroHp = GameEngine.hero.queryValue(1);
        GameEngine.hero.onHit(0);
        assertEquals(heroHp - 1, GameEngine.hero.queryValue(1));
        // enough experience raises the level, with its message
        GameEngine.hero.gainExp(1000);
        assertTrue(GameEngine.hero.queryValue(0) > 0);
        assertTrue(LockedTest.queued("Level up! Lv " + (GameEngine.hero.queryValue(0) + 1) + "!"));
    }

    @Test
    public void theBagMergesSortsAndRemoves() throws Exception
    {
        newGame();
        PlayerUnit hero = GameEngine.hero;
        hero.addSlot(17, 1);
        hero.addSlot(0, 2);
        // Adding item 0 twice merges into one slot holding 5. That slot sorts first although item
        // 17 was added earlier, so the bag has two slots.
        hero.addSlot(0, 3);
        assertEquals(2, hero.getSlotCount());
        assertEquals(0, hero.slotData[0]);
        assertEquals(5, hero.countSlot(0));
        assertEquals(5, hero.slotValue(1));
        // Asking for 6 of 5 fails, and the next call can still take all 5. That removal empties
        // the slot, leaving one slot with item 17.
        assertFalse(hero.consumeSlot(0, 6));
        assertTrue(hero.consumeSlot(0, 5));
        assertEquals(0, hero.countSlot(0));
        assertEquals(1, hero.getSlotCount());
        assertEquals(0, hero.slotValue(1));
        assertTrue(hero.hasSlot(17, 1));
    }

    @Test
    public void savedActorsReadBackByteForByte() throws Exception
    {
        newGame();
        toStage(2);
        // Standing on the chest's spot opens it (see SaveTest), so its saved state differs from a
        // fresh one.
        place(8 * 16 + 8, 34 * 16 + 8);
        frames(5);
        GameEngine.hero.addSlot(0, 2);
        for (int i = 0; i < GameEngine.objects.length; i++)
        {
            ActorBase actor = GameEngine.objects[i];
            if (actor == null)
            {
                continue;
            }
            byte[] first = new byte[actor.getDataSize()];
            assertEquals(first.length, actor.writeState(first, 0));
            // The first written byte picks the class: 1 for PlayerUnit, 2 for Enemy, else
            // Signpost. readState starts past that byte, must report the same length and must give
            // a copy that writes the same bytes.
            ActorBase copy = first[0] == 1 ? new PlayerUnit(false) : first[0] == 2 ? (ActorBase) new Enemy(false) : new Signpost(false);
            assertEquals(first.length, copy.readState(first, 1));
            byte[] second = new byte[copy.getDataSize()];
            copy.writeState(second, 0);
            assertArrayEquals(first, second);
        }
    }

    @Test
    public void theShippedDataReadsWhole() throws Exception
    {
        fresh();
        assertEquals(152, ScreenRenderer.resources.length);
        DataInputStream monsters = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
        // p.dat must be exactly 32 × 28 = 896 bytes, since a skip of 10000 stops at its end.
        assertEquals(32 * 28, monsters.skip(10000));
        DataInputStream quests = new DataInputStream(getClass().getResourceAsStream("/t.dat"));
        // t.dat holds 56 records, each led by a short count of two-byte units; the read of -1
        // after them shows nothing follows.
        for (int i = 0; i < 56; i++)
        {
            quests.skip(quests.readShort() * 2);
        }
        assertEquals(-1, quests.read());
        // every stage loads with its map, spawns and scripts, and its name
        GameEngine engine = new GameEngine();
        int[] stages = { 0, 1, 2, 3, 8 };
        for (int i = 0; i < stages.length; i++)
        {
            GameEngine.stage = stages[i];
            engine.initGame(false);
            engine.loadLevel();
            engine.loadMonsters();
            engine.loadItemNames();
            assertTrue(GameEngine.messages.length > 0);
            assertNotNull(getClass().getResourceAsStream(Clock.musicPath));
            engine.enterScreen();
            assertEquals(1, TileMap.getCell(-1, 0));
        }
        engine.resetAll();
    }
}
