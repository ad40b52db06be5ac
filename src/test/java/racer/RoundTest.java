/*
 * JUnit tests that start the game through Game and play into a first round seeded with 7. Each
 * test then sets fields of the loaded classes by reflection to reach its case: riding and paying
 * karts, the coin, a crash, the slot bonus, the shop, rank promotion, game over with and without a
 * table entry, saving and resuming, and pausing. Every test gets a fresh emulator start and board
 * from the @Before method. The helpers reread GameScreen.scene on each call rather than caching
 * it, so they follow whichever scene is current.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A round and what follows it, played from the start with a seeded random. */
public class RoundTest {
    Game game;
    /**
     * This is the board returned by startRound; after a resume, the tests read game.board()
     * instead, because the resumed board is another object.
     */
    Object board;

    @Before
    public void start() throws Exception {
        game = Game.start();
        // The seed is set on GameScreen.random before the menu choice, so each run's round starts
        // from the same random.
        board = game.startRound(7);
    }

    @After
    public void stop() throws Exception {
        if (game.get("GMidlet", "instance") != null) {
            game.stop();
        }
    }

    Object scene() throws Exception {
        return game.get("GameScreen", "scene");
    }

    Object racer() throws Exception {
        return game.get(scene(), "player");
    }

    Object kart(int row, int index) throws Exception {
        return ((Object[][]) game.get(scene(), "karts"))[row][index];
    }

    /** Puts the first kart of row 0, a plain kind moving at the speed, at x. */
    Object placeKart(int x, int speed) throws Exception {
        Object kart = kart(0, 0);
        // The mark is copied from Kart.payMark; roundPlay relies on a ride on such a kart raising
        // the balance.
        game.set(kart, "kind", 3);
        game.set(kart, "mark", game.get("Kart", "payMark"));
        game.set(kart, "braking", 0);
        // Speed and position are 16.16 fixed point: placeKart(80, 0) stores posX as 80 << 16 =
        // 5242880.
        game.set(kart, "speed", speed << 16);
        game.set(kart, "posX", x << 16);
        return kart;
    }

    /** Ends the game in a crash that takes the last life, with the money given. */
    void gameOver(int balance) throws Exception {
        game.set(board, "lives", 1);
        game.set(board, "energy", 20);
        // The balance is the score the game over compares with the records table: 700 goes in at
        // place 9, and 100 does not.
        game.set(board, "balance", balance);
        crash();
    }

    /** A stopped kart on the racer, standing just above row 0: it throws the racer. */
    void crash() throws Exception {
        // Every other kart is parked off screen first, so only the kart placed below can reach the
        // racer.
        game.clearTrack();
        // getPosY gives whole pixels (saveAndContinue reads posX 1234 << 16 back as 1234), so the
        // racer goes 5 pixels above the kart and is shifted back to 16.16 form.
        game.set(racer(), "posY", ((Integer) game.call(kart(0, 0), "getPosY") - 5) << 16);
        placeKart(80, 0);
    }

    @Test
    public void roundPlay() throws Exception {
        String[] task = Game.texts(game.get("GameScreen", "textLines"));
        assertTrue(task.length > 0 && !task[0].isEmpty());
        // The track is cleared so that no kart meets the racer while it walks and stands.
        game.clearTrack();
        Object racer = racer();
        int x = game.number(racer, "posX") >> 16;
        game.press(Game.LEFT);
        // Holding LEFT first turns the racer to direction 2 and only then moves it; the key stays
        // down until the release below.
        Game.await("the racer to turn", () -> game.number(racer, "direction") == 2);
        Game.await("the racer to move", () -> game.number(racer, "posX") >> 16 < x);
        game.release(Game.LEFT);
        Game.await("the racer to stand", () -> game.number(racer, "state") == 0);
        int stopped = game.number(racer, "posX");
        // Once in state 0, the racer must keep the same position over 200 ms, which shows it stops
        // without drift.
        Thread.sleep(200);
        assertEquals(stopped, game.number(racer, "posX"));

        int clock = game.number(board, "timeLeft");
        Game.await("the clock to count down", () -> game.number(board, "timeLeft") < clock);

        int balance = game.number(board, "balance");
        // A kart 12 pixels right of the racer at speed 80 is close enough for FIRE to attach it,
        // putting the racer in state 2.
        Object kart = placeKart((game.number(racer, "posX") >> 16) + 12, 80);
        game.tap(Game.FIRE);
        // tap returns only after the release has been seen, so state and attached can be checked
        // without waiting.
        assertEquals(2, game.number(racer, "state"));
        assertSame(kart, game.get(racer, "attached"));
        Game.await("the ride to pay", () -> game.number(board, "balance") > balance);
        Game.await("the racer to let go", () -> game.get(racer, "attached") == null);

        int paid = game.number(board, "balance");
        // The coin is put on the racer's own position; bonusActive is set last, so the game thread
        // never sees an active coin with old coordinates.
        game.set(scene(), "bonusX", game.call(racer, "getPosX"));
        game.set(scene(), "bonusY", game.call(racer, "getPosY"));
        game.set(scene(), "bonusTimer", 100000);
        game.set(scene(), "bonusActive", true);
        Game.await("the coin to pay", () -> game.number(board, "balance") > paid);
        assertEquals(false, game.get(scene(), "bonusActive"));

        // With three lives, this crash costs energy rather than a life: the racer is thrown into
        // state 5, and energy settles at 75.
        crash();
        Game.await("the racer thrown", () -> game.number(racer, "state") == 5);
        Game.await("the energy drained", () -> game.number(board, "energy") == 75);
        assertEquals(3, game.number(board, "lives"));
    }

