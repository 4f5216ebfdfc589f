/*
 * Drives the menus with key presses, as Harness maps them. Sound is toggled and written to the
 * "vcfg" record store. The help and about screens scroll and page, checked by checksums of painted
 * rows. The game menu's tabs equip, use and show items, and each system menu row opens a screen
 * and returns to play.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest extends Harness
{
    @Test
    public void soundIsTurnedOnAndOffAndKept() throws Exception
    {
        fresh();
        toMenu();
        // fresh() cleared Clock.soundOn, so opening the sound item leaves it off until the next
        // fire.
        keys(5, 5, 4);
        assertFalse(Clock.soundOn);
        key(4);
        assertTrue(Clock.soundOn);
        // Passing false means the store is not created, so this throws unless the toggle saved it;
        // the first byte of record 1 is 1 for sound on.
        RecordStore store = RecordStore.openRecordStore("vcfg", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        key(4);
        assertFalse(Clock.soundOn);
    }

    @Test
    public void helpScrollsAndAboutPages() throws Exception
    {
        fresh();
        toMenu();
        keys(5, 5, 5, 4);
        assertTrue(ScreenRenderer.lineCount > 19);
        // A checksum of rows 36 to 49. Scrolling down must change it, and scrolling up must bring
        // back the same pixels.
        int top = screen(36, 50);
        key(7);
        assertTrue(top != screen(36, 50));
        key(1);
        assertEquals(top, screen(36, 50));
        keys(10, 5, 4);
        assertTrue(ScreenRenderer.lineCount > 1);
        int page = screen(36, 290);
        key(5);
        assertTrue(page != screen(36, 290));
        keys(10);
        frames(1);
        // Leaving the about screen and running a frame releases the wrapped lines.
        assertNull(ScreenRenderer.lines);
        // a word longer than a line breaks inside it, with no letter lost or repeated
        byte[] word = new byte[2 + 60 * 2];
        word[1] = 4;
        StringBuffer shown = new StringBuffer();
        for (int i = 3; i < word.length; i += 2)
        {
            word[i] = 'W' - 32;
        }
        byte[][] lines = BitmapFont.wrapLines(word, 140);
        for (int i = 0; i < lines.length; i++)
        {
            // measureWidth takes a glyph count, half the byte length, and no line may exceed the
            // 140 passed to wrapLines.
            assertTrue(BitmapFont.measureWidth(lines[i], 0, lines[i].length / 2) <= 140);
            shown.append(text(lines[i]));
        }
        assertEquals(text(word).substring(1), shown.toString());
    }

    @Test
    public void theGameMenuEquipsAndUsesItems() throws Exception
    {
        inCaves();
        GameEngine.hero.addSlot(85, 1);
        GameEngine.hero.addSlot(0, 2);
        // The maximum mana is read before equipping, so the +20 from the boots and its removal can
        // both be checked.
        int maxMana = GameEngine.hero.queryValue(10);
        // equipment: the boots slot (the fourth) takes the swift boots
        keys(10, 5, 4, 7, 7, 7, 4, 4);
        assertEquals(maxMana + 20, GameEngine.hero.queryValue(10));
        assertEquals(0, GameEngine.hero.countSlot(85));
        assertEquals(86, GameEngine.hero.equipped[3]);
        // taking them off again
        keys(4, 4);
        assertEquals(maxMana, GameEngine.hero.queryValue(10));
        assertEquals(1, GameEngine.hero.countSlot(85));
        // items: a potion is used from the bag
        keys(10, 5, 4, 4, 4, 4);
        // Two of item 0 were added, so using one leaves 1.
        assertEquals(1, GameEngine.hero.countSlot(0));
        // the map: scrolls, and fire centres it on the hero again
        keys(10, 10, 5, 5);
        assertEquals(13, GameEngine.state);
        key(4);
        assertEquals(59, GameEngine.state);
        keys(5, 5, 5);
        frames(1);
        key(10);
        // the sixth tab: the tips, shown by the Clock
        keys(5, 4);
        // Opening the tips tab sets fadeSteps to 32; closing it sets it back to 0 and returns to
        // state 13.
        assertEquals(32, Clock.fadeSteps);
        keys(7, 4);
        assertEquals("Fire strikes; every third blow is a strong one.", text(ScreenRenderer.lines[0]) + " " + text(ScreenRenderer.lines[1]));
        keys(4, 10);
        assertEquals(0, Clock.fadeSteps);
        assertEquals(13, GameEngine.state);
        key(10);
        assertEquals(1, GameEngine.state);
    }

    @Test
    public void theSystemMenuRowsOpenAndReturn() throws Exception
    {
        newGame();
        // States reached by system menu rows 1 to 3. From each, back leads to state 33, and a
        // second back returns to play state 1.
        int[] states = { 56, 63, 34 };
        for (int row = 1; row <= 3; row++)
        {
            key(9);
            for (int i = 0; i < row; i++)
            {
                key(7);
            }
            key(4);
            assertEquals(states[row - 1], GameEngine.state);
            frames(2);
            key(10);
            assertEquals(33, GameEngine.state);
            key(10);
            assertEquals(1, GameEngine.state);
        }
        // tips: a row's text, then back
        keys(9, 7, 4, 7, 4);
        // The chosen tip's text wraps into exactly two lines.
        assertEquals(2, ScreenRenderer.lines.length);
        keys(4, 10, 10);
        assertEquals(1, GameEngine.state);
    }
}
