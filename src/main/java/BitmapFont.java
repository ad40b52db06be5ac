import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from glyph strips. The first strip in charList containing a character supplies its
 * glyph. upSpeed holds each strip's cumulative x offsets, one more than its characters, so glyph k
 * is upSpeed[k + 1] - upSpeed[k] wide; e.g. 8 pixels for the first glyph of font 0.
 */
public final class BitmapFont {
	private static final String[][] charList = {
		{"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
		 "абвгдеёжзийклмнопрстуфхцчшщыъьэюя",
		 "1234567890().,!?<>+-*\":;@$&",
		 "abcdefghijklmnopqrstuvwxyz"
		},
		{"*0123456789"}
	};
	
	private static Image[][] charImage = {
		{null, null, null, null},
		{null}
	};
	
	private static int[][] chunkAdvance = {
		{21572, 541, 22113, 455, 22568, 398, 23271, 374},
		{22966, 305},
	};
	
	public static final int[] kerning = {-1, 0};
	
	public static final int[] spaceWidths = {7, 5};
	
	public static final int[] lineHeights = {15, 15};
	
	private static final short[][][] upSpeed = {
		{
		{0, 8, 15, 22, 29, 38, 45, 52, 63, 70, 78, 86, 94, 102, 111,
		 119, 128, 136, 143, 151, 158, 166, 175, 182, 191, 199, 210,
		 222, 231, 240, 247, 255, 266, 274},
		{0, 7, 14, 21, 27, 35, 42, 49, 58, 64, 71, 78, 85, 92, 99, 106,
		 113, 120, 127, 133, 140, 147, 156, 163, 170, 177, 186, 196,
		 205, 213, 220, 226, 236, 243},
		{0, 5, 12, 19, 26, 33, 40, 47, 54, 61, 68, 73, 78, 81, 85, 88,
		 94, 102, 110, 119, 124, 131, 137, 140, 144, 155, 162, 171},
		{0, 7, 14, 20, 27, 34, 39, 46, 53, 56, 60, 67, 70, 79, 86, 93,
		 100, 107, 112, 118, 123, 130, 137, 146, 153, 160, 166}
		},
		{
		{0, 6, 13, 17, 24, 31, 38, 45, 52, 59, 66, 73}
		}
	};
	
	private String text;
	// per character: glyph index in the low 16 bits, glyph set in bits 24+, or -1 for a blank
	private int[] textXAdvance;
    private int textWidth;
	public int fontType;
	
	public BitmapFont(String definee, int pHeadache) {
		layout(definee, pHeadache);
	}
	
	/**
	 * Each strip image is loaded once and kept.
	 */
	private static void loadImages(int typoo) {
		for (int i = 0; i < charList[typoo].length; i++) {
			if (charImage[typoo][i] == null) {
				charImage[typoo][i] = MainCanvas.loadImage(chunkAdvance[typoo][i * 2], chunkAdvance[typoo][i * 2 + 1], 0);
			}
		}
	}
	
	public static final int getLineHeightOf(int pTypo) {
		return lineHeights[pTypo];
	}
	
	public final int getLineHeight() {
		return lineHeights[fontType];
	}
	
	public final int getLength() {
		if (text != null) { return text.length(); }
		return 0;
	}
	
	public final String toString() {
		return text;
	}
	
	public final void setText(String pSamui) {
		layout(pSamui, fontType);
	}
	
	public final void clear() {
		text = null;
		textXAdvance = null;
	}
	
	private void layout(String awkward, int whoa) {
		clear();
		if (awkward == null) { return; }
		fontType = whoa;
		loadImages(whoa);
		text = awkward;
		int kern = kerning[whoa];
		textXAdvance = new int[text.length()];
		// Starting at -kern gives n characters n - 1 kerning gaps. With kerning -1, two 7-pixel
		// glyphs measure 13.
		textWidth = -kern;
		for (int i = 0; i < textXAdvance.length; i++) {
			textWidth += kern;
			char sideeffect;
			if ((sideeffect = text.charAt(i)) != ' ') {
				int ix;
				for (ix = 0; ix < charList[whoa].length; ix++) {
					textXAdvance[i] = charList[whoa][ix].indexOf(sideeffect);
					if (textXAdvance[i] >= 0) { break; }
				}
				// A character found in no strip takes a space's width and draws nothing.
				if (textXAdvance[i] < 0) {
					textXAdvance[i] = -1;
					textWidth += spaceWidths[whoa];
				} else {
					textWidth += upSpeed[whoa][ix][textXAdvance[i] + 1] - upSpeed[whoa][ix][textXAdvance[i]];
					// The strip index goes in bits 24 and up. A blank stays -1, and its set sign
					// bit marks it as blank when drawing.
					textXAdvance[i] |= ix << 24;
				}
			} else {
				textXAdvance[i] = -1;
				textWidth += spaceWidths[whoa];
			}
		}
	}
	
