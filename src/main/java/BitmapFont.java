/*
 * Draws single-line strings from per-font sets of glyph strip images. Construction or setText runs
 * layout, which loads the font's strips once into a shared static cache, maps each character to a
 * strip and glyph index packed into glyphs, and sums textWidth. drawText and drawChar then read
 * those packed entries with glyphEdges to clip each glyph's slice of its strip and draw it.
 * getCharWidth measures a single character from the same tables without needing an instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from glyph strips. The first strip in charList containing a character supplies its
 * glyph. glyphEdges holds each strip's cumulative x offsets, one more than its characters, so
 * glyph k is glyphEdges[k + 1] - glyphEdges[k] wide; e.g. 8 pixels for the first glyph of font 0.
 */
public final class BitmapFont {
	/**
	 * Each string's character positions follow the glyph order in its strip image, and the same
	 * strip index is used in charImage, stripLocations and glyphEdges.
	 */
	private static final String[][] charList = {
		{"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
		 "абвгдеёжзийклмнопрстуфхцчшщыъьэюя",
		 "1234567890().,!?<>+-*\":;@$&",
		 "abcdefghijklmnopqrstuvwxyz"
		},
		{"*0123456789"}
	};
	
	/**
	 * Shared by every instance and filled lazily by loadImages. While an entry is null the draw
	 * methods skip that glyph's image, but drawText still advances x past it.
	 */
	private static Image[][] charImage = {
		{null, null, null, null},
		{null}
	};
	
	/**
	 * Two values per strip, the pair for strip i at 2i and 2i+1, passed unchanged to
	 * MainCanvas.loadImage.
	 */
	private static int[][] stripLocations = {
		{21572, 541, 22113, 455, 22568, 398, 23271, 374},
		{22966, 305},
	};
	
	/**
	 * Added between adjacent characters, so font 0 starts each character one pixel left of the
	 * previous glyph's right edge.
	 */
	public static final int[] kerning = {-1, 0};
	
	/**
	 * Width of a blank, used both for spaces and for characters found in no strip.
	 */
	public static final int[] spaceWidths = {7, 5};
	
	/**
	 * Also the height of each glyph's clip, and how far y moves down under Graphics.TOP.
	 */
	public static final int[] lineHeights = {15, 15};
	
