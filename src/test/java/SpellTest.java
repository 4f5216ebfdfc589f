import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpellTest extends Harness
{
    @Test
    public void spellsCastWhenTheirCountersAreFullAndCostMana() throws Exception
    {
        inCaves();
        key(11);
        // -1 in state[0] means no spell started: right after entering the caves the counter is not
        // full yet.
        assertEquals(-1, Spell.player.state[0]);
        frames(20);
        // at level 10 a spell costs 20 + 9 * 2: 30 points of mana are too few
        GameEngine.hero.addStat(0, 9);
        GameEngine.hero.setParam(6, 30);
        key(11);
        assertEquals(-1, Spell.player.state[0]);
        // A refused cast takes no mana: the 30 points are all still there.
        assertEquals(30, GameEngine.hero.queryValue(6));
        GameEngine.hero.addStat(0, -9);
        // Mana is read back after the raise because its exact total is never set.
        GameEngine.hero.addStat(6, 100);
        int mana = GameEngine.hero.queryValue(6);
        key(11);
        assertEquals(9, Spell.player.state[0]);
        assertEquals(mana - 20, GameEngine.hero.queryValue(6));
        // the wave: the hero's cast pose, and a blow taken in it still draws
        frames(200);
        key(12);
        assertEquals(4, Spell.player.state[0]);
        assertEquals(52, GameEngine.hero.frame);
        GameEngine.hero.onHit(-1);
        frames(3);
        // The frame moves from 52 to 58 within three ticks, so the blow's drawing runs in the cast
        // pose.
        assertEquals(58, GameEngine.hero.frame);
    }

    @Test
    public void quickKeysUseThePotionsAndTheScroll() throws Exception
    {
        inCaves();
        // Each stock is given so that one use shows as a drop of exactly one.
        GameEngine.hero.addSlot(0, 2);
        GameEngine.hero.addSlot(1, 2);
        GameEngine.hero.addSlot(2, 1);
        key(0);
        assertEquals(1, GameEngine.hero.countSlot(0));
        // Draining 50 mana leaves room for the potion to raise it; only the rise is checked, not
        // its size.
        GameEngine.hero.addStat(6, -50);
        int mana = GameEngine.hero.queryValue(6);
        key(2);
        assertEquals(1, GameEngine.hero.countSlot(1));
        assertTrue(GameEngine.hero.queryValue(6) > mana);
        frames(10);
        Enemy slime = FightTest.firstSlime();
        // Eighty pixels west of the slime on its row keeps it on screen when the orb is read.
        place(slime.posX - 80, slime.posY);
        key(8);
        assertEquals(0, GameEngine.hero.countSlot(2));
        assertEquals(5, Spell.player.state[0]);
        // the orb puts the last monster on screen to sleep and ends: a spell casts; the monster wakes in its time
        frames(60);
        assertEquals(15, slime.action);
        key(11);
        assertEquals(9, Spell.player.state[0]);
        frames(100);
        assertEquals(100, slime.kind);
    }

    @Test
    public void thePortalLeadsToTownAndBack() throws Exception
    {
        newGame();
        toStage(2);
        GameEngine.hero.addSlot(3, 1);
        // Cell (3, 19) centre: x 56, y 312.
        place(3 * 16 + 8, 19 * 16 + 8);
        key(6);
        assertEquals(77, GameEngine.state);
        keys(1, 4);
        frames(4);
        assertEquals(1, GameEngine.stage);
        assertEquals(0, GameEngine.hero.countSlot(3));
        until(1, 10);
        // the portal stone asks, and yes takes the hero back to where he read the scroll
        TownTest.talkTo(248 - 2, 280, 64);
        key(9);
        frames(6);
        assertEquals(2, GameEngine.stage);
        // The hero lands at x 32, two cells into stage 2.
        assertEquals(2 * 16, GameEngine.hero.posX);
    }
}
