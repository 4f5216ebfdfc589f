/*
 * Saves and continues through the system menu. save() picks a slot and answers the overwrite
 * question when state 40 appears, and quitAndContinue() quits to the main menu and loads a slot.
 * The tests check that a chest's treasure is taken once across a save, a reload and a stage
 * change, and that two slots keep separate games.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SaveTest extends Harness
{
    static void save(int slot)
    {
        keys(9, 4);
        assertEquals(39, GameEngine.state);
        if (slot == 1)
        {
            key(7);
        }
        key(4);
        // State 40 comes only when the slot already holds a game, and up then fire answers it so
        // the save goes ahead.
        if (GameEngine.state == 40)
        {
            keys(1, 4);
        }
        assertEquals(38, GameEngine.state);
        keys(4, 10);
        assertEquals(1, GameEngine.state);
    }

    static void quitAndContinue(int slot)
    {
        // Four downs reach the quit row, and up then fire confirms it, after which the hero is
        // gone; right and fire then open the saved games.
        keys(9, 7, 7, 7, 7, 4, 1, 4);
        frames(2);
        assertNull(GameEngine.hero);
        keys(5, 4);
        if (slot == 1)
        {
            key(7);
        }
        key(4);
        frames(2);
    }

    @Test
    public void theChestGivesItsTreasureOnceAcrossSaveAndContinue() throws Exception
    {
        newGame();
        toStage(2);
        int gold = GameEngine.hero.gold;
        place(8 * 16 + 8, 34 * 16 + 8);
        frames(2);
        // The first visit to the chest gives 150 gold and one of item 17.
        assertEquals(gold + 150, GameEngine.hero.gold);
        assertEquals(1, GameEngine.hero.countSlot(17));
        save(0);
        assertEquals(1, Clock.savedCount);
        quitAndContinue(0);
        assertEquals(1, GameEngine.state);
        assertEquals(2, GameEngine.stage);
        assertEquals(gold + 150, GameEngine.hero.gold);
        assertEquals(1, GameEngine.hero.countSlot(17));
        // Stepping off and back on after the reload must not pay again.
        place(8 * 16 + 8, 33 * 16 + 8);
        place(8 * 16 + 8, 34 * 16 + 8);
        frames(2);
        assertEquals(gold + 150, GameEngine.hero.gold);
        // out by the west exit and back in from Riverton: the chest is drawn open, gives nothing and lets the hero by
        place(1 * 16 + 8, 19 * 16 + 8);
        walk(3, 10);
        frames(5);
        assertEquals(1, GameEngine.stage);
        place(28 * 16 + 8, 11 * 16 + 8);
        walk(5, 10);
        frames(5);
        assertEquals(2, GameEngine.stage);
        int open = 0;
        for (int i = 0; i < GameEngine.objectCount; i++)
        {
            // Counts the objects of kind 62 drawn with frame 1; exactly one open chest is expected
            // after re-entry.
            open += GameEngine.objects[i].kind == 62 && GameEngine.objects[i].frame == 1 ? 1 : 0;
        }
        assertEquals(1, open);
        place(8 * 16 + 8, 32 * 16 + 8);
        walk(7, 10);
        // Walking south past row 34 shows the open chest no longer blocks the hero.
        assertTrue(GameEngine.hero.posY > 34 * 16 + 8);
        assertEquals(gold + 150, GameEngine.hero.gold);
        assertEquals(1, GameEngine.hero.countSlot(17));
    }

    @Test
    public void bothSlotsKeepTheirGames() throws Exception
    {
        newGame();
        toStage(1);
        place(100, 100);
        int x = GameEngine.hero.posX;
        save(0);
        toStage(2);
        GameEngine.hero.gold = 777;
        save(1);
        assertEquals(2, Clock.savedCount);
        // overwriting asks first
        GameEngine.hero.gold = 778;
        save(1);
        quitAndContinue(0);
        assertEquals(1, GameEngine.stage);
        assertEquals(x, GameEngine.hero.posX);
        quitAndContinue(1);
        assertEquals(2, GameEngine.stage);
        assertEquals(778, GameEngine.hero.gold);
    }
}
