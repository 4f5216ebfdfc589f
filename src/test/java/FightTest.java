/*
 * Checks combat in the emulator. The hero walks into the first slime and strikes it until its hit
 * points drop, and a damage number shows in red. A one-point slime is then slain for experience
 * and removed from the objects. Further tests check that a spell wounds the hero once, that a
 * slime closes in and hurts the hero, and that a boss bar appears and empties as the boss's hit
 * points fall.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class FightTest extends Harness
{
    /**
     * Returns the first Enemy among the active objects, or null if there is none.
     */
    static Enemy firstSlime()
    {
        for (int i = 0; i < GameEngine.objectCount; i++)
        {
            if (GameEngine.objects[i] instanceof Enemy)
            {
                return (Enemy) GameEngine.objects[i];
            }
        }
        return null;
    }

    @Test
    public void heroStrikesSlaysAndGainsExperience() throws Exception
    {
        newGame();
        toStage(2);
        assertEquals(1, GameEngine.state);
        Enemy slime = firstSlime();
        int full = slime.queryValue(1);
        place(slime.posX - 16, slime.posY);
        // Right (5) faces the slime. Fire is then pressed every 12 frames, for at most 60 frames
        // or until the hit points drop.
        key(5);
        for (int i = 0; i < 60 && slime.queryValue(1) == full; i++)
        {
            if (i % 12 == 0)
            {
                key(4);
            }
            frames(1);
        }
        assertTrue(slime.queryValue(1) < full);
        assertTrue(pixelColorShown(0xFF5050));
        frames(12);
        // With one hit point left, the next strike slays the slime.
        slime.setParam(1, 1);
        int exp = GameEngine.hero.queryValue(7);
        place(slime.posX - 16, slime.posY);
        key(4);
        frames(30);
        assertTrue(GameEngine.hero.queryValue(7) > exp);
        for (int i = 0; i < GameEngine.objectCount; i++)
        {
            assertNotSame(slime, GameEngine.objects[i]);
        }
    }

    // the damage number is drawn in the red digits of /35.p
    static boolean pixelColorShown(int color)
    {
        // Scans the 120x160 area around the middle of the view.
        for (int y = 40; y < 200; y += 1)
        {
            for (int x = 60; x < 180; x += 1)
            {
                if (pixel(x, y) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void monstersApproachAndHurtTheHero() throws Exception
    {
        inCaves();
        // a bat's blast strikes the hero once, however long it burns
        int hp = GameEngine.hero.queryValue(1);
        Spell.fireBolt(105, 2, 5, GameEngine.hero.posX, GameEngine.hero.posY);
        frames(30);
        // After 30 frames exactly 5 points are lost, so the spell hit only once.
        assertEquals(hp - 5, GameEngine.hero.queryValue(1));
        Enemy slime = firstSlime();
        // 60 pixels to the slime's left, which is outside striking range, so the slime must move.
        place(slime.posX - 60, slime.posY);
        hp = GameEngine.hero.queryValue(1);
        int startX = slime.posX;
        frames(120);
        assertTrue(slime.posX < startX);
        assertTrue(GameEngine.hero.queryValue(1) < hp);
    }

    @Test
    public void theBossShowsItsBar() throws Exception
    {
        newGame();
        toStage(3);
        assertNotNull(GameEngine.mainMonster);
        assertEquals(GameEngine.mainMonster.queryValue(9), GameEngine.mainMonster.queryValue(1));
        frames(2);
        // The bar is read full at x 100; after the hit points are halved, x 200 lies in the half
        // that empties.
        assertEquals(14297622, pixel(100, 275));
        GameEngine.mainMonster.setParam(1, GameEngine.mainMonster.queryValue(9) / 2);
        frames(2);
        assertEquals(4473666, pixel(200, 275));
    }
}
