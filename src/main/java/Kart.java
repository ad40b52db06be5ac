import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving kart in a lane. Positions and speeds are 16.16 fixed point, and getPosX() and getPosY()
 * drop the fraction. Status values: 0 is inactive and not drawn, 2 is driving, 3 follows grab(), 4
 * follows release(), and 1 is set by case 3 once motion has ended.
 */
public final class Kart {
	static int z3;
	static int z1 = 16777215;
	final static int imgX[] = {
	0, 427, 987, 1568, 2342, 3173, 3963, 4694, 5497, 6089, 6758, 7443, 7896
	};
	final static int imgY[] = {
	427, 560, 581, 774, 831, 790, 731, 803, 592, 669, 685, 453, 448	
	};
	/**
	 * Frames per image. Frames are stacked vertically, each one image height / imgZ pixels tall.
	 */
	static int imgZ[] = {
	1, 2, 2, 3, 3, 3, 3, 3, 2, 2, 1, 1, 1 
	};
	int modulo = 0;
	static int imgUse = -1;
	static Image[] img = new Image[13];
	
	Kart[] bunch;
	// target speed, 16.16 fixed point
	int xz;
	// current speed, 16.16 fixed point
	int tyre;
	// x position, 16.16 fixed point
	int orbit;
	// y position, 16.16 fixed point
	int xy;
	int width;
	int xt;
	int frame;
	int z2;
	boolean aura;
	int status = 0;
	static Racer shelter;
	static GameScene pead;
	/**
	 * For each difficulty, the image indexes that randomize() may pick; only these are loaded.
	 */
	static int[][] imgAllow = {
		{3, 6, 7, 8, 9, 11}, 
		{3, 5, 6, 8, 9, 11, 12},
		{1, 2, 3, 4, 5, 6, 8, 10, 12},
		{0, 1, 2, 4, 5, 8, 10, 12}
	};
	
