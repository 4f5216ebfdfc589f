import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class WalkTest extends Harness
{
    @Test
    public void exitsLeadFromStageToStage() throws Exception
    {
        newGame();
        // Cell (18, 6) centre: x 296, y 104.
        place(18 * 16 + 8, 6 * 16 + 8);
        walk(5, 10);
        frames(5);
        assertEquals(1, GameEngine.stage);
        assertEquals(1, GameEngine.state);
        place(28 * 16 + 8, 11 * 16 + 8);
        walk(5, 10);
        frames(5);
        assertEquals(2, GameEngine.stage);
        // The hero arrives at x 56, the centre of cell 3.
        assertEquals(3 * 16 + 8, GameEngine.hero.posX);
        // the caves' east end leads to the lair; once the beast falls, the lair's east opening to the sealed tower
        place(56 * 16 + 8, 19 * 16 + 8);
        walk(5, 10);
        frames(5);
        assertEquals(3, GameEngine.stage);
        // The message is queued only once the beast falls, not on entering the lair.
        assertFalse(LockedTest.queued("The beast is slain!"));
        GameEngine.mainMonster.onHit(-99999);
        frames(3);
        assertTrue(LockedTest.queued("The beast is slain!"));
        place(16 * 16 + 8, 8 * 16 + 8);
        walk(5, 10);
        frames(5);
        assertEquals(8, GameEngine.stage);
        assertEquals(1, GameEngine.state);
    }

    @Test
    public void wallsAndHalfCellsStopTheHeroAndTheCameraFollows() throws Exception
    {
        newGame();
        // the prologue's west wall stops the hero at its edge
        place(3 * 16 + 8, 7 * 16 + 8);
        walk(3, 20);
        // 21 = 16 + 5: the hero's centre stays 5 pixels clear of the wall cell's edge at x 16.
        assertEquals(16 + 5, GameEngine.hero.posX);
        // the half cells at (11..13, 9) are solid in their top half: walking up from below stops 8 pixels in
        place(12 * 16 + 8, 12 * 16 + 8);
        walk(1, 20);
        // 157 = 9 * 16 + 8 + 5: the solid half ends at y 152, plus the same 5-pixel clearance.
        assertEquals(9 * 16 + 8 + 5, GameEngine.hero.posY);
        // the camera keeps the hero in view and stops at the map's edge
        place(18 * 16 + 8, 10 * 16 + 8);
        assertEquals(320 - 240, TileMap.cameraX);
        place(2 * 16 + 8, 10 * 16 + 8);
        assertEquals(0, TileMap.cameraX);
    }
}
