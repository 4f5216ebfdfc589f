/*
 * Checks that the paid features stay shut until Billing reports a payment. Unpaid, the sealed door
 * in stage 8 keeps its message out of the queue, the portal scroll leaves play in state 1 and
 * experience is added once. A paid answer in state 71 sets the reward flags and lets the door
 * open.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LockedTest extends Harness
{
    /**
     * Decodes every non-null entry of the message queue with Harness.text, so it returns true as
     * soon as any queued message matches exactly.
     */
    static boolean queued(String message)
    {
        for (int i = 0; i < GameEngine.messageQueue.length; i++)
        {
            if (GameEngine.messageQueue[i] != null && text(GameEngine.messageQueue[i]).equals(message))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePaidPartsStayClosedUnpaid() throws Exception
    {
        newGame();
        toStage(3);
        // The quest is brought to state 3 first (beast slain, elder told), since the portal is
        // only closed once that quest is done.
        GameEngine.mainMonster.onHit(-99999);
        frames(3);
        toStage(1);
        TownTest.talkTo(168, 136, 7);
        keys(4, 4, 4);
        assertEquals(3, GameEngine.getQuestState(0));
        toStage(8);
        // the sealed door's script stops at op 32
        place(152, 28);
        frames(3);
        assertFalse(queued("The door opens!"));
        // the town portal is closed here once the elder's quest is done
        place(152, 100);
        // In the caves the same item and key 6 lead to state 77 (SpellTest), so staying in state 1
        // here shows the portal refused.
        GameEngine.hero.addSlot(3, 1);
        key(6);
        assertEquals(1, GameEngine.state);
        // experience is not doubled
        int exp = GameEngine.hero.queryValue(7);
        GameEngine.hero.gainExp(10);
        assertEquals(exp + 10, GameEngine.hero.queryValue(7));
    }

    @Test
    public void onlyAPaidAnswerOpensThem() throws Exception
    {
        newGame();
        toStage(8);
        Billing.setPaid(true);
        // The engine is set straight into state 71, and key 9 (soft key -6 in Harness.code)
        // answers it with Billing paid, so slot 13 of doubleRewards becomes 1.
        GameEngine.state = 71;
        frames(1);
        key(9);
        assertEquals(1, XConnection.canvas.doubleRewards[13]);
        assertTrue(PlayerUnit.doubleRewards);
        // Play state 1 must be restored so the door's script runs when the hero stands on it.
        GameEngine.state = 1;
        place(152, 28);
        frames(3);
        assertTrue(queued("The door opens!"));
    }
}
