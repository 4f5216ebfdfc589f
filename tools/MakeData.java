/*
 * Builds every data file the game reads and writes each one into the folder named by the first
 * argument, which main stores in the shared field out before any writer runs. Numbers go out
 * big-endian through Bytes, and texts go out as a 16-bit glyph count followed by two-byte glyph
 * codes. Sprite sheets are registered by id and written as one index of end offsets plus one PNG
 * per sheet, and writeSheet and sheetImage share the same frame layout. Each stage joins a level
 * script and an event script whose labels are resolved against each other once both are complete.
 * The remaining writers turn the fixed tables below into fixed-layout records.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files, in the forms their readers take, from the readable tables below:
 * the font, the strings, the sprite sheets and their placeholder art, the images, the stages with
 * their level and event scripts, the items, quests, monsters, maps and music.
 * Run: java tools/MakeData.java OUTPUT_FOLDER
 */
public class MakeData {
    /**
     * Output folder that write and png resolve every file name against; it has to be set, as main
     * does, before any writer is called.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // The first argument is required; without it args[0] throws before anything is written.
        // The result of mkdirs is not checked, so a folder that cannot be made shows up as an
        // IOException from the first write.
        out = new File(args[0]);
        out.mkdirs();
        // Each call below writes only its own files and fills any shared table it reads itself
        // (sprites its sheet maps through creature, maps MAPS and MAP_STYLE), so a failure only
        // stops the files after it.
        font();
        strings();
        images();
        sprites();
        items();
        quests();
        monsters();
        maps();
        stages();
        music();
    }

    // ---------------------------------------------------------------- helpers

    static void write(String name, byte[] data) throws IOException {
        // Replaces any file of that name; the try block closes the stream even when the write
        // fails.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /**
     * In-memory byte builder. write(int) keeps only the low 8 bits, so every helper here truncates
     * silently and negative values come out in two's complement: -7 becomes 0xF9.
     */
    static class Bytes extends ByteArrayOutputStream {
        void b(int... values) {
            for (int v : values) write(v);
        }
        /**
         * Two bytes, high first: 500 becomes 0x01 0xF4. Bits above 16 are dropped.
         */
        void s(int v) {
            write(v >> 8);
            write(v);
        }
        /**
         * Four bytes through two calls of s: 6 becomes 00 00 00 06.
         */
        void i(int v) {
            s(v >> 16);
            s(v);
        }
        /**
         * Length-prefixed text. The prefix counts glyphs, not bytes, so "OK" gives 00 02 then 00
         * 2F 00 2B.
         */
        void text(String t) {
            byte[] g = glyphs(t);
            s(g.length / 2);
            write(g, 0, g.length);
        }
        /**
         * One byte below 128. Otherwise two bytes, with the top bit of the first set as a marker
         * over bits 8..14 of the value: 300 becomes 0x81 0x2C. Only 0..32767 round-trips.
         */
        void packed(int v) {
            if (v < 128) b(v);
            else b(0x80 | (v >> 8), v & 0xFF);
        }
        /**
         * For -64..63, seven-bit two's complement in one byte: -7 becomes 0x79. Otherwise two
         * bytes, with the marker bit set over a 15-bit two's complement value: -100 becomes 0xFF
         * 0x9C. Only -16384..16383 round-trips.
         */
        void packedSigned(int v) {
            if (v >= -64 && v <= 63) b(v & 0x7F);
            else b(0x80 | ((v >> 8) & 0x7F), v & 0xFF);
        }
    }

