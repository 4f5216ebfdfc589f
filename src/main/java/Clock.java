/*
 * Runs the game's frame loop and every screen outside active play. run loads fonts, images, the
 * sound setting and the save-slot labels, then calls tick about every 66 ms unless paused. tick
 * takes the key that keyPressed stored, draws the current screen into an off-screen 240x320 image,
 * and paint copies that image to the display. Screens change through show, which resets ticks and
 * scroll. Starting or continuing a game goes through LOADING, where loadStage builds the stage
 * before GAME begins. In GAME, play passes keys and frames to GameEngine, except for a few engine
 * states whose screens Clock draws itself.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The canvas and the game loop: start-up, the main menu, stage loading, and the screens that
// GameEngine enters but does not draw.
public final class Clock extends Canvas implements Runnable
{
    /**
     * Frames since the last screen change: show and loadStage reset it to 0, and tick increments
     * it after drawing. TileMap also reads it to time its blinking.
     */
    public static int ticks;
    /**
     * Fade mode read by drawFade. Set it through setPhase so that the band counter restarts.
     */
    public static int phase;
    /**
     * Read by play: 3 sends the game back to LOADING, 32 shows the tips tab, and any other nonzero
     * value stops engine updates and drawing. loadStage sets it to 0.
     */
    public static int fadeSteps;
    /**
     * Highlighted tip on the tips screen, 0..8.
     */
    public static int selected;
    /**
     * Number of save slots found by refresh, at most 2. CONTINUE scrolls modulo this value, so the
     * main menu opens that screen only when the value is positive.
     */
    public static int savedCount;
    /**
     * Resource path of the MIDI tune that playMusic loops; null means no music.
     */
    public static String musicPath;
    public static boolean soundOn;
    /**
     * Labels for the two save slots, built by encodeSlot. A null entry is drawn as the free-slot
     * text.
     */
    private static byte[][] slotLabels = new byte[2][];

    // purchase state, unpaid until the billing service answers paid
    public byte[] itemFlags = new byte[14];
    public byte[] doubleRewards = new byte[14];

    /**
     * tick's switch handles values 0..7 directly; GAME falls to the default branch, which calls
     * play.
     */
    private static final int SPLASH = 0, TITLE = 1, MENU = 2, SOUND = 3, HELP = 4, ABOUT = 5, CONTINUE = 6, LOADING = 7, GAME = 8;
    private int screen = SPLASH;
    private int menuIndex;
    private int scroll;
    private int fade;
    /**
     * GameEngine state, or fadeSteps value 32, whose Clock-drawn screen is showing. It is -1 while
     * the engine draws, and enter compares against it to detect a screen's first frame.
     */
    private int ownState = -1;
    /**
     * True while a wrapped text block covers the tips or question screen; the next key closes it.
     */
    private boolean showingText;
    /**
     * Slot that loadStage restores, or -1 for a new game. It returns to -1 after use or when the
     * slot header cannot be read.
     */
    private int loadSlot = -1;
    /**
     * Tells loadStage to unload the previous level before loading another.
     */
    private boolean stageLoaded;
    /**
     * Written by key events and read and cleared by tick under the same lock. Only the last press
     * between two frames survives.
     */
    private volatile int pendingKey = -1;
    private volatile boolean released;
    private volatile boolean paused;
    private boolean running = true;
    private GameEngine engine;
    private Player music;
    /**
     * tick draws into this image and paint copies it; the 240x320 size matches every clip
     * rectangle used here.
     */
    private final Image buffer = Image.createImage(240, 320);

    public Clock()
    {
        setFullScreenMode(true);
    }

    public void run()
    {
        // Everything the screens draw is loaded before the first frame. refresh then fills
        // savedCount and the slot labels so that the menu can offer Continue.
        BitmapFont.loadFont();
        ScreenRenderer.loadResources();
        ScreenRenderer.loadSpriteSheet();
        ScreenRenderer.loadImages();
        loadSettings();
        refresh();
        while (running)
        {
            long start = System.currentTimeMillis();
            if (!paused)
            {
                tick();
                repaint();
                serviceRepaints();
            }
            try
            {
                // Sleeps for what is left of a 66 ms frame, but always at least 5 ms. A frame that
                // took 40 ms sleeps 26 ms; one that took 70 ms sleeps 5 ms.
                Thread.sleep(Math.max(5, 66 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        // Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its corner.
        g.drawImage(buffer, 0, 0, 20);
    }

    // One frame: takes the key pressed, updates and draws the current screen
    public void tick()
    {
        int key;
        boolean up;
        // The key and the release flag are taken and cleared together. keyPressed and keyReleased
        // lock the same canvas, so an event that arrives mid-frame waits for the next tick.
        synchronized (this)
        {
            key = pendingKey;
            pendingKey = -1;
            up = released;
            released = false;
        }
        Graphics g = buffer.getGraphics();
        switch (screen)
        {
        case SPLASH:
            ScreenRenderer.drawSplash(g);
            // On the splash screen, the left soft key (9) turns sound on and the right soft key
            // (10) turns it off; both go on to the title.
            if (key == 9 || key == 10)
            {
                setSound(key == 9);
                show(TITLE);
            }
            break;
        case TITLE:
            ScreenRenderer.fillScreen(g, 0);
            ScreenRenderer.drawHintScreen(g);
            // A key is ignored for the first six frames, so a press left over from the splash does
            // not skip the title.
            if (key >= 0 && ticks > 5)
            {
                show(MENU);
            }
            break;
        case MENU:
            mainMenu(g, key);
            break;
        case SOUND:
            if (soundScreen(g, key))
            {
                show(MENU);
            }
            break;
        case HELP:
            if (helpScreen(g, key))
            {
                show(MENU);
            }
            break;
        case ABOUT:
            if (aboutScreen(g, key))
            {
                show(MENU);
            }
            break;
        case CONTINUE:
            ScreenRenderer.fillScreen(g, 0);
            ScreenRenderer.drawTabs(g, 1);
            drawSaveSlots(g, scroll);
            drawSoftkeys(g, true, true);
            if (key == 1 || key == 7)
            {
                // Up and down both step forward. With two slots the index goes 0, 1, 0; with one
                // slot it stays at 0.
                scroll = (scroll + 1) % savedCount;
            }
            else if (isConfirmKey(key))
            {
                startGame(scroll);
            }
            else if (isBackKey(key))
            {
                show(MENU);
            }
            break;
        case LOADING:
            ScreenRenderer.drawLoading(g);
            // show set ticks to 0, so the first LOADING frame only draws the loading screen.
            // loadStage, which can take long, runs on the next frame.
            if (ticks > 0)
            {
                loadStage();
            }
            break;
        default:
            play(g, key, up);
            break;
        }
        // Runs after every screen so the black bands cover whatever was drawn.
        drawFade(g);
        ticks++;
    }

    private void show(int next)
    {
        screen = next;
        ticks = 0;
        scroll = 0;
        ScreenRenderer.dirty = true;
        if (next == HELP)
        {
            ScreenRenderer.loadHelpText();
        }
        else if (next == ABOUT)
        {
            ScreenRenderer.loadAboutText();
        }
        else
        {
            // Other screens drop the text lines that help or about left behind.
            ScreenRenderer.clearLines();
        }
    }

    private void mainMenu(Graphics g, int key)
    {
        ScreenRenderer.fillScreen(g, 0);
        ScreenRenderer.drawTabs(g, menuIndex);
        // Menu captions are resources 100..105, one for each menuIndex.
        BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[100 + menuIndex], 120, 180, ScreenRenderer.gradientTopColors, 2);
        drawSoftkeys(g, true, false);
        if (key == 3 || key == 1)
        {
            // Adding 5 modulo 6 steps back one place without going negative: 0 becomes 5.
            menuIndex = (menuIndex + 5) % 6;
        }
        else if (key == 5 || key == 7)
        {
            menuIndex = (menuIndex + 1) % 6;
        }
        else if (isConfirmKey(key))
        {
            switch (menuIndex)
            {
            case 0:
                // A new game always gets a fresh engine; Continue reuses the existing one if there
                // is one.
                engine = new GameEngine();
                startGame(-1);
                break;
            case 1:
                if (savedCount > 0)
                {
                    show(CONTINUE);
                }
                break;
            case 2:
                show(SOUND);
                break;
            case 3:
                show(HELP);
                break;
            case 4:
                show(ABOUT);
                break;
            default:
                // The last item stops the loop and the music and ends the application.
                running = false;
                stopMusic();
                XConnection.instance.destroyApp(true);
                break;
            }
        }
    }

    // The sound options: any key but back turns sound on or off; true when back is pressed
    private boolean soundScreen(Graphics g, int key)
    {
        ScreenRenderer.drawSoundOptions(g);
        drawSoftkeys(g, true, true);
        // Only confirm (4 or 9), left (3) and right (5) toggle the sound. The same screen also
        // serves engine state 63 during play, where turning sound back on restarts the music.
        if (isConfirmKey(key) || key == 3 || key == 5)
        {
            setSound(!soundOn);
            if (screen == GAME)
            {
                playMusic();
            }
        }
        return isBackKey(key);
    }

    private boolean helpScreen(Graphics g, int key)
    {
        ScreenRenderer.drawTextList(g, scroll);
        drawSoftkeys(g, false, true);
        // 19 lines fit on the screen, so with 30 lines scroll runs 0..11; with fewer than 19 lines
        // it stays at 0.
        int last = Math.max(0, ScreenRenderer.lineCount - 19);
        if (key == 1 && scroll > 0 || key == 7 && scroll < last)
        {
            scroll += key == 1 ? -1 : 1;
            ScreenRenderer.dirty = true;
        }
        return isBackKey(key);
    }

    private boolean aboutScreen(Graphics g, int key)
    {
        ScreenRenderer.drawPagedList(g, scroll);
        drawSoftkeys(g, false, true);
        // Every direction key moves one step, between 0 and lineCount - 1.
        if ((key == 3 || key == 1) && scroll > 0 || (key == 5 || key == 7) && scroll < ScreenRenderer.lineCount - 1)
        {
            scroll += key == 3 || key == 1 ? -1 : 1;
            ScreenRenderer.dirty = true;
        }
        return isBackKey(key);
    }

    // New game (slot -1) or continue from a saved slot
    private void startGame(int slot)
    {
        if (engine == null)
        {
            engine = new GameEngine();
        }
        loadSlot = slot;
        // Menu images are released and the loading background is loaded before the LOADING screen
        // shows.
        ScreenRenderer.releaseImages();
        ScreenRenderer.loadBackground();
        show(LOADING);
    }

    // Loads GameEngine.stage, in the order the loaders need each other; the hero is kept
    private void loadStage()
    {
        // The player is closed here so that playMusic at the end can start the new stage's tune.
        stopMusic();
        if (stageLoaded)
        {
            engine.unloadLevel();
        }
        // A slot whose header cannot be read falls back to a new game.
        if (loadSlot >= 0 && !engine.readSlotHeader(loadSlot))
        {
            loadSlot = -1;
        }
        // The argument is true only for a fresh start with no hero. A reload after a stage change
        // has loadSlot -1 and an existing hero, so it passes false.
        engine.initGame(loadSlot < 0 && GameEngine.hero == null);
        engine.loadLevel();
        engine.loadMonsters();
        engine.loadItemNames();
        SpriteAtlas.load(new BitArray(256), null, GameEngine.sheetSet);
        SpriteAtlas.finishLoad();
        engine.enterScreen();
        engine.loadViewImages();
        // Each stage starts with an empty message queue of 7 entries.
        GameEngine.messageQueue = new byte[7][];
        if (loadSlot >= 0)
        {
            // A restored game reads its objects and events from the slot, starts in state 1 and
            // centers the view.
            GameEngine.loadObjects(loadSlot);
            GameEngine.loadEvents(loadSlot);
            GameEngine.state = 1;
            engine.centerView();
            loadSlot = -1;
        }
        else
        {
            engine.resetState();
        }
        stageLoaded = true;
        // GAME starts with fadeSteps at 0, so play does not send the game straight back to
        // LOADING.
        fadeSteps = 0;
        screen = GAME;
        ticks = 0;
        ScreenRenderer.dirty = true;
        playMusic();
    }

    private void play(Graphics g, int key, boolean up)
    {
        int state = GameEngine.state;
        // With fadeSteps 3 or engine state 70, the game returns to LOADING. loadStage then runs
        // with loadSlot -1, unloads the current level and keeps the hero.
        if (fadeSteps == 3 || state == 70)
        {
            show(LOADING);
            return;
        }
        if (fadeSteps == 32 || state == 56)
        {
            // 32 and 56 are separate own states, so moving between them resets the selection.
            if (enter(fadeSteps == 32 ? 32 : 56))
            {
                selected = 0;
                showingText = false;
            }
            tips(g, key);
            return;
        }
        switch (state)
        {
        case 34:
            if (enter(state))
            {
                ScreenRenderer.loadAboutText();
                scroll = 0;
            }
            if (aboutScreen(g, key))
            {
                backToSystemMenu();
            }
            return;
        case 36:
            // State 36 leaves play for the main menu: the engine is reset, the menu images are
            // reloaded and the next load starts afresh.
            stopMusic();
            engine.resetAll();
            stageLoaded = false;
            menuIndex = 0;
            ScreenRenderer.loadImages();
            show(MENU);
            return;
        case 58:
        case 71:
            if (enter(state))
            {
                // The game-over text (resource 107) or the offer text (108), wrapped at width 140.
                ScreenRenderer.lines = BitmapFont.wrapLines(ScreenRenderer.resources[state == 58 ? 107 : 108], 140);
                showingText = false;
            }
            question(g, key, state);
            return;
        case 63:
            enter(state);
            if (soundScreen(g, key))
            {
                backToSystemMenu();
            }
            return;
        default:
            // Engine states: a press is passed on as its key number and a release as -1. The
            // engine is neither updated nor drawn while fadeSteps is nonzero.
            ownState = -1;
            if (key >= 0)
            {
                engine.handleKey(key);
            }
            else if (up)
            {
                engine.handleKey(-1);
            }
            if (fadeSteps != 0)
            {
                return;
            }
            engine.update();
            engine.stepScreen();
            engine.draw(g);
        }
    }

    // True the first frame a screen of the Clock's own is shown
    private boolean enter(int state)
    {
        // Returns true only on the first frame of a state, and marks the screen dirty so that
        // frame is drawn in full.
        if (ownState == state)
        {
            return false;
        }
        ownState = state;
        ScreenRenderer.dirty = true;
        return true;
    }

    private void backToSystemMenu()
    {
        ScreenRenderer.clearLines();
        // Hands control back to GameEngine in state 33.
        GameEngine.state = 33;
        ScreenRenderer.dirty = true;
    }

    // The tips: from the system menu (state 56) or the sixth tab of the game menu (fadeSteps 32)
    private void tips(Graphics g, int key)
    {
        boolean tab = fadeSteps == 32;
        if (showingText)
        {
            ScreenRenderer.drawTextBlock(g, 0xFFFFFF);
            if (key >= 0)
            {
                showingText = false;
                ScreenRenderer.dirty = true;
            }
            return;
        }
        engine.drawTips(g, true, tab);
        drawSoftkeys(g, true, true);
        if (key == 1 || key == 7)
        {
            // Adding 8 modulo 9 steps back: 0 becomes 8.
            selected = (selected + (key == 1 ? 8 : 1)) % 9;
            ScreenRenderer.dirty = true;
        }
        else if (isConfirmKey(key))
        {
            // Tip texts sit at every other resource from 135: selected 3 gives 141 and selected 8
            // gives 151.
            ScreenRenderer.lines = BitmapFont.wrapLines(ScreenRenderer.resources[135 + selected * 2], 140);
            showingText = true;
        }
        else if (isBackKey(key))
        {
            // Clearing ownState makes enter treat the next visit as new.
            ownState = -1;
            if (tab)
            {
                fadeSteps = 0;
                ScreenRenderer.dirty = true;
            }
            else
            {
                backToSystemMenu();
            }
        }
    }

    // Game over (58) and the purchase offer (71): yes on the left soft key, no on the right
    private void question(Graphics g, int key, int state)
    {
        // The background, the text and the yes/no labels (resources 12 and 13) are redrawn only
        // when dirty, not every frame.
        if (ScreenRenderer.dirty)
        {
            engine.drawBackground(g);
            ScreenRenderer.drawTextBlock(g, 0xFFFFFF);
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[12], 4, 306, ScreenRenderer.gradientTopColors);
            BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[13], 236, 306, ScreenRenderer.gradientTopColors, 1);
            ScreenRenderer.dirty = false;
        }
        if (showingText)
        {
            // Once the purchase result has been read, any key goes to state 44.
            if (key >= 0)
            {
                showingText = false;
                GameEngine.state = 44;
                ScreenRenderer.dirty = true;
            }
            return;
        }
        if (isConfirmKey(key))
        {
            if (state == 58)
            {
                // Yes after game over resumes play in state 1.
                GameEngine.state = 1;
                return;
            }
            if (Billing.purchase("full game"))
            {
                itemFlags[13] = -1;
                doubleRewards[13] = 1;
                PlayerUnit.doubleRewards = true;
            }
            // The message depends on itemFlags[13], so a purchase made earlier also shows text
            // 110.
            ScreenRenderer.lines = BitmapFont.wrapLines(ScreenRenderer.resources[itemFlags[13] != 0 ? 110 : 109], 140);
            showingText = true;
            ScreenRenderer.dirty = true;
        }
        else if (isBackKey(key))
        {
            if (state == 58)
            {
                // No after game over sets state 36, which play turns into the main menu on the
                // next frame.
                GameEngine.state = 36;
                return;
            }
            GameEngine.state = 44;
            ScreenRenderer.dirty = true;
        }
    }

    public static void setPhase(int value)
    {
        phase = value;
        // Restarts the band counter on the one canvas, reached through XConnection.
        XConnection.canvas.fade = 0;
    }

    // phase 2 opens the screen out of black, phase 4 closes it to black
    private void drawFade(Graphics g)
    {
        if ((phase == 2 || phase == 4) && fade < 9)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // Phase 2: at fade 0, 8-pixel stripes every 8 pixels blacken the whole screen, and the
            // stripes shrink to 0 at fade 8; fade then reaches 9 and drawing stops. Phase 4: the
            // stripes grow from 0 to 8, and fade stays at 8, so the screen stays black every frame
            // while the phase lasts.
            int band = phase == 2 ? 8 - fade : fade;
            for (int y = 0; y < 320; y += 8)
            {
                g.fillRect(0, y, 240, band);
            }
            if (phase == 2)
            {
                fade++;
            }
            else if (fade < 8)
            {
                fade++;
            }
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        // The key is mapped at press time.
        pendingKey = mapKey(keyCode);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only the fact of a release is kept, not which key was released.
        released = true;
    }

    public void hideNotify()
    {
        // While hidden, the loop skips tick and the music stops. showNotify resumes, forces a full
        // redraw and restarts the music in GAME.
        paused = true;
        stopMusic();
    }

    public void showNotify()
    {
        if (paused)
        {
            paused = false;
            ScreenRenderer.dirty = true;
            if (screen == GAME)
            {
                playMusic();
            }
        }
    }

    // The phone's keys as GameEngine's key numbers
    public int mapKey(int keyCode)
    {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
        {
            // KEY_NUM1..9 become 0..8, so the keypad matches the direction numbers below: 2 gives
            // 1 (up), 4 gives 3, 5 gives 4 (fire), 6 gives 5 and 8 gives 7.
            return keyCode - KEY_NUM1;
        }
        switch (keyCode)
        {
        case KEY_STAR:
            return 11;
        case KEY_NUM0:
            return 12;
        case KEY_POUND:
            return 13;
        // Key codes -6 and -7 are read as 9 (confirm) and 10 (back).
        case -6:
            return 9;
        case -7:
            return 10;
        }
        // Any other key is mapped by its game action, or to -1 if it has none.
        switch (getGameAction(keyCode))
        {
        case UP:
            return 1;
        case LEFT:
            return 3;
        case RIGHT:
            return 5;
        case DOWN:
            return 7;
        case FIRE:
            return 4;
        }
        return -1;
    }

    public static boolean isConfirmKey(int key)
    {
        return key == 4 || key == 9;
    }

    public static boolean isBackKey(int key)
    {
        return key == 10;
    }

    private static void drawKeys(Graphics g, boolean left, boolean right, int leftLabel, int rightLabel)
    {
        g.setClip(0, 0, 240, 320);
        if (left)
        {
            // The left label is drawn at x 4 and the right label near x 236, both on the bottom
            // line at y 306.
            BitmapFont.drawTextLine(g, ScreenRenderer.resources[leftLabel], 4, 306, ScreenRenderer.gradientTopColors);
        }
        if (right)
        {
            BitmapFont.drawTextWithColor(g, ScreenRenderer.resources[rightLabel], 236, 306, ScreenRenderer.gradientTopColors, 1);
        }
    }

    public static void drawSoftkeys(Graphics g, boolean left, boolean right)
    {
        drawKeys(g, left, right, 14, 18);
    }

    public static void drawHints(Graphics g, boolean left, boolean right)
    {
        drawKeys(g, left, right, 14, 49);
    }

    public static void drawGameKeys(Graphics g, boolean left, boolean right)
    {
        drawKeys(g, left, right, 91, 99);
    }

    // The two save slots: a saved one shows its label, a free one says so
    public static void drawSaveSlots(Graphics g, int index)
    {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawDialog(g, 30, 118, 180, 76, 0x584F7A);
        g.setClip(0, 0, 240, 320);
        // The highlight moves 20 pixels per slot, in step with the labels at 139 + i * 20.
        ScreenRenderer.drawBox(g, 40, 137 + index * 20, 160, 16);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++)
        {
            // Resource 106 labels a free slot.
            BitmapFont.drawTextWithColor(g, slotLabels[i] != null ? slotLabels[i] : ScreenRenderer.resources[106], 120, 139 + i * 20, null, 2);
        }
    }

    public static void encodeSlot(byte level, byte[] name, int slot)
    {
        // The level is stored from 0 and shown plus 1. The label is resources[17], the number, two
        // zero bytes, then the name.
        byte[] number = BitmapFont.encodeNumber(level + 1);
        byte[] label = BitmapFont.appendSlice(ScreenRenderer.resources[17], number, 0, number.length);
        label = BitmapFont.appendSlice(label, new byte[2], 0, 2);
        slotLabels[slot] = BitmapFont.appendSlice(label, name, 0, name.length);
    }

    // Reads the saved slots' count and labels from the record store
    public void refresh()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("vgm", true);
            // Each slot takes four records, and at most two slots count: 9 records give 2 slots, 5
            // records give 1.
            savedCount = Math.min(2, store.getNumRecords() / 4);
            for (int i = 0; i < savedCount; i++)
            {
                // Record 1 + i * 4 starts slot i. Byte 0 is the level, byte 1 the unsigned name
                // length, and the name follows from byte 2.
                byte[] record = store.getRecord(1 + i * 4);
                byte[] name = new byte[record[1] & 0xFF];
                System.arraycopy(record, 2, name, 0, name.length);
                encodeSlot(record[0], name, i);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure shows no saved slots.
            savedCount = 0;
        }
    }

    private void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("vcfg", true);
            if (store.getNumRecords() > 0)
            {
                // The first byte of record 1 is the sound flag. On failure soundOn keeps its
                // current value.
                soundOn = store.getRecord(1)[0] != 0;
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private void setSound(boolean on)
    {
        soundOn = on;
        if (!on)
        {
            stopMusic();
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("vcfg", true);
            // The store holds a single record: record 1 is overwritten if present, otherwise
            // created.
            byte[] record = { (byte) (on ? 1 : 0) };
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, record, 0, 1);
            }
            else
            {
                store.addRecord(record, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private synchronized void playMusic()
    {
        // Starts a player only if none is open, the game is not paused, sound is on and a tune is
        // set.
        if (paused || !soundOn || musicPath == null || music != null)
        {
            return;
        }
        try
        {
            InputStream in = getClass().getResourceAsStream(musicPath);
            music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the tune until stopMusic.
            music.setLoopCount(-1);
            music.start();
        }
        catch (Throwable e)
        {
            // On failure the field is cleared so a later call can try again.
            music = null;
        }
    }

    private synchronized void stopMusic()
    {
        if (music != null)
        {
            try
            {
                // Close errors are ignored, and the reference is cleared regardless so playMusic
                // can open a new player.
                music.close();
            }
            catch (Throwable e)
            {
            }
            music = null;
        }
    }
}
