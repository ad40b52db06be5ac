/*
 * Runs rule checks on one game that is started once and moved into a round before any test, then
 * stopped after all of them. The tests reach into the game's classes by name through the Game
 * helper, reading and setting fields and calling methods. Static state is shared across tests,
 * such as the score table, difficulty and kart images. Tests that change it put it back with
 * resetScores, a reset of hasSavedGame or a finally block.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run in one game started into a round. */
public class RulesTest {
    static Game game;
    static Object board;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        board = game.startRound(3);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    String[] wrap(String text, int width) throws Exception {
        return (String[]) game.call("MainCanvas", "wrapText", text, width, 0);
    }

    @Test
    public void wrapText() throws Exception {
        // A newline ends a line, and a trailing newline adds no empty line.
        assertArrayEquals(new String[] {"ab cd", "ef"}, wrap("ab cd\nef", 170));
        assertArrayEquals(new String[] {"ab"}, wrap("ab\n", 170));
        // At width 31 a space is a break point, and a word too long for the width is cut after
        // five characters. A period after five letters stays on that line only when more text
        // follows it.
        assertArrayEquals(new String[] {"aaa", "bbb"}, wrap("aaa bbb", 31));
        assertArrayEquals(new String[] {"aaaaa", "aaa"}, wrap("aaaaaaaa", 31));
        assertArrayEquals(new String[] {"aaaaa.", "b"}, wrap("aaaaa.b", 31));
        assertArrayEquals(new String[] {"aaaaa", "."}, wrap("aaaaa.", 31));
    }

    @Test
    public void insertScoreKeepsTheTableOrdered() throws Exception {
        // The test keeps these references and checks them after insertScore, so it relies on the
        // table being changed in place; before is a copy of the old values.
        int[] scores = (int[]) game.get("MainCanvas", "scores");
        String[] names = (String[]) game.get("MainCanvas", "scoreNames");
        int[] before = scores.clone();
        // Inserting 20000 puts it at scores[5] with its name at names[6] and moves the old
        // scores[6] down to scores[7]; lowestScore then reports the old scores[8].
        game.call("MainCanvas", "insertScore", 20000, 4, "РАВНЫЙ");
        assertEquals(20000, scores[5]);
        assertEquals("РАВНЫЙ", names[6]);
        assertEquals(before[6], scores[7]);
        assertEquals(before[8], game.call("MainCanvas", "lowestScore"));
        int[] full = scores.clone();
        // A score one below the old lowest is expected to leave the table as it was.
        game.call("MainCanvas", "insertScore", before[8] - 1, 0, "НИЗКИЙ");
        assertArrayEquals(full, scores);
        // Restores the shared table for later tests.
        game.call("MainCanvas", "resetScores");
    }