    @Test
    public void slotBonus() throws Exception {
        int balance = game.number(board, "balance");
        // startSlot picks reelStop, and the key text for that stop is string 61 + stop, e.g.
        // string 65 for stop 4.
        game.call(board, "startSlot");
        int stop = game.number(board, "reelStop");
        assertEquals(game.string(61 + stop), String.valueOf(game.get(board, "keyText")));
        // Key codes 48 to 57 are the MIDP digit keys, so for any stop the key pressed is '0' +
        // stop, e.g. 51 for stop 3.
        game.tap(stop == 0 ? 48 : 48 + stop);
        // A right key pays more than 10, while the wrong key below pays exactly 10.
        Game.await("the right key to pay", () -> game.number(board, "payout") > 10);
        int payout = game.number(board, "payout");
        // Code 42 is the MIDP star key, pressed here to close the slot.
        game.tap(42);
        Game.await("the slot to end", () -> game.number(board, "phaseStep") == 1);
        assertEquals(balance + payout, game.number(board, "balance"));

        game.call(board, "startSlot");
        // (reelStop + 1) % 10 is always another digit (stop 9 presses 48), so this is a wrong key,
        // and the balance rises by 10 only.
        game.tap(48 + (game.number(board, "reelStop") + 1) % 10);
        Game.await("the slot to end", () -> game.number(board, "phaseStep") == 1);
        assertEquals(balance + payout + 10, game.number(board, "balance"));
    }

    @Test
    public void roundEndShopAndPurchase() throws Exception {
        // With timeLeft at 1, the round runs out almost at once and moves to phase 3's result.
        game.set(board, "timeLeft", 1);
        Game.await("the round's result", () -> game.number(board, "phase") == 3 && game.number(board, "phaseStep") > 0);
        game.tap(Game.FIRE);
        Game.await("the shop", () -> game.number(board, "phase") == 4 && game.number(board, "phaseStep") == 1);
        int[] costs = (int[]) game.get("GameScreen", "costs");
        assertEquals(game.string(96) + ": " + costs[0], String.valueOf(game.get(board, "detailText")));
        // The balance is one short of item 0's cost. After RIGHT then LEFT, the selection is back
        // on item 0 and the right soft key shows string 22; FIRE then buys nothing, leaving phase
        // 4 and the balance unchanged.
        game.set(board, "balance", costs[0] - 1);
        game.tap(Game.RIGHT, Game.LEFT);
        assertEquals(game.string(22), game.get("MainCanvas", "rightKeyText"));
        game.tap(Game.FIRE);
        assertEquals(4, game.number(board, "phase"));
        assertEquals(costs[0] - 1, game.number(board, "balance"));
        // On item 1, the left key reads string 57, and FIRE buys it: costs[1] is subtracted,
        // selected becomes 1, and the next round's phase 1 follows.
        game.tap(Game.RIGHT);
        assertEquals(game.string(57), game.get("MainCanvas", "leftKeyText"));
        game.tap(Game.FIRE);
        assertEquals(costs[0] - 1 - costs[1], game.number(board, "balance"));
        assertEquals(1, game.number(board, "selected"));
        Game.await("the next round", () -> game.number(board, "phase") == 1);
    }

    @Test
    public void rankPromotionAtTheThreshold() throws Exception {
        int[] thresholds = (int[]) game.get("GameScreen", "thresholds");
        game.set(board, "taskKind", 0);
        game.set(board, "rank", 2);
        game.set(board, "startBalance", 0);
        // The threshold is indexed by the current rank, 2; one above it lifts the rank to 3 at the
        // round's end, and the result text names string 100.
        game.set(board, "balance", thresholds[2] + 1);
        game.set(board, "timeLeft", 1);
        Game.await("the round's result", () -> game.number(board, "phase") == 3 && game.number(board, "phaseStep") > 0);
        assertEquals(3, game.number(board, "rank"));
        assertTrue(String.join(" ", Game.texts(game.get("GameScreen", "textLines"))).contains(game.string(100)));
    }