	static int[][] speedAllow = {
		{40, 50, 60, 70, 80, 90, 100, 110, 120},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 180, 200}
	};
	
	static int[] speedMax = {
		300, 160, 280, 160, 160, 180, 160, 120, 100, 100, 120, 100, 180
	};
	
	/**
	 * Makes the next three randomize() calls take their target speed from getCutoff(), but only
	 * when z2 equals z3.
	 */
	public final void markBonus() {
		if (z2 == z3) { modulo = 3; }
	}
	
	public Kart(GameScene pBallerina, Kart[] pSeries, int pT1, int pT2, boolean pEase) {
		pead = pBallerina;
		// pead must be set first, because both calls read its difficulty. Images must load before
		// randomize(), which reads img[xt].getWidth().
		loadImages(pead.game.difficulty);
		randomize();
		bunch = pSeries;
		aura = pEase;
		orbit = pT1 << 16;
		// A kart with aura false starts with its right edge at pT1 instead of its left.
		if (!pEase) { orbit -= (width << 16); }
		xy = pT2 << 16;
		status = 2;
	}
	
	/**
	 * The field order must match load() exactly. The final flag records whether the player's Racer
	 * holds this kart.
	 */
	final void save(DataOutputStream pHouse) {
		try {
			pHouse.writeInt(modulo);
			pHouse.writeInt(xz);
			pHouse.writeInt(tyre);
			pHouse.writeInt(orbit);
			pHouse.writeInt(xy);
			pHouse.writeInt(width);
			pHouse.writeInt(xt);
			pHouse.writeInt(frame);
			pHouse.writeInt(z2);
			pHouse.writeBoolean(aura);
			pHouse.writeInt(status);
			pHouse.writeBoolean(shelter != null && shelter.attached == this);
		} catch (Exception e1) { System.out.println((new StringBuffer()).append("E:load").append(e1.getMessage()).toString()); }
	}
	
	final void load(DataInputStream pHand) {
		try {
			modulo = pHand.readInt();
			xz = pHand.readInt();
			tyre = pHand.readInt();
			orbit = pHand.readInt();
			xy = pHand.readInt();
			width = pHand.readInt();
			xt = pHand.readInt();
			frame = pHand.readInt();
			z2 = pHand.readInt();
			aura = pHand.readBoolean();
			status = pHand.readInt();
			if (pHand.readBoolean()) {
				shelter = pead.player;
				shelter.attached = this;
			}
		} catch (Exception e1) { System.out.println((new StringBuffer()).append("E:load").append(e1.getMessage()).toString()); }
	}
	
	static final void clearImages() {
		for (int i = 0; i < img.length; i++) {
			img[i] = null;
		}
		imgUse = -1;
	}

	private static final void loadImages(int pAnno) {
		// Images are kept until the difficulty changes. Then all are dropped and only that
		// difficulty's set is loaded.
		if (imgUse == pAnno) { return; }
		clearImages();
		imgUse = pAnno;
		
		for (int i = 0; i < imgAllow[imgUse].length; i++) {
			int j = imgAllow[imgUse][i];
			if (img[j] == null) { img[j] = MainCanvas.loadImage(imgX[j], imgY[j], 3); }
		}
	}
	private void randomize() {
		Random selekBur = GameScreen.random;
		xt = imgAllow[pead.game.difficulty][Math.abs(selekBur.nextInt()) % imgAllow[pead.game.difficulty].length];
		frame = Math.abs(selekBur.nextInt()) % imgZ[xt];
		width = img[xt].getWidth();
		if (xt == 0 || xt == 8 || xt == 10 || xt == 11 || xt == 12) {
            z2 = z1;
 		} else {
 				z2 = z3;
 			}
		xz = speedAllow[pead.game.difficulty][Math.abs(selekBur.nextInt()) % speedAllow[pead.game.difficulty].length];
		// The speed is capped by speedMax for the image and then shifted to 16.16, e.g. 120
		// becomes 7864320.
		xz = Math.min(speedMax[xt], xz);
		xz <<= 16;
		if (modulo > 0) {
			// This override is not capped by speedMax.
			xz = pead.game.getCutoff(); xz <<= 16;
			modulo--;
		}
	}
	
	public final void recycle() {
		// Only the first kart in bunch recycles. It rotates to the end and is placed beyond the
		// kart that was last.
		if (bunch[0] != this) { return; }
		randomize();
		for (int i = 0; i < bunch.length - 1; i++) {
			bunch[i] = bunch[i + 1];
		}
		bunch[bunch.length - 1] = this;
		// Extra spacing of 88 to 263 pixels.
		int i1 = 88 + Math.abs(GameScreen.random.nextInt()) % 176;
		int i2;
		if (bunch.length == 1) {
			if (aura) {
				i2 = i1 + 176;
				orbit = i2 << 16;
			} else {
				i2 = -(i1 + width);
				orbit = i2 << 16;
			}
			status = 2;
			return;
		}
		Kart pickee = bunch[bunch.length - 2];
		if (aura) {
			i2 = pickee.getPosX() + 2 * pickee.width + i1;
			// Karts with aura true respawn at or beyond the right screen edge.
			if (i2 < 176) { i2 = 176; }
		} else {
			i2 = pickee.getPosX() - 2 * width - i1;
			// Other karts respawn fully past the left edge.
			if (i2 > -width) { i2 = -width; }
		}
		orbit = i2 << 16;
		status = 2;
	}
	
	final void update(Kart pDispatched, int pRate) {		
		// Motion follows xz - tyre, so raising tyre toward xz slows the kart and tyre == xz halts
		// it. For example, with xz = 80 << 16, tyre 0 and pRate 8: 5120 * 8 / 8 * 5 = 25600, about
		// 0.39 pixels.
		int i = (xz - tyre >> 10) * pRate / 8 * 5;
		orbit += aura ? -i : i;
		switch (status) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			adjustSpeed(pDispatched, pRate);
			// The kart goes inactive once it is wholly past the far edge of the 176-pixel screen.
			if ((!aura && getPosX() > 176) || (aura && getPosX() < -width)) {
				status = 0;
			}
			break;
			
		case 3:
			// With no motion left, the kart settles in status 1.
			if (i <= 0) { status = 1; break; }
			if (shelter != null) {
				int i1 = GameScene.tileWidth;
				int i2 = GameScene.tileWidth / 8;
				int i3;
				if (aura) {
					i3 = getPosX() - shelter.getPosX();
					if (i3 > i1) { break; }
				} else {
					i3 = shelter.getPosX() - (getPosX() + width);
					if (i3 > i1) { break; }
				}
				// 0x00140000 is 20 in 16.16. Between an eighth of a tile and a full tile from the
				// racer, tyre is held at 20 or less.
				if (i3 > i2 && tyre > 0x00140000) {
					tyre = 0x00140000;
					break;
				}
			}
			// The step is speedMax * 64 * pRate, e.g. 160 * 64 = 10240 per unit of pRate.
			tyre += (speedMax[xt] << 16 >> 10) * pRate;
			if (tyre > xz) { tyre = xz; }
			break;
			
		case 4:
			tyre -= (speedMax[xt] << 16 >> 10) * pRate;
			if (tyre < 0) { tyre = 0; status = 2; }
			break;
		}
	}
	
	/**
	 * The gap excludes one kart's width, chosen by direction. Under 22 pixels, tyre grows while
	 * the neighbour's xz - tyre is smaller; under 2 pixels, the kart halts. Over 44 pixels, tyre
	 * eases toward 0, and between 22 and 44 it is left unchanged.
	 */
	private void adjustSpeed(Kart pAdjacent, int pSize) {
		if (pAdjacent == null) {
			if (tyre > 0) {
				tyre -= (speedMax[xt] << 16 >> 10) * pSize;
				if (tyre < 0) { tyre = 0; }
			}
			return;
		}
		int i1 = Math.abs(pAdjacent.getPosX() - getPosX());
		int i2;
		if (aura) {
			i2 = i1 - pAdjacent.width;
		} else {
			i2 = i1 - width;
		}
		if (i2 < 22) {
			if (pAdjacent.xz - pAdjacent.tyre < xz - tyre) {
				tyre += (speedMax[xt] << 16 >> 10) * pSize;
				if (tyre > xz) { tyre = xz; }
			}
			if (i2 < 2) { tyre = xz; return; }
		} else {
			if (tyre > 0 && i2 > 44) {
				tyre -= (speedMax[xt] << 16 >> 10) * pSize;
				if (tyre < 0) { tyre = 0; }
			}
		}
	}
	
	final boolean isSpecial() {
		if (xt == 8 && frame == 0) { return true; }
		return false;
	}
	
	static int getFrameHeight(int pPirates) {
		Image image;
		if ((image = img[pPirates]) == null) { return 0; }
		return image.getHeight() / imgZ[pPirates];
	}
	
	static void drawImage(Graphics pPast, int pAddress, int pNews, int pPirates) {
		Image fields;
		if ((fields = img[pPirates]) == null) { return; }
		int taikyoku = fields.getHeight() / imgZ[pPirates];
		int horns = fields.getWidth();
		// Centres the image horizontally on pAddress and shows only its first frame.
		int left = pAddress - horns / 2;
		pPast.setClip(left, pNews, horns, taikyoku);
		pPast.drawImage(fields, left, pNews, 20);
	}
	
	final void draw(Graphics pPast) {
		switch (status) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (img[xt] == null) { break; }
			int niichan = getPosX();
			// getPosY() less Racer.cameraX is the sprite bottom, and the clip shows one frame above it.
			int taipan = getPosY() - Racer.cameraX;
			int sodeunnwa = img[xt].getHeight() / imgZ[xt];
			int hitode = width;
			pPast.setClip(niichan, taipan - sodeunnwa, hitode, sodeunnwa);
			if (aura) {
				// The image is shifted up by frame + 1 frame heights so the chosen frame lands in
				// the clip.
				pPast.drawImage(img[xt], niichan, taipan - sodeunnwa * (frame + 1), 20);
			} else {
				// Transform 2 is Sprite.TRANS_MIRROR, which draws the frame horizontally flipped.
				pPast.drawRegion(img[xt], 0, sodeunnwa * frame, hitode, sodeunnwa, 2, niichan, taipan - sodeunnwa, (20));
			}
			pPast.setClip(0, 0, 176, 208);
			break;
		}
	}
	
	final int getPosX() {
		return (orbit >> 16);
	}
	
	final int getPosY() {
		return (xy >> 16);
	}
	final void grab(Racer pHero) {
		status = 3;
		shelter = pHero;
	}
	
	final void release() {
		status = 4;
		shelter = null;
	}

}