	public final void drawChar(Graphics pHit, int yeah, int yeah2, int yeah3, int anchor) {
		if (text == null || yeah >= text.length()) { return; }
		Graphics p = pHit;
		int n = yeah2;
		int hmm2 = yeah3;
		
		int dekoryuu = lineHeights[fontType];
		int nerve = 0;
		int almost = n;
		int almost2 = 0;
		int dekoryuunon = hmm2;
		// Bit 16 is Graphics.TOP: y is taken as the top and moved down to the glyph bottom. Bits 1
		// (HCENTER) and 8 (RIGHT) shift x left by half or all of the glyph width.
		if ((anchor & (1 << 4)) != 0) { dekoryuunon += dekoryuu; }
		if ((textXAdvance[yeah] & ~0xffff) >= 0) {
			int kitsuka6 = (textXAdvance[yeah] & 0xfff0000) >> 24;
			Image shosu = charImage[fontType][kitsuka6];
			int aka = upSpeed[fontType][kitsuka6][textXAdvance[yeah] & 0xffff];
			int renzoku = upSpeed[fontType][kitsuka6][(textXAdvance[yeah] & 0xffff) + 1] - aka;
			if ((anchor & 1) != 0) {
				almost -= renzoku >> 1;
			} else if ((anchor & 8) != 0) {
				almost -= renzoku;
			}
			
			//写すぶんのクリップ
			p.setClip(almost, dekoryuunon - dekoryuu, renzoku, dekoryuu);
			if (shosu != null) {
				p.drawImage(shosu, almost - aka, dekoryuunon, 32 | 4);
			}
		}
		// The clip is reset to the full 176x208 screen rather than restored.
		p.setClip(0, 0, 176, 208);
	}
	public final void drawText(Graphics pPolice, int pNinja, int pSatsujin, int pSei) {
		if (text == null) { return; }
		Graphics za = pPolice;
		int hakusho = pNinja;
		int saiban = pSatsujin;
		// The clip is narrowed to the screen, saved, and restored after drawing.
		za.clipRect(0, 0, 176, 208);
		int yomo = za.getClipX();
		int tsu = za.getClipY();
		int fe = za.getClipWidth();
		int door = za.getClipHeight();
		
		int strassen = hakusho;
		int hmm = saiban;
		int dekoryuu = lineHeights[fontType];
		int nerve = kerning[fontType];
		int almost = 0;
		int almost2 = 0;
		// Same anchor handling as drawChar, but x shifts by the whole text width.
		if ((pSei & (1 << 4)) != 0) { hmm += dekoryuu; }
		if ((pSei & 1) != 0) {
			strassen -= textWidth >> 1;
		} else if ((pSei & 8) != 0) {
			strassen -= textWidth;
		}
		for (int i = 0; i < textXAdvance.length; i++) {
			if ((textXAdvance[i] & ~0xffff) < 0) {
				strassen += spaceWidths[fontType] + nerve;
			} else {
				int kitsuka = (textXAdvance[i] & 0xfff0000) >> 24;
				Image shosu = charImage[fontType][kitsuka];
				int aka = upSpeed[fontType][kitsuka][textXAdvance[i] & 0xffff];
				int renzoku = upSpeed[fontType][kitsuka][(textXAdvance[i] & 0xffff) + 1] - aka;
				
				za.setClip(strassen, hmm - dekoryuu, renzoku, dekoryuu);
				if (shosu != null) {
					za.drawImage(shosu, strassen - aka, hmm, 32 | 4);
				}

				
				strassen += renzoku;
				strassen += nerve;
			}
		}
		za.setClip(yomo, tsu, fe, door);
	}
	
	/**
	 * The result includes one trailing kerning gap. Spaces and unknown characters count as a
	 * space.
	 */
	public static final int getCharWidth(char pValue, int pType) {
		if (pValue != ' ') {
			for (int i = 0; i < charList[pType].length; i++) {
				int inTime;
				if ((inTime = charList[pType][i].indexOf(pValue)) >= 0) {
					return upSpeed[pType][i][inTime + 1] - upSpeed[pType][i][inTime] + kerning[pType];
				}
			}
		}
		return spaceWidths[pType] + kerning[pType];
	}
	

}
