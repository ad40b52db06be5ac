/*
 * Runs the whole front end of a MIDP game on a full-screen canvas. A thread loop in run ticks
 * about every 75 ms, turns raw key events into held, pressed and released bitmasks, and dispatches
 * on the integer screenState to an update method and a paint method. Each screen builds its labels
 * and images while screenStep is 0, then reacts to the key masks and moves on through setScreen,
 * which resets screenStep and asks for a repaint. Settings, a ten-entry score table and optional
 * saved-game bytes go to one record-store record through writeState and readState, and images are
 * cut by offset from resource archives through loadImage. State 3 hands keys and painting to a
 * GameScreen, and state -1 ends the loop, saves and destroys the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

	/**
	 * Byte sizes of the resource archives "d0" to "d3", indexed by the id passed to loadImage;
	 * each archive is read into one buffer of exactly this size.
	 */
	private static final int[] imageSizes = { 23645, 8070, 18805, 15627 };
	/**
	 * Bits set in this frame's mask but not in the last frame's; run or paint derives them from
	 * heldKeys and previousKeys.
	 */
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	/**
	 * Current key mask from keyCodeToMask; keyPressed replaces it outright, so it holds at most
	 * one key's bit after a press.
	 */
	private static int heldKeys = 0;
	private static int previousKeys = 0;
	/**
	 * Bits of keys released before any frame saw them; when nonzero, heldKeys is cleared only
	 * after the edges are computed, so a quick tap still counts as pressed for one frame.
	 */
	private static int pendingReleases = 0;
	/**
	 * While positive, keyPressed and keyRepeated drop input; run lowers it by one on every loop
	 * pass.
	 */
	private static int keyLockCounter = 0;
	/**
	 * Selects the active screen for updateScreen and paintScreen; -1 makes run leave its loop.
	 */
	private static int screenState = 0;
	/**
	 * Progress within the current screen; 0 means its resources are not built yet, and paintScreen
	 * then draws nothing.
	 */
	private static int screenStep = 0;
	boolean paused = false;
	static boolean repaintNeeded = false;
	private static String leftKeyText = null;
	private static String rightKeyText = null;
	/**
	 * Set once the canvas is hidden; the screen then stays frozen behind drawPause's box until
	 * updateState sees a key press.
	 */
	static boolean hidden = false;
	/**
	 * Bytes of the archive last read by loadImage, reused while later calls ask for the same id.
	 */
	private static byte[] imageBytes;
	private static int loadedImageId = -1;
	GameScreen gameBoard;
	static boolean soundOn = true;
	static boolean optionOn = true;
	static int level = 0;
	static int difficulty = 0;
	static boolean hasSavedGame = false;
	/**
	 * Opaque saved-game bytes, written to storage only while hasSavedGame is true.
	 */
	static byte[] savedGame = { 0 };
	public static Image scrollBarImage;
	public static Image cursorImage;
	public static Image sideImage;
	public static Image footerImage;
	public static Image tileImage;
	public static Image backdropImage;
	public static Image rankImage;
	public static int countdown;
	static int selectedIndex;
	static BitmapFont[] menuItems;
	static BitmapFont titleItem;
	static BitmapFont[] bodyItems;
	/**
	 * Index of the first body row shown by paintLines and paintRecords; scrollList moves it a page
	 * at a time.
	 */
	static int scrollOffset = 0;
	/**
	 * Rows per page; setBody and updateRecords reset it to 0 so the next paint measures it again
	 * from the line height.
	 */
	static int visibleRows = 0;
	static BitmapFont leftKeyLabel;
	static BitmapFont rightKeyLabel;
	int savedSelection = 0;
	static String[] mainMenuLabels;
	int continueIndex = 0;
	static String[] continueLabels = { StringTable.strings[11], StringTable.strings[12] };
	int settingsIndex = 0;
	static String[] settingsLines = null;
	/**
	 * Score table kept in descending order by insertScore; scoreRanks and scoreNames are parallel
	 * arrays sharing each index.
	 */
	static int[] scores = new int[10];
	static int[] scoreRanks = new int[scores.length];
	static String[] scoreNames = new String[scores.length];
	static BitmapFont[] scoreItems = new BitmapFont[scores.length];
	static final String[] defaultNames = {
		"ЗАЙЦЕВ", "ПАЛЬЦЕВ", "ЁЛКИН", "ПАЛКИН", "ТЯПКИН", "ЛЯПКИН", "ТУКИН", "ЖУКИН", "ЧУРКИН", "БУРКИН"
	};
	static final int[] defaultScores = {
		500000, 200000, 150000, 50000, 30000, 20000, 10000, 8000, 1000, 500
	};
	static final int[] defaultRanks = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };
	/**
	 * Cleared by updateSite just before openSiteUrl and read right after it to choose between
	 * going back to the menu and the following steps.
	 */
	static boolean siteFailed = false;

	MainCanvas() {
		this.paused = false;
		initState();
	}

	/**
	 * pause runs before hidden is set on purpose, because pause does nothing once hidden is true.
	 */
	protected final void hideNotify() {
		pause();
		hidden = true;
	}

	protected final void showNotify() {
		resume();
	}

	/**
	 * The sound and the game board resume only when the canvas is not hidden; while hidden,
	 * updateState calls this again after the wake-up key press. Screens 3 and 11 never resume menu
	 * sound here.
	 */
	public final void resume() {
		if (this.paused) {
			this.paused = false;
			repaintNeeded = true;
		}
		if (SoundManager.isEnabled() && screenState >= 1 && screenState != 3 && screenState != 11) {
			if (hidden) {
				return;
			}
			SoundManager.resume();
		}
		if (hidden) {
			return;
		}
		resumeGame();
	}

	/**
	 * Stops sound and the board only once; after hideNotify has set hidden, further calls are
	 * skipped.
	 */
	public final void pause() {
		if (!this.paused) {
			if (hidden) {
				return;
			}
			SoundManager.stop();
			this.paused = true;
			pauseGame();
		}
	}

	public static void clearRepaint() {
		repaintNeeded = false;
	}

	// Maps a device key code to its bit in the key masks.
	private static int keyCodeToMask(int keyCode) {
		// Codes -7 and -666 share bit 32, and an unknown code gives 0, so pressing it clears
		// heldKeys.
		switch (keyCode) {
		case -1:
			return 1;
		case -5:
			return 128;
		case -3:
			return 4;
		case -2:
			return 2;
		case -4:
			return 8;
		case -6:
			return 16;
		case -7:
			return 32;
		case -10:
			return 64;
		case -666:
			return 32;
		case 48:
			return 131072;
		case 49:
			return 256;
		case 50:
			return 512;
		case 51:
			return 1024;
		case 52:
			return 2048;
		case 53:
			return 4096;
		case 54:
			return 8192;
		case 55:
			return 16384;
		case 56:
			return 32768;
		case 57:
			return 65536;
		case 42:
			return 262144;
		case 35:
			return 524288;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keyLockCounter > 0) {
			return;
		}
		heldKeys = keyCodeToMask(keyCode);
		// Bits 0x30 are 16 and 32 (codes -6, -7 and -666); pressing one while last frame already
		// held one clears previousKeys, so the next edge computation reports it as newly pressed.
		if ((heldKeys & previousKeys & 0x30) != 0) {
			pressedKeys = 0;
			previousKeys = 0;
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (keyLockCounter > 0) {
			return;
		}
		heldKeys = keyCodeToMask(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		// If the last frame saw the key, its bit is dropped now; otherwise the release is deferred
		// through pendingReleases so the press is not lost.
		if ((previousKeys & keyCodeToMask(keyCode)) != 0) {
			heldKeys &= ~keyCodeToMask(keyCode);
		} else {
			pendingReleases |= keyCodeToMask(keyCode);
		}
	}

	/**
	 * Only acts while hidden: the first pressed key unhides, resumes and restarts sound, and every
	 * hidden frame asks for a repaint so the pause box is redrawn.
	 */
	private void updateState() {
		if (hidden) {
			if (pressedKeys != 0) {
				hidden = false;
				resume();
				// Yields the CPU 50 times between resuming and starting sound 0.
				for (int i = 0; i < 50; i++) {
					Thread.yield();
				}
				if (SoundManager.isEnabled() && screenState >= 1 && screenState != 3 && screenState != 11) {
					SoundManager.play(0);
				}
				// Clears all masks so the wake-up key does not also act on the screen underneath.
				heldKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
			}
			repaintNeeded = true;
			return;
		}
	}

	private static void drawPause(Graphics g) {
		if (hidden) {
			// Draws a white rounded box 168 wide at y 84, tall enough for two text lines plus 16
			// px, with one string ending just above y 104 and one starting at y 106.
			g.setClip(0, 0, 176, 208);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			int fontHeight = font.getHeight();
			g.setColor(16777215);
			g.fillRoundRect(4, 84, 168, fontHeight * 2 + 16, 8, 8);
			g.setColor(8066);
			g.drawRoundRect(4, 84, 168, fontHeight * 2 + 16, 8, 8);
			g.setFont(font);
			g.setColor(16569093);
			g.drawString(StringTable.strings[20], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(8066);
			g.drawString(StringTable.strings[0], 88, 106, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Main loop: measures the elapsed time, updates the screen, then either repaints or computes
	 * key edges itself, and sleeps to fill a 75 ms frame.
	 */
	public final void run() {
		screenState = 0;
		screenStep = 0;
		long time = System.currentTimeMillis();
		long sleepTime = 0L;
		while (screenState != -1) {
			if (keyLockCounter > 0) {
				keyLockCounter--;
			}
			// Milliseconds since the previous pass; updateScreen receives it as the frame's delta.
			sleepTime = System.currentTimeMillis() - time;
			time = System.currentTimeMillis();
			if (this.paused) {
				Thread.yield();
			} else {
				repaintNeeded = false;
				updateState();
				updateScreen((int) sleepTime);
				// When a repaint happens, paint computes the key edges; otherwise they are
				// computed here, so each pass updates them in one place or the other.
				if (repaintNeeded) {
					repaintNeeded = false;
					repaint();
					serviceRepaints();
				} else {
					pressedKeys = (~previousKeys & heldKeys);
					releasedKeys = (previousKeys & ~heldKeys);
					previousKeys = heldKeys;
					if (pendingReleases != 0) {
						heldKeys = 0;
					}
					pendingReleases = 0;
				}
				Thread.yield();
				try {
					// Sleeps only for the rest of the 75 ms frame; for example, 30 ms of work
					// gives a 45 ms sleep, and 80 ms gives none.
					sleepTime = System.currentTimeMillis() - time;
					if (sleepTime < 75L) {
						Thread.sleep(75L - sleepTime);
					}
				} catch (Exception err) {
				}
			}
		}
		// Reached after screenState becomes -1: the state is saved before the midlet is destroyed.
		saveParams();
		Thread.yield();
		GMidlet.instance.destroyApp(true);
	}

	// Splits text into lines no wider than maxWidth, breaking at spaces and newlines.
	public static String[] wrapText(String text, int maxWidth, int fontType) {
		if (text == null) {
			return null;
		}
		// The width of '0' gives only a rough line count, used as the Vector's starting capacity.
		int charWidth = BitmapFont.getCharWidth('0', fontType);
		int estimatedLines = text.length() / (maxWidth / charWidth);
		Vector lines = new Vector(estimatedLines, 10);
		int lineWidth = 0;
		int lineStart = 0;
		int lastSpace = 0;
		int i = 0;
		char[] chars = text.toCharArray();
		// Glyph widths are cached in up to 256 pages of 256 entries keyed by the character's high
		// byte, so each distinct character is measured once.
		byte[][] widthCache = new byte[256][];
		byte[] widths = new byte[chars.length];
		for (i = 0; i < chars.length; i++) {
			char c = chars[i];
			int page = c >> 8;
			int localChar = c & 0xFF;
			byte[] pageWidths = widthCache[page];
			if (pageWidths == null) {
				pageWidths = new byte[256];
				widthCache[page] = pageWidths;
			}
			// A zero entry means not yet looked up, so a glyph whose width is 0 is queried again
			// each time.
			if (pageWidths[localChar] == 0) {
				pageWidths[localChar] = (byte) BitmapFont.getCharWidth(c, fontType);
			}
			widths[i] = pageWidths[localChar];
		}
		i = 0;
		// Worked example with every glyph 5 wide and maxWidth 20: "ab cdef" breaks at the space to
		// give "ab", then is forced before 'f' to give "cde", and the tail gives "f".
		while (i < chars.length) {
			char c = chars[i];
			// A newline ends the line without adding the newline itself, and the next line starts
			// after it.
			if (c == '\n') {
				lines.addElement(new String(chars, lineStart, i - lineStart));
				lastSpace = ++i;
				lineStart = i;
				lineWidth = 0;
			} else {
				if (c == ' ') {
					lastSpace = i;
				}
				lineWidth += widths[i];
				// A line may reach maxWidth before it breaks, so a line can be as wide as maxWidth
				// minus one pixel.
				if (lineWidth >= maxWidth) {
					// No space since the line start, so the break is forced at character i, unless
					// that character is one of the listed punctuation marks and is not the last
					// character.
					if (lastSpace == lineStart) {
						if (i + 1 < chars.length) {
							if (chars[i] == '.') {
								// Stepping past the mark without undoing its width keeps the total
								// over the limit, so a run of such marks stays on the current
								// line.
								i++;
								continue;
							}
							if (chars[i] == ',') {
								i++;
								continue;
							}
							if (chars[i] == '!') {
								i++;
								continue;
							}
							if (chars[i] == '?') {
								i++;
								continue;
							}
							if (chars[i] == ')') {
								i++;
								continue;
							}
							if (chars[i] == ';') {
								i++;
								continue;
							}
							if (chars[i] == ':') {
								i++;
								continue;
							}
						}
						// Breaks before character i, so i starts the next line.
						lines.addElement(new String(chars, lineStart, i - lineStart));
						lastSpace = i;
						lineStart = i;
					} else {
						// Breaks at the last space, and the space itself is dropped from both
						// lines.
						lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
						lineStart = ++lastSpace;
					}
					lineWidth = 0;
					// Remeasures the new line from its start through character i, which is already
					// counted.
					for (int j = lineStart; j <= i; j++) {
						lineWidth += widths[j];
					}
				}
				i++;
			}
		}
		// Adds the text after the last break, if any.
		if (lineStart < text.length()) {
			lines.addElement(new String(chars, lineStart, chars.length - lineStart));
		}
		String[] result = new String[lines.size()];
		for (i = 0; i < result.length; i++) {
			result[i] = ((String) lines.elementAt(i));
		}
		lines.removeAllElements();
		return result;
	}

	protected final void paint(Graphics g) {
		// Derives the key edges for repaint passes, the same way run does for passes without a
		// repaint.
		pressedKeys = (~previousKeys & heldKeys);
		releasedKeys = (previousKeys & ~heldKeys);
		previousKeys = heldKeys;
		if (g != null) {
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			// While paused nothing is drawn over the clipped area.
			if (!this.paused) {
				paintScreen(g);
				drawPause(g);
			}
		}
		if (pendingReleases != 0) {
			heldKeys = 0;
		}
		pendingReleases = 0;
	}

	/**
	 * Reads record 1 of store "gai106" into the settings, scores and saved game, then always
	 * writes the state back, so a missing store is created from the defaults. Errors are only
	 * logged.
	 */
	private static final void loadParams() {
		System.out.println("loadParams");
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("gai106", true)) != null && rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				rs.closeRecordStore();
				readState(in);
				in.close();
			} else {
				rs.closeRecordStore();
			}
			saveParams();
		} catch (Exception err) {
			System.out.println("E:loadParams" + err.getMessage());
		}
	}

	/**
	 * Deletes and recreates the store, so the first addRecord in the new store gets record ID 1,
	 * which is the record loadParams reads.
	 */
	public static final void saveParams() {
		System.out.println("saveParams");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			writeState(out);
			byte[] data = bos.toByteArray();
			out.close();
			try {
				// A failed delete, for example when no store exists yet, is ignored.
				RecordStore.deleteRecordStore("gai106");
			} catch (Exception err) {
			}
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("gai106", true)) != null) {
				try {
					// setRecord covers a store that survived a failed delete and still holds a
					// record.
					if (rs.getNumRecords() > 0) {
						rs.setRecord(1, data, 0, data.length);
					} else {
						rs.addRecord(data, 0, data.length);
					}
				} finally {
					rs.closeRecordStore();
				}
			}
		} catch (Exception err) {
			System.out.println("E:saveParams" + err.getMessage());
		}
	}

	/**
	 * True when the resource was opened and read, even partly; false only when readResource hit an
	 * exception.
	 */
	private static boolean loadResource(byte[] buffer, String name) {
		if (readResource(buffer, name, 0) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Opens "/" plus name from the classpath, skips skip bytes, and reads until the buffer is full
	 * or the stream ends, returning the count read. For example, a 60-byte resource with a
	 * 100-byte buffer returns 60.
	 */
	private static int readResource(byte[] buffer, String name, int skip) {
		try {
			InputStream input = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			// skip may move fewer bytes than asked, so it repeats until the whole amount is
			// consumed.
			for (; skip > 0; skip = (int) (skip - input.skip(skip))) {
			}
			byte[] read = buffer;
			int readCount = 0;
			int total = 0;
			while ((total < read.length) && ((readCount = input.read(read, total, read.length - total)) >= 0)) {
				total += readCount;
			}
			input.close();
			return total;
		} catch (Exception err) {
		}
		return -1;
	}

	/**
	 * Decodes the image stored at offset with the given length inside archive "d" plus id. Only
	 * one archive's bytes are held at a time, so alternating ids means rereading archives. Returns
	 * null if decoding fails.
	 */
	public static final Image loadImage(int offset, int length, int id) {
		if (loadedImageId != id) {
			imageBytes = null;
			imageBytes = new byte[imageSizes[id]];
			loadResource(imageBytes, new StringBuffer().append("d").append(id).toString());
			loadedImageId = id;
		}
		try {
			System.out.println(new StringBuffer().append("file:").append(id).append(" loadImage2: ").append(offset)
					.append("|").append(length).append("MEM+FREE:").append(Runtime.getRuntime().freeMemory()).toString());
			return Image.createImage(imageBytes, offset, length);
		} catch (Exception err) {
			System.out.println(new StringBuffer().append("E loadImage2: ").append(offset).append("|").append(length)
					.toString());
		}
		return null;
	}

	/**
	 * Returns in every case, so commands have no effect.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if ((displayable != null) && (displayable.equals(this)) && (command != null)) {
			return;
		}
	}

	/**
	 * Menus and default scores are set up before the first screen; loadParams then runs later in
	 * the first step of screen 0.
	 */
	private final void initState() {
		initMenus();
		resetScores();
		goScreen(0);
	}

	/**
	 * Copies the default names, scores and ranks into the live score table.
	 */
	private static void resetScores() {
		for (int i = 0; i < scoreNames.length; i++) {
			scoreNames[i] = defaultNames[i];
			scores[i] = defaultScores[i];
			scoreRanks[i] = defaultRanks[i];
		}
	}

	private static void goScreen(int state) {
		setScreen(state, null, null);
	}

	/**
	 * Every screen switch restarts at step 0, which builds that screen's content on the next
	 * update.
	 */
	private static void setScreen(int state, String left, String right) {
		screenState = state;
		screenStep = 0;
		repaintNeeded = true;
		setSoftKeys(left, right);
	}

	/**
	 * The site entry exists only when GMidlet.siteUrl is non-null, placed at index 5 ahead of the
	 * last entry; updateGameMenu remaps indices to match.
	 */
	private static void initMenus() {
		if (GMidlet.siteUrl != null) {
			mainMenuLabels = new String[7];
			mainMenuLabels[5] = StringTable.strings[13];
			mainMenuLabels[6] = StringTable.strings[5];
		} else {
			mainMenuLabels = new String[6];
			mainMenuLabels[5] = StringTable.strings[5];
		}
		mainMenuLabels[0] = StringTable.strings[1];
		mainMenuLabels[1] = StringTable.strings[2];
		mainMenuLabels[2] = StringTable.strings[3];
		mainMenuLabels[3] = StringTable.strings[4];
		mainMenuLabels[4] = StringTable.strings[7];
	}

	private void pauseGame() {
		if (screenState == 3 && this.gameBoard != null) {
			this.gameBoard.pause();
		}
	}

	private void resumeGame() {
		if (screenState == 3 && this.gameBoard != null) {
			this.gameBoard.resume();
		}
	}

	/**
	 * Record layout: option flag, difficulty, ten triples of score, rank and UTF name, the
	 * saved-game flag, then a length and the bytes when the flag is set. readState must read in
	 * the same order.
	 */
	private static void writeState(DataOutputStream out) throws IOException {
		out.writeBoolean(optionOn);
		out.writeInt(difficulty);
		for (int i = 0; i < scores.length; i++) {
			out.writeInt(scores[i]);
			out.writeInt(scoreRanks[i]);
			out.writeUTF(scoreNames[i]);
		}
		out.writeBoolean(hasSavedGame);
		if (hasSavedGame) {
			out.writeInt(savedGame.length);
			for (int i = 0; i < savedGame.length; i++) {
				out.writeByte(savedGame[i]);
			}
		}
	}

	/**
	 * Mirrors writeState field for field. When no saved game is stored, savedGame keeps its
	 * previous contents; soundOn and level are not stored.
	 */
	private static void readState(DataInputStream in) throws IOException {
		optionOn = in.readBoolean();
		difficulty = in.readInt();
		for (int i = 0; i < scores.length; i++) {
			scores[i] = in.readInt();
			scoreRanks[i] = in.readInt();
			scoreNames[i] = in.readUTF();
		}
		hasSavedGame = in.readBoolean();
		if (hasSavedGame) {
			savedGame = new byte[in.readInt()];
			for (int i = 0; i < savedGame.length; i++) {
				savedGame[i] = in.readByte();
			}
		}
	}

	private final void updateScreen(int deltaTime) {
		// Caps the delta so a long stall, such as a 1 s pause, moves timers by only 200 ms.
		if (deltaTime > 200) {
			deltaTime = 200;
		}
		// States without a case, such as 5 or 11, do nothing on update.
		switch (screenState) {
		case 0:
			updateSoundQuestion();
			return;
		case 1:
			updateSplash(deltaTime, pressedKeys);
			return;
		case 2:
			updateGameMenu(pressedKeys);
			return;
		case 3:
			updateGame(deltaTime, heldKeys, pressedKeys, releasedKeys);
			return;
		case 4:
			updateContinue();
			return;
		case 6:
			updateSettings();
			return;
		case 7:
			updateRecords();
			return;
		case 8:
			updateHelp();
			return;
		case 9:
			updateAbout();
			return;
		case 10:
			updateQuit();
			return;
		case 22:
			updateStartOver();
			return;
		case 14:
			updateSite();
			return;
		}
	}

	private final void paintScreen(Graphics g) {
		// Skipped while the screen's first update step has not run, since its images and labels
		// may be missing.
		if (screenStep == 0) {
			return;
		}
		switch (screenState) {
		case 0:
			paintSoundQuestion(g);
			break;
		case 1:
			paintSplash(g);
			break;
		case 2:
			paintGameMenu(g);
			break;
		case 3:
			paintGame(g);
			break;
		case 4:
			paintContinue(g);
			break;
		case 6:
			paintSettings(g);
			break;
		case 7:
			paintRecords(g);
			break;
		case 8:
			paintHelp(g);
			break;
		case 9:
			paintAbout(g);
			break;
		case 10:
			paintQuit(g);
			break;
		case 14:
			paintSite(g);
			break;
		case 22:
			paintStartOver(g);
			break;
		default:
			break;
		}
		if (screenStep != 0) {
			drawSoftKeys(g);
		}
	}

	/**
	 * Rebuilds both soft-key labels from the texts; a null text leaves that side blank.
	 */
	public static void setSoftKeys(String left, String right) {
		if (leftKeyLabel != null) {
			leftKeyLabel.clear();
		}
		leftKeyLabel = null;
		if (rightKeyLabel != null) {
			rightKeyLabel.clear();
		}
		rightKeyLabel = null;
		leftKeyText = left;
		rightKeyText = right;
		if (leftKeyText != null) {
			leftKeyLabel = new BitmapFont(leftKeyText, 0);
		}
		if (rightKeyText != null) {
			rightKeyLabel = new BitmapFont(rightKeyText, 0);
		}
		repaintNeeded = true;
	}

	private static void drawSoftKeys(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if ((leftKeyText != null) && (leftKeyLabel != null)) {
			leftKeyLabel.drawText(g, 1, 207, Graphics.BOTTOM | Graphics.LEFT);
		}
		if ((rightKeyText != null) && (rightKeyLabel != null)) {
			rightKeyLabel.drawText(g, 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Step 0 shows the question and loads the stored settings; later, a confirm key turns sound on
	 * and the other soft key turns it off before the splash.
	 */
	private static void updateSoundQuestion() {
		if (screenStep == 0) {
			repaintNeeded = true;
			screenStep++;
			titleItem = new BitmapFont(StringTable.strings[41], 0);
			setSoftKeys(StringTable.strings[18], StringTable.strings[19]);
			loadParams();
			return;
		}
		// 0x10B0 is 0x1090 plus 0x20. Through keyCodeToMask, 0x1090 covers codes -6, -5 and '5',
		// and 0x20 covers -7 and -666.
		if ((pressedKeys & 0x10B0) != 0) {
			if ((pressedKeys & 0x1090) != 0) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			setScreen(1, null, null);
			titleItem = null;
			repaintNeeded = true;
		}
	}

	/**
	 * Step 0 loads the splash image and arms a 1000 ms countdown; step 1 starts or silences sound;
	 * after the countdown runs out, any pressed key opens the main menu.
	 */
	private static void updateSplash(int deltaTime, int keys) {
		if (screenStep == 0) {
			backdropImage = null;
			backdropImage = loadImage(0, 21572, 0);
			countdown = 1000;
			repaintNeeded = true;
			screenStep++;
			return;
		}
		if (screenStep == 1) {
			SoundManager.ensureInstance();
			if (soundOn) {
				SoundManager.enable();
				SoundManager.play(0);
			} else {
				SoundManager.disable();
			}
			titleItem = new BitmapFont(StringTable.strings[0], 0);
			repaintNeeded = true;
			screenStep++;
		}
		// countdown keeps falling below zero after the wait, which drives the blinking in
		// paintSplash.
		if ((countdown -= deltaTime) > 0) {
			return;
		}
		repaintNeeded = true;
		if (keys != 0) {
			setScreen(2, StringTable.strings[14], null);
			backdropImage = null;
			titleItem = null;
			System.gc();
		}
	}

	/**
	 * Step 0 loads each shared image once from archive 1 and builds the menu, keeping the last
	 * chosen entry selected; later steps move the selection and act on a confirm key.
	 */
	private final void updateGameMenu(int keys) {
		if (screenStep == 0) {
			SoundManager.play(0);
			if (backdropImage == null) {
				backdropImage = loadImage(4262, 2417, 1);
			}
			if (tileImage == null) {
				tileImage = loadImage(4143, 119, 1);
			}
			if (scrollBarImage == null) {
				scrollBarImage = loadImage(0, 205, 1);
			}
			if (cursorImage == null) {
				cursorImage = loadImage(6896, 555, 1);
			}
			if (footerImage == null) {
				footerImage = loadImage(205, 3938, 1);
			}
			if (sideImage == null) {
				sideImage = loadImage(6679, 217, 1);
			}
			if (rankImage == null) {
				rankImage = loadImage(7451, 619, 1);
			}
			titleItem = new BitmapFont(StringTable.strings[6], 0);
			setMenu(mainMenuLabels, this.savedSelection);
			setSoftKeys(StringTable.strings[14], null);
			repaintNeeded = true;
			screenStep++;
			return;
		}
		moveSelection();
		if ((keys & 0x1090) != 0) {
			this.savedSelection = selectedIndex;
			int index = this.savedSelection;
			// Without a site link the menu has no entry 5, so later entries shift up by one.
			if ((index >= 5) && (GMidlet.siteUrl == null)) {
				index++;
			}
			// Without a site link the menu has six entries and the last one, index 5, becomes 6
			// and opens the quit screen 10; with a site link, 5 opens screen 14 and 6 opens the
			// quit screen.
			switch (index) {
			case 0:
				// With stored progress the continue screen 4 is shown first; otherwise play starts
				// at once.
				if (!hasSavedGame) {
					setScreen(3, null, null);
				} else {
					setScreen(4, StringTable.strings[14], StringTable.strings[16]);
				}
				break;
			case 6:
				setScreen(10, StringTable.strings[18], StringTable.strings[19]);
				break;
			case 1:
				setScreen(7, null, StringTable.strings[16]);
				break;
			case 2:
				setScreen(6, StringTable.strings[17], StringTable.strings[16]);
				break;
			case 3:
				setScreen(8, null, StringTable.strings[16]);
				break;
			case 4:
				setScreen(9, null, StringTable.strings[16]);
				break;
			case 5:
				setScreen(14, null, null);
				break;
			}
			repaintNeeded = true;
		}
	}

	/**
	 * A confirm key stops sound and sets state -1, which ends run's loop; the back key returns to
	 * the menu.
	 */
	private static void updateQuit() {
		if (screenStep == 0) {
			setBody(StringTable.strings[5], StringTable.strings[42]);
			setSoftKeys(StringTable.strings[18], StringTable.strings[19]);
			screenStep++;
			return;
		}
		scrollList(bodyItems, visibleRows);
		if ((pressedKeys & 0x1090) != 0) {
			SoundManager.stop();
			clearBody();
			setScreen(-1, null, null);
		}
		if ((pressedKeys & 0x20) != 0) {
			clearBody();
			setScreen(2, StringTable.strings[14], null);
		}
	}

	/**
	 * Shows the wrapped text as pages that can be scrolled, and the back key returns to the menu.
	 */
	private static void updateHelp() {
		if (screenStep == 0) {
			setBody(StringTable.strings[4], StringTable.strings[45]);
			setSoftKeys(null, StringTable.strings[16]);
			screenStep++;
			return;
		}
		scrollList(bodyItems, visibleRows);
		if ((pressedKeys & 0x20) != 0) {
			clearBody();
			setScreen(2, StringTable.strings[14], null);
		}
	}

	/**
	 * Builds one text from three strings and the midlet version, separated by newlines that
	 * wrapText turns into line breaks.
	 */
	private static void updateAbout() {
		if (screenStep == 0) {
			setBody(StringTable.strings[7], new StringBuffer().append(StringTable.strings[46]).append("\n")
					.append(StringTable.strings[47]).append(GMidlet.version).append("\n")
					.append(StringTable.strings[49]).toString());
			setSoftKeys(null, StringTable.strings[16]);
			screenStep++;
			return;
		}
		scrollList(bodyItems, visibleRows);
		if ((pressedKeys & 0x20) != 0) {
			clearBody();
			setScreen(2, StringTable.strings[14], null);
		}
	}

	/**
	 * Entry 0 toggles sound and entry 1 steps the difficulty; each change rebuilds the labels, and
	 * the back key returns to the menu.
	 */
	private final void updateSettings() {
		if (screenStep == 0) {
			screenStep++;
			repaintNeeded = true;
			this.settingsIndex = 0;
			titleItem = new BitmapFont(StringTable.strings[3], 0);
			settingsLines = new String[2];
			refreshSettings();
			return;
		}
		moveSelection();
		if ((pressedKeys & 0x1090) != 0) {
			this.settingsIndex = selectedIndex;
			switch (selectedIndex) {
			case 0:
				soundOn = (!soundOn);
				if (soundOn) {
					SoundManager.enable();
					SoundManager.play(0);
				} else {
					SoundManager.stop();
					SoundManager.disable();
				}
				break;
			case 1:
				// Cycles 0, 1, 2, 0; refreshSettings shows it as strings 28 to 30.
				if (++difficulty >= 3) {
					difficulty = 0;
				}
				break;
			}
			refreshSettings();
		}
		if ((pressedKeys & 0x20) != 0) {
			setScreen(2, StringTable.strings[14], null);
		}
	}

	/**
	 * Rebuilds both labels from the current values and keeps settingsIndex selected, so the cursor
	 * stays on the entry just changed.
	 */
	private void refreshSettings() {
		if (settingsLines != null) {
			settingsLines[0] = new StringBuffer().append(StringTable.strings[8]).append(" ")
					.append(StringTable.strings[(soundOn ? 9 : 10)]).toString();
			settingsLines[1] = new StringBuffer().append(StringTable.strings[27]).append(" ")
					.append(StringTable.strings[(28 + difficulty)]).toString();
			setMenu(settingsLines, this.settingsIndex);
			repaintNeeded = true;
		}
	}

	/**
	 * Two entries: the first starts the game with level -1, and the second asks for confirmation
	 * on screen 22.
	 */
	private final void updateContinue() {
		if (screenStep == 0) {
			continueIndex = 0;
			screenStep++;
			titleItem = new BitmapFont(StringTable.strings[1], 0);
			setMenu(continueLabels, continueIndex);
			setSoftKeys(StringTable.strings[14], StringTable.strings[16]);
			return;
		}
		moveSelection();
		if ((pressedKeys & 0x20) != 0) {
			setScreen(2, StringTable.strings[14], null);
			return;
		}
		if ((pressedKeys & 0x1090) != 0) {
			continueIndex = selectedIndex;
			// Any entry past the first goes to the confirmation screen 22, which resets progress
			// before starting; the first entry continues with level -1.
			if (selectedIndex >= 1) {
				setScreen(22, StringTable.strings[18], StringTable.strings[19]);
			} else {
				level = -1;
				setScreen(3, null, null);
			}
			repaintNeeded = true;
		}
	}

	/**
	 * Step 0 creates the board, drops the just-pressed bits from heldKeys so the key that opened
	 * the game does not count as held, and waits 200 ms; after that every frame passes the key
	 * masks to the board.
	 */
	private final void updateGame(int deltaTime, int keys, int keysPressed, int keysReleased) {
		if (screenStep == 0) {
			SoundManager.stop();
			this.gameBoard = new GameScreen(this);
			screenStep++;
			repaintNeeded = true;
			heldKeys &= ~keysPressed;
			try {
				Thread.sleep(200L);
			} catch (Exception err) {
			}
			return;
		}
		if (this.gameBoard != null) {
			this.gameBoard.handleKeys(deltaTime, keys, keysPressed, keysReleased);
		}
	}

	/**
	 * Drops the board and returns to the menu, whose first step reloads its labels.
	 */
	public final void backToMenu() {
		gameBoard = null;
		setScreen(2, StringTable.strings[14], null);
	}

	private void paintSoundQuestion(Graphics g) {
		paintBackground(g);
		if (backdropImage != null) {
			g.drawImage(backdropImage, 88, 52, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (titleItem != null) {
			titleItem.drawText(g, 88, 104, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void paintSplash(Graphics g) {
		if (backdropImage != null) {
			g.drawImage(backdropImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (countdown < 0) {
			// Java's remainder is negative here, so the text shows for 300 ms of every 1000: at
			// -250 it is drawn, and at -500 it is not.
			if ((countdown % 1000 > -300) && (titleItem != null)) {
				titleItem.drawText(g, 88, 192, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	private final void paintGameMenu(Graphics g) {
		paintBackground(g);
		paintTitle(g);
		paintList(g, 16, 192);
		paintFooter(g);
	}

	private final void paintQuit(Graphics g) {
		paintBody(g);
		paintFooter(g);
	}

	private void paintHelp(Graphics g) {
		paintBody(g);
		paintFooter(g);
	}

	private void paintAbout(Graphics g) {
		paintBody(g);
		paintFooter(g);
	}

	private final void paintSettings(Graphics g) {
		paintBackground(g);
		paintTitle(g);
		paintList(g, 2, 176);
		paintFooter(g);
	}

	private final void paintGame(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (gameBoard != null) {
			gameBoard.paint(g);
		}
	}

	/**
	 * Replaces the menu labels with new BitmapFonts and sets the selection, which moveSelection
	 * later clamps to range.
	 */
	private static void setMenu(String[] labels, int selection) {
		if (menuItems != null) {
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = null;
			}
			menuItems = null;
		}
		menuItems = new BitmapFont[labels.length];
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new BitmapFont(labels[i], 0);
		}
		selectedIndex = selection;
	}

	/**
	 * Also clears the title, so callers that need one set it again.
	 */
	private static void clearBody() {
		titleItem = null;
		if (bodyItems != null) {
			for (int i = 0; i < bodyItems.length; i++) {
				bodyItems[i] = null;
			}
			bodyItems = null;
		}
	}

	/**
	 * Lines are wrapped to 172 px minus the backdrop width, so a 40 px backdrop leaves 132 px.
	 * visibleRows is reset so the next paint measures the page again.
	 */
	private static void setBody(String title, String text) {
		clearBody();
		if (title != null) {
			titleItem = new BitmapFont(title, 0);
		}
		String[] lines = wrapText(text, 172 - (backdropImage != null ? backdropImage.getWidth() : 0), 0);
		bodyItems = new BitmapFont[lines.length];
		for (int i = 0; i < bodyItems.length; i++) {
			bodyItems[i] = new BitmapFont(lines[i], 0);
		}
		scrollOffset = 0;
		visibleRows = 0;
	}

	/**
	 * 0x201 covers codes -1 and '2' and moves up, and 0x8002 covers -2 and '8' and moves down;
	 * both wrap, so with 6 entries going up from 0 gives 5.
	 */
	private static void moveSelection() {
		if (menuItems == null) {
			return;
		}
		if ((selectedIndex < 0) || (selectedIndex >= menuItems.length)) {
			selectedIndex = 0;
		}
		if ((pressedKeys & 0x201) != 0) {
			if (--selectedIndex < 0) {
				selectedIndex = (menuItems.length - 1);
			}
			repaintNeeded = true;
		} else if ((pressedKeys & 0x8002) != 0) {
			if (++selectedIndex > menuItems.length - 1) {
				selectedIndex = 0;
			}
			repaintNeeded = true;
		}
	}

	/**
	 * Scrolls by whole pages. With 10 rows and 4 per page the offsets are 0, 4 and 8; at 8 a
	 * further step down stops because 8 + 4 >= 10, and a step up from 0 clamps without a repaint.
	 * It does nothing when everything fits or while rows is still 0.
	 */
	private static void scrollList(BitmapFont[] list, int rows) {
		if (list == null) {
			return;
		}
		if ((scrollOffset == 0) && (scrollOffset + rows >= list.length)) {
			return;
		}
		if ((pressedKeys & 0x201) != 0) {
			scrollOffset -= rows;
			if (scrollOffset < 0) {
				scrollOffset = 0;
				return;
			}
			repaintNeeded = true;
		} else if ((pressedKeys & 0x8002) != 0) {
			if (scrollOffset + rows >= list.length) {
				return;
			}
			scrollOffset += rows;
			repaintNeeded = true;
		}
	}

	private static void paintList(Graphics g, int fromY, int toY) {
		paintMenuItems(g, fromY, toY);
	}

	private static void paintMenuItems(Graphics g, int fromY, int toY) {
		if (menuItems == null) {
			return;
		}
		// Each row is the line height plus 2 px, and as many rows as fit between fromY and toY are
		// shown, centred vertically.
		int rowH = menuItems[0].getLineHeight() + 2;
		int visible;
		if ((visible = (toY - fromY + 2) / rowH) > menuItems.length) {
			visible = menuItems.length;
		}
		int startY = fromY + (toY - fromY - (rowH * visible - 2)) / 2;
		int itemStart;
		// Keeps the selection near the middle of the window but never past the end: with 7
		// entries, 5 visible and entry 6 selected, the start would be 4, and it is clamped to 2.
		if ((itemStart = Math.max(0, selectedIndex - visible / 2)) + visible >= menuItems.length) {
			itemStart = menuItems.length - visible;
		}
		int halfH = menuItems[0].getLineHeight() / 2;
		// Text starts left of the cursor image's column; anchor 20 is TOP plus LEFT.
		int cursorX = 176 - cursorImage.getWidth() + cursorImage.getHeight() / 2;
		for (int i = 0; i < visible; i++) {
			if (i + itemStart == selectedIndex) {
				g.drawImage(cursorImage, 176, startY + halfH, Graphics.VCENTER | Graphics.RIGHT);
			}
			menuItems[(i + itemStart)].drawText(g, cursorX, startY, 20);
			startY += rowH;
		}
		paintScrollArrows(g, itemStart > 0, (itemStart >= 0) && (itemStart < menuItems.length - visible));
	}

	/**
	 * The scroll image holds both arrows side by side; with both needed the whole image is drawn,
	 * otherwise a half-width clip shows the left half for a top arrow or the right half for a
	 * bottom arrow.
	 */
	private static void paintScrollArrows(Graphics g, boolean hasTop, boolean hasBottom) {
		if (!hasTop && !hasBottom || scrollBarImage == null) {
			return;
		}
		// Sits at least 17 px above the bottom edge, more if the image is taller than 16 px.
		int y = 208 - Math.max(16, scrollBarImage.getHeight()) - 1;
		int gap = backdropImage != null ? backdropImage.getWidth() >> 1 : 0;
		if (hasTop && hasBottom) {
			g.drawImage(scrollBarImage, 88 + gap, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			// Only one arrow: clip to the matching half of the image.
			int arrowW = scrollBarImage.getWidth() / 2;
			g.setClip(88 + gap - arrowW / 2, y, arrowW, scrollBarImage.getHeight());
			g.drawImage(scrollBarImage, 88 + gap - arrowW / 2 - (hasTop ? 0 : arrowW), y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * Text is centred at 88 moved right by half the backdrop width, starting below one title line
	 * and ending at y 192; the value 1 is HCENTER.
	 */
	private final void paintBody(Graphics g) {
		if (screenStep == 0) {
			return;
		}
		paintHeader(g);
		paintLines(g, 88 + (backdropImage != null ? backdropImage.getWidth() >> 1 : 0), 15 + BitmapFont.getLineHeightOf(0),
				192, 1);
	}

	private static void paintLines(Graphics g, int x, int top, int bottom, int alignment) {
		if ((bodyItems == null) || (bodyItems[0] == null)) {
			return;
		}
		int lineH = bodyItems[0].getLineHeight();
		if (visibleRows == 0) {
			// Measured once per body, then kept until setBody or updateRecords resets it.
			visibleRows = (bottom - top) / lineH;
		}
		// Centres the full page vertically, and a body shorter than a page is shifted down by half
		// the unused rows.
		int startY = top + (bottom - top - visibleRows * lineH >> 1);
		if (bodyItems.length < visibleRows) {
			startY += (visibleRows - bodyItems.length) * lineH / 2;
		}
		int i = scrollOffset;
		int count = 0;
		while (i < bodyItems.length && count < visibleRows) {
			if (bodyItems[i] != null) {
				// Only the horizontal anchor bits of alignment are kept, and TOP is added.
				bodyItems[i].drawText(g, x, startY, (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) & alignment | Graphics.TOP);
			}
			startY += lineH;
			i++;
			count++;
		}
		paintScrollArrows(g, scrollOffset > 0, (scrollOffset >= 0) && (scrollOffset < bodyItems.length - visibleRows));
	}

	private final void paintHeader(Graphics g) {
		paintBackground(g);
		paintTitle(g);
	}

	private static void paintTitle(Graphics g) {
		if (titleItem != null) {
			titleItem.drawText(g, 174, 13, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void paintFooter(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (footerImage != null) {
			g.drawImage(footerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the screen, draws the backdrop at the bottom, stacks tile images upward from its top
	 * edge until y reaches 0, and draws the side image at the right edge from y 15.
	 */
	private static void paintBackground(Graphics g) {
		g.setColor(1150720);
		g.fillRect(0, 0, 176, 208);
		int y = 208;
		if (backdropImage != null) {
			g.drawImage(backdropImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
			y = 208 - backdropImage.getHeight();
		}
		if (tileImage != null) {
			while (y > 0) {
				g.drawImage(tileImage, 0, y, Graphics.BOTTOM | Graphics.LEFT);
				y -= tileImage.getHeight();
			}
		}
		if (sideImage != null) {
			g.drawImage(sideImage, 176, 15, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * A confirm key wipes progress and starts a new game; the back key returns to the continue
	 * screen 4.
	 */
	private final void updateStartOver() {
		if (screenStep == 0) {
			setBody(StringTable.strings[12], StringTable.strings[40]);
			setSoftKeys(StringTable.strings[18], StringTable.strings[19]);
			screenStep++;
			return;
		}
		scrollList(bodyItems, visibleRows);
		if ((pressedKeys & 0x1090) != 0) {
			clearBody();
			resetProgress();
			setScreen(3, null, null);
		}
		if ((pressedKeys & 0x20) != 0) {
			clearBody();
			setScreen(4, StringTable.strings[14], null);
		}
	}

	private final void paintStartOver(Graphics g) {
		paintBody(g);
		paintFooter(g);
	}

	/**
	 * Changes only memory; storage is updated at the next saveParams.
	 */
	private final void resetProgress() {
		hasSavedGame = false;
		resetScores();
		level = 0;
	}

	/**
	 * Step 0 builds the table, and step 1 scrolls it, with a confirm key moving to the reset
	 * question of step 2. In step 2, confirming restores the defaults and saves; either answer
	 * goes back to step 0, which rebuilds the table.
	 */
	private static void updateRecords() {
		switch (screenStep) {
		case 0:
			clearBody();
			bodyItems = new BitmapFont[scoreItems.length];
			titleItem = new BitmapFont(StringTable.strings[2], 0);
			for (int i = 0; i < scoreItems.length; i++) {
				scoreItems[i] = null;
				bodyItems[i] = new BitmapFont(scoreNames[i], 0);
				scoreItems[i] = new BitmapFont(new StringBuffer().append("").append(scores[i]).toString(), 0);
			}
			scrollOffset = 0;
			visibleRows = 0;
			setSoftKeys(StringTable.strings[60], StringTable.strings[16]);
			screenStep += 1;
			repaintNeeded = true;
			return;
		case 1:
			scrollList(bodyItems, visibleRows);
			if ((pressedKeys & 0x1090) != 0) {
				clearBody();
				setBody(StringTable.strings[77], StringTable.strings[43]);
				setSoftKeys(StringTable.strings[18], StringTable.strings[19]);
				screenStep += 1;
			}
			if ((pressedKeys & 0x20) != 0) {
				clearBody();
				setScreen(2, StringTable.strings[14], null);
			}
			break;
		case 2:
			if ((pressedKeys & 0x1090) != 0) {
				setSoftKeys(StringTable.strings[60], StringTable.strings[16]);
				// Going back to step 0 makes the next update rebuild the table from the restored
				// values.
				screenStep = 0;
				for (int i = 0; i < scoreNames.length; i++) {
					scoreNames[i] = defaultNames[i];
					scores[i] = defaultScores[i];
					scoreRanks[i] = defaultRanks[i];
				}
				hasSavedGame = false;
				saveParams();
			}
			if ((pressedKeys & 0x20) != 0) {
				setSoftKeys(StringTable.strings[60], StringTable.strings[16]);
				clearBody();
				screenStep = 0;
			}
			break;
		}
	}

	private void paintRecords(Graphics g) {
		switch (screenStep) {
		case 0:
			break;
		case 1:
			if ((bodyItems == null) || (bodyItems[0] == null)) {
				return;
			}
			paintHeader(g);
			// The rank column starts at four fifths of the footer width; footerImage and
			// rankImage must already be loaded.
			int startX = footerImage.getWidth() - footerImage.getWidth() / 5;
			int top = 2 + BitmapFont.getLineHeightOf(0);
			top += 4;
			int lineH = bodyItems[0].getLineHeight();
			if (visibleRows == 0) {
				visibleRows = (192 - top) / lineH;
			}
			int startY = top + (192 - top - visibleRows * lineH >> 1);
			if (bodyItems.length < visibleRows) {
				startY += (visibleRows - bodyItems.length) * lineH / 2;
			}
			int i = scrollOffset;
			int count = 0;
			while (i < bodyItems.length && count < visibleRows) {
				// The stored rank selects which badge frame is drawn beside the entry.
				int rank = scoreRanks[i];
				// The rank image holds 14 frames stacked vertically; clip to the selected one.
				int rowH = rankImage.getHeight() / 14;
				g.setClip(startX, startY, rankImage.getWidth(), rowH);
				// Shifts the image up by rank frames so the clip shows one: for rank 3 the image
				// is drawn 3 * rowH above the row.
				g.drawImage(rankImage, startX, startY - rowH * rank, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 208);
				if (bodyItems[i] != null) {
					bodyItems[i].drawText(g, startX + rankImage.getWidth() + rankImage.getWidth() / 6, startY, 20);
				}
				if (scoreItems[i] != null) {
					// Scores are right-aligned at x 175; anchor 24 is TOP plus RIGHT.
					scoreItems[i].drawText(g, 175, startY, 24);
				}
				startY += lineH;
				i++;
				count++;
			}
			paintScrollArrows(g, scrollOffset > 0,
					(scrollOffset >= 0) && (scrollOffset < bodyItems.length - visibleRows));
			break;
		case 2:
			paintBody(g);
		}
		paintFooter(g);
	}

	private static void updateSite() {
		switch (screenStep) {
		case 0:
			siteFailed = false;
			GMidlet.instance.openSiteUrl();
			// Continues to the following steps only if siteFailed became true during openSiteUrl;
			// otherwise it returns to the game menu.
			if (!siteFailed) {
				setScreen(2, StringTable.strings[14], null);
			} else {
				screenStep += 1;
			}
			return;
		case 1:
			setBody(null, StringTable.strings[38]);
			setSoftKeys(null, StringTable.strings[21]);
			screenStep += 1;
			repaintNeeded = true;
		// Step 1 falls through, so the scroll and back checks also run in the frame that builds
		// the text.
		case 2:
			scrollList(bodyItems, visibleRows);
			if ((pressedKeys & 0x20) != 0) {
				clearBody();
				screenStep += 1;
			}
			break;
		case 3:
			// Step 3 shows the site address text; the back key in step 4 returns to the menu.
			GMidlet.instance.loadSiteUrl();
			setBody(StringTable.strings[13], new StringBuffer().append(StringTable.strings[39]).append(GMidlet.siteUrl)
					.toString());
			setSoftKeys(null, StringTable.strings[16]);
			screenStep += 1;
			repaintNeeded = true;
			return;
		case 4:
			scrollList(bodyItems, visibleRows);
			if ((pressedKeys & 0x20) != 0) {
				clearBody();
				// Null soft keys are fine here because the menu's first step sets its own.
				setScreen(2, null, null);
			}
			break;
		}
	}

	private final void paintSite(Graphics g) {
		paintBody(g);
		paintFooter(g);
	}

	/**
	 * Same layout as the settings screen: list area from y 2 to 176 between the title and the
	 * footer.
	 */
	private static void paintListScreen(Graphics g) {
		paintBackground(g);
		paintTitle(g);
		paintList(g, 2, 176);
		paintFooter(g);
	}

	private final void paintContinue(Graphics g) {
		paintListScreen(g);
	}

	static int lowestScore() {
		// The table is kept descending, so the last entry is the smallest score.
		return scores[scores.length - 1];
	}

	/**
	 * Inserts before the first strictly smaller score, shifting later entries down and dropping
	 * the last. Inserting 900 into the default table replaces the final 500, an equal score goes
	 * after the existing one, and a score not above any entry is not stored.
	 */
	static void insertScore(int score, int rank, String name) {
		for (int i = 0; i < scores.length; i++) {
			if (scores[i] < score) {
				for (int j = scores.length - 1; j > i; j--) {
					scores[j] = scores[j - 1];
					scoreRanks[j] = scoreRanks[j - 1];
					scoreNames[j] = scoreNames[j - 1];
				}
				scores[i] = score;
				scoreRanks[i] = rank;
				scoreNames[i] = name;
				return;
			}
		}
	}
}
