package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The menus, as a player goes through them from the start. */
public class MenuTest {
    Game game;

    @Before
    public void start() throws Exception {
        game = Game.start();
    }

    @After
    public void stop() throws Exception {
        if (game.get("GMidlet", "instance") != null) {
            game.stop();
        }
    }

    Player sound(int index) throws Exception {
        Object sounds = game.get("SoundManager", "instance");
        return ((Player[]) game.get(sounds, "players"))[index];
    }

    @Test
    public void soundQuestionAndSplash() throws Exception {
        game.awaitScreen(0);
        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(1);
        assertEquals(false, game.get("MainCanvas", "soundOn"));
        Game.await("the splash's countdown", () -> (Integer) game.get("MainCanvas", "screenStep") == 2);
        game.set("MainCanvas", "countdown", 60000);
        game.tap(Game.FIRE);
        assertEquals("the splash takes no key before its countdown ends", 1, game.screen());
        game.set("MainCanvas", "countdown", 0);
        game.tap(Game.FIRE);
        game.awaitScreen(2);
    }

    @Test
    public void soundOnStartsTheMusicAndSettingsStopIt() throws Exception {
        game.toMenu(Game.FIRE);
        assertEquals(true, game.get("MainCanvas", "soundOn"));
        Game.await("the music to play", () -> sound(0).getState() == Player.STARTED);
        game.choose(2);
        game.awaitScreen(6);
        String soundOnLabel = Game.texts(game.get("MainCanvas", "menuItems"))[0];
        game.tap(Game.FIRE);
        assertEquals(false, game.get("MainCanvas", "soundOn"));
        assertNotEquals(Player.STARTED, sound(0).getState());
        assertNotEquals(soundOnLabel, Game.texts(game.get("MainCanvas", "menuItems"))[0]);
    }

    @Test
    public void anInterruptedSoundPlaysAgainFromItsBeginning() throws Exception {
        game.toMenu(Game.FIRE);
        Player effect = sound(4);
        game.call("SoundManager", "play", 4);
        Game.await("the sound to play a while", () -> effect.getMediaTime() >= 500000);
        game.call("SoundManager", "play", 1);
        game.call("SoundManager", "play", 4);
        assertTrue(effect.getMediaTime() < 500000);
    }

    @Test
    public void gameMenuShowsTheStringTableEntriesAndWraps() throws Exception {
        game.toMenu(Game.SOFT_RIGHT);
        String[] expected = {game.string(1), game.string(2), game.string(3), game.string(4), game.string(7), game.string(13), game.string(5)};
        assertEquals("ИГРАТЬ", expected[0]);
        assertArrayEquals(expected, Game.texts(game.get("MainCanvas", "menuItems")));
        game.tap(Game.UP);
        assertEquals(6, game.get("MainCanvas", "selectedIndex"));
        game.tap(Game.DOWN);
        assertEquals(0, game.get("MainCanvas", "selectedIndex"));
        game.choose(1);
        game.awaitScreen(7);
    }

