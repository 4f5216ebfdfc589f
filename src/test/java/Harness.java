import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Hosts the MIDlet in MicroEmulator's headless runtime and drives its Clock frame by frame.
public class Harness
{
    static Clock clock;

    // A fresh canvas on the splash screen, no game loaded and no saved games
    static Clock fresh() throws Exception
    {
        // The first call waits up to 200 × 50 ms = 10 s for the MIDlet's canvas and resources.
        if (clock == null)
        {
            for (int i = 0; i < 200 && (XConnection.canvas == null || ScreenRenderer.resources == null); i++)
            {
                Thread.sleep(50);
            }
            XConnection.canvas.hideNotify();
            Thread.sleep(300);
        }
        if (GameEngine.hero != null)
        {
            // Leaves any game still loaded from an earlier test, so each test starts with none.
            GameEngine.state = 36;
            clock.tick();
        }
        // Saved games and settings live in record stores. listRecordStores returns null when none
        // exist.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Billing.setPaid(false);
        PlayerUnit.doubleRewards = false;
        Clock.fadeSteps = 0;
        Clock.soundOn = false;
        // A fixed seed makes the random draws repeat from run to run.
        GameUtil.random.setSeed(1);
        clock = new Clock();
        // Key presses and paint calls now go to this Clock, which the tests tick by hand.
        XConnection.canvas = clock;
        clock.refresh();
        return clock;
    }

    // Presses a key (GameEngine's numbering) and runs one frame
    static void key(int key)
    {
        // The press and the release each get a tick, so the key is seen down for one frame and up
        // the next.
        clock.keyPressed(code(key));
        clock.tick();
        clock.keyReleased(code(key));
        clock.tick();
    }

    static void keys(int... keys)
    {
        for (int i = 0; i < keys.length; i++)
        {
            key(keys[i]);
        }
    }

    /**
     * Directions and fire come from the canvas's game actions, and 9 and 10 are the soft keys. Any
     * other number n maps to KEY_NUM1 + n, so 8 gives the '9' key.
     */
    static int code(int key)
    {
        switch (key)
        {
        case 1: return clock.getKeyCode(Canvas.UP);
        case 3: return clock.getKeyCode(Canvas.LEFT);
        case 4: return clock.getKeyCode(Canvas.FIRE);
        case 5: return clock.getKeyCode(Canvas.RIGHT);
        case 7: return clock.getKeyCode(Canvas.DOWN);
        case 9: return -6;
        case 10: return -7;
        case 11: return Canvas.KEY_STAR;
        case 12: return Canvas.KEY_NUM0;
        case 13: return Canvas.KEY_POUND;
        default: return Canvas.KEY_NUM1 + key;
        }
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            clock.tick();
        }
    }

    // Holds a direction key for the given frames
    static void walk(int key, int count)
    {
        clock.keyPressed(code(key));
        frames(count);
        clock.keyReleased(code(key));
        clock.tick();
    }

    // From the splash screen, through the title to the main menu
    static void toMenu()
    {
        key(10);
        frames(6);
        key(4);
    }

    // New game: loading, the intro skipped, the first dialogues read, play in stage 0
    static void newGame() throws Exception
    {
        fresh();
        toMenu();
        key(4);
        frames(3);
        key(10);
        frames(200);
        for (int i = 0; i < 20 && GameEngine.state != 1; i++)
        {
            key(4);
            frames(3);
        }
    }

    // Takes the hero to a stage the way an exit does: GameEngine.stage, then the Clock loads it
    static void toStage(int stage)
    {
        GameEngine.stage = stage;
        // A short fade, so the four frames are enough to see the new stage loaded.
        Clock.fadeSteps = 3;
        frames(4);
    }

    // A new game, with the hero at the caves' west entrance, clear of monsters
    static void inCaves() throws Exception
    {
        newGame();
        toStage(2);
        place(3 * 16 + 8, 19 * 16 + 8);
    }

    // Plays until GameEngine reaches the state (or the frames run out)
    static boolean until(int state, int count)
    {
        for (int i = 0; i < count && GameEngine.state != state; i++)
        {
            clock.tick();
        }
        return GameEngine.state == state;
    }

    static int pixel(int x, int y)
    {
        // Each call paints a whole 240 × 320 frame offscreen.
        Image image = Image.createImage(240, 320);
        clock.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    // A sum over the screen's rows from top to bottom, to tell two screens apart
    static int screen(int top, int bottom)
    {
        Image image = Image.createImage(240, 320);
        clock.paint(image.getGraphics());
        int[] rgb = new int[240 * (bottom - top)];
        image.getRGB(rgb, 0, 240, 0, top, 240, bottom - top);
        int sum = 0;
        for (int i = 0; i < rgb.length; i++)
        {
            // A rolling hash (sum × 31 + pixel) that wraps on overflow. Equal screens give equal
            // sums.
            sum = sum * 31 + rgb[i];
        }
        return sum;
    }

    // Moves the hero to a point of the stage and plays a frame
    static void place(int x, int y)
    {
        GameEngine.hero.setPosition(x, y);
        clock.tick();
    }

    static String text(byte[] glyphs)
    {
        StringBuffer s = new StringBuffer();
        // Two bytes per glyph, high byte first, plus 32. Bytes 0, 33 give 'A' (65), and an odd
        // last byte is ignored.
        for (int i = 0; i + 1 < glyphs.length; i += 2)
        {
            s.append((char) (32 + (((glyphs[i] & 0xFF) << 8) + (glyphs[i + 1] & 0xFF))));
        }
        return s.toString();
    }
}
