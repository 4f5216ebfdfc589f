/*
 * A fresh start asks about sound, and the left soft key turns it on; after the title, fire, right
 * and fire reach state 0. A new game ends in play state 1 on stage 0 with a hero of kind 91.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest extends Harness
{
    @Test
    public void startsThroughSoundQuestionAndTitleToMenu() throws Exception
    {
        fresh();
        frames(2);
        assertEquals("Enable sound?", text(ScreenRenderer.resources[15]));
        key(9);
        assertTrue(Clock.soundOn);
        frames(10);
        key(4);
        key(5);
        key(4);
        frames(2);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void newGameReachesTheFirstStage() throws Exception
    {
        newGame();
        assertEquals(1, GameEngine.state);
        assertEquals(0, GameEngine.stage);
        assertNotNull(GameEngine.hero);
        assertEquals(91, GameEngine.hero.kind);
    }
}