    @Test
    public void wrongStringCountIsRefused() throws Exception {
        game.awaitScreen(0);
        File dir = Files.createTempDirectory("lng").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "short")))) {
            out.writeUTF("ab");
            out.writeUTF("\u0001\u0001");
        }
        game.call(game.loader, "addURL", dir.toURI().toURL());
        try {
            game.call("StringTable", "loadStrings", "/short");
            throw new AssertionError("a table of two strings was taken");
        } catch (InvocationTargetException e) {
            assertEquals("Wrong string count: 2", e.getCause().getMessage());
        }
        assertEquals("ИГРАТЬ", game.string(1));
    }

    @Test
    public void settingsToggleSoundCycleDifficultyAndKeepItForTheNextStart() throws Exception {
        game.toMenu(Game.SOFT_RIGHT);
        game.choose(2);
        game.awaitScreen(6);
        game.tap(Game.FIRE);
        assertEquals(true, game.get("MainCanvas", "soundOn"));
        assertEquals(game.string(8) + " " + game.string(9), Game.texts(game.get("MainCanvas", "menuItems"))[0]);
        game.tap(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(0, game.get("MainCanvas", "difficulty"));
        game.tap(Game.FIRE);
        assertEquals(1, game.get("MainCanvas", "difficulty"));
        assertEquals(game.string(27) + " " + game.string(29), Game.texts(game.get("MainCanvas", "menuItems"))[1]);
        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(2);
        game.choose(6);
        game.awaitScreen(10);
        game.tap(Game.FIRE);
        game = game.restart();
        Game.await("the difficulty read back", () -> Integer.valueOf(1).equals(game.get("MainCanvas", "difficulty")));
    }

    @Test
    public void recordsListTheTableAndResetAsks() throws Exception {
        game.toMenu(Game.SOFT_RIGHT);
        game.call("MainCanvas", "insertScore", 600000, 3, "ИГРОК");
        game.choose(1);
        game.awaitScreen(7);
        String[] names = Game.texts(game.get("MainCanvas", "bodyItems"));
        assertEquals(10, names.length);
        assertEquals("ИГРОК", names[0]);
        assertEquals("ЗАЙЦЕВ", names[1]);
        assertEquals("600000", Game.texts(game.get("MainCanvas", "scoreItems"))[0]);
        assertEquals(3, ((int[]) game.get("MainCanvas", "scoreRanks"))[0]);
        game.tap(Game.SOFT_LEFT);
        assertEquals(game.string(43), body());
        game.tap(Game.SOFT_RIGHT);
        Game.await("the list again", () -> (Integer) game.get("MainCanvas", "screenStep") == 1);
        assertEquals(600000, ((int[]) game.get("MainCanvas", "scores"))[0]);
        game.tap(Game.SOFT_LEFT, Game.SOFT_LEFT);
        Game.await("the default table listed", () -> (Integer) game.get("MainCanvas", "screenStep") == 1);
        assertEquals(500000, ((int[]) game.get("MainCanvas", "scores"))[0]);
        assertEquals("ЗАЙЦЕВ", Game.texts(game.get("MainCanvas", "bodyItems"))[0]);
        DataInputStream saved = Game.savedRecord();
        saved.readBoolean();
        saved.readInt();
        assertEquals(500000, saved.readInt());
    }

    String body() throws Exception {
        return String.join(" ", Game.texts(game.get("MainCanvas", "bodyItems")));
    }

    @Test
    public void helpScrollsByPagesAndAboutShowsTheVersion() throws Exception {
        game.toMenu(Game.SOFT_RIGHT);
        game.choose(3);
        game.awaitScreen(8);
        Game.await("the page size", () -> (Integer) game.get("MainCanvas", "visibleRows") > 0);
        int rows = (Integer) game.get("MainCanvas", "visibleRows");
        assertTrue(Game.texts(game.get("MainCanvas", "bodyItems")).length > rows);
        assertTrue(game.string(45).startsWith(Game.texts(game.get("MainCanvas", "bodyItems"))[0]));
        game.tap(Game.DOWN);
        assertEquals(rows, game.get("MainCanvas", "scrollOffset"));
        game.tap(Game.UP);
        assertEquals(0, game.get("MainCanvas", "scrollOffset"));
        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(2);
        game.choose(4);
        game.awaitScreen(9);
        assertTrue(body().contains(game.string(47).trim() + " " + game.get("GMidlet", "version")));
    }

    @Test
    public void siteHandsSiteUrlToThePlatformAndReturns() throws Exception {
        List<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        game.toMenu(Game.SOFT_RIGHT);
        game.choose(5);
        Game.await("the platform request", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost:8080/")));
        game.awaitScreen(2);
    }

    @Test
    public void exitAsksAndYesSavesAndDestroys() throws Exception {
        game.toMenu(Game.SOFT_RIGHT);
        game.choose(6);
        game.awaitScreen(10);
        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(2);
        game.set("MainCanvas", "difficulty", 2);
        game.tap(Game.FIRE);
        game.awaitScreen(10);
        game.tap(Game.FIRE);
        Game.await("the MIDlet destroyed", () -> game.get("GMidlet", "instance") == null);
        DataInputStream saved = Game.savedRecord();
        saved.readBoolean();
        assertEquals(2, saved.readInt());
    }
}
