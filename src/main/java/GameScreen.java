/*
 * Runs one play session as a phase machine: 0 loading, 1 task briefing, 2 driving, 3 round
 * results, 4 shop, and 5 final score with name entry. paint and handleKeys both switch on phase,
 * and each phase uses phaseStep 0 to set itself up once before later steps animate it or read
 * keys. Money, rank, lives, energy and the round clock live in this object, while images, fonts,
 * the scene and wrapped text lines are static, so they are shared and survive until releaseImages
 * clears them. saveState writes the session into MainCanvas.savedGame, and loadState reads it back
 * in the same field order when loading resumes a saved game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
    public static MainCanvas gameCanvas = null;
    public static GameScene scene = null;
    /**
     * Selects the handler in paint and handleKeys: 0 loading, 1 task, 2 play, 3 results, 4 shop, 5
     * name entry; any other value draws and does nothing.
     */
    public int phase = 0;
    public int phaseStep = 0;
    /**
     * Set by pause and cleared by resume; while true, handleKeys ignores all input and a second
     * pause does not save again.
     */
    public boolean saved = false;
    public static BitmapFont messageText = null;
    public static BitmapFont scoreText = null;
    public static BitmapFont rankLabel = null;
    public static BitmapFont namePrompt = null;
    public static BitmapFont nameText = null;
    public static Random random = new Random();
    public int level = 0;
    public int balance = 0;
    public int startBalance = 0;
    /**
     * Lost one at a time by drainEnergy; reaching zero ends the game.
     */
    public int lives = 3;
    /**
     * Kept in 0..100 by addEnergy and drainEnergy; the HUD draws one star per full 20, so 100
     * shows five stars and 39 shows one.
     */
    public int energy = 100;
    /**
     * Index into thresholds and into the 14 frames of the rank image; it only rises after a good
     * round and can drop after a failed task.
     */
    public int rank = 0;
    /**
     * Difficulty copied from MainCanvas; it indexes timeLimits and scales rewards and losses in
     * applyWin and applyLoss.
     */
    public int tier = 0;
    public static BitmapFont balanceText = new BitmapFont("", 1);
    static final int energyLoss[] = {
            25, 30, 50
    };
    static final int energyGain[] = {
            50, 30, 25
    };
    /**
     * Round length in milliseconds per tier; 160000 shows as 02:40 on the clock.
     */
    static final int timeLimits[] = {
            160000, 140000, 120000
    };
    int timeLeft = 0;
    public static BitmapFont clockText = new BitmapFont("00:00", 0);
    static Image spinnerImage;
    static Image wheelImage;
    static Image symbolImage;
    static Image markerImage;
    static Image coinImage;
    static Image heartImage;
    static Image starImage;
    static Image rankImage;
    static Image hintImage;
    /**
     * 1 when the last results screen raised the rank, which makes paintResults draw the new rank
     * badge; otherwise 0.
     */
    static int rankRaised = 0;
    /**
     * Wrapped message lines shared by the task and results screens; setLines rebuilds them and
     * paintLines draws them.
     */
    static BitmapFont textLines[] = null;
    static int lineStart = 0;
    /**
     * Number of lines that fit, worked out on the first paintLines call after setLines and then
     * kept.
     */
    static int visibleLines = 0;
    /**
     * Index of the shop item bought for the coming round, or -1 for none; it indexes costs and
     * buttonImages and picks the bonus in the slot and in applyWin.
     */
    int selected = -1;
    /**
     * Prices in the same order as buttonImages, so the first item costs the most.
     */
    static final int costs[] = {
            1500, 1000, 600, 300
    };
    static Image buttonImages[] = {
            null, null, null, null
    };
    BitmapFont titleText = null;
    BitmapFont detailText = null;
    BitmapFont warningText = null;
    BitmapFont taskText = null;
    /**
     * 0 means a plain briefing with no goal, 1 a ride count with a given kart, 2 a money target
     * for the round.
     */
    int taskKind = 0;
    int taskKart = 0;
    int taskRides = 0;
    int taskMoney = 0;
    int slideY = 0;
    int letterIndex[] = {
            0, 0, 0, 0, 0, 0, 0
    };
    char letters[] = new char[letterIndex.length];
    int cursor = 0;
    int repeatTimer = 0;
    int repeatRate = 1;
    boolean noRecord = true;
    /**
     * Money the balance must pass before the rank can rise from each index; rank r compares
     * against thresholds[r].
     */
    static final int thresholds[] = {
            1000, 2000, 3500, 5000, 7500, 10000, 14000, 19000, 25000, 32000, 40000, 50000, 65000, 80000
    };
    /**
     * Balance needed to reach each level: 0, 7500, 25000 and 50000, taken from thresholds.
     */
    static final int levelMoney[] = {
            0, thresholds[4], thresholds[8], thresholds[11]
    };
    /**
     * Highest rank reachable on each level; results only raise the level once rank is at least
     * this value.
     */
    static final int maxRank[] = {
            5, 8, 11, 13
    };
    /**
     * Start rows of the three frames in the spinner strip; the frame at scrollIndex runs from
     * entry i to entry i+1, giving heights 17, 13 and 17.
     */
    static final int scrollOffsets[] = {
            0, 17, 30, 47
    };
    /**
     * Which of the 10 symbols the slot wheel shows; the player must press the matching digit key.
     */
    int reelStop = 0;
    int symbolHeight = 0;
    int symbolWidth = 0;
    int scrollIndex = 0;
    int scrollTimer = 0;
    /**
     * Slot state: 0 restart, 1 reel moving left awaiting a key, 2 correct key, 3 wrong key or
     * miss, 4 pay out.
     */
    int spinPhase = 0;
    int phaseTime = 0;
    int spinSpeed = 0;
    int reelX = 0;
    int spinTimer = 0;
    int payout = 0;
    BitmapFont payoutText = null;
    BitmapFont keyText = null;

    /**
     * Fields above already hold their starting values; this call only formats the zero balance
     * into balanceText and refreshes the task counter.
     */
    public GameScreen(MainCanvas canvas) {
        taskText = new BitmapFont("", 0);
        gameCanvas = canvas;
        phase = 0;
        phaseStep = 0;
        saved = false;
        setBalance(balance);
        timeLeft = 0;
        rankRaised = 0;
        warningText = new BitmapFont(StringTable.strings[31], 0);
        refreshTask();
        // The tier is read last, so the constructor itself never uses a tier other than its
        // initial 0.
        tier = MainCanvas.difficulty;
    }

    /**
     * Moving to phase 4 opens the shop, whose step 0 then picks the first item.
     */
    private void endRound() {
        phase = 4;
        phaseStep = 0;
    }

    /**
     * Records the balance at the round start so results and the money task can measure only what
     * was earned this round, then restarts the clock and goes back to loading.
     */
    private void startNewRound() {
        startBalance = balance;
        setBalance(balance);
        timeLeft = timeLimits[tier];
        updateClock(0);
        phase = 0;
        phaseStep = 0;
    }

    /**
     * Subtracts elapsed milliseconds and, when time runs out, clamps to zero and jumps to the
     * results phase; the text is then rebuilt, e.g. 95000 ms gives 95 s, minutes "01" and seconds
     * "35", shown as 01:35.
     */
    private void updateClock(int delta) {
        timeLeft -= delta;
        if (timeLeft < 0) {
            timeLeft = 0;
            phase = 3;
            phaseStep = 0;
        }
        int seconds = timeLeft / 1000;
        // A single leading zero is always added to the minutes; the seconds get one only when they
        // have a single digit.
        String minutes = (new StringBuffer()).append("0").append(seconds / 60).toString();
        String secs = (new StringBuffer()).append("").append(seconds % 60).toString();
        if (secs.length() < 2) {
            secs = (new StringBuffer()).append("0").append(secs).toString();
        }
        clockText.setText((new StringBuffer()).append(minutes).append(":").append(secs).toString());
    }

    /**
     * Stores the balance, pads its digits with leading zeros to at least seven characters, so 1500
     * becomes 0001500, and updates the task counter, which depends on the balance for money tasks.
     */
    public final void setBalance(int amount) {
        balance = amount;
        String s = (new StringBuffer()).append("").append(balance).toString();
        for (; s.length() < 7; s = (new StringBuffer()).append("0").append(s).toString()) ;
        balanceText.setText(s);
        refreshTask();
    }

    /**
     * Builds the HUD goal counter: the rides left for a ride task, or the money still missing for
     * a money task, e.g. target 900 with 400 earned shows 500; a met goal or a plain task gives an
     * empty string, which the HUD skips.
     */
    final void refreshTask() {
        String s = "";
        switch (taskKind) {
            case 1:
                if (taskRides > 0) {
                    s = (new StringBuffer()).append("").append(taskRides).toString();
                }
                break;

            case 2:
                if (taskMoney > balance - startBalance) {
                    s = (new StringBuffer()).append("").append(taskMoney - (balance - startBalance)).toString();
                }
                break;
        }
        // The constructor calls setBalance before it creates taskText, so this guard covers that
        // first call.
        if (taskText != null)
            taskText.setText(s);
    }

    public final void pause() {
        if (!saved) {
            saveState();
            saved = true;
        }
    }

    public final void resume() {
        saved = false;
    }

    /**
     * Each phase has its own painter; phases outside 0..5 draw nothing.
     */
    public final void paint(Graphics g) {
        switch (phase) {
            default:
                break;

            case 0:
                paintLoading(g);
                break;

            case 1:
                paintTask(g);
                break;

            case 2:
                paintPlay(g);
                break;

            case 3:
                paintResults(g);
                break;

            case 4:
                paintShop(g);
                break;

            case 5:
                paintNameEntry(g);
                break;
        }
    }

    /**
     * delta is elapsed time in milliseconds, keys the held key bits, pressed and released the bits
     * that changed this tick.
     */
    public final void handleKeys(int delta, int keys, int pressed, int released) {
        if (saved) return;
        switch (phase) {
            default:
                break;

            case 0:
                updateLoading(pressed);
                break;

            case 1:
                updateTask(pressed);
                break;

            case 2:
                updatePlay(delta, keys, pressed, released);
                break;

            case 3:
                updateResults(delta, pressed);
                break;

            case 4:
                updateShop(pressed);
                break;

            case 5:
                updateNameEntry(delta, keys, pressed);
                break;
        }
    }

    /**
     * Clears the whole 176 by 208 screen to the band colour, and shows the loading message only
     * after updateLoading has created it in step 0.
     */
    private final void paintLoading(Graphics graphics) {
        graphics.setColor(0x118f00);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        if (phaseStep == 0) return;
        if (messageText != null)
            messageText.drawText(graphics, 88, 104, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Step 0 creates the message, step 1 either resumes a saved game or prepares a new level, and
     * step 2 moves to the task briefing; the key bit 0x20 leaves to the menu at any step.
     */
    private void updateLoading(int pressed) {
        if (phaseStep == 0) {
            messageText = new BitmapFont(StringTable.strings[44], 0);
            MainCanvas.setSoftKeys(null, StringTable.strings[15]);
            phaseStep++;
            return;
        }
        if (phaseStep == 1) {
            timeLeft = timeLimits[tier];
            // A negative level here means a saved game is being resumed; loadState restores phase
            // and phaseStep from the save, so the session continues where it was stored instead of
            // going on to step 2.
            if (MainCanvas.level < 0) {
                reloadResources();
                MainCanvas.setSoftKeys(null, StringTable.strings[25]);
                return;
            }
            prepareScreen();
            phaseStep++;
        } else
        if (phaseStep == 2) {
            phase = 1;
            phaseStep = 0;
            MainCanvas.setSoftKeys(null, StringTable.strings[25]);
        }
        if ((pressed & 0x20) != 0) {
            releaseImages();
            gameCanvas.backToMenu();
        }
    }

    /**
     * Writes every session field as an int into a byte array kept in MainCanvas.savedGame;
     * loadState reads them back in exactly this order, so a field added to one method must be
     * added at the same place in the other.
     */
    private void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(level);
            out.writeInt(tier);
            out.writeInt(balance);
            out.writeInt(startBalance);
            out.writeInt(lives);
            out.writeInt(energy);
            out.writeInt(rank);
            out.writeInt(rankRaised);
            out.writeInt(timeLeft);
            out.writeInt(selected);
            out.writeInt(phase);
            out.writeInt(phaseStep);
            // The scene writes its own state between the session header and the task fields.
            if (scene != null)
                scene.save(out);
            out.writeInt(taskKind);
            out.writeInt(taskKart);
            out.writeInt(taskRides);
            out.writeInt(taskMoney);
            out.writeInt(reelStop);
            out.writeInt(symbolHeight);
            out.writeInt(symbolWidth);
            out.writeInt(scrollIndex);
            out.writeInt(scrollTimer);
            out.writeInt(spinPhase);
            out.writeInt(phaseTime);
            out.writeInt(spinSpeed);
            out.writeInt(reelX);
            out.writeInt(spinTimer);
            out.writeInt(payout);
            // The slot texts are rebuilt from the saved payout and symbol so they match the stored
            // values.
            if (payoutText == null)
                payoutText = new BitmapFont("", 1);
            if (keyText == null)
                keyText = new BitmapFont("", 0);
            payoutText.setText((new StringBuffer()).append("").append(payout).toString());
            keyText.setText(StringTable.strings[61 + reelStop]);
            MainCanvas.savedGame = bytes.toByteArray();
            out.close();
            return;
        } catch (Exception exception) {
            // A failed write is only printed, and MainCanvas.savedGame keeps whatever it held
            // before.
            System.out.println((new StringBuffer()).append("E:saveParams").append(exception.getMessage()).toString());
        }
    }

    /**
     * Reads the fields in the order saveState wrote them and builds a new scene from the same
     * stream, then pushes the level to MainCanvas and rebuilds the balance, slot and task texts
     * from the restored values.
     */
    private void loadState() {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(MainCanvas.savedGame);
            DataInputStream in = new DataInputStream(bytes);
            level = in.readInt();
            tier = in.readInt();
            balance = in.readInt();
            startBalance = in.readInt();
            lives = in.readInt();
            energy = in.readInt();
            rank = in.readInt();
            rankRaised = in.readInt();
            timeLeft = in.readInt();
            selected = in.readInt();
            phase = in.readInt();
            phaseStep = in.readInt();
            scene = new GameScene(this, in);
            taskKind = in.readInt();
            taskKart = in.readInt();
            taskRides = in.readInt();
            taskMoney = in.readInt();
            reelStop = in.readInt();
            symbolHeight = in.readInt();
            symbolWidth = in.readInt();
            scrollIndex = in.readInt();
            scrollTimer = in.readInt();
            spinPhase = in.readInt();
            phaseTime = in.readInt();
            spinSpeed = in.readInt();
            reelX = in.readInt();
            spinTimer = in.readInt();
            payout = in.readInt();
            // This makes MainCanvas.level non-negative again for any saved level of zero or more,
            // so the next loading pass no longer takes the resume branch.
            MainCanvas.level = level;
            setBalance(balance);
            if (payoutText == null)
                payoutText = new BitmapFont("", 1);
            if (keyText == null)
                keyText = new BitmapFont("", 0);
            payoutText.setText((new StringBuffer()).append("").append(payout).toString());
            keyText.setText(StringTable.strings[61 + reelStop]);
            refreshTask();
            in.close();
            return;
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("E:loadParams").append(exception.getMessage()).toString());
        }
    }

    /**
     * Loads each image only while its field is null, so repeated calls reuse what is already
     * loaded; the rank strip is shared from MainCanvas rather than loaded here.
     */
    private static void loadImages() {
        if (spinnerImage == null)
            spinnerImage = MainCanvas.loadImage(14873, 603, 2);
        if (wheelImage == null)
            wheelImage = MainCanvas.loadImage(15476, 334, 2);
        if (symbolImage == null)
            symbolImage = MainCanvas.loadImage(15810, 168, 2);
        if (markerImage == null)
            markerImage = MainCanvas.loadImage(15978, 379, 2);
        if (coinImage == null)
            coinImage = MainCanvas.loadImage(16357, 401, 2);
        if (heartImage == null)
            heartImage = MainCanvas.loadImage(16758, 429, 2);
        if (starImage == null)
            starImage = MainCanvas.loadImage(17187, 155, 2);
        if (rankImage == null)
            rankImage = MainCanvas.rankImage;
        if (hintImage == null)
            hintImage = MainCanvas.loadImage(17342, 514, 2);
        if (buttonImages[0] == null)
            buttonImages[0] = MainCanvas.loadImage(17856, 200, 2);
        if (buttonImages[1] == null)
            buttonImages[1] = MainCanvas.loadImage(18056, 254, 2);
        if (buttonImages[2] == null)
            buttonImages[2] = MainCanvas.loadImage(18310, 203, 2);
        if (buttonImages[3] == null)
            buttonImages[3] = MainCanvas.loadImage(18513, 292, 2);
    }

    private void reloadResources() {
        loadImages();
        loadState();
    }

    /**
     * The first call creates the scene; later calls rebuild the map when MainCanvas has moved to a
     * new level, or only reset the player on the same level.
     */
    private void prepareScreen() {
        loadImages();
        if (scene == null) {
            scene = new GameScene(this, null);
            return;
        }
        if (level != MainCanvas.level) {
            level = MainCanvas.level;
            scene.buildLevel();
        } else {
            scene.resetPlayer();
        }
    }

    /**
     * The band fits the wrapped lines plus one spare line, or three lines if none exist; a ride
     * task adds room below the text for the kart picture.
     */
    private void paintTask(Graphics g) {
        if (scene != null)
            scene.paint(g);
        int top = BitmapFont.getLineHeightOf(0) / 2;
        int h = BitmapFont.getLineHeightOf(0) * (textLines != null ? textLines.length : 3) + BitmapFont.getLineHeightOf(0);
        if (taskKind == 1) {
            fillBand(g, top, h + (Kart.getFrameHeight(taskKart) + 2));
            // Anchor 17 is TOP with HCENTER, so each line is centred on x 88.
            paintLines(g, 88, top, top + h + 1, 17);
            Kart.drawImage(g, 88, top + h, taskKart);
        } else {
            fillBand(g, top, h);
            paintLines(g, 88, top, h, 17);
        }
    }

    /**
     * Step 0 rolls a task kind from 0 to 2 and writes its briefing; bits in 0x1090 start driving,
     * and 0x20 leaves to the menu.
     */
    private void updateTask(int pressed) {
        if (phaseStep == 0) {
            MainCanvas.setSoftKeys(StringTable.strings[22], StringTable.strings[25]);
            phaseStep++;
            taskKind = Math.abs(random.nextInt() % 3);
            switch (taskKind) {
                case 1:
                    // The kart is chosen only from the karts allowed on the current level.
                    taskKart = Kart.imgAllow[level][Math.abs(random.nextInt()) % (Kart.imgAllow[level]).length];
                    // Asks for 2 to 4 rides.
                    taskRides = 2 + Math.abs(random.nextInt() % 3);
                    refreshTask();
                    setLines((new StringBuffer()).append(StringTable.strings[113]).append("\n").append(StringTable.strings[119]).append(" ").append(taskRides).append(" ").append(StringTable.strings[120 + taskKart]).append(".").toString(), 174);
                    break;

                case 2:
                    // Target grows with rank: a roll of 2 at rank 3 gives 500 + 400 + 300 = 1200.
                    taskMoney = 500 + Math.abs(random.nextInt() % 5) * 200 + rank * 100;
                    refreshTask();
                    setLines((new StringBuffer()).append(StringTable.strings[113]).append("\n").append(StringTable.strings[118]).append(" ").append(taskMoney).append(".").toString(), 174);
                    break;

                default:
                    taskKart = taskRides = taskMoney = 0;
                    refreshTask();
                    // A plain briefing shows one of ten strings starting at index 103.
                    setLines(StringTable.strings[103 + Math.abs(random.nextInt() % 10)], 174);
                    break;
            }
        }
        if ((pressed & 0x1090) != 0) {
            phaseStep = 0;
            phase = 2;
        }
        if ((pressed & 0x20) != 0) {
            releaseImages();
            gameCanvas.backToMenu();
        }
    }

    /**
     * Fills a full-width band of the given height and draws a 2-pixel lighter line just above and
     * just below it.
     */
    private static void fillBand(Graphics g, int y, int height) {
        g.setColor(0x118f00);
        g.fillRect(0, y, 176, height);
        g.setColor(0x24ff00);
        g.fillRect(0, y - 2, 176, 2);
        g.fillRect(0, y + height, 176, 2);
    }

    /**
     * Step 0 judges the round once, changing balance, rank or level and building the message; step
     * 1 slides the band open; bits in 0x1090 go to the shop and 0x20 leaves to the menu.
     */
    private void updateResults(int delta, int pressed) {
        if (phaseStep == 0) {
            MainCanvas.setSoftKeys(StringTable.strings[22], null);
            String s = "";
            messageText = new BitmapFont(StringTable.strings[72], 0);
            rankRaised = 0;
            // Money made during this round only, since startBalance was set when the round began.
            int earned = balance - startBalance;
            int variant = Math.abs(random.nextInt() % 3);
            boolean taskDone = true;
            switch (taskKind) {
                case 1:
                    if (taskRides > 0)
                        taskDone = false;
                    else
                        s = (new StringBuffer()).append(s).append(StringTable.strings[117]).append("\n").toString();
                    break;

                case 2:
                    // A missed money target removes everything gained this round; a met one takes
                    // the target amount out of the balance.
                    if (earned < taskMoney) {
                        taskDone = false;
                        balance = startBalance;
                    } else {
                        balance -= taskMoney;
                        s = (new StringBuffer()).append(s).append(StringTable.strings[117]).append("\n").toString();
                    }
                    break;
            }
            // Level up needs a finished task, a level below 3, a balance above the next level's
            // money and a rank at that level's cap, e.g. level 0 with 8000 and rank 5 moves to
            // level 1.
            if (taskDone && MainCanvas.level < 3 && balance > levelMoney[MainCanvas.level + 1] && rank >= maxRank[level]) {
                rankRaised = 0;
                MainCanvas.level++;
                s = (new StringBuffer()).append(s).append(StringTable.strings[102]).toString();
            } else
            if (!taskDone) {
                s = (new StringBuffer()).append(s).append(StringTable.strings[114 + Math.abs(random.nextInt() % 3)]).toString();
                rankRaised = 0;
                // Failing a task costs one rank about one time in three.
                if (rank > 0 && Math.abs(random.nextInt() % 3) == 0) {
                    s = (new StringBuffer()).append(s).append("\n").append(StringTable.strings[101]).toString();
                    rank--;
                }
            } else
            if (earned <= 1000) {
                rankRaised = 0;
                s = (new StringBuffer()).append(s).append(StringTable.strings[78 + variant]).toString();
            } else
            if (earned <= 2000) {
                rankRaised = 0;
                s = (new StringBuffer()).append(s).append(StringTable.strings[81 + variant]).toString();
            } else
            if (earned <= 3000) {
                s = (new StringBuffer()).append(s).append(StringTable.strings[84 + variant]).toString();
                // Earnings from 2001 to 3000 raise the rank only if the balance is also above the
                // next threshold and the rank is below 12.
                if (rank < maxRank[level] && balance > thresholds[rank] && rank < thresholds.length - 2 && balance > thresholds[rank + 1]) {
                    rankRaised = 1;
                    rank++;
                    s = (new StringBuffer()).append(s).append("\n").append(StringTable.strings[100]).toString();
                }
            } else
            if (earned <= 5000) {
                s = (new StringBuffer()).append(s).append(StringTable.strings[87 + variant]).toString();
                // Earnings from 3001 to 5000 raise the rank when below the level cap and the
                // balance passes the current threshold.
                if (rank < maxRank[level] && balance > thresholds[rank]) {
                    rankRaised = 1;
                    rank++;
                    s = (new StringBuffer()).append(s).append("\n").append(StringTable.strings[100]).toString();
                }
            } else {
                s = (new StringBuffer()).append(s).append(StringTable.strings[90 + variant]).toString();
                if (rank <= maxRank[level] && level < 3 && balance > thresholds[rank]) {
                    rankRaised = 1;
                    rank++;
                    s = (new StringBuffer()).append(s).append("\n").append(StringTable.strings[100]).toString();
                }
            }
            // Lines are wrapped to the width left beside the hint picture.
            setLines(s, 176 - hintImage.getWidth());
            slideY = 0;
            phaseStep++;
            return;
        }
        if (phaseStep == 1) {
            // While the band opens it grows by the elapsed milliseconds each tick, so it reaches
            // full screen height of 208 in about 0.2 seconds.
            MainCanvas.repaintNeeded = true;
            slideY += delta;
            if (slideY >= 208) {
                slideY = 208;
                phaseStep++;
            }
        }
        if ((pressed & 0x1090) != 0)
            endRound();
        if ((pressed & 0x20) != 0) {
            releaseImages();
            gameCanvas.backToMenu();
        }
    }

    /**
     * The band grows from the screen middle: slideY 100 puts its top at 55 with height 98; text
     * appears only after the band has fully opened.
     */
    private void paintResults(Graphics graphics) {
        if (phaseStep < 1) {
            paintPlay(graphics);
        }
        int i = 104 - (slideY / 2) + 1;
        fillBand(graphics, i, slideY - 2);
        if (phaseStep <= 1) return;
        i += messageText.getLineHeight() / 2;
        messageText.drawText(graphics, 88, i, Graphics.TOP | Graphics.HCENTER);
        i += messageText.getLineHeight();
        graphics.drawImage(hintImage, 2, i, Graphics.TOP | Graphics.LEFT);
        // Anchor 20 is TOP with LEFT, so lines start right of the hint picture.
        paintLines(graphics, 4 + hintImage.getWidth(), i, 104, 20);
        if (rankRaised == 1) {
            paintRank(graphics, 88 - rankImage.getWidth() / 2, 104);
        }
    }

    /**
     * Draws the title, current money, a row of four item buttons with a frame on the selected one,
     * its name and cost, and a red warning bar when the money does not cover that cost.
     */
    private final void paintShop(Graphics g) {
        if (phaseStep == 0) return;
        fillBand(g, 1, 206);
        titleText.drawText(g, 88, 2, Graphics.TOP | Graphics.HCENTER);
        int h = (buttonImages[2]).getHeight() * 3 / 2;
        int w = (buttonImages[0]).getWidth() * 3 / 2;
        int y = 2 + titleText.getLineHeight();
        // Each cell is 1.5 times a button width, so four cells span 4w and starting at 88 minus 2w
        // centres the row.
        int x = 88 - 2 * w;
        scoreText.drawText(g, 88, y, Graphics.TOP | Graphics.HCENTER);
        y += scoreText.getLineHeight();
        for(int i = 0; i < buttonImages.length; i++) {
            g.drawImage(buttonImages[i], x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
            if(i == selected) {
                g.setColor(0x24ff00);
                g.drawRect(x, y, w, h);
            }
            x += w;
        }

        y += titleText.getLineHeight() / 4 + h;
        detailText.drawText(g, 88, y, Graphics.TOP | Graphics.HCENTER);
        if(balance < costs[selected]) {
            y = (208 + y - detailText.getLineHeight()) / 2;
            g.setColor(0xcb0000);
            g.fillRect(0, y, 176, warningText.getLineHeight());
            g.setColor(0x24ff00);
            g.drawRect(-1, y, 177, warningText.getLineHeight());
            warningText.drawText(g, 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * phaseStep 777 means a slot bonus is active, so its panel is drawn over the scene and HUD.
     */
    private final void paintPlay(Graphics g) {
        if (scene != null)
            scene.paint(g);
        paintHud(g);
        if (phaseStep == 777)
            paintSlot(g);
    }

    /**
     * Money sits top left beside the coin, hearts and energy stars run leftwards from the right
     * edge, and the clock is centred at the bottom.
     */
    private final void paintHud(Graphics g) {
        g.drawImage(coinImage, 1, 1, Graphics.TOP | Graphics.LEFT);
        balanceText.drawText(g, 1 + coinImage.getWidth() / 2, 1 + (coinImage.getHeight() - balanceText.getLineHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int x = 175;
        int y = 0;
        for (int i = 0; i < lives; i++) {
            g.drawImage(heartImage, x, 1, Graphics.TOP | Graphics.RIGHT);
            // Each heart steps two thirds of its width, so the hearts overlap.
            x -= heartImage.getWidth() * 2 / 3;
        }
        x = 175;
        y = 1 + heartImage.getHeight() + 1;
        for (int j = 0; j < energy / 20; j++) {
            g.drawImage(starImage, x, y, Graphics.TOP | Graphics.RIGHT);
            x -= starImage.getWidth() - 1;
        }
        if (taskText != null && taskText.getLength() > 0)
            taskText.drawText(g, 175, y + 1, Graphics.TOP | Graphics.RIGHT);
        paintRank(g, coinImage.getWidth() / 2, 1 + coinImage.getHeight());
        clockText.drawText(g, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        // The bought item, if any, is shown top centre for the whole round.
        if(selected >= 0)
            g.drawImage(buttonImages[selected], 88, 1, Graphics.TOP | Graphics.HCENTER);
    }

    private final void paintRank(Graphics graphics, int x, int y) {
        // The strip holds 14 frames stacked vertically; show the one for the current rank
        int frameHeight = rankImage.getHeight() / 14;
        // The clip limits drawing to one frame, and shifting the strip up by rank frames brings
        // that frame into the clip.
        graphics.setClip(x, y, rankImage.getWidth(), frameHeight);
        graphics.drawImage(rankImage, x, y - frameHeight * rank, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Step 0 resets the seven letters, step 1 slides the band open and checks for a high score,
     * step 2 edits the name; bits in 0x1090 store the score if it qualifies and return to the
     * menu.
     */
    private void updateNameEntry(int delta, int keys, int pressed) {
        if(phaseStep == 0) {
            MainCanvas.setSoftKeys(StringTable.strings[22], null);
            messageText = new BitmapFont(StringTable.strings[71], 0);
            scoreText = new BitmapFont(StringTable.strings[73], 0);
            rankLabel = new BitmapFont(StringTable.strings[74], 0);
            cursor = 0;
            for(int i1 = 0; i1 < letterIndex.length; i1++) {
                letterIndex[i1] = 0;
                letters[i1] = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ01234567890-. ".charAt(letterIndex[i1]);
            }

            namePrompt = new BitmapFont(StringTable.strings[75], 0);
            nameText = new BitmapFont(new String(letters), 0);
            slideY = 0;
            phaseStep++;
            return;
        }
        if(phaseStep == 1) {
            MainCanvas.repaintNeeded = true;
            slideY += delta;
            if(slideY >= 208) {
                slideY = 208;
                phaseStep++;
                // When the lowest stored score is at least the balance, no score is stored, and
                // editing is skipped by jumping past step 2.
                noRecord = MainCanvas.lowestScore() >= balance;
                if(noRecord)
                    phaseStep++;
            }
        }
        if(phaseStep == 2) {
            boolean left = false;
            boolean right = false;
            boolean up = false;
            boolean down = false;
            // Each direction is read from a pair of key bits.
            left = (pressed & 0x804) != 0;
            right = (pressed & 0x2008) != 0;
            up = (pressed & 0x201) != 0;
            down = (pressed & 0x8002) != 0;
            if(!left && !right && !up && !down) {
                // Key auto-repeat: held keys fire again when the timer runs out, faster each time
                if(repeatTimer < 0) {
                    left = (keys & 0x804) != 0;
                    right = (keys & 0x2008) != 0;
                    up = (keys & 0x201) != 0;
                    down = (keys & 0x8002) != 0;
                    if(!left && !right && !up && !down) {
                        repeatTimer = 500;
                    } else {
                        // Each repeat while held raises the rate, up to 10, so repeats come
                        // faster: at rate 1 with 50 ms ticks a repeat needs 10 ticks, at rate 10
                        // one tick.
                        repeatTimer = 500;
                        if(repeatRate < 10)
                            repeatRate++;
                    }
                } else {
                    repeatTimer -= delta * repeatRate;
                }
            } else {
                // A fresh press resets both the delay and the speed-up.
                repeatTimer = 500;
                repeatRate = 1;
            }
            // Left and right move the cursor and wrap between the first and last of the seven
            // slots.
            if(left) {
                cursor--;
                if(cursor < 0)
                    cursor = letterIndex.length - 1;
            }
            if(right) {
                cursor++;
                if(cursor > letterIndex.length - 1)
                    cursor = 0;
            }
            // Up and down step through the character set and wrap between its first and last
            // entries.
            if(up) {
                letterIndex[cursor]--;
                if(letterIndex[cursor] < 0)
                    letterIndex[cursor] = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ01234567890-. ".length() - 1;
                letters[cursor] = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ01234567890-. ".charAt(letterIndex[cursor]);
                nameText.setText(new String(letters));
                repeatTimer = 500;
            }
            if(down) {
                letterIndex[cursor]++;
                if(letterIndex[cursor] > "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ01234567890-. ".length() - 1)
                    letterIndex[cursor] = 0;
                letters[cursor] = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ01234567890-. ".charAt(letterIndex[cursor]);
                nameText.setText(new String(letters));
                repeatTimer = 500;
            }
            MainCanvas.repaintNeeded = true;
        }
        // The saved game flag is cleared here because the session has ended and cannot be resumed.
        if((pressed & 0x1090) != 0) {
            if(!noRecord)
                MainCanvas.insertScore(balance, rank, nameText.toString());
            MainCanvas.hasSavedGame = false;
            MainCanvas.saveParams();
            releaseImages();
            gameCanvas.backToMenu();
        }
    }

    /**
     * Uses the same opening band as the results screen, then shows five stars, the score and the
     * rank frame, and below them either a heart when no score is stored or the name with the
     * cursor slot highlighted.
     */
    private final void paintNameEntry(Graphics g) {
        if (phaseStep < 1) {
            paintPlay(g);
        }
        int y = 104 - slideY / 2 + 1;
        fillBand(g, y, slideY - 2);
        if (phaseStep <= 1) return;
        y += messageText.getLineHeight() / 2;
        messageText.drawText(g, 88, y, Graphics.TOP | Graphics.HCENTER);
        y += messageText.getLineHeight() + 1;
        int x = (176 - (starImage.getWidth() - 1) * 5) / 2;
        for (int i = 0; i < 5; i++) {
            g.drawImage(starImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += starImage.getWidth() - 1;
        }
        y += starImage.getHeight();
        y += messageText.getLineHeight() * 3 / 2;
        scoreText.drawText(g, 83, y, Graphics.BOTTOM | Graphics.RIGHT);
        balanceText.drawText(g, 93, y, Graphics.BOTTOM | Graphics.LEFT);
        y += messageText.getLineHeight() * 3 / 2;
        rankLabel.drawText(g, 83, y, Graphics.BOTTOM | Graphics.RIGHT);
        int h = rankImage.getHeight() / 14;
        g.setClip(93, y - h, rankImage.getWidth(), h);
        g.drawImage(rankImage, 93, y - h - h * rank, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
        if (noRecord) {
            g.drawImage(heartImage, 88, y + (208 - y - messageText.getLineHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        y += (208 - y - messageText.getLineHeight()) / 2 - messageText.getLineHeight();
        namePrompt.drawText(g, 88, y, Graphics.TOP | Graphics.HCENTER);
        int w = nameText.getLineHeight();
        y += messageText.getLineHeight() + 2;
        // Each character gets a square cell as wide as the line height, and the row is centred on
        // x 88.
        x = 88 - w * nameText.getLength() / 2;
        g.setColor(0x24ff00);
        for (int i = 0; i < nameText.getLength(); i++) {
            if (i == cursor) {
                g.fillRect(x, y, w, nameText.getLineHeight());
            }
            nameText.drawChar(g, i, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            x += w;
        }
    }

    private static void clearLines() {
        if(textLines != null) {
            for(int k = 0; k < textLines.length; k++)
                textLines[k] = null;

        }
        textLines = null;
    }

    /**
     * Wraps text to the pixel width into one font object per line and resets the scroll start and
     * the visible count, so the next paintLines measures again.
     */
    private static void setLines(String text, int width) {
        clearLines();
        String lines[] = MainCanvas.wrapText(text, width, 0);
        textLines = new BitmapFont[lines.length];
        for(int j = 0; j < lines.length; j++)
            textLines[j] = new BitmapFont(lines[j], 0);

        lineStart = 0;
        visibleLines = 0;
    }

    /**
     * Works out on first use how many lines fit between y and bottom and shifts the block down so
     * its last fitting line ends at bottom, e.g. y 10, bottom 100, height 20 gives 4 lines
     * starting at 20.
     */
    private static void paintLines(Graphics g, int x, int y, int bottom, int anchor) {
        if(textLines == null || textLines[0] == null)
            return;
        int h = textLines[0].getLineHeight();
        if(visibleLines == 0)
            visibleLines = (bottom - y) / h;
        y += (bottom - y) - h * visibleLines;
        int j = 0;
        for(int k = lineStart; j <= visibleLines && k < textLines.length; k++) {
            if(textLines[k] != null)
                textLines[k].drawText(g, x, y, Graphics.TOP | (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) & anchor);
            y += h;
            j++;
        }

    }

    /**
     * Step 0 selects the first item; left and right wrap through the four items; a purchase needs
     * enough money and starts the round, while 0x20 starts it without buying anything.
     */
    private void updateShop(int pressed) {
        boolean changed = false;
        if(phaseStep == 0) {
            selected = 0;
            titleText = new BitmapFont(StringTable.strings[94], 0);
            detailText = new BitmapFont("", 0);
            scoreText = new BitmapFont(StringTable.strings[73] + "" + balance, 0);
            phaseStep++;
            changed = true;
        }
        MainCanvas.repaintNeeded = true;
        if((pressed & 0x804) != 0) {
            selected--;
            if(selected < 0)
                selected = buttonImages.length - 1;
            changed = true;
        }
        if((pressed & 0x2008) != 0) {
            selected++;
            if(selected >= buttonImages.length)
                selected = 0;
            changed = true;
        }
        // Soft keys offer buying only when the balance covers the selected item's price.
        if(changed) {
            detailText.setText(StringTable.strings[96 + selected] + ": " + costs[selected]);
            if(balance >= costs[selected])
                MainCanvas.setSoftKeys(StringTable.strings[57], StringTable.strings[58]);
            else
                MainCanvas.setSoftKeys(null, StringTable.strings[22]);
        }
        if((pressed & 0x1090) != 0 && balance >= costs[selected]) {
            // Deducted before startNewRound, so the price is not counted against this round's
            // earnings.
            balance -= costs[selected];
            startNewRound();
        }
        if((pressed & 0x20) != 0) {
            selected = -1;
            startNewRound();
        }
    }

    /**
     * Step 0 only sets the soft keys; later ticks update the scene and clock and, during a slot
     * bonus, the slot; 0x20 saves the session and leaves to the menu.
     */
    private void updatePlay(int delta, int keys, int pressed, int released) {
        if(phaseStep == 0) {
            MainCanvas.setSoftKeys(null, StringTable.strings[25]);
            phaseStep = 1;
            return;
        }
        if(scene != null)
            scene.update(delta, keys, pressed, released);
        updateClock(delta);
        if(phaseStep == 777)
            updateSlot(delta, pressed);
        if((pressed & 0x20) != 0) {
            MainCanvas.hasSavedGame = true;
            saveState();
            MainCanvas.saveParams();
            releaseImages();
            gameCanvas.backToMenu();
        }
    }

    /**
     * Switching phaseStep to 777 starts the slot bonus inside the play phase; the symbol strip
     * holds 10 frames, so its frame height is a tenth of the image.
     */
    public final void startSlot() {
        phaseStep = 777;
        reelStop = Math.abs(random.nextInt() % 10);
        symbolHeight = symbolImage.getHeight() / 10;
        symbolWidth = symbolImage.getWidth();
        scrollIndex = 0;
        scrollTimer = 0;
        spinTimer = 0;
        spinPhase = 0;
        // Speed and position are 16.16 fixed-point values
        spinSpeed = 0x320000;
        // The reel starts just left of the marker at the right edge and moves left from there.
        reelX = (176 - markerImage.getWidth() - 1) << 16;
        payout = 10;
        if (payoutText == null)
            payoutText = new BitmapFont("", 1);
        if (keyText == null)
            keyText = new BitmapFont("", 0);
        payoutText.setText((new StringBuffer()).append("").append(payout).toString());
        keyText.setText(StringTable.strings[61 + reelStop]);
    }

    /**
     * Draws one frame of the spinner strip, bottom-aligned to row y plus 17; for scrollIndex 1 the
     * frame is 13 rows tall, so it sits 4 rows lower.
     */
    private void paintReelBack(Graphics g, int x, int y) {
        int h = y + scrollOffsets[1] - (scrollOffsets[scrollIndex + 1] - scrollOffsets[scrollIndex]);
        g.setClip(x, h, spinnerImage.getWidth(), scrollOffsets[scrollIndex + 1] - scrollOffsets[scrollIndex]);
        g.drawImage(spinnerImage, x, h - scrollOffsets[scrollIndex], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    private void paintWheel(Graphics g, int x, int y) {
        g.drawImage(wheelImage, x, y, Graphics.TOP | Graphics.LEFT);
        // For the first 200 ms after a correct key the wheel flashes green, and after a miss that
        // left no payout it flashes red.
        if (((spinPhase == 3 && payout == 0) || spinPhase == 2) && phaseTime < 200) {
            int h = wheelImage.getHeight();
            int arcX = x + (wheelImage.getWidth() - h) / 2;
            g.setColor(spinPhase == 3? 0xff0000 : 0x00ff00);
            g.fillArc(arcX, y, h, h, 0, 360);
        }
        y += (wheelImage.getHeight() - symbolHeight) / 2;
        x += (wheelImage.getWidth() - symbolWidth) / 2;
        g.setClip(x, y, symbolWidth, symbolHeight);
        g.drawImage(symbolImage, x, y - symbolHeight * reelStop, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The panel is two tiles tall; it shows the payout beside a coin, the symbol name top right,
     * the moving wheel, the spinner and the fixed marker.
     */
    private void paintSlot(Graphics graphics) {
        int i = GameScene.tileWidth * 2;
        fillBand(graphics, 2, i);
        graphics.drawImage(coinImage, 1, 3, Graphics.TOP | Graphics.LEFT);
        payoutText.drawText(graphics, 1 + coinImage.getWidth() / 2, 3 + (coinImage.getHeight() - balanceText.getLineHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        keyText.drawText(graphics, 175, 3, Graphics.TOP | Graphics.RIGHT);
        paintWheel(graphics, reelX >> 16, 2 + i / 2);
        paintReelBack(graphics, 1, 2 + i / 2);
        graphics.drawImage(markerImage, 175, 2 + i / 2, Graphics.TOP | Graphics.RIGHT);
    }

    private void updateSlot(int delta, int pressed) {
        scrollTimer += delta;
        // The spinner changes frame every 250 ms and cycles through its three frames.
        if (scrollTimer > 250) {
            scrollTimer %= 250;
            scrollIndex++;
            if (scrollIndex >= scrollOffsets.length - 1) {
                scrollIndex = 0;
            }
        }
        switch (spinPhase) {
            // Restarts a pass: every full 2 seconds of play the speed rises by 6.0 pixels, then
            // the reel returns to the right and a new symbol is drawn.
            case 0:
                phaseTime = 0;
                if (spinTimer > 2000) {
                    spinSpeed += 393216;
                    spinTimer = 0;
                }
                reelX = (176 - markerImage.getWidth() - 1) << 16;
                reelStop = Math.abs(random.nextInt() % 10);
                spinPhase = 1;
                break;

            case 1:
                phaseTime += delta;
                spinTimer += delta;
                // At speed 50.0 the reel moves 50 pixels per 1024 ms.
                reelX -= (spinSpeed * delta) >> 10;
                if ((pressed & 0x3ff00) != 0) {
                    // Turn the pressed key bit into a number to compare with the shown symbol
                    int key = pressed & 0x1ff00;
                    int digit = 0;
                    while ((key & 0x1ff00) != 0) {
                        key >>= 1;
                        digit++;
                    }
                    // The first bit 0x100 gives 1 and each higher bit one more, up to 9 for
                    // 0x10000; only 0x20000 alone gives 0.
                    if (digit == reelStop)
                        spinPhase = 2;
                    else
                        spinPhase = 3;
                    phaseTime = 0;
                    return;
                }
                if ((pressed & 0x40000) != 0) {
                    SoundManager.play(1);
                    spinPhase = 3;
                    phaseTime = 0;
                    return;
                }
                // A reel that reaches the spinner without a key press halves the payout, e.g. 10
                // becomes 5, and counts as a miss.
                if ((reelX >> 16) < spinnerImage.getWidth()) {
                    SoundManager.play(4);
                    payout /= 2;
                    payoutText.setText((new StringBuffer()).append("").append(payout).toString());
                    spinPhase = 3;
                    phaseTime = 0;
                }
                break;

            case 2:
                if ((pressed & 0x40000) != 0) {
                    SoundManager.play(1);
                    spinPhase = 3;
                    phaseTime = 0;
                    return;
                }
                phaseTime += delta;
                if (phaseTime < 200)
                    return;
                // After the 200 ms flash the reel runs left at a fixed speed of about 0.2 pixels
                // per millisecond.
                reelX -= (3276800 * delta) >> 8;
                if ((reelX >> 16) < spinnerImage.getWidth()) {
                    spinPhase = 0;
                    phaseTime = 0;
                    // Faster passes pay more: at speed 56.0, rank 2 and item 1 the gain is 10 + 5
                    // + 10 + 50 = 75.
                    payout += 10 + (5 * ((spinSpeed - 3276800) >> 16)) / 6 + rank * 5;
                    switch (selected) {
                        case 0:
                            payout += 100;
                            break;
                        case 1:
                            payout += 50;
                            break;
                        case 2:
                            payout += 20;
                            break;
                        case 3:
                            payout += 10;
                            break;
                    }
                    payoutText.setText((new StringBuffer()).append("").append(payout).toString());
                }
                break;

            case 3:
                // After the flash the reel slides back right and passes to payout once it reaches
                // the marker.
                phaseTime += delta;
                if (phaseTime < 200)
                    return;
                reelX += (3276800 * delta) >> 8;
                if ((reelX >> 16) > 176 - markerImage.getWidth()) {
                    spinPhase = 4;
                    phaseTime = 0;
                }
                break;

            case 4:
                phaseTime += delta;
                if (phaseTime > 1000)
                    spinPhase = 0;
                // Leaving phaseStep 777 ends the bonus, so this payout runs once and updateSlot is
                // not called again until startSlot.
                phaseStep = 1;
                setBalance(balance + payout);

                break;
        }
    }

    /**
     * Item 0 lowers the speed that a win is measured from.
     */
    final int getCutoff() {
        return selected == 0? 40 : 60;
    }

    /**
     * Pays for speed above the cutoff, scaled by tier, plus rank and item bonuses: speed 70, item
     * 1, tier 0 and rank 2 give 50 + 100 + 20 + 50 = 220; speed below the cutoff lowers the
     * amount.
     */
    final void applyWin(int speed) {
        int r = 50 + (speed - getCutoff()) * 10 * (tier + 1) + rank * 10;
        switch(selected) {
            case 0:
                r += 100 * (tier + 1);
                break;
            case 1:
                r += 50 * (tier + 1);
                break;
            case 2:
                r += 20 * (tier + 1);
                break;
            case 3:
                r += 10 * (tier + 1);
                break;
        }
        setBalance(balance + r);
    }

    final void applyLoss() {
        // Takes 100 per tier level plus a random 0 to 900 in steps of 100, never going below zero.
        balance -= 100 * (tier + 1) + 100 * Math.abs(random.nextInt() % 10);
        if(balance < 0)
            balance = 0;
        setBalance(balance);
    }

    final void addEnergy(int amount) {
        energy += amount;
        if(energy > 100)
            energy = 100;
    }

    /**
     * Running out of energy costs a life and refills energy to 100; losing the last life moves to
     * the final score phase instead.
     */
    final void drainEnergy(int amount) {
        energy -= amount;
        if(energy <= 0) {
            lives--;
            if(lives <= 0) {
                endGame();
                return;
            }
            energy = 100;
        }
    }

    private void endGame() {
        phase = 5;
        phaseStep = 0;
    }

    /**
     * Drops all shared images and the scene so they can be reclaimed; loadImages and prepareScreen
     * must run before anything is painted again.
     */
    private void releaseImages() {
        phaseStep = 0;
        spinnerImage = null;
        wheelImage = null;
        symbolImage = null;
        markerImage = null;
        coinImage = null;
        heartImage = null;
        starImage = null;
        rankImage = null;
        hintImage = null;
        buttonImages[0] = null;
        buttonImages[1] = null;
        buttonImages[2] = null;
        buttonImages[3] = null;
        if (scene != null) {
            scene.release();
            scene = null;
        }
    }
}
