/*
 * Plays the town scenes of stage 1: the elder's question and quest, the reward and rank for the
 * beast's defeat, and the shop's buying, unaffordable and selling paths. talkTo is also used by
 * LockedTest, RulesTest and SpellTest.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class TownTest extends Harness
{
    // Fire beside a character of the town, then fire through its dialogue boxes until the state is reached
    static void talkTo(int x, int y, int state)
    {
        // The hero stands 14 left of the given point and fires, then fires up to 20 more times. It
        // returns quietly if the state is not reached, so callers assert it.
        place(x - 14, y);
        key(4);
        for (int i = 0; i < 20 && GameEngine.state != state; i++)
        {
            key(4);
        }
    }

    @Test
    public void theElderAsksAndAYesStartsTheQuest() throws Exception
    {
        newGame();
        toStage(1);
        talkTo(168, 136, 64);
        assertEquals(64, GameEngine.state);
        // Back at the question records lastChoice 1 and leaves the quest at 0. Yes records 0,
        // starts the quest at 1 and gives three of item 0 in state 7.
        key(10);
        frames(2);
        assertEquals(1, GameEngine.lastChoice);
        assertEquals(0, GameEngine.getQuestState(0));
        talkTo(168, 136, 64);
        key(9);
        frames(2);
        assertEquals(0, GameEngine.lastChoice);
        assertEquals(7, GameEngine.state);
        assertEquals(1, GameEngine.getQuestState(0));
        assertEquals(3, GameEngine.hero.countSlot(0));
        keys(4, 4);
        assertEquals(1, GameEngine.state);
    }

    @Test
    public void slayingTheBeastAndReportingRaisesTheRank() throws Exception
    {
        newGame();
        toStage(3);
        // Slaying the main monster sets quest 0 to 2. Reporting it pays 500 + 1000 gold and sets
        // rank 4, whose message is resource 92 + rank.
        GameEngine.mainMonster.onHit(-99999);
        frames(3);
        assertEquals(2, GameEngine.getQuestState(0));
        toStage(1);
        int gold = GameEngine.hero.gold;
        talkTo(168, 136, 7);
        assertEquals(4, GameEngine.hero.rank);
        assertEquals("Your fame makes you a Fighter!", text(ScreenRenderer.resources[92 + GameEngine.hero.rank]));
        assertEquals(gold + 500 + 1000, GameEngine.hero.gold);
        assertEquals(3, GameEngine.getQuestState(0));
        // the beast is back in the lair; its second fall leaves the quest done, and the elder only thanks
        toStage(3);
        // A second defeat keeps the quest at 3, and the elder pays nothing more.
        GameEngine.mainMonster.onHit(-99999);
        frames(3);
        assertEquals(3, GameEngine.getQuestState(0));
        toStage(1);
        gold = GameEngine.hero.gold;
        talkTo(168, 136, 7);
        assertEquals(gold, GameEngine.hero.gold);
        assertEquals(3, GameEngine.getQuestState(0));
    }

    @Test
    public void theShopSellsAndTooLittleGoldLeadsToAnUnpaidOffer() throws Exception
    {
        newGame();
        toStage(1);
        talkTo(360, 184, 42);
        // Buying a potion in shop state 42 leaves 80 gold.
        keys(4, 4, 4, 5, 7, 4);
        assertEquals(80, GameEngine.hero.gold);
        assertEquals(1, GameEngine.hero.countSlot(0));
        // the weapon tab: a long sword costs more than the hero has
        keys(10, 7, 7, 4, 4, 5, 7, 4);
        assertEquals(46, GameEngine.state);
        // Billing is unpaid after fresh(), so both left soft presses in state 46 leave slot 13 of
        // both arrays and PlayerUnit.doubleRewards unset. Fire then returns to state 44 with gold
        // and item 20 untouched.
        keys(9, 9);
        assertEquals(0, XConnection.canvas.itemFlags[13]);
        assertEquals(0, XConnection.canvas.doubleRewards[13]);
        assertFalse(PlayerUnit.doubleRewards);
        key(4);
        assertEquals(44, GameEngine.state);
        assertEquals(80, GameEngine.hero.gold);
        assertEquals(0, GameEngine.hero.countSlot(20));
        // selling the potion pays a quarter of its price
        keys(10, 10, 10, 7, 4, 4, 4, 4, 7, 4);
        // Gold going from 80 to 85 pays back 5, a quarter of a price of 20.
        assertEquals(85, GameEngine.hero.gold);
        assertEquals(0, GameEngine.hero.countSlot(0));
    }
}