    /** A text as the game's glyph codes: two bytes a glyph, ASCII - 32. */
    static byte[] glyphs(String t) {
        // Each char becomes its code minus 32 in two big-endian bytes, so 'A' (65) becomes 0x00
        // 0x21 and a space becomes 0x00 0x00. Codes outside 32..126 are written as they fall, with
        // no check.
        byte[] g = new byte[t.length() * 2];
        for (int k = 0; k < t.length(); k++) {
            int code = t.charAt(k) - 32;
            g[k * 2] = (byte) (code >> 8);
            g[k * 2 + 1] = (byte) code;
        }
        return g;
    }

    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(out, name));
    }

    static BufferedImage image(int w, int h) {
        // ARGB images start fully transparent, so anything box does not paint stays clear. The 1x1
        // placeholders below rely on that.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Color(int, true) takes alpha from the top byte, so 0x40000000 paints translucent black. The
     * outline uses drawRect with w-1 and h-1 so it lands on the fill's own edge pixels. A border
     * of 0 means no outline at all.
     */
    static void box(BufferedImage img, int x, int y, int w, int h, int fill, int border) {
        // A fresh Graphics2D for each call, disposed at the end; drawText calls this once for
        // every lit pixel.
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(fill, true));
        g.fillRect(x, y, w, h);
        if (border != 0) {
            g.setColor(new Color(border, true));
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.dispose();
    }

    // ---------------------------------------------------------------- font

    /** 5x7 glyphs, ASCII 32..126, five columns each, bit 0 at the top. */
    static final String FONT =
        "0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000 "
      + "001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402 "
      + "3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503 "
      + "3649494936 064949291e 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906 "
      + "324979413e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090901 3e4149497a "
      + "7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f020c027f 7f0408107f 3e4141413e "
      + "7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 3f4038403f "
      + "6314081463 0708700807 6151494543 007f414100 0204081020 0041417f00 0402010204 4040404040 "
      + "0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 0c5252523e "
      + "7f08040478 00447d4000 2040443d00 7f10284400 00417f4000 7c04180478 7c08040478 3844444438 "
      + "7c14141408 081414187c 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c "
      + "4428102844 0c5050503c 4464544c44 0008364100 00007f0000 0041360800 1008081008";

    /**
     * Splits FONT on every call and takes entry c - 32, so only ASCII 32..126 is valid; any other
     * char throws ArrayIndexOutOfBoundsException. Each two hex digits of the entry give one
     * column, where bit r is row r from the top.
     */
    static int[] glyph(char c) {
        String hex = FONT.split(" ")[c - 32];
        int[] cols = new int[5];
        for (int k = 0; k < 5; k++) cols[k] = Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
        return cols;
    }

    /**
     * Writes 95 glyphs of 18 bytes each, one byte per row, so the data part is 1710 bytes behind
     * its 16-bit size.
     */
    static void font() throws IOException {
        Bytes data = new Bytes();
        for (char c = 32; c < 127; c++) {
            int[] cols = glyph(c);
            // Only rows 2..8 are drawn; rows 0, 1 and 9..17 stay zero as padding around the 7-row
            // glyph.
            byte[] rows = new byte[18];
            // Column k goes to bit 7 - k of the row byte (0x80 >> k), so the leftmost column is
            // the high bit: a lit pixel at column 0, row 3 sets rows[5] to 0x80.
            for (int r = 0; r < 7; r++)
                for (int k = 0; k < 5; k++)
                    if ((cols[k] >> r & 1) != 0) rows[r + 2] |= (byte) (128 >> k);
            data.write(rows, 0, 18);
        }
        Bytes file = new Bytes();
        file.s(data.size());
        data.writeTo(file);
        write("f.dat", file.toByteArray());
    }

    /** Draws a text with the 5x7 font into an image, at the given scale. */
    static void drawText(BufferedImage img, String t, int x, int y, int scale, int color) {
        // Glyphs advance six columns (five plus a gap) times scale, and each lit pixel becomes a
        // scale x scale box. An 11-letter text at scale 2 therefore spans (10 * 6 + 5) * 2 = 130
        // pixels.
        for (int n = 0; n < t.length(); n++) {
            int[] cols = glyph(t.charAt(n));
            for (int k = 0; k < 5; k++)
                for (int r = 0; r < 7; r++)
                    if ((cols[k] >> r & 1) != 0)
                        box(img, x + (n * 6 + k) * scale, y + r * scale, scale, scale, color, 0);
        }
    }

    // ---------------------------------------------------------------- strings

    static final String HELP = "HOW TO PLAY$Walk with the arrows or 2, 4, 6, 8. Fire (5) attacks in the wild and talks in towns. "
        + "*, 0 and # cast your three spells when their counters are full; they cost MP.$"
        + "1 drinks a potion, 3 an ether, 9 reads a spell scroll and 7 opens the town portal.$"
        + "The left soft key opens the system menu: save, tips, sound, about and quit. "
        + "The right soft key opens the game menu: status, equipment, items, quests, the map and tips.$"
        + "Talk to the people of Riverton, buy what you need from the merchant, and win fame to rise in rank.$"
        + "THE GAME MENU$Status shows your rank, fame, level, HP, MP and the growth of your three spells. "
        + "Gear lists the five things you wear: choose a slot, then what to put in it. Bag lists what you carry, "
        + "by kind: use it or drop it. Log lists your quests. Map shows the whole stage, with you and the places "
        + "to go; the arrows scroll it. Tips explains the game in short.$"
        + "SAVING$Two games can be saved. Continue in the main menu takes you back to either.";
    /**
     * strings() stores this text at index 1 of the table and HELP at index 2.
     */
    static final String ABOUT = "XCONNECTION$An action role-playing game for phones.$Version 1.0$"
        + "The beast of the eastern lair troubles the village of Riverton. Take up your sword, help the elder "
        + "and find the way to the sealed tower.$"
        + "THE STORY$For a hundred years Riverton lived in peace under the hills. Then the ground shook, the "
        + "old lair in the east broke open, and a beast came out of the dark. The caves between the village "
        + "and the lair filled with slimes and bats, and the road to the east was closed. The elder of "
        + "Riverton waits for someone who will walk that road.$"
        + "THE WORLD$Riverton: the village, with the elder, the merchant and the portal stone. The caves: "
        + "monsters, a chest, and the way east. The lair: the beast. The sealed tower: what lies beyond.$"
        + "CREDITS$Design, code and data: the XConnection team.$"
        + "Art and sound in this build are plain placeholders.$Thank you for playing!";

    static void strings() throws IOException {
        // 152 entries. Any slot that no array below fills stays an empty string, written as just a
        // 00 00 length.
        String[] s = new String[152];
        java.util.Arrays.fill(s, "");
        // Copied from index 0 up, so each string's position is its number in the table. The list
        // ends at 110, which leaves 111..131 empty.
        String[] first = {
            "Cancel", ABOUT, HELP, "Press any key", "MP", "HP", " / ", "<", ">", "Sound:",
            "On", "Off", "Yes", "No", "Select", "Enable sound?", "Start", "Lv", "Back", "Found ",
            " G", " - total ", "*", "Save failed", "Game saved", "Qty", "OK", "Remove", "Sell", "Overwrite?",
            "Quit game?", "Use", "Drop", "Cannot use here", "Return to ", "?  ", "$", "Buy", "Gold", "ATK",
            "DEF", "None", "Need level ", "x", "Quest item", "Price", "Change", "+", "Nothing", "Cancel",
            "Cost", "Notice", "The feather revives you!", "EXP +", "Level up! Lv ", "!", "Not enough MP", "Help", "Stat", "Gear",
            "Bag", "Log", "Map", "Tip", "Rank", "Fame", "EXP", "Wave magic", "Shield magic", "Haste magic",
            "Potion", "Scroll", "Weapon", "Armor", "Helm", "Boots", "Ring", "Misc", "Save", "Tips",
            "Sound", "About", "Quit", "Open the town portal?", "Hero", "Champion", "Knight", "Warrior", "Fighter", "Squire",
            "Novice", "System", "Your fame makes you a Hero!", "Your fame makes you a Champion!", "Your fame makes you a Knight!",
            "Your fame makes you a Warrior!", "Your fame makes you a Fighter!", "Your fame makes you a Squire!", "BOSS", "Menu",
            "New game", "Continue", "Sound", "Help", "About", "Exit", "- empty -",
            "You have fallen.$Return home?", "Not enough gold.$Unlock the full game$and get more?",
            "Purchase failed.$Nothing was charged.", "Thank you!"
        };
        System.arraycopy(first, 0, s, 0, first.length);
        // Set after the copy, so these two keep fixed numbers apart from the list.
        s[132] = "Not enough gold!";
        s[133] = "Buy more?";
        String[] tips = {
            "Moving", "Arrows or 2, 4, 6, 8 walk; walls and ledges stop you.",
            "Fighting", "Fire strikes; every third blow is a strong one.",
            "Spells", "*, 0 and # cast when the counter at the bottom is full.",
            "Potions", "1 drinks a potion for HP, 3 an ether for MP.",
            "Portal", "7 reads a portal scroll and takes you to Riverton and back.",
            "Shops", "Talk to the merchant to buy and sell.",
            "Rank", "Fame from deeds raises your rank and brings gold.",
            "Saving", "Save from the system menu, continue from the main menu.",
            "Death", "A phoenix feather revives you where you fall."
        };
        // Nine title and text pairs fill 134..151, the last slot of the table.
        System.arraycopy(tips, 0, s, 134, tips.length);
        // Samples entries across the list, so adding or removing a string in the middle of first,
        // which shifts every later number, stops the build instead of writing a shifted table.
        if (!s[36].equals("$") || !s[57].equals("Help") || !s[70].equals("Potion") || !s[84].equals("Hero")
                || !s[98].equals("BOSS") || !s[106].equals("- empty -") || !s[110].equals("Thank you!"))
            throw new IllegalStateException("string table out of place");
        Bytes data = new Bytes();
        // The file is a 16-bit count followed by each entry in order.
        data.s(s.length);
        for (String t : s) data.text(t);
        write("st.dat", data.toByteArray());
    }

    // ---------------------------------------------------------------- images

    static void digitStrip(String name, int w, int h, int scale, int color) throws IOException {
        // Eleven cells of w x h side by side: the digits 0..9 in order, then the minus sign in the
        // last cell.
        BufferedImage img = image(w * 11, h);
        String chars = "0123456789-";
        for (int k = 0; k < 11; k++) {
            // Scale 0 picks the 3x5 bit patterns, read row by row: p % 3 is the column and p / 3
            // the row, drawn from the cell's top-left with no centring.
            if (scale == 0) {
                // 3x5 digits for the 4x5 cells
                String[] tiny = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111", "000000111000000"};
                for (int p = 0; p < 15; p++)
                    if (tiny[k].charAt(p) == '1') box(img, k * w + p % 3, p / 3, 1, 1, color, 0);
            } else {
                // Font glyphs are centred in the cell: for w 9, h 12 at scale 1, the offsets are
                // (9 - 5) / 2 = 2 and (12 - 7) / 2 = 2.
                drawText(img, chars.substring(k, k + 1), k * w + (w - 5 * scale) / 2, (h - 7 * scale) / 2, scale, color);
            }
        }
        png(name, img);
    }

    /**
     * Each image's file name joins the two numbers in the comment before it, so (4,20) gives 420.p
     * and (10,6) gives 106.p.
     */
    static void images() throws IOException {
        // (1,0) the HUD bar under the map
        BufferedImage hud = image(240, 37);
        box(hud, 0, 0, 240, 37, 0xFF2A1E3A, 0xFFC7783D);
        // Three 18 x 18 boxes at x 88, 111 and 134, 23 apart.
        for (int k = 0; k < 3; k++) box(hud, 88 + k * 23, 15, 18, 18, 0xFF6F60A4, 0xFFFFFFFF);
        // Four small boxes, two on each side of the three above: 49 + k * 23 gives 49 and 72, and
        // 118 + k * 23 gives 164 and 187 for k = 2 and 3.
        for (int k = 0; k < 4; k++) box(hud, (k < 2 ? 49 : 118) + k * 23, 5, 14, 9, 0xFF3C2956, 0xFF8C7AB0);
        png("10.p", hud);
        // (2,0) the frame pieces that ScreenRenderer cuts
        BufferedImage frame = image(32, 48);
        // The pieces sit at fixed pixel positions, so moving one here moves what is cut out of
        // 20.p.
        box(frame, 0, 0, 31, 19, 0xFF6F60A4, 0xFFDFC9A6);
        box(frame, 0, 19, 15, 19, 0xFF3C2956, 0xFFDFC9A6);
        box(frame, 16, 19, 15, 15, 0xFFC7783D, 0xFF38284D);
        box(frame, 1, 38, 15, 11 - 1, 0xFF6F60A4, 0);
        box(frame, 20, 34, 5, 7, 0xFFFFE070, 0);
        box(frame, 25, 34, 6, 11, 0xFFA66545, 0xFF431646);
        box(frame, 16, 35, 4, 6, 0xFFFFE070, 0);
        box(frame, 16, 42, 4, 6, 0xFFFFB030, 0);
        box(frame, 28, 45, 3, 3, 0xFF8C7AB0, 0);
        png("20.p", frame);
        // (3,0..5) digit strips
        digitStrip("30.p", 4, 5, 0, 0xFFFFFFFF);
        digitStrip("31.p", 9, 12, 1, 0xFFFFE070);
        digitStrip("32.p", 16, 19, 2, 0xFFFFE070);
        digitStrip("33.p", 11, 11, 1, 0xFF60FF60);
        digitStrip("34.p", 11, 11, 1, 0xFF60A0FF);
        digitStrip("35.p", 11, 11, 1, 0xFFFF5050);
        // (4,0) and (4,20), (4,1) the menu backdrop, (4,2..7) the main-menu icons
        png("40.p", image(1, 1));
        png("420.p", image(1, 1));
        BufferedImage back = image(240, 320);
        box(back, 0, 0, 240, 86, 0xFF3B235A, 0);
        box(back, 0, 254, 240, 66, 0xFF3B235A, 0);
        drawText(back, "XCONNECTION", 54, 22, 2, 0xFFFFE070);
        png("41.p", back);
        // icons and colors are parallel arrays; icon k is written as 4(k+2).p, which gives 42.p to
        // 47.p.
        String[] icons = {"N", "C", "S", "H", "A", "X"};
        int[] colors = {0xFF3070C0, 0xFF30A060, 0xFFC09030, 0xFF9050C0, 0xFF30A0A0, 0xFFC04040};
        for (int k = 0; k < 6; k++) {
            BufferedImage icon = image(20, 20);
            box(icon, 0, 0, 20, 20, colors[k], 0xFFFFFFFF);
            drawText(icon, icons[k], 8, 6, 1, 0xFFFFFFFF);
            png("4" + (k + 2) + ".p", icon);
        }
        // (5,0) the map tiles: per style, free, solid and the four half cells
        int[][] styles = {{0xFF4E8A3A, 0xFF6B5B3A}, {0xFF8A8070, 0xFF5A4030}, {0xFF3A3448, 0xFF6A5A80}};
        // 18 tiles of 16 x 16 in one row. Style st, kind t sits at x = (st * 6 + t) * 16, the same
        // st * 6 + t that maps writes for each cell, so style 2's left-half tile is at x 256.
        BufferedImage tiles = image(16 * 18, 16);
        for (int st = 0; st < 3; st++) {
            for (int t = 0; t < 6; t++) {
                int x = (st * 6 + t) * 16;
                box(tiles, x, 0, 16, 16, styles[st][0], 0);
                // Two translucent dots go on every tile, floor or not, under any wall drawn next.
                box(tiles, x + 3, 5, 1, 1, 0x40000000, 0);
                box(tiles, x + 11, 10, 1, 1, 0x40000000, 0);
                // Tile kind t follows the order of ".#^v<>" in maps: 1 solid, 2 top half, 3 bottom
                // half, 4 left half and 5 right half, while 0 stays floor.
                int wall = styles[st][1];
                if (t == 1) box(tiles, x, 0, 16, 16, wall, 0xFF000000);
                if (t == 2) box(tiles, x, 0, 16, 8, wall, 0xFF000000);
                if (t == 3) box(tiles, x, 8, 16, 8, wall, 0xFF000000);
                if (t == 4) box(tiles, x, 0, 8, 16, wall, 0xFF000000);
                if (t == 5) box(tiles, x + 8, 0, 8, 16, wall, 0xFF000000);
            }
        }
        png("50.p", tiles);
        // (10,0..6) HUD icons: three spell covers, three stat icons, the five equipment slots
        for (int k = 0; k < 3; k++) {
            BufferedImage cover = image(18, 18);
            box(cover, 0, 0, 18, 18, 0xFF202020, 0);
            png("10" + k + ".p", cover);
            BufferedImage stat = image(16, 16);
            // The inline array picks the k-th colour.
            box(stat, 0, 0, 16, 16, new int[] {0xFF3070C0, 0xFFC0C040, 0xFF40C080}[k], 0xFFFFFFFF);
            png("10" + (k + 3) + ".p", stat);
        }
        BufferedImage slots = image(85, 17);
        // Five 17-pixel cells across the 85-pixel strip, each holding one letter of the string.
        for (int k = 0; k < 5; k++) {
            box(slots, k * 17, 0, 17, 17, 0xFF6F60A4, 0xFFFFFFFF);
            drawText(slots, "WAHBR".substring(k, k + 1), k * 17 + 6, 5, 1, 0xFFFFFFFF);
        }
        png("106.p", slots);
        // (11,0..3) HUD overlays: the face frame, hurt face, striking face, spare
        BufferedImage face = image(24, 36);
        box(face, 2, 2, 24 - 4, 24 - 4, 0xFFE0B080, 0xFF000000);
        box(face, 8, 9, 2, 2, 0xFF000000, 0);
        box(face, 14, 9, 2, 2, 0xFF000000, 0);
        png("110.p", face);
        BufferedImage hurt = image(20, 20);
        box(hurt, 0, 0, 20, 20, 0xFFE06060, 0xFF000000);
        png("111.p", hurt);
        BufferedImage strike = image(20, 20);
        box(strike, 0, 0, 20, 20, 0xFFFFE070, 0xFF000000);
        png("112.p", strike);
        png("113.p", image(1, 1));
        // (12,0) the intro portrait
        BufferedImage portrait = image(120, 140);
        box(portrait, 0, 0, 120, 140, 0xFF504070, 0xFFDFC9A6);
        box(portrait, 30, 20, 60, 70, 0xFFE0B080, 0xFF000000);
        box(portrait, 20, 90, 80, 50, 0xFF3070C0, 0xFF000000);
        box(portrait, 45, 45, 6, 6, 0xFF000000, 0);
        box(portrait, 70, 45, 6, 6, 0xFF000000, 0);
        png("120.p", portrait);
    }

    // ---------------------------------------------------------------- sprite sheets (/res.dat, /0N.p)

    /** One frame region of a sheet's image: a coloured block. */
    static class Frame {
        /**
         * Size in pixels and the ARGB fill used when the sheet image is drawn. sheetImage and
         * writeSheet both lay frames out left to right in list order.
         */
        int w, h, color;
        Frame(int w, int h, int color) {
            this.w = w;
            this.h = h;
            this.color = color;
        }
    }

    /** One cell: parts (frame, x, y), its bounding box, an attack box and a body box. */
    static class Cell {
        /**
         * Each part is {frame index, x, y}, where x and y are the top-left of the frame relative
         * to the actor's position.
         */
        List<int[]> parts = new ArrayList<>();
        /**
         * Boxes are {x1, y1, x2, y2} relative to the same position; all zero means none is set.
         */
        int[] attack = {0, 0, 0, 0};
        int[] body = {0, 0, 0, 0};
        /**
         * Returns the cell so that parts can be chained.
         */
        Cell part(int frame, int x, int y) {
            parts.add(new int[] {frame, x, y});
            return this;
        }
    }

    /**
     * Frames, cells and animations are referred to by their list index, which frame and cell
     * return, so the order of those calls fixes the numbers that other code uses.
     */
    static class Sheet {
        List<Frame> frames = new ArrayList<>();
        List<Cell> cells = new ArrayList<>();
        List<int[]> animations = new ArrayList<>(); // pairs (end tick, cell)
        int frame(int w, int h, int color) {
            frames.add(new Frame(w, h, color));
            return frames.size() - 1;
        }
        int cell(Cell c) {
            cells.add(c);
            return cells.size() - 1;
        }
        /** An animation showing each cell for the given ticks. */
        void animation(int ticks, int... cellIndexes) {
            // End ticks accumulate: animation(4, a, b) stores {4, a, 8, b}. Each cell shows until
            // its end tick, and the whole run lasts ticks times the number of cells.
            int[] pairs = new int[cellIndexes.length * 2];
            for (int k = 0; k < cellIndexes.length; k++) {
                pairs[k * 2] = ticks * (k + 1);
                pairs[k * 2 + 1] = cellIndexes[k];
            }
            animations.add(pairs);
        }
    }

    /**
     * Direction d as a step: 0 left, 1 down, 2 right, 3 up, with y growing downward.
     */
    static final int[] DX = {-1, 0, 1, 0}, DY = {0, 1, 0, -1};

    /** A figure standing on its feet at the actor's position: body w x h, eyes toward dir. */
    static Cell figure(Sheet s, int body, int eye, int w, int h, int dir, int lift, int shift) {
        // The body frame's top-left places its bottom edge lift pixels above the position, centred
        // on x plus shift; for w 14, h 24 and lift 0 that is (-7, -24).
        Cell c = new Cell().part(body, -w / 2 + shift, -h - lift);
        // Facing up (3) or a negative direction draws no eye. Otherwise the eye moves w / 4 toward
        // the facing side, and 2 lower when facing down: w 14, h 24 facing right puts it at (-2 +
        // 3, -18) = (1, -18).
        if (dir >= 0 && dir != 3) c.part(eye, -2 + DX[dir] * (w / 4) + shift, -h * 3 / 4 - lift + (dir == 1 ? 2 : 0));
        // The body box ignores lift and shift, so stepping and striking cells keep the same hit
        // area on the ground.
        c.body = new int[] {-w / 2, -h, w / 2, 0};
        return c;
    }

    /** A walking figure: standing, walking, striking (with its attack box), hurt and dying cells. */
    static Sheet creature(int w, int h, int color, int reach) {
        // Five frames in fixed order, at indexes 0..4: body, step (half-bright), eye, hurt and
        // dead (half height).
        Sheet s = new Sheet();
        int body = s.frame(w, h, color);
        int step = s.frame(w, h, darker(color));
        int eye = s.frame(4, 4, 0xFF000000);
        int hurt = s.frame(w, h, 0xFFFF4040);
        int dead = s.frame(w, h / 2, 0xFF808080);
        int[][] cells = new int[4][4];
        // Sixteen cells, four per direction, added as stand, step, strike and hurt. Cell d * 4 + j
        // is kind j facing d, and the lying cell added after them is 16.
        for (int d = 0; d < 4; d++) {
            cells[d][0] = s.cell(figure(s, body, eye, w, h, d, 0, 0));
            cells[d][1] = s.cell(figure(s, step, eye, w, h, d, 2, 0));
            Cell strike = figure(s, step, eye, w, h, d, 0, DX[d] * 4);
            // The attack box is centred reach / 2 beyond the body's edge on the facing side,
            // raised to mid-body, and extends reach each way. The hero's w 14, h 24, reach 14
            // facing right give centre (14, -12) and box {0, -26, 28, 2}.
            int ax = DX[d] * (w / 2 + reach / 2), ay = DY[d] * (h / 2 + reach / 2) - h / 2;
            strike.attack = new int[] {ax - reach, ay - reach, ax + reach, ay + reach};
            cells[d][2] = s.cell(strike);
            // Hurt cells recoil two pixels against the facing direction, while strike cells lean
            // four pixels toward it.
            cells[d][3] = s.cell(figure(s, hurt, eye, w, h, d, 0, -DX[d] * 2));
        }
        Cell lying = new Cell().part(dead, -w / 2, -h / 2);
        lying.body = new int[] {-w / 2, -h / 2, w / 2, 0};
        // The cell table and the lying cell are kept per sheet, so hero, monster and character can
        // build animations over them. Sheet does not override equals, so these maps key on the
        // instance.
        creatureCells.put(s, cells);
        deadCells.put(s, s.cell(lying));
        return s;
    }

    /**
     * Halves each RGB channel and forces full alpha; the mask drops the bit each channel would
     * take from its neighbour. 0xFF3070E0 becomes 0xFF183870.
     */
    static int darker(int color) {
        return 0xFF000000 | ((color >> 1) & 0x7F7F7F);
    }

    static final Map<Sheet, int[][]> creatureCells = new HashMap<>();
    static final Map<Sheet, Integer> deadCells = new HashMap<>();

    /**
     * Every pass of the loop adds 13 animations, so facing row r begins at animation r * 13 and
     * standing facing right is 26; there are 65 animations in all.
     */
    static Sheet hero() {
        Sheet s = creature(14, 24, 0xFF3070E0, 14);
        int[][] c = creatureCells.get(s);
        int dead = deadCells.get(s);
        int glow = s.frame(18, 28, 0xFF80FFFF);
        // rows 0..3 face left, down, right, up; row 4 (52..64) faces down, its first three are the casts
        for (int r = 0; r < 5; r++) {
            // Pass 4 reuses the down-facing cells, and only its first five animations differ from
            // those of the other rows.
            int row = r == 4 ? 1 : r;
            if (r == 4) {
                s.animation(5, c[1][0], c[1][1]);                  // 52 cast the wave
                s.animation(5, c[1][1], c[1][0]);                  // 53 cast the haste
                s.animation(5, c[1][0], c[1][1]);                  // 54 cast the wave, hasted
                for (int k = 0; k < 2; k++) s.animation(3, c[1][0], c[1][2], c[1][2]); // 55, 56 strikes
            } else {
                s.animation(8, c[row][0]);                         // 0 stand
                s.animation(4, c[row][1], c[row][0]);               // 1 walk
                for (int k = 0; k < 3; k++) s.animation(3, c[row][0], c[row][2], c[row][2]); // 2..4 strikes
            }
            s.animation(5, c[row][1], c[row][0]);                  // 5 cast
            s.animation(6, c[row][3]);                             // 6 hurt
            s.animation(4, c[row][3], dead, dead, dead);           // 7 dying
            // A new glow cell is added on every pass, five identical ones in all, each with a body
            // box equal to the figure's.
            int shine = s.cell(new Cell().part(glow, -9, -26));
            s.cells.get(shine).body = new int[] {-7, -24, 7, 0};
            s.animation(8, shine);                                 // 8 stand, hasted
            s.animation(4, c[row][1], shine);                      // 9 walk, hasted
            for (int k = 0; k < 3; k++) s.animation(3, shine, c[row][2], c[row][2]); // 10..12 strikes, hasted
        }
        return s;
    }

    static Sheet monster(int w, int h, int color, int reach) {
        // Seven animations on the shared creature cells. Only walking turns with direction;
        // striking, hurt and dying always use the down-facing cells.
        Sheet s = creature(w, h, color, reach);
        int[][] c = creatureCells.get(s);
        int dead = deadCells.get(s);
        for (int d = 0; d < 4; d++) s.animation(5, c[d][0], c[d][1]);  // 0..3 walk
        s.animation(4, c[1][0], c[1][2], c[1][2]);                      // 4 strike
        s.animation(4, c[1][3], c[1][3]);                               // 5 hurt
        s.animation(5, c[1][3], dead, dead, dead);                      // 6 dying
        return s;
    }

    /** A character of a town: standing (0..3) and walking (4..7) toward each direction. */
    static Sheet character(int color) {
        // With reach 0 the strike cells get zero-size attack boxes, and only stand and step cells
        // are animated.
        Sheet s = creature(14, 24, color, 0);
        int[][] c = creatureCells.get(s);
        for (int d = 0; d < 4; d++) s.animation(8, c[d][0]);
        for (int d = 0; d < 4; d++) s.animation(4, c[d][1], c[d][0]);
        return s;
    }

    /** Still things: one animation a colour, a block of w x h standing on the position. */
    static Sheet blocks(int w, int h, int ticks, int... colors) {
        // Colour k gets frame k, cell k and animation k. Each block stands with its bottom edge on
        // the position and has a body box the size of the block.
        Sheet s = new Sheet();
        for (int color : colors) {
            int f = s.frame(w, h, color);
            Cell c = new Cell().part(f, -w / 2, -h);
            c.body = new int[] {-w / 2, -h, w / 2, 0};
            s.animation(ticks, s.cell(c));
        }
        return s;
    }

    /** A blast or bolt: a pulsing block centred on its position, hurting what it covers. */
    static Sheet effects(int count, int size, int ticks, int color) {
        Sheet s = new Sheet();
        // Frame and cell 0 are the full block, and 1 is a white block half its size. Both cells
        // share one attack-box array covering the full block, so the hit area holds while the
        // picture pulses.
        int big = s.frame(size, size, color);
        int small = s.frame(size / 2, size / 2, 0xFFFFFFFF);
        Cell a = new Cell().part(big, -size / 2, -size / 2);
        a.attack = new int[] {-size / 2, -size / 2, size / 2, size / 2};
        Cell b = new Cell().part(small, -size / 4, -size / 4);
        b.attack = a.attack;
        int ca = s.cell(a), cb = s.cell(b);
        // count copies of the same big, small, big run, ending at ticks, 2 * ticks and 3 * ticks,
        // so any animation number below count is valid.
        for (int k = 0; k < count; k++) s.animation(ticks, ca, cb, ca);
        return s;
    }

    static void sprites() throws IOException {
        // Sheets keyed by id; ids with no entry stay empty in the index.
        Map<Integer, Sheet> sheets = new HashMap<>();
        sheets.put(48, blocks(8, 8, 4, 0xFFFFFFFF));
        sheets.put(49, blocks(12, 12, 8, 0xFFFFFFFF, 0xFFFFE070));
        sheets.put(50, blocks(20, 6, 8, 0x80FFE070));
        sheets.put(51, blocks(8, 8, 4, 0xFFFFE070));
        sheets.put(52, effects(1, 24, 1, 0xFF80C0FF));     // the wave (anim 0, 8 ticks a wave)
        sheets.put(53, effects(3, 16, 3, 0xFFC080FF));     // shield (0), shield at rest (1), the homing orb (2)
        sheets.put(60, character(0xFFB0B0B0));             // the elder
        sheets.put(61, character(0xFFC09030));             // the merchant
        sheets.put(62, blocks(16, 12, 8, 0xFF8A5A20, 0xFFFFD040)); // chest: closed, open
        sheets.put(63, blocks(16, 28, 4, 0xFF40E0FF));     // the portal stone
        sheets.put(74, portrait(0xFF3070E0));              // the hero's portrait
        sheets.put(75, portrait(0xFFB0B0B0));              // the elder's
        sheets.put(76, portrait(0xFFC09030));              // the merchant's
        sheets.put(90, blocks(8, 8, 4, 0xFF80FFFF));
        sheets.put(91, hero());
        sheets.put(100, monster(16, 12, 0xFF40C040, 10));  // slime
        sheets.put(101, monster(14, 14, 0xFF905090, 10));  // bat
        sheets.put(102, monster(30, 36, 0xFFC03030, 16));  // the beast
        int[] asleep = new int[7];
        Arrays.fill(asleep, 0xFF6878A8);
        sheets.put(104, blocks(16, 12, 8, asleep));        // a monster the orb put to sleep, in any of its frames 0..6
        sheets.put(105, effects(33, 14, 3, 0xFFFF8020));   // monster spells: cast 0, line 1-2, arcs 24-32
        // Ids run 0..105, one past the highest id put above; the count is written as a single
        // byte.
        int count = 106;
        Bytes body = new Bytes();
        int[] ends = new int[count];
        int image = 0;
        // Walking the ids in order numbers the images consecutively: id 48 gets 00.p, 49 gets
        // 01.p, and the last sheet, 105, gets 019.p, since each name is "0" plus the index.
        for (int n = 0; n < count; n++) {
            Sheet s = sheets.get(n);
            if (s != null) {
                // Only ids above 89 carry attack and body boxes, which here means 90, 91 and
                // 100..105.
                writeSheet(body, s, image, n > 89);
                sheetImage(s, "0" + image + ".p");
                image++;
            }
            // ends[n] is the body size after sheet n, so an absent id repeats the previous end.
            // Sheet n's bytes lie between the previous end (0 for id 0) and ends[n]. The body must
            // stay under 65536 bytes for s to hold the offsets.
            ends[n] = body.size();
        }
        Bytes file = new Bytes();
        // Header: the sheet count, two zero bytes, then 106 16-bit end offsets before the bodies.
        file.b(count, 0, 0);
        for (int n = 0; n < count; n++) file.s(ends[n]);
        body.writeTo(file);
        write("res.dat", file.toByteArray());
    }

    static Sheet portrait(int color) {
        // One cell of coat, head and two eyes that share one frame. The parts sit to the right of
        // the position, so writeSheet's box for the cell runs from (0, -78) to (60, 1), 60 wide
        // and 79 high.
        Sheet s = new Sheet();
        int head = s.frame(44, 50, 0xFFE0B080);
        int coat = s.frame(56, 30, color);
        int eye = s.frame(6, 6, 0xFF000000);
        Cell c = new Cell().part(coat, 4, -32).part(head, 10, -78).part(eye, 20, -60).part(eye, 38, -60);
        s.animation(8, s.cell(c));
        return s;
    }

    static void writeSheet(Bytes b, Sheet s, int image, boolean boxes) {
        b.b(image, 1);                       // image index; flags: frame x packed
        // Each animation is written as its pair count followed by every end tick and cell index as
        // one byte each, so an end tick above 255 wraps.
        b.b(s.animations.size());
        for (int[] a : s.animations) {
            b.b(a.length / 2);
            for (int v : a) b.b(v);
        }
        b.b(s.cells.size());
        for (Cell c : s.cells) {
            // The box starts as (0, 0) to (1, 1), so it always covers the position and at least
            // one pixel. A down-facing 14 x 24 figure gives x -7..7 and y -24..1, written as -7,
            // -24, 14, 25.
            int x1 = 0, y1 = 0, x2 = 1, y2 = 1;
            for (int[] p : c.parts) {
                Frame f = s.frames.get(p[0]);
                x1 = Math.min(x1, p[1]);
                y1 = Math.min(y1, p[2]);
                x2 = Math.max(x2, p[1] + f.w);
                y2 = Math.max(y2, p[2] + f.h);
            }
            // x1 and y1 go out as single bytes, so these offsets must stay within -128..127. Each
            // part is written as its frame index, a zero, then its x and y.
            b.b(c.parts.size(), x1, y1);
            b.packed(x2 - x1);
            b.packed(y2 - y1);
            for (int[] p : c.parts) b.b(p[0], 0, p[1], p[2]);
            if (boxes) {
                for (int v : c.attack) b.packedSigned(v);
                for (int v : c.body) b.packedSigned(v);
            }
        }
        // Each frame is listed with its x in the sheet image, counted the same way sheetImage lays
        // frames out, then a zero, its width and its height.
        b.b(s.frames.size());
        int x = 0;
        for (Frame f : s.frames) {
            b.packed(x);
            b.b(0, f.w, f.h);
            x += f.w;
        }
    }

    static void sheetImage(Sheet s, String name) throws IOException {
        // The width is the sum of frame widths and the height that of the tallest frame, at least
        // one pixel. Frames are top-aligned from x 0 in list order, matching the x that writeSheet
        // records.
        int w = 0, h = 1;
        for (Frame f : s.frames) {
            w += f.w;
            h = Math.max(h, f.h);
        }
        BufferedImage img = image(Math.max(1, w), h);
        int x = 0;
        for (Frame f : s.frames) {
            // Frames wider than 6 pixels get a black outline; eyes and other small frames are
            // drawn plain.
            box(img, x, 0, f.w, f.h, f.color, f.w > 6 ? 0xFF000000 : 0);
            x += f.w;
        }
        png(name, img);
    }

    // ---------------------------------------------------------------- items, quests, monsters

    /** Item id, name, description, price, kind (the menus' type), effects (code, value) and needed level. */
    static final Object[][] ITEMS = {
        {0, "Potion", "Restores 300 HP over time.", 20, 0, new int[] {2, 300}, -1},
        {1, "Ether", "Restores 200 MP.", 30, 0, new int[] {12, 200}, -1},
        {2, "Spell scroll", "Key 9 sends a sleeping orb at the monsters.", 50, 1, new int[] {}, -1},
        {3, "Portal scroll", "Key 7 opens a portal to Riverton and back.", 40, 2, new int[] {}, -1},
        {4, "Cave key", "An old key from the caves.", 0, 3, new int[] {}, -1},
        {16, "Sage charm", "Lets you wear gear above your level.", 800, 1, new int[] {}, -1},
        {17, "Phoenix feather", "Revives you when you fall.", 300, 1, new int[] {}, -1},
        {19, "Short sword", "A plain blade.", 100, 4, new int[] {4, 10}, 0},
        {20, "Long sword", "A heavy blade.", 500, 4, new int[] {4, 25}, 2},
        {41, "Leather coat", "Light armour.", 100, 5, new int[] {6, 8}, 0},
        {42, "Chain mail", "Rings of iron.", 400, 5, new int[] {6, 20}, 2},
        {63, "Cap", "A wool cap.", 60, 6, new int[] {18, 20}, 0},
        {64, "Iron helm", "Keeps your head.", 300, 6, new int[] {18, 50}, 1},
        {85, "Swift boots", "Light on the feet.", 200, 7, new int[] {20, 20}, 0},
        {106, "Copper ring", "A simple ring.", 50, 8, new int[] {4, 2}, 0},
        {107, "Silver ring", "A charmed ring.", 600, 8, new int[] {4, 6, 6, 6}, 1},
    };

    /**
     * Linear search by id; returns null for any id the table lacks.
     */
    static Object[] item(int id) {
        for (Object[] it : ITEMS) if ((Integer) it[0] == id) return it;
        return null;
    }

    /**
     * Two files of 128 records, one per id, each file starting with that count as a byte: gs.dat
     * holds price, name and description, and g.dat the effects.
     */
    static void items() throws IOException {
        Bytes names = new Bytes(), effects = new Bytes();
        names.b(128);
        effects.b(128);
        for (int id = 0; id < 128; id++) {
            Object[] it = item(id);
            // Ids missing from ITEMS still get a record so positions stay aligned: price 0, "-"
            // for both texts, and the effect header 0, 0, 3.
            if (it == null) {
                names.s(0);
                names.text("-");
                names.text("-");
                effects.b(0, 0, 3);
                continue;
            }
            names.s((Integer) it[3]);
            names.text((String) it[1]);
            names.text((String) it[2]);
            int[] fx = (int[]) it[5];
            int level = (Integer) it[6];
            // The header is the effect pair count, 1 when a level is needed (-1 in the table means
            // none), then the kind.
            effects.b(fx.length / 2, level < 0 ? 0 : 1, (Integer) it[4]);
            for (int k = 0; k < fx.length; k += 2) {
                // Each effect is a code byte and a 16-bit value. The silver ring, id 107, writes
                // 2, 1, 8, then 4, 00 06, then 6, 00 06, then its level 00 01.
                effects.b(fx[k]);
                effects.s(fx[k + 1]);
            }
            if (level >= 0) effects.s(level);
        }
        write("gs.dat", names.toByteArray());
        write("g.dat", effects.toByteArray());
    }

    static void quests() throws IOException {
        Bytes b = new Bytes();
        // 28 title and text pairs back to back, with no count in front. Only entries 0 and 2 have
        // words; the rest hold "-".
        for (int k = 0; k < 28; k++) {
            if (k == 0) {
                b.text("The cave beast");
                b.text("The elder of Riverton asked you to slay the beast in the lair east of the caves.");
            } else if (k == 2) {
                b.text("The sealed tower");
                b.text("Beyond the lair stands a tower with a sealed door.");
            } else {
                b.text("-");
                b.text("-");
            }
        }
        write("t.dat", b.toByteArray());
    }

    static void monsters() throws IOException {
        Bytes b = new Bytes();
        // sheet, HP, HP/level, attack, attack/level, defence, defence/level, block, exp, exp/level,
        // step, radius, sight, reach, pause, spell, spell sheet, spell animation
        int[][] kinds = {
            {100, 60, 15, 40, 4, 5, 2, 100, 20, 5, 2, 6, 6, 4, 20, 0, 0, 0},
            {101, 40, 10, 36, 4, 3, 1, 50, 25, 6, 3, 6, 8, 2, 30, 1, 105, 2},
            {102, 300, 50, 50, 6, 5, 1, 200, 300, 50, 2, 12, 12, 8, 25, 3, 105, 0},
        };
        // 32 records of exactly 28 bytes; ids past the table are all zero.
        for (int n = 0; n < 32; n++) {
            int[] k = n < kinds.length ? kinds[n] : new int[18];
            int start = b.size();
            // Field widths follow the order of the comment above. The sheet is one byte; HP,
            // HP/level and attack are 16 bits; attack/level is a byte; defence is 16 bits;
            // defence/level is a byte; block and exp are 16 bits; the last nine take a byte each.
            // That makes 24 bytes, each value cut to its width, and the loop below pads four
            // zeros.
            b.b(k[0]);
            b.s(k[1]);
            b.s(k[2]);
            b.s(k[3]);
            b.b(k[4]);
            b.s(k[5]);
            b.b(k[6]);
            b.s(k[7]);
            b.s(k[8]);
            b.b(k[9], k[10], k[11], k[12], k[13], k[14], k[15], k[16], k[17]);
            while (b.size() < start + 28) b.b(0);
        }
        write("p.dat", b.toByteArray());
    }

    // ---------------------------------------------------------------- maps

    /** Rows of a map: '#' solid, '.' free, '^' 'v' '<' '>' the half cells solid at top, bottom, left, right. */
    static final Map<Integer, String[]> MAPS = new HashMap<>();
    /**
     * Tile style for each map id, 0 by default; an id above 9 would fall outside this array.
     */
    static final int[] MAP_STYLE = new int[10];

    static void maps() throws IOException {
        // The open cells on map 0's east edge, rows 5..7, are where prologue places its exit at
        // tile (19, 6).
        MAPS.put(0, new String[] {
            "####################",
            "#..................#",
            "#..................#",
            "#...##.............#",
            "#...##.......vvv...#",
            "#............###....",
            "#...................",
            "#...................",
            "#..........###......",
            "#..........^^^.....#",
            "#..................#",
            "#......<#>.........#",
            "#......<#>.........#",
            "#..................#",
            "#..................#",
            "####################"});
        MAPS.put(1, new String[] {
            "##############################",
            "#............................#",
            "#..######..........######....#",
            "#..######..........######....#",
            "#..######..........######....#",
            "#..vvvvvv..........vvvvvv....#",
            "#............................#",
            "#............................#",
            "#.....................^^^^...#",
            "#.....................####...#",
            "..............................",
            "..............................",
            "..............................",
            "#............................#",
            "#..<##>.............<##>.....#",
            "#..<##>.............<##>.....#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "##############################"});
        // A 60 x 40 cave built cell by cell: a border wall with openings on both sides at rows
        // 18..21, and three inner wall bands.
        String[] cave = new String[40];
        for (int r = 0; r < 40; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < 60; c++) {
                boolean wall = r == 0 || r == 39 || c == 0 || c == 59;
                // The side openings at rows 18..21 take the west and east exits that caves places
                // at row 19 of columns 0 and 59.
                if ((c == 0 || c == 59) && r >= 18 && r <= 21) wall = false;
                if (c >= 14 && c <= 16 && r >= 4 && r <= 30) wall = true;
                if (c >= 34 && c <= 36 && r >= 10 && r <= 35) wall = true;
                if (r >= 12 && r <= 13 && c >= 40 && c <= 52) wall = true;
                row.append(wall ? '#' : '.');
            }
            cave[r] = row.toString();
        }
        // Rows 31 and 9 get half cells just past the ends of the first two bands (rows 4..30 and
        // 10..35): '^' under columns 14..16 and 'v' over columns 34..36.
        cave[31] = cave[31].substring(0, 14) + "^^^" + cave[31].substring(17);
        cave[9] = cave[9].substring(0, 34) + "vvv" + cave[9].substring(37);
        MAPS.put(2, cave);
        MAPS.put(3, new String[] {
            "####################",
            "#..................#",
            "#..................#",
            "#..##..........##..#",
            "#..##..........##..#",
            "#..................#",
            "#..................#",
            "...................#",
            "....................",
            "....................",
            "...................#",
            "#..................#",
            "#..##..........##..#",
            "#..##..........##..#",
            "#..................#",
            "#..................#",
            "####################"});
        MAPS.put(8, new String[] {
            "####################",
            "#######......#######",
            "#######..##..#######",
            "#..................#",
            "#..................#",
            "#..................#",
            "...................#",
            "...................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################"});
        MAP_STYLE[1] = 1;
        MAP_STYLE[2] = 2;
        MAP_STYLE[3] = 2;
        MAP_STYLE[8] = 1;
        // HashMap order does not matter here, because each map goes to its own file m<id>.dat.
        for (Map.Entry<Integer, String[]> e : MAPS.entrySet()) {
            String[] rows = e.getValue();
            // A row of another length stops the build, reporting the map id and the row.
            for (String row : rows)
                if (row.length() != rows[0].length()) throw new IllegalStateException("map " + e.getKey() + ": " + row);
            Bytes b = new Bytes();
            // Width and height are single bytes, so a map is at most 255 cells each way.
            b.b(rows[0].length(), rows.length);
            // A cell's kind is the position of its character in ".#^v<>", from 0 for floor to 5
            // for the right half.
            byte[] cells = new byte[rows.length * rows[0].length()];
            int k = 0;
            for (String row : rows)
                for (char c : row.toCharArray()) cells[k++] = (byte) ".#^v<>".indexOf(c);
            // First the tile indexes, style * 6 + kind into the 18-tile sheet, so a '<' in map 2
            // (style 2) is tile 16; then the raw kinds again, in the same order.
            for (byte c : cells) b.b(MAP_STYLE[e.getKey()] * 6 + c);
            b.write(cells, 0, cells.length);
            write("m" + e.getKey() + ".dat", b.toByteArray());
        }
    }

    // ---------------------------------------------------------------- stages

    /** A script with labels: bytes, words and addresses resolved when it is done. */
    static class Script {
        Bytes b = new Bytes();
        Map<String, Integer> labels = new HashMap<>();
        /**
         * Offsets of the 16-bit placeholders written by at, each with the label it must receive.
         */
        Map<Integer, String> fixes = new HashMap<>();
        Script op(int... v) {
            b.b(v);
            return this;
        }
        Script w(int v) {
            b.s(v);
            return this;
        }
        /**
         * Leaves a zero word that done fills with the label's offset.
         */
        Script at(String label) {
            fixes.put(b.size(), label);
            b.s(0);
            return this;
        }
        /**
         * A label is the current byte offset in this script; defining a name twice keeps the later
         * offset.
         */
        Script label(String name) {
            labels.put(name, b.size());
            return this;
        }
        /**
         * Throws NullPointerException for a name not defined in this script.
         */
        int where(String label) {
            return labels.get(label);
        }
        /**
         * Labels are looked up here first, then in other, so a level script can point into its
         * event script and back. Offsets count from the start of the script that defines the
         * label. Call this only once both scripts are complete; a name found in neither makes the
         * unboxing throw.
         */
        byte[] done(Script other) {
            byte[] data = b.toByteArray();
            for (Map.Entry<Integer, String> f : fixes.entrySet()) {
                Integer v = labels.get(f.getValue());
                if (v == null) v = other.labels.get(f.getValue());
                // Written high byte first, as Bytes.s does.
                data[f.getKey()] = (byte) (v >> 8);
                data[f.getKey() + 1] = (byte) (int) v;
            }
            return data;
        }
    }

    /**
     * The byte that closes each event-script sequence written below.
     */
    static final int END = 99;

    /** Level script ops used here (GameEngine.runScript). */
    static Script hero(Script s, int slot, int frame) {
        // Emits op 1 with the slot, then 22, the hero sheet id 91 and the given frame value.
        return s.op(1, slot, 22, 91, frame);
    }

    /**
     * Positions are tile centres, col * 16 + 8, so tile (19, 6) gives 312 and 104. The event side
     * jumps to name + "L", which exitLevel must define in the level script under the same name or
     * done fails. Returning lv lets callers append ops.
     */
    static Script exit(Script lv, Script ev, String name, int slot, int col, int row, int radius) {
        lv.op(20, slot).w(col * 16 + 8).w(row * 16 + 8).op(radius + 1, 12, slot).at(name);
        ev.label(name).op(21, 10).at(name + "L").op(9, 0, END);
        return lv;
    }

    /**
     * The target position is in pixels, and the last byte is the stage index, as used in stages().
     */
    static void exitLevel(Script lv, String name, int stage, int toX, int toY) {
        lv.label(name + "L").op(23).w(toX).w(toY).op(18, stage);
    }

    /**
     * One stage record. stages() writes the fields in declaration order, each list as a count byte
     * followed by its bytes.
     */
    static class Stage {
        int[] sheets = {};
        int[][] spawns = {};
        int[] records = {};
        int[][] events = {};
        int map, music;
        boolean peaceful;
        int returnCol, returnRow;
        byte[] script, eventScript;
        String[] messages;
    }

    /**
     * Nine slots, of which 4..7 stay empty and get size 0. The file is the count, then nine 16-bit
     * record sizes (sizes, not end offsets as in res.dat), then the records of the present stages
     * back to back.
     */
    static void stages() throws IOException {
        Stage[] stages = new Stage[9];
        stages[0] = prologue();
        stages[1] = town();
        stages[2] = caves();
        stages[3] = lair();
        stages[8] = tower();
        Bytes body = new Bytes();
        int[] sizes = new int[stages.length];
        for (int n = 0; n < stages.length; n++) {
            Stage st = stages[n];
            if (st == null) continue;
            Bytes b = new Bytes();
            b.b(st.sheets.length);
            for (int v : st.sheets) b.b(v);
            b.b(st.spawns.length);
            // Rows go out with no length of their own, so every spawn row is three bytes and every
            // event row four, as in the stages below.
            for (int[] v : st.spawns) b.b(v);
            b.b(st.records.length);
            for (int v : st.records) b.b(v);
            b.b(st.events.length);
            for (int[] v : st.events) b.b(v);
            b.b(st.map, st.music, st.peaceful ? 1 : 0, st.returnCol, st.returnRow);
            // Script lengths take 32 bits, though the whole record must still fit the 16-bit size
            // above.
            b.i(st.script.length);
            b.write(st.script, 0, st.script.length);
            b.i(st.eventScript.length);
            b.write(st.eventScript, 0, st.eventScript.length);
            b.b(st.messages.length);
            for (String m : st.messages) b.text(m);
            sizes[n] = b.size();
            b.writeTo(body);
        }
        Bytes file = new Bytes();
        file.b(stages.length);
        for (int v : sizes) file.s(v);
        body.writeTo(file);
        write("s.dat", file.toByteArray());
    }

    static final int ELDER = 0x10, MERCHANT = 0x20, HERO = 0x00;

    /**
     * The first op places pixel (56, 120), the centre of tile (3, 7), which is also the return
     * tile; the elder, sheet 60, follows at tile (6, 7).
     */
    static Stage prologue() {
        Stage st = new Stage();
        st.sheets = new int[] {74, 75, 91, 60};
        st.map = 0;
        st.music = 0;
        st.returnCol = 3;
        st.returnRow = 7;
        Script lv = new Script(), ev = new Script();
        lv.op(16, 6, 29, 8, 1, 0, 23).w(3 * 16 + 8).w(7 * 16 + 8).op(22, 91, 26);
        lv.op(39, 1).w(15 * 16 + 8).w(18 * 16 + 8);                  // home: Riverton
        lv.op(14, 1, 6, 0, 9).w(6 * 16 + 8).w(7 * 16 + 8).op(60, 0); // the elder, come to meet you
        // The east exit at tile (19, 6) sits on the opening in column 19 of map 0, rows 5..7.
        exit(lv, ev, "east", 2, 19, 6, 2);
        lv.op(20, 3).w(3 * 16 + 8).w(7 * 16 + 8).op(0, 12, 3).at("cut");
        ev.label("cut").op(13, 9, 0, 12, END);                           // the cut-scene ends once the camera is there
        lv.op(7, 0, 51, 1);                                              // the intro, then the cut-scene
        lv.op(30, 2, ELDER, 0, 30, 3, HERO, 1, 25, 4, 8, 1);
        // Arrives in stage 1 at tile (3, 11), just inside the open west edge of map 1 at rows
        // 10..12.
        exitLevel(lv, "east", 1, 3 * 16 + 8, 11 * 16 + 8);
        // Both scripts are complete before either done call, as the cross-script labels need: lv's
        // reference to east resolves to ev's label, and ev's reference to eastL resolves to lv's.
        st.script = lv.done(ev);
        st.eventScript = ev.done(lv);
        st.messages = new String[] {"Prologue",
            "&The beast of the eastern lair has woken.&Its howls carry over the hills to Riverton, and the "
                + "villagers no longer dare to leave their homes.&You come down the hill road, sword at your side.",
            "Elder: There you are! Riverton needs a sword arm. Come to the village, east of here.",
            "Hero: I will see what I can do.",
            "Walk east to Riverton"};
        return st;
    }

    static Stage town() {
        Stage st = new Stage();
        st.sheets = new int[] {53, 74, 75, 76, 91, 60, 61, 63};
        st.records = new int[] {0, 1, 3};
        st.map = 1;
        st.music = 1;
        st.peaceful = true;
        st.returnCol = 15;
        st.returnRow = 20;
        Script lv = new Script(), ev = new Script();
        lv.op(16, 10, 29, 8);
        hero(lv, 0, 13);
        lv.op(14, 1, 6, 0, 9).w(10 * 16 + 8).w(8 * 16 + 8).op(60, 1, 12, 1).at("elder");
        lv.op(14, 2, 6, 0, 9).w(22 * 16 + 8).w(11 * 16 + 8).op(61, 1, 12, 2).at("shop");
        lv.op(14, 3, 8, 0, 9).w(15 * 16 + 8).w(17 * 16 + 8).op(63, 0, 12, 3).at("portal");
        // Both exits sit on the open cells of map 1's east and west edges, at row 11 of rows
        // 10..12.
        exit(lv, ev, "east", 4, 29, 11, 2);
        exit(lv, ev, "west", 5, 0, 11, 2);
        lv.op(20, 6).w(0).w(0).op(0);                                     // answers yes/no questions
        lv.op(52, 4, 10, 8, 22, 11, 8, 1);
        // the elder: his quest (state 0) asked, (1) waited for, (2) rewarded, (3) done
        ev.label("elder").op(23, 0, 0, 6, 10).at("ask").op(9, 0, END);
        ev.op(23, 0, 1, 6, 10).at("wait").op(9, 0, END);
        ev.op(23, 0, 2, 6, 10).at("reward").op(9, 0, END);
        ev.op(10).at("thanks").op(9, 0, END);
        lv.label("ask").op(30, 1, ELDER, 0, 12, 6).at("yes").op(36, 2, 5, 8, 1);
        ev.label("yes").op(33, 10).at("accepted").op(9, 0, 12, END);
        lv.label("accepted").op(21, 0, 1, 27, 3).w(0).op(19, 3, ELDER, 0);
        lv.label("wait").op(19, 4, ELDER, 0);
        lv.label("reward").op(21, 0, 3, 21, 2, 1, 47, 5, 46, 30, 30, 5, ELDER, 0, 27, 0).w(500).op(8, 78);
        lv.label("thanks").op(19, 6, ELDER, 0);
        // the merchant's shop
        ev.label("shop").op(10).at("shopL").op(9, 0, END);
        lv.label("shopL").op(30, 7, MERCHANT, 0, 31, 7, 0, 1, 2, 3, 17, 20, 42, 8, 42);
        // the portal stone: back to where the scroll was read
        ev.label("portal").op(24, 0, 10).at("portalQ").op(9, 0, END);
        lv.label("portalQ").op(12, 6).at("portalA").op(45);
        ev.label("portalA").op(33, 10).at("portalGo").op(9, 0, 12, END);
        lv.label("portalGo").op(44);
        // East leads to the caves' open west side at tile (3, 19); west returns to map 0 at tile
        // (16, 6), a free cell of row 6.
        exitLevel(lv, "east", 2, 3 * 16 + 8, 19 * 16 + 8);
        exitLevel(lv, "west", 0, 16 * 16 + 8, 6 * 16 + 8);
        st.script = lv.done(ev);
        st.eventScript = ev.done(lv);
        st.messages = new String[] {"Riverton",
            "Elder: A beast has made its lair beyond the caves to the east. Its howls keep us awake at night.",
            "Will you slay the beast for us?",
            "Elder: Bless you! Take these potions. The caves lie to the east, the lair beyond them.",
            "Elder: The beast still lives. The lair lies east of the caves.",
            "Elder: You have slain the beast! All of Riverton sings your name. Take this gold.",
            "Elder: Riverton is safe thanks to you. They say a sealed tower stands beyond the lair.",
            "Merchant: Welcome! Have a look at my wares."};
        return st;
    }

    static Stage caves() {
        Stage st = new Stage();
        st.sheets = new int[] {91, 100, 101, 105, 62};
        // Spawn rows are three bytes each and event rows four, matching what stages() writes
        // without a per-row length.
        st.spawns = new int[][] {{1, 0, 2}, {2, 1, -1}};
        st.records = new int[] {0, 17, 128};
        st.events = new int[][] {{0, 0, 0, 150}, {0, 0, 1, 1}, {0, 0, 0, 20}};
        st.map = 2;
        st.music = 2;
        st.returnCol = 2;
        st.returnRow = 19;
        Script lv = new Script(), ev = new Script();
        lv.op(16, 14, 29, 8);
        hero(lv, 0, 26);
        int[][] foes = {{0, 8, 10}, {0, 22, 25}, {0, 26, 8}, {1, 30, 30}, {1, 45, 20}};
        // Foes are {value written after the position, column, row}. Each takes slot k + 1, so
        // slots 1..5, and is placed at its tile centre: the first, at (8, 10), is pixel (136,
        // 168).
        for (int k = 0; k < foes.length; k++) lv.op(2, k + 1, 9).w(foes[k][1] * 16 + 8).w(foes[k][2] * 16 + 8).op(foes[k][0], 1);
        // -7 goes out as the byte 0xF9, since Bytes keeps only the low eight bits.
        lv.op(14, 6, 6, 0, 9).w(8 * 16 + 8).w(34 * 16 + 8).op(62, 0, 12, 6).at("chest").op(12, -7, 2, 0, 1);
        ev.label("chest").op(1, 16, 23, 2, 3, 4, 2, 62, 1, END);          // once opened, it stays open and empty
        ev.op(21, 2, 62, 1, 10).at("opened").op(9, 0, 12, END);
        exit(lv, ev, "west", 7, 0, 19, 2);
        exit(lv, ev, "east", 8, 59, 19, 2);
        lv.op(52, 4, 8, 34, 58, 19, 8, 1);
        lv.label("opened").op(21, 2, 3, 8, 1);
        // West returns to town tile (26, 11), inside map 1's east opening; east enters the lair at
        // tile (3, 8), inside map 3's open west side at rows 7..10.
        exitLevel(lv, "west", 1, 26 * 16 + 8, 11 * 16 + 8);
        exitLevel(lv, "east", 3, 3 * 16 + 8, 8 * 16 + 8);
        st.script = lv.done(ev);
        st.eventScript = ev.done(lv);
        st.messages = new String[] {"Caves"};
        return st;
    }

    static Stage lair() {
        Stage st = new Stage();
        st.sheets = new int[] {91, 102, 105};
        st.spawns = new int[][] {{3, 2, -1}};
        st.map = 3;
        st.music = 3;
        st.returnCol = 2;
        st.returnRow = 8;
        Script lv = new Script(), ev = new Script();
        lv.op(16, 6, 29, 8);
        hero(lv, 0, 26);
        lv.op(33, 1, 0).w(3).w(14 * 16).w(8 * 16 + 8).op(22, 0, -1, 12, 1).at("beast");
        ev.label("beast").op(15, 23, 0, 3, 2, 12, END, 10).at("slain").op(9, 0, 12, END); // a finished quest stays done
        exit(lv, ev, "west", 2, 0, 8, 2);
        // exit returns the level script, so the bytes 8, 1 follow the east exit's bytes directly.
        exit(lv, ev, "east", 3, 19, 8, 2).op(8, 1);
        lv.label("slain").op(21, 0, 2, 25, 1, 8, 1);
        // West lands in the caves at tile (56, 19), three cells inside the east opening; east goes
        // to the tower at tile (3, 7), on map 8's open west side at rows 6 and 7.
        exitLevel(lv, "west", 2, 56 * 16 + 8, 19 * 16 + 8);
        exitLevel(lv, "east", 8, 3 * 16 + 8, 7 * 16 + 8);
        st.script = lv.done(ev);
        st.eventScript = ev.done(lv);
        st.messages = new String[] {"Lair", "The beast is slain!"};
        return st;
    }

    static Stage tower() {
        Stage st = new Stage();
        st.sheets = new int[] {91};
        st.map = 8;
        st.music = 3;
        st.returnCol = 2;
        st.returnRow = 7;
        Script lv = new Script(), ev = new Script();
        lv.op(16, 6, 29, 8);
        hero(lv, 0, 26);
        exit(lv, ev, "west", 2, 0, 7, 2);
        // the sealed door opens only for the full game
        lv.op(20, 3).w(10 * 16).w(2 * 16 + 8).op(2, 12, 3).at("door").op(8, 1);
        ev.label("door").op(21, 32, 1, 10).at("open").op(9, 0, 12, END);
        lv.label("open").op(25, 1, 8, 1);
        // Returns to the lair at tile (16, 8).
        exitLevel(lv, "west", 3, 16 * 16 + 8, 8 * 16 + 8);
        st.script = lv.done(ev);
        st.eventScript = ev.done(lv);
        st.messages = new String[] {"Sealed tower", "The door opens!"};
        return st;
    }

    // ---------------------------------------------------------------- music

    static void music() throws IOException {
        // One Standard MIDI file per tune, 0.mid to 3.mid; each note lasts one quarter note at 480
        // ticks per quarter.
        int[][] tunes = {{60, 64, 67, 72}, {67, 69, 71, 72, 71, 69}, {57, 60, 62, 60}, {45, 48, 45, 44}};
        for (int n = 0; n < tunes.length; n++) {
            Bytes track = new Bytes();
            // Delta 0, then a program change on the first channel (status 0xC0): program 48 for
            // the last tune, 0 for the others.
            track.b(0, 0xC0, n == 3 ? 48 : 0);
            for (int note : tunes[n]) {
                // Note on with velocity 80 at delta 0. The note off follows after the
                // variable-length delta 0x83 0x60, which is 3 * 128 + 96 = 480 ticks.
                track.b(0, 0x90, note, 80);
                track.b(0x83, 0x60, 0x80, note, 0);
            }
            // The end-of-track meta event, which closes the track.
            track.b(0, 0xFF, 0x2F, 0);
            Bytes file = new Bytes();
            file.write("MThd".getBytes(), 0, 4);
            // Header: length 6, format 0, one track, 480 ticks per quarter note.
            file.i(6);
            file.s(0);
            file.s(1);
            file.s(480);
            file.write("MTrk".getBytes(), 0, 4);
            // The track length counts only the events, not the MTrk tag or this field.
            file.i(track.size());
            track.writeTo(file);
            write(n + ".mid", file.toByteArray());
        }
    }
}