    @Test
    public void savedStateReadsBackAndAShortRecordKeepsTheEarlierFields() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Saves difficulty 2 and a two-byte saved game, then spoils the fields in memory so
        // reading back has something to restore; scores[0] comes back as 500000, the value that
        // was written.
        game.set("MainCanvas", "difficulty", 2);
        game.set("MainCanvas", "hasSavedGame", true);
        game.set("MainCanvas", "savedGame", new byte[] {4, 5});
        game.call("MainCanvas", "writeState", new DataOutputStream(bytes));
        game.set("MainCanvas", "difficulty", 0);
        game.set("MainCanvas", "hasSavedGame", false);
        ((int[]) game.get("MainCanvas", "scores"))[0] = 1;
        game.call("MainCanvas", "readState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, game.get("MainCanvas", "difficulty"));
        assertEquals(500000, ((int[]) game.get("MainCanvas", "scores"))[0]);
        assertArrayEquals(new byte[] {4, 5}, (byte[]) game.get("MainCanvas", "savedGame"));

        game.set("MainCanvas", "difficulty", 0);
        ((int[]) game.get("MainCanvas", "scores"))[0] = 1;
        // Cutting the record to seven bytes makes readState fail with an EOFException, wrapped in
        // InvocationTargetException by the reflective call. Difficulty, read before the cut, is
        // still restored to 2, while scores[0] keeps the 1 set here.
        byte[] shortRecord = Arrays.copyOf(bytes.toByteArray(), 7);
        try {
            game.call("MainCanvas", "readState", new DataInputStream(new ByteArrayInputStream(shortRecord)));
            throw new AssertionError("a short record read whole");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof EOFException);
        }
        assertEquals(2, game.get("MainCanvas", "difficulty"));
        assertEquals(1, ((int[]) game.get("MainCanvas", "scores"))[0]);
        // Restores the shared table and saved-game flag.
        game.call("MainCanvas", "resetScores");
        game.set("MainCanvas", "hasSavedGame", false);
    }

    /**
     * The timeout makes a read that never returns fail the test instead of hanging the run. The
     * buffer is exactly the size of the d1 file in the build output, and the count returned must
     * equal it.
     */
    @Test(timeout = 20000)
    public void aResourceAsLongAsItsBufferIsReadWhole() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("target/classes/d1"));
        byte[] buffer = new byte[file.length];
        assertEquals(file.length, game.call("MainCanvas", "readResource", buffer, "d1", 0));
        assertArrayEquals(file, buffer);
    }

    @Test
    public void aLoneKartRespawnsWhollyPastTheLeftEdge() throws Exception {
        // Kart.img is shared static state, so each image is swapped for a 140 by 60 blank during
        // the test and the originals are copied back in finally.
        Image[] images = (Image[]) game.get("Kart", "img");
        Image[] kept = images.clone();
        game.clearTrack();
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(140, 60);
            }
            // Builds a one-kart row, the kart given the scene and the row that holds it.
            Object[] row = (Object[]) Array.newInstance(game.type("Kart"), 1);
            Constructor<?> make = game.type("Kart").getConstructors()[0];
            row[0] = make.newInstance(game.get("GameScreen", "scene"), row, 0, 100, false);
            // After recycle the kart's right edge, posX plus width, must be at or left of x 0.
            game.call(row[0], "recycle");
            assertTrue((Integer) game.call(row[0], "getPosX") + game.number(row[0], "width") <= 0);
        } finally {
            System.arraycopy(kept, 0, images, 0, images.length);
        }
    }

    int width(String text, int font) throws Exception {
        Object line = game.type("BitmapFont").getConstructor(String.class, int.class).newInstance(text, font);
        return game.number(line, "textWidth");
    }

    @Test
    public void bitmapFontWidths() throws Exception {
        // In font 0 a space adds 6 to a line, as 'Q' does, and getCharWidth gives 6 for both 'a'
        // and 'Q'; in font 1 a space adds 5 between the digits.
        assertEquals(13, width("ab", 0));
        assertEquals(19, width("a b", 0));
        assertEquals(19, width("aQb", 0));
        assertEquals(11, width("12", 1));
        assertEquals(16, width("1 2", 1));
        assertEquals(6, game.call("BitmapFont", "getCharWidth", 'a', 0));
        assertEquals(6, game.call("BitmapFont", "getCharWidth", 'Q', 0));
    }

    @Test
    public void textIsDrawnInItsBand() throws Exception {
        Image image = Image.createImage(40, 40);
        Object line = game.type("BitmapFont").getConstructor(String.class, int.class).newInstance("ab", 0);
        // Draws at y 10 anchored top-left, then reads x 3 on rows 9 and 10. Row 9 keeps the white
        // of a fresh mutable image and row 10 holds the glyph colour, with alpha masked off.
        game.call(line, "drawText", image.getGraphics(), 0, 10, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 1, 3, 9, 1, 2);
        assertEquals("above the top", 0xffffff, pixels[0] & 0xffffff);
        assertEquals("a glyph", 0xf0f0c0, pixels[1] & 0xffffff);
    }

    @Test
    public void moneyAndLives() throws Exception {
        Constructor<?> make = game.type("GameScreen").getDeclaredConstructor(game.type("MainCanvas"));
        make.setAccessible(true);
        Object screen = make.newInstance(game.canvas());
        // Losing with a balance of 50 leaves 0.
        game.call(screen, "setBalance", 50);
        game.call(screen, "applyLoss");
        assertEquals(0, game.number(screen, "balance"));
        // Draining 25 from 10 energy costs a life and refills energy to 100. Draining exactly 100
        // costs another life with phase still 0, and the next drain of 100 moves phase to 5.
        game.set(screen, "energy", 10);
        game.call(screen, "drainEnergy", 25);
        assertEquals(2, game.number(screen, "lives"));
        assertEquals(100, game.number(screen, "energy"));
        game.call(screen, "drainEnergy", 100);
        assertEquals(1, game.number(screen, "lives"));
        assertEquals(0, game.number(screen, "phase"));
        game.call(screen, "drainEnergy", 100);
        assertEquals(5, game.number(screen, "phase"));
    }

    /** Holds the key until the racer has jumped a while, then lets go. */
    void move(Object racer, int key) throws Exception {
        // The key stays down until state is 1 and stateTimer exceeds 600; after release, the wait
        // for state 0 makes the next move start from standing.
        game.press(key);
        Game.await("a jump", () -> game.number(racer, "state") == 1 && game.number(racer, "stateTimer") > 600);
        game.release(key);
        Game.await("the racer to stand", () -> game.number(racer, "state") == 0);
    }

    @Test
    public void racerStaysInsideTheLanesAndTheScreen() throws Exception {
        game.clearTrack();
        Object racer = game.get(game.get("GameScreen", "scene"), "player");
        Game.await("the racer to stand", () -> game.number(racer, "state") == 0);
        // Positions are fixed point with 16 fraction bits, so 2 << 16 is x 2.
        game.set(racer, "posX", 2 << 16);
        move(racer, Game.LEFT);
        // Starting 2 from the left edge, a left move stops at exactly 0, fraction included.
        assertEquals(0, game.number(racer, "posX"));
        game.set(racer, "posX", 174 << 16);
        move(racer, Game.RIGHT);
        // From 174 a right move stops at integer x 176; only the integer part is compared.
        assertEquals(176, game.number(racer, "posX") >> 16);
        // The vertical moves start 2 pixels inside topY and bottomY and must stop exactly on them.
        game.set(racer, "posY", (game.number(racer, "topY") + 2) << 16);
        move(racer, Game.UP);
        assertEquals(game.number(racer, "topY") << 16, game.number(racer, "posY"));
        game.set(racer, "posY", (game.number(racer, "bottomY") - 2) << 16);
        move(racer, Game.DOWN);
        assertEquals(game.number(racer, "bottomY"), game.number(racer, "posY") >> 16);
    }
}
