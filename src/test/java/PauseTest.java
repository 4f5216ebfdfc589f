/*
 * Pausing and restarting the MIDlet must set ScreenRenderer.dirty. The flag is cleared between the
 * two calls, so only startApp can have set it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PauseTest extends Harness
{
    @Test
    public void pauseStopsTheLoopAndResumeRedraws() throws Exception
    {
        newGame();
        XConnection.instance.pauseApp();
        ScreenRenderer.dirty = false;
        XConnection.instance.startApp();
        assertTrue(ScreenRenderer.dirty);
    }
}