	private static final short[][][] glyphEdges = {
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
	private int[] glyphs;
    /**
     * Pixel width of the whole laid-out string, with kerning between characters but not after the
     * last; drawText uses it for HCENTER and RIGHT.
     */
    private int textWidth;
	public int fontType;
	
	public BitmapFont(String pText, int pFontType) {
		layout(pText, pFontType);
	}
	
	private static void loadImages(int pFontType) {
		// Loads only the strips still null, so each strip is read once and then shared by all
		// instances of that font.
		for (int i = 0; i < charList[pFontType].length; i++) {
			if (charImage[pFontType][i] == null) {
				charImage[pFontType][i] = MainCanvas.loadImage(stripLocations[pFontType][i * 2], stripLocations[pFontType][i * 2 + 1], 0);
			}
		}
	}
	
	public static final int getLineHeightOf(int pFontType) {
		return lineHeights[pFontType];
	}
	
	public final int getLineHeight() {
		return lineHeights[fontType];
	}
	
	public final int getLength() {
		// Returns 0 after clear() or when the text was set to null.
		if (text != null) { return text.length(); }
		return 0;
	}
	
	public final String toString() {
		return text;
	}
	
	public final void setText(String pText) {
		layout(pText, fontType);
	}
	
	public final void clear() {
		text = null;
		glyphs = null;
	}
	
	private void layout(String pText, int pFontType) {
		// Clearing first means a null pText leaves no stale text or glyphs; fontType and textWidth
		// then keep their earlier values.
		clear();
		if (pText == null) { return; }
		fontType = pFontType;
		loadImages(pFontType);
		text = pText;
		int kern = kerning[pFontType];
		glyphs = new int[text.length()];
		// Starting at -kern cancels the kerning added for the first character, so n characters get
		// n - 1 gaps. E.g. "АБ" in font 0: 1, then 0 + 8 = 8, then 7 + 7 = 14, which is 8 + 7 - 1.
		textWidth = -kern;
		for (int i = 0; i < glyphs.length; i++) {
			textWidth += kern;
			char c;
			if ((c = text.charAt(i)) != ' ') {
				int strip;
				// On a match the loop breaks with strip still naming the matching strip, which the
				// width and packing steps below rely on.
				for (strip = 0; strip < charList[pFontType].length; strip++) {
					glyphs[i] = charList[pFontType][strip].indexOf(c);
					if (glyphs[i] >= 0) { break; }
				}
				if (glyphs[i] < 0) {
					glyphs[i] = -1;
					textWidth += spaceWidths[pFontType];
				} else {
					textWidth += glyphEdges[pFontType][strip][glyphs[i] + 1] - glyphEdges[pFontType][strip][glyphs[i]];
					// Packs the strip from bit 24 up, e.g. strip 2 glyph 5 becomes 0x02000005;
					// blanks stay -1.
					glyphs[i] |= strip << 24;
				}
			} else {
				glyphs[i] = -1;
				textWidth += spaceWidths[pFontType];
			}
		}
	}
	
	public final void drawChar(Graphics pGraphics, int pIndex, int pX, int pY, int pAnchor) {
		if (text == null || pIndex >= text.length()) { return; }
		int lineHeight = lineHeights[fontType];
		int x = pX;
		int y = pY;
		// With Graphics.TOP, y is taken as the top and moved down to the glyph bottom. HCENTER and
		// RIGHT shift x left by half or all of the glyph width.
		if ((pAnchor & Graphics.TOP) != 0) { y += lineHeight; }
		// A packed glyph has no sign bit, while -1 stays negative after masking, so blanks draw
		// nothing here.
		if ((glyphs[pIndex] & ~0xffff) >= 0) {
			int strip = (glyphs[pIndex] & 0xfff0000) >> 24;
			Image image = charImage[fontType][strip];
			int left = glyphEdges[fontType][strip][glyphs[pIndex] & 0xffff];
			int width = glyphEdges[fontType][strip][(glyphs[pIndex] & 0xffff) + 1] - left;
			if ((pAnchor & Graphics.HCENTER) != 0) {
				x -= width >> 1;
			} else if ((pAnchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
			
			// Clip to the glyph being drawn
			pGraphics.setClip(x, y - lineHeight, width, lineHeight);
			if (image != null) {
				// Shifting the strip left by the glyph's left edge lines that glyph up with x.
				// E.g. font 0 strip 0 glyph 1 has left 8 and width 7, so strip pixels 8 to 14 land
				// on x to x + 6 inside the clip.
				pGraphics.drawImage(image, x - left, y, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		// The clip is set to the full 176 by 208 area afterwards, not restored to the caller's
		// clip.
		pGraphics.setClip(0, 0, 176, 208);
	}
	public final void drawText(Graphics pGraphics, int pX, int pY, int pAnchor) {
		if (text == null) { return; }
		// Intersects the caller's clip with the 176 by 208 area and saves the result; each glyph
		// then replaces the clip, and the final setClip restores the saved one.
		pGraphics.clipRect(0, 0, 176, 208);
		int clipX = pGraphics.getClipX();
		int clipY = pGraphics.getClipY();
		int clipWidth = pGraphics.getClipWidth();
		int clipHeight = pGraphics.getClipHeight();
		
		int x = pX;
		int y = pY;
		int lineHeight = lineHeights[fontType];
		int kern = kerning[fontType];
		if ((pAnchor & Graphics.TOP) != 0) { y += lineHeight; }
		if ((pAnchor & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		} else if ((pAnchor & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		for (int i = 0; i < glyphs.length; i++) {
			if ((glyphs[i] & ~0xffff) < 0) {
				// Blanks advance by spaceWidths plus kern, matching what layout added to
				// textWidth.
				x += spaceWidths[fontType] + kern;
			} else {
				int strip = (glyphs[i] & 0xfff0000) >> 24;
				Image image = charImage[fontType][strip];
				int left = glyphEdges[fontType][strip][glyphs[i] & 0xffff];
				int width = glyphEdges[fontType][strip][(glyphs[i] & 0xffff) + 1] - left;
				
				pGraphics.setClip(x, y - lineHeight, width, lineHeight);
				if (image != null) {
					pGraphics.drawImage(image, x - left, y, Graphics.BOTTOM | Graphics.LEFT);
				}

				
				x += width;
				x += kern;
			}
		}
		pGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public static final int getCharWidth(char pValue, int pType) {
		if (pValue != ' ') {
			for (int i = 0; i < charList[pType].length; i++) {
				int index;
				if ((index = charList[pType][i].indexOf(pValue)) >= 0) {
					// Kerning is always included here, e.g. 'А' in font 0 gives 8 - 0 - 1 = 7.
					return glyphEdges[pType][i][index + 1] - glyphEdges[pType][i][index] + kerning[pType];
				}
			}
		}
		return spaceWidths[pType] + kerning[pType];
	}
	

}