    @Test
    public void gameOverEntersANamedScore() throws Exception {
        gameOver(700);
        // Phase 5, step 2 is the name editor, reached because 700 beats the table's last score of
        // 500.
        Game.await("the name editor", () -> game.number(board, "phase") == 5 && game.number(board, "phaseStep") == 2);
        // These keys change at least one letter, so the name differs from the default ААААААА.
        game.tap(Game.DOWN, Game.RIGHT, Game.UP);
        String name = String.valueOf(game.get("GameScreen", "nameText"));
        assertNotEquals("ААААААА", name);
        game.tap(Game.FIRE);
        game.awaitScreen(2);
        int[] scores = (int[]) game.get("MainCanvas", "scores");
        // 700 takes place 9, below the 1000 at place 8, and the 500 that was last drops off.
        assertEquals(1000, scores[8]);
        assertEquals(700, scores[9]);
        assertEquals(name, ((String[]) game.get("MainCanvas", "scoreNames"))[9]);
    }

    @Test
    public void gameOverBelowTheTableEntersNothing() throws Exception {
        gameOver(100);
        // Step 3 comes without a name editor, and the table keeps 1000 and 500 in its last two
        // places.
        Game.await("the game over", () -> game.number(board, "phase") == 5 && game.number(board, "phaseStep") == 3);
        game.tap(Game.FIRE);
        game.awaitScreen(2);
        assertEquals(500, ((int[]) game.get("MainCanvas", "scores"))[9]);
        assertEquals(1000, ((int[]) game.get("MainCanvas", "scores"))[8]);
    }

    @Test
    public void saveAndContinueOrStartOver() throws Exception {
        // Balance 1234, lives 2 and row 1's first kart at x 1234 are marked values, so the resumed
        // round can be recognised by them.
        game.set(board, "balance", 1234);
        game.set(board, "lives", 2);
        game.clearTrack();
        game.set(kart(1, 0), "posX", 1234 << 16);
        // SOFT_RIGHT during play returns to the menu with the round saved, which sets
        // hasSavedGame.
        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(2);
        int time = game.number(board, "timeLeft");
        assertEquals(true, game.get("MainCanvas", "hasSavedGame"));
        game.choose(0);
        game.awaitScreen(4);
        // On screen 4, FIRE on the first entry continues the saved round; the second entry below
        // leads to screen 22, where FIRE starts over with balance 0 and 3 lives and clears
        // hasSavedGame.
        game.tap(Game.FIRE);
        game.awaitScreen(3);
        Game.await("the saved round", () -> game.board() != board && game.board() != null && scene() != null
                && game.number(game.board(), "balance") == 1234);
        Object resumed = game.board();
        assertEquals(2, game.number(resumed, "phase"));
        assertEquals(2, game.number(resumed, "lives"));
        // The resumed clock may have run a little but must stay within 2000 below the value read
        // on leaving.
        assertTrue(game.number(resumed, "timeLeft") <= time && game.number(resumed, "timeLeft") > time - 2000);
        assertEquals(1234, game.call(kart(1, 0), "getPosX"));

        game.tap(Game.SOFT_RIGHT);
        game.awaitScreen(2);
        game.choose(0);
        game.awaitScreen(4);
        game.choose(1);
        game.awaitScreen(22);
        game.tap(Game.FIRE);
        Game.await("a new round", () -> game.board() != resumed && game.board() != null && game.number(game.board(), "phase") == 1);
        assertEquals(0, game.number(game.board(), "balance"));
        assertEquals(3, game.number(game.board(), "lives"));
        assertEquals(false, game.get("MainCanvas", "hasSavedGame"));
    }

    @Test
    public void pauseKeepsTheRound() throws Exception {
        Display display = Display.getDisplay((MIDlet) game.get("GMidlet", "instance"));
        Object canvas = game.canvas();
        // Showing another displayable hides the canvas, which raises the overlay and saves the
        // round.
        display.setCurrent(new Form("call"));
        Game.await("the pause overlay", () -> (Boolean) game.get("MainCanvas", "hidden") && (Boolean) game.get(board, "saved"));
        // The canvas is back, but the overlay still holds the clock until a key wakes the game.
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        int time = game.number(board, "timeLeft");
        Thread.sleep(300);
        assertEquals(time, game.number(board, "timeLeft"));
        game.wake();
        Game.await("the round to go on", () -> game.number(board, "timeLeft") < time);

        // pauseApp sets canvas.paused, and the clock stands still while it is set.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(true, game.get(canvas, "paused"));
        int paused = game.number(board, "timeLeft");
        Thread.sleep(300);
        assertEquals(paused, game.number(board, "timeLeft"));
        // MicroEmulator follows startApp's setCurrent of the shown canvas with a hideNotify, so the
        // overlay is up again and the canvas must be shown once more before a key resumes the round.
        MIDletBridge.getMIDletAccess().startApp();
        Game.await("the pause overlay", () -> (Boolean) game.get("MainCanvas", "hidden"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        // paused clears only once the canvas is shown again.
        Game.await("the canvas shown", () -> !(Boolean) game.get(canvas, "paused"));
        game.wake();
        Game.await("the round to go on", () -> game.number(board, "timeLeft") < paused);
    }
}
