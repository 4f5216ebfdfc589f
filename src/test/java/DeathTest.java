/*
 * Checks in the emulator what follows when the hero's hit points are driven to zero. Holding item
 * 17 revives the hero on the same stage and uses the item up. Without it the game reaches state
 * 58, where the left soft key sends the hero home to stage 1 and the right soft key quits to the
 * main menu with no hero left.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class DeathTest extends Harness
{
    @Test
    public void aPhoenixFeatherRevivesTheHero() throws Exception
    {
        newGame();
        toStage(2);
        GameEngine.hero.addSlot(17, 1);
        place(3 * 16 + 8, 19 * 16 + 8);
        // A blow of 9999 is far beyond any hit points, so the hero falls.
        GameEngine.hero.onHit(-9999);
        frames(40);
        assertEquals(1, GameEngine.state);
        assertEquals(2, GameEngine.stage);
        assertEquals(0, GameEngine.hero.countSlot(17));
        assertTrue(GameEngine.hero.queryValue(1) > 0);
    }

    // Without a feather the hero falls: game over
    static void fall() throws Exception
    {
        inCaves();
        GameEngine.hero.onHit(-9999);
        assertTrue(until(58, 40));
    }

    @Test
    public void withoutOneTheGameIsOverAndTheHeroReturnsHome() throws Exception
    {
        fall();
        // Key 9, the left soft key, answers yes.
        key(9);
        frames(4);
        assertEquals(1, GameEngine.stage);
        assertEquals(15 * 16 + 8, GameEngine.hero.posX);
        assertEquals(18 * 16 + 8, GameEngine.hero.posY);
        assertTrue(until(1, 40));
        assertTrue(GameEngine.hero.queryValue(1) > 0);
    }

    @Test
    public void orThePlayerQuitsToTheMainMenu() throws Exception
    {
        fall();
        // Key 10 answers no, which leads through state 36 to the main menu.
        key(10);
        frames(2);
        assertNull(GameEngine.hero);
    }
}
