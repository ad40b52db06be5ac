/*
 * Starts the game, waits for screen 0, then checks that MainCanvas is the displayed screen and
 * GMidlet.version reads "1.0.0", stopping the game in finally even on failure.
 */
package racer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsOnTheSoundQuestionWithTheSuiteVersion() throws Exception {
        Game game = Game.start();
        try {
            game.awaitScreen(0);
            assertEquals("MainCanvas", MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName());
            assertEquals("1.0.0", game.get("GMidlet", "version"));
        } finally {
            game.stop();
        }
    }
}
